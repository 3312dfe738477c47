package com.mathworks.jmi.util;

import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class MLHelpers {

    private MLHelpers() {
    }

    /**
     * Checks if the name represents a non-M-file. Returns true if it is clear that name does not represent an m-file. Returns false otherwise.
     * 
     * @param name The name to test. May be a full path or partial filename.
     * @param testWhich whether or not this method can try to resolve name with <code>which</code> in order to decide the result.
     * @return a boolean
     */
    public static boolean isNotMFile(final String name, final boolean testWhich) {
        // A blank name returns false because it cannot be shown to be a non-M-file.
        if (StringUtils.isBlank(name)) {
            return false;
        }

        String functionOnPath = null;

        File f = new File(name);
        if (f.exists()) {
            functionOnPath = name;
        } else if (!f.exists() && testWhich) {
            Result result = MLCommands.which(name, TimeInterval.ONE_SEC);
            if (result.isOk() && StringUtils.isNotBlank((String) result.get())) {
                functionOnPath = (String) result.get();
            }
        }

        if (functionOnPath == null) {
            return false;
        }

        // The extension match ignores case, so "f.M" counts as an M-file. Any other or missing
        // extension, such as "f.mexw64", returns true.
        if (StringUtils.equalsIgnoreCase(FilenameUtils.getExtension(functionOnPath), "m")) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * Checks if the function content contains a function declaration
     * 
     * @param functionContent The content to test.
     * @return a boolean
     */
    public static boolean hasFunctionDeclaration(final String functionContent) {
        if (StringUtils.isBlank(functionContent)) {
            return false;
        }

        // Each character of the separator is a delimiter, and empty lines are never returned as
        // tokens. Stray carriage returns are removed by the strip.
        StringTokenizer eachLine = new StringTokenizer(functionContent, System.getProperty("line.separator"));
        while (eachLine.hasMoreTokens()) {
            String line = StringUtils.stripToNull(eachLine.nextToken());
            // Lines starting with % are comments and are skipped.
            if ((line != null) && !line.startsWith("%")) {
                String[] tokens = StringUtils.split(line);
                if (tokens.length == 0) {
                    continue;
                }

                // Only a first whitespace-separated word exactly equal to "function" counts, so
                // "function[a]=f" does not match.
                if ("function".equals(tokens[0])) {
                    return true;
                }
            }
        }

        return false;
    }

}
