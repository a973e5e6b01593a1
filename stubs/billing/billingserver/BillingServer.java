package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the billing service, for development and tests of the phone client. It answers
 * EVERY billing request "unpaid": nobody has paid, and nothing can be bought, so every billing gate
 * of the client must refuse. It keeps no state, listens on 127.0.0.1 only and writes nothing.
 *
 * Start:  java stubs/billing/billingserver/BillingServer.java --port 8090 [--verbose]
 *         and set the client's setting "billingURL" to http://127.0.0.1:8090/billing
 * In-process: BillingServer s = BillingServer.start(0); s.getPort(); s.stop();
 *
 * HTTP: GET or POST to any path, the query tells the request: op=check (is the user paid up?) or
 * op=buy (the user accepts the offer), plus any other parameters (user=..., ignored).
 * Reply: 200, text/plain UTF-8, one key=value a line:
 *   status=unpaid
 *   text=<offer text>          (op=check and any other op)
 *   text=<refusal text>        (op=buy)
 */
public final class BillingServer {
    static final String OFFER = "This service is not paid for. Buy access now?";
    static final String REFUSED = "The payment was not accepted.";

    private final HttpServer http;
    private final boolean verbose;

    private BillingServer(int port, boolean verbose) throws IOException {
        this.verbose = verbose;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BillingServer start(int port) throws IOException {
        return new BillingServer(port, false);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String op = param(query, "op");
        String text = "buy".equals(op) ? REFUSED : OFFER;
        byte[] body = ("status=unpaid\ntext=" + text + "\n").getBytes(StandardCharsets.UTF_8);
        if (verbose) {
            System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> unpaid");
        }
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--verbose")) {
                verbose = true;
            }
        }
        BillingServer server = new BillingServer(port, verbose);
        System.err.println("billing stand-in (answers unpaid) on 127.0.0.1:" + server.getPort());
    }
}
