/*
 * Posts a JSON body over HTTP and returns the whole response text decoded as UTF-8, with any
 * failure rethrown as YosException.
 */
package utility.tools;

import common.YosException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebRequest {

    /**
     * 以JSON方式POST请求，返回响应内容
     */
    public String doPost(String body, String url) throws YosException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The body must be fully written and the stream closed before getInputStream, which
            // sends the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // For status 400 and above getInputStream throws, so an error response reaches the
            // caller as a YosException, not as its body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    result.write(buffer, 0, len);
                }
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new YosException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
