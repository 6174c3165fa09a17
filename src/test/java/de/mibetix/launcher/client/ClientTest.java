/*
 * Runs LauncherClient, RestClient, DownloadClient and TransferClient against an HTTP server
 * started on a free loopback port before each test and stopped after it. One handler serves every
 * test and picks its answer from the request body or path. For client-file downloads and for paths
 * ending in /remote it streams 400 zero-filled chunks of 8192 bytes with 10 ms pauses, about four
 * seconds, so a cancel lands mid-transfer. A recorder listener turns each download callback into a
 * string, so tests can compare event orders.
 */
package de.mibetix.launcher.client;

import static de.mibetix.launcher.Harness.await;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.client.download.DownloadClient;
import de.mibetix.launcher.client.download.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The clients against a small server on loopback whose answers each test names.
 */
class ClientTest {

    private HttpServer server;
    private String url;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads it back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/api/web", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            if (body.contains("get-client-file") || path.endsWith("/remote")) {
                // A length of 0 sends the body chunked, with no size declared up front.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 400; i++) {
                        out.write(new byte[8192]);
                        out.flush();
                        Thread.sleep(10);
                    }
                } catch (Exception ex) {
                    // Writing fails once the client closes the connection on cancel, and the
                    // handler then stops quietly.
                    return;
                }
            }
            // The instance answer starts with code-right, then one product per line with
            // tab-separated fields; the full client info goes only to the token voll, and any
            // other client-info request gets the unknown-token answer.
            String answer = body.contains("get-webapp-instances")
                    ? "code-right\nK1.crs.b.desktop\tZweite Str. 5\tClient\nK1.crs.kurz\tzu kurz\nK1.crs.a.desktop\tErste\tClient\n"
                    : body.contains("mibetix") ? "{\"state\": \"IDLE\"}"
                    : body.contains("voll") ? "file-version=2\nfile-name=c.jar\nhash=ab==\n_param1=-Dx=1\n" : "file-version=2\n-unknown access token\n";
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            // Paths ending in /missing get the same body with status 404.
            exchange.sendResponseHeaders(path.endsWith("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        this.server.start();
        this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/api/web";
    }

    @AfterEach
    void stop() {
        this.server.stop(0);
    }

    @Test
    void launcherClientReadsInstanceLinesAndClientInfo() throws Exception {
        LauncherClient client = new LauncherClient(this.url);
        List<String> instances = new ArrayList<>();
        for (WebappInstanceToken instance : client.getWebappInstances("kunde@example.com", "1")) {
            instances.add(instance.getCustomerCd() + " " + instance.getWebappInstanceNm() + " " + instance.getWebappInstanceDesc());
        }
        // Served b before a but expected as a then b, and the line K1.crs.kurz is not in the
        // result.
        assertEquals(List.of("K1 a Erste", "K1 b Zweite Str. 5"), instances);

        // A token other than voll gets the unknown-token answer, which yields null.
        assertNull(client.getClientInfo("token"));
        WebappInfo info = client.getClientInfo("voll");
        // Lines starting with _param end up in the parameter list, here -Dx=1.
        assertEquals("c.jar ab== [-Dx=1]", info.getName() + " " + info.getHash() + " " + info.getParameters());
    }

    @Test
    void restClientPostsForJsonAndStream() throws Exception {
        // The base URL drops /web so that the path web passed to each call reaches the same
        // handler.
        RestClient client = new RestClient(this.url.replace("/web", ""));
        List<org.apache.http.NameValuePair> pairs = List.of(new BasicNameValuePair("mibetix", "1"));
        // The body holds the pair's name, so the server answers with its JSON state.
        assertEquals("IDLE", client.postJson("web", pairs).getString("state"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        client.postStream("web", pairs, stream);
        assertEquals("{\"state\": \"IDLE\"}", stream.toString(StandardCharsets.ISO_8859_1));
    }

    private static DownloadProgressListener recorder(List<String> events) {
        return new DownloadProgressListener() {
            public void downloadStarted() {
                events.add("started");
            }

            public void progressMade(String state, int percentTotal) {
                events.add(state + " " + percentTotal);
            }

            public void downloadEnded(boolean successful, long size) {
                events.add("ended " + successful + " " + size);
            }

            // Never asks to stop, so only cancelDownload ends a download early.
            public boolean stopRequested() {
                return false;
            }
        };
    }

    @Test
    void downloadClientReportsProgressAndStopsWhenCancelled() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadProgressListener listener = recorder(events);
        WebappInfo info = new WebappInfo();
        // Matches the 3276800 bytes served, so after 40 full chunks, 327680 bytes, the percentage
        // is 327680 * 100 / 3276800 = 10.
        info.setLength(400 * 8192);
        // The token directory does not exist yet, so the download thread has to create it.
        File file = new File(Files.createTempDirectory("download").toFile(), "token/client.jar");
        DownloadClient client = new DownloadClient(this.url, "user", "password");
        client.storeDownload(listener, file, "token", info);
        // client.jar 10 is the listener's event string: the local file name, then the percentage.
        await(() -> events.contains("client.jar 10"), "10 per cent");
        client.cancelDownload();
        await(() -> events.get(events.size() - 1).startsWith("ended false"), "the download to end");
        // The size in the last event counts bytes after each write, so it must equal the file
        // length once the stream is closed.
        long size = Long.parseLong(events.get(events.size() - 1).substring("ended false ".length()));
        assertTrue(size < 400 * 8192, "cancelled before the end");
        assertEquals(size, file.length());
        assertEquals("started", events.get(0));
    }

    @Test
    void transferClientEndsOneDownloadBeforeTheNextAndFailsOnAnErrorStatus() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        File file = new File(Files.createTempDirectory("transfer").toFile(), "support.exe");
        TransferClient client = new TransferClient();
        client.storeDownload(recorder(events), file, this.url + "/remote");
        // Waits until the first download is under way before starting the second over it.
        await(() -> events.contains("support.exe 0"), "progress");
        client.storeDownload(recorder(events), file, this.url + "/remote");
        await(() -> events.stream().filter("started"::equals).count() == 2, "the second download");
        client.cancelDownload();
        await(() -> events.stream().filter(e -> e.startsWith("ended")).count() == 2, "the second download to end");
        List<String> ends = events.stream().filter(e -> e.startsWith("started") || e.startsWith("ended")).map(e -> e.substring(0, 7))
                .collect(Collectors.toList());
        // The first 7 characters tell the events apart; ended f means ended false, and each
        // download ends before the next starts.
        assertEquals(List.of("started", "ended f", "started", "ended f"), ends);

        events.clear();
        client.storeDownload(recorder(events), file, this.url + "/missing");
        await(() -> events.stream().anyMatch(e -> e.startsWith("ended")), "the failed download");
        // A 404 gives no progress and ends unsuccessful with 0 bytes.
        assertEquals(List.of("started", "ended false 0"), events);
    }
}
