package tds.sdk.core.internal.device;

/**
 * Why a device parameter is not available: the EMVCo reason code written in DPNA.
 */
public enum DataStatus {
    PARAM_NOT_SUPPORTED("RE02"),    // The platform does not support the parameter
    PERMISSION_REQUIRED("RE03"),    // The parameter needs a permission the app lacks
    VALUE_IS_BLANK("RE04");         // The value is null or blank

    public final String code;

    DataStatus(String code) {
        this.code = code;
    }
}
