/*
 * Finds faces in camera preview frames on a background thread. faceDetect copies an NV21 frame and
 * starts a worker only when none is running, so frames that arrive during a pass are dropped. The
 * worker turns the frame into a JPEG, decodes it as an RGB_565 bitmap, rotates it 90 degrees and
 * runs the platform face detector on it. Results are published as a whole new array through the
 * volatile mFaces, which getFaceList returns.
 */
package com.nortatec.android.mobileidvmw;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.FaceDetector;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AndroidFaceDetect{

	private static final String TAG = "cmFaceDetect";

	private int mWidth;
	private int mHeight;
	private int mOrientation;
	private FaceDetector mFaceDetector;
	private volatile FaceDetector.Face[] mFaces;
	private Bitmap mFaceBitmap;
	private byte[] buffer;
	private Thread t = null;

	AndroidFaceDetect(int width, int height, int format, int orientation, int maxFaces) {
		mFaces = new FaceDetector.Face[maxFaces];
		mWidth = width;
		mHeight = height;
		mOrientation = orientation;
		// Both branches size the detector as height by width, which matches the bitmap after the
		// 90-degree turn in run: a 640x480 frame becomes a 480x640 image.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v(TAG, "AndroidFaceDetect: mFaceDetector size" + Integer.toString(mHeight) + "x" + Integer.toString(mWidth));
			mFaceDetector = new FaceDetector(mHeight, mWidth, maxFaces);
		} else {
			Log.v(TAG, "AndroidFaceDetect: mFaceDetector size" + Integer.toString(height) + "x" + Integer.toString(width));
			mFaceDetector = new FaceDetector(mHeight, mWidth, maxFaces);
		}
		mFaceBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		Log.v(TAG, "AndroidFaceDetect: mFaceBitmap size" + mFaceBitmap.getWidth() + "x" + Integer.toString(mFaceBitmap.getHeight()));

		// For NV21 at 12 bits per pixel, a 640x480 frame gives 640*480*12/8 = 460800 bytes.
		int bufferSize = width * height * ImageFormat.getBitsPerPixel(format) / 8;
		buffer = new byte[bufferSize];
	}


	public void faceDetect(byte[] data) {

		// Only start a new detection when the previous one has finished
		if (t == null || !t.isAlive()) {
			// The copy lets the caller reuse its frame buffer while the worker is still reading
			// this one.
			buffer = data.clone();
			t = new Thread(new faceDetectThread(buffer));
			t.start();
		}
	}

	public FaceDetector.Face[] getFaceList() {
		return mFaces;
	}


	private class faceDetectThread implements Runnable {

		private byte[] data;

		private faceDetectThread(byte[] b) {
			this.data = b;
		}

		@Override
		public void run() {

			YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, mWidth, mHeight, null);
			Rect rect = new Rect(0, 0, mWidth, mHeight);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			if (! yuvImage.compressToJpeg(rect, 100, outStream)) {
				Log.e(TAG, "faceDetectThread: comressToJpeg failure");
			}

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The platform face detector accepts only RGB_565 bitmaps.
			bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			mFaceBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()), null, bmOptions);
			
			Matrix mat = new Matrix();
			mat.postRotate(90);
			Bitmap bmp = Bitmap.createBitmap(mFaceBitmap, 0, 0, mWidth, mHeight, mat, false);			
			
			// filled apart and then handed over whole, as getFaceList may be read meanwhile
			FaceDetector.Face[] faces = new FaceDetector.Face[mFaces.length];

			try {
				// Any slots that findFaces leaves unfilled stay null, so readers of getFaceList
				// must skip null entries. If findFaces throws, the all-null array is still
				// published, which clears the faces found earlier.
				mFaceDetector.findFaces(bmp, faces);
			} catch (Exception e) {
				Log.v(TAG, "faceDetectThread: createBitmap exception " + e.toString());
			}
			mFaces = faces;
		}

	}
}
