/*
 * Shows one week as seven day columns: a header of day labels coloured by holiday status, an
 * all-day event list per day, and a scrolling area for timed events held by a custom view.
 * onCreate wires the seven lists into _listViewArr in Monday-to-Sunday order and registers this
 * activity as a listener of that view. The view reports back through dateChanged, which relabels
 * the header starting from the date it gives, and through updateAllDayEvents, which fills the
 * lists by the same day index.
 */
package com.elmevia.week;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOGenericAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayAllDayEvtAdapter;
import com.elmevia.dayinfo.PHODayInfoGeneric;
import com.elmevia.dayinfo.PHODayInfoHoliday;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODayInfoSchoolHoliday;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;

public class PHOWeekActivity extends PHOGenericAgendaActivity implements PHOWeekScrollViewContent.PHOWeekViewListener {

    /**
     * Custom view that drives the week display; it is set up in onCreate and used again in
     * onRestart and onDestroy.
     */
    private PHOWeekScrollViewContent _scrollContent;
    private int _holidayColor;
    private int _schoolHolidayColor;
    private int _normalDayColor;
    /**
     * Index 0 is Monday and index 6 is Sunday; updateAllDayEvents relies on this order to match
     * each list to its day's events.
     */
    private ArrayList<ListView> _listViewArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.week_activity);

        // Colours are read once here, so updateTextViewForDate only chooses among them.
        _holidayColor = getResources().getColor(R.color.holiday_day_number);
        _schoolHolidayColor = getResources().getColor(R.color.school_holiday_day_number);
        _normalDayColor = getResources().getColor(R.color.day_day_number);

        _listViewArr = new ArrayList<ListView>();

        /* Init and Set list view for all-day */
        ListView allDayList = (ListView)findViewById(R.id.wAllMonday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllTuesday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllWednesday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllThursday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllFriday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllSaturday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        allDayList = (ListView)findViewById(R.id.wAllSunday);
        setAllDayList(allDayList);
        _listViewArr.add(allDayList);

        // The scroll content is given its parent activity and its enclosing ScrollView here.
        // Registering the listener is what lets it call dateChanged and updateAllDayEvents on this
        // activity.
        _scrollContent = (PHOWeekScrollViewContent)findViewById(R.id.weekScrollContent);
        _scrollContent.parentActivity = this;
        _scrollContent.scrollViewParent = (ScrollView)findViewById(R.id.weekScrollView);
        _scrollContent.addWeekViewListener(this);
    }

    public void onBackPressed() {
        //Prevent from quitting this activity when hitting back
    }

    protected void gotoToday() {

    }

    private void setAllDayList(ListView allDayList) {
        // Each list gets its own adapter instance; updateAllDayEvents later casts getAdapter back
        // to this type to pass in events.
        allDayList.setAdapter(new PHODayAllDayEvtAdapter(this));
        final PHOWeekActivity activity = this;
        allDayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the list's adapter, so it comes from whichever event list
                // was last set on that adapter.
                PHOEvent event = (PHOEvent) parent.getAdapter().getItem(position);
                PHOEventsLoader.openEventDetails(activity, event);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to this screen, the week jumps to the date shared across agenda screens, so
        // it matches a date picked elsewhere.
        _scrollContent.goToDay(PHOAgendaActivity.getCommonSelectedDate());
    }

    @Override
    public void dateChanged(PHOGregorianCalendar newDate) {
        TextView weekTitle = (TextView) findViewById(R.id.weekMonthTitle);
        // The title shows only the month and year of the first day, so a week starting on 29 March
        // is titled with March.
        weekTitle.setText(DateFormat.format("MMM yyyy", newDate));

        // The date is cloned so that advancing it day by day leaves the caller's calendar
        // unchanged.
        PHOGregorianCalendar itrDate = (PHOGregorianCalendar)newDate.clone();

        // newDate is labelled as Monday and each following label is one day later, so the first
        // day of the week is expected.
        updateTextViewForDate((TextView)findViewById(R.id.wMonday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wTuesday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wWednesday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wThursday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wFriday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wSaturday), itrDate);
        itrDate.add(Calendar.DATE, 1);
        updateTextViewForDate((TextView)findViewById(R.id.wSunday), itrDate);
        itrDate.add(Calendar.DATE, 1);

    }

    /**
     * Sets the label text to the short weekday and the day of month, for example "Mon 5", and
     * colours it from what the day info manager reports for that date.
     */
    private void updateTextViewForDate(TextView textView, PHOGregorianCalendar date) {
        ArrayList<PHODayInfoGeneric> dayInfoArr = PHODayInfoManager.manager(this).getDayInfoForDay(date);

        Boolean isHoliday = false;
        Boolean isSchoolHoliday = false;

        // A null list is handled like an empty one and gives the normal colour.
        if (dayInfoArr != null) {
            for (PHODayInfoGeneric dayInfo : dayInfoArr) {
                // getClass().equals matches the exact class only, so a subclass of either holiday
                // type counts as neither.
                if (dayInfo.getClass().equals(PHODayInfoHoliday.class)) isHoliday = true;
                else if (dayInfo.getClass().equals(PHODayInfoSchoolHoliday.class)) isSchoolHoliday = true;
            }
        }
        // A public holiday takes precedence over a school holiday when a day has both.
        if (isHoliday) {
            textView.setTextColor(_holidayColor);
        } else if (isSchoolHoliday) {
            textView.setTextColor(_schoolHolidayColor);
        } else {
            textView.setTextColor(_normalDayColor);
        }

        textView.setText(DateFormat.format("E d", date));
    }

    @Override
    public void updateAllDayEvents(ArrayList<ArrayList<PHOEvent>> allDayEvts) {
        // allDayEvts must hold at least seven per-day lists, indexed from Monday like
        // _listViewArr; fewer would throw IndexOutOfBoundsException.
        for (int day=0; day<7; day++) {
            ArrayList<PHOEvent> allDayEvtsForThisDay = allDayEvts.get(day);
            ListView allDayEvtList = _listViewArr.get(day);
            if (allDayEvtsForThisDay.size()>0) {
                allDayEvtList.setVisibility(View.VISIBLE);
                ((PHODayAllDayEvtAdapter)allDayEvtList.getAdapter()).setEventList(allDayEvtsForThisDay);
            } else {
                // INVISIBLE keeps the list's space in the layout, so the columns stay aligned. The
                // adapter keeps its previous events, but they are hidden.
                allDayEvtList.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown and asks the scroll content to free its bitmap.
        _scrollContent.destroyBitmap();
    }

}
