/*
 * Runs the Keytool command through Main.main with System.out captured. It first runs against a
 * keystore holding three secret keys and a password file, then with a password file that does not
 * exist.
 */
package com.cysatro.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysatro.common.util.KeyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolTest {

    /**
     * System.out is swapped for a UTF-8 buffer and restored in finally, so a command that throws
     * still leaves the real output in place for later tests.
     */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    void listsSortedAliasesAndReportsMissingPasswordFile(@TempDir Path dir) throws Exception {
        File keystore = dir.resolve("ica.bks").toFile();
        KeyManager km = KeyManager.newKeyManager(keystore, "secret".toCharArray(), null);
        for (String alias : new String[] { "zulu", "alpha", "mike" }) {
            km.setSecretKey(alias, new SecretKeySpec(new byte[16], "AES"));
        }
        km.save();
        // written as `echo secret > pw` does: the line end is not part of the password
        Path password = Files.writeString(dir.resolve("pw"), "secret\n");

        String out = run("-c", "Keytool", "--keystore", keystore.getPath(), "--passwordFile", password.toString());
        // The aliases were stored as zulu, alpha, mike and must print sorted; carriage returns are
        // stripped so the check also holds with Windows line ends.
        assertEquals("alpha\nmike\nzulu\n", out.replace("\r", ""));

        // The long form --cmd selects the command just as -c does above.
        out = run("--cmd", "Keytool", "--keystore", keystore.getPath(), "--passwordFile", dir.resolve("none").toString());
        assertTrue(out.contains("Password file doesn't exist:"), out);
    }
}
