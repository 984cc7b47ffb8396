package com.jalmenia.common.security;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Simple class that helps in loading and saving keystore
 * 
 */
public class KeyStoreManager
    {
    private File keyStoreFile;

    /**
     * One password protects both the store and every entry in it. The array is kept by reference,
     * not copied.
     */
    private char[] password;

    private String keyStoreType;

    private KeyStore keyStore;
    
    private RandomAccessFile lockFile;
    
    private FileLock lock;
    
    /**
     * The file may not exist yet. getKeyStore then starts from an empty store, and save creates
     * the file.
     */
    public KeyStoreManager(File keyStoreFile, char[] password, String keyStoreType)
	{
	super();
	this.keyStoreFile = keyStoreFile;
	this.password = password;
	this.keyStoreType = keyStoreType;
	}
    
    /**
     * With no file, save() does nothing and acquireLock returns false. After reload() this manager
     * holds an empty store of the default type.
     */
    public KeyStoreManager(KeyStore keyStore, char[] password) 
    	{
    	super();
    	this.keyStore = keyStore;
    	this.password = password;
	this.keyStoreType = KeyStore.getDefaultType();
	}

    /**
     * FileChannel.lock blocks until an exclusive lock is granted. A second call while the lock is
     * held returns true without locking again.
     */
    public boolean acquireLock() throws IOException
	{
	// Only an existing keystore file can be locked
	if ( keyStoreFile != null && keyStoreFile.exists()) {
		if ( lock == null ) {
			lockFile = new RandomAccessFile(keyStoreFile, "rw");
			lock = lockFile.getChannel().lock();
		}
		return true;
	}
	return false;	
	}
    
    /**
     * After release, getKeyStore opens the file directly instead of going through the lock's
     * descriptor.
     */
    public void release()
    	{
    	if ( lock != null ) {
    		IoHelper.closeQuietly(lock);
    		IoHelper.closeQuietly(lock.channel());
    		IoHelper.closeQuietly(lockFile);
    		lock = null;
    		lockFile = null;
    	}
    	}

    public boolean containsAlias(String alias) throws GeneralSecurityException, IOException
	{
	return getKeyStore().containsAlias(alias);
	}

    public boolean hasPrivateKey() throws GeneralSecurityException, IOException
	{
	return (getFirstKeyAlias() != null);
	}
    
    /**
     * Returns the first alias, in the store's enumeration order, that holds a private key; the
     * order is set by the keystore implementation.
     */
    public String getFirstKeyAlias() throws GeneralSecurityException, IOException
	{
	KeyStore keyStore = getKeyStore();
	Enumeration<String> aliases = keyStore.aliases();
	while (aliases.hasMoreElements())
	    {
	    String alias = aliases.nextElement();
	    // This is our private key
	    if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
		{
		return alias;
		}
	    }
	return null;
	}
    
    public Key getKey(String keyName) throws GeneralSecurityException, IOException
    	{
    	return getKeyStore().getKey(keyName, password);
    	}
    
    public boolean hasSecretKey(String alias) throws GeneralSecurityException, IOException
    	{
    	return (getSecretKey(alias) != null);
    	}
    
    /**
     * A missing alias gives null. An alias that holds another entry type makes the cast throw
     * ClassCastException.
     */
    public SecretKey getSecretKey(String alias) throws GeneralSecurityException, IOException
	{
	KeyStore keyStore = getKeyStore();
	KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(this.password);
	KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, passwordProtection);
	if (secretKeyEntry == null) return null;
	return secretKeyEntry.getSecretKey();
	}
    
    /**
     * Changes only the in-memory store; nothing is written to disk until save is called.
     */
    public void setSecretKey(String alias, SecretKey secretKey) throws GeneralSecurityException, IOException
    	{
    	KeyStore keyStore = getKeyStore();
    	KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(this.password);
    	KeyStore.SecretKeyEntry sce = new KeyStore.SecretKeyEntry(secretKey) ;
	keyStore.setEntry(alias, sce, passwordProtection);
    	}
    
    /**
     * @param keyName
     * @return certificate for the given alias name or <code>null</code> if it doesn't already exists.
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public Certificate getCertificate(String keyName) throws GeneralSecurityException, IOException
	{
	return getKeyStore().getCertificate(keyName);
	}
    
    public Certificate[] getCertificateChain(String keyName) throws GeneralSecurityException, IOException
	{
	return getKeyStore().getCertificateChain(keyName);
	}
    
    /**
     * Changes only the in-memory store, and the key is protected with the store password.
     */
    public void setKeyEntry(String keyName, Key key, Certificate[] certs) throws IOException, GeneralSecurityException 
	{
    	getKeyStore().setKeyEntry(keyName, key, password, certs);
	}
    
    /**
     * @param keyName
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void deleteEntry(String keyName) throws GeneralSecurityException, IOException
	{
    	getKeyStore().deleteEntry(keyName);
	}
    
    /**
     * Clear all entries that correspond to a certificate entry
     * 
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void clearCertificateEntry() throws IOException, GeneralSecurityException
	{
	KeyStore ks = getKeyStore();
	// A copy of the aliases, since deleting while enumerating the store's own may fail
	Enumeration<String> aliases = Collections.enumeration(Collections.list(ks.aliases()));
	while (aliases.hasMoreElements())
	    {
	    String alias = aliases.nextElement();
	    if (ks.isCertificateEntry(alias))
		{
		ks.deleteEntry(alias);
		}
	    }
	}

    /**
     * Imports a trust chain CA
     * 
     * @param chain chain to import
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void importTrustedCA(Collection<? extends Certificate> chain)
	    throws IOException, GeneralSecurityException
	{
	KeyStore ks = getKeyStore();

	// Aliases are "CA1", "CA2" and so on, in the chain's iteration order. A later import
	// overwrites the same aliases, and any from a longer earlier chain remain.
	int caIndex = 0;
	for (Certificate cert : chain)
	    {
	    ks.setCertificateEntry("CA" + (++caIndex), cert);
	    }
	}

    /**
     * @param fqdn
     * @param keysize
     * @throws IOException
     * @throws GeneralSecurityException
     */
    @SuppressWarnings("restriction")
    public void selfSign(String fqdn, int keysize) throws IOException, GeneralSecurityException
	{
	// keysize is the RSA modulus size in bits. The entry is stored under the CN, so signing again
	// with the same fqdn replaces it.
	KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
	keyGen.initialize(keysize);
	KeyPair pair = keyGen.generateKeyPair();
	SecureRandom sr = new SecureRandom();
	PrivateKey privkey = pair.getPrivate();
	X509CertInfo info = new X509CertInfo();
	// Add all mandatory attributes
	X500Name owner = new X500Name("CN=" + fqdn);
	info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
	info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(64, sr)));
	try
	    {
	    info.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
	    info.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
	    }
	catch (CertificateException ignore)
	    {
	    // Fall back to setting the plain names
	    info.set(X509CertInfo.SUBJECT, owner);
	    info.set(X509CertInfo.ISSUER, owner);
	    }

	// Starting validity one day back lets peers whose clocks run behind accept the certificate.
	// The (long) cast on the next line keeps 100*365*86,400,000 = 3,153,600,000,000 ms from
	// overflowing an int.
	Date notBefore = new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
	// Valid for 100 years
	Date notAfter = new Date(System.currentTimeMillis() + (long) 100 * 365 * 24 * 60 * 60 * 1000);
	
	info.set(X509CertInfo.VALIDITY, new CertificateValidity(notBefore, notAfter));
	info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
	info.set(X509CertInfo.ALGORITHM_ID,
		new CertificateAlgorithmId(new AlgorithmId(AlgorithmId.SHA1withRSA_oid)));

	// Sign the cert to identify the algorithm that's used.
	X509CertImpl certImpl = new X509CertImpl(info);
	certImpl.sign(privkey, "SHA1withRSA");

	// Update the algorith, and resign.
	Object oid = certImpl.get(X509CertImpl.SIG_ALG);
	info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, oid);
	certImpl = new X509CertImpl(info);
	certImpl.sign(privkey, "SHA1withRSA");

	// Verify the certs
	certImpl.verify(pair.getPublic());

	setKeyEntry(owner.getCommonName(), privkey, new Certificate[] { certImpl });
	}

    /**
     * Drops the loaded keystore so that it is read again on next access
     */
    public void reload()
	{
	this.keyStore = null;
	}

    public File getKeyStoreFile()
	{
	return keyStoreFile;
	}

    /**
     * Does nothing when the manager was built from a KeyStore, because the file is then null.
     */
    public void save() throws IOException, GeneralSecurityException
	{
	save(this.keyStoreFile);
	}
    
    /**
     * Save the keystore instance into the given file. Note that this doesn't keep the reference of the file
     * for it's internal use. The current file object is still used internally.
     * 
     * @param keyStoreFile
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void save(File keyStoreFile) throws IOException, GeneralSecurityException
	{
	if ( keyStoreFile == null ) return;
	KeyStore ks = getKeyStore();
	// Save to a temp file first and then move to the actual file
	Path keyStorePath = keyStoreFile.toPath();
	// The temp file sits in the same directory so the final move stays on one file system. If
	// store throws, the exception propagates before the existing keystore is touched.
	Path tmpPath = Files.createTempFile(keyStoreFile.getAbsoluteFile().getParentFile().toPath(), keyStoreFile.getName(), ".tmp");
	// Restrict the temp file to the owner
	FileUtils.setOwnerOnlyAccess(tmpPath);
	FileOutputStream out = new FileOutputStream(tmpPath.toFile());
	try
	    {
	    ks.store(out, password);
	    }
	finally
	    {
	    IoHelper.closeQuietly(out);
	    }
	// Release the lock before replacing the file
	release();
	// Files.move without REPLACE_EXISTING fails on an existing target, hence the delete first. The
	// lock released above stays released; call acquireLock again to get it back.
	Files.deleteIfExists(keyStorePath);
	Files.move(tmpPath, keyStorePath);
	}

    public KeyStore getKeyStore() throws GeneralSecurityException, IOException
	{
	if (this.keyStore == null)
	    {
	    // With no file on disk, load(null) gives an empty store of keyStoreType.
	    final KeyStore keyStore = KeyStore.getInstance(this.keyStoreType);
	    if (keyStoreFile != null && keyStoreFile.exists())
		{
		// Read through the locked file from its start when a lock is held; that file stays open
		FileInputStream in = null;
		if (lockFile == null) {
			in = new FileInputStream(keyStoreFile);
		} else {
			// Rewinds so the store is read from its start, even when an earlier load left the
			// position at the end.
			lockFile.seek(0);
			in = new FileInputStream(lockFile.getFD()); 
		}
		try
		    {
		    keyStore.load(in, this.password);
		    }
		finally
		    {
		    // A stream built on lockFile's descriptor is left open, since closing it would close
		    // the descriptor that the lock depends on.
		    if (lockFile == null) IoHelper.closeQuietly(in);
		    }
		}
	    else
		{
		keyStore.load(null);
		}
	    // Kept only once loaded, so a failed load is tried again on the next call
	    this.keyStore = keyStore;
	    }
	return this.keyStore;
	}

    /**
     * @param protocol protocol to use
     * @param algorithm algorithm
     * @return SSLContext to use
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SSLContext getSSLContext(String protocol, String algorithm) throws GeneralSecurityException, IOException
	{
	// The same store serves as both key store and trust store, so algorithm must be a name both
	// factories accept. The null SecureRandom makes the context use its default.
	KeyStore keyStore = getKeyStore();
	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
	// Key entries must be protected by the store password, since that password is the one passed
	// here to unlock them.
	keyManagerFactory.init(keyStore, this.password);
	TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
	trustManagerFactory.init(keyStore);
	SSLContext sslContext = SSLContext.getInstance(protocol);
	sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	return sslContext;
	}
    }
