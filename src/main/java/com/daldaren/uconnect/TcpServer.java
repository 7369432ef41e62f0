/*
 * Receives encrypted files over TCP and writes them to disk, with a pair of threads for each
 * connection. The accept thread starts a ClientHandler per socket. Its network loop reads typed
 * packets and passes encrypted chunks through a bounded queue to a disk thread, which decrypts
 * them and writes them through a BufferedRafWriter. A type 1 packet names a file and its size, and
 * the reply is the byte count already on disk so the sender can resume from there; type 2 packets
 * carry an offset and an encrypted payload. DiskBufferMonitor turns queue fill into sleeps for the
 * network loop. Only one handler is kept per client IP, and a new connection from that IP first
 * closes the old one.
 */
package com.daldaren.uconnect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TcpServer, telefondan gelen sifrelenmis dosyalari PC tarafinda alan
 * TCP alicisidir.
 *
 * 1) Ag ve disk yazimini paralel calistirir (producer-consumer).
 * 2) Disk yazimini bufferli RandomAccessFile ile hizlandirir.
 * 3) Yarim kalan dosyalarda kaldigi yerden devam eder (resume).
 */
public class TcpServer {

    private static final Logger logger = Logger.getLogger(TcpServer.class.getName());

    private static final int PORT = 21212;
    /**
     * A read that sees no data for 10 s ends the session through the SocketTimeoutException branch
     * in run.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 10_000;

    /** Kablosuz/LAN throughput icin TCP alim buffer'i. */
    private static final int SOCKET_BUFFER_SIZE = 256 * 1024;

    /** HDD seek maliyetini azaltmak icin disk yazim tamponu. */
    private static final int DISK_WRITE_BUFFER_SIZE = 512 * 1024;

    /** Ag ve disk thread'leri arasindaki kuyrugun kapasitesi. */
    private static final int QUEUE_CAPACITY = 24;

    /**
     * Encrypted chunk icin makul ust limit. Buyuk paket esikleri, bozuk header
     * durumunda PC'de OutOfMemoryError kaynakli cokmeyi onler.
     */
    private static final int MAX_VALID_CHUNK_SIZE = 2 * 1024 * 1024;

    private ServerSocket serverSocket;
    private volatile boolean isRunning;

    private volatile String saveDirectory;
    private volatile byte[] currentAesKey;

    private volatile String lastConnectedIp = "";

    /**
     * IP basina aktif baglanti isleyicisi.
     */
    private final ConcurrentHashMap<String, ClientHandler> activeHandlersByIp = new ConcurrentHashMap<>();

    public TcpServer(String saveDirectory, byte[] aesKey) {
        this.saveDirectory = saveDirectory;
        this.currentAesKey = aesKey;
    }

    /**
     * saveDirectory is read again on every type 1 packet. A handler reads currentAesKey only once,
     * when it builds its decryptor, so a new key reaches only later connections.
     */
    public void updateSettings(String newSaveDir, byte[] newAesKey) {
        this.saveDirectory = newSaveDir;
        this.currentAesKey = newAesKey;
    }

