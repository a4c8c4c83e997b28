/*
 * Lists the events of one day on the month screen, each row showing the title and a dot tinted
 * with the event's colour, plus a time text worked out for that day. setEventListAndDay replaces
 * the event list and the day together and redraws; a null list becomes an empty one. Until that
 * first call the list is empty, so no row is drawn without a day.
 */
package com.elmevia.month;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;

public class PHOMonthEventAdapter extends BaseAdapter {

	/**
	 * Never null: starts empty, and null input is replaced by an empty list.
	 */
	private ArrayList<PHOEvent> events;
	private LayoutInflater _inflater;
	private Context _ctx;
	// The date of the day whose event we want to display
	private PHOGregorianCalendar _day;

	public PHOMonthEventAdapter(Context ctx) {
		_ctx = ctx;

		_inflater = LayoutInflater.from(_ctx);

		events = new ArrayList<PHOEvent>();
	}

	/**
	 * The day is stored before notifying, so rows redrawn by the notification already format times
	 * against the new day.
	 */
	public void setEventListAndDay(ArrayList<PHOEvent> eventList, PHOGregorianCalendar day) {
		_day = day;
		if (eventList != null) {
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

	/**
	 * Every row reports id 0; click handlers look events up by position.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.event_month_cell, null);
			holder = new ViewHolder();
			holder.cellTitle = (TextView) convertView.findViewById(R.id.monthCellTitle);
			holder.cellDot = (ImageView) convertView.findViewById(R.id.monthCellDot);
			holder.cellTime = (TextView) convertView.findViewById(R.id.monthCellTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PHOEvent event = (PHOEvent) getItem(position);
		holder.cellTitle.setText(event.title);
		holder.cellTitle.setTextColor(event.color);
		// mutate gives this row its own drawable state, so the colour filter does not spread to
		// dots in other rows loaded from the same resource.
		Drawable dot = _ctx.getResources().getDrawable(R.drawable.event_list_dot).mutate();
		dot.setColorFilter(event.color, PorterDuff.Mode.SRC_IN);
		holder.cellDot.setImageDrawable(dot);
		
		// The time text depends on _day, which is set on the same call that fills the list.
		holder.cellTime.setText(event.getTimeAsStringForDay(_day));
		
		return convertView;
	}

	static class ViewHolder {
		TextView cellTitle;
		ImageView cellDot;
		TextView cellTime;
	}
}
