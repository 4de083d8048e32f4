/*
 * Adds a second record, 0003, beside the existing 0001 and gives it 0001's finger 2. A TestFingers
 * search then returns two hits, and the test walks the record screen through them: the first hit's
 * fields and photo, the remarks text and its font size, the second hit's default photo, reloads
 * after data.tsv is edited, the record info dialog, and the prints screen.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DisplayRecordTest extends AppTestCase {
    /** A hit on DOE, JOHN and one on a record without photo, shown hit by hit. */
    @Test
    public void displayRecordShowsTheHits() throws Exception {
        // Copying 0001's finger2.wsq lets the same search match record 0003. The record has no
        // photo and a data file holding only a Name.
        Path oRecord = Files.createDirectories(m_oData.resolve("records/0003"));
        Files.copy(m_oData.resolve("records/0001/finger2.wsq"), oRecord.resolve("finger2.wsq"));
        Files.writeString(oRecord.resolve("types.txt"), "State DB\n");
        Files.writeString(oRecord.resolve("data.tsv"), "Name\tROE, RICHARD\n");

        MainActivity oMain = loggedIn();
        oMain.findViewById(R.id.btnCaptureOne).performClick();
        AssociationActivity oAssociation = startNext(oMain, AssociationActivity.class);
        ((TextView) oAssociation.findViewById(R.id.txtMoniker)).setText("TestFingers");
        ((TextView) oAssociation.findViewById(R.id.txtDescription)).setText("TestFingers");
        oAssociation.btnOK_Click(null);
        returnResult(oMain, oAssociation);
        DisplayRecordActivity oRecordScreen = openFirstHit(oMain);
        View oProgress = oRecordScreen.findViewById(R.id.pbProgressBar);
        // The progress bar going GONE marks the end of each hit's load.
        idleUntil("hit 1", () -> oProgress.getVisibility() == View.GONE);
        assertEquals("Hit 1 of 2", text(oRecordScreen, R.id.txtHitCount));
        assertEquals("DOE, JOHN", text(oRecordScreen, R.id.txtName));
        assertFalse(oRecordScreen.findViewById(R.id.imgPrev).isEnabled());
        assertTrue(oRecordScreen.findViewById(R.id.imgNext).isEnabled());
        ImageView oPhoto = oRecordScreen.findViewById(R.id.imgHitPhoto);
        // The shown photo must be decoded from exactly the bytes of record 0001's photo.jpg.
        assertArrayEquals(Files.readAllBytes(m_oData.resolve("records/0001/photo.jpg")),
                shadowOf(((BitmapDrawable) oPhoto.getDrawable()).getBitmap()).getCreatedFromBytes());
        // Data fields come as label and value TextViews in turn; the fifth child is a group for
        // the long Remarks field, which opens its text when tapped.
        LinearLayout oData = oRecordScreen.findViewById(R.id.llDataControl);
        assertEquals("DOB", ((TextView) oData.getChildAt(0)).getText().toString());
        assertEquals("1980-01-01", ((TextView) oData.getChildAt(1)).getText().toString());
        assertEquals("Status", ((TextView) oData.getChildAt(2)).getText().toString());
        assertEquals("Wanted", ((TextView) oData.getChildAt(3)).getText().toString());
        ViewGroup oRemarks = (ViewGroup) oData.getChildAt(4);
        assertEquals("Remarks", ((TextView) oRemarks.getChildAt(0)).getText().toString());

        oRemarks.performClick();
        TextBlobActivity oBlob = startNext(oRecordScreen, TextBlobActivity.class);
        TextView oBlobText = oBlob.findViewById(R.id.txtTextBlob);
        assertEquals("Arrest warrant 2019-123.\nCaution: known to resist.\nContact dispatch before approach.", oBlobText.getText().toString());
        // Two "larger" taps and one "smaller" tap leave the stored size one step above where it
        // started.
        float fSize = m_oPrefs.getTextBlobSize();
        shadowOf(oBlob).clickMenuItem(R.id.action_font_larger);
        shadowOf(oBlob).clickMenuItem(R.id.action_font_larger);
        shadowOf(oBlob).clickMenuItem(R.id.action_font_smaller);
        assertEquals(fSize + 1, m_oPrefs.getTextBlobSize(), 0.01);
        // Reopening the remarks must use the same text size, so the second screen takes its size
        // from the stored setting.
        oRemarks.performClick();
        TextView oBlobText2 = startNext(oRecordScreen, TextBlobActivity.class).findViewById(R.id.txtTextBlob);
        assertEquals(oBlobText.getTextSize(), oBlobText2.getTextSize(), 0.01);

        oRecordScreen.findViewById(R.id.imgNext).performClick();
        idleUntil("hit 2", () -> oProgress.getVisibility() == View.GONE);
        assertEquals("Hit 2 of 2", text(oRecordScreen, R.id.txtHitCount));
        assertEquals("ROE, RICHARD", text(oRecordScreen, R.id.txtName));
        assertTrue(oRecordScreen.findViewById(R.id.imgPrev).isEnabled());
        assertFalse(oRecordScreen.findViewById(R.id.imgNext).isEnabled());
        // A record without photo.jpg shows the default photo resource.
        assertEquals(R.drawable.defaultphoto, shadowOf(oPhoto.getDrawable()).getCreatedFromResId());

        Files.writeString(oRecord.resolve("data.tsv"), "Name\tROE, RICK\n");
        // Refresh rereads data.tsv, so the edited name appears while the hit count stays at 2 of
        // 2.
        shadowOf(oRecordScreen).clickMenuItem(R.id.action_refresh);
        idleUntil("refresh", () -> text(oRecordScreen, R.id.txtName).equals("ROE, RICK"));
        assertEquals("Hit 2 of 2", text(oRecordScreen, R.id.txtHitCount));
        oRecordScreen.findViewById(R.id.imgPrev).performClick();
        idleUntil("hit 1 again", () -> text(oRecordScreen, R.id.txtName).equals("DOE, JOHN"));
        // This data file has no Name line. Moving back to hit 2 reloads it, and the name falls
        // back to "Unknown".
        Files.writeString(oRecord.resolve("data.tsv"), "DOB\t1990-02-02\n");
        oRecordScreen.findViewById(R.id.imgNext).performClick();
        idleUntil("hit 2 without a name", () -> oProgress.getVisibility() == View.GONE);
        assertEquals("Unknown", text(oRecordScreen, R.id.txtName));

        shadowOf(oRecordScreen).clickMenuItem(R.id.action_recordinfo);
        // (?s) lets .* run across the \r\n line breaks between the dialog's three timing lines.
        assertTrue(dialogMessage(), dialogMessage().matches("(?s)Captured: .*\r\nSend start: .*\r\nFirst Response: .* end-to-end"));
        shadowOf(oRecordScreen).clickMenuItem(R.id.action_viewprints);
        startNext(oRecordScreen, ViewPrintsActivity.class);
    }
}
