/*
 * Tests the MD5 helpers. checkMD5 compares a file's digest with an expected hex string, and
 * calculateMD5onOneDrive downloads a URL and hashes the body, giving null for a non-200 answer.
 * Both answers come from a JDK HttpServer on a free local port.
 */
package com.dalnovan.cloud.gravity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MD5Test {
    // MD5 of "hello world"
    private static final String HELLO_MD5 = "5eb63bbbe01eeed093cb22bb8f5acdc3";

    @Test
    public void checkMD5AcceptsTheFilesDigestOnly() throws Exception {
        java.io.File file = Files.createTempFile("md5", ".txt").toFile();
        Files.write(file.toPath(), "hello world".getBytes(StandardCharsets.UTF_8));

        // The upper-case digest still matches, so the comparison ignores case.
        assertTrue(MD5.checkMD5(HELLO_MD5.toUpperCase(), file));
        assertFalse(MD5.checkMD5("00000000000000000000000000000000", file));
    }

    @Test
    public void md5OfADownloadAndNullForANon200Answer() throws Exception {
        // Installs OkHttp's URL handler before any request, as on a device.
        AndroidUrls.install();
        // Port 0 lets the system choose a free port, read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] body = "hello world".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(HELLO_MD5, MD5.calculateMD5onOneDrive(base + "/file"));
            assertNull(MD5.calculateMD5onOneDrive(base + "/missing"));
        } finally {
            // Stopped in finally, so a failed assertion leaves no server bound to the port.
            server.stop(0);
        }
    }
}
