package app.transaction;

import app.log.LogLevel;
import app.log.Logger;

public class TransactionTimer {

    public final Thread thread;
    /**
     * Shared by all timers and used only to make thread names distinct, e.g. "trn-timeout-abc-0",
     * then "-1".
     */
    public static int count = 0;
    public boolean running;

    /**
     * Transaction timer.
     *
     * @param sdkTransactionId the SDK transaction Id of the ongoing transaction
     * @param timeoutMillis    the duration of the timer's countdown in milliseconds
     * @param onTimeout        the callback invoked when the timer times out
     */
    public TransactionTimer(String sdkTransactionId, int timeoutMillis, Runnable onTimeout) {
        thread = new Thread(() -> {
            try {
                Logger.log(LogLevel.INFO, "Timer started. sdkTransactionID: " + sdkTransactionId);
                // onTimeout runs on the timer thread once the full delay passes.
                Thread.sleep(timeoutMillis);
                if (onTimeout != null) {
                    onTimeout.run();
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep skips onTimeout.
                Logger.log(LogLevel.INFO, "Timer interrupted. sdkTransactionID: " + sdkTransactionId);
            }
        }, "trn-timeout-" + sdkTransactionId +"-"+ count++);
    }

    public synchronized void start() {
        // Only a thread that never started is started, so a second start, even after cancel,
        // does not start the same thread again.
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
            running = true;
        }
    }

    public synchronized void cancel() {
        thread.interrupt();
        running = false;
    }

}
