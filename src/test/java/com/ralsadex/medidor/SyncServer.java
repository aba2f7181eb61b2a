/*
 * Starts the sync_server.py script with python3 as a child process on a free loopback port and
 * blocks until it reports it is listening. Tests read port to connect and must call stop so the
 * process does not outlive the test.
 */
package com.ralsadex.medidor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Runs the stand-in sync server of stubs/server on a free loopback port for one test. */
class SyncServer {
    final int port;
    private final Process process;

    SyncServer() throws Exception {
        port = freePort();
        process = new ProcessBuilder("python3", new File("stubs/server/sync_server.py").getAbsolutePath(), "--port", Integer.toString(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the script prints its first line; null means it exited before
        // printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException("sync server did not start: " + line);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, which is closed again so the script
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    void stop() throws Exception {
        process.destroy();
        // Waiting for exit ensures the process has ended before the next test starts another one.
        process.waitFor();
    }
}
