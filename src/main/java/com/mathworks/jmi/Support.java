package com.mathworks.jmi;

/*
 * Support class.
 * Provides support for checking about the jmi platform.
 * 
 *
 */
public class Support {
    
    /** Do not allow this class to be instantiated. */
    private Support() {
	}
    /**
     * Checksum passed to the native code to ensure consistency between
     * native Jmi code and Support.java.
     */
    private static final long checksum = 166986902;
    
	/* JmiJavaLevel definitions (used to get boolean values for Support enable functions) */
    private static final int JMI_NONE    = 1;
    /**
     * These values are passed unchanged to NativeMatlab, so renumbering one changes which Java
     * level is queried.
     */
    private static final int JMI_JVM     = 2;
    private static final int JMI_AWT     = 3;
    private static final int JMI_SWING   = 4;
    private static final int JMI_MWT     = 5;
    private static final int JMI_DESKTOP = 6;
	
    /* JmiPlatform definitions (used to get String values for arch and computer enable functions) */
    private static final int JMIP_GLNX86   = 0;
    /**
     * Each value is a position in Computer, Arch and MexExt; all three tables must keep their
     * entries at these positions.
     */
    private static final int JMIP_GLNXA64  = 1;
    private static final int JMIP_MACI64   = 2;
    private static final int JMIP_PCWIN    = 3;
    private static final int JMIP_PCWIN64  = 4;
	
/*----------------------------------------------------------------
	public interface				
------------------------------------------------------------------*/	
    public static synchronized boolean useJVM() {
        return NativeMatlab.useJava(JMI_JVM);
    }
    public static synchronized boolean wasLevelRequestedJVM() {
        return NativeMatlab.wasJavaLevelRequested(JMI_JVM);
    }

    public static synchronized boolean useAWT() {
		return NativeMatlab.useJava(JMI_AWT);
    }
    public static synchronized boolean wasLevelRequestedAWT() {
        return NativeMatlab.wasJavaLevelRequested(JMI_AWT);
    }

    /** check if Swing is enabled */
    public static synchronized boolean useSwing() {
		return NativeMatlab.useJava(JMI_SWING);
    }

    /** check if the Swing level was requested */
    public static synchronized boolean wasLevelRequestedSwing() {
        return NativeMatlab.wasJavaLevelRequested(JMI_SWING);
    }

    /** check if MWT is enabled */
    public static synchronized boolean useMWT() {
		return NativeMatlab.useJava(JMI_MWT);
    }

    /** check if the MWT level was requested */
    public static synchronized boolean wasLevelRequestedMWT() {
        return NativeMatlab.wasJavaLevelRequested(JMI_MWT);
    }

    /** check if the desktop is enabled */
    public static synchronized boolean useDesktop() {
		return NativeMatlab.useJava(JMI_DESKTOP);
    }

    /** check if the desktop level was requested */
    public static synchronized boolean wasLevelRequestedDesktop() {
        return NativeMatlab.wasJavaLevelRequested(JMI_DESKTOP);
    }
    
    
/*------------------------------------------------------------------
	 private helper functions
------------------------------------------------------------------*/	
    private static int spIndex = -1;
    private static String indexString(final String[] table) {
        
        if(spIndex == -1) {
            try { // This checks the Java/C sync at runtime
                // The result is cached, with -1 meaning not yet looked up. The checksum lets the
                // native side check that it agrees with these constants.
                spIndex = NativeMatlab.platformIndex(checksum);
            } catch (UnsatisfiedLinkError e) {
                // Native platform lookup is unavailable
                return "Unknown";
            }
        }
        
        // The native index is used directly, so it must fall within 0..4. For example, 4 gives
        // "PCWIN64", "win64" and ".mexw64".
        return table[spIndex];
    }
/*----------------------------------------------------------------
	public interface				
------------------------------------------------------------------*/	
	/** 
	 * get all mex extensions supported by MATLAB
	 * @return	String[] of all mex extensions supported by MATLAB
	 */
	public static String[] allMexExtensions(){
		// Returns the shared array itself, so callers must not modify it or later calls see the
		// change.
		return MexExt;
	}
	
	/**
	 * Get all architectures supported by MATLAB
	 * @return	String[] of all architectures supported by MATLAB
	 */
	public static String[] allArches(){
		return Arch;
	}
		
	/** 
	 * get all computers supported by MATLAB
	 * @return	String[] of all computers supported by MATLAB
	 */
	public static String[] allComputers(){
		return Computer;
	}	
	
	/**get the current MATLAB architecture (e.g. glnxa64, maci64, win64, etc)*/
    public static String arch(){
         return indexString(Arch);
    }
    
    /** get the current MATLAB computer (e.g. GLNXA64, MACI64, PCWIN64, etc)*/
    public static String computer(){
        return indexString(Computer);
    }	
    
	/**
	 * Get the current MATLAB mexExtension for this platform (e.g. .mexa64, .mexmaci64, .mexw64, etc)
	 * @return	String mex extension for this platform
	 */
	public static String mexExtension(){
		return indexString(MexExt);
	}


/*----------------------------------------------------------------
	private variables				
------------------------------------------------------------------*/
    /** ordered by the JMIP_* platform indices */
    private static final String[] Computer = {
                "GLNX86",
                "GLNXA64",
                "MACI64",
                "PCWIN",
                "PCWIN64" };


    /** ordered by the JMIP_* platform indices */
    private static final String[] Arch = {
                "glnx86",
                "glnxa64",
                "maci64",
                "win32",
                "win64" };

	
	/** ordered by the JMIP_* platform indices */
	private static final String[] MexExt = {
				".mexglx",
				".mexa64",
				".mexmaci64",
				".mexw32",
				".mexw64" };	
	
}
