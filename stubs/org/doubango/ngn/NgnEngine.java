/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class NgnEngine {
    private static final NgnEngine instance = new NgnEngine();

    private final Map<String, Object> config = new ConcurrentHashMap<>();
    private final NgnSipStack stack = new NgnSipStack(config);
    private volatile boolean started, registered;
    /** Raised by stop(), so that a registration begun before it is dropped. */
    private volatile int generation;

    public static NgnEngine getInstance() {
        return instance;
    }

    /**
     * This stub only sets a flag, whereas the real engine's start also starts its services.
     */
    public boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        started = registered = false;
        generation++;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public INgnConfigurationService getConfigurationService() {
        return new INgnConfigurationService() {
            public boolean putString(String entry, String value) { config.put(entry, value); return true; }
            public boolean putInt(String entry, int value) { config.put(entry, value); return true; }
            public boolean putBoolean(String entry, boolean value) { config.put(entry, value); return true; }
            // This stub persists nothing, whereas commit in the real service writes the entries to
            // shared preferences.
            public boolean commit() { return true; }
        };
    }

    public INgnSipService getSipService() {
        return new INgnSipService() {
            public boolean isRegistered() { return registered; }
            public NgnSipStack getSipStack() { return stack; }
            public boolean register(Context context) { return NgnEngine.this.register(context); }
        };
    }

    private boolean register(final Context context) {
        final int begun = generation;
        broadcast(context, NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
        new Thread(new Runnable() {
            public void run() {
                boolean ok = stack.request("REGISTER", "sip:" + config.get(NgnConfigurationEntry.NETWORK_REALM)) == 200;
                synchronized (NgnEngine.this) {
                    if (begun != generation) {
                        return;
                    }
                    registered = ok;
                    broadcast(context, ok ? NgnRegistrationEventTypes.REGISTRATION_OK : NgnRegistrationEventTypes.REGISTRATION_NOK);
                }
            }
        }).start();
        return true;
    }

    private static void broadcast(Context context, NgnRegistrationEventTypes type) {
        Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type));
        context.sendBroadcast(intent);
    }
}
