/*
 * Runs the main screen of a fingerprint search client. It keeps a newest-first list of Transaction
 * records in a ListView (through TransactionAdapter) and in a local store (TransactionDataSrc);
 * each record holds two fingerprint images, as BMP and WSQ, plus the server's per-result-type
 * search state. Startup runs onCreate, then a serial-number check if no device id is stored, then
 * InitTask (Bluetooth, device registration, server settings files, result types, review statuses,
 * local db load), then login, and finally a half-second timer. New captures come either from a
 * chain of activities joined through startActivityForResult and onActivityResult, or from the BioB
 * scanner callback eventCallBack while autocapture is open. Both paths end in TransactionInsert.
 * The timer keeps starting one SearchTask at a time to submit, poll and send reviews, and applies
 * the m_bListChanged and m_bNewResponse flags that those tasks set.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crossmatch.BioB;
import com.crossmatch.BioBSdk;
import com.crossmatch.MobileExtBioBData;
import com.crossmatch.fingerImg;
import com.nortatec.android.btlibrary.BT;
import com.nortatec.android.btlibrary.MyObj;
import com.nortatec.android.fiolibrary.FIO;
import com.nortatec.android.fiolibrary.FIOFileExistsObj;
import com.nortatec.android.fiolibrary.FIOFileReadObj;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSActivateObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsExObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsObj;
import com.nortatec.android.fpslibrary.FPSReviewCommentSetObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusListObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusSetObj;
import com.nortatec.android.fpslibrary.FPSSearchObj;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultTypesObj;
import com.nortatec.android.fpslibrary.FPSSearchResultsMultiObj;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Implementing BioBSdk supplies eventCallBack, which the BioB server built in startStopObex with
 * this activity reports scanner events through.
 */
public class MainActivity extends ListActivity implements BioBSdk {

    /**
     * Holds the activity itself, so anonymous listeners and the inner tasks can pass a Context
     * where `this` would mean the inner object.
     */
    private Context m_oCurrentContext = this;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * differ from the others and from ACTIVITY_REQUEST_ENABLE_BLUETOOTH.
     */
    private static final int ACTIVITYLOGIN = 1;
    private static final int ACTIVITYPASSWORDCHANGE = 2;
    private static final int ACTIVITYASSOCIATION = 3;
    private static final int ACTIVITYASSOCIATIONPHOTO = 4;
    private static final int ACTIVITYASSOCIATIONPHOTOAPPROVE = 5;
    private static final int ACTIVITYCAPTUREFP = 6;
    private static final int ACTIVITYDISPLAYRECORD = 7;
    private static final int ACTIVITYCHECKURL = 8;
    private static final int ACTIVITYCHECKSERIALNUMBER = 9;
    private static final int ACTIVITYRETENTION = 10;
    private static final int ACTIVITYREVIEW = 11;

    private ListView m_lvTransactions;
    private LinearLayout m_oLayoutColHeaders;
    private TextView m_colName;
    private TextView m_colDate;
    private TextView m_txtStatusMessage;
    private ProgressBar m_oProgressBar;
    private Button m_btnCaptureOne;
    private Button m_btnCaptureMulti;

    /**
     * Internal files directory. All scratch images, per-transaction images and downloaded settings
     * files are written here.
     */
    private File m_oFilesDir;

    private AppPreferences m_oAppPreferences;

    /**
     * Stored in preferences as the device type and sent with device registration; doCaptureFPs
     * writes it again before each capture.
     */
    private String m_sDeviceType = "VMw";

    /**
     * Default server endpoint, replaced in onCreate by a non-empty stored URL.
     * doInitServerSettingsFile derives the file-service endpoint from it by swapping its
     * "fps/fps.asmx" tail for "fio/fio.asmx".
     */
    private String m_sURL = "https://mobileid.example/fps/fps.asmx";
    /**
     * Empty until login or skip-login fills it. SearchTask does nothing while it is empty, unless
     * skip-login is on.
     */
    private String m_sUsername = "";

    /**
     * Set true only when InitTask finishes successfully; the password-change and retention menu
     * items refuse to open while it is false.
     */
    private boolean m_bInited = false;
    /**
     * Set when the device id changes after startup. While it is set the timer starts no
     * SearchTask, and InitTask's completion redoes screen setup instead of opening login.
     */
    private boolean m_bReInitForRegistration = false;
    /**
     * When set before an InitTask is cancelled, InitTask.onCancelled skips its "Init Cancelled"
     * alert.
     */
    private boolean m_bCheckInit = false;
    /**
     * Written by SearchTask in the background and read in its onPostExecute, which shows
     * m_sLastError once and clears it.
     */
    private boolean m_bError = false;
    /**
     * Raised by inserts, updates and retention. The timer then refreshes the adapter on the UI
     * thread and lowers it.
     */
    private boolean m_bListChanged = false;
    /**
     * Raised when a poll changes a transaction's pending count. The next timer tick vibrates
     * and/or beeps according to preferences.
     */
    private boolean m_bNewResponse = false;
    /**
     * Set when a single capture closes an open autocapture, so that doStartAutoAfterOne reopens it
     * once the single-capture chain ends.
     */
    private boolean m_bStartAutoAfterOne = false;

    /**
     * Fixed scratch paths for the single-capture chain. After each capture the files are renamed
     * to key-prefixed names, which frees these paths for the next capture.
     */
    private String m_sAssociationFrontViewFileName = "";
    private String m_sFP1FileNameBMP = "";
    private String m_sFP1FileNameWSQ = "";
    private String m_sFP2FileNameBMP = "";
    private String m_sFP2FileNameWSQ = "";

    /**
     * Finger positions for the next single capture, defaulting to 2 and 7. The "Fingers" setting
     * and each capture result overwrite them.
     */
    private int m_iFinger1 = 2;
    private int m_iFinger2 = 7;

    /**
     * Comma-separated two-letter labels taken from the "Allowed Fingers" setting.
     */
    private String m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";

    /**
     * Login behaviour from the server settings. With skip-login, doLogin uses m_sSkipLoginUsername
     * directly; the other flags are handed to LoginActivity.
     */
    private boolean m_bSkipLogin = false;
    private String m_sSkipLoginUsername = "";
    private boolean m_bRememberLastUsername = false;
    private boolean m_bNoPassword = false;

    /**
     * User-finger options from the server settings, passed through unchanged to LoginActivity.
     */
    private boolean m_bRequireUserFinger = false;
    private boolean m_bAllowUserFingerEnroll = false;
    private String m_sUserAllowedFingers = "RI,LI";

    /**
     * Picks which registration-results call doDeviceRegistration uses: the extended one, which
     * also sends the machine name, or the device-id-only one.
     */
    private boolean m_bRegisterMachineOnly = false;

    /**
     * When set, DoOneSubmission queues the search and then activates it, instead of making one
     * search call.
     */
    private boolean m_bSearchQueue = false;

    /**
     * With m_bNoCJISData set, DoOneResponse does not copy a "Name" value from hit data, and
     * DisplayRecordActivity receives the flag. The two column flags shape both doScreenSetup's
     * header row and the adapter's rows.
     */
    private boolean m_bNoCJISData = false;
    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;

    /**
     * Parallel arrays from the settings. Entry k of the prompts pairs with entry k of the values,
     * and doInit fails when both are set with unequal lengths. A hit's data item counts as a
     * possible hit when it matches any pair.
     */
    private boolean m_bPossibleHitPrompts = false;
    private boolean m_bPossibleHitValues = false;
    private String[] m_sPossibleHitPrompts;
    private String[] m_sPossibleHitValues;

    /**
     * Idle limit in minutes. At zero or below the timer never logs off; otherwise it finishes the
     * activity once that long has passed since m_dLastActivity.
     */
    private int m_iAutoLogoffMinutes = -1;

    /**
     * Count and labels of server result types, read during init. They size each transaction's
     * per-type arrays and the header columns.
     */
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes;

    /**
     * When m_bReviewStatus is on, the review values and descriptions come from the server;
     * otherwise readServerReviewStatusValues fills a fixed three-entry list. The arrays are
     * parallel and are passed to ReviewActivity.
     */
    private boolean m_bReviewStatus = false;
    private boolean m_bReviewStatusActiveMode = false;
    private int[] m_iReviewStatusVals;
    private String[] m_sReviewStatusDescriptions;
    private int m_iNumReviewStatusValues = 0;

    /**
     * Refreshed by user actions, activity results and scanner captures; auto-logoff measures idle
     * time from it.
     */
    private Date m_dLastActivity;

    /**
     * Adapter is created once init succeeds. The two task fields let callers cancel running tasks;
     * the timer starts a new SearchTask only while m_oSearchTask is null, so polls never overlap.
     */
    private TransactionAdapter m_oAdapter;
    private InitTask m_oInitTask = null;
    private SearchTask m_oSearchTask = null;

    /**
     * m_oTransactions is newest first because inserts go to index 0. List and context-menu
     * positions index straight into it. m_oTransactionNew carries a capture across the chain of
     * activities. m_oTransactionReview is the list entry under review, onto which ReviewActivity's
     * returned values are copied.
     */
    private TransactionDataSrc m_oDataSrc;
    private ArrayList<Transaction> m_oTransactions = new ArrayList<Transaction>();
    private Transaction m_oTransactionNew;
    private Transaction m_oTransactionReview;

    /**
     * Helpers that return 1 leave their reason here for the caller to display.
     */
    private String m_sLastError = "";

    /**
     * m_bEnableBluetooth tells InitTask.onPostExecute that init stopped to ask for Bluetooth. The
     * cancelled flag is set when the user declines to enable it.
     */
    private boolean m_bEnableBluetooth = false;
    private boolean m_bEnableBluetoothCancelled = false;

    private boolean m_bCaptureMultiOnLogin = false;
    private boolean m_bHideCaptureMulti = false;
    private boolean m_bHideCaptureOne = false;

    /**
     * Autocapture start time, reset on every toggle. The timer closes autocapture once
     * m_iCaptureMultiMinutes have passed; at zero or below there is no limit.
     */
    private Date m_dCaptureMultiStart;
    private int m_iCaptureMultiMinutes = 10;

