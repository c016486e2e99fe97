package unnamed;

import com.elderex.sdk.ElderexAreaManager;

public final class ServerSync {
    
    public ElderexAreaManager areaManager;
    public SyncContext syncContext;
    public String areaName;
    
	/**
	 * Sends one GET with a fixed radius of 10.0 and blocks until it completes. The area manager's
	 * refresh runs only if send returns normally, and any exception is logged, not rethrown.
	 */
	public final void synchronize() {
        try {
            AppLog.verbose("elderex.ServerSynchronize", "(sync)");
            final FetchParams params = new FetchParams(syncContext.areaManager.serverUrl(), syncContext.listener);
            params.namespace = syncContext.areaManager.getNamespace();
            params.location = syncContext.areaManager.currentPosition();
            params.radius = 10.0;
            ApiClient.send(params);
            this.areaManager.refresh();
        } catch (Exception e) {
            AppLog.error("elderex.Fetcher", "(onError while fetching areas, caught (exception %s))", e);
            e.printStackTrace();
        }
    }
	
	public ServerSync(ElderexAreaManager areaManager, SyncContext syncContext, String areaName) {
	    this.areaManager = areaManager;
	    this.syncContext = syncContext;
	    this.areaName = areaName;
	}
}