    public void start() {
        isRunning = true;

        new Thread(() -> {
            try {
                // Address reuse is set before bind so the port can be bound again while old
                // connections linger after a restart.
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(PORT));

                logger.info("TCP Sunucusu baslatildi. Port: " + PORT);

                while (isRunning) {
                    // stop closes serverSocket, which makes this call throw; because isRunning is
                    // false by then, the catch below logs nothing.
                    Socket clientSocket = serverSocket.accept();
                    try {
                        clientSocket.setTcpNoDelay(true);
                        clientSocket.setKeepAlive(true);
                        clientSocket.setSoTimeout(SOCKET_READ_TIMEOUT_MS);
                    } catch (IOException e) {
                        // Hemen kopan istemci yalnizca kendi baglantisini kapatir; dinleme surer.
                        logger.warning("Baglanti ayarlanamadi: " + e.getMessage());
                        try { clientSocket.close(); } catch (IOException ignored) {}
                        continue;
                    }
                    // The receive buffer size is only a hint, so a failure to set it is ignored.
                    try { clientSocket.setReceiveBufferSize(SOCKET_BUFFER_SIZE); } catch (Exception ignored) {}

                    String clientIp = clientSocket.getInetAddress().getHostAddress();
                    logger.info("Yeni baglanti kabul edildi: " + clientIp);
                    lastConnectedIp = clientIp;

                    // Each connection gets its own thread, named after the client IP.
                    new Thread(new ClientHandler(clientSocket, clientIp), "Uconnect-RX-" + clientIp).start();
                }
            } catch (IOException e) {
                if (isRunning) logger.log(Level.SEVERE, "Sunucu dinleme hatasi", e);
            }
        }, "Uconnect-TcpAccept").start();
    }

    public void stop() {
        isRunning = false;
        // Handlers are closed without waiting for their cleanup; closing each socket ends its
        // blocked read.
        for (ClientHandler handler : activeHandlersByIp.values()) {
            handler.forceClose();
        }
        activeHandlersByIp.clear();
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Sunucu kapatilamadi", e);
        }
    }

    public String getLastConnectedIp() {
        return lastConnectedIp;
    }

    /**
     * RandomAccessFile uzerinde seek-write maliyetini azaltan buffer'li yazici.
     * Ardisik offsetleri tek write cagrisina birlestirir; diske inen seek sayisi
     * azalir.
     */
    private static class BufferedRafWriter implements AutoCloseable {
        private final RandomAccessFile raf;
        private final byte[] buffer;
        private int bufferCount = 0;
        /**
         * -1 means the RandomAccessFile position is unknown, so the first write always seeks.
         */
        private long filePosition = -1;
        private long bufferStartOffset = -1;
        /** Dosya bastan yazilacaksa ilk cozulmus veri yazilmadan once kirpilir. */
        boolean truncateOnFirstWrite = false;

        BufferedRafWriter(RandomAccessFile raf, int bufferSize) {
            this.raf = raf;
            this.buffer = new byte[bufferSize];
        }

        /**
         * Veriyi verilen dosya offset'ine yazar.
         * @return Fiziksel diske gercekten yazilan toplam byte sayisi (metrik icin).
         */
        int writeAt(long offset, byte[] data) throws IOException {
            // Empty data returns 0 and does not trigger the pending truncation.
            if (data == null || data.length == 0) return 0;
            if (truncateOnFirstWrite) {
                raf.setLength(0);
                truncateOnFirstWrite = false;
            }

            int flushedBytes = 0;

            // A write at a non-adjacent offset flushes first, so the buffer always holds one
            // contiguous run that starts at bufferStartOffset.
            if (bufferCount > 0 && offset != (bufferStartOffset + bufferCount)) {
                flushedBytes += flush();
            }

            // Data at least as large as the buffer skips it: pending bytes are flushed, then the
            // data is written directly, and both counts are returned.
            if (data.length >= buffer.length) {
                flushedBytes += flush();
                seekIfNeeded(offset);
                raf.write(data);
                filePosition = offset + data.length;
                return flushedBytes + data.length;
            }

            // If the data does not fit, the pending run is flushed first; e.g. with 500 KiB
            // buffered in 512 KiB, a 64 KiB chunk flushes 500 KiB and then starts a new run.
            if (bufferCount + data.length > buffer.length) {
                flushedBytes += flush();
            }

            if (bufferCount == 0) {
                bufferStartOffset = offset;
            }

            System.arraycopy(data, 0, buffer, bufferCount, data.length);
            bufferCount += data.length;
            // Bytes that only reach the buffer are not counted, so the return value is 0 until a
            // flush happens.
            return flushedBytes;
        }

        /** Buffer'i diske bosaltir. @return bosaltilan byte sayisi. */
        int flush() throws IOException {
            if (bufferCount <= 0) return 0;
            int written = bufferCount;
            seekIfNeeded(bufferStartOffset);
            raf.write(buffer, 0, bufferCount);
            // Tracking where the file pointer ends lets the next adjacent write skip its seek.
            filePosition = bufferStartOffset + bufferCount;
            bufferCount = 0;
            bufferStartOffset = -1;
            return written;
        }

        private void seekIfNeeded(long targetOffset) throws IOException {
            if (filePosition != targetOffset) {
                raf.seek(targetOffset);
                filePosition = targetOffset;
            }
        }

        @Override
        public void close() throws IOException {
            // The file closes even if the final flush throws.
            try {
                flush();
            } finally {
                raf.close();
            }
        }
    }

    /**
     * Kuyruk doluluguna ve disk hizina bakarak ag tarafi icin bekleme karari veren izleyici.
     * <ul>
     *   <li>Her flush'in suresi olculur, ustel hareketli ortalama (EWMA)
     *       ile <b>gercek yazma hizi</b> (MB/s) hesaplanir.</li>
     *   <li>Kuyruk dolulugu uc ardisik olcumde %70'e ulasirsa disk
     *       <b>yavas</b> sayilir; bes ardisik olcumde %30 veya altina inerse bu durum kalkar.</li>
     *   <li>Kuyruk %90+ ise 20 ms, %75+ ise 10 ms beklenir.</li>
     * </ul>
     */
    private static class DiskBufferMonitor {
        private final int capacity;
        /** EWMA yazma hizi (MB/s). */
        private volatile double smoothedWriteMBps = 0.0;
        /** Disk tutarli olarak yavas ise true. */
        private volatile boolean slowDiskDetected = false;
        /** Son olculen kuyruk dolulugu (%). */
        private volatile int lastFillPercent = 0;

        private int highFillStreak = 0;
        private int lowFillStreak = 0;

        DiskBufferMonitor(int capacity) {
            this.capacity = capacity;
        }

        /** Bir flush olayini kaydet (yazilan miktar + sure + o anki kuyruk boyutu). */
        void recordFlush(int flushedBytes, long writeTimeNs, int currentQueueSize) {
            // EWMA that gives the new sample a weight of 0.25; e.g. 40 MB/s smoothed and a 4 MiB
            // flush taking 50 ms (80 MB/s) give 50 MB/s.
            if (flushedBytes > 0 && writeTimeNs > 0) {
                double writeSec = writeTimeNs / 1_000_000_000.0;
                double instantMBps = (flushedBytes / (1024.0 * 1024.0)) / writeSec;
                smoothedWriteMBps = smoothedWriteMBps == 0.0
                        ? instantMBps
                        : (0.75 * smoothedWriteMBps + 0.25 * instantMBps);
            }
            updateQueueFill(currentQueueSize);
        }

        /** Yalnizca kuyruk dolulugunu gunceller (yazma yapilmadigi anlarda). */
        void updateQueueFill(int currentQueueSize) {
            // Integer percent: with capacity 24, 17 items give 70 and 8 give 33. A fill between 31
            // and 69 changes neither streak nor the flag.
            lastFillPercent = Math.max(0, Math.min(100, (currentQueueSize * 100) / capacity));
            if (lastFillPercent >= 70) {
                highFillStreak++;
                lowFillStreak = 0;
                if (highFillStreak >= 3) {
                    slowDiskDetected = true;
                }
            } else if (lastFillPercent <= 30) {
                lowFillStreak++;
                highFillStreak = 0;
                if (lowFillStreak >= 5) {
                    slowDiskDetected = false;
                }
            }
        }

        /** Kuyruk doluluguna gore ag tarafinda uygulanacak bekleme (ms). */
        long getNetworkPacingDelayMs(int currentQueueSize) {
            // With capacity 24: 22 items give 91% and a 20 ms sleep, 18 give 75% and 10 ms, and 15
            // give 62%, which sleeps 4 ms only while the disk is marked slow.
            int fillPercent = (currentQueueSize * 100) / capacity;
            if (fillPercent >= 90) return 20;
            if (fillPercent >= 75) return 10;
            if (fillPercent >= 60 && slowDiskDetected) return 4;
            // Kuyruk yeterince bos: bekleme yok.
            return 0;
        }

        double getSmoothedWriteMBps() { return smoothedWriteMBps; }
        boolean isSlowDiskDetected() { return slowDiskDetected; }
        int getLastFillPercent() { return lastFillPercent; }
    }

    /** Disk yazici kuyrugunda tasinan sifreli chunk metadatasi. */
    private static class ChunkData {
        final BufferedRafWriter writer;
        final long offset;
        final byte[] encryptedPayload;
        /**
         * A close signal with a writer closes that file; one with a null writer stops the disk
         * thread.
         */
        final boolean isCloseSignal;

        ChunkData(BufferedRafWriter writer, long offset, byte[] encryptedPayload) {
            this.writer = writer;
            this.offset = offset;
            this.encryptedPayload = encryptedPayload;
            this.isCloseSignal = false;
        }

        ChunkData(BufferedRafWriter writer, boolean isCloseSignal) {
            this.writer = writer;
            this.offset = -1;
            this.encryptedPayload = new byte[0];
            this.isCloseSignal = isCloseSignal;
        }
    }

    /**
     * Her bir cihaz baglantisi icin paralel okuma (ag thread'i) ve
     * yazma (disk thread'i) gorevlerini yoneten soket donguleri.
     */
    private class ClientHandler implements Runnable {
        private final Socket socket;
        private final String clientIp;
        /**
         * The bound keeps at most 24 encrypted payloads in memory, each up to 2 MiB, and makes the
         * network thread wait when the disk falls behind.
         */
        private final BlockingQueue<ChunkData> diskQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        private final DiskBufferMonitor bufferMonitor = new DiskBufferMonitor(QUEUE_CAPACITY);
        /**
         * Set only by the disk thread when it fails; the network loop and enqueueSafely check it
         * before each step.
         */
        private final AtomicReference<Throwable> diskError = new AtomicReference<>(null);
        /**
         * Released once at the end of run; forceCloseAndAwaitCleanup waits on it.
         */
        private final CountDownLatch cleanupLatch = new CountDownLatch(1);
        private volatile boolean isTransferring = true;

        /**
         * This field and bytesReceived are used only by the handler's network thread.
         */
        private long expectedFileSize = 0;
        private long bytesReceived = 0;

        public ClientHandler(Socket socket, String clientIp) {
            this.socket = socket;
            this.clientIp = clientIp;
        }

        public void forceClose() {
            isTransferring = false;
            try { if (socket != null && !socket.isClosed()) socket.close(); } catch (IOException ignored) {}
        }

        public void forceCloseAndAwaitCleanup(long timeoutMs) {
            forceClose();
            try {
                // Returns after the timeout even if the other handler has not finished cleaning
                // up.
                cleanupLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        /** Disk yazici coktuyse bloklayici kuyruk gonderimini de guvenli sekilde durdurur. */
        private void enqueueSafely(ChunkData item) throws IOException {
            // Offers with a 200 ms timeout so that a full queue cannot block forever once the disk
            // thread fails or the transfer stops. Close signals still pass after isTransferring is
            // cleared; data items do not.
            while (true) {
                Throwable err = diskError.get();
                if (err != null) {
                    throw new IOException("Disk yazma hatasi: " + err.getMessage(), err);
                }
                if (!isTransferring && !item.isCloseSignal) {
                    throw new IOException("Transfer sonlandirildi.");
                }
                try {
                    if (diskQueue.offer(item, 200, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Kuyruk beklemesi kesildi.", ie);
                }
            }
        }

        @Override
        public void run() {
            BufferedRafWriter currentWriter = null;
            Thread diskWriter = null;
            try {
                // The handler registers before reading anything, and waits up to 5 s for any older
                // handler from the same IP to finish. That wait covers the older handler's join of
                // its disk thread.
                ClientHandler previous = activeHandlersByIp.put(clientIp, this);
                if (previous != null && previous != this) {
                    logger.info("Ayni IP'den yeniden baglanti algilandi, onceki oturum kapatiliyor: " + clientIp);
                    previous.forceCloseAndAwaitCleanup(5_000);
                }

                try (
                        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), SOCKET_BUFFER_SIZE));
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream())
                ) {
                    // One decryptor per connection, built from the key current at this moment.
                    CryptoManager.FastGcmDecryptor decryptor = new CryptoManager.FastGcmDecryptor(currentAesKey);
                    diskWriter = new Thread(() -> diskWorkerLoop(decryptor), "Uconnect-DiskWriter-" + clientIp);
                    diskWriter.start();

                    try {
                        while (isTransferring && isRunning) {
                            Throwable err = diskError.get();
                            if (err != null) {
                                throw new IOException("Disk yazici hatasi: " + err.getMessage(), err);
                            }

                            byte packetType;
                            try {
                                // EOF before a packet type is treated as a normal end of the
                                // session.
                                packetType = in.readByte();
                            } catch (EOFException e) {
                                break;
                            } catch (SocketTimeoutException ste) {
                                // Zaman asiminda baglanti birakilir; kismen yazilmis hedef dosya
                                // resume ile devam edebilmek icin korunur.
                                logger.info("Baglanti zaman asimina ugradi (yeniden baglanma bekleniyor): " + clientIp);
                                break;
                            }

                            if (packetType == 1) {
                                // Yeni dosya veya ayni dosyanin yarim kalan transferi.
                                int nameSize = in.readInt();
                                if (nameSize <= 0 || nameSize > 4096) {
                                    throw new IOException("Gecersiz dosya adi boyutu: " + nameSize);
                                }
                                expectedFileSize = in.readLong();
                                if (expectedFileSize < 0) {
                                    throw new IOException("Gecersiz dosya boyutu: " + expectedFileSize);
                                }

                                byte[] nameBytes = new byte[nameSize];
                                in.readFully(nameBytes);
                                String fileName = new String(nameBytes, StandardCharsets.UTF_8);
                                // Both separator styles are mapped to the local one before the
                                // path is resolved.
                                fileName = fileName.replace("/", File.separator)
                                        .replace("\\", File.separator);

                                File baseDir = new File(saveDirectory);
                                File saveFile = new File(baseDir, fileName);
                                // Hedef dosya kayit dizininin disina cikamaz.
                                String basePath = baseDir.getCanonicalPath();
                                String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                                // The separator in the prefix matters: with base /data/in, the
                                // name ../x resolves to /data/x and is rejected, and a sibling
                                // /data/inbox fails too.
                                if (!saveFile.getCanonicalPath().startsWith(basePrefix)) {
                                    throw new IOException("Gecersiz dosya yolu: " + fileName);
                                }
                                File parentDir = saveFile.getParentFile();
                                if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();

                                // The previous file is closed through the queue, so its buffered
                                // chunks are written in order before it closes.
                                if (currentWriter != null) {
                                    enqueueSafely(new ChunkData(currentWriter, true));
                                    currentWriter = null;
                                }

                                // The size is read before opening in "rw" mode, since that mode
                                // creates a missing file.
                                long existingSize = saveFile.exists() ? saveFile.length() : 0L;
                                RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
                                // Example: a 10 MB file on disk with 8 MB expected replies 0, and
                                // the old bytes stay until the first chunk decrypts.
                                if (existingSize > expectedFileSize) {
                                    // Mevcut dosya beklenen boyuttan buyukse bastan yazilir: bos dosya hemen,
                                    // digerleri ilk chunk anahtarla cozulup yazilirken kirpilir.
                                    if (expectedFileSize == 0) raf.setLength(0);
                                    existingSize = 0;
                                }
                                currentWriter = new BufferedRafWriter(raf, DISK_WRITE_BUFFER_SIZE);
                                // For an expected size of 0, the setLength above already leaves
                                // this false.
                                currentWriter.truncateOnFirstWrite = raf.length() > expectedFileSize;

                                logger.info("Transfer Basliyor: " + fileName
                                        + " (Kaldigi yer: " + existingSize + " / " + expectedFileSize + ")");
                                // The reply is the resume offset, flushed at once because the
                                // sender waits for it.
                                out.writeLong(existingSize);
                                out.flush();

                                bytesReceived = existingSize;
                                // A non-empty, unfinished file keeps its writer open for type 2
                                // chunks. An empty file or a complete one, e.g. 5000 of 5000
                                // bytes, is closed at once.
                                if (expectedFileSize != 0 && bytesReceived < expectedFileSize) {
                                    continue;
                                }

                                // Bos veya zaten tamamlanmis dosya: disk sinyaliyle guvenli kapanis.
                                enqueueSafely(new ChunkData(currentWriter, true));
                                currentWriter = null;

                            } else if (packetType == 2) {
                                // Veri chunk'i: sifreli okunur ve disk kuyruguna iletilir.
                                long chunkOffset = in.readLong();
                                int chunkSize = in.readInt();
                                if (chunkSize <= 0 || chunkSize > MAX_VALID_CHUNK_SIZE) {
                                    throw new IOException("Gecersiz chunk boyutu: " + chunkSize);
                                }

                                byte[] payload = new byte[chunkSize];
                                in.readFully(payload);

                                if (currentWriter != null) {
                                    enqueueSafely(new ChunkData(currentWriter, chunkOffset, payload));

                                    // The plaintext size is taken as chunkSize - 28 (0 if
                                    // smaller); e.g. offset 0 with a 65564-byte chunk gives 65536.
                                    // bytesReceived is the end of the latest chunk, not a running
                                    // sum.
                                    int decryptedSize = (chunkSize > 28) ? (chunkSize - 28) : 0;
                                    bytesReceived = chunkOffset + decryptedSize;

                                    if (bytesReceived >= expectedFileSize) {
                                        logger.info("Dosya Tamamlandi: " + bytesReceived + " bytes");
                                        // The close signal is queued right behind the last chunk,
                                        // so the disk thread writes that chunk before it closes
                                        // the file.
                                        enqueueSafely(new ChunkData(currentWriter, true));
                                        currentWriter = null;
                                    }

                                    // Yalnizca kuyruk doluluguna gore bekle.
                                    long pacingMs = bufferMonitor.getNetworkPacingDelayMs(diskQueue.size());
                                    if (pacingMs > 0) {
                                        try { Thread.sleep(pacingMs); }
                                        catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                            break;
                                        }
                                    }
                                }

                            } else {
                                logger.warning("Bilinmeyen Paket Tipi Alindi: " + packetType);
                                // After an unknown type the stream position cannot be known, so
                                // the session ends.
                                break;
                            }
                        }
                    } finally {
                        // Cleared first so enqueueSafely rejects any further data items.
                        isTransferring = false;

                        if (diskError.get() == null) {
                            // Normal kapanis: acik dosyayi ve disk thread'ini guvenli sekilde kapat.
                            if (currentWriter != null) {
                                // offerCloseSignal gives up if the disk thread has died or failed,
                                // so these calls cannot hang.
                                offerCloseSignal(new ChunkData(currentWriter, true), diskWriter);
                                currentWriter = null;
                            }
                            offerCloseSignal(new ChunkData(null, true), diskWriter);
                        } else {
                            // Disk hatasinda kapanis sinyali gondermeden acik dosyayi kapat.
                            diskQueue.clear();
                            if (currentWriter != null) {
                                try { currentWriter.close(); } catch (Exception ignored) {}
                                currentWriter = null;
                            }
                        }

                        if (diskWriter != null) {
                            // The wait is limited to 10 s, after which cleanup goes on even if the
                            // disk thread is still running.
                            try { diskWriter.join(10_000); }
                            catch (InterruptedException ie) { diskWriter.interrupt(); Thread.currentThread().interrupt(); }
                        }
                    }
                }
            } catch (Exception e) {
                // Kopan baglantida kismen yazilmis dosyalar resume icin korunur.
                if (isRunning && activeHandlersByIp.get(clientIp) == this) {
                    logger.log(Level.WARNING, "Baglanti koptu (resume hazir): " + e.getMessage());
                }
            } finally {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Soket kapatilamadi: " + e.getMessage());
                }
                // The two-argument remove leaves the entry alone if a newer handler has already
                // replaced this one.
                activeHandlersByIp.remove(clientIp, this);
                // Counted down last, so a waiting handler sees the socket closed and this entry
                // removed.
                cleanupLatch.countDown();
            }
        }

        /** Disk thread'in olu kuyrugu bloklamadigindan emin olarak kapanis sinyali verir. */
        private void offerCloseSignal(ChunkData signal, Thread diskWriter) {
            // Stops trying once the disk thread is dead or has failed, so a signal never waits on
            // a queue that nothing drains.
            while (diskWriter != null && diskWriter.isAlive() && diskError.get() == null) {
                try {
                    if (diskQueue.offer(signal, 200, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * Kuyruktaki chunk'lari cozer ve diske yazar; yazma hizini en fazla iki saniyede bir loglar.
         */
        private void diskWorkerLoop(CryptoManager.FastGcmDecryptor decryptor) {
            BufferedRafWriter lastOpenWriter = null;
            long lastLogTime = 0;
            try {
                while (true) {
                    // Blocks until an item arrives; an interrupt here is caught below as a
                    // Throwable and recorded in diskError.
                    ChunkData chunk = diskQueue.take();

                    // The terminator ends the loop; any file still open is closed in the finally
                    // block.
                    if (chunk.writer == null && chunk.isCloseSignal) {
                        break;
                    }

                    // The final flush is timed for the monitor before the file closes, and
                    // lastOpenWriter is cleared so the finally block does not close it again.
                    if (chunk.isCloseSignal) {
                        if (chunk.writer != null) {
                            long tStart = System.nanoTime();
                            int flushed = chunk.writer.flush();
                            long tEnd = System.nanoTime();
                            if (flushed > 0) bufferMonitor.recordFlush(flushed, tEnd - tStart, diskQueue.size());
                            chunk.writer.close();
                            if (lastOpenWriter == chunk.writer) lastOpenWriter = null;
                        }
                        continue;
                    }

                    // The latest writer is recorded so that it is closed on exit or on failure.
                    lastOpenWriter = chunk.writer;

                    byte[] decryptedData = decryptor.decrypt(chunk.encryptedPayload);
                    // A null or empty decryption result is skipped; an exception thrown by decrypt
                    // ends the thread through the catch below.
                    if (decryptedData == null || decryptedData.length <= 0 || chunk.writer == null) continue;

                    long tWriteStart = System.nanoTime();
                    // The offset is a position in the plaintext file, as sent by the sender.
                    int flushedBytes = chunk.writer.writeAt(chunk.offset, decryptedData);
                    long tWriteEnd = System.nanoTime();

                    if (flushedBytes > 0) {
                        bufferMonitor.recordFlush(flushedBytes, tWriteEnd - tWriteStart, diskQueue.size());
                    } else {
                        // Yazilmadi (buffer'da birikiyor); yalnizca doluluk guncellenir.
                        bufferMonitor.updateQueueFill(diskQueue.size());
                    }

                    long now = System.currentTimeMillis();
                    // Logs at most once every 2 s; because lastLogTime starts at 0, the first data
                    // chunk always logs.
                    if (now - lastLogTime > 2000) {
                        lastLogTime = now;
                        logger.info(String.format(Locale.US,
                                "Phone->PC diskWrite=%.2fMB/s queueFill=%d%% slowDisk=%b",
                                bufferMonitor.getSmoothedWriteMBps(), bufferMonitor.getLastFillPercent(),
                                bufferMonitor.isSlowDiskDetected()));
                    }
                }
            } catch (Throwable t) {
                // The error is stored before the queue is cleared, so a producer that gets a slot
                // in the emptied queue sees the error on its next loop.
                diskError.set(t);
                diskQueue.clear();
                logger.log(Level.SEVERE, "Disk yazici hatasi", t);
            } finally {
                if (lastOpenWriter != null) {
                    try { lastOpenWriter.close(); } catch (Exception ignored) {}
                }
            }
        }
    }
}
