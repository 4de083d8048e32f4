/*
 * Screen that collects a moniker, a description and a capture-photo choice and returns them to the
 * activity that started it. OK returns the Moniker, Description and CapturePhoto extras with
 * RESULT_OK, and Cancel returns RESULT_CANCELED with no extras.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.droidparts.widget.ClearableEditText;

public class AssociationActivity extends Activity {

	private ClearableEditText m_txtMoniker;
	private EditText m_txtDescription;
	private CheckBox m_chkCapturePhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_association);
		//Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		m_txtMoniker = findViewById(R.id.txtMoniker);
		m_txtDescription = findViewById(R.id.txtDescription);
		m_chkCapturePhoto = findViewById(R.id.chkCapturePhoto);
		
		Intent oIntent = getIntent();
		// If the extra is absent, the box starts unchecked; the result is returned under the key
		// CapturePhoto, not under this one.
		m_chkCapturePhoto.setChecked(oIntent.getBooleanExtra("CaptureAssociationPhoto", false));
		
		m_txtMoniker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard shown once the moniker field gains focus; the mode
					// is not reset when focus leaves.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				bReturn = true;
				break;
			
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}
		return bReturn;
	}

	/**
	 * Public with one View parameter, the form Android needs for a handler named in a layout
	 * onClick attribute; nothing in this class calls it. The fields are returned as typed, so an
	 * empty moniker comes back as an empty string.
	 */
	public void btnOK_Click(View oView) {
		Intent oIntent = new Intent();
		oIntent.putExtra("Moniker", m_txtMoniker.getText().toString());
		oIntent.putExtra("Description", m_txtDescription.getText().toString());
		if (m_chkCapturePhoto.isChecked()) {
			oIntent.putExtra("CapturePhoto", true);
		} else {
			oIntent.putExtra("CapturePhoto", false);
		}
		
		setResult(RESULT_OK, oIntent);
		finish();
		return;
	}
	
	public void btnCancel_Click(View oView) {
		Intent oIntent = new Intent();
		
		setResult(RESULT_CANCELED, oIntent);
		finish();
		return;
	}
}
