package app.transaction;

import app.model.TransactionStatus;

import com.emvco3ds.sdk.spec.CompletionEvent;

/**
 * Provides information about the status of the transaction.
 * Implementation of the interface CompletionEvent
 */
public class TransactionCompletion implements CompletionEvent {

    /**
     * The transaction id is stored without any check.
     */
    public final String transactionId;
    public final String status;

    /**
     * It creates an instance of TransactionCompletion.
     *
     * @param sdkTransactionId the sdk transaction id defined by EMVCo
     * @param status           the TransactionStatus
     */
    public TransactionCompletion(String sdkTransactionId, TransactionStatus status) {
        this.transactionId = sdkTransactionId;
        // Keeps the status in string form. A null status throws NullPointerException here.
        this.status = status.toString();
    }

    @Override
    public String getSDKTransactionID() {
        return transactionId;
    }

    @Override
    public String getTransactionStatus() {
        return status;
    }

}
