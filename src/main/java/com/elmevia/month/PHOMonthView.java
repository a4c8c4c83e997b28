package com.elmevia.month;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoGeneric;
import com.elmevia.dayinfo.PHODayInfoHoliday;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODayInfoManager.PHODayInfoIdentifier;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHODayInfoSchoolHoliday;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class displays a month view which can be scrolled
 */
public class PHOMonthView extends View implements PHOEventsLoader.PHOEventLoaderListener,
		PHODayInfoManager.PHODayInfoListener {
	/**
	 * Keep track of the current selection type
	 */
	private static final int SELECTION_HIDDEN = 0;
	private static final int SELECTION_PRESSED = 1;
	private static final int SELECTION_SELECTED = 2;
	private static final int SELECTION_LONGPRESS = 3;

	/**
	 * Zero means the static dimensions below have not yet been scaled to the screen density.
	 */
	private static float mScale = 0;

	/**
	 * Dimensions of boxes
	 */
	private static int WEEK_GAP = 0;

	private static int CHANGE_MONTH_BT_GAP = 10;

	private static int CHANGE_MONTH_BT_WIDTH = 15;

	private static int DAY_NAME_HEIGHT = 17;

	private static int MONTH_NAME_HEIGHT = 30;

	private static int MONTH_DAY_GAP = 1;

	/**
	 * Size of text for the small month numbers.
	 */
	private static int MONTH_DAY_TEXT_SIZE = 20;

	private static int DAY_NAME_TEXT_SIZE = 15;

	/**
	 * Size of text for the big month name label.
	 */
	private static int MONTH_NAME_TEXT_SIZE = 25;

	private static int WEEK_BANNER_HEIGHT = 17;

	private static int WEEK_TEXT_SIZE = 15;

	private static int WEEK_TEXT_PADDING = 3;

	private static int EVENT_DOT_BOTTOM_MARGIN = 7;

	private static int EVENT_DOT_LEFT_MARGIN = 7;

	private static int EVENT_DOT_RADIUS = 4;

	private static int SELECTED_DAY_EVENT_CIRCLE_BORDER_RADIUS = 3;

	private static int EVENT_DOT_W_H = 10;

	private static int TEXT_TOP_MARGIN = 3;

	private static int DAY_NAME_BOTTOM_MARGIN = 5;

	/**
	 * Dimensions for the busy bits
	 */
	private static int BUSY_BITS_WIDTH = 6;

	private static int BUSY_BITS_MARGIN = 4;

	private static int DAY_NUMBER_OFFSET = 10;

	private static int BOTTOM_EMPTY_GAP = 5;

	private static int TODAY_CIRCLE_THICKNESS = 4;

	private static int METEO_WIDTH = 23;

	private static int METEO_HEIGHT = 20;

	/**
	 * Vertical offset of the meteo icon above the top of the day box
	 */
	private static int METEO_NEGATIVE_GAP = 9;

	private static int HORIZONTAL_FLING_THRESHOLD = 50;

	/**
	 * Static, so listeners are shared by every PHOMonthView instance and are notified whichever
	 * instance fires.
	 */
	private static ArrayList<PHOMonthViewListener> listeners = new ArrayList<PHOMonthViewListener>();

	private PHOMonthVActivity mParentActivity;

	/**
	 * The number of rows that are needed to display all the days of the
	 * month.
	 */
	private int mNumberOfRow;

	/**
	 * The height of each day number row on the month screen
	 */
	private int mCellHeight;

	/**
	 * The width of each day number on the month screen
	 */
	private int mCellWidth;

	/**
	 * The number of px between the edge of the view, and the month day numbers
	 * on either side
	 */
	private int mBorder;

	/**
	 * These control the colors used for drawing
	 */
	private int mMonthDayNumberColor;
	private int mMonthTodayNumberColor;

	private int mBusybitsColor;
	private int mGridColor;
	private int mMonthNameColor;
	private int mDayNameColor;
	private int mHolidayNumberColor;
	private int mSchoolHolidayNumberColor;

	private int mOtherMonthDayNumberColor;
	private int mSelectedDayNumberColor;

	private int mMonthBgColor;
	private int mSelectedDayCircleColor;

	/**
	 * This is a cached rect used for temp work.
	 */
	private Rect mRect = new Rect();

	private Bitmap mBitmap;

	private boolean mRedrawScreen = true;

	private Canvas mCanvas;

	private Rect mBitmapRect = new Rect();

	private DayOfMonthCursor mCursor;

	private GestureDetector mGestureDetector;

	private int mSelectionMode = SELECTION_HIDDEN;

	private PHOGregorianCalendar mSelectedDate;

	private ArrayList<PHOEvent> mEvents = new ArrayList<PHOEvent>();
	private HashMap<Integer, ArrayList<PHOEvent>> mEventsPerDay = new HashMap<Integer, ArrayList<PHOEvent>>();

	private Boolean _reloadEvents = true;
	private Boolean _drawEvents = false;
	private Thread _evtLoadingThread;

	private final int NOTIFY_EVENTS_LOADED = 0;
	/**
	 * The handler is bound to the thread that builds the view, so the background loader can hand
	 * results back to it and redraw there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFY_EVENTS_LOADED) {
				// Update the cursor to show the selected day
				mCursor.setSelectedDayOfMonth(mSelectedDate.getDay());

				// Notify listeners that events are available
				if (_drawEvents && mEventsPerDay != null) {
					// The listeners get the cached event list for the selected cell's day, or null
					// when that day has no events.
					fireDaySelected(mEventsPerDay
							.get(mCursor.getDayAt(
									mCursor.getSelectedRow(),
									mCursor.getSelectedColumn())));
				} else {
					fireDaySelected(null);
				}

				// Draw now
				mRedrawScreen = true;
				invalidate();
			}
		}
	};

	public PHOMonthView(PHOMonthVActivity context) {
		super(context);
		construct(context);
	}

	public PHOMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct((PHOMonthVActivity) context);
	}

	public PHOMonthView(PHOMonthVActivity context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}

	private void construct(PHOMonthVActivity context) {
		// Dimensions are static, so they are scaled by screen density only once per process, by
		// the first instance built; mScale staying non-zero blocks a second scaling. The compound
		// assignment truncates to int, so density 1.5 turns DAY_NAME_HEIGHT 17 into 25.
		if (mScale == 0) {
			mScale = getContext().getResources().getDisplayMetrics().density;
			if (mScale != 1) {
				WEEK_GAP *= mScale;
				MONTH_DAY_GAP *= mScale;
				MONTH_NAME_HEIGHT *= mScale;
				DAY_NAME_HEIGHT *= mScale;
				CHANGE_MONTH_BT_GAP *= mScale;
				CHANGE_MONTH_BT_WIDTH *= mScale;
				MONTH_DAY_TEXT_SIZE *= mScale;
				DAY_NAME_TEXT_SIZE *= mScale;
				MONTH_NAME_TEXT_SIZE *= mScale;
				WEEK_BANNER_HEIGHT *= mScale;
				WEEK_TEXT_SIZE *= mScale;
				WEEK_TEXT_PADDING *= mScale;
				EVENT_DOT_BOTTOM_MARGIN *= mScale;
				EVENT_DOT_LEFT_MARGIN *= mScale;
				EVENT_DOT_RADIUS *= mScale;
				SELECTED_DAY_EVENT_CIRCLE_BORDER_RADIUS *= mScale;
				EVENT_DOT_W_H *= mScale;
				TEXT_TOP_MARGIN *= mScale;
				HORIZONTAL_FLING_THRESHOLD *= mScale;
				BUSY_BITS_WIDTH *= mScale;
				BUSY_BITS_MARGIN *= mScale;
				DAY_NUMBER_OFFSET *= mScale;
				DAY_NAME_BOTTOM_MARGIN *= mScale;
				BOTTOM_EMPTY_GAP *= mScale;
				TODAY_CIRCLE_THICKNESS *= mScale;
				METEO_WIDTH *= mScale;
				METEO_HEIGHT *= mScale;
				METEO_NEGATIVE_GAP *= mScale;
			}
		}

		init(context);
	}

	/**
	 * This initializes the view and sets up the touch and click listeners.
	 */
	private void init(PHOMonthVActivity context) {
		if (mSelectedDate == null) {
			mSelectedDate = PHOAgendaActivity.getCommonSelectedDate();
		}

		PHODayInfoManager.manager(context).addDayInfoListener(this);

		setFocusable(true);
		setClickable(true);

		mParentActivity = context;

		mCursor = new DayOfMonthCursor(mSelectedDate.get(Calendar.YEAR),
				mSelectedDate.get(Calendar.MONTH), mSelectedDate
						.get(Calendar.DAY_OF_MONTH), mParentActivity
						.getStartDay());

		Resources res = getResources();
		mMonthDayNumberColor = res.getColor(R.color.month_day_number);
		mMonthTodayNumberColor = res.getColor(R.color.month_day_number);
		mHolidayNumberColor = res.getColor(R.color.holiday_day_number);
		mSchoolHolidayNumberColor = res
				.getColor(R.color.school_holiday_day_number);
		mBusybitsColor = res.getColor(R.color.month_busybits);
		mGridColor = res.getColor(R.color.month_grid);
		mMonthNameColor = res.getColor(R.color.month_month_name);
		mDayNameColor = res.getColor(R.color.month_day_name);
		mOtherMonthDayNumberColor = res
				.getColor(R.color.month_other_month_day_number);
		mSelectedDayNumberColor = res
				.getColor(R.color.month_selected_day_number);
		mMonthBgColor = res.getColor(R.color.month_background);
		mSelectedDayCircleColor = res.getColor(R.color.month_selected_day_circle);

		mGestureDetector = new GestureDetector(
				this.getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						// Returning true from onDown lets the GestureDetector go on to report
						// flings and taps for this gesture.
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Horizontal flings win when they are stronger. A leftward fling shows the
						// next month. Vertically, an upward fling shows the previous month and a
						// downward fling the next one.
						if (Math.abs(velocityX) > Math.abs(velocityY)) {
							if (velocityX < 0) {
								goToNextMonth();
							} else {
								goToPreviousMonth();
							}
						} else {
							// Vertical fling
							if (velocityY < 0) {
								goToPreviousMonth();
							} else {
								goToNextMonth();
							}
						}
						return true;
					}

					public void setSelectedCell(MotionEvent e) {
						int x = (int) e.getX();
						int y = (int) e.getY();

						// Touches below the month name band pick a cell. Touches inside the band
						// change month only in the outer quarters, where the arrows are drawn. The
						// middle half does nothing.
						if (y > MONTH_NAME_HEIGHT) {
							// Compute row and column
							int row = ((y - WEEK_GAP - MONTH_NAME_HEIGHT - DAY_NAME_HEIGHT) / (WEEK_GAP + mCellHeight));
							// Integer division truncates toward zero, so a touch slightly left of
							// mBorder still gives column 0.
							int col = ((x - mBorder) / (MONTH_DAY_GAP + mCellWidth));

							// Fixup the row in case the touch overlaps the box
							if (row >= mNumberOfRow) {
								row = mNumberOfRow - 1;
							}
							if (col > 6) {
								col = 6;
							}

							// Change the selected day only if the day is
							// displayed of the current month
							if (mCursor.isWithinCurrentMonth(row, col)) {
								// The month has not changed, so the cached events stay valid and
								// no reload is needed.
								_reloadEvents = false;
								// Set the selected row/col in the cursor
								mCursor.setSelectedRowColumn(row, col);

								// Get the corresponding day
								int day = mCursor.getDayAt(row, col);
								// mSelectedDate is changed in place, and listeners receive this
								// same object.
								mSelectedDate.set(Calendar.DAY_OF_MONTH, day);
							} else if (row == 0) {
								// Switch to the previous month
								goToPreviousMonth();
							} else if (row == mNumberOfRow - 1) {
								// Switch to the next month
								goToNextMonth();
							} else {
								// Other-month cells in middle rows only move the cursor and leave
								// mSelectedDate as it is.
								mCursor.setSelectedRowColumn(row, col);
							}

							// Notify listeners
							if (_drawEvents && mEventsPerDay != null) {
								fireDaySelected(mEventsPerDay
										.get(mCursor.getDayAt(row, col)));
							} else {
								fireDaySelected(null);
							}
						} else {
							int width = PHOMonthView.this.getMeasuredWidth();
							if (x < width / 4) {
								goToPreviousMonth();
							} else if (x > width * 3 / 4) {
								goToNextMonth();
							}
						}
					}

					public void onLongPress(MotionEvent e) {
						createNewEvent();
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return true;
					}

					// A tap switches the selection mode from hidden, which lets drawBox know which
					// cell is selected.
					public boolean onSingleTapUp(MotionEvent e) {
						setSelectedCell(e);
						mSelectionMode = SELECTION_PRESSED;
						mRedrawScreen = true;
						invalidate();
						return true;
					}

					public void onShowPress(MotionEvent e) {
					}
				});
	}

	/***************************************************************
	 * Public interface methods to switch between dates
	 ***************************************************************/
	/**
	 * goToToday() Sets the current time to today's date The month view redraws
	 * to reflect the new date
	 */
	public void goToToday() {
		PHOAgendaActivity.setCommonSelectedDate(new PHOGregorianCalendar());
		goToDate(PHOAgendaActivity.getCommonSelectedDate());
	}

	/**
	 * goToDate() Switch to a specified date
	 * 
	 * @param date
	 *            is a PHOGregorianCalendar object defining which date to switch
	 *            to
	 */
	public void goToDate(PHOGregorianCalendar date) {
		mSelectedDate = date;
		mCursor = new DayOfMonthCursor(mSelectedDate.get(Calendar.YEAR),
				mSelectedDate.get(Calendar.MONTH), mSelectedDate
						.get(Calendar.DAY_OF_MONTH), mParentActivity
						.getStartDay());

		mRedrawScreen = true;
		_reloadEvents = true;

		invalidate();
	}

	/**
	 * goToPreviousMonth() The month view redraws to show the previous month
	 */
	private void goToPreviousMonth() {
		mSelectedDate.add(Calendar.MONTH, -1);
		mCursor.previousMonth();

		mRedrawScreen = true;
		_reloadEvents = true;

		invalidate();
	}

	/**
	 * goToNextMonth() The month view redraws to show the next month
	 */
	private void goToNextMonth() {
		mSelectedDate.add(Calendar.MONTH, 1);
		mCursor.nextMonth();

		mRedrawScreen = true;
		_reloadEvents = true;

		invalidate();
	}

	private void reloadEventsAsync() {
		if (_reloadEvents) {
			// Reload the events only once per request
			_reloadEvents = false;

			// An older load is interrupted. It checks the flag only after its loop, so it still
			// runs to the end but its result is discarded.
			if (_evtLoadingThread != null) {
				_evtLoadingThread.interrupt();
			}

			// Clearing first means no dots from the previous month are drawn while the new load
			// runs.
			mEventsPerDay.clear();

			// Events are fetched day by day on a background thread to keep the UI thread free. The
			// daemon flag keeps the thread from holding the process open.
			_evtLoadingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					reloadEvents();
				}
			});

			_evtLoadingThread.setDaemon(true);
			_evtLoadingThread.start();
		}
	}

	/**
	 * reloadEvents() Load the events for the month data structure
	 */
	private void reloadEvents() {
		// While this is false, drawBox draws no event dots and the listeners receive null.
		_drawEvents = false;

		// Set the minimum date to the beginning of the month from the
		// DayOfMonthCursor
		PHOGregorianCalendar monthStartDate = new PHOGregorianCalendar();
		monthStartDate.set(Calendar.MONTH, mCursor.getMonth());
		monthStartDate.set(Calendar.YEAR, mCursor.getYear());
		monthStartDate.set(Calendar.DAY_OF_MONTH, 1);

		PHOGregorianCalendar itrDate = new PHOGregorianCalendar();
		itrDate.set(Calendar.MONTH, mCursor.getMonth());
		itrDate.set(Calendar.YEAR, mCursor.getYear());
		itrDate.set(Calendar.DAY_OF_MONTH, 1);

		// Get the events for the month day by day
		PHOGregorianCalendar monthEndDate = (PHOGregorianCalendar) monthStartDate
				.clone();
		// The end date is the last day of the cursor's month. For a 30-day month that is day 1 +
		// 29 = day 30.
		monthEndDate.add(Calendar.DAY_OF_MONTH,
				mCursor.getNumberOfDaysInMonth() - 1);

		HashMap<Integer, ArrayList<PHOEvent>> eventsPerDayTmp = new HashMap<Integer, ArrayList<PHOEvent>>();

		while (itrDate.beforeOrSameDay(monthEndDate)) {
			int dayIdx = itrDate.getDay();
			ArrayList<PHOEvent> eventForThisDay = PHOEventsLoader
					.getEventsForDay(itrDate);
			if (eventForThisDay != null && eventForThisDay.size() > 0) {
				// Keys are day-of-month numbers, and only days with at least one event get an
				// entry. The list is copied shallowly, so the events themselves are shared with
				// the loader.
				eventsPerDayTmp.put(dayIdx,
						(ArrayList<PHOEvent>) eventForThisDay.clone());
			}

			itrDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Notify the UI thread unless this loading was interrupted
		if (!Thread.currentThread().isInterrupted()) {

			// The whole map is swapped in rather than filled in place, so readers on the UI thread
			// see either the old map or the complete new one.
			mEventsPerDay = eventsPerDayTmp;

			_drawEvents = true;
			handler.sendEmptyMessage(NOTIFY_EVENTS_LOADED);
		}
	}

	/** The view leaves the window with its screen: the day info manager lets it go. */
	@Override
	protected void onDetachedFromWindow() {
		PHODayInfoManager.manager(mParentActivity).removeDayInfoListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		drawingCalc(w, h);
		// A new size may bring a new, empty bitmap.
		mRedrawScreen = true;
	}

	private void createNewEvent() {
		PHOEventsLoader.openEventCreation(mParentActivity, mSelectedDate, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing goes into an offscreen bitmap. Later onDraw calls just copy that bitmap until a
		// redraw is requested.
		if (mRedrawScreen) {
			if (mCanvas == null) {
				drawingCalc(getWidth(), getHeight());
			}

			if (mCanvas != null) {
				Canvas bitmapCanvas = mCanvas;
				// The reused bitmap is cleared so nothing drawn before shows through.
				bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// This is cleared before doDraw because doDraw may set it again when the view
				// height must change.
				mRedrawScreen = false;
				doDraw(bitmapCanvas);
			}
		}
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
		}
	}

	/**
	 * This does the actual work of drawing on the canvas which is passed in.
	 * 
	 * @param canvas
	 *            The canvas to draw on.
	 */
	private void doDraw(Canvas canvas) {
		// Reload the events if requested
		if (_reloadEvents) {
			reloadEventsAsync();
		}

		boolean isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Create the Paint object for use with the canvas
		Paint p = new Paint();

		Rect r = mRect;

		int numColumns = 7;

		// Compute the column for the first day of the month
		mCursor.getColumnOf(1);

		// Get the number of days in this month
		int numberOfDaysInMonth = mCursor.getNumberOfDaysInMonth();

		// Compute the number of rows required to display the month
		mNumberOfRow = mCursor.getRowOf(numberOfDaysInMonth) + 1;

		// Compute the minimumHeight of the widget
		int minimumHeight = WEEK_GAP + MONTH_NAME_HEIGHT + DAY_NAME_HEIGHT
				+ mCellHeight * mNumberOfRow + BOTTOM_EMPTY_GAP;
		// Trigger a layout change when we want to be a different height
		// than we are currently.
		if (minimumHeight != this.getMeasuredHeight()) {
			mRedrawScreen = true;
			// When the needed height differs from the measured one, new layout params are set to
			// ask for the new height. The relayout calls onSizeChanged, which rebuilds the bitmap,
			// and the pending redraw repaints it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getMeasuredWidth(), minimumHeight);
			this
					.setLayoutParams(params);
		}

		// Draws the headers (month and week name)
		drawHeaders(canvas, p, r);

		// Draw the small month numbers (days of the month)
		for (int row = 0; row < mNumberOfRow; row++) {
			for (int column = 0; column < numColumns; column++) {
				drawBox(row, column, canvas, p, r, isLandscape);
			}
		}

		// DRAW GRID
		drawGrid(canvas, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void drawGrid(Canvas canvas, Paint p) {
		p.setColor(mGridColor);
		p.setAntiAlias(false);

		// Draw vertical
		for (int i = 1; i < 7; i++) {
			// The lines fall between columns 1 to 6, one pixel left of each cell's start, inside
			// the MONTH_DAY_GAP.
			int x = mBorder + (MONTH_DAY_GAP + mCellWidth) * i - 1;
			canvas.drawLine(x, WEEK_GAP + MONTH_NAME_HEIGHT + DAY_NAME_HEIGHT,
					x, MONTH_NAME_HEIGHT + DAY_NAME_HEIGHT + WEEK_GAP
							+ mCellHeight * mNumberOfRow, p);
		}
	}

	/**
	 * Draws the headers (month and week name)
	 */
	private void drawHeaders(Canvas canvas, Paint p, Rect r) {
		// This is the top portion of the screen that displays the month and
		// year
		final int width = this.getMeasuredWidth();
		int x = mBorder;
		r.left = x;
		r.top = WEEK_GAP;
		r.right = width;
		r.bottom = r.top + MONTH_NAME_HEIGHT;

		int monthColor = mMonthNameColor;

		Path previousArrow = new Path();
		previousArrow.moveTo(CHANGE_MONTH_BT_GAP, MONTH_NAME_HEIGHT / 2);
		previousArrow
				.lineTo(CHANGE_MONTH_BT_GAP + CHANGE_MONTH_BT_WIDTH, r.top
						+ MONTH_NAME_HEIGHT / 4);
		previousArrow.lineTo(CHANGE_MONTH_BT_GAP + CHANGE_MONTH_BT_WIDTH, r.top
				+ MONTH_NAME_HEIGHT * 3 / 4);
		previousArrow.lineTo(CHANGE_MONTH_BT_GAP, MONTH_NAME_HEIGHT / 2);
		previousArrow.close();

		p.setStyle(Paint.Style.FILL);
		p.setColor(monthColor);
		canvas.drawPath(previousArrow, p);

		Path nextArrow = new Path();
		nextArrow.moveTo(width - CHANGE_MONTH_BT_GAP, MONTH_NAME_HEIGHT / 2);
		nextArrow.lineTo(width - CHANGE_MONTH_BT_GAP - CHANGE_MONTH_BT_WIDTH, r.top
				+ MONTH_NAME_HEIGHT / 4);
		nextArrow.lineTo(width - CHANGE_MONTH_BT_GAP - CHANGE_MONTH_BT_WIDTH, r.top
				+ MONTH_NAME_HEIGHT * 3 / 4);
		nextArrow.lineTo(width - CHANGE_MONTH_BT_GAP, MONTH_NAME_HEIGHT / 2);
		nextArrow.close();

		p.setStyle(Paint.Style.FILL);
		p.setColor(monthColor);
		canvas.drawPath(nextArrow, p);

		// Setup the paint to draw the month name
		p.setColor(monthColor);
		p.setTextAlign(Align.CENTER);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(MONTH_NAME_TEXT_SIZE);

		// Get the month name
		int monthTextX = r.left + (r.right - r.left) / 2;
		int monthTextY = (r.bottom + r.top) * 2 / 3;
		String monthName = DateUtils.getMonthString(mCursor.getMonth(),
				DateUtils.LENGTH_LONG)
				+ " " + mCursor.getYear();

		// Draw the text to the screen
		canvas.drawText(monthName, monthTextX, monthTextY, p);

		final int y = MONTH_NAME_HEIGHT + WEEK_GAP;

		// The header order is fixed from Monday to Sunday.
		final int[] daysOfWeek = { Calendar.MONDAY, Calendar.TUESDAY,
				Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
				Calendar.SATURDAY, Calendar.SUNDAY };

		// Day names use the same column positions as the day boxes, so they line up over the
		// cells.
		for (int column = 0; column <= 6; column++) {
			x = mBorder + (MONTH_DAY_GAP + mCellWidth) * column;
			r.left = x;
			r.top = y;
			r.right = mCellWidth + x;
			r.bottom = DAY_NAME_HEIGHT + y;

			// Setup the paint to draw the day name
			p.setColor(mDayNameColor);
			p.setTextAlign(Align.CENTER);
			p.setStyle(Paint.Style.FILL);
			p.setAntiAlias(true);
			p.setTypeface(null);
			p.setTextSize(DAY_NAME_TEXT_SIZE);

			// Do the work to get the text to draw
			int textX = r.left + (r.right - r.left) / 2;
			int textY = r.bottom - DAY_NAME_BOTTOM_MARGIN;
			String dayStr = DateUtils.getDayOfWeekString(
					daysOfWeek[column], DateUtils.LENGTH_SHORT);

			// Draw the text to the screen
			canvas.drawText(dayStr, textX, textY, p);
		}
	}

	/**
	 * This draws a specific box containing a particular day of the month.
	 * 
	 * @param row
	 *            The row of the box to draw.
	 * @param column
	 *            The column of the box to draw.
	 * @param canvas
	 *            The canvas to draw on.
	 * @param p
	 *            The paint object used with the canvas.
	 * @param r
	 *            A rect used for temporary work
	 * @param isLandscape
	 *            Is the phone in landscape mode
	 */
	private void drawBox(int row, int column, Canvas canvas, Paint p, Rect r,
			boolean isLandscape) {
		boolean drawSelection = false;
		if (mSelectionMode != SELECTION_HIDDEN) {
			drawSelection = mCursor.isSelected(row, column);
		}
		boolean withinCurrentMonth = mCursor.isWithinCurrentMonth(row, column);
		boolean isToday = false;
		int dayOfBox = mCursor.getDayAt(row, column);
		PHOGregorianCalendar today = new PHOGregorianCalendar();
		if (dayOfBox == today.get(Calendar.DAY_OF_MONTH)
				&& mCursor.getMonth() == today.get(Calendar.MONTH)
				&& mCursor.getYear() == today.get(Calendar.YEAR)) {
			isToday = true;
		}
		boolean isSelected = false;
		if (dayOfBox == mSelectedDate.get(Calendar.DAY_OF_MONTH)
				&& mCursor.getMonth() == mSelectedDate.get(Calendar.MONTH)
				&& mCursor.getYear() == mSelectedDate.get(Calendar.YEAR)) {
			isSelected = true;
		}

		// Compute the top/left/bottom/right of the rectangle to draw in.
		int y = (MONTH_NAME_HEIGHT + DAY_NAME_HEIGHT) + (WEEK_GAP)
				+ (WEEK_GAP + mCellHeight) * row;
		int x = (mBorder) + (MONTH_DAY_GAP + mCellWidth) * column;

		r.left = x;
		r.top = y;
		r.right = mCellWidth + x;
		r.bottom = mCellHeight + y;

		// The first and last columns are widened to the view edges, which also shifts the centre
		// used for the text and circles of those columns.
		if (column == 0) {
			r.left = -1;
		} else if (column == 6) {
			r.right = r.right + mBorder + 2;
		}

		// Setup the paint for the day number
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		p.setTextSize(MONTH_DAY_TEXT_SIZE);
		p.setTextAlign(Align.CENTER);

		// Compute where the text goes
		int textX = r.left + (r.right - r.left) / 2;
		// The text baseline sits a quarter of the text size below the middle, which centres the
		// digits roughly. With a 55 px cell and 20 px text, it lies 27 + 5 px below r.top.
		int textY = r.top + (r.bottom - r.top) / 2 + MONTH_DAY_TEXT_SIZE / 4;

		// Get the day infos (holidays, meteo) for this day
		PHOGregorianCalendar dayDrawn = mCursor.getDateAt(row, column);
		ArrayList<PHODayInfoGeneric> dayInfoArr = PHODayInfoManager.manager()
				.getDayInfoForDay(dayDrawn);

		Boolean isHoliday = false;
		Boolean isSchoolHoliday = false;
		Boolean hasMeteo = false;

		PHODayInfoMeteo meteo = null;
		if (dayInfoArr != null) {
			for (PHODayInfoGeneric dayInfo : dayInfoArr) {
				// Exact class matching is used, so subclasses of these day info types are not
				// recognised.
				if (dayInfo.getClass().equals(PHODayInfoHoliday.class)) {
					isHoliday = true;
				} else if (dayInfo.getClass().equals(
						PHODayInfoSchoolHoliday.class)) {
					isSchoolHoliday = true;
				} else if (dayInfo.getClass().equals(PHODayInfoMeteo.class)) {
					hasMeteo = true;
					meteo = (PHODayInfoMeteo) dayInfo;
				}
			}
		}

		// Fill the correct color
		if (!withinCurrentMonth) {
			p.setColor(mOtherMonthDayNumberColor);
		} else {
			if (isSelected) {
				p.setColor(mSelectedDayCircleColor);

				canvas.drawCircle(textX, r.top + (r.bottom - r.top) / 2,
						(r.bottom - r.top) / 2, p);

				p.setColor(mSelectedDayNumberColor);

			} else {
				// Today gets a ring only when the cell is not the selected one. The ring is a
				// filled circle covered by a white circle TODAY_CIRCLE_THICKNESS px smaller.
				if (isToday && !drawSelection) {

					p.setColor(mSelectedDayCircleColor);
					canvas.drawCircle(textX, r.top + (r.bottom - r.top) / 2,
							(r.bottom - r.top) / 2, p);

					p.setColor(Color.WHITE);
					canvas.drawCircle(textX, r.top + (r.bottom - r.top) / 2,
							(r.bottom - r.top) / 2 - TODAY_CIRCLE_THICKNESS, p);

					p.setColor(mMonthTodayNumberColor);
				} else {
					p.setColor(mMonthDayNumberColor);
				}
			}

			// Holiday colours replace the selected and today number colours. A public holiday wins
			// over a school holiday.
			if (isHoliday) {
				p.setColor(mHolidayNumberColor);
			} else if (isSchoolHoliday) {
				p.setColor(mSchoolHolidayNumberColor);
			}
		}

		// Draw the meteo icon
		if (hasMeteo) {
			Bitmap bmp = meteo.getMonthBmp();
			if (bmp != null) {
				Rect meteoRect = new Rect(r);
				meteoRect.left = r.right - METEO_WIDTH;
				// The icon is right-aligned in the box and raised METEO_NEGATIVE_GAP px above its
				// top, so it can overlap the row above.
				meteoRect.top -= METEO_NEGATIVE_GAP;
				meteoRect.bottom = meteoRect.top + METEO_HEIGHT;

				canvas.drawBitmap(bmp, null, meteoRect, p);
			}
		}

		// Draw the day number
		canvas.drawText(
				String.valueOf(mCursor.getDayAt(row, column)),
				textX,
				textY, p);

		// Dots are drawn only for current-month cells, because the event map is keyed by day of
		// month and an adjacent month's day would match the wrong entry.
		if (_drawEvents && withinCurrentMonth && mEventsPerDay != null) {
			// Draw the event dot
			int dayIdx = mCursor.getDayAt(row, column);
			if (mEventsPerDay.containsKey(dayIdx)) {
				float cx = r.left + EVENT_DOT_LEFT_MARGIN;
				float cy = r.bottom - EVENT_DOT_BOTTOM_MARGIN;
				
				// Draw circle background only for selected day and for today
				if (isSelected || isToday) {
					// A background-coloured halo separates the dot from the filled circle drawn on
					// the selected day and on today.
					p.setColor(mMonthBgColor);
					canvas.drawCircle(cx, cy, EVENT_DOT_RADIUS + SELECTED_DAY_EVENT_CIRCLE_BORDER_RADIUS, p);
				}
							
				p.setColor(mBusybitsColor);
				canvas.drawCircle(cx, cy,
						EVENT_DOT_RADIUS, p);
			}
		}
	}

	/**
	 * This does various calculations to layout the widget
	 * 
	 * @param w
	 *            The width of the widget
	 * @param h
	 *            The height of the widget
	 */
	private void drawingCalc(int w, int h) {
		int viewWidth = w;
		int viewHeight = h;

		// Compute the cell sizes and the border
		mCellWidth = (viewWidth - (MONTH_DAY_GAP * 6)) / 7;
		mCellHeight = (mCellWidth * 5 / 6);
		mBorder = (viewWidth - ((mCellWidth + MONTH_DAY_GAP) * 6) - mCellWidth) / 2;

		// The bitmap is rebuilt only when its size changes or it has been recycled. A zero size
		// keeps the old one, and onDraw then draws nothing new until a real size arrives.
		if (mBitmap == null || mBitmap.isRecycled()
				|| mBitmap.getHeight() != viewHeight
				|| mBitmap.getWidth() != viewWidth) {
			if (viewWidth > 0 && viewHeight > 0) {
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				mBitmap = Bitmap.createBitmap(viewWidth, viewHeight,
						Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
			}
		}

		// Create the rect used for drawing the bitmap to the screen.
		mBitmapRect.top = 0;
		mBitmapRect.bottom = viewHeight;
		mBitmapRect.left = 0;
		mBitmapRect.right = viewWidth;
	}

	/**
	 * Updates the view.
	 */
	public void updateView() {
		mRedrawScreen = true;
		_reloadEvents = true;

		// No invalidate happens here. The handler redraws once the load finishes, and only if a
		// load is not already prevented by _reloadEvents being false.
		reloadEventsAsync();
	}

	@Override
	public void eventLoadingComplete() {
		// The loader has new events, so the month reads them again.
		_reloadEvents = true;
		reloadEventsAsync();
		this.invalidate();
	}

	@Override
	public void dayInfosUpdated(HashMap<PHODayInfoIdentifier, Boolean> dayInfoMap,
			PHODayInfoIdentifier dayInfoReceived) {

		// Don't take into account messages received for horoscope, since we are not displaying them
		if (dayInfoReceived != PHODayInfoIdentifier.DAY_INFO_HOROSCOPE) {

			if (dayInfoReceived == PHODayInfoIdentifier.DAY_INFO_METEO) {

				// Update the meteo
				mRedrawScreen = true;
				_reloadEvents = false;
				this.invalidate();

			} else {

				// Redraw only once both holiday infos are here
				if (dayInfoMap
						.get(PHODayInfoIdentifier.DAY_INFO_HOLIDAY)
						&& dayInfoMap
								.get(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY)) {

					mRedrawScreen = true;
					_reloadEvents = false;
					this.invalidate();

				}
			}
		}
	}

	/***************************************************************
	 * Month view listeners
	 ***************************************************************/
	public interface PHOMonthViewListener extends EventListener {
		public void daySelected(ArrayList<PHOEvent> events,
				PHOGregorianCalendar date);
	}

	public void addMonthViewListener(PHOMonthViewListener listener) {
		listeners.add(listener);
	}

	public void removeMonthViewListener(PHOMonthViewListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener receives the live mSelectedDate object, not a copy.
	 */
	private void fireDaySelected(ArrayList<PHOEvent> eventList) {
		Iterator<PHOMonthViewListener> i = listeners.iterator();
		while (i.hasNext()) {
			i.next().daySelected(eventList, mSelectedDate);
		}
	}
}
