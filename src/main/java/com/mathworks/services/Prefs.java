package com.mathworks.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.mathworks.util.Log;

/**
 * The program's preferences, kept in prefs.properties in the folder named by the system
 * property "jmi.prefsdir", or else in .jmi under the user's home.
 */
public class Prefs {
    private static final File sFile = new File(System.getProperty("jmi.prefsdir",
        System.getProperty("user.home") + File.separator + ".jmi"), "prefs.properties");
    private static final Properties sPrefs = new Properties();

    static {
        if (sFile.isFile()) {
            try (InputStream in = new FileInputStream(sFile)) {
                sPrefs.load(in);
            }
            catch (IOException e) {
                Log.logException(e);
            }
        }
    }

    private Prefs() {
    }

    /**
     * Writes the preferences to their file. A failure is logged, not thrown.
     */
    public static synchronized void save() {
        sFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(sFile)) {
            sPrefs.store(out, null);
        }
        catch (IOException e) {
            Log.logException(e);
        }
    }
}
