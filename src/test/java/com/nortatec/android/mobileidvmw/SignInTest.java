package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.crossmatch.BioB;
import com.crossmatch.fingerImg;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, login with the user's finger, change password. */
public class SignInTest extends JobTestCase {
    /**
     * Reads the error set on the password field, which is where the failures in these tests
     * appear; getError yields null when no error is set, so callers can wait for it to become
     * non-null.
     */
    static String error(LoginActivity oLogin) {
        CharSequence sError = ((TextView) oLogin.findViewById(R.id.txtPassword)).getError();
        return sError == null ? null : sError.toString();
    }

    /** The name of the response image the app last sent to the scanner. */
    static String output() {
        // String.valueOf turns a null name into the text "null", so the equals and matches calls
        // in the finger tests never throw before the first image has been sent.
        return String.valueOf(BioB.lastOutputName());
    }

    @Test
    public void wrongPasswordShowsAnErrorThenTheRightOneSignsIn() {
        LoginActivity oLogin = startToLogin();
        signIn(oLogin, "officer", "guess");
        // The failed attempt leaves the login activity open, so the same instance is reused for
        // the right password.
        assertEquals("Server error on logon: Invalid user name or password.", error(oLogin));
        assertFalse(oLogin.isFinishing());
        signIn(oLogin, "officer", "secret");
        // Only after the result reaches the main activity is capture expected to be enabled.
        returnResult(m_oMain, oLogin);
        assertTrue(m_oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        assertFalse(m_oMain.isFinishing());
    }

    @Test
    public void expiredOrExpiringPasswordLeadsToPasswordChange() {
        LoginActivity oLogin = startToLogin();
        // An expired password does not block the login result: the main screen shows the server
        // message as a toast and opens the password change screen with the user name in the
        // "Username" extra.
        signIn(oLogin, "olduser", "oldpass");
        returnResult(m_oMain, oLogin);
        assertEquals("Server error on logon: The password has expired.  You must change your password now.", ShadowToast.getTextOfLatestToast());
        assertEquals("olduser", startNext(m_oMain, PasswordChangeActivity.class).getIntent().getStringExtra("Username"));

        oLogin = startToLogin();
        signIn(oLogin, "soonuser", "soonpass");
        returnResult(m_oMain, oLogin);
        // A password close to expiry asks first through a dialog; pressing Yes must close it and
        // then open the same password change screen.
        Dialog oDialog = ShadowDialog.getLatestDialog();
        assertEquals("The password will expire soon.  Do you want to change your password now?", ((TextView) oDialog.findViewById(R.id.lblMessage)).getText().toString());
        oDialog.findViewById(R.id.btnYES).performClick();
        assertFalse(oDialog.isShowing());
        assertEquals("soonuser", startNext(m_oMain, PasswordChangeActivity.class).getIntent().getStringExtra("Username"));
    }

    @Test
    public void trainChangeUrlAndCancel() {
        LoginActivity oLogin = startToLogin();
        // These user names are handled specially: TRAIN ends in an alert, and the URL user opens
        // the URL screen prefilled with the test server's FPS URL.
        signIn(oLogin, "TRAIN", "train");
        returnResult(m_oMain, oLogin);
        awaitAlert("Training mode currently not supported.");

        oLogin = startToLogin();
        signIn(oLogin, "dwpchangeurl", "DWPCHANGEURL");
        returnResult(m_oMain, oLogin);
        assertEquals(m_oServer.getFpsUrl(), text(startNext(m_oMain, CheckURLActivity.class), R.id.txtURL));

        oLogin = startToLogin();
        // Cancelling the login makes the main activity finish, ending the app.
        click(oLogin, "Cancel");
        returnResult(m_oMain, oLogin);
        assertTrue(m_oMain.isFinishing());
    }

    @Test
    public void loginMenuChoosesAnotherDevice() throws Exception {
        pairSecondDevice();
        LoginActivity oLogin = startToLogin();
        shadowOf(oLogin).clickMenuItem(R.id.action_checkserialnumber);
        CheckSerialNumberActivity oCheck = startNext(oLogin, CheckSerialNumberActivity.class);
        // Choosing the second paired device on the login screen must be saved as the device id
        // once the sign-in completes.
        choose(oCheck, R.id.spinSerialNumber, "VMw-0003");
        returnResult(oLogin, oCheck);
        signIn(oLogin, "officer", "secret");
        returnResult(m_oMain, oLogin);
        // Capture becomes enabled only after the main screen re-initialises for the new device,
        // which happens after the result is delivered, hence the wait.
        idleUntil("re-init", () -> m_oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        assertEquals("VMw-0003", m_oPrefs.getDeviceId());
        // This device's settings give three result columns, where VMw-0001 in the start tests
        // gives four including Date.
        assertEquals(List.of("State DB", "Federal DB", "Name"), header(m_oMain));
    }

    @Test
    public void signInWithTheUsersFinger() throws Exception {
        settings("Require User Finger: ON");
        LoginActivity oLogin = startToLogin();
        // With the finger requirement on, the sign-in button changes its label and the click does
        // not finish the login; it waits for a print.
        assertEquals("Sign in w/ Finger", text(oLogin, R.id.btnSignIn));
        type(oLogin, R.id.txtUsername, "officer");
        type(oLogin, R.id.txtPassword, "secret");
        oLogin.findViewById(R.id.btnSignIn).performClick();
        assertEquals("User fingerprint is required to login.  Login will proceed when finger is captured.", text(oLogin, R.id.txtInstructions));

        assertTrue(BioB.send()); // a record without a print
        // officer has only the right index enrolled
        String sBefore = output();
        // Finger number 7 is shown as Left Index; since it is not enrolled, an error appears and
        // the password must be typed again before the next try.
        assertTrue(BioB.send(new fingerImg(finger("finger7"), 7)));
        idleUntil("the error", () -> error(oLogin) != null);
        assertEquals("Left Index", text(oLogin, R.id.txtFinger));
        assertEquals("That finger is not enrolled.  Try another finger.", error(oLogin));
        idleUntil("the error image", () -> !output().equals(sBefore));
        // The reply image name carries a number between the prefix and "error", matched here by
        // the digit pattern.
        assertTrue(output(), output().matches("vmwlogin~\\d+error.jpg"));

        type(oLogin, R.id.txtPassword, "secret");
        // Finger number 2, Right Index, is the enrolled one, so this send completes the login and
        // finishes the activity.
        assertTrue(BioB.send(new fingerImg(finger("finger2"), 2)));
        idleUntil("sign in", oLogin::isFinishing);
        assertEquals("Right Index", text(oLogin, R.id.txtFinger));
        assertTrue(output(), output().matches("vmwlogin~\\d+success.jpg"));
        // The server's verify log must record the user, the finger number and a true match.
        assertTrue(serverText("verify.tsv").contains("officer\t2\ttrue"));
        returnResult(m_oMain, oLogin);
        assertTrue(m_oMain.findViewById(R.id.btnCaptureOne).isEnabled());
    }

    @Test
    public void notEnrolledFingerIsEnrolledWhenAllowed() throws Exception {
        // Allowing enrolment turns the same unenrolled finger into an offer to enroll instead of
        // an error.
        settings("Require User Finger: ON", "Allow User Finger Enroll: ON");
        LoginActivity oLogin = startToLogin();
        type(oLogin, R.id.txtUsername, "officer");
        type(oLogin, R.id.txtPassword, "secret");
        oLogin.findViewById(R.id.btnSignIn).performClick();
        String sBefore = output();
        BioB.send(new fingerImg(finger("finger7"), 7));
        idleUntil("the enroll button", () -> oLogin.findViewById(R.id.btnEnrollFinger).getVisibility() == View.VISIBLE);
        assertEquals("This finger is not enrolled.  Click 'Enroll Finger' to enroll now.", text(oLogin, R.id.txtInstructions));
        click(oLogin, "Enroll Finger");
        idleUntil("enrolled", oLogin::isFinishing);
        assertEquals("Finger is now enrolled for logging in.", ShadowToast.getTextOfLatestToast());
        assertTrue(output(), !output().equals(sBefore) && output().matches("vmwlogin~\\d+success.jpg"));
        // The enrolled print is stored as a WSQ file under the user's enroll folder, named after
        // the finger number.
        assertTrue(Files.isRegularFile(m_oData.resolve("enroll/officer/finger7.wsq")));
    }

    @Test
    public void changePasswordFromTheMenu() throws Exception {
        MainActivity oMain = loggedIn();
        shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
        PasswordChangeActivity oChange = startNext(oMain, PasswordChangeActivity.class);
        type(oChange, R.id.txtPassword, "secret");
        type(oChange, R.id.txtNewPassword, "n3w-secret");
        type(oChange, R.id.txtConfirmPassword, "n3w-secret");
        click(oChange, "OK");
        returnResult(oMain, oChange);
        assertEquals("Password successfully changed.", ShadowToast.getTextOfLatestToast());
        // The new password replaces the old one in the server's users table.
        assertTrue(serverText("users.tsv").contains("officer\tn3w-secret\tok\n"));
    }
}
