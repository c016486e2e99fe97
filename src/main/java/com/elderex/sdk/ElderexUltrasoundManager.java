package com.elderex.sdk;

import android.content.Context;
import android.location.Location;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;

import unnamed.ResponseCallback;
import unnamed.ServerSync;
import unnamed.SyncContext;

public class ElderexUltrasoundManager extends ElderexAreaManager {

    public static final String ACTION_START = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_ULTRASOUND";
    public static final String ACTION_STOP = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_ULTRASOUND";

    public ElderexUltrasoundManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }

    @Override
    public Error start(Context context) {
        // Already monitoring: returns null without starting again.
        if (isMonitoring()) {
            return null;
        }

        // On failure the error is returned and monitoring stays false.
        Error error = super.start(context);
        if (error != null) {
            return error;
        }

        // Only reached when super.start succeeded, so monitoring becomes true.
        monitoring = error == null;
        return error;
    }

    @Override
    public void stop(Context context) {
        // Stopping twice is harmless; the base stop runs only while monitoring.
        if (isMonitoring()) {
            super.stop(context);
            monitoring = false;
        }
    }

    /**
     * Current location of the device estimated based on data received from Ultrasound signals.
     */
    @Override
    public Location currentPosition() {
        return null;
    };

    /**
     * List of all active Ultrasound campaigns with areas in which they were send via ultrasound waves.
     */
    @Override
    public List<ElderexArea> areas() {
        return null;
    }

    @Override
    public boolean areaIsMonitored(ElderexArea area) {
        return false;
    };

    @Override
    public boolean areaIsActive(ElderexArea area) {
        // Areas of any other type are never active here, whatever the base class holds.
        if (!(area instanceof ElderexUltrasoundArea)) return false;
        return super.areaIsActive(area);
    };

    /**
     * Time remaining to end current listening session
     */
    public long remainingTime() {
        return 0;
    };

    public boolean isListening() {
        return false;
    };


    public long samplingRate() {
        return 0;
    }

    /**
     * Lenght of socarrier code used for signal transmission in bits */

    public long codeLength() {
        return 0;
    }


    /**
     Frequency of the primary carrier wave used for ultrasound signal transmission.
     */
    public long carrierFrequency() {
        return 0;
    };

    public long fastScanMode() {
        return 0;
    };


    public long allowNotReliable() {
        return 0;
    }

    public double carrierThreshold() {
        return 0;
    };

    /**
     * Length of listening period.
     */
    public long listeningDuration() {
        return 0;
    }

    public long period() {
        return period;
    }


    //Time that SDK stops to scan ultrasound signal and it waits before next scan.
    private long period;
    public void setPeriod(long period) {
        this.period = period;
    }


    public double minimumReliability() {
        return 0;
    }

    public Error error() {
        return null;
    }

    /**
     * This optional method allow to tell ElderexSDK to expect particular assets to be recognized.
     */
    public void expectAreaAtURL(URL url) {

    };

    /**
     * Discards both success and error results; fetchConfig passes it to the server sync.
     */
    public static final class NoOpListener implements ResponseCallback {

        @Override
        public final void onResponse(JSONObject result) throws Exception {
            // do nothing
        }

        @Override
        public final void onError(Exception ex, String message) {
            // do nothing
        }
    }

    private ServerSync serverSync;
    @Override
    protected final String logTag() {
        return "ultrasound";
    }

    @Override
    public final String urlPath() {
        // Ends with "?", so whatever is appended is read as the query string.
        return "/u_ultrasound.json?";
    }

    @Override
    protected final String settingsPrefix() {
        return "U";
    }

    @Override
    protected final String startAction() {
        return ACTION_START;
    }

    @Override
    protected final String stopAction() {
        return ACTION_STOP;
    }

    @Override
    protected final void addActiveArea(ElderexArea area) {
        // Other area types are ignored; the base state changes before the enter notification goes
        // out.
        if (!(area instanceof ElderexUltrasoundArea))return;
        super.addActiveArea(area);
        notifyAreaEntered((ElderexUltrasoundArea) area);
    }

    @Override
    protected final void removeActiveArea(ElderexArea area) {
        // Same order on exit: the area is removed first, then listeners are notified.
        if (!(area instanceof ElderexUltrasoundArea))return;
        super.removeActiveArea(area);
        notifyAreaExited((ElderexUltrasoundArea) area);
    }

    @Override
    protected final ServerSync fetchConfig() {
        // Built once and then reused, so it keeps the context held at the first call.
        if (serverSync == null) {
            serverSync = new ServerSync(this, new SyncContext(context, this, new NoOpListener()), "UltrasoundArea");
        }
        return serverSync;
    }

    @Override
    public final void startFetching() {
        super.startFetching();
    }

    @Override
    public final void stopFetching() {
        super.stopFetching();
    }

    @Override
    public final void refresh() {
    }
}
