/*
 * Tests EventQueue, which stores items in numbered slots handed out by a wrapping counter. It
 * doubles its capacity when the next slot is taken and shrinks back once empty. It can merge a new
 * callback into a matching queued one. The last test checks that EventServer keeps callbacks per
 * bean and event, and dispatches each one by listener index and method slot. It borrows Gauge from
 * MatlabBeanInterfaceTest.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Host;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

public class EventQueueTest {
    /** Sums with another Sum; refuses anything else. */
    record Sum(int n) implements Coalesceable {
        /**
         * Returning null refuses the merge; otherwise the result replaces the queued data.
         */
        public Object coalesce(Object o) {
            return (o instanceof Sum) ? new Sum(n + ((Sum) o).n) : null;
        }
    }

    static CallbackData data(Object bean, int beanIndex, int callbackIndex, Object eventData) {
        CallbackData d = new CallbackData();
        d.beanObject = bean;
        d.beanIndex = beanIndex;
        d.callbackIndex = callbackIndex;
        d.eventData = eventData;
        return d;
    }

    @Test
    void queueHandsOutSlotIdsGrowsWhenTheNextSlotIsTakenAndShrinksWhenEmpty() {
        EventQueue q = new EventQueue();
        // Trace: 0 and 1 are taken and 0 is freed. Ids 2 to MAX_EVENTS - 1 fill the rest, then the
        // counter wraps to the free 0. Slot 1 is still taken, so the next add doubles the capacity
        // and returns MAX_EVENTS.
        assertEquals(0, q.add("a"));
        assertEquals(1, q.add("b"));
        assertEquals("a", q.remove(0));
        for (int i = 2; i < EventQueue.MAX_EVENTS; i++)
            assertEquals(i, q.add(i));
        assertEquals(0, q.add("wrapped"), "the counter wraps to the freed slot 0");
        assertEquals(EventQueue.MAX_EVENTS, q.queueCapacity());
        assertEquals(EventQueue.MAX_EVENTS, q.add("grown"), "slot 1 is taken, so the queue grows");
        assertEquals(2 * EventQueue.MAX_EVENTS, q.queueCapacity());
        assertEquals("b", q.remove(1));
        assertEquals(7, q.remove(7));
        // An id beyond the capacity returns null instead of failing.
        assertNull(q.remove(5 * EventQueue.MAX_EVENTS));
        assertEquals(EventQueue.MAX_EVENTS + 1, q.add("next"));

        // Slots 1 and 7 were already removed. Emptying the rest shrinks the capacity to MAX_EVENTS
        // and restarts ids at 0.
        for (int i = 0; i <= EventQueue.MAX_EVENTS + 1; i++) {
            if (i != 1 && i != 7)
                assertNotNull(q.remove(i));
        }
        assertEquals(EventQueue.MAX_EVENTS, q.queueCapacity());
        assertEquals(0, q.add("again"));
    }

    @Test
    void onlyMatchingCoalesceableDataIsMerged() {
        EventQueue q = new EventQueue();
        Object bean = new Object();
        CallbackData queued = data(bean, 3, 1, new Sum(1));
        q.add(queued);
        q.add(data(bean, 3, 2, "plain"));
        q.add(data(bean, 5, 1, (Coalesceable) o -> null));
        // A merge needs the same bean object, bean index and callback index, with Coalesceable
        // data on both sides. Here Sum(1) and Sum(2) become Sum(3) in the queued entry.
        assertTrue(q.tryToCoalesceCallback(data(bean, 3, 1, new Sum(2))));
        assertEquals(new Sum(3), queued.eventData);
        assertFalse(q.tryToCoalesceCallback(data(bean, 3, 1, "x")), "new data is not Coalesceable");
        assertFalse(q.tryToCoalesceCallback(data(new Object(), 3, 1, new Sum(1))), "another bean");
        assertFalse(q.tryToCoalesceCallback(data(bean, 4, 1, new Sum(1))), "another bean index");
        assertFalse(q.tryToCoalesceCallback(data(bean, 3, 2, new Sum(1))), "queued data is not Coalesceable");
        assertFalse(q.tryToCoalesceCallback(data(bean, 5, 1, new Sum(1))), "coalesce refused");
        assertEquals(new Sum(3), queued.eventData);
    }

    @Test
    void serverKeepsCallbacksPerBeanAndDispatchesBySlot() {
        Host.start();
        // Gauge's two listener interfaces yield three events: tick, press and release.
        MatlabBeanInterface mbi = new MatlabBeanInterface(null, MatlabBeanInterfaceTest.Gauge.class.getName());
        List<String> names = Arrays.stream(mbi.getEventInfos()).map(e -> e.eventName).toList();
        int tick = names.indexOf("tick"), release = names.indexOf("release");
        int tickListener = mbi.getListenerIndex(tick), pressListener = mbi.getListenerIndex(release);
        // A listener's method slot is the callback index minus the callback index of its slot 0.
        // For example, release at 2 with the press listener starting at 1 gives slot 1.
        int releaseAt = release - mbi.getCallbackIndex(pressListener, 0);

        EventServer server = new EventServer(mbi);
        List<Object> got = new ArrayList<>();
        server.addCallback(8, tick, (src, beanIndex, cb, data) -> got.add(List.of("tick", src, beanIndex, cb, data)));
        server.addCallback(8, release, (src, beanIndex, cb, data) -> got.add(List.of("release", cb, data)));
        server.executeCallback("bean", 8, tickListener, 0, "e1");
        server.executeCallback("bean", 8, pressListener, releaseAt, "e2");
        server.executeCallback("bean", 9, tickListener, 0, "other bean");
        // PressListener has two methods, so 1 - releaseAt is press's slot, which has no callback
        // here.
        server.executeCallback("bean", 8, pressListener, 1 - releaseAt, "no handler for press");
        // A handler receives the source, bean index, callback index (not the listener slot) and
        // the event data; bean 9 registered nothing.
        assertEquals(List.of(List.of("tick", "bean", 8, tick, "e1"), List.of("release", release, "e2")), got);

        got.clear();
        server.removeCallback(8, tick);
        server.executeCallback("bean", 8, tickListener, 0, "removed");
        server.executeCallback("bean", 8, pressListener, releaseAt, "kept");
        server.removeCallback(8, release);
        // Removing a callback that a bean never had is allowed.
        server.removeCallback(9, tick);
        server.executeCallback("bean", 8, pressListener, releaseAt, "all removed");
        assertEquals(List.of(List.of("release", release, "kept")), got);
    }
}
