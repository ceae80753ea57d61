/*
 * Tests three paths of the gateway that GatewayTest starts. An asynchronous API answers an id at
 * once and logs its result later. A "?wsdl" request answers a WSDL description. An in-process call
 * through MockHttpServletRequest must give the same body as the HTTP call. Log lines come from
 * GatewayTest's shared LOG, so the checks look for text that only the current call produces.
 */
package kd.bos.openapi.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.kcf.core.OpenApiServlet;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;

class AsyncWsdlMockTest extends GatewayTest {

    @Test
    void asyncCallAnswersItsIdBeforeThePluginEnds() throws Exception {
        // delayMillis 500 makes the order plugin wait, so the answer with asyncReqId arrives
        // before the plugin finishes.
        Object id = ((Map<?, ?>) post("/custom/order/async", "{\"items\":[],\"delayMillis\":500}").get("data")).get("asyncReqId");
        String answered = "Async request " + id + " of /custom/order/async answered";
        assertTrue(logLines(answered).isEmpty());
        // At this point exactly one captured line carries the id in JSON form.
        assertEquals(1, logLines("\"asyncReqId\":" + id).size());
        // Polls up to 50 times at 100 ms, about five seconds, for the late result.
        for (int i = 0; i < 50 && logLines(answered).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // An empty item list gives a logged total of 0.0.
        assertTrue(logLines(answered).get(0).contains("\"total\":0.0"));
    }

    @Test
    void wsdlDescribesEachApi() throws Exception {
        String order = send("GET", "/custom/order?wsdl", "demo", "").body();
        assertTrue(order.contains("<service name=\"order_total\">"));
        assertTrue(order.contains("location=\"" + BASE + "/custom/order\""));
        assertTrue(send("GET", "/ai/chat?wsdl", "guest", "").body().contains("<operation name=\"ai_chat\">"));
        // An unknown path with ?wsdl answers 404, like an ordinary unknown call.
        assertEquals(404, send("GET", "/nope?wsdl", "demo", "").statusCode());
    }

    @Test
    void inProcessCallAnswersAsTheHttpCall() throws Exception {
        String body = "{\"items\":[{\"price\":1.5,\"quantity\":2}]}";
        // The proxy answers only these method names, with empty parameters and headers. Any other
        // call gets null.
        HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getPathInfo", "/custom/order",
                "getMethod", "POST", "getParameterMap", Map.of(), "getHeaderNames", Collections.emptyEnumeration()));
        StringWriter out = new StringWriter();
        // The servlet runs on this thread, so the request context for account 1 and app demo is
        // set on it here.
        RequestContext.set(new RequestContext("1", "demo"));
        new OpenApiServlet().doAction(new MockHttpServletRequest(request, body),
                proxy(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(out), "getStatus", 200)));
        // The in-process output must match the HTTP body exactly.
        assertEquals(send("POST", "/custom/order", "demo", body).body(), out.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> values) {
        // Any method missing from the map returns null, which throws a NullPointerException when
        // the method's return type is primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> values.get(method.getName()));
    }
}
