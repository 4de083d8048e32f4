/*
 * Robolectric tests of the photo capture flow, in which three shadows stand in for the camera
 * hardware. takePicture hands over an 800x600 JPEG at once, FaceDetector reports the one face held
 * in s_fFace, and YuvImage.compressToJpeg blocks on a semaphore until the test lets it go.
 * capture() drives the preview: it creates the surface, then feeds frames one at a time, releasing
 * one permit per frame and waiting for the detector thread to end, until the capture button shows.
 * Each test sets s_fFace before the preview runs; the tests then follow the photo through
 * approval, the prints and the record screen, or check the crop bounds.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossmatch.BioB;
import com.crossmatch.fingerImg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The shadows apply to every test in this class, so every preview activity here gets the fake
 * camera, the fake detector and the fake encoder.
 */
@Config(shadows = {AssociationPhotoTest.PhotoCamera.class, AssociationPhotoTest.OneFaceDetector.class, AssociationPhotoTest.JpegYuvImage.class})
public class AssociationPhotoTest extends AppTestCase {
    /** The camera: takePicture hands over a real 800x600 (landscape) JPEG. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * The real Camera this shadow backs; it is handed back to the JPEG callback as the camera
         * that took the picture.
         */
        @RealObject Camera m_oCamera;

        /**
         * The shutter callback runs before the JPEG callback, both on the calling thread. The raw
         * callback is never invoked, so the picture is ready as soon as takePicture returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback oShutter, Camera.PictureCallback oRaw, Camera.PictureCallback oJpeg) {
            oShutter.onShutter();
            oJpeg.onPictureTaken(jpeg(800, 600), m_oCamera);
        }
    }

    /** The face detector: one face with its eyes' midpoint and distance where the test puts them (upright preview pixels). */
    @Implements(FaceDetector.class)
    public static class OneFaceDetector {
        /**
         * Holds the midpoint x, the midpoint y and the eye distance, at indexes 0 to 2. It must be
         * set before any detection runs, and it is volatile so that a value written by the test
         * thread is seen by the thread that calls findFaces.
         */
        static volatile float[] s_fFace;
        @RealObject FaceDetector m_oDetector;
        /**
         * The sizes recorded by the constructor, which findFaces checks its bitmap against.
         */
        int m_iWidth, m_iHeight;

        /**
         * iMaxFaces is ignored because findFaces always reports exactly one face.
         */
        @Implementation
        protected void __constructor__(int iWidth, int iHeight, int iMaxFaces) {
            m_iWidth = iWidth;
            m_iHeight = iHeight;
        }

