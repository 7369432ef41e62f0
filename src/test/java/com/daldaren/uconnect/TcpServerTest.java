/*
 * Tests TcpServer end to end over a real socket on port 21212, with Phone writing the same header
 * and chunk packets the phone sends and seal building its encrypted chunks. Each test gets a fresh
 * server on a temporary folder, started before and stopped after it; because writes happen on the
 * server's threads, files are read only after awaitSize sees the expected length. The cases cover
 * multi-file transfer, resume and truncation rules, rejected paths, packets and keys, takeover by
 * a second connection from the same address, and settings changes.
 */
package com.daldaren.uconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpServerTest {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One random 256-bit key shared by all tests; each server starts with it, so chunks must be
     * sealed with it unless settings change.
     */
    private static final byte[] KEY = bytes(32);

    @TempDir Path root;
    /**
     * The server gets the in subfolder rather than the temp root, so a test can check that nothing
     * is written to the root.
     */
    private Path dir;
    private TcpServer server;

    /** Telefonun yaptigi gibi: IV(12) | AES-GCM sifreli veri | etiket(16). */
    static byte[] seal(byte[] key, byte[] plain) throws Exception {
        byte[] iv = bytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The buffer holds plain.length + 28 bytes: 12 for the IV and 16 for the tag that doFinal
        // appends to the ciphertext, so 100 plain bytes give 128.
        return ByteBuffer.allocate(plain.length + 28).put(iv).put(cipher.doFinal(plain)).array();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Testte telefonu oynayan baglanti. */
    static final class Phone implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Phone() throws Exception {
            // Retries every 20 ms while the server is not yet listening, and rethrows the refusal
            // once 5 seconds have passed.
            long deadline = System.currentTimeMillis() + 5_000;
            Socket s = null;
            while (s == null) {
                try {
                    s = new Socket("127.0.0.1", 21212);
                } catch (ConnectException e) {
                    if (System.currentTimeMillis() > deadline) throw e;
                    Thread.sleep(20);
                }
            }
            socket = s;
            // A 5-second read timeout keeps a test from hanging if the server neither answers nor
            // closes.
            socket.setSoTimeout(5_000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * Header packet: type 1, name length, file size and UTF-8 name; the server's one long
         * reply is the offset it wants data from.
         */
        long header(String name, long size) throws IOException {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeInt(nameBytes.length);
            out.writeLong(size);
            out.write(nameBytes);
            out.flush();
            return in.readLong();
        }

        /**
         * Chunk packet: type 2, target offset, payload length and sealed payload; no reply is
         * read, so errors show only on later reads or writes.
         */
        void chunk(byte[] key, long offset, byte[] plain) throws Exception {
            byte[] payload = seal(key, plain);
            out.writeByte(2);
            out.writeLong(offset);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @BeforeEach
    void startServer() throws IOException {
        dir = Files.createDirectories(root.resolve("in"));
        server = new TcpServer(dir.toString(), KEY);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Sunucu kendi thread'inde yazar: dosya boyuna ulasana dek sinirli bekle. */
    static void awaitSize(Path file, long size) throws Exception {
        long deadline = System.currentTimeMillis() + 5_000;
        // Polls every 10 ms until the file exists at exactly this size, failing after 5 seconds.
        while (!Files.exists(file) || Files.size(file) != size) {
            if (System.currentTimeMillis() > deadline) fail(file + " boyutu " + size + " olmadi");
            Thread.sleep(10);
        }
    }

    @Test
    void receivesSeveralFilesInOneConnectionIntoSubfolders() throws Exception {
        byte[] a = bytes(100);
        byte[] b = bytes(3000);
        try (Phone phone = new Phone()) {
            assertEquals(0, phone.header("a.bin", a.length));
            phone.chunk(KEY, 0, a);
            assertEquals(0, phone.header("sub/b.bin", b.length));
            // Sends the 3000 bytes as three 1000-byte chunks at offsets 0, 1000 and 2000; the name
            // sub/b.bin lands in a subfolder of dir.
            for (int off = 0; off < b.length; off += 1000) {
                phone.chunk(KEY, off, Arrays.copyOfRange(b, off, off + 1000));
            }
        }
        awaitSize(dir.resolve("a.bin"), a.length);
        awaitSize(dir.resolve("sub/b.bin"), b.length);
        assertArrayEquals(a, Files.readAllBytes(dir.resolve("a.bin")));
        assertArrayEquals(b, Files.readAllBytes(dir.resolve("sub/b.bin")));
    }

    @Test
    void resumesPartialRestartsLargerAndClosesEmptyFiles() throws Exception {
        byte[] data = bytes(1000);
        Files.write(dir.resolve("part.bin"), Arrays.copyOf(data, 400));
        Files.write(dir.resolve("large.bin"), bytes(2000));
        try (Phone phone = new Phone()) {
            // The existing 400 bytes are kept: the server asks for data from offset 400, and only
            // the remaining 600 bytes are sent.
            assertEquals(400, phone.header("part.bin", data.length));
            phone.chunk(KEY, 400, Arrays.copyOfRange(data, 400, 1000));
            // The existing 2000-byte file is longer than the announced 1000, so the server
            // restarts at 0, and the final check shows it ends at 1000 bytes.
            assertEquals(0, phone.header("large.bin", data.length));
            phone.chunk(KEY, 0, data);
            assertEquals(0, phone.header("empty.bin", 0));
        }
        awaitSize(dir.resolve("part.bin"), data.length);
        awaitSize(dir.resolve("large.bin"), data.length);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("part.bin")));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("large.bin")));
        awaitSize(dir.resolve("empty.bin"), 0);
    }

    @Test
    void refusesPathsOutsideTheFolderAndChunksOfAnotherKey() throws Exception {
        try (Phone phone = new Phone()) {
            // The server closes the connection instead of replying to a name leaving the folder,
            // so readLong meets end of stream.
            assertThrows(EOFException.class, () -> phone.header("../outside.txt", 10));
        }
        assertFalse(Files.exists(root.resolve("outside.txt")));

        // Gecersiz ad boyutu, dosya boyutu, chunk boyutu ve bilinmeyen paket tipi baglantiyi bitirir.
        byte[][] badPackets = {
                ByteBuffer.allocate(5).put((byte) 1).putInt(4097).array(),
                ByteBuffer.allocate(13).put((byte) 1).putInt(4).putLong(-1).array(),
                ByteBuffer.allocate(13).put((byte) 2).putLong(0).putInt(2 * 1024 * 1024 + 1).array(),
                {9}};
        for (byte[] packet : badPackets) {
            try (Phone phone = new Phone()) {
                phone.out.write(packet);
                phone.out.flush();
                // A read of -1 shows the server closed the connection without sending anything.
                assertEquals(-1, phone.in.read());
            }
        }

        // Beklenenden buyuk mevcut dosya, anahtar dogrulanmadan kirpilmaz.
        byte[] old = bytes(300);
        Files.write(dir.resolve("bad.bin"), old);
        byte[] data = bytes(200);
        try (Phone phone = new Phone()) {
            // This answer of 0 does not yet cut the 300 bytes; the chunk under a random key that
            // follows then fails to decrypt.
            assertEquals(0, phone.header("bad.bin", data.length));
            phone.chunk(bytes(32), 0, Arrays.copyOf(data, 100));
            // Oturum bitene dek gonderim surer; sunucu baglantiyi kapatinca yazma hata verir.
            long deadline = System.currentTimeMillis() + 5_000;
            try {
                while (System.currentTimeMillis() < deadline) {
                    // Valid chunks keep going until the server has dropped the session and a write
                    // fails, or until 5 seconds pass.
                    phone.chunk(KEY, 100, Arrays.copyOfRange(data, 100, 200));
                    Thread.sleep(50);
                }
                fail("Yanlis anahtarla oturum kapanmadi");
            } catch (IOException expected) {
                // Sunucu oturumu bitirdi.
            }
        }
        assertArrayEquals(old, Files.readAllBytes(dir.resolve("bad.bin")));
    }

    @Test
    void secondConnectionFromSameIpClosesTheFirstAndResumes() throws Exception {
        byte[] data = bytes(1_000_000);
        int first = 600_000; // Disk tamponundan buyuk: dogrudan diske yazilir.
        try (Phone phone1 = new Phone()) {
            assertEquals(0, phone1.header("big.bin", data.length));
            phone1.chunk(KEY, 0, Arrays.copyOf(data, first));
            // Waits until the first 600000 bytes are on disk so the second connection sees them
            // when asking for its resume point.
            awaitSize(dir.resolve("big.bin"), first);

            try (Phone phone2 = new Phone()) {
                assertEquals(first, phone2.header("big.bin", data.length));
                // By the time the second header is answered, the server has closed the first
                // connection, so its read meets end of stream.
                assertEquals(-1, phone1.in.read());
                phone2.chunk(KEY, first, Arrays.copyOfRange(data, first, data.length));
            }
        }
        awaitSize(dir.resolve("big.bin"), data.length);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("big.bin")));
    }

    @Test
    void updatedSettingsServeTheNextConnectionAndStopClosesThePort() throws Exception {
        Path newDir = Files.createDirectories(root.resolve("new"));
        byte[] newKey = bytes(16);
        // Switches folder and key; the new key is 16 bytes, so chunks on the next connection are
        // sealed with AES-128.
        server.updateSettings(newDir.toString(), newKey);
        byte[] data = bytes(50);
        try (Phone phone = new Phone()) {
            assertEquals(0, phone.header("f.bin", data.length));
            phone.chunk(newKey, 0, data);
        }
        awaitSize(newDir.resolve("f.bin"), data.length);
        assertArrayEquals(data, Files.readAllBytes(newDir.resolve("f.bin")));
        assertFalse(Files.exists(dir.resolve("f.bin")));
        assertEquals("127.0.0.1", server.getLastConnectedIp());

        // Bekleyen accept() kapanisi isleyene dek bir baglanti daha kabul edebilir: sinirli bekle.
        server.stop();
        long deadline = System.currentTimeMillis() + 5_000;
        while (true) {
            // Each connection that still succeeds is a late accept; the loop ends at the first
            // refused connection and fails if that takes over 5 seconds.
            try (Socket late = new Socket("127.0.0.1", 21212)) {
                if (System.currentTimeMillis() > deadline) fail("stop() sonrasi port hala aciyor");
                Thread.sleep(20);
            } catch (ConnectException closed) {
                break;
            }
        }
    }
}
