/*
 * Stand-in for the cloud drive server (not reachable here): an HTTP server on 127.0.0.1 doing the
 * drive v2 calls this app makes, on files it keeps in memory: list by title in the app-data
 * folder, insert with content and update content (resumable uploads), and download. Requests
 * without a bearer token are refused.
 */
package com.fennolor.stubs.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private final HttpServer server;
    /** The files, by id: their metadata (with "content") as the drive describes them. */
    public final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<String, JSONObject>();
    private int nextId = 1;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                reply(exchange, 400, e.getMessage());
            }
        });
        server.start();
    }

    /** The root address to give the drive client. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The content of the file titled title, or null. */
    public synchronized String content(String title) {
        for (JSONObject file : files.values()) {
            if (title.equals(file.optString("title"))) {
                return file.optString("content");
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, unlike Drive, which checks the token and answers
        // 401 when it is not valid.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        String body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
        Matcher fileId = Pattern.compile("^/upload/drive/v2/files/([^/]+)$").matcher(path);
        if (method.equals("GET") && path.equals("/drive/v2/files")) {
            // All matches come back in one list without a nextPageToken, unlike Drive, which pages
            // long results.
            reply(exchange, 200, list(param(query, "q")).toString());
        } else if (method.equals("GET") && path.startsWith("/download/") && files.containsKey(path.substring(10))) {
            // The content is sent labelled as JSON whatever the file holds, unlike Drive, which
            // serves it with the file's own type.
            reply(exchange, 200, files.get(path.substring(10)).getString("content"));
        } else if ("resumable".equals(param(query, "uploadType")) && (method.equals("POST") && path.equals("/upload/drive/v2/files")
                || method.equals("PUT") && fileId.matches() && files.containsKey(fileId.group(1)))) {
            // a resumable upload starts: the metadata now, the content at the session's address
            JSONObject metadata = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String id = method.equals("POST") ? "f" + nextId++ : fileId.group(1);
            metadata.put("id", id);
            // The session takes the whole content in one PUT and then ends, unlike Drive, which
            // also accepts ranged chunks and answers 308 until the last one.
            String session = "/session/" + id + "-" + nextId++;
            sessions.put(session, metadata);
            exchange.getResponseHeaders().add("Location", rootUrl() + session.substring(1));
            reply(exchange, 200, "");
        } else if (method.equals("PUT") && sessions.containsKey(path)) {
            JSONObject metadata = sessions.remove(path);
            JSONObject file = files.containsKey(metadata.getString("id")) ? files.get(metadata.getString("id")) : new JSONObject();
            for (java.util.Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                String key = keys.next();
                file.put(key, metadata.get(key));
            }
            file.put("content", body);
            file.put("downloadUrl", rootUrl() + "download/" + file.getString("id"));
            files.put(file.getString("id"), file);
            reply(exchange, 200, describe(file).toString());
        } else {
            reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** The files matching "title = 'T'" and "'P' in parents" of the query. */
    private JSONObject list(String q) throws JSONException {
        // Only the first title term and the first parent term count, and other terms such as
        // trashed = false are ignored, unlike Drive, which applies the whole query.
        Matcher title = Pattern.compile("title = '([^']*)'").matcher(q == null ? "" : q);
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q == null ? "" : q);
        String wantedTitle = title.find() ? title.group(1) : null;
        String wantedParent = parent.find() ? parent.group(1) : null;
        JSONArray items = new JSONArray();
        for (JSONObject file : files.values()) {
            boolean inParent = wantedParent == null;
            JSONArray parents = file.optJSONArray("parents");
            for (int i = 0; parents != null && i < parents.length(); i++) {
                inParent |= wantedParent.equals(parents.getJSONObject(i).optString("id"));
            }
            if (inParent && (wantedTitle == null || wantedTitle.equals(file.optString("title")))) {
                items.put(describe(file));
            }
        }
        return new JSONObject().put("kind", "drive#fileList").put("items", items);
    }

    private static JSONObject describe(JSONObject file) throws JSONException {
        JSONObject description = new JSONObject(file.toString());
        description.remove("content");
        return description.put("kind", "drive#file");
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
