package com.jalmenia.common.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;

/**
 * Utility methods for reading keys and certificates.
 * 
 */
public final class KeyUtils
    {

    private KeyUtils()
	{
	}

    /**
     * Reads X.509 certificates, PEM or DER, in the order they are given.
     * 
     * @param certificates the certificates, one after another
     * @return the certificate chain
     * @throws GeneralSecurityException If the text holds no certificate
     */
    public static Certificate[] readCertificateChain(String certificates) throws GeneralSecurityException
	{
	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	Collection<? extends Certificate> chain = cf
		.generateCertificates(new ByteArrayInputStream(certificates.getBytes(StandardCharsets.US_ASCII)));
	// The array keeps the order in which the factory returns the certificates.
	return chain.toArray(new Certificate[chain.size()]);
	}

    /**
     * Reads a public key from its X.509 (SubjectPublicKeyInfo) encoding.
     * 
     * @param encoded the encoded key
     * @param algorithm the key algorithm, for example "DH" or "RSA"
     * @return the public key
     * @throws GeneralSecurityException If the key can't be read
     */
    public static PublicKey readPublicKey(byte[] encoded, String algorithm) throws GeneralSecurityException
	{
	// An unknown algorithm fails with NoSuchAlgorithmException, and an encoding that does not fit
	// it with InvalidKeySpecException.
	return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
	}
    }
