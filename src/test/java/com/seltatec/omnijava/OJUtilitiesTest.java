/*
 * Tests OJUtilities: converting classes to JNI type descriptors, and checking native function
 * names. Invalid names are printed with a reason and do not throw.
 */
package com.seltatec.omnijava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OJUtilitiesTest
{
    @Test
    public void typeKeyAndSignatureUseJniDescriptors ()
    {
        Class[] parameters = {String.class, long[].class};
        // With the flag set, each type is cut to its first descriptor character, so String gives L
        // and long[] gives [. Without the flag, the full descriptors are joined.
        assertEquals("L[", OJUtilities.convertToSignatureString(parameters, true));
        assertEquals("Ljava/lang/String;[J", OJUtilities.convertToSignatureString(parameters));
        assertEquals("[[Ljava/lang/Object;", OJUtilities.convertToSignatureString(Object[][].class));
        assertEquals("ZBCSIJFDV", OJUtilities.convertToSignatureString(new Class[] {boolean.class, byte.class,
            char.class, short.class, int.class, long.class, float.class, double.class, void.class}, true));
    }

    @Test
    public void invalidFunctionNamesArePrintedAndIgnored ()
    {
        // Each pair holds a function name and the reason its message must contain. The last name
        // points at an existing class and method, yet is still rejected.
        String[][] reasons = {
            {"Run_f", "no Java_ prefix"}, {"Java_", "no Java_ prefix"}, {"Java_f_stub", "no method name found"},
            {"Java_Foo_", "zero length method name"}, {"Java_no_Such_f", "no such class 'no.Such'"},
            {"Java_com_seltatec_omnijava_OJUtilities_createCodeSource", "no such method 'createCodeSource'"}};
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture the messages and restored in finally, so a failure does
        // not leave output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            for (String[] reason : reasons)
                OJUtilities.registerNativeMethodWithFunctionName(reason[0], 0);
        } finally {
            System.setOut(out);
        }
        // Splitting on the message text yields one more piece than there are matches, so this
        // checks exactly one message per name.
        assertEquals(reasons.length, printed.toString().split("is not a valid").length - 1);
        for (String[] reason : reasons)
            assertTrue(printed.toString().contains("'" + reason[0] + "' is not a valid native method function name (" + reason[1]));
    }
}
