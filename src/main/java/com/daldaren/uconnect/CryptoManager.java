package com.daldaren.uconnect;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoManager, telefonla paylasilan AES anahtariyla sifreli chunk'lari cozer.
 */
public class CryptoManager {

    /** IV (12 byte) | sifreli veri | etiket (16 byte). */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Bir baglanti boyunca ayni anahtar ve Cipher'i kullanan AES-GCM cozucu;
     * her chunk icin yalnizca IV ile yeniden baslatilir.
     */
    public static class FastGcmDecryptor {
        private final SecretKeySpec key;
        private final Cipher cipher;

        public FastGcmDecryptor(byte[] aesKey) throws GeneralSecurityException {
            this.key = new SecretKeySpec(aesKey, "AES");
            this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }

        /** Dogrulanamayan (yanlis anahtar, bozuk veri) chunk'ta istisna atar. */
        public byte[] decrypt(byte[] encryptedPayload) throws GeneralSecurityException {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encryptedPayload, 0, IV_LENGTH));
            return cipher.doFinal(encryptedPayload, IV_LENGTH, encryptedPayload.length - IV_LENGTH);
        }
    }
}
