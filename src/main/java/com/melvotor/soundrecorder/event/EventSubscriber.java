/*
 * Groups a set of Subscriptions against one bus. A subclass supplies them in loadItems; register
 * subscribes each one, and unregister unsubscribes each one and clears the list. The next register
 * therefore calls loadItems again. Sticky items are delivered on the main thread, and other active
 * items on the posting thread.
 */
package com.melvotor.soundrecorder.event;

import java.util.ArrayList;

public abstract class EventSubscriber {
    private final String simpleName = getClass().getSimpleName();
    protected final EventBus bus;

    private final ArrayList<Subscription> items = new ArrayList<>();

    protected abstract void loadItems(ArrayList<Subscription> items);

    public EventSubscriber(EventBus bus) {
        this.bus = bus;
    }

    public final EventBus getBus() {
        return bus;
    }

    private void dispatchItem(EventBus bus, Subscription item) {
        // A sticky item always uses UI delivery; a non-sticky item is subscribed only if it is
        // active.
        if (item.isSticky()) {
            bus.subscribeUI(item.getKey(), item.getListener());
        } else if (item.isActive()) {
            bus.subscribeCurrent(item.getKey(), item.getListener());
        }
    }

    // Items are loaded lazily on first use and dropped again on unregister.
    private ArrayList<Subscription> getItems() {
        // If loadItems adds nothing, it is called again on every register and unregister.
        if (items.isEmpty()) {
            loadItems(items);
        }

        return items;
    }

    private void subscribeAll() {
        for (Subscription item : getItems()) {
            dispatchItem(bus, item);
        }
    }

    private void unsubscribeAll() {
        for (Subscription item : getItems()) {
            bus.unsubscribe(item.getKey(), item.getListener());
        }

        // Clearing forces a fresh loadItems on the next register. Registering twice without
        // unregistering is harmless, because the bus ignores a duplicate listener under one key.
        items.clear();
    }

    public void register() {
        subscribeAll();
    }

    public void unregister() {
        unsubscribeAll();
    }
}
