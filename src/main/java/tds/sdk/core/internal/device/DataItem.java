package tds.sdk.core.internal.device;

/**
 * One device parameter: its EMVCo name (e.g. "C001"), its value once collected, and the
 * permissions of which the app needs at least one to collect it.
 */
public final class DataItem {

    public final String name;
    public String value;
    public final Collector collector;
    public final String[] permissions;

    public DataItem(String name, Collector collector, String... permissions) {
        this.name = name;
        this.collector = collector;
        this.permissions = permissions;
    }

    /**
     * Sets the item's value; throws where the platform cannot give it.
     */
    @FunctionalInterface
    public interface Collector {
        void collect(DataItem item) throws Exception;
    }
}
