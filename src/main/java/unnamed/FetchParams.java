/*
 * Carries the inputs for one ApiClient.send call: the required base URL and callback, plus an
 * optional namespace, location and radius that are omitted when null (or zero for radius).
 */
package unnamed;

import android.location.Location;

public final class FetchParams {
    String baseUrl;
    public String namespace;
    public Location location;
    public double radius;
    ResponseCallback listener;
    
    public FetchParams(String baseUrl, ResponseCallback listener) {
        this.baseUrl = baseUrl;
        this.listener = listener;
    }
}
