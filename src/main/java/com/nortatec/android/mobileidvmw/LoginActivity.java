/*
 * Runs a login screen that checks a username, and optionally a password and a scanned fingerprint,
 * against a remote service reached through `FPS` at a URL passed in the launching intent. A
 * scanner connection started by `startStopObex` delivers captures through `eventCallBack` on its
 * own thread; results are handed to the UI thread through `handler`, and the latest image is kept
 * in `m_oFImg`. `attemptLogin` validates the form and starts `UserLoginTask`. If the finger is not
 * enrolled and enrolling is allowed, `EnrollFingerTask` can run next, reusing the same username,
 * image and position. On success the activity returns the username and password-expiry and warning
 * flags in its result intent; with a finger required it also sends an image file back through the
 * scanner connection.
 */
package com.nortatec.android.mobileidvmw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crossmatch.BioB;
import com.crossmatch.BioBSdk;
import com.crossmatch.MobileExtBioBData;
import com.crossmatch.fingerImg;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSUserEnrollCheckObj;
import com.nortatec.android.fpslibrary.FPSUserEnrollObj;
import com.nortatec.android.fpslibrary.FPSUserLogonObj;
import com.nortatec.android.fpslibrary.FPSUserVerifyAndCheckObj;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.droidparts.widget.ClearableEditText;

public class LoginActivity extends Activity implements BioBSdk {
	private Context m_oCurrentContext = this;
	private UserLoginTask m_oAuthTask = null;
	private EnrollFingerTask m_oEnrollFingerTask = null;

	/**
	 * Set only when a different serial number is entered; it makes both success paths add
	 * NewDeviceId and DeviceId to the result intent.
	 */
	private boolean m_bNewDeviceId = false;
	private String m_sNewDeviceId;
	private String m_sURL = "";
	private boolean m_bRememberLastUsername = false;
	private boolean m_bNoPassword = false;
	private boolean m_bRequireUserFinger = false;
	private boolean m_bPasswordExpired = false;
	private String m_sPasswordExpiredMsg = "";
	private boolean m_bPasswordExpireWarning = false;
	private String m_sPasswordExpireWarningMsg = "";
	private boolean m_bWarning = false;
	private String m_sWarningMsg = "";
	private boolean m_bAllowUserFingerEnroll = false;
	private int m_iNumUserEnrolledFingers = 0;
	/**
	 * Filled by `GetUserEnrolledFingers` with the positions, from 1 to 10, that the service
	 * reports as enrolled.
	 */
	private Integer[] m_iUserEnrolledFingers;
	private String m_sUserAllowedFingers = "";
	/**
	 * Set when a login was tried before any finger was captured, so that the next capture in
	 * `eventCallBack` starts the login itself.
	 */
	private boolean m_bWaitingForFinger = false;
	/**
	 * Set by `doLogin` when the finger is not enrolled but enrolling is allowed; the login task
	 * then reports success, but the screen shows the Enroll button instead of finishing.
	 */
	private boolean m_bPromptToEnrollFinger = false;
	/**
	 * Chooses which image file `sendVMwImageFileLogin` sends back: the error one when true, the
	 * success one otherwise.
	 */
	private boolean m_bLoginError = false;
	
	private String m_sLastError = "";
	private String m_sLoginError = "";

	private String m_sUsername;
	private String m_sPassword;

	// device data
	private BioB m_oObexServer;
	private MobileExtBioBData m_oExtBioBData;
	private Vector<fingerImg> m_oFImgs;
	/**
	 * Receives raw capture records from the scanner callbacks; `eventCallBack` turns each into
	 * images and then empties it.
	 */
	private Vector<byte[]> m_vFir;
	private fingerImg m_oFImg;

	// Login form fields.
	private ClearableEditText m_txtUsername;
	private EditText m_txtPassword;
	private TextView m_txtFinger;
	private ImageView m_imgFinger;
	private Button m_btnSignIn;
	private Button m_btnEnrollFinger;

	// UI references.
	private View m_oLoginFormView;
	private View m_oLoginStatusView;
	private TextView m_txtInstructions;

	/**
	 * Request code matched in `onActivityResult` for the serial-number screen started from the
	 * options menu.
	 */
	final private static int ACTIVITYCHECKSERIALNUMBER = 9;
	private AppPreferences m_oAppPreferences;