        @Implementation
        protected int findFaces(Bitmap oBitmap, FaceDetector.Face[] oFaces) {
            // A bitmap of a size other than the one given at construction throws, so a preview
            // that builds its detector and its bitmap at different sizes fails the test.
            if (oBitmap.getWidth() != m_iWidth || oBitmap.getHeight() != m_iHeight) {
                throw new IllegalArgumentException("bitmap size doesn't match initialization");
            }
            // The array is read once into a local, so all three fields come from the same array
            // even if the test swaps s_fFace in the meantime.
            float[] fFace = s_fFace;
            // Face is an inner class with no public constructor, so it is built by reflection with
            // the real detector as its outer instance; its private fields are then set directly.
            FaceDetector.Face oFace = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, m_oDetector));
            ReflectionHelpers.setField(oFace, "mMidPointX", fFace[0]);
            ReflectionHelpers.setField(oFace, "mMidPointY", fFace[1]);
            ReflectionHelpers.setField(oFace, "mEyesDist", fFace[2]);
            // Every reported face has the fixed confidence 0.5.
            ReflectionHelpers.setField(oFace, "mConfidence", 0.5f);
            oFaces[0] = oFace;
            // The caller's array needs at least one slot, because the face is always written to
            // index 0.
            return 1;
        }
    }

    /** The preview frame turned into a JPEG of its size, once the test lets the detector go on (see capture). */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        /**
         * The semaphore starts with no permits, so every compressToJpeg call waits until capture()
         * releases one. This lets exactly one frame be encoded per loop turn.
         */
        static final Semaphore s_oGo = new Semaphore(0);

        @Implementation
        protected boolean compressToJpeg(Rect oRect, int iQuality, OutputStream oStream) throws Exception {
            s_oGo.acquire();
            // The output is a blank JPEG with the requested rectangle's width and height, so
            // whatever decodes it gets a bitmap of the frame's size.
            oStream.write(jpeg(oRect.width(), oRect.height()));
            return true;
        }
    }

    // Builds a blank ARGB bitmap of the given size and JPEG-compresses it at quality 90. Only the
    // dimensions of the result matter to the tests.
    static byte[] jpeg(int iWidth, int iHeight) {
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, oBytes);
        return oBytes.toByteArray();
    }

    // The Preview view is taken to be the first child of the camera_preview frame; the cast fails
    // if anything else sits there.
    static CapturePhotoPreviewActivity.Preview preview(CapturePhotoPreviewActivity oActivity) {
        return (CapturePhotoPreviewActivity.Preview) ((FrameLayout) oActivity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** Plays the surface and the camera's frames until a face is found, draws the preview and takes the picture. */
    static void capture(CapturePhotoPreviewActivity oActivity) {
        // The surface callbacks are called by hand, created first and then changed with the view's
        // own size, the same order the system uses.
        CapturePhotoPreviewActivity.Preview oPreview = preview(oActivity);
        oPreview.surfaceCreated(oPreview.getHolder());
        oPreview.surfaceChanged(oPreview.getHolder(), 0, oPreview.getWidth(), oPreview.getHeight());
        View oCapture = oActivity.findViewById(R.id.capture);
        // The capture button stays hidden until a face has been found.
        assertEquals(View.INVISIBLE, oCapture.getVisibility());
        // The detector thread waits until the frame has been handled and ends before the next frame,
        // so each frame sees the last detection.
        byte[] oFrame = new byte[320 * 240 * 3 / 2];
        // Each turn feeds one blank frame of 320*240*3/2 = 115200 bytes, the size of a 320x240 YUV
        // 4:2:0 frame. It then lets one JPEG encode through and waits for that frame's detection
        // to finish. The loop ends when the button turns visible.
        idleUntil("a face", () -> {
            shadowOf(oPreview.getCamera()).invokePreviewCallback(oFrame);
            JpegYuvImage.s_oGo.release();
            // The private face detection helper and its thread field t are read again on every
            // turn, so the thread awaited is the one started for this frame.
            Object oDetect = ReflectionHelpers.getField(oPreview, "androidFaceDetect");
            idleUntil("the detection", () -> !((Thread) ReflectionHelpers.getField(oDetect, "t")).isAlive());
            return oCapture.getVisibility() == View.VISIBLE;
        });
        // Draws the preview once onto an off-screen 480x640 portrait bitmap, so the view's drawing
        // code runs before the shot.
        oPreview.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        // The click ends in the shadow takePicture, which delivers the 800x600 JPEG straight away.
        oCapture.performClick();
    }

    /** Capture One with a name, "Capture photo" ticked (by a tap when bTick), OK: the preview it opens. */
    static CapturePhotoPreviewActivity startPreview(MainActivity oMain, boolean bTick) {
        // Capture One opens the association screen, and its result is returned to the main screen,
        // which then starts the photo preview.
        oMain.findViewById(R.id.btnCaptureOne).performClick();
        AssociationActivity oAssociation = startNext(oMain, AssociationActivity.class);
        ((TextView) oAssociation.findViewById(R.id.txtMoniker)).setText("SMITH");
        // When bTick is false the box is not touched, so it must already be ticked when the
        // association screen opens.
        if (bTick) {
            oAssociation.findViewById(R.id.chkCapturePhoto).performClick();
        }
        // OK is invoked through its handler directly, with a null view.
        oAssociation.btnOK_Click(null);
        returnResult(oMain, oAssociation);
        return startNext(oMain, CapturePhotoPreviewActivity.class);
    }

    /** Capture with "Capture photo" -> preview, torch, focus, capture -> Use -> prints -> the photo on the record screen. */
    @Test
    public void associationPhotoIsKeptWithTheTransaction() throws Exception {
        // The eyes sit at 120,160 in the upright 240x320 preview, 20 pixels apart.
        OneFaceDetector.s_fFace = new float[] {120, 160, 20};
        // a camera with a flash (Robolectric's lists no flash modes)
        Camera oFlash = Camera.open();
        oFlash.getParameters().set("flash-mode-values", "auto,on,off");
        oFlash.release();

        MainActivity oMain = loggedIn();
        CapturePhotoPreviewActivity oPreview = startPreview(oMain, true);
        View oTorch = oPreview.findViewById(R.id.torch);
        // The icons expected after 0, 1, 2 and 3 taps: auto, then on, then off, then back to auto,
        // following the order of the mode list.
        int[] iFlash = {R.drawable.ic_flash_auto_holo_light, R.drawable.ic_flash_on_holo_light, R.drawable.ic_flash_off_holo_light, R.drawable.ic_flash_auto_holo_light};
        assertEquals(iFlash[0], shadowOf(oTorch.getBackground()).getCreatedFromResId());
        for (int i = 1; i < iFlash.length; i++) {
            int iNext = iFlash[i];
            // The tap sits inside the wait, so it is repeated until the icon shows the expected
            // mode.
            idleUntil("flash " + i, () -> {
                oTorch.performClick();
                return shadowOf(oTorch.getBackground()).getCreatedFromResId() == iNext;
            });
        }
        oPreview.findViewById(R.id.focus).performClick();
        // The focus button must have asked the camera for auto focus.
        assertTrue(shadowOf(preview(oPreview).getCamera()).hasRequestedAutoFocus());

        capture(oPreview);
        CapturePhotoApproveActivity oApprove = startNext(oPreview, CapturePhotoApproveActivity.class);
        // The approve screen shows the path of the saved photo, which must exist before the choice
        // is made.
        File oPhoto = new File(text(oApprove, R.id.captureTextFilename));
        assertTrue(oPhoto.exists());
        oApprove.findViewById(R.id.captureButtonReturn).performClick();
        returnResult(oPreview, oApprove);
        returnResult(oMain, oPreview);
        // Choosing Return deletes the photo and records no transaction.
        assertFalse(oPhoto.exists());
        assertEquals(0, oMain.getListView().getCount());

        // The second run does not tap the box; it relies on "Capture photo" still being ticked
        // from the first run.
        oPreview = startPreview(oMain, false);
        capture(oPreview);
        oApprove = startNext(oPreview, CapturePhotoApproveActivity.class);
        // The approve screen shows the captured picture as a decoded bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) oApprove.findViewById(R.id.captureImage)).getDrawable()).getBitmap());
        oApprove.findViewById(R.id.captureButtonUse).performClick();
        returnResult(oPreview, oApprove);
        returnResult(oMain, oPreview);

        ScannerCaptureVMw oScanner = startNext(oMain, ScannerCaptureVMw.class);
        byte[] oFinger2 = IOUtils.toByteArray(oMain.getResources().openRawResource(R.raw.finger2));
        byte[] oFinger7 = IOUtils.toByteArray(oMain.getResources().openRawResource(R.raw.finger7));
        // Two finger images, at positions 2 and 7, are sent to the scanner; the scanner screen
        // enables OK once it has them.
        assertTrue(BioB.send(new fingerImg(oFinger2, 2), new fingerImg(oFinger7, 7)));
        idleUntil("prints", () -> oScanner.findViewById(R.id.btnOK).isEnabled());
        oScanner.findViewById(R.id.btnOK).performClick();
        returnResult(oMain, oScanner);

        DisplayRecordActivity oRecord = openFirstHit(oMain);
        ImageView oPhotoView = oRecord.findViewById(R.id.imgAssociationPhoto);
        Bitmap oBitmap = ((BitmapDrawable) oPhotoView.getDrawable()).getBitmap();
        // The record screen's bitmap was decoded from a file, and that file's path is checked
        // here.
        File oFile = new File(shadowOf(oBitmap).getCreatedFromPath());
        // The kept photo lives in the same directory as the temporary one, under a 36-character
        // hex-and-dash name (the length of a UUID string), and the temporary file is gone.
        assertEquals(oPhoto.getParentFile(), oFile.getParentFile());
        assertTrue(oFile.getName().matches("[0-9a-f-]{36}\\.jpg"));
        assertFalse(oPhoto.exists());
        oPhotoView.performClick();
        // Tapping the photo opens the full image screen.
        startNext(oRecord, DisplayImageActivity.class);
    }

    /** A face is found and taken with the configuration in landscape too. */
    @Test
    @Config(qualifiers = "land")
    public void faceIsFoundInLandscape() throws Exception {
        // The same face, but with the configuration in landscape; the preview is started directly
        // with a new temporary file as its "jpg" output.
        OneFaceDetector.s_fFace = new float[] {120, 160, 20};
        Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), CapturePhotoPreviewActivity.class).putExtra("jpg", m_oTemp.newFile().getAbsolutePath());
        CapturePhotoPreviewActivity oPreview = Robolectric.buildActivity(CapturePhotoPreviewActivity.class, oIntent).setup().get();
        capture(oPreview);
        startNext(oPreview, CapturePhotoApproveActivity.class);
    }

    /** A camera whose flash has auto but not on: pressing the torch (auto -> on) hides and disables its button. */
    @Test
    public void torchWithoutFlashOnHidesItsButton() throws Exception {
        // Only auto and off are supported, so the first tap, which would move to on, cannot be
        // applied.
        Camera oFlash = Camera.open();
        oFlash.getParameters().set("flash-mode-values", "auto,off");
        oFlash.release();
        Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), CapturePhotoPreviewActivity.class).putExtra("jpg", m_oTemp.newFile().getAbsolutePath());
        View oTorch = Robolectric.buildActivity(CapturePhotoPreviewActivity.class, oIntent).setup().get().findViewById(R.id.torch);
        assertTrue(oTorch.isEnabled());
        oTorch.performClick();
        // The button's change is waited for, not checked at once.
        idleUntil("torch button off", () -> !oTorch.isEnabled() && oTorch.getVisibility() == View.INVISIBLE);
    }

    /** FaceCropping through Capture.onPictureTaken: the crop lies inside the 800x600 picture and holds the face, also near each edge. */
    @Test
    public void photoCropStaysInsideThePictureAroundTheFace() throws Exception {
        // eyes' midpoint x, y and eye distance in the upright 240x320 preview; the upright picture is 600x800 (2.5 times)
        float[][] fFaces = {{120, 160, 20}, {30, 160, 20}, {210, 160, 20}, {120, 40, 20}, {120, 280, 20}, {25, 35, 16}, {120, 160, 60}};
        // The cases put the face in the centre, near each of the four edges, in the top-left
        // corner with a smaller eye distance, and in the centre with a large one.
        for (float[] fFace : fFaces) {
            OneFaceDetector.s_fFace = fFace;
            String sFile = m_oTemp.newFile().getAbsolutePath();
            Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), CapturePhotoPreviewActivity.class).putExtra("jpg", sFile);
            CapturePhotoPreviewActivity oPreview = Robolectric.buildActivity(CapturePhotoPreviewActivity.class, oIntent).setup().get();
            capture(oPreview);
            // The intent is read rather than the activity started, so its extras (the eyes in crop
            // pixels and the eye distance) can be checked.
            Intent oApprove = shadowOf(oPreview).getNextStartedActivity();
            assertEquals(CapturePhotoApproveActivity.class.getName(), oApprove.getComponent().getClassName());
            Bitmap oCrop = BitmapFactory.decodeFile(sFile);
            // The -1 defaults make a missing extra fail the checks that follow.
            float fX = oApprove.getFloatExtra("midpointx", -1), fY = oApprove.getFloatExtra("midpointy", -1);
            float fD = oApprove.getFloatExtra("distance", -1);
            String sCase = java.util.Arrays.toString(fFace) + " crop " + oCrop.getWidth() + "x" + oCrop.getHeight() + " eyes at " + fX + "," + fY;
            // The eye distance scales by 2.5 from preview to picture; for example, 20 becomes 50,
            // with 0.5 of tolerance.
            assertEquals(sCase, fFace[2] * 2.5f, fD, 0.5f);
            // The crop's top-left corner in the picture is the picture eye position minus the crop
            // eye position. For example, x 30 maps to 75 in the picture, and eyes at 75 in the
            // crop put the left edge at 0.
            float fLeft = fFace[0] * 2.5f - fX, fTop = fFace[1] * 2.5f - fY;
            // The crop must lie within the 600x800 upright picture, allowing 1 pixel of rounding.
            assertTrue(sCase, fLeft >= -1 && fTop >= -1 && fLeft + oCrop.getWidth() <= 601 && fTop + oCrop.getHeight() <= 801);
            // The crop must leave one eye distance left, right and above the eyes, and 1.5 below.
            // With fD 50, that is 50 pixels to each side and above, and 75 below.
            assertTrue(sCase, fX - fD >= -1 && fX + fD <= oCrop.getWidth() + 1 && fY - fD >= -1 && fY + 1.5f * fD <= oCrop.getHeight() + 1);
        }
    }
}
