package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTestCase {
    @Test
    public void signInShowsTheTransactionList() {
        MainActivity oMain = loggedIn();
        assertTrue(oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        ViewGroup oHeader = oMain.findViewById(R.id.layoutColHeader);
        assertEquals("State DB", ((TextView) oHeader.getChildAt(1)).getText().toString());
    }
}
