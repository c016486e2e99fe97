/*
 * Process-wide singleton that records whether this app user is registered. Registration runs as an
 * AsyncTask that only queues a form POST on a Volley queue the registrar creates lazily. On
 * success, the "isRegistered" flag in the "userRegistration" preferences is set and cached in
 * memory. isRegistered checks the memory flag first and falls back to the preferences, caching a
 * true result.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UserRegistrar {
    
    /**
     * An inner, non-static class, so it reads and writes the registrar's queue and registered
     * fields directly.
     */
    final class RegisterTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String url;
        String udid;
        String namespace;

        public RegisterTask(Context context, String url, String udid, String namespace) {
            this.context = context;
            this.url = url;
            this.udid = udid;
            this.namespace = namespace;
        }

        /**
         * Only queues the request, on the registrar's one queue. The POST runs on Volley's
         * threads, and markRegistered runs from the success listener.
         */
        protected Void doInBackground(Void... params) {
            // Created from the first task's context and reused by every later registration.
            if (queue == null) queue = Volley.newRequestQueue(this.context);
            final Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Any successful response marks the user registered; the response body is not
                    // examined.
                    markRegistered();
                }
            };
            final RegisterErrorListener errorListener = new RegisterErrorListener();
            queue.add(new RegisterRequest(this, this.url, listener, errorListener));
            return null;
        }

        protected final void markRegistered() {
            final SharedPreferences settings = this.context.getSharedPreferences("userRegistration", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefs = settings.edit();
            prefs.putBoolean("isRegistered", true);
            // commit writes synchronously, so the flag is stored before the in-memory field is
            // set.
            prefs.commit();
            registered = true;
        }
        
        /**
         * Produces "key=value&" per entry, e.g. {"a": "x y"} → "a=x+y&". A trailing "&" remains,
         * and entry order follows the map's iteration.
         */
        static byte[] encodeForm(Map<String, String> params, String paramsEncoding) {
            final StringBuilder encodedParams = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                    AppLog.info("UserRegistrationMgr", "encoding: " + encodedParams.toString());
                }
                return encodedParams.toString().getBytes(paramsEncoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An unsupported encoding name is rethrown unchecked, so getBody never returns
                // partial data.
                throw new RuntimeException("Encoding not supported: " + paramsEncoding, e);
            }
        }
    }
    
    private static UserRegistrar instance;
    boolean registered = false;
    private RequestQueue queue;
    
    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized UserRegistrar getInstance() {
        if (null == UserRegistrar.instance) {
            UserRegistrar.instance = new UserRegistrar();
        }
        return UserRegistrar.instance;
    }

    public boolean isRegistered(Context context) {
        if (this.registered) return true;
        // A false stored value is not cached, so later calls read the preferences again.
        final boolean isRegPrefs = context.getSharedPreferences("userRegistration", Context.MODE_PRIVATE).getBoolean("isRegistered", false);
        if (isRegPrefs) this.registered = true;
        return isRegPrefs;
    }

    /**
     * Each call starts a new task; there is no check whether registration already succeeded.
     */
    public void register(Context context, String url, String udid, String namespace) {
        new RegisterTask(context, url, udid, namespace).execute();
    }

    private UserRegistrar() {}
}
