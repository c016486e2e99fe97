package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

/**
 * Callbacks for area transitions, fired rules, server notification and position changes. For a
 * fired rule, ruleFiredForEvent comes first, and the user is alerted only through
 * notifyUserForEvent. A false return from notifyServer stops delivery.
 */
public interface ElderexAreaDelegate {

    /**
     * Called when the system has entered an <code>ElderexArea</code>.
     *
     * @param area
     */
    public void areaEntered(ElderexArea area);

    /**
     * Called when the system has exited an <code>ElderexArea</code>.
     *
     * @param area
     */
    public void areaExited(ElderexArea area);

    /**
     * Called when a rule is fired by a particular event. The user will not be alerted
     * until <code>notifyUserForEvent</code> is called.
     *
     * You may log or handle the firing of a rule in this method, but it's preferable
     * to handle user notification in <code>notifyUserForEvent</code>.
     *
     * @param event
     *            The event that fired the rule.
     */
    public void ruleFiredForEvent(ElderexEvent event);

    /**
     * Called when a user must be notified of an {@link ElderexEvent}.
     *
     * @param event
     *            The event that fired the rule.
     */
    public void notifyUserForEvent(ElderexEvent event);

    /**
     * Called when the server must be notified of an event.
     *
     * @param eventNotifyUrl the URL that will be used to notify your server.
     * @return <code>true</code> to let the notification be delivered; <code>false</code> to prevent the
     *         delivery of the notification.
     */
    boolean notifyServer(URL eventNotifyUrl);

    /**
     * Called when the current position changes.
     *
     * @param position The new geographical position.
     */
    void positionChanged(Location position);
}
