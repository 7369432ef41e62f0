/*
 * Checks that one FastGcmDecryptor opens successive chunks sealed by TcpServerTest.seal and throws
 * when a chunk is altered or sealed under another key.
 */
package com.daldaren.uconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class CryptoManagerTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    void opensSealedChunksAndRefusesDamagedOrForeignOnes() throws Exception {
        CryptoManager.FastGcmDecryptor decryptor = new CryptoManager.FastGcmDecryptor(KEY);
        byte[] first = "ilk chunk".getBytes(StandardCharsets.UTF_8);
        byte[] second = "ikinci chunk".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(first, decryptor.decrypt(TcpServerTest.seal(KEY, first)));
        assertArrayEquals(second, decryptor.decrypt(TcpServerTest.seal(KEY, second)));

        byte[] damaged = TcpServerTest.seal(KEY, first);
        // Byte 15 lies past the 12-byte IV, so flipping it alters the ciphertext and the GCM tag
        // check fails.
        damaged[15] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> decryptor.decrypt(damaged));

        // This 16-byte key makes an AES-128 seal whose tag cannot verify under the 32-byte key.
        byte[] otherKey = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        assertThrows(GeneralSecurityException.class, () -> decryptor.decrypt(TcpServerTest.seal(otherKey, first)));
    }
}
