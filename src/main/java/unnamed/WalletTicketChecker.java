/*
 * Requests a wallet ticket through ApiClient and, as the response callback, passes the returned
 * ticket ID to the wallet app by broadcast. There is one process-wide instance. Its static context
 * comes from the first getInstance call only, and later contexts are ignored. requestTicket puts
 * this instance in FetchParams, so the same object receives onResponse or onError.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletTicketChecker implements ResponseCallback {
	private static WalletTicketChecker instance = null;
	private static Context context;
	private String ticketId;

	public static synchronized WalletTicketChecker getInstance(Context context) {
		if (instance == null) {
			instance = new WalletTicketChecker();
			WalletTicketChecker.context = context;
		}
		return instance;
	}

	private WalletTicketChecker() {
	}

	@Override
	public final void onResponse(JSONObject json) throws Exception {
		try {
			// getString throws JSONException when the key is absent, and the catch below logs and
			// rethrows it.
			this.ticketId = json.getString("ticketId");
			if (this.ticketId == null) {
				return;
			}
			Intent wallet = new Intent();
			wallet.setAction("com.sec.android.wallet.action.CHECK_TICKET");
			wallet.putExtra("TICKET_ID", this.ticketId);
			// The current time in milliseconds, as decimal text, serves as the bounce ID.
			wallet.putExtra("BOUNCE_ID", "" + System.currentTimeMillis());
			wallet.putExtra("RESULT_ACTION", "com.elderex.wallet.action.CHECK_TICKET_RESULT");
			context.sendBroadcast(wallet);
		} catch (JSONException e) {
			AppLog.error("elderex.walletUtils", "Got error while parsing Wallet JSON (exception %s)", e);
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public final void onError(Exception exception, String description) {
		// A null description leaves out the " at ..." suffix.
		AppLog.error("elderex.walletUtils", "Caught exception %s when requesting wallet%s", exception,
				(description == null) ? "" : String.format(" at %s", description));
	}

	public static boolean isWalletInstalled(Context context) {
		return isPackageInstalled(context, "com.sec.android.wallet");
	}

	public final void requestTicket(Context context, String ticketId) {
		new ApiClient(context);
		ApiClient.send(new FetchParams(ticketId, this));
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager packagemanager = context.getPackageManager();
		try {
			packagemanager.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
