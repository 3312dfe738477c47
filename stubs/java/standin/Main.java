/*
 * Stand-in for the host engine (not part of the product): the host's start. It starts the
 * library, evaluates each line of standard input, and quits at the end of input.
 */
package standin;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Main {
    private Main() {
    }

    /**
     * Starts the library on the engine thread, as the engine does. The engine's natives are bound
     * first, so that classes which do not load the library themselves (UDDObject) find them.
     */
    public static void start() {
        System.loadLibrary("nativejmi");
        Engine.invokeAndWait(() -> callLibrary("setMatlabAvailable",
            new Class<?>[] { boolean.class, int.class, int.class, String.class },
            new Object[] { true, Matlab.COMMERCIAL, 63, System.getProperty("user.dir") }));
    }

    /**
     * Tells the library on the engine thread that the engine quits; 1 means a veto.
     */
    public static int quit() {
        Object[] result = new Object[1];
        Engine.invokeAndWait(() -> result[0] = callLibrary("matlabQuitting", new Class<?>[0], new Object[0]));
        return ((Integer) result[0]).intValue();
    }

    private static Object callLibrary(String name, Class<?>[] types, Object[] args) {
        try {
            Method method = Matlab.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Matlab library = new Matlab();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                String output = library.eval(line);
                if (output.length() > 0)
                    Engine.sOut.println(output);
            }
            catch (MatlabException e) {
                // the library drops the engine's message, so it is taken from the engine
                Engine.sOut.println("Error: " + (e.getMessage() != null ? e.getMessage() : Engine.lastError()));
            }
        }
        quit();
        System.exit(0);
    }
}
