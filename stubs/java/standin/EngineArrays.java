/*
 * Stand-in for the host engine (not part of the product): the engine's arrays behind MLArrayRef
 * and the REF_CMD requests that read them.
 */
package standin;

import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.services.message.MWMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Arrays are made by the host side with createArray and live until a DISPOSE; the data is kept as
 * given: double[], byte[] for uint8, String for char, MLArrayRef[] for a cell and a map of field
 * name to one MLArrayRef per element for a struct.
 */
public class EngineArrays {
    // REF_CMD commands
    private static final int DISPOSE = 0;
    private static final int GET_DATA = 1;
    private static final int CONVERT_IMAGEDATA = 2;
    private static final int CONVERT_CDATA = 3;
    private static final int CELL_AT = 4;
    private static final int CELL_INFO_AT = 5;
    private static final int IS_CELL_STR = 6;
    private static final int FIELD_AT = 7;
    private static final int FIELD_INFO_AT = 8;
    private static final int FIELD_NAMES = 9;

    private static final Map<Long, Object> sData = new HashMap<Long, Object>();
    private static long sNextRef = 1;

    private static final Method sCreate;
    private static final Field sRef;

    static {
        try {
            sCreate = MLArrayRef.class.getDeclaredMethod("createMLArrayRef", long.class,
                                                         int[].class, int.class, int.class);
            sCreate.setAccessible(true);
            sRef = MLArrayRef.class.getDeclaredField("fRef");
            sRef.setAccessible(true);
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private EngineArrays() {
    }

    /**
     * A new engine array of this size and MLArrayRef type; elements of a cell (Object[]) or of a
     * struct (Map of field name to Object[]) that are not MLArrayRefs become arrays first.
     */
    public static synchronized MLArrayRef createArray(int[] dims, int type, Object data) {
        if (type == MLArrayRef.mxCELL_CLASS)
            data = toArrays((Object[]) data);
        if (type == MLArrayRef.mxSTRUCT_CLASS) {
            Map<String, Object[]> fields = new LinkedHashMap<String, Object[]>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) data).entrySet())
                fields.put((String) field.getKey(), toArrays((Object[]) field.getValue()));
            data = fields;
        }
        long ref = sNextRef++;
        sData.put(ref, data);
        try {
            return (MLArrayRef) sCreate.invoke(null, ref, dims.clone(), type, 0);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A 1 x n array for a String (char), double[], byte[] (uint8), Number (1 x 1 double) or
     * Object[] (cell); an MLArrayRef is returned as it is.
     */
    public static MLArrayRef createArray(Object value) {
        if (value instanceof MLArrayRef)
            return (MLArrayRef) value;
        if (value instanceof String)
            return createArray(new int[] { 1, ((String) value).length() }, MLArrayRef.mxCHAR_CLASS, value);
        if (value instanceof double[])
            return createArray(new int[] { 1, ((double[]) value).length }, MLArrayRef.mxDOUBLE_CLASS, value);
        if (value instanceof byte[])
            return createArray(new int[] { 1, ((byte[]) value).length }, MLArrayRef.mxUINT8_CLASS, value);
        if (value instanceof Number)
            return createArray(new int[] { 1, 1 }, MLArrayRef.mxDOUBLE_CLASS,
                               new double[] { ((Number) value).doubleValue() });
        return createArray(new int[] { 1, ((Object[]) value).length }, MLArrayRef.mxCELL_CLASS, value);
    }

    private static MLArrayRef[] toArrays(Object[] values) {
        MLArrayRef[] arrays = new MLArrayRef[values.length];
        for (int i = 0; i < values.length; i++)
            arrays[i] = createArray(values[i]);
        return arrays;
    }

    /**
     * The engine reference of an array, 0 once disposed.
     */
    public static long getRef(MLArrayRef array) {
        try {
            return sRef.getLong(array);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Whether the engine still holds the array with this reference.
     */
    public static synchronized boolean exists(long ref) {
        return sData.containsKey(ref);
    }

    /**
     * Answers a REF_CMD request; the value goes under "result".
     */
    static synchronized Object refCommand(MWMessage msg) {
        MLArrayRef array = (MLArrayRef) msg.findData("arguments");
        long ref = getRef(array);
        Object data = sData.get(ref);
        Integer index = (Integer) msg.findData("value");
        switch (((Integer) msg.findData("cmd")).intValue()) {
            case DISPOSE:
                sData.remove(ref);
                return null;
            case GET_DATA:
                return data;
            case CONVERT_IMAGEDATA:
            case CONVERT_CDATA:
                return pixels(array.getDimensions(), data);
            case CELL_AT:
            case CELL_INFO_AT:
                return ((MLArrayRef[]) data)[index.intValue()];
            case IS_CELL_STR:
                for (MLArrayRef cell : (MLArrayRef[]) data) {
                    if (!cell.isChar())
                        return Boolean.FALSE;
                }
                return Boolean.TRUE;
            case FIELD_AT:
            case FIELD_INFO_AT:
                return ((MLArrayRef[]) ((Map<?, ?>) data).get(msg.findData("string")))[index.intValue()];
            case FIELD_NAMES:
                return ((Map<?, ?>) data).keySet().toArray(new String[0]);
            default:
                return null;
        }
    }

    /**
     * M x N x 3 double (0..1) or uint8 data, stored column first, as M * N packed RGB pixels
     * stored row first.
     */
    private static int[] pixels(int[] dims, Object data) {
        int m = dims[0];
        int n = dims[1];
        int[] pixels = new int[m * n];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                int rgb = 0xff;
                for (int k = 0; k < 3; k++)
                    rgb = (rgb << 8) | channel(data, i + j * m + k * m * n);
                pixels[i * n + j] = rgb;
            }
        }
        return pixels;
    }

    private static int channel(Object data, int at) {
        if (data instanceof byte[])
            return ((byte[]) data)[at] & 0xff;
        double v = Math.max(0.0, Math.min(1.0, ((double[]) data)[at]));
        return (int) Math.round(v * 255);
    }
}
