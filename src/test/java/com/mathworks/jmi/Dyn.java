package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import standin.Engine;

/** Builds class folders and jars for the tests, and captures what they print. */
public final class Dyn {
    private Dyn() {
    }

    /** Compiles pairs of (class name, source) into out and returns out. */
    public static Path compile(Path out, String... nameAndSource) throws IOException {
        Path src = Files.createTempDirectory("dynsrc");
        List<String> args = new ArrayList<>(List.of("-d", out.toString()));
        for (int i = 0; i < nameAndSource.length; i += 2) {
            Path f = src.resolve(nameAndSource[i].replace('.', '/') + ".java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, nameAndSource[i + 1]);
            args.add(f.toString());
        }
        Files.createDirectories(out);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IllegalStateException("compile failed");
        return out;
    }

    /** Packs every file under dir into jar and returns jar. */
    public static Path jar(Path jar, Path dir) throws IOException {
        try (OutputStream os = Files.newOutputStream(jar); JarOutputStream jos = new JarOutputStream(os);
             Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jos.putNextEntry(new JarEntry(dir.relativize(p).toString().replace('\\', '/')));
                jos.write(Files.readAllBytes(p));
                jos.closeEntry();
            }
        }
        return jar;
    }

    public interface Job { void run() throws Exception; }

    /** Runs job and returns what it printed to System.out. */
    public static String out(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** Runs job while the engine thread is held, so what it queues can be seen before the engine drains it. */
    public static void whileEngineBusy(Job job) throws Exception {
        CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
        new MatlabLooper().postMatlabRequest(() -> {
            busy.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        try {
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            job.run();
        } finally {
            release.countDown();
        }
        Engine.invokeAndWait(() -> { });
    }
}
