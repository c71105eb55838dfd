/*
 * Checked exception that carries a separate public detail string beside its message, set once at
 * construction.
 */
package ru.lorvimex.tds.sdk.common;

public class SdkException extends Exception {

    public final String detail;

    public SdkException(String message, String detail) {
        super(message);
        this.detail = detail;
    }
}
