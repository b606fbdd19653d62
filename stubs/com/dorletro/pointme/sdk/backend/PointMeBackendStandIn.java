/*
 * Stand-in: replaces the beacon backend server that the SDK's PNMApi and PNMLogsApi talk to.
 * A small HTTP server on 127.0.0.1 serving the five endpoints under /pointme/ from its own data
 * file, pointme-backend.json, which lies beside this class on the class path.
 */
package com.dorletro.pointme.sdk.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Endpoints, relative to http://127.0.0.1:port/pointme/:
 * <ul>
 * <li>GET configuration: the stored configuration</li>
 * <li>GET points?coords=lat, lon: the stored points whose location is within their rangeTo
 * metres of coords</li>
 * <li>GET url/{beaconUuid}: the stored URL of that beacon, 404 when unknown</li>
 * <li>POST points/{token}/click: records the click</li>
 * <li>POST logs: reads the JSON array of log items (gzip when Content-Encoding says so) and records
 * them</li>
 * </ul>
 * start() also sets the system property pointme.baseUrl, which the SDK reads once.
 */
public class PointMeBackendStandIn {
    public static final String BASE_URL_PROPERTY = "pointme.baseUrl";
    private static final String PREFIX = "/pointme/";
    private static final double EARTH_RADIUS_M = 6371000;

    private final JsonObject configuration;
    private final JsonArray points;
    private final JsonObject urls;

    private final List<String> clicks = new ArrayList<>();
    private final List<JsonObject> logItems = new ArrayList<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private Headers lastRequestHeaders;

    private HttpServer server;
    private String baseUrl;

    /**
     * Reads pointme-backend.json from beside this class.
     */
    public PointMeBackendStandIn() {
        try (InputStream in = PointMeBackendStandIn.class.getResourceAsStream("pointme-backend.json")) {
            if (in == null) {
                throw new IllegalStateException("pointme-backend.json is not on the class path");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            configuration = data.getAsJsonObject("configuration");
            points = data.getAsJsonArray("points");
            urls = data.getAsJsonObject("urls");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts listening on a free port of 127.0.0.1 and returns the base URL,
     * http://127.0.0.1:port/pointme/.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
        System.setProperty(BASE_URL_PROPERTY, baseUrl);
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Tokens of the clicks received, in order.
     */
    public synchronized List<String> getClicks() {
        return new ArrayList<>(clicks);
    }

    /**
     * Log items received, in order, as sent: {logLevel, message, timeStamp}.
     */
    public synchronized List<JsonObject> getLogItems() {
        return new ArrayList<>(logItems);
    }

    /**
     * Requests received for a path relative to the base URL, without the query, e.g.
     * "configuration", "points", "url/1", "points/abc/click", "logs".
     */
    public synchronized int getRequestCount(String path) {
        Integer count = requestCounts.get(path);
        return count == null ? 0 : count;
    }

    /**
     * Headers of the last request received, or null before the first.
     */
    public synchronized Headers getLastRequestHeaders() {
        return lastRequestHeaders;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        synchronized (this) {
            requestCounts.merge(path, 1, Integer::sum);
            lastRequestHeaders = exchange.getRequestHeaders();
        }

        try {
            if (method.equals("GET") && path.equals("configuration")) {
                send(exchange, 200, configuration);
            } else if (method.equals("GET") && path.equals("points")) {
                double[] coords = parseCoords(exchange.getRequestURI().getRawQuery());
                if (coords == null) {
                    send(exchange, 400, null);
                } else {
                    send(exchange, 200, pointsNear(coords[0], coords[1]));
                }
            } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("url")) {
                JsonElement url = urls.get(parts[1]);
                send(exchange, url == null ? 404 : 200, url);
            } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("points") && parts[2].equals("click")) {
                exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    clicks.add(parts[1]);
                }
                send(exchange, 200, null);
            } else if (method.equals("POST") && path.equals("logs")) {
                receiveLogs(exchange);
                send(exchange, 200, null);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException | ZipException e) {
            // Malformed query or body
            send(exchange, 400, null);
        }
    }

    private void receiveLogs(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        JsonArray items = JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonArray();
        synchronized (this) {
            for (JsonElement item : items) {
                logItems.add(item.getAsJsonObject());
            }
        }
    }

    /**
     * Reads "lat, lon" from the coords query parameter; null when missing or malformed.
     */
    private static double[] parseCoords(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        for (String param : rawQuery.split("&")) {
            String[] keyValue = param.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("coords")) {
                String[] latLon = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8).split(",");
                if (latLon.length != 2) {
                    return null;
                }
                try {
                    return new double[]{Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim())};
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private JsonArray pointsNear(double lat, double lon) {
        JsonArray near = new JsonArray();
        for (JsonElement element : points) {
            JsonObject point = element.getAsJsonObject();
            JsonObject location = point.getAsJsonObject("location");
            double distance = distance(lat, lon,
                    location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble());
            if (distance <= point.get("rangeTo").getAsDouble()) {
                near.add(point);
            }
        }
        return near;
    }

    /**
     * Haversine distance in metres.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
