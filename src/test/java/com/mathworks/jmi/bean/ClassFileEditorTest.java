/*
 * Builds a small class file from nothing with ClassFileEditor, then checks it from several sides.
 * The bytes are defined through a fresh SimpleClassLoader and run. They are written to disk and
 * read back into an editor that must reproduce them exactly, and the text dump is inspected. A
 * second test reads a written template, renames the class and one method, and reloads it. The
 * third runs main against the fixed template file name it expects. build is shared by all three
 * tests and uses slash-separated internal names throughout.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Dyn;
import com.mathworks.util.jarloader.SimpleClassLoader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ClassFileEditorTest implements ClassFileConstants, OpCode {
    static final byte ATHROW = (byte) 0xbf;

    /**
     * Each int keeps only its low byte, so a constant pool index passed as idx >> 8, idx becomes a
     * big-endian two-byte operand.
     */
    static byte[] code(int... ops) {
        byte[] b = new byte[ops.length];
        for (int i = 0; i < ops.length; i++)
            b[i] = (byte) ops[i];
        return b;
    }

    /** A class implementing IntSupplier: getAsInt gives the constant K, fail throws IOException. */
    static ClassFileEditor build(String name) {
        ClassFileEditor c = new ClassFileEditor();
        c.setClassDeclaration(name, null, new String[] { "java/util/function/IntSupplier" }, 33);
        int self = c.addClassRef(name);
        int init = c.addMethodRef(c.addClassRef("java/lang/Object"), "<init>", "()V");
        int io = c.addClassRef("java/io/IOException");
        int ioInit = c.addMethodRef(io, "<init>", "()V");
        c.addField("K", "I", AccPublic | AccStatic | AccFinal, c.addConstant(42));
        c.addField("BIG", "J", AccPublic | AccStatic | AccFinal, c.addConstant(1L << 40));
        c.addField("HALF", "D", AccPublic | AccStatic | AccFinal, c.addConstant(2.5));
        int k = c.addFieldRef(self, "K", "I");
        // The constructor runs aload_0, then invokespecial on Object.<init>, then return.
        c.addMethod("<init>", "()V", AccPublic, code(opc_aload_0, opc_invokespecial, init >> 8, init, opc_return), null);
        c.addMethod("getAsInt", "()I", AccPublic, code(opc_getstatic, k >> 8, k, opc_ireturn), null);
        // fail builds and throws an IOException. Its declared exception list is what
        // getExceptionTypes reports after loading, and what "ExceptionTable(" shows in the dump.
        c.addMethod("fail", "()V", AccPublic, code(opc_new, io >> 8, io, opc_dup, opc_invokespecial, ioInit >> 8, ioInit,
                                                   ATHROW), new String[] { "java/io/IOException" });
        return c;
    }

    static Class<?> load(String name, byte[] bytes) throws Exception {
        // A new loader per call lets separate tests define classes without sharing one loader's
        // namespace.
        SimpleClassLoader loader = SimpleClassLoader.createLoader("test", null);
        loader.defineClassFromBytes(name, bytes);
        return loader.loadClass(name);
    }

    @Test
    void builtClassRunsAndReadsBackFromItsFile(@TempDir Path dir) throws Exception {
        ClassFileEditor built = build("gen/Answer");
        byte[] bytes = built.writeBuffer();
        // The loader takes the dotted class name, while the editor was given the slash-separated
        // form.
        Class<?> c = load("gen.Answer", bytes);
        Object answer = c.getConstructor().newInstance();
        assertEquals(42, ((IntSupplier) answer).getAsInt());
        assertEquals(1L << 40, c.getField("BIG").getLong(null));
        assertEquals(2.5, c.getField("HALF").getDouble(null));
        assertArrayEquals(new Class<?>[] { IOException.class }, c.getMethod("fail").getExceptionTypes());
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> c.getMethod("fail").invoke(answer));
        assertInstanceOf(IOException.class, e.getCause());

        String file = dir.resolve("Answer.class").toString();
        built.writeFile(file);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(file)));
        ClassFileEditor back = new ClassFileEditor(file);
        assertArrayEquals(bytes, back.writeBuffer());
        // The long and double constants each take two constant pool slots, so the clone must step
        // past them to copy the pool correctly.
        assertArrayEquals(bytes, ((ClassFileEditor) back.clone()).writeBuffer(), "a clone past a long and a double");
        // Keeping only the first 30 bytes makes reading fail with a RuntimeException, as do a
        // missing file and an unwritable directory.
        Files.write(Paths.get(file), Arrays.copyOf(bytes, 30));
        assertThrows(RuntimeException.class, () -> new ClassFileEditor(file), "a truncated file");
        assertThrows(RuntimeException.class, () -> new ClassFileEditor(dir.resolve("none.class").toString()));
        assertThrows(RuntimeException.class, () -> built.writeFile(dir.resolve("no/dir/A.class").toString()));
        assertEquals("gen.Answer", back.getClassName());
        // Public methods are listed as name plus descriptor, with the constructor named after the
        // simple class name.
        assertEquals(List.of("Answer()V", "getAsInt()I", "fail()V"), List.of(back.getPublicMethods()));
        assertTrue(List.of(back.getClassesReferenced()).containsAll(
            List.of("gen.Answer", "java.lang.Object", "java.util.function.IntSupplier", "java.io.IOException")));
        assertTrue(List.of(back.getMethodsReferenced()).containsAll(
            List.of("java.lang.Object.Object()V", "java.io.IOException.IOException()V")));

        // Dyn.out captures what displayFile prints.
        String text = Dyn.out(back::displayFile);
        for (String s : List.of("magic: cafebabe", "major_version: 45", "minor_version: 3", "UTF8: gen/Answer",
                                "Int 42", "Long 1099511627776", "Double 2.5", "interfaces_count: 1",
                                "fields_count: 3", "methods_count: 3", "ConstantValue: ", "ExceptionTable(",
                                "SourceFile: ", "Code: 2a b7 "))
            assertTrue(text.contains(s), s);
    }

    @Test
    void aReadTemplateIsRenamedInPlace(@TempDir Path dir) throws Exception {
        String file = dir.resolve("t.class").toString();
        build("gen/Template").writeFile(file);
        ClassFileEditor t = new ClassFileEditor(file);
        // Renaming the class also renames the constructor as listed by getPublicMethods, which
        // then shows "Renamed()V".
        t.changeClassName("gen/Renamed");
        t.changeMethodName(0, "boom", t.addMethodDescriptor("()V"));
        assertEquals("gen.Renamed", t.getClassName());
        assertEquals(List.of("Renamed()V", "getAsInt()I", "boom()V"), List.of(t.getPublicMethods()));
        Class<?> c = load("gen.Renamed", t.writeBuffer());
        assertEquals(42, ((IntSupplier) c.getConstructor().newInstance()).getAsInt());
        assertNotNull(c.getMethod("boom"));

        // addUTF8 returns the existing entry when the same text is already in the pool.
        int utf = t.addUTF8("()I");
        assertEquals(utf, t.addUTF8("()I"), "one entry per text");
        // addMethodDescriptor always makes a new entry, even for text already present, and a later
        // addUTF8 with that text then finds this newest entry.
        int own = t.addMethodDescriptor("()I");
        assertNotEquals(utf, own);
        assertEquals(own, t.addUTF8("()I"), "the last of equal texts is found");
        int cls = t.addClassRef("java/lang/Object");
        assertEquals(cls, t.addClassRef("java/lang/Object"));
        assertEquals("java/lang/Object", t.getMethodDescriptor(t.addUTF8("java/lang/Object")));
    }

    @Test
    void mainDisplaysTheTemplateFileOfItsName() throws Exception {
        // main reads a fixed file name, which is resolved against the working directory. The test
        // writes a template there and deletes it in finally.
        Path file = Paths.get("").toAbsolutePath().resolve("d:\\JavaExperiments\\BeanGObject\\listenerclass.tmplt");
        Files.write(file, build("gen/Listener").writeBuffer());
        try {
            String text = Dyn.out(() -> ClassFileEditor.main(new String[0]));
            assertTrue(text.contains("UTF8: gen/Listener"), text);
            assertTrue(text.contains("methods_count: 3"));
        }
        finally {
            Files.delete(file);
        }
    }
}