    /**
     * Request code for the system prompt to enable Bluetooth, handled at the end of
     * onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_ENABLE_BLUETOOTH = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup only builds the UI and launches either the serial-number check or InitTask.
        // Login, list loading and the timer all follow from their results.
        super.onCreate(savedInstanceState);

        // Starts the idle clock, so auto-logoff counts from launch until the first user action.
        m_dLastActivity = Calendar.getInstance().getTime();

        // Verify this is a 'Root Task'
        if (!isTaskRoot()) {
            // An instance that is not the root of its task closes at once and sets up nothing.
            finish();

        } else if (m_bEnableBluetoothCancelled) {
            finish();

        } else {
            setContentView(R.layout.activity_main);

            // Both conditions hold on a fresh instance, so the one-time setup below runs.
            if (m_bInited == false && m_sUsername.isEmpty()) {
                // Makes sure the files directory exists before any path inside it is used.
                m_oFilesDir = getFilesDir();
                if (!m_oFilesDir.exists()) {
                    m_oFilesDir.mkdirs();
                }

                // Absolute scratch paths, reused by every single capture.
                m_sAssociationFrontViewFileName = new File(m_oFilesDir, "asscfront.jpg").getAbsolutePath();
                m_sFP1FileNameBMP = new File(m_oFilesDir, "fp1.bmp").getAbsolutePath();
                m_sFP2FileNameBMP = new File(m_oFilesDir, "fp2.bmp").getAbsolutePath();
                m_sFP1FileNameWSQ = new File(m_oFilesDir, "fp1.wsq").getAbsolutePath();
                m_sFP2FileNameWSQ = new File(m_oFilesDir, "fp2.wsq").getAbsolutePath();

                m_oAppPreferences = new AppPreferences(getApplicationContext());

                // Only a non-empty stored URL overrides the default.
                String sTempURL = m_oAppPreferences.getURL();
                if (!TextUtils.isEmpty(sTempURL)) {
                    if (!sTempURL.equals(m_sURL)) {
                        m_sURL = sTempURL;
                    }
                }

                //for passing in FPSDeviceRegistrationObj.setMachine
                m_oAppPreferences.putMachineType("Android");
                m_oAppPreferences.putMachine(BluetoothAdapter.getDefaultAdapter().getName());

                m_oAppPreferences.putDeviceType(m_sDeviceType);

                // ListActivity supplies the list view declared in the layout.
                m_lvTransactions = getListView();

                m_oLayoutColHeaders = findViewById(R.id.layoutColHeader);
                m_txtStatusMessage = findViewById(R.id.txtStatusMessage);
                m_oProgressBar = findViewById(R.id.pbProgress);

                m_btnCaptureOne = findViewById(R.id.btnCaptureOne);
                m_btnCaptureMulti = findViewById(R.id.btnCaptureMulti);

                // The status text and spinner stay on until InitTask's completion or cancellation
                // hides them.
                m_txtStatusMessage.setText("Initializing ...");
                showProgress(true);

                // Swiping a row deletes its transaction from the local store and the list, then
                // refreshes the adapter.
                SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                        m_lvTransactions, new SwipeDismissListViewTouchListener.DismissCallbacks()
                    {
                        @Override
                        public boolean canDismiss(int position) {
                            return true;
                        }

                        @Override
                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            // Positions arrive in descending order, so each removal leaves lower
                            // indexes valid. For rows 5 and 2, removing 5 first keeps row 2 at
                            // index 2; ascending order would shift it.
                            for (int position : reverseSortedPositions) {
                                m_oDataSrc.Delete(m_oTransactions.get(position));
                                m_oTransactions.remove(position);
                            }
                            m_oAdapter.updateData(m_oTransactions);
                            m_oAdapter.notifyDataSetChanged();
                        }
                    }
                );
                m_lvTransactions.setOnTouchListener(touchListener);
                m_lvTransactions.setOnScrollListener(touchListener.makeScrollListener());

                // A tap checks states in order: not yet sent; no hits with a whole-transaction
                // error; no hits with per-result-type errors; no hits and still waiting. Only the
                // remaining cases open the record.
                m_lvTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Transaction oTransaction = m_oTransactions.get(position);
                        if (oTransaction.getSent() == false) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Record is sending.");
                        } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.getError()) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                        } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.areAnyError()) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                        } else if (oTransaction.getResponseComplete() == false && oTransaction.getTotalHitCount() == 0) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Waiting for response.");
                        } else {
                            // Opening a record clears its new-hit mark and saves that change
                            // before showing it.
                            if (oTransaction.getNewHit()) {
                                oTransaction.setNewHit(false);
                                TransactionUpdate(oTransaction);
                            }
                            doDisplayRecord(m_oTransactions.get(position));
                        }
                    }
                });

                // Long-press on a row opens the per-transaction menu built in onCreateContextMenu.
                registerForContextMenu(m_lvTransactions);

                // With no stored device id, the serial-number activity runs first, and its result
                // starts InitTask. Otherwise init starts now.
                if (m_oAppPreferences.getDeviceId().isEmpty()) {
                    Intent oIntent = new Intent(this, CheckSerialNumberActivity.class);
                    oIntent.putExtra("SerialNumber", m_oAppPreferences.getDeviceId());
                    startActivityForResult(oIntent, ACTIVITYCHECKSERIALNUMBER);

                } else {
                    m_oInitTask = new InitTask();
                    m_oInitTask.execute((Void)null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation and finishes only on OK.
        new AlertDialog.Builder(this).setTitle("Exit MobileID?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("Cancel", null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running task so it does not act on a destroyed activity.
        if (m_oInitTask != null) {
            m_oInitTask.cancel(true);
        }

        if (m_oSearchTask != null) {
            m_oSearchTask.cancel(true);
        }

        // startStopObex and StartStopTimer both toggle, so they are called only while their
        // resource is open or running; called otherwise they would start it.
        if (m_bScannerOpen) {
            startStopObex();
        }

        if (m_bTimerRunning) {
            StartStopTimer();
        }

        // The local store is closed last, after the tasks that use it have been cancelled.
        if (m_oDataSrc != null) {
            m_oDataSrc.Close();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu position indexes m_oTransactions directly, which matches the rows because the
        // adapter shows this same list.
        AdapterView.AdapterContextMenuInfo oInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Transaction oTransaction = m_oTransactions.get(oInfo.position);

        getMenuInflater().inflate(R.menu.menu_maincontext, menu);
        // Change-password is hidden when the server settings turn off passwords.
        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);

        menu.findItem(R.id.action_review).setVisible(m_bReviewStatus);

        // The transaction's name becomes the menu title only when one was filled from hit data.
        if (!oTransaction.getName().isEmpty()) {
            menu.setHeaderTitle(oTransaction.getName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Transaction oTransaction;
        Intent oIntent;

        // Every action below works on the long-pressed row's transaction.
        AdapterView.AdapterContextMenuInfo oMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        oTransaction = m_oTransactions.get(oMenuInfo.position);

        switch (item.getItemId()) {
            case R.id.action_viewprints:
                oIntent = new Intent(this, ViewPrintsActivity.class);
                oIntent.putExtra("Transaction", oTransaction);
                startActivity(oIntent);
                return true;

            case R.id.action_timinginfo:
                long lDiff;
                long lSeconds;
                long lMinutes;
                long lHours;
                String sDiff;

                DateFormat oDF = new DateFormat();
                // new Date(0) marks a timestamp that was never set, so only steps that actually
                // happened are listed.
                String sMsg = "Captured: " + oDF.format("M/d HH:mm", oTransaction.getDTCaptured());

                if (!new Date(0).equals(oTransaction.getDTSendStart())) {
                    sMsg = sMsg + "\r\n" + "Send start: " + oDF.format("M/d HH:mm", oTransaction.getDTSendStart());
                }

                if (!new Date(0).equals(oTransaction.getDTSendComplete())) {
                    sMsg = sMsg + "\r\n" + "Send done: " + oDF.format("M/d HH:mm", oTransaction.getDTSendComplete());
                }

                // First response appears only once some result type is no longer pending. Its
                // delay is measured from send start, split into whole hours, minutes of the hour
                // and seconds of the minute.
                if (oTransaction.areAnyNotPending() && !new Date(0).equals(oTransaction.getDTResponse())) {
                    sMsg = sMsg + "\r\n" + "First Response: " + oDF.format("M/d HH:mm", oTransaction.getDTResponse());
                    lDiff = oTransaction.getDTResponse().getTime() - oTransaction.getDTSendStart().getTime();

                    // Worked example: 3,725,000 ms gives toSeconds 3725 % 60 = 5, toMinutes 62 %
                    // 60 = 2 and toHours 1, so the text is "1 hour 2 minute(s) end-to-end". 95,000
                    // ms gives "1 minute 35 second(s) end-to-end".
                    lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    lHours = TimeUnit.MILLISECONDS.toHours(lDiff);
                    if (lHours > 0) {
                        if (lHours == 1) {
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        }
                    } else if (lMinutes > 0) {
                        if (lMinutes == 1) {
                            sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        }
                    } else {
                        sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }

                    sMsg = sMsg + "\r\n" + "  * " + sDiff;
                 }

                // A last-response line is added only when there is more than one result type, the
                // response is complete and its completion time was stamped.
                if (oTransaction.getNumResultTypes() > 1 && oTransaction.getResponseComplete() && !new Date(0).equals(oTransaction.getDTResponseComplete())) {
                    sMsg = sMsg + "\r\n\r\n" + "Last Response: " + oDF.format("M/d HH:mm", oTransaction.getDTResponseComplete());
                    lDiff = oTransaction.getDTResponseComplete().getTime() - oTransaction.getDTSendStart().getTime();

                    lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    lHours = TimeUnit.MILLISECONDS.toHours(lDiff);
                    if (lHours > 0) {
                        if (lHours == 1) {
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        }
                    } else if (lMinutes > 0) {
                        if (lMinutes == 1) {
                            sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        }
                    } else {
                        sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }

                    sMsg = sMsg + "\r\n" + "  * " + sDiff;
                }

                Alert.showInfo(this, getResources().getString(R.string.app_name), sMsg);

                return true;

            case R.id.action_resubmit:
                // Clearing the sent flag makes the next PollForSubmissions submit the transaction
                // again. The result-type count is reset to the server's current count, and
                // TransactionUpdate saves the change and flags a list refresh.
                oTransaction.setSent(false);
                oTransaction.setError(false);
                oTransaction.setNumResultTypes(m_iNumResultTypes);
                oTransaction.setResponseComplete(false);
                TransactionUpdate(oTransaction);
                return true;

            case R.id.action_review:
                // Review is allowed only for sent transactions that have at least one hit; the
                // messages tell an incomplete response apart from a completed one with no hits.
                if (oTransaction.getSent() == false) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                    return true;
                }
                if (oTransaction.getTotalHitCount() == 0) {
                    if (oTransaction.getResponseComplete() == false) {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                    } else {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Review is only allowed for transactions that result in a HIT.");
                    }
                    return true;
                }
                if (oTransaction.getTotalHitCount() > 0) {
                    // Kept so that the ACTIVITYREVIEW result can copy the chosen status and
                    // comment back onto this list entry.
                    m_oTransactionReview = oTransaction;

                    oIntent = new Intent(this, ReviewActivity.class);
                    oIntent.putExtra("Transaction", oTransaction);
                    // ReviewActivity receives the review values and descriptions as parallel
                    // arrays, together with their count.
                    oIntent.putExtra("ReviewStatusVals", m_iReviewStatusVals);
                    oIntent.putExtra("ReviewStatusDescriptions", m_sReviewStatusDescriptions);
                    oIntent.putExtra("NumReviewStatusValues", m_iNumReviewStatusValues);
                    startActivityForResult(oIntent, ACTIVITYREVIEW);
                }
                return true;

            // Shows the whole-transaction error when there is one, otherwise any per-result-type
            // errors.
            case R.id.action_viewerrmsgs:
                if (oTransaction.getError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                } else if (oTransaction.areAnyError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                }
                return true;
        }

        // Items this switch does not handle fall through to the options handler, which is how a
        // context-menu change-password tap is served.
        return onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opening the options menu counts as activity for auto-logoff.
        m_dLastActivity = Calendar.getInstance().getTime();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The checkmarks are reread from preferences each time the menu is shown, so they match
        // the stored toggles.
        menu.findItem(R.id.action_responsebeep).setChecked(m_oAppPreferences.getResponseBeep());
        menu.findItem(R.id.action_responsevibrate).setChecked(m_oAppPreferences.getResponseVibrate());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent oIntent;

        switch (item.getItemId()) {
            case R.id.action_checkserialnumber:
                // A running init is cancelled with m_bCheckInit set, so its cancellation shows no
                // alert. The ACTIVITYCHECKSERIALNUMBER result decides whether init runs again.
                if (m_oInitTask != null) {
                    m_bCheckInit = true;
                    m_oInitTask.cancel(true);
                }
                oIntent = new Intent(this, CheckSerialNumberActivity.class);
                oIntent.putExtra("SerialNumber", m_oAppPreferences.getDeviceId());
                startActivityForResult(oIntent, ACTIVITYCHECKSERIALNUMBER);
                return true;

            case R.id.action_changepassword:
                // Password change needs a finished init, because the server URL and username must
                // be settled first.
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                    return true;
                }
                oIntent = new Intent(this, PasswordChangeActivity.class);
                oIntent.putExtra("URL", m_sURL);
                oIntent.putExtra("Username", m_sUsername);
                startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                return true;

            case R.id.action_checkurl:
                // Same cancel-then-open pattern as the serial-number check; the new URL is handled
                // in the ACTIVITYCHECKURL result.
                if (m_oInitTask != null) {
                    m_bCheckInit = true;
                    m_oInitTask.cancel(true);
                }
                oIntent = new Intent(this, CheckURLActivity.class);
                oIntent.putExtra("URL", m_sURL);
                startActivityForResult(oIntent, ACTIVITYCHECKURL);
                return true;

            case R.id.action_transactionretention:
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                    return true;
                }
                // The current retention choice is passed in; the result is stored and applied at
                // once.
                oIntent = new Intent(this, RetentionActivity.class);
                oIntent.putExtra("Retention", m_oAppPreferences.getRetention());
                startActivityForResult(oIntent, ACTIVITYRETENTION);
                return true;

            case R.id.action_responsebeep:
                // Flips the stored preference, then sets the checkmark from the stored value.
                m_oAppPreferences.putResponseBeep(!m_oAppPreferences.getResponseBeep());
                item.setChecked(m_oAppPreferences.getResponseBeep());
                return true;

            case R.id.action_responsevibrate:
                m_oAppPreferences.putResponseVibrate(!m_oAppPreferences.getResponseVibrate());
                item.setChecked(m_oAppPreferences.getResponseVibrate());
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tracks whether timerRunnable is scheduled; StartStopTimer flips it.
     */
    private boolean m_bTimerRunning = false;

