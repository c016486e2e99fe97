/*
 * Sends queued log items to a log URL. When the network is available, upload registers the user if
 * needed and starts an UploadTask; that task restores backed-up items into CollectLogData and
 * posts each one as JSON through a shared Volley queue. When offline, upload starts a BackupTask
 * that saves one queued item to the database under that URL. connectivity must be set before
 * upload, which dereferences it, while logUrl and namespace are read at call time. Restoring,
 * backing up and creating the request queue all lock on the singleton.
 */
package com.elderex.sdk.log;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.ElderexSDK;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkMonitor;
import unnamed.UserRegistrar;

public class LogPostRequest {
	private static LogPostRequest instance = null;
	
	private String logUrl;
	
	private String namespace;
	
	private NetworkMonitor connectivity;
	
	/**
	 * Created by the first UploadTask under the instance lock and reused by every later one.
	 */
	private RequestQueue requestQueue;
	
	
	private LogPostRequest(){
	}
	
	public static LogPostRequest getInstance() {
        if (instance == null) {
            synchronized (LogPostRequest.class) {
                if (instance == null) {
                    instance = new LogPostRequest();
                }
            }
        }
        return instance;
    }
	
	public final void setNamespace(final String namespace) {
		this.namespace = namespace;
	}
	
	public final void setLogUrl(final String url) {
		logUrl = url;
	}
	
	public final void setConnectivity(final NetworkMonitor connectivity) {
		this.connectivity = connectivity;
	}

	public final void upload(final Context context) {
		// The URL is captured here, so a later setLogUrl affects only tasks started after it.
		final String url = logUrl;
		if(connectivity.isNetworkAvailable()) {
			Log.v("LogPostRequest", "upload logs in online");
			// Registration runs on the calling thread before any task starts; if getUdid throws,
			// the empty string is sent as udid.
			if(!UserRegistrar.getInstance().isRegistered(context)) {
				String registerUrl = ElderexSDK.getSharedInstance(context).getFindOrCreateUserUrl();
				String udid = "";
				try {
					udid = ElderexSDK.getUdid(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

				UserRegistrar.getInstance().register(context, registerUrl, udid, namespace);
			}
			final UploadTask uploadTask = new UploadTask(context, url);
		    // THREAD_POOL_EXECUTOR lets several tasks run at once, which is why the database work
		    // and queue creation take the instance lock.
		    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Each offline call stores at most one item, so with five items queued and the
			// two-minute schedule, it takes five calls, about ten minutes, to back them all up.
			final BackupTask backupTask = new BackupTask(context, url);
			backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
    }
	
	/**
	 * Synchronized so concurrent upload tasks do not each reload and clear the same backups, and a
	 * backup is not written between the read and the clear. clear removes only the rows of url,
	 * those read here.
	 */
	private synchronized void restoreBackup(final Context context, final String url) {
		LogBackupPersistor logBackupPersistor = new LogBackupPersistor(context);
		List<LogItem> logs = logBackupPersistor.getItems(url);
		CollectLogData collectlogData = CollectLogData.getInstance();
		for (LogItem log : logs) {
			collectlogData.add(log);
		}
		logBackupPersistor.clear(url);
		// Gives back the helper reference that the LogBackupPersistor constructor took.
		OpenHelperManager.releaseHelper();
	}
	
	final class BackupTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String url;
		
		public BackupTask(final Context context, final String url) {
			this.context = context;
			this.url = url;
		}
		
		@Override
	    protected Void doInBackground(Void... params) {
	        // Null when the queue is empty; then nothing is stored.
	        final LogItem logItem = CollectLogData.getInstance().next();
	        if (logItem != null) synchronized (LogPostRequest.this) {
	            LogBackupPersistor logBackupPersistor = new LogBackupPersistor(context);
	            // The row is keyed by the URL captured at upload time, so only an upload to that
	            // same URL restores it.
	            logBackupPersistor.addItem(logItem, url);
	            OpenHelperManager.releaseHelper();
	        }
	        return null;
		}
	}
	
	public final class UploadTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String url;
		
		public UploadTask(final Context context, final String url) {
			this.context = context;
			this.url = url;
		}
	    
		@Override
	    protected Void doInBackground(Void... params) {
	        // Volley sends asynchronously, so this loop queues every item without waiting for
	        // responses. One queue serves every upload, so its threads are started once.
	        synchronized (LogPostRequest.this) {
	            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
	        }
	        RequestQueue queue = requestQueue;
	        while(true) {
	        	// Runs on every pass, so backups written while this loop runs are picked up too;
	        	// the loop ends only when the queue is still empty after a restore.
	        	restoreBackup(context, url);
	        	final LogItem logItem = CollectLogData.getInstance().next();
		        if (logItem == null)
		            break;
		        
		        JSONObject json = null;
		        final String jsonText = logItem.toJson();
                
				try {
					// toJson output is a JSON object, so it is parsed into the org.json form that
					// JsonObjectRequest takes as its body.
					json = new JSONObject(jsonText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
			    // Both listeners only log; the item has already been removed from the queue, so a
			    // failed post is neither retried nor backed up.
			    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("LogPostRequest", "response OK");
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
        			    Log.d("LogPostRequest", "reponse Error");
                        error.printStackTrace();
                    }
                };

                // A reply that is not a JSON object fails parsing inside Volley and reaches
                // errorListener.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, listener, errorListener);
                queue.add(request);
	        }
	        
			return null;
		}
	}
	
	/**
	 * Each call creates a new Timer with its own thread, runs upload immediately and then every
	 * 120000 ms; calling this twice runs two independent schedules.
	 */
	public final void schedulePeriodicUpload(final Context context) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                upload(context);
            }
        }, 0, 2 * 60 * 1000); //every 2 minutes
    }
}
