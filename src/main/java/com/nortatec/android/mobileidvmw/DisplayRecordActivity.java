/*
 * Shows one search transaction's record. The transaction arrives as an intent extra, and onCreate
 * fills the header fields and an optional association photo from it. refreshHits then starts a
 * DisplayHitTask, which uses the FPS library against the given URL to get the hit count and, for
 * the current hit number, its data items and thumbnail. The task stores its results in activity
 * fields on the background thread, and onPostExecute then calls setData or setError on the UI
 * thread to build the view. The Next and Prev arrows change the hit number and start a new
 * retrieval, while the Refresh menu item also forces the hit count to be queried again.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultThumbnailReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultsMultiObj;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DisplayRecordActivity extends Activity {

    private ImageView mImgAssociationPhoto;
    private ImageView mImgHitPhoto;
    private TextView mTxtHitCount;
    private TextView mTxtName;
    private TextView mTxtAssociationNameGiven;
    private TextView mTxtAssociationDescription;
    private TextView mTxtDatePrinted;
    private ProgressBar mPbProgressBar;
    private ImageView mImgPrev;
    private ImageView mImgNext;
    private ScrollView mSvScrollView;
    private LinearLayout mLlDataControl;

    /**
     * Server address taken from the "URL" extra and passed to each new FPS instance in doRetrieve.
     */
    private String m_sURL = "";
    /**
     * When true, the name lookup and the data rows are skipped, and an empty name is not replaced
     * with "Unknown".
     */
    private boolean m_bNoCJISData = false;
    /**
     * Supplies the search key, hit counts and status strings; doRetrieve writes pending state, hit
     * count and result types back into it after the first query.
     */
    private Transaction m_oTransaction = null;
    /**
     * One-based hit number sent with each data and thumbnail request; setButtons enables Prev only
     * above 1 and Next only below the total hit count.
     */
    private int m_iHitId = 1;
    /**
     * True means the next retrieval first runs the multi-result query; doRetrieve clears it only
     * after that query fully succeeds, and the Refresh menu item sets it again.
     */
    private Boolean m_bFirst = true;
    /**
     * True once the thumbnail for the current hit number is held in m_oImage, so a plain refresh
     * does not fetch it again; Next and Prev clear it.
     */
    private Boolean m_bImageDone = false;
    /**
     * Message written by doRetrieve on any failure and shown by setError.
     */
    private String m_sLastError = "";
    /**
     * Thumbnail bytes for the current hit; setData decodes them only when there are more than 2
     * bytes.
     */
    private byte[] m_oImage;
    /**
     * Value of the first data item whose prompt is "Name" or "Name:" (case ignored), the no-hit
     * status text, or empty.
     */
    private String m_sName = "";
    /**
     * Prompts and values are parallel arrays, read in setData for indexes 0 to m_iNumDataItems -
     * 1.
     */
    private String[] m_sDataPrompts;
    private String[] m_sDataVals;
    private int m_iNumDataItems = 0;

    /**
     * Task currently retrieving, or null when none is running; refreshHits cancels it before
     * starting another.
     */
    private DisplayHitTask m_oDisplayHitTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_display_record);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent oIntent = getIntent();
        m_sURL = oIntent.getStringExtra("URL");
        m_bNoCJISData = oIntent.getBooleanExtra("No CJIS Data",false);
        m_oTransaction = (Transaction)oIntent.getSerializableExtra("Transaction");
        // Cleared so that the first retrieval also fetches the thumbnail.
        m_bImageDone = false;

        mImgAssociationPhoto = findViewById(R.id.imgAssociationPhoto);
        mImgHitPhoto = findViewById(R.id.imgHitPhoto);
        mTxtHitCount = findViewById(R.id.txtHitCount);
        mTxtName = findViewById(R.id.txtName);
        mTxtAssociationNameGiven = findViewById(R.id.txtAssociationNameGiven);
        mTxtAssociationDescription = findViewById(R.id.txtAssociationNameDescription);
        mTxtDatePrinted = findViewById(R.id.txtDatePrinted);
        mPbProgressBar = findViewById(R.id.pbProgressBar);
        mImgPrev = findViewById(R.id.imgPrev);
        mImgNext = findViewById(R.id.imgNext);
        mSvScrollView = findViewById(R.id.svScrollView);
        mLlDataControl = findViewById(R.id.llDataControl);

        mTxtName.setText("");
        if (m_oTransaction.getSent() == false){
            mTxtName.setText("Waiting for Send");
        }
        else if (m_oTransaction.getError() == true){
            mTxtName.setText("Error");
        }

        mTxtAssociationNameGiven.setText("Name Given:  " + m_oTransaction.getMoniker());
        mTxtAssociationDescription.setText("Description: " + m_oTransaction.getDescription());
        DateFormat oDF = new DateFormat();
        // The pattern gives month/day/year without zero padding, then 12-hour time with an AM/PM
        // marker.
        mTxtDatePrinted.setText("Printed on:  " + oDF.format("M/d/yyyy h:mm a", m_oTransaction.getDTCaptured()));

        // The photo appears and becomes tappable only when a file name is set and the file exists;
        // otherwise the layout's own image stays and tapping does nothing.
        if(!m_oTransaction.getAssociationFrontViewFileName().isEmpty()) {
            File oFile = new File(m_oTransaction.getAssociationFrontViewFileName());
            if (oFile.exists()) {
                Bitmap oBMP = BitmapFactory.decodeFile(oFile.getAbsolutePath());
                mImgAssociationPhoto.setImageBitmap(oBMP);
                mImgAssociationPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImgAssociationPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is read again when tapped, and its whole content is passed as a
                        // byte array; any failure, including a missing file, shows an alert with
                        // the exception message.
                        try {
                            Intent oIntent = new Intent(DisplayRecordActivity.this, DisplayImageActivity.class);
                            oIntent.putExtra("Name", m_sName);
                            oIntent.putExtra("Image", readFile(new File(m_oTransaction.getAssociationFrontViewFileName())));
                            startActivity(oIntent);
                        } catch (Exception e) {
                            Alert.showInfo(DisplayRecordActivity.this, getResources().getString(R.string.app_name), "Error (Photo): %s", e.getMessage());
                        }
                    }
                });
            }
        }

        // Starts the first retrieval, which also sets the name line and the hit arrows.
        refreshHits();
   }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_display_record, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_refresh:
                // Setting m_bFirst makes the task query the hit count and pending state again;
                // m_bImageDone is left as it is, so a thumbnail already loaded is kept.
                m_bFirst = true;
                refreshHits();
                return true;

            case R.id.action_recordinfo:
                DateFormat oDF = new DateFormat();
                String sMsg;

                // A Date of 0 marks a timestamp that is not set, so each later line is added only
                // when its timestamp differs from it.
                sMsg = "Captured: " + oDF.format("M/d HH:mm",m_oTransaction.getDTCaptured());
                if (!new Date(0).equals(m_oTransaction.getDTSendStart())) {
                    sMsg += "\r\nSend start: " + oDF.format("M/d HH:mm",m_oTransaction.getDTSendStart());
                }
                if (!new Date(0).equals(m_oTransaction.getDTSendComplete())) {
                    sMsg += "\r\nSend done: " + oDF.format("M/d HH:mm", m_oTransaction.getDTSendComplete());
                }
                // The first-response line needs at least one result that is no longer pending and
                // a response time that is set.
                if (m_oTransaction.areAnyNotPending() && !new Date(0).equals(m_oTransaction.getDTResponse())) {
                    sMsg += "\r\nFirst Response: " + oDF.format("M/d HH:mm",m_oTransaction.getDTResponse());
                    // Example: a difference of 3,725,000 ms gives 3725 % 60 = 5 seconds, 62 % 60 =
                    // 2 minutes and 1 hour, shown as "1 hour 2 minute(s) end-to-end"; once hours
                    // are present, seconds are dropped, and 45,000 ms gives "45 seconds
                    // end-to-end".
                    long lDiff = m_oTransaction.getDTResponse().getTime() - m_oTransaction.getDTSendStart().getTime();
                    long lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    long lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    long lHours = TimeUnit.MILLISECONDS.toHours(lDiff);
                    String sDiff;
                    if(lHours > 0) {
                        if (lHours == 1) {
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        }
                    }
                    else if(lMinutes > 0) {
                        if (lMinutes == 1) {
                            sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        }
                    }
                    else {
                        sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }
                    sMsg += "\r\n  * " + sDiff;
                }
                // The last-response line appears only for transactions with more than one result
                // type whose response is complete, and it is timed from send start to response
                // complete in the same way.
                if (
                        m_oTransaction.getNumResultTypes() > 1
                        &&
                        m_oTransaction.getResponseComplete() == true
                        &&
                        !new Date(0).equals(m_oTransaction.getDTResponseComplete())) {
                    sMsg += "\r\n\r\nLast Response: " + oDF.format("M/d HH:mm", m_oTransaction.getDTResponseComplete());
                    long lDiff = m_oTransaction.getDTResponseComplete().getTime() - m_oTransaction.getDTSendStart().getTime();
                    long lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    long lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    long lHours = TimeUnit.MILLISECONDS.toHours(lDiff);
                    String sDiff;
                    if(lHours > 0) {
                        if (lHours == 1) {
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        }
                    }
                    else if(lMinutes > 0) {
                        if (lMinutes == 1) {
                            sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        }
                    }
                    else {
                        sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }
                    sMsg += "\r\n  * " + sDiff;
                }

                Alert.showInfo(this,getResources().getString(R.string.app_name),sMsg);
                return true;

            case R.id.action_viewprints:
                Intent oIntent = new Intent(this, ViewPrintsActivity.class);
                // The same transaction object is passed on as a serializable extra.
                oIntent.putExtra("Transaction", m_oTransaction);
                startActivity(oIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Reads a whole file into memory. If the length is 2^31 bytes or more, the int cast changes it
     * (2,147,483,648 becomes -2,147,483,648), so the mismatch throws before any array is
     * allocated. The finally block closes the file on success and on failure.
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
            // readFully throws EOFException if the file has fewer bytes than its reported length.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }


    private void refreshHits() {
        if (m_oDisplayHitTask != null) {
            // The field is set to null right after cancelling, so the old task's onCancelled sees
            // another reference and does not clear the task started below.
            m_oDisplayHitTask.cancel(true);
            m_oDisplayHitTask = null;
        }

        mTxtName.setText("");
        mTxtHitCount.setVisibility(View.GONE);
        mPbProgressBar.setVisibility(View.VISIBLE);
        // Called before the retrieval, so the arrows and the hit text come from the transaction's
        // current counts and from m_iHitId.
        setButtons();

        // Removes the rows of the previous hit so that setData and setError do not append to them.
        if(mLlDataControl.getChildCount() > 0){
            mLlDataControl.removeAllViews();
        }

        m_oDisplayHitTask = new DisplayHitTask();
        m_oDisplayHitTask.execute((Void) null);
    }

    /**
     * Updates the arrows and hit text from the total hit count. Example: with total 3 and hit 1,
     * Next is enabled, Prev is disabled, and the text reads "Hit 1 of 3". With no hits, the arrows
     * are hidden and the name and hit text show the waiting status until the response is complete,
     * then the no-hit status.
     */
    private void setButtons(){
        if (m_oTransaction.getTotalHitCount() > 0) {
            mImgNext.setVisibility(View.VISIBLE);
            mImgNext.setEnabled(m_iHitId < m_oTransaction.getTotalHitCount());
            mImgPrev.setVisibility(View.VISIBLE);
            mImgPrev.setEnabled(m_iHitId > 1);
            mTxtHitCount.setText("Hit " + m_iHitId + " of " + m_oTransaction.getTotalHitCount());
        } else {
            if (m_oTransaction.getResponseComplete() == false) {
                mTxtName.setText(m_oTransaction.getStringForStatus(Transaction.TransactionStatus.WaitingForResponse));
                mImgNext.setVisibility(View.GONE);
                mImgPrev.setVisibility(View.GONE);
                mTxtHitCount.setText(m_oTransaction.getStringForStatus(Transaction.TransactionStatus.WaitingForResponse));
            } else if (m_oTransaction.getTotalHitCount() == 0) {
                mTxtName.setText(m_oTransaction.getStringForStatus(Transaction.TransactionStatus.NoHit));
                mImgNext.setVisibility(View.GONE);
                mImgPrev.setVisibility(View.GONE);
                mTxtHitCount.setText(m_oTransaction.getStringForStatus(Transaction.TransactionStatus.NoHit));
            }
        }
    }

   /**
    * Builds the view for the current hit on the UI thread from the fields doRetrieve filled in,
    * after refreshHits has emptied the data container.
    */
   private void setData() {

       String sNEW_LINE = System.getProperty("line.separator");

       Boolean bLastColored = true;
       String sName = m_sName;
       // "Unknown" is used only when data may be shown and no Name item was found; with
       // m_bNoCJISData set, an empty name stays blank.
       if (sName.isEmpty() && m_bNoCJISData == false) {
           sName = "Unknown";
       }
       boolean bImage = false;

       setButtons();

       mTxtName.setText(sName);

       // Arrays of 2 bytes or less, or null, count as no image.
       if (m_oImage != null && m_oImage.length > 2){
           bImage = true;
           Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);
           mImgHitPhoto.setImageBitmap(oBMP);
           mImgHitPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
           mImgHitPhoto.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   try {
                       Intent oIntent = new Intent(DisplayRecordActivity.this, DisplayImageActivity.class);
                       oIntent.putExtra("Name",m_sName);
                       oIntent.putExtra("Image", m_oImage);
                       startActivity(oIntent);
                   } catch (Exception e) {
                   }
               }
           });
       }
       // With no image, the default photo is shown and the click listener is removed, so a tap
       // cannot open the viewer with the previous hit's data.
       if (bImage == false) {
           mImgHitPhoto.setImageDrawable(getResources().getDrawable(R.drawable.defaultphoto));
           mImgHitPhoto.setOnClickListener(null);
       }


       if (m_bNoCJISData == false) {
           for (int iDataItem = 0; iDataItem < m_iNumDataItems; iDataItem++) {
               // Every colon is removed, so a "Name:" prompt becomes "Name" before the skip check
               // below.
               String sPrompt = m_sDataPrompts[iDataItem].replaceAll(":", "");
               String sValue = m_sDataVals[iDataItem];

               // Text Blob data is handled differently -- just a title and a clickable '>' arrow for bringing up the full screen page
               if (sValue.contains(sNEW_LINE)) {
                   LinearLayout llTextBlobArrow = new LinearLayout(DisplayRecordActivity.this);
                   llTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   llTextBlobArrow.setOrientation(LinearLayout.HORIZONTAL);
                   llTextBlobArrow.setTag(R.string.TAG_TITLE,sPrompt);
                   llTextBlobArrow.setTag(R.string.TAG_TEXTBLOB,sValue);
                   llTextBlobArrow.setClickable(true);

                   TextView txtDataPrompt = new TextView(DisplayRecordActivity.this);
                   txtDataPrompt.setText(sPrompt);
                   txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.dataheadercolor));
                   txtDataPrompt.setPadding(20,0,20,5);
                   txtDataPrompt.setTextSize(20);
                   TextView txtTextBlobArrow = new TextView(DisplayRecordActivity.this);
                   txtTextBlobArrow.setText(">");
                   txtTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   txtTextBlobArrow.setBackgroundColor(getResources().getColor(R.color.dataheadercolor));
                   txtTextBlobArrow.setPadding(20,0,20,5);
                   txtTextBlobArrow.setTextSize(20);
                   txtTextBlobArrow.setGravity(Gravity.RIGHT);
                   llTextBlobArrow.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           Intent oIntent = new Intent(DisplayRecordActivity.this, TextBlobActivity.class);
                           // The title and text are read from the clicked view's tags, not from
                           // loop variables.
                           oIntent.putExtra("Title", (String)v.getTag(R.string.TAG_TITLE));
                           oIntent.putExtra("TextBlob", (String)v.getTag(R.string.TAG_TEXTBLOB));
                           startActivity(oIntent);
                       }
                   });
                   llTextBlobArrow.addView(txtDataPrompt);
                   llTextBlobArrow.addView(txtTextBlobArrow);
                   mLlDataControl.addView(llTextBlobArrow);
                   // Only blob rows get a separator line below them.
                   drawLineSeparator(mLlDataControl);
               }
               else //normal data
               {
                   //Skip Name (since it's already displayed above in the panel)
                   if (sPrompt.equalsIgnoreCase("Name") || sPrompt.equalsIgnoreCase("Name:")){
                       continue;
                   }
                   TextView txtDataPrompt = new TextView(DisplayRecordActivity.this);
                   txtDataPrompt.setText(sPrompt);
                   txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   // bLastColored starts true, so the first normal item is white, the next light
                   // gray, and so on; blob rows and the skipped Name item do not change the
                   // alternation.
                   if (bLastColored) {
                       txtDataPrompt.setBackgroundColor(Color.WHITE);
                   } else {
                       txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.lightergray));
                   }
                   txtDataPrompt.setPadding(20,0,20,0);
                   txtDataPrompt.setTextSize(20);
                   mLlDataControl.addView(txtDataPrompt);

                   TextView txtDataValue = new TextView(DisplayRecordActivity.this);
                   txtDataValue.setText(sValue);
                   txtDataValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   if (bLastColored) {
                       txtDataValue.setBackgroundColor(Color.WHITE);
                   } else {
                       txtDataValue.setBackgroundColor(getResources().getColor(R.color.lightergray));
                   }
                   txtDataValue.setPadding(20,0,20,5);
                   txtDataValue.setTextSize(16);
                   txtDataValue.setClickable(true);
                   mLlDataControl.addView(txtDataValue);

                   bLastColored = !bLastColored;
               }
           }
       }
    }

    /**
     * Appends a full-width divider 4 pixels high; LayoutParams sizes are in pixels.
     */
    private void drawLineSeparator(LinearLayout llLayout) {
        View viewLine = new View(DisplayRecordActivity.this);
        viewLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        viewLine.setBackgroundColor(getResources().getColor(R.color.lineseparatorcolor));
        llLayout.addView(viewLine);

    }

    /**
     * Shows the last error message under the name line, in the data container that refreshHits has
     * just emptied.
     */
    private void setError() {
        mTxtName.setText("Error");
        TextView txtError = new TextView(DisplayRecordActivity.this);
        txtError.setText(m_sLastError);
        mLlDataControl.addView(txtError);
    }


    /**
     * The index is not range-checked here; setButtons disables Next at the last hit. Clearing
     * m_bImageDone fetches the new hit's thumbnail, while m_bFirst stays false, so the hit count
     * is not queried again.
     */
    public void btnNext_Click(View view){
        m_iHitId++;
        m_bImageDone = false;
        refreshHits();
    }

    /**
     * Prev relies on setButtons disabling the arrow at hit 1.
     */
    public void btnPrev_Click(View view){
        m_iHitId--;
        m_bImageDone = false;
        refreshHits();
    }

    /**
     * Tapping the name scrolls the record back to the top.
     */
    public void txtName_Click(View view){
        mSvScrollView.scrollTo(0,0);
    }


    /**
     * Runs the server queries off the UI thread and reports success as a Boolean to onPostExecute.
     */
    public class DisplayHitTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            // With an empty search key nothing is queried, and the result is still true, so
            // setData runs with whatever the fields already hold.
            if (m_oTransaction.getSearchKey().isEmpty() == false) {
                if (doRetrieve() != 0) {
                    return false;
                }
            }
            return true;
        }


        /**
         * Returns 0 on success, or the library's nonzero code or 1 on failure, always setting
         * m_sLastError before a nonzero return. It writes activity fields from the background
         * thread, and setData reads them only after onPostExecute.
         */
        private int doRetrieve() {

            try {
                FPS oFPS;
                // A new FPS instance is created for each retrieval.
                oFPS = new FPS(m_sURL);

                int iRet;
                if (m_bFirst) {
                    FPSSearchResultsMultiObj oSearchResultsMultiObj = new FPSSearchResultsMultiObj();
                    oSearchResultsMultiObj.setReferenceId(m_oTransaction.getSearchKey());
                    iRet = oFPS.SearchResultsMulti(oSearchResultsMultiObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Results Error: " + oFPS.LastError();
                        return iRet;
                    }
                    // The call itself can succeed while the server reports failure; that case
                    // returns 1 with the server's error text.
                    if (oSearchResultsMultiObj.getSuccess() == false) {
                        m_sLastError = "Server Search Results Error: " + oSearchResultsMultiObj.getErrorStr();
                        return 1;
                    }

                    // Save pending state, hit count and result types to the Transaction
                    m_oTransaction.setPending(oSearchResultsMultiObj.getSearchPending());
                    m_oTransaction.setNumHits(oSearchResultsMultiObj.getNumberOfHits());
                    m_oTransaction.setResultTypeSuccess(oSearchResultsMultiObj.getResultTypeSuccess());
                    m_oTransaction.setResultTypeErrorStr(oSearchResultsMultiObj.getResultTypeErrorStr());

                    // Cleared only after both checks pass, so a failed first query is repeated on
                    // the next refresh.
                    m_bFirst = false;
                }

                // With no hits, neither data nor thumbnail is requested, and the name becomes the
                // no-hit status text.
                if (m_oTransaction.getTotalHitCount() == 0) {
                    m_sName = m_oTransaction.getStringForStatus(Transaction.TransactionStatus.NoHit);
                }
                else {

                    FPSSearchResultDataReturnObj oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
                    oSearchResultDataReturnObj.setReferenceId(m_oTransaction.getSearchKey());
                    oSearchResultDataReturnObj.setHitId(m_iHitId);
                    iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                        return iRet;
                    }
                    // The arrays are replaced for every hit number retrieved.
                    m_sDataPrompts = oSearchResultDataReturnObj.getDataPrompts();
                    m_sDataVals = oSearchResultDataReturnObj.getDataVals();
                    m_iNumDataItems = oSearchResultDataReturnObj.getNumDataItems();

                    m_sName = "";
                    // The search stops at the first Name item; with m_bNoCJISData set, m_sName
                    // stays empty.
                    if (m_bNoCJISData == false) {
                        for (int iDataItem = 0; iDataItem < oSearchResultDataReturnObj.getNumDataItems(); iDataItem++) {
                            String sPrompt = oSearchResultDataReturnObj.getDataPrompts()[iDataItem];
                            String sValue = oSearchResultDataReturnObj.getDataVals()[iDataItem];

                            if (sPrompt.equalsIgnoreCase("Name") || sPrompt.equalsIgnoreCase("Name:")) {
                                m_sName = sValue;
                                break;
                            }
                        }
                    }

                    // The thumbnail is fetched once per hit number, and m_bImageDone is set only
                    // after it is stored.
                    if (m_bImageDone == false) {
                        FPSSearchResultThumbnailReturnObj oSearchResultThumbnailReturnObj = new FPSSearchResultThumbnailReturnObj();
                        oSearchResultThumbnailReturnObj.setReferenceId(m_oTransaction.getSearchKey());
                        oSearchResultThumbnailReturnObj.setHitId(m_iHitId);
                        iRet = oFPS.SearchResultThumbnailReturn(oSearchResultThumbnailReturnObj);
                        if (iRet != 0) {
                            m_sLastError = "Search Result Image Return Error: " + oFPS.LastError();
                            return iRet;
                        }
                        m_oImage = oSearchResultThumbnailReturnObj.getImage();
                        m_bImageDone = true;
                    }
                }

            } catch (Exception e) {
                // Any exception, including one from the library, is reduced to return code 1 with
                // its message.
                e.printStackTrace();

                m_sLastError = "Error (doRetrieve): " + e.getMessage();
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field means the next refreshHits has no finished task to cancel.
            m_oDisplayHitTask = null;
            mPbProgressBar.setVisibility(View.GONE);
            mTxtHitCount.setVisibility(View.VISIBLE);

            // success is the result of doInBackground: true leads to setData, and false to
            // setError with m_sLastError.
            if (success) {
                setData();
            }
            else{
                setError();
            }
        }

        @Override
        protected void onCancelled() {
            // The field is cleared only if it still refers to this task, so a newer task started
            // by refreshHits keeps its reference.
            if (m_oDisplayHitTask == this) {
                m_oDisplayHitTask = null;
            }
        }
    }

}
