/*
 * Drives RemoteLogClient against a UDP socket bound to loopback, reading each datagram it sends
 * and comparing it with constructMessageString. Reflection reads and writes the client's private
 * static fields: the running client in sThis and the timer state. The first test starts the
 * client, later ones use it, and the last disables it and checks that nothing more is sent. Each
 * receive waits at most 3 s, so a missing message fails the test instead of hanging it.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** RemoteLogClient keeps one client for the JVM: these run in order on one local socket. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RemoteLogClientTest {
    private static final String LOOPBACK = "127.0.0.1";
    private static DatagramSocket sServer;

    @BeforeAll
    static void open() throws Exception {
        Host.start();
        // Port 0 lets the system pick a free port, which start() passes to the client.
        sServer = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
        sServer.setSoTimeout(3000);
    }

    @AfterAll
    static void close() throws Exception {
        // Stops a client still running when an earlier failure kept the last test from disabling
        // it.
        if (get("sThis") != null)
            RemoteLogClient.disable();
        sServer.close();
    }

    private static Object get(String name) throws Exception {
        Field f = RemoteLogClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = RemoteLogClient.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static String receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        sServer.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    private static void start() {
        RemoteLogClient.startClient(LOOPBACK, sServer.getLocalPort());
    }

    @Test
    @Order(1)
    void startSendsTheStartupMessageThenThePendingDesktopStart() throws Exception {
        // No client exists yet, so the desktop start is held and sent right after the startup
        // message.
        RemoteLogClient.desktopStarted();
        // Java level 2 makes startClient decline, as without AWT; the previous value is restored
        // in finally.
        String level = System.setProperty("standin.javaLevel", "2");
        try {
            start();
            assertNull(get("sThis"), "no client without AWT");
        }
        finally {
            if (level == null)
                System.clearProperty("standin.javaLevel");
            else
                System.setProperty("standin.javaLevel", level);
        }
        start();
        Object client = get("sThis");
        assertNotNull(client);
        String details = "(" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", "
            + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + ")";
        String startup = receive(); // first: the client thread caches the user name meanwhile
        assertEquals(RemoteLogClient.constructMessageString("LOGGING_ENABLED", details), startup);
        assertEquals(RemoteLogClient.constructMessageString("DESKTOP_START"), receive());
        // A second start, even to another port, keeps the running client.
        RemoteLogClient.startClient(LOOPBACK, 9);
        assertSame(client, get("sThis"), "a running client is kept");
    }

    @Test
    @Order(2)
    void messagesArePaddedAndSent() throws Exception {
        String who = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
        RemoteLogClient.sendMessage("OK");
        // Names under 16 characters are padded: "OK" is 2, plus 14 spaces; the 24-character name
        // is left as is, and details follow user@host and _TIME_.
        assertEquals("OK" + " ".repeat(14) + ", " + who + ", _TIME_", receive());
        RemoteLogClient.sendMessage("A_VERY_LONG_MESSAGE_NAME", "d, e");
        assertEquals("A_VERY_LONG_MESSAGE_NAME, " + who + ", _TIME_, d, e", receive());
        assertEquals("LOGGING_DISABLED, " + who + ", _TIME_", RemoteLogClient.constructMessageString("LOGGING_DISABLED"));
        RemoteLogClient.desktopStarted();
        assertEquals(RemoteLogClient.constructMessageString("DESKTOP_START"), receive());
    }

    @Test
    @Order(3)
    void timerCallbackReportsLateTicksAndTheTenMinutePulse() throws Exception {
        RemoteLogClient client = (RemoteLogClient) get("sThis");
        ActionEvent tick = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        set("sAWTTime", System.currentTimeMillis() - 12000);
        set("sAliveCounter", 58);
        EventQueue.invokeAndWait(() -> client.actionPerformed(tick));
        assertEquals(RemoteLogClient.constructMessageString("AWT_HANG"), receive());
        EventQueue.invokeAndWait(() -> client.actionPerformed(tick));
        assertEquals(RemoteLogClient.constructMessageString("OK"), receive(), "an on-time tick is no hang");
        assertEquals(0, get("sAliveCounter"));
    }

    @Test
    @Order(4)
    void hangButtonStallsThroughTheClient() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        RemoteLogClient.makeHangButton();
        Frame frame = Arrays.stream(Frame.getFrames())
            .filter(f -> f.isVisible() && "Hang AWT Thread".equals(f.getTitle())).findFirst().orElseThrow();
        try {
            Button stall = (Button) frame.getComponent(0);
            assertEquals("Stall", stall.getLabel());
            assertArrayEquals(new Object[] { get("sThis") }, stall.getActionListeners());
        }
        finally {
            frame.dispose();
        }
    }

    @Test
    @Order(5)
    void disableAndDesktopExitStopSending() throws Exception {
        RemoteLogClient.disable();
        assertEquals(RemoteLogClient.constructMessageString("LOGGING_DISABLED"), receive());
        assertNull(get("sThis"));
        // With no client this message is dropped, and no hang window is made either.
        RemoteLogClient.sendMessage("LOST");
        int frames = Frame.getFrames().length;
        RemoteLogClient.makeHangButton();
        assertEquals(frames, Frame.getFrames().length);

        start();
        assertTrue(receive().startsWith("LOGGING_ENABLED"), "LOST was not sent; the client restarts");
        // Desktop exit sends DESKTOP_EXIT, then disables the client, which sends LOGGING_DISABLED.
        RemoteLogClient.desktopExit();
        assertEquals(RemoteLogClient.constructMessageString("DESKTOP_EXIT"), receive());
        assertEquals(RemoteLogClient.constructMessageString("LOGGING_DISABLED"), receive());
        assertNull(get("sThis"));
    }
}
