/*
 * Registration POST whose form body carries the task's namespace as the application uid and its
 * device id, encoded as UTF-8.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

final class RegisterRequest extends StringRequest {
    private UserRegistrar.RegisterTask task;
    
    RegisterRequest(UserRegistrar.RegisterTask task, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.task = task;
    }

    /**
     * Volley calls this to obtain the body. The form is rebuilt on each call from the task's
     * current fields.
     */
    public byte[] getBody() throws AuthFailureError {
        final Map<String, String> params = new HashMap<String, String>();
        // Only affects logging. Both fields are put into the form whichever branch runs.
        if (this.task.namespace != null && this.task.namespace.length() > 1) {
            AppLog.error("UserRegistrationMgr", "NAMESPACE IS NOT NULL!");
            AppLog.error("UserRegistrationMgr", this.task.namespace);
        } else {
            AppLog.error("UserRegistrationMgr", "NAMESPACE IS NULL!");
        }
        params.put("u_app_user[u_application_uid]", this.task.namespace);
        params.put("u_app_user[udid]", this.task.udid);
        return UserRegistrar.RegisterTask.encodeForm(params, "UTF-8");
    }
}
