/*
 * Tests the phone's Macro_config: first-run creation and save and load of PowerIP_macros.txt, a
 * write that fails, list edits, export and import with a password, the text sent to the watch, and
 * the field-joining helpers. macros creates a config on the app context, which loads whatever the
 * last save left. It then fills slots from 0 with defined macros whose command is "#run " plus the
 * nickname. nicknames lists the entries up to number_of_macros.
 */
package com.elvarel.android.PowerIPlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MacroConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The returned config is not saved; a test calls save when the next macros() call should load
     * its content.
     */
    private Macro_config macros(String... nicknames) {
        Macro_config config = new Macro_config();
        config.initialise(app);
        for (int i = 0; i < nicknames.length; i++) {
            config.macro_defined[i] = "1";
            config.macro_nickname[i] = nicknames[i];
            config.macro_string[i] = "#run " + nicknames[i];
        }
        return config;
    }

    private String nicknames(Macro_config config) {
        String names = "";
        for (int i = 0; i < config.number_of_macros(); i++) names += config.macro_nickname[i] + ";";
        return names;
    }

    @Test
    public void first_run_makes_a_blank_file_and_saved_macros_load_back() {
        // initialise on a fresh app writes an empty file, which later loads then find.
        Macro_config config = macros();
        assertTrue(app.getFileStreamPath("PowerIP_macros.txt").exists());
        assertEquals(0, config.number_of_macros());

        config = macros("Lights", "Heater");
        config.macro_enabled[1] = "1";
        config.macro_available_on_wear[1] = "1";
        config.macro_wear_prompt_required[1] = "1";
        config.save();
        Macro_config loaded = macros();
        assertEquals("Lights;Heater;", nicknames(loaded));
        assertEquals(1, loaded.number_of_enabled_macros());
        assertEquals("#run Heater", loaded.macro_string[1]);
        assertEquals("1", loaded.macro_available_on_wear[1]);
        assertEquals("1", loaded.macro_wear_prompt_required[1]);
    }

    @Test
    public void save_works_on_newer_platforms_and_reports_a_failed_write() {
        app.getApplicationInfo().targetSdkVersion = 24;
        Macro_config config = macros("Lights");
        assertTrue(config.save("PowerIP_macros.txt"));
        assertEquals("Lights;", nicknames(macros()));

        // Full storage: the file opens, but no write goes through.
        config.initialise_variables(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
                return new FileOutputStream(getFileStreamPath(name)) {
                    @Override
                    public void write(byte[] bytes) throws IOException {
                        throw new IOException("No space left on device");
                    }
                };
            }
        });
        // The failed write shows as a false return, not as an exception.
        assertFalse(config.save("PowerIP_macros.txt"));
    }

    @Test
    public void insert_move_delete_copy_and_clean_up() {
        Macro_config config = macros("A", "B", "C");
        // insert_macro opens a blank slot at 1 and moves B and C up; the slot is marked defined so
        // it counts.
        config.insert_macro(1);
        config.macro_defined[1] = "1";
        assertEquals("A;;B;C;", nicknames(config));
        // clean_up removes the blank slot and closes the gap.
        config.clean_up();
        assertEquals("A;B;C;", nicknames(config));
        // move_macro returns the slot the macro ends in. Moving A to 3 in a three-macro list puts
        // it last, so 2 is returned, and moving it from 2 back to 0 returns 0.
        assertEquals(2, config.move_macro(0, 3));
        assertEquals("B;C;A;", nicknames(config));
        assertEquals(0, config.move_macro(2, 0));
        assertEquals("A;B;C;", nicknames(config));
        // The copy is added at the end with " (copy)" after its nickname.
        config.copy_macro(1);
        assertEquals("A;B;C;B (copy);", nicknames(config));
        config.delete_macro(0);
        assertEquals("B;C;B (copy);", nicknames(config));
    }

    @Test
    public void export_and_import_with_a_password() throws Exception {
        File exported = new File(app.getFilesDir(), "macros.enc");
        // Exports under a password to a file apart from the config's own file.
        assertTrue(macros("Lights", "Heater").export_macros(exported.getPath(), "secret"));

        Macro_config config = macros("Old");
        config.save();
        // A wrong password returns false and leaves the loaded macros as they were.
        assertFalse(config.import_macros(exported.getPath(), "wrong"));
        assertTrue(config.loaded);
        assertEquals("Old;", nicknames(config));
        assertTrue(config.import_macros(exported.getPath(), "secret"));
        assertEquals("Lights;Heater;", nicknames(config));
        // Saved so that the imported list is also on disk before the failing imports below.
        config.save();

        File bad = new File(app.getFilesDir(), "bad.enc");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a macro file".getBytes());
        }
        // A file with other content and a missing file both return false without touching the
        // loaded list.
        assertFalse(config.import_macros(bad.getPath(), "secret"));
        assertFalse(config.import_macros(new File(app.getFilesDir(), "missing").getPath(), "secret"));
        assertEquals("Lights;Heater;", nicknames(config));
    }

    @Test
    public void wear_string_sends_defined_enabled_wear_macros_with_their_numbers() {
        // "He¬at¦er" holds both separators, and wear_string removes them, so the nickname is sent
        // as "Heater".
        Macro_config config = macros("Lights", "Not on wear", "Disabled", "He¬at¦er");
        for (int i = 0; i < 4; i++) {
            config.macro_enabled[i] = i == 2 ? "0" : "1";
            config.macro_available_on_wear[i] = i == 1 ? "0" : "1";
        }
        config.macro_wear_prompt_required[3] = "1";
        // Only slots 0 and 3 are defined, enabled and on wear. Each gives number, nickname and
        // prompt flag, the number being 1-based, so slot 3 sends "4".
        assertEquals("1¬Lights¬0¬4¬Heater¬1¬", config.wear_string());
    }

    @Test
    public void multiple_read_and_write() {
        String line = Macro_config.multiple_write("1", "0", "¬¬¬", "x", "¬¬¬");
        // Each value is enclosed in "¦" on both sides, and "¬¬¬" is written through unchanged.
        assertEquals("¦1¦0¦¬¬¬¦x¦¬¬¬¦", line);
        // Fields are counted from 1.
        assertEquals("0", Macro_config.multiple_read(line, 2, "d"));
        // Field 3 was written as "¬¬¬", which multiple_read answers with the default.
        assertEquals("d", Macro_config.multiple_read(line, 3, "d"));
        assertEquals("x", Macro_config.multiple_read(line, 4, "d"));
        // A line from before the fields were joined holds the first value alone.
        assertEquals("1", Macro_config.multiple_read("1", 1, "d"));
        assertEquals("d", Macro_config.multiple_read("1", 2, "d"));
        // Server_config has the same pair, and field 3 reads back "7", not the default "15".
        assertEquals("7", Server_config.multiple_read(Server_config.multiple_write("1", "0", "7", "1", "0"), 3, "15"));
    }
}
