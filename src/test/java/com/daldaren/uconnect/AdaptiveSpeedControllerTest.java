/*
 * Feeds AdaptiveSpeedController runs of identical 1 MiB chunk reports and checks the chunk size,
 * pause, smoothed speed and slowness flags that result.
 */
package com.daldaren.uconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdaptiveSpeedControllerTest {

    private static final int KIB = 1024;
    private static final long MS = 1_000_000L;

    private static void send(AdaptiveSpeedController c, int times, long readMs, long sendMs) {
        for (int i = 0; i < times; i++) c.recordChunkMetrics(KIB * KIB, readMs * MS, sendMs * MS);
    }

    @Test
    void sixFastSendsDoubleTheChunkUpToTheMaxAndKeepSmoothedSpeed() {
        AdaptiveSpeedController c = new AdaptiveSpeedController();
        // Five fast reports leave the starting 128 KiB; the sixth doubles it, and 256 KiB holds
        // after six more, so that is the cap.
        send(c, 5, 0, 10);
        assertEquals(128 * KIB, c.getCurrentChunkSize());
        send(c, 1, 0, 10);
        assertEquals(256 * KIB, c.getCurrentChunkSize());
        send(c, 6, 0, 10);
        assertEquals(256 * KIB, c.getCurrentChunkSize());
        assertFalse(c.isNetworkOrReceiverSlow());

        AdaptiveSpeedController speed = new AdaptiveSpeedController();
        send(speed, 1, 500, 500);
        assertEquals(1.0, speed.getSmoothedMBps(), 1e-9);
        // The first report spends 1000 ms on 1 MiB, giving 1.0; this one takes 500 ms, a rate of
        // 2.0, and the expected 1.2 equals 0.8 × 1.0 + 0.2 × 2.0.
        send(speed, 1, 0, 500);
        assertEquals(1.2, speed.getSmoothedMBps(), 1e-9);
    }

    @Test
    void slowSendsHalveTheChunkAndAddPause() {
        AdaptiveSpeedController c = new AdaptiveSpeedController();
        // One 500 ms send halves 128 KiB to 64 KiB with a 10 ms pause; three more halve only once
        // more and raise the pause to 30 ms.
        send(c, 1, 0, 500);
        assertEquals(64 * KIB, c.getCurrentChunkSize());
        assertEquals(10, c.getCurrentDelayMs());
        assertTrue(c.isNetworkOrReceiverSlow());
        send(c, 3, 0, 500);
        assertEquals(32 * KIB, c.getCurrentChunkSize());
        assertEquals(30, c.getCurrentDelayMs());

        AdaptiveSpeedController s = new AdaptiveSpeedController();
        // A single 300 ms send keeps the size but a second halves it; two 200 ms sends then halve
        // it once more and drop the pause to 0.
        send(s, 1, 0, 300);
        assertEquals(128 * KIB, s.getCurrentChunkSize());
        send(s, 1, 0, 300);
        assertEquals(64 * KIB, s.getCurrentChunkSize());
        assertEquals(10, s.getCurrentDelayMs());
        send(s, 2, 0, 200);
        assertEquals(32 * KIB, s.getCurrentChunkSize());
        assertEquals(0, s.getCurrentDelayMs());
    }

    @Test
    void slowDiskStopsGrowthAndConnectionErrorFallsBack() {
        AdaptiveSpeedController c = new AdaptiveSpeedController();
        send(c, 6, 30, 10);
        assertTrue(c.isLocalDiskBottleneck());
        assertEquals(128 * KIB, c.getCurrentChunkSize());

        c.onConnectionError();
        assertEquals(32 * KIB, c.getCurrentChunkSize());
        assertEquals(15, c.getCurrentDelayMs());
        assertTrue(c.isNetworkOrReceiverSlow());
    }
}
