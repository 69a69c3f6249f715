/*
 * Holds up to 50 macros as parallel string arrays indexed by slot, with each flag stored as "0" or
 * "1", and keeps them in the private file PowerIP_macros.txt as eight lines per slot. load() and
 * save() move the whole table between the file and the arrays. Insert, delete, move, copy and
 * clean_up rearrange slots in memory, so save() must be called afterwards to keep the changes.
 * Defined macros are expected to form an unbroken run from slot 0. application_context must be set
 * by initialise, initialise_variables or refresh before any file method runs.
 */
package com.elvarel.android.PowerIPlibrary;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Macro_config {

    /**
     * True once the arrays reflect the file, or a defaulted blank table; initialise() skips
     * loading while it is true.
     */
    public Boolean loaded = false;
    /**
     * refresh() reloads while this is true; load() clears it.
     */
    public Boolean transiently_modified = false;
    /**
     * Every array gets one extra slot, index 50, which blank() fills but save() and load() never
     * touch.
     */
    public final int number_of_supported_macros = 50;

    public String[] macro_nickname;
    /**
     * Index i of every array describes the same macro slot; the entries hold null until blank() or
     * load() runs.
     */
    public String macro_defined[];      // "0" if macro not yet defined
    public String macro_enabled[];      // "1" if macro is enabled, "0" if disabled
    public String macro_string[];
    public String macro_execute_background[];
    public String macro_create_as_link[];
    public String macro_prompt_required[];
    public String macro_available_on_wear[];
    public String macro_wear_prompt_required[];
    /**
     * The view arrays use the same slot indexing but are only allocated here.
     */
    public TextView screen_macro_label[];
    public Button screen_macro_button[];


    Context application_context;
    PowerIPActivity main_activity;


    public Macro_config() {
        macro_nickname = new String[number_of_supported_macros + 1];
        macro_defined = new String[number_of_supported_macros + 1];
        macro_enabled = new String[number_of_supported_macros + 1];
        macro_string = new String[number_of_supported_macros + 1];
        macro_execute_background = new String[number_of_supported_macros + 1];
        macro_create_as_link = new String[number_of_supported_macros + 1];
        macro_prompt_required = new String[number_of_supported_macros + 1];    // "0" if no prompt required; "1" if prompt required
        macro_available_on_wear = new String[number_of_supported_macros + 1];    // "0" if macro not available on wearable; "1" if it is available
        macro_wear_prompt_required = new String[number_of_supported_macros + 1];   // "0" if no prompt needed on wearable; "1" if one is needed

        screen_macro_label = new TextView[number_of_supported_macros + 1];
        screen_macro_button = new Button[number_of_supported_macros + 1];
    }


    /**
     * Counts the run of defined slots from slot 0 and stops at the first slot whose flag lacks
     * "1", so flags "1","1","0","1" give 2. The flag is read before the bound test, so at counter
     * 50 it reads the spare slot 50, which exists; a null flag on the way throws.
     */
    int number_of_macros() {
        int counter;
        for (counter = 0; macro_defined[counter].contains("1") && counter < number_of_supported_macros; counter++) ;
        return counter;
    }

    /**
     * Walks the same leading run as number_of_macros() and counts the entries whose enabled flag
     * contains "1".
     */
    int number_of_enabled_macros() {
        int counter;
        int num_macros = 0;
        for (counter = 0; macro_defined[counter].contains("1") && counter < number_of_supported_macros; counter++) {
            if (macro_enabled[counter].contains("1")) num_macros++;
        }
        return num_macros;
    }


    /**
     * Resets all 51 slots to empty text and "0" flags and marks the table as not loaded.
     */
    public void blank() {
        int counter;
        for (counter = 0; counter < number_of_supported_macros + 1; counter++) {
            macro_nickname[counter] = "";
            macro_defined[counter] = "0";
            macro_enabled[counter] = "0";
            macro_string[counter] = "";
            macro_execute_background[counter] = "0";
            macro_create_as_link[counter] = "0";
            macro_prompt_required[counter] = "0";
            macro_available_on_wear[counter] = "0";
            macro_wear_prompt_required[counter] = "0";
        }
        loaded = false;
    }


    /**
     * Loads from the file only while loaded is false, so repeated calls on a loaded object do not
     * reread it.
     */
    public void initialise(Context appn_context) {
        initialise_variables(appn_context);

        if (!loaded) load();
    }


    public void initialise_variables(Context appn_context) {
        application_context = appn_context;
    }


    /**
     * Unlike initialise, this also reloads when transiently_modified is set.
     */
    public void refresh(Context appn_context) {
        application_context = appn_context;

        if ((transiently_modified == true) || (loaded == false))
            load();
    }


    /**
     * Shifts slots number..48 up by one, overwriting the entry in slot 49, then blanks slot
     * number. Inserting at 3 moves the old slots 3..48 to 4..49.
     */
    public void insert_macro(int number) {
        int counter;

        for (counter = number_of_supported_macros - 1; counter > number; counter--) {
            macro_nickname[counter] = macro_nickname[counter - 1];
            macro_defined[counter] = macro_defined[counter - 1];
            macro_enabled[counter] = macro_enabled[counter - 1];
            macro_string[counter] = macro_string[counter - 1];
            macro_execute_background[counter] = macro_execute_background[counter - 1];
            macro_create_as_link[counter] = macro_create_as_link[counter - 1];
            macro_prompt_required[counter] = macro_prompt_required[counter - 1];
            macro_wear_prompt_required[counter] = macro_wear_prompt_required[counter - 1];
            macro_available_on_wear[counter] = macro_available_on_wear[counter - 1];
        }

        blank_macro(number);
    }
    
    
    /**
     * Removes the entry and re-inserts it. When moving down the list, the deletion has already
     * pulled later slots up by one, so the target drops by one. Moving from 2 to 5 deletes slot 2,
     * inserts at 4 and places the entry there, just before the entry that was in slot 5. Returns
     * the slot the entry ends in.
     */
    int move_macro(int from, int to) {
        String tmp_macro_nickname;
        String tmp_macro_defined;
        String tmp_macro_enabled;
        String tmp_macro_string;
        String tmp_macro_execute_background;
        String tmp_macro_create_as_link;
        String tmp_macro_prompt_required;
        String tmp_macro_wear_prompt_required;
        String tmp_macro_available_on_wear;

        int to_macro;
        
        tmp_macro_nickname = macro_nickname[from];
        tmp_macro_defined = macro_defined[from];
        tmp_macro_enabled = macro_enabled[from];
        tmp_macro_string = macro_string[from];
        tmp_macro_execute_background = macro_execute_background[from];
        tmp_macro_create_as_link = macro_create_as_link[from];
        tmp_macro_prompt_required = macro_prompt_required[from];
        tmp_macro_wear_prompt_required = macro_wear_prompt_required[from];
        tmp_macro_available_on_wear = macro_available_on_wear[from];
        
        delete_macro(from);
        
        to_macro = to;
        if (to > from) to_macro--;
        
        insert_macro(to_macro);
        
        macro_nickname[to_macro] = tmp_macro_nickname;
        macro_defined[to_macro] = tmp_macro_defined;
        macro_enabled[to_macro] = tmp_macro_enabled;
        macro_string[to_macro] = tmp_macro_string;
        macro_execute_background[to_macro] = tmp_macro_execute_background;
        macro_create_as_link[to_macro] = tmp_macro_create_as_link;
        macro_prompt_required[to_macro] = tmp_macro_prompt_required;
        macro_wear_prompt_required[to_macro] = tmp_macro_wear_prompt_required;
        macro_available_on_wear[to_macro] = tmp_macro_available_on_wear;
        
        return to_macro;
    }

    
    /**
     * Gives one slot the same empty defaults that blank() uses.
     */
    public void blank_macro(int number) {
        int counter;
        counter = number;

        macro_nickname[counter] = "";
        macro_defined[counter] = "0";
        macro_enabled[counter] = "0";
        macro_string[counter] = "";
        macro_execute_background[counter] = "0";
        macro_create_as_link[counter] = "0";
        macro_prompt_required[counter] = "0";
        macro_available_on_wear[counter] = "0";
        macro_wear_prompt_required[counter] = "0";
    }


    /**
     * Moves slots number+1..49 down by one and blanks the last slot reached. That is normally 49,
     * or slot number itself when number is 49 or more and the loop does not run.
     */
    public void delete_macro(int number) {
        int counter;

        for (counter = number; counter < number_of_supported_macros - 1; counter++) {
            macro_nickname[counter] = macro_nickname[counter + 1];
            macro_defined[counter] = macro_defined[counter + 1];
            macro_enabled[counter] = macro_enabled[counter + 1];
            macro_string[counter] = macro_string[counter + 1];
            macro_execute_background[counter] = macro_execute_background[counter + 1];
            macro_create_as_link[counter] = macro_create_as_link[counter + 1];
            macro_prompt_required[counter] = macro_prompt_required[counter + 1];
            macro_wear_prompt_required[counter] = macro_wear_prompt_required[counter + 1];
            macro_available_on_wear[counter] = macro_available_on_wear[counter + 1];
        }

        blank_macro(counter);
    }


    /**
     * Removes slots that are marked defined but have both an empty text and an empty nickname; the
     * index only advances when nothing was deleted.
     */
    public void clean_up() {
        int counter = 0;
        while (counter < number_of_supported_macros) {
            if ((macro_defined[counter].equals("1")) &&
                    (macro_string[counter].equals("")) && (macro_nickname[counter].equals(""))) {
                // the following macros move up, so check the same position again
                delete_macro(counter);
                continue;
            }
            counter++;
        }
    }


    /**
     * Appends a duplicate right after the unbroken defined run, at slot number_of_macros(), with "
     * (copy)" added to the nickname.
     */
    public void copy_macro(int number) {
        int counter;
        counter = number_of_macros();

        macro_nickname[counter] = macro_nickname[number] + " (copy)";
        macro_defined[counter] = macro_defined[number];
        macro_enabled[counter] = macro_enabled[number];
        macro_string[counter] = macro_string[number];
        macro_execute_background[counter] = macro_execute_background[number];
        macro_create_as_link[counter] = macro_create_as_link[number];
        macro_prompt_required[counter] = macro_prompt_required[number];
        macro_available_on_wear[counter] = macro_available_on_wear[number];
        macro_wear_prompt_required[counter] = macro_wear_prompt_required[number];
    }


    /**
     * Writes to the main file and ignores whether the write succeeded.
     */
    public void save() {
        save("PowerIP_macros.txt");
    }


    /**
     * Writes eight lines per slot for slots 0..49: seven single values, then one line that packs
     * the wear flag and the wear prompt flag through multiple_write with three "¬¬¬" filler
     * fields. Any exception is swallowed and the method returns false.
     */
    public Boolean save(String filename) {
        FileOutputStream fos;
        int counter;
        Boolean success = false;

        try {
            fos = application_context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);

            for (counter = 0; counter < number_of_supported_macros; counter++) {
                writeLine(fos, macro_nickname[counter]);
                writeLine(fos, macro_defined[counter]);
                writeLine(fos, macro_enabled[counter]);
                writeLine(fos, macro_string[counter]);
                writeLine(fos, macro_execute_background[counter]);
                writeLine(fos, macro_create_as_link[counter]);
                writeLine(fos, macro_prompt_required[counter]);
                // Wear "1" and prompt "0" give ¦1¦0¦¬¬¬¦¬¬¬¦¬¬¬¦, which multiple_read splits back
                // by field index.
                writeLine(fos, multiple_write(macro_available_on_wear[counter], macro_wear_prompt_required[counter], "¬¬¬", "¬¬¬", "¬¬¬"));
            }
            fos.close();
            success = true;
        } catch (Exception e) {
        }

        return success;
    }


    /**
     * Strips control characters before writing, so each value takes exactly one line and the fixed
     * eight-line layout per slot holds; the bytes use the platform default charset.
     */
    public void writeLine(FileOutputStream output_stream, String text) throws IOException {
        String validated_text;
        validated_text = validate_text(text);
        output_stream.write((validated_text + "\n").getBytes());
    }


    /**
     * Keeps only characters at or above space, which drops newline, carriage return and tab.
     */
    String validate_text(String input) {
        int counter;
        int length;
        String valid_text;

        valid_text = "";
        length = input.length();
        for (counter = 0; counter < length; counter++) {
            char current;
            current = input.charAt(counter);
            if (current >= ' ') {
                valid_text = valid_text + current;
            }
        }

        return valid_text;
    }


    String Boolean_to_String(boolean value) {
        String ret;
        ret = "0";
        if (value == true) ret = "1";
        return ret;
    }


    /**
     * True for any value that contains "1", so "10" also counts as true.
     */
    Boolean String_to_Boolean(String value) {
        Boolean ret;
        ret = false;
        if (value.contains("1")) ret = true;
        return ret;
    }


    /**
     * Uses the same filtering as validate_text and keeps only characters at or above space.
     */
    String stripcrlf(String input) {
        String output;
        int counter;
        int length;

        output = "";
        counter = 0;
        length = input.length();
        if (length != 0) {
            for (counter = 0; counter < length; counter++) {
                if (input.charAt(counter) >= ' ') {
                    output = output + input.charAt(counter);
                }
            }
        }

        return output;
    }


    /**
     * Reads the file, writes it back through writeLine and multiple_write, and reads the rewritten
     * file again. After this, every value is free of control characters and the wear line is in
     * field form.
     */
    public void repair() {
        loaded = false;
        load();
        save();
        loaded = false;
        load();
    }


    /**
     * The blank table now matches the file just written, so it counts as loaded.
     */
    public void force_reset() {
        blank();
        save();
        loaded = true;
    }


    /**
     * Because the flag is cleared after the load, a later refresh() only reloads if something sets
     * it again.
     */
    public void load() {
        load("PowerIP_macros.txt", true);
        transiently_modified = false;
    }


    /**
     * With ok_to_default, a missing file is created as a blank table; without it, a missing file
     * leaves the arrays untouched and the method returns false. An existing file is read into
     * freshly blanked arrays. If the file ends early, readLine returns null and the contains call
     * in multiple_read throws, so a short file reaches the catch.
     */
    public Boolean load(String filename, Boolean ok_to_default) {
        FileInputStream is;
        BufferedReader reader;
        int counter;
        Boolean success = false;

        File file = application_context.getApplicationContext().getFileStreamPath(filename);
        // Stays false when the file is missing and defaulting is not allowed.
        loaded = false;
        if (!file.exists()) {
            if (ok_to_default) {
                blank();
                save();
                loaded = true;
            }
        } else {
            blank();
            counter = 0;
            try {
                is = application_context.getApplicationContext().openFileInput(filename);
                reader = new BufferedReader(new InputStreamReader(is));

                for (counter = 0; counter < number_of_supported_macros; counter++) {
                    String multi_line;

                    macro_nickname[counter] = reader.readLine();
                    macro_defined[counter] = reader.readLine();
                    macro_enabled[counter] = reader.readLine();
                    macro_string[counter] = reader.readLine();
                    macro_execute_background[counter] = reader.readLine();
                    macro_create_as_link[counter] = reader.readLine();
                    macro_prompt_required[counter] = reader.readLine();

                    multi_line = reader.readLine();
                    // A line without "¦" gives the whole line as the wear flag and "0" as the
                    // prompt flag.
                    macro_available_on_wear[counter] = multiple_read(multi_line, 1, "0");
                    macro_wear_prompt_required[counter] = multiple_read(multi_line, 2, "0");
                }
                reader.close();
                loaded = true;
                success = true;
            } catch (Exception e) {
                if (!ok_to_default) {
                    load();     // a failed import keeps the macros from the file
                } else {
                    // Discards any partly read data and treats the blank table as loaded; the
                    // method still returns false.
                    blank();
                    loaded = true;
                }
            }
        }
        return success;
    }


    /**
     * Saves to PowerIP_macros.tmp first, then streams that copy through an encrypting
     * CipherInputStream into filename, which is opened as a plain path rather than an app-private
     * file.
     */
    Boolean export_macros(String filename, String enc_password) {
        FileInputStream is;
        FileOutputStream os;
        Boolean success;
        Boolean saved_ok;

        success = false;
        saved_ok = save("PowerIP_macros.tmp");
        if (saved_ok == true) {

            try {
                is = application_context.getApplicationContext().openFileInput("PowerIP_macros.tmp");
                os = new FileOutputStream(filename);

                //setup an encryption key based on DES
                DESKeySpec dks = new DESKeySpec(hash(enc_password));
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES"); //DES algorithm
                // The key comes from the DESKeySpec, which takes the first 8 of the 32 SHA-256
                // digest bytes.
                SecretKey desKey = skf.generateSecret(dks);
                Cipher cipher = Cipher.getInstance("DES"); //DES algorithm

                cipher.init(Cipher.ENCRYPT_MODE, desKey);
                CipherInputStream cis = new CipherInputStream(is, cipher);
                copy_config_file(cis, os);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }


    /**
     * Decrypts filename into PowerIP_macros.tmp, then loads that file with defaulting off, so a
     * failed import falls back to reloading the main file. The method does not write
     * PowerIP_macros.txt itself; the imported macros become current in memory.
     */
    Boolean import_macros(String filename, String enc_password) {
        FileInputStream is;
        FileOutputStream os;
        Boolean success;

        try {
            is = new FileInputStream(filename);
            os = application_context.getApplicationContext().openFileOutput("PowerIP_macros.tmp", Context.MODE_PRIVATE);

            //setup an encryption key based on DES
            DESKeySpec dks = new DESKeySpec(hash(enc_password));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES"); //DES algorithm
            SecretKey desKey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES"); //DES algorithm

            cipher.init(Cipher.DECRYPT_MODE, desKey);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            copy_config_file(is, cos);
            // load returns true only when all 50 slots were read without an exception.
            success = load("PowerIP_macros.tmp", false);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }


    /**
     * Copies in 64-byte chunks until the end of the stream, then flushes and closes both streams,
     * so callers hand over both streams. Closing a CipherOutputStream is what writes out its final
     * block.
     */
    public static void copy_config_file(InputStream is, OutputStream os)
            throws IOException {

        int numBytes;
        byte bytes[] = new byte[64];

        while ((numBytes = is.read(bytes)) != -1) {
            os.write(bytes, 0, numBytes);
        }

        os.flush();
        os.close();
        is.close();
    }


    /**
     * The digest is taken over the password's bytes in the platform default charset.
     */
    byte[] hash(String input_pw) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(input_pw.getBytes());
        return digest.digest();
    }


    /**
     * Builds one line of five fields; each field is preceded by "¦" and the last one is also
     * followed by "¦".
     */
    public static String multiple_write(String first_value, String second_value, String first_separator, String second_separator, String third_separator) {
        String ret = "";

        ret += "¦";
        ret += first_value;
        ret += "¦";
        ret += second_value;
        ret += "¦";
        ret += first_separator;
        ret += "¦";
        ret += second_separator;
        ret += "¦";
        ret += third_separator;
        ret += "¦";

        return ret;
    }


    /**
     * Returns the field numbered index, counting from 1 after the first "¦"; a field equal to
     * "¬¬¬" yields default_value. For ¦1¦0¦¬¬¬¦¬¬¬¦¬¬¬¦, index 2 returns "0" and index 3 returns
     * the default. A line without "¦" counts as a single value for index 1.
     */
    public static String multiple_read(String line, int index, String default_value) {
        String result;
        Boolean copying;
        char character;
        int parameter_number;
        int counter;

        if (line.contains("¦")) {
            result = "";
            copying = false;
            parameter_number = 0;

            // The loop stops at the first "¦" after copying starts and never tests the string
            // length, so an index beyond the last field reads past the end and throws.
            for (counter = 0; (copying != true || line.charAt(counter) != '¦'); counter++) {
                character = line.charAt(counter);
                if (character == '¦') {
                    parameter_number++;
                    if (parameter_number == index) {
                        copying = true;
                    }
                } else {
                    if (copying == true)
                        result += character;
                }
            }

            if (result.equals("¬¬¬"))
                result = default_value;
        } else {
            if (index == 1)
                result = line;
            else
                result = default_value;
        }
        return result;
    }


    /**
     * Drops "¬" and "¦", so a nickname cannot add field boundaries to the wear string.
     */
    String remove_special(String input) {
        int counter;
        int length;
        String valid_text;

        valid_text = "";
        length = input.length();
        for (counter = 0; counter < length; counter++) {
            char current;
            current = input.charAt(counter);
            if (current != '¬' && current != '¦') {
                valid_text = valid_text + current;
            }
        }

        return valid_text;
    }
    

    /**
     * Lists only the macros in the leading defined run that are enabled and available on the
     * wearable, with three "¬"-terminated fields each: the 1-based slot number, the nickname and
     * the wear prompt flag. Slot 2 named Lights with prompt "1" gives 3¬Lights¬1¬.
     */
    String wear_string() {
        int number_of_macros;
        String value;
        int counter;

        number_of_macros = number_of_macros();
        value = "";
        for (counter = 0; counter < number_of_macros; counter++) {
            if ((macro_available_on_wear[counter].equals("1"))
                    && (macro_enabled[counter].equals("1"))
                    && (macro_defined[counter].equals("1"))) {
                value += Integer.toString(counter + 1);
                value += "¬";
                value += remove_special(macro_nickname[counter]);
                value += "¬";
                value += macro_wear_prompt_required[counter];
                value += "¬";
            }
        }
        return value;
    }

}
