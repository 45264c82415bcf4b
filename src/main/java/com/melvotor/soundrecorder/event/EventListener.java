/*
 * Callback that an EventBus calls with each value posted under a key it subscribed to.
 */
package com.melvotor.soundrecorder.event;

public interface EventListener {
    void onEvent(Object event);
}