    Handler timerHandler = new Handler();
    /**
     * One tick every 500 ms on the UI thread. It handles auto-logoff, starts a SearchTask when
     * none is running, closes timed-out autocapture, refreshes the list, signals new responses and
     * sends the pending scanner reply.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (m_iAutoLogoffMinutes > 0) {
                // The L suffix keeps the product in long arithmetic. With 15 minutes the threshold
                // is 900,000 ms since m_dLastActivity.
                if (Calendar.getInstance().getTime().getTime() - m_dLastActivity.getTime() >= m_iAutoLogoffMinutes * 60000L) {
                    finish();
                }
            }

            // No polling while re-initialising for a new device id, since init may replace the
            // local store and settings.
            if (m_bReInitForRegistration == false) {
                if (m_oSearchTask == null) {
                    m_oSearchTask = new SearchTask();
                    m_oSearchTask.execute((Void)null);
                }
            }

            if (m_bScannerOpen) {
                if (m_iCaptureMultiMinutes > 0) {
                    // Toggling through the click handler closes autocapture once its minutes are
                    // up, counted from m_dCaptureMultiStart.
                    if (Calendar.getInstance().getTime().getTime() - m_dCaptureMultiStart.getTime() >= m_iCaptureMultiMinutes * 60000L) {
                        btnCaptureMulti_Click(null);
                    }
                }
            }

            // Adapter updates happen here on the UI thread, because SearchTask only raises the
            // flag from the background.
            if (m_bListChanged) {
                m_oAdapter.updateData(m_oTransactions);
                m_oAdapter.notifyDataSetChanged();
                m_bListChanged = false;
            }

            if (m_bNewResponse) {
                m_bNewResponse = false;

                if (m_oAppPreferences.getResponseVibrate()) {
                    doVibrate(500);
                }

                if (m_oAppPreferences.getResponseBeep()) {
                    doNotificationSound();
                }
            }

            // eventCallBack sets this after storing a capture. A failed send leaves it set, so the
            // next tick tries again.
            if (m_bSendVMwResponse) {
                sendVMwImageFileCaptured();
            }

            // Reschedules itself; StartStopTimer's removeCallbacks is the only thing that stops
            // the loop.
            timerHandler.postDelayed(this, 500);

        }
    };

    /**
     * Toggles the tick loop. The first start is posted with no delay, and the result is always 0.
     */
    private int StartStopTimer() {
        if (m_bTimerRunning) {
            timerHandler.removeCallbacks(timerRunnable);
            m_bTimerRunning = false;
        } else {
            timerHandler.postDelayed(timerRunnable, 0);
            m_bTimerRunning = true;
        }

        return 0;
    }

