/*
 * Displays one fixed layout resource as an activity screen, taking no input from its launching
 * intent.
 */
package com.elmevia.day;

import android.app.Activity;
import android.os.Bundle;

import com.elmevia.agenda.R;

public class PHODummyImageViewer extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    setContentView(R.layout.dummy_image_activity);
  } 
}
