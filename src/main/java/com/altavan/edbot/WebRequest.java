/*
 * Builds the whole URL once in the constructor from a scheme, host, port, encoded path segments
 * and optional query parameters. get() applies the headers collected by addHeader to a fresh
 * connection, so they must be added before get() to be sent. It turns any status outside 200–299
 * into an IOException, otherwise returns the body as UTF-8, and disconnects in both cases.
 */
package com.altavan.edbot;

import com.altavan.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// An HTTP GET request to a URL built from encoded path segments and query parameters
public class WebRequest {
    private String url;
    private Map<String, String> headers = new HashMap<String, String>();

    public WebRequest(String scheme, String host, int port, List<String> path, Map<String, Object> params) {
        // Each path element is one encoded segment, e.g. http://localhost:8080/api/say/R1/Hello%20world
        List<String> parts = new ArrayList<String>();
        for (String part : path) {
            parts.add(URLUtils.encPathPart(part));
        }
        url = scheme + "://" + host + ":" + port + "/" + String.join("/", parts);

        if (params != null && !params.isEmpty()) {
            List<String> pairs = new ArrayList<String>();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Keys and values use the path-segment encoder, so "&", "=" and spaces inside them
                // are percent-encoded, and a null value is sent as the text "null".
                pairs.add(URLUtils.encPathPart(e.getKey()) + "=" + URLUtils.encPathPart(String.valueOf(e.getValue())));
            }
            url += "?" + String.join("&", pairs);
        }
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    // Send the request and return the response body
    public String get() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            int status = conn.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, 404 gives 4
            // and throws, and the -1 returned for a response that is not valid HTTP gives 0 and
            // throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP status " + status + " from " + url);
            }

            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
