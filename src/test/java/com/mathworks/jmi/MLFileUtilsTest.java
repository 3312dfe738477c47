/*
 * Checks MLFileUtils' name-based file-type tests and MLFileIconUtils' choice of icon against fixed
 * file names. Answers that depend on the platform come from Support (the MEX extension and arch
 * lists) or from os.name instead of being written in, so the same assertions hold on each
 * platform. Private Mac helpers are reached through reflection. The icon checks read each icon's
 * description to get its image file name.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MLFileUtilsTest {
    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void runnableFilesAreMPAndThisPlatformsMex() {
        // This is the MEX extension of the running platform. It must appear in the full list, and
        // it is the only MEX extension that counts as runnable.
        String native_ = Support.mexExtension();
        assertTrue(List.of(Support.allMexExtensions()).contains(native_), native_);
        assertTrue(MLFileUtils.isMatlabRunnableFile("/x/f.m"));
        assertTrue(MLFileUtils.isMatlabRunnableFile("f.p"));
        assertTrue(MLFileUtils.isMatlabRunnableFile("f" + native_));
        assertFalse(MLFileUtils.isMatlabRunnableFile("f.mat"));
        assertFalse(MLFileUtils.isMatlabRunnableFile("f.m.txt"));
        // Counts the extensions reported as native. Exactly one may pass, so a result of none or
        // of two fails the test.
        int natives = 0;
        for (String ext : Support.allMexExtensions()) {
            assertTrue(MLFileUtils.isAMexFile("f" + ext), ext);
            assertEquals(ext.equals(native_), MLFileUtils.isMatlabRunnableFile("f" + ext), ext);
            natives += MLFileUtils.isANativeMexFile("f" + ext) ? 1 : 0;
        }
        assertEquals(1, natives);
        assertFalse(MLFileUtils.isAMexFile("F" + native_.toUpperCase()), "the MEX match is case-sensitive");
    }

    @Test
    void mexArchFollowsTheExtension() {
        // Support returns extensions and arches as parallel arrays, so index i of one belongs with
        // index i of the other.
        String[] ext = Support.allMexExtensions(), arch = Support.allArches();
        assertEquals(ext.length, arch.length);
        for (int i = 0; i < ext.length; i++)
            assertEquals(arch[i], MLFileUtils.getMexArch("dir/f" + ext[i]), ext[i]);
        assertEquals(Support.arch(), MLFileUtils.getMexArch("f" + Support.mexExtension()));
        // A bare ".mex" carries no arch suffix, so the expected arch is the empty string.
        assertEquals("", MLFileUtils.getMexArch("f.mex"));
    }

    @Test
    void fileTypeTestsByExtension() {
        // Each row holds a predicate, a name it must accept and a name it must reject. The
        // accepted names mix upper and lower case, so these tests ignore case. The rejected ones
        // show that only the final extension counts; for example "a.mat.m" is not a MAT file.
        Object[][] cases = {
            { (Predicate<String>) MLFileUtils::isMatFile, "a.MAT", "a.mat.m" },
            { (Predicate<String>) MLFileUtils::isPFile, "a.P", "a.mdl" },
            { (Predicate<String>) MLFileUtils::isMdlFile, "a.Mdl", "a.mdl2" },
            { (Predicate<String>) MLFileUtils::isFigFile, "a.FIG", "afig" },
            { (Predicate<String>) MLFileUtils::isStateflowFile, "a.cdr", "a.cd" },
            { (Predicate<String>) MLFileUtils::isHtmlFile, "a.HTM", "a.xhtml.txt" },
            { (Predicate<String>) MLFileUtils::isHtmlFile, "a.html", "a.htmx" },
            { (Predicate<String>) MLFileUtils::isReportGenFile, "a.rpt", "a.rtp" },
            { (Predicate<String>) MLFileUtils::isRtwFile, "a.RTW", "a.tmf" },
            { (Predicate<String>) MLFileUtils::isTmfFile, "a.tmf", "a.tlc" },
            { (Predicate<String>) MLFileUtils::isTlcFile, "a.TLC", "a.rtw" },
            { (Predicate<String>) MLFileUtils::isCFile, "a.C", "a.cc" },
            { (Predicate<String>) MLFileUtils::isHFile, "a.h", "a.hpp" },
            { (Predicate<String>) MLFileUtils::isAdbFile, "a.adb", "a.ads" },
            { (Predicate<String>) MLFileUtils::isAdsFile, "a.ADS", "a.adb" },
            { (Predicate<String>) MLFileUtils::isPdfFile, "a.Pdf", "a.pd" },
            { (Predicate<String>) MLFileUtils::isRealtimeMatlabFile, "a.cgt", "a.c" },
            { (Predicate<String>) MLFileUtils::isRealtimeExternalFile, "a.ADS", "a.tlc" },
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Predicate<String> p = (Predicate<String>) c[0];
            assertTrue(p.test((String) c[1]), (String) c[1]);
            assertFalse(p.test((String) c[2]), (String) c[2]);
        }
        // The realtime groups also accept the other extensions of their family, beyond the single
        // accepted name in the table above.
        for (String n : new String[] { "a.rtw", "a.tmf", "a.tlc" })
            assertTrue(MLFileUtils.isRealtimeMatlabFile(n), n);
        for (String n : new String[] { "a.c", "a.h", "a.adb" })
            assertTrue(MLFileUtils.isRealtimeExternalFile(n), n);
        // ".m" ignores case only on Windows (here: Linux)
        assertTrue(MLFileUtils.isMFile("a.m"));
        assertEquals(System.getProperty("os.name").startsWith("Windows"), MLFileUtils.isMFile("a.M"));
        // Whatever the platform decides about case, the runnable check on "a.M" must agree with
        // isMFile.
        assertEquals(MLFileUtils.isMFile("a.M"), MLFileUtils.isMatlabRunnableFile("a.M"));
    }

    @Test
    void resetFileTypeLeavesFilesAloneOffMacAndMapsMacTypes(@TempDir Path dir) throws Exception {
        // The timestamp and contents are recorded before resetFileType runs through both its File
        // and its String overloads. Off the Mac, both must be unchanged afterwards.
        File f = Files.writeString(dir.resolve("f.m"), "x=1").toFile();
        long modified = f.lastModified();
        MLFileUtils.resetFileType(f);
        MLFileUtils.resetFileType(f.getPath());
        assertEquals(modified, f.lastModified());
        assertEquals("x=1", Files.readString(f.toPath()));

        // the Mac type codes and their packing, which the Mac branch hands to the file manager
        Method type = MLFileUtils.class.getDeclaredMethod("MacFileExtensionToFileType", String.class);
        Method code = MLFileUtils.class.getDeclaredMethod("MacCharCodeToInt", String.class);
        type.setAccessible(true);
        code.setAccessible(true);
        // Each pair maps a file name to its expected four-character type code. "a.PDF" shows that
        // case is ignored, and an unknown extension gives "????".
        String[][] types = { { "a.fig", "FIG0" }, { "a.m", "MATF" }, { "a.cdr", "STAT" }, { "a.rpt", "RPT0" },
                             { "a.mat", "MATW" }, { "a.mdl", "MDLS" }, { "a.mexw32", "MEX0" }, { "a.p", "PCod" },
                             { "a.tlc", "TLC0" }, { "a.PDF", "PDF " }, { "a.htm", "HTML" }, { "a.txt", "????" } };
        for (String[] t : types)
            assertEquals(t[1], type.invoke(null, t[0]), t[0]);
        // Four characters are packed one byte each, first character highest. For example, 'M'
        // 0x4D, 'A' 0x41, 'T' 0x54 and 'L' 0x4C give 0x4D41544C, and the trailing space of "PDF "
        // becomes 0x20 in the low byte.
        assertEquals(0x4D41544C, code.invoke(null, "MATL"));
        assertEquals(0x50444620, code.invoke(null, "PDF "));
    }

    private static String iconName(Icon icon) {
        // The description is the icon's resource path. Only the part after the last '/' is
        // compared, so the folder that holds the images does not matter.
        String d = ((ImageIcon) icon).getDescription();
        return d.substring(d.lastIndexOf('/') + 1);
    }

    @Test
    void fileIconsForFoldersEngineDataAndOtherFiles(@TempDir Path dir) throws Exception {
        // With the folder flag set, a real folder gets the folder icon.
        assertEquals("folder.gif", iconName(MLFileIconUtils.getFileIcon(dir.toFile(), true)));
        String[][] icons = {
            { "f.m", "m.gif" }, { "f.cdr", "m.gif" }, { "f.rpt", "m.gif" }, { "f.MAT", "mat.gif" },
            { "f.p", "p.gif" }, { "f.mdl", "mdl.gif" }, { "f.tlc", "tlc.gif" }, { "f.fig", "matlabicon16.gif" },
            { "f.mexw64", "mex.gif" }, { "f.htm", "html.gif" }, { "f.pdf", "pdf.gif" },
            { "f.csv", "data.gif" }, { "f.tiff", "data.gif" }, { "f.wav", "data.gif" },
            { "f.GIF", "document.gif" }, { "f.doc", "document.gif" }, { "noext", "document.gif" },
        };
        // Only f.csv exists on disk. The other names point at missing files and still get the icon
        // of their extension, while unmatched names such as "f.GIF" and "noext" fall back to
        // document.gif.
        Files.writeString(dir.resolve("f.csv"), "1,2");
        for (String[] c : icons)
            assertEquals(c[1], iconName(MLFileIconUtils.getFileIcon(new File(dir.toFile(), c[0]), false)), c[0]);
    }
}
