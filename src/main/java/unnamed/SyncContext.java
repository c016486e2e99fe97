package unnamed;

import android.content.Context;

import com.elderex.sdk.ElderexAreaManager;

public final class SyncContext {
    public ElderexAreaManager areaManager;
    public ResponseCallback listener;
    public ApiClient client;
    
    /**
     * Each construction creates an ApiClient, which replaces the static request queue that
     * ApiClient.send uses.
     */
    public SyncContext(Context context, ElderexAreaManager areaManager, ResponseCallback listener) {
        this.areaManager = areaManager;
        this.listener = listener;
        this.client = new ApiClient(context);
    }
}
