/*
 * STAND-IN: a small replacement for the ad server, which is not part of this SDK and is not rebuilt.
 * It serves what the SDK calls, from a folder the operator fills:
 *   POST /ad_request                  -> <folder>/ads/<app>.json for the request's "app" parameter,
 *                                        or an error reply when there is none
 *   GET  /<path>                      -> <folder>/<path> (creatives, images, video, VAST XML);
 *                                        any other GET (tracking URLs) -> 200, empty body
 *   POST /eventserver/save/event      -> body stored under <folder>/received/, success reply
 *   POST /eventserver/save/snapshot   -> body stored under <folder>/received/, success reply
 *                                        (<folder>/event-reply.json replaces the reply when present)
 * In every served file the text {SERVER} stands for this server's base URL, since its port is chosen
 * at start. Every request is logged to standard output and kept for getLog().
 *
 * Run: java stubs/com/syrodex/stub/AdServer.java <port> <folder>
 */
package com.syrodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

    private final File folder;
    private final HttpServer server;
    private final List<String> log = new ArrayList<>();
    private int received;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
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

    /** Base URL that an app sets as the request's server name; the SDK appends "ad_request". */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Waits until a logged request contains the fragment; returns that line, or null on timeout. */
    public synchronized String awaitLog(String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String line : log) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        record(method + " " + path + (query == null ? "" : "?" + query) + " "
                + (multipart && text.length() > 200 ? text.substring(0, 200) + "..." : text));

        byte[] reply;
        String type = "application/json";
        if ("POST".equals(method) && path.endsWith("/ad_request")) {
            String app = param(text, "app");
            File ad = new File(folder, "ads/" + app + ".json");
            reply = ad.isFile() ? serve(ad)
                    : ("{\"status\":\"error\",\"message\":\"no ad for app " + app + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(method) && path.startsWith("/eventserver/save/")) {
            File dir = new File(folder, "received");
            dir.mkdirs();
            synchronized (this) {
                received++;
                Files.write(new File(dir, path.substring(path.lastIndexOf('/') + 1) + "-" + received).toPath(), body);
            }
            File custom = new File(folder, "event-reply.json");
            reply = custom.isFile() ? serve(custom) : "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path);
            boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (inside && file.isFile()) {
                reply = serve(file);
                type = typeOf(file.getName());
            } else {
                reply = new byte[0];
                type = "text/plain";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized void record(String line) {
        System.out.println("[AdServer] " + line);
        log.add(line);
        notifyAll();
    }

    /** File content with {SERVER} replaced by this server's base URL; binary files are sent as they are. */
    private byte[] serve(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".json") || name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".txt")) {
            String base = getUrl().substring(0, getUrl().length() - 1);
            data = new String(data, StandardCharsets.UTF_8).replace("{SERVER}", base).getBytes(StandardCharsets.UTF_8);
        }
        return data;
    }

    private static String typeOf(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "text/xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String param(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/com/syrodex/stub/AdServer.java <port> <folder>");
            System.exit(2);
        }
        AdServer server = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("[AdServer] serving " + new File(args[1]).getAbsolutePath() + " at " + server.getUrl());
    }
}
