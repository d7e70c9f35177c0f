/*
 * Encrypts a string with a hybrid scheme: a fresh AES-256 key encrypts the text in CBC mode, and a
 * fresh HMAC-SHA256 key signs the result. Both keys are joined, Base64-encoded and encrypted with
 * an RSA public key given as hex parts. The constructor parses that key once into two fields that
 * every later encrypt call reads. The output is one string of four '$'-separated fields: a
 * client/version prefix, the RSA-wrapped keys, the IV plus ciphertext, and the signature.
 */
package com.fenvivia.encrypter;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FenviViaEncrypter {

    private static final String CLIENT_ID = "bsandroid";
    private static final String VERSION = "0.0.1";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int AES_KEY_SIZE = 256;
    private static final int HMAC_KEY_SIZE = 256;
    private static final int IV_LENGTH = 16;
    private static final int BASE = 16;
    private static final char DELIMITER = '$';

    private static final String REGEX = "\\$";

    /**
     * Set only by the constructor through extractPublicKeyParts and never changed afterwards.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;

    /**
     * Throws IllegalStateException when the key string does not split into exactly two parts, so a
     * built instance always holds both key fields.
     */
    public FenviViaEncrypter(String publicKey){
        extractPublicKeyParts(publicKey);
    }

    /**
     * Each call generates its own AES key, HMAC key and IV, so encrypting the same text twice
     * gives different output.
     */
    public String encrypt(String plainText){

        // generate keys
        Key aesKey = generateAesKey();
        String cipherText = encryptPlainText(aesKey, plainText);

        Key hmacKey = generateHmacKey();
        // The combined key is the 32 AES bytes followed by the 32 HMAC bytes, 64 bytes in all. Its
        // Base64 form is 88 characters, and RSA encrypts those characters, not the raw bytes.
        byte[] combinedKey = combineKeys(aesKey, hmacKey);
        String encodedCombinedKey = Base64.encodeBase64String(combinedKey);
        String encryptedCombinedKey = encryptCombinedKey(encodedCombinedKey);
        // The signature is computed over the ciphertext produced above, not over the plaintext.
        String signature = generateSignature(hmacKey, cipherText);
        String prefix = generatePrefix();

        // Standard Base64 never uses '$', so the delimiter cannot appear inside the encoded
        // fields.
        return joinCipherParts(prefix, encryptedCombinedKey, cipherText, signature);

    }

    private Key generateAesKey()  {
        Key aesKey = null;

        try {
            // Get the KeyGenerator
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(AES_KEY_SIZE);
            aesKey = keyGen.generateKey();

        } catch(Exception ex){
            ex.printStackTrace();
        }
        return aesKey;
    }

    private Key generateHmacKey(){
        Key hmacKey = null;

        try {
            // Get the KeyGenerator
            KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_ALGORITHM);

            keyGen.init(HMAC_KEY_SIZE);
            hmacKey = keyGen.generateKey();

        } catch(Exception ex){
            ex.printStackTrace();
        }
        return hmacKey;
    }

    /**
     * A new SecureRandom draws 16 bytes, which matches the AES block size that CBC needs for its
     * IV.
     */
    private byte[] generateIV(){
        SecureRandom random = new SecureRandom();
        byte iv[] = new byte[IV_LENGTH];
        random.nextBytes(iv);

        return iv;
    }

    /**
     * The AES bytes always come first, so a reader can split the result by the known key lengths.
     */
    private byte[] combineKeys(Key aesKey, Key hmacKey){
        byte[] aesKeyBytes = aesKey.getEncoded();
        byte[] hmacKeyBytes = hmacKey.getEncoded();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(aesKeyBytes.length + hmacKeyBytes.length);
        outputStream.write(aesKeyBytes, 0, aesKeyBytes.length);
        outputStream.write(hmacKeyBytes, 0, hmacKeyBytes.length);
        return outputStream.toByteArray();
    }

    /**
     * With the current constants this yields "bsandroid_0_0_1", because the dots in the version
     * are turned into underscores.
     */
    private String generatePrefix(){
        StringBuilder sb = new StringBuilder();
        sb.append(CLIENT_ID);
        sb.append("_");
        sb.append(VERSION.replace('.', '_'));

        return sb.toString();
    }

    /**
     * Returns Base64 of the IV followed by the ciphertext. For a 5-byte text, PKCS5 pads to one
     * 16-byte block, so the IV and block make 32 bytes and 44 Base64 characters. Any failure is
     * wrapped in IllegalStateException.
     */
    private String encryptPlainText(Key aesKey, String plainText){
        byte[] plainTextEncrypted = null;

        try {
            byte[] aesKeyBytes = aesKey.getEncoded();
            byte[] iv = generateIV();
            SecretKeySpec skeySpec = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            // Encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            byte[] plainTextBytes = plainText.getBytes();
            plainTextEncrypted = cipher.doFinal(plainTextBytes);

            // prepend the IV to the encrypted data
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(plainTextEncrypted.length + iv.length );
            outputStream.write(iv, 0, iv.length);
            outputStream.write(plainTextEncrypted, 0, plainTextEncrypted.length);
            plainTextEncrypted = outputStream.toByteArray();

        } catch(Exception ex){
            throw new IllegalStateException("Could not encrypt the text", ex);
        }

        return Base64.encodeBase64String(plainTextEncrypted);
    }

    /**
     * Decodes the Base64 ciphertext back to the IV and ciphertext bytes, then returns their
     * 32-byte HMAC-SHA256 tag as 44 Base64 characters.
     */
    private String generateSignature (Key hmacKey, String cipherText) {
        byte[] result = null;

        try {
            // Get an hmac_sha256 key from the raw key bytes
            Mac sha256_HMAC = Mac.getInstance(HMAC_ALGORITHM);
            byte[] hmacKeyBytes = hmacKey.getEncoded();
            SecretKeySpec secretKey = new SecretKeySpec(hmacKeyBytes, HMAC_ALGORITHM);

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            sha256_HMAC.init(secretKey);

            // decode base 64 encoded ciphered text
            byte[] cipherTextBytes = Base64.decodeBase64(cipherText);

            result = sha256_HMAC.doFinal(cipherTextBytes);

        } catch(Exception ex){
            ex.printStackTrace();
        }


        return Base64.encodeBase64String(result);
    }

    private String encryptCombinedKey(String encodedCombinedKey){
        byte[] encryptedCombinedKey = null;

        // Get the key object from the public key parts
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory keyfactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyfactory.generatePublic(publicKeySpec);

            // Encrypt the combined key
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The input is the 88 ASCII bytes of the Base64 key string. PKCS#1 v1.5 padding adds
            // 11 bytes, so the modulus must be at least 99 bytes long for this to fit.
            encryptedCombinedKey = cipher.doFinal(encodedCombinedKey.getBytes());

        } catch (Exception ex){
            throw new IllegalStateException("Could not encrypt the combined key", ex);
        }

        return Base64.encodeBase64String(encryptedCombinedKey);

    }

    /**
     * Expects "exponent$modulus" in hexadecimal. For example, "10001$c3" gives exponent 65537 and
     * modulus 195.
     */
    private void extractPublicKeyParts(String publicKey){
        // split drops trailing empty strings, so "10001$" yields one part and is rejected. A
        // second '$' gives three parts and is rejected as well.
        String[] publicKeyParts = publicKey.split(REGEX);

        if (publicKeyParts != null && publicKeyParts.length == 2){
            publicExponent = new BigInteger(publicKeyParts[0], BASE);
            modulus = new BigInteger(publicKeyParts[1], BASE);
        } else {
            throw new IllegalStateException("Invalid public key");
        }

    }

    /**
     * The result starts with a delimiter, so splitting it on '$' gives an empty first element
     * followed by the prefix, key, ciphertext and signature.
     */
    private String joinCipherParts(String prefix, String encryptedCombinedKey, String plainTextEncrypted,
                                   String signature){
        StringBuilder encryptedData = new StringBuilder();
        encryptedData.append(DELIMITER);
        encryptedData.append(prefix);
        encryptedData.append(DELIMITER);
        encryptedData.append(encryptedCombinedKey);
        encryptedData.append(DELIMITER);
        encryptedData.append(plainTextEncrypted);
        encryptedData.append(DELIMITER);
        encryptedData.append(signature);

        return encryptedData.toString();
    }
}
