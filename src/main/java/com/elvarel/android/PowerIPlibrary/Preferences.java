/*
 * Builds the settings screen from the settings XML resource and adjusts it before the user sees
 * it. It removes internal entries, reads the lite flag and the chosen orientation, and may reset
 * the connection fields to their defaults. One change listener, attached here to five checkboxes,
 * keeps the two "first" options and the three orientation boxes consistent with each other. When
 * the lite flag is set, the pro categories are retitled and their controls are forced to fixed
 * values and disabled, so the listener rules no longer matter for them.
 */
package com.elvarel.android.PowerIPlibrary;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Preferences extends PreferenceActivity {

    /**
     * Copied from the hidden LiteVersion checkbox in onCreate and unboxed by the two lite tests
     * there, so it must be assigned before those tests run.
     */
    Boolean lite_version;
    /**
     * Orientation code worked out in onCreate (1 portrait, 2 landscape, 3 sensor) and read only
     * there, to pick the requested orientation.
     */
    private int prefs_screen_orientation;
    /**
     * These three constants are written as decimal text into the connection edit fields whenever
     * defaults apply.
     */
    public final int default_connection_timeout = 4000; // 4s default connection timeout
    public final int default_socket_timeout = 3000;     // 3s default socket i/o timeout
    public final int default_number_of_retries = 3;     // 3 connection retries at most

    //-------------------------------
    // onCreate()
    //-------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: every findPreference call below looks up keys from this resource, and
        // the casts assume each key has the matching preference type.
        addPreferencesFromResource(R.xml.settings);
        Preference server_pref;

        // hide server and output preferences
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        server_pref = findPreference("serversettings");
        // Removing an entry only hides it from this screen so the user cannot edit it; its stored
        // value in shared preferences is left as it is.
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("server2settings");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("outputs");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("outputs2");
        preferenceScreen.removePreference(server_pref);

        // read the lite version flag, then hide its preference
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("LiteVersion");
        // The flag is read while the entry is still on the screen; both the orientation choice and
        // the pro restrictions below depend on it.
        lite_version = cb.isChecked();
        server_pref = findPreference("LiteVersion");
        preferenceScreen.removePreference(server_pref);

        // other hidden preferences (nag screen, recovery mode, licensing)
        server_pref = findPreference("NagScreenTimer");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("RecoveryMode");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("ExceptionText");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("ShownOriginScreen");
        preferenceScreen.removePreference(server_pref);
        server_pref = findPreference("UnlicensedCount");
        preferenceScreen.removePreference(server_pref);

        // add on-change listener to checkboxes that depend on each other
        CheckBoxPreference chkbox = (CheckBoxPreference) findPreference("PrefsFavouritesFirst");
        // One listener object serves all five boxes and tells them apart by key.
        chkbox.setOnPreferenceChangeListener(prefChangeListener);
        CheckBoxPreference chkbox1 = (CheckBoxPreference) findPreference("PrefsMacrosFirst");
        chkbox1.setOnPreferenceChangeListener(prefChangeListener);

        CheckBoxPreference chkbox2 = (CheckBoxPreference) findPreference("prefsorientationportrait");
        chkbox2.setOnPreferenceChangeListener(prefChangeListener);
        CheckBoxPreference chkbox3 = (CheckBoxPreference) findPreference("prefsorientationlandscape");
        chkbox3.setOnPreferenceChangeListener(prefChangeListener);
        CheckBoxPreference chkbox4 = (CheckBoxPreference) findPreference("prefsorientationsensor");
        chkbox4.setOnPreferenceChangeListener(prefChangeListener);

        // configure screen orientation (1 = portrait, 2 = landscape, 3 = sensor)
        // -- orientation portrait?
        prefs_screen_orientation = 1;
        cb = (CheckBoxPreference) findPreference("prefsorientationlandscape");
        if (cb != null) {
            if (cb.isChecked()) {
                prefs_screen_orientation = 2;
            }
        }
        // -- orientation sensor?
        cb = (CheckBoxPreference) findPreference("prefsorientationsensor");
        if (cb != null) {
            if (cb.isChecked()) {
                prefs_screen_orientation = 3;
            }
        }

        // check if using default connection params
        cb = (CheckBoxPreference) findPreference("PrefsConnectionUseDefaultParams");
        // A missing checkbox (null lookup) falls into the else branch and also gets the defaults,
        // so the user's values survive only when the box exists and is unchecked.
        if (cb != null) {
            if (cb.isChecked()) {
                EditTextPreference et = (EditTextPreference) findPreference("PrefsConnectionConnectionTimeout");
                // Integer.toString gives "4000", "3000" and "3" for the three fields.
                et.setText(Integer.toString(default_connection_timeout));
                et = (EditTextPreference) findPreference("PrefsConnectionSocketTimeout");
                et.setText(Integer.toString(default_socket_timeout));
                et = (EditTextPreference) findPreference("PrefsConnectionMaxRetries");
                et.setText(Integer.toString(default_number_of_retries));
            }
        } else {
            EditTextPreference et = (EditTextPreference) findPreference("PrefsConnectionConnectionTimeout");
            et.setText(Integer.toString(default_connection_timeout));
            et = (EditTextPreference) findPreference("PrefsConnectionSocketTimeout");
            et.setText(Integer.toString(default_socket_timeout));
            et = (EditTextPreference) findPreference("PrefsConnectionMaxRetries");
            et.setText(Integer.toString(default_number_of_retries));
        }

        // configure screen orientation
        if (lite_version) {
            // lite version: portrait orientation forced
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // pro version: orientation depends on user preference
            if (prefs_screen_orientation==1) {
                // Only codes 1 to 3 are produced above, so exactly one of these three calls runs.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (prefs_screen_orientation==2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (prefs_screen_orientation==3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // pro features
        if (lite_version) {
            ((PreferenceCategory) findPreference("prefsfavouritessettings")).setTitle("Favourites (Pro feature)");
            ((PreferenceCategory) findPreference("prefsmacrosettings")).setTitle("Macros (Pro feature)");
            ((PreferenceCategory) findPreference("prefsintentssettings")).setTitle("Intents (Pro feature)");
            ((PreferenceCategory) findPreference("prefspasswordsettings")).setTitle("Preferences password (Pro feature)");
            ((PreferenceCategory) findPreference("prefsscreenorientation")).setTitle("Screen orientation (Pro feature)");
            ((PreferenceCategory) findPreference("prefsconnectionparameters")).setTitle("Connection parameters (Pro feature)");
            // Each pro checkbox is both set and disabled so the user cannot change it back.
            // Portrait and default parameters are forced on, and every other listed box is forced
            // off.
            CheckBoxPreference chkbox5 = (CheckBoxPreference) findPreference("WearExitWhenDone");
            chkbox5.setChecked(false); chkbox5.setEnabled(false);
            CheckBoxPreference chkbox6 = (CheckBoxPreference) findPreference("PrefsFavouritesEnabled");
            chkbox6.setChecked(false); chkbox6.setEnabled(false);
            CheckBoxPreference chkbox7 = (CheckBoxPreference) findPreference("PrefsFavouritesFirst");
            chkbox7.setChecked(false); chkbox7.setEnabled(false);
            CheckBoxPreference chkbox8 = (CheckBoxPreference) findPreference("MacrosEnabled");
            chkbox8.setChecked(false); chkbox8.setEnabled(false);
            CheckBoxPreference chkbox9 = (CheckBoxPreference) findPreference("Macrosoverridesecurity");
            chkbox9.setChecked(false); chkbox9.setEnabled(false);
            CheckBoxPreference chkbox10 = (CheckBoxPreference) findPreference("PrefsMacrosFirst");
            chkbox10.setChecked(false); chkbox10.setEnabled(false);
            CheckBoxPreference chkbox11 = (CheckBoxPreference) findPreference("IntentsEnabled");
            chkbox11.setChecked(false); chkbox11.setEnabled(false);
            CheckBoxPreference chkbox12 = (CheckBoxPreference) findPreference("Intentsoverridesecurity");
            chkbox12.setChecked(false); chkbox12.setEnabled(false);
            CheckBoxPreference chkbox13 = (CheckBoxPreference) findPreference("PrefsPasswordRequired");
            chkbox13.setChecked(false); chkbox13.setEnabled(false);
            CheckBoxPreference chkbox14 = (CheckBoxPreference) findPreference("prefsorientationportrait");
            chkbox14.setChecked(true); chkbox14.setEnabled(false);
            CheckBoxPreference chkbox15 = (CheckBoxPreference) findPreference("prefsorientationlandscape");
            chkbox15.setChecked(false); chkbox15.setEnabled(false);
            CheckBoxPreference chkbox16 = (CheckBoxPreference) findPreference("prefsorientationsensor");
            chkbox16.setChecked(false); chkbox16.setEnabled(false);
            CheckBoxPreference chkbox17 = (CheckBoxPreference) findPreference("PrefsConnectionUseDefaultParams");
            chkbox17.setChecked(true); chkbox17.setEnabled(false);
            // The connection fields get the default numbers again and are locked, matching the
            // default-parameters box forced on above.
            EditTextPreference et = (EditTextPreference) findPreference("PrefsConnectionConnectionTimeout");
            et.setText(Integer.toString(default_connection_timeout)); et.setEnabled(false);
            et = (EditTextPreference) findPreference("PrefsConnectionSocketTimeout");
            et.setText(Integer.toString(default_socket_timeout)); et.setEnabled(false);
            et = (EditTextPreference) findPreference("PrefsConnectionMaxRetries");
            et.setText(Integer.toString(default_number_of_retries)); et.setEnabled(false);
        }
    }

    //-------------------------------
    // prefChangeListener listener
    //-------------------------------
    private Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        // Runs before a user change is saved, with newValue holding the proposed checked state;
        // comparing its text with "true" or "false" picks the case. setChecked on the other boxes
        // does not pass through this listener, so no cascade follows, and the final return true
        // always accepts the user's change.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals("PrefsMacrosFirst")) {
                // Turning one of the two "first" options on turns the other off; turning one off
                // changes nothing, so both may end up off.
                if (newValue.toString().equals("true")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("PrefsFavouritesFirst");
                    cb.setChecked(false);
                }
            }
            if (preference.getKey().equals("PrefsFavouritesFirst")) {
                if (newValue.toString().equals("true")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("PrefsMacrosFirst");
                    cb.setChecked(false);
                }
            }

            // Turning any orientation box on clears the other two, so after a user action at most
            // one is checked.
            if (preference.getKey().equals("prefsorientationportrait")) {
                if (newValue.toString().equals("true")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationlandscape");
                    cb.setChecked(false);
                    cb = (CheckBoxPreference)findPreference("prefsorientationsensor");
                    cb.setChecked(false);
                }
            }
            if (preference.getKey().equals("prefsorientationlandscape")) {
                if (newValue.toString().equals("true")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationportrait");
                    cb.setChecked(false);
                    cb = (CheckBoxPreference)findPreference("prefsorientationsensor");
                    cb.setChecked(false);
                }
            }
            if (preference.getKey().equals("prefsorientationsensor")) {
                if (newValue.toString().equals("true")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationlandscape");
                    cb.setChecked(false);
                    cb = (CheckBoxPreference)findPreference("prefsorientationportrait");
                    cb.setChecked(false);
                }
            }
            // Turning a box off checks a fallback so an orientation stays selected: unchecking
            // portrait selects sensor, and unchecking landscape or sensor selects portrait. For
            // example, unchecking landscape leaves only portrait on, so the next onCreate computes
            // code 1.
            if (preference.getKey().equals("prefsorientationportrait")) {
                if (newValue.toString().equals("false")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationsensor");
                    cb.setChecked(true);
                }
            }
            if (preference.getKey().equals("prefsorientationlandscape")) {
                if (newValue.toString().equals("false")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationportrait");
                    cb.setChecked(true);
                }
            }
            if (preference.getKey().equals("prefsorientationsensor")) {
                if (newValue.toString().equals("false")) {
                    CheckBoxPreference cb = (CheckBoxPreference)findPreference("prefsorientationportrait");
                    cb.setChecked(true);
                }
            }

            return true;
        }
    };
}
