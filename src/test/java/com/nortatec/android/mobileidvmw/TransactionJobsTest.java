/*
 * Runs whole capture jobs through the main screen against the test server: single capture on the
 * scanner screen, autocapture, submission with polling through a search queue, the row tap and
 * context menu actions, restart, swipe to delete, viewing stored prints and sending a review once.
 * Prints reach the app through BioB.send and posted UI work is run by idling the main looper;
 * sending and polling are advanced with settle, tick and stepUntil, and whileServerBusy checks the
 * rows while the server has not answered yet. Rows read back through row() join the visible cell
 * texts with "|", newest transaction first.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crossmatch.BioB;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class TransactionJobsTest extends TransactionTestCase {

    @Test
    public void captureOneFromTheScannerAndWithTheTestFingers() {
        MainActivity oMain = loggedIn();
        // Settling after login lets init finish before the first capture starts.
        settle();
        associate(oMain, "SMITH", "red jacket");
        ScannerCaptureVMw oScanner = startNext(oMain, ScannerCaptureVMw.class);
        // Only one print is sent, so the screen names the count and keeps OK disabled until
        // exactly two arrive.
        assertTrue(BioB.send(print(R.raw.finger2, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect number of fingerprints captured (1). Capture only two prints.", text(oScanner, R.id.txtInstructions));
        assertFalse(oScanner.findViewById(R.id.btnOK).isEnabled());

        // Finger numbers 2 and 7 are shown as Right Index and Left Index in the order they were
        // sent.
        assertTrue(BioB.send(print(R.raw.finger2, 2), print(R.raw.finger7, 7)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Right Index", text(oScanner, R.id.txtFinger1));
        assertEquals("Left Index", text(oScanner, R.id.txtFinger2));
        // Tapping a print opens it full size with the finger name as the action bar subtitle.
        oScanner.findViewById(R.id.imgFinger1).performClick();
        DisplayImageActivity oImage = startNext(oScanner, DisplayImageActivity.class);
        assertEquals("Right Index", oImage.getActionBar().getSubtitle());
        click(oScanner, "OK");
        returnResult(oMain, oScanner);

        captureTestFingers(oMain);
        // Capturing with the test fingers must not start the scanner activity.
        assertNull("no scanner for the test fingers", shadowOf(oMain).peekNextStartedActivity());
        // The test fingers record is newer, so it is row 0 and SMITH is row 1, both still unsent.
        whileServerBusy(() -> {
            assertEquals(2, rows(oMain));
            assertTrue(row(oMain, 0), row(oMain, 0).startsWith("Waiting to Send|Waiting to Send|TestFingers|"));
            assertTrue(row(oMain, 1), row(oMain, 1).startsWith("Waiting to Send|Waiting to Send|SMITH|"));
        });
    }

    @Test
    public void autocaptureMakesATransactionOfEachTwoPrintCapture() throws Exception {
        MainActivity oMain = loggedIn();
        settle();
        // Starting autocapture keeps the scanner connection open for a time reported in the toast.
        click(oMain, "Start Autocapture");
        assertEquals("VMw connection open for 10 minute(s)", ShadowToast.getTextOfLatestToast());
        assertTrue(BioB.send(print(R.raw.finger2, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect number of fingerprints captured (1). Capture only two prints.", text(oMain, R.id.txtStatusMessage));

        assertTrue(BioB.send(print(R.raw.finger2, 2), print(R.raw.finger7, 7)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VMw connection open.", text(oMain, R.id.txtStatusMessage));
        // A two-print record is turned into a transaction on its own, sent and answered as a new
        // hit.
        stepUntil("hit listed", () -> rows(oMain) == 1 && row(oMain, 0).startsWith(" ! Hit|No Hit|DOE, JOHN|"));
        // The reply to the scanner is named after its content; here the name contains "red", the
        // new-hit case.
        assertTrue(BioB.lastOutputName(), BioB.lastOutputName().matches("vmwcaptu~\\d+red\\.jpg"));
        byte[] oImage = IOUtils.toByteArray(getClass().getResourceAsStream("/res/drawable/vmwcaptured.jpg"));
        // copyOf pads with zeros when the sent data is shorter, so this compares the expected
        // image with the first bytes of what the scanner received.
        assertArrayEquals(oImage, Arrays.copyOf(BioB.lastOutputData(), oImage.length));

        click(oMain, "Stop Autocapture");
        assertEquals("VMw connection closed", ShadowToast.getTextOfLatestToast());
        // After stopping, BioB.send returns false, meaning no open connection takes the prints.
        assertFalse(BioB.send(print(R.raw.finger2, 2), print(R.raw.finger7, 7)));
        assertEquals("Start Autocapture", text(oMain, R.id.btnCaptureMulti));
    }

    @Test
    public void submitAndPollThroughTheSearchQueue() throws Exception {
        // The search queue setting and a third result type that always errors apply to this
        // device; rows therefore have three status cells.
        serverLines("files/MobileIDServerSettings.ini.VMw-0001", "Search Queue: ON");
        serverLines("resulttypes.tsv", "County DB\tCounty DB is offline.");
        MainActivity oMain = loggedIn();
        settle();
        captureTestFingers(oMain);
        // The images are passed with their finger numbers swapped, and this record is expected to
        // get No Hit.
        captureOnScanner(oMain, "NOBODY", print(R.raw.finger7, 2), print(R.raw.finger2, 7));
        stepUntil("both answered", () -> rows(oMain) == 2 && !row(oMain, 1).startsWith("Waiting"));
        assertTrue(row(oMain, 0), row(oMain, 0).startsWith("No Hit|No Hit|Error|NOBODY|"));
        assertTrue(row(oMain, 1), row(oMain, 1).startsWith(" ! Hit|No Hit|Error|DOE, JOHN|"));

        // REF1 is the first submission, the test fingers, so it must carry fingers 2 and 7, the
        // user, the device and no pending flag.
        Properties oRef = m_oServer.getReference("REF1");
        assertEquals("false", oRef.getProperty("pending"));
        assertEquals("2,7", oRef.getProperty("fingers"));
        assertEquals("officer", oRef.getProperty("UserName"));
        assertEquals("VMw-0001", oRef.getProperty("Device"));
        tapRow(oMain, 0);
        // The message configured for the third result type appears in the error dialog.
        assertEquals("Error (**): \n\nCounty DB is offline.", dialogMessage());
    }

    @Test
    public void transactionListTapsContextMenuRestartAndSwipe() throws Exception {
        MainActivity oMain = loggedIn();
        settle();
        captureTestFingers(oMain);
        whileServerBusy(() -> {
            // Tapping a row while it is sending or waiting shows its state instead of opening it,
            // and Timing Info lists only the times reached so far.
            tapRow(oMain, 0);
            assertEquals("Record is sending.", dialogMessage());
            contextItem(oMain, 0, "Timing Info");
            assertTrue(dialogMessage(), dialogMessage().matches("Captured: \\S+ \\S+\r\nSend start: \\S+ \\S+"));
        });
        whileServerBusy(() -> {
            tapRow(oMain, 0);
            assertEquals("Waiting for response.", dialogMessage());
        });
        stepUntil("hit", () -> row(oMain, 0).startsWith(" ! Hit|No Hit|DOE, JOHN|"));

        // Replacing the refs folder with a plain file makes the resubmitted search fail on the
        // server, so the row goes back to Waiting to Send with a Search Error; putting the folder
        // back lets a later retry store REF2 and return the hit.
        Path oRefs = m_oData.resolve("refs");
        Files.move(oRefs, m_oData.resolve("refs.kept"));
        Files.createFile(oRefs);
        contextItem(oMain, 0, "Resubmit");
        tick(1);
        settle();
        assertTrue(row(oMain, 0), row(oMain, 0).startsWith("Waiting to Send|"));
        contextItem(oMain, 0, "View Error Messages");
        assertTrue(dialogMessage(), dialogMessage().startsWith("Error (*): Search Error: "));
        Files.delete(oRefs);
        Files.move(m_oData.resolve("refs.kept"), oRefs);
        stepUntil("hit again", () -> Files.exists(oRefs.resolve("REF2.properties")) && row(oMain, 0).startsWith(" ! Hit|"));
        tapRow(oMain, 0);
        // Tapping a hit opens the record, after which the " ! " marker of a new hit is dropped.
        assertEquals(DisplayRecordActivity.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());
        stepUntil("hit seen", () -> row(oMain, 0).startsWith("Hit|No Hit|DOE, JOHN|"));
        contextItem(oMain, 0, "Timing Info");
        assertTrue(dialogMessage(), dialogMessage().contains("\r\nSend done: ") && dialogMessage().contains("\r\nLast Response: "));
        contextItem(oMain, 0, "Change Password");
        assertEquals(PasswordChangeActivity.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());

        // A second login builds a new main activity that reloads the one stored transaction.
        MainActivity oAgain = loggedIn();
        assertEquals(1, rows(oAgain));
        assertTrue(row(oAgain, 0), row(oAgain, 0).startsWith("Hit|No Hit|DOE, JOHN|"));
        ListView oList = oAgain.getListView();
        View oRow = rowView(oAgain, 0);
        // The touch runs along the middle of the row: seven events 20 ms apart with x going from
        // 20 to 260 in steps of 40, a 240 pixel sweep to the right between DOWN and UP.
        float fY = oRow.getTop() + oRow.getHeight() / 2f;
        long lTime = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int iAction = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            oList.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 20, iAction, 20 + i * 40, fY, 0));
        }
        // The swipe removes the row from the list and from storage, as the read of the data source
        // shows.
        assertEquals(0, rows(oAgain));
        TransactionDataSrc oDb = new TransactionDataSrc(oAgain);
        ArrayList<Transaction> oStored = new ArrayList<>();
        // Both calls are expected to return 0.
        assertEquals(0, oDb.Open() + oDb.RetrieveAll(oStored));
        assertTrue(oStored.isEmpty());
        oDb.Close();
    }

    @Test
    public void viewPrintsShowsBothStoredPrints() {
        MainActivity oMain = loggedIn();
        settle();
        captureTestFingers(oMain);
        stepUntil("listed", () -> rows(oMain) == 1);
        contextItem(oMain, 0, "View Prints");
        ViewPrintsActivity oPrints = startNext(oMain, ViewPrintsActivity.class);
        assertEquals("Right Index", text(oPrints, R.id.txtFinger1));
        assertEquals("Left Index", text(oPrints, R.id.txtFinger2));
        // sameAs compares pixels, so each shown print must equal the decoded raw image for its
        // finger.
        assertTrue(shown(oPrints, R.id.imgFP1).sameAs(bitmap(R.raw.finger2)));
        assertTrue(shown(oPrints, R.id.imgFP2).sameAs(bitmap(R.raw.finger7)));
        oPrints.findViewById(R.id.imgFP2).performClick();
        DisplayImageActivity oImage = startNext(oPrints, DisplayImageActivity.class);
        assertEquals("Left Index", oImage.getActionBar().getSubtitle());
        assertTrue(shown(oImage, R.id.imgImage).sameAs(bitmap(R.raw.finger7)));
    }

    /**
     * Assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
     */
    static Bitmap shown(Activity oActivity, int iId) {
        return ((BitmapDrawable) ((ImageView) oActivity.findViewById(iId)).getDrawable()).getBitmap();
    }

    static Bitmap bitmap(int iRaw) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), iRaw);
    }

    @Test
    public void reviewIsSentOnceAndNotAgainAfterARestart() throws Exception {
        MainActivity oMain = loggedIn();
        settle();
        captureOnScanner(oMain, "NOBODY", print(R.raw.finger7, 2), print(R.raw.finger2, 7));
        captureTestFingers(oMain);
        whileServerBusy(() -> {
            // A review is refused until the response is complete.
            contextItem(oMain, 0, "Review");
            assertEquals("Please wait for a complete response before reviewing.", dialogMessage());
        });
        stepUntil("answered", () -> row(oMain, 0).startsWith(" ! Hit|") && row(oMain, 1).startsWith("No Hit|"));
        contextItem(oMain, 1, "Review");
        assertEquals("Review is only allowed for transactions that result in a HIT.", dialogMessage());

        contextItem(oMain, 0, "Review");
        ReviewActivity oReview = startNext(oMain, ReviewActivity.class);
        Spinner oStatus = oReview.findViewById(R.id.spinReviewStatus);
        // Spinner position 1 is "Not Confirmed", which the server stores as review status 2.
        oStatus.setSelection(1);
        assertEquals("Not Confirmed", oStatus.getSelectedItem());
        ((TextView) oReview.findViewById(R.id.txtComment)).setText("Seen at the corner");
        click(oReview, "OK");
        returnResult(oMain, oReview);
        stepUntil("review sent", () -> "2".equals(reference("REF1").getProperty("reviewStatus")));
        assertEquals("Seen at the corner", reference("REF1").getProperty("reviewComment"));

        // The server copy of REF1 is edited by hand, then the app is restarted and given two
        // ticks; the comment must stay as edited, showing the review was not sent again.
        Properties oRef = reference("REF1");
        oRef.setProperty("reviewComment", "Changed at the desk");
        try (Writer oOut = Files.newBufferedWriter(m_oData.resolve("refs/REF1.properties"))) {
            oRef.store(oOut, null);
        }
        loggedIn();
        for (int i = 0; i < 2; i++) {
            tick(1);
            settle();
        }
        assertEquals("Changed at the desk", reference("REF1").getProperty("reviewComment"));
    }

    /**
     * Turns the checked IOException into an unchecked one so the lookup can be used inside wait
     * conditions without a try block.
     */
    Properties reference(String sId) {
        try {
            return m_oServer.getReference(sId);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
