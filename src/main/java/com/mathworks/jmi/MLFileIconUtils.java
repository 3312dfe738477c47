package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/**
 * Support for obtaining file icons with MATLAB file icons taking precedence
 * over removable media icons.
 */
public final class MLFileIconUtils
{
    /**
     * Are we running under the automated test account
     */
    private static final boolean IS_BATSERVE = "autotest".equals(System.getProperties().getProperty("user.name"));
    /**
     * jfc of JFileChooser used for Apple
     */
    private static final JFileChooser sChooser = PlatformInfo.isMacintosh() ? new JFileChooser() : null;

    /**
     * The icon for files
     */
    private static ImageIcon[] sFilePic;
        
    /**
     * The folder index
     */
    private final static int FOLDER_PIC = 0;
    /**
     * Each index is one more than the previous, from FOLDER_PIC 0 to MATLAB_PIC 11.
     */
    private final static int M_PIC = 1;
    private final static int MAT_PIC = M_PIC + 1;
    private final static int P_PIC = MAT_PIC + 1;
    private final static int MDL_PIC = P_PIC + 1;
    private final static int TLC_PIC = MDL_PIC + 1;
    private final static int HTML_PIC = TLC_PIC + 1;
    private final static int MEX_PIC = HTML_PIC + 1;
    private final static int PDF_PIC = MEX_PIC + 1;
    private final static int DATA_PIC = PDF_PIC + 1;
    private final static int DOC_PIC = DATA_PIC + 1;
    private final static int MATLAB_PIC = DOC_PIC + 1;

