package com.elvarel.android.PowerIPlibrary;

/**
 * Callback the service calls on its client; it takes no arguments and returns no result.
 */
public interface ServiceCallbacks {
    void request_from_service();     // request from service
}
