/*
 * Shows a horizontal strip of city event images that registers with the city event manager when
 * built and unregisters when detached from its window. When the manager reports a new list, the
 * strip rebuilds its row with one image cell per event. It then pads the row with copies of the
 * last event until the row is at least as wide as the display. When an image arrives, the matching
 * cell and any padding copies for that event are refreshed. A down followed by an up with no other
 * event between them opens the city screen, through the activity set with setActivity if there is
 * one.
 */
package com.elmevia.city;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PHOCityHeaderScrollview extends LinearLayout implements PHOCityEventManager.PHOCityEventListener {
	/**
	 * These sizes are in dp until scaleDimensions turns them into pixels in the constructor, so
	 * calling it a second time would scale them twice.
	 */
	private int _imgWidth = 120;
	private int _imgHeight = 80;
	private LinearLayout _layout;
	private int _lastAction;
	private Context _ctx;
	private HorizontalScrollView _scrollView;
	/**
	 * Set on ACTION_DOWN, and cleared by any later event other than the up that ends the tap, so
	 * dragging the strip does not count as a click.
	 */
	private Boolean _couldBeAClick = false;
	/**
	 * Maps each listed event to its own cell, so that an image arriving for that event can update
	 * the cell.
	 */
	private HashMap<PHOCityEvent,PHOCityHeaderImage> _headerImgDict;
	/**
	 * Replaced on every rebuild that has events, and holds padding copies only for the last event.
	 */
	private HashMap<PHOCityEvent,ArrayList<PHOCityHeaderImage>> _completionImages;
	private Activity _act;
	
	public PHOCityHeaderScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		// Must run before the inflate and before any cell is sized.
		scaleDimensions();
		
		LayoutInflater.from(context).inflate(R.layout.city_scroll_header, this);
		_layout = (LinearLayout)findViewById(R.id.city_scroll_layout);
		_scrollView = (HorizontalScrollView)findViewById(R.id.scroll_view);
		_scrollView.setHorizontalScrollBarEnabled(false);
		_headerImgDict = new HashMap<PHOCityEvent,PHOCityHeaderImage>();
		PHOCityEventManager.manager().addCityEventListener(this);
		
		// A down directly followed by an up counts as a click and opens the city screen
		_scrollView.setOnTouchListener(new OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		        	_couldBeAClick = true;
		        	_lastAction = MotionEvent.ACTION_DOWN;
		        } else {
			        if(_couldBeAClick) {
			        	if(event.getAction() == MotionEvent.ACTION_UP 
			        			&& _lastAction == MotionEvent.ACTION_DOWN) {
			        		
			        		Context ctx;
							
							// The activity is preferred as context so that the slide transition
							// below can be applied to it.
							if(_act != null) {
								ctx = _act;
							} else {
								ctx = _ctx;
							}
							
			        		Intent intent = new Intent(ctx, PHOEventMoodCityActivity.class);
			        		ctx.startActivity(intent);
							
							if(_act != null) {
								_act.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
							}
			        	} else {
			        		_couldBeAClick = false;
			        	}
			        }
		        }
		        
		        // Returning false leaves the event to the HorizontalScrollView, so scrolling still
		        // works after a click is detected.
		        return false;
		    }
		});
	}
	
	private void scaleDimensions() {
		float density = _ctx.getResources().getDisplayMetrics().density;
		
		// Rounds up so that a fractional pixel never shrinks a cell; at density 1.5, 80 dp gives
		// 120 px and 120 dp gives 180 px.
		_imgHeight = (int) Math.ceil(_imgHeight * density);
		_imgWidth = (int) Math.ceil(_imgWidth * density);
	}
	
	private void addCityEventsInScrollView(ArrayList<PHOCityEvent> cityEvtsArr) {
		_layout.removeAllViews();
		
		if(cityEvtsArr != null) {
			int imagesAdded = 0;
			
			for(PHOCityEvent evt : cityEvtsArr) {
				PHOCityHeaderImage img = new PHOCityHeaderImage(_ctx, null);
				img.setLayoutParams(new LayoutParams(_imgWidth, _imgHeight));
				
				// An event with no image yet gets an empty cell, which cityEvtImageReceived fills
				// in later.
				if(evt.img != null) {
					img.setEvent(evt);
				}
				
				_layout.addView(img);
				_headerImgDict.put(evt,img);
				imagesAdded++;
			}
			
			Display display = ((WindowManager)PHOAgendaApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Width in pixels, used only to decide how many padding cells to add.
			int width = display.getWidth();
			
			if(imagesAdded > 0) {
				// Fill the remaining screen width with copies of the last event
				_completionImages = new HashMap<PHOCityEvent,ArrayList<PHOCityHeaderImage>>();
				ArrayList<PHOCityHeaderImage> images = new ArrayList<PHOCityHeaderImage>();
				PHOCityEvent evt = cityEvtsArr.get(cityEvtsArr.size()-1);
				
				// Example: with 180 px cells, two events and a 1080 px display, the loop runs
				// while the row is 360, 540, 720 or 900 px wide, so it adds four copies and stops
				// at 1080.
				while((_imgWidth*imagesAdded)<width) {
					PHOCityHeaderImage img = new PHOCityHeaderImage(_ctx, null);
					img.setLayoutParams(new LayoutParams(_imgWidth, _imgHeight));
					
					if(evt.img != null) {
						img.setEvent(evt);
					}
					
					_layout.addView(img);
					images.add(img);
					imagesAdded++;
				}
				
				// Stored under the last event's key, so an image that arrives for that event also
				// refreshes every copy.
				_completionImages.put(evt, images);
			}
		}
	}
	
	private void reloadCityEventImg(PHOCityEvent evt) {
		if(_headerImgDict != null) {
			PHOCityHeaderImage img = _headerImgDict.get(evt);
			
			if(img != null) {
				img.setEvent(evt);
			}
			
			// Padding copies exist only for the last event, so for most events this lookup finds
			// nothing.
			if(_completionImages != null) {
				ArrayList<PHOCityHeaderImage> images = _completionImages.get(evt);
				
				if(images != null) {
					for(PHOCityHeaderImage image : images) {
						image.setEvent(evt);
					}
				}
			}
		}
	}
	
	public void setActivity(Activity act) {
		_act = act;
	}

	/** The strip leaves the window with its screen: the manager lets it go. */
	@Override
	protected void onDetachedFromWindow() {
		PHOCityEventManager.manager().removeCityEventListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr) {
		addCityEventsInScrollView(cityEvtsArr);
	}

	@Override
	public void cityEvtImageReceived(PHOCityEvent evt) {
		reloadCityEventImg(evt);
	}
}
