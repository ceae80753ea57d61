/*
 * Tests each kind of API the running gateway serves: a custom plugin, refusals by HTTP status, a
 * save operation, AI and microservice calls, a script, a custom servlet and an API with no service
 * type. Each test calls through GatewayTest and checks the data of the JSON answer or the HTTP
 * status. Some tests also check the latest log line of a kind.
 */
package kd.bos.openapi.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CallTest extends GatewayTest {

    @Test
    void customApiAnswersWhatThePluginComputed() throws Exception {
        // OrderPlugin sums price times quantity, so 2 × 3 gives the double 6.0.
        assertEquals(6.0, ((Map<?, ?>) data("/custom/order", "{\"items\":[{\"price\":2,\"quantity\":3}]}")).get("total"));
        Map<String, Object> answer = post("/custom/order", "{}");
        // Without items the plugin throws, and the answer carries status false with the
        // exception's message.
        assertEquals(false, answer.get("status"));
        assertEquals("items is required", answer.get("message"));
    }

    @Test
    void refusedCallsAnswerTheirHttpStatus() throws Exception {
        HttpResponse<String> unknown = send("POST", "/nope", "demo", "{}");
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("Cannot found OpenAPI(or disabled), url:/nope"));
        // The custom order API answers 405 to GET, and app guest gets 403 on /ai/chat.
        assertEquals(405, send("GET", "/custom/order", "demo", "").statusCode());
        assertEquals(403, send("POST", "/ai/chat", "guest", "{}").statusCode());
        try {
            System.setProperty("api_ip_whitelist", "192.0.2.1");
            assertEquals(403, send("POST", "/ai/chat", "demo", "{}").statusCode());
            System.setProperty("api_ip_whitelist", "192.0.2.1, 127.0.0.1");
            assertEquals(200, send("POST", "/ai/chat", "demo", "{}").statusCode());
        } finally {
            // Cleared in finally so that later calls are not filtered by address.
            System.clearProperty("api_ip_whitelist");
        }
    }

    @Test
    void operationSavesTheRowsAndCountsThem() throws Exception {
        // Two rows are saved and answered as a list of two. The statistics line for code 1005
        // reports 2 entry rows, 2 rows and 2 columns.
        assertEquals(2, ((List<?>) data("/operation/salesorder", "{\"data\":[{\"no\":1,\"lines\":[1,2]},{\"no\":2}]}")).size());
        assertTrue(lastLine("OpenApi-stat log 1005").contains("\"entryRowCount\":2,\"rowCount\":2,\"columnCount\":2"));
    }

    @Test
    void aiAndMicroserviceAnswerFromTheInput() throws Exception {
        // "one two three" counts 3 words, and quantity 4 at QuoteService's unit price of 2.5 gives
        // 10.0.
        assertEquals(3, ((Map<?, ?>) data("/ai/chat", "{\"prompt\":\"one two three\"}")).get("words"));
        assertEquals(10.0, ((Map<?, ?>) data("/mservice/quote", "{\"quantity\":4}")).get("amount"));
    }

    @Test
    void scriptAnswersItsValueOrItsError() throws Exception {
        // The script's value is the whole data: 37.5 for amount 50 and rate 0.25. A failing script
        // answers its error text in the message.
        assertEquals(37.5, data("/script/discount", "{\"amount\":50,\"rate\":0.25}"));
        assertTrue(post("/script/discount", "{\"amount\":-1,\"rate\":0}").get("message").toString()
                .contains("amount must not be negative"));
    }

    @Test
    void customServletWritesItsOwnAnswer() throws Exception {
        // The servlet's own plain text comes back, not the JSON envelope. Without name it answers
        // 400, which the operation log records as errorCode "400".
        assertEquals("Hello, Ann", send("GET", "/servlet/hello?name=Ann", "demo", "").body());
        assertEquals(400, send("GET", "/servlet/hello", "demo", "").statusCode());
        assertTrue(lastLine("OpenApi-operation log /servlet/hello").contains("\"errorCode\":\"400\""));
    }

    @Test
    void apiWithoutServiceTypeIsUnsupported() throws Exception {
        assertEquals("Unsupported Api Type", post("/untyped", "").get("message"));
    }
}
