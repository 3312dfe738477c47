package com.mathworks.jmi.bean;

import org.junit.jupiter.api.Test;

public class ZzProbeTest {
    static final java.io.PrintStream O = new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true);
    @Test
    void probe() throws Exception {
        com.mathworks.jmi.Host.start();
        UDDBeanClass.main(new String[0]);
        Class c = UDDBeanClass.getUDDBeanClass("fig");
        for (java.beans.PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(c).getPropertyDescriptors())
            O.println("PD " + pd.getName() + " " + pd.getPropertyType() + " " + pd.getReadMethod() + " " + pd.getWriteMethod() + " " + pd.getPropertyEditorClass());
        Class lc = ListenerClassServer.getListenerClass(java.awt.event.ActionListener.class);
        O.println("LC " + lc + " " + java.util.Arrays.toString(lc.getConstructors()));
        Class lc2 = ListenerClassServer.getListenerClass(java.awt.event.MouseListener.class);
        O.println("LC " + lc2 + " " + java.util.Arrays.toString(lc2.getMethods()));
    }
}
