/*
 * Calls the FIO, FPS and BT library classes directly, against the test server. Each call returns 0
 * on success and 1 on failure, and after a failure LastError holds the text. The first test covers
 * writing, reading and checking files, a fingerprint search and its results, device registration,
 * and the Bluetooth device list. The second covers server-side errors, an unreachable URL, and the
 * main screen recovering once the URL is changed.
 */
package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortatec.android.btlibrary.BT;
import com.nortatec.android.fiolibrary.FIO;
import com.nortatec.android.fiolibrary.FIOFileExistsObj;
import com.nortatec.android.fiolibrary.FIOFileReadObj;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSSearchObj;
import com.nortatec.android.fpslibrary.FPSSearchResultsObj;
import com.nortatec.android.fpslibrary.FPSUserLogonObj;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The libraries' public calls against the server, and their error paths. */
public class LibrariesTest extends JobTestCase {
    /**
     * Builds a read/write object; a null text leaves the data null, as a read request needs before
     * the call fills it.
     */
    static FIOFileReadObj file(String sName, String sText) {
        FIOFileReadObj oFile = new FIOFileReadObj();
        oFile.setFileName(sName);
        oFile.setData(sText == null ? null : sText.getBytes(StandardCharsets.UTF_8));
        return oFile;
    }

    @Test
    public void librariesCallTheServer() throws Exception {
        FIO oFIO = new FIO(m_oServer.getFioUrl());
        assertEquals(0, oFIO.FileWrite(false, file("notes.txt", "plain")));
        assertEquals(0, oFIO.FileWrite(true, file("local/notes.txt", "local")));
        // The write lands under files/ in the server's data copy.
        assertEquals("local", serverText("files/local/notes.txt"));
        FIOFileReadObj oRead = file("notes.txt", null);
        assertEquals(0, oFIO.FileRead(true, oRead));
        // A read with the flag true still returns what the flag-false write stored under the same
        // name.
        assertEquals("plain", new String(oRead.getData(), StandardCharsets.UTF_8));
        oRead = file("MobileIDServerSettings.ini", null);
        assertEquals(0, oFIO.FileRead(false, oRead));
        assertArrayEquals(Files.readAllBytes(m_oData.resolve("files/MobileIDServerSettings.ini")), oRead.getData());
        FIOFileExistsObj oExists = new FIOFileExistsObj();
        oExists.setFileName("local/notes.txt");
        // One exists object is reused; its found state must drop back to false for the missing
        // name.
        assertEquals(0, oFIO.FileExists(false, oExists));
        assertTrue(oExists.getFound());
        oExists.setFileName("none.txt");
        assertEquals(0, oFIO.FileExists(true, oExists));
        assertFalse(oExists.getFound());

        FPS oFPS = new FPS(m_oServer.getFpsUrl());
        FPSSearchObj oSearch = new FPSSearchObj();
        oSearch.setFinger1(Files.readAllBytes(m_oData.resolve("records/0001/finger2.wsq")));
        oSearch.setFinger1Position(2);
        oSearch.setFinger2(Files.readAllBytes(m_oData.resolve("records/0001/finger7.wsq")));
        oSearch.setFinger2Position(7);
        // SearchWSQ fills in a reference id, which SearchResults needs to fetch this search's
        // results. Record 0001's own prints give exactly one hit, with the search no longer
        // pending.
        assertEquals(0, oFPS.SearchWSQ(oSearch));
        FPSSearchResultsObj oResults = new FPSSearchResultsObj();
        oResults.setReferenceId(oSearch.getReferenceId());
        assertEquals(0, oFPS.SearchResults(oResults));
        assertTrue(oResults.getSuccess());
        assertFalse(oResults.getSearchPending());
        assertEquals(1, oResults.getNumberOfHits());

        assertEquals(0, oFPS.doDeviceRegistration("Phone", "Android", "VMw-0001", "VMw", "officer"));
        // An unknown device is not registered at once: the call returns 1, LastError reports the
        // pending state, and a tab-separated pending line is added to devices.tsv.
        assertEquals(1, oFPS.doDeviceRegistration("Phone", "Android", "VMw-0005", "VMw", "officer"));
        assertTrue(oFPS.LastError().startsWith("Device Registration is pending."));
        assertTrue(serverText("devices.tsv").contains("VMw-0005\tPhone\tpending\tAndroid\tVMw\tofficer"));

        pair("VMw-0001", "Phone-Headset", "VMw-0002");
        BT oBT = new BT();
        assertEquals(0, oBT.init());
        List<String> oDevices = new ArrayList<>();
        assertEquals(0, oBT.getBTDeviceList(oDevices, "VMw"));
        // The paired devices come from a set with no fixed order, so the list is sorted before the
        // comparison. The "VMw" filter drops the headset, and with no filter all three names come
        // back.
        oDevices.sort(null);
        assertEquals(List.of("VMw-0001", "VMw-0002"), oDevices);
        oDevices.clear();
        assertEquals(0, oBT.getBTDeviceList(oDevices));
        assertEquals(3, oDevices.size());
    }

