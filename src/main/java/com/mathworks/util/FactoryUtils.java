package com.mathworks.util;

/**
 * Keeps the hooks through which the rest of the program reaches the engine. Each is null until
 * set.
 */
public class FactoryUtils {
    private static FactoryUtilAdapter sDirectorySeed = null;
    private static FactoryUtilAdapter sCSHelpViewer = null;
    private static FactoryUtilAdapter sRestoreMatlabWindows = null;
    private static FactoryUtilAdapter sDisableMatlabWindows = null;
    private static FactoryUtilAdapter sProcessPendingEvents = null;
    private static FactoryUtilAdapter sProcessExposeEvents = null;
    private static FactoryUtilAdapter sMatlabWait = null;
    private static FactoryUtilAdapter sMatlabNotify = null;

    private FactoryUtils() {
    }

    /** getValue gives the engine's current folder. */
    public static void setDirectorySeed(FactoryUtilAdapter hook) { sDirectorySeed = hook; }
    public static FactoryUtilAdapter getDirectorySeed() { return sDirectorySeed; }

    /** callVoidMethod hands a value to the context help viewer. */
    public static void setCSHelpViewer(FactoryUtilAdapter hook) { sCSHelpViewer = hook; }
    public static FactoryUtilAdapter getCSHelpViewer() { return sCSHelpViewer; }

    /** callVoidMethod restores the engine's own windows. */
    public static void setRestoreMatlabWindows(FactoryUtilAdapter hook) { sRestoreMatlabWindows = hook; }
    public static FactoryUtilAdapter getRestoreMatlabWindows() { return sRestoreMatlabWindows; }

    /** callVoidMethod disables the engine's own windows. */
    public static void setDisableMatlabWindows(FactoryUtilAdapter hook) { sDisableMatlabWindows = hook; }
    public static FactoryUtilAdapter getDisableMatlabWindows() { return sDisableMatlabWindows; }

    /** callBooleanMethod processes the engine's pending events. */
    public static void setProcessPendingEvents(FactoryUtilAdapter hook) { sProcessPendingEvents = hook; }
    public static FactoryUtilAdapter getProcessPendingEvents() { return sProcessPendingEvents; }

    /** callBooleanMethod processes the engine's expose events. */
    public static void setProcessExposeEvents(FactoryUtilAdapter hook) { sProcessExposeEvents = hook; }
    public static FactoryUtilAdapter getProcessExposeEvents() { return sProcessExposeEvents; }

    /** callBooleanMethod waits on the engine thread; getValue gives the last failure's message. */
    public static void setMatlabWait(FactoryUtilAdapter hook) { sMatlabWait = hook; }
    public static FactoryUtilAdapter getMatlabWait() { return sMatlabWait; }

    /** callVoidMethod wakes the engine thread. */
    public static void setMatlabNotify(FactoryUtilAdapter hook) { sMatlabNotify = hook; }
    public static FactoryUtilAdapter getMatlabNotify() { return sMatlabNotify; }
}
