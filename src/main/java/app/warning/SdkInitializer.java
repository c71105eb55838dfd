/*
 * Runs five device and app checks, one after another, each time runChecks is called. Each failed
 * check appends one SdkWarning to the public warnings list, in the order the checks run. Nothing
 * clears that list, so a second call on the same instance adds the same warnings again. The root
 * and emulator checks read only static Build values and the file system. The debuggable check
 * reads the application flags of the given Context.
 */
package app.warning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import com.emvco3ds.sdk.spec.Warning;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the SDK's security checks and keeps a warning for each one that fails.
 */
public class SdkInitializer {

    /**
     * The lowest API level the SDK supports (the manifest's minSdkVersion).
     */
    private static final int MIN_SDK_VERSION = 21;

    /**
     * isRooted checks these paths in array order and stops at the first one that exists.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su"
    };

    /**
     * Public and mutable: callers read it after runChecks, and no code here ever removes an entry.
     */
    public final List<SdkWarning> warnings = new ArrayList<>();

    public void runChecks(Context context) {
        // The order of these checks fixes the order of the list: root, debuggable, emulator,
        // debugger, then OS version.
        if (isRooted()) {
            warnings.add(new SdkWarning(SdkWarning.Code.DEVICE_JAILBROKEN,
                    "The device is rooted", Warning.Severity.HIGH));
        }
        // A build marked debuggable is reported under the SDK_TAMPERED code, not under a debugger
        // code.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            warnings.add(new SdkWarning(SdkWarning.Code.SDK_TAMPERED,
                    "The app runs debuggable", Warning.Severity.HIGH));
        }
        if (isEmulator()) {
            warnings.add(new SdkWarning(SdkWarning.Code.RUNNING_IN_EMULATOR,
                    "The app runs in an emulator", Warning.Severity.HIGH));
        }
        // Only a debugger attached at the moment of this call is seen. This is the one check
        // reported as MEDIUM.
        if (Debug.isDebuggerConnected()) {
            warnings.add(new SdkWarning(SdkWarning.Code.DEBUGGER_ATTACHED,
                    "A debugger is attached", Warning.Severity.MEDIUM));
        }
        // For example, SDK_INT 19 is below 21 and gives the warning, while 21 and above pass.
        if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
            warnings.add(new SdkWarning(SdkWarning.Code.OS_NOT_SUPPORTED,
                    "The OS version is not supported", Warning.Severity.HIGH));
        }
    }

    /**
     * An su binary on one of the usual paths, or a build signed with test keys.
     */
    private static boolean isRooted() {
        // Build.TAGS may be null, so it is tested before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // exists() needs only the path to be present; the file is neither run nor inspected.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build values of an emulator image (Robolectric's included).
     */
    private static boolean isEmulator() {
        // String.valueOf turns a null Build field into the text "null", so the tests below never
        // throw and a missing value simply fails to match.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String product = String.valueOf(Build.PRODUCT);
        // Matching is case-sensitive: the model is tested for "Emulator" with a capital letter,
        // the fingerprint and product for "emulator" in lower case. Because "robolectric" is
        // matched, this returns true under Robolectric tests.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || fingerprint.contains("robolectric")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || model.startsWith("sdk_gphone")
                || model.contains("robolectric")
                || product.contains("sdk")
                || product.contains("emulator")
                || product.contains("simulator")
                || product.contains("robolectric");
    }
}
