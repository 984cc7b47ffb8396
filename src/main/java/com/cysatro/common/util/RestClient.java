package com.cysatro.common.util;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public final class RestClient {

    /**
     * Milliseconds: 30 s to connect, and 90 s allowed between reads.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 90000;

    private RestClient() {
    }

    /**
     * Sends a request over http or https and returns the response body, also for an error status
     * that has one.
     *
     * @param url             the address
     * @param method          GET, POST, PUT, ...
     * @param headers         the request headers
     * @param body            the request body, or null for none
     * @param followRedirects true to follow redirects to the page they lead to; false to return
     *                        the redirect response itself
     * @return the response body, UTF-8
     * @throws IOException when the server can't be reached, or an error status comes without a
     *                     body
     */
    public static String sendRequest(String url, String method, Properties headers, String body,
            boolean followRedirects) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream is = null;
        try {
            conn.setRequestMethod(method);
            // With false, a 3xx response is returned with its own body.
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (headers != null) {
                // stringPropertyNames also includes the defaults of the Properties.
                for (String name : headers.stringPropertyNames()) {
                    conn.setRequestProperty(name, headers.getProperty(name));
                }
            }
            if (body != null) {
                // Set only when there is a body, because doOutput with GET makes HttpURLConnection
                // send a POST.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(StringUtils.toBytesQuietly(body));
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            is = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream is null when the error response has no body.
            if (is == null) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            }
            String text = IoHelper.toString(is);
            // Null text from the helper becomes an empty string.
            return text == null ? "" : text;
        } finally {
            IoHelper.closeQuietly(is);
            conn.disconnect();
        }
    }
}
