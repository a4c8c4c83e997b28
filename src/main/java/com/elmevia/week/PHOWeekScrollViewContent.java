/*
 * Draws a seven-day week as a grid of hour rows and day columns into an offscreen bitmap, with
 * timed events shown as rounded boxes that share a day's width when they overlap, plus a line at
 * the current time. reloadEvents fetches each of the seven days starting at _currentDate, which
 * goToDay places on a Monday. It sends the all-day events to listeners and packs the rest into
 * side-by-side columns, with a per-day count of how many events each one overlaps. drawEvents and
 * getEventAtCoord rebuild the same box geometry from those structures. Every date change goes
 * through dateHasChanged, which reloads and redraws at once if the loader is ready or waits for
 * eventLoadingComplete, then tells listeners. Taps open an event, long presses open one or start
 * creating one, and a mostly horizontal drag moves one week while the parent ScrollView is
 * blocked.
 */
package com.elmevia.week;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the loader listener so that a date change made before events are loaded can wait for
 * eventLoadingComplete.
 */
public class PHOWeekScrollViewContent extends View implements PHOEventsLoader.PHOEventLoaderListener {

	// draw screen
	private Bitmap mBitmap;
	/**
	 * Bound to mBitmap; doDraw paints into it and onDraw copies the bitmap to the screen, so grid
	 * and events are repainted only when mRedrawScreen is set.
	 */
	private Canvas mCanvas;
	/**
	 * Set by size changes, date changes, load completion and destroyBitmap; onDraw clears it once
	 * the bitmap has been repainted.
	 */
	private boolean mRedrawScreen = true;
	private Rect mBitmapRect = new Rect();

	// hour position
	private static float mScale = 0; // scale factor for different DPI screen
	/**
	 * These sizes are static, so every instance shares them; scaleContent multiplies them by the
	 * screen density once per process, and mScale of zero marks them as not yet scaled.
	 */
	private static int mSizePerHour = 50; // Number of pixel for one hour
	/**
	 * Starts from the unscaled hour size, 50 * 24 = 1200, and is scaled on its own in
	 * scaleContent, so at density 2 it becomes 2400, the same as 24 scaled hours.
	 */
	private static int mContentHeight = mSizePerHour * 24; // size of the view
	/**
	 * X origin of the first day column; hour labels are drawn to its left.
	 */
	private static int mBorderForHourWidth = 40; // content left border to keep space to display hour
	private static int mHourHorizontalPadding = 3; // padding for hour text
	private static int mHourTextSize = 13; // size of text for hours

	// rounded rect for event
	private static int mGraphicEventRoundedRadiusX = 2;
	private static int mGraphicEventRoundedRadiusY = 2;
	private static int mEventTitleLeftPaddingScale = 2;
	private static int mEventTitleTopPadding = 5; // top padding for event title
	private static int mEventTitleSize = 16;
	/**
	 * Inset on each side of an event box, so two neighbouring boxes are separated by twice this
	 * value.
	 */
	private static int mGapBetweenSimulEvents = 1;

	// actual hour line
	private static int mActualHourCircleRadius = 3;
	/**
	 * Space between the current-time dot and the start of its line.
	 */
	private static int mActualHourCircleLineGap = 2;

	/**
	 * Added to the y of event boxes and vertical day lines; at zero the hour grid starts at the
	 * very top of the view.
	 */
	private static int mBorderForDaysHeight = 0; // content height for header of all day events

	// list of events
	private ArrayList<PHOEvent> mEvents; // list of all events to draw

	private static int mHourColor; // color for the hour text
	private static int mGridColor; // color for the grid lines
	private static int mActualHourColor; // color for the actual hour line
	/**
	 * Only the box fill uses it; the second setColor in drawEvents replaces it with the event
	 * colour's own alpha before the title paint is built.
	 */
	private static int mEventAlpha = 80; // alpha for the events from 0 (transparent) to 255 (opaque)

