/*
 * Sends short status messages as UDP datagrams to a log server, with all state held in static
 * fields. A non-null sThis means logging is enabled. startClient needs Support.useAWT() and a
 * local address. It builds the client, which resolves the server, opens a socket, sets sThis and
 * starts a low-priority thread. That thread sends LOGGING_ENABLED with machine details, sends any
 * deferred DESKTOP_START, and starts a Timer whose listener is this client. Each message is "name
 * padded to 16 chars, user@host, _TIME_[, details]". disable sends LOGGING_DISABLED before
 * clearing sThis, because dispatchMessage drops messages once sThis is null.
 */
package com.mathworks.jmi;

import com.mathworks.util.Timer;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends log messages as UDP datagrams to a remote log server.
 * <p>
 * AWT hangs are detected with a timer that fires every AWT_PING_SEC
 * seconds; if more than AWT_PING_SEC + AWT_TOLERANCE seconds pass between
 * two callbacks, an AWT_HANG message is sent.
 * <p>
 * A button is provided that puts a long-running action onto the AWT
 * queue to produce an AWT hang.
 */
public class RemoteLogClient implements Runnable, ActionListener
{
    private static final String DEFAULT_HOST = "logserver.example";
    private static final String DEFAULT_HOST_IP = "203.0.113.21";
    private static String sUserInfo = null;
    private static String sMachineDetails = null;
    public static final int DEFAULT_PORT = 2122;
    public static final String TIME_TOKEN = "_TIME_";
    /**
     * Volatile so a disable on one thread is seen by senders on others; this is the enabled flag
     * itself.
     */
    private static volatile RemoteLogClient sThis = null;
    /**
     * Together with AWT_TOLERANCE this gives a hang threshold of 1000 × (10 + 1) = 11 000 ms
     * between timer callbacks.
     */
    private static final int AWT_PING_SEC = 10;
    private static final int AWT_TOLERANCE = 1;
    private static final String sAliveString = "OK";
    private static final String LONGEST_STRING = "LOGGING_DISABLED";
    /**
     * 16, the length of "LOGGING_DISABLED"; shorter message names are padded to this width.
     */
    private static final int NORMALIZED_LENGTH = LONGEST_STRING.length();
    private static InetAddress sServerAddress;
    private static DatagramSocket sds;
    private static Timer sTimer;
    private static int sPort;
    /**
     * Time of the last timer callback, or of the timer start; actionPerformed measures gaps from
     * it.
     */
    private static long sAWTTime = 0;
    private static int sAliveCounter = 0;
    /**
     * Records a desktop start that arrived before the client was running, so the startup message
     * can send it later.
     */
    private static boolean sDesktopNotificationPending = false;
    
    // --------------------------------------------------------------------
    private RemoteLogClient(String server, int port) {
        prepareClient(server, port);
    }

    // --------------------------------------------------------------------
    /** 
     * Call {@link #startClient(String, int)} with {@link #DEFAULT_PORT} and
     * DEFAULT_HOST.
     */
    public static void startClient() {
        startClient(DEFAULT_HOST);
    }

    // --------------------------------------------------------------------
    /**
     * Call {@link #startClient(String, int)} with {@link #DEFAULT_PORT}
     * and the given remote host name.
     */
    public static void startClient(String server) {
        startClient(server, DEFAULT_PORT);
    }
    
    // --------------------------------------------------------------------
    /**
     * Starts the client if Support.useAWT() and it is not already running.
     */
    public static void startClient(String server, int port) {
        // A second call while enabled is ignored. The local address only gates startup, and a
        // failed lookup leaves the client off.
        if (!isCurrentlyEnabled() && Support.useAWT()) {
        
            String local = null;
            try {
                local = InetAddress.getLocalHost().getHostAddress();
            }
            catch (Throwable t) { }
            
            if (local != null) {
                sThis = new RemoteLogClient(server, port);
            }
        }
    }

    // --------------------------------------------------------------------
    /**
     * Returns whether the client has been started.
     */
    private static boolean isCurrentlyEnabled() {
        return sThis != null;
    }
    
    /**
     * Before the client runs, DESKTOP_START would be dropped by dispatchMessage, so it is deferred
     * instead.
     */
    public static void desktopStarted() {
        if (isCurrentlyEnabled())
            sendDesktopStartMessage();
        else
            sDesktopNotificationPending = true;
    }
    
    private static void sendDesktopStartMessage() {
        sendMessage("DESKTOP_START");
        sDesktopNotificationPending = false;
    }

    // --------------------------------------------------------------------
    private static void setHost(String remote) {
        // A failed lookup is ignored and leaves sServerAddress unchanged.
        try {
            sServerAddress = InetAddress.getByName(remote);
        }
        catch (Throwable t) {
        }
    }

    // --------------------------------------------------------------------
    private void prepareClient(String server, int port) {
        sPort = port;
        setHost(server);
        try {
            // On failure sds stays null; sends then throw inside dispatchMessage and are silently
            // dropped.
            sds = new DatagramSocket();
        }
        catch (Throwable t) {
        }

        // enabled before the thread sends the startup message
        sThis = this;
        Thread client = new Thread(this, "MATLAB Listener Client");
        client.setPriority(Thread.MIN_PRIORITY);
        client.start();
    }

    // --------------------------------------------------------------------
    private static String getMachineDetails() {
        // Built on first use and cached for later startup messages.
        if (sMachineDetails == null) {
            sMachineDetails = "(" + System.getProperty("os.name") + " " +
                                    System.getProperty("os.version") + ", " +
                                    System.getProperty("java.vendor") + " " +
                                    System.getProperty("java.version") + ")";
        }
        return sMachineDetails;
    }

