package com.elmevia.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class PHOEventListAdapter extends BaseAdapter implements PHOEventsLoader.PHOEventLoaderListener
{
	private String _todayOrNearestSect; //The nearest day section from today
	private Handler handler; //The handler that will be executed within the UI thread to add new events to the adapter

	//START CONSTANTS
	private final int NOTIFY_DATA_CHANGED_AFTER = 0;
	private final int NOTIFY_DATA_CHANGED_BEFORE = 1;
	private final int FULL_RETRIEVING_GAP=365*2; //Retrieving interval
	private final int FIRST_DATE_GAP=7; //The initial minimum gap below today
	private final int DATE_GAP=7; //Gap used to load more events
	private final int NB_FIRST_EVT_MIN=10; //Minimum number of events to retrieve at the application start
	private final int NB_EVT_MIN=5; //Minimum number of events to retrieve
	//END CONSTANTS

	private int totalNbEvents=0;

	private Boolean _loadingBefore=false;
	private Boolean _loadingAfter=false;
	private Boolean _loading=false;
	private Boolean _noEvent=false;

	private ArrayList<Object> _toAddForAsync=new ArrayList<Object>();
	private int _currentIdxForToAdd=0;

	//Used for the search : _eventsAndSections concerns the whole events
	private Boolean _searchMode=false; //Is the adapter currently in a search mode?
	private ArrayList<Object> _eventsAndSectionsForSearch;//If the search mode is on, this contains the found events and their sections preserving the sections

	private LayoutInflater _inflater; //The main UI inflater
	private Context _ctx; //The application context
	private ArrayList<Object> _eventsAndSections = null; //The adapter data contains String (for section title) and PHOEvents (for events)

	public final String DATE_PATTERN_YEAR = "EEEE dd MMM yyyy"; //day month year
	public final String DATE_PATTERN = "EEEE dd MMM"; //day month
	private final PHOGregorianCalendar _thisYear=new PHOGregorianCalendar();
	public final String EVENT_KEY="event";
	private PHOGregorianCalendar _minBoundDate; //The current events retrieving interval (min)
	private PHOGregorianCalendar _maxBoundDate; //The current events retrieving interval (max)
	private final PHOGregorianCalendar START_DATE;
	private final PHOGregorianCalendar END_DATE;

	public PHOEventListAdapter(Context ctx)
	{
		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// adapter must be created on the UI thread. Building it before loadFirstEvents() matters
		// because that call already sends messages.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				//info : 0 = position (NOTIFY_DATA_CHANGED_AFTER or NOTIFY_DATA_CHANGED_BEFORE)
				//info : 1 == ArrayList<Object> : elements to add
				ArrayList<Object> infos=(ArrayList<Object>)_toAddForAsync.get(_currentIdxForToAdd);
				// The slot is nulled rather than removed so that _currentIdxForToAdd keeps
				// matching the queue index of the next pending entry.
				_toAddForAsync.set(_currentIdxForToAdd, null);
				_currentIdxForToAdd++;

				// The message's what value is not read; the direction comes from the queued entry.
				// 0 (NOTIFY_DATA_CHANGED_AFTER) appends, anything else prepends.
				Integer beforeOrAfter=(Integer)infos.get(0);
				ArrayList<Object> toAdd=(ArrayList<Object>)infos.get(1);

				//Let's add the new elements at the right position
				if(beforeOrAfter==NOTIFY_DATA_CHANGED_AFTER)
				{
					_eventsAndSections.addAll(toAdd);
				}
				else
				{
					_eventsAndSections.addAll(0, toAdd);
				}

				notifyDataSetChanged();
				if(beforeOrAfter!=NOTIFY_DATA_CHANGED_AFTER)
				{
					// The list keeps showing the row it showed, now toAdd.size() rows further down.
					ListView list = (ListView)((Activity)_ctx).findViewById(R.id.mainList);
					View top = list.getChildAt(0);
					list.setSelectionFromTop(list.getFirstVisiblePosition() + toAdd.size(), top != null ? top.getTop() : 0);
				}
			};
		};

		_ctx = ctx;
		_inflater = LayoutInflater.from(_ctx);
		_eventsAndSections=new ArrayList<Object>();
		// The loading limits are fixed at 365 days either side of the adapter's creation time.
		START_DATE = new PHOGregorianCalendar();
		START_DATE.add(Calendar.DAY_OF_MONTH, -365);
		END_DATE = new PHOGregorianCalendar();
		END_DATE.add(Calendar.DAY_OF_MONTH, 365);

		loadFirstEvents();
	}

	@Override
	public int getCount()
	{
		// In search mode the row count and items come only from the search results.
		return !_searchMode ? (_eventsAndSections != null?_eventsAndSections.size():0) : (_eventsAndSectionsForSearch.size());
	}

	@Override
	public Object getItem(int position)
	{
		Object o=null;
		if(!_searchMode)
		{
			if(_eventsAndSections != null) {o=_eventsAndSections.get(position);}
		}
		else
		{
			if(_eventsAndSectionsForSearch != null) {o=_eventsAndSectionsForSearch.get(position);}
		}
		return o;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView==null)
		{
			// Sections and events share one cell layout; the visibility toggles below pick which
			// part shows, so recycled views must always reset both.
			convertView = _inflater.inflate(R.layout.event_list_cell, null);
			holder = new ViewHolder();
			holder.sectionTitle = (TextView)convertView.findViewById(R.id.listSectionTitle);
			holder.eventCell = convertView.findViewById(R.id.listEventCell);
			holder.cellTitle = (TextView)convertView.findViewById(R.id.listCellTitle);
			holder.cellDot = (ImageView)convertView.findViewById(R.id.listCellDot);
			holder.cellTime = (TextView)convertView.findViewById(R.id.listCellTime);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		Object obj = getItem(position);
		// The class is compared exactly, so only PHOEvent itself counts as an event and only
		// String as a section title.
		if(obj.getClass().equals(PHOEvent.class)) //If we have a PHOEvent (not a section title)
		{
			PHOEvent event = (PHOEvent) obj;
			holder.sectionTitle.setVisibility(View.GONE);
			holder.eventCell.setVisibility(View.VISIBLE);
			holder.cellTitle.setText(event.title);
			holder.cellTitle.setTextColor(event.color);

			Drawable dot = _ctx.getResources().getDrawable(R.drawable.event_list_dot).mutate();
			// SRC_IN keeps the dot's shape and replaces its colour with the event colour.
			dot.setColorFilter(event.color, PorterDuff.Mode.SRC_IN);
			holder.cellDot.setImageDrawable(dot);

			//Set the text indicating at which hour the event occurs
			String timeForDay = event.getTimeAsStringForDay(null);

			holder.cellTime.setText(timeForDay);
		} //If it is the section title
		else if (obj.getClass().equals(String.class))
		{
			holder.sectionTitle.setVisibility(View.VISIBLE);
			String sectionName = (String) obj;
			holder.sectionTitle.setText(sectionName); //Display the section name
			holder.eventCell.setVisibility(View.GONE);
		}

		return convertView;
	}

	// Loads run one at a time, on the UI thread or a worker, as they share the bounds and flags.
	private synchronized void loadFirstEvents()
	{
		if(PHOEventsLoader.areEventsToDisplay())
		{
			// Events may have come since a load that found none.
			_noEvent=false;
			// The bounds are only reset when a selected date exists. Otherwise the previous window
			// is reused.
			if(PHOAgendaActivity.getCommonSelectedDate()!=null)
			{
				PHOGregorianCalendar initDate=(PHOGregorianCalendar)PHOAgendaActivity.getCommonSelectedDate().clone();
				_minBoundDate=(PHOGregorianCalendar)initDate.clone();
				_maxBoundDate=(PHOGregorianCalendar)initDate.clone();
				// Initial window: the selected day plus FIRST_DATE_GAP*2 = 14 days, both ends
				// included (15 days).
				_maxBoundDate.add(Calendar.DAY_OF_MONTH, FIRST_DATE_GAP*2); //Initial maxBound (futur date) : gap for 2 weeks
			}

			PHOGregorianCalendar itrDate=(PHOGregorianCalendar)_minBoundDate.clone();

			_eventsAndSections.clear();

			PHOGregorianCalendar today = new PHOGregorianCalendar();
			PHOGregorianCalendar tomorrow=(PHOGregorianCalendar)today.clone();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);

			PHOGregorianCalendar yesterday = (PHOGregorianCalendar)today.clone();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			//Let's put events for this date in the right list element
			ArrayList<Object> evtAndSectPart = new ArrayList<Object>();
			ArrayList<PHOEvent> eventsForThisDay;
			int nbEventForThisDay;
			String sectionName;

			this.totalNbEvents=0;

			//For each day between the min and max bounds
			while(itrDate.beforeOrSameDay(_maxBoundDate))
			{
				eventsForThisDay = PHOEventsLoader.getEventsForDay(itrDate);
				nbEventForThisDay = eventsForThisDay.size();

				//Let's list the events of this day
				if(eventsForThisDay!=null && nbEventForThisDay>0) //If we have some...
				{
					//Getting the title (Today/Tomorrow or date) for the current section
					if(itrDate.isSameDay(today))
					{sectionName = _ctx.getResources().getString(R.string.today);}
					else if(itrDate.isSameDay(tomorrow))
					{sectionName = _ctx.getResources().getString(R.string.tomorrow);}
					else if(itrDate.isSameDay(yesterday))
					{sectionName = _ctx.getResources().getString(R.string.yesterday);}
					else if(itrDate.get(Calendar.YEAR) == today.get(Calendar.YEAR))
					{sectionName = (String)DateFormat.format(DATE_PATTERN, itrDate);}
					else
					{sectionName = (String)DateFormat.format(DATE_PATTERN_YEAR, itrDate);}

					evtAndSectPart.add(sectionName);

					if(_todayOrNearestSect==null)
					{
						// Keeps the first section found on or after today. Once set, later loads
						// do not replace it.
						if(itrDate.afterOrSameDay(today)) {_todayOrNearestSect=sectionName;}
					}

					//Adding the events for this day
					evtAndSectPart.addAll(eventsForThisDay);
					this.totalNbEvents+=nbEventForThisDay;
				}

				itrDate.add(Calendar.DATE, 1);
			}

			//Updating the adapter data with the first events loaded for the current day
			_eventsAndSections = evtAndSectPart;



			// Starts with the later dates and then alternates sides until NB_FIRST_EVT_MIN (10)
			// events are counted or both bounds are passed. These loads run on this thread, but
			// their events only reach the list when the handler messages are processed.
			Boolean beforeOrAfter = true;

			//Loading more events if not enough userEvents loaded
			while( this.totalNbEvents<NB_FIRST_EVT_MIN && (_minBoundDate.after(START_DATE) || _maxBoundDate.before(END_DATE)))
			{
				this.totalNbEvents += addNewEvents(beforeOrAfter);

				//Let's load alternatively before/after
				beforeOrAfter = !beforeOrAfter;
			}
		}
		else
		{_noEvent=true;}
	}

	public void addNewEventsOnOtherThread(final Boolean atTheEnd)
	{
		if( (atTheEnd ? _loadingAfter : _loadingBefore) || _noEvent || _loading) //If we have to load after and already loading after
		{}
		else
		{
			// Loading runs off the UI thread. The results are handed back through the handler,
			// which is the only place the adapter list is changed for these loads.
			new Thread(new Runnable()
			{@Override public void run(){addNewEvents(atTheEnd);}}).start();
		}
	}

	/**
	 * Loads further days after or before the currently loaded period until enough events are found or the bound is reached.
	 * @param atTheEnd true to load after the current period, false to load before it
	 * @return The number of loaded events
	 */
	public synchronized int addNewEvents(Boolean atTheEnd)
	{
		int returnNb=0;

		if( (atTheEnd ? _loadingAfter : _loadingBefore) || _noEvent || _loading) //If we have to load after and already loading after
		{}
		else
		{
			// _loading stops a second load from starting while this one runs, including one
			// requested through addNewEventsOnOtherThread.
			_loading=true;

			Integer beforeOrAfter;
			PHOGregorianCalendar itrDate;
			Boolean boundIsReached;
			if(atTheEnd)
			{
				beforeOrAfter=this.NOTIFY_DATA_CHANGED_AFTER;
				// itrDate is the bound itself, not a copy, so each day stepped below also moves
				// _maxBoundDate and maxBoundReached() sees the progress.
				itrDate = _maxBoundDate;
				boundIsReached = _maxBoundDate.after(END_DATE);
			}
			else
			{
				beforeOrAfter=this.NOTIFY_DATA_CHANGED_BEFORE;
				// Same aliasing as above: stepping backwards moves _minBoundDate.
				itrDate = _minBoundDate;
				boundIsReached = _minBoundDate.before(START_DATE);
			}

			ArrayList<Object> infos = new ArrayList<Object>();
			infos.add(beforeOrAfter);

			//Events empty for now (they are added to the adapter later by the handler)
			ArrayList<Object> toAdd = new ArrayList<Object>();
			infos.add(toAdd);

			// The list is queued before it is filled, so queue order matches the order of the
			// handler messages sent below; the handler takes entries strictly by that order.
			_toAddForAsync.add(infos);

			PHOGregorianCalendar today = new PHOGregorianCalendar();
			PHOGregorianCalendar tomorrow=(PHOGregorianCalendar)today.clone();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);

			PHOGregorianCalendar yesterday = (PHOGregorianCalendar)today.clone();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			ArrayList<PHOEvent> eventsForThisDay;
			int nbEventForThisDay;
			String sectionName;

			// Each pass scans a full DATE_GAP week, then rechecks the bound. With NB_EVT_MIN = 5,
			// a week holding 2 events leads to a second week; the last pass can step up to 6 days
			// past the bound.
			while(returnNb<NB_EVT_MIN && !boundIsReached) //While not enough events loaded & bounds not reached
			{
				for(int i=0;i<DATE_GAP;i++) //7 days gap
				{
					if(atTheEnd) //If we load the next dates
					{itrDate.add(Calendar.DATE, 1);}
					else //If we load the previous dates
					{itrDate.add(Calendar.DATE, -1);}

					eventsForThisDay = PHOEventsLoader.getEventsForDay(itrDate);
					nbEventForThisDay = eventsForThisDay.size();

					//Let's list the events of this day
					if(eventsForThisDay!=null && nbEventForThisDay>0) //If we have some...
					{
						//Getting the title (Today/Tomorrow or date) for the current section
						if(itrDate.isSameDay(today))
						{sectionName = _ctx.getResources().getString(R.string.today);}
						else if(itrDate.isSameDay(tomorrow))
						{sectionName = _ctx.getResources().getString(R.string.tomorrow);}
						else if(itrDate.isSameDay(yesterday))
						{sectionName = _ctx.getResources().getString(R.string.yesterday);}
						else if(itrDate.get(Calendar.YEAR) == today.get(Calendar.YEAR))
						{sectionName = (String)DateFormat.format(DATE_PATTERN, itrDate);}
						else
						{sectionName = (String)DateFormat.format(DATE_PATTERN_YEAR, itrDate);}

						if(_todayOrNearestSect==null)
						{
							if(itrDate.afterOrSameDay(today)) {_todayOrNearestSect=sectionName;}
						}

						if(atTheEnd) //If we load the next dates
						{
							toAdd.add(sectionName);
							toAdd.addAll(eventsForThisDay);
						}
						else
						{
							// Each earlier day is put in front of the days already collected,
							// events first and then its title at index 0. The block stays "title,
							// events" and days keep ascending order, ready to be prepended as a
							// whole.
							toAdd.addAll(0, eventsForThisDay);
							toAdd.add(0, sectionName);
						}

						returnNb+=nbEventForThisDay;
					}
				}

				if(atTheEnd) //If we load the next dates
				{boundIsReached = maxBoundReached();}
				else //If we load the previous dates
				{boundIsReached = minBoundReached();}
			}

			if(atTheEnd) //If we load the next dates
			{handler.sendEmptyMessage(this.NOTIFY_DATA_CHANGED_AFTER);}
			else //If we load the previous dates
			{handler.sendEmptyMessage(this.NOTIFY_DATA_CHANGED_BEFORE);}

			_loading=false;
		}

		return returnNb;
	}

	//Have we reach the firsts bounds?
	public Boolean minBoundReached()
	{
		return _minBoundDate.before(START_DATE);
	}

	//Have we reach the lasts bounds?
	public Boolean maxBoundReached()
	{
		return _maxBoundDate.after(END_DATE);
	}

	/**
	 * It gives the title of the upper section relative to the current position elements
	 * @param position the list position
	 * @return the section title, or a "no event"/"loading" label when there is no data
	 */
	public String getSectionName(int position)
	{
		String sectionName = null;
		// The rows shown: the search results in search mode.
		ArrayList<Object> rows = !_searchMode ? _eventsAndSections : _eventsAndSectionsForSearch;
		if(rows!=null && rows.size()>0)
		{
			int i = position;
			Object obj = rows.get(i);
			// Walks back from position to the nearest preceding section title. If none is found,
			// the fallback label depends on whether there are events at all.
			while(!obj.getClass().equals(String.class) && i>0)
			{
				i--;
				obj = rows.get(i);
			}

			if(i>=0)
			{sectionName = (String)obj;}
		}

		if(sectionName==null)
		{
			if(this._noEvent)
			{sectionName = _ctx.getResources().getString(R.string.no_title_label);}
			else
			{sectionName = _ctx.getResources().getString(R.string.loading);}
		}

		return sectionName;
	}

	@Override
	public void eventLoadingComplete()
	{
		loadFirstEvents();
	}

	public Boolean areEventsToDisplay()
	{
		return !_noEvent;
	}

    public void searchText(String text)
    {
        this._eventsAndSectionsForSearch = new ArrayList<Object>();
        String currentSection = null;
        Boolean sectionAdded = false;
        // Only the events already loaded are searched.
        for(Object obj : this._eventsAndSections)
        {
            if(obj.getClass().equals(String.class))
            {currentSection = (String)obj; sectionAdded=false;}
            else if(obj.getClass().equals(PHOEvent.class))
            {
                PHOEvent evt = (PHOEvent)obj;
                // The comparison ignores case by upper-casing both sides, and it matches on either
                // the title or the description.
                if(((String)evt.title).toUpperCase().contains(text.toUpperCase()) ||
                        (evt.description != null && ((String)evt.description).toUpperCase().contains(text.toUpperCase())))
                {
                    // A section title is added once, just before its first matching event.
                    // Sections with no match are left out.
                    if(!sectionAdded) {_eventsAndSectionsForSearch.add(currentSection);sectionAdded=true;}
                    _eventsAndSectionsForSearch.add(evt);
                }
            }
        }

        setSearchMode(true);
    }

    public Boolean getSearchMode()
    {
        return _searchMode;
    }

    public void setSearchMode(Boolean searchMode)
    {
        this._searchMode = searchMode;
        this.notifyDataSetChanged();
    }

    public void reloadAll()
    {
        loadFirstEvents();
        this.notifyDataSetChanged();
    }

	public int getTodayOrNearestPos()
	{
		int returnedPos = -1;
		if(!this._searchMode)
		{
			if(this._todayOrNearestSect!=null)
			{
				// The position is looked up by title text, so it is the first row with an equal
				// title.
				returnedPos = this._eventsAndSections.indexOf(this._todayOrNearestSect);
			}
		}

		return returnedPos;
	}

	/**
	 * Gives the position of the first section whose date is on or after the given day
	 * @param cal the day to look for
	 * @return the section position, the list size if none matches, or -1 if the list is empty
	 */
	public int getDayOrNearestPos(PHOGregorianCalendar cal)
	{
		PHOGregorianCalendar sectionDate=new PHOGregorianCalendar();
		String pattern=DATE_PATTERN;
		// Titles are parsed back with the pattern chosen from cal's year. Titles built with the
		// other pattern, and the Today/Tomorrow/Yesterday labels, fail to parse and are skipped.
		if(cal.get(Calendar.YEAR)!=_thisYear.get(Calendar.YEAR))
		{pattern=DATE_PATTERN_YEAR;}
		SimpleDateFormat df = new SimpleDateFormat(pattern);

		int idx=0;
		for(Iterator<Object> itr = _eventsAndSections.iterator();itr.hasNext();)
		{
			Object obj = itr.next();
			if(obj.getClass().equals(String.class))
			{
				String dateString = (String)obj;
				try
				{
					Date date = df.parse(dateString);
					sectionDate.setTime(date);
					// A title without a year is in the current year.
					if(pattern.equals(DATE_PATTERN)) {sectionDate.set(Calendar.YEAR, _thisYear.get(Calendar.YEAR));}

					// Returns the index of the first section, in list order, whose day is on or
					// after cal: the day itself or the nearest one after it.
					if(sectionDate.afterOrSameDay(cal)) {return idx;}
				}
				catch (ParseException e) {e.printStackTrace();}
			}
			idx++;
		}

		// No match gives the list size, which is one past the last row. An empty list gives -1.
		if(_eventsAndSections.size()>0)
		{idx=_eventsAndSections.size();}
		else
		{idx=-1;}

		return idx;
	}

	/**
	 * This holds all of our list element card
	 */
	static class ViewHolder
	{
		TextView sectionTitle;
		View eventCell;
		TextView cellTitle;
		ImageView cellDot;
		TextView cellTime;
	}

}
