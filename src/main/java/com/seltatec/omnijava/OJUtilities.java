/*
 * Turns a native function name of the form Java_, then class, underscore and method, with an
 * optional _stub ending, into a native method registration. The name is split at its last
 * underscore into a class name, whose underscores become dots, and a method name. The class is
 * then loaded and searched for a declared native method of that name. That method's descriptor and
 * a short key of type letters are built by the convertToSignatureString overloads and passed, with
 * the original function name, to the native registerMethod. A name that fails any step is reported
 * on standard output, and nothing is registered.
 */
package com.seltatec.omnijava;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;

class OJUtilities
{
    static CodeSource createCodeSource (String codeBase)
        throws MalformedURLException
    {
        // The code source holds only the URL and no certificates; a malformed codeBase throws
        // MalformedURLException.
        return new CodeSource(new URL(codeBase), (Certificate[])null);
    }

    static native void registerMethod (Class clazz, String name, String signature, String functionName, String typeKey, int allowedPrivileges);

    /**
     * Gives one letter for a primitive or void, [ plus the component descriptor for an array, and
     * L, the name with slashes, then ; for others. With typesOnly, arrays and objects shrink to
     * just [ or L, so String[] gives [Ljava/lang/String; or only [.
     */
    static String convertToSignatureString (Class clazz, boolean typesOnly)
    {
        if (clazz == boolean.class)
            return "Z";
        else if (clazz == byte.class)
            return "B";
        else if (clazz == char.class)
            return "C";
        else if (clazz == short.class)
            return "S";
        else if (clazz == int.class)
            return "I";
        else if (clazz == long.class)
            return "J";
        else if (clazz == float.class)
            return "F";
        else if (clazz == double.class)
            return "D";
        else if (clazz == void.class)
            return "V";
        else if (clazz.isArray()) {
            if (typesOnly)
                return "[";
            else
                return "[" + convertToSignatureString(clazz.getComponentType());
        } else {
            if (typesOnly)
                return "L";
            else
                return "L" + clazz.getName().replace('.', '/') + ";";
        }
    }

    static String convertToSignatureString (Class clazz)
    {
        return convertToSignatureString(clazz, false);
    }
    
    /**
     * Joins the descriptors in array order; an empty array gives an empty string.
     */
    static String convertToSignatureString (Class[] classes, boolean typesOnly)
    {
        String result = "";
        int i, count = classes.length;
        for (i = 0; i < count; i++)
            result = result + convertToSignatureString(classes[i], typesOnly);
        return result;
    }

    static String convertToSignatureString (Class[] classes)
    {
        return convertToSignatureString(classes, false);
    }

    static private final String FunctionPrefix = "Java_";

    static void registerNativeMethodWithFunctionName (String functionName, int allowedPrivileges)
    {
        String origFunctionName = functionName;
        String className;
        Class clazz;
        String methodName;
        Method[] methods;
        int i, count;

        // A name that is exactly the prefix is rejected, because no class or method part would
        // remain.
        if (!functionName.startsWith(FunctionPrefix)
            || functionName.length() <= FunctionPrefix.length()) {
            System.out.println("'" + origFunctionName + "' is not a valid native method function name (no " + FunctionPrefix + " prefix or nothing after it)");
            return;
        }
        functionName = functionName.substring(FunctionPrefix.length());

        /* Strip a trailing "_stub" suffix off the name. */
        if (functionName.endsWith("_stub"))
            functionName = functionName.substring(0, functionName.length() - "_stub".length());

        // The last underscore separates the class from the method, so Java_com_x_Foo_bar gives
        // class com.x.Foo and method bar.
        i = functionName.lastIndexOf('_');
        if (i < 0) {
            System.out.println("'" + origFunctionName + "' is not a valid native method function name (no method name found).");
            return;
        }
        methodName = functionName.substring(i + 1);
        // A name that ends in an underscore leaves an empty method name.
        if (methodName.length() == 0) {
            System.out.println("'" + origFunctionName + "' is not a valid native method function name (zero length method name).");
            return;
        }
        className = functionName.substring(0, i);
        className = className.replace('_', '.');
        try {
            // Class.forName(String) uses the defining loader of this class, so the target class
            // must be visible to that loader.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            System.out.println(e);
            System.out.println("'" + origFunctionName + "' is not a valid native method function name (no such class '" + className + "')");
            return;
        }

        methods = clazz.getDeclaredMethods();
        count = methods.length;
        // Only the first native method with that name in getDeclaredMethods order is registered,
        // and overloads after it are skipped.
        for (i = 0; i < count; i++) {
            Method method = methods[i];
            if (Modifier.isNative(method.getModifiers())
                && method.getName().equals(methodName)) {
                // For native int f(String, long[]), the key is IL[ and the signature is
                // (Ljava/lang/String;[J)I.
                String typeKey = convertToSignatureString(method.getReturnType(), true) + convertToSignatureString(method.getParameterTypes(), true);
                String signature = "(" + convertToSignatureString(method.getParameterTypes()) + ")" + convertToSignatureString(method.getReturnType());
                registerMethod(clazz, method.getName(), signature, origFunctionName, typeKey, allowedPrivileges);
                return;
            }
        }
        System.out.println("'" + origFunctionName + "' is not a valid native method function name (no such method '" + methodName + "')");
    }
}