    //----------------------------------------------
    // Initialize static variables
    //----------------------------------------------
    static {
        String sPicNames1 = "/com/mathworks/mwswing/resources/";
        // A throwaway instance supplies the Class used to resolve the resource paths, which are
        // absolute from the classpath root.
        MLFileIconUtils dummyObj = new MLFileIconUtils();
        Class thisClass = dummyObj.getClass();

        // MATLAB_PIC is the last index, so MATLAB_PIC + 1 gives 12 slots. An icon added after
        // MATLAB_PIC needs this size changed.
        sFilePic = new ImageIcon[MATLAB_PIC + 1];
        sFilePic[FOLDER_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "folder.gif"));
        sFilePic[M_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "m.gif"));
        sFilePic[MAT_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "mat.gif"));
        sFilePic[P_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "p.gif"));
        sFilePic[MDL_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "mdl.gif"));
        sFilePic[TLC_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "tlc.gif"));
        sFilePic[HTML_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "html.gif"));
        sFilePic[MEX_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "mex.gif"));
        sFilePic[PDF_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "pdf.gif"));
        sFilePic[DATA_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "data.gif"));
        sFilePic[DOC_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "document.gif"));
        sFilePic[MATLAB_PIC] = new ImageIcon(thisClass.getResource(sPicNames1 + "matlabicon16.gif"));
    }

    /**
     * The non-instantiable constructor.
     */
    private MLFileIconUtils(){}

    /**
     * Returns a MATLAB specific file icon when available for the the specified
     * file.  If a MATLAB specific icon is not available, a native file
     * icon is returned.  Otherwise, a generic icon is returned.
     * 
     * @param aFile a file
     * @param aIsFolder true if the file is a folder; false otherwise
     * @return the associated icon
     */
    public static Icon getFileIcon(final File aFile, final boolean aIsFolder)
    {
        // On X Windows folders always get the generic folder icon and skip the native lookup.
        if (aIsFolder && PlatformInfo.isXWindows()) {
            return  getGenericFolderIcon();
        }

        String aFileName;
        Icon result = null;
        aFileName = aFile.getName();

        /**
         * Try to obtain a MATLAB specific icon
         */
        if (!aIsFolder) {
            // Folders skip the extension test, so a directory named like "x.m" does not get a file
            // icon.
            result = getMatlabFileIcon(aFileName);
        }

        /**
         * Try to obtain a native icon
         */
        if (result == null) {
            // The native icon is tried only when no MATLAB icon matched, which is how MATLAB icons
            // take precedence.
            result = getNativeFileIcon(aFile);
        }

        /**
         * Obtain a generic icon
         */
        if (result == null) {
            // The generic icon is the last fallback, chosen by extension or by the folder flag.
            result = getNonMatlabFileIcon(aFileName, aIsFolder);
        }

        return result;
    }

    /**
     * Returns the generic folder icon
     * 
     * @return the generic folder icon
     */
    private static Icon getGenericFolderIcon()
    {
        return sFilePic[FOLDER_PIC];
    }

    /**
     * Returns a MATLAB specific icon based on the specified file name, if one exists.
     * Otherwise, null is returned.
     * 
     * @param aFileName the file name
     * @return the file icon; null if not found
     */
    private static Icon getMatlabFileIcon(final String aFileName)
    {
        ImageIcon result = null;

        // The first match wins. Stateflow and report files share the M-file icon. The MEX test is
        // case-sensitive while the other tests lowercase the name.
        if (MLFileUtils.isMFile(aFileName)
            || MLFileUtils.isStateflowFile(aFileName)
            || MLFileUtils.isReportGenFile(aFileName)) {

            result = sFilePic[M_PIC];
                
        } else if (MLFileUtils.isMatFile(aFileName)) {

            result = sFilePic[MAT_PIC];
            
        } else if (MLFileUtils.isPFile(aFileName)) {

            result = sFilePic[P_PIC];
            
        } else if (MLFileUtils.isMdlFile(aFileName)) {

            result = sFilePic[MDL_PIC];
            
        } else if (MLFileUtils.isTlcFile(aFileName)) {

            result = sFilePic[TLC_PIC];
            
        } else if (MLFileUtils.isFigFile(aFileName)) {

            result = sFilePic[MATLAB_PIC];
            
        } else if (MLFileUtils.isAMexFile(aFileName)) {

            result = sFilePic[MEX_PIC];
            
        } else if (MLFileUtils.isHtmlFile(aFileName)) {

            result = sFilePic[HTML_PIC];

        } else if (PlatformInfo.isXWindows() && MLFileUtils.isPdfFile(aFileName)) {

            // PDFs get this icon only on X Windows; elsewhere they fall through to the native
            // lookup.
            result = sFilePic[PDF_PIC];
        }

        return result;
    }

    /**
     * Attempts to locate a native icon from the operating system for the file
     * associated with the file identifier.
     * 
     * @param aFile a file
     * @return the native icon, if any; null otherwise
     */
    private static Icon getNativeFileIcon(final File aFile)
    {
        Icon result = null;

        // Native file icons are not looked up under Unix, nor when
        // running under the automated test account.

        if (!PlatformInfo.isXWindows() &&
            !IS_BATSERVE &&
            aFile.exists()) {
            // Native icons are looked up only on non-X platforms, outside the automated test
            // account, and for files that exist.
            try {
                // Resolve the shell folder first; fails if the file is gone.
                ShellFolder.getShellFolder(aFile);
                try {
                    // sChooser is non-null only on Macintosh.
                    if (sChooser != null) {
                        // Use javax.swing.JFileChooser to get the Icon on Apple.
                        result = sChooser.getIcon(aFile);
                    }
                    else
                    {
                        result = FileSystemView.getFileSystemView().getSystemIcon(aFile);
                    }
                } catch (Exception e) {
                    /**
                     * Errors may occur when the disk is swapped.
                     * Just continue processing.
                     */
                }

            } catch (FileNotFoundException e) {
                /**
                 * Errors may occur when the disk is swapped under Windows.
                 * Just continue processing.
                 */
            }
        }

        return result;
    }

    /**
     * Returns the icon for the associated non-MATLAB file.
     * 
     * @param aFileName the file name
     * @param aIsFolder true if the file is a folder; false otherwise
     * @return the icon for the associated non-MATLAB file
     */
    private static Icon getNonMatlabFileIcon(final String aFileName,
                                             final boolean aIsFolder)
    {
        if (aIsFolder) {
            return getGenericFolderIcon();
        }

        String lFileName = aFileName;

        // Lowercasing only on Windows makes the match case-insensitive there. Elsewhere "x.GIF"
        // gets the document icon.
        if (PlatformInfo.isWindows()) {
            lFileName = lFileName.toLowerCase();
        }

        if (lFileName.endsWith(".gif") ||
            lFileName.endsWith(".cur") ||
            lFileName.endsWith(".hdf") ||
            lFileName.endsWith(".ico") ||
            lFileName.endsWith(".jpg") ||
            lFileName.endsWith(".jpeg") ||
            lFileName.endsWith(".mat") ||
            lFileName.endsWith(".avi") ||
            lFileName.endsWith(".png") ||
            lFileName.endsWith(".au") ||
            lFileName.endsWith(".snd") ||
            lFileName.endsWith(".wav") ||
            lFileName.endsWith(".csv") ||
            lFileName.endsWith(".xls") ||
            lFileName.endsWith(".wk1") ||
            lFileName.endsWith(".tif") ||
            lFileName.endsWith(".tiff") ||
            lFileName.endsWith(".txt") ||
            lFileName.endsWith(".dat") ||
            lFileName.endsWith(".dlm") ||
            lFileName.endsWith(".tab") ||
            lFileName.endsWith(".bmp") ||
            lFileName.endsWith(".pcx")) {

            // Known image, sound and tabular data extensions share the data icon.
            return sFilePic[DATA_PIC];

        } else {

            // Every other non-folder name gets the document icon.
            return sFilePic[DOC_PIC];
        }
    }
}
