/*
 * Lists a day's all-day events as coloured title cells for PHODayActivity, which replaces the list
 * through setEventList. Cells are reused through a ViewHolder stored in each view's tag.
 */
package com.elmevia.day;

import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;

import java.util.ArrayList;

public class PHODayAllDayEvtAdapter extends BaseAdapter {

    private ArrayList<PHOEvent> events;
    private Context             _ctx;
    private LayoutInflater      _inflater;

    static class ViewHolder {
        TextView cellTitle;
        Layout   layout;
    }

    public PHODayAllDayEvtAdapter(Context ctx) {
        _ctx = ctx;
        _inflater = LayoutInflater.from(ctx);
        events = new ArrayList<PHOEvent>();
    }

    public void setEventList(ArrayList<PHOEvent> eventList) {
        if (eventList != null) {
            // Keeps the caller's list itself, and a null list becomes empty so getCount never sees
            // null.
            events = eventList;
        } else {
            events = new ArrayList<PHOEvent>();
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
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.all_day_event_day_cell, null);

            holder = new ViewHolder();
            holder.cellTitle = (TextView) convertView.findViewById(R.id.dayCellTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PHOEvent evt = (PHOEvent) getItem(position);

        holder.cellTitle.setText(evt.title);
        holder.cellTitle.setTextColor(evt.color);
        // Text and background share the event colour. Alpha 80 out of 255, about 31% opaque, turns
        // the background into a pale tint so the full-colour title stays readable.
        holder.cellTitle.setBackgroundColor(evt.color);
        holder.cellTitle.getBackground().setAlpha(80);

        return convertView;
    }
}
