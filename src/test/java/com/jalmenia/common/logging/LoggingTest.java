/*
 * Drives the static Logger calls through a recording Logger set as default, and checks
 * LogInputStream, updateConfiguration and SimpleLogFormatter. The default logger is shared static
 * state, so restore() clears it after every test.
 */
package com.jalmenia.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmenia.common.io.IoHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    private final List<String> lines = new ArrayList<String>();

    /**
     * Records "level:message" for each loggable call, building the text with the inherited
     * getMessage.
     */
    private final Logger recorder = new Logger() {
        @Override
        public void log(String tag, int level, Throwable e, Object... message) {
            if (isLoggable(level)) {
                lines.add(level + ":" + getMessage(tag, e, message));
            }
        }
    };

    @AfterEach
    void restore() {
        // The cast selects the overload that takes a Logger, since a bare null would be ambiguous.
        Logger.setDefaultLogger((Logger) null);
    }

    @Test
    void loggerLevelsAndMessages() {
        Logger.setDefaultLogger(recorder);
        recorder.setLogLevel(Logger.LEVEL_I);
        // An empty default tag leaves no prefix, and the message parts "count:" and 3 are joined
        // with a space.
        Logger.setDefaultTag("");
        Logger.info("count:", 3);
        Logger.debug("hidden");
        Logger.error(new IllegalStateException("boom"), "failed");
        // At LEVEL_I, info is recorded as level 2, debug is dropped and error is recorded as level
        // 0.
        assertEquals("2:count: 3", lines.get(0));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("0:failed"));
        assertTrue(lines.get(1).contains("IllegalStateException: boom"));
        // A byte array is rendered as upper-case hex.
        assertEquals("00FF", recorder.getMessage((Object) new byte[] { 0, -1 }));
    }

    @Test
    void logInputStreamLogsEachLine() throws Exception {
        Logger.setDefaultLogger(recorder);
        recorder.setLogLevel(Logger.LEVEL_D);
        Logger.setDefaultTag("");
        byte[] text = "one\r\ntwo\nthree\n".getBytes(StandardCharsets.US_ASCII);
        LogInputStream in = new LogInputStream(new ByteArrayInputStream(text));
        assertEquals("one\r\ntwo\nthree\n", IoHelper.toString(in, "US-ASCII"));
        // The bytes pass through unchanged while each line is logged at debug level 3 without its
        // CRLF or LF.
        assertEquals(List.of("3:one", "3:two", "3:three"), lines);
        lines.clear();
        IoHelper.toString(new LogInputStream(new ByteArrayInputStream("one\ntwo\r\n\nfour".getBytes(StandardCharsets.US_ASCII))), "US-ASCII");
        // The empty line is logged as "3:" and the unterminated "four" at end of stream.
        assertEquals(List.of("3:one", "3:two", "3:", "3:four"), lines);
    }

    @Test
    void updateConfigurationWithoutAnyLoggingProperties(@TempDir Path dir) {
        Logger.updateConfiguration(LoggingTest.class, dir.toFile());
        // When no logging properties exist, nothing is written into the given directory.
        assertFalse(dir.resolve("logging.properties").toFile().exists());
    }

    @Test
    void simpleLogFormatter() throws InterruptedException {
        LogRecord record = new LogRecord(Level.INFO, "hello {0}");
        record.setParameters(new Object[] { "you" });
        record.setMillis(0);
        String line = new SimpleLogFormatter().format(record);
        // {0} takes the parameter, and millis 0 shows as ":000" after the seconds; the date
        // depends on the time zone, so only its shape is matched.
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:000: hello you\\R"), line);

        // two handlers' formatters at once, from two threads, keep their own times
        LogRecord later = new LogRecord(Level.INFO, "later");
        later.setMillis(1234567890123L);
        // Expected strings are made on this thread first; each thread then formats its own record
        // 20000 times with its own formatter, and any mismatch or exception is counted.
        String[] expected = { line, new SimpleLogFormatter().format(later) };
        LogRecord[] records = { record, later };
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            int n = t;
            SimpleLogFormatter formatter = new SimpleLogFormatter();
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    try {
                        if (!formatter.format(records[n]).equals(expected[n])) {
                            wrong.incrementAndGet();
                        }
                    } catch (RuntimeException e) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}
