package com.elvarel.android.PowerIPlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;

import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Crash handler that records the report, then always chains to the previous default handler.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity app = null;
    private Thread.UncaughtExceptionHandler defaultUEH;

    //----------------------
    // constructor
    //----------------------
    public TopExceptionHandler(Activity app) {
        // Captured at construction, so the crash still reaches whatever handler was the default at
        // that moment.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    //----------------------
    // uncaughtException()
    //----------------------
    // on uncaught exception: write the stack trace to a log file,
    // copy it in the clipboard, update preferences and pass it on to the default handler
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] arr;
        arr = e.getStackTrace();
        Throwable cause;

        // get timestamp
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence +1. Fields are not zero-padded, so 9:05:07 shows as
        // 9:5:7.
        String report = "[" + Integer.toString(cal.get(Calendar.YEAR)) + "-"
                + Integer.toString(cal.get(Calendar.MONTH)+1) + "-"
                + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " "
                + Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":"
                + Integer.toString(cal.get(Calendar.MINUTE)) + ":"
                + Integer.toString(cal.get(Calendar.SECOND)) + "]: Uncaught exception"
                + "\n\n";

        report += e.toString() + "\n\n";

        report += "--------- Stack trace ---------\n\n";
        for (int i = 0; i < arr.length; i++) {
            report += "    " + arr[i].toString() + "\n";
        }
        report += "-------------------------------\n\n";

        report += "--------- Cause ---------\n\n";
        // Only the first cause level is reported; deeper nested causes are omitted.
        cause = e.getCause();
        if (cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
        }
        report += "-------------------------------\n\n";

        // write stack trace to log file
        try {
            // MODE_APPEND makes the log grow across crashes instead of overwriting it.
            FileOutputStream fos = app.openFileOutput("PowerIP_log.txt", Context.MODE_APPEND);
            fos.write(report.getBytes());
            fos.close();
        } catch (Exception ioe) {
        }

        // copy it to the clipboard and store it, even when the log file could not be written
        try {
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(report);
            SharedPreferences pref_obj = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
            // commit() writes synchronously, so the flags are stored before the process goes down.
            // Preferences hides both keys from the settings screen.
            pref_obj.edit().putBoolean("RecoveryMode", true).commit();
            pref_obj.edit().putString("ExceptionText", report).commit();
        } catch (Exception ioe) {
        }

        // pass the exception on to the default handler
        defaultUEH.uncaughtException(t, e);
    }
}
