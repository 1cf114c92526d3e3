package com.NorveRen.AssistWX.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA decryption of licence keys with the embedded public key.
 */
public class CryptoUtil {

    /**
     * The X.509 key bytes of a Base64 public key.
     */
    public static byte[] loadPublicKey(String text) throws IOException {
        return Base64Decoder.decode(text);
    }

    /**
     * Decrypts RSA/ECB/PKCS1 data with an X.509 public key. Any crypto failure (bad key, bad
     * padding, wrong length) is thrown as IOException.
     */
    public static byte[] decrypt(byte[] data, byte[] publicKey) throws IOException, NoSuchProviderException {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
