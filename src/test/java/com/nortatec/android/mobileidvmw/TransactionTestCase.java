package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crossmatch.fingerImg;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Captures, the transaction list and its 500 ms search timer, as the officer meets them. */
public abstract class TransactionTestCase extends AppTestCase {

    /** Waits until the app's AsyncTasks (run one after another) are done, then runs their results. */
    static void settle() {
        CountDownLatch oDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(oDone::countDown);
        try {
            assertTrue("background work done", oDone.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Timer steps, each with the search it starts run to its end, until the condition holds. */
    static void stepUntil(String sWhat, BooleanSupplier oCondition) {
        for (int i = 0; i < 20 && !oCondition.getAsBoolean(); i++) {
            tick(1);
            settle();
        }
        assertTrue(sWhat, oCondition.getAsBoolean());
    }

    /** One timer step while the server holds every request: the search it starts waits. */
    void whileServerBusy(Runnable oWhile) {
        synchronized (m_oServer) {
            tick(1);
            oWhile.run();
        }
        settle();
    }

    /** The texts of a list row as shown: status per result type, Name, Date, joined by "|". */
    static String row(MainActivity oMain, int iRow) {
        ListView oList = oMain.getListView();
        return texts(oList.getAdapter().getView(iRow, null, oList));
    }

    static String texts(View oRow) {
        StringBuilder sText = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) oRow).getChildCount(); i++) {
            if (((ViewGroup) oRow).getChildAt(i) instanceof TextView) {
                sText.append(sText.length() == 0 ? "" : "|").append(((TextView) ((ViewGroup) oRow).getChildAt(i)).getText());
            }
        }
        return sText.toString();
    }

    /** The row's view in the list as laid out. */
    static View rowView(MainActivity oMain, int iRow) {
        ListView oList = oMain.getListView();
        return oList.getChildAt(iRow - oList.getFirstVisiblePosition());
    }

    static void tapRow(MainActivity oMain, int iRow) {
        ListView oList = oMain.getListView();
        assertTrue(oList.performItemClick(rowView(oMain, iRow), iRow, iRow));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on a row, then the context menu's item with that title. */
    static void contextItem(MainActivity oMain, int iRow, String sTitle) {
        assertTrue(rowView(oMain, iRow).performLongClick());
        AlertDialog oMenu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter oItems = oMenu.getListView().getAdapter();
        for (int i = 0; i < oItems.getCount(); i++) {
            if (oItems.getItem(i).toString().equals(sTitle)) {
                shadowOf(oMenu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no context menu item " + sTitle);
    }

    /** Capture -> the association screen, name given and description entered -> OK. */
    static void associate(MainActivity oMain, String sName, String sDescription) {
        oMain.findViewById(R.id.btnCaptureOne).performClick();
        AssociationActivity oAssociation = startNext(oMain, AssociationActivity.class);
        ((TextView) oAssociation.findViewById(R.id.txtMoniker)).setText(sName);
        ((TextView) oAssociation.findViewById(R.id.txtDescription)).setText(sDescription);
        click(oAssociation, "OK");
        returnResult(oMain, oAssociation);
    }

    /** A capture with the bundled prints, without the scanner. */
    static void captureTestFingers(MainActivity oMain) {
        associate(oMain, "TestFingers", "TestFingers");
    }

    /** A capture on the scanner: the given prints, then OK. */
    static void captureOnScanner(MainActivity oMain, String sName, fingerImg... oPrints) {
        associate(oMain, sName, "");
        ScannerCaptureVMw oScanner = startNext(oMain, ScannerCaptureVMw.class);
        assertTrue(com.crossmatch.BioB.send(oPrints));
        shadowOf(Looper.getMainLooper()).idle();
        click(oScanner, "OK");
        returnResult(oMain, oScanner);
    }

    /** A print of the bundled res/raw images at a finger position. */
    static fingerImg print(int iRaw, int iPos) {
        try {
            return new fingerImg(IOUtils.toByteArray(RuntimeEnvironment.getApplication().getResources().openRawResource(iRaw)), iPos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Adds lines to a file of the server's data (settings files, result types). */
    void serverLines(String sFile, String... sLines) throws IOException {
        Files.write(m_oData.resolve(sFile), ("\n" + String.join("\n", sLines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
