package unnamed;

import com.elderex.sdk.ElderexAreaManager;

public final class ServerSync {
    
    public ElderexAreaManager areaManager;
    public SyncContext syncContext;
    public String areaName;
    
	/**
	 * Sends one GET with a fixed radius of 10.0 and blocks until it completes. onSyncRequested
	 * runs only if send returns normally, and any exception is logged, not rethrown.
	 */
	public final void synchronize() {
        try {
            final SyncContext cli = this.syncContext;
            AppLog.verbose("elderex.ServerSynchronize", "(sync)");
            final FetchParams params = new FetchParams(cli.areaManager.serverUrl(), cli.listener);
            params.namespace = cli.areaManager.getNamespace();
            params.location = cli.areaManager.currentPosition();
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
