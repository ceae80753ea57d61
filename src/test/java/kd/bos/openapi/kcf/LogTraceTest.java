/*
 * Tests what the gateway writes to its logs: the operation log under each log level, masking of
 * sensitive fields, header recording, the dispatch trace and statistics, and the auth record. Most
 * tests post an order carrying a unique marker through operationLog, which parses the first
 * captured line that holds the marker. An empty map means no line was written. Properties that
 * change logging are cleared in finally blocks so they do not reach other tests.
 */
package kd.bos.openapi.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.util.JacksonUtil;

class LogTraceTest extends GatewayTest {

    @Test
    void logLevelDecidesWhatTheOperationLogHolds() throws Exception {
        // The quiet API writes no operation log, the checked API's log holds the response, and
        // /custom/order logs at summary.
        assertTrue(operationLog("/custom/order/quiet", "quiet-1", "").isEmpty());
        assertTrue(operationLog("/custom/order/checked", "summary-1", "").get("response").toString().contains("summary-1"));
        assertEquals("summary", operationLog("/custom/order", "default-1", "").get("logLevel"));
        try {
            // The api_log_level property set to none stops the log even for /custom/order.
            System.setProperty("api_log_level", "none");
            assertTrue(operationLog("/custom/order", "default-2", "").isEmpty());
        } finally {
            System.clearProperty("api_log_level");
        }
    }

    @Test
    void sensitiveFieldIsMaskedInTheLoggedRequestOnly() throws Exception {
        String body = ",\"nested\":{\"phone\":\"555-0101\"},\"phone\":\"555-0100\"";
        // The plugin answers the parameters it got, so the answer still holds the real phone;
        // masking touches only the logged request.
        assertEquals("555-0100", ((Map<?, ?>) data("/custom/order", "{\"items\":[]" + body + "}")).get("phone"));
        // Both the nested and the top-level phone are masked.
        assertTrue(operationLog("/custom/order", "mask-1", body).get("request").toString()
                .endsWith("\"mask-1\",\"nested\":{\"phone\":\"******\"},\"phone\":\"******\"}"));
    }

    @Test
    void allHeadersAreLoggedWhenAsked() throws Exception {
        try {
            System.setProperty("api_record_allheaders", "true");
            // With api_record_allheaders, headers such as X-App-Id appear in the logged request.
            assertTrue(operationLog("/custom/order", "headers-1", "").get("request").toString().contains("\"X-App-Id\":\"demo\""));
        } finally {
            System.clearProperty("api_record_allheaders");
        }
        // Otherwise only ContentType and Idempotency-Key are listed, both null here, followed by a
        // newline and the body.
        assertTrue(operationLog("/custom/order", "headers-2", "").get("request").toString()
                .startsWith("[ContentType:null, Idempotency-Key:null] \n"));
    }

    @Test
    void dispatchTraceAndStatisticsCarryStatusAndSizes() throws Exception {
        // The body {"items":[]} is 12 characters, the requestSize expected. The response's length
        // equals its byte count only while the answer is ASCII.
        int responseSize = send("POST", "/custom/order", "demo", "{\"items\":[]}").body().length();
        String trace = lastLine("openapi_v2_dispatch");
        assertTrue(trace.contains("status=success") && trace.contains("requestSize=12") && trace.contains("responseSize=" + responseSize));
        assertTrue(lastLine("OpenApi-stat log 1001").contains("\"requestSize\":12,\"responseSize\":" + responseSize));
        // A call whose plugin throws is traced with status=fail.
        post("/custom/order", "{}");
        assertTrue(lastLine("openapi_v2_dispatch").contains("status=fail"));
    }

    @Test
    void authRecordHasNoResultWhenRefused() throws Exception {
        send("POST", "/ai/chat", "guest", "{}");
        // A refused caller's auth line has no authResult, while an allowed caller's line has
        // authResult=success.
        assertFalse(lastLine("openapi_auth").contains("authResult"));
        post("/ai/chat", "{}");
        assertTrue(lastLine("openapi_auth").contains("authResult=success"));
    }

    /**
     * Posts an order with the marker and the extra fields, and reads back its operation log entry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> operationLog(String url, String marker, String fields) throws Exception {
        post(url, "{\"items\":[],\"marker\":\"" + marker + "\"" + fields + "}");
        // Parsing starts at the first '{' to skip the log line's text prefix. findFirst takes the
        // earliest line holding the marker.
        return logLines(marker).stream().map(line -> JacksonUtil.readValue(line.substring(line.indexOf('{')), Map.class))
                .findFirst().orElse(Map.of());
    }
}
