package com.elderex.sdk;

/**
 * Ultrasound event, giving both the matched area and the detected signal.
 */
public class ElderexUltrasoundEvent extends ElderexEvent {

    /**
     * Informations about area, which is related with this event.
     */
    public ElderexUltrasoundArea ultrasoundArea() {
        return null;
    }

    /**
     * Informations about detected signal, which caused this event.
     */
    public ElderexUltrasound ultrasound() {
        return null;
    }
}
