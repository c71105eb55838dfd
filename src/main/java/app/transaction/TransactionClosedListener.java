package app.transaction;

/**
 * Called by TransactionReceiver only when a broadcast names its own transaction.
 */
public interface TransactionClosedListener {

    /**
     * Callback triggered when the transaction is closed.
     */
    void onClosed();

}
