/*
 * Tests the phone side: the Preferences settings screen, TopExceptionHandler, and the start in
 * PowerIPActivity. The settings tests cover hidden entries, pairs of boxes that exclude each
 * other, written connection defaults and the Lite lock. The crash test covers the log, the report
 * and passing the crash on. Settings are seeded in the app's default shared preferences before
 * settings() builds the activity, because the screen applies them as it is set up. restore_handler
 * puts back the default uncaught-exception handler that was in place when the test instance was
 * made, since some tests install their own.
 */
package com.elvarel.android.PowerIPlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Captured when the test instance is created, before any test body changes the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore_handler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private Preferences settings() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    private CheckBoxPreference box(Preferences settings, String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    private void tap(Preferences settings, String key) {
        // performClick with the screen toggles the box and fires its change listeners, as a user
        // tap does.
        box(settings, key).performClick(settings.getPreferenceScreen());
    }

    @Test
    public void settings_hide_internal_entries_and_keep_pairs_exclusive() {
        prefs.edit().putBoolean("PrefsMacrosFirst", true).putBoolean("prefsorientationlandscape", true).commit();
        Preferences settings = settings();
        // Internal entries are removed from the screen, so findPreference returns null for each of
        // them.
        for (String key : new String[] {"serversettings", "server2settings", "outputs", "outputs2", "LiteVersion",
                "NagScreenTimer", "RecoveryMode", "ExceptionText", "ShownOriginScreen", "UnlicensedCount"}) {
            assertNull(key, settings.findPreference(key));
        }
        // Landscape was seeded, so the screen opens in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        // Without PrefsConnectionUseDefaultParams, no connection value is written.
        assertNull(prefs.getString("PrefsConnectionConnectionTimeout", null));

        // Checking Favourites-first unchecks Macros-first.
        tap(settings, "PrefsFavouritesFirst");
        assertFalse(box(settings, "PrefsMacrosFirst").isChecked());
        // Checking sensor clears landscape, unchecking sensor checks portrait, and unchecking
        // portrait checks sensor again, so one orientation box always stays checked.
        tap(settings, "prefsorientationsensor");
        assertFalse(box(settings, "prefsorientationlandscape").isChecked());
        tap(settings, "prefsorientationsensor");
        assertTrue(box(settings, "prefsorientationportrait").isChecked());
        tap(settings, "prefsorientationportrait");
        assertTrue(box(settings, "prefsorientationsensor").isChecked());
        assertTrue(prefs.getBoolean("prefsorientationsensor", false));
    }

    @Test
    public void settings_write_default_connection_values_and_sensor_wins() {
        // PrefsConnectionUseDefaultParams overwrites the stored connection values with 4000, 3000
        // and 3, including the seeded "9".
        prefs.edit().putBoolean("PrefsConnectionUseDefaultParams", true).putString("PrefsConnectionMaxRetries", "9")
                .putBoolean("prefsorientationlandscape", true).putBoolean("prefsorientationsensor", true).commit();
        Preferences settings = settings();
        assertEquals("4000", prefs.getString("PrefsConnectionConnectionTimeout", null));
        assertEquals("3000", prefs.getString("PrefsConnectionSocketTimeout", null));
        assertEquals("3", prefs.getString("PrefsConnectionMaxRetries", null));
        // With landscape and sensor both checked, sensor decides the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, settings.getRequestedOrientation());
    }

    @Test
    public void lite_settings_lock_the_pro_options() {
        // Lite turns the pro settings off and resets the orientation and connection values, even
        // ones already set.
        prefs.edit().putBoolean("LiteVersion", true).putBoolean("MacrosEnabled", true).putBoolean("IntentsEnabled", true)
                .putBoolean("prefsorientationlandscape", true).putString("PrefsConnectionMaxRetries", "9").commit();
        Preferences settings = settings();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
        assertEquals("Macros (Pro feature)", settings.findPreference("prefsmacrosettings").getTitle());
        assertEquals("Connection parameters (Pro feature)", settings.findPreference("prefsconnectionparameters").getTitle());
        // The macro box is disabled, not just unchecked.
        assertFalse(box(settings, "MacrosEnabled").isEnabled());
        assertFalse(prefs.getBoolean("MacrosEnabled", true));
        assertFalse(prefs.getBoolean("IntentsEnabled", true));
        assertFalse(prefs.getBoolean("WearExitWhenDone", true));
        assertTrue(prefs.getBoolean("prefsorientationportrait", false));
        assertFalse(prefs.getBoolean("prefsorientationlandscape", true));
        assertEquals("3", prefs.getString("PrefsConnectionMaxRetries", null));
        // LiteVersion itself stays set.
        assertTrue(prefs.getBoolean("LiteVersion", false));
    }

    @Test
    public void crash_is_recorded_then_passed_on() throws Exception {
        List<Throwable> passed_on = new ArrayList<>();
        // Installed before the TopExceptionHandler is built; every crash it records is expected to
        // reach this lambda.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed_on.add(e));
        app.getApplicationInfo().targetSdkVersion = 24;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TopExceptionHandler handler = new TopExceptionHandler(activity);
        RuntimeException crash = new RuntimeException("first crash", new IllegalStateException("the cause"));
        // Two crashes: the log keeps both, with the cause under its own heading. ExceptionText and
        // the clipboard hold the same report, which names the second crash and, from its stack
        // trace, this test method.
        handler.uncaughtException(Thread.currentThread(), crash);
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("second crash"));

        String log = new String(Files.readAllBytes(activity.getFileStreamPath("PowerIP_log.txt").toPath()));
        assertTrue(log.contains("java.lang.RuntimeException: first crash"));
        assertTrue(log.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: the cause"));
        assertTrue(log.contains("second crash"));
        String report = prefs.getString("ExceptionText", "");
        assertTrue(report.contains("second crash") && report.contains("PhoneTest.crash_is_recorded_then_passed_on"));
        assertTrue(prefs.getBoolean("RecoveryMode", false));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getText().toString());
        assertEquals(2, passed_on.size());
        // The same exception object is passed on.
        assertSame(crash, passed_on.get(0));

        // A log that can't be written still leaves the report and the recovery flag.
        prefs.edit().clear().commit();
        activity.getFileStreamPath("PowerIP_log.txt").delete();
        // A directory at the log's path makes the log write fail.
        activity.getFileStreamPath("PowerIP_log.txt").mkdir();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("third crash"));
        assertTrue(prefs.getBoolean("RecoveryMode", false));
        assertTrue(prefs.getString("ExceptionText", "").contains("third crash"));
        assertEquals(3, passed_on.size());
    }

    @Test
    public void phone_start_loads_files_installs_crash_handler_and_binds_macro_service() throws Exception {
        // Lite is seeded to check that it reaches servers.running_lite.
        prefs.edit().putBoolean("LiteVersion", true).commit();
        PowerIPMacroService service = Robolectric.buildService(PowerIPMacroService.class).create().get();
        // Registers this instance's binder, so the activity's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PowerIPMacroService.class), service.onBind(new Intent()));
        PowerIPActivity start = Robolectric.buildActivity(PowerIPActivity.class).setup().get();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
        assertTrue(start.servers.running_lite && start.servers.loaded && start.macros.loaded);
        assertSame(start, start.macros.main_activity);
        assertTrue(app.getFileStreamPath("PowerIP_config.txt").exists());
        assertTrue(app.getFileStreamPath("PowerIP_macros.txt").exists());
        // Robolectric's application shadow records the bind intent among started services.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(PowerIPMacroService.class.getName(), bound.getComponent().getClassName());
        assertSame(service, start.macro_service);
        // Read by reflection to check that onServiceConnected passed the activity to setCallbacks.
        Field callbacks = PowerIPMacroService.class.getDeclaredField("serviceCallbacks");
        callbacks.setAccessible(true);
        assertSame(start, callbacks.get(service));
    }
}
