package com.mathworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * Copies everything left in in to out. Neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }

    /**
     * True for a name ending in ".m"; the case is ignored on Windows only.
     */
    public static boolean isMFile(String fileName) {
        return hasExtension(fileName, ".m");
    }

    /**
     * True for a name ending in ".p"; the case is ignored on Windows only.
     */
    public static boolean isPFile(String fileName) {
        return hasExtension(fileName, ".p");
    }

    private static boolean hasExtension(String fileName, String ext) {
        int start = fileName.length() - ext.length();
        return start >= 0 && fileName.regionMatches(PlatformInfo.isWindows(), start, ext, 0, ext.length());
    }
}
