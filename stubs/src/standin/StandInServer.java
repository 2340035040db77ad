package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Library.list;
import static standin.Library.map;

/**
 * Stand-in for the outside servers the app talks to, none of which can be reached here. One plain
 * JDK HTTP server on 127.0.0.1 answers them all from the sample library in stubs/data:
 * <ul>
 * <li>/bis/... the account, annotation and banner server (RestClient.BIS*), see Accounts, and
 * /bis-test/... its test server (debug mode of test builds), with users of its own;</li>
 * <li>/dbt/... the Bible content API (RestClient.DBTGet) and, at the root, /library/verse, /chapters
 * and /paras, the rich-text API of com.mitemex.dbt, see Library;</li>
 * <li>/dratevan/getAssetDetails the video details server (RestClient.DrateVanGet);</li>
 * <li>/sirportly/submit and /sirportly/post_update the support tickets (RestClient.SirPortlyPost);</li>
 * <li>/capture/email-capture (EmailCaptureService), /rendavio/events (RendaVio tracker) and
 * /eventtracker/&lt;event&gt;/ (dratevan event tracker), which record what they receive;</li>
 * <li>/files/... the audio, images, fonts and videos the answers point at, and
 * /mp3audiobibles2/&lt;audio dam id&gt;/... the chapter audio of rich-text Bibles (AudioService),
 * the same files as /files/audio/&lt;audio dam id&gt;/...</li>
 * </ul>
 * GET and DELETE take their parameters from the query, POST and PUT from a form body (or the
 * query). Every request is recorded per service (the first path segment) for tests:
 * {@link #received(String)}.
 */
public class StandInServer {

    private static HttpServer server;
    private static Library library;
    private static Accounts accounts;
    private static Accounts testAccounts;
    private static final Map<String, List<String>> received = new LinkedHashMap<>();
    private static final Map<String, List<String>> tickets = new LinkedHashMap<>();

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) with fresh data (no users, nothing
     * recorded) and points the app's server properties at it. Returns the port.
     */
    public static synchronized int start(int port) {
        stop();
        try {
            String dir = System.getProperty("standin.data", "stubs/data");
            library = new Library(new File(dir));
            accounts = new Accounts(library);
            testAccounts = new Accounts(library);
            synchronized (received) {
                received.clear();
                tickets.clear();
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StandInServer::handle);
        server.start();
        int bound = server.getAddress().getPort();
        String base = "http://127.0.0.1:" + bound;
        System.setProperty("bibleis.server", base);
        System.setProperty("dbt.server", base);
        System.setProperty("audio.server", base);
        System.setProperty("rendavio.server", base + "/rendavio");
        System.setProperty("eventtracker.server", base + "/eventtracker");
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The requests a service received, oldest first, each as "METHOD /path?query" plus, when there
     * was a body, a newline and the body. service is the first path segment: "bis", "bis-test", "dbt",
     * "library", "chapters", "paras", "dratevan", "sirportly", "capture", "rendavio", "eventtracker",
     * "files" or "mp3audiobibles2".
     */
    public static List<String> received(String service) {
        synchronized (received) {
            List<String> list = received.get(service);
            return list != null ? new ArrayList<>(list) : Collections.<String>emptyList();
        }
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = read(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());

            String[] parts = path.substring(1).split("/", 2);
            String service = parts[0];
            String rest = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            synchronized (received) {
                received.computeIfAbsent(service, k -> new ArrayList<>()).add(method + " " + path
                        + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : "\n" + body));
            }
            Map<String, String> params = new LinkedHashMap<>();
            parse(query, params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body, params);
            }

            Object answer = null;
            switch (service) {
                case "bis":
                    answer = accounts.handle(method, rest, params, base);
                    break;
                case "bis-test":
                    answer = testAccounts.handle(method, rest, params, base);
                    break;
                case "dbt":
                    answer = library.dbt(rest, params, base);
                    break;
                case "library":
                case "chapters":
                case "paras":
                    answer = library.dbt3(path, params);
                    break;
                case "dratevan":
                    answer = rest.equals("getAssetDetails") ? library.assetDetails(params, base) : null;
                    break;
                case "sirportly":
                    answer = ticket(rest, params);
                    break;
                case "capture":
                    answer = rest.equals("email-capture") && method.equals("POST") ? map() : null;
                    break;
                case "rendavio":
                    answer = rest.equals("events") && method.equals("POST") ? map("result", map("code", 200)) : null;
                    break;
                case "eventtracker":
                    if (method.equals("POST") && !rest.isEmpty()) {
                        send(exchange, 200, "text/plain", new byte[0]);
                        return;
                    }
                    break;
                case "files":
                case "mp3audiobibles2":
                    File file = library.file(service.equals("files") ? rest : "audio/" + rest);
                    if (file != null) {
                        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                        return;
                    }
                    break;
                default:
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * submit opens a ticket and answers its reference; post_update adds a message to a ticket
     * (an empty answer for an unknown one).
     */
    private static List<Object> ticket(String method, Map<String, String> p) {
        synchronized (received) {
            if (method.equals("submit")) {
                String contact = p.get("contact_method_data");
                if (contact == null || !contact.contains("@")) {
                    return list(map("error", "contact_method_data must be an e-mail address"));
                }
                String reference = "SR-" + (1001 + tickets.size());
                List<String> messages = new ArrayList<>();
                messages.add(p.get("subject"));
                tickets.put(reference, messages);
                return list(map("reference", reference, "status", p.get("status"), "contact", contact));
            } else if (method.equals("post_update")) {
                List<String> messages = tickets.get(p.get("ticket"));
                if (messages == null || p.get("message") == null) {
                    return list();
                }
                messages.add(p.get("message"));
                return list(map("ticket", p.get("ticket"), "update", String.valueOf(messages.size() - 1)));
            }
            return null;
        }
    }

    private static void parse(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            params.put(name, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".ttf")) {
            return "font/ttf";
        }
        // Cover art is asked for as .jpg but the sample images are PNGs
        return "image/png";
    }
}
