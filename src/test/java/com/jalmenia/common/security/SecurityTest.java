/*
 * Exercises KeyStoreManager on PKCS12 stores, covering self-signing, secret keys, saving and
 * rereading, file locking, entry deletion, an SSLContext and trusted CA import, plus CryptoUtils.
 * Stores built with a null file stay in memory; a saved file is read again by a new manager to
 * show what persisted.
 */
package com.jalmenia.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    @Test
    void keyStoreManagerSavesLocksSignsAndServesTls(@TempDir Path dir) throws Exception {
        File file = dir.resolve("ks.p12").toFile();
        KeyStoreManager ksm = new KeyStoreManager(file, PASSWORD, "PKCS12");
        // The file does not exist before save(), and acquireLock returns false.
        assertFalse(ksm.acquireLock());
        // The entry is stored under the host name, which getFirstKeyAlias returns once the file is
        // reread.
        ksm.selfSign("host.example", 2048);
        ksm.setSecretKey("aes", new SecretKeySpec(new byte[16], "AES"));
        ksm.save();

        KeyStoreManager reread = new KeyStoreManager(file, PASSWORD, "PKCS12");
        assertTrue(reread.acquireLock());
        assertTrue(reread.hasPrivateKey());
        assertEquals("host.example", reread.getFirstKeyAlias());
        assertTrue(reread.hasSecretKey("aes"));
        // the lock holds after the keystore was read, and a reload reads it again
        try (RandomAccessFile other = new RandomAccessFile(file, "rw")) {
            // An OverlappingFileLockException rather than a null return shows the lock is held by
            // this same JVM.
            assertThrows(OverlappingFileLockException.class, () -> other.getChannel().tryLock());
        }
        reread.reload();
        assertTrue(reread.hasSecretKey("aes"));
        X509Certificate cert = (X509Certificate) reread.getCertificate("host.example");
        assertEquals("CN=host.example", cert.getSubjectX500Principal().getName());
        // Verifying with its own public key shows the certificate is self-signed.
        cert.verify(cert.getPublicKey());
        reread.deleteEntry("aes");
        reread.save();
        // A fresh manager reading the saved file no longer finds "aes".
        assertFalse(new KeyStoreManager(file, PASSWORD, "PKCS12").containsAlias("aes"));

        SSLContext context = reread.getSSLContext("TLS", KeyManagerFactory.getDefaultAlgorithm());
        assertNotNull(context.getServerSocketFactory());
    }

    @Test
    void certificatesClearAndOnlyPrivateKeysCount() throws Exception {
        KeyStoreManager signer = new KeyStoreManager(null, PASSWORD, "PKCS12");
        signer.selfSign("ca.example", 2048);
        Certificate cert = signer.getCertificate("ca.example");
        KeyStoreManager ksm = new KeyStoreManager(null, PASSWORD, "PKCS12");
        // After clearCertificateEntry only the secret key alias remains, and it does not count as
        // a private key entry.
        ksm.importTrustedCA(List.of(cert, cert));
        ksm.setSecretKey("aes", new SecretKeySpec(new byte[16], "AES"));
        ksm.clearCertificateEntry();
        assertEquals(List.of("aes"), Collections.list(ksm.getKeyStore().aliases()));
        assertNull(ksm.getFirstKeyAlias());
        assertFalse(ksm.hasPrivateKey());

        // a keystore named without a folder is saved in the current one
        File bare = new File("ksm-" + ProcessHandle.current().pid() + ".p12");
        bare.deleteOnExit();
        new KeyStoreManager(bare, PASSWORD, "PKCS12").save();
        // delete() succeeds only if save() put the file in the current folder.
        assertTrue(bare.delete());
    }

    @Test
    void cryptoUtilsRoundTrip() throws Exception {
        String secret = CryptoUtils.encrypt("caf\u00e9", PASSWORD, "UTF-8");
        assertTrue(secret.matches("[0-9A-F]{32}"), secret);
        assertEquals("caf\u00e9", CryptoUtils.decrypt(secret, PASSWORD, "UTF-8"));
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(secret, "other".toCharArray(), "UTF-8"));
        // Mode 1 followed by mode 2 with the same key restores the input bytes.
        assertArrayEquals(new byte[] { 1, 2 }, CryptoUtils.crypt(CryptoUtils.crypt(new byte[] { 1, 2 }, new byte[] { 9 }, 1), new byte[] { 9 }, 2));
    }
}
