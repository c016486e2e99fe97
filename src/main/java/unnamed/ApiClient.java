/*
 * Builds a GET URL from FetchParams and sends it as a JSON request on one shared Volley queue,
 * blocking the caller until a listener answers. The first ApiClient constructed creates the queue;
 * send is static and depends on that. A Latch is handed to both SuccessListener and
 * FailureListener, and whichever runs signals it to release send. Volley's default delivery runs
 * listeners on the main thread, so send is meant for a background caller such as the fetch loop.
 */
package unnamed;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class ApiClient {

    /**
     * This field is static and shared: the first constructed ApiClient makes the queue that send
     * uses, so its threads are started once. send throws until one exists.
     */
    private static RequestQueue queue;
    
    /**
     * The class lock makes construction idempotent. Only the first context creates the queue, and
     * later contexts are ignored.
     */
    public ApiClient(Context context) {
        synchronized (ApiClient.class) {
            if (ApiClient.queue == null) ApiClient.queue = Volley.newRequestQueue(context);
        }
    }
    
    /**
     * Parameters are appended with "&", so baseUrl must already contain a query part. For example,
     * base "b?k=v" with namespace "ns", lat 48.5, lgn 2.25 and radius 10.0 becomes
     * "b?k=v&api_version=2&namespace=ns&lat=48.5&lgn=2.25&radius=10.0".
     */
    public static void send(FetchParams params) {
        final UrlBuilder urlBuilder = new UrlBuilder(params.baseUrl);
        urlBuilder.url = urlBuilder.url + "&" + URLEncoder.encode("api_version") + "=" + URLEncoder.encode("2");
        if (null != params.namespace)
            urlBuilder.url = urlBuilder.url + "&" + URLEncoder.encode("namespace") + "=" + URLEncoder.encode(params.namespace);
        // Latitude, longitude and radius are sent only with a location, and the radius only when
        // it is non-zero.
        if (null != params.location) {
            urlBuilder.appendParam("lat", params.location.getLatitude())
                      .appendParam("lgn", params.location.getLongitude());
            if (0 != params.radius)
                urlBuilder.appendParam("radius", params.radius);
        }
        AppLog.debug("elderex.ApiRequest", "(toUrl (base-url %s) (namespace %s) (location %s) (radius %s) -> (url %s))", params.baseUrl, params.namespace, params.location, params.radius, urlBuilder.toString());
        final String requestUrl = urlBuilder.toString();
        
        AppLog.verbose("elderex.VolleyConnection", "(performJsonRequest (url %s))", requestUrl);
        AppLog.debug("elderex.VolleyConnection", "requestUrl -> %s", requestUrl);
        AppLog.debug("elderex.VolleyConnection", "listener   -> %s",  params.listener);
        // The latch is shared by both listeners, so a success or a failure after retries ends the
        // wait.
        final Latch latch = new Latch();
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, 
                                                                requestUrl, 
                                                                (JSONObject) null, 
                                                                new SuccessListener(params.listener, latch), 
                                                                new FailureListener(params.listener, requestUrl, latch));
        // Volley's DefaultRetryPolicy here means a 5000 ms first timeout and one retry. Volley
        // grows the timeout by timeout × multiplier, so the retry waits up to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        // With no queue the request is never queued, and send fails before waiting.
        if (null != ApiClient.queue) {
            ApiClient.queue.add(request);
            latch.await();
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
    
    /**
     * Accumulates the URL in a mutable string. send also edits url directly for its string
     * parameters.
     */
    public static final class UrlBuilder {
        String url;

        public UrlBuilder(String seed) {
            this.url = seed;
        }

        /**
         * Formats the value with Double.toString, e.g. 10.0 → "10.0", URL-encodes name and value,
         * and returns this for chaining.
         */
        public final UrlBuilder appendParam(String name, double value) {
            this.url = this.url + "&" + URLEncoder.encode(name) + "=" + URLEncoder.encode(Double.toString(value));
            return this;
        }

        @Override
        public final String toString() {
            return this.url;
        }
    }
}
