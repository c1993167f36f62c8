/*
 * Wraps the library's default bus in two calls that tolerate repeats, so registering twice or
 * unregistering an absent subscriber does nothing.
 */
package app.security;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The app's one event bus (certificate, password and key events). Subscribers register while
 * they are attached and unregister when they are torn down.
 */
public final class EventBusRegistry {
    public static final Logger2 LOG = LoggerFactory.getLogger(EventBusRegistry.class);
    public static final EventBus bus = EventBus.getDefault();

    public static void register(Object subscriber) {
        // Checked first because the bus throws when a subscriber registers a second time.
        if (bus.isRegistered(subscriber)) {
            return;
        }
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            // a subscriber without @Subscribe methods has nothing to receive
            LOG.warn("register " + subscriber.getClass().getName(), e);
        }
    }

    public static void unregister(Object subscriber) {
        // The check makes repeated teardown calls harmless.
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
