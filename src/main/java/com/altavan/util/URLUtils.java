package com.altavan.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// URL helpers
public class URLUtils {
    // Percent-encode one URL path segment as UTF-8, so that it can never split the path
    public static String encPathPart(String part) {
        // URLEncoder writes a space as "+", which only means a space in a query string.
        return URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
