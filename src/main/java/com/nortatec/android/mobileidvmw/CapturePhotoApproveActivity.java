/*
 * Shows a captured photo for approval. The image path comes from the jpg extra and is shown both
 * as the picture and as text. Use keeps the file and returns RESULT_OK; Return deletes the file
 * and returns RESULT_CANCELED. Both return an empty result intent.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

@SuppressWarnings("unused")
public class CapturePhotoApproveActivity extends Activity{
	private Context mContext;
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {	
		mContext = context;	
		return super.onCreateView(name, context, attrs);
	}
	
	private Button bReturn;
	private Button bUse;
	private TextView tFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_photo_approve);	
		
		ImageView image = findViewById(R.id.captureImage);
		Intent intent = getIntent();
		final String fileName = intent.getStringExtra("jpg");
		final float midpointx = intent.getFloatExtra("midpointx", 0);
		final float midpointy = intent.getFloatExtra("midpointy", 0);
		final float distance = intent.getFloatExtra("distance", 0);
		// decodeFile returns null when the file is missing or is not a decodable image, and the
		// view is then left blank instead of failing.
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		
		image.setImageBitmap(bitmap);
		
		tFileName = findViewById(R.id.captureTextFilename);
		tFileName.setText(fileName);
		
		bUse = findViewById(R.id.captureButtonUse);
		bUse.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent oIntent = new Intent();
				setResult(RESULT_OK, oIntent);
				finish();
				return;	
			}
		});	
		
		bReturn = findViewById(R.id.captureButtonReturn);
		bReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rejected photo: remove the captured file
				File file = new File(fileName);
				// The result is still RESULT_CANCELED when delete returns false and the file
				// remains.
				file.delete();
				Intent oIntent = new Intent();
				setResult(RESULT_CANCELED, oIntent);
				finish();
					    	  
				return;
			}
		  });
		  
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Leaving by Up, or by the back key with no result set, keeps the file, since only
				// the Return button deletes it.
				NavUtils.navigateUpFromSameTask(this);
				bResult = true;
				break;
			
			default:
				bResult = super.onOptionsItemSelected(item);
				break;
		}
		return bResult;
	}
}
