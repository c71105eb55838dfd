package app.challenge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callbacks of the running challenges by SDK transaction id, so that a screen started by an Intent
 * finds its transaction.
 */
public final class ChallengeCallbackRegistry {

    public static final Map<String, ChallengeCallback> callbacks = new ConcurrentHashMap<>();

    public static ChallengeCallback getCallback(String sdkTransactionId) {
        // ConcurrentHashMap takes no null key; a missing id finds nothing.
        return sdkTransactionId == null ? null : callbacks.get(sdkTransactionId);
    }

    public static void register(String sdkTransactionId, ChallengeCallback callback) {
        callbacks.put(sdkTransactionId, callback);
    }

    public static void unregister(String sdkTransactionId) {
        callbacks.remove(sdkTransactionId);
    }
}
