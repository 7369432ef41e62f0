/*
 * Runs Main as a separate JVM and checks its exit status without a key, its startup log and open
 * port with one, and its exit after termination.
 */
package com.daldaren.uconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    private static Process main(String... args) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        // The child loads compiled classes from target/classes, so the project must be built
        // before this test runs.
        command[2] = "target/classes";
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void startsTheReceiverAndStopsWhenTheProgramEnds(@TempDir Path dir) throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals(1, main(dir.toString()).waitFor());

            String key = Base64.getEncoder().encodeToString(TcpServerTest.bytes(32));
            Process process = main(dir.toString(), key);
            BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Reads the merged output line by line until the startup message; if the stream ends
            // first, line is left null.
            while ((line = log.readLine()) != null && !line.contains("TCP Sunucusu baslatildi. Port: 21212")) {
                // Baslangic logunu bekle.
            }
            assertTrue(line != null, "Baslangic logu gelmedi");
            new Socket("127.0.0.1", 21212).close();

            process.destroy();
            // destroy sends SIGTERM on POSIX systems, and a JVM ended that way exits with 143, 128
            // plus signal 15, after its shutdown hooks run.
            assertEquals(143, process.waitFor());
        });
    }
}