	/**
	 * Built in init; onTouchEvent passes every touch to it first.
	 */
	private GestureDetector mGestureDetector;
	
	// scroll view parent
	public ScrollView scrollViewParent;
	/**
	 * Set from outside after construction. scrollToHour checks the ScrollView for null, but
	 * setScrollEnabled uses it directly, so it must be set before a drag reaches this view.
	 */
	public Activity parentActivity;
	
	// current date displayed
	private PHOGregorianCalendar _currentDate;
	/**
	 * Day currently being packed by reloadEvents; the sort comparator reads it, so it is advanced
	 * only after that day is finished.
	 */
	private PHOGregorianCalendar _itrDate;
	/**
	 * Only the first doDraw scrolls the parent to the current time.
	 */
	private Boolean _firstTimeDraw = true;
	
	// all day events
	public interface PHOWeekViewListener extends EventListener {
		/**
		 * dateChanged receives _currentDate itself, the first day of the shown week;
		 * updateAllDayEvents receives one list per day, with index 0 being that first day.
		 */
		public void dateChanged(PHOGregorianCalendar currentDate);
		public void updateAllDayEvents(ArrayList<ArrayList<PHOEvent>> evt);
	}
	
	/**
	 * Static, so a listener registered through one instance is also notified by every other
	 * instance's date changes and reloads.
	 */
	private static ArrayList<PHOWeekViewListener> listeners = new ArrayList<PHOWeekViewListener>();
	/**
	 * A new listener is brought up to date at once. Every registered listener gets the current
	 * date again, and the all-day lists are sent only when a full week of seven days has been
	 * loaded.
	 */
	public void addWeekViewListener(PHOWeekViewListener listener) {
		listeners.add(listener);
		fireDateHasChanged();
		if(_allDayEvts != null && _allDayEvts.size() == 7)
			fireUpdateAllDayEvt(_allDayEvts);
	}
	public void removeWeekViewListener(PHOWeekViewListener listener) {
		listeners.remove(listener);
	}
	private void fireDateHasChanged() {
		Iterator<PHOWeekViewListener> i = listeners.iterator();
		while(i.hasNext())
			i.next().dateChanged(_currentDate);
	}
	private void fireUpdateAllDayEvt(ArrayList<ArrayList<PHOEvent>> allDayEvt) {
		Iterator<PHOWeekViewListener> i = listeners.iterator();
		while(i.hasNext())
			i.next().updateAllDayEvents(allDayEvt);
	}
	/**
	 * Replaced rather than cleared on each reload, so a list already handed to listeners is left
	 * unchanged.
	 */
	private ArrayList<ArrayList<PHOEvent>> _allDayEvts; // list of all events not to hour specific
	
	// dictionary of events ordered by day of week
	private ArrayList<ArrayList<ArrayList<PHOEvent>>> _orderedEvents = new ArrayList<ArrayList<ArrayList<PHOEvent>>>(7);
	/**
	 * Maps day index 0..6 to a map from event id to the largest number of overlapping events found
	 * for that event while packing; drawing divides the day width by this count.
	 */
	private HashMap<Integer,HashMap<Long,Integer>> simultaneousEventDict = new HashMap<Integer,HashMap<Long,Integer>>();
	
	// scrolling variable
	private Boolean mIsScrolling = false;
	/**
	 * Sums of onScroll distances since the drag began; GestureDetector reports distanceX as
	 * previous minus current x, so a positive total means the finger moved left.
	 */
	private float _distanceXSinceScrollStart = 0;
	private float _distanceYSinceScrollStart = 0;

	public PHOWeekScrollViewContent(Context context) {
		super(context);
		init();
	}

	public PHOWeekScrollViewContent(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init();
	}


	/**
	 * All three constructors end in init, which loads colours, snaps to the week and scales sizes.
	 */
	public PHOWeekScrollViewContent(PHOMonthVActivity pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		init();
	}

