/*
 * Robolectric tests driving Server_config through first run, edits, save and reload, type codes,
 * password export and import, favourites and lite mode. Each config comes from servers(), which
 * sets running_lite before initialise on the shared test application, so a later servers() call
 * reads back what an earlier save() wrote. nicknames() joins the list into one string, so one
 * assertion checks both order and count.
 */
package com.elvarel.android.PowerIPlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * running_lite must be set first, because initialise already loads the servers and applies the
     * lite limits.
     */
    private Server_config servers(boolean lite) {
        Server_config config = new Server_config();
        config.running_lite = lite;
        config.initialise(app);
        return config;
    }

    /**
     * Fills the slot at number_of_servers() and marks it defined and enabled, so later counts
     * include it.
     */
    private void add(Server_config config, String nickname, String type) {
        int number = config.number_of_servers();
        config.server_defined[number] = "1";
        config.server_enabled[number] = "1";
        config.server_nickname[number] = nickname;
        config.server_type[number] = type;
    }

    private String nicknames(Server_config config) {
        String names = "";
        for (int i = 0; i < config.number_of_servers(); i++) names += config.server_nickname[i] + ";";
        return names;
    }

    @Test
    public void first_run_takes_servers_1_and_2_from_the_preferences() {
        // These are written before the config exists, so its first run takes servers 1 and 2 from
        // them; the trailing newline must be gone from the loaded address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Server1enabled", true)
                .putString("server", "power.local\n").putString("port2", "8080").putString("ServerType2", "3").commit();
        Server_config config = servers(false);
        assertTrue(config.first_run);
        assertTrue(app.getFileStreamPath("PowerIP_config.txt").exists());
        assertEquals("Server 1;Server 2;", nicknames(config));
        assertEquals("1", config.server_enabled[0]);
        assertEquals("power.local", config.server_address[0]);
        assertEquals("8080", config.server_port[1]);
        assertEquals("1 3", config.listofservers());
    }

    @Test
    public void edits_save_and_load_back() {
        Server_config config = servers(false);
        add(config, "Garage", "2");
        // Garage is at index 2, and these fields must follow it through insert, move, delete and
        // copy.
        config.output3fav[2] = "1";
        config.latitude[2] = "51.5";
        config.insert_server(0);
        config.server_defined[0] = "1";
        config.server_nickname[0] = "Shed";
        assertEquals("Shed;Server 1;Server 2;Garage;", nicknames(config));
        // Shed goes from index 0 to just before Garage, ending at index 2, which is the value
        // returned.
        assertEquals(2, config.move_server(0, 3));
        assertEquals("Server 1;Server 2;Shed;Garage;", nicknames(config));
        config.delete_server(0);
        // After Server 1 is deleted Garage is at index 2, so the copy lands at 3 carrying Garage's
        // output3fav and latitude.
        config.copy_server(2);
        config.save();

        Server_config loaded = servers(false);
        assertFalse(loaded.first_run);
        assertEquals("Server 2;Shed;Garage;Garage (copy);", nicknames(loaded));
        assertEquals("1", loaded.output3fav[3]);
        assertEquals("51.5", loaded.latitude[3]);
        // Every enabled server counts, also after a disabled one.
        assertEquals(2, loaded.number_of_enabled_servers());
    }

    @Test
    public void server_types_map_through_ServerTypeValues() {
        Server_config config = servers(false);
        config.server_type[0] = "2";
        config.server_type[1] = "unknown";
        assertEquals(1, config.server_index(0));
        assertEquals(0, config.server_index(1));
        assertEquals("2", config.server_code(config.server_index(0)));
        assertArrayEquals(app.getResources().getStringArray(R.array.ServerTypeValues),
                new String[] {config.server_code(0), config.server_code(1), config.server_code(2)});
    }

    @Test
    public void export_and_import_with_a_password() {
        Server_config config = servers(false);
        add(config, "Garage", "2");
        File exported = new File(app.getFilesDir(), "servers.enc");
        // The export holds three servers; Shed is added and saved only afterwards.
        assertTrue(config.export_servers(exported.getPath(), "secret"));
        add(config, "Shed", "1");
        config.save();

        Server_config other = servers(false);
        // A wrong password fails and leaves the four loaded servers untouched.
        assertFalse(other.import_servers(exported.getPath(), "wrong"));
        assertEquals("Server 1;Server 2;Garage;Shed;", nicknames(other));
        // The right password replaces the list instead of merging with it, so Shed is gone.
        assertTrue(other.import_servers(exported.getPath(), "secret"));
        assertEquals("Server 1;Server 2;Garage;", nicknames(other));
    }

    @Test
    public void favourites_hold_eight_and_protect_bracketed_outputs() {
        Server_config config = servers(false);
        add(config, "Garage", "1");
        for (int server = 0; server < 3; server++) {
            config.server_enabled[server] = "1";
            config.output1fav[server] = config.output2fav[server] = config.output3fav[server] = "1";
        }
        config.output4fav[1] = "1";
        config.output1name[0] = "(Alarm)";
        config.output1name[1] = "(Gate)";
        config.server_protected[1] = "1";
        config.server_enabled[2] = "0";
        // Servers 0 to 2 mark outputs 1 to 3, and server 1 also marks output 4, ten in all; with
        // server 2 disabled that leaves 3 + 4 = 7, in server order and then output order.
        config.build_favourites();
        assertEquals(7, config.number_of_favourites);
        assertEquals("(Alarm)", config.favourites_names[0]);
        // (Alarm) sits on unprotected server 0, so it stays enablable; favourite 3 is (Gate) on
        // protected server 1, so it is not, but favourite 4, that server's unbracketed output 2,
        // is.
        assertTrue(config.favourites_enablable[0]);
        assertEquals(1, config.favourites_server[3]);
        assertFalse(config.favourites_enablable[3]);
        assertTrue(config.favourites_enablable[4]);
        assertEquals(4, config.favourites_server_output[6]);
        // Of the three checks, only server 1's bracketed output 1 gives "1": server 0 has no
        // protection, and output 2 has no brackets.
        assertEquals("1", config.output_protected(1, 1));
        assertEquals("0", config.output_protected(0, 1));
        assertEquals("0", config.output_protected(1, 2));

        config.server_enabled[2] = "1";
        // With server 2 enabled again, its output 1 takes index 7, the eighth favourite, under its
        // default name.
        config.build_favourites();
        assertEquals("Output 1", config.favourites_names[7]);
        assertEquals(2, config.favourites_server[7]);
        assertEquals(1, config.favourites_server_output[7]);

        config.favourites_enabled[0] = config.favourites_read[0] = true;
        // false clears the enabled flags but keeps the read ones; true clears the read flags too.
        config.reset_favourites_read(false);
        assertFalse(config.favourites_enabled[0]);
        assertTrue(config.favourites_read[0]);
        config.reset_favourites_read(true);
        assertFalse(config.favourites_read[0]);
    }

    @Test
    public void lite_keeps_two_servers_without_pro_settings() {
        Server_config config = servers(false);
        add(config, "Garage", "1");
        config.server_protected[0] = "1";
        config.output1fav[1] = "1";
        config.server_timed_toggle_timer[0] = "30";
        config.save();

        Server_config lite = servers(true);
        assertEquals("Server 1;Server 2;", nicknames(lite));
        assertEquals("0", lite.server_protected[0]);
        assertEquals("0", lite.output1fav[1]);
        // The lite load drops the third server and the pro flags, and reads the saved timer of 30
        // as 15.
        assertEquals("15", lite.server_timed_toggle_timer[0]);
        add(lite, "Garage", "1");
        // The lite save keeps only two servers, so the non-lite load that follows finds no Garage.
        lite.save();
        lite.running_lite = false;
        lite.load();
        assertEquals("Server 1;Server 2;", nicknames(lite));
    }
}
