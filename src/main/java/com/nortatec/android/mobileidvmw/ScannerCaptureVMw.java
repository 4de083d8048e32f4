/*
 * Activity that receives two fingerprint images from a BioB device, previews them, and saves each
 * one as a BMP file and a WSQ file at paths given in the launching intent. onCreate reads the
 * paths and finger numbers, then startStopObex opens the BioB and registers eventCallBack. Image
 * events fill m_vFir, which eventCallBack splits into two fingerImg objects and hands to UI
 * runnables through m_oHandler. OK, the home button and auto-send all end in doFinish. doFinish
 * closes the BioB, writes the files when m_bCaptured is set, and returns the finger positions and
 * the capture flag as the result.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crossmatch.BioB;
import com.crossmatch.BioBSdk;
import com.crossmatch.MobileExtBioBData;
import com.crossmatch.fingerImg;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

public class ScannerCaptureVMw extends Activity implements BioBSdk {
	/**
	 * Set to the activity itself and used as the context for the Alert dialogs.
	 */
	private Context m_oCurrentContext = this;
	
	private AppPreferences m_oAppPreferences;
	private TextView m_txtInstructions;
	private Button m_btnOK;
	private TextView m_txtFinger1;
	private ImageView m_imgFinger1;
	private TextView m_txtFinger2;
	private ImageView m_imgFinger2;
	private CheckBox m_chkAutoSend;
	
	private BioB m_oObexServer;
	/**
	 * The BioB callbacks registered in startStopObex fill this vector; eventCallBack reads it and
	 * then empties it.
	 */
	private Vector<byte []> m_vFir;
	/**
	 * Scratch vector that getImages refills for each received buffer.
	 */
	private Vector<fingerImg> m_oFImgs;
	private MobileExtBioBData m_oExtBioBData;
	private String m_sData;
	private fingerImg m_oFImg1;
	private fingerImg m_oFImg2;
    /**
     * True from a successful open in startStopObex until CloseScanner, and it decides whether
     * startStopObex opens or closes.
     */
    boolean m_bServerOpen = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * eventCallBack run on the UI thread.
	 */
	final Handler m_oHandler = new Handler();
	private FingerPos fPos = new FingerPos();
	LinearLayout layout;
	
	private String m_sFP1FileNameBMP = "";
	private String m_sFP1FileNameWSQ = "";
	private String m_sFP2FileNameBMP = "";
	private String m_sFP2FileNameWSQ = "";
	
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;
	
	/**
	 * updateUI, btnOK_Click and callDoFinish set this, and cancel clears it; doFinish writes files
	 * only when it is true, and the image click handlers open previews only when it is true.
	 */
	private Boolean m_bCaptured = false;
	private String m_sLastError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_capture_vmw);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sFP1FileNameBMP = oIntent.getStringExtra("FP1FileNameBMP");
		m_sFP1FileNameWSQ = oIntent.getStringExtra("FP1FileNameWSQ");
		m_sFP2FileNameBMP = oIntent.getStringExtra("FP2FileNameBMP");
		m_sFP2FileNameWSQ = oIntent.getStringExtra("FP2FileNameWSQ");
		
		// Both extras must be numeric strings, or Integer.valueOf throws and onCreate fails; a
		// cancel returns them unchanged.
		m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
		m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));

		m_txtInstructions = findViewById(R.id.txtInstructions);
		m_btnOK = findViewById(R.id.btnOK);
		m_txtFinger1 = findViewById(R.id.txtFinger1);
		m_imgFinger1 = findViewById(R.id.imgFinger1);
		m_txtFinger2 = findViewById(R.id.txtFinger2);
		m_imgFinger2 = findViewById(R.id.imgFinger2);
		m_chkAutoSend = findViewById(R.id.chkAutoSend);

		m_oAppPreferences = new AppPreferences(getApplicationContext());
		
		m_chkAutoSend.setChecked(m_oAppPreferences.getAutoSendPrints());

		// Opens the BioB here because m_bServerOpen starts out false.
		startStopObex();
		
		m_imgFinger1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the full image in DisplayImageActivity, labelled with the name that
				// fPos.fPos holds at the image's position index.
				if (m_bCaptured)
				{
					fingerImg fImg = m_oFImg1;
					byte[] fImgTemp = fImg.getFimg();
					Intent oIntent = new Intent(ScannerCaptureVMw.this,DisplayImageActivity.class);
					
					oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
					oIntent.putExtra("Image", fImgTemp);
					startActivity(oIntent);
				}
			}
		});

		m_imgFinger2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_bCaptured)
				{
					fingerImg fImg = m_oFImg2;
					byte[] fImgTemp = fImg.getFimg();
					Intent oIntent = new Intent(ScannerCaptureVMw.this,DisplayImageActivity.class);
					oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
					oIntent.putExtra("Image", fImgTemp);
					startActivity(oIntent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	btnCancel_Click();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Ends without saving: clearing m_bCaptured makes doFinish skip the file writes and return
	 * Captured=false with the finger numbers from the launching intent.
	 */
	public void btnCancel_Click() 
	{
		m_bCaptured = false; 
		if (doFinish() != 0) {
			Alert.showInfo(m_oCurrentContext, 
					 	getResources().getString(R.string.app_name),
					 	m_sLastError
						);
		};
	}

	/**
	 * Submits the captured prints; on failure the alert shows the m_sLastError message that
	 * doFinish's catch stored.
	 */
	public void btnOK_Click(View view) 
	{
		m_bCaptured = true;
		if (doFinish() != 0) {
			Alert.showInfo(m_oCurrentContext, 
					 	getResources().getString(R.string.app_name),
					 	m_sLastError
						);
		};
	}
	
	/**
	 * Closes the BioB only if it was opened, then drops it and clears the flag, so a second call
	 * does nothing more; every path returns 0.
	 */
	private int CloseScanner()
	{
    	if (m_oObexServer != null)
    	{
			if (m_bServerOpen)
			{ 
				m_oObexServer.Close();
			}
    	}
    	m_oObexServer = null;
    	m_bServerOpen = false;
    	return 0;
	}
	
	/**
	 * eventCallBack posts this when auto-send is checked; it is queued after updateUI on the same
	 * handler, so it runs once both images are set.
	 */
	final Runnable callDoFinish = new Runnable(){
		public void run(){
			m_bCaptured = true;
			if (doFinish() != 0) {
				Alert.showInfo(m_oCurrentContext, 
						 	getResources().getString(R.string.app_name),
						 	m_sLastError
							);
			};
		}
	};
	
	/**
	 * Returns 0 after finishing the activity with a result, or 1 after storing a message in
	 * m_sLastError; any exception from file writing, decoding or WSQ compression lands in the
	 * catch.
	 */
	private int doFinish()
	{
		try {
			int iRet = CloseScanner();
			if (iRet != 0)
			{
				return iRet;
			}
			else
			{
				if (m_bCaptured)
				{
					m_txtInstructions.setText("Creating WSQ's ...");
					
					// The finger numbers returned to the caller become the positions the device
					// reported, replacing those from the intent.
					m_iFinger1 = m_oFImg1.getPos();
					m_iFinger2 = m_oFImg2.getPos();

					byte[] fImgTemp;
					File oFile;
					
					// All four old files are deleted before any new one is written, so no file
					// from an earlier capture survives a failure later in this block.
					oFile = new File(m_sFP1FileNameBMP);
					if (oFile.exists())
					{
						oFile.delete();
					}
					oFile = new File(m_sFP1FileNameWSQ);
					if (oFile.exists())
					{
						oFile.delete();
					}
					oFile = new File(m_sFP2FileNameBMP);
					if (oFile.exists())
					{
						oFile.delete();
					}
					oFile = new File(m_sFP2FileNameWSQ);
					if (oFile.exists())
					{
						oFile.delete();
					}
					
					fingerImg fImg = m_oFImg1;
					fImgTemp = fImg.getFimg();

					// The device bytes are stored unchanged as the BMP file, then decoded to a
					// Bitmap because WsqUtilities.compress takes a Bitmap.
					writeFile(fImgTemp, m_sFP1FileNameBMP);
						
					BitmapFactory.Options opt1 = new BitmapFactory.Options();
					Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt1);
					byte[] oWSQ = WsqUtilities.compress(fBmp,  2.0f);
					writeFile(oWSQ, m_sFP1FileNameWSQ);
						
					fImgTemp = m_oFImg2.getFimg();
					writeFile(fImgTemp, m_sFP2FileNameBMP);
						
					BitmapFactory.Options	 opt2 = new BitmapFactory.Options();
					fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt2);
					oWSQ = WsqUtilities.compress(fBmp, 2.0f);
					writeFile(oWSQ, m_sFP2FileNameWSQ);

				}
				// Saved on every successful exit, including cancel, so the checkbox state carries
				// over to the next launch.
				m_oAppPreferences.putAutoSendPrints(m_chkAutoSend.isChecked());
				Intent oIntent = new Intent();
				// Captured is sent as the string "true" or "false", and the finger numbers as
				// decimal strings.
				oIntent.putExtra("Captured", m_bCaptured.toString());
				oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
				oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
				setResult(RESULT_OK, oIntent);
				finish();
			}
		} catch (Exception ex)
		{
			m_sLastError = "Error (doFinish): " + ex.getMessage();
			// the scanner was closed above: open it again so the prints can be recaptured
			if (!m_bServerOpen)
			{
				startStopObex();
			}
			return 1;
		}
		return 0;
	}
	
	@Override
	protected void onDestroy()
	{
		// Closes the BioB only when the activity is really finishing, not when it is destroyed for
		// a configuration change.
		if(isFinishing()){
			CloseScanner();
		}
        super.onDestroy();
	};
	
	/**
	 * Toggles the BioB. When closed, it opens it with fresh vectors and registers this activity
	 * for event codes 1, 2 and 4; otherwise it closes it. Either way it posts a status line and
	 * refreshes the options menu.
	 */
	private boolean startStopObex()
	{
		if (!m_bServerOpen)
		{
		    m_oObexServer = new BioB(this);
		    m_vFir = new Vector<byte[]>();
		    m_oFImgs = new Vector<fingerImg>();
		    m_oExtBioBData = new MobileExtBioBData();
		    m_oObexServer.Open();
		    m_oObexServer.RegisterDeviceCallback(1, m_vFir, m_oExtBioBData);
		    m_oObexServer.RegisterDeviceCallback(2, m_vFir, m_oExtBioBData);
		    m_oObexServer.RegisterDeviceCallback(4, m_vFir, m_oExtBioBData);
		    m_bServerOpen = true;
		    m_sData = "Capture and send two fingerprints on the VMw ...";
		    m_oHandler.post(updateTextUI);
		}
		else
		{
		    CloseScanner();
		    m_sData = "Server closed. Start server to resume.";
		    m_oHandler.post(updateTextUI);
		}
		invalidateOptionsMenu();
		return true;
	}
	
	@Override
	public void eventCallBack(int BioBEvent) {
		try {
			// 1: image data received, 2: transfer started, 4: transfer completed
			if (BioBEvent == 1)
			{
				// getImages splits each buffer into m_oFImgs, and only a count of exactly two is
				// accepted; for example, 3 images show "Incorrect number of fingerprints captured
				// (3)".
				for (int i = 0; i < m_vFir.size(); i++)
				{
					byte[] b = m_vFir.elementAt(i);
				m_oFImgs.removeAllElements();
				m_oObexServer.getImages(b, m_oFImgs);
				if (m_oFImgs.size() == 2)
				{
					m_oFImg1 = m_oFImgs.elementAt(0);
					m_oFImg2 = m_oFImgs.elementAt(1);
					m_oHandler.post(updateUI);
					m_sData = "Fingerprints captured. You may recapture as necessary. Click OK to submit.";
					m_oHandler.post(updateTextUI);
					// Replies to the device directly from the callback after each accepted pair.
					sendVMwImageFileCaptured();
					if (m_chkAutoSend.isChecked())
					{
						m_oHandler.post(callDoFinish);
					}
				}
				else
				{
					m_sData = "Incorrect number of fingerprints captured (" + String.valueOf(m_oFImgs.size()) + "). Capture only two prints.";
					m_oHandler.post(updateTextUI);
				}
				}
				// Emptied after processing so that the next image event sees only new buffers.
				m_vFir.removeAllElements();
			}
			else if (BioBEvent == 2)
			{
				// The transfer events clear the previews but keep m_bCaptured and the stored
				// images, so the image click handlers still open the previous pair.
				m_oHandler.post(clearUI); 
				m_sData = "Fingerprint transfer started...";
				m_oHandler.post(updateTextUI); 
			}
			else if (BioBEvent == 4)
			{
				m_oHandler.post(clearUI); 
				m_sData = "Fingerprint transfer completed...";
				m_oHandler.post(updateTextUI); 
			}
		} catch (Exception ex)
		{
			m_sData = "Error (eventCallBack): " + ex.toString();
			m_oHandler.post(updateTextUI);
		}
	}
	
	// Need to handle exceptions here 
	final Runnable updateUI = new Runnable(){
		// Shows each image with its position name, then marks the capture as done and enables OK.
		public void run(){
			fingerImg fImg = m_oFImg1;
			m_txtFinger1.setText(fPos.fPos[fImg.getPos()]);
			
			byte[] fImgTemp = fImg.getFimg();						
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt1);
			m_imgFinger1.setImageBitmap(fBmp);

			fImg = m_oFImg2;
			m_txtFinger2.setText(fPos.fPos[fImg.getPos()]);
			
			fImgTemp = fImg.getFimg();						
			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt2);
			m_imgFinger2.setImageBitmap(fBmp);
			
			m_bCaptured = true;
			m_btnOK.setEnabled(true);
		}
	};
	
	final Runnable updateTextUI = new Runnable(){
		public void run(){
			m_txtInstructions.setText(m_sData);
		}
	};
	
	final Runnable sendVMwResponse = new Runnable(){ 
		public void run(){
			sendVMwImageFileCaptured();
		}
	};
	
	final Runnable clearUI = new Runnable(){
		public void run(){
			m_imgFinger1.setImageResource(android.R.color.transparent);
			m_txtFinger1.setText("");
			m_imgFinger2.setImageResource(android.R.color.transparent);
			m_txtFinger2.setText("");
		}
	};

	/**
	 * Builds the reply name by inserting "~" at index 8 of "vmwcaptured.jpg" and the transaction
	 * ID, or "1" when the ID is 0 or less, at index 9; ID 42 gives "vmwcaptu~42red.jpg". The
	 * payload is the bundled resource of the base name, read into a 3004-byte buffer and trimmed
	 * to the bytes read.
	 */
	private void sendVMwImageFileCaptured()
	{
		try {
			String filename= "vmwcaptured.jpg"; 
			StringBuffer tmpStrBuff = new StringBuffer(filename); 
			tmpStrBuff.insert(8, '~');
			if (m_oExtBioBData.TransactionID > 0)
			{
				tmpStrBuff.insert(9, m_oExtBioBData.TransactionID);
			}
			else
			{
				tmpStrBuff.insert(9,'1');
			}
			byte[] b = new byte[3004];
			InputStream is = this.getClass().getResourceAsStream("/res/drawable/"+filename);
			b = Arrays.copyOf(b, IOUtils.read(is, b));
			is.close();
			m_oObexServer.SetOutputData(b, tmpStrBuff.toString());
		} catch (Exception ex) {
			m_sData = "Error (sendVMwImageFileCaptured): " + ex.toString();
			m_oHandler.post(updateTextUI); 
		}
	}
	
	/**
	 * FileOutputStream creates or truncates the file, and the finally closes it even if the write
	 * throws; the exception still reaches the caller.
	 */
	public void writeFile(byte[] data, String fileName) throws IOException {
	      FileOutputStream out = new FileOutputStream(fileName);
	      try {
	          out.write(data);
	      } finally {
	          out.close();
	      }
	}

}
