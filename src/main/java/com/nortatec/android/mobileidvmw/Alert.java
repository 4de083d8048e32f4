/*
 * Static helpers that build and show a message box. showInfo gives an OK button that only
 * dismisses the box. showAlert gives a Close button and ends the owning activity whenever the box
 * is closed or cancelled.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {
    public static void showInfo(final Activity activity, String title, String msg, Object... args) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        // The message is a format pattern, so a literal percent sign in it must be written as %%
        // or String.format throws; unlike showAlert, a null message goes straight to
        // String.format.
        adb.setMessage(String.format(msg, args)).setTitle(title);
        adb.setPositiveButton("OK", null);
        adb.setCancelable(true);
        adb.create().show();
    }
    public static void showInfo(final Context context, String title, String msg, Object... args) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage(String.format(msg, args)).setTitle(title);
        adb.setPositiveButton("OK", null);
        adb.setCancelable(true);
        adb.create().show();

    }
    public static void showAlert(final Activity activity, String title, String msg, Object... args) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);

        String txt;
        if (msg == null) {
            txt = "";
        } else {
            txt = String.format(msg, args);
        }
        adb.setMessage(txt).setTitle(title);
        adb.setPositiveButton("Close",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                activity.finish();
            }
        });
        // Builders are cancelable by default, so the back key cancels this box, and that ends the
        // activity too; every way out of the box finishes the activity.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        adb.create().show();
    }
}
