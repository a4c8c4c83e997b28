/*
 * Lets the user search a city database by name or postal code and saves the picked city into
 * either the movie or the weather manager, chosen by the "manager" intent extra. Each keystroke
 * starts a worker thread that queries the database helper. The resulting cursor is posted to a
 * main-thread Handler, which swaps it into the list's adapter. Tapping a row reads the row's
 * columns, hands them to the chosen manager, closes the database and finishes the screen. The
 * database must be opened in onCreate, through initDbHelper, before any search or click reaches
 * it.
 */
package com.elmevia.cityutils;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.movies.PHOMovieManager;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

public class PHOCityChooserActivity extends ListActivity {

    /**
     * Which manager receives the picked city. PHOManagerNone is kept when the intent has no
     * recognised "manager" extra, and then a click saves nothing.
     */
    private enum PHOManagerConcerned { PHOMeteoManager, PHOMovieManager, PHOManagerNone};

	private PHOManagerConcerned     _managerConcerned = PHOManagerConcerned.PHOManagerNone;

	/**
	 * Prefix for the confirmation toast shown after a pick, taken from the movie or weather string
	 * resources in onCreate.
	 */
	private String                  _toastStr;

    private PHOCityDatabaseHelper   _dbHelper;

    /**
     * The cursor backing the list. It is only assigned on the main thread, by the Handler, just
     * before populateWithCurrentCursor reads it.
     */
    private Cursor                  _currentCursor;

    private EditText                _searchText;

    private TextView                _selectedCityName;
    private TextView                _selectedCityCP;
    private TextView                _selectedCityHeader;
    private LinearLayout _selectedCityCell;

    private LinearLayout _progressLayout;

    /**
     * Message code used by the worker threads and the Enter key path; msg.obj carries the query's
     * Cursor.
     */
    private static final int        POPULATE_WITH_CUR_CURSOR = 0;

