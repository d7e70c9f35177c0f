/*
 * Tests the encrypter by reversing its output with the private half of a 2048-bit RSA key pair
 * made once for all tests. The public key is handed over as the hex exponent and hex modulus
 * joined by "$". open() expects five "$"-separated fields: an empty lead, a fixed tag, an
 * RSA-wrapped key, Base64 IV plus ciphertext, and a Base64 HMAC. Other tests cover malformed keys,
 * a too-short modulus and per-call randomness.
 */
package com.fenvivia.encrypter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FenviViaEncrypterTest {

    /**
     * Set by makeKeyPair before any test runs; open needs its private key.
     */
    private static KeyPair keyPair;
    private static String publicKey;

    @BeforeAll
    static void makeKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        publicKey = rsaPublicKey.getPublicExponent().toString(16) + "$" + rsaPublicKey.getModulus().toString(16);
    }

    /** Opens a result as the holder of the private key would. */
    private static String open(String encrypted) throws Exception {
        // The result starts with "$", so the first field is the empty string.
        String[] fields = encrypted.split("\\$");
        assertEquals(5, fields.length);
        assertEquals("", fields[0]);
        assertEquals("bsandroid_0_0_1", fields[1]);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // The RSA plaintext is itself Base64 text; decoding it must give 64 bytes, an AES key then
        // an HMAC key.
        byte[] combinedKey = Base64.getDecoder().decode(rsa.doFinal(Base64.getDecoder().decode(fields[2])));
        assertEquals(64, combinedKey.length);

        byte[] ivAndCipherText = Base64.getDecoder().decode(fields[3]);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(Arrays.copyOfRange(combinedKey, 32, 64), "HmacSHA256"));
        // The MAC is checked over the IV and ciphertext together, before any decryption.
        assertArrayEquals(hmac.doFinal(ivAndCipherText), Base64.getDecoder().decode(fields[4]));

        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(combinedKey, 0, 32), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(ivAndCipherText, 0, 16)));
        // The first 16 bytes are the IV, so only the rest is decrypted.
        return new String(aes.doFinal(ivAndCipherText, 16, ivAndCipherText.length - 16));
    }

    @Test
    void encryptsMessagesThatThePrivateKeyOpens() throws Exception {
        FenviViaEncrypter encrypter = new FenviViaEncrypter(publicKey);
        assertEquals("hello", open(encrypter.encrypt("hello")));
        // This text is longer than 16 bytes, so it spans several AES blocks.
        assertEquals("a longer message of more than one block", open(encrypter.encrypt("a longer message of more than one block")));
    }

    @Test
    void rejectsKeysThatDoNotSplitIntoTwoParts() {
        // For "abc$", split drops the trailing empty string and leaves one part.
        for (String key : new String[] {"abc", "abc$", "a$b$c"}) {
            assertThrows(IllegalStateException.class, () -> new FenviViaEncrypter(key), key);
        }
    }

    @Test
    void rejectsPartsThatAreNotHex() {
        assertThrows(NumberFormatException.class, () -> new FenviViaEncrypter("10001$xyz"));
    }

    @Test
    void failsWhenTheModulusIsShorterThan99Bytes() {
        // 196 hex digits give 98 bytes, one short of 99; construction succeeds and encrypt is what
        // fails.
        FenviViaEncrypter encrypter = new FenviViaEncrypter("10001$" + "f".repeat(196));
        assertThrows(IllegalStateException.class, () -> encrypter.encrypt("hello"));
    }

    @Test
    void everyCallMakesFreshKeysAndIv() {
        FenviViaEncrypter encrypter = new FenviViaEncrypter(publicKey);
        String[] first = encrypter.encrypt("same text").split("\\$");
        String[] second = encrypter.encrypt("same text").split("\\$");
        // Only the tag repeats; each call draws new keys and a new IV, so every later field
        // differs.
        assertEquals(first[1], second[1]);
        for (int i = 2; i < first.length; i++) {
            assertNotEquals(first[i], second[i]);
        }
    }
}
