/*
 * Tunes the chunk size and extra delay for a transfer from the read and send times of each chunk.
 * Each call to recordChunkMetrics updates a smoothed throughput, sets the disk and network flags,
 * and moves the chunk size between fixed bounds. A very slow send, or two moderately slow sends in
 * a row, halves the chunk size; six fast sends in a row double it. onConnectionError drops to the
 * minimum size with a fixed delay. The streak counters are plain ints, while the result fields are
 * volatile.
 */
package com.daldaren.uconnect;

/**
 * AdaptiveSpeedController, okuma ve gonderim surelerine bakarak transferde
 * kullanilacak chunk boyutunu ve ek beklemeyi dinamik olarak ayarlar.
 */
public class AdaptiveSpeedController {

    private final int minChunkSize;
    private final int maxChunkSize;

    private volatile int currentChunkSize;

    /** Ağ/alıcı performansına göre dinamik uygulanan ek bekleme (ms). */
    private volatile long currentDelayMs = 0;
    private volatile double smoothedMBps = 0.0;
    private volatile boolean localDiskBottleneck = false;
    private volatile boolean networkOrReceiverSlow = false;

    private int fastStreak = 0;
    private int slowStreak = 0;

    public AdaptiveSpeedController() {
        // Defaults are a 32 KiB minimum, a 256 KiB maximum and a 128 KiB starting size.
        this(32 * 1024, 256 * 1024, 128 * 1024);
    }

    public AdaptiveSpeedController(int minChunkSize, int maxChunkSize, int initialChunkSize) {
        this.minChunkSize = minChunkSize;
        this.maxChunkSize = maxChunkSize;
        // Clamps the starting size into the range; with the defaults, a 512 KiB request starts at
        // 256 KiB.
        this.currentChunkSize = Math.max(minChunkSize, Math.min(maxChunkSize, initialChunkSize));
    }

    public int getCurrentChunkSize() {
        return currentChunkSize;
    }

    public long getCurrentDelayMs() {
        return currentDelayMs;
    }

    public double getSmoothedMBps() {
        return smoothedMBps;
    }

    public boolean isLocalDiskBottleneck() {
        return localDiskBottleneck;
    }

    public boolean isNetworkOrReceiverSlow() {
        return networkOrReceiverSlow;
    }

    /**
     * Her okuma+gönderme döngüsü sonrası çağrılır.
     * @param bytesSent Yollanan ağ byte sayısı
     * @param readTimeNs Diskten okuma süresi (nanosaniye)
     * @param sendTimeNs Sokete yazma süresi (nanosaniye)
     */
    public void recordChunkMetrics(int bytesSent, long readTimeNs, long sendTimeNs) {
        // Zero or negative byte counts leave all state unchanged.
        if (bytesSent <= 0) return;

        final double readMs = readTimeNs / 1_000_000.0;
        final double sendMs = sendTimeNs / 1_000_000.0;
        final double totalSec = (readTimeNs + sendTimeNs) / 1_000_000_000.0;
        if (totalSec > 0) {
            final double instantMBps = bytesSent / (1024.0 * 1024.0) / totalSec;
            // EWMA that gives the new sample a weight of 0.2, and the first sample seeds it
            // directly; e.g. smoothed 10 MB/s and instant 20 MB/s give 12 MB/s.
            smoothedMBps = smoothedMBps == 0 ? instantMBps : (0.8 * smoothedMBps + 0.2 * instantMBps);
        }

        localDiskBottleneck = readMs > 25.0 && readMs > sendMs;

        // A single send over 400 ms acts at once: the chunk halves (not below the minimum) and the
        // delay grows by 10 ms up to 30; e.g. 128 KiB becomes 64 KiB and 0 ms becomes 10 ms.
        if (sendMs > 400.0) {
            networkOrReceiverSlow = true;
            fastStreak = 0;
            slowStreak = 0;
            currentChunkSize = Math.max(minChunkSize, currentChunkSize / 2);
            currentDelayMs = Math.min(30, currentDelayMs + 10);
        } else if (sendMs > 140.0) {
            networkOrReceiverSlow = true;
            slowStreak++;
            fastStreak = 0;
            // A send between 140 and 400 ms halves the chunk only on the second such send in a
            // row, and then the delay is set to 10 or 0 rather than added to.
            if (slowStreak >= 2) {
                currentChunkSize = Math.max(minChunkSize, currentChunkSize / 2);
                currentDelayMs = sendMs > 250.0 ? 10 : 0;
                slowStreak = 0;
            }
        } else if (sendMs < 35.0 && !localDiskBottleneck) {
            networkOrReceiverSlow = false;
            fastStreak++;
            slowStreak = 0;
            currentDelayMs = 0;

            // After six fast sends in a row the chunk doubles up to the maximum, e.g. 64 KiB
            // becomes 128 KiB.
            if (fastStreak >= 6 && currentChunkSize < maxChunkSize) {
                currentChunkSize = Math.min(maxChunkSize, currentChunkSize * 2);
                fastStreak = 0;
            }
        } else {
            // This branch covers sends from 35 to 140 ms, and fast sends while the disk is the
            // bottleneck; it eases the delay by 5 ms per call.
            networkOrReceiverSlow = false;
            fastStreak = 0;
            slowStreak = 0;
            if (currentDelayMs > 0) {
                currentDelayMs = Math.max(0, currentDelayMs - 5);
            }
        }
    }

    /**
     * The smoothed throughput and the disk flag are left unchanged.
     */
    public void onConnectionError() {
        currentChunkSize = minChunkSize;
        currentDelayMs = 15;
        fastStreak = 0;
        slowStreak = 0;
        networkOrReceiverSlow = true;
    }
}
