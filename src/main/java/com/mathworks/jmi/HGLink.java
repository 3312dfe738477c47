/*
 * Answers handle-graphics queries with fixed sample data instead of native lookups. Handle 0 is
 * "root" with the single child 1.0. Any handle for which handle − 1.0 < 0.001 is a "figure" with
 * children 1.1, 1.2 and 1.3; every other handle is "axes" with no children. Style is always
 * STYLE_PUSHBUTTON and the tag is always empty.
 */
package com.mathworks.jmi;

public class HGLink {

    public static final int STYLE_PUSHBUTTON = 0;
    public static final int STYLE_SLIDER = 1;
    public static final int STYLE_RADIO_BUTTON = 2;
    public static final int STYLE_CHECKBOX = 3;
    public static final int STYLE_EDIT_TEXT = 4;
    public static final int STYLE_TEXT = 5;
    public static final int STYLE_FRAME = 6;
    public static final int STYLE_POPUP_MENU = 7;
    public static final int STYLE_LIST = 8;
    public static final int STYLE_TOGGLE_BUTTON = 9;

    public HGLink() {
    }

    public String getHGClass(double handle) {
        String result = "";
        if (handle == 0.0) {
            result = "root";
        }
        else if ((handle - 1.0) < 0.001) {
            result = "figure";
        }
        else {
            result = "axes";
        }
        return result;
    }

    public int getStyle(double handle) {
        return STYLE_PUSHBUTTON;
    }

    public double[] getChildren(double handle) {
        double[] result = null;
        if (handle == 0.0) {
            result = new double[1];
            result[0] = 1.0;
        }
        else if ((handle - 1.0) < 0.001) {
            result = new double[3];
            result[0] = 1.1;
            result[1] = 1.2;
            result[2] = 1.3;
        }
        else {
            result = new double[0];
        }
        return result;
    }

    public String getTag(double handle) {
        return "";
    }

    private native String nativeGetHGClass(double handle);
    private native int nativeGetStyle(double handle);
    private native double[] nativeGetChildren(double handle);
    private native String nativeGetTag(double handle);

}
