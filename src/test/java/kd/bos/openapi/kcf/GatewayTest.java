/*
 * Shared base of the gateway tests; the host and LOG are static, so every test class shares one
 * server and one list. The helpers send HTTP calls with an X-App-Id header, decode JSON answers,
 * and search the captured messages. Lines from earlier calls stay in LOG, so callers look for
 * unique markers or take the last match.
 */
package kd.bos.openapi.kcf;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.ServerConnector;

import kd.bos.host.OpenApiHost;
import kd.bos.openapi.common.util.JacksonUtil;

/**
 * Starts the host on a free port once, and keeps every log message.
 */
abstract class GatewayTest {

    /**
     * A CopyOnWriteArrayList, because server threads add messages while tests read them. It is
     * never cleared.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    static final String BASE;

    static {
        try {
            // Port 0 lets the OS choose a port. The connector then reports the actual port, which
            // forms the base URL together with /openapi.
            BASE = "http://127.0.0.1:" + ((ServerConnector) OpenApiHost.start(0).getConnectors()[0]).getLocalPort() + "/openapi";
        } catch (Exception e) {
            // A failed start makes loading any subclass fail.
            throw new ExceptionInInitializerError(e);
        }
        // The handler sits on the root logger and keeps only record.getMessage(), the unformatted
        // text, with no level check of its own.
        Logger.getLogger("").addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }
        });
    }

    static HttpResponse<String> send(String method, String path, String appId, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("X-App-Id", appId)
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            // headers are name and value pairs, as HttpRequest.Builder.headers needs; an odd count
            // throws.
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> post(String path, String body, String... headers) throws Exception {
        // post always sends as app demo.
        return JacksonUtil.readValue(send("POST", path, "demo", body, headers).body(), Map.class);
    }

    static Object data(String path, String body) throws Exception {
        return post(path, body).get("data");
    }

    static List<String> logLines(String part) {
        return LOG.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
    }

    static String lastLine(String part) {
        List<String> lines = logLines(part);
        // Throws when no line matches, because an empty list gives index -1.
        return lines.get(lines.size() - 1);
    }
}
