/*
 * Receiver bound to one SDK transaction. The constructor rejects a blank id or a null listener
 * with InvalidInputException. onReceive calls the listener only when the intent's sdkTransactionId
 * extra equals that id.
 */
package app.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.emvco3ds.sdk.spec.InvalidInputException;

import app.log.LogLevel;
import app.log.Logger;

public class TransactionReceiver extends BroadcastReceiver {

    public final String transactionId;
    public final TransactionClosedListener listener;

    public TransactionReceiver(String transactionId, TransactionClosedListener listener) {
        // Both checks run before any field is set, so a receiver with a blank id or a null
        // listener is never created.
        checkTransactionId(transactionId);
        checkListener(listener);
        this.transactionId = transactionId;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String closedTransactionId = intent.getStringExtra("sdkTransactionId");
        // Calling equals on the stored id tolerates a missing extra, since equals(null) is false.
        if (transactionId.equals(closedTransactionId)) {
            listener.onClosed();
        }
    }

    public final void checkTransactionId(String sdkTransactionId) {
        // trim makes an id of only spaces fail as well.
        if (sdkTransactionId == null || sdkTransactionId.trim().isEmpty()) {
            Logger.log(LogLevel.ERROR, "SDK transaction id is null or empty");
            throw new InvalidInputException("SDK transaction id is null or empty");
        }
    }

    public final void checkListener(TransactionClosedListener listener) {
        if (listener == null) {
            Logger.log(LogLevel.ERROR, "Transaction closed listener cannot be null");
            throw new InvalidInputException("Transaction closed listener cannot be null");
        }
    }

}
