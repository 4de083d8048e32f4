/*
 * Takes the current and new passwords, checks the new one against its confirmation, then runs a
 * ChangePasswordTask that sends the change using the URL and username from the intent. The task
 * field doubles as a busy flag: OK is ignored and disabled while it is set, and both onPostExecute
 * and onCancelled clear it and re-enable OK. m_sLastError is written on the background thread and
 * read by onPostExecute to show why the change failed.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSChangePasswordObj;

/**
 * Changes the logged in user's password on the server (FPS.ChangePassword).
 * Extras: URL, Username. Result: RESULT_OK when the password was changed.
 */

public class PasswordChangeActivity extends Activity {
	private ChangePasswordTask m_oChangePasswordTask = null;

	private String m_sURL = "";
	private String m_sUsername = "";
	private String m_sLastError = "";

	private EditText m_txtPassword;
	private EditText m_txtNewPassword;
	private EditText m_txtConfirmPassword;
	private Button m_btnOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sUsername = oIntent.getStringExtra("Username");

		m_txtPassword = findViewById(R.id.txtPassword);
		m_txtNewPassword = findViewById(R.id.txtNewPassword);
		m_txtConfirmPassword = findViewById(R.id.txtConfirmPassword);
		m_btnOK = findViewById(R.id.btnOK);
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
		// cancel(true) makes onCancelled run in place of onPostExecute, so a late reply cannot set
		// RESULT_OK after Cancel.
		if (m_oChangePasswordTask != null) {
			m_oChangePasswordTask.cancel(true);
		}
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public void btnOK_Click(View view) {
		if (m_oChangePasswordTask != null) {
			return;
		}

		// Earlier messages are cleared so only the error from this check shows.
		m_txtNewPassword.setError(null);
		m_txtConfirmPassword.setError(null);

		String sNewPassword = m_txtNewPassword.getText().toString();

		// Only the new password is checked here: it must be non-empty and equal to its
		// confirmation, while the current password is passed on as typed.
		if (TextUtils.isEmpty(sNewPassword)) {
			m_txtNewPassword.setError("New password is required.");
			m_txtNewPassword.requestFocus();
		} else if (!sNewPassword.equals(m_txtConfirmPassword.getText().toString())) {
			m_txtConfirmPassword.setError("The new passwords do not match.");
			m_txtConfirmPassword.requestFocus();
		} else {
			m_btnOK.setEnabled(false);
			m_oChangePasswordTask = new ChangePasswordTask(m_txtPassword.getText().toString(), sNewPassword);
			m_oChangePasswordTask.execute((Void) null);
		}
	}

	/**
	 * Sends the password change to the server off the UI thread.
	 */
	public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		private String m_sPassword;
		private String m_sNewPassword;

		ChangePasswordTask(String sPassword, String sNewPassword) {
			m_sPassword = sPassword;
			m_sNewPassword = sNewPassword;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any non-zero code from doChangePassword counts as failure, including the 1 it sets
			// when an exception is caught.
			return doChangePassword() == 0;
		}

		private int doChangePassword() {
			int iRet;

			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				FPSChangePasswordObj oChangePasswordObj = new FPSChangePasswordObj();
				oChangePasswordObj.setUsername(m_sUsername);
				oChangePasswordObj.setPassword(m_sPassword);
				oChangePasswordObj.setNewPassword(m_sNewPassword);
				iRet = oFPS.ChangePassword(oChangePasswordObj);
				if (iRet != 0) {
					// The server's error text is kept only on failure, for the alert in
					// onPostExecute.
					m_sLastError = oFPS.LastError();
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doChangePassword): " + e.getMessage();
				iRet = 1;
			}
			return iRet;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task lets a later OK try again, for example after the alert for a
			// rejected current password.
			m_oChangePasswordTask = null;
			m_btnOK.setEnabled(true);

			if (success) {
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				// The alert shows either the server's message or the exception text set in
				// doChangePassword.
				Alert.showInfo(PasswordChangeActivity.this, getResources().getString(R.string.app_name), m_sLastError);
			}
		}

		@Override
		protected void onCancelled() {
			m_oChangePasswordTask = null;
			m_btnOK.setEnabled(true);
		}
	}
}
