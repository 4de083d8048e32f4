/*
 * Checks how the main activity starts: picking a paired scanner on first start, the alerts and
 * Bluetooth request when no suitable scanner or radio is there, the settings read during init, and
 * how the server's device registration rows decide whether capture is allowed. Each test builds
 * fresh MainActivity instances with Robolectric and reads results through the shared preferences
 * (m_oPrefs) and the test server's files.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** First start / device choice, init, and the device registration branches. */
public class StartTest extends JobTestCase {
    @Test
    public void firstStartChoosesThePairedVMw() {
        pair("VMw-0001", "Phone-Headset");
        // No device id has been stored in this test, so the first start is expected to open the
        // serial number screen instead of the login.
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckSerialNumberActivity oCheck = startNext(oMain, CheckSerialNumberActivity.class);
        Spinner oSpinner = oCheck.findViewById(R.id.spinSerialNumber);
        // Two devices are paired but the spinner lists only one, the VMw device, and preselects
        // it.
        assertEquals(1, oSpinner.getCount());
        assertEquals("VMw-0001", oSpinner.getSelectedItem());
        click(oCheck, "OK");
        returnResult(oMain, oCheck);
        assertEquals("VMw-0001", m_oPrefs.getDeviceId());
        startNext(oMain, LoginActivity.class);
        assertEquals("Initialization complete", text(oMain, R.id.txtStatusMessage));
    }

    @Test
    public void firstStartWithoutAPairedVMwOrBluetooth() {
        pair("Phone-Headset");
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        startNext(oMain, CheckSerialNumberActivity.class);
        // With no VMw among the paired devices the serial number screen still opens but an alert
        // explains that pairing is needed.
        awaitAlert("No Verifier Mw devices are paired; you must pair a VMw with this phone before using this app.");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Storing a device id skips the device choice, so the disabled adapter leads to a request
        // to enable Bluetooth; the request is started after setup, hence the wait.
        m_oPrefs.putDeviceId("VMw-0001");
        MainActivity oMain2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the enable request", () -> shadowOf(oMain2).peekNextStartedActivityForResult() != null);
        Intent oRequest = shadowOf(oMain2).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, oRequest.getAction());
        // Refusing the enable request ends the app with a toast.
        shadowOf(oMain2).receiveResult(oRequest, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is required for MobileID VMw", ShadowToast.getTextOfLatestToast());
        assertTrue(oMain2.isFinishing());
    }

    @Test
    public void initReadsRegistrationSettingsFilesAndResultTypes() {
        MainActivity oMain = loggedIn();
        // Init reads four result columns for this device, marks registration as checked and keeps
        // the finger list from the server settings.
        assertEquals(List.of("State DB", "Federal DB", "Name", "Date"), header(oMain));
        assertTrue(m_oPrefs.getRegistrationChecked());
        assertEquals("RI, LI", m_oPrefs.getFingers());
    }

    @Test
    public void deviceRegistrationBranches() throws Exception {
        m_oPrefs.putDeviceId("VMw-0002");
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // awaitAlert returns the whole alert text found by the given part, so the start of the
        // message can be checked as well.
        String sAlert = awaitAlert("DeviceId: VMw-0002");
        assertTrue(sAlert, sAlert.startsWith("MobileID VMw: DID - VMw-0002|Device Registration is pending."));
        // A pending registration leaves capture disabled.
        assertFalse(oMain.findViewById(R.id.btnCaptureOne).isEnabled());

        // an unknown device is registered, and waits for approval
        m_oPrefs.putDeviceId("VMw-0009");
        // A new activity is built only to run init again with the unknown device id.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(awaitAlert("DeviceId: VMw-0009").contains("Device Registration is pending."));
        // The new pending row ends with an empty last field, unlike the row written below when a
        // user is signed in.
        assertTrue(serverText("devices.tsv").contains("VMw-0009\tDefaultBluetoothDeviceName\tpending\tAndroid\tVMw\t\n"));

        // Register Machine Only: the registration must name this machine (DeviceRegistrationResultsEx)
        serverFile("devices.tsv", "VMw-0003\tOtherPhone\tapproved\tAndroid\tVMw\tofficer");
        settings("Register Machine Only: ON");
        pair("VMw-0001", "VMw-0003");
        MainActivity oMain3 = loggedIn();
        shadowOf(oMain3).clickMenuItem(R.id.action_checkserialnumber);
        CheckSerialNumberActivity oCheck = startNext(oMain3, CheckSerialNumberActivity.class);
        choose(oCheck, R.id.spinSerialNumber, "VMw-0003");
        returnResult(oMain3, oCheck);
        assertTrue(awaitAlert("DeviceId: VMw-0003").contains("Device Registration is pending."));
        assertTrue(serverText("devices.tsv").contains("VMw-0003\tDefaultBluetoothDeviceName\tpending\tAndroid\tVMw\tofficer\n"));
    }
}
