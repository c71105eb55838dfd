package app.warning;

import com.emvco3ds.sdk.spec.Warning;

/**
 * Warning whose ID is the short code string of its Code constant.
 */
public class SdkWarning implements Warning {

    public final Code code;
    public final String message;
    public final Severity severity;

    public SdkWarning(Code code, String message, Severity severity) {
        this.code = code;
        this.message = message;
        this.severity = severity;
    }

    @Override
    public String getID() {
        // Returns the code string, not the constant name: SDK_TAMPERED gives "SW02".
        return code.value;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    public enum Code {
        DEVICE_JAILBROKEN("SW01"),      // Rooted device has been detected
        SDK_TAMPERED("SW02"),           // 3DS SDK has been tampered
        RUNNING_IN_EMULATOR("SW03"),    // Running in emulator
        DEBUGGER_ATTACHED("SW04"),      // Debugger has been found running
        OS_NOT_SUPPORTED("SW05");       // Current OS is not supported

        public final String value;

        Code(String value) {
            this.value = value;
        }

        /**
         * String concatenation and logging of a Code show the short code, e.g. "SW04".
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
