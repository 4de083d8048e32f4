/*
 * Drives the same screens as a first run: MainActivity opens CheckSerialNumberActivity, then
 * LoginActivity. After each child finishes, its result is handed back before the next screen is
 * awaited, and show prints each screen through collect.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (see README): the app on Robolectric against the server replacement, as a person
 * would use it, up to the transaction list; prints the visible text of each screen. Run only by
 * the README's start command.
 */
public class AppStart extends AppTestCase {
    @Test
    public void start() {
        System.out.println("Server replacement: " + m_oServer.getFpsUrl());
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(oMain);
        CheckSerialNumberActivity oCheck = startNext(oMain, CheckSerialNumberActivity.class);
        show(oCheck);
        // The OK handler is called directly, not through a click, so its view argument is null.
        oCheck.btnOK_Click(null);
        returnResult(oMain, oCheck);
        LoginActivity oLogin = startNext(oMain, LoginActivity.class);
        show(oLogin);
        signIn(oLogin, "officer", "secret");
        returnResult(oMain, oLogin);
        show(oMain);
    }

    private static void show(Activity oActivity) {
        StringBuilder oText = new StringBuilder();
        collect(oActivity.getWindow().getDecorView(), oText);
        System.out.println("== " + oActivity.getTitle() + " (" + oActivity.getClass().getSimpleName() + ")" + oText);
    }

    private static void collect(View oView, StringBuilder oText) {
        // A hidden or gone view is skipped together with everything inside it.
        if (oView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so labels and typed text are printed, with
        // the hint standing in for an empty field.
        if (oView instanceof TextView) {
            TextView oTextView = (TextView) oView;
            CharSequence sText = oTextView.getText().length() > 0 ? oTextView.getText() : oTextView.getHint();
            if (sText != null && sText.length() > 0) {
                oText.append("\n   ").append(sText);
            }
        } else if (oView instanceof Spinner && ((Spinner) oView).getSelectedItem() != null) {
            oText.append("\n   [").append(((Spinner) oView).getSelectedItem()).append("]");
        } else if (oView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) {
                collect(((ViewGroup) oView).getChildAt(i), oText);
            }
        }
    }
}
