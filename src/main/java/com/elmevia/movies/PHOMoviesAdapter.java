/*
 * Supplies pager pages from the movie manager's current list: each page is an image view when the
 * movie's picture has arrived, or a centred spinner otherwise. Every page reports POSITION_NONE,
 * so each notifyDataSetChanged rebuilds all pages and spinners give way to images.
 */
package com.elmevia.movies;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * This class is used to show movies in a pager
 *
 */
public class PHOMoviesAdapter extends PagerAdapter {

	private final Context _ctx;

	/**
	 * The adapter for pager
	 * @param ctx
	 * 		The acitivy which calls it, it's used only to know that activity context in order to create view
	 */
	public PHOMoviesAdapter(Context ctx) {
		this._ctx = ctx;
	}
	
	/**
	 * Valid only for positions below getCount; others make the list throw.
	 */
	public Object getItem(int position) {
		return PHOMovieManager.manager().getMovieList().get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own view, so a view matches only itself.
		if (object.getClass().equals(ImageView.class)) {
			return view == object;
		} else if (object.getClass().equals(LinearLayout.class)) {
			return view == object;
		} else {
			return false;
		}
	}
	
	@Override
	public int getCount() {
		return PHOMovieManager.manager().getMovieList().size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		PHOMovie movie = (PHOMovie)getItem(position);
		if (movie.img != null) {
			ImageView imgView = new ImageView(this._ctx);
			imgView.setImageBitmap(movie.img);
			((ViewPager) container).addView(imgView);
			view = imgView;
		} else {
			LinearLayout loaderLayout = new LinearLayout(this._ctx);
			loaderLayout.setGravity(Gravity.CENTER);
			ProgressBar progressBar = new ProgressBar(this._ctx);
			loaderLayout.addView(progressBar);
			((ViewPager) container).addView(loaderLayout);
			view = loaderLayout;
		}
		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// Forces every page to be recreated on refresh rather than kept.
		return POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
