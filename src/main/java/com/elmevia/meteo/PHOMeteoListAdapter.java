/*
 * Feeds the meteo day list: one row per forecast day, showing the date, a small icon and the felt
 * temperature. The list is fetched from the meteo manager when the adapter is built, and one
 * position is drawn as selected. setSelectedPos moves that highlight and makes the list redraw its
 * rows. Unselected rows alternate white and light gray, and weekend days are drawn in bold.
 */
package com.elmevia.meteo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHOMeteoManager;

import java.util.ArrayList;
import java.util.Calendar;

public class PHOMeteoListAdapter extends BaseAdapter {
	
	private LayoutInflater _inflater;
	private Context _ctx;
	private ArrayList<PHODayInfoMeteo> _meteoArr;
	/**
	 * Index into _meteoArr of the highlighted row; a value outside the list highlights nothing.
	 */
	private int _selectedPos;
	private int _selectedTextColor;
	private int _normalTextColor;
	private int _selectedBackground;

	/**
	 * The three colours are resolved once here instead of on every getView call.
	 */
	public PHOMeteoListAdapter(Context ctx, int selectedPos) {
		_ctx = ctx;
		_inflater = LayoutInflater.from(_ctx);
		_selectedTextColor = _ctx.getResources().getColor(R.color.meteo_day_selected_text);
		_normalTextColor = _ctx.getResources().getColor(R.color.meteo_day_text);
		_selectedBackground = _ctx.getResources().getColor(R.color.meteo_day_selected_bg);
		_selectedPos = selectedPos;
		buildMeteoArr();
	}

	/**
	 * A null list from the manager becomes an empty one, so getCount returns 0 and the list stays
	 * blank instead of failing.
	 */
	public void buildMeteoArr() {
		_meteoArr = PHOMeteoManager.manager().getSortedMeteo();
		
		if (_meteoArr == null) {
			_meteoArr = new ArrayList<PHODayInfoMeteo>();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return _meteoArr.size();
	}

	public Object getItem(int position) {
		return _meteoArr.get(position);
	}

	/**
	 * Every row reports id 0, so callers find items by position only.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses recycled rows through the ViewHolder stored in their tag, so every visual property
	 * must be set on each call to clear values left from an earlier day.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.meteo_cell, null);
			holder = new ViewHolder();
			holder.layout = convertView.findViewById(R.id.meteo_cell_layout);
			holder.cellDay = (TextView) convertView.findViewById(R.id.meteo_cell_day);
			holder.cellPicto = (ImageView) convertView.findViewById(R.id.meteo_cell_picto);
			holder.cellTemp = (TextView) convertView.findViewById(R.id.meteo_cell_temp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		PHODayInfoMeteo meteo = (PHODayInfoMeteo) getItem(position);
		
		// Day
		String dayStr;
        // Same first-of-month rule as the detail screen, but with the full month name and no year.
        if (meteo.getDate().getDay() == 1) {
            dayStr = (String) DateFormat.format("EEEE d'er' MMMM", meteo.getDate());
        } else {
            dayStr = (String) DateFormat.format("EEEE d MMMM", meteo.getDate());
        }
        holder.cellDay.setText(dayStr);
        
        // Weekends in Bold
        if (meteo.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
        	    meteo.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        	holder.cellDay.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
        	// Set explicitly because a recycled row may still carry the bold face of a weekend
        	// day.
        	holder.cellDay.setTypeface(Typeface.DEFAULT);
        }

		// Text
        if (position == _selectedPos) {
			// The selection colours win over the alternating background.
			holder.cellDay.setTextColor(_selectedTextColor);
			holder.layout.setBackgroundColor(_selectedBackground);
			
		} else {
			holder.cellDay.setTextColor(_normalTextColor);
	        // Even positions are white and odd ones light gray, so position 3 is gray unless it is
	        // the selected row.
	        if (position%2 == 0) {
	        	holder.layout.setBackgroundColor(Color.WHITE);
	        } else {
	        	holder.layout.setBackgroundColor(Color.LTGRAY);	
	        }
		}

		// Temperature
		holder.cellTemp.setText(meteo.getTempFelt());
		
		// Icon
		Bitmap bmp = meteo.getMonthBmp();
		if (bmp != null) {
			holder.cellPicto.setImageBitmap(bmp);
		} else {
			// A recycled row must not keep the icon of the day it showed before.
			holder.cellPicto.setImageDrawable(null);
		}
        return convertView;
	}
	
	/**
	 * Holds the row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		View layout;
		TextView cellDay;
		ImageView cellPicto;
		TextView cellTemp;
	}
	
	public void setSelectedPos(int selectedPos) {
		_selectedPos = selectedPos;
		// Makes the visible rows run getView again, which repaints both the old and the new
		// selected row.
		notifyDataSetChanged();
	}
}
