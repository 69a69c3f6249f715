/*
 * Holds working data for a schedule: one pending entry as four strings, plus eight slots that each
 * keep date, time, parameter and power text and numeric year-to-second parts. initialise() resets
 * all of these to empty strings and zeros.
 */
package com.elvarel.android.PowerIPlibrary;

public class Schedule_info {
    public String new_date;
    public String new_time;
    public String new_param;
    public String new_power;

    public int processing_switch;

    /**
     * Every parallel array has 8 entries, indexed by the same slot number 0 to 7.
     */
    public String tmp_dates[] = new String[8];
    public String tmp_times[] = new String[8];
    public String tmp_param[] = new String[8];
    public String tmp_power[] = new String[8];

    public int num_year[] = new int[8];
    public int num_month[] = new int[8];
    public int num_day[] = new int[8];
    public int num_hour[] = new int[8];
    public int num_min[] = new int[8];
    public int num_sec[] = new int[8];

    //----------------------
    // initialiser
    //----------------------
    public void initialise() {
        new_date = "";
        new_time = "";
        new_param = "";
        new_power = "";

        // Covers indexes 0 to 7, matching the array length of 8, and leaves processing_switch as
        // it is.
        for (int counter = 0; counter <= 7; counter++) {

            // initialise to default values
            tmp_dates[counter] = "";
            tmp_times[counter] = "";
            tmp_param[counter] = "";
            tmp_power[counter] = "";
            num_year[counter] = 0;
            num_month[counter] = 0;
            num_day[counter] = 0;
            num_hour[counter] = 0;
            num_min[counter] = 0;
            num_sec[counter] = 0;
        }
    }
}
