/*
 * Shows the retention values from R.array.retention_values in a spinner and preselects the one
 * passed in. On OK it returns the chosen text under the same "Retention" key, and Cancel returns
 * RESULT_CANCELED with no extra.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Lets the user choose how long transactions are kept.
 * Extra and result extra "Retention": one of R.array.retention_values.
 */

public class RetentionActivity extends Activity {
	private Spinner m_spinRetention;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retention);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_spinRetention = findViewById(R.id.spinRetention);

		// The spinner's entries and their order come only from the resource array, so the returned
		// value is always one of its strings.
		ArrayAdapter<CharSequence> oAdapter = ArrayAdapter.createFromResource(this, R.array.retention_values, android.R.layout.simple_spinner_item);
		oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinRetention.setAdapter(oAdapter);

		// An unknown or empty value is kept as the first choice, as MainActivity.applyTransactionRetention does.
		int iPosition = oAdapter.getPosition(getIntent().getStringExtra("Retention"));
		m_spinRetention.setSelection(iPosition < 0 ? 0 : iPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void btnCancel_Click(View view) {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public void btnOK_Click(View view) {
		Intent oIntent = new Intent();
		// The entry's text goes back, not its position, so the caller compares it against the same
		// strings it sent.
		oIntent.putExtra("Retention", m_spinRetention.getSelectedItem().toString());
		setResult(RESULT_OK, oIntent);
		finish();
	}
}
