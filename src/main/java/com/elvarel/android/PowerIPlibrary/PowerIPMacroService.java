/*
 * A bound service whose binder hands clients the service instance itself, so they can register a
 * ServiceCallbacks object through setCallbacks.
 */
package com.elvarel.android.PowerIPlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PowerIPMacroService extends Service {

    // Binder given to clients
    private final IBinder binder = new PowerIPMacroServiceBinder();
    // Registered callbacks
    private ServiceCallbacks serviceCallbacks;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Replaces any earlier registration; passing null clears it.
     */
    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }


    public class PowerIPMacroServiceBinder extends Binder {
        /**
         * Package-private, so only clients in this package can reach the instance through the
         * binder.
         */
        PowerIPMacroService getService() {  // return this instance of PowerIPMacroService so clients can call public methods
            return PowerIPMacroService.this;
        }
    }
    
}
