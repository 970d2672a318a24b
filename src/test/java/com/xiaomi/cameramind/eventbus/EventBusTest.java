/*
 * Checks how the app's event bus dispatches by parameter type and thread mode, and how
 * SocketMessage pooling works. A Recorder is registered twice and receives three tagged
 * EventMessages. The POSTING subscriber runs on the poster's thread and throws, yet post must not
 * fail. ASYNC subscribers run on "work_" threads, and BACKGROUND_ORDER keeps posting order. After
 * unregistering, posts no longer reach the recorder. The pool test recycles a message and obtains
 * it again to check the reset and the single return.
 */
package com.xiaomi.cameramind.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /** Only the test's own messages are recorded: the app posts on the same bus meanwhile. */
    private static final String TAG = "EventBusTest";

    /**
     * delivered waits for the three async and the three ordered calls; the posting calls are
     * counted directly.
     */
    public static class Recorder {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch delivered = new CountDownLatch(6);

        @Subscribe(threadMode = ThreadMode.POSTING)
        public boolean onMessageEvent(EventMessage message) {
            if (!TAG.equals(message.name)) {
                return false;
            }
            // The call is recorded before the throw, so the test can count it even though the
            // subscriber fails.
            calls.add("posting:" + message.what + ":" + Thread.currentThread().getName());
            throw new IllegalStateException("a failing subscriber must not reach the poster");
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public boolean onMessageEvent(SocketMessage message) {
            calls.add("socket");
            return true;
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public boolean onAsync(EventMessage message) {
            if (!TAG.equals(message.name)) {
                return false;
            }
            calls.add("async:" + Thread.currentThread().getName().startsWith("work_"));
            delivered.countDown();
            return true;
        }

        @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
        public boolean onOrdered(EventMessage message) {
            if (!TAG.equals(message.name)) {
                return false;
            }
            calls.add("ordered:" + message.arg1);
            delivered.countDown();
            return true;
        }
    }

    @Test
    public void deliversByParameterTypeOnEachThreadMode() throws Exception {
        EventBus bus = CameraMindContext.getEventBus();
        Recorder recorder = new Recorder();
        bus.register(recorder);
        // A second register must not double deliveries: every count below stays at 3.
        bus.register(recorder);
        try {
            for (int i = 0; i < 3; i++) {
                EventMessage message = EventMessage.obtain(4);
                message.name = TAG;
                message.arg1 = i;
                bus.post(message);
            }
            String posting = "posting:4:" + Thread.currentThread().getName();
            // POSTING runs inside post on the test thread, so all three calls are already present
            // without waiting.
            assertEquals(3, Collections.frequency(recorder.calls, posting));
            assertTrue(recorder.delivered.await(5, TimeUnit.SECONDS));
            List<String> calls = new ArrayList<>(recorder.calls);
            calls.removeIf(posting::equals);
            assertEquals(3, Collections.frequency(calls, "async:true"));
            calls.removeIf("async:true"::equals);
            // Once the posting and async entries are removed, only the ordered calls remain, and
            // they must be in posting order.
            assertEquals(List.of("ordered:0", "ordered:1", "ordered:2"), calls);
        } finally {
            bus.unregister(recorder);
        }
        // Unregistering an object that was never registered must not throw.
        bus.unregister(new Object());
        EventMessage late = EventMessage.obtain(4);
        late.name = TAG;
        bus.post(late);
        Thread.sleep(100);
        // 9 is 3 posting plus 3 async plus 3 ordered calls; the late post adds none within 100 ms.
        assertEquals(9, recorder.calls.size());
    }

    @Test
    public void poolHandsBackRecycledMessagesOnlyOnce() throws Exception {
        // SocketMessage is pooled as the socket and HAL readers take it: obtained, else built.
        SocketMessage first = new SocketMessage(1, 1, "{\"what\":1003}", 1, 1000, "a");
        first.recycle();
        first.recycle();

        // The pooled instance comes back reset: what is -1 and the payload is null.
        SocketMessage again = ObjectPool.obtain(SocketMessage.class);
        assertSame(first, again);
        assertEquals(-1, again.getWhat());
        assertNull(again.getPayLoad());
        // init reuses the instance, and what is parsed from the new JSON as 1005.
        again.init(2, 2, "{\"what\":1005}", 2, 1000, "b");
        assertEquals(1005, again.getWhat());
        assertNull(ObjectPool.obtain(SocketMessage.class));

        // A message marked in use is not returned to the pool by recycle.
        again.markInUse();
        again.recycle();
        assertNull(ObjectPool.obtain(SocketMessage.class));
    }
}