    /**
     * Returns 0 on success, or 1 with m_sLastError set. The finally closes the stream even when
     * the write throws.
     */
    private int writeFile(byte[] data, String fileName) {
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                out.write(data);
            } finally {
                out.close();
            }

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (writeFile): " + oEx.getMessage();
            return 1;
        }

    }

    /******************************* VMw Scanner Code *****************************/

    private BioB m_oObexServer;
    /**
     * Received data packages from the BioB server. The same vector is registered for each event
     * code, and eventCallBack empties it after processing.
     */
    private Vector<byte[]> m_vFir;
    /**
     * Scratch vector that getImages fills with the images of one package; it is cleared before
     * each use.
     */
    private Vector<fingerImg> m_oFImgs;
    private fingerImg m_oFImg1;
    private fingerImg m_oFImg2;
    /**
     * Registered with the BioB callbacks; its TransactionID names the reply file in
     * sendVMwImageFileCaptured.
     */
    private MobileExtBioBData m_oExtBioBData;
    private boolean m_bScannerOpen = false;
    /**
     * m_bSendVMwResponse asks the timer to reply to the scanner. m_bSuppressClosedConnection hides
     * the "closed" toast when a single capture closes autocapture.
     */
    private boolean m_bSendVMwResponse = false;
    private boolean m_bSuppressClosedConnection = false;

    /**
     * Starts a single capture. If autocapture is open it is closed first, without the toast, and
     * marked to reopen when the single-capture chain ends.
     */
    public void btnCaptureOne_Click(View view) {
        m_dLastActivity = Calendar.getInstance().getTime();

        m_txtStatusMessage.setText("");

        if (m_bScannerOpen == true) {
            m_bSuppressClosedConnection = true;
            m_bStartAutoAfterOne = true;
            btnCaptureMulti_Click(view);
        }

        // Only the failure to start the first activity is reported here; later failures are
        // reported in onActivityResult.
        if (doCaptureAssociation() != 0) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Toggles autocapture and resets its start time, which the timer's time limit is measured
     * from.
     */
    public void btnCaptureMulti_Click(View view) {
        m_dLastActivity = Calendar.getInstance().getTime();

        m_txtStatusMessage.setText("");

        startStopObex();

        m_dCaptureMultiStart = Calendar.getInstance().getTime();
    }

    /**
     * Runs the Bluetooth library's init, verify and deinit steps, and returns false with its error
     * at the first failing step. When Bluetooth is off and the library supplies an enable intent,
     * the system prompt is launched; its result restarts init or opens autocapture.
     */
    private boolean isBluetoothEnabled() {
        BT oBT = new BT();
        MyObj oEnabled = new MyObj();
        MyObj oEnableBluetoothIntent = new MyObj();

        if (oBT.init() != 0) {
            m_sLastError = oBT.LastError();
            return false;
        }

        if (oBT.verifyBlueToothEnabled(oEnabled, oEnableBluetoothIntent) != 0) {
            m_sLastError = oBT.LastError();
            return false;
        }

        if (oBT.deinit() != 0) {
            m_sLastError = oBT.LastError();
            return false;
        }

        if (oEnabled.myboolean == false && oEnableBluetoothIntent.myintent != null) {
            startActivityForResult(oEnableBluetoothIntent.myintent, ACTIVITY_REQUEST_ENABLE_BLUETOOTH);
        }

        return oEnabled.myboolean;
    }

    /**
     * Opening builds a new BioB server with fresh vectors, opens it and registers for events 1, 2
     * and 4 (the codes eventCallBack handles). Closing shuts the server and drops it. Both
     * directions update the button text, clear the status text and toast the new state; closing
     * skips the toast once when suppressed.
     */
    private boolean startStopObex() {
        if (m_bScannerOpen == false) {
            m_oObexServer = new BioB(this);

            m_vFir = new Vector<byte[]>();
            m_oFImgs = new Vector<fingerImg>();
            m_oExtBioBData = new MobileExtBioBData();

            m_oObexServer.Open();

            m_oObexServer.RegisterDeviceCallback(1, m_vFir, m_oExtBioBData);
            m_oObexServer.RegisterDeviceCallback(2, m_vFir, m_oExtBioBData);
            m_oObexServer.RegisterDeviceCallback(4, m_vFir, m_oExtBioBData);

            m_bScannerOpen = true;
            m_btnCaptureMulti.setText("Stop Autocapture");

            m_sScannerMessage = "";
            m_oHandler.post(updateTextUI);

            if (m_iCaptureMultiMinutes > 0) {
                Toast.makeText(m_oCurrentContext, "VMw connection open for " + String.valueOf(m_iCaptureMultiMinutes) + " minute(s)", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(m_oCurrentContext, "VMw connection open", Toast.LENGTH_SHORT).show();
            }

        } else {
            if (m_oObexServer != null && m_bScannerOpen) {
                m_oObexServer.Close();
            }

            m_oObexServer = null;

            m_bScannerOpen = false;
            m_btnCaptureMulti.setText("Start Autocapture");

            m_sScannerMessage = "";
            m_oHandler.post(updateTextUI);

            if (m_bSuppressClosedConnection) {
                m_bSuppressClosedConnection = false;
            } else {
                Toast.makeText(m_oCurrentContext, "VMw connection closed", Toast.LENGTH_SHORT).show();
            }
        }

        // Asks the system to rebuild the options menu after the scanner state changes.
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Created with the activity, so posting updateTextUI through it changes the status TextView on
     * the activity's thread whatever thread eventCallBack runs on.
     */
    final Handler m_oHandler = new Handler();
    /**
     * Text for updateTextUI to show; it is written just before each post.
     */
    private String m_sScannerMessage = "";

    final Runnable updateTextUI = new Runnable() {
        public void run() {
            m_txtStatusMessage.setText(m_sScannerMessage);
        }
    };

    @Override
    public void eventCallBack(int BioBEvent) {
        // Event 1 turns each received package into a transaction. Events 2 and 4 only update the
        // status text.
        byte b[];
        String sNewFP1BMP;
        String sNewFP2BMP;
        String sNewFP1WSQ;
        String sNewFP2WSQ;
        File oFile;

        try {
            // 1: receive complete, 2: transfer started, 4: transfer completed
            if (BioBEvent == 1) {
                for (int i = 0; i < m_vFir.size(); i++) {
                    b = m_vFir.elementAt(i);

                    // Emptied first so a previous package's images do not count toward the
                    // two-image rule.
                    m_oFImgs.removeAllElements();
                    m_oObexServer.getImages(b, m_oFImgs);
                    // Exactly two images make a transaction. Any other count shows a message and
                    // stores nothing for that package.
                    if (m_oFImgs.size() == 2) {
                        m_oFImg1 = m_oFImgs.elementAt(0);
                        m_oFImg2 = m_oFImgs.elementAt(1);

                        m_oTransactionNew = new Transaction();
                        // A random UUID key makes the image file names unique to this transaction.
                        m_oTransactionNew.setKey(UUID.randomUUID().toString());
                        m_oTransactionNew.setDTCaptured(new Date());
                        m_oTransactionNew.setMoniker("");
                        m_oTransactionNew.setDescription("");
                        m_oTransactionNew.setSent(false);
                        m_oTransactionNew.setError(false);
                        m_oTransactionNew.setNumResultTypes(m_iNumResultTypes);
                        m_oTransactionNew.setResponseComplete(false);

                        sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                        sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                        sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                        sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                        // Any file already at the new paths is removed before writing.
                        oFile = new File(sNewFP1BMP);
                        if (oFile.exists()) {
                            oFile.delete();
                        }

                        oFile = new File(sNewFP1WSQ);
                        if (oFile.exists()) {
                            oFile.delete();
                        }
                        oFile = new File(sNewFP2BMP);
                        if (oFile.exists()) {
                            oFile.delete();
                        }

                        oFile = new File(sNewFP2WSQ);
                        if (oFile.exists()) {
                            oFile.delete();
                        }

                        // Each image is saved as received to the BMP path, then decoded to a
                        // Bitmap and compressed to WSQ with the setting 2f, as in the test-finger
                        // path.
                        fingerImg fImg = m_oFImg1;
                        byte[] fImgTemp = fImg.getFimg();
                        writeFile(fImgTemp, sNewFP1BMP);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
                        byte[] oWSQ = WsqUtilities.compress(fBmp, 2f);
                        writeFile(oWSQ, sNewFP1WSQ);

                        fImgTemp = m_oFImg2.getFimg();
                        writeFile(fImgTemp, sNewFP2BMP);
                        opt = new BitmapFactory.Options();
                        fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
                        oWSQ = WsqUtilities.compress(fBmp, 2f);
                        writeFile(oWSQ, sNewFP2WSQ);

                        // Finger positions come from the scanner's images here, not from
                        // m_iFinger1 and m_iFinger2.
                        m_oTransactionNew.setFinger1(m_oFImg1.getPos());
                        m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                        m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                        m_oTransactionNew.setFinger2(m_oFImg2.getPos());
                        m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                        m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                        // On a failed insert the error becomes the status text and the callback
                        // returns, skipping the rest of the packages.
                        if (TransactionInsert(m_oTransactionNew) != 0) {
                            m_oTransactionNew = null;

                            m_sScannerMessage = m_sLastError;
                            m_oHandler.post(updateTextUI);

                            return;
                        }

                        m_oTransactionNew = null;

                        m_sScannerMessage = "VMw connection open.";
                        m_oHandler.post(updateTextUI);

                        // The next timer tick sends the confirmation reply to the scanner.
                        m_bSendVMwResponse = true;

                        m_dLastActivity = Calendar.getInstance().getTime();

                    } else {
                        m_sScannerMessage = "Incorrect number of fingerprints captured (" + String.valueOf(m_oFImgs.size()) + "). Capture only two prints.";
                        m_oHandler.post(updateTextUI);

                    }
                }

                // Clearing the received packages stops a later event 1 from storing the same
                // captures twice.
                m_vFir.removeAllElements();

            } else if (BioBEvent == 2) {
                m_sScannerMessage = "Fingerprint transfer started...";
                m_oHandler.post(updateTextUI);

            } else if (BioBEvent == 4) {
                m_sScannerMessage = "Fingerprint transfer completed...";
                m_oHandler.post(updateTextUI);
            }

        } catch (Exception ex) {
            m_sScannerMessage = "Error (eventCallBack): " + ex.toString();
            m_oHandler.post(updateTextUI);
        }
    }

    /**
     * Builds the reply file name by inserting '~' at index 8 and the transaction id at index 9.
     * With TransactionID 42, "vmwcaptured.jpg" becomes "vmwcaptu~42red.jpg"; with 0 or less it
     * becomes "vmwcaptu~1red.jpg".
     */
    private void sendVMwImageFileCaptured() {
        try {
            int buffersize = 3004;
            String filename = "vmwcaptured.jpg";

            StringBuffer tmpStrBuff = new StringBuffer(filename);
            tmpStrBuff.insert(8, '~');
            if (m_oExtBioBData.TransactionID > 0) {
                tmpStrBuff.insert(9, m_oExtBioBData.TransactionID);
            } else {
                tmpStrBuff.insert(9, "1");
            }

            // Reads up to 3004 bytes of the bundled image, then trims the buffer to the byte count
            // IOUtils.read reports.
            byte[] b = new byte[buffersize];
            InputStream is = getClass().getResourceAsStream("/res/drawable/" + filename);
            b = Arrays.copyOf(b, IOUtils.read(is, b));
            is.close();

            m_oObexServer.SetOutputData(b, tmpStrBuff.toString());

            // Cleared only after SetOutputData returns, so an exception leaves the send pending
            // for the next tick.
            m_bSendVMwResponse = false;

        } catch (Exception ex) {
            m_sScannerMessage = "Error (sendVMwImageFileCaptured): " + ex.toString();
            m_oHandler.post(updateTextUI);

        }
    }

    /******************************************************************************/

    /**
     * Shows or hides the progress bar.
     */
    private void showProgress(final boolean show) {
        m_oProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /*************************************** Intent Code **************************************/

    private int doLogin() {
        // Skip-login sets the username from the settings and finishes what a login result would:
        // screen setup, enabled buttons, the timer and optional autocapture. Otherwise
        // LoginActivity is started and ACTIVITYLOGIN continues the flow, so 0 here means login has
        // begun, not finished.
        try {
            if(m_bSkipLogin) {
                m_sUsername = m_sSkipLoginUsername;

                if (doScreenSetup() != 0) {
                    return 1;
                }

                m_btnCaptureOne.setEnabled(true);
                m_btnCaptureMulti.setEnabled(true);

                if (!m_bTimerRunning) {
                    StartStopTimer();
                }

                if (m_bCaptureMultiOnLogin) {
                    btnCaptureMulti_Click(null);
                }
            } else {
                Intent oIntent = new Intent(this, LoginActivity.class);
                oIntent.putExtra("URL", m_sURL);
                // LoginActivity receives the stored machine and device identity plus the login
                // options read from the server settings.
                oIntent.putExtra("Machine", m_oAppPreferences.getMachine());
                oIntent.putExtra("MachineType", m_oAppPreferences.getMachineType());
                oIntent.putExtra("DeviceId", m_oAppPreferences.getDeviceId());
                oIntent.putExtra("DeviceType", m_oAppPreferences.getDeviceType());
                oIntent.putExtra("RequireUserFinger", m_bRequireUserFinger);
                oIntent.putExtra("AllowUserFingerEnroll", m_bAllowUserFingerEnroll);
                oIntent.putExtra("UserAllowedFingers", m_sUserAllowedFingers);
                oIntent.putExtra("RememberLastUsername", m_bRememberLastUsername);
                oIntent.putExtra("NoPassword", m_bNoPassword);
                startActivityForResult(oIntent, ACTIVITYLOGIN);
            }

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doLogin): " + oEx.getMessage();
            return 1;
        }

    }

    /**
     * First step of the single-capture chain: association details, then an optional photo, then
     * fingerprint capture, then insert. The remembered photo choice is passed as the default.
     */
    private int doCaptureAssociation() {
        try {
            Intent oIntent = new Intent(this, AssociationActivity.class);
            oIntent.putExtra("CaptureAssociationPhoto", m_oAppPreferences.getCaptureAssociationPhoto());
            startActivityForResult(oIntent, ACTIVITYASSOCIATION);

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doCaptureAssociation): " + oEx.getMessage();
            return 1;
        }
    }

    private int doCaptureAssociationPhoto() {
        try {
            // The photo is written to the fixed scratch path; the ACTIVITYASSOCIATIONPHOTO result
            // renames it after the transaction key.
            Intent oIntent = new Intent(this, CapturePhotoPreviewActivity.class);
            oIntent.putExtra("jpg", m_sAssociationFrontViewFileName);
            startActivityForResult(oIntent, ACTIVITYASSOCIATIONPHOTO);

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doCaptureAssociationPhoto): " + oEx.getMessage();
            return 1;
        }

    }

    private int doCaptureFPs() {
        try {
            m_oAppPreferences.putDeviceType(m_sDeviceType);
            // The capture activity writes the four scratch files and receives the finger numbers
            // as strings; the result returns them as strings too, which are parsed back.
            Intent oIntent = new Intent(this, ScannerCaptureVMw.class);
            m_oAppPreferences.putDeviceType(m_sDeviceType);

            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("FP1FileNameWSQ", m_sFP1FileNameWSQ);
            oIntent.putExtra("FP1FileNameBMP", m_sFP1FileNameBMP);
            oIntent.putExtra("FP2FileNameWSQ", m_sFP2FileNameWSQ);
            oIntent.putExtra("FP2FileNameBMP", m_sFP2FileNameBMP);
            oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
            oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
            startActivityForResult(oIntent, ACTIVITYCAPTUREFP);

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doCaptureFPs): " + oEx.getMessage();
            return 1;
        }

    }

    private int doDisplayRecord(Transaction oTransaction) {
        try {
            // The record view receives the URL and username to query the server, plus the
            // no-CJIS-data flag.
            Intent oIntent = new Intent(this, DisplayRecordActivity.class);
            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("No CJIS Data", m_bNoCJISData);
            oIntent.putExtra("Username", m_sUsername);
            oIntent.putExtra("Transaction", oTransaction);
            startActivityForResult(oIntent, ACTIVITYDISPLAYRECORD);

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doDisplayRecord): " + oEx.getMessage();
            return 1;

        }
    }

    /**
     * Every exit from the single-capture chain calls this. The flag is cleared before reopening,
     * so autocapture reopens once per interrupted session.
     */
    private void doStartAutoAfterOne() {
        if (m_bStartAutoAfterOne) {
            m_bStartAutoAfterOne = false;

            btnCaptureMulti_Click(null);
        }
    }

    /**
     * Rebuilds the column header row: a leading divider, one equal-weight label per result type
     * with dividers between them, then optional Name and Date columns each preceded by a divider,
     * and a trailing divider. With 2 result types, Name shown and no Date, that is 7 views.
     */
    private int doScreenSetup() {
        try {
            int iTotalColumns = m_iNumResultTypes;
            int iWidthDivider = 4;
            int iWidthHit = 0;
            if (m_bShowDateColumn) {
                iTotalColumns++;
            }
            if (!m_bHideNameColumn) {
                iTotalColumns++;
            }

            // Old headers are removed first, so calling this again after a re-init does not
            // duplicate columns.
            m_oLayoutColHeaders.removeAllViews();

            // Leading divider
            View oViewLeading = new View(m_oCurrentContext);
            LinearLayout.LayoutParams oLayoutParamsLeading = new LinearLayout.LayoutParams(iWidthDivider, ViewGroup.LayoutParams.MATCH_PARENT);
            oViewLeading.setLayoutParams(oLayoutParamsLeading);
            oViewLeading.setBackgroundColor(Color.LTGRAY);

            m_oLayoutColHeaders.addView(oViewLeading);

            // Result type columns
            for (int iResultType = 0; iResultType < m_iNumResultTypes; iResultType++) {
                View oView;
                LinearLayout.LayoutParams oLayoutParams;
                TextView oTextView;

                oTextView = new TextView(m_oCurrentContext);
                // Width 0 with weight 1 splits the row evenly among all label columns, while the
                // dividers keep their fixed 4-pixel width.
                oLayoutParams = new LinearLayout.LayoutParams(iWidthHit, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                oTextView.setLayoutParams(oLayoutParams);
                oTextView.setText(m_sResultTypes[iResultType]);

                m_oLayoutColHeaders.addView(oTextView);

                // Column divider
                if (iResultType < m_iNumResultTypes-1) {
                    oView = new View(m_oCurrentContext);
                    oLayoutParams = new LinearLayout.LayoutParams(iWidthDivider, ViewGroup.LayoutParams.MATCH_PARENT);
                    oView.setLayoutParams(oLayoutParams);
                    oView.setBackgroundColor(Color.LTGRAY);

                    m_oLayoutColHeaders.addView(oView);
                }
            }

            // Name column
            if (!m_bHideNameColumn) {
                View oView;
                LinearLayout.LayoutParams oLayoutParams;

                oView = new View(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iWidthDivider, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);

                m_oLayoutColHeaders.addView(oView);

                m_colName = new TextView(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iWidthHit, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                m_colName.setLayoutParams(oLayoutParams);
                m_colName.setText("Name");

                m_oLayoutColHeaders.addView(m_colName);
            }

            // Date column
            if (m_bShowDateColumn) {
                View oView;
                LinearLayout.LayoutParams oLayoutParams;

                oView = new View(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iWidthDivider, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);

                m_oLayoutColHeaders.addView(oView);

                m_colDate = new TextView(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iWidthHit, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                m_colDate.setLayoutParams(oLayoutParams);
                m_colDate.setText("Date");

                m_oLayoutColHeaders.addView(m_colDate);
            }

            // Trailing divider
            if (true) {
                View oView;
                LinearLayout.LayoutParams oLayoutParams;

                oView = new View(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iWidthDivider, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);

                m_oLayoutColHeaders.addView(oView);
            }

            // The list is shown only once its headers exist.
            m_lvTransactions.setVisibility(View.VISIBLE);

            return 0;

        } catch (Exception oEx) {
            m_sLastError = "Error (doScreenSetup): " + oEx.getMessage();
            return 1;
        }
    }

    //This method is called when each activity finishes
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sMoniker;
        String sDescription;
        String sTempValue;
        boolean bCapturePhoto;
        Intent oIntent;
        boolean bPasswordExpired;
        boolean bPasswordExpireWarning;
        boolean bWarning;
        String sMsg;
        boolean bCaptured;
        boolean bNewDeviceId;
        String sFingers;
        String sNewAssociationFrontViewFileName;

        byte[] fImgTemp;
        BitmapFactory.Options opt;
        Bitmap fBmp;
        byte[] oWSQ;
        String sNewFP1BMP;
        String sNewFP2BMP;
        String sNewFP1WSQ;
        String sNewFP2WSQ;
        File oFile;

        // Every result clears the status text and counts as user activity.
        m_txtStatusMessage.setText("");

        m_dLastActivity = Calendar.getInstance().getTime();

        switch(requestCode) {

            case ACTIVITYLOGIN:
                // Cancelling login closes the app, and so does an empty username.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                } else {
                    m_sUsername = data.getStringExtra("Username");
                    if (m_sUsername.isEmpty()) {
                        finish();
                    } else if (m_sUsername.equalsIgnoreCase("TRAIN")) {
                        m_sUsername = "";
                        Alert.showInfo(this, getResources().getString(R.string.app_name), "Training mode currently not supported.");
                    } else if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
                        oIntent = new Intent(this, CheckURLActivity.class);
                        oIntent.putExtra("URL", m_sURL);
                        startActivityForResult(oIntent, ACTIVITYCHECKURL);
                    } else {
                        // A new device id from login is stored, and registration is marked
                        // unchecked. Polling stops and m_bReInitForRegistration is set, so
                        // InitTask runs again below.
                        bNewDeviceId = data.getBooleanExtra("NewDeviceId", false);
                        if (bNewDeviceId) {
                            sTempValue = data.getStringExtra("DeviceId");
                            m_oAppPreferences.putRegistrationChecked(false);
                            m_oAppPreferences.putDeviceId(sTempValue);

                            m_bReInitForRegistration = true;
                            if (m_oSearchTask != null) {
                                m_oSearchTask.cancel(true);
                            }
                        }

                        if (doScreenSetup() != 0) {
                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                        } else {
                            bPasswordExpired = data.getBooleanExtra("PasswordExpired", false);
                            bPasswordExpireWarning = data.getBooleanExtra("PasswordExpireWarning", false);
                            bWarning = data.getBooleanExtra("Warning", false);
                            // An expired password goes straight to the password change. The break
                            // skips enabling capture, which the ACTIVITYPASSWORDCHANGE result then
                            // does.
                            if (bPasswordExpired) {
                                sMsg = data.getStringExtra("PasswordExpiredMsg");
                                Toast.makeText(m_oCurrentContext, sMsg, Toast.LENGTH_SHORT).show();

                                oIntent = new Intent(this, PasswordChangeActivity.class);
                                oIntent.putExtra("URL", m_sURL);
                                oIntent.putExtra("Username", m_sUsername);
                                startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                break;
                            } else if (bPasswordExpireWarning) {
                                sMsg = data.getStringExtra("PasswordExpireWarningMsg");

                                // An expiry warning offers an optional password change in a
                                // dialog; the flow below continues either way.
                                final Dialog dialog = new Dialog(this);
                                dialog.setContentView(R.layout.activity_password_expire_warning);
                                dialog.setTitle("Password Expiration");
                                TextView oDialogText = dialog.findViewById(R.id.lblMessage);
                                oDialogText.setText(sMsg);
                                Button oDialogBtnYES = dialog.findViewById(R.id.btnYES);
                                Button oDialogBtnNO = dialog.findViewById(R.id.btnNO);
                                oDialogBtnYES.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent oIntent = new Intent(m_oCurrentContext, PasswordChangeActivity.class);
                                        oIntent.putExtra("URL", m_sURL);
                                        oIntent.putExtra("Username", m_sUsername);
                                        startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                    }
                                });
                                oDialogBtnNO.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else if (bWarning) {
                                sMsg = data.getStringExtra("WarningMsg");
                                Alert.showInfo(this, getResources().getString(R.string.app_name), sMsg);
                                Toast.makeText(m_oCurrentContext, sMsg, Toast.LENGTH_SHORT).show();
                            }

                            // With a new device id, init reruns and its completion enables
                            // capture; otherwise capture is enabled and the timer started here.
                            if (m_bReInitForRegistration) {
                                m_oInitTask = new InitTask();
                                m_oInitTask.execute((Void)null);
                            } else {
                                m_btnCaptureOne.setEnabled(true);
                                m_btnCaptureMulti.setEnabled(true);

                                if (!m_bTimerRunning) {
                                    StartStopTimer();
                                }

                                if (m_bCaptureMultiOnLogin) {
                                    btnCaptureMulti_Click(null);
                                }
                            }

                        }
                    }
                }
                break;

            case ACTIVITYPASSWORDCHANGE:
                // After a changed password, either init reruns with capture disabled until it
                // completes, or capture is enabled and the timer started.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(m_oCurrentContext, "Password successfully changed.", Toast.LENGTH_SHORT).show();

                    if (m_bReInitForRegistration) {
                        m_btnCaptureOne.setEnabled(false);
                        m_btnCaptureMulti.setEnabled(false);

                        m_oInitTask = new InitTask();
                        m_oInitTask.execute((Void)null);
                    } else {
                        m_btnCaptureOne.setEnabled(true);
                        m_btnCaptureMulti.setEnabled(true);

                        if (!m_bTimerRunning) {
                            StartStopTimer();
                        }
                    }
                }
                break;

            case ACTIVITYASSOCIATION:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the association step ends the chain and reopens autocapture if it
                    // was interrupted.
                    doStartAutoAfterOne();
                } else {
                    sMoniker = data.getStringExtra("Moniker");
                    sDescription = data.getStringExtra("Description");
                    bCapturePhoto = data.getBooleanExtra("CapturePhoto", false);

                    // The new transaction starts unsent and incomplete, sized to the current
                    // result-type count, and holds the moniker and description entered.
                    m_oTransactionNew = new Transaction();
                    m_oTransactionNew.setKey(UUID.randomUUID().toString());
                    m_oTransactionNew.setDTCaptured(new Date());
                    m_oTransactionNew.setMoniker(sMoniker);
                    m_oTransactionNew.setDescription(sDescription);
                    m_oTransactionNew.setSent(false);
                    m_oTransactionNew.setError(false);
                    m_oTransactionNew.setNumResultTypes(m_iNumResultTypes);
                    m_oTransactionNew.setResponseComplete(false);

                    // The photo choice is remembered as the next default; with a photo,
                    // fingerprint capture follows from the photo result.
                    if (bCapturePhoto) {
                        m_oAppPreferences.putCaptureAssociationPhoto(true);

                        if (doCaptureAssociationPhoto() != 0) {
                            m_oTransactionNew = null;

                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            doStartAutoAfterOne();
                        }
                    } else {
                        m_oAppPreferences.putCaptureAssociationPhoto(false);

                        // When both moniker and description trim to "TestFingers", bundled raw
                        // images replace live capture and the transaction is stored as finger
                        // positions 2 and 7.
                        if (m_oTransactionNew.getMoniker().trim().equals("TestFingers") && m_oTransactionNew.getDescription().trim().equals("TestFingers")) {
                            // The scratch files are removed, then refilled from the bundled
                            // images, each as BMP plus WSQ compressed with the setting 2f.
                            oFile = new File(m_sFP1FileNameBMP);
                            if (oFile.exists()) {
                                oFile.delete();
                            }

                            oFile = new File(m_sFP1FileNameWSQ);
                            if (oFile.exists()) {
                                oFile.delete();
                            }
                            oFile = new File(m_sFP2FileNameBMP);
                            if (oFile.exists()) {
                                oFile.delete();
                            }

                            oFile = new File(m_sFP2FileNameWSQ);
                            if (oFile.exists()) {
                                oFile.delete();
                            }

                            try {
                                fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger2));
                                writeFile(fImgTemp, m_sFP1FileNameBMP);
                                opt = new BitmapFactory.Options();
                                fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
                                oWSQ = WsqUtilities.compress(fBmp, 2f);
                                writeFile(oWSQ, m_sFP1FileNameWSQ);

                                fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger7));
                                writeFile(fImgTemp, m_sFP2FileNameBMP);
                                opt = new BitmapFactory.Options();
                                fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
                                oWSQ = WsqUtilities.compress(fBmp, 2f);
                                writeFile(oWSQ, m_sFP2FileNameWSQ);
                            } catch (Exception oEx) {
                                m_sLastError = "Error (TestFingers): " + oEx.getMessage();
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                                return;
                            }

                            // The scratch files move to key-prefixed names, so the transaction
                            // owns its images and the scratch paths are free again.
                            sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                            sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                            sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                            sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                            oFile = new File(m_sFP1FileNameBMP);
                            oFile.renameTo(new File(sNewFP1BMP));

                            oFile = new File(m_sFP1FileNameWSQ);
                            oFile.renameTo(new File(sNewFP1WSQ));

                            oFile = new File(m_sFP2FileNameBMP);
                            oFile.renameTo(new File(sNewFP2BMP));

                            oFile = new File(m_sFP2FileNameWSQ);
                            oFile.renameTo(new File(sNewFP2WSQ));

                            m_oTransactionNew.setFinger1(2);
                            m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                            m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                            m_oTransactionNew.setFinger2(7);
                            m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                            m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                            if (TransactionInsert(m_oTransactionNew) != 0) {
                                m_oTransactionNew = null;

                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                                doStartAutoAfterOne();

                                return;
                            }

                            // Both exits from the test path return instead of breaking; both
                            // reopen autocapture if needed.
                            doStartAutoAfterOne();

                            return;
                        }

                        // The normal path goes on to live fingerprint capture, whose result
                        // inserts the transaction.
                        if (doCaptureFPs() != 0) {
                            m_oTransactionNew = null;

                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            doStartAutoAfterOne();
                        }
                    }
                }
                break;

            case ACTIVITYASSOCIATIONPHOTO:
                if (resultCode == Activity.RESULT_CANCELED) {
                    m_oTransactionNew = null;

                    doStartAutoAfterOne();
                } else {
                    // The scratch photo is renamed after the transaction key before fingerprint
                    // capture starts.
                    sNewAssociationFrontViewFileName = new File(m_oFilesDir, m_oTransactionNew.getKey() + ".jpg").getAbsolutePath();
                    oFile = new File(m_sAssociationFrontViewFileName);
                    oFile.renameTo(new File(sNewAssociationFrontViewFileName));

                    m_oTransactionNew.setAssociationFrontViewFileName(sNewAssociationFrontViewFileName);
                    if (doCaptureFPs() != 0) {
                        m_oTransactionNew = null;

                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                        doStartAutoAfterOne();
                    }

                }
                break;

            case ACTIVITYCAPTUREFP:
                if (resultCode == Activity.RESULT_CANCELED) {
                    m_oTransactionNew = null;

                    doStartAutoAfterOne();
                } else {
                    // Boolean.valueOf yields true only for "true" in any case; any other string,
                    // or a missing extra, ends the chain without a transaction.
                    bCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
                    m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger1"));
                    m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger2"));
                    if (!bCaptured) {
                        m_oTransactionNew = null;

                        doStartAutoAfterOne();

                        break;
                    }

                    // The captured finger pair is saved as two-letter labels joined by a comma,
                    // the same form the "Fingers" setting uses.
                    sFingers = Common.getFingerLabelTwoCharacter(m_iFinger1) + "," + Common.getFingerLabelTwoCharacter(m_iFinger2);
                    m_oAppPreferences.putFingers(sFingers);

                    // Same scratch-to-key rename as the test path, followed by insert and the
                    // autocapture check.
                    sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                    sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                    sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                    sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                    oFile = new File(m_sFP1FileNameBMP);
                    oFile.renameTo(new File(sNewFP1BMP));

                    oFile = new File(m_sFP1FileNameWSQ);
                    oFile.renameTo(new File(sNewFP1WSQ));

                    oFile = new File(m_sFP2FileNameBMP);
                    oFile.renameTo(new File(sNewFP2BMP));

                    oFile = new File(m_sFP2FileNameWSQ);
                    oFile.renameTo(new File(sNewFP2WSQ));

                    m_oTransactionNew.setFinger1(m_iFinger1);
                    m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                    m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                    m_oTransactionNew.setFinger2(m_iFinger2);
                    m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                    m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                    if (TransactionInsert(m_oTransactionNew) != 0) {
                        m_oTransactionNew = null;

                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                        doStartAutoAfterOne();
                    } else {
                        doStartAutoAfterOne();
                    }

                }

                break;

            case ACTIVITYCHECKURL:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // A new non-empty URL clears registration, is saved, and empties both the
                    // local store and the list. m_sURL keeps the old value, which is why the
                    // message asks for a restart.
                    sTempValue = data.getStringExtra("URL");
                    if (TextUtils.isEmpty(sTempValue)) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), "URL cannot be empty.");
                    } else {
                        if (!m_sURL.equals(sTempValue)) {
                            m_oAppPreferences.putRegistrationChecked(false);
                            m_oAppPreferences.putURL(sTempValue);

                            if (m_oDataSrc != null) {
                                m_oDataSrc.Truncate();
                            }
                            m_oTransactions.clear();
                            m_bListChanged = true;
                            if (m_oAdapter != null) {
                                m_oAdapter.updateData(m_oTransactions);
                                m_oAdapter.notifyDataSetChanged();
                            }

                            Alert.showInfo(this, getResources().getString(R.string.app_name), "URL was changed.\r\n\r\nClose the app and login again for the URL change to take effect.");
                        }
                    }
                }
                break;

            case ACTIVITYDISPLAYRECORD:
                break;

            case ACTIVITYCHECKSERIALNUMBER:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling, or entering nothing, closes the app only when no device id
                    // exists yet; an existing id stays in use.
                    if (m_oAppPreferences.getDeviceId().isEmpty()) {
                        finish();
                    }
                } else {
                    sTempValue = data.getStringExtra("SerialNumber");
                    if (TextUtils.isEmpty(sTempValue)) {
                        if (m_oAppPreferences.getDeviceId().isEmpty()) {
                            finish();
                        } else {
                            Alert.showInfo(this, getResources().getString(R.string.app_name), "Serial Number cannot be empty.");
                        }
                    } else {
                        // An unchanged serial number does nothing. The first id ever entered
                        // starts init. Replacing an id stops polling, disables capture and
                        // re-initialises with m_bReInitForRegistration set.
                        if (!sTempValue.equals(m_oAppPreferences.getDeviceId())) {
                            m_oAppPreferences.putRegistrationChecked(false);

                            if (m_oAppPreferences.getDeviceId().isEmpty()) {
                                m_oAppPreferences.putDeviceId(sTempValue);

                                m_oInitTask = new InitTask();
                                m_oInitTask.execute((Void)null);
                            } else {
                                m_oAppPreferences.putDeviceId(sTempValue);

                                m_bReInitForRegistration = true;
                                if (m_bReInitForRegistration) {
                                    if (m_oSearchTask != null) {
                                        m_oSearchTask.cancel(true);
                                    }

                                    m_btnCaptureOne.setEnabled(false);
                                    m_btnCaptureMulti.setEnabled(false);

                                    m_oInitTask = new InitTask();
                                    m_oInitTask.execute((Void)null);
                                }
                            }

                        }
                    }
                }

                break;

            case ACTIVITYRETENTION:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // An empty choice falls back to "10 Transactions", which the retention rules
                    // below apply right away.
                    sTempValue = data.getStringExtra("Retention");
                    if (TextUtils.isEmpty(sTempValue)) {
                        sTempValue = "10 Transactions";
                    }
                    m_oAppPreferences.putRetention(sTempValue);

                    if (applyTransactionRetention() != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;

            case ACTIVITYREVIEW:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // The review status and comment are copied onto the held list entry and marked
                    // for sending; PollForReviewsToSend delivers them on a later tick.
                    Transaction oTransaction = (Transaction) data.getSerializableExtra("Transaction");
                    m_oTransactionReview.setReviewStatusVal(oTransaction.getReviewStatusVal());
                    m_oTransactionReview.setReviewComment(oTransaction.getReviewComment());
                    m_oTransactionReview.setSendReviewToServer(true);
                    if (TransactionUpdate(m_oTransactionReview) != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;

            case ACTIVITY_REQUEST_ENABLE_BLUETOOTH:
                    // When Bluetooth is enabled, autocapture opens if init already finished,
                    // otherwise init runs again. Declining closes the app.
                    if (resultCode == Activity.RESULT_OK) {
                        if (m_bInited) {
                            btnCaptureMulti_Click(null);
                        } else {
                            m_oInitTask = new InitTask();
                            m_oInitTask.execute((Void) null);
                        }
                    } else {
                        m_bEnableBluetoothCancelled = true;
                        Toast.makeText(m_oCurrentContext, "Bluetooth is required for " + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                break;
        }
    }

    /**
     * Puts the transaction at the front of the list, saves it, then trims by retention; the
     * retention pass can drop older entries. Returns 1 with m_sLastError on a null transaction or
     * a store failure.
     */
    private int TransactionInsert(Transaction oTransaction) {
        if (oTransaction != null) {
            m_oTransactions.add(0, oTransaction);
            m_bListChanged = true;

            if (m_oDataSrc.Insert(oTransaction) != 0) {
                m_sLastError = "Error inserting transaction: " + m_oDataSrc.getLastError();
                return 1;
            }
            if (applyTransactionRetention() != 0) {
                return 1;
            }
        } else {
            m_sLastError = "oTransaction object is null (TransactionInsert).";
            return 1;
        }

        return 0;
    }

    /**
     * The object is already in the list, so only the store is updated and a refresh is flagged.
     */
    private int TransactionUpdate(Transaction oTransaction) {
        if (oTransaction != null) {
            m_bListChanged = true;

            if (m_oDataSrc.Update(oTransaction) != 0) {
                m_sLastError = "Error updating transaction: " + m_oDataSrc.getLastError();
                return 1;
            }
        } else {
            m_sLastError = "oTransaction object is null (TranasctionUpdate).";
            return 1;
        }

        return 0;
    }

    /**
     * "12 Hours" keeps entries captured less than 12 whole hours ago. "20 Transactions" and "50
     * Transactions" cap the count, and any other value, "10 Transactions" included, caps it at 10.
     * The result is always 0.
     */
    private int applyTransactionRetention() {
        int iMaxNumTransactions = -1;
        int iHoursTransactions = -1;
        String sRetention;
        Transaction oTempTransaction;
        long lDiffInMs;
        long lDiffInHours;

        sRetention = m_oAppPreferences.getRetention();

        if (sRetention.equals("12 Hours")) {
            iHoursTransactions = 12;
        } else if (sRetention.equals("20 Transactions")) {
            iMaxNumTransactions = 20;
        } else if (sRetention.equals("50 Transactions")) {
            iMaxNumTransactions = 50;
        } else  {
            iMaxNumTransactions = 10;
        }

        if (iHoursTransactions > 0) {
            for (int i=0; i<m_oTransactions.size(); ) {
                oTempTransaction = m_oTransactions.get(i);
                lDiffInMs = new Date().getTime() - oTempTransaction.getDTCaptured().getTime();

                // toHours truncates, so an entry 12 h 59 min old counts as 12 and is deleted,
                // while one 11 h 59 min old counts as 11 and stays.
                lDiffInHours = TimeUnit.MILLISECONDS.toHours(lDiffInMs);

                if (lDiffInHours >= iHoursTransactions) {
                    m_oDataSrc.Delete(oTempTransaction);
                    m_oTransactions.remove(i);
                    m_bListChanged = true;
                } else {
                    // The index moves on only when nothing was removed, because a removal shifts
                    // the next entry into position i.
                    i++;
                }
            }
        } else {
            // The list is newest first, so trimming from the end drops the oldest. With 12 entries
            // and a cap of 10, indexes 11 and then 10 are deleted.
            while (m_oTransactions.size() > iMaxNumTransactions) {
                m_oDataSrc.Delete(m_oTransactions.get(m_oTransactions.size()-1));
                m_oTransactions.remove(m_oTransactions.size()-1);
                m_bListChanged = true;
            }
        }

        return 0;
    }

    /**
     * Replaces the destination with a full copy of the source through file channels, returning 1
     * with m_sLastError on any exception.
     */
    private int copyFile(String sSourceFileName, String sDestinationFileName) {
        FileChannel oSource;
        FileChannel oDestination;
        File oSourceFile;
        File oDestinationFile;

        try {
            oSourceFile = new File(sSourceFileName);
            oDestinationFile = new File(sDestinationFileName);

            if (oDestinationFile.exists()) {
                oDestinationFile.delete();
            }

            oDestinationFile.createNewFile();

            oSource = new FileInputStream(oSourceFile).getChannel();

            oDestination = new FileOutputStream(oDestinationFile).getChannel();

            oDestination.transferFrom(oSource, 0, oSource.size());
            oSource.close();
            oDestination.close();

            return 0;

        } catch (Exception oEx) {
            oEx.printStackTrace();
            m_sLastError = "Error (copyFile(" + sSourceFileName + " -> " + sDestinationFileName + ")): " + oEx.getMessage();
            return 1;
        }
    }

    private void doVibrate(long lMilliseconds) {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for the given number of milliseconds
        v.vibrate(lMilliseconds);
    }

    /**
     * Plays the default notification sound; failures are only printed, so a missing sound cannot
     * break the timer tick.
     */
    private void doNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();

        } catch (Exception oEx) {
            oEx.printStackTrace();
        }
    }

    /********************************* Inner Classes *************************************/

    private static byte[] readFile(String file) throws IOException {

        return readFile(new File(file));

    }

    /**
     * Reads a whole file into memory. The length must fit in an int: 2,147,483,648 casts to
     * -2,147,483,648, the comparison fails and an IOException is thrown.
     */
    private static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");

            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        }
        finally {
            f.close();
        }
    }

    /**
     * One background pass over a snapshot of the list: poll results, submit at most one unsent
     * transaction, then send pending reviews. The first step to fail stops the pass and sets
     * m_bError. Changes land on the shared Transaction objects and in the store, and the timer
     * shows them through m_bListChanged.
     */
    public class SearchTask extends AsyncTask<Void, Void, Boolean> {
        // The list as it stood when the timer made this task on the UI thread, which may change m_oTransactions meanwhile.
        private final ArrayList<Transaction> m_oPollTransactions = new ArrayList<Transaction>(m_oTransactions);

        @Override
        protected Boolean doInBackground(Void... params) {
            m_bError = false;

            // No device id, or no logged-in user without skip-login, means there is nothing to do;
            // the pass counts as a success.
            if (m_oAppPreferences.getDeviceId().isEmpty() || (m_sUsername.isEmpty() && !m_bSkipLogin)) {
                return true;
            }

            if (PollForResults() != 0) {
                m_bError = true;
                return false;
            }

            if (PollForSubmissions() != 0) {
                m_bError = true;
                return false;
            }

            if (PollForReviewsToSend() != 0) {
                m_bError = true;
                return false;
            }

            return true;
        }

        /**
         * Only sent transactions without a complete response are polled. A call that changes the
         * pending count marks a new hit, is saved, and triggers the response signal.
         */
        private int PollForResults() {
            Transaction oTransaction = null;
            int iCountPendingBefore;
            int iCountPendingAfter = 0;

            try {
                for (int i=0; i<m_oPollTransactions.size(); i++) {
                    oTransaction = m_oPollTransactions.get(i);

                    iCountPendingBefore = oTransaction.getCountPending();
                    iCountPendingAfter = iCountPendingBefore;

                    if (oTransaction.getSent() && oTransaction.getResponseComplete() == false) {
                        if (DoOneResponse(oTransaction) == 0) {
                            iCountPendingAfter = oTransaction.getCountPending();
                            // The response is complete once at least one result type has answered
                            // and none is still pending.
                            if (oTransaction.areAnyNotPending() && iCountPendingAfter == 0) {
                                oTransaction.setResponseComplete(true);
                                oTransaction.setDTResponseComplete(new Date());
                            }
                        } else {
                            // A failed poll records the error on the transaction, which keeps
                            // being polled on later ticks.
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        }

                        if (oTransaction.getSent() && iCountPendingBefore != iCountPendingAfter) {
                            oTransaction.setNewHit(true);
                            // The first-response time is stamped only when every result type was
                            // still pending before this poll. With 3 types, a poll going from 3
                            // pending to 2 stamps it, and a later poll from 2 to 0 does not.
                            if (m_iNumResultTypes - iCountPendingBefore == 0) {
                                oTransaction.setDTResponse(new Date());
                            }

                            if (TransactionUpdate(oTransaction) != 0) {
                                return 1;
                            } else {
                                m_bNewResponse = true;
                            }
                        }
                    }
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (PollForResults): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Fetches the multi-result status for the transaction's search key and stores its pending,
         * hit count and per-type success and error arrays. When there are hits it reads hit data
         * to fill the name and the possible-hit counts.
         */
        private int DoOneResponse(Transaction oTransaction) {
            FPS oFPS;
            FPSSearchResultsMultiObj oSearchResultsMultiObj;
            FPSSearchResultDataReturnObj oSearchResultDataReturnObj;
            FPSSearchResultDataReturnObj oSearchResultDataReturnObj1;
            int iHitId;
            int iPossibleHitCount;

            try {
                oFPS = new FPS(m_sURL);
                // Each call is retried up to 10 times on timeout, with a timeout of 9000 in the
                // library's units.
                oFPS.setRetryOnTimeoutCount(10);
                oFPS.setTimeout(9000);

                oSearchResultsMultiObj = new FPSSearchResultsMultiObj();
                oSearchResultsMultiObj.setReferenceId(oTransaction.getSearchKey());

                if (oFPS.SearchResultsMulti(oSearchResultsMultiObj) == 0) {
                    if (!oSearchResultsMultiObj.getSuccess()) {
                        m_sLastError = "Server Search Error (2): " + oSearchResultsMultiObj.getErrorStr();
                        return 1;
                    }

                    oTransaction.setPending(oSearchResultsMultiObj.getSearchPending());
                    oTransaction.setNumHits(oSearchResultsMultiObj.getNumberOfHits());
                    oTransaction.setResultTypeSuccess(oSearchResultsMultiObj.getResultTypeSuccess());
                    oTransaction.setResultTypeErrorStr(oSearchResultsMultiObj.getResultTypeErrorStr());

                    // Possible-hit counts are reset to zero on every poll and recomputed below
                    // only when the feature is configured.
                    int[] iNumPossibleHits = new int[m_iNumResultTypes];
                    Arrays.fill(iNumPossibleHits, 0);
                    oTransaction.setNumPossibleHits(iNumPossibleHits);

                    if (oTransaction.getTotalHitCount() > 0) {
                        oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
                        oSearchResultDataReturnObj.setReferenceId(oTransaction.getSearchKey());
                        oSearchResultDataReturnObj.setHitId(1);

                        if (oFPS.SearchResultDataReturn(oSearchResultDataReturnObj) == 0) {
                            if (!m_bNoCJISData) {
                                // The name is the value of the first data item whose prompt is
                                // "Name" or "Name:" in any case, taken from hit 1.
                                for(int i=0; i<oSearchResultDataReturnObj.getNumDataItems(); i++) {
                                    if (oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name") || oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name:")) {
                                        oTransaction.setName(oSearchResultDataReturnObj.getDataVals()[i]);
                                        break;
                                    }
                                }
                            }

                            iHitId = 1;
                            if (m_bPossibleHitPrompts && m_bPossibleHitValues) {
                                for(int iResultType=0; iResultType<m_iNumResultTypes; iResultType++) {
                                    iPossibleHitCount = 0;

                                    // Hit ids run on across result types starting at 1. With hits
                                    // per type [2, 1], type 0 reads hits 1 and 2 and type 1 reads
                                    // hit 3.
                                    for(int i=0; i<oTransaction.getNumHits()[iResultType]; i++) {
                                        oSearchResultDataReturnObj1 = new FPSSearchResultDataReturnObj();
                                        oSearchResultDataReturnObj1.setReferenceId(oTransaction.getSearchKey());
                                        oSearchResultDataReturnObj1.setHitId(iHitId);
                                        if (oFPS.SearchResultDataReturn(oSearchResultDataReturnObj1) == 0) {
                                            for (int j=0; j<oSearchResultDataReturnObj1.getNumDataItems(); j++) {
                                                for (int k=0; k<m_sPossibleHitPrompts.length; k++) {
                                                    // Prompts are compared ignoring colons and case,
                                                    // values ignoring case. The break stops at the first
                                                    // matching pair for that data item, so a hit with
                                                    // two matching items adds two.
                                                    if ((oSearchResultDataReturnObj1.getDataPrompts()[j].replaceAll(":", "").equalsIgnoreCase(m_sPossibleHitPrompts[k].replaceAll(":", "")) && (oSearchResultDataReturnObj1.getDataVals()[j].equalsIgnoreCase(m_sPossibleHitValues[k])))) {
                                                        iPossibleHitCount++;

                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            m_sLastError = "Search Result Data Return Error (ph): " + oFPS.LastError();
                                            return 1;
                                        }
                                        iHitId++;
                                    }

                                    iNumPossibleHits[iResultType] = iPossibleHitCount;
                                }
                            }

                            oTransaction.setNumPossibleHits(iNumPossibleHits);
                        } else {
                            m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                            return 1;
                        }

                    }

                    return 0;

                }

                // When the status call itself fails, the transaction is left as it was and 0 is
                // returned, so the next tick polls again.
                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (DoOneResponse): " + oEx.getMessage();
                return 1;
            }
        }

        /**
         * Submits only the first unsent transaction in the snapshot, the newest, then stops, so
         * each pass sends at most one. A failure leaves it unsent, so it is retried on the next
         * pass.
         */
        private int PollForSubmissions() {
            Transaction oTransaction = null;
            boolean pending[] = new boolean[m_iNumResultTypes];

            try {
                for (int i=0; i<m_oPollTransactions.size(); i++) {
                    oTransaction = m_oPollTransactions.get(i);

                    if (oTransaction.getSent() == false) {
                        // The send start is stamped before the attempt, so a failed attempt still
                        // records when it began.
                        oTransaction.setDTSendStart(new Date());

                        if (DoOneSubmission(oTransaction) == 0) {
                            oTransaction.setSent(true);

                            // After a successful submission every result type starts as pending,
                            // which the result poll counts down.
                            Arrays.fill(pending, true);
                            oTransaction.setPending(pending);

                            oTransaction.setResponseComplete(false);
                            oTransaction.setDTSendComplete(new Date());

                        } else {
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        }

                        if (TransactionUpdate(oTransaction) != 0) {
                            return 1;
                        }

                        break;

                    }

                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (PollForSubmissions): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Sends both WSQ images with their finger positions, the username, machine and device id.
         * In queue mode it queues the search and then activates it by reference id; otherwise it
         * makes one search call.
         */
        private int DoOneSubmission(Transaction oTransaction) {
            FPS oFPS;
            FPSSearchObj oSearchObj;
            FPSActivateObj oActivateObj;

            try {
                oFPS = new FPS(m_sURL);

                oSearchObj = new FPSSearchObj();
                oSearchObj.setFinger1(readFile(oTransaction.getFinger1FileNameWSQ()));
                oSearchObj.setFinger2(readFile(oTransaction.getFinger2FileNameWSQ()));
                oSearchObj.setFinger1Position(oTransaction.getFinger1());
                oSearchObj.setFinger2Position(oTransaction.getFinger2());
                oSearchObj.setUserName(m_sUsername);
                oSearchObj.setMachine(m_oAppPreferences.getMachine());
                oSearchObj.setDevice(m_oAppPreferences.getDeviceId());
                if (m_bSearchQueue) {
                    if (oFPS.SearchQueueWSQ(oSearchObj) != 0) {
                        m_sLastError = "Search Queue Error: " + oFPS.LastError();
                        return 1;
                    }
                    oActivateObj = new FPSActivateObj();
                    oActivateObj.setReferenceId(oSearchObj.getReferenceId());
                    if (oFPS.SearchActivate(oActivateObj) != 0) {
                        m_sLastError = "Search Activate Error: " + oFPS.LastError();
                        return 1;
                    }
                } else {
                    if (oFPS.SearchWSQ(oSearchObj) != 0) {
                        m_sLastError = "Search Error: " + oFPS.LastError();
                        return 1;
                    }
                }

                // The server's reference id becomes the search key used by result polling and by
                // review sending.
                oTransaction.setSearchKey(oSearchObj.getReferenceId());

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (DoOneSubmission): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Sends each marked review. A failure returns at once and leaves the mark set, so the
         * review is retried on a later pass.
         */
        private int PollForReviewsToSend() {
            int iRet;
            Transaction oTransaction = null;

            try {
                for (int i=0; i<m_oPollTransactions.size(); i++) {
                    oTransaction = m_oPollTransactions.get(i);

                    if (oTransaction.getSendReviewToServer()) {
                        iRet = SendReviewToServer(oTransaction);
                        if (iRet != 0) {
                            return iRet;
                        }

                        oTransaction.setSendReviewToServer(false);

                        if (TransactionUpdate(oTransaction) != 0) {
                            return 1;
                        }
                    }
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (PollForReviewsToSend): " + oEx.getMessage();
                return 1;
            }
        }

        /**
         * Sets the review status, then the comment, for the transaction's search key. A failing
         * step returns its code with m_sLastError set.
         */
        private int SendReviewToServer(Transaction oTransaction) {
            FPS oFPS;
            FPSReviewStatusSetObj oReviewStatusSetObj;
            FPSReviewCommentSetObj oReviewCommentSetObj;
            int iRet;

            try {
                oFPS = new FPS(m_sURL);
                oReviewStatusSetObj = new FPSReviewStatusSetObj();
                oReviewStatusSetObj.setReferenceId(oTransaction.getSearchKey());
                oReviewStatusSetObj.setVal(oTransaction.getReviewStatusVal());

                iRet = oFPS.ReviewStatusSet(oReviewStatusSetObj);
                if (iRet != 0) {
                    m_sLastError = "Review Error: " + oFPS.LastError();
                    return iRet;
                }

                oReviewCommentSetObj = new FPSReviewCommentSetObj();
                oReviewCommentSetObj.setReferenceId(oTransaction.getSearchKey());
                oReviewCommentSetObj.setComment(oTransaction.getReviewComment());

                iRet = oFPS.ReviewCommentSet(oReviewCommentSetObj);
                if (iRet != 0) {
                    m_sLastError = "Review Comment Error: " + oFPS.LastError();
                    return iRet;
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (SendReviewToServer): " + oEx.getMessage();
                return 1;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets the next timer tick start a new pass; the error text is
            // shown once, then the flag is lowered.
            m_oSearchTask = null;
            showProgress(false);

            if (m_bError) {
                m_txtStatusMessage.setText(m_sLastError);
                m_bError = false;
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled pass also clears the field, so polling can resume once re-init allows
            // it.
            m_oSearchTask = null;
        }

    }

    /**
     * Runs the startup sequence off the UI thread and reports progress through runOnUiThread. Its
     * completion either opens login, resumes capture after a device-id change, or shows the
     * failure.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // A running poll is cancelled so it does not use settings or the store while they are
            // reloaded.
            if (m_oSearchTask != null) {
                m_oSearchTask.cancel(true);
            }

            if (m_bReInitForRegistration) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_txtStatusMessage.setText("Reinitializing ...");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_txtStatusMessage.setText("Initializing ...");
                    }
                });
            }

            if (doInit() != 0) {
                return false;
            }

            return true;
        }

        /**
         * Asks the server for the registration state and registers only when that query fails,
         * then asks again. It returns 1 with a message naming machine and device id when the
         * device is still unregistered or its registration is pending.
         */
        private int doDeviceRegistration() {
            FPS oFPS;
            FPSDeviceRegistrationObj oDeviceRegistrationObj;
            FPSDeviceRegistrationResultsExObj oDeviceRegistrationResultsExObj;
            FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj;
            int iRet;
            boolean bRegistered = false;
            boolean bRegistrationPending;

            try {
            	oFPS = new FPS(m_sURL);
                oDeviceRegistrationResultsExObj = new FPSDeviceRegistrationResultsExObj();
                oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();

                // The extended query also carries the machine name; m_bRegisterMachineOnly picks
                // the same variant for both queries.
                if (m_bRegisterMachineOnly) {
                	oDeviceRegistrationResultsExObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    oDeviceRegistrationResultsExObj.setMachine(m_oAppPreferences.getMachine());
                    iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                } else {
                    oDeviceRegistrationResultsObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                }
                if (iRet == 0) {
                    bRegistered = true;
                }

                if (!bRegistered) {
                	oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
                    oDeviceRegistrationObj.setMachine(m_oAppPreferences.getMachine());
                    oDeviceRegistrationObj.setMachineType(m_oAppPreferences.getMachineType());
                    oDeviceRegistrationObj.setUserName(m_sUsername);
                    oDeviceRegistrationObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    oDeviceRegistrationObj.setDeviceType(m_oAppPreferences.getDeviceType());
                    iRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
                    if (iRet != 0) {
                        m_sLastError = "DeviceReg Error: " + oFPS.LastError();
                        return iRet;
                    }
                    if (m_bRegisterMachineOnly) {
                        iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                    } else {
                        iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                    }
                    if (iRet == 0) {
                        bRegistered = true;
                    }
                }

                // The pending flag is read from whichever results object was used, after the last
                // query.
                if (m_bRegisterMachineOnly) {
                    bRegistrationPending = oDeviceRegistrationResultsExObj.getRegistrationPending();
                } else {
                    bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
                }

                if (!bRegistered) {
                	m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + System.getProperty("line.separator") + "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator") + "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                	return 1;
                } else {
                	if (bRegistrationPending) {
                		m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." + System.getProperty("line.separator") + "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator")  + "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                		return 1;
                	}
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (doDeviceRegistration): " + oEx.getMessage();
                return 1;
            }
        }

        /**
         * When Bluetooth is off, returns 0 at once with m_bEnableBluetooth set; the enable
         * prompt's result starts init again. Otherwise it checks registration once per stored id,
         * reads the server settings and types, reopens the local store with the result-type count,
         * reloads the list and applies retention.
         */
        private int doInit() {
            int iRet;

            try {
                if (!isBluetoothEnabled()) {
                    m_bEnableBluetooth = true;

                    return 0;

                } else {
                    if (m_oAppPreferences.getRegistrationChecked() == false) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_txtStatusMessage.setText("Checking device registration ...");
                            }
                        });
                        iRet = doDeviceRegistration();
                        if (iRet != 0) {
                            return iRet;
                        }

                        // Once registration succeeds it is stored as checked, so later starts skip
                        // the server round trip until the id or URL changes.
                        m_oAppPreferences.putRegistrationChecked(true);
                    }

                    // Init server 'ini' files
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_txtStatusMessage.setText("Checking server configuration ...");
                        }
                    });

                    if (doInitServerSettingsFile() != 0) {
                        m_sLastError = "Error reading settings file from server: " + System.getProperty("line.separator") + m_sLastError;
                        return 1;
                    }

                    // Possible-hit prompts and values are compared by index, so their lengths must
                    // match whenever both are configured.
                    if (m_bPossibleHitPrompts && m_bPossibleHitValues && m_sPossibleHitPrompts.length != m_sPossibleHitValues.length) {
                        m_sLastError = "Server configuration error for 'Possible Hit' Prompts/Values.";
                        return 1;
                    }

                    if (readServerSearchTypes() != 0) {
                        m_sLastError = "Error reading search types from server: " + System.getProperty("line.separator") + m_sLastError;
                        return 1;
                    }

                    if (readServerReviewStatusValues() != 0) {
                        return 1;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_txtStatusMessage.setText("Initializing local db ...");
                        }
                    });
                    // Any store from an earlier init is closed before a new one is opened with the
                    // current result-type count.
                    if (m_oDataSrc != null) {
                        m_oDataSrc.Close();
                    }
                    m_oDataSrc = new TransactionDataSrc(m_oCurrentContext);
                    m_oDataSrc.setNumResultTypes(m_iNumResultTypes);
                    iRet = m_oDataSrc.Open();
                    if (iRet != 0) {
                        m_sLastError = "Error opening local db: " + m_oDataSrc.getLastError();
                        return iRet;
                    }
                    iRet = m_oDataSrc.RetrieveAll(m_oTransactions);
                    if (iRet != 0) {
                        m_sLastError = "Error reading local db: " + m_oDataSrc.getLastError();
                        return iRet;
                    }
                    if (applyTransactionRetention() != 0) {
                        return 1;
                    }
                }

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (doInit): " + oEx.toString();
                return 1;
            }

            return 0;
        }

        /**
         * Downloads and parses the general settings file, then a device-specific one named with
         * the device id as suffix. Both assign the same fields, so device values override general
         * ones. If the general file is absent, nothing is read and the result is 0.
         */
        private int doInitServerSettingsFile() {
            String sFIOURL;
            FIO oFIO;
            FIOFileExistsObj oFileExistsObj;
            FIOFileExistsObj oFileExistsObj1;
            FIOFileReadObj oFileReadObj;
            FIOFileReadObj oFileReadObj1;
            String sFileName;
            String sLocalFileName;

            sFIOURL = m_sURL.toLowerCase(Locale.getDefault()).replace("fps/fps.asmx", "fio/fio.asmx");

            try {
                oFIO = new FIO(sFIOURL);

                sFileName = "MobileIDServerSettings.ini";
                sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                oFileExistsObj = new FIOFileExistsObj();
                oFileExistsObj.setFileName(sFileName);

                if (oFIO.FileExists(true, oFileExistsObj) != 0) {
                    m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
                    return 1;

                } else {
                    if (!oFileExistsObj.getFound()) {
                        return 0;
                    }

                    oFileReadObj = new FIOFileReadObj();
                    oFileReadObj.setFileName(sFileName);

                    if (oFIO.FileRead(true, oFileReadObj) != 0) {
                        m_sLastError = "Error reading server settings file: " + oFIO.LastError();
                        return 1;

                    } else {
                        // This call resolves to InitTask's own writeFile, which throws, so a
                        // failed write ends up in this method's catch.
                        writeFile(oFileReadObj.getData(), sLocalFileName);

                        if (parseSettingsFile(sLocalFileName) != 0) {
                            m_sLastError = "Error parsing server settings file: " + m_sLastError;
                            return 1;
                        }

                    }

                    sFileName = "MobileIDServerSettings.ini." + m_oAppPreferences.getDeviceId();
                    sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                    oFileExistsObj1 = new FIOFileExistsObj();
                    oFileExistsObj1.setFileName(sFileName);

                    if (oFIO.FileExists(true, oFileExistsObj1) != 0) {
                        m_sLastError = "Error reading device server settings file (x): " + oFIO.LastError();
                        return 1;

                    } else {
                        if (oFileExistsObj1.getFound()) {
                            oFileReadObj1 = new FIOFileReadObj();
                            oFileReadObj1.setFileName(sFileName);

                            if (oFIO.FileRead(true, oFileReadObj1) != 0) {
                                m_sLastError = "Error reading device server settings file: " + oFIO.LastError();
                                return 1;

                            } else {
                                writeFile(oFileReadObj1.getData(), sLocalFileName);

                                if (parseSettingsFile(sLocalFileName) != 0) {
                                    m_sLastError = "Error parsing device server settings file: " + m_sLastError;
                                    return 1;
                                }

                            }
                        }

                    }

                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (doInitServerSettingsFile): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Splits the file on the system line separator and hands each piece to parseSettingsLine.
         * That method's return value is not checked, so a bad line is skipped and parsing goes on.
         */
        private int parseSettingsFile(String sFileName) {
            try {
                Scanner oScanner = new Scanner(new File(sFileName));
                oScanner.useDelimiter(System.getProperty("line.separator"));

                while (oScanner.hasNext()) {
                    parseSettingsLine(oScanner.next());
                }

                oScanner.close();

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (parseSettingsFile): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * A line without ':' is ignored. The name is the text before the first ':' and the value
         * the next ':'-delimited piece, both trimmed and upper-cased. "Auto Logoff Minutes: 15"
         * gives "AUTO LOGOFF MINUTES" and "15"; a value containing ':' is cut at it.
         */
        private int parseSettingsLine(String sLine) {
            Scanner oScannerLine;
            String sParameter;
            String sValue;
            String sDelimiter = ":";

            try {
                if (sLine.contains(sDelimiter)) {
                    oScannerLine = new Scanner(sLine);
                    oScannerLine.useDelimiter(sDelimiter);

                    sParameter = oScannerLine.next().trim().toUpperCase(Locale.getDefault());
                    sValue = oScannerLine.next().trim().toUpperCase(Locale.getDefault());

                    if (sParameter.equalsIgnoreCase("Require User Finger")) {
                        // Yes/no settings are true only for ON, YES or TRUE; any other value sets
                        // them false.
                        m_bRequireUserFinger = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Allow User Finger Enroll")) {
                        m_bAllowUserFingerEnroll = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("User Allowed Fingers")) {
                        // String settings keep the upper-cased value, so usernames, finger labels
                        // and possible-hit values are stored in upper case.
                        m_sUserAllowedFingers = sValue;

                    } else if (sParameter.equalsIgnoreCase("Allowed Fingers")) {
                        m_sAllowedFingers = sValue;

                    } else if (sParameter.equalsIgnoreCase("Fingers")) {
                        String sFingers;
                        String[] aFingers;

                        // The first label sets m_iFinger1 and each later label sets m_iFinger2, so
                        // with more than two the last one wins.
                        m_oAppPreferences.putFingers(sValue);

                        sFingers = sValue;
                        aFingers = sFingers.split(",");
                        for (int iFinger = 0; iFinger < aFingers.length; iFinger++) {
                            String sFinger = aFingers[iFinger].trim();
                            if (iFinger == 0) {
                                m_iFinger1 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                            } else {
                                m_iFinger2 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                            }
                        }

                    } else if (sParameter.equalsIgnoreCase("Capture Multi Minutes VMw")) {
                        // Integer.valueOf throws on a non-numeric value; the catch below turns
                        // that into a return of 1.
                        m_iCaptureMultiMinutes = Integer.valueOf(sValue);

                    } else if (sParameter.equalsIgnoreCase("Capture Multi On Login")) {
                        m_bCaptureMultiOnLogin = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Hide Capture Multi")) {
                        m_bHideCaptureMulti = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Hide Capture One")) {
                        m_bHideCaptureOne = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Register Machine Only")) {
                        m_bRegisterMachineOnly = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Android Hide Name Column")) {
                            m_bHideNameColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Android Show Date Column")) {
                        m_bShowDateColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Auto Logoff Minutes")) {
                        m_iAutoLogoffMinutes = Integer.valueOf(sValue);

                    } else if (sParameter.equalsIgnoreCase("Review Status")) {
                        m_bReviewStatus = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Review Status Active Mode")) {
                        m_bReviewStatusActiveMode = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Possible Hit Prompt") || sParameter.equalsIgnoreCase("Possible Hit Prompts")) {
                        m_bPossibleHitPrompts = true;

                        // Both possible-hit lists are split on commas and trimmed per entry, which
                        // keeps index k of each list paired.
                        m_sPossibleHitPrompts = sValue.split(",");
                        for (int iPrompt=0; iPrompt<m_sPossibleHitPrompts.length; iPrompt++) {
                            m_sPossibleHitPrompts[iPrompt] = m_sPossibleHitPrompts[iPrompt].trim();
                        }

                    } else if (sParameter.equalsIgnoreCase("Possible Hit Value") || sParameter.equalsIgnoreCase("Possible Hit Values")) {
                        m_bPossibleHitValues = true;

                        m_sPossibleHitValues = sValue.split(",");
                        for (int iValue=0; iValue<m_sPossibleHitValues.length; iValue++) {
                            m_sPossibleHitValues[iValue] = m_sPossibleHitValues[iValue].trim();
                        }

                    } else if (sParameter.equalsIgnoreCase("Skip Login")) {
                        m_bSkipLogin = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Skip Login Username")) {
                        m_sSkipLoginUsername = sValue;

                    } else if (sParameter.equalsIgnoreCase("No CJIS Data")) {
                        m_bNoCJISData = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Remember Last Username")) {
                        m_bRememberLastUsername = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("No Password")) {
                        m_bNoPassword = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");

                    } else if (sParameter.equalsIgnoreCase("Search Queue")) {
                        m_bSearchQueue = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    }

                    oScannerLine.close();
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (parseSettingsLine): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Stores the server's result-type count and labels; both are set only when the call and
         * the server's success flag both succeed.
         */
        private int readServerSearchTypes() {
            FPS oFPS;
            FPSSearchResultTypesObj oSearchResultTypesObj;
            int iRet;

            try {
                oFPS = new FPS(m_sURL);
                oSearchResultTypesObj = new FPSSearchResultTypesObj();

                iRet = oFPS.SearchResultTypes(oSearchResultTypesObj);
                if (iRet != 0) {
                    m_sLastError = oFPS.LastError();
                    return iRet;
                }

                if (!oSearchResultTypesObj.getSuccess()) {
                    m_sLastError = "Server Search Result Types Error: " + oSearchResultTypesObj.getErrorStr();
                    return 1;
                }

                m_iNumResultTypes = oSearchResultTypesObj.getResultTypeNum();
                m_sResultTypes = oSearchResultTypesObj.getResultType();

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (readServerSearchTypes): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * With review status on, the values and descriptions come from the server and the count is
         * the length of the values. Otherwise a fixed list of three values, 1, 2 and 0, is used
         * with matching descriptions.
         */
        private int readServerReviewStatusValues() {
            FPS oFPS;
            FPSReviewStatusListObj oReviewStatusListObj;
            int iRet;
            int[] aTemp;
            ArrayList<String> oArrString;

            try {
                if (m_bReviewStatus) {
                    oFPS = new FPS(m_sURL);
                    oReviewStatusListObj = new FPSReviewStatusListObj();

                    iRet = oFPS.ReviewStatusList(oReviewStatusListObj);
                    if (iRet != 0) {
                        m_sLastError = oFPS.LastError();
                        return iRet;
                    }

                    if (!oReviewStatusListObj.getSuccess()) {
                        m_sLastError = "Server Search Retrieve Review Status List Error: " + oReviewStatusListObj.getErrorStr();
                        return 1;
                    }

                    m_iReviewStatusVals = oReviewStatusListObj.getVals();
                    m_sReviewStatusDescriptions = oReviewStatusListObj.getDescriptions();
                    m_iNumReviewStatusValues = m_iReviewStatusVals.length;
                } else {
                    aTemp = new int[] {1, 2, 0};
                    m_iReviewStatusVals = Arrays.copyOf(aTemp, aTemp.length);

                    oArrString = new ArrayList<String>();
                    oArrString.add("Arrested YES");
                    oArrString.add("Arrested NO");
                    oArrString.add("Unknown");
                    m_sReviewStatusDescriptions = oArrString.toArray(new String[oArrString.size()]);

                    m_iNumReviewStatusValues = 3;
                }

                return 0;

            } catch (Exception oEx) {
                oEx.printStackTrace();
                m_sLastError = "Error (readServerReviewStatusValues): " + oEx.getMessage();
                return 1;
            }

        }

        /**
         * Throwing variant used inside InitTask: unlike the outer writeFile, it reports failure by
         * exception rather than by return code.
         */
        private void writeFile(byte[] data, String fileName) throws IOException {
            FileOutputStream out = new FileOutputStream(fileName);
            out.write(data);
            out.close();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // After a Bluetooth prompt the normal completion is skipped; the prompt's result runs
            // init or opens autocapture.
            m_oInitTask = null;

            if (m_bEnableBluetooth) {
                m_bEnableBluetooth = false;

            } else {
                showProgress(false);

                if (success) {
                    // The adapter is built only after a successful init, from the settings and
                    // result types just loaded.
                    m_oAdapter = new TransactionAdapter(m_oCurrentContext, m_oTransactions);
                    m_oAdapter.setNumResultTypes(m_iNumResultTypes);
                    m_oAdapter.setResultTypes(m_sResultTypes);
                    m_oAdapter.setHideNameColumn(m_bHideNameColumn);
                    m_oAdapter.setShowDateColumn(m_bShowDateColumn);
                    m_lvTransactions.setAdapter(m_oAdapter);

                    if (m_bNoPassword) {
                        invalidateOptionsMenu();
                    }

                    if (m_bHideCaptureMulti) {
                        m_btnCaptureMulti.setVisibility(View.GONE);
                    }

                    if (m_bHideCaptureOne) {
                        m_btnCaptureOne.setVisibility(View.GONE);
                    }

                    m_txtStatusMessage.setText("Initialization complete");

                    // Marks init as complete, which unlocks the password and retention menus and
                    // stops onCreate from setting up again.
                    m_bInited = true;

                    // After a device-id change the user is already logged in, so the screen is
                    // rebuilt and capture resumes without a new login. Autocapture reopens only
                    // when it is not already open.
                    if (m_bReInitForRegistration) {
                        m_bReInitForRegistration = false;

                        m_txtStatusMessage.setText("");
                        if (doScreenSetup() != 0) {
                            m_txtStatusMessage.setText(m_sLastError);
                        } else {
                            m_btnCaptureOne.setEnabled(true);
                            m_btnCaptureMulti.setEnabled(true);

                            if (!m_bTimerRunning) {
                                StartStopTimer();
                            }

                            if (!m_bScannerOpen) {
                                if (m_bCaptureMultiOnLogin) {
                                    btnCaptureMulti_Click(null);
                                }
                            }
                        }
                    } else {
                        // On a first init, login follows; a failure to start it is shown as the
                        // status text.
                        if (doLogin() != 0) {
                            m_txtStatusMessage.setText(m_sLastError);
                        }
                    }
                } else {
                    m_txtStatusMessage.setText("");

                    // The failure alert shows the device id in its title and the server URL after
                    // the error, for checking settings.
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name) + ": DID - " + m_oAppPreferences.getDeviceId(), m_sLastError + "\r\n \r\nURL:\r\n" + m_sURL);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the task and hides the progress; the alert is skipped when a
            // menu action cancelled init on purpose.
            m_oInitTask = null;
            showProgress(false);
            m_txtStatusMessage.setText("");

            if (!m_bCheckInit) {
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Init Cancelled");
            }
        }
    }

}
