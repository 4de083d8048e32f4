package com.nortatec.android.mobileidvmw;

import android.graphics.PointF;
import android.media.FaceDetector;

import java.util.Arrays;

// Places the face boxes on the display and the head-and-shoulders crop in the picture.
// The faces come from AndroidFaceDetect in the upright (portrait) preview: the camera frame turned
// 90 degrees clockwise, x across its previewSize.height pixels, y down its previewSize.width pixels.
// The picture comes unturned (landscape): its x runs down the upright picture, its y runs across it
// from the right edge to the left; the caller cuts the crop from it and turns the crop upright.
public class FaceCropping {
	// Face rectangle, in eye distances from the eyes' midpoint
	private static final float FACE_HALF_WIDTH = 1.2f;
	private static final float FACE_ABOVE_EYES = 1.5f;
	private static final float FACE_BELOW_EYES = 2f;
	// Head-and-shoulders crop: 5 eye distances wide, 4:5 (width:height) like an ID photo,
	// the eyes' midpoint centred across it and 40% of its height down from its top
	private static final float TOKEN_WIDTH = 5f;
	private static final float TOKEN_HEIGHT = TOKEN_WIDTH * 5f / 4f;
	private static final float TOKEN_EYES_FROM_TOP = 0.4f;

	private FaceDetector.Face[] mFaces;
	private FaceDetector.Face mTarget = null;
	private int mTargetIndex = -1;

	// upright preview, landscape picture, display
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private int mCaptureWidth = 0;
	private int mCaptureHeight = 0;
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;

	FaceCropping(int maxFaces) {
		mFaces = new FaceDetector.Face[maxFaces];
	}

	// Forgets the faces and the target
	public void initCapture()
	{
		Arrays.fill(mFaces, null);
		mTarget = null;
		mTargetIndex = -1;
	}

	// Keeps a copy of the faces found (the detector hands over a new array from its thread)
	public void setFaceArray(FaceDetector.Face[] faces)
	{
		mFaces = faces.clone();
	}

	// Preview size as the camera gives it (landscape), kept upright
	public void setPreviewSize(int width, int height)
	{
		mPreviewWidth = height;
		mPreviewHeight = width;
	}

	// Picture size as the camera gives it (landscape)
	public void setCaptureSize(int width, int height)
	{
		mCaptureWidth = width;
		mCaptureHeight = height;
	}

	// Size of the view showing the upright preview
	public void setDisplaySize(int width, int height)
	{
		mDisplayWidth = width;
		mDisplayHeight = height;
	}

	// Display pixels per upright preview pixel, across
	public float getDisplayToPreviewXratio()
	{
		return (float) mDisplayWidth / mPreviewWidth;
	}

	// Display pixels per upright preview pixel, down
	public float getDisplayToPreviewYratio()
	{
		return (float) mDisplayHeight / mPreviewHeight;
	}

	// Picture pixels per upright preview pixel, across (along the picture's height)
	public float getCaptureToPreviewXratio()
	{
		return (float) mCaptureHeight / mPreviewWidth;
	}

	// Picture pixels per upright preview pixel, down (along the picture's width)
	private float getCaptureToPreviewYratio()
	{
		return (float) mCaptureWidth / mPreviewHeight;
	}

	// Makes the face with the widest eye distance the target
	public void selectTarget()
	{
		mTarget = null;
		mTargetIndex = -1;
		for (int i = 0; i < mFaces.length; i++)
		{
			if (mFaces[i] != null && (mTarget == null || mFaces[i].eyesDistance() > mTarget.eyesDistance()))
			{
				mTarget = mFaces[i];
				mTargetIndex = i;
			}
		}
	}

	// Index of the target in the last face array, -1 when none
	public int getTargetFaceIndex()
	{
		return mTargetIndex;
	}

	// The target, null when none
	public FaceDetector.Face getTargetFace()
	{
		return mTarget;
	}

	// Face rectangle edges, scaled from upright preview pixels by ratio
	public float getInterestLeft(PointF mid, float eyesDistance, float xRatio)
	{
		return (mid.x - FACE_HALF_WIDTH * eyesDistance) * xRatio;
	}

