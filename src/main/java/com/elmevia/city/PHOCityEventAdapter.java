/*
 * Turns the manager's list of city events into one list view in which each day's events follow a
 * header naming that day. The adapter registers itself with the event manager when it is built.
 * Each cityEvtsCreated callback rebuilds the flat list from a sorted copy of the events, and each
 * image callback only asks the list to redraw. getView uses one cell layout for both kinds of row
 * and shows either its section part or its event part. The event part is wired to add the event to
 * the calendar or to open its detail screen.
 */
package com.elmevia.city;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevia.agenda.R;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Collections;

public class PHOCityEventAdapter extends BaseAdapter implements PHOCityEventManager.PHOCityEventListener {
    private LayoutInflater _inflater;
    /**
     * Pattern handed to android DateFormat.format. It gives the full weekday name, the day number
     * without padding, the full month name and a four-digit year, all in the default locale.
     */
    private static String SECTION_FORMAT = "EEEE d MMMM yyyy";
    private Context _ctx;

    // array of String (sections) and PHOCityEvent
    private ArrayList<Object> events;

    /**
     * When the manager has already loaded, registering makes it call cityEvtsCreated at once, so
     * the list can be filled before the constructor returns.
     */
    public PHOCityEventAdapter(Context ctx) {
        super();
        _ctx = ctx;
        _inflater = LayoutInflater.from(ctx);
        events = new ArrayList<Object>();

        // listen  to data load
        PHOCityEventManager.manager().addCityEventListener(this);
    }

    /**
     * Null input leaves the list empty, but the view is still notified, so old rows disappear.
     * Example: events on day A at 9:00, day A at 18:00 and day B at 10:00 give [header A, event,
     * event, header B, event].
     */
    private void buildDatasource(ArrayList<PHOCityEvent> cityEvtsArr) {
        events.clear();

        if (cityEvtsArr != null) {
            // Sorting a copy keeps the manager's list in its own order, because the manager's id
            // map points at indexes in that list.
            ArrayList<PHOCityEvent> sortedArr = new ArrayList<PHOCityEvent>(cityEvtsArr);
            Collections.sort(sortedArr, new PHOCityEventManager.CityEventsComparator());

            PHOGregorianCalendar currentSection = null;
            String currentSectionStr;
            for (PHOCityEvent cityEvt : sortedArr) {
                // A header is added for the first event, and again whenever isSameDay reports that
                // an event is not on the day of the last header. Because of the sort, each day
                // gets a single header.
                if (currentSection == null || !currentSection.isSameDay(cityEvt.startDate)) {
                    currentSectionStr = (String)DateFormat.format(SECTION_FORMAT, cityEvt.startDate);
                    events.add(currentSectionStr);
                    currentSection = cityEvt.startDate;
                }

                events.add(cityEvt);
            }
        }

        notifyDataSetChanged();
    }

    public int getCount() {
        return events.size();
    }

    public Object getItem(int position) {
        return events.get(position);
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The cell is inflated only when no recycled view is offered. Its child lookups are cached
        // in a ViewHolder stored as the tag, so the same recycled cell can serve as a header or as
        // an event.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.city_event_cell, null);
            holder = new ViewHolder();
            holder.cityEventCell = convertView.findViewById(R.id.cityEventCell);
            holder.cityEventSection = convertView.findViewById(R.id.cityEventSection);
            holder.cellTitle = (TextView)convertView.findViewById(R.id.title);
            holder.cellDesc = (TextView)convertView.findViewById(R.id.description);
            holder.cellTime = (TextView)convertView.findViewById(R.id.time);
            holder.sectionTitle = (TextView)convertView.findViewById(R.id.cityEventSectionTitle);
            holder.cityEvtImg = (ImageView)convertView.findViewById(R.id.cityEvtImg);
            holder.imgProgress = convertView.findViewById(R.id.imgProgress);
            holder.btAdd = (ImageButton)convertView.findViewById(R.id.btAdd);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Object item = getItem(position);
        // Matching is by exact class, so an object of a subclass would match neither branch.
        if (item.getClass().equals(PHOCityEvent.class)) {
            holder.cityEventSection.setVisibility(View.GONE);
            holder.cityEventCell.setVisibility(View.VISIBLE);

            PHOCityEvent cityEvt = (PHOCityEvent)item;
            holder.cellTitle.setText(cityEvt.title);
            holder.cellDesc.setText(cityEvt.smallDesc);

            // While the bitmap is missing, the row shows a progress view instead.
            // cityEvtImageReceived later calls notifyDataSetChanged, and this branch then shows
            // the bitmap.
            if (cityEvt.img != null) {
                holder.cityEvtImg.setVisibility(View.VISIBLE);
                holder.imgProgress.setVisibility(View.GONE);
                holder.cityEvtImg.setImageBitmap(cityEvt.img);
            } else {
                holder.cityEvtImg.setVisibility(View.GONE);
                holder.imgProgress.setVisibility(View.VISIBLE);
            }

            holder.cellTime.setText(cityEvt.getTimeString());
            // Listeners are set again on every bind, because a recycled cell would otherwise still
            // act on the event it showed before.
            addBtClickListener(holder.btAdd, cityEvt);
            addCellClickListener(holder.cityEventCell, cityEvt);

        } else if (item.getClass().equals(String.class)) {
            holder.cityEventSection.setVisibility(View.VISIBLE);
            holder.cityEventCell.setVisibility(View.GONE);

            holder.sectionTitle.setText((String)item);
        }

        return convertView;
    }

    private void addBtClickListener(ImageButton bt, final PHOCityEvent evt) {
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evt.addToCalendar();
                Toast toast = Toast.makeText(_ctx, R.string.city_event_added, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    private void addCellClickListener(View view, final PHOCityEvent evt) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_EVENT makes the detail screen look the id up in the event manager rather
                // than the mood manager.
                Intent intent = new Intent(_ctx, PHOCityEventMoodDetailActivity.class);
                intent.putExtra(PHOCityEventMoodDetailActivity.DETAIL_TYPE, PHOCityEventMoodDetailActivity.TYPE_EVENT);
                intent.putExtra(PHOCityEventMoodDetailActivity.CITY_EVT_MOOD_ID, evt.id);
                _ctx.startActivity(intent);
            }
        });
    }

    /**
     * Data loading
     */

    public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr) {
        // The manager calls this through its handler, or directly when the listener is added after
        // a load, or when a load fails.
        buildDatasource(cityEvtsArr);
    }

    public void cityEvtImageReceived(PHOCityEvent evt) {
        notifyDataSetChanged();
    }

    /**
     * Holds the child views of one inflated city_event_cell, so getView finds them once per cell.
     */
    static class ViewHolder {
        TextView cellTitle;
        TextView cellDesc;
        TextView cellTime;
        TextView sectionTitle;
        ImageView cityEvtImg;
        View cityEventCell;
        View cityEventSection;
        View imgProgress;
        ImageButton btAdd;
    }
}
