/*
 * Shows one day: the day number, coloured by holiday state, the day and month names, the day's
 * saint, horoscope and weather icons, and a list of all-day events. The scroll content view drives
 * date changes through dateChanged and updateAllDayEvents. The saints and day-info managers call
 * back through daySaintsUpdated and dayInfosUpdated when their data arrives. Each of those
 * callbacks redraws only its own part of the header for the date kept in _currentDate. Listeners
 * added in onCreate are removed in onDestroy.
 */
package com.elmevia.day;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOGenericAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoGeneric;
import com.elmevia.dayinfo.PHODayInfoHoliday;
import com.elmevia.dayinfo.PHODayInfoHoroscope;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHODayInfoSchoolHoliday;
import com.elmevia.dayinfo.PHODaySaintsManager;
import com.elmevia.dayinfo.PHOHoroscopeManager;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.horoscope.PHOHoroscopeActivity;
import com.elmevia.meteo.PHOMeteoActivity;
import com.elmevia.movies.PHOMovieActivity;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.HashMap;

public class PHODayActivity extends PHOGenericAgendaActivity implements PHODayScrollViewContent.PHODayViewListener, PHODaySaintsManager.PHODaySaintsListener, PHODayInfoManager.PHODayInfoListener {
    private final PHOGregorianCalendar TODAY = new PHOGregorianCalendar();

    private PHOGregorianCalendar      _currentDate;

    private int                       _holidayColor;
    private int                       _schoolHolidayColor;
    private int                       _normalDayColor;

