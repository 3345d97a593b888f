/*
 * Stand-in for the firmware server (not reachable here): an HTTP server on 127.0.0.1 that serves
 * the files of a folder, such as fwupdate/SBAxx_FirmwareInfo.xml and the firmware files it names.
 */
package com.fennolor.stubs.firmware;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class FirmwareServer {
    private final HttpServer server;
    /** How many requests the server has answered. */
    public final AtomicInteger requests = new AtomicInteger();

    /** Serves folder on a free port of 127.0.0.1, from now until stop(). */
    public FirmwareServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address of a file of the folder, such as "/fwupdate/SBAxx_FirmwareInfo.xml". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
