// Stand-in for the product's server: the licence service (always refuses), the version op and the feedback form.
package productserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductServer {
    private final int port;
    private final int versionCode;
    private final String versionName;
    private final String downloadUrl;
    private final File feedbackFile;
    private HttpServer server;

    public ProductServer(int port, int versionCode, String versionName, String downloadUrl, File feedbackFile) {
        this.port = port;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.feedbackFile = feedbackFile;
    }

    public ProductServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/SignService.ashx", this::sign);
        server.createContext("/pm/feedback.ashx", this::feedback);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String signUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/SignService.ashx";
    }

    public String feedbackUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pm/feedback.ashx";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty())
            return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sign(HttpExchange ex) throws IOException {
        String op = parse(ex.getRequestURI().getRawQuery()).get("op");
        if ("check".equals(op) || "register".equals(op) || "alisign".equals(op))
            answer(ex, 200, "refused");
        else if ("version".equals(op))
            answer(ex, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                    + ",\"url\":" + quote(downloadUrl) + "}");
        else
            answer(ex, 400, "unknown op");
    }

    private void feedback(HttpExchange ex) throws IOException {
        String form = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim()
                : ex.getRequestURI().getRawQuery();
        String line = form == null ? "" : form;
        synchronized (this) {
            if (feedbackFile == null) {
                System.out.println(line);
            } else {
                try (PrintStream out = new PrintStream(new FileOutputStream(feedbackFile, true), true, "UTF-8")) {
                    out.println(line);
                }
            }
        }
        answer(ex, 200, "{\"success\":1,\"message\":\"received\"}");
    }

    public static void main(String[] args) throws IOException {
        ProductServer s = new ProductServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                args.length > 4 ? new File(args[4]) : null);
        s.start();
        System.out.println(s.signUrl());
        System.out.println(s.feedbackUrl());
    }
}
