// Stand-in for Google Play services' PendingResult: the stand-in message layer finishes each call at once,
// so await() hands back the result it already holds.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once, whereas the real await() blocks until the result is ready.
     */
    public R await() {
        return result;
    }
}