    /**
     * Built while the activity is constructed on the main thread, so it runs handleMessage there
     * even when a worker thread sends the message. The first message also swaps the progress panel
     * for the list.
     */
    private Handler                 _handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case POPULATE_WITH_CUR_CURSOR:
                    getListView().setVisibility(View.VISIBLE);
                    _progressLayout.setVisibility(View.GONE);
                    // Each search brings its own cursor, so one thread's result is not shown in
                    // place of another's.
                    _currentCursor = (Cursor) msg.obj;
                    populateWithCurrentCursor();
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_chooser_activity);

        _selectedCityName = (TextView) findViewById(R.id.selected_city_name);
        _selectedCityCP = (TextView) findViewById(R.id.selected_city_cp);
        _selectedCityHeader = (TextView) findViewById(R.id.sectionSelected);
        _selectedCityCell = (LinearLayout) findViewById(R.id.selected_city_cell);
        _progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

        // The header and cell for the current city are filled from the chosen manager. They are
        // hidden when that manager has no city name yet.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.containsKey("manager")) {
                String   managerConcerned = extras.getString("manager");
                Resources res   = getResources();
        		if (managerConcerned.equals("Movie")) {
        			_managerConcerned = PHOManagerConcerned.PHOMovieManager;
                    String currentSelectedCityName = PHOMovieManager.manager().getCityName();
                    String currentSelectedCityCP = PHOMovieManager.manager().getCityCP();
                    if (currentSelectedCityName != null) {
                        _selectedCityHeader.setText(res.getString(R.string.cinema_selected_section));
                        _selectedCityName.setText(currentSelectedCityName);
                        _selectedCityCP.setText(currentSelectedCityCP);
                    } else {
                        _selectedCityHeader.setVisibility(View.GONE);
                        _selectedCityCell.setVisibility(View.GONE);
                    }
                    _toastStr = res.getString(R.string.cinema_toast_string);
        		} else if (managerConcerned.equals("Meteo")) {
                    _managerConcerned = PHOManagerConcerned.PHOMeteoManager;
                    String currentSelectedCityName = PHOMeteoManager.manager().getCityName();
                    String currentSelectedCityCP = PHOMeteoManager.manager(this).getCityCP();
                    if (currentSelectedCityName != null) {
                        _selectedCityHeader.setText(res.getString(R.string.meteo_selected_section));
                        _selectedCityName.setText(currentSelectedCityName);
                        _selectedCityCP.setText(currentSelectedCityCP);
                    } else {
                        _selectedCityHeader.setVisibility(View.GONE);
                        _selectedCityCell.setVisibility(View.GONE);
                    }
                    _toastStr = res.getString(R.string.meteo_toast_string);
        		}
        	}
        }

        _searchText = (EditText) findViewById(R.id.listSearchText);
        // The list stays hidden behind the progress panel until the first cursor comes back
        // through the Handler.
        getListView().setVisibility(View.GONE);
        _progressLayout.setVisibility(View.VISIBLE);

        _searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                PHOCityChooserActivity.this.onSearchTextChanged(s, start, before, count);
            }
        });

        _searchText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;

                // Enter or Search runs the query directly on the main thread through
                // populateListviewWithoutControl. It skips the character and length checks applied
                // while typing, then hides the soft keyboard and consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                    PHOCityChooserActivity.this.populateListviewWithoutControl(PHOCityChooserActivity.this._searchText.getText().toString());
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    ret = true;
                }
                return ret;
            }
        });

        // Runs last in onCreate, but before any text change or key press can query _dbHelper.
        initDbHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the decrement in onPause so the shared count of running activities stays
        // balanced.
        PHOMaGendaActivity.incrementRunningActivities();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PHOMaGendaActivity.decrementRunningActivities();
    }

    private void onSearchTextChanged(final CharSequence s, int start, int before, int count) {
        // Runnable for querying the DB on separate thread
        final Runnable queryListviewAdapterRunnable = new Runnable() {
            public void run() {
                String searchText = s.toString();
                // Only non-empty, purely ASCII letters and digits trigger a query. Text such as
                // "St Malo" or "Évry" starts a thread that does nothing.
                if (searchText != null && ! searchText.equals("") && searchText.matches("^[a-zA-Z0-9]+$")) {
                    PHOCityChooserActivity.this.populateListview(searchText);
                }
            }
        };

        // One new thread per text change. Several queries can be in flight together, and each
        // posts its own cursor when done.
        new Thread(queryListviewAdapterRunnable).start();
    }

    private void initDbHelper()
    {
        // On an IOException from createDataBase the screen shows a toast and finishes without
        // opening the database. An SQLException from openDataBase is rethrown unchanged.
        _dbHelper = new PHOCityDatabaseHelper(this);

		try {
			_dbHelper.createDataBase();
		} catch (IOException ioe) {
			Toast.makeText(this, "La liste des villes n'a pu être chargée", Toast.LENGTH_LONG).show();
			finish();
			return ;
		}

		try {
			_dbHelper.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list item is the adapter's cursor, already moved to the clicked row, so the columns
		// are read straight from it.
		Cursor cityCursor = (Cursor) getListView().getItemAtPosition(position);
		String codeInsee = cityCursor.getString(cityCursor.getColumnIndex("insee"));
		String cityName = cityCursor.getString(cityCursor.getColumnIndex("commune"));
		String cp = cityCursor.getString(cityCursor.getColumnIndex("codepostal"));

		switch (_managerConcerned) {
    		case PHOMeteoManager:
    			PHOMeteoManager.manager().setCodeInsee(codeInsee, cityName, cp);
    			break ;
    		case PHOMovieManager:
    			String latitude = cityCursor.getString(cityCursor.getColumnIndex("latitude"));
    			String longitude = cityCursor.getString(cityCursor.getColumnIndex("longitude"));
    			// The movie manager also needs coordinates. Note the argument order: longitude is
    			// passed before latitude.
    			PHOMovieManager.manager().setCodeInsee(codeInsee, cityName, cp, longitude, latitude);
    			break ;
    		default:
    			break ;
		}

		Toast toast = Toast.makeText(this, _toastStr + " " + cityName, Toast.LENGTH_SHORT);
		toast.show();
		// The database is closed before finishing, because nothing else on this screen runs after
		// a pick.
		_dbHelper.close();
		finish();
	}

    private void populateListview(String searchText) {
        // Picks the query by the text. "Paris" is not numeric and has 5 characters, so it uses
        // getCityBeginWith. "75" is numeric and has 2 characters, so it uses getCityWithCP. "ab"
        // is not numeric but is under 3 characters, so it falls to the second branch and also uses
        // getCityWithCP. A single character sends no message.
        if (! isNumeric(searchText) && searchText.length() >= 3) {
            _handler.sendMessage(_handler.obtainMessage(POPULATE_WITH_CUR_CURSOR, _dbHelper.getCityBeginWith(searchText)));
        } else if (searchText.length() >= 2) {
            _handler.sendMessage(_handler.obtainMessage(POPULATE_WITH_CUR_CURSOR, _dbHelper.getCityWithCP(searchText)));
        }
    }

    /**
     * No length check here. An empty string counts as numeric in isNumeric, so it goes to
     * getCityWithCP.
     */
    private void populateListviewWithoutControl(String searchText) {
        Cursor cursor;
        if (! isNumeric(searchText)) {
            cursor = _dbHelper.getCityBeginWith(searchText);
        } else {
            cursor = _dbHelper.getCityWithCP(searchText);
        }
        _handler.sendMessage(_handler.obtainMessage(POPULATE_WITH_CUR_CURSOR, cursor));
    }

    private void populateWithCurrentCursor() {
        String[] columns = new String[] {
                "commune",
                "codepostal"
        };

        // Maps "commune" to the name view and "codepostal" to the postal-code view. The new
        // adapter is built before the old adapter's cursor is closed.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.city_chooser_cell, _currentCursor, columns,
                new int[] { R.id.city_cell_name, R.id.city_cell_cp});

        // The list's previous search is closed once the new one replaces it.
        if (getListAdapter() != null) {
            ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        }
        setListAdapter(adapter);
    }

    private static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        // Numeric only when the locale's NumberFormat consumes the whole string. "75001" moves the
        // index to 5, which equals the length. "Paris" leaves it at 0. "12ab" stops at 2. An empty
        // string gives 0 == 0, so it counts as numeric.
        return str.length() == pos.getIndex();
    }

    @Override
    public void onBackPressed() {
        _dbHelper.close();

        // Logs a CITY_CHANGED event even though back does not save a city. Any value other than
        // the weather manager, including PHOManagerNone, is logged as "cinema".
        if (_managerConcerned == PHOManagerConcerned.PHOMeteoManager) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("type", "meteo");
            FlurryAgent.logEvent("CITY_CHANGED", param);
        } else {
            Map<String, String> param = new HashMap<String, String>();
            param.put("type", "cinema");
            FlurryAgent.logEvent("CITY_CHANGED", param);
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics
        FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Analytics
        FlurryAgent.onEndSession(this);
    }
}
