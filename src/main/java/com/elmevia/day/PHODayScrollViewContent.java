package com.elmevia.day;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOStringUtil;
import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

public class PHODayScrollViewContent extends View implements PHOEventsLoader.PHOEventLoaderListener {
	
	public interface PHODayViewListener extends EventListener {
		/**
		 * This receives the view's own calendar object, not a copy.
		 */
		public void dateChanged(PHOGregorianCalendar realDate);
		public void updateAllDayEvents(ArrayList<PHOEvent> allDayEvents);
	}
	
	// Size stuff
	private static float mScale = 0; // used to adapt layout
	public Activity parentActivity;
	public ScrollView scrollViewParent;
	private static int mSizePerHour = 50;
	private static int mContentHeight = mSizePerHour * 24;
	private static int mBorderForHourWidth = 40;
	private static int mHourHorizontalPadding = 3;	// XXX Hardcoded
	private static int mHourTextSize = 13;
	private static int mGraphicEventRoundedRadiusX = 2;
	private static int mGraphicEventRoundedRadiusY = 2;
	private static int mEventTitleLeftPaddingScale = 2;
	private static int mEventTitleTopPadding = 5;
	private static int mEventTitleSize = 16;
	private static int mGapBetweenSimulEvents = 1;
	private static int mActualHourCircleRadius = 3;
	private static int mActualHourCircleLineGap = 2;	// Gap between circle and actual hour line
	private static int mEventAlpha = 80;
	private static int mTextBoatGap = 5;
	
	// Color stuff
	private static int mHourColor;
	private static int mGridColor;
	private static int mActualHourColor;
	private static int mBoatHourColor;
	
	// Images
	private static Bitmap _boatBmp;
	
	// Data stuff
	private PHOGregorianCalendar _currentDate;
	private ArrayList<PHOEvent> mEvents; 		// All events for day
	
	// Could avoid this and just use the ordering in mEvents, but it's better to have it clearer
	private ArrayList<ArrayList<PHOEvent>> _orderedEvents = new ArrayList<ArrayList<PHOEvent>>(); // Events order by start date and separated by the columns they need to be drawn
	private Float _boatHour = 15.5f;
	/**
	 * Maps an event id to the size of the widest simultaneous group it is in. After reloadEvents,
	 * every timed event has an entry.
	 */
	private HashMap<Long, Integer> simultaneousEventDict;
	
	// Drawing stuff
	private boolean mRedrawScreen = true;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Rect mBitmapRect = new Rect();
	private Boolean _firstTimeDraw = true;
	
	// Event handling
	private GestureDetector mGestureDetector;
	private Boolean mIsScrolling = false;
	private float _distanceXSinceScrollStart = 0;
	private float _distanceYSinceScrollStart = 0;
	
	// Listener stuff
	private static ArrayList<PHODayViewListener> listeners = new ArrayList<PHODayViewListener>();
	
	public PHODayScrollViewContent(Context context) {
		super(context);
		init();
	}

