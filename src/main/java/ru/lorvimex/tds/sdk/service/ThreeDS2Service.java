/*
 * Implements the spec ThreeDS2Service. initialize sets up a shared Jackson mapper, runs the
 * SdkInitializer checks and serializes the device data once. createTransaction then encrypts that
 * stored JSON with the directory server's certificate key and builds a new TransactionImpl from
 * it. The initialized flag gates createTransaction, cleanup, getSDKVersion and getWarnings through
 * checkInitialized. A failed initialize resets the flag so it can be retried, and cleanup clears
 * it so initialize can run again. setCertificatesProvider must be called before createTransaction.
 */
package ru.lorvimex.tds.sdk.service;

import app.crypto.JweCrypto;
import tds.sdk.core.internal.device.DataCollector;
import tds.sdk.core.internal.device.DataItem;
import tds.sdk.core.internal.device.DataStatus;
import app.log.LogLevel;
import app.log.Logger;
import app.model.DeviceInfo;
import app.model.MessageVersion;
import app.warning.SdkInitializer;
import app.transaction.TransactionImpl;

import android.content.Context;

import com.emvco3ds.sdk.spec.ConfigParameters;
import com.emvco3ds.sdk.spec.InvalidInputException;
import com.emvco3ds.sdk.spec.SDKAlreadyInitializedException;
import com.emvco3ds.sdk.spec.SDKNotInitializedException;
import com.emvco3ds.sdk.spec.SDKRuntimeException;
import com.emvco3ds.sdk.spec.UiCustomization;
import com.emvco3ds.sdk.spec.Warning;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.crypto.CertificatesProvider;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

public final class ThreeDS2Service implements com.emvco3ds.sdk.spec.ThreeDS2Service  {

    /**
     * compareAndSet in initialize lets only one caller in; a call made while the flag is true gets
     * SDKAlreadyInitializedException.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public UiCustomization uiCustomization;

    /**
     * Built once per initialize and encrypted anew for every transaction; cleanup sets it to null.
     */
    public String deviceData;
    public ConfigParameters configParameters;
    public SdkInitializer sdkInitializer;
    public Context context;
    public CertificatesProvider certificatesProvider;
    public ObjectMapper mapper;

    @Override
    public void initialize(
            final Context context,
            final ConfigParameters configParameters,
            final String locale,   // TODO: ? use it
            final UiCustomization uiCustomization
    ) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException {

        if (initialized.compareAndSet(false, true)) {
            //Инициализация парсера JSON
            mapper = new ObjectMapper();
            // Empty strings are read as null objects, and nulls for primitives or duplicate tree
            // keys fail the read. Unknown properties are ignored, and null fields are left out
            // when writing.
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
            mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
            mapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            this.context = context;
            this.uiCustomization = uiCustomization;
            this.configParameters = configParameters;

            //Инициализация и запуск проверок
            try {
                //Инициализация и запуск проверок SDK
                sdkInitializer = new SdkInitializer();
                // Must run before collectDeviceData, which reads sdkInitializer.warnings through
                // getWarnings; that call passes checkInitialized only because the flag was already
                // set above.
                sdkInitializer.runChecks(context);

                //Сбор данных об устройстве
                deviceData = this.collectDeviceData();
                Logger.log(LogLevel.DEBUG, deviceData);
            } catch (Exception e) {
                //В случае неудачной инициализации, сбрасываем флаг
                initialized.set(false);

                // Any failure, including a JSON error, is rethrown as SDKRuntimeException after
                // the flag reset, so initialize may be called again.
                throw new SDKRuntimeException(e);
            }
        } else {
            throw new SDKAlreadyInitializedException("Already initialized");
        }
    }

    public CertificatesProvider getCertificatesProvider() {
        return certificatesProvider;
    }

    public void setCertificatesProvider(CertificatesProvider certificatesProvider) {
        this.certificatesProvider = certificatesProvider;
    }

