/*
 * Checks OJSecurityManager in two ways. The first test compiles Adder into a temporary folder and
 * builds a shared library with gcc. It then runs the native host binary with the code base URL,
 * the main class, the library and two function names, and matches the combined output. The second
 * test checks that implicit code sources form one stack per thread, and that the manager keeps no
 * finished thread reachable.
 */
package com.seltatec.omnijava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OJSecurityManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * BASE is replaced with the folder path before compiling. main calls the native add, then
     * reads its own class file twice: once directly, and once inside a PrivilegedAction whose run
     * is called directly rather than through AccessController. Each outcome is printed.
     */
    private static final String Adder = """
        public class Adder
        {
            static native int add (int a, int b);

            public static void main (String[] args)
            {
                System.out.println("1 + 2 = " + add(1, 2));
                java.io.File self = new java.io.File("BASE/Adder.class");
                try {
                    self.length();
                } catch (SecurityException e) {
                    System.out.println("refused: " + e.getMessage());
                }
                try {
                    System.out.println("privileged: " + new java.security.PrivilegedAction<Long>() {
                        public Long run () { return self.length(); }
                    }.run());
                } catch (SecurityException e) {
                    System.out.println("privileged refused: " + e.getMessage());
                }
            }
        }
        """;

    @Test
    public void hostRunsCodeBaseWithItsCodeSourcePushed () throws Exception
    {
        File base = folder.getRoot();
        File source = new File(base, "Adder.java");
        Files.writeString(source.toPath(), Adder.replace("BASE", base.getPath()));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        File library = new File(base, "libadder.so");
        // The host receives this function name, and the expected output "1 + 2 = 3" shows that it
        // ends up bound to Adder.add.
        Files.writeString(new File(base, "adder.c").toPath(), "int Java_Adder_add_stub (void *env, void *clazz, int a, int b) { return a + b; }");
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), base + "/adder.c").inheritIO().start().waitFor());

        ProcessBuilder host = new ProcessBuilder("target/ojhost", base.toURI().toString(), "Adder",
            library.getPath(), "Java_Adder_add_stub", "Java_Bad").redirectErrorStream(true);
        host.environment().put("CLASSPATH", base.getPath());
        Process process = host.start();
        String printed = new String(process.getInputStream().readAllBytes());
        // Passing the output as the message makes a failure show what the host printed. Exit code
        // 0 is expected even though Java_Bad is rejected.
        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("1 + 2 = 3"));
        assertTrue(printed, printed.contains("'Java_Bad' is not a valid native method function name"));
        // The denial names the file permission, followed by the code base URL after "not allowed
        // for (". This shows the check ran against the code source pushed for the code base.
        assertTrue(printed, printed.contains("refused: (\"java.io.FilePermission\" \"" + base + "/Adder.class\" \"read\") not allowed for (" + base.toURI()));
        // The PrivilegedAction path is refused with the same message, because calling run directly
        // grants nothing extra.
        assertTrue(printed, printed.contains("privileged refused: (\"java.io.FilePermission\" \"" + base + "/Adder.class\" \"read\") not allowed for (" + base.toURI()));
    }

    @Test
    public void implicitCodeSourcesArePerThreadAndPopNeedsAPush () throws Exception
    {
        OJSecurityManager manager = new OJSecurityManager();
        // Each push returns the stack depth after the push, so the result is 1 and then 2.
        assertEquals(1, manager.pushImplicitCodeSource(OJUtilities.createCodeSource("file:/a/")));
        assertEquals(2, manager.pushImplicitCodeSource(OJUtilities.createCodeSource("file:/b/")));
        // A pop on another thread sees that thread's own empty stack and throws
        // IndexOutOfBoundsException. The two pushes made on the test thread are not visible there.
        FutureTask<Integer> otherTask = new FutureTask<>(manager::popImplicitCodeSource);
        Thread otherThread = new Thread(otherTask);
        otherThread.start();
        try {
            otherTask.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IndexOutOfBoundsException);
        }
        otherThread.join();
        // After join, the last strong reference is dropped and GC is retried up to 100 times. The
        // null check shows the per-thread storage does not keep a finished thread alive.
        WeakReference<Thread> finished = new WeakReference<>(otherThread);
        otherThread = null;
        for (int i = 0; i < 100 && finished.get() != null; i++)
            System.gc();
        assertNull(finished.get());
        // Each pop returns the depth left after popping: 1, then 0. A third pop on the empty stack
        // throws.
        assertEquals(1, manager.popImplicitCodeSource());
        assertEquals(0, manager.popImplicitCodeSource());
        try {
            manager.popImplicitCodeSource();
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