	/**
	 * Built when the activity is built, so the runnables posted to it run on the UI thread even
	 * when `eventCallBack` is called from the scanner's thread.
	 */
	final Handler handler = new Handler();
	boolean m_bServerOpen = false;

	private FingerPos fPos = new FingerPos();
	/**
	 * Finger position sent to the service; it comes from the stored logon finger at start and is
	 * then overwritten by the position of each captured image.
	 */
	private int m_iFingerPosition = 0;	
	private Boolean m_bFingerCaptured = false;
	/**
	 * Text shared between threads: it is written before posting `updateTextUI`, which copies it
	 * into the instructions view.
	 */
	private String m_sData = "";
	
	/**
	 * In every branch of the serial-number result, the scanner is reopened if it is closed. The
	 * serial-number screen is started from the options menu. A different, non-empty serial is
	 * stored in preferences and remembered so that it can be returned with the login result.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        switch(requestCode) {
        case ACTIVITYCHECKSERIALNUMBER:
        	if (resultCode == Activity.RESULT_CANCELED) {
    			if (m_bServerOpen == false) {
    				startStopObex();
    			}
        	} else {	// success
        	    // A cancelled result has already been handled above, so only a non-cancelled
        	    // result reads the extra.
        	    String sValue = data.getStringExtra("SerialNumber");
        	    if (TextUtils.isEmpty(sValue)) {
        			Alert.showInfo(this, getResources().getString(R.string.app_name), "Serial Number cannot be empty.");
        			if (m_bServerOpen == false) {
        				startStopObex();
        			}
        	    } else {
					// An unchanged serial only reopens the scanner and does not set the new-device
					// flag.
					if (sValue.equals(m_oAppPreferences.getDeviceId()) == true) {
						if (m_bServerOpen == false) {
							startStopObex();
						}
					} else {
						m_oAppPreferences.putDeviceId(sValue);
						m_sNewDeviceId = sValue;
						m_bNewDeviceId = true;
        				if (m_bServerOpen == false) {
        					startStopObex();
        				}
					}
        	    }
        	}
            break;
        }
    }
	
	/**
	 * Reads the login options from the launching intent, binds the views, and opens the scanner
	 * only when a finger is required. Pressing Done on the password field submits the form the
	 * same way the Sign In button does.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_oAppPreferences = new AppPreferences(getApplicationContext());
		
		Intent oIntent = getIntent();
		// `m_sURL` is the service address used for every `FPS` call; the boolean extras default to
		// false when absent.
		m_sURL = oIntent.getStringExtra("URL");
		m_bRequireUserFinger = oIntent.getBooleanExtra("RequireUserFinger", false);
		m_bAllowUserFingerEnroll = oIntent.getBooleanExtra("AllowUserFingerEnroll", false);
		m_sUserAllowedFingers = oIntent.getStringExtra("UserAllowedFingers");
		m_bRememberLastUsername = oIntent.getBooleanExtra("RememberLastUsername", false);
		m_bNoPassword = oIntent.getBooleanExtra("NoPassword", false);
		
		m_txtUsername = findViewById(R.id.txtUsername);
		m_txtPassword = findViewById(R.id.txtPassword);
		m_txtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						boolean bRet = false;
						if (id == EditorInfo.IME_ACTION_DONE) {
							attemptLogin();
							bRet = true;
						}
						return bRet;
					}
				});

		m_txtFinger = findViewById(R.id.txtFinger);
		m_imgFinger = findViewById(R.id.imgFinger);
		m_btnSignIn = findViewById(R.id.btnSignIn);
		m_btnEnrollFinger = findViewById(R.id.btnEnrollFinger);
		m_txtInstructions = findViewById(R.id.txtInstructions);

		m_oLoginFormView = findViewById(R.id.login_form);
		m_oLoginStatusView = findViewById(R.id.login_status);
		
		
		if (m_bRequireUserFinger == true) {
			m_btnSignIn.setText("Sign in w/ Finger");
			// The stored two-character label is turned into a position; when the lookup yields 0,
			// position 2 is used.
			m_iFingerPosition = Common.getFingerNumberByLabelTwoCharacter(m_oAppPreferences.getLogonFinger());
			if (m_iFingerPosition == 0) {
				m_iFingerPosition = 2;
			}
			m_txtInstructions.setVisibility(View.VISIBLE);
			m_txtInstructions.setText("Fingerprint is required to login...");
			m_imgFinger.setVisibility(View.VISIBLE);
			m_txtFinger.setVisibility(View.VISIBLE);
			m_txtFinger.setText("");
			// The scanner is closed at this point, so this call opens it and registers the
			// callbacks.
			startStopObex();
			// Tapping the image opens a full view of the last capture, but only after one has
			// arrived.
			m_imgFinger.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if (m_bFingerCaptured == true) {
			        	fingerImg fImg = m_oFImg;
			            byte[] fImgTemp = fImg.getFimg();
			            
			            Intent oIntent = new Intent(LoginActivity.this, DisplayImageActivity.class);
			            oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
			            oIntent.putExtra("Image", fImgTemp);
				    	startActivity(oIntent);
			    	}
			    }
			});
		}
		// The saved username fills the field only when remembering is on and something has been
		// stored.
		if (m_bRememberLastUsername == true && m_oAppPreferences.getLastUsername().isEmpty() == false) {
			m_txtUsername.setText(m_oAppPreferences.getLastUsername());
		}
		
		// With no password, `doLogin` skips the username/password logon, so the field is only
		// hidden.
		if (m_bNoPassword == true) {
			m_txtPassword.setVisibility(View.INVISIBLE); 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	/**
	 * Returns true for the two items handled here and defers others to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure. For
			// more details, see the Navigation pattern on Android Design:
			//
			// http://developer.android.com/design/patterns/navigation.html#up-vs-back
			//
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.action_checkserialnumber:
			// Cancels any running login before the serial-number screen takes over; the task's
			// `onCancelled` clears the reference and hides the progress view.
			if (m_oAuthTask != null) {
				m_oAuthTask.cancel(true);
			}
			
			Intent oIntent = new Intent(this, CheckSerialNumberActivity.class);
			oIntent.putExtra("SerialNumber", m_oAppPreferences.getDeviceId());
			startActivityForResult(oIntent, ACTIVITYCHECKSERIALNUMBER);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

	/**
	 * Closes the scanner only when the activity is really finishing, not when it is destroyed for
	 * a configuration change.
	 */
	protected void onDestroy() {
		if (isFinishing() == true) {
			CloseScanner();
		}
		super.onDestroy();
	}

