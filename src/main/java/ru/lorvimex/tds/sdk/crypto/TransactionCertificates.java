package ru.lorvimex.tds.sdk.crypto;

import java.security.cert.X509Certificate;

/**
 * The certificates of one directory server: the one whose key (EC or RSA) encrypts the device
 * data, and the root that the ACS's signing certificate must chain to.
 */
public class TransactionCertificates {

    private final X509Certificate deviceInfoCertificate;
    private final X509Certificate rootCertificate;

    public TransactionCertificates(X509Certificate deviceInfoCertificate, X509Certificate rootCertificate) {
        this.deviceInfoCertificate = deviceInfoCertificate;
        this.rootCertificate = rootCertificate;
    }

    public X509Certificate getDeviceInfoCertificate() {
        return deviceInfoCertificate;
    }

    public X509Certificate getRootCertificate() {
        return rootCertificate;
    }
}
