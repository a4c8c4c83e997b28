/*
 * A compound view that inflates a header layout with a title, an image and a progress bar, and
 * shows only the progress bar until an event is given. setEvent copies the event's title and
 * bitmap into the child views and switches to showing them. The event itself is kept and returned
 * by getEvent.
 */
package com.elmevia.city;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevia.agenda.R;

public class PHOCityHeaderImage extends RelativeLayout {
    private PHOCityEvent _event;
    private Context _ctx;
    private TextView _title;
    private ProgressBar _progress;
    private ImageView _img;

    public PHOCityHeaderImage(Context context, AttributeSet attrs) {
        super (context, attrs);
        _ctx = context;

        LayoutInflater.from (context).inflate (R.layout.city_header_image, this);

        _title = (TextView)findViewById(R.id.header_img_title);
        _progress = (ProgressBar)findViewById(R.id.header_img_progress);
        _img = (ImageView)findViewById(R.id.header_img_img);

        // The header starts in progress mode, so a spinner shows until setEvent is called.
        setProgressMode(true);
    }

    /**
     * true shows only the progress bar. false hides it and shows the image and the title.
     */
    private void setProgressMode(Boolean progress) {
        if (progress) {
            _title.setVisibility(View.GONE);
            _img.setVisibility(View.GONE);
            _progress.setVisibility(View.VISIBLE);
        } else {
            _progress.setVisibility(View.GONE);
            _img.setVisibility(View.VISIBLE);
            _title.setVisibility(View.VISIBLE);
        }
    }

    public PHOCityEvent getEvent() {
        return _event;
    }

    public void setEvent(PHOCityEvent event) {
        _event = event;
        _title.setText(_event.title);
        // A null bitmap leaves the image view empty, but the title is still shown and progress
        // mode still ends.
        _img.setImageBitmap(_event.img);
        setProgressMode(false);
    }
}
