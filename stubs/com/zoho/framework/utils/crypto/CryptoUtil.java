// Stand-in for the maker's crypto framework: AES-GCM with an installation key kept in conf/crypto.key, made on first use.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey key;

    public static String encrypt(String plainText) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decrypt(String cipherText) throws GeneralSecurityException, IOException {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
        if (key == null) {
            File file = new File(System.getProperty("server.dir", ".."), "conf/crypto.key");
            if (!file.exists()) {
                Files.write(file.toPath(), KeyGenerator.getInstance("AES").generateKey().getEncoded());
            }
            key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        }
        return key;
    }
}
