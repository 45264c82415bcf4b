/*
 * Keyed publish/subscribe hub with named instances; getDefault returns the one shared application
 * bus. A listener subscribes to a key with a delivery mode: on the main thread, or on the thread
 * that posts. Posting copies the key's listener list under the lock and then calls the listeners
 * outside it. A sticky post also keeps the latest non-null value per key for getSticky. New
 * subscribers are not replayed that value.
 */
package com.melvotor.soundrecorder.event;

import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.MainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {
    private static final int UI_THREAD = 1;
    private static final int CURRENT_THREAD = 2;

    /**
     * computeIfAbsent creates at most one bus per key, even when threads race.
     */
    private static final ConcurrentHashMap<String, EventBus> instances = new ConcurrentHashMap<>();

    private final String simpleName = EventBus.class.getSimpleName();

    private final Object lock = new Object();

    /**
     * Plain HashMap, so every read and write happens while holding lock.
     */
    private final HashMap<String, ArrayList<EventListener>> subscribersByKey = new HashMap<>();

    private final ConcurrentHashMap<String, Object> stickyValues = new ConcurrentHashMap<>();

    /**
     * One mode per listener across all keys, not per key.
     */
    private final ConcurrentHashMap<EventListener, Integer> subscriberModes = new ConcurrentHashMap<>();

    private EventBus(String key) {}

    public static EventBus getDefault() {
        return getInstance("SoundRecorderApplication");
    }

    public static EventBus getInstance(String key) {
        return instances.computeIfAbsent(key, EventBus::new);
    }

    private void addListener(String key, EventListener listener) {
        ArrayList<EventListener> list = subscribersByKey.get(key);
        if (list == null) {
            list = new ArrayList<>();
        }

        // Subscribing the same listener twice under one key keeps a single entry, so it is
        // notified once per post.
        if (!list.contains(listener)) {
            list.add(listener);
        }

        subscribersByKey.put(key, list);
    }

    private void putMode(EventListener listener, int mode) {
        // The first mode wins. A listener subscribed for UI on one key and then for the current
        // thread on another is still delivered on the main thread for both.
        subscriberModes.putIfAbsent(listener, mode);
    }

    private void dispatch(Object value, EventListener listener) {
        Integer mode = subscriberModes.get(listener);
        // A null mode means the listener was unsubscribed after the snapshot was taken, so that
        // delivery is skipped.
        if (mode == null) return;

        if (mode == UI_THREAD) {
            MainHandler.runOnMainThread(() -> listener.onEvent(value));
        } else if (mode == CURRENT_THREAD) {
            listener.onEvent(value);
        }
    }

    private void notifyListeners(String key, Object value) {
        ArrayList<EventListener> listeners;
        synchronized (lock) {
            ArrayList<EventListener> original = subscribersByKey.get(key);
            // A copy lets listeners subscribe or unsubscribe from inside onEvent without changing
            // the list being iterated, and keeps the lock free while callbacks run.
            listeners = original != null ? new ArrayList<>(original) : null;
        }

        if (listeners != null) {
            for (EventListener listener : listeners) {
                dispatch(value, listener);
            }
        }
    }

    private void registerWithMode(String key, EventListener listener, int mode) {
        synchronized (lock) {
            addListener(key, listener);
            putMode(listener, mode);
        }
    }

    private void post(String key, Object value, boolean isSticky) {
        // ConcurrentHashMap rejects null values, so a null sticky post reaches listeners but
        // leaves the previously stored value in place.
        if (isSticky && value != null) {
            stickyValues.put(key, value);
        }

        notifyListeners(key, value);
    }

    private boolean isRegistered(EventListener listener) {
        // Scans every key's list; runs only from unsubscribe, which already holds lock.
        for (ArrayList<EventListener> listeners : subscribersByKey.values()) {
            if (listeners.contains(listener)) {
                return true;
            }
        }

        return false;
    }

    public void removeSticky(String key) {
        // Only the stored value is dropped; subscribers to the key remain.
        stickyValues.remove(key);
    }

    public void subscribeCurrent(String key, EventListener listener) {
        Logger.debug(simpleName, "subscribed on Current = " + key + " : " + listener);
        registerWithMode(key, listener, CURRENT_THREAD);
    }

    public void postSticky(String key, Object value) {
        post(key, value, true);
    }

    public void subscribeUI(String key, EventListener listener) {
        Logger.debug(simpleName, "subscribed on UI = " + key + " : " + listener);
        registerWithMode(key, listener, UI_THREAD);
    }

    public void postNonSticky(String key, Object value) {
        post(key, value, false);
    }

    public boolean isStickyMissing(String key) {
        return !stickyValues.containsKey(key);
    }

    public Object getSticky(String key) {
        // Since null is never stored, a null result always means nothing was posted.
        if (isStickyMissing(key)) return null;
        return stickyValues.get(key);
    }

    public void unsubscribe(String key, EventListener listener) {
        synchronized (lock) {
            ArrayList<EventListener> listeners = subscribersByKey.get(key);
            // Removes one occurrence, and deletes the key once its list is empty, so the map never
            // holds empty lists.
            if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) {
                subscribersByKey.remove(key);
            }

            // The mode is kept while the listener is still subscribed under some other key.
            if (!isRegistered(listener)) {
                subscriberModes.remove(listener);
            }
        }
    }
}
