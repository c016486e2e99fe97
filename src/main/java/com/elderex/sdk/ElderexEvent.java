/*
 * Base for area events: subclass constructors fill the protected kind, area and notification,
 * callers read them through getters, and only the notification can be replaced afterwards.
 */
package com.elderex.sdk;

public abstract class ElderexEvent {

    public static final int ENTERED = 1;
    public static final int EXITED = 2;

    public int eventKind() {
        return kind;
    }

    public ElderexArea area() {
        return area;
    }

    public ElderexNotification notification() {
        return notification;
    }

    public void setNotification(ElderexNotification notification) {
        this.notification = notification;
    }

    protected int kind;
    protected ElderexArea area;
    protected ElderexNotification notification;
}