    @Override
    public TransactionImpl createTransaction(final String directoryServerID, final String messageVersion
    ) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException {

        checkInitialized();

        // Only the version equal to the MessageVersion.V2_1_0 string passes; any other value, null
        // included, ends in InvalidInputException.
        if (MessageVersion.V2_1_0.strValue.equals(messageVersion)) {

            //SDK App ID (Application ID website, mobile application, or 3DS Requestor Initiator)
            String sdkAppId = configParameters.getParamValue("common", "sdkAppId");

            PublicKey keyToEncrypt;
            String encryptedDeviceData;

            // The device-info certificate for this server supplies the encryption key, and the
            // same certs are passed on to the transaction.
            TransactionCertificates certs = certificatesProvider.getCerts(directoryServerID);
            keyToEncrypt = certs.getDeviceInfoCertificate().getPublicKey();

            // The key type selects the JWE routine, and only the EC routine also takes the server
            // ID. Any other key type is logged with its algorithm and rejected.
            if (keyToEncrypt instanceof ECPublicKey) {//EC
                encryptedDeviceData = JweCrypto.encryptWithEcKey(deviceData, (ECPublicKey) keyToEncrypt, directoryServerID);
            } else if (keyToEncrypt instanceof RSAPublicKey) {//RSA
                encryptedDeviceData = JweCrypto.encryptWithRsaKey(deviceData, (RSAPublicKey) keyToEncrypt);
            } else {
                final String errorMessage = "Unable to create transaction: key for '"
                        + directoryServerID + "' has unknown format";

                Logger.log(LogLevel.ERROR, errorMessage + " (" + keyToEncrypt.getAlgorithm() + "). Must be either RSAPublicKey (RSA) of ECPublicKey (EC).");
                throw new SDKRuntimeException(errorMessage);
            }

            // uiCustomization is cast to SdkUiCustomization, so initialize must have been given
            // that type or null.
            return new TransactionImpl(
                    messageVersion,
                    encryptedDeviceData,
                    sdkAppId,
                    (SdkUiCustomization) uiCustomization,
                    mapper,
                    certs,
                    context
            );

        } else {
            throw new InvalidInputException("Message version " + messageVersion + " not supported");
        }
    }

    @Override
    public void cleanup(final Context context) throws SDKNotInitializedException {
        // After cleanup, the gated methods throw SDKNotInitializedException until initialize
        // succeeds again, and so does a second cleanup.
        checkInitialized();

        // Only the flag, deviceData and mapper are cleared; the other fields keep their values.
        initialized.set(false);
        deviceData = null;
        mapper = null;
    }

    @Override
    public String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException {
        checkInitialized();
        return "";
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Warning> getWarnings() throws SDKNotInitializedException {
        checkInitialized();

        // The double cast hands back sdkInitializer.warnings itself, not a copy, and checks no
        // element types.
        return (List<Warning>) (List<?>) sdkInitializer.warnings;
    }

    //Сбор данных об устройстве и сериализация их в JSON
    public final String collectDeviceData() throws JsonProcessingException {

        //SDK App ID (Application ID website, mobile application, or 3DS Requestor Initiator)
        String sdkAppId = configParameters.getParamValue("common", "sdkAppId");

        // Each permitted item with a non-blank value lands in collectedData, and every other item
        // gets a DataStatus code in failedData. Needs mapper, context and configParameters set,
        // and the flag already true, since getWarnings is called below.
        DataCollector dataCollector = new DataCollector(mapper, this.context, sdkAppId, "");
        for (DataItem dataItem : dataCollector.items) {
            if (dataCollector.isPermitted(dataItem)) {
                try {
                    // An item without a collector keeps the value it already has, which still goes
                    // through the blank check.
                    if (dataItem.collector != null) {
                        dataItem.collector.collect(dataItem);
                    }
                    // Example: a value of only spaces trims to empty and is recorded as
                    // VALUE_IS_BLANK.
                    if (dataItem.value == null || dataItem.value.trim().isEmpty()) {
                        dataCollector.failedData.put(dataItem.name, DataStatus.VALUE_IS_BLANK.code);
                    } else {
                        dataCollector.collectedData.put(dataItem.name, dataItem.value);
                    }
                } catch (SecurityException se) {
                    // A SecurityException gives the same PERMISSION_REQUIRED code as an
                    // unpermitted item. Any other exception is logged and recorded as
                    // PARAM_NOT_SUPPORTED, so one failing item never stops the loop.
                    dataCollector.failedData.put(dataItem.name, DataStatus.PERMISSION_REQUIRED.code);
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR, "Error collecting data", e);
                    dataCollector.failedData.put(dataItem.name, DataStatus.PARAM_NOT_SUPPORTED.code);
                }
            } else {
                dataCollector.failedData.put(dataItem.name, DataStatus.PERMISSION_REQUIRED.code);
            }
        }

        List<String> warningDetected = new ArrayList<>();
        for (final Warning warning : getWarnings()) {
            warningDetected.add(warning.getID());
        }

        // Only the warning IDs are kept, and both maps are wrapped read-only before the mapper
        // writes the JSON.
        DeviceInfo deviceInfo = new DeviceInfo(
                Collections.unmodifiableMap(dataCollector.collectedData),
                Collections.unmodifiableMap(dataCollector.failedData),
                warningDetected
        );
        return mapper.writeValueAsString(deviceInfo);
    }

    /**
     * Throws the unchecked SDKNotInitializedException when the flag is false.
     */
    public final void checkInitialized() {
        if (!initialized.get()) {
            throw new SDKNotInitializedException("You must call initialize first.");
        }
    }
}
