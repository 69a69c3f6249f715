package com.elvarel.android.PowerIPlibrary;

import android.app.Activity;

/**
 * The activity PowerIPService starts for action com.elvarel.android.PowerIP.action.CONTROL, with the
 * command in the extra "todo". Running the command is the phone's command engine, which is not part
 * of these files.
 */
public class PowerIPIntent extends Activity {
}
