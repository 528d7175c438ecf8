/*
 * Sends every request through the one private request method; get, post and delete differ only in
 * the HTTP method and in whether parameters go into the query or a written body. Each request
 * carries the Authorization header built once in the constructor. A failing status becomes an
 * exception carrying the reply body, and an IOException becomes ConnectException.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.ConnectException;
import com.talnolio.liverebel.api.Error;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP requests to the Command Center. Paths are added to the base URL; parameters of a GET go in
 * the query, those of a POST as multipart form data, a {@link File} as a file part and each value
 * of a {@link Collection} as a part of its own. Every call returns the reply body.
 */
public class RestConnection {

    /**
     * Requests go to serverUrl with the path appended and no separator added, so the caller
     * decides where the slash goes.
     */
    public final String serverUrl;
    private final String authorization;
    private final boolean verbose;

    public RestConnection(String serverUrl, String userName, String apiKey, boolean verbose) {
        this.serverUrl = serverUrl;
        // Base64 of user name, colon and API key in UTF-8; for example, admin and key give the
        // encoding of admin:key.
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((userName + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
        this.verbose = verbose;
    }

    public String get(String path) {
        return request("GET", path, null);
    }

    public String get(String path, Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            for (Object value : values(param.getValue())) {
                // The first pair gets ? unless the path already holds a query. For example, path
                // apps with a list [1, 2] under a gives apps?a=1&a=2, and path x?y=1 gives
                // x?y=1&a=1&a=2; names and values are encoded so a space becomes %20.
                query.append(query.length() == 0 && !path.contains("?") ? '?' : '&')
                     .append(URLEncodingUtil.encodeForRequestPath(param.getKey())).append('=')
                     .append(URLEncodingUtil.encodeForRequestPath(String.valueOf(value)));
            }
        }
        return request("GET", path + query, null);
    }

    public String post(String path, Map<String, Object> params) {
        return request("POST", path, params);
    }

    public String delete(String path) {
        return request("DELETE", path, null);
    }

    private String request(String method, String path, Map<String, Object> params) {
        if (verbose) {
            System.out.println(method + " " + serverUrl + path + (params == null ? "" : " " + params));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", authorization);
            if (params != null) {
                writeForm(con, params);
            }
            int status = con.getResponseCode();
            // Bodies of failure statuses come from the error stream, which can be null, in which
            // case the reply is the empty string.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            String reply = in == null ? "" : read(in);
            if (verbose) {
                System.out.println(status + " " + reply);
            }
            // NotFound and Conflict extend the API Error, so they must be tested before the
            // general 400 case. Error here is the imported API class, not java.lang.Error.
            if (status == 404) {
                throw new NotFound(reply);
            } else if (status == 409) {
                throw new Conflict(reply);
            } else if (status >= 400) {
                throw new Error(reply);
            }
            return reply;
        } catch (IOException e) {
            throw new ConnectException(serverUrl, e.toString());
        }
    }

    private static void writeForm(HttpURLConnection con, Map<String, Object> params) throws IOException {
        String boundary = UUID.randomUUID().toString();
        // Output must be enabled before getOutputStream, which otherwise throws ProtocolException.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = con.getOutputStream();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            for (Object value : values(param.getValue())) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\""
                        + (value instanceof File ? "; filename=\"" + ((File) value).getName() + "\"" : "") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                if (value instanceof File) {
                    Files.copy(((File) value).toPath(), out);
                } else {
                    // Values other than files are sent as their String.valueOf text in UTF-8, so
                    // Boolean true becomes true and Long 7 becomes 7.
                    out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The closing boundary ends in two dashes. Closing the stream completes the body before
        // getResponseCode reads the reply.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** A null value sends nothing. */
    private static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are collected first and decoded once, so a UTF-8 character split across two reads
        // is not garbled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
