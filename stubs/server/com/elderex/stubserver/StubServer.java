/*
 * Stand-in for the SDK's server, which can't be had here: a small working replacement, JDK only,
 * serving on 127.0.0.1 at the port it is given (0: any free port) from the JSON data file it is
 * given (stubs/server/sample-data.json is a sample). The data file lists, per namespace, the
 * "geofences" and "beacons" as the SDK reads them, each area with an optional "server_decision":
 * the reply to its rules' notify_server URL. URLs of rules and decisions that start with "/" are
 * served with this server's address in front. It prints one line per request.
 */
package com.elderex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    /** The date format of the SDK's Gson parsers. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private final HttpServer server;
    private final Map<String, Object> namespaces;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, List<Map<String, Object>>> logs = new LinkedHashMap<String, List<Map<String, Object>>>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int ticketCount;

    @SuppressWarnings("unchecked")
    public StubServer(int port, Path dataFile) throws IOException {
        final Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        this.namespaces = (Map<String, Object>) data.get("namespaces");
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT", the value of the SDK's elderexApiAuthority setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request received, as "METHOD path?query". */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The users found or created, by udid. */
    public synchronized Map<String, Map<String, Object>> users() {
        return new LinkedHashMap<String, Map<String, Object>>(users);
    }

    /** The log items posted for a namespace. */
    public synchronized List<Map<String, Object>> logs(String namespace) {
        final List<Map<String, Object>> items = logs.get(namespace);
        return items == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(items);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getRawQuery();
        final String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        requests.add(request);
        int status = 200;
        Object reply;
        try {
            final Map<String, String> params = form(query);
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/u_geofences.json")) {
                reply = areas(params, "geofences", "u_geofences");
            } else if (path.equals("/u_beacons.json")) {
                reply = areas(params, "beacons", "u_beacons");
            } else if (path.equals("/u_app_users/find_or_create_by_udid")) {
                reply = findOrCreateUser(form(body));
            } else if (path.startsWith("/u_applications/") && path.endsWith("/log")) {
                reply = log(path.substring("/u_applications/".length(), path.length() - "/log".length()), body);
            } else if (path.equals("/notify")) {
                reply = decision(params.get("namespace"), params.get("id"));
            } else if (path.equals("/pass")) {
                reply = ticket();
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = error("not found");
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error(e.toString());
        }
        System.out.println("[stub server] " + request + " -> " + status);
        final byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The namespace's areas of the kind asked; an area with a position is served only within
     * radius km of lat/lgn.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> areas(Map<String, String> params, String kind, String key) {
        final String namespace = params.get("namespace");
        final Map<String, Object> areasOfNamespace = (Map<String, Object>) namespaces.get(namespace == null ? "" : namespace);
        final Double lat = number(params.get("lat"));
        final Double lng = number(params.get("lgn"));
        final Double radius = number(params.get("radius"));
        final List<Object> served = new ArrayList<Object>();
        if (areasOfNamespace != null && areasOfNamespace.get(kind) != null) {
            for (Object item : (List<Object>) areasOfNamespace.get(kind)) {
                final Map<String, Object> area = (Map<String, Object>) item;
                if (lat != null && lng != null && radius != null && area.get("lat") != null && area.get("lng") != null
                        && distanceKm(lat, lng, ((Number) area.get("lat")).doubleValue(), ((Number) area.get("lng")).doubleValue()) > radius)
                    continue;
                served.add(withServerUrls(area));
            }
        }
        final Map<String, Object> queryParams = new LinkedHashMap<String, Object>();
        queryParams.put("api_version", params.get("api_version"));
        queryParams.put("namespace", namespace);
        queryParams.put("lat", lat);
        queryParams.put("lng", lng);
        queryParams.put("radius", radius);
        final Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("version", "2");
        reply.put("valid_until", new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
        reply.put("query_params", queryParams);
        reply.put(key, served);
        return reply;
    }

    /** A copy of the area without its server_decision, its rules' "/..." URLs made absolute. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> withServerUrls(Map<String, Object> area) {
        final Map<String, Object> copy = (Map<String, Object>) Json.parse(Json.write(area));
        copy.remove("server_decision");
        final List<Object> rules = (List<Object>) copy.get("rules_actions");
        if (rules != null) {
            for (Object rule : rules) {
                final Map<String, Object> action = (Map<String, Object>) ((Map<String, Object>) rule).get("action");
                if (action != null) withServerUrls(action, "notify_server", "open_url", "open_pbk");
            }
        }
        return copy;
    }

    /** The fields of map that hold a "/..." URL get this server's address in front. */
    private Map<String, Object> withServerUrls(Map<String, Object> map, String... fields) {
        for (String field : fields) {
            final Object url = map.get(field);
            if (url instanceof String && ((String) url).startsWith("/"))
                map.put(field, baseUrl() + url);
        }
        return map;
    }

    private synchronized Map<String, Object> findOrCreateUser(Map<String, String> form) {
        final String udid = form.get("u_app_user[udid]");
        if (udid == null || udid.isEmpty())
            throw new IllegalArgumentException("no udid");
        Map<String, Object> user = users.get(udid);
        if (user == null) {
            user = new LinkedHashMap<String, Object>();
            user.put("id", users.size() + 1);
            user.put("udid", udid);
            user.put("u_application_uid", form.get("u_app_user[u_application_uid]"));
            users.put(udid, user);
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> log(String namespace, String body) {
        logs.computeIfAbsent(namespace, k -> new ArrayList<Map<String, Object>>()).add((Map<String, Object>) Json.parse(body));
        final Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", "ok");
        return reply;
    }

    /** The server_decision the data file gives for the area, or null when there is no such area. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> decision(String namespace, String areaId) {
        final Map<String, Object> areasOfNamespace = (Map<String, Object>) namespaces.get(namespace);
        if (areasOfNamespace == null) return null;
        for (String kind : new String[] { "geofences", "beacons" }) {
            final List<Object> areas = (List<Object>) areasOfNamespace.get(kind);
            if (areas == null) continue;
            for (Object item : areas) {
                final Map<String, Object> area = (Map<String, Object>) item;
                if (String.valueOf(area.get("id")).equals(areaId)) {
                    final Map<String, Object> decision = (Map<String, Object>) area.get("server_decision");
                    return decision == null ? new LinkedHashMap<String, Object>()
                            : withServerUrls(new LinkedHashMap<String, Object>(decision), "open_url", "open_pbk");
                }
            }
        }
        return null;
    }

    private synchronized Map<String, Object> ticket() {
        final Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("ticketId", "ticket-" + (++ticketCount));
        return reply;
    }

    private static Map<String, Object> error(String message) {
        final Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("error", message);
        return reply;
    }

    private static Map<String, String> form(String encoded) {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            final int eq = pair.indexOf('=');
            final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Double number(String value) {
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
