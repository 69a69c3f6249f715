/*
 * Runs the phone and watch start together inside one Robolectric run and prints what the watch
 * shows, asserting nothing. start can first seed the phone's macro file and settings. It then
 * binds the phone's PowerIPMacroService by hand, brings up PowerIPActivity and PowerIPService, and
 * creates the watch's MainActivity. follow polls the watch's screen, its toasts and the activities
 * the phone starts, idling the main looper between polls. The fields shown and toasts carry over
 * between both follow calls, so each screen or toast is printed once, when it changes.
 */
package com.elvarel.android.PowerIP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvarel.android.PowerIPlibrary.Macro_config;
import com.elvarel.android.PowerIPlibrary.PowerIPActivity;
import com.elvarel.android.PowerIPlibrary.PowerIPMacroService;
import com.elvarel.android.PowerIPlibrary.PowerIPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts PowerIP in the Robolectric host, kept out of the test run:
 *   mvn test -Dtest=Start -Dmacros="Lights on,Heater"
 * With -Dmacros the phone's macros are written first through its own Macro_config (each defined,
 * enabled and available on wear, in that order) and its Macros and Intents settings are switched on.
 * Then the phone's PowerIPActivity and PowerIPService and the watch's MainActivity are created as
 * Android would, and what the watch shows is printed as the messages flow; the first listed macro is
 * tapped. The host binds PowerIPMacroService for the phone start, and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last screen text printed; follow prints a screen only when it differs from this, so an empty
     * first screen prints nothing.
     */
    private String shown = "";
    /**
     * Number of toasts already printed; ShadowToast counts every toast shown in the run, so only a
     * count above this means a new toast.
     */
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        // Empty when -Dmacros is not given, and then the existing macro file and settings are left
        // as they are.
        String macro_names = System.getProperty("macros", "");
        if (!macro_names.isEmpty()) {
            // commit writes synchronously, so the settings are stored before any component created
            // below reads them.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("MacrosEnabled", true).putBoolean("IntentsEnabled", true).commit();
            Macro_config phone_macros = new Macro_config();
            phone_macros.initialise(app);
            // Names fill slots 0, 1, … in list order and are trimmed, so "Lights on, Heater" gives
            // "Lights on" in slot 0 and "Heater" in slot 1.
            String[] names = macro_names.split(",");
            for (int i = 0; i < names.length; i++) {
                phone_macros.macro_nickname[i] = names[i].trim();
                phone_macros.macro_defined[i] = "1";
                phone_macros.macro_enabled[i] = "1";
                phone_macros.macro_available_on_wear[i] = "1";
            }
            phone_macros.save();
        }

        // The phone: its start, with PowerIPMacroService bound as Android binds it, and its listener service.
        PowerIPMacroService macro_service = Robolectric.buildService(PowerIPMacroService.class).create().get();
        // Robolectric connects bindService only to a binder registered here, so this must come
        // before the activity's setup, whose onCreate binds the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PowerIPMacroService.class), macro_service.onBind(new Intent()));
        Robolectric.buildActivity(PowerIPActivity.class).setup();
        // The controller is dropped, so this service is created but never destroyed in this run.
        Robolectric.buildService(PowerIPService.class).create();
        System.out.println("phone: PowerIPActivity and PowerIPService started");

        // The watch.
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First wait: until the watch shows its list, or finishes, for example with no connection
        // or no wear macros.
        follow(watch, true);
        ViewGroup list = watch.findViewById(R.id.wearable_list);
        // The tap happens only when the list has at least one row and the watch has not given up;
        // otherwise only the final state is printed.
        if (list != null && list.getChildCount() > 0 && !watch.isFinishing()) {
            System.out.println("watch: tap \"" + ((TextView) list.getChildAt(0)).getText() + "\"");
            // Clicks the first row, then waits for "Macro running" instead of for the list.
            list.getChildAt(0).performClick();
            follow(watch, false);
        }
        System.out.println("watch: " + (watch.isFinishing() ? "finished" : "still open"));
    }

    // Prints each new screen, toast and phone start for up to 12 s, until the watch finishes or shows
    // its list (to_list) or "Macro running".
    private void follow(MainActivity watch, boolean to_list) throws InterruptedException {
        // The 50 ms sleep sits in the update clause, so the 12 s cap allows about 240 polls; on
        // timeout the method just returns and nothing fails.
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String screen = texts(watch.findViewById(android.R.id.content));
            if (!screen.equals(shown)) System.out.println("watch screen:" + (shown = screen));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("watch toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes the intent it returns, so each phone start is printed
            // once, at most one per poll.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("phone: started " + started.getComponent().getShortClassName()
                        + " (" + started.getAction() + ") todo=" + started.getStringExtra("todo"));
            }
            // The exit check comes after the printing, so the screen that met the condition is
            // always printed first.
            if (watch.isFinishing() || (to_list ? watch.findViewById(R.id.wearable_list) != null
                    : screen.contains("Macro running"))) return;
            // Runs the tasks due on the main looper, so message callbacks and delayed steps posted
            // to it are processed between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Flattens a view tree depth first into one " [text]" piece per TextView; a TextView's
     * children are not visited and other leaves add nothing, so TextViews "A" and "B" under one
     * layout give " [A] [B]".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        String all = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }
}