	public PHODayScrollViewContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PHODayScrollViewContent(PHOMonthVActivity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	private void scaleContent() {
		// mScale is static and 0 means not yet scaled. Every sizing field is static too, so
		// scaling happens once per process, not once per instance.
		if(mScale == 0) { // XXX I don't think we should recall this method when changing day
			mScale = getContext().getResources().getDisplayMetrics().density;
			
			if (mScale != 1) { // If different to the standard density of 1
				// Scale stuff
				mSizePerHour = (int) (mSizePerHour * mScale);
				mContentHeight = (int)(mContentHeight * mScale);
				mBorderForHourWidth = (int)(mBorderForHourWidth * mScale);
				mHourHorizontalPadding = (int)(mHourHorizontalPadding * mScale);
				mHourTextSize = (int)(mHourTextSize * mScale);
				mGraphicEventRoundedRadiusX = (int)(mGraphicEventRoundedRadiusX * mScale);
				mGraphicEventRoundedRadiusY = (int)(mGraphicEventRoundedRadiusY * mScale);
				mEventTitleTopPadding = (int)(mEventTitleTopPadding * mScale);
				mEventTitleLeftPaddingScale = (int)(mEventTitleLeftPaddingScale * mScale);
				mEventTitleSize = (int)(mEventTitleSize * mScale);
				mGapBetweenSimulEvents = (int)(mGapBetweenSimulEvents * mScale);
				mActualHourCircleRadius = (int)(mActualHourCircleRadius * mScale);
				mActualHourCircleLineGap = (int)(mActualHourCircleLineGap * mScale);
				mTextBoatGap = (int)(mTextBoatGap * mScale);
			}
		}
	}
	
	private void init() {
		// Get date to show
		_currentDate = PHOAgendaActivity.getCommonSelectedDate();
		simultaneousEventDict = new HashMap<Long, Integer>();
		
		// Color stuff
		Resources res = getResources();
		mHourColor = res.getColor(R.color.day_hour);
		mGridColor = res.getColor(R.color.day_horizontal_grid);
		mActualHourColor = res.getColor(R.color.day_actual_hour);
		mBoatHourColor = res.getColor(R.color.day_boat_hour);
		
		// Image stuff
		_boatBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ico_bateau);
		
		// Screen update stuff
		setWillNotDraw(false);

		// Density stuff
		scaleContent();
		
		// Listening to event
		createGestureDetector();
	}
	
