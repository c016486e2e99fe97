/*
 * Volley error callback for registration requests that logs the error and, when the server sent a
 * body, logs it parsed as JSON.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class RegisterErrorListener implements Response.ErrorListener {
    public void onErrorResponse(VolleyError error) {
        AppLog.verbose("UserRegistrationMgr", "response is NOT OK " + error.getMessage());
        // errors such as timeouts or missing connectivity carry no response body
        if (error.networkResponse == null || error.networkResponse.data == null) return;
        try {
            // The body is decoded as UTF-8 and must be a JSON object. Either failure only prints a
            // stack trace.
            final String responseBody = new String(error.networkResponse.data, "utf-8");
            final JSONObject json = new JSONObject(responseBody);
            AppLog.verbose("UserRegistrationMgr", "Error: " + json.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
