/*
 * Turns tracing on through connection-factory properties and checks that one createQueueConnection
 * call is traced to stdout, to a file and to the EGate collaboration hook. It then checks that end
 * closes both sinks, and that a second begin/end cycle writes to a new file. Stdout is captured
 * for the test and restored in the finally block. That block also ends tracing and turns off the
 * forced hook, so a failing assertion does not leave trace state switched on.
 */
package com.jaldelor.jms.util;

import static org.junit.Assert.*;

import com.jaldelor.jms.client.STCJMS;
import com.jaldelor.jms.client.STCQueueConnectionFactory;
import com.stc.common.collabService.EGate;
import java.io.*;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Test;

public class TraceTest {

    @Test
    public void traceGoesToStdoutAFileAndTheCollaborationHookUntilEnd() throws Exception {
        File file = File.createTempFile("trace", ".log");
        File second = File.createTempFile("trace2", ".log");
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Properties props = new Properties();
            props.setProperty(STCJMS.Trace.IsStdout, "true");
            props.setProperty(STCJMS.Trace.OutputFilename, file.getPath());
            props.setProperty(STCJMS.Trace.AppName, "tracer");
            props.setProperty(STCJMS.Trace.ForceEGateTrace, "true");
            // EGate.lines is static and shared, so it is cleared before the call whose hook lines
            // are checked below.
            EGate.lines.clear();
            new STCQueueConnectionFactory(props).createQueueConnection();
            assertTrue(Trace.isTraceOn());
            // end runs before the file is read, because the "Log file closed by application" line
            // checked below is written by it.
            Trace.end();
            assertFalse(Trace.m_blEnableFile || Trace.m_blEnableStdout);

            assertTrue(captured.toString().contains("tracer (STCQueueConnectionFactory.createQueueConnection()"));
            String logged = new String(Files.readAllBytes(file.toPath()));
            assertTrue(logged.contains("createQueueConnection()"));
            assertTrue(logged.contains("Log file closed by application, tracer"));
            assertTrue(EGate.lines.toString().contains("STCQueueConnectionFactory (createQueueConnection()"));

            // The hook is switched off before the second cycle, and only the second file's
            // contents are checked.
            Trace.forceEGateTrace(false);
            Trace.begin("two", second.getPath());
            Trace.printTrace(Trace.I, false, "C", "m", "second file");
            Trace.end();
            assertFalse(Trace.isTraceOn());
            assertTrue(new String(Files.readAllBytes(second.toPath())).contains("second file"));
        } finally {
            System.setOut(out);
            Trace.forceEGateTrace(false);
            Trace.end();
            file.delete();
            second.delete();
        }
    }
}
