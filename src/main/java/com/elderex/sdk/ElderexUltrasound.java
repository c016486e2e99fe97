package com.elderex.sdk;

import java.util.List;

/**
 * One detected ultrasound signal, exposing the area it matched, its code and its reliability.
 */
public class ElderexUltrasound {

    /**
     Information about area detected by this signal.
     */
    public ElderexUltrasoundArea area() {
        return null;
    }

    /**
     Detected ultrasound signal.
     */
    public List<Byte> detectedCode() {
        return null;
    }

    /**
     Value of the reliability of the detected ultrasound signal when it was discovered.
     */
    public double reliability() {
        return 0.0;
    }
}
