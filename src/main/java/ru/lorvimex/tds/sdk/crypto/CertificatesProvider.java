package ru.lorvimex.tds.sdk.crypto;

/**
 * Implemented by the app and handed to ThreeDS2Service.setCertificatesProvider: gives the
 * certificates of a directory server.
 */
public interface CertificatesProvider {

    /**
     * Returns the certificates of the directory server with the given id.
     */
    TransactionCertificates getCerts(String directoryServerId);
}
