package com.elderex.sdk;

import java.util.List;

public class ElderexUltrasoundArea extends ElderexArea {

    /**
     Code carried by ultrasound signal.
     */
    public List<Byte> expectedCode() {
        return null;
    }

    /**
     Minimal reliability of an ultrasound signal to trigger actions like notifications on campaign delivered via
     this signal.
     */
    private double reliability = 0.2;
    public double requiredReliability() {
        return reliability;
    }

    @Override
    public final String getAreaType() {
        return "U";
    }

    @Override
    public final ElderexAreaManager getAreaManager() throws Exception {
        return ElderexSDK.requireSharedInstance().getUltrasoundManager();
    }
}
