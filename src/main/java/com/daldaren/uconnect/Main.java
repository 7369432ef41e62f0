/*
 * Runs TcpServer on the folder and Base64-decoded key given as arguments, exits with status 1 when
 * either is missing, and stops the server from a shutdown hook.
 */
package com.daldaren.uconnect;

import java.util.Base64;

/** Alicinin baslangici: kayit klasoru ve Base64 AES anahtariyla TcpServer'i calistirir. */
public class Main {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Kullanim: java -jar uconnect-1.0.jar <kayit klasoru> <AES anahtari, Base64>");
            System.exit(1);
        }
        TcpServer server = new TcpServer(args[0], Base64.getDecoder().decode(args[1]));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Uconnect-Shutdown"));
    }
}
