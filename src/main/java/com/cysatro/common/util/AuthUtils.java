package com.cysatro.common.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthUtils {

    private AuthUtils() {
    }

    /**
     * HMAC-SHA256 of the data followed by each of the further parts, keyed by key; null parts are
     * left out.
     */
    public static byte[] hmac(byte[] data, byte[] key, byte[]... more) throws GeneralSecurityException {
        // A new Mac is made per call, because Mac instances keep state between update calls.
        Mac mac = Mac.getInstance(KeyManager.ALG_HMAC_SHA256);
        mac.init(new SecretKeySpec(key, KeyManager.ALG_HMAC_SHA256));
        mac.update(data);
        // A null varargs array means there are no further parts.
        if (more != null) {
            for (byte[] part : more) {
                if (part != null) {
                    mac.update(part);
                }
            }
        }
        return mac.doFinal();
    }
}
