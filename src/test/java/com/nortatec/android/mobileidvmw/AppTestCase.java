/*
 * Each test gets a new temporary copy of the sample data served by FpsServer, an enabled Bluetooth
 * adapter with one bonded device named VMw-0001, and preferences holding the server's URL; the
 * server stops after the test. The static helpers move the app along by running Robolectric's main
 * looper. startNext and returnResult pass control between a parent activity and the child it
 * started, idleUntil polls for a condition, and tick advances the looper clock. startToLogin and
 * loggedIn share their MainActivity through m_oMain.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubserver.FpsServer;

/** Runs the app as a person would: the server replacement on a fresh copy of the sample data, one paired VMw. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Rule public TemporaryFolder m_oTemp = new TemporaryFolder();
    protected FpsServer m_oServer;
    protected Path m_oData;
    protected AppPreferences m_oPrefs;

    @Before
    public void startServer() throws IOException {
        m_oData = m_oTemp.newFolder("data").toPath();
        // Because the server works on a copy, whatever it writes during a test stays in the
        // temporary folder, and every test starts from the same data.
        copyTree(Paths.get("stubs/server/data"), m_oData);
        m_oServer = new FpsServer(m_oData).start(0);
        BluetoothAdapter oAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(oAdapter).setEnabled(true);
        BluetoothDevice oDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(oDevice).setName("VMw-0001");
        shadowOf(oAdapter).setBondedDevices(Collections.singleton(oDevice));
        m_oPrefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // The URL is stored before any activity is built, so an activity built later can read it.
        m_oPrefs.putURL(m_oServer.getFpsUrl());
    }

    @After
    public void stopServer() {
        m_oServer.stop();
    }

    static void copyTree(Path oFrom, Path oTo) throws IOException {
        try (Stream<Path> oPaths = Files.walk(oFrom)) {
            // Files.walk lists a directory before its contents, so each folder exists before files
            // are copied into it.
            for (Path oPath : (Iterable<Path>) oPaths::iterator) {
                Path oTarget = oTo.resolve(oFrom.relativize(oPath).toString());
                if (Files.isDirectory(oPath)) {
                    Files.createDirectories(oTarget);
                } else {
                    // Files.copy without options fails if the target already exists, which the
                    // fresh temporary folder rules out.
                    Files.copy(oPath, oTarget);
                }
            }
        }
    }

    /** Runs the main looper (and AsyncTasks' results) until the condition holds. */
    static void idleUntil(String sWhat, BooleanSupplier oCondition) {
        long lEnd = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass runs the tasks queued on the main looper, then sleeps 10 ms so background
            // work such as an AsyncTask can finish and post its result. The 20-second limit is
            // real time, not looper time.
            shadowOf(Looper.getMainLooper()).idle();
            if (oCondition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > lEnd) {
                fail("Timed out waiting for " + sWhat);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the clock on, as the app's 500 ms timer sees it. */
    static void tick(int iTimes) {
        for (int i = 0; i < iTimes; i++) {
            // Each step moves the looper clock 500 ms on and runs what came due, so tick(4) covers
            // 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The activity the given one started next, created and shown. */
    static <T extends Activity> T startNext(Activity oFrom, Class<T> oClass) {
        // peek only looks, so the intent is still there for getNextStartedActivity, which then
        // consumes it so a later call sees the next start.
        idleUntil(oClass.getSimpleName() + " started", () -> shadowOf(oFrom).peekNextStartedActivity() != null);
        Intent oIntent = shadowOf(oFrom).getNextStartedActivity();
        assertEquals(oClass.getName(), oIntent.getComponent().getClassName());
        // The activity is built with the started intent so it sees the extras its parent put in,
        // and setup takes it through to resumed.
        return Robolectric.buildActivity(oClass, oIntent).setup().get();
    }

    /** Hands a finished child's result back to the activity that started it. */
    static void returnResult(Activity oParent, Activity oChild) {
        idleUntil(oChild.getClass().getSimpleName() + " finished", oChild::isFinishing);
        // The child's own starting intent tells the parent which request this result answers. The
        // final idle runs whatever onActivityResult posted.
        shadowOf(oParent).receiveResult(oChild.getIntent(), shadowOf(oChild).getResultCode(), shadowOf(oChild).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity oActivity, int iId) {
        return ((TextView) oActivity.findViewById(iId)).getText().toString();
    }

    /** The message of the newest dialog shown. */
    static String dialogMessage() {
        AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", oDialog);
        return shadowOf(oDialog).getMessage().toString();
    }

    /** MainActivity with the device chosen, its init done and the LoginActivity it opens. */
    LoginActivity startToLogin() {
        // The device id is stored first so it is already in the preferences when MainActivity is
        // built.
        m_oPrefs.putDeviceId("VMw-0001");
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_oMain = oMain;
        return startNext(oMain, LoginActivity.class);
    }

    /**
     * m_oMain is null until startToLogin runs. loggedIn returns it after the login result is
     * delivered.
     */
    MainActivity m_oMain;

    /** Signs in on the login screen and waits until the screen closes or shows an error. */
    static void signIn(LoginActivity oLogin, String sUsername, String sPassword) {
        ((TextView) oLogin.findViewById(R.id.txtUsername)).setText(sUsername);
        ((TextView) oLogin.findViewById(R.id.txtPassword)).setText(sPassword);
        oLogin.findViewById(R.id.btnSignIn).performClick();
        // Waiting ends when the screen closes or when an error is set on the password field. Any
        // other failure runs into idleUntil's time limit.
        idleUntil("sign in", () -> oLogin.isFinishing() || ((TextView) oLogin.findViewById(R.id.txtPassword)).getError() != null);
    }

    /** The transaction list after a sign-in as the sample user. */
    MainActivity loggedIn() {
        LoginActivity oLogin = startToLogin();
        signIn(oLogin, "officer", "secret");
        returnResult(m_oMain, oLogin);
        return m_oMain;
    }

    static int rows(MainActivity oMain) {
        // Counts every row in the adapter, not just those on screen.
        return oMain.getListView().getAdapter().getCount();
    }

    /** Clicks the button with that text. */
    static void click(Activity oActivity, String sText) {
        View oButton = find(oActivity.getWindow().getDecorView(), sText);
        // Fails when no Button has exactly that text, or when performClick returns false because
        // the button has no click listener.
        assertTrue("button " + sText, oButton != null && oButton.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View oView, String sText) {
        if (oView instanceof Button && sText.equals(((Button) oView).getText().toString())) {
            return oView;
        }
        // The search is depth-first, so the first matching button in view order wins. The
        // instanceof test in the loop condition skips views that are not groups.
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            View oFound = find(((ViewGroup) oView).getChildAt(i), sText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** Polls on the app's timer until the first row shows a new hit, then taps it. */
    static DisplayRecordActivity openFirstHit(MainActivity oMain) {
        ListView oList = oMain.getListView();
        idleUntil("a hit", () -> {
            // Each poll advances the clock by one timer period so the app's timer can refresh the
            // list. The first row's second child must read exactly " ! Hit".
            tick(1);
            ViewGroup oRow = (ViewGroup) oList.getChildAt(0);
            return oRow != null && ((TextView) oRow.getChildAt(1)).getText().toString().equals(" ! Hit");
        });
        shadowOf(oList).performItemClick(0);
        return startNext(oMain, DisplayRecordActivity.class);
    }
}
