/*
 * Shows a live camera preview, finds faces in each preview frame, draws boxes around them, and
 * takes a full-size picture that is cropped around the chosen face and saved as a JPEG. Preview
 * owns the camera: onResume opens it, and onPause closes it and sets SleepMode so the next open
 * runs the surface setup again. surfaceChanged picks the sizes, sets up FaceCropping and
 * AndroidFaceDetect, and queues one reused callback buffer; onPreviewFrame feeds frames to the
 * detector, and onDraw reads its face list. The capture button calls takePicture, whose Capture
 * callback crops, rotates and writes the image to the path from the "jpg" extra, then opens
 * CapturePhotoApproveActivity. Its result finishes this activity: canceled gives RESULT_CANCELED,
 * anything else gives RESULT_OK.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class CapturePhotoPreviewActivity extends Activity
{
	/**
	 * Capture uses this reference to build its Intent, because inside the inner class this would
	 * be the callback, not the activity.
	 */
	private Context m_oCurrentContext = this;

	private Preview mPreview;
	private Button bCapture;

	private Torch torch = null;
	private Focus focus = null;

	/**
	 * A SurfaceView that gets its camera from openCamera and runs the surface callbacks, per-frame
	 * face detection and the overlay drawing, all sharing one FaceCropping instance.
	 */
	public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
	{
		private static final String TAG = "cmFaceDetect";

		private SurfaceHolder svHolder;
		private Camera mCamera;

		private boolean cameraOpen = false;

		private Camera.Size pictureSize;
		private Camera.Size previewSize;

		/**
		 * The face array, FaceCropping and AndroidFaceDetect are all sized with this value, so
		 * their face indexes line up.
		 */
		private static final int NUM_FACES = 9;
		private FaceDetector.Face [] mFaces = new FaceDetector.Face[NUM_FACES];

		private FaceCropping faceCropping = new FaceCropping(NUM_FACES);

		private AndroidFaceDetect androidFaceDetect = null;

		private Paint mPaintTarget = new Paint();
		private Paint mPaintOther = new Paint();
		private Paint mPaintText = new Paint();

		private RectF mOval = new RectF();
		private Float mPreviewLeft = 0f;
		private Float mPreviewRight = 0f;
		private Float mPreviewTop = 0f;
		private Float mPreviewBottom = 0f;

		private Float mTokenLeft = 0f;
		private Float mTokenRight = 0f;
		private Float mTokenTop = 0f;
		private Float mTokenBottom = 0f;

		private PointF mEyesMidPts= new PointF();

		private static final int MAX_FACE_RETRY = 5;
		/**
		 * Counts down frames with no face, so the capture button is hidden only after five misses
		 * in a row and does not flicker when detection drops for a frame.
		 */
		private int faceNotFoundCnt = MAX_FACE_RETRY;
		
		private Button bCapture = null;

		/**
		 * onPause sets this; openCamera then calls surfaceCreated and surfaceChanged itself, so
		 * the display, parameters and callback buffer are set up again on the newly opened Camera.
		 */
		public boolean SleepMode = false;

		public Preview(Context context)
		{
			super(context);

			svHolder = getHolder();
			svHolder.addCallback(this);
		}

		public void setCaptureButton(Button captureButton)
		{
			bCapture = captureButton;
		}

		public void openCamera()
		{
			if(!cameraOpen)
			{
				mCamera = Camera.open();
				cameraOpen = true;
			}

			if(SleepMode)
			{
				surfaceCreated(svHolder);
				surfaceChanged(svHolder, 0, 0, 0);
				SleepMode = false;
			}
		}

		public void closeCamera()
		{
			if(cameraOpen)
			{
				// The preview is stopped before release, and cameraOpen is cleared so the surface
				// callbacks skip the camera after this point.
				mCamera.stopPreview();
				cameraOpen = false;
				mCamera.release();
			}
			// Stops onDraw from drawing the overlay while the camera is closed; surfaceCreated
			// turns drawing back on.
			setWillNotDraw(true);
		}

		public Camera getCamera()
		{
			return mCamera;
		}

		public void takePicture()
		{
			Capture capture = new Capture(getContext());
			capture.setFaceCropping(faceCropping);
			try {
				// No raw callback is given, so Capture receives only the JPEG bytes.
				mCamera.takePicture(new Shutter(getContext()), null, capture);
			}
			catch(RuntimeException e)
			{
				Log.e(TAG, "camera exception " +  e.getMessage());
				// If the picture fails, the crop state is reset so the next frames can choose a
				// target again.
				faceCropping.initCapture();
			}
		}

		public void onPreviewFrame(byte[] data, Camera camera)
		{
			// data is the buffer queued with addCallbackBuffer, filled with one preview frame in
			// the preview format.
			androidFaceDetect.faceDetect(data);

			mFaces = androidFaceDetect.getFaceList();
			// Only slot 0 is checked, so a frame counts as having a face whenever the detector
			// filled its first slot.
			if(mFaces[0] != null)
			{
				bCapture.setVisibility(View.VISIBLE);
				bCapture.setEnabled(true);
				
				faceCropping.setFaceArray(mFaces);
				invalidate();
				faceNotFoundCnt = MAX_FACE_RETRY;
			}
			else
			{
				// With MAX_FACE_RETRY at 5, the fifth empty frame in a row brings the count to 0;
				// the button is then hidden, the target reset and the count set back to 5.
				faceNotFoundCnt--;
				
				if(faceNotFoundCnt == 0)
				{	
					bCapture.setVisibility(View.INVISIBLE);
					faceCropping.initCapture();
					invalidate();
					faceNotFoundCnt = MAX_FACE_RETRY;
				}				
			}

			// Only one buffer is queued, so it must be handed back after every frame or no more
			// preview frames arrive.
			mCamera.addCallbackBuffer(data);
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			if(cameraOpen)
			{
				try {
					mCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A SurfaceView does not call onDraw unless this flag is cleared, so the face overlay
			// depends on it.
			setWillNotDraw(false);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			Log.v(TAG, "surfaceChanged entry width " + Integer.toString(w) + " hieght " + Integer.toString(h));
			if(cameraOpen)
			{
				Camera.Parameters p = mCamera.getParameters();

				List<Camera.Size> pSizes = p.getSupportedPreviewSizes();
				// Starts from the first supported size; the last size with width 320 in the list
				// replaces it, if any has that width.
				previewSize = pSizes.get(0);
				for(Camera.Size size : pSizes) {
					if(size.width == 320)
					previewSize = size;
				}

				List<Camera.Size> cSizes = p.getSupportedPictureSizes();
				// Defaults to the last supported picture size, replaced by any size with width
				// 2592.
				pictureSize = cSizes.get(cSizes.size() - 1);
				for(Camera.Size size : cSizes)
				{
					if(size.width == 2592)
						pictureSize = size;
				}

				Log.v(TAG, "Preview size " + Integer.toString(previewSize.width) + "x" + Integer.toString(previewSize.height));
				Log.v(TAG, "Picture size " + Integer.toString(pictureSize.width) + "x" + Integer.toString(pictureSize.height));

				p.setPreviewSize(previewSize.width, previewSize.height);
				p.setPictureSize(pictureSize.width, pictureSize.height);

				// Set capture size now that we know preview and picture size
				faceCropping.setPreviewSize(previewSize.width, previewSize.height);
				faceCropping.setCaptureSize(pictureSize.width, pictureSize.height);
				// Preview and capture sizes must be set before initCapture, since FaceCropping
				// maps between these spaces.
				faceCropping.initCapture();

				mCamera.setParameters(p);
				mCamera.startPreview();

				// Created only here, after startPreview; onPreviewFrame and onDraw use it without
				// a null check, so they rely on this method having run with the camera open.
				androidFaceDetect = new AndroidFaceDetect (previewSize.width, previewSize.height,
						p.getPreviewFormat(), getResources().getConfiguration().orientation, NUM_FACES);

				if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
				{
					// This turns only the on-screen preview; callback frames keep the sensor
					// orientation, which is why the orientation is also passed to the detector.
					mCamera.setDisplayOrientation(90);
				}

				// One frame's bytes: for example, a 320x240 preview in a 12-bit-per-pixel format
				// gives 320*240*12/8 = 115200 bytes.
				int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(p.getPreviewFormat()) / 8;
				byte[] buffer = new byte[bufferSize];
				mCamera.setPreviewCallbackWithBuffer(this);
				mCamera.addCallbackBuffer(buffer);
			}
			Log.v(TAG, "surfaceChanged exit");
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

		public void onOrientationChanged(int orientation)
		{
			// Reads CameraInfo for camera 0 and rounds the angle to the nearest 90: 100 gives
			// (100+45)/90*90 = 90 and 330 gives 360, so a back camera with orientation 90 gets
			// (90+360)%360 = 90.
			if (orientation == 0) return;
			android.hardware.Camera.CameraInfo info =
					new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(0, info);
			orientation = (orientation + 45) / 90 * 90;
			int rotation = 0;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - orientation + 360) % 360;
			} else {  // back-facing camera
				rotation = (info.orientation + orientation) % 360;
			}
			android.hardware.Camera.Parameters params = mCamera.getParameters();
			params.setRotation(rotation);
		}

		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			mPaintTarget.setColor(Color.BLACK);
			mPaintTarget.setStrokeWidth(2);
			mPaintTarget.setStyle(Paint.Style.STROKE);
			
			mPaintOther.setColor(Color.WHITE);
			mPaintOther.setStrokeWidth(1);
			mPaintOther.setStyle(Paint.Style.STROKE);

			mPaintText.setColor(Color.BLACK);
			mPaintText.setTextSize(30);

			// The display size must be set before the ratios are read, since they scale preview
			// coordinates to the view.
			faceCropping.setDisplaySize(getWidth(), getHeight());
			float xRatio = faceCropping.getDisplayToPreviewXratio();
			float yRatio = faceCropping.getDisplayToPreviewYratio();
			float xCaptureRatio = faceCropping.getCaptureToPreviewXratio();

			mFaces = androidFaceDetect.getFaceList();
			// selectTarget picks which detected face is the capture target; only that index gets
			// the rectangles and hints.
			faceCropping.selectTarget();
			int faceIndex = faceCropping.getTargetFaceIndex();

			for (int i = 0; i < mFaces.length; i++)
			{
				float eyesDistance = 0;

				if(mFaces[i] != null)
				{
					try
					{
						// A new PointF for each face; if reading the face throws, the point is set
						// to null and that face is skipped for this draw.
						mEyesMidPts = new PointF();
						mFaces[i].getMidPoint(mEyesMidPts);
						eyesDistance = mFaces[i].eyesDistance();
					}
					catch (NullPointerException e)
					{
						Log.v(TAG, "skip update " + e.getMessage());
						mEyesMidPts = null;
					}
					if(mEyesMidPts != null)
					{
						try {
							mPreviewLeft = faceCropping.getInterestLeft(mEyesMidPts, eyesDistance, xRatio);
							mPreviewRight = faceCropping.getInterestRight(mEyesMidPts, eyesDistance, xRatio);
							mPreviewTop = faceCropping.getInterestTop(mEyesMidPts, eyesDistance, yRatio);
							mPreviewBottom = faceCropping.getInterestBottom(mEyesMidPts, eyesDistance, yRatio);

							mTokenLeft = faceCropping.getTokenLeft(mEyesMidPts, eyesDistance, xRatio);
							mTokenRight = faceCropping.getTokenRight(mEyesMidPts, eyesDistance, xRatio);
							mTokenTop = faceCropping.getTokenTop(mEyesMidPts, eyesDistance, yRatio);
							mTokenBottom = faceCropping.getTokenBottom(mEyesMidPts, eyesDistance, yRatio);

							if(i == faceIndex) {
								canvas.drawRect(mPreviewLeft, mPreviewTop, mPreviewRight, mPreviewBottom, mPaintTarget);
								canvas.drawRect(mTokenLeft, mTokenTop, mTokenRight, mTokenBottom, mPaintTarget);
								
								String msg = "";
								// The eye distance is scaled to capture pixels; under 80 there the
								// face is treated as too far away.
								if((eyesDistance * xCaptureRatio) < 80)
								{
									msg += "To far away, move closer or center subject. ";
								}
								if(mTokenRight > getWidth() || mTokenBottom > getHeight())
								{
									msg += "To Close, move back or center subject. ";
								}
								if((mTokenLeft < 5) || (mTokenTop < 5))
								{
									msg += "Subject too close to edge. ";
								}
								// A length over 3 holds for any of the three hints, so text is
								// drawn whenever at least one hint applies.
								if (msg.length() > 3)
									canvas.drawText(msg, mTokenLeft, mTokenBottom, mPaintText);
							}
							else {
								// Faces that are not the target get only an oval inside their
								// interest box.
								mOval.bottom = mPreviewBottom;
								mOval.left = mPreviewLeft;
								mOval.right = mPreviewRight;
								mOval.top = mPreviewTop;
								canvas.drawOval(mOval, mPaintOther);
							}

							// Marks each eye at half the eye distance left and right of the
							// midpoint, in preview coordinates scaled to the view.
							canvas.drawCircle(((mEyesMidPts.x - (eyesDistance/2)) * xRatio), mEyesMidPts.y * yRatio, 2, mPaintTarget);
							canvas.drawCircle(((mEyesMidPts.x + (eyesDistance/2)) * xRatio), mEyesMidPts.y * yRatio, 2, mPaintTarget);

							canvas.drawText(Integer.toString(i), mPreviewLeft, mPreviewBottom, mPaintText);
						} catch (Exception e)
						{
							Log.e(TAG, e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * JPEG callback that crops the full picture to the token area around the target face and hands
	 * the file to the approve screen.
	 */
	public class Capture implements Camera.PictureCallback
	{
		private static final String TAG = "cmFaceDetect";
		private final Context context;

		public FaceCropping faceCropping = null;

		public Capture(Context ctx)
		{
			context = ctx;
		}

		public void setFaceCropping(FaceCropping fc)
		{
			faceCropping = fc;
		}

		public void onPictureTaken(byte[] imgData, Camera camera)
		{
			Log.d(TAG, "onPictureTaken");
			String fileName = m_sFileName;
			Log.v(TAG, " rotated file name " + fileName);

			Bitmap myImage = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

			Matrix mat = new Matrix();
			// Applied by createBitmap, so the cropped area is turned 90 degrees into portrait.
			mat.postRotate(90);

			FaceDetector.Face captureTarget = faceCropping.getTargetFace();
			// With no target face, the picture is dropped and this activity is started again to
			// retry.
			if(captureTarget == null)
			{
				myImage.recycle();
				faceCropping.initCapture();
				Intent oIntent = new Intent(context, CapturePhotoPreviewActivity.class);
				context.startActivity(oIntent);
			}
			else
			{
				int x = faceCropping.getCaptureTokenX(captureTarget);
				int y = faceCropping.getCaptureTokenY(captureTarget);

				PointF midpoint = new PointF();
				captureTarget.getMidPoint(midpoint);			
				
				//Width and Hieght as used in FaceCropping is the rotated values in the preview frame -- width 480 and height is 640
				//Which is the opposite of what is in the picture which would be 640 width and 480 height
				//You have to flip the x and y

				int h = faceCropping.getCaptureTokenHeight(captureTarget, y);
				int w = faceCropping.getCaptureTokenWidth(captureTarget, x);
				
				//this should never happen, this means that something changes between frames -- exception
				if((x + h) > myImage.getWidth()){
					Log.e(TAG, "x + width is larger then image width x " + Integer.toString(x)
								+ " width " + Integer.toString(h) + " image width " + Integer.toString(myImage.getWidth()));
					h = myImage.getWidth() - x;
				}
				if((y + w) > myImage.getHeight())
				{
					Log.e(TAG, "y + height is larger then image height y " + Integer.toString(y)
								+ " height " + Integer.toString(w) + " image height " + Integer.toString(myImage.getHeight()));
					w = myImage.getHeight() - y;
				}	
				
				// Uses the clamped sizes, so the midpoint and distance passed on match the crop
				// actually made.
				PointF midpointCropped = faceCropping.getCaptureTokenTranslatedPoint(midpoint, h, w);
				float distanceCropped = faceCropping.getCaptureTokenTranslatedDistance(h,  w);
				
				//Why is image width checked in stead of height.  Because the full image is rotated to portrait mode
				//at a different point in the pipeline - camera, androidFaceDetect to this point.  The axis system uses the
				//very first value before the rotation.
				//So when checking bounds, you must check them with values from the new axis system.
				//The size has not changed just the names to what one expects in portrait mode.					
				
				Bitmap new_myImage = Bitmap.createBitmap(myImage, x, y, h, w, mat, true);   	  
				
				// The full image is recycled only after the crop, because createBitmap reads from
				// it.
				myImage.recycle();
				
				try
				{	  
					// Write errors are only logged; the approve activity is started either way.
					OutputStream oFileStream = new FileOutputStream(fileName);
					new_myImage.compress(Bitmap.CompressFormat.JPEG, 90, oFileStream);
					oFileStream.close();
				}
				catch(FileNotFoundException fe)
				{
					Log.v(TAG,"exception  " + fe.getMessage());
				}
				catch(IOException ie)
				{
					Log.v(TAG,"exception  " + ie.getMessage());
				}
				faceCropping.initCapture();
				Intent oIntent = new Intent(m_oCurrentContext, CapturePhotoApproveActivity.class);
				oIntent.putExtra("jpg", fileName);
				oIntent.putExtra("midpointx", midpointCropped.x);
				oIntent.putExtra("midpointy", midpointCropped.y);
				oIntent.putExtra("distance", distanceCropped);
				
				// onActivityResult gets this request code and finishes this activity with the
				// result.
				startActivityForResult(oIntent, ACTIVITYASSOCIATIONPHOTOAPPROVE);
			}
		}
	}


	private String m_sFileName = "";

	private static final int ACTIVITYASSOCIATIONPHOTOAPPROVE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture_photo_preview);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mPreview = new Preview(this);

		FrameLayout preview =  findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		// The output path the caller gave in the "jpg" extra; Capture writes the cropped JPEG
		// there.
		m_sFileName = getIntent().getStringExtra("jpg");

		bCapture = findViewById(R.id.capture);
		bCapture.setBackgroundResource(R.drawable.btn_camera_shutter_holo);
		// Hidden and disabled until onPreviewFrame sees a face.
		bCapture.setVisibility(View.INVISIBLE);
		bCapture.setEnabled(false);
		
		bCapture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				mPreview.takePicture();
				// Disabled right after a tap so it cannot start a second picture; a later frame
				// with a face turns it back on.
				bCapture.setEnabled(false);
				bCapture.setVisibility(View.INVISIBLE);
			}
		});
		
		mPreview.setCaptureButton(bCapture);

		torch = new Torch(findViewById(R.id.torch));
		focus = new Focus(findViewById(R.id.focus));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The camera is opened first so Torch and Focus receive a live instance and not the
		// released one.
		mPreview.openCamera();
		torch.setCamera(mPreview.getCamera());
		focus.setCamera(mPreview.getCamera());
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Torch and Focus let go of the camera before closeCamera releases it.
		torch.setCamera(null);
		focus.setCamera(null);
		mPreview.closeCamera();
		mPreview.SleepMode = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Intent myIntent;

		switch (requestCode)
		{
		case ACTIVITYASSOCIATIONPHOTOAPPROVE:
			if (resultCode == RESULT_CANCELED)
			{
				//return to previous windows
				myIntent = new Intent();
				setResult(RESULT_CANCELED, myIntent);
				finish();
			}
			else
			{
				//return to previous windows
				myIntent = new Intent();
				setResult(RESULT_OK, myIntent);
				finish();
			}

			break;
		}
	}
}
