/*
 * Wraps a single keystore and adds static helpers for RSA and Diffie-Hellman keys, signing,
 * certificate checks and token derivation. init builds an instance through newKeyManager and
 * stores it in a static field that getSystemKeyManager returns. Instance methods hand their work
 * to the KeyStoreManager held in ksm. Aliases with the ica_ and dh_ prefixes keep only their leaf
 * certificate with the key, while one shared root is stored under rootRSA or rootDH and rejoined
 * on read. A watcher thread reloads the store when a file with the keystore's name is created in
 * its directory.
 */
package com.cysatro.common.util;

import com.jalmenia.common.codec.Base64Codec;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.logging.Logger;
import com.jalmenia.common.security.KeyStoreManager;
import com.jalmenia.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class KeyManager {
    /**
     * BKS is the Bouncy Castle keystore format, and the provider is registered in the static
     * block, which runs before any static method can open a store.
     */
    public static final String  KEYSTORE_TYPE    = "BKS";
    public static final String  ALG_HMAC_SHA256  = "HmacSHA256";
    public static final String  ALG_HMAC_MD5     = "HmacMD5";
    public static final String  ALG_SHA256       = "SHA256";
    public static final String  ALG_MD5          = "MD5";
    public static final String  ALG_SIGNATURE    = "SHA1WithRSA";
    public static final int     KEY_BYTES        = 32;
    public static final String  PREFIX_HSK       = "hsk_";

    public static final String  PREFIX_ICA       = "ica_";
    public static final String  PREFIX_DH        = "dh_";
    public static final String  ROOT_RSA         = "rootRSA";
    public static final String  ROOT_DH          = "rootDH";
    /**
     * Prime modulus of the fixed Diffie-Hellman group, parsed with radix 16 by each DH helper,
     * with DH_G as its generator; keys only combine when both sides use this same pair.
     */
    private static final String DH_P             = "D310125B294DBD856814DFD4BAB4DC767DF6A999C9EDFA8F8D7B12551F8D71EF6032357405C7F11EE147DB0332716FC8FD85ED027585268360D16BD761563D7D1659D4D73DAED617F3E4223F48BCEFA421860C3FC4393D27545677B22459E852F5254D3AC58C0D63DD79DE2D8D868CD940DECF5A274605DB0EEE762020C39D0F6486606580EAACCE16FB70FB7C759EA9AABAB4DCBF941891B0CE94EC4D3D5954217C6E84A9274F1AB86073BDF9DC851E563B90455B8397DAE3A1B998607BB7699CEA0805A7FF013EF44FDE7AF830F1FD051FFAEC539CE4452D8229098AE3EE2008AB9DB7B2C948312CBC0137C082D6672618E1BFE5D5006E810DC7AA7F1E6EE3";
    private static final String DH_G             = "64ACEBA5F7BC803EF29731C9C6AE009B86FC5201F81BC2B8F84890FCF71CAD51C1429FD261A2A715C8946154E0E4E28EF6B2D493CC1739F5659E9F14DD14037F5FE72B3BA4D9BCB3B95B8417BDA48F118E61C8214CF8D558DA6774F08B58D97B2CCE20F5AA2F8E9539C014E7761E4E6336CFFC35127DDD527206766AE72045C11B0FF4DA76172523713B31C9F18ABABA92612BDE105141F04DB5DA3C39CDE5C6877B7F8CD96949FCC876E2C1224FB9188D714FDD6CB80682F8967833AD4B51354A8D58598E6B2DEF4571A597AD39BD3177D54B24CA518EDA996EEDBA8A31D5876EFED8AA44023CC9F13D86DCB4DDFCF389C7A1435082EF69703603638325954E";
    /**
     * Bit size for RSA key pairs and for freshly generated DH parameters.
     */
    private static final int     KEY_LENGTH      = 2048;
    /**
     * Shared instance set by init; it is null until init runs, or after an init whose primary key
     * alias was not found.
     */
    private static KeyManager    instance;

    private KeyStoreManager      ksm;

    static {
        // Registered once when the class loads, and createAgreement names this provider
        // explicitly; Security.addProvider leaves the list unchanged if a provider with the same
        // name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    private KeyManager(KeyStoreManager m) {
        ksm = m;
    }

    public static KeyManager getSystemKeyManager() {
        return instance;
    }

    public static boolean init(File keyStoreFile, char[] password, String primaryKeyAlias)
            throws GeneralSecurityException, IOException {
        // The field is overwritten even when newKeyManager returns null, so a failed call clears
        // any earlier instance.
        instance = newKeyManager(keyStoreFile, password, primaryKeyAlias);
        return (instance != null);
    }

    public static KeyManager newKeyManager(File keyStoreFile, char[] password, String primaryKeyAlias)
            throws GeneralSecurityException, IOException {
        KeyStoreManager ksm = new KeyStoreManager(keyStoreFile, password, KeyManager.KEYSTORE_TYPE);
        // The returned store is not kept; the call is made for its effect, and its exceptions
        // propagate to the caller.
        ksm.getKeyStore();
        // A null alias skips the check; otherwise a missing primary key yields null rather than an
        // exception.
        if ((primaryKeyAlias != null) && (ksm.getKey(primaryKeyAlias) == null)) {
            return null;
        }
        return new KeyManager(ksm);
    }

    public void reload() {
        ksm.reload();
    }

    public void startWatchThread() {
        // Each call starts one more watcher, and the daemon flag lets the JVM exit while the
        // thread waits for file events.
        Thread t = new Thread(new WatcherThread(this));
        t.setDaemon(true);
        t.start();
    }

    public String findKeyAlias(String startsWith) throws GeneralSecurityException, IOException {
        KeyStore ks = ksm.getKeyStore();
        String alias;
        for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
            alias = en.nextElement();
            // Only key entries count, not certificate entries; with several matches, the one
            // returned depends on the keystore's enumeration order, and null means none matched.
            if (ks.isKeyEntry(alias) && alias.startsWith(startsWith)) {
                return alias;
            }
        }
        return null;
    }

    public void deleteEntry(String alias) throws GeneralSecurityException, IOException {
        ksm.getKeyStore().deleteEntry(alias);
    }

    public void deleteEntries(String startsWith) throws GeneralSecurityException, IOException {
        KeyStore ks = ksm.getKeyStore();
        String alias;
        for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
            alias = en.nextElement();
            // Unlike findKeyAlias, this matches every entry type, so a prefix such as "root" also
            // removes the rootRSA and rootDH certificates.
            if (alias.startsWith(startsWith)) {
                ks.deleteEntry(alias);
            }
        }
    }

    public Key getKey(String alias) throws GeneralSecurityException, IOException {
        return ksm.getKey(alias);
    }

    public void setKeyEntry(String alias, Key k, Certificate[] chain) throws GeneralSecurityException, IOException {
        // For prefixed aliases, chain must hold at least two certificates, with the leaf at index
        // 0 and the root at index 1; a shorter array throws ArrayIndexOutOfBoundsException.
        if (alias.startsWith(PREFIX_ICA)) {
            // The root is written only once: when ROOT_RSA is already present, chain[1] of later
            // calls is ignored, and getCertificateChain returns the stored root instead.
            if (!ksm.containsAlias(ROOT_RSA)) {
                ksm.getKeyStore().setCertificateEntry(ROOT_RSA, chain[1]);
            }

            ksm.setKeyEntry(alias, k, new Certificate[] { chain[0] });
        } else if (alias.startsWith(PREFIX_DH)) {
            if (!ksm.containsAlias(ROOT_DH)) {
                ksm.getKeyStore().setCertificateEntry(ROOT_DH, chain[1]);
            }

            ksm.setKeyEntry(alias, k, new Certificate[] { chain[0] });
        } else {
            // Aliases without either prefix store their chain exactly as given.
            ksm.setKeyEntry(alias, k, chain);
        }
    }

    public Certificate getCertificate(String alias) throws GeneralSecurityException, IOException {
        return ksm.getCertificate(alias);
    }

    public Certificate[] getCertificateChain(String alias) throws GeneralSecurityException, IOException {
        if (alias.startsWith(PREFIX_ICA)) {
            // Rebuilds the two-element chain that setKeyEntry split, with the alias's own
            // certificate at index 0 and the shared RSA root at index 1.
            Certificate[] ret = new Certificate[2];
            ret[0] = ksm.getCertificate(alias);
            ret[1] = ksm.getCertificate(ROOT_RSA);
            return ret;
        } else if (alias.startsWith(PREFIX_DH)) {
            Certificate[] ret = new Certificate[2];
            ret[0] = ksm.getCertificate(alias);
            ret[1] = ksm.getCertificate(ROOT_DH);
            return ret;
        } else {
            return ksm.getCertificateChain(alias);
        }
    }

    public SecretKey getSecretKey(String alias) throws GeneralSecurityException, IOException {
        return ksm.getSecretKey(alias);
    }

    public void setSecretKey(String alias, SecretKey key) throws GeneralSecurityException, IOException {
        ksm.setSecretKey(alias, key);
    }

    public boolean acquireLock() {
    	boolean result = false;
    	try {
			// An IOException from the lock attempt is logged and reported as false, so callers see
			// only whether the lock was obtained; a true result is paired with release().
			result = ksm.acquireLock();
		} catch (IOException e) {
			Logger.error(e);
		}
    	return result;
    	
    }

    public void release() {
        ksm.release();
    }

    public void save() throws IOException, GeneralSecurityException {
        ksm.save();
    }

    public static byte[] randomBytes(int noBytes) {
        SecureRandom sr = new SecureRandom();
        // A noBytes of zero gives an empty array; a negative value throws
        // NegativeArraySizeException.
        byte[] buf = new byte[noBytes];
        sr.nextBytes(buf);
        return buf;

    }

    public static KeyPair generateRSAKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
        kg.initialize(KeyManager.KEY_LENGTH);
        return kg.generateKeyPair();
    }

    public static KeyPair generateDHKeyPair() throws GeneralSecurityException {
        // The group is rebuilt from the fixed hex constants on each call, so every pair made here
        // shares one modulus and generator and fits keys from createDHPublicKey.
        DHParameterSpec paramSpec = new DHParameterSpec(new BigInteger(KeyManager.DH_P, 16), new BigInteger(
                KeyManager.DH_G, 16));
        KeyPairGenerator kg = KeyPairGenerator.getInstance("DH");
        kg.initialize(paramSpec);
        return kg.generateKeyPair();
    }

    public static DHParameterSpec createParameterSpec() throws GeneralSecurityException {
        // Unlike generateDHKeyPair, this produces new random 2048-bit parameters on each call
        // instead of using the fixed group.
        AlgorithmParameterGenerator pg = AlgorithmParameterGenerator.getInstance("DH");
        pg.init(KeyManager.KEY_LENGTH);
        AlgorithmParameters params = pg.generateParameters();

        return params.getParameterSpec(DHParameterSpec.class);
    }

    public static PublicKey createDHPublicKey(BigInteger y) throws GeneralSecurityException {
        // y is the peer's public value; pairing it with the fixed group means it only matches keys
        // made with the same constants.
        DHPublicKeySpec pkSpec = new DHPublicKeySpec(y, new BigInteger(KeyManager.DH_P, 16), new BigInteger(
                KeyManager.DH_G, 16));
        KeyFactory factory = KeyFactory.getInstance("DH");
        return factory.generatePublic(pkSpec);
    }

    public static String signDate(PrivateKey key, String... data) throws GeneralSecurityException, IOException {
        Signature sig = Signature.getInstance(KeyManager.ALG_SIGNATURE);
        sig.initSign(key);
        // Strings are fed in order with no separator, so the signature covers their concatenation;
        // ("ab", "c") and ("a", "bc") sign the same bytes, and verify must get the same strings in
        // the same order.
        for (String d : data) {
            sig.update(StringUtils.toBytesQuietly(d));
        }
        return Base64Codec.encode(sig.sign());

    }

    public static boolean verify(Certificate rootCA, Certificate clientCertificate, String signature,
            String... data) throws GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The path holds only the client certificate, so that certificate must be issued directly
        // by rootCA; no intermediate certificates are considered.
        CertPath cp = cf.generateCertPath(Collections.singletonList(clientCertificate));
        // rootCA must be an X509Certificate, or the cast throws ClassCastException.
        TrustAnchor anchor = new TrustAnchor((X509Certificate)rootCA, null);
        PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
        // Revocation is not checked, so validation makes no CRL or OCSP lookups.
        params.setRevocationEnabled(false);
        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
        try {
            cpv.validate(cp, params);
        } catch (CertPathValidatorException ex) {
            // A failed path check returns false, while other GeneralSecurityExceptions from setup
            // propagate.
            return false;
        }

        Signature sig = Signature.getInstance(KeyManager.ALG_SIGNATURE);
        sig.initVerify(clientCertificate.getPublicKey());
        try {
            for (String d : data) {
                sig.update(StringUtils.toBytesQuietly(d));
            }
            return sig.verify(Base64Codec.decode(signature));
        } catch (SignatureException ex) {
            return false;
        }
    }

    public static PublicKey createPartialAgreement(PrivateKey caPrivateKey, PublicKey requestPublicKey)
            throws GeneralSecurityException {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
        // This is a three-party DH step: the CA's private key is combined with the requester's
        // public key, and doPhase with lastPhase false returns the intermediate key as a
        // PublicKey.
        keyAgreement.init(caPrivateKey);
        return (PublicKey)keyAgreement.doPhase(requestPublicKey, false);
    }

    public static SecretKey createAgreement(PrivateKey responseKey, PublicKey requestKey, PublicKey agreement)
            throws GeneralSecurityException {
        // the JDK's own DH gives no AES secret on Java 17
        KeyAgreement keyAgreement = KeyAgreement.getInstance("DH", BouncyCastleProvider.PROVIDER_NAME);
        keyAgreement.init(responseKey);
        // requestKey is applied as a non-final phase and agreement as the final one;
        // generateSecret is only allowed after the final phase has run.
        keyAgreement.doPhase(requestKey, false);
        keyAgreement.doPhase(agreement, true);
        return keyAgreement.generateSecret("AES");
    }

    public static byte[] createToken(SecretKey uek, SecretKey hsk, byte[] duid, int maintanenceLevel)
            throws GeneralSecurityException {
        byte[] buf = hsk.getEncoded();
        MessageDigest md = MessageDigest.getInstance(KeyManager.ALG_SHA256);
        // A maintanenceLevel of 0 gives 1000 rounds and 3 gives 997; a value of 1000 or more makes
        // size zero or negative, so the loop is skipped and the raw hsk bytes reach the HMAC.
        int size = 1000 - maintanenceLevel;
        // hash the hsk bytes (1000 - maintanenceLevel) times
        for (int i = 0; i < size; i++) {
            md.reset();
            buf = md.digest(buf);
        }
        // The chained digest of hsk, uek's encoded bytes and duid go to AuthUtils.hmac, whose
        // result is returned as the token.
        return AuthUtils.hmac(uek.getEncoded(), buf, duid);
    }

    /**
     * Runs on the thread made by startWatchThread and reads the private ksm field of the
     * KeyManager it was given.
     */
    private static final class WatcherThread implements Runnable {
        private KeyManager km;

        public WatcherThread(KeyManager km) {
            this.km = km;
        }

        /**
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            WatchService service = null;

            try {
                service = FileSystems.getDefault().newWatchService();
                File file = km.ksm.getKeyStoreFile();
                String fileName = file.getName();
                Path path = file.getAbsoluteFile().getParentFile().toPath();
                // Only creation events in the parent directory are watched, so a reload follows
                // when the file is created anew, not when it is modified in place.
                path.register(service, StandardWatchEventKinds.ENTRY_CREATE);
                WatchKey watchKey;
                for (;;) {
                    watchKey = service.take();
                    for (WatchEvent<?> event : watchKey.pollEvents()) {
                        // The event context is a path relative to the watched directory, so only
                        // its file name is compared with the keystore's.
                        path = (Path)event.context();
                        if (path.toFile().getName().equals(fileName)) {
                            Logger.debug("Keystore changed, reloading.");
                            km.reload();
                        }
                    }
                    // Without reset, the key is not queued again and no further events reach this
                    // loop.
                    watchKey.reset();
                }
            } catch (IOException ex) {
                Logger.error(ex);
            } catch (InterruptedException ex) {
                Logger.error(ex);
            } finally {
                Logger.info("Keystore monitor distoryed.");
                IoHelper.closeQuietly(service);
            }
        }
    }

}