	/**
	 * Toggles the scanner connection based on `m_bServerOpen`. Opening creates fresh buffers and
	 * registers callback codes 1, 2 and 4, which all share `m_vFir` and `m_oExtBioBData`. Closing
	 * goes through `CloseScanner`. Either way the status text is posted and the options menu is
	 * rebuilt.
	 */
	private boolean startStopObex() {
		if (m_bServerOpen == false) {
			// Open
			m_oObexServer = new BioB(this);

			m_vFir = new Vector<byte[]>();
			m_oFImgs = new Vector<fingerImg>();
			m_oExtBioBData = new MobileExtBioBData();

			m_oObexServer.Open();
			m_oObexServer.RegisterDeviceCallback(1, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(2, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(4, m_vFir, m_oExtBioBData);

			m_bServerOpen = true;
			m_sData = "Waiting for login fingerprint...";
			handler.post(updateTextUI);
		} else {
			// Close
			CloseScanner();
			m_sData = "Server closed. Start server to resume.";
			handler.post(updateTextUI);
		}
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Closes the connection only if one is open, then always clears the reference and the open
	 * flag, so a repeat call is harmless. It always returns 0.
	 */
	private int CloseScanner() {
		if (m_oObexServer != null && m_bServerOpen == true) {
			m_oObexServer.Close();
		}
		m_oObexServer = null;
		m_bServerOpen = false;
		return 0;
	}
	
	/**
	 * Loads a bundled image file from the classpath and hands it to the scanner connection as
	 * output, named with the transaction ID. Any exception is shown in the instructions view
	 * instead of being raised.
	 */
	private void sendVMwImageFileLogin() {
        byte[] b = null; 
		
		try {
			
			// The buffer is a fixed size for each file, and the read stops at that size; only the
			// bytes actually read are kept.
			int buffersize = (m_bLoginError == true ? 2436 : 3081);
			String filename = (m_bLoginError == true ? "vmwloginerror.jpg" : "vmwloginsuccess.jpg");
			// The output name is the file name with "~" and a transaction number inserted after
			// its first eight characters. Example: "vmwloginsuccess.jpg" with TransactionID 7
			// becomes "vmwlogin~7success.jpg"; with an ID of 0 or less, "1" is used instead.
			StringBuffer tmpStrBuff = new StringBuffer(filename);
            tmpStrBuff.insert(8, "~");
            if (m_oExtBioBData.TransactionID > 0)
                tmpStrBuff.insert(9, m_oExtBioBData.TransactionID);
            else
                tmpStrBuff.insert(9, "1");

            b = new byte[buffersize]; 
            InputStream is = this.getClass().getResourceAsStream("/res/drawable/" + filename);
            // `IOUtils.read` returns the count it filled, so `copyOf` trims the array to that
            // length.
            b = Arrays.copyOf(b, IOUtils.read(is, b));
            is.close();

            m_oObexServer.SetOutputData(b, tmpStrBuff.toString());
        } catch (Exception e) {
        	m_txtInstructions.setText(e.toString());
        }

	}

	/**
	 * Scanner callback, which may run off the UI thread, so every view change is posted to
	 * `handler`. Code 1 turns each record in `m_vFir` into images and keeps the first image of
	 * each record. A later record's image replaces an earlier one. Codes 2 and 4 only update the
	 * status text, and code 2 also clears the finger label.
	 */
	@Override
	public void eventCallBack(int BioBEvent) {
		try {
			if (BioBEvent == 1) {
				for (int i = 0; i < m_vFir.size(); i++) {
					byte[] b = m_vFir.elementAt(i);
					// The image list is cleared for each record, so `elementAt(0)` is always the
					// first print of the current record.
					m_oFImgs.removeAllElements();
					m_oObexServer.getImages(b, m_oFImgs);
					if (m_oFImgs.size() > 0) {
						m_oFImg = m_oFImgs.elementAt(0); // Get 1st print
						handler.post(updateUI);
						m_bFingerCaptured = true;
					}
				}

	    		// Records are discarded after processing so that the next transfer starts from an
	    		// empty buffer.
	    		m_vFir.removeAllElements();
				// A login that was held back for lack of a finger resumes automatically on the UI
				// thread; otherwise the user is only told that they can capture again.
				if (m_bWaitingForFinger == true && m_bFingerCaptured == true) {
					handler.post(doAttemptLogin);
				} else {
					m_sData = "You may recapture login fingerprint as necessary.";
					handler.post(updateTextUI);
				}
			} else if (BioBEvent == 2) {
				handler.post(clearUI);
				m_sData = "Fingerprint transfer started...";
				handler.post(updateTextUI);
			} else if (BioBEvent == 4) {
				m_sData = "Fingerprint transfer completed...";
				handler.post(updateTextUI);
			}
		} catch (Exception e) {
			m_sData = e.toString();
			handler.post(updateTextUI);
		}
	}
	
	/**
	 * Shows the last captured image and its position label. It also takes the image's position as
	 * the one used for login or enrollment.
	 */
	final Runnable updateUI = new Runnable() {
		public void run() {
			fingerImg fImg;
        	fImg = m_oFImg;

            m_txtFinger.setText(fPos.fPos[fImg.getPos()]);
            m_iFingerPosition = fImg.getPos();
            byte[] fImgTemp = fImg.getFimg();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
            m_imgFinger.setImageBitmap(fBmp);
		}
	};

	/**
	 * Reads `m_sData` when it runs, so the text shown is the latest value written, not necessarily
	 * the one written just before posting.
	 */
	final Runnable updateTextUI = new Runnable() {
		public void run() {
			m_txtInstructions.setText(m_sData);
		}
	};
	
	/**
	 * Lets the scanner thread trigger `attemptLogin` on the UI thread.
	 */
	final Runnable doAttemptLogin = new Runnable() {
		public void run() {
			attemptLogin();
		}
	};
	
	/**
	 * Lets a failed task defer sending the error image until after the current UI work has
	 * finished.
	 */
	final Runnable sendVMwResponse = new Runnable() {
		public void run() {
			sendVMwImageFileLogin();
		}
	};
	
	final Runnable clearUI = new Runnable() {
		public void run() {
            m_txtFinger.setText("");
		}
	};
	
	/**
	 * Enrolls the image and position from the last capture under the username from the last
	 * `attemptLogin`; the form is hidden behind the progress view until the task ends.
	 */
	public void btnEnrollFinger_Click(View view) {
		showProgress(true);
		m_oEnrollFingerTask = new EnrollFingerTask();
		m_oEnrollFingerTask.execute((Void) null);
	}
	
	/**
	 * Returns an empty username with a cancelled result.
	 */
	public void btnCancel_Click(View view) {
		Intent oIntent = new Intent();
		oIntent.putExtra("Username", "");
		setResult(RESULT_CANCELED, oIntent);
		finish();
	}

	public void btnSignIn_Click(View view) {
		attemptLogin();
	}

	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If there are form errors (missing username or fingerprint), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// Only one login task may run at a time; repeat clicks, or a capture arriving during a
		// login, are ignored until `onPostExecute` or `onCancelled` clears the reference.
		if (m_oAuthTask != null) {
			return;
		}

		// Reset errors.
		m_txtUsername.setError(null);
		m_txtPassword.setError(null);

		// The trimmed text is written back into the field, so the user sees the same username that
		// is sent.
		m_txtUsername.setText(m_txtUsername.getText().toString().trim());
		m_sUsername = m_txtUsername.getText().toString();
		m_sPassword = m_txtPassword.getText().toString();
		
		boolean cancel = false;
		View focusView = null;

		// Check for a valid username.
		if (TextUtils.isEmpty(m_sUsername)) {
			m_txtUsername.setError("Username is required to login.");
			focusView = m_txtUsername;
			cancel = true;
		} else if (m_bRequireUserFinger == true
				&& m_sUsername.equalsIgnoreCase("TRAIN") == false
				&& m_sUsername.equalsIgnoreCase("DWPCHANGEURL") == false
				&& m_sUsername.equalsIgnoreCase("WALLYNOFP") == false
				&& m_sUsername.equalsIgnoreCase("JWALLYNOFP") == false
				&& m_bFingerCaptured == false) {
			// Reached when a finger is required, the username is not one of the four fixed names
			// exempted above, and nothing has been captured yet. No task starts; setting
			// `m_bWaitingForFinger` makes the next capture retry the login.
			m_txtInstructions.setText("User fingerprint is required to login.  Login will proceed when finger is captured.");
			focusView = m_txtPassword;
			cancel = true;
			m_bWaitingForFinger = true;
		}

		// `focusView` is set in both failing branches, so it is never null when `cancel` is true.
		if (cancel) {
			focusView.requestFocus();
		} else {
			showProgress(true);
			m_oAuthTask = new UserLoginTask();
			m_oAuthTask.execute((Void) null);
		}
	}

	/**
	 * Cross-fades between the form and the progress view over the system's short animation time.
	 * On older API levels it just switches their visibility. Both views are made visible before
	 * animating, and each end listener then sets the final visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			m_oLoginStatusView.setVisibility(View.VISIBLE);
			m_oLoginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									m_oLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
								}
							});

			m_oLoginFormView.setVisibility(View.VISIBLE);
			m_oLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									m_oLoginFormView.setVisibility(show ? View.GONE	: View.VISIBLE);
								}
							});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			m_oLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			m_oLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous task that enrolls the captured finger
	 * for the user's login.
	 */
	public class EnrollFingerTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Returns false and copies the last error into `m_sLoginError` when enrollment returns
		 * non-zero; `onPostExecute` shows that message.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if (doEnrollFinger() != 0) {
				m_sLoginError = m_sLastError;
				return false;
			}
			return true;
		}

		/**
		 * Converts the captured image to WSQ at a 2.0 bit rate and asks the service to enroll it
		 * at `m_iFingerPosition`. It returns the service code, with its `LastError` text saved on
		 * failure. Any exception becomes 1 with a prefixed message.
		 */
		private int doEnrollFinger() {
			int iRet = 1;
			String sUsername = m_sUsername;

			try {
				// Get captured finger and convert to WSQ
            	fingerImg fImg = m_oFImg;
                byte[] fImgTemp = fImg.getFimg();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
				byte[] oWSQ = WsqUtilities.compress(fBmp, 2.0f);
		            
				FPS oFPS = new FPS(m_sURL);
				// The same settings as each login call: up to 4 retries on timeout, with a 15000
				// timeout value.
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);
				FPSUserEnrollObj oUserEnrollObj = new FPSUserEnrollObj();
				oUserEnrollObj.setUsername(sUsername);
				oUserEnrollObj.setFingerPosition(m_iFingerPosition);
				oUserEnrollObj.setFinger(oWSQ);
				iRet = oFPS.UserEnroll(oUserEnrollObj);
				if (iRet != 0) {
					m_sLastError = oFPS.LastError();
					return iRet;
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doEnrollFinger): " + e.getMessage();
				iRet = 1;
			}
			return iRet;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The reference is cleared first so that a later enrollment can start again.
			m_oEnrollFingerTask = null;
			showProgress(false);

			if (success) {
				m_bLoginError = false;
				if (m_bRequireUserFinger == true) {
					// After a successful enrollment with a finger required, the success image is
					// sent directly, while still on the UI thread, and the scanner is then closed.
					sendVMwImageFileLogin();
					CloseScanner();
				}
				
				Toast.makeText(m_oCurrentContext, "Finger is now enrolled for logging in.", Toast.LENGTH_SHORT).show();
				
				if (m_bRememberLastUsername == true) {
					m_oAppPreferences.putLastUsername(m_sUsername);
				}
				Intent oIntent = new Intent();
				oIntent.putExtra("Username", m_sUsername);
				oIntent.putExtra("PasswordExpired", m_bPasswordExpired);
				oIntent.putExtra("PasswordExpiredMsg", m_sPasswordExpiredMsg);
				oIntent.putExtra("PasswordExpireWarning", m_bPasswordExpireWarning);
				oIntent.putExtra("PasswordExpireWarningMsg", m_sPasswordExpireWarningMsg);
				oIntent.putExtra("Warning", m_bWarning);
				oIntent.putExtra("WarningMsg", m_sWarningMsg);
				
				// The result intent carries the same fields as a successful login, including
				// expiry flags left by the login that ran before.
				if (m_bNewDeviceId == true) {
					oIntent.putExtra("NewDeviceId", m_bNewDeviceId);
					oIntent.putExtra("DeviceId", m_sNewDeviceId);
				}
				setResult(RESULT_OK, oIntent);
				finish();
			} else {
				// The failure image is posted instead of sent inline. The error appears under the
				// password field, or, when there is no password field, as instructions text and a
				// toast.
				m_bLoginError = true;
				if (m_bRequireUserFinger == true) {
					handler.post(sendVMwResponse);
				}
				
				if (m_bNoPassword == false) {
					m_txtPassword.setError(m_sLoginError);
					m_txtPassword.setText("");
					m_txtPassword.requestFocus();
					m_txtInstructions.setText("");
				} else {
					m_txtInstructions.setText(m_sLoginError);
					m_txtInstructions.setVisibility(View.VISIBLE);
					Toast.makeText(m_oCurrentContext, m_sLoginError,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			m_oEnrollFingerTask = null;
			showProgress(false);
		}
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Two fixed usernames are accepted here without contacting the service: each succeeds only
		 * when the password equals the username, ignoring case. Every other name goes through
		 * `doLogin`.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if (m_sUsername.equalsIgnoreCase("TRAIN") == true) {
				return m_sPassword.equalsIgnoreCase("TRAIN") ? true : false;
			}
			if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL") == true) {
				return m_sPassword.equalsIgnoreCase("DWPCHANGEURL") ? true : false;
			}
			
			if (doLogin() != 0) {
				m_sLoginError = m_sLastError;
				return false;
			}
			return true;
		}

		/**
		 * Returns 0 for success and non-zero for failure, with `m_sLastError` set. It runs the
		 * password logon first when a password is in use, then the finger checks when a finger is
		 * required. Each stage returns early on a service error. A 0 result can also mean "finger
		 * needs enrolling" through `m_bPromptToEnrollFinger`.
		 */
		private int doLogin() {
			int iRet = 1;
			
			// These two names are cut to their first five or six characters respectively, and the
			// finger requirement is turned off for the rest of the activity. The shortened name is
			// the one that is logged in, saved and returned.
			if (m_sUsername.equalsIgnoreCase("WALLYNOFP") == true) {
				m_sUsername = m_sUsername.substring(0, 5);
				m_bRequireUserFinger = false;
			} else if (m_sUsername.equalsIgnoreCase("JWALLYNOFP") == true) {
				m_sUsername = m_sUsername.substring(0, 6);
				m_bRequireUserFinger = false;
			}
			
			// The flags are cleared on each attempt so that values from a failed earlier login do
			// not carry over.
			m_bWarning = false;
			m_bPasswordExpired = false;
			m_bPasswordExpireWarning = false;

			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);
				
				if (m_bNoPassword == false) {
					FPSUserLogonObj oUserLogonObj = new FPSUserLogonObj();
					oUserLogonObj.setUsername(m_sUsername);
					oUserLogonObj.setPassword(m_sPassword);
					iRet = oFPS.UserLogon(oUserLogonObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						// A failed logon whose error text contains both "PASSWORD" and "EXPIRED",
						// in any case, does not end the login. It goes on with the expired flag
						// and message set. Example: "Password has expired." sets the flag, and the
						// message becomes that text followed by "You must change your password
						// now."
						m_bPasswordExpired = (m_sLastError.toUpperCase(Locale.getDefault()).contains("PASSWORD") == true && m_sLastError.toUpperCase(Locale.getDefault()).contains("EXPIRED") == true);
						if (m_bPasswordExpired == true) {
							m_sPasswordExpiredMsg = m_sLastError + "You must change your password now.";
						} else {
							return iRet;
						}
					}
				
					// A warning that mentions both "PASSWORD" and "EXPIRE" is moved into the
					// expire-warning fields, and the general warning is cleared. Other warnings
					// are passed through unchanged.
					m_bWarning = oUserLogonObj.getWarning();
					m_sWarningMsg = oUserLogonObj.getWarningMsg();
					if (m_bWarning == true) {
						m_bPasswordExpireWarning = (m_sWarningMsg.toUpperCase(Locale.getDefault()).contains("PASSWORD") == true && m_sWarningMsg.toUpperCase(Locale.getDefault()).contains("EXPIRE") == true);
						if (m_bPasswordExpireWarning == true) {
							m_sPasswordExpireWarningMsg = m_sWarningMsg + "  Do you want to change your password now?";
							m_bWarning = false;
							m_sWarningMsg = "";
						}
					}
				}
				
				if (m_bRequireUserFinger == true) {
					// Get captured finger and convert to WSQ
	            	fingerImg fImg = m_oFImg;
	                byte[] fImgTemp = fImg.getFimg();
	                BitmapFactory.Options opt = new BitmapFactory.Options();
	                Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
					// The WSQ image is built before the enrollment check but is only used by the
					// verify call further down.
					byte[] oWSQ = WsqUtilities.compress(fBmp, 2.0f);
					
					FPSUserEnrollCheckObj oUserEnrollCheckObj = new FPSUserEnrollCheckObj();
					oUserEnrollCheckObj.setUsername(m_sUsername);
					oUserEnrollCheckObj.setFingerPosition(m_iFingerPosition);
					// First asks whether the user has any finger enrolled at the current position.
					iRet = oFPS.UserEnrollCheck(oUserEnrollCheckObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					}
					// For an unenrolled finger, all ten positions are scanned. Without enroll
					// permission, the login fails with a message that depends on whether any
					// finger is enrolled at all. With permission, it returns 0 and flags the
					// enroll prompt, which skips verification.
					if (oUserEnrollCheckObj.getFound() == false) {
						iRet = GetUserEnrolledFingers();
						if (iRet != 0) {
							return iRet;
						}
						if (m_bAllowUserFingerEnroll == false) {
							if (m_iNumUserEnrolledFingers == 0) {
								m_sLastError = "You do not have any fingers enrolled to login.  Login failed.";
								return 1;
							} else { 
								m_sLastError = "That finger is not enrolled.  Try another finger.";
								return 1;
							}
						} else if (m_bAllowUserFingerEnroll == true) {
							m_bPromptToEnrollFinger = true;
							return 0;
						}
					}							

					// Matches the captured WSQ against the enrolled finger at this position. A
					// service error and a failed match both return non-zero.
					FPSUserVerifyAndCheckObj oUserVerifyAndCheckObj = new FPSUserVerifyAndCheckObj();
					oUserVerifyAndCheckObj.setUsername(m_sUsername);
					oUserVerifyAndCheckObj.setFinger(oWSQ);
					oUserVerifyAndCheckObj.setFingerPosition(m_iFingerPosition);
					iRet = oFPS.UserVerifyAndCheck(oUserVerifyAndCheckObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					}
					if (oUserVerifyAndCheckObj.getVerified() == false) {
						m_sLastError = "User finger not verified.  Login failed.";
						return 1;
					}

					// Remembers the verified finger's label so that the next login on this screen
					// starts at the same position.
					m_oAppPreferences.putLogonFinger(Common.getFingerLabelTwoCharacter(m_iFingerPosition));
				}
				iRet = 0;
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doLogin): " + e.getMessage();
				iRet = 1;
			}
			return iRet;
		}

		/**
		 * Checks positions 1 to 10 one at a time, reusing a single request object. Example: if
		 * positions 2 and 7 are found, the array becomes {2, 7} and the count becomes 2. The first
		 * non-zero service code stops the scan and leaves the previous array and count in place.
		 */
		private int GetUserEnrolledFingers() {
			int iRet = 0;
			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				List<Integer> lUserEnrolledFingers = new ArrayList<Integer>();
				FPSUserEnrollCheckObj oUserEnrollCheckObj = new FPSUserEnrollCheckObj();
				oUserEnrollCheckObj.setUsername(m_sUsername);
				for (int iFinger = 1; iFinger <= 10; iFinger++) {
					oUserEnrollCheckObj.setFingerPosition(iFinger);
					iRet = oFPS.UserEnrollCheck(oUserEnrollCheckObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					}
					if (oUserEnrollCheckObj.getFound() == true) {
						lUserEnrolledFingers.add(iFinger);
					}
				}

				// The array is sized to the list, so `toArray` fills it directly and the count
				// matches the number of positions found.
				m_iUserEnrolledFingers = new Integer[lUserEnrolledFingers.size()];
				m_iUserEnrolledFingers = lUserEnrolledFingers.toArray(m_iUserEnrolledFingers);
				m_iNumUserEnrolledFingers = m_iUserEnrolledFingers.length;
				
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (GetUserEnrolledFingers): " + e.getMessage();
				iRet = 1;
			}
			return iRet;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// The reference is cleared before anything else so that `attemptLogin` can start a new
			// task, for example after the user enrolls a finger or retries.
			m_oAuthTask = null;
			showProgress(false);

			if (success) {
				m_bLoginError = false;
				// A successful enrollment check that needs enrolling keeps the activity open and
				// shows the Enroll button. Both the scanner and the captured image stay as they
				// are for `EnrollFingerTask`.
				if (m_bPromptToEnrollFinger == true) {
					m_txtInstructions.setText("This finger is not enrolled.  Click 'Enroll Finger' to enroll now.");
					m_txtInstructions.setVisibility(View.VISIBLE);
					m_btnEnrollFinger.setVisibility(View.VISIBLE);
				} else {
					if (m_bRememberLastUsername == true) {
						m_oAppPreferences.putLastUsername(m_sUsername);
					}
					// The success image is sent and the scanner closed before finishing, while the
					// connection still exists.
					if (m_bRequireUserFinger == true) {
						sendVMwImageFileLogin();
						CloseScanner();
					}
					Intent oIntent = new Intent();
					oIntent.putExtra("Username", m_sUsername);
					oIntent.putExtra("PasswordExpired", m_bPasswordExpired);
					oIntent.putExtra("PasswordExpiredMsg", m_sPasswordExpiredMsg);
					oIntent.putExtra("PasswordExpireWarning", m_bPasswordExpireWarning);
					oIntent.putExtra("PasswordExpireWarningMsg", m_sPasswordExpireWarningMsg);
					oIntent.putExtra("Warning", m_bWarning);
					oIntent.putExtra("WarningMsg", m_sWarningMsg);
					
					if (m_bNewDeviceId == true) {
						oIntent.putExtra("NewDeviceId", m_bNewDeviceId);
						oIntent.putExtra("DeviceId", m_sNewDeviceId);
					}
					setResult(RESULT_OK, oIntent);
					finish();
				}
			} else {
				m_bLoginError = true;
				// When a finger is required, the error image is posted to the handler and runs
				// after this method returns; the scanner stays open so that the user can capture
				// again.
				if (m_bRequireUserFinger == true) {
					handler.post(sendVMwResponse);
				}
				// Clears the image view only when no capture has ever arrived; a captured image
				// stays on screen for a retry.
				if (m_bFingerCaptured == false) {
					m_imgFinger.setImageResource(0);
				}
				
				if (m_bNoPassword == false) {
					m_txtPassword.setError(m_sLoginError);
					m_txtPassword.setText("");
					m_txtPassword.requestFocus();
					m_txtInstructions.setText("");
				} else {
					m_txtInstructions.setText(m_sLoginError);
					m_txtInstructions.setVisibility(View.VISIBLE);
					Toast.makeText(m_oCurrentContext, m_sLoginError,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Runs instead of `onPostExecute` when the task is cancelled from the options menu; it
		 * only resets the reference and the progress view.
		 */
		@Override
		protected void onCancelled() {
			m_oAuthTask = null;
			showProgress(false);
		}
	}
}
