/*
 * Event list with a search box and a section header naming the day at the top. The adapter is
 * created about half a second after the window attaches, through a background thread and a
 * main-thread Handler, then scrolled to the shared selected date. Until then every callback checks
 * for a null adapter. Scrolling updates the header and loads more events at either end once the
 * user has dragged the list, stopping writes the header's day back to the shared date, and a
 * restart reloads and returns there.
 */
package com.elmevia.list;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOGenericAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PHOEventListActivity extends PHOGenericAgendaActivity {

	/**
	 * Taken at creation, and only its year is used, to complete headers that carry no year.
	 */
	private final PHOGregorianCalendar _thisYear = new PHOGregorianCalendar();

	private PHOEventListAdapter _adapter;

	private ListView _lv;
	private TextView _sectionHeader;

	private EditText _searchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);

		_searchText = (EditText)findViewById(R.id.listSearchText);
		_searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text typed before the adapter exists is not passed on.
				if(_adapter != null) {
					String str = s.toString();
					// An empty box leaves search mode instead of searching for "".
					if(str != null && !str.equals(""))
						_adapter.searchText(str);
					else
						_adapter.setSearchMode(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		_lv = (ListView)findViewById(R.id.mainList);
		final PHOEventListActivity activity = this;
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemClicked = _adapter.getItem(position);
                // The class must match exactly, so any other item type, or a subclass of PHOEvent,
                // does nothing.
                if (itemClicked.getClass().equals(PHOEvent.class)) {
                    PHOEvent event = (PHOEvent)itemClicked;

                    PHOEventsLoader.openEventDetails(activity, event);
                }
			}
		});
		
		_sectionHeader = (TextView) findViewById(R.id.sectionHeader);
		// Shown until the first onScroll sets a section name.
		_sectionHeader.setText(getString(R.string.loading));
		_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Set by the first touch scroll and never reset, so scroll calls from layout before
			// the user drags the list load nothing.
			private Boolean hasAlreadyScrolled = false; 
			
		    @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hasAlreadyScrolled = true;
				} else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if(_adapter != null) {
						// Only a header in the "EEEE dd MMM" form of the default locale parses, with
						// its year for a day of another year. The "loading" text fails and leaves
						// the selected date unchanged.
						String dateString = _sectionHeader.getText().toString();
						// Only a header ending in a space and four digits uses the pattern with a
						// year.
						boolean withYear = dateString.matches(".* \\d{4}");
						
						SimpleDateFormat df = new SimpleDateFormat(withYear ? _adapter.DATE_PATTERN_YEAR : _adapter.DATE_PATTERN);
						try {
							Date parsed = df.parse(dateString);
							PHOAgendaActivity.getCommonSelectedDate().setTime(parsed);
							// Without a year, parsing yields 1970; the year from when the activity
							// was created is put back. For example, "Monday 05 Jan" becomes 5
							// January of that year.
							if(!withYear)
								PHOAgendaActivity.getCommonSelectedDate().set(GregorianCalendar.YEAR, _thisYear.get(GregorianCalendar.YEAR));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				if(_adapter != null) {
					// The header always names the section of the first visible row.
					_sectionHeader.setText(_adapter.getSectionName(firstVisibleItem));
					
					if(!_adapter.getSearchMode()) {
						// Nothing loads in search mode. With the first row visible, earlier events
						// load (false), and with the last row visible, later ones load (true): for
						// example, 20 rows with 8 visible from row 12 gives 12 + 8 == 20. The
						// totalItemCount check keeps an empty list, where 0 + 0 == 0, from
						// loading.
						if(firstVisibleItem == 0 && hasAlreadyScrolled && !_adapter.minBoundReached()) {
							_adapter.addNewEventsOnOtherThread(false);
						} else if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount != 0 && hasAlreadyScrolled && !_adapter.maxBoundReached()) {
							_adapter.addNewEventsOnOtherThread(true);
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(_adapter != null) {
			// After reloading, the list returns to the shared selected date, which is static on
			// PHOAgendaActivity.
			_adapter.reloadAll();
			gotoDate(PHOAgendaActivity.getCommonSelectedDate());
		}
	}
	
    /**
     * The Handler is built with the activity on the UI thread, so handleMessage, and with it
     * createAdapter, runs there and may touch the ListView.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			createAdapter();
        }
    };
    
    private void createAdapter() {
       	_adapter = new PHOEventListAdapter(this);
		_lv.setAdapter(_adapter);
		gotoDate(PHOAgendaActivity.getCommonSelectedDate());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();	
		
		// Waits 500 ms off the UI thread and then posts. synchronized is required because wait
		// needs the Runnable's monitor, and an interrupt ends the wait early but still posts.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				synchronized (this) {
		            try {
						wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				handler.sendEmptyMessage(0);
			}
		}).start();
    }
		
	/**
	 * Leaves search mode, empties the box and hides the keyboard.
	 */
	public void onSearchClicked(View v) {
		// The adapter comes about half a second after the screen.
		if(_adapter != null)
			_adapter.setSearchMode(false);
		// Emptying the box also fires onTextChanged, which turns search mode off again when the
		// adapter exists.
		_searchText.setText(null);
		InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_searchText.getWindowToken(), 0);
	}
			
	@Override
	protected void gotoToday() {
		if(_adapter != null) {
			if(!_adapter.isEmpty()) {
				// -1 means no position was found and nothing scrolls. Otherwise offset 0 brings
				// the row to the top.
				int posOfToday = _adapter.getTodayOrNearestPos();
				if(posOfToday != -1)
					_lv.smoothScrollToPosition(posOfToday, 0);
			}
		}
	}

	private void gotoDate(PHOGregorianCalendar cal) {
		if(_adapter != null) {						
				// There is no jump while the list is empty or search mode is on.
				if(!_adapter.isEmpty() && !_adapter.getSearchMode()) {
					int posOfDate = _adapter.getDayOrNearestPos(cal);
					if(posOfDate != -1)
						_lv.smoothScrollToPosition(posOfDate, 0);
				}
		}
	}
}
