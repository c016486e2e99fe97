/*
 * Volley success callback that hands the JSON response to the optional callback, then signals the
 * latch so ApiClient.send returns.
 */
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

final class SuccessListener implements Response.Listener<JSONObject> {
    private final ResponseCallback listener;
    private final Latch latch;
    
    SuccessListener(ResponseCallback listener, Latch latch) {
        this.listener = listener;
        this.latch = latch;
    }
    
    public final void onResponse(JSONObject response) {
        if (null != this.listener) {
            // Any exception from the callback is discarded so the latch is still signalled.
            try { this.listener.onResponse(response); } catch (Exception e) {}
        }
        this.latch.signal();
    }
}