    @Test
    public void serverErrorsAndNoServerComeBackAsLastError() throws Exception {
        FPS oFPS = new FPS(m_oServer.getFpsUrl());
        FPSUserLogonObj oLogon = new FPSUserLogonObj();
        oLogon.setUsername("officer");
        oLogon.setPassword("guess");
        assertEquals(1, oFPS.UserLogon(oLogon));
        // A wrong password comes back as 1 with the server's message, prefixed "Server error on
        // logon: ".
        assertEquals("Server error on logon: Invalid user name or password.", oFPS.LastError());
        FIO oFIO = new FIO(m_oServer.getFioUrl());
        assertEquals(1, oFIO.FileRead(false, file("none.ini", null)));
        assertEquals("File not found: none.ini", oFIO.LastError());

        int iPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so every call to this URL fails to connect.
        try (ServerSocket oSocket = new ServerSocket(0)) {
            iPort = oSocket.getLocalPort();
        }
        String sDead = "http://127.0.0.1:" + iPort + "/fps/fps.asmx";
        FPS oDeadFPS = new FPS(sDead);
        assertEquals(1, oDeadFPS.UserLogon(oLogon));
        assertTrue(oDeadFPS.LastError(), oDeadFPS.LastError().startsWith("Error: java.net.ConnectException"));
        // replace changes both occurrences, giving ".../fio/fio.asmx".
        FIO oDeadFIO = new FIO(sDead.replace("fps", "fio"));
        assertEquals(1, oDeadFIO.FileExists(true, new FIOFileExistsObj()));
        assertTrue(oDeadFIO.LastError(), oDeadFIO.LastError().startsWith("Error: "));
        // the first clients still call the server
        assertEquals(1, oFPS.UserLogon(oLogon));
        assertEquals("Server error on logon: Invalid user name or password.", oFPS.LastError());
        assertEquals(1, oFIO.FileRead(false, file("none.ini", null)));
        assertEquals("File not found: none.ini", oFIO.LastError());

        // With the dead URL stored, the main screen's device registration at start fails, and its
        // alert ends with the URL it tried.
        m_oPrefs.putURL(sDead);
        m_oPrefs.putDeviceId("VMw-0001");
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(awaitAlert("DeviceReg Error: Error: java.net.ConnectException").endsWith("URL:\r\n" + sDead));
        // the person then mends the URL
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        CheckURLActivity oURL = startNext(oMain, CheckURLActivity.class);
        type(oURL, R.id.txtURL, m_oServer.getFpsUrl());
        click(oURL, "OK");
        returnResult(oMain, oURL);
        awaitAlert("URL was changed.");
        // Entering the test server's FPS URL on the URL screen stores it and confirms the change
        // in an alert.
        assertEquals(m_oServer.getFpsUrl(), m_oPrefs.getURL());
    }
}
