package com.nortatec.android.mobileidvmw;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class DisplayImageActivity extends Activity {

	private String m_sName = "";							// Name shown as the subtitle.
	private byte[] m_oImage;								// Image bytes
	private ImageView m_imgImageView;						// The picturebox where the image is displayed.
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//Gets called when the activity is first created. Gets the name and image bytes
		//passed in the intent and displays the image.
		//User is able to tap the image to exit the activity.
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image);

		ActionBar oActionBar = getActionBar();					// Initializes the actionbar.
		oActionBar.setDisplayHomeAsUpEnabled(true);				// Shows an up button.
			
		Intent oIntent = getIntent();
		m_sName = oIntent.getStringExtra("Name");
		m_oImage = oIntent.getByteArrayExtra("Image");
		
		getActionBar().setTitle(R.string.app_name);
		getActionBar().setSubtitle(m_sName);
		
		m_imgImageView = findViewById(R.id.imgImage);
		
		Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);
		m_imgImageView.setImageBitmap(oBMP);
		m_imgImageView.setScaleType(ScaleType.FIT_CENTER);
		
		m_imgImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try {
					
					finish();	
				} catch(Exception e) {}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		//Prompted by a menu click. The up button closes this activity.
		
		//@param item The selected menu item passed by Android.
		
		boolean bReturn;										// The value returned from this procedure.
		
		switch (item.getItemId()) {
			
			case android.R.id.home:
				
				finish();
				bReturn = true;
				break;

			default:
				
				bReturn = super.onOptionsItemSelected(item);	// Default procedure call.
		}

		return bReturn;											// Returns the result.
	}
}