    private TextView                  _dayNumber;
    private TextView                  _dayName;
    private TextView                  _monthName;
    private TextView                  _saints;
    private ImageView                 _meteoPicto;
    private ImageView                 _horoPicto;
    private ListView                  _allDayEvtList;
    private PHODayScrollViewContent   _scrollContent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.day_activity);

        // The managers are registered before the views are looked up, so a callback that came back
        // at once would meet null views. daySaintsUpdated only guards against a null _currentDate.
        PHODaySaintsManager.manager(this).addDaySaintsListener(this);
        PHODayInfoManager.manager(this).addDayInfoListener(this);

        _holidayColor = getResources().getColor(R.color.holiday_day_number);
        _schoolHolidayColor = getResources().getColor(R.color.school_holiday_day_number);
        _normalDayColor = getResources().getColor(R.color.day_day_number);

        _dayNumber = (TextView) findViewById(R.id.dayNumber);
        _dayName = (TextView) findViewById(R.id.dayName);
        _monthName = (TextView) findViewById(R.id.monthName);
        _saints = (TextView) findViewById(R.id.dayEphemeride);
        _horoPicto = (ImageView) findViewById(R.id.day_horo_picto);
        _meteoPicto = (ImageView) findViewById(R.id.day_meteo_picto);

        _allDayEvtList = (ListView) findViewById(R.id.dayAllDayEvtList);
        _allDayEvtList.setAdapter(new PHODayAllDayEvtAdapter(this));

        // The horoscope icon shows the current sign's picture, whatever the date. Its visibility
        // per date is decided later in updateHoroscope.
        updateHoroscopePicto();

        final PHODayActivity activity = this;
        _allDayEvtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PHOEvent selectedEvt;
                Adapter adapter = parent.getAdapter();
                selectedEvt = (PHOEvent) adapter.getItem(position);
                PHOEventsLoader.openEventDetails(activity, selectedEvt);
            }
        });
        _scrollContent = (PHODayScrollViewContent) findViewById(R.id.dayScrollContent);
        // The scroll content gets its host activity and the outer ScrollView before it starts
        // sending day callbacks to this activity.
        _scrollContent.parentActivity = this;
        _scrollContent.scrollViewParent = (ScrollView) findViewById(R.id.dayScrollView);
        _scrollContent.addDayViewListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to this screen jumps to the shared selected date. That makes the scroll
        // content call dateChanged, which fills the header.
        _scrollContent.goToDay(PHOAgendaActivity.getCommonSelectedDate());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The managers outlive this page, so they stop calling it back.
        PHODaySaintsManager.manager(this).removeDaySaintsListener(this);
        PHODayInfoManager.manager(this).removeDayInfoListener(this);
        // Releases the bitmap held by the scroll content once the page is gone.
        _scrollContent.destroyBitmap();
    }

    public void dateChanged(PHOGregorianCalendar newDate) {
        // Kept so later asynchronous callbacks and the icon taps act on the day being shown, not
        // on today.
        _currentDate = newDate;

        ArrayList<PHODayInfoGeneric> dayInfoArr = PHODayInfoManager.manager().getDayInfoForDay(newDate);
        updateDayNumberColor(dayInfoArr);

        // Android DateFormat patterns. "d" gives the day of month without a leading zero, "EEEE"
        // the full weekday name, and "MMMM yyyy" the full month name with a four-digit year.
        _dayNumber.setText(DateFormat.format("d", newDate));
        _dayName.setText(DateFormat.format("EEEE", newDate));
        _monthName.setText(DateFormat.format("MMMM yyyy", newDate));
        _saints.setText(PHODaySaintsManager.manager(this).getSaintForDate(newDate));

        updateHoroscope(dayInfoArr);
        updateMeteo(dayInfoArr);
    }

    private void updateHoroscope(ArrayList<PHODayInfoGeneric> dayInfoArr) {
        Boolean isHoro = false;

        if (dayInfoArr != null) {
            for (PHODayInfoGeneric dayInfo : dayInfoArr) {
                // The class must match exactly, so a subclass of PHODayInfoHoroscope would not
                // count. INVISIBLE below keeps the icon's space in the layout, unlike GONE.
                if (dayInfo.getClass().equals(PHODayInfoHoroscope.class)) {
                    isHoro = true;
                    break;
                }
            }
        }
        if (isHoro) {
            _horoPicto.setVisibility(View.VISIBLE);
        } else {
            _horoPicto.setVisibility(View.INVISIBLE);
        }
    }

    private void updateHoroscopePicto() {
        PHOHoroscopeManager horoMan = PHOHoroscopeManager.manager();
        _horoPicto.setImageResource(horoMan.getColoredPictoForSign(horoMan.getCurrentSign()));
    }

    private void updateMeteo(ArrayList<PHODayInfoGeneric> dayInfoArr) {
        PHODayInfoMeteo meteo = null;
        Boolean isMeteo = false;

        if (dayInfoArr != null) {
            for (PHODayInfoGeneric dayInfo : dayInfoArr) {
                if (dayInfo.getClass().equals(PHODayInfoMeteo.class)) {
                    meteo = (PHODayInfoMeteo) dayInfo;
                    isMeteo = true;
                    break;
                }
            }
        }

        if (isMeteo) {
            Bitmap bmp = meteo.getDayBmp();
            // With no bitmap yet, the previous image stays in the view but is still made visible.
            if (bmp != null) {
                _meteoPicto.setImageBitmap(bmp);
            }
            _meteoPicto.setVisibility(View.VISIBLE);
        } else {
           _meteoPicto.setVisibility(View.INVISIBLE);
        }
    }

    private void updateDayNumberColor(ArrayList<PHODayInfoGeneric> dayInfoArr) {
        Boolean isHoliday = false;
        Boolean isSchoolHoliday = false;

        if (dayInfoArr != null) {
            for (PHODayInfoGeneric dayInfo : dayInfoArr) {
                if (dayInfo.getClass().equals(PHODayInfoHoliday.class)) {
                    isHoliday = true;
                } else {
                    if (dayInfo.getClass().equals(PHODayInfoSchoolHoliday.class)) {
                        isSchoolHoliday = true;
                    }
                }
            }
        }

        // A public holiday takes precedence over a school holiday. A day with both entries gets
        // _holidayColor.
        if (isHoliday) {
            _dayNumber.setTextColor(_holidayColor);
        } else {
            if (isSchoolHoliday) {
                _dayNumber.setTextColor(_schoolHolidayColor);
            } else {
                _dayNumber.setTextColor(_normalDayColor);
            }
        }
    }

    public void updateAllDayEvents(ArrayList<PHOEvent> allDayEvts) {
        // An empty list only hides the view. The adapter keeps the previous events until the next
        // non-empty update.
        if (allDayEvts.size() > 0) {
            _allDayEvtList.setVisibility(View.VISIBLE);
            ((PHODayAllDayEvtAdapter) _allDayEvtList.getAdapter()).setEventList(allDayEvts);
        } else {
            _allDayEvtList.setVisibility(View.GONE);
        }
    }

    public void daySaintsUpdated() {
        // The saints may arrive before the first dateChanged, when there is no date to look up
        // yet.
        if (_currentDate != null) {
            _saints.setText(PHODaySaintsManager.manager(this).getSaintForDate(_currentDate));
        }
    }

    public void onMovieTouched(View v) {
    	Intent intent = new Intent(this, PHOMovieActivity.class);
    	startActivity(intent);
    }

    public void onHoroscopeTouched(View v) {
        ArrayList<PHODayInfoGeneric> dayInfoArr = PHODayInfoManager.manager().getDayInfoForDay(_currentDate);

        // Opens the horoscope only when the shown day has horoscope info; otherwise the tap does
        // nothing.
        if (dayInfoArr != null) {
            for (PHODayInfoGeneric dayInfo : dayInfoArr) {
                if (dayInfo.getClass().equals(PHODayInfoHoroscope.class)) {
                    Intent intent = new Intent(this, PHOHoroscopeActivity.class);
                    intent.putExtra("date", _currentDate);
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    public void onMeteoTouched(View v) {
    	Intent intent = new Intent(this, PHOMeteoActivity.class);
    	intent.putExtra("date", _currentDate);
    	startActivity(intent);
        // The slide animation is applied only when opening the weather screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void dayInfosUpdated(HashMap<PHODayInfoManager.PHODayInfoIdentifier, Boolean> dayInfosReceived, PHODayInfoManager.PHODayInfoIdentifier dayInfoReceived) {
        ArrayList<PHODayInfoGeneric> dayInfoArr = PHODayInfoManager.manager().getDayInfoForDay(_currentDate);

        // Each callback names the single info type that arrived, and only that part of the header
        // is refreshed. A horoscope update also redraws the icon, since the current sign may have
        // changed with it.
        if (dayInfoReceived == PHODayInfoManager.PHODayInfoIdentifier.DAY_INFO_HOROSCOPE) {
            updateHoroscopePicto();
            updateHoroscope(dayInfoArr);
        } else if (dayInfoReceived == PHODayInfoManager.PHODayInfoIdentifier.DAY_INFO_HOLIDAY || dayInfoReceived == PHODayInfoManager.PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY) {
            updateDayNumberColor(dayInfoArr);
        } else if (dayInfoReceived == PHODayInfoManager.PHODayInfoIdentifier.DAY_INFO_METEO) {
            updateMeteo(dayInfoArr);
        }
    }

    @Override
    protected void gotoToday() {
        // A new PHOGregorianCalendar is the current moment. goToDay then calls back dateChanged.
        _scrollContent.goToDay(new PHOGregorianCalendar());
    }
}