	public float getInterestRight(PointF mid, float eyesDistance, float xRatio)
	{
		return (mid.x + FACE_HALF_WIDTH * eyesDistance) * xRatio;
	}

	public float getInterestTop(PointF mid, float eyesDistance, float yRatio)
	{
		return (mid.y - FACE_ABOVE_EYES * eyesDistance) * yRatio;
	}

	public float getInterestBottom(PointF mid, float eyesDistance, float yRatio)
	{
		return (mid.y + FACE_BELOW_EYES * eyesDistance) * yRatio;
	}

	// Head-and-shoulders crop edges, scaled from upright preview pixels by ratio
	public float getTokenLeft(PointF mid, float eyesDistance, float xRatio)
	{
		return (mid.x - TOKEN_WIDTH / 2 * eyesDistance) * xRatio;
	}

	public float getTokenRight(PointF mid, float eyesDistance, float xRatio)
	{
		return (mid.x + TOKEN_WIDTH / 2 * eyesDistance) * xRatio;
	}

	public float getTokenTop(PointF mid, float eyesDistance, float yRatio)
	{
		return (mid.y - TOKEN_EYES_FROM_TOP * TOKEN_HEIGHT * eyesDistance) * yRatio;
	}

	public float getTokenBottom(PointF mid, float eyesDistance, float yRatio)
	{
		return (mid.y + (1 - TOKEN_EYES_FROM_TOP) * TOKEN_HEIGHT * eyesDistance) * yRatio;
	}

	// The crop in the upright picture: left, top, right, bottom
	private float[] getCaptureToken(FaceDetector.Face face)
	{
		PointF mid = new PointF();
		face.getMidPoint(mid);
		float d = face.eyesDistance();
		float xRatio = getCaptureToPreviewXratio();
		float yRatio = getCaptureToPreviewYratio();
		return new float[] { getTokenLeft(mid, d, xRatio), getTokenTop(mid, d, yRatio),
				getTokenRight(mid, d, xRatio), getTokenBottom(mid, d, yRatio) };
	}

	// Crop start along the picture's x (the upright top), inside the picture
	public int getCaptureTokenX(FaceDetector.Face face)
	{
		return (int) Math.max(0f, getCaptureToken(face)[1]);
	}

	// Crop start along the picture's y (from the upright right edge), inside the picture
	public int getCaptureTokenY(FaceDetector.Face face)
	{
		return (int) Math.max(0f, mCaptureHeight - getCaptureToken(face)[2]);
	}

	// Crop extent along the picture's x (the upright height) from getCaptureTokenX, inside the picture;
	// y is not needed
	public int getCaptureTokenHeight(FaceDetector.Face face, int y)
	{
		return (int) Math.min(mCaptureWidth, getCaptureToken(face)[3]) - getCaptureTokenX(face);
	}

	// Crop extent along the picture's y (the upright width) from getCaptureTokenY, inside the picture;
	// x is not needed
	public int getCaptureTokenWidth(FaceDetector.Face face, int x)
	{
		return (int) Math.min(mCaptureHeight, mCaptureHeight - getCaptureToken(face)[0]) - getCaptureTokenY(face);
	}

	// The target's eyes' midpoint (upright preview) in the upright crop h tall and w wide
	// cut at the target's getCaptureTokenX/Y
	public PointF getCaptureTokenTranslatedPoint(PointF midpoint, int h, int w)
	{
		float left = mCaptureHeight - getCaptureTokenY(mTarget) - w;
		return new PointF(midpoint.x * getCaptureToPreviewXratio() - left,
				midpoint.y * getCaptureToPreviewYratio() - getCaptureTokenX(mTarget));
	}

	// The target's eye distance in the crop (picture pixels; the crop is not scaled, h and w are not needed)
	public float getCaptureTokenTranslatedDistance(int h, int w)
	{
		return mTarget.eyesDistance() * getCaptureToPreviewXratio();
	}
}
