/*
 * Checks that CommandParser turns the @Argument fields of an @ArgumentSet bean into options, fills
 * a new bean from argument strings, falls back to defaults, refuses clashing names and bad values,
 * and prints help. Every use calls build() before parse() or printHelp(); Config nests Db to show
 * how a nested set's options are named.
 */
package com.jalmenia.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
        /**
         * The explicit longName replaces the name taken from the field, so the option is
         * --out-file rather than anything derived from outFile.
         */
        @Argument(shortName = "o", longName = "out-file", description = "output")
        private String outFile;
        /**
         * With no defaultValue, the initializer's 7 survives when the option is absent.
         */
        @Argument(description = "retries")
        private int retries = 7;
        private Db db;
    }

    /**
     * Both fields claim the long name "name", which build() must reject with a ParseException.
     */
    @ArgumentSet
    public static class Clash {
        @Argument(shortName = "a", longName = "name", description = "a")
        private String a;
        @Argument(shortName = "b", longName = "name", description = "b")
        private String b;
    }

    private static Config parse(boolean lenient, String... args) throws ParseException {
        CommandParser parser = new CommandParser(Config.class, lenient);
        parser.build();
        return (Config) parser.parse(args);
    }

    @Test
    void fillsTheAnnotatedBean() throws ParseException {
        // "-c Other" is not declared in Config and only passes because lenient is true; "--mode 1"
        // yields SLOW, the constant at index 1 of Mode.
        Config config = parse(true, "-c", "Other", "-n", "7", "--verbose", "--mode", "1", "--db.host", "db.example",
                "--out-file", "r.txt");
        assertEquals("r.txt", config.outFile);
        assertEquals(7, config.count);
        assertTrue(config.verbose);
        assertEquals(Mode.SLOW, config.mode);
        assertEquals("db.example", config.db.host);

        Config defaults = parse(false);
        assertEquals(5, defaults.count);
        assertFalse(defaults.verbose);
        assertEquals(Mode.FAST, defaults.mode);
        assertEquals("localhost", defaults.db.host);
        // no value and no default: the field keeps its initial value
        assertEquals(7, defaults.retries);
    }

    @Test
    void refusesDuplicateLongNamesAndPrintsHelpInDeclarationOrder() throws ParseException {
        assertThrows(ParseException.class, () -> new CommandParser(Clash.class).build());
        CommandParser parser = new CommandParser(Config.class);
        parser.build();
        PrintStream stdout = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        // printHelp writes to System.out, so output is captured here and the real stream is put
        // back in finally even if printing throws.
        System.setOut(new PrintStream(help, true));
        try {
            parser.printHelp("test");
        } finally {
            System.setOut(stdout);
        }
        String text = help.toString();
        // verbose is declared before outFile, so help follows declaration order; alphabetical
        // order would put --out-file first.
        assertTrue(text.indexOf("--verbose") < text.indexOf("--out-file"), text);
    }

    @Test
    void rejectsBadValuesAndUnknownOptionsUnlessLenient() {
        assertThrows(ParseException.class, () -> parse(true, "-n", "many"));
        assertThrows(ParseException.class, () -> parse(true, "--mode", "MEDIUM"));
        assertThrows(ParseException.class, () -> parse(false, "--unknown"));
        // hasHelp finds --help even when it is not the first argument.
        assertTrue(CommandParser.hasHelp(new String[] { "x", "--help" }));
    }
}
