package unnamed;

import android.content.Context;

import com.elderex.sdk.ElderexAreaManager;

public final class SyncContext {
    public ElderexAreaManager areaManager;
    public ResponseCallback listener;
    public ApiClient client;
    
    /**
     * Each construction creates an ApiClient, so the shared request queue that ApiClient.send uses
     * exists.
     */
    public SyncContext(Context context, ElderexAreaManager areaManager, ResponseCallback listener) {
        this.areaManager = areaManager;
        this.listener = listener;
        this.client = new ApiClient(context);
    }
}
