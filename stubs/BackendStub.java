// A plain stand-in for the operator's backend web service, which can't be had here: only the four
// sign-in methods that AccountManager calls, on the JDK's HTTP server. Not the real service.
// Run: java stubs/BackendStub.java PORT login=password ...   (PORT 0 picks a free one)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final String PATH = "/api_1.3.asmx/";

    private final HttpServer server;
    private final Map<String, String> passwords;
    private final Map<String, String> loginByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> tokenBySession = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public BackendStub(int port, Map<String, String> passwords) throws IOException {
        this.passwords = passwords;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (int i = 1; i < args.length; i++)
            passwords.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), passwords);
        stub.start();
        System.out.println("BackendStub listening on 127.0.0.1:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getRequestCount() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> query = post
                ? parseBody(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : parseQuery(exchange.getRequestURI().getRawQuery());
        String answer = null;
        if (path.contains(PATH) && (post || "GET".equals(exchange.getRequestMethod())))
            answer = answer(path.substring(path.lastIndexOf(PATH) + PATH.length()), query);

        byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String method, Map<String, String> query) {
        String session = query.get("sessionUid");
        switch (method) {
            case "CustomerLogin": {
                String login = query.get("login");
                String password = login == null ? null : passwords.get(login);
                if (password == null || !password.equals(query.get("password")))
                    return reply(500, null);
                if (query.get("deviceUid") != null)
                    loginByDevice.put(query.get("deviceUid"), login);
                return newSession();
            }
            case "AutoLogin": {
                String device = query.get("deviceUid");
                return device != null && loginByDevice.containsKey(device) ? newSession() : reply(500, null);
            }
            case "GetAuthToken": {
                if (session == null || !tokenBySession.containsKey(session))
                    return reply(501, null);
                String type = query.get("authTokenType");
                if (type == null || type.isEmpty())
                    return reply(502, null);
                String token = UUID.randomUUID().toString();
                tokenBySession.put(session, token);
                return reply(1, token);
            }
            case "ConfirmCredentials":
                return reply(session != null && !tokenBySession.getOrDefault(session, "").isEmpty() ? 1 : 501, null);
            default:
                return null;
        }
    }

    // A session without a token yet is kept with an empty one.
    private String newSession() {
        String session = UUID.randomUUID().toString();
        tokenBySession.put(session, "");
        return reply(1, session);
    }

    private static String reply(int status, String data) {
        return "{\"d\":{\"status\":" + status + ",\"data\":" + (data == null ? "null" : "\"" + data + "\"") + "}}";
    }

    // A POST carries its values as one flat JSON object of strings, as Gson writes a Map body.
    private static Map<String, String> parseBody(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher pair = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (pair.find())
            values.put(unescape(pair.group(1)), unescape(pair.group(2)));
        return values;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && text.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '\\') {
                c = text.charAt(++i);
                out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            } else
                out.append(c);
        }
        return out.toString();
    }

    // Each value comes in double quotes, as the library's Backend sends it.
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), value);
        }
        return query;
    }
}
