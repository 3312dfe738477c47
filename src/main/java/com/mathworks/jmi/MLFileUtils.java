/*
 * Classifies file names by their extension into MATLAB-related kinds and, on Macintosh, stamps
 * files with a four-character type and creator code. Most checks lower-case the name and then test
 * endsWith. isMFile lower-cases only on Windows, and the MEX checks compare case-sensitively
 * against extension tables taken from Support. resetFileType maps a name to a type code with
 * MacFileExtensionToFileType and packs that code and the creator code into ints. It then calls
 * com.apple.eio.FileManager through reflection, so this class holds no compile-time reference to
 * it.
 */
package com.mathworks.jmi;

import com.mathworks.util.FileUtils;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public class MLFileUtils {
    /**
     * EXT and ARCHES are used as parallel arrays: getMexArch returns ARCHES[i] for the index of
     * the first matching EXT entry, so both must keep the same order.
     */
    private final static String[] EXT = Support.allMexExtensions();
    private final static String[] ARCHES = Support.allArches();
    private final static String MEXEXT = Support.mexExtension();
    /**
     * Sentinel meaning that no extension matched; MacResetFileType leaves such files untouched.
     */
    private static final String kUnknownFileType = "????";   

    /**
     * Returns true if the file is an M, P or native MEX file.
     */
    public static boolean isMatlabRunnableFile(String fileName) {
        // The M and P tests here go through FileUtils rather than this class's own isMFile and
        // isPFile.
        return  (FileUtils.isMFile(fileName)) || 
            (FileUtils.isPFile(fileName)) ||
            (isANativeMexFile(fileName));
    }

    /**
     * Returns true if this is a MEX filename extension.
     * Does a case sensitive match.
     * @param fileName the file name
     * @return true if the name ends with a MEX extension
     */
    public static boolean isAMexFile(String fileName) {
        boolean isAMexFile = false;

        // Stops at the first extension that ends the name; an empty EXT table gives false.
        for (int i=0; i<EXT.length; i++) {
            if (fileName.endsWith(EXT[i])) {
                isAMexFile = true;
                break;
            }
        }
        return isAMexFile;
    }
            
    /**
     * Returns true if it has the right extension for this platform.
     */
    public static boolean isANativeMexFile(String fileName) {
        
        // True only when the name ends with the current platform's extension and that extension
        // also appears in the full table, so a MEX file built for another platform returns false.
        if (isAMexFile(fileName) &&
            fileName.endsWith(MEXEXT))
        {
            return true;
        }

        return false;
    }

    /**
     * Fetches the mex arch extension for the given mex filename.
     */
    public static String getMexArch(String fileName) {
        // Returns the empty string when no extension matches. When one extension is a suffix of
        // another, the order of EXT decides which arch is returned.
        String mexArch = "";
        for (int i=0; i<EXT.length; i++) {
            if (fileName.endsWith(EXT[i])) {
                mexArch = ARCHES[i];
                break;
            }
        }
        return mexArch;
    }
    
    public static boolean isMFile(String fileName) {
        // "Foo.M" counts as an M file on Windows but not on other platforms.
        if (PlatformInfo.isWindows()) { // make case insensitive on Windows
            fileName = fileName.toLowerCase();
        }
        return fileName.endsWith(".m");
    }
    
    public static boolean isMatFile(String fileName) {
        // Lower-cased on every platform, so "DATA.MAT" matches everywhere.
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".mat");
    }

    public static boolean isPFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".p");
    }
    
    public static boolean isMdlFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".mdl");
    }

    public static boolean isFigFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".fig");
    }

    public static boolean isStateflowFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".cdr");
    }

    public static boolean isHtmlFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".html") || fileName.endsWith(".htm");
    }    

    public static boolean isReportGenFile(String fileName) {
        fileName = fileName.toLowerCase(); 
        return fileName.endsWith(".rpt");
    }

    public static boolean isRtwFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".rtw");
    }
    
    public static boolean isTmfFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".tmf");
    }

    public static boolean isTlcFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".tlc");
    } 
         
    public static boolean isCFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".c");
    } 
            
    public static boolean isHFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".h");
    } 
            
    public static boolean isAdbFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".adb");
    } 
    
    public static boolean isAdsFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".ads");
    }

    public static boolean isRealtimeMatlabFile(String fileName) {
        fileName = fileName.toLowerCase();
        return (fileName.endsWith(".rtw") || 
                fileName.endsWith(".tmf") || 
                fileName.endsWith(".tlc") || 
                fileName.endsWith(".cgt"));
    }

    public static boolean isRealtimeExternalFile(String fileName) {
        fileName = fileName.toLowerCase();
        return (fileName.endsWith(".c") || 
                fileName.endsWith(".h") || 
                fileName.endsWith(".adb") || 
                fileName.endsWith(".ads"));
    }

    public static boolean isPdfFile(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".pdf");
    }

    private static String MacFileExtensionToFileType(String fileName) { 
        String fileType = kUnknownFileType;
        // This test is separate from the else-if chain below, so any later match overwrites it; a
        // name like "a.fig" matches nothing below and keeps "FIG0".
        if (isFigFile(fileName)) {
            fileType = "FIG0";
        }        
        if (isMFile(fileName)) {
            fileType = "MATF";
        } else if (isStateflowFile(fileName)) {
            fileType = "STAT";
        } else if (isReportGenFile(fileName)) {
            fileType = "RPT0";
        } else if (isMatFile(fileName)) {
            fileType = "MATW";
        } else if (isMdlFile(fileName)) {
            fileType = "MDLS";
        } else if (isAMexFile(fileName)) {
            fileType = "MEX0";
        } else if (isPFile(fileName)) {
            fileType = "PCod";
        } else if (isTlcFile(fileName)) {
            fileType = "TLC0";
        } else if (isTlcFile(fileName)) {
            fileType = "TLC0";
        } else if (isPdfFile(fileName)) {
            fileType = "PDF ";
        } else if (isHtmlFile(fileName)) {
            fileType = "HTML";            
        }
        return fileType;
    }

    public static void resetFileType(File file) {
        String fileName = file.toString();
        resetFileType(fileName);
    }
    
    private static void MacResetFileType(String fileName) {
        if (PlatformInfo.isMacintosh()) {
            String fileType = MacFileExtensionToFileType(fileName);
            // Skips the reflective call when the extension is not recognised.
            if (!fileType.equals(kUnknownFileType))
            {
                try{
                    // Looked up by name at run time, so nothing here depends on that class at
                    // compile time.
                    Class c = Class.forName("com.apple.eio.FileManager");
                    Class[] types = new Class[]{String.class, Integer.TYPE, Integer.TYPE };
                    java.lang.reflect.Method m = c.getDeclaredMethod("setFileTypeAndCreator", types);
                    // The static method is invoked with a null receiver, and both four-character
                    // codes are passed as packed ints.
                    m.invoke(null, new Object[]{fileName,  new Integer(MacCharCodeToInt(fileType)), new Integer(MacCharCodeToInt(MacMatlabAppSignature()))});
                }catch (Exception e){
                    // Any reflection or invocation failure is printed and not rethrown; the file
                    // keeps whatever type it had before.
                    System.out.println(e);
                }
            }
        }

    }
 
    
    /**
     * Does nothing outside Macintosh; MacResetFileType repeats the same platform check.
     */
    public static void resetFileType(String fileName) {
        if (PlatformInfo.isMacintosh()) {
            MacResetFileType(fileName);
        }
    }

    private static String MacMatlabAppSignature() {
        // four-character creator code for MATLAB
        return "MATL";
    }

    private static int MacCharCodeToInt(String fileType) {
        int v = 0;
        try {
            // Each MacRoman character encodes to one byte. The code needs at least four bytes, and
            // only the encoding exception is caught here.
            byte[] n = fileType.getBytes("MacRoman");
            // Packs the bytes big-endian: for "MATL", 0x4D<<24 | 0x41<<16 | 0x54<<8 | 0x4C gives
            // 0x4D41544C.
            v = n[0] << 24 | n[1] << 16 | n[2] << 8 | n[3] ;
        } catch (java.io.UnsupportedEncodingException e) {
            // If the encoding is unavailable, the method prints the error and returns 0.
            System.out.println(e);
        }

        return v;
    }


}
