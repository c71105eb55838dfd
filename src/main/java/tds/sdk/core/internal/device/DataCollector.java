package tds.sdk.core.internal.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The EMVCo common device parameters that Android gives, as items for the service to collect;
 * the service fills collectedData (DD) and failedData (DPNA) in item order.
 */
public final class DataCollector {

    public final List<DataItem> items = new ArrayList<>();
    public final LinkedHashMap<String, String> collectedData = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> failedData = new LinkedHashMap<>();

    private final Context context;

    /**
     * mapper, sdkAppId and sdkVersion are not kept: no item needs them.
     */
    public DataCollector(ObjectMapper mapper, Context context, String sdkAppId, String sdkVersion) {
        this.context = context;

        items.add(new DataItem("C001", item -> item.value = "Android"));                    // Platform
        items.add(new DataItem("C002", item -> item.value = Build.MODEL));                  // Device model
        items.add(new DataItem("C003", item -> item.value = "Android"));                    // OS name
        items.add(new DataItem("C004", item -> item.value = Build.VERSION.RELEASE));        // OS version
        items.add(new DataItem("C005", item -> item.value = Locale.getDefault().toLanguageTag()));    // Locale
        items.add(new DataItem("C006", item -> item.value = TimeZone.getDefault().getDisplayName())); // Time zone
        items.add(new DataItem("C008", item -> {                                            // Screen resolution
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            item.value = metrics.widthPixels + "x" + metrics.heightPixels;
        }));
        items.add(new DataItem("C009", item -> {                                            // Device name
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                throw new UnsupportedOperationException("Device name needs API 25");
            }
            item.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }));
        items.add(new DataItem("C010", item -> item.value = ipAddress()));                  // IP address
        items.add(new DataItem("C011", item -> {                                            // Latitude
            Location location = lastKnownLocation();
            item.value = location == null ? null : String.valueOf(location.getLatitude());
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        items.add(new DataItem("C012", item -> {                                            // Longitude
            Location location = lastKnownLocation();
            item.value = location == null ? null : String.valueOf(location.getLongitude());
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * True when the item needs no permission or the app holds at least one of its permissions.
     */
    public boolean isPermitted(DataItem item) {
        if (item.permissions.length == 0) {
            return true;
        }
        for (String permission : item.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first IPv4 address of the device that is not a loopback address, or null.
     */
    private static String ipAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * The newest last known location of the enabled providers, or null.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
