/*
 * Wraps URLClassLoader so that a loader can be built from one optional URL string. The
 * constructors pass straight to the superclass, and the permission lookup defers to it unchanged.
 */
package com.seltatec.omnijava;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.CodeSource;
import java.security.PermissionCollection;

public class OJClassLoader extends URLClassLoader
{
    public static OJClassLoader createClassLoader (String url)
        throws MalformedURLException
    {
        // A null url gives an empty array, so the loader has no URLs of its own and finds classes
        // only through its parent.
        URL[] bundles = new URL[url != null ? 1 : 0];
        // An unparsable string makes new URL throw MalformedURLException, which reaches the
        // caller.
        if (url != null)
            bundles[0] = new URL(url);
            
        return new OJClassLoader(bundles);
    }

    public OJClassLoader (URL[] urls)
    {
        super(urls);
    }
    public OJClassLoader (URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }
    public OJClassLoader (URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory)
    {
        super(urls, parent, factory);
    }


    protected PermissionCollection getPermissions (CodeSource codeSource)
    {
        return super.getPermissions(codeSource);
    }
}
