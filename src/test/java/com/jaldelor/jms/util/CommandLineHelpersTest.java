/*
 * Runs a small command-line tool built from CmdArg objects in a child JVM and checks its exit
 * status and output, and drives InteractiveSelector through a swapped System.in and System.out.
 * main defines the tool, and run starts this same class as the child's main class with the current
 * classpath. Each parse therefore happens in a fresh process, so a parse that ends its process
 * with status 1 does not end the test run. The selector test restores both standard streams in a
 * finally block before it checks what was shown.
 */
package com.jaldelor.jms.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CommandLineHelpersTest {

    /** A tool with a required topic, -h host, -port number and -v flag, run in a child JVM. */
    public static void main(String[] args) {
        CmdArgString host = new CmdArgString('h', "host", "host-name", "host", false);
        CmdArgInt port = new CmdArgInt("port", "port", "port number");
        CmdArgBoolean verbose = new CmdArgBoolean('v', "verbose", null, "verbose", false);
        CmdArgString topic = new CmdArgString("topic", "topic-name", "topic name", true);
        // parseArgs fills each CmdArg from args. The test expects a missing required topic or a
        // non-numeric port to end the child with status 1 after printing the usage text.
        new CmdLine("tool", new CmdArg[] {host, port, verbose, topic}).parseArgs(args);
        System.out.println(topic.getValue() + " " + host.getValue() + " " + port.getValue() + " " + verbose.getValue());
    }

    static String[] run(String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                CommandLineHelpersTest.class.getName()));
        command.addAll(java.util.Arrays.asList(args));
        // redirectErrorStream merges the child's stderr into the stream read below, so usage and
        // error text reach out whichever stream the parser writes to.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe
        // while this thread waits for it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns {exit status, output}, for example {"0", "T1 box 9 true\n"} for the good run
        // below.
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    public void cmdLineParsesPositionalAndKeywordOptionsAndExitsOnBadInput() throws Exception {
        // -h and -port take their values from the next argument, -v is a flag with no value, and
        // the lone bare argument T1 fills the positional topic.
        assertArrayEquals(new String[] {"0", "T1 box 9 true\n"}, run("T1", "-h", "box", "-port", "9", "-v"));
        String[] missing = run("-v");
        assertEquals("1", missing[0]);
        // The usage line lists options by their long names in brackets, with the required
        // positional last under its value name.
        assertTrue(missing[1], missing[1].startsWith("Usage: tool [-host host-name] [-port port] [-verbose] topic-name"));
        assertTrue(missing[1].contains("Error: topic-name is required"));
        String[] notANumber = run("T1", "-port", "x");
        assertEquals("1", notANumber[0]);
        assertTrue(notANumber[1].startsWith("Usage: tool"));
    }

    @Test
    public void interactiveSelectorReadsTheChoice() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(shown, true));
            // The chosen value is 20, so "x" (not a number) and "5" (outside 1..3) are passed over
            // before "2" is taken, and the selector returns values[2 - 1] = 20.
            System.setIn(new ByteArrayInputStream("x\n5\n2\n".getBytes()));
            String[] choices = {"red", "green", "blue"};
            assertEquals(20, new InteractiveSelector("Colour", choices, new int[] {10, 20, 30}, false).getSelection());
            System.setIn(new ByteArrayInputStream("3\n".getBytes()));
            // With no values array the 1-based choice itself is returned.
            assertEquals(3, new InteractiveSelector("Colour", choices, null, false).getSelection());
            System.setIn(new ByteArrayInputStream(new byte[0]));
            // Empty input gives 0.
            assertEquals(0, new InteractiveSelector("Colour", choices, null, false).getSelection());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // shown holds the menu from all three selectors, and it is checked only after the real
        // streams are back.
        assertTrue(shown.toString().contains("Colour\n1. red\n2. green\n3. blue\n"));
    }
}