	private void createGestureDetector() {
		mGestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener()	{
					// Returning false keeps a fling from consuming ACTION_UP, which onTouchEvent
					// needs in order to detect the day swipe.
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						return false;
					}

					// XXX Is it a real tap if it's not up? (to test)
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					// XXX Will this be used?
					@Override
					public void onShowPress(MotionEvent e) {

					}
					
					// XXX Should we wait until the motion is up?
					@Override
					public void onLongPress(MotionEvent e) {
						int x = (int)e.getX();
						int y = (int)e.getY();
						
	        	        PHOEvent evt = getEventAtCoord(x,y);
	        	        
	        	        if(evt != null) {
		        	        PHOEventsLoader.openEventDetails(parentActivity, evt);
	        	        } else {
	        	        	// An empty spot proposes a new event at the full hour under the touch:
	        	        	// y 130 at size 50 gives 2:00.
	        	        	int hour = getRoundedHourAtY(y);
	        	        	PHOGregorianCalendar startDate = (PHOGregorianCalendar) _currentDate.clone();
	        	        	startDate.set(Calendar.HOUR_OF_DAY, hour);
	        	        	startDate.set(Calendar.MINUTE, 0);
	        	        	PHOEventsLoader.openEventCreation(parentActivity, startDate, null);
	        	        }
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						int x = (int)e.getX();
						int y = (int)e.getY();
						
	        	        PHOEvent evt = getEventAtCoord(x,y);
	        	        
	        	        if(evt != null) {
		        	        PHOEventsLoader.openEventDetails(parentActivity, evt);
	        	        } else {
	        	        	Uri url = getURLAtCoord(x,y);
	        	        	// The Uri is only tested for null; the viewer opens without it.
	        	        	if(url != null) {
	        	        		Intent intent = new Intent(parentActivity, PHODummyImageViewer.class);
	        	                parentActivity.startActivity(intent);
	        	        	}
	        	        }
	        	        
	        	        return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						// The first scroll event of a gesture resets the totals that onTouchEvent
						// later compares.
						if(!mIsScrolling) { // XXX Remove this when setScrollViewEnabled is set?
							_distanceXSinceScrollStart = 0;
							_distanceYSinceScrollStart = 0;
							mIsScrolling = true;
						}
						_distanceXSinceScrollStart += distanceX;
						_distanceYSinceScrollStart += distanceY;

						// While this view is swiping, the parent ScrollView is blocked from moving
						// vertically.
						setScrollEnabled(false);
						
						return true;
					}
	});	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   
	    // The height is always 24 hours of content, whatever the parent offers; the width comes
	    // from super.
	    setMeasuredDimension(this.getMeasuredWidth(), mContentHeight);
	    requestLayout();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		drawingCalc(w, h);
		// A new size may bring a new, empty bitmap.
		mRedrawScreen = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Canvas canvasToUse = canvas;
		
		// Events are drawn into the cached mBitmap only when marked dirty. Later frames just copy
		// the bitmap.
		if (mRedrawScreen) { // If redraw needed. Done to avoid redrawing everything for animation behaviour
			if (mCanvas == null) { // if not initialized
	        	drawingCalc(getWidth(), getHeight());
			}
			
			// At zero size no bitmap exists, so mRedrawScreen stays true and drawing is retried on
			// the next frame.
			if (mCanvas != null) { // If initialized
                canvasToUse = mCanvas;
                // The bitmap is reused, so the previous day must be cleared first.
                canvasToUse.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mRedrawScreen = false;
                doDraw(canvasToUse);
            }
		}
		
		// Render bitmap
		if(mBitmap != null) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
		}
	}
	
    private void doDraw(Canvas canvas) {
    	Paint p = new Paint();
    	
    	// Writing what needs to be drawn
		drawHourBorder(canvas, p);
		drawGrid(canvas, p);
		drawEvents(canvas, p);
		drawActualHourLine(canvas, p);
		drawBoatHourLine(canvas, p);
    	
    	// On the first draw, scroll so the current time sits one hour below the top. Before 1 AM,
    	// subtracting would wrap to 23:xx and scroll to the bottom.
    	if(_firstTimeDraw) {
    		PHOGregorianCalendar today = new PHOGregorianCalendar();
    		
    		if(today.get(Calendar.HOUR_OF_DAY)>=1) {
    			today.add(Calendar.HOUR_OF_DAY, -1);
    		}
    		scrollToHour(today);
    		_firstTimeDraw = false;
    	}
	}
    
    private void drawHourBorder(Canvas canvas, Paint p) {
    	p.setColor(mHourColor);
		p.setAntiAlias(true);
		p.setTextSize(mHourTextSize);

		for (int i = 1; i < 24; i++) { // we don't start at 0 
            int y = getYForHour(i);
         
            int hour = i % 24; // XXX Hardcoded
            String hourStr = String.format("%02d:00", hour);
            // The baseline is shifted by half the text size so the label sits roughly centred on
            // the hour line.
            canvas.drawText(hourStr, mHourHorizontalPadding, (mHourTextSize/2)+y, p);
        }
	}
    
    private void drawGrid(Canvas canvas, Paint p) {
    	p.setColor(mGridColor);
		p.setAntiAlias(false);
		
		int width = this.getMeasuredWidth();
		DashPathEffect dPathEffect = new DashPathEffect(new float[] {5,5}, 1);	// XXX Hardcoded
		
		// we starting from 0 so that the symbolic 24 is also drawn
        for (int i = 0; i <= 24; i++) {
            int y = getYForHour(i);
            
            // Needed for the dash
            p.setPathEffect(dPathEffect);
            // The dashed line is the half hour before hour i; for i = 0 it falls above the view.
            // With size 50 and i = 3, the dash is at 125 and the solid line at 150.
            canvas.drawLine(mBorderForHourWidth, y - mSizePerHour / 2, width, y - mSizePerHour / 2, p);
            
            // Full line
            p.setPathEffect(null);
            canvas.drawLine(mBorderForHourWidth, y, width, y, p);
		}
    }
    
    private void drawActualHourLine(Canvas canvas, Paint p) {
    	p.setColor(mActualHourColor);
		p.setAntiAlias(true);
		
		int width = this.getMeasuredWidth();
		
		// Drawing actual hour circle
		PHOGregorianCalendar actualHour = new PHOGregorianCalendar();
		int y = getYForHour(actualHour);
		canvas.drawCircle(mBorderForHourWidth+mActualHourCircleRadius, y, mActualHourCircleRadius, p);
		
		// Drawing line
		canvas.drawLine(mBorderForHourWidth+mActualHourCircleRadius*2+mActualHourCircleLineGap, y, width, y, p); // XXX Hacky
    }
    
    private void drawBoatHourLine(Canvas canvas, Paint p) {
    	p.setColor(mBoatHourColor);
		p.setAntiAlias(true);
		
		int width = this.getMeasuredWidth();
		
		// Drawing boat label and icon
		int y = getYForHour(_boatHour);
		// XXX "Frioul 15h25" is hardcoded! Should draw it at the right place (and automatically)!
		canvas.drawText("Frioul 15h25", mBorderForHourWidth+mActualHourCircleRadius*2+mActualHourCircleLineGap+_boatBmp.getWidth(), y-mTextBoatGap, p);
		canvas.drawBitmap(_boatBmp, mBorderForHourWidth+mActualHourCircleRadius, y-_boatBmp.getHeight()/2, null);
		
		// Drawing line
		canvas.drawLine(mBorderForHourWidth+mActualHourCircleRadius*2+mActualHourCircleLineGap+_boatBmp.getWidth(), y, width, y, p); // XXX Hacky
    }
    
    private void drawEvents(Canvas canvas, Paint p) {
        if(_orderedEvents == null || _orderedEvents.size() <= 0) { // If no events
                return;
        }
        
        int width = this.getMeasuredWidth();
        p.setAntiAlias(true);
        p.setFakeBoldText(true); // XXX Should be done in java or xml?
        
        int columnId = 0;
        
        // We have to place the events according to the columnId
        for(Iterator<ArrayList<PHOEvent>> columnItr = _orderedEvents.iterator(); columnItr.hasNext(); ) {
        	ArrayList<PHOEvent> column = columnItr.next();
        	
        	for(Iterator<PHOEvent> eventItr = column.iterator(); eventItr.hasNext(); ) {
        		PHOEvent event = eventItr.next();
        		
        		if(!event.allDay) {
                	// Getting the number of simultaneous events that this one has
        			int nbOfSimultaneousEvent = simultaneousEventDict.get(event.id);
        			
                	// Computing the width of the column of this event
                    float columnWidth = (width-mBorderForHourWidth)/nbOfSimultaneousEvent;
                    
                    float top = getYForHour(event.getStartTimeforDate(_currentDate));
                    float bottom = getYForHour(event.getEndTimeforDate(_currentDate));
                    
                    // Put the color of the event
                    p.setColor(event.color);
                    
                    // Creating the rectangle for the event
                    float left = mBorderForHourWidth+(columnId*columnWidth)+mGapBetweenSimulEvents;
                    float right = left + columnWidth - mGapBetweenSimulEvents*2;
                    RectF rect = new RectF(left, top, right, bottom);
                    p.setColor(event.color);
                    p.setAlpha(mEventAlpha);        
                    p.setTextSize(mEventTitleSize);
                    canvas.drawRoundRect(rect, mGraphicEventRoundedRadiusX, mGraphicEventRoundedRadiusY, p);
                    
                    // Dimensions of the event. Used for the title
                    float eventWidth = right-left;
                    float eventHeight = bottom -top;
                    float nbChar;
                    
                    nbChar = 1;
                    
                    float lineMult = mEventTitleSize * nbChar;
                    // XXX Need to think about the best thing to do when eventHeight%(lineMult*2) > lineMult
                    int nbLinesThatFit = (int)Math.floor(eventHeight/(lineMult*2)) + (int)Math.floor((eventHeight%(lineMult*2))/lineMult);
                    
                    // Now we need to write the text!
                    if(event.title != null) {
                            String restToWrite = event.title.toString();
                            int totalChar = 0;
                            
                            // There won't be infinite line, because there is not enough space to display them or they will be too small to read
                            // Theorically, infinite line is not possible because nbLineThatFit >= 1, eventHeight >= mEventTitleSize*2
                            // and they wouldn't be displayed when beyond eventSize
                            for(int i = 0; i < nbLinesThatFit; i++) {

                                    // How many char we can write in this row?
                                    int lastCharToDisplay = p.breakText(restToWrite, true, eventWidth, null);
                                    
                                    // If all the text fit in the line, we need 1 line max, so we don't need to look for a position to split anymore
                                    if(lastCharToDisplay >= restToWrite.length()) {
                                            totalChar+=lastCharToDisplay;
                                            break;
                                    }
                              
                                    // We should split on space only
                                    int lastSpace = PHOStringUtil.lastIndexOf(restToWrite, ' ', lastCharToDisplay);
                               
                                    if(lastSpace != -1) {
                                            lastCharToDisplay = lastSpace;
                                    }
                                   
                                    totalChar += lastCharToDisplay;
                                    
                                    // Now, removing the first part that we have written, in order to continue with the rest
                                    restToWrite = restToWrite.substring(lastCharToDisplay, restToWrite.length());
                            }
                            
                            // The box used mEventAlpha, while the title is drawn opaque.
                            p.setAlpha(255);
                            
                            final TextPaint textPaint = new TextPaint(p);
                            // Only the characters that fit are laid out, so longer titles are cut
                            // rather than spilling out of the box.
                            StaticLayout textLayout = new StaticLayout(event.title, 0, totalChar, textPaint, (int)(right - left), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                           
                            // StaticLayout draws at the origin, so the canvas is moved to the box
                            // and then moved back.
                            canvas.translate(left, top);
                            textLayout.draw(canvas);
                            canvas.translate(-left, -top);
                    }
        		}
        	}
        	++columnId;
        }
    }
    
    private void drawingCalc(int width, int height) {
    	// A bitmap is created only for a positive size. It is rebuilt when the size changes or it
    	// has been recycled, and the old one is recycled first.
    	if ((mBitmap == null || mBitmap.isRecycled()
    		|| mBitmap.getHeight() != height
    		|| mBitmap.getWidth() != width)
    		&& width > 0 && height > 0) { // if we need to create the bitmap
    		if(mBitmap != null) { // if using another bitmap
    			mBitmap.recycle();
    		}
    		
    		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		mCanvas = new Canvas(mBitmap);
    	}
    	
    	mBitmapRect.top = 0;
    	mBitmapRect.bottom = height;
    	mBitmapRect.left = 0;
    	mBitmapRect.right = width;
    }
    
    public void reloadEvents() {
    	    mEvents = PHOEventsLoader.getEventsForDay(_currentDate);
            _orderedEvents = new ArrayList<ArrayList<PHOEvent>>();
            ArrayList<PHOEvent> allDayEvts = new ArrayList<PHOEvent>();
            // Used to know how many simultaneous events an event has
            simultaneousEventDict.clear();
            
            // Ordering by time and date
            Collections.sort(mEvents, new Comparator<PHOEvent>() {
                    @Override
                    public int compare(PHOEvent e1, PHOEvent e2) {
                            int toReturn = e1.getStartTimeforDate(_currentDate).compareTo(e2.getStartTimeforDate(_currentDate));
                            
                            if(toReturn == 0) {
                                    toReturn = e2.getEndTimeforDate(_currentDate).compareTo(e1.getEndTimeforDate(_currentDate));
                            }
                            
                            return toReturn; 
                    }});
            
            // Columns are filled greedily in sorted order. An event goes into the first column
            // where isSimultaneousWith finds no clash. The scan stops at the first blocked column
            // after a free one, so only columns up to there add to its simultaneous group.
            for(Iterator<PHOEvent> eventItr = mEvents.iterator(); eventItr.hasNext(); ) {     
                    PHOEvent event = eventItr.next();
                    
                    if(!event.allDay) {
	                    Boolean eventAdded = false;
	                    ArrayList<PHOEvent> simultaneousEvent = new ArrayList<PHOEvent>();
	                    simultaneousEvent.add(event);
	                    
	                    int columnToInsert = -1;
	                    int colId = 0;
	                    
	                    //Iterating on every column
	                    for(Iterator<ArrayList<PHOEvent>> arrayItr = _orderedEvents.iterator(); arrayItr.hasNext(); ) {
	                            ArrayList<PHOEvent> column = arrayItr.next();
	                            Boolean columnIsFree = true;
	                            
	                            // For this column, are all the simultaneous event free for this one?
	                            for(Iterator<PHOEvent> itr = column.iterator(); itr.hasNext(); ) {
	                                    PHOEvent otherEvent = itr.next();
	                                    
	                                    if(event.isSimultaneousWith(otherEvent, _currentDate)) {
	                                            // Only the first clashing event of each column is
	                                            // recorded, so the group size is 1 plus the number
	                                            // of blocked columns scanned.
	                                            simultaneousEvent.add(otherEvent);  
	                                            columnIsFree = false;
	                                            break; // We found an event which prevents this current event from being put into this column
	                                    }
	                            }
	                            
	                            if(columnIsFree) {
	                                    if(columnToInsert == -1) {
	                                            columnToInsert = colId; // Found the place to insert this event
	                                            column.add(event);
	                                            eventAdded = true;
	                                    }
	                                    
	                            } else if(columnToInsert != -1) { // A column was found and we found now that another column is used: we stop here!
	                                    break;
	                            }
	                            ++colId;
	                    }
	                    
	                    if(!eventAdded) {
	                            ArrayList<PHOEvent> newColumn = new ArrayList<PHOEvent>();
	                            newColumn.add(event);
	                            _orderedEvents.add(newColumn);
	                    }
	                    
	                    int nbOfSimuEvt = simultaneousEvent.size();
	                    
	                    // Create the dictionnary for knowing the number of simultaneous event for this one
	                    for(PHOEvent evt : simultaneousEvent) {
	                            // Keep the largest group size seen for each id, so an event is as
	                            // narrow as the widest group it belongs to. Events sharing an id
	                            // share one entry.
	                            if(simultaneousEventDict.get(evt.id) == null || simultaneousEventDict.get(evt.id) < nbOfSimuEvt) {
	                                    simultaneousEventDict.put(evt.id, nbOfSimuEvt);
	                            }
	                    }
                  }
                  else {
                	  // All-day events take no column and are only passed to listeners.
                	  allDayEvts.add(event);
                  }
            }
            
            fireUpdateAllDayEvt(allDayEvts);
    }
    
    private PHOEvent getEventAtCoord(int x, int y) {
    	int width = this.getMeasuredWidth();
    	int columnId = 0;
    	
    	// We have to check the events according to the columnId
        for(Iterator<ArrayList<PHOEvent>> columnItr = _orderedEvents.iterator(); columnItr.hasNext(); ) {
        	ArrayList<PHOEvent> column = columnItr.next(); 
        	
        	for(Iterator<PHOEvent> eventItr = column.iterator(); eventItr.hasNext(); ) {
        		PHOEvent event = eventItr.next();
	        	
	        	// Getting the number of simultaneous events that this one has
                int nbOfSimultaneousEvent = simultaneousEventDict.get(event.id);
                
                // Computing the width of the column of this event
                float columnWidth = (width-mBorderForHourWidth)/nbOfSimultaneousEvent;
                
                // Event bounding box
                float top = getYForHour(event.getStartTimeforDate(_currentDate));
                float bottom = getYForHour(event.getEndTimeforDate(_currentDate));
                float left = mBorderForHourWidth+(columnId*columnWidth)+mGapBetweenSimulEvents;
                float right = left+columnWidth-mGapBetweenSimulEvents*2;
                
                // Creating the rectangle for the event
                RectF rect = new RectF(left, top, right, bottom);
                
                if(rect.contains(x, y)) {
                        return event;
                }
        	}
        	++columnId;
        }
        
        return null;
    }
    
    private Uri getURLAtCoord(int x, int y) {
			int yBoat = getYForHour(_boatHour);
			int xBoat = mBorderForHourWidth+mActualHourCircleRadius;
			// The hit box is the boat bitmap's size, with its top at the boat hour line.
			RectF rect = new RectF(xBoat, yBoat, xBoat+_boatBmp.getWidth(), yBoat+_boatBmp.getHeight());
      
			if(rect.contains(x, y)) {
				return Uri.parse("http://www.google.com");
      } else {
      	return null;
      }
  }

	
	private int getRoundedHourAtY(int y) {
		float realHour = (float)y/mSizePerHour; 
		return (int)Math.floor(realHour);
	}
	
	private int getYForHour(PHOGregorianCalendar hour) {
		// 14:30 gives 14.5, which is y 725 at 50 per hour.
		float hourFloat = hour.get(Calendar.HOUR_OF_DAY) + hour.get(Calendar.MINUTE)/60.0f;
		
		return getYForHour(hourFloat);
	}
	
	private int getYForHour(float hour) {
		return (int)Math.floor(mSizePerHour*hour);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// A gesture that ends after scrolling reaches the ACTION_UP code below only because
		// onFling returns false.
		if(mGestureDetector.onTouchEvent(event)) {
    			return true;
    	}
        
    	if(event.getAction() == MotionEvent.ACTION_UP
    	   || event.getAction() == MotionEvent.ACTION_CANCEL) {
    			if(mIsScrolling) {
    				// On equal distances the horizontal move wins. A positive X total means the
    				// finger moved left, which goes to the next day. A mostly vertical gesture
    				// only re-enables parent scrolling.
    				if(Math.abs(_distanceXSinceScrollStart) >= Math.abs(_distanceYSinceScrollStart)) {
    					if(_distanceXSinceScrollStart > 0) {
    						goToNextDay();
    					} else {
    						goToPreviousDay();
    					}
    				}
    				
    				setScrollEnabled(true);
    				_distanceXSinceScrollStart = 0;
    				_distanceYSinceScrollStart = 0;
    				mIsScrolling = false;  				
    			}
        }
        
        return false;
	}
	

	private void setScrollEnabled(Boolean scroll) {
		if(scroll) {
			// A null listener gives the ScrollView its normal touch handling back. The listener
			// below swallows every touch. scrollViewParent must be set before any scroll gesture.
			scrollViewParent.setOnTouchListener(null);
		}
		else {
			scrollViewParent.setOnTouchListener(new View.OnTouchListener() {
			        @Override 
			        public boolean onTouch(View v, MotionEvent event) {
			           return true;
			        }
			    });
		}
	}
	
	private void goToNextDay() {
		// This changes _currentDate in place, and listeners hold this same object.
		_currentDate.add(Calendar.DAY_OF_MONTH, 1);
		dateHasChanged();
	}
	
	private void goToPreviousDay() {
		_currentDate.add(Calendar.DAY_OF_MONTH, -1);
		dateHasChanged();
	}
	
	public void goToDay(PHOGregorianCalendar date) {
		// A copy is stored, so later changes to the caller's date don't move this view.
		PHOAgendaActivity.setCommonSelectedDate((PHOGregorianCalendar) date.clone());
		_currentDate = PHOAgendaActivity.getCommonSelectedDate();
		dateHasChanged();
	}
	
	private void scrollToHour(PHOGregorianCalendar dayHour) {
		if(scrollViewParent != null) {
			scrollViewParent.smoothScrollTo(0, getYForHour(dayHour));
		}
	}
	

	

	private void dateHasChanged() {
	    // When date has changed, we need to reload the data
        if(PHOEventsLoader.isLoaded) {
                reloadEvents();
                mRedrawScreen = true;
                invalidate();
        } else {
                PHOEventsLoader.addEventLoaderListener(this);
        }
		
		// We also tell the activity that we changed the date
		fireDateHasChanged();
	}
	
	public void addDayViewListener(PHODayViewListener listener) {
		listeners.add(listener);
		// A new listener gets the current date at once.
		fireDateHasChanged(); // When a view is added, we should update it's information
	}
	
	public void removeDayViewListener(PHODayViewListener listener) {
		listeners.remove(listener);
	}
	
	// Used to tell any object that we changed the date
	private void fireDateHasChanged() {
		for(Iterator<PHODayViewListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
			iterator.next().dateChanged(_currentDate);
		}
	}

	private void fireUpdateAllDayEvt(ArrayList<PHOEvent> allDayEvt) {
		for(Iterator<PHODayViewListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
			iterator.next().updateAllDayEvents(allDayEvt);
		}
	}
	
	
	@Override
	public void eventLoadingComplete() {
		reloadEvents();
        mRedrawScreen = true;
        invalidate();
	}
	
	public void destroyBitmap() {
		// mBitmap must exist here. Once it is recycled, the next draw has drawingCalc build a new one.
		mBitmap.recycle();
		mCanvas = null;
		mRedrawScreen = true;
	}
}
