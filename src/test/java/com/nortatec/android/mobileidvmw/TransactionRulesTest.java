/*
 * Pins the rules of Transaction, TransactionAdapter and TransactionDataSrc: the status each result
 * type shows from sent, pending, hit, possible hit and error values, how many transactions
 * retention keeps, that stored transactions come back field for field, that a poll flags a new hit
 * only on the transaction it answered, and how possible hits are set by server prompts and values.
 * The first tests build transactions directly with two result types; the later ones go through the
 * main screen and the test server.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TransactionRulesTest extends TransactionTestCase {

    /**
     * Key and moniker get the same text and every transaction has two result types, matching the
     * data source and adapter set up below.
     */
    static Transaction transaction(String sMoniker, boolean bSent) {
        Transaction oTransaction = new Transaction();
        oTransaction.setKey(sMoniker);
        oTransaction.setMoniker(sMoniker);
        oTransaction.setNumResultTypes(2);
        oTransaction.setSent(bSent);
        return oTransaction;
    }

    /**
     * The first result type is always answered; the second stays pending unless the response is
     * complete.
     */
    static Transaction answered(String sMoniker, int[] iHits, boolean bComplete) {
        Transaction oTransaction = transaction(sMoniker, true);
        oTransaction.setPending(new boolean[] {false, !bComplete});
        oTransaction.setNumHits(iHits);
        oTransaction.setResponseComplete(bComplete);
        return oTransaction;
    }

    static String shown(TransactionAdapter oAdapter, int iPosition) {
        return texts(oAdapter.getView(iPosition, null, new ListView(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void statusPerResultTypeFollowsSentPendingHitsAndErrors() {
        Transaction oWaiting = transaction("WAITING", true);
        // With no pending array set, a sent transaction counts both result types as pending.
        assertEquals(2, oWaiting.getCountPending());
        assertFalse(oWaiting.areAnyNotPending());
        Transaction oPartly = answered("PARTLY", new int[] {1, 0}, false);
        assertEquals(1, oPartly.getCountPending());
        assertTrue(oPartly.areAnyPending() && oPartly.areAnyNotPending());
        Transaction oNew = answered("NEW", new int[] {1, 0}, true);
        assertEquals(0, oNew.getCountPending());
        oNew.setNewHit(true);
        oNew.setName("DOE, JOHN");
        // Possible hits win over hits in the same column: hits {2, 1} with possible hits {2, 0}
        // show Possible Hit then Hit.
        Transaction oPossible = answered("POSSIBLE", new int[] {2, 1}, true);
        oPossible.setNumPossibleHits(new int[] {2, 0});
        oPossible.setNewHit(true);
        Transaction oError = answered("ERROR", new int[] {0, 0}, true);
        // A result type without success shows Error even with no hits.
        oError.setResultTypeSuccess(new boolean[] {true, false});

        TransactionAdapter oAdapter = new TransactionAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
                transaction("UNSENT", false), oWaiting, oPartly, oNew, oPossible, oError)));
        oAdapter.setNumResultTypes(2);
        oAdapter.setResultTypes(new String[] {"State DB", "Federal DB"});
        // A cell shows Waiting to Send before sending, Waiting for Response while pending,
        // otherwise Hit, No Hit or Error; a new hit adds " ! " before hit cells only, and a set
        // name replaces the moniker.
        assertEquals("Waiting to Send|Waiting to Send|UNSENT", shown(oAdapter, 0));
        assertEquals("Waiting for Response|Waiting for Response|WAITING", shown(oAdapter, 1));
        assertEquals("Hit|Waiting for Response|PARTLY", shown(oAdapter, 2));
        assertEquals(" ! Hit|No Hit|DOE, JOHN", shown(oAdapter, 3));
        assertEquals(" ! Possible Hit| ! Hit|POSSIBLE", shown(oAdapter, 4));
        assertEquals("No Hit|Error|ERROR", shown(oAdapter, 5));
        oPossible.setNewHit(false);
        assertEquals("Possible Hit|Hit|POSSIBLE", shown(oAdapter, 4));

        oAdapter.setHideNameColumn(true);
        oAdapter.setShowDateColumn(true);
        // The Date constructor takes the year minus 1900 and a zero-based month, so month 2 and
        // day 4 show as 3/4 and the time as 05:06.
        oWaiting.setDTCaptured(new Date(2020 - 1900, 2, 4, 5, 6));
        assertEquals("Waiting for Response|Waiting for Response|3/4 05:06", shown(oAdapter, 1));
    }

    @Test
    public void retentionKeepsTenTransactionsOrTwelveHours() {
        TransactionDataSrc oDb = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDb.setNumResultTypes(2);
        assertEquals(0, oDb.Open());
        for (int i = 0; i < 12; i++) {
            Transaction oTransaction = answered("T" + i, new int[] {0, 0}, true);
            // Capture ages are 1, 3, 5 … 23 hours for T0 to T11, so keeping ten drops T10 and T11,
            // and a twelve-hour limit keeps T0 to T5, six rows.
            oTransaction.setDTCaptured(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2 * i + 1)));
            assertEquals(0, oDb.Insert(oTransaction));
        }
        MainActivity oMain = loggedIn();
        // Retention is applied when the main screen loads, both to the list and to the stored
        // rows.
        assertEquals(10, rows(oMain));
        assertTrue(row(oMain, 9), row(oMain, 9).startsWith("No Hit|No Hit|T9|"));
        ArrayList<Transaction> oStored = new ArrayList<>();
        assertEquals(0, oDb.RetrieveAll(oStored));
        assertEquals(10, oStored.size());

        shadowOf(oMain).clickMenuItem(R.id.action_transactionretention);
        RetentionActivity oRetention = startNext(oMain, RetentionActivity.class);
        ((Spinner) oRetention.findViewById(R.id.spinRetention)).setSelection(3);
        click(oRetention, "OK");
        returnResult(oMain, oRetention);
        stepUntil("12 hours kept", () -> rows(oMain) == 6);
        assertTrue(row(oMain, 5), row(oMain, 5).startsWith("No Hit|No Hit|T5|"));
        assertEquals(0, oDb.RetrieveAll(oStored));
        assertEquals(6, oStored.size());
        oDb.Close();
    }

    /**
     * Joins every stored field, including dates as milliseconds and arrays as text, so one string
     * comparison checks a whole round trip.
     */
    static String stored(Transaction o) {
        return String.join("/", o.getKey(), o.getSearchKey(), "" + o.getSent(), "" + o.getNewHit(), "" + o.getResponseComplete(),
                "" + o.getDTCaptured().getTime(), o.getMoniker(), o.getDescription(), o.getAssociationFrontViewFileName(), o.getName(),
                o.getFinger1() + o.getFinger1FileNameBMP() + o.getFinger1FileNameWSQ(), o.getFinger2() + o.getFinger2FileNameBMP() + o.getFinger2FileNameWSQ(),
                "" + o.getDTSendStart().getTime(), "" + o.getDTSendComplete().getTime(), "" + o.getDTResponse().getTime(),
                "" + o.getDTResponseComplete().getTime(), "" + o.getReviewStatusVal(), o.getReviewComment(), "" + o.getSendReviewToServer(),
                o.getErrorMsg(), Arrays.toString(o.getNumHits()), Arrays.toString(o.getNumPossibleHits()), Arrays.toString(o.getPending()),
                Arrays.toString(o.getResultTypeSuccess()), Arrays.toString(o.getResultTypeErrorStr()));
    }

    @Test
    public void storedTransactionsComeBackAsTheyWereWithTheirReviewFlag() {
        Transaction oReviewed = answered("REVIEWED", new int[] {1, 0}, true);
        oReviewed.setSearchKey("REF7");
        oReviewed.setNewHit(true);
        oReviewed.setDTCaptured(new Date(1000000));
        oReviewed.setDescription("red jacket");
        oReviewed.setAssociationFrontViewFileName("/files/a.jpg");
        oReviewed.setName("DOE, JOHN");
        oReviewed.setFinger1(2);
        oReviewed.setFinger1FileNameBMP("/files/a_fp1.BMP");
        oReviewed.setFinger1FileNameWSQ("/files/a_fp1.WSQ");
        oReviewed.setFinger2(7);
        oReviewed.setFinger2FileNameBMP("/files/a_fp2.BMP");
        oReviewed.setFinger2FileNameWSQ("/files/a_fp2.WSQ");
        oReviewed.setDTSendStart(new Date(2000000));
        oReviewed.setDTSendComplete(new Date(3000000));
        oReviewed.setDTResponse(new Date(4000000));
        oReviewed.setDTResponseComplete(new Date(5000000));
        oReviewed.setReviewStatusVal(2);
        oReviewed.setReviewComment("Seen at the corner");
        oReviewed.setErrorMsg("Search Error: timeout");
        oReviewed.setNumPossibleHits(new int[] {1, 0});
        oReviewed.setResultTypeSuccess(new boolean[] {true, false});
        oReviewed.setResultTypeErrorStr(new String[] {"", "Federal DB is offline."});
        Transaction oToSend = answered("TO SEND", new int[] {1, 0}, false);
        oToSend.setDTCaptured(new Date(900000));
        oToSend.setSendReviewToServer(true);
        oToSend.setResultTypeErrorStr(oReviewed.getResultTypeErrorStr());

        TransactionDataSrc oDb = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDb.setNumResultTypes(2);
        // The return codes are summed, so each call is expected to return 0.
        assertEquals(0, oDb.Open() + oDb.Insert(oReviewed) + oDb.Insert(oToSend));
        ArrayList<Transaction> oStored = new ArrayList<>();
        assertEquals(0, oDb.RetrieveAll(oStored));
        // RetrieveAll returns the later capture (1000000 ms) before the earlier one (900000 ms).
        assertEquals(stored(oReviewed), stored(oStored.get(0)));
        assertEquals(stored(oToSend), stored(oStored.get(1)));

        oToSend.setSendReviewToServer(false);
        oToSend.setResponseComplete(true);
        // The update must replace the stored flags, and after the delete only the updated row is
        // left.
        assertEquals(0, oDb.Update(oToSend) + oDb.Delete(oReviewed) + oDb.RetrieveAll(oStored));
        assertEquals(1, oStored.size());
        assertEquals(stored(oToSend), stored(oStored.get(0)));
        oDb.Close();
    }

    @Test
    public void aPollFlagsANewHitOnlyOnTheTransactionItAnswered() throws Exception {
        MainActivity oMain = loggedIn();
        settle();
        captureTestFingers(oMain);
        stepUntil("sent", () -> rows(oMain) == 1 && row(oMain, 0).startsWith("Waiting for Response|"));
        // The second capture is made while the first answer is still on its way.
        whileServerBusy(() -> captureTestFingers(oMain)); // a capture while the answer is on its way
        stepUntil("answered", () -> rows(oMain) == 2 && row(oMain, 1).contains("DOE, JOHN"));
        assertTrue(row(oMain, 1), row(oMain, 1).startsWith(" ! Hit|No Hit|DOE, JOHN|"));

        // the second is sent and pending on the server again: its hit can't be read yet, so its poll fails
        stepUntil("second sent", () -> row(oMain, 0).startsWith("Waiting for Response|"));
        Path oRef = m_oData.resolve("refs/REF2.properties");
        // Marking REF2 pending on the server makes the next poll of the second transaction unable
        // to read its hit.
        Files.writeString(oRef, Files.readString(oRef).replace("pending=false", "pending=true"));
        tick(1);
        settle();
        TransactionDataSrc oDb = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDb.setNumResultTypes(2);
        ArrayList<Transaction> oStored = new ArrayList<>();
        assertEquals(0, oDb.Open() + oDb.RetrieveAll(oStored));
        // Row 0 is the newer, second transaction; it must not take the new hit flag from the first
        // one's answer.
        assertFalse(oStored.get(0).getNewHit());
        oDb.Close();
    }

    @Test
    public void possibleHitsByPromptAndValue() throws Exception {
        // With Status as the prompt and wanted as its value, the answer is shown as a possible hit
        // instead of a hit.
        serverLines("files/MobileIDServerSettings.ini.VMw-0001", "Possible Hit Prompts: Status", "Possible Hit Values: wanted");
        MainActivity oMain = loggedIn();
        settle();
        captureTestFingers(oMain);
        stepUntil("answered", () -> rows(oMain) == 1 && row(oMain, 0).startsWith(" ! Possible Hit|No Hit|DOE, JOHN|"));

        // Changing only the values list makes the next start report a configuration error about
        // the prompts and values.
        serverLines("files/MobileIDServerSettings.ini.VMw-0001", "Possible Hit Values: wanted, none");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertTrue(dialogMessage(), dialogMessage().startsWith("Server configuration error for 'Possible Hit' Prompts/Values."));
    }
}
