/*
 * Adds a per-thread stack of code sources to the applet security checks, and every code source on
 * that stack must be granted a requested permission. Callers push a code source before running
 * code for it and pop it afterwards, in matching order on the same thread. checkPermission first
 * runs the inherited check. It then skips the stack test when a privileged-action class on the
 * call stack is granted the permission, and otherwise tests each pushed code source against the
 * current Policy. A recursion counter lets the permission checks that these lookups trigger return
 * at once.
 */
package com.seltatec.omnijava;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import sun.applet.AppletSecurity;

public class OJSecurityManager extends AppletSecurity {
    private static OJSecurityManager install()
        throws ClassNotFoundException
    {
        // While this is true, setSecurityManager and the checks it triggers go through only the
        // inherited test and not the code-source stack.
        isInstalling = true;

        OJSecurityManager.PrivilegedActionClass = Class.forName("java.security.PrivilegedAction");
        OJSecurityManager.PrivilegedExceptionActionClass = Class.forName("java.security.PrivilegedExceptionAction");

        OJSecurityManager sm = new OJSecurityManager();
        System.setSecurityManager(sm);
        
        isInstalling = false;
        return sm;
    }

    // Weak keys, so a finished thread and its list do not stay in the map.
    private Map implicitCodeSourcesByThread = Collections.synchronizedMap(new WeakHashMap());

    protected ArrayList implicitCodeSources ()
    {
        Thread t = Thread.currentThread();
        ArrayList a = (ArrayList)implicitCodeSourcesByThread.get(t);

        if (a == null) {
            a = new ArrayList();
            implicitCodeSourcesByThread.put(t, a);
        }

        return a;
    }

    /**
     * Returns the new depth, so the first push on a thread returns 1.
     */
    protected int pushImplicitCodeSource (CodeSource codeSource)
    {
        implicitCodeSources().add(codeSource);

        return implicitCodeSources().size();
    }

    protected int popImplicitCodeSource ()
    {
        ArrayList a = implicitCodeSources();
        // Removes the most recently pushed entry; on an empty stack remove(-1) throws
        // IndexOutOfBoundsException.
        a.remove(a.size() - 1);
        return a.size();
    }

    public synchronized void checkPermission (Permission perm)
    {
        // A check raised while this manager is inside one of its own policy lookups passes at
        // once, so those lookups do not recurse back into this method.
        if (recursionCount > 0)
            return;

        try {
            recursionCount++;
            super.checkPermission(perm);
        } finally {
            recursionCount--;
        }

        if (isInstalling)
            return;

        Class[] classContext = getClassContext();
        int i, count = classContext.length;

        // A PrivilegedAction or PrivilegedExceptionAction class on the stack exempts the call from
        // the code-source checks when it is a system class or the policy grants its own code source
        // the permission.
        for (i = 0; i < count; i++) {
            if (OJSecurityManager.PrivilegedActionClass.isAssignableFrom(classContext[i]) && isGranted(classContext[i], perm))
                return;
            if (OJSecurityManager.PrivilegedExceptionActionClass.isAssignableFrom(classContext[i]) && isGranted(classContext[i], perm))
                return;
        }

        ArrayList a = implicitCodeSources();

        count = a.size();

        if (count > 0) {
            Policy policy;

            try {
                recursionCount++;
                // Policy.getPolicy may itself check a permission, which returns at once because
                // the counter is raised.
                policy = Policy.getPolicy();
            } finally {
                recursionCount--;
            }

            for (i = 0; i < count; i++) {
                CodeSource cs = (CodeSource)a.get(i);
                PermissionCollection pc;

                try {
                    recursionCount++;
                    pc = policy.getPermissions(cs);
                } finally {
                    recursionCount--;
                }

                // The first code source whose permissions do not imply perm ends the check: its
                // stack trace is printed and the exception is thrown.
                if (!pc.implies(perm)) {
                    SecurityException se = new SecurityException(perm + " not allowed for " + cs);
                    se.printStackTrace();
                    throw se;
                }
            }
        }
    }

    private boolean isGranted (Class clazz, Permission perm)
    {
        try {
            recursionCount++;
            CodeSource cs = clazz.getProtectionDomain().getCodeSource();
            // A class with no code source, as for classes from the bootstrap loader, counts as
            // granted.
            return cs == null || Policy.getPolicy().getPermissions(cs).implies(perm);
        } finally {
            recursionCount--;
        }
    }

    private static Class PrivilegedActionClass;
    private static Class PrivilegedExceptionActionClass;
    private static boolean isInstalling;
    /**
     * Above zero only while this manager runs its own checks or policy lookups.
     */
    private int recursionCount;
}
