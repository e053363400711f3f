/*
 * Tests that OJClassLoader.createClassLoader turns a code base URL string into a loader. A folder
 * URL serves both the classes compiled into it and its plain files as resources. A null URL gives
 * a loader with no URLs that leaves lookups to its parent, and a URL with an unknown scheme throws
 * MalformedURLException.
 */
package com.seltatec.omnijava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OJClassLoaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void folderCodeBaseServesItsClassesAndResources () throws Exception
    {
        File source = folder.newFile("Held.java");
        Files.writeString(source.toPath(), "public class Held {}");
        // The compiler's return code is not checked here, so a failed compile shows up as a
        // ClassNotFoundException at the loadClass call.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath());

        OJClassLoader loader = OJClassLoader.createClassLoader(folder.getRoot().toURI().toString());
        // The temporary folder is not on the test class path, so the class's defining loader must
        // be this loader, reached through the folder URL.
        assertSame(loader, loader.loadClass("Held").getClassLoader());
        assertEquals("public class Held {}", new String(loader.getResourceAsStream("Held.java").readAllBytes()));
    }

    @Test
    public void nullUrlLeavesEveryLookupToTheParent () throws Exception
    {
        OJClassLoader loader = OJClassLoader.createClassLoader(null);
        assertEquals(0, loader.getURLs().length);
        assertSame(OJUtilities.class, loader.loadClass("com.seltatec.omnijava.OJUtilities"));
    }

    @Test(expected = MalformedURLException.class)
    public void malformedUrlThrows () throws Exception
    {
        // The "nowhere" scheme has no URL stream handler, so building the URL fails.
        OJClassLoader.createClassLoader("nowhere:/code");
    }
}
