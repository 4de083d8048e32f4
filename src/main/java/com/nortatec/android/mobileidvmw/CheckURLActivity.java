package com.nortatec.android.mobileidvmw;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * The Class CheckURLActivity controls and executes the entire screen layout
 * activity_check_url.xml. The user is able to edit the text box.
 */

public class CheckURLActivity extends Activity {

	private EditText m_txtURL;									// The object represented by the URL text box.
	private String m_sURL = "";									// The string value representing the URL from the text box.

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/**
		 * Gets called when the activity is first created. Initializes the up button and gets 
		 * the URL token from the passed intent.
		 *
		 * @param savedInstanceState The saved instance state passed to our activity.
		 */
		
		super.onCreate(savedInstanceState);														// Default onCreate function.
		setContentView(R.layout.activity_check_url);											// Sets the screen layout.

		ActionBar oActionBar = getActionBar();													// Initializes the actionbar.
		oActionBar.setDisplayHomeAsUpEnabled(true);												// Shows an up button.
		
		Intent oIntent = getIntent();															// The intent that started this activity.
		m_sURL = oIntent.getStringExtra("URL");													// Saves the URL token from the former intent.
		
		m_txtURL = findViewById(R.id.txtURL);										// Gets the URL text box object.
		m_txtURL.setText(m_sURL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/**
		 * Prompted by a menu click on the respective activity. The up button navigates
		 * back to the parent activity.
		 *
		 * @param item The selected menu item passed from the onOptionsItemSelected function.
		 * @return Returns true if the item was handled here, otherwise the default result.
		 */

		boolean bReturn;																		// The value returned from this procedure.
		
		switch (item.getItemId()) {
			
			case android.R.id.home:
				
				NavUtils.navigateUpFromSameTask(this);
				bReturn = true;
				break;

			default:
				
				bReturn = super.onOptionsItemSelected(item);									// Default procedure call.
		}
		
		return bReturn;																			// Returns the result.
	}
	
	public void btnCancel_Click(View oView) {
	
		/**
		 * Gets called when the activity's cancel button is clicked. Passes an empty object
		 * containing a status back.
		 *
		 * @param oView The object representing the cancel button.
		 */
		
		Intent oIntent = new Intent();										// Initializes the empty intent.
		setResult(RESULT_CANCELED, oIntent);								// Sets the result code to cancel.
		finish();															// Removes the current activity.
	}
	
	public void btnOK_Click(View oView) {

		/**
		 * Gets called when the activity's ok button is clicked. Passes the newly modified URL
		 * string back to the calling activity.
		 *
		 * @param oView The object representing the ok button.
		 */

		m_sURL = m_txtURL.getText().toString();									// Alters the URL text for special URL tokens.
		
		if (m_sURL.toUpperCase(Locale.US).equals("WALLYDEMO") || m_sURL.toUpperCase(Locale.US).equals("URLDEMO")) m_sURL = "https://server1.example/fps/fps.asmx"; 
		else if (m_sURL.toUpperCase(Locale.US).equals("WALLYDWP") || m_sURL.toUpperCase(Locale.US).equals("URLDWP")) m_sURL = "https://server2.example/fps/fps.asmx";
		else if (m_sURL.toUpperCase(Locale.US).equals("WALLYGBI") || m_sURL.toUpperCase(Locale.US).equals("URLGBI")) m_sURL = "https://server3.example/fps/fps.asmx";
		else if (m_sURL.toUpperCase(Locale.US).equals("WALLYJNET") || m_sURL.toUpperCase(Locale.US).equals("URLJNET")) m_sURL = "https://server4.example/fps/fps.asmx";
		else if (m_sURL.toUpperCase(Locale.US).equals("WALLYLA") || m_sURL.toUpperCase(Locale.US).equals("URLLA")) m_sURL = "https://server5.example/fps/fps.asmx";
		else if (m_sURL.toUpperCase(Locale.US).equals("WALLYMSP") || m_sURL.toUpperCase(Locale.US).equals("URLMSP")) m_sURL = "https://server6.example/fps/fps.asmx";

		Intent oIntent = new Intent();													// Creates a new Intent to pass back the results.
		oIntent.putExtra("URL", m_sURL);												// Sets the intent to get an extra object with the URL string data.
		setResult(RESULT_OK, oIntent);													// Set intent result to OK.
		finish();																		// Kill this activity.
	}
}
