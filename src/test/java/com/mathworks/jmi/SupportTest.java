/*
 * Checks that Support's Java level queries follow the system property "standin.javaLevel", and
 * that the platform name queries report the 64-bit Linux names.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class SupportTest {
    // levels 2 (JVM) to 6 (desktop), each as {use, wasLevelRequested}
    static final List<BooleanSupplier[]> LEVELS = List.of(
        new BooleanSupplier[] { Support::useJVM, Support::wasLevelRequestedJVM },
        new BooleanSupplier[] { Support::useAWT, Support::wasLevelRequestedAWT },
        new BooleanSupplier[] { Support::useSwing, Support::wasLevelRequestedSwing },
        new BooleanSupplier[] { Support::useMWT, Support::wasLevelRequestedMWT },
        new BooleanSupplier[] { Support::useDesktop, Support::wasLevelRequestedDesktop });

    @Test
    void javaLevelsFollowTheEngine() {
        try {
            // Tries every highest level from 1 to 6; level i + 2 must be on only when it is at
            // most the highest. For example, highest 3 turns on JVM and AWT only.
            for (int highest = 1; highest <= 6; highest++) {
                System.setProperty("standin.javaLevel", String.valueOf(highest));
                for (int i = 0; i < LEVELS.size(); i++) {
                    boolean on = i + 2 <= highest;
                    assertEquals(on, LEVELS.get(i)[0].getAsBoolean(), "use, level " + (i + 2) + " of " + highest);
                    assertEquals(on, LEVELS.get(i)[1].getAsBoolean(), "requested, level " + (i + 2) + " of " + highest);
                }
            }
        } finally {
            // The property is cleared in finally so that later tests see the default, under which
            // all five levels report on.
            System.clearProperty("standin.javaLevel");
        }
        for (BooleanSupplier[] level : LEVELS)
            assertTrue(level[0].getAsBoolean() && level[1].getAsBoolean());
    }

    @Test
    void platformNamesForThisMachine() {
        // These expectations hold only on a 64-bit Linux host.
        assertEquals("glnxa64", Support.arch());
        assertEquals("GLNXA64", Support.computer());
        assertEquals(".mexa64", Support.mexExtension());
    }
}
