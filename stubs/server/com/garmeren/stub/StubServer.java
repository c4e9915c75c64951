/*
 * A replacement of the app's web service for running and testing the app here: an HTTP server on
 * 127.0.0.1 answering the web-service calls (/prg/webservice), the signed web pages (/Mobile),
 * file uploads and downloads (/photo/..., /file/...), short links (/s/...) and the reverse
 * geocoder (/maps/api/geocode/json). Data is kept in memory for the life of the server.
 */
package com.garmeren.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final WebService service = new WebService(new Store());
    /** Uploaded files by path ("/photo/<eventId>/<name>" or "/file/<eventId>/<name>"). */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the web-service replacement", e);
        }
    }

    /** "http://127.0.0.1:<port>", the value for the system property garmeren.server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * For tests only: sets the premium date ("yyyy-MM-dd HH:mm:ss", UTC) of the account with this
     * e-mail, or removes it with null. No web-service call can do this. Returns false when there
     * is no such account.
     */
    public boolean setExpireDate(String email, String date) {
        return service.setExpireDate(email, date);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/photo/") || path.startsWith("/file/")) {
            String name = URLDecoder.decode(path, "UTF-8");
            if ("POST".equals(method) || "PUT".equals(method)) {
                files.put(name, readAll(exchange.getRequestBody()));
                send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
            } else {
                byte[] data = files.get(name);
                if (data == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, contentType(name), data);
                }
            }
        } else if (path.equals("/prg/webservice")) {
            sendJson(exchange, service.handle(query));
        } else if (path.equals("/Mobile")) {
            String action = html(query.get("action") != null ? query.get("action") : "");
            String page = "<html><head><title>" + action + "</title></head><body><h1>" + action + "</h1>"
                    + (query.get("id") != null ? "<p>id " + html(query.get("id")) + "</p>" : "") + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
        } else if (path.startsWith("/s/")) {
            String target = service.shortTarget(path.substring(3));
            if (target == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } else {
                exchange.getResponseHeaders().set("Location", target);
                send(exchange, 302, "text/plain", new byte[0]);
            }
        } else if (path.equals("/maps/api/geocode/json")) {
            sendJson(exchange, geocode(query.get("latlng")));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    /** Reverse geocoding: an address made from the coordinates. */
    private Map<String, Object> geocode(String latlng) {
        String[] parts = latlng != null ? latlng.split(",") : new String[0];
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double log = Double.parseDouble(parts[1].trim());
            java.util.List<Object> results = new java.util.ArrayList<Object>();
            results.add(WebService.obj("formatted_address", address(lat, log)));
            return WebService.obj("status", "OK", "results", results);
        } catch (RuntimeException e) {
            return WebService.obj("status", "ZERO_RESULTS", "results", new java.util.ArrayList<Object>());
        }
    }

    /** The address the reverse geocoder gives a point. */
    static String address(double lat, double log) {
        return String.format(java.util.Locale.US, "%.4f%s, %.4f%s", Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(log), log >= 0 ? "E" : "W");
    }

    /** Parameters of a query; a name without "=" counts as not sent. */
    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private void sendJson(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".aac")) {
            return "audio/aac";
        } else if (lower.endsWith(".amr")) {
            return "audio/amr";
        } else if (lower.startsWith("/photo/")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
