/*
 * Shows the text passed as the Title and TextBlob intent extras, with a font size the user steps
 * down or up by one unit per menu press. onCreate reads the size from AppPreferences, and each
 * change writes it back, so it carries over between launches.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TextBlobActivity extends Activity {
	private String m_sTitle = "";
	private String m_sTextBlob = "";
	private TextView m_txtTextBlob;
	private AppPreferences m_oAppPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_blob);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		m_oAppPreferences = new AppPreferences(getApplicationContext());
		Float fTextSize = m_oAppPreferences.getTextBlobSize();

		Intent oIntent = getIntent();
		m_sTitle = oIntent.getStringExtra("Title");
		m_sTextBlob = oIntent.getStringExtra("TextBlob");

		getActionBar().setTitle(m_sTitle);
		getActionBar().setSubtitle(R.string.app_name);

		m_txtTextBlob = findViewById(R.id.txtTextBlob);
		m_txtTextBlob.setTextSize(fTextSize);
		m_txtTextBlob.setText(m_sTextBlob);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_text_blob, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    DisplayMetrics oMetrics = getApplicationContext().getResources().getDisplayMetrics();
	    // getTextSize returns pixels, and dividing by density converts the value back; for
	    // example, 48 px at density 3.0 gives 16, so the menu sets 15 or 17.
	    Float fTextSize = m_txtTextBlob.getTextSize()/oMetrics.density;

	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        case R.id.action_font_smaller:
	        	// Shrinks only while the size is above 1, so it stays above zero: 1.5 becomes 0.5
	        	// and then stops.
	        	if (fTextSize > 1.0f)
	        	{
	        		fTextSize = fTextSize - 1.0f;
	        		m_txtTextBlob.setTextSize(fTextSize);
		    		m_oAppPreferences.putTextBlobSize(fTextSize);
	        	}
	        	return true;
	        case R.id.action_font_larger:
	        	fTextSize = fTextSize + 1.0f;
	        	m_txtTextBlob.setTextSize(fTextSize);
	    		m_oAppPreferences.putTextBlobSize(fTextSize);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
