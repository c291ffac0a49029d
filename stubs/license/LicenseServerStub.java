/*
 * Stand-in for the licence server, which can't be had here. It answers GET /license?code=<code>
 * the way the app expects, and, as a licence server stand-in must, says every code is not active.
 * A request without a code gets 400. Run alone: java license.LicenseServerStub [port], on 127.0.0.1.
 */
package license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStub {
    private LicenseServerStub() {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8470);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/license", LicenseServerStub::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String code = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("code=")) code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        int status = code == null || code.isEmpty() ? 400 : 200;
        byte[] body = (status == 400 ? "{\"error\":\"code missing\"}"
                : "{\"code\":\"" + code.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"active\":false}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
