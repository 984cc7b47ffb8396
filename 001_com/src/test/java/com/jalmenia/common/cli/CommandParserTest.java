package com.jalmenia.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.Test;

class CommandParserTest {

    enum Mode { FAST, SLOW }

    @ArgumentSet
    public static class Db {
        @Argument(description = "host", defaultValue = "localhost")
        private String host;
    }

    @ArgumentSet
    public static class Config {
        @Argument(shortName = "n", description = "count", defaultValue = "5")
        private int count;
        @Argument(description = "verbose", hasArg = false)
        private boolean verbose;
        @Argument(description = "mode", defaultValue = "FAST")
        private Mode mode;
        private Db db;
    }

    private static Config parse(boolean lenient, String... args) throws ParseException {
        CommandParser parser = new CommandParser(Config.class, lenient);
        parser.build();
        return (Config) parser.parse(args);
    }

    @Test
    void fillsTheAnnotatedBean() throws ParseException {
        Config config = parse(true, "-c", "Other", "-n", "7", "--verbose", "--mode", "1", "--db.host", "db.example");
        assertEquals(7, config.count);
        assertTrue(config.verbose);
        assertEquals(Mode.SLOW, config.mode);
        assertEquals("db.example", config.db.host);

        Config defaults = parse(false);
        assertEquals(5, defaults.count);
        assertFalse(defaults.verbose);
        assertEquals(Mode.FAST, defaults.mode);
        assertEquals("localhost", defaults.db.host);
    }

    @Test
    void rejectsBadValuesAndUnknownOptionsUnlessLenient() {
        assertThrows(ParseException.class, () -> parse(true, "-n", "many"));
        assertThrows(ParseException.class, () -> parse(true, "--mode", "MEDIUM"));
        assertThrows(ParseException.class, () -> parse(false, "--unknown"));
        assertTrue(CommandParser.hasHelp(new String[] { "x", "--help" }));
    }
}
