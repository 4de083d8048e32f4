package com.nortatec.android.mobileidvmw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Helpers for the job tests: server files, paired devices, buttons by their text, alerts, the list header. */
public abstract class JobTestCase extends AppTestCase {
    /** Appends lines to a file of the server's data copy (e.g. "files/MobileIDServerSettings.ini"). */
    void serverFile(String sFile, String... aLines) throws IOException {
        Files.write(m_oData.resolve(sFile), List.of(aLines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Appends lines to the settings file of device VMw-0001. */
    void settings(String... aLines) throws IOException {
        serverFile("files/MobileIDServerSettings.ini.VMw-0001", aLines);
    }

    String serverText(String sFile) throws IOException {
        return Files.readString(m_oData.resolve(sFile));
    }

    /** A second approved VMw, VMw-0003, with its own settings file (no Date column), paired beside VMw-0001. */
    void pairSecondDevice() throws IOException {
        serverFile("devices.tsv", "VMw-0003\t\tapproved\tAndroid\tVMw\tofficer");
        serverFile("files/MobileIDServerSettings.ini.VMw-0003", "Android Show Date Column: OFF");
        pair("VMw-0001", "VMw-0003");
    }

    /** Makes these the phone's paired Bluetooth devices. */
    static void pair(String... aNames) {
        Set<BluetoothDevice> oDevices = new HashSet<>();
        for (int i = 0; i < aNames.length; i++) {
            BluetoothDevice oDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(oDevice).setName(aNames[i]);
            oDevices.add(oDevice);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(oDevices);
    }

    static void type(Activity oActivity, int iId, String sText) {
        ((TextView) oActivity.findViewById(iId)).setText(sText);
    }

    /** Picks the entry in a spinner and presses OK. */
    @SuppressWarnings("unchecked")
    static void choose(Activity oActivity, int iSpinner, String sEntry) {
        Spinner oSpinner = oActivity.findViewById(iSpinner);
        oSpinner.setSelection(((ArrayAdapter<CharSequence>) oSpinner.getAdapter()).getPosition(sEntry));
        click(oActivity, "OK");
    }

    /** Waits for an alert whose message holds the text; gives back "title|message". */
    static String awaitAlert(String sPart) {
        idleUntil("an alert with " + sPart, () -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().contains(sPart));
        AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(oDialog).getTitle() + "|" + dialogMessage();
    }

    /** The column titles of the transaction list. */
    static List<String> header(MainActivity oMain) {
        List<String> oTitles = new ArrayList<>();
        ViewGroup oHeader = oMain.findViewById(R.id.layoutColHeader);
        for (int i = 0; i < oHeader.getChildCount(); i++) {
            if (oHeader.getChildAt(i) instanceof TextView) {
                oTitles.add(((TextView) oHeader.getChildAt(i)).getText().toString());
            }
        }
        return oTitles;
    }

    static byte[] finger(String sName) throws IOException {
        return Files.readAllBytes(Path.of("src/main/res/raw/" + sName + ".bmp"));
    }
}
