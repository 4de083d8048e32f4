package com.nortatec.android.mobileidvmw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void firstStartAsksForTheDevice() {
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Initializing ...", ((TextView) oMain.findViewById(R.id.txtStatusMessage)).getText().toString());
        assertEquals(CheckSerialNumberActivity.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());
    }
}
