/*
 * Tests interests in engine events registered through Matlab and MatlabMCR. A registration returns
 * a ticket at once, while the interest id arrives later as the observer's first reply. Events
 * follow until an UNREGISTER_INTEREST message carrying that id releases the interest. Holding the
 * engine thread lets a test release interests before their id arrives. The message count taken
 * before each step shows how many releases were sent.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.services.message.MWMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Engine;

/** Interests in engine events: the id reply, later events and their release. */
public class MatlabInterestTest {
    @BeforeAll
    static void start() {
        Host.start();
    }

    /** The messages an interest has received, as "interest id" or "event text". */
    static class Rec implements CompletionObserver {
        final List<String> got = new ArrayList<>();
        public void completed(int status, Object result) {
            MWMessage m = (MWMessage) result;
            assertEquals(0, status);
            // The id reply carries INTEREST_STR. Any other message is taken as an event and
            // recorded by its STRING_STR text.
            got.add(m.findData(Matlab.INTEREST_STR) != null ? "id " + m.findData(Matlab.INTEREST_STR)
                                                           : "event " + m.findData(Matlab.STRING_STR));
        }
        int id() {
            // Strips the three-character "id " prefix from the first entry, which must be the id
            // reply.
            return Integer.parseInt(got.get(0).substring(3));
        }
    }

    /** Waits until the engine has handled what is posted now and what that posts in turn. */
    static void settle() {
        Engine.invokeAndWait(() -> { });
        // The second pass handles whatever the first pass posted, such as replies sent while it
        // ran.
        Engine.invokeAndWait(() -> { });
    }

    /** Keeps the engine thread busy until the latch opens (at most a few seconds). */
    static CountDownLatch holdEngine() {
        CountDownLatch hold = new CountDownLatch(1);
        // The task parks the engine thread for up to five seconds, so anything posted meanwhile
        // stays queued until hold opens.
        Matlab.whenMatlabReady(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
            }
        });
        return hold;
    }

    static Object released() {
        return Engine.last(Matlab.UNREGISTER_INTEREST).findData(Matlab.INTEREST_STR);
    }

    @Test
    void interestGetsItsIdThenEventsUntilReleased() {
        Matlab ml = new Matlab();
        Rec r = new Rec();
        Object ticket = ml.registerInterest(Matlab.GENERAL_FAMILY, Matlab.GEN_CMD_TEXT, r);
        settle();
        assertEquals(1, r.got.size(), "the id arrives: " + r.got);
        // The command text of this eval reaches the interest as an event, followed by the prompt
        // fired just after it.
        ml.evalNoOutput("cd here");
        Engine.fireEvent(Matlab.GENERAL_FAMILY, Matlab.GEN_CMD_PROMPT, ">> ");
        settle();
        assertEquals(List.of("event cd here", "event >> "), r.got.subList(1, r.got.size()));

        int n = Engine.count(Matlab.UNREGISTER_INTEREST);
        ml.unregisterInterest(ticket);
        settle();
        assertEquals(r.id(), released());
        // A second release of the same ticket sends nothing, nor does an unknown ticket; the count
        // of n + 1 below confirms this. The late event is not delivered either.
        ml.unregisterInterest(ticket);
        ml.unregisterInterest("bogus");
        Engine.fireEvent(Matlab.GENERAL_FAMILY, Matlab.GEN_CMD_TEXT, "late");
        settle();
        assertEquals(n + 1, Engine.count(Matlab.UNREGISTER_INTEREST));
        assertEquals(3, r.got.size(), "nothing after the release: " + r.got);
    }

    @Test
    void releaseBeforeTheIdArrivesIsSentWhenItComes() {
        Matlab ml = new Matlab();
        ml.unregisterAll();   // nothing registered yet: does nothing
        Rec r = new Rec();
        int n = Engine.count(Matlab.UNREGISTER_INTEREST);
        CountDownLatch hold = holdEngine();
        Object ticket = ml.registerInterest(Matlab.WORKSPACE_FAMILY, Matlab.WS_ADD, r);
        ml.unregisterInterest(ticket);
        // While the engine is held the id is unknown, so the release is kept back instead of sent.
        assertEquals(n, Engine.count(Matlab.UNREGISTER_INTEREST));
        hold.countDown();
        settle();
        assertEquals(n + 1, Engine.count(Matlab.UNREGISTER_INTEREST));
        assertEquals(r.id(), released());
        Engine.fireEvent(Matlab.WORKSPACE_FAMILY, Matlab.WS_ADD, "x");
        settle();
        assertEquals(1, r.got.size(), "only the id reply: " + r.got);
    }

    @Test
    void unregisterAllReleasesEachInterestWhenItsIdIsKnown() {
        MatlabMCR mcr = new MatlabMCR();
        Rec a = new Rec(), b = new Rec();
        Object ta = mcr.registerInterest(Matlab.DEBUG_FAMILY, Matlab.DEBUG_STOP, a);
        settle();
        int n = Engine.count(Matlab.UNREGISTER_INTEREST);
        CountDownLatch hold = holdEngine();
        Object tb = mcr.registerInterest(Matlab.DEBUG_FAMILY, Matlab.DEBUG_GO, b);
        // Here a already has its id and b does not. After settling, the count of n + 2, with b's
        // id released last, shows that a's release goes first and b's follows once its id arrives.
        mcr.unregisterAll();
        hold.countDown();
        settle();
        assertEquals(n + 2, Engine.count(Matlab.UNREGISTER_INTEREST));
        assertEquals(b.id(), released(), "the pending one goes last, once its id arrives");
        Engine.fireEvent(Matlab.DEBUG_FAMILY, Matlab.DEBUG_STOP, "stop");
        settle();
        assertEquals(1, a.got.size(), a.got.toString());
        assertEquals(1, b.got.size(), b.got.toString());

        // a new table, tickets keep counting, and an old ticket no longer releases anything
        Rec c = new Rec();
        Object tc = mcr.registerInterest(Matlab.DEBUG_FAMILY, Matlab.DEBUG_STOP, c);
        // Tickets are integers counted per MatlabMCR from 0, and unregisterAll does not reset the
        // counter.
        assertEquals(List.of(0, 1, 2), List.of(ta, tb, tc));
        // ta was already released by unregisterAll, so releasing it again sends nothing.
        mcr.unregisterInterest(ta);
        settle();
        assertEquals(n + 2, Engine.count(Matlab.UNREGISTER_INTEREST));
        mcr.unregisterInterest(tc);
        settle();
        assertEquals(c.id(), released());
    }
}
