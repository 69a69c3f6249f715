package com.elvarel.android.PowerIP;

public class Macro_config {
    public final int number_of_supported_macros = 50;
    /**
     * Index 50 is a spare slot. number_of_macros() reads macro_defined[50] before its bound check,
     * so each array must hold 51 entries.
     */
    public String[] macro_defined = new String[number_of_supported_macros + 1];
    public String[] macro_number = new String[number_of_supported_macros + 1];
    public String[] macro_nickname = new String[number_of_supported_macros + 1];
    public String[] macro_wearprompt = new String[number_of_supported_macros + 1];
    public Boolean exit_when_done = true;

    public void blank() {
        int counter;
        for (counter = 0; counter < number_of_supported_macros + 1; counter++) {
            macro_nickname[counter] = "";
            macro_defined[counter] = "0";
            macro_number[counter] = "";
            macro_wearprompt[counter] = "";
        }
    }

    /**
     * Counts defined macros in an unbroken run from index 0, stopping at the first one not marked
     * "1". The result is never more than 50.
     */
    int number_of_macros() {
        int counter;
        counter = 0;
        while (macro_defined[counter].contains("1")) {
            if (counter < number_of_supported_macros) {
                counter++;
            } else {
                break;
            }
        }
        return counter;
    }

    /**
     * Input is one flag character ('1' means exit after a macro) and one skipped character. After
     * that, each macro has three fields, each ended by '¬' (char 172): number, nickname, wear prompt.
     * Text after the last delimiter is dropped. Any exception, such as input too short or more
     * than 51 macros, blanks everything and returns false. exit_when_done may already be changed
     * by then.
     */
    public Boolean load(String macros_string) {
        int counter;
        int field_num, string_length;
        Boolean success = false;

        String temp_var;
        String s;

        int macro_num = 0;

        blank();

        try {
            if (macros_string.substring(0,1).equals("1")) {
                exit_when_done = true;
            } else {
                exit_when_done = false;
            }

            s = macros_string.substring(2);

            string_length = s.length();
            field_num = 0;
            temp_var = "";

            for (counter = 0; counter < string_length; counter++)
                if (s.charAt(counter) == '¬') {            // field delimiter
                    if (field_num == 0) {
                        macro_number[macro_num] = temp_var;
                        // A macro counts as defined as soon as its number field ends, even if its
                        // later fields never arrive.
                        macro_defined[macro_num] = "1";
                        temp_var = "";
                        field_num++;
                    } else if (field_num == 1) {
                        macro_nickname[macro_num] = temp_var;
                        field_num++;
                        temp_var = "";
                    } else {
                        macro_wearprompt[macro_num] = temp_var;
                        macro_num++;
                        field_num = 0;
                        temp_var = "";
                    }
                } else {
                    temp_var = temp_var + s.charAt(counter);
                }

            success = true;

        } catch (Exception e) {
            blank();
        }
        return success;
    }
}
