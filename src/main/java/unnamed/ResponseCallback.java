package unnamed;

import org.json.JSONObject;

/**
 * Callback of ApiClient.send: onResponse gets the reply, onError the failure and the URL asked.
 */
public interface ResponseCallback {
    void onResponse(JSONObject response) throws Exception;

    void onError(Exception exception, String description);
}
