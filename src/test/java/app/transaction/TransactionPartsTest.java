/*
 * Unit tests of two transaction helpers. TransactionReceiver calls its TransactionClosedListener
 * only for an Intent whose sdkTransactionId extra equals its own id, and its constructor refuses a
 * null or blank id and a null listener. TransactionTimer calls its callback once, no sooner than
 * the given delay after start, unless cancel comes first.
 */
package app.transaction;

import android.content.Context;
import android.content.Intent;

import com.emvco3ds.sdk.spec.InvalidInputException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The transaction-closed receiver and the challenge timeout timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionPartsTest {

    @Test
    public void receiverClosesOnlyItsOwnTransaction() {
        AtomicInteger closed = new AtomicInteger();
        TransactionReceiver receiver = new TransactionReceiver("trn-1", closed::incrementAndGet);
        Context context = RuntimeEnvironment.getApplication();

        receiver.onReceive(context, new Intent().putExtra("sdkTransactionId", "trn-2"));
        // An Intent without the extra is ignored, just like one carrying another id.
        receiver.onReceive(context, new Intent());
        assertEquals(0, closed.get());

        receiver.onReceive(context, new Intent().putExtra("sdkTransactionId", "trn-1"));
        assertEquals(1, closed.get());
    }

    @Test
    public void receiverRefusesBadInput() {
        TransactionClosedListener listener = () -> { };
        assertThrows(InvalidInputException.class, () -> new TransactionReceiver(null, listener));
        // A blank id is refused just as null is.
        assertThrows(InvalidInputException.class, () -> new TransactionReceiver("  ", listener));
        assertThrows(InvalidInputException.class, () -> new TransactionReceiver("trn-1", null));
    }

    @Test
    public void timerRunsOnTimeoutAfterTheDelay() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        TransactionTimer timer = new TransactionTimer("trn-1", 50, fired::countDown);
        long start = System.nanoTime();
        timer.start();
        timer.start(); // ignored, not a second Thread.start
        // Only a lower bound on the delay is checked below; the 5-second wait just keeps a stuck
        // timer from hanging the test.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
    }

    @Test
    public void cancelledTimerNeverRuns() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        TransactionTimer timer = new TransactionTimer("trn-1", 50, fired::countDown);
        timer.start();
        timer.cancel();
        // 300 ms is six times the 50 ms delay, so a timer that cancel had not stopped would have
        // fired by then.
        assertFalse(fired.await(300, TimeUnit.MILLISECONDS));
    }
}
