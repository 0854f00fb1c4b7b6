// Stand-in for the event server and the Aliyun log store, which can't be had here.
// Run: java stubs/StubServer.java [port]   (8080 by default)
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;

public class StubServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws IOException {
        Set<String> usedAtInfo = new HashSet<>();
        Map<String, List<String>> stores = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Refuses an empty or already used atInfo (the body), else draws a prize.
        server.createContext("/event/reward", exchange -> {
            String atInfo = read(exchange);
            send(exchange, atInfo.isEmpty() ? "{\"head\":{\"code\":1,\"msg\":\"no ad info\"}}"
                : usedAtInfo.add(atInfo) ? draw(1000) : "{\"head\":{\"code\":1,\"msg\":\"reward already taken\"}}");
        });
        server.createContext("/event/lottery", exchange -> send(exchange, draw(10)));
        // POST /logstores/<store>/track keeps the logs of {"__logs__":[...]}; GET /logstores/<store> lists them.
        server.createContext("/logstores/", exchange -> {
            List<String> logs = stores.computeIfAbsent(exchange.getRequestURI().getPath().split("/")[2], store -> new ArrayList<>());
            String body = read(exchange);
            if (body.indexOf('{', 1) > 0) logs.add(body.substring(body.indexOf('[') + 1, body.lastIndexOf(']')));
            send(exchange, "[" + String.join(",", logs) + "]");
        });
        server.start();
        return server;
    }

    private static String draw(int max) {
        return "{\"head\":{\"code\":0,\"msg\":\"\"},\"data\":{\"prize\":\"" + (max > 10 ? "gems" : "coins")
            + "\",\"amount\":" + (1 + new Random().nextInt(max)) + "}}";
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes());
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(200, body.getBytes().length);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }
}
