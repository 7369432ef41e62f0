/*
 * Telefon uygulamasinin yerine gecen kucuk gonderici (stand-in); urunun parcasi degildir.
 * Calistirma: java -cp target/classes stubs/PhoneSender.java <host> <AES anahtari, Base64> <dosya>...
 * Tek baglantida her dosyayi TcpServer'in protokoluyle gonderir; hizi AdaptiveSpeedController ayarlar.
 */
import com.daldaren.uconnect.AdaptiveSpeedController;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PhoneSender {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Kullanim: java -cp target/classes stubs/PhoneSender.java <host> <AES anahtari, Base64> <dosya>...");
            System.exit(1);
        }
        SecretKeySpec key = new SecretKeySpec(Base64.getDecoder().decode(args[1]), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecureRandom random = new SecureRandom();
        AdaptiveSpeedController speed = new AdaptiveSpeedController();

        try (Socket socket = new Socket(args[0], 21212);
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 512 * 1024))) {
            for (int i = 2; i < args.length; i++) {
                String name = args[i];
                try (RandomAccessFile file = new RandomAccessFile(name, "r")) {
                    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                    long size = file.length();
                    out.writeByte(1);
                    out.writeInt(nameBytes.length);
                    out.writeLong(size);
                    out.write(nameBytes);
                    out.flush();
                    long start = in.readLong();

                    long offset = start;
                    int chunks = 0;
                    int chunkSize = 0;
                    file.seek(offset);
                    while (offset < size) {
                        chunkSize = (int) Math.min(speed.getCurrentChunkSize(), size - offset);
                        long t0 = System.nanoTime();
                        byte[] plain = new byte[chunkSize];
                        file.readFully(plain);
                        long t1 = System.nanoTime();

                        byte[] iv = new byte[12];
                        random.nextBytes(iv);
                        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                        byte[] payload = ByteBuffer.allocate(12 + chunkSize + 16).put(iv).put(cipher.doFinal(plain)).array();
                        long t2 = System.nanoTime();
                        out.writeByte(2);
                        out.writeLong(offset);
                        out.writeInt(payload.length);
                        out.write(payload);
                        out.flush();
                        long t3 = System.nanoTime();

                        speed.recordChunkMetrics(payload.length, t1 - t0, t3 - t2);
                        offset += chunkSize;
                        chunks++;
                        if (speed.getCurrentDelayMs() > 0) Thread.sleep(speed.getCurrentDelayMs());
                    }
                    System.out.println(String.format(Locale.US, "%s: from=%d sent=%d chunks=%d lastChunk=%d speed=%.2fMB/s",
                            name, start, size - start, chunks, chunkSize, speed.getSmoothedMBps()));
                }
            }
            // Alici diske yazmayi bitirip baglantiyi kapatana dek bekle.
            socket.shutdownOutput();
            in.read();
        } catch (IOException e) {
            System.err.println("Gonderim hatasi: " + e);
            System.exit(1);
        }
    }
}
