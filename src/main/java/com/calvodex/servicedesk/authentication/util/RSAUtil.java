/*
 * Generates one RSA key pair when the class loads and shares it with every call for the life of
 * the JVM, so ciphertext and published public keys stop working after a restart. getPublicKey
 * exposes the public half as Base64 of its standard encoded form. encrypt and decrypt use the same
 * transformation, so Base64 text from encrypt, or from a client using that key and padding,
 * decrypts back to the original UTF-8 string.
 */
package com.calvodex.servicedesk.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The server's RSA key pair, made when the server starts. The login page encrypts with the public
 * key and the server decrypts with the private one; texts travel Base64-encoded.
 */
public class RSAUtil {

    /**
     * With a 2048-bit key, PKCS#1 v1.5 padding fits at most 256 - 11 = 245 plaintext bytes per
     * call.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final KeyPair KEY_PAIR;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus makes every ciphertext 256 bytes, which is 344 Base64 characters.
            generator.initialize(2048);
            KEY_PAIR = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // If no RSA provider exists, class loading fails and every later use of the class
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getPublicKey() {
        return Base64.getEncoder().encodeToString(KEY_PAIR.getPublic().getEncoded());
    }

    public static String encrypt(String plainText) throws Exception {
        // A new Cipher per call keeps concurrent callers of these static methods from sharing one
        // instance.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY_PAIR.getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String encryptedText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());
        // Malformed Base64 throws IllegalArgumentException, and ciphertext made with another key
        // fails in doFinal.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
    }
}