    // --------------------------------------------------------------------
    private static String getUserInfo() {
        // The fallback stays in place if the host lookup throws; the string is computed once.
        if (sUserInfo == null) {
            sUserInfo = "Unknown_user@unknown_machine";
            try {
                String username = System.getProperty("user.name");
                sUserInfo = username + "@" + InetAddress.getLocalHost().getHostName();
            }
            catch (Throwable t) {
            }
        }
        return sUserInfo;
    }

    // --------------------------------------------------------------------
    private static void sendStartupMessage(String message) {
        dispatchMessage(constructMessageString(message, getMachineDetails()));
        if (sDesktopNotificationPending)
            sendDesktopStartMessage();
    }
    
    // --------------------------------------------------------------------
    public static void sendMessage(String message) {
        sendMessage(message, null);
    }
    
    // --------------------------------------------------------------------
    public static void sendMessage(String message, String details) {
        dispatchMessage(constructMessageString(message, details));
    }
    
    // --------------------------------------------------------------------
    public static String constructMessageString(String message, String details) {
        // Example: ("OK", null) gives "OK" plus 14 spaces, then ", user@host, _TIME_". TIME_TOKEN
        // is inserted literally.
        String toSend = normalize(message) + ", " + getUserInfo() + ", " + TIME_TOKEN;
        if (details != null)
            toSend += ", " + details;
        return toSend;
    }
    
    // --------------------------------------------------------------------
    public static String constructMessageString(String message) {
        return constructMessageString(message, null);
    }
    
    // --------------------------------------------------------------------
    private static String normalize(String toNormalize) {
        // Names of 16 or more chars pass through unchanged; a null message throws
        // NullPointerException here.
        String result = toNormalize;
        int length = toNormalize.length();
        if (length < NORMALIZED_LENGTH) {
            StringBuffer buf = new StringBuffer(toNormalize);
            for (int i = 0; i < (NORMALIZED_LENGTH - length); i++)
                buf.append(" ");
            result = buf.toString();
        }
        return result;
    }

    // --------------------------------------------------------------------
    public static void dispatchMessage(String toSend) {
        // Messages sent while disabled, or whose send fails, are discarded without notice.
        // getBytes uses the platform default charset.
        if (isCurrentlyEnabled()) {
            try {
                byte[] buf = toSend.getBytes();
                DatagramPacket packet = new DatagramPacket(buf, buf.length, sServerAddress, sPort);
                sds.send(packet);
            }
            catch (Throwable t) {
            }
        }
    }

    // --------------------------------------------------------------------
    public static void disable() {
        sendMessage("LOGGING_DISABLED");
        sThis = null;
        // The timer and socket exist only after run and prepareClient, hence the null checks.
        if (sTimer != null)
            sTimer.stop();
        if (sds != null)
            sds.close();
    }

    // --------------------------------------------------------------------
    public static void desktopExit() {
        // The exit notice must go out before disable clears sThis.
        RemoteLogClient.sendMessage("DESKTOP_EXIT");
        RemoteLogClient.disable();
    }

    // --------------------------------------------------------------------
    public static void makeHangButton() {
        // Does nothing unless the client is running, since sThis becomes the button's listener.
        if (isCurrentlyEnabled()) {
            Frame frame = new Frame("Hang AWT Thread");
            Button b = new Button("Stall");
            b.addActionListener(sThis);
            frame.add("Center", b);
            frame.setLocation(100, 100);
            frame.setSize(300, 100);
            frame.setVisible(true);
        }
    }

    // --------------------------------------------------------------------
    public void run() {
        sendStartupMessage("LOGGING_ENABLED");

        // Created on the client thread after the startup message, so the timer starts only once
        // logging is enabled.
        sTimer = new Timer(1000 * AWT_PING_SEC, this, 1, 10, "Remote Log Client");

        // The baseline is taken just before start, so the first gap is measured from here.
        sAWTTime = System.currentTimeMillis();

        sTimer.start();
    }
    
    // --------------------------------------------------------------------
    /**
     * Handles the "Stall" button and the timer callback. On each timer
     * callback, sends AWT_HANG if the previous callback is too far behind.
     */
    public void actionPerformed(ActionEvent e) {
        if ("Stall".equals(e.getActionCommand())) {
            // Button actions run on the AWT event thread, so this 100-second sleep blocks it and
            // lets the hang check be exercised.
            sThis.pause(100000);
        } 
        else {
            // Example: with the previous callback at t = 0, a callback at 11 500 ms exceeds 11 000
            // and sends AWT_HANG, while one at 10 000 ms does not.
            if (System.currentTimeMillis() - sAWTTime > 1000 * (AWT_PING_SEC + AWT_TOLERANCE))
                sendMessage("AWT_HANG");
                
            sAliveCounter++;
            if (sAliveCounter >= 60) { // 10 minute pulse
                sendMessage(sAliveString);
                // Reset after each "OK" so the pulse repeats every 60 callbacks.
                sAliveCounter = 0;
            }

            // Updated after the checks, so each gap is measured between consecutive callbacks.
            sAWTTime = System.currentTimeMillis();
        }
    }

    // --------------------------------------------------------------------
    private void pause(int millis) {
        try {
            // sleep is static and pauses the calling thread; an interrupt ends the pause early and
            // is ignored.
            Thread.currentThread().sleep(millis);
        }
        catch (Throwable t) {
        }
    }
}
