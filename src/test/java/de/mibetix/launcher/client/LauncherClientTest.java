package de.mibetix.launcher.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.mibetix.launcher.client.api.WebappInstanceToken;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LauncherClientTest {

    @Test
    void readsInstanceLinesAndClientInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String answer = body.contains("get-webapp-instances")
                    ? "code-right\nK1.crs.b.desktop\tZweite\tClient\nK1.crs.kurz\tzu kurz\nK1.crs.a.desktop\tErste\tClient\n"
                    : "file-version=2\n-unknown access token\n";
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            LauncherClient client = new LauncherClient("http://127.0.0.1:" + server.getAddress().getPort() + "/api/web");
            List<String> instances = new ArrayList<>();
            for (WebappInstanceToken instance : client.getWebappInstances("kunde@example.com", "1")) {
                instances.add(instance.getCustomerCd() + " " + instance.getWebappInstanceNm() + " " + instance.getWebappInstanceDesc());
            }
            assertEquals(List.of("K1 a Erste", "K1 b Zweite"), instances);

            assertNull(client.getClientInfo("token"));
        } finally {
            server.stop(0);
        }
    }
}