	/**
	 * The body runs once per process, because mScale is static and non-zero after the first call;
	 * at density 1 the sizes are kept as they are. Example: density 1.5 turns 50 px per hour into
	 * 75 and the 40 px hour border into 60, each cast truncating toward zero.
	 */
	private void scaleContent() {
		if(mScale != 0)
			return;
		
		mScale = this.getContext().getResources().getDisplayMetrics().density;

		if (mScale == 1f)
			return;

		mSizePerHour = (int) (mSizePerHour * mScale);
		mContentHeight = (int) (mContentHeight * mScale);
		mBorderForHourWidth = (int) (mBorderForHourWidth * mScale);
		mHourHorizontalPadding = (int)(mHourHorizontalPadding * mScale);
		mHourTextSize = (int) (mHourTextSize * mScale);
		mGraphicEventRoundedRadiusX = (int) (mGraphicEventRoundedRadiusX * mScale);
		mGraphicEventRoundedRadiusY = (int) (mGraphicEventRoundedRadiusY * mScale);
		mEventTitleTopPadding = (int) (mEventTitleTopPadding * mScale);
		mEventTitleLeftPaddingScale = (int) (mEventTitleLeftPaddingScale * mScale);
		mEventTitleSize = (int) (mEventTitleSize * mScale);
		mGapBetweenSimulEvents = (int) (mGapBetweenSimulEvents * mScale);
		mActualHourCircleRadius = (int)(mActualHourCircleRadius * mScale);
		mActualHourCircleLineGap = (int)(mActualHourCircleLineGap * mScale);
		mBorderForDaysHeight = (int)(mBorderForDaysHeight * mScale);
	}
 	
	private void init() {
		// Taken from the shared selected date, then replaced in goToDay by the Monday of its week.
		_currentDate = PHOAgendaActivity.getCommonSelectedDate();

		// Load colors
		Resources res = getResources();
		mHourColor = res.getColor(R.color.day_hour);
		mGridColor = res.getColor(R.color.day_horizontal_grid);
		mActualHourColor = res.getColor(R.color.day_actual_hour);
		
		// Runs before scaleContent; if events are already loaded this reloads them at once, which
		// reads no sizes, and the drawing it requests happens later, after scaling.
		goToDay(_currentDate);

		// Makes sure onDraw is called for this view.
		this.setWillNotDraw(false);

		scaleContent();
		createGestureDetector();
	}

	private void createGestureDetector() {
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			// A fling is not consumed, so the ACTION_UP that ends a drag falls through to the
			// week-change check in onTouchEvent.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			// Returning true lets the detector go on to report scrolls, taps and long presses for
			// this gesture.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public void onLongPress(MotionEvent e) {
				final int x = (int) e.getX();
				final int y = (int) e.getY();
				PHOEvent evt = getEventAtCoord(x, y);
				if(evt != null) {
					PHOEventsLoader.openEventDetails(parentActivity, evt);
				} else {
					int hour = getRoundedHourAtY(y);
					// The pressed column's day.
					PHOGregorianCalendar startDate = dateOfColumn((x - mBorderForHourWidth) / getColumnWidth());
					startDate.set(GregorianCalendar.HOUR_OF_DAY, hour);
					startDate.set(GregorianCalendar.MINUTE, 0);
					PHOEventsLoader.openEventCreation(parentActivity, startDate, null);
				}
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				final int x = (int) e.getX();
				final int y = (int) e.getY();
				PHOEvent evt = getEventAtCoord(x, y);
				if(evt != null) {
					PHOEventsLoader.openEventDetails(parentActivity, evt);
				}
				return true;
			}

