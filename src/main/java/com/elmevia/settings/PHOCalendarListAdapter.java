/*
 * Backs the calendar-selection list. The constructor takes a snapshot of every synced calendar
 * from PHOEventsLoader's id list. getView binds each calendar to a recycled row showing a tinted
 * square, its name and a visibility checkbox. Tapping either the row or its checkbox flips the
 * calendar's visible flag in place and records the calendar in modifiedCalendars, which the owning
 * screen reads later to save the changes.
 */
package com.elmevia.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.agenda.R;
import com.elmevia.events.PHOCalendar;
import com.elmevia.events.PHOEventsLoader;

import java.util.ArrayList;

public class PHOCalendarListAdapter extends BaseAdapter {
	private Context _ctx;
	private LayoutInflater _inflater;
	/**
	 * Synced calendars only, captured once at construction and never refreshed.
	 */
	private ArrayList<PHOCalendar> _calendars;
	/**
	 * Calendars toggled at least once, each listed once; a calendar toggled twice stays listed
	 * even though its flag is back where it began.
	 */
	public ArrayList<PHOCalendar> modifiedCalendars;

	public PHOCalendarListAdapter(Context ctx) {
		super();
		_ctx = ctx;
		_inflater = LayoutInflater.from(ctx);
		
		_calendars = new ArrayList<PHOCalendar>();

		for (Integer calId : PHOEventsLoader.calendarIdsArray) {
			PHOCalendar cal = PHOEventsLoader.getCalendar(calId);
			if (cal.synced)
				_calendars.add(cal);
		}
		this.modifiedCalendars = new ArrayList<PHOCalendar>();
	}

	//The number of cells 
	@Override
	public int getCount() {
		return _calendars.size();
	}
	//Get the cell item
	@Override
	public Object getItem(int position) {
		return _calendars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.calendar_cell, null);
			holder = new ViewHolder();
			holder.calColoredRect = (ImageView) convertView.findViewById(R.id.calImg);
			holder.calTitle = (TextView) convertView.findViewById(R.id.title);
			holder.calCheckBox = (CheckBox) convertView.findViewById(R.id.calSelected);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PHOCalendar cal = (PHOCalendar)getItem(position);
		// mutate keeps the colour filter on this row's drawable instead of tinting every square
		// that shares the resource.
		Drawable dot = _ctx.getResources().getDrawable(R.drawable.cal_list_square).mutate();
		dot.setColorFilter(cal.color, PorterDuff.Mode.SRC_IN);
		
		holder.calColoredRect.setImageDrawable(dot);
		holder.calTitle.setText(cal.name);
		
		holder.calCheckBox.setChecked(cal.visible);
	
		// Listeners are set again on each call because a recycled row may still point at the
		// calendar it showed before.
		addClickListener(holder.calCheckBox, cal);
		addClickListener(convertView, cal);

		return convertView;
	}

	private void addClickListener(View view, final PHOCalendar cal) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cal.visible = !cal.visible;
				
				notifyDataSetChanged();
				
				if (!modifiedCalendars.contains(cal)) {
					modifiedCalendars.add(cal);
				} 
			}
		});
	}

	static class ViewHolder {
		ImageView calColoredRect;
		TextView calTitle;
		CheckBox calCheckBox;
	}
	
}
