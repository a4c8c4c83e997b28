/*
 * Shows one city event or one city mood in a shared detail layout, chosen by the type and id in
 * the starting intent. For an event, it fills the title, time and long description from the event
 * manager and offers an add-to-calendar button. For a mood, it takes the data from the mood
 * manager, hides the time and the add button, and offers a button that opens the mood's link when
 * one exists. While the image is missing, a progress bar shows and the activity registers with the
 * matching manager. That manager's image callback swaps in the bitmap when the ids match, and
 * onDestroy unregisters from the same manager.
 */
package com.elmevia.city;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;

import java.util.ArrayList;

public class PHOCityEventMoodDetailActivity extends PHOMaGendaActivity implements PHOCityEventManager.PHOCityEventListener, PHOCityMoodManager.PHOCityMoodListener {

    /**
     * Keys of the intent extras. The adapter puts a Long id and an Integer type under them.
     */
    public static String CITY_EVT_MOOD_ID = "cityEvtMoodId";
    public static String DETAIL_TYPE = "detailType";

    private ImageView _cityImg;
    private TextView _cityEvtTitle;
    private TextView _cityEvtTime;
    private TextView _cityEvtDescription;
    private ImageButton _addBt;
    private ProgressBar _imgLoader;
    private ImageButton _moreBt;

    private PHOCityEvent _cityEvt;
    private PHOCityMood _cityMood;

    private Integer _type;

    /**
     * Boxed Integers, so they are compared with equals, never with ==.
     */
    public static Integer TYPE_EVENT = 0;
    public static Integer TYPE_MOOD  = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_event_detail);

        // We get Type and Evt mood Id
        Bundle extras = getIntent().getExtras();

        // Bundle.getInt returns 0 when the extra is absent, which equals TYPE_EVENT. getLong
        // likewise gives an id of 0.
        _type = extras.getInt(DETAIL_TYPE);
        Long detailId = extras.getLong(CITY_EVT_MOOD_ID);

        _cityImg = (ImageView)findViewById(R.id.cityEventImg);
        _imgLoader = (ProgressBar)findViewById(R.id.imgProgress);
        _cityEvtTitle = (TextView)findViewById(R.id.cityEvtTitle);
        _cityEvtTime = (TextView)findViewById(R.id.cityEvtTime);
        _cityEvtDescription = (TextView)findViewById(R.id.cityEvtDescription);
        _addBt = (ImageButton)findViewById(R.id.btAdd);
        _moreBt = (ImageButton)findViewById(R.id.moreBt);

        if (_type.equals(TYPE_EVENT)) {
            // CITY EVENT DETAIL
            _cityEvt = PHOCityEventManager.manager().getCityEvt(detailId);

            // The activity registers only when the image is still missing. Otherwise the bitmap is
            // shown at once and no callback is needed.
            if (_cityEvt.img == null) {
                // not loaded: we don't desactivate button but it will say image not loaded
                PHOCityEventManager.manager().addCityEventListener(this);
                _cityImg.setVisibility(View.GONE);
                _imgLoader.setVisibility(View.VISIBLE);
            }
            else {
                _cityImg.setImageBitmap(_cityEvt.img);
                _cityImg.setVisibility(View.VISIBLE);
                _imgLoader.setVisibility(View.GONE);
            }

            _cityEvtTitle.setText(_cityEvt.title);
            _cityEvtTime.setText(_cityEvt.getTimeString());
            _cityEvtDescription.setText(_cityEvt.longDesc);

            // Inside the click listener, this refers to the anonymous listener, so the activity is
            // captured here to serve as the Toast context.
            final PHOCityEventMoodDetailActivity activity = this;
            _addBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _cityEvt.addToCalendar();
                    Toast toast = Toast.makeText(activity, R.string.city_event_added, Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            // The more button is used only for moods.
            _moreBt.setVisibility(View.GONE);
            FlurryAgent.logEvent("CITY_EVENT_DETAIL", null);

        } else if (_type.equals(TYPE_MOOD)) {

            _cityMood = PHOCityMoodManager.manager().getCityMood(detailId);

            if (_cityMood.img == null) {
                // not loaded: we don't desactivate button but it will say image not loaded
                PHOCityMoodManager.manager().addCityMoodListener(this);
                _cityImg.setVisibility(View.GONE);
                _imgLoader.setVisibility(View.VISIBLE);
            }
            else {
                _cityImg.setImageBitmap(_cityMood.img);
                _cityImg.setVisibility(View.VISIBLE);
                _imgLoader.setVisibility(View.GONE);
            }

            _cityEvtTitle.setText(_cityMood.title);
            _cityEvtTime.setVisibility(View.GONE);

            _cityEvtDescription.setText(_cityMood.note);

            _addBt.setVisibility(View.GONE);

            // The click listener is set only when a link exists at creation. The check is repeated
            // at click time before the link is parsed into a view intent.
            if (_cityMood.link != null) {
                _moreBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_cityMood.link != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_cityMood.link));
                            startActivity(browserIntent);
                        }
                    }
                });
            } else {
                _moreBt.setVisibility(View.GONE);
            }

            FlurryAgent.logEvent("CITY_MOOD_DETAIL", null);
        }
    }

    /*
    * PHOCityEventListener interface, called by manager when events are loaded
    * */
    public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr) {
    }

    /**
     * Long ids are compared with equals, so images for other events are ignored. The bitmap is
     * read from _cityEvt, on which the manager set it before posting.
     */
    public void cityEvtImageReceived(PHOCityEvent evt) {
        if (evt.id.equals(_cityEvt.id)) {
            _cityImg.setImageBitmap(_cityEvt.img);
            _cityImg.setVisibility(View.VISIBLE);
            _imgLoader.setVisibility(View.GONE);
        }
    }

    /*
    * PHOCityMoodListener interface, called by manager when moods are loaded
    * */
    public void cityMoodsCreated(ArrayList<PHOCityMood> cityMoodsArr) {
    }

    /**
     * Works like cityEvtImageReceived, but matches against the shown mood's id and reads the
     * bitmap from _cityMood.
     */
    public void cityMoodImageReceived(PHOCityMood mood) {
        if (mood.id.equals(_cityMood.id)) {
            _cityImg.setImageBitmap(_cityMood.img);
            _cityImg.setVisibility(View.VISIBLE);
            _imgLoader.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The manager checks membership first, so removing when the image was already there does
        // no harm.
        if (_type.equals(TYPE_EVENT)) {
            PHOCityEventManager.manager().removeCityEventListener(this);
        } else if (_type.equals(TYPE_MOOD)) {
            PHOCityMoodManager.manager().removeCityMoodListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The session start in onStart is paired with the session end in onStop.
        FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
