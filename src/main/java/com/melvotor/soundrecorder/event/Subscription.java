/*
 * Pairs a bus key with a listener for EventSubscriber. A new Subscription is active and not
 * sticky, and EventSubscriber reads these flags to choose the delivery thread.
 */
package com.melvotor.soundrecorder.event;

public class Subscription {
    private String key;
    private EventListener listener;
    private boolean active;
    private boolean sticky;

    public Subscription(String key, EventListener listener) {
        this.key = key;
        this.listener = listener;

        this.sticky = false;
        this.active = true;
    }

    public String getKey() {
        return key;
    }

    public EventListener getListener() {
        return listener;
    }

    boolean isActive() {
        return this.active;
    }

    boolean isSticky() {
        return this.sticky;
    }

    /**
     * Returns this so it can be chained after the constructor, and switches the item to
     * main-thread delivery.
     */
    public Subscription setSticky() {
        this.sticky = true;
        return this;
    }
}
