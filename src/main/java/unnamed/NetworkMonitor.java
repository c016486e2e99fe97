/*
 * Watches connectivity changes for FetchManager listeners and wakes them when a network connects.
 * The receiver is registered when the first listener is added and unregistered when the last one
 * leaves. Each broadcast that reports a connected network calls signal on a snapshot of the
 * listeners. A FetchManager keeps flags that signal, stop and forceFetchNow set for the thread in
 * its thread field. shouldFetch combines those flags with the monitor's network checks and lets
 * the fetcher's area manager have the final say.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elderex.sdk.ElderexSDK;

import java.util.ArrayList;

public final class NetworkMonitor {
	private Context context;
	protected ArrayList<FetchManager> listeners;
	private ConnectivityReceiver receiver;

	public static final class FetchManager {
		public ElderexSDK sdk;
		public NetworkMonitor monitor;
		public ServerSync fetcher;
		public Thread thread;
		public boolean stopRequested;
		public boolean signalled;
		public boolean waiting;
		public boolean forceFetch;
		public boolean periodOver;

		public FetchManager(Context context, NetworkMonitor monitor, ServerSync fetcher) {
			this.forceFetch = false;
			this.periodOver = false;
			this.sdk = ElderexSDK.getSharedInstance(context);
			this.monitor = monitor;
			this.fetcher = fetcher;
		}

		public final void signal() {
			// Read once, so a stop() that clears the field meanwhile leaves this call its thread.
			final Thread thread = this.thread;
			if (thread == null)
				return;
			AppLog.debug("elderex.FetchManager", String.format("(signalThread (stop %s) (signal %s) (force-fetch %s) (is-waiting %s) (period-is-over %s))",
					this.stopRequested, this.signalled, this.forceFetch, this.waiting, this.periodOver));
			synchronized (thread) {
				// signalled is set on every call, but the thread is interrupted only while waiting
				// is true.
				this.signalled = true;
				if (this.waiting)
					thread.interrupt();
			}
		}

		public final void stop() {
			// Removed first, so snapshots taken by later broadcasts no longer include this
			// manager.
			this.monitor.removeListener(this);

			synchronized (this) {
				if (this.thread == null)
					return;
				// Set before signal so the woken thread sees the request. The join below then
				// blocks until that thread ends.
				this.stopRequested = true;
				this.signal();
				boolean joined = false;
				// Keep waiting for the worker thread to finish, even if interrupted
				while (!joined) {
					try {
						this.thread.join();
						joined = true;
					} catch (InterruptedException e) {
					}
				}
				this.thread = null;
			}
		}

		public final void forceFetchNow() {
			this.forceFetch = true;
			this.signal();
		}

		public final boolean shouldFetch() {
			// Fetches when forced and a Wi-Fi or mobile network is connected, or when the period
			// is over and the active network is metered. For example, forceFetch false and
			// periodOver true on unmetered Wi-Fi gives false.
			boolean fetch = (this.forceFetch && this.monitor.isNetworkAvailable()) || (this.periodOver && this.monitor.isMeteredNetwork());
			AppLog.info("elderex.FetchManager", String.format("(shouldFetchAreas %s <- (or (and (force %s) (network-available %s)) (and (period-is-over %s) (is-active-network-metered %s))))",
					fetch, this.forceFetch, this.monitor.isNetworkAvailable(), this.periodOver, this.monitor.isMeteredNetwork()));
			if (this.fetcher != null) {
				try {
					// The area manager can overrule the decision. If it throws, the error is
					// logged and the unadjusted value is returned.
					boolean advised = this.fetcher.areaManager.adjustMonitoring(fetch);
					if (fetch != advised) {
						AppLog.info("elderex.FetchManager", String.format("(advisedShouldFetchAreas %s (fetcher flipped it))", advised));
						fetch = advised;
					}
				} catch (Exception e) {
					AppLog.error("elderex.FetchManager", String.format("caught exception %s", e));
				}
			}
			return fetch;
		}
	};

	public final class ConnectivityReceiver extends BroadcastReceiver {
		private NetworkMonitor monitor;

		protected ConnectivityReceiver() {

			super();
			this.monitor = NetworkMonitor.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				return;
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			ArrayList<FetchManager> ls;
			// Copying under the lock lets signal run without holding it, so listeners can be added
			// or removed meanwhile.
			synchronized (this.monitor.listeners) {
				ls = new ArrayList<FetchManager>(this.monitor.listeners);
			}
			if (networkInfo.isConnected()) {
				for (FetchManager l : ls) {
					l.signal();
				}
			}
		}
	};

	public NetworkMonitor(Context context) {
		this.context = context;
	}

	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True when any connected network has the type name WIFI or MOBILE, in any letter case;
		// other types are ignored.
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			if ((info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) || (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()))
				return true;
		}

		return false;
	}

	public final boolean isMeteredNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connectivity.isActiveNetworkMetered();
	}

	public final void addListener(FetchManager l) {
		if (l == null)
			return;

		if (this.listeners == null)
			this.listeners = new ArrayList<FetchManager>();

		synchronized (this.listeners) {
			// Registers only when the list goes from zero listeners to one, and reuses the same
			// receiver instance after an earlier unregister.
			if (this.listeners.size() == 0) {
				if (this.receiver == null)
					this.receiver = new ConnectivityReceiver();
				this.context.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}

			// Duplicates are not rejected, so a manager added twice needs two removals.
			this.listeners.add(l);
		}
	}

	public final void removeListener(FetchManager l) {
		if (l == null || this.listeners == null)
			return;

		synchronized (this.listeners) {
			int size = this.listeners.size();
			this.listeners.remove(l);

			// Unregisters only when this call took the list from one entry to none. Removing an
			// absent listener from a one-entry list leaves the receiver registered.
			if (size == 1 && this.listeners.size() == 0 && this.receiver != null)
				this.context.unregisterReceiver(this.receiver);
		}

	}
}
