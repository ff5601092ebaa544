/*
 * Runs MainTest.main with no arguments, captures System.out into a buffer, and expects exactly one
 * trimmed response line.
 */
package com.garreno.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Job 13: the command-line check. */
public class MainTestTest {

    @Test
    public void printsTheResponseLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            MainTest.main(new String[0]);
        } finally {
            // Restoring in finally keeps a throwing main from leaving later tests printing into
            // the buffer.
            System.setOut(out);
        }
        assertEquals("responce a.........", printed.toString().trim());
    }
}
