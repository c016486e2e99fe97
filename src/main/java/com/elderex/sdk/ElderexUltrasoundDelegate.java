package com.elderex.sdk;

/**
 * Callbacks for the microphone listening session, each receiving the manager whose detector
 * started or stopped.
 */
public interface ElderexUltrasoundDelegate {
    /**
     * Called by Ultrasound Detector when it started listening on device microphone
     * @param ultrasoundManager {@link ElderexUltrasoundManager}
     */
    public void listeningStartedByDetector(ElderexUltrasoundManager ultrasoundManager);
    /**
     * Called by Ultrasound Detector when it stopped listening on device microphone
     * @param ultrasoundManager {@link ElderexUltrasoundManager}
     */

    public void listeningStoppedByDetector(ElderexUltrasoundManager ultrasoundManager);


}
