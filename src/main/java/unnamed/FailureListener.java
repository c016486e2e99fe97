/*
 * Volley error callback that passes the error and the request URL to the optional callback, then
 * signals the latch so ApiClient.send stops waiting.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class FailureListener implements Response.ErrorListener {
    private final ResponseCallback listener;
    private final String url;
    private final Latch latch;
    
    FailureListener(ResponseCallback listener, String url, Latch latch) {
        this.listener = listener;
        this.url = url;
        this.latch = latch;
    }
    
    public final void onErrorResponse(VolleyError error) {
        if (null != this.listener) this.listener.onError(error, url);
        // Signalled even when no callback is set, so the blocked sender is always released on
        // failure.
        this.latch.signal();
    }
}
