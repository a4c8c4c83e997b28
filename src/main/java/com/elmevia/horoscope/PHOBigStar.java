/*
 * Compound view that shows a rating as five large star images, inflated from a layout into itself.
 * setNote turns on the stars up to the given note and turns off the rest.
 */
package com.elmevia.horoscope;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmevia.agenda.R;

public class PHOBigStar extends LinearLayout {

	private ImageView _star1;
	private ImageView _star2;
	private ImageView _star3;
	private ImageView _star4;
	private ImageView _star5;

	public PHOBigStar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Attaching to this layout makes the stars its children, so the findViewById calls below
		// find them.
		inflater.inflate(R.layout.big_star_layout, this, true);
		
		_star1 = (ImageView)findViewById(R.id.bigStar1);
		_star2 = (ImageView)findViewById(R.id.bigStar2);
		_star3 = (ImageView)findViewById(R.id.bigStar3);
		_star4 = (ImageView)findViewById(R.id.bigStar4);
		_star5 = (ImageView)findViewById(R.id.bigStar5);
	}
	
	/**
	 * Star i is on when note >= i, so note 3 lights stars 1 to 3 and clears 4 and 5, zero or less
	 * clears all, and 5 or more lights all. Every star is set on each call, so a lower note clears
	 * stars a higher one lit.
	 */
	public void setNote(int note) {
		if(note >= 1)
			_star1.setImageResource(R.drawable.star_on);
		else
			_star1.setImageResource(R.drawable.star_off);
		
		if(note >= 2)
			_star2.setImageResource(R.drawable.star_on);
		else
			_star2.setImageResource(R.drawable.star_off);
		
		if(note >= 3)
			_star3.setImageResource(R.drawable.star_on);
		else
			_star3.setImageResource(R.drawable.star_off);
		
		if(note >= 4)
			_star4.setImageResource(R.drawable.star_on);
		else
			_star4.setImageResource(R.drawable.star_off);
		
		if(note >= 5)
			_star5.setImageResource(R.drawable.star_on);
		else
			_star5.setImageResource(R.drawable.star_off);
	}

}
