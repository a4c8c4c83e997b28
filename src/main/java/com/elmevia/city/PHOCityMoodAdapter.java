/*
 * Feeds city moods to a list view. It registers with the mood manager on creation, copies each
 * list the manager reports into its own, and redraws whenever a mood image arrives. Each row shows
 * the title and note, plus either the picture or a progress view until the picture is set. Tapping
 * a row opens the detail screen for that mood's id.
 */
package com.elmevia.city;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.agenda.R;

import java.util.ArrayList;

public class PHOCityMoodAdapter extends BaseAdapter implements PHOCityMoodManager.PHOCityMoodListener {
	private LayoutInflater _inflater;
	private Context _ctx;
	/**
	 * A private copy, so a list the manager swaps in is only shown after buildDatasource runs.
	 */
	private ArrayList<Object> _moods;
	
	public PHOCityMoodAdapter(Context ctx) {
		_ctx = ctx;
		_inflater = LayoutInflater.from(ctx);
		_moods = new ArrayList<Object>();
		// If the manager has already loaded, cityMoodsCreated runs inside this call and fills the
		// rows before the constructor returns.
		PHOCityMoodManager.manager().addCityMoodListener(this);
	}
	
	private void buildDatasource(ArrayList<PHOCityMood> cityMoodsArr) {
		_moods.clear();
		_moods.addAll(cityMoodsArr);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _moods.size();
	}

	@Override
	public Object getItem(int position) {
		return _moods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0; the click listener carries the real mood id instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Rows are recycled, and the ViewHolder stored in the tag saves the view lookups on each
		// rebind.
		if(convertView == null) {
			convertView = _inflater.inflate(R.layout.city_mood_cell, null);
			holder = new ViewHolder();
			holder.cellTitle = (TextView)convertView.findViewById(R.id.title);
			holder.cellDesc = (TextView)convertView.findViewById(R.id.description);
			holder.cityMoodImg = (ImageView)convertView.findViewById(R.id.cityMoodImg);
			holder.imgProgress = convertView.findViewById(R.id.imgProgress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final PHOCityMood cityMood = (PHOCityMood)getItem(position);
		holder.cellTitle.setText(cityMood.title);
		holder.cellDesc.setText(cityMood.note);
		
		if(cityMood.img != null) {
			holder.cityMoodImg.setVisibility(View.VISIBLE);
			holder.imgProgress.setVisibility(View.GONE);
			holder.cityMoodImg.setImageBitmap(cityMood.img);
		} else {
			holder.cityMoodImg.setVisibility(View.GONE);
			holder.imgProgress.setVisibility(View.VISIBLE);
		}
		
		// Set again on every bind, so a recycled row opens the mood it currently shows.
		addCellClickListener(convertView,cityMood);
		
		return convertView;
	}
	
	private void addCellClickListener(View view, final PHOCityMood mood) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_ctx, PHOCityEventMoodDetailActivity.class);
				intent.putExtra(PHOCityEventMoodDetailActivity.DETAIL_TYPE, PHOCityEventMoodDetailActivity.TYPE_MOOD);
				intent.putExtra(PHOCityEventMoodDetailActivity.CITY_EVT_MOOD_ID, mood.id);
				_ctx.startActivity(intent);
			}
		});
	}
	
	static class ViewHolder {
		ImageView cityMoodImg;
		TextView cellTitle;
		TextView cellDesc;
		View imgProgress;
	}

	@Override
	public void cityMoodsCreated(ArrayList<PHOCityMood> cityMoodsArr) {
		buildDatasource(cityMoodsArr);
	}

	@Override
	public void cityMoodImageReceived(PHOCityMood mood) {
		// The bitmap is already stored on the mood, so redrawing the visible rows is enough to
		// show it.
		notifyDataSetChanged();
	}
}
