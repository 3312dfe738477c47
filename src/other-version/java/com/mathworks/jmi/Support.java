/*
 * Maps a platform index, fetched once from native code, to computer, architecture and extension
 * names held in three parallel tables, and forwards each use* query to NativeMatlab.useJava with a
 * fixed code. The tables share one index, so an entry added to one must be added at the same
 * position in all three.
 */
package com.mathworks.jmi;

public class Support
{
    private static final long checksum = 3851272724l;

    private Support() {}
    
    private static final int
        JMI_NONE    = 1,
        JMI_JVM     = 2,
        JMI_AWT     = 3,
        JMI_SWING   = 4,
        JMI_MWT     = 5,
        JMI_DESKTOP = 6;

    // Platform indices, in the order of the tables below.
    private static final int
        JMIP_GLNX86   = 0,
        JMIP_GLNXA64  = 1,
        JMIP_SOL2     = 2,
        JMIP_MAC      = 3,
        JMIP_PCWIN    = 4,
        JMIP_PCWIN64  = 5;

    private static final String[] Computer =
        { "GLNX86",   "GLNXA64",  "SOL2",  "MAC",  "PCWIN",  "PCWIN64" };
    private static final String[] Arch =
        { "glnx86",   "glnxa64",  "sol2",  "mac",  "win32",  "win64" };
    private static final String[] MexExt = 
        { ".mexglx",  ".mexa64",  ".mexsol",  ".mexmac",  ".mexw32",  ".mexw64" };


    public synchronized static boolean useJVM()
    { return NativeMatlab.useJava(JMI_JVM); }

    public synchronized static boolean useAWT()
    { return NativeMatlab.useJava(JMI_AWT); }

    public synchronized static boolean useSwing()
    { return NativeMatlab.useJava(JMI_SWING); }

    public synchronized static boolean useMWT()
    { return NativeMatlab.useJava(JMI_MWT); }

    public synchronized static boolean useDesktop()
    { return NativeMatlab.useJava(JMI_DESKTOP); }

    // Platform index, looked up once from native code.
    private static int spIndex = -1;

    /**
     * The native result is cached in spIndex. If the native library is missing, "Unknown" is
     * returned and spIndex stays -1, so the next call tries again. An index outside 0 to 5 would
     * throw ArrayIndexOutOfBoundsException.
     */
    private static String indexString(String[] table)
    {
        if (-1 == spIndex) {
            try {
                spIndex = NativeMatlab.platformIndex(3851272724l);
            }
            catch (UnsatisfiedLinkError e) {
                // Native library not available
                return "Unknown";
            }
        }
        return table[spIndex];
    }

    public static String[] allMexExtensions() {
        // The shared table itself is returned, so a caller writing into it changes what the
        // matching lookup method reports afterwards; the same holds for the next two methods.
        return MexExt;
    }

    public static String[] allArches() {
        return Arch;
    }

    public static String[] allComputers() {
        return Computer;
    }

    public static String arch() 
    {
        return indexString(Arch);
    }

    public static String computer()
    {
        return indexString(Computer);
    }

    public static String mexExtension()
    {
        return indexString(MexExt);
    }
}
