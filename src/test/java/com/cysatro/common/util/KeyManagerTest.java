/*
 * Checks KeyManager through its static helpers and a keystore file. One test saves a secret key,
 * rereads it through a second manager, and expects that manager's watch thread to pick up two
 * later saves. One test runs the Diffie-Hellman helpers twice and compares the results, then
 * derives tokens whose bytes change with the third and fourth arguments. One test signs a date and
 * data with a self-signed key from KeyStoreManager and verifies the signature. The tests share
 * only the password constant.
 */
package com.cysatro.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmenia.common.security.KeyStoreManager;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyManagerTest {

    private static final char[] PASSWORD = "pw".toCharArray();

    @Test
    void keysLiveInTheKeystoreAndTheWatchThreadReloadsIt() throws Exception {
        // named without a folder, which the watch thread watches as the current one
        File file = new File("km-" + ProcessHandle.current().pid() + ".bks");
        file.deleteOnExit();
        KeyManager km = KeyManager.newKeyManager(file, PASSWORD, null);
        SecretKey hsk = new SecretKeySpec(KeyManager.randomBytes(KeyManager.KEY_BYTES), "AES");
        km.setSecretKey(KeyManager.PREFIX_HSK + "1", hsk);
        km.save();
        // A named alias that is absent from the saved file makes newKeyManager return null rather
        // than a manager, so the keystore must be saved before the reread that follows.
        assertNull(KeyManager.newKeyManager(file, PASSWORD, "missing"));
        KeyManager reread = KeyManager.newKeyManager(file, PASSWORD, KeyManager.PREFIX_HSK + "1");
        assertArrayEquals(hsk.getEncoded(), reread.getSecretKey(KeyManager.PREFIX_HSK + "1").getEncoded());
        // findKeyAlias is given only the prefix and must return the full alias of the key stored
        // under it.
        assertEquals(KeyManager.PREFIX_HSK + "1", reread.findKeyAlias(KeyManager.PREFIX_HSK));

        reread.startWatchThread();
        // The pause gives the watch thread time to start before the first save below.
        Thread.sleep(300);
        // each replacement of the file is reloaded, not just the first
        for (String alias : new String[] { "other", "again" }) {
            km.setSecretKey(alias, hsk);
            km.save();
            // Each alias is polled for up to ten seconds, 100 ms at a time, and the assertion
            // after the loop fails only if the reload never arrives.
            long end = System.currentTimeMillis() + 10000;
            while (reread.getKey(alias) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(reread.getKey(alias));
        }

        // deleteEntries takes a prefix, so every alias starting with PREFIX_HSK is removed, here
        // the one saved as PREFIX_HSK + "1".
        reread.deleteEntries(KeyManager.PREFIX_HSK);
        assertNull(reread.getKey(KeyManager.PREFIX_HSK + "1"));
        // The file is deleted at the end so the working folder keeps no keystore; deleteOnExit
        // above covers a failure before this point.
        assertTrue(file.delete());
    }

    @Test
    void dhAgreementsMeetAndTokensRepeat() throws Exception {
        KeyPair root = KeyManager.generateDHKeyPair();
        KeyPair member = KeyManager.generateDHKeyPair();
        // the member's partial agreement with the root, as a client makes it
        DHPublicKey partial = (DHPublicKey) KeyManager.createPartialAgreement(member.getPrivate(), root.getPublic());
        SecretKey one = KeyManager.createAgreement(root.getPrivate(), member.getPublic(),
                KeyManager.createDHPublicKey(partial.getY()));
        SecretKey two = KeyManager.createAgreement(root.getPrivate(), member.getPublic(),
                KeyManager.createDHPublicKey(partial.getY()));
        assertArrayEquals(one.getEncoded(), two.getEncoded());

        SecretKey hsk = new SecretKeySpec(new byte[32], "AES");
        byte[] token = KeyManager.createToken(one, hsk, new byte[] { 1 }, 0);
        assertEquals(32, token.length);
        assertArrayEquals(token, KeyManager.createToken(one, hsk, new byte[] { 1 }, 0));
        assertFalse(java.util.Arrays.equals(token, KeyManager.createToken(one, hsk, new byte[] { 2 }, 0)));
        assertFalse(java.util.Arrays.equals(token, KeyManager.createToken(one, hsk, new byte[] { 1 }, 1)));
    }

    @Test
    void signedDataVerifiesOnlyUnchanged(@TempDir Path dir) throws Exception {
        KeyStoreManager ksm = new KeyStoreManager(dir.resolve("ca.bks").toFile(), PASSWORD, KeyManager.KEYSTORE_TYPE);
        ksm.selfSign("ca.example", 2048);
        Certificate cert = ksm.getCertificate("ca.example");
        String signature = KeyManager.signDate((PrivateKey) ksm.getKey("ca.example"), "2026-12-12", "data");
        assertTrue(KeyManager.verify(cert, cert, signature, "2026-12-12", "data"));
        assertFalse(KeyManager.verify(cert, cert, signature, "2026-12-13", "data"));
    }
}
