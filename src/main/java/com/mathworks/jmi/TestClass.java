package com.mathworks.jmi;

/**
 * Test target of OpaqueJavaInterface.main, which prints its constructors and its testMethod.
 */
public class TestClass {
    public TestClass() {
    }

    public TestClass(int value) {
    }

    public void testMethod() {
    }

    public int testMethod(int value) {
        return value;
    }
}
