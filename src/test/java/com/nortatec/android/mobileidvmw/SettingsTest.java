/*
 * Tests the main screen's settings menu and how the server's settings files change the app.
 * settingsMenu switches to a second paired device, changes the URL (which clears the
 * transactions), sets retention, toggles beep and vibrate, and exits. The other tests append key
 * lines to the shared and per-device settings files, then check the main screen, the login screen
 * and the timer.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings menu, and the keys and values of the server's settings files. */
public class SettingsTest extends JobTestCase {
    @Test
    public void settingsMenu() throws Exception {
        // Pairs VMw-0003 beside VMw-0001, with its own settings file that turns the Date column
        // off.
        pairSecondDevice();
        MainActivity oMain = loggedIn();
        // Records one transaction, so later steps can show whether the list keeps or clears it.
        oMain.findViewById(R.id.btnCaptureOne).performClick();
        AssociationActivity oAssociation = startNext(oMain, AssociationActivity.class);
        type(oAssociation, R.id.txtMoniker, "TestFingers");
        type(oAssociation, R.id.txtDescription, "TestFingers");
        click(oAssociation, "OK");
        returnResult(oMain, oAssociation);

        // another device: registered and initialised again, with its own settings file
        shadowOf(oMain).clickMenuItem(R.id.action_checkserialnumber);
        CheckSerialNumberActivity oCheck = startNext(oMain, CheckSerialNumberActivity.class);
        choose(oCheck, R.id.spinSerialNumber, "VMw-0003");
        returnResult(oMain, oCheck);
        // Re-initialisation is over once Capture One is enabled again. The list keeps its one row,
        // and the header follows VMw-0003's settings, without Date.
        idleUntil("re-init", () -> oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        assertEquals("VMw-0003", m_oPrefs.getDeviceId());
        assertEquals(List.of("State DB", "Federal DB", "Name"), header(oMain));
        assertEquals(1, rows(oMain));

        // another URL: the transactions are cleared
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        CheckURLActivity oURL = startNext(oMain, CheckURLActivity.class);
        // "urldemo" is stored as the full demo address checked below, and the transaction list is
        // emptied.
        type(oURL, R.id.txtURL, "urldemo");
        click(oURL, "OK");
        returnResult(oMain, oURL);
        awaitAlert("URL was changed.\r\n\r\nClose the app and login again for the URL change to take effect.");
        assertEquals("https://server1.example/fps/fps.asmx", m_oPrefs.getURL());
        assertEquals(0, rows(oMain));

        shadowOf(oMain).clickMenuItem(R.id.action_transactionretention);
        RetentionActivity oRetention = startNext(oMain, RetentionActivity.class);
        choose(oRetention, R.id.spinRetention, "12 Hours");
        returnResult(oMain, oRetention);
        assertEquals("12 Hours", m_oPrefs.getRetention());

        shadowOf(oMain).clickMenuItem(R.id.action_responsebeep);
        shadowOf(oMain).clickMenuItem(R.id.action_responsevibrate);
        // One click on each turns both off, so both start on; a second click on beep turns it back
        // on.
        assertFalse(m_oPrefs.getResponseBeep());
        assertFalse(m_oPrefs.getResponseVibrate());
        shadowOf(oMain).clickMenuItem(R.id.action_responsebeep);
        assertTrue(m_oPrefs.getResponseBeep());

        oMain.onBackPressed();
        AlertDialog oExit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit MobileID?", shadowOf(oExit).getTitle());
        // The positive button of the exit question finishes the main screen.
        oExit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("exit", oMain::isFinishing);
    }

    @Test
    public void settingsKeysShowOnTheMainScreen() throws Exception {
        // The shared file hides Capture Multi; the device file below shows it again. Keys match
        // regardless of case ("hide capture multi"), and ON, On, yes, true and TRUE all count as
        // on.
        serverFile("files/MobileIDServerSettings.ini", "Hide Capture Multi: ON", "Capture Multi On Login: NO");
        // A value that is not a number ("ten"), a line without a colon, and an unknown key do not
        // stop the valid lines: the later "3" sets the autocapture minutes shown in the toast.
        settings("Capture Multi Minutes VMw: ten", "no delimiter here", "Unknown Key: ON",
                "Android Hide Name Column: yes", "Hide Capture One: On", "hide capture multi: off",
                "Capture Multi On Login: true", "Capture Multi Minutes VMw: 3",
                "Remember Last Username: TRUE", "User Allowed Fingers: ri, li", "Fingers: LI, RI");
        MainActivity oMain = loggedIn();
        // Hiding the Name column leaves Date as the third title.
        assertEquals(List.of("State DB", "Federal DB", "Date"), header(oMain));
        assertEquals(View.GONE, oMain.findViewById(R.id.btnCaptureOne).getVisibility());
        assertEquals(View.VISIBLE, oMain.findViewById(R.id.btnCaptureMulti).getVisibility());
        assertEquals("Stop Autocapture", text(oMain, R.id.btnCaptureMulti));
        assertEquals("VMw connection open for 3 minute(s)", ShadowToast.getTextOfLatestToast());
        // "Fingers" is stored as given, while "User Allowed Fingers" ("ri, li") reaches the login
        // screen upper-cased as "RI, LI".
        assertEquals("LI, RI", m_oPrefs.getFingers());

        LoginActivity oLogin = startToLogin();
        // "Remember Last Username" fills in the last user on the login screen.
        assertEquals("officer", text(oLogin, R.id.txtUsername));
        assertEquals("RI, LI", oLogin.getIntent().getStringExtra("UserAllowedFingers"));
    }

    @Test
    public void noPasswordSkipLoginAndPossibleHitPairs() throws Exception {
        settings("No Password: ON");
        LoginActivity oLogin = startToLogin();
        // With No Password on, the password field is hidden, an empty password signs in, and the
        // options menu hides Change Password.
        assertEquals(View.INVISIBLE, oLogin.findViewById(R.id.txtPassword).getVisibility());
        signIn(oLogin, "officer", "");
        returnResult(m_oMain, oLogin);
        assertTrue(m_oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        Menu oMenu = new RoboMenu(m_oMain);
        m_oMain.onCreateOptionsMenu(oMenu);
        assertFalse(oMenu.findItem(R.id.action_changepassword).isVisible());

        // writeString replaces the whole device file, so "No Password" no longer applies from here
        // on.
        Files.writeString(m_oData.resolve("files/MobileIDServerSettings.ini.VMw-0001"), "Skip Login: ON\nSkip Login Username: patrol\n");
        ActivityController<MainActivity> oSkip = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity oMain = oSkip.get();
        idleUntil("skip login", () -> oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        // With Skip Login, the main screen becomes ready without starting any other screen, and
        // the skip username is used upper-cased for Change Password.
        assertEquals(null, shadowOf(oMain).getNextStartedActivity());
        shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
        assertEquals("PATROL", shadowOf(oMain).getNextStartedActivity().getStringExtra("Username"));
        oSkip.destroy();
        // Destroying the screen must remove its pending timer callback.
        assertFalse("the timer stops with the screen", oMain.timerHandler.hasCallbacks(oMain.timerRunnable));

        // Appended after the skip-login lines; two prompts against one value make the main screen
        // raise the configuration alert.
        settings("Possible Hit Prompts: Status, Warrant", "Possible Hit Values: Wanted");
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitAlert("Server configuration error for 'Possible Hit' Prompts/Values.");
    }
}
