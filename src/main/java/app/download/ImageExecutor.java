/*
 * Holds one static pool of five threads, built when the class loads.
 */
package app.download;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ImageExecutor {

    public static final Executor executor = Executors.newFixedThreadPool(5);
}
