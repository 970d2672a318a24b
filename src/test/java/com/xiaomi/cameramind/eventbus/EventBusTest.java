package com.xiaomi.cameramind.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xiaomi.cameramind.CameraMindContext;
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

    public static class Recorder {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch delivered = new CountDownLatch(6);

        @Subscribe(threadMode = ThreadMode.POSTING)
        public boolean onMessageEvent(EventMessage message) {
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
            calls.add("async:" + Thread.currentThread().getName().startsWith("work_"));
            delivered.countDown();
            return true;
        }

        @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
        public boolean onOrdered(EventMessage message) {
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
        bus.register(recorder);
        try {
            for (int i = 0; i < 3; i++) {
                EventMessage message = EventMessage.obtain(4);
                message.arg1 = i;
                bus.post(message);
            }
            String posting = "posting:4:" + Thread.currentThread().getName();
            assertEquals(3, Collections.frequency(recorder.calls, posting));
            assertTrue(recorder.delivered.await(5, TimeUnit.SECONDS));
            List<String> calls = new ArrayList<>(recorder.calls);
            calls.removeIf(posting::equals);
            assertEquals(3, Collections.frequency(calls, "async:true"));
            calls.removeIf("async:true"::equals);
            assertEquals(List.of("ordered:0", "ordered:1", "ordered:2"), calls);
        } finally {
            bus.unregister(recorder);
        }
        bus.unregister(new Object());
        bus.post(EventMessage.obtain(4));
        Thread.sleep(100);
        assertEquals(9, recorder.calls.size());
    }

    @Test
    public void poolHandsBackRecycledMessagesOnlyOnce() {
        EventMessage first = EventMessage.obtain(7, "payload");
        first.recycle();
        first.recycle();

        EventMessage again = EventMessage.obtain(4);
        assertSame(first, again);
        assertEquals(4, again.what);
        assertNull(again.obj);
        assertNotSame(first, EventMessage.obtain());

        EventMessage held = EventMessage.obtain();
        held.markInUse();
        held.recycle();
        assertNotSame(held, EventMessage.obtain());
    }
}
