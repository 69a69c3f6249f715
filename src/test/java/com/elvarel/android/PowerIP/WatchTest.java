/*
 * Tests the watch's MainActivity against the phone's PowerIPService, both running in one
 * Robolectric process where the Wearable message layer connects them. Each test writes the phone's
 * macros and settings through phone, and creates watches through watch so devices_off can pause
 * them afterwards. until waits on a condition, idling the main looper as it polls. screen reads
 * what the watch shows, and tap clicks a list row after checking its tag. phone must run before a
 * watch is created, or the watch finds no phone and gives up.
 */
package com.elvarel.android.PowerIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvarel.android.PowerIPlibrary.PowerIPIntent;
import com.elvarel.android.PowerIPlibrary.PowerIPService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by phone; tests that destroy the service early set it to null so devices_off doesn't
     * destroy it a second time.
     */
    private ServiceController<PowerIPService> phone;
    /**
     * Every watch controller made by watch, kept so devices_off can pause each one.
     */
    private final List<ActivityController<MainActivity>> watches = new ArrayList<>();

    // Each watch leaves the message layer, as on pause, and the phone's service is destroyed.
    @After
    public void devices_off() {
        for (ActivityController<MainActivity> watch : watches) watch.pause();
        if (phone != null) phone.destroy();
    }

    /**
     * setup runs the whole create-to-resume sequence, so the new watch starts fetching right away.
     */
    private MainActivity watch() {
        watches.add(Robolectric.buildActivity(MainActivity.class).setup());
        return watches.get(watches.size() - 1).get();
    }

    /**
     * Polls up to 600 times, sleeping 20 ms and idling the looper each time, about 12 s in all,
     * then asserts, so a timeout fails the test. The condition is checked before the first sleep,
     * so one already true costs no wait.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // The phone's macros, written through its Macro_config: {nickname, available on wear, wear prompt, enabled}.
    private void phone(boolean enabled, boolean exit_when_done, String[]... macros) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MacrosEnabled", enabled)
                .putBoolean("IntentsEnabled", true).putBoolean("WearExitWhenDone", exit_when_done).commit();
        com.elvarel.android.PowerIPlibrary.Macro_config config = new com.elvarel.android.PowerIPlibrary.Macro_config();
        config.initialise(app);
        for (int i = 0; i < macros.length; i++) {
            config.macro_defined[i] = "1";
            config.macro_nickname[i] = macros[i][0];
            config.macro_available_on_wear[i] = macros[i][1];
            config.macro_wear_prompt_required[i] = macros[i][2];
            config.macro_enabled[i] = macros[i][3];
        }
        config.save();
        phone = Robolectric.buildService(PowerIPService.class).create();
    }

    /**
     * An enabled macro; macro("Heater", "1", "0") is available on wear and needs no prompt.
     */
    private static String[] macro(String nickname, String wear, String prompt) {
        return new String[] {nickname, wear, prompt, "1"};
    }

    /**
     * With the list present, returns each row's text followed by ";". Otherwise returns the first
     * content child's text, assumed to be a TextView as for "Please wait", or "" when content is
     * empty.
     */
    private static String screen(MainActivity watch) {
        ViewGroup content = watch.findViewById(android.R.id.content);
        String text = "";
        ViewGroup list = watch.findViewById(R.id.wearable_list);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) text += ((TextView) list.getChildAt(i)).getText() + ";";
            return text;
        }
        return content.getChildCount() == 0 ? "" : String.valueOf(((TextView) content.getChildAt(0)).getText());
    }

    /**
     * Waits until the list reads exactly list, for example "Lights;Heater;", so a missing or extra
     * row times out.
     */
    private MainActivity watch_with_list(String list) throws InterruptedException {
        MainActivity watch = watch();
        until(() -> screen(watch).equals(list));
        return watch;
    }

    private void tap(MainActivity watch, int position) {
        ViewGroup list = watch.findViewById(R.id.wearable_list);
        // The row's tag must equal its position as Adapter set it, which confirms the row tapped
        // is the one bound there.
        assertEquals(position, list.getChildAt(position).getTag());
        list.getChildAt(position).performClick();
    }

    // A phone-side client, as the phone's command engine would use, sending to the watch's node.
    private void phone_says(String path, String text) {
        // Built on the phone service's context, so it joins as the phone. The first connected node
        // is taken as the watch, which holds while only one watch is up.
        GoogleApiClient client = new GoogleApiClient.Builder(phone.get()).addApi(Wearable.API).build();
        client.connect();
        String watch_node = Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        Wearable.MessageApi.sendMessage(client, watch_node, path, text.getBytes());
    }

    @Test
    public void fetch_waits_then_gives_up_without_a_phone() throws InterruptedException {
        MainActivity watch = watch();
        // With no phone service the first screen is the waiting text; until then idles the looper
        // until the watch gives up.
        assertEquals("Please wait", screen(watch));
        until(watch::isFinishing);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lists_the_phones_wear_macros_in_order() throws InterruptedException {
        // Only enabled macros that are available on wear reach the list, so "Not on wear" and
        // "Disabled" are dropped and slots 0 and 3 remain.
        phone(true, true, macro("Lights", "1", "0"), macro("Not on wear", "0", "0"),
                new String[] {"Disabled", "1", "0", "0"}, macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Lights;Heater;");
        // macro_number holds the phone's 1-based number: Heater sits in slot 3, so its number is
        // "4".
        assertEquals("4", watch.macros.macro_number[1]);
    }

    @Test
    public void no_wear_macros_finishes() throws InterruptedException {
        phone(true, true, macro("Not on wear", "0", "0"));
        MainActivity watch = watch();
        until(watch::isFinishing);
        assertEquals("No Wear macros!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tap_runs_the_macro_on_the_phone() throws InterruptedException {
        // Lights in slot 0 is not on wear, so the watch's row 0 is Heater, phone macro 2. The
        // command carries the phone's number, not the list position.
        phone(true, true, macro("Lights", "0", "0"), macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Heater;");
        tap(watch, 0);
        until(() -> "Macro running".equals(screen(watch)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PowerIPIntent.class.getName(), started.getComponent().getClassName());
        assertEquals("com.elvarel.android.PowerIP.action.CONTROL", started.getAction());
        // The service starts an activity from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("#wear #macro,n2", started.getStringExtra("todo"));
    }

    @Test
    public void wear_prompt_asks_first_and_cancel_only_closes() throws InterruptedException {
        phone(true, true, macro("Heater", "1", "1"));
        MainActivity watch = watch_with_list("Heater;");
        tap(watch, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Heater", shadowOf(dialog).getTitle());
        // After cancel the list stays, and a second tap prompts again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the dismissal posts before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Heater;", screen(watch));
        tap(watch, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Macro running".equals(screen(watch)));
        assertEquals("#wear #macro,n1", shadowOf(app).getNextStartedActivity().getStringExtra("todo"));
    }

    @Test
    public void no_running_macro_gives_up() throws InterruptedException {
        phone(true, true, macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Heater;");
        // With the phone service gone after the list arrived, the execute request gets no answer;
        // null keeps devices_off from destroying it again.
        phone.destroy();
        phone = null;
        tap(watch, 0);
        until(watch::isFinishing);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finished_macro_exits_after_two_seconds() throws InterruptedException {
        phone(true, true, macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Heater;");
        tap(watch, 0);
        until(() -> "Macro running".equals(screen(watch)));
        // The payload is empty; the path alone tells the watch that the macro finished.
        phone_says("/finished_macro", "");
        until(() -> "Macro finished".equals(screen(watch)));
        long shown = System.currentTimeMillis();
        until(watch::isFinishing);
        // Time is counted from the poll that first saw "Macro finished"; any close at least 1.5 s
        // after that passes.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
    }

    @Test
    public void finished_macro_fetches_again_without_exit_when_done() throws InterruptedException {
        // Exit-when-done is off, so after the finished message the watch fetches the list again
        // and stays open.
        phone(true, false, macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Heater;");
        tap(watch, 0);
        until(() -> "Macro running".equals(screen(watch)));
        phone_says("/finished_macro", "");
        until(() -> "Heater;".equals(screen(watch)));
        assertFalse(watch.isFinishing());
    }

    @Test
    public void disabled_phone_and_phone_messages() throws InterruptedException {
        phone(true, true, macro("Heater", "1", "0"));
        MainActivity watch = watch_with_list("Heater;");
        phone_says("/sending_message", "Hello watch");
        until(() -> "Hello watch".equals(ShadowToast.getTextOfLatestToast()));
        // Destroyed by hand because phone overwrites the field without destroying the service it
        // held.
        phone.destroy();
        // MacrosEnabled is false, so a new watch is told the phone is disabled and closes with a
        // "Disabled" toast.
        phone(false, true, macro("Heater", "1", "0"));
        MainActivity disabled = watch();
        until(disabled::isFinishing);
        assertEquals("Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stop_leaves_the_message_layer() throws Exception {
        phone(true, true, macro("Heater", "1", "0"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> "Heater;".equals(screen(controller.get())));
        // pause and then stop, in the order Android calls them when the watch leaves the screen.
        controller.pause().stop();
        // Its listener is removed too, not only its client disconnected.
        Field layer = Wearable.class.getDeclaredField("layer");
        Field watches = layer.getType().getDeclaredField("watches");
        layer.setAccessible(true);
        watches.setAccessible(true);
        // watches maps to sets of listeners, and none of them may still hold this activity.
        for (Object listeners : ((Map<?, ?>) watches.get(layer.get(null))).values()) {
            assertFalse(((Set<?>) listeners).contains(controller.get()));
        }
        // A client built on the phone's context without the Wearable API; once the watch has left,
        // it sees no connected nodes.
        GoogleApiClient client = new GoogleApiClient.Builder(phone.get()).build();
        client.connect();
        assertTrue(Wearable.NodeApi.getConnectedNodes(client).await().getNodes().isEmpty());
    }

    @Test
    public void phone_answers_request_and_execute() throws InterruptedException {
        // Here the test itself plays the watch, through a client on the application context, so
        // the phone's replies reach its listener.
        phone(true, false, macro("Lights", "1", "1"), macro("Off", "0", "0"));
        List<MessageEvent> received = new CopyOnWriteArrayList<>();
        GoogleApiClient watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        Wearable.MessageApi.addListener(watch, received::add);
        String phone_node = Wearable.NodeApi.getConnectedNodes(watch).await().getNodes().get(0).getId();
        // Both requests are sent back to back, and the replies are checked in the order sent.
        Wearable.MessageApi.sendMessage(watch, phone_node, "/request_macros", new byte[0]);
        // The payload is the phone's 1-based macro number as text, "1" for Lights.
        Wearable.MessageApi.sendMessage(watch, phone_node, "/execute_macro", "1".getBytes());
        until(() -> received.size() == 2);
        assertEquals("/sending_macros", received.get(0).getPath());
        // Only Lights qualifies, since "Off" is not on wear. The text is "0" for exit-when-done
        // off, then "¦", then number, nickname and prompt flag, each ended by "¬".
        assertEquals("0¦1¬Lights¬1¬", new String(received.get(0).getData()));
        // The reply comes from the phone node the request was sent to.
        assertEquals(phone_node, received.get(0).getSourceNodeId());
        assertEquals("/running_macro", received.get(1).getPath());
        // The prompt flag is for the watch only; on /execute_macro the phone starts the macro
        // straight away.
        assertEquals("#wear #macro,n1", shadowOf(app).getNextStartedActivity().getStringExtra("todo"));
        // This client is not among the watches that devices_off pauses, so the test disconnects it
        // itself.
        watch.disconnect();
    }

    @Test
    public void watch_macro_config_load() {
        // The watch package's Macro_config parses the phone's reply text and needs no context.
        Macro_config config = new Macro_config();
        assertTrue(config.load("0¦3¬Lights¬1¬7¬Heater¬0¬"));
        assertFalse(config.exit_when_done);
        assertEquals(2, config.number_of_macros());
        assertEquals("7", config.macro_number[1]);
        assertEquals("Heater", config.macro_nickname[1]);
        assertEquals("1", config.macro_wearprompt[0]);

        // A reply cut off inside a nickname still loads: the started entry counts as one macro,
        // and its cut nickname reads as "".
        assertTrue(config.load("1¦3¬Lig"));
        assertEquals(1, config.number_of_macros());
        assertEquals("", config.macro_nickname[0]);

        // Text without a "¦" separator, and empty text, fail to load, and a failed load leaves
        // zero macros.
        assertFalse(config.load("1"));
        assertFalse(config.load(""));
        assertEquals(0, config.number_of_macros());
    }
}