			// The first call of a drag resets the totals. Blocking the parent ScrollView stops it
			// from scrolling vertically during the drag; onTouchEvent unblocks it when the finger
			// lifts.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if(!mIsScrolling) {
					_distanceXSinceScrollStart = 0;
					_distanceYSinceScrollStart = 0;
					mIsScrolling = true;
				}
				_distanceXSinceScrollStart += distanceX;
				_distanceYSinceScrollStart += distanceY;
				setScrollEnabled(false);
				return true;
			}

		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the parent's spec, while height is always 24 scaled hours, whatever the
		// spec asks.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// set measured height
		setMeasuredDimension(getMeasuredWidth(), mContentHeight);
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Builds a bitmap for the new size before the next draw.
		drawingCalc(w, h);
		// A new size may bring a new, empty bitmap.
		mRedrawScreen = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The offscreen bitmap is repainted only when flagged and then copied on every frame. If
		// the view has no size yet, no bitmap exists, the flag stays set and nothing is drawn.
		super.onDraw(canvas);

		if (mRedrawScreen) {
			if (mCanvas == null) {
				drawingCalc(getWidth(), getHeight());
			}
			if (mCanvas != null) {
				Canvas bitmapCanvas = mCanvas;
				// Clears the previous contents to transparent so boxes from the earlier week do
				// not remain.
				bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mRedrawScreen = false;
				doDraw(bitmapCanvas);
			}
		}

		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
	}

	private void doDraw(Canvas canvas) {
		Paint p = new Paint();

		// Order matters: grid first, then events over it, then the current-time line on top.
		drawHourBorder(canvas, p);
		drawGrid(canvas, p);
		drawEvents(canvas, p);
		drawActualHourLine(canvas, p);
		
		if(_firstTimeDraw) {
			scrollToHour(new PHOGregorianCalendar());
			_firstTimeDraw = false;
		}
	}

	/**
	 * Labels 01:00 to 23:00; rows 0 and 24 get none. Example at 50 px per hour with 13 px text:
	 * row 9 has y = 450 and its baseline at 450 + 6 = 456.
	 */
	private void drawHourBorder(Canvas canvas, Paint p) {
		p.setColor(mHourColor);
		p.setAntiAlias(true);
		p.setTextSize(mHourTextSize);
		for (int row = 1; row < 24; row++) {
			int y = getYForHour(row);
			int hour = row % 24; // 24 hour, not 12
			String hourStr = String.format("%02d:00", hour); // pad the hour to two digits
			canvas.drawText(hourStr, mHourHorizontalPadding, mHourTextSize / 2 + y, p);
		}
	}

	private void drawGrid(Canvas canvas, Paint p) {
		p.setColor(mGridColor);
		p.setAntiAlias(false);
		final int width = getMeasuredWidth();
		// Dashes 5 px on, 5 px off, starting 1 px into the pattern.
		DashPathEffect dashPath = new DashPathEffect(new float[] { 5, 5 }, 1);

		// Horizontal Hour Line
		for (int row = 0; row <= 24; ++row) {
			int y = getYForHour(row);
			p.setPathEffect(dashPath);
			// Dashed half-hour line drawn half an hour above each hour line; for row 0 it falls
			// above the view.
			canvas.drawLine(mBorderForHourWidth, y - (mSizePerHour / 2), width, y - (mSizePerHour / 2), p);
			p.setPathEffect(null);
			canvas.drawLine(mBorderForHourWidth, y, width, y, p);
		}
		
		// Vertical day line
		int colWidth = getColumnWidth();
		// Seven lines, one at the left edge of each day column.
		for(int dayCol = 0; dayCol <= 6; dayCol++) {
			int x = dayCol * colWidth + mBorderForHourWidth;
			canvas.drawLine(x, mBorderForDaysHeight, x, (mSizePerHour * 24) + mBorderForDaysHeight, p);
		}
	}

	private void drawActualHourLine(Canvas canvas, Paint p) {
		p.setColor(mActualHourColor);
		p.setAntiAlias(true);
		int width = this.getMeasuredWidth();

		PHOGregorianCalendar actualHour = new PHOGregorianCalendar();
		int y = getYForHour(actualHour);
		// Example with a 3 px radius and a 2 px gap: the dot is centred at x = 43 beside a 40 px
		// border, and the line starts at 48.
		canvas.drawCircle(mBorderForHourWidth + mActualHourCircleRadius, y, mActualHourCircleRadius, p);
		canvas.drawLine(mBorderForHourWidth + mActualHourCircleRadius * 2 + mActualHourCircleLineGap, y, width, y, p);
	}
	
	private void drawEvents(Canvas canvas, Paint p) {
		if(_orderedEvents == null || _orderedEvents.size() <= 0)
			return;

		int colWidth = getColumnWidth();
		p.setAntiAlias(true);
		p.setFakeBoldText(true);
		RectF oval = new RectF();
		
		// Rebuilds the boxes from reloadEvents' columns. Example: three overlapping events in day
		// 1 with 101 px columns get 101 / 3 = 33 px each, and the one in column 2 spans left = 40
		// + 101 + 66 + 1 = 208 to right = 208 + 33 - 2 = 239.
		for(int dayId = 0; dayId < 7; dayId++) {
			HashMap<Long, Integer> simultaneousEventForThisDay = simultaneousEventDict.get(dayId);
			ArrayList<ArrayList<PHOEvent>> orderedEventsForThisDay = _orderedEvents.get(dayId);
			if(simultaneousEventForThisDay == null)
				continue;
			PHOGregorianCalendar day = dateOfColumn(dayId);
			int columnId = 0;
			for(ArrayList<PHOEvent> column : orderedEventsForThisDay) {
				for(PHOEvent event : column) {
					if(simultaneousEventForThisDay.containsKey(event.id)) {
						int nbOfSimultaneousEvent = simultaneousEventForThisDay.get(event.id);
						// Integer division before the result is stored as a float, so widths are
						// whole pixels.
						float columnWidth = colWidth / nbOfSimultaneousEvent;
						// Start and end are read as hours within that day, so 9.5 at 50 px per
						// hour gives a top of 475.
						float top = event.getStartTimeforDate(day) * mSizePerHour + mBorderForDaysHeight;
						float bottom = event.getEndTimeforDate(day) * mSizePerHour + mBorderForDaysHeight;
						float left = mBorderForHourWidth + colWidth * dayId + columnId * columnWidth + mGapBetweenSimulEvents;
						float right = left + columnWidth - mGapBetweenSimulEvents * 2;
						oval.set(left, top, right, bottom);
						p.setColor(event.color);
						p.setAlpha(mEventAlpha);
						p.setTextSize(mEventTitleSize);
						canvas.drawRoundRect(oval, mGraphicEventRoundedRadiusX, mGraphicEventRoundedRadiusY, p);

						p.setColor(event.color);
						// Title
						TextPaint tp = new TextPaint(p);

						float eventWidth = right - left;
						float eventHeight = bottom - top;
						float lineMult = 1f;
						float lineHeight = mEventTitleSize * lineMult;
						// Gives about half the lines of full height plus one for a remainder of at
						// least one line. Example: a 50 px box with 16 px titles gives floor(50 /
						// 32) = 1, plus floor(18 / 16) = 1, so 2 lines.
						int nbLinesThatFit = (int) Math.floor(eventHeight / (2.f * lineHeight));
						nbLinesThatFit += (int) Math.floor((eventHeight % (2.f * lineHeight)) / lineHeight);
						if(event.title != null) {
							String restToWrite = event.title.toString();
							int totalChar = 0;
							// Each pass measures how much of the remaining title fits the box
							// width, then moves totalChar past that prefix; the loop stops early
							// once the remainder fits.
							for(int i = 0; i < nbLinesThatFit; ++i) {
								int lastCharToDisplay = p.breakText(restToWrite, true, eventWidth, null);
								if(lastCharToDisplay >= restToWrite.length()) {
									totalChar += lastCharToDisplay;
									break;
								}
								// The line is cut back to the space found, so words are not split;
								// with no space past the line's start, the cut stays at the width limit.
								int lastSpace = PHOStringUtil.lastIndexOf(restToWrite, ' ', lastCharToDisplay);
								if(lastSpace > 0)
									lastCharToDisplay = lastSpace;
								totalChar += lastCharToDisplay;
								restToWrite = restToWrite.substring(lastCharToDisplay, restToWrite.length());
							}
							// Lays out only the first totalChar characters, wrapped to the box
							// width, and draws them from the box's top-left corner; the
							// translation is undone so later boxes keep their coordinates.
							StaticLayout textLayout = new StaticLayout(event.title, 0, totalChar, tp, (int)(right - left), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							canvas.translate(left, top);
							textLayout.draw(canvas);
							canvas.translate(-left, -top);
						}
					}
				}
				columnId += 1;
			}
		}
	}

	private void drawingCalc(int w, int h) {
		// The bitmap is reused when its size matches. A zero size keeps the old bitmap, but the
		// rect below still takes the new size.
		if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getHeight() != h || mBitmap.getWidth() != w) {
			if (w > 0 && h > 0) {

				// The old bitmap's pixels are released before it is replaced.
				if (mBitmap != null)
					mBitmap.recycle();

				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
			}
		}

		mBitmapRect.top = 0;
		mBitmapRect.bottom = h;
		mBitmapRect.left = 0;
		mBitmapRect.right = w;
	}

	public void reloadEvents() {
		// Packs each day's timed events into columns. Example, sorted A 9-11, B 9-10, C 12-13: A
		// opens column 0; B clashes with A, so it opens column 1 and both get count 2; C fits in
		// column 0 and keeps count 1, so it is drawn at full width.
		_itrDate = (PHOGregorianCalendar) _currentDate.clone();
		simultaneousEventDict.clear();
		_orderedEvents.clear();
		_allDayEvts = new ArrayList<ArrayList<PHOEvent>>();

		for(int i = 0; i < 7; ++i) {
			mEvents = PHOEventsLoader.getEventsForDay(_itrDate);
			ArrayList<ArrayList<PHOEvent>> orderedEventsForThisDay = new ArrayList<ArrayList<PHOEvent>>();
			ArrayList<PHOEvent> allDayEvtsForThisDay = new ArrayList<PHOEvent>();
			HashMap<Long,Integer> simultaneousEventForThisDay = new HashMap<Long, Integer>();
			// Sort events per date and end time if necessary
			Collections.sort(mEvents, new Comparator<PHOEvent>() {
				public int compare(PHOEvent e1, PHOEvent e2) {
					int toReturn = e1.getStartTimeforDate(_itrDate).compareTo(e2.getStartTimeforDate(_itrDate));
					if(toReturn == 0) {
						toReturn = e2.getEndTimeforDate(_itrDate).compareTo(e1.getEndTimeforDate(_itrDate)); // Later ending event first
					}
					return toReturn;
				}
			});
			for (PHOEvent event : mEvents) {
				// All-day events are kept out of the grid and only sent to listeners.
				if (event.allDay) {
					allDayEvtsForThisDay.add(event);
					continue;
				}

				Boolean eventAdded = false;
				ArrayList<PHOEvent> simultaneousEvent = new ArrayList<PHOEvent>();
				simultaneousEvent.add(event);

				// Find if there is enough space for the event to be drawn
				int columnToInsert = -1;
				int colId = 0;
				for(ArrayList<PHOEvent> column : orderedEventsForThisDay) {
					Boolean columnIsFree = true;

					// Only the first clashing event in each column is recorded, and the scan of
					// that column stops there.
					for(PHOEvent otherEvent : column) {
						if(event.isSimultaneousWith(otherEvent, _itrDate)) {
							simultaneousEvent.add(otherEvent);
							columnIsFree = false;
							break;
						}
					}

					// The event goes into the first free column; once it is placed, scanning stops
					// at the next column that has a clash.
					if(columnIsFree) {
						if(columnToInsert == -1) {
							columnToInsert = colId;
							column.add(event);
							eventAdded = true;
						} 
					} else if(columnToInsert != -1)
						break;
					colId++;
				}

				// Create new column if there is not enough space for the event to be drawn
				if(!eventAdded){
					ArrayList<PHOEvent> newColumn = new ArrayList<PHOEvent>();
					newColumn.add(event);
					orderedEventsForThisDay.add(newColumn);
				}

				// add the simultaneous events
				int nbOfSimuEvt = simultaneousEvent.size();
				// Each event keeps the largest count seen, so a later, wider overlap can narrow
				// events already placed, but a smaller one never widens them.
				for(PHOEvent evt : simultaneousEvent) {
					if(simultaneousEventForThisDay.get(evt.id) == null || simultaneousEventForThisDay.get(evt.id) < nbOfSimuEvt)
						simultaneousEventForThisDay.put(evt.id, nbOfSimuEvt);
				}
			}
			_allDayEvts.add(allDayEvtsForThisDay);
			_orderedEvents.add(orderedEventsForThisDay);
			simultaneousEventDict.put(i,simultaneousEventForThisDay);
			// Moved to the next day only after that day's sort and packing, which both read it.
			_itrDate.add(GregorianCalendar.DATE, 1);
		}

		// Listeners get the new per-day lists after every reload.
		fireUpdateAllDayEvt(_allDayEvts);
	}
	
	/**
	 * Uses the same geometry as drawEvents, so a hit matches the drawn box; the first match in day
	 * and column order is returned, and empty space gives null.
	 */
	private PHOEvent getEventAtCoord(int x, int y) {
		int colWidth = getColumnWidth();
		
		// Before the first reload no day has its columns yet.
		for(int dayId = 0; dayId < _orderedEvents.size(); dayId++) {
			HashMap<Long, Integer> simultaneousEventForThisDay = simultaneousEventDict.get(dayId);
			ArrayList<ArrayList<PHOEvent>> orderedEventsForThisDay = _orderedEvents.get(dayId);
			if(simultaneousEventForThisDay == null)
				continue;
			PHOGregorianCalendar day = dateOfColumn(dayId);
			int columnId = 0;
			for(ArrayList<PHOEvent> column : orderedEventsForThisDay) {
				for(PHOEvent event : column) {
					if(simultaneousEventForThisDay.containsKey(event.id)) {
						int nbOfSimultaneousEvent = simultaneousEventForThisDay.get(event.id);
						float columnWidth = colWidth / nbOfSimultaneousEvent;
						float top = event.getStartTimeforDate(day) * mSizePerHour + mBorderForDaysHeight;
						float bottom = event.getEndTimeforDate(day) * mSizePerHour + mBorderForDaysHeight;
						float left = mBorderForHourWidth + colWidth * dayId + columnId * columnWidth + mGapBetweenSimulEvents;
						float right = left + columnWidth - mGapBetweenSimulEvents * 2;
						RectF rect = new RectF(left,top,right,bottom);
						if(rect.contains(x, y)) {
							return event;
						}
					}
				}
				columnId += 1;
			}
		}
		return null;
	}
	
	/** The width of one day's column, the same for drawing and for touches. */
	private int getColumnWidth() {
		// Example: 740 px wide with a 40 px border gives 700 / 7 = 100, plus 1, so 101 px per day.
		return (int) Math.ceil((getMeasuredWidth() - mBorderForHourWidth) / 7) + 1;
	}

	private int getRoundedHourAtY(int y) {
		// Example at 50 px per hour: y = 530 gives 10.6, which is floored to hour 10.
		float realHour = (float) y / mSizePerHour;
		return (int) Math.floor(realHour);
	}

	private int getYForHour(PHOGregorianCalendar hour) {
		// Minutes become a fraction of an hour: 14:30 gives 14.5, which is y = 725 at 50 px per
		// hour.
		float hourFloat = hour.get(GregorianCalendar.HOUR_OF_DAY) + hour.get(GregorianCalendar.MINUTE) / 60f;
		return getYForHour(hourFloat);
	}

	private int getYForHour(float hour) {
		return (int) Math.floor(mSizePerHour * hour);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector does not consume the up that ends a drag, so the week change is decided
		// here. Example: totals x = 120 and y = -30 give a horizontal drag with a positive x, so
		// the next week is shown; a mostly vertical drag changes nothing.
		if(!this.mGestureDetector.onTouchEvent(event)) {
			if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
					&& mIsScrolling) {
				if(Math.abs(_distanceXSinceScrollStart) >= Math.abs(_distanceYSinceScrollStart)) {
					if(_distanceXSinceScrollStart > 0)
						goToNextWeek();
					else
						goToPreviousWeek();
				}
				// The parent is unblocked and the totals reset whether or not the week changed.
				setScrollEnabled(true);
				_distanceXSinceScrollStart = 0;
				_distanceYSinceScrollStart = 0;
				mIsScrolling = false;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * A listener that always returns true swallows the touches given to the ScrollView's listener;
	 * null restores its normal handling.
	 */
	private void setScrollEnabled(Boolean scroll) {
		if(scroll) {
			scrollViewParent.setOnTouchListener(null);
		} else {
			scrollViewParent.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                return true;
	            }
	        });
		}
	}
	

	private void goToNextWeek() {
		// Changes _currentDate in place, and dateChanged hands listeners this same object.
		_currentDate.add(GregorianCalendar.DATE, 7);
		dateHasChanged();
	}

	private void goToPreviousWeek() {
		_currentDate.add(GregorianCalendar.DATE, -7);
		dateHasChanged();
	}

	public void goToDay(PHOGregorianCalendar date) {
		// Moves back to the Monday of the week. Example: Sunday is (1 - 2 + 7) % 7 = 6 days back,
		// and Wednesday is 2.
		_currentDate = (PHOGregorianCalendar) date.clone();
		int dayOfWeek = date.get(GregorianCalendar.DAY_OF_WEEK);
		if(date.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.MONDAY) {
			int gap = (dayOfWeek - GregorianCalendar.MONDAY + 7) % 7;
			_currentDate.add(GregorianCalendar.DATE, -gap);
		}
		dateHasChanged();
	}
	
	private void scrollToHour(PHOGregorianCalendar dayHour) {
		if(scrollViewParent != null) {
			// Scrolls the parent so that the given hour's row is at the top of the visible area.
			scrollViewParent.smoothScrollTo(0, getYForHour(dayHour));
		}
	}

	private void dateHasChanged() {
		// If events are not loaded yet, the reload waits for eventLoadingComplete; listeners hear
		// about the new date in either case.
		if(PHOEventsLoader.isLoaded) {
			reloadEvents();
			mRedrawScreen = true;
			invalidate();			
		} else {
			PHOEventsLoader.addEventLoaderListener(this);
		}
		fireDateHasChanged();
	}

	@Override
	public void eventLoadingComplete() {
		reloadEvents();
		mRedrawScreen = true;
		invalidate();
	}
	
	/** The date of the week's column dayId, the first being _currentDate. */
	private PHOGregorianCalendar dateOfColumn(int dayId) {
		// Example: column 3 of a week that starts on Monday gives Thursday.
		PHOGregorianCalendar day = (PHOGregorianCalendar) _currentDate.clone();
		day.add(GregorianCalendar.DATE, dayId);
		return day;
	}

	public void destroyBitmap() {
		// The next draw builds a new bitmap.
		mBitmap.recycle();
		// With mCanvas cleared, onDraw calls drawingCalc, which sees the recycled bitmap and
		// allocates a new one once the view has a size.
		mCanvas = null;
		mRedrawScreen = true;
	}
}
