/*
 * Tests the gateway's idempotency checks. An Idempotency-Key refuses a repeated save, and a key
 * with Idempotency-Timeout is refused until it expires. Invalid keys or timeouts answer error 601.
 * A checked API refuses an identical body. IdempotencyUtil clears expired rows of
 * t_openapi_idempotency. Refusals answer error 602, and the logged hitType tells which check
 * refused. Keys and bodies include System.nanoTime so that runs against the shared database do not
 * collide.
 */
package kd.bos.openapi.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;

class IdempotencyTest extends GatewayTest {

    private static final String SAVE = "/operation/salesorder";

    private static final String ROW = "{\"data\":[{\"no\":1}]}";

    @Test
    void sameKeyIsRefusedAndTheApiRunsOnce() throws Exception {
        String key = "key-" + System.nanoTime();
        int first = savedId(post(SAVE, ROW, "Idempotency-Key", key));
        // Header names match regardless of case, so Idempotency-Key and idempotency-key meet the
        // same stored key.
        assertEquals("602", post(SAVE, ROW, "Idempotency-Key", key).get("errorCode"));
        assertEquals("602", post(SAVE, ROW, "idempotency-key", key).get("errorCode"));
        assertFalse(logLines("hitType=cache_30s").isEmpty());
        // A call without a key runs again and gets the next saved number, which shows the refused
        // calls saved nothing.
        assertEquals(first + 1, savedId(post(SAVE, ROW)));
    }

    @Test
    void keyWithTimeoutIsRefusedUntilItExpires() throws Exception {
        // Name and value pairs; the timeout is 2 seconds.
        String[] headers = {"Idempotency-Key", "timed-" + System.nanoTime(), "Idempotency-Timeout", "2"};
        assertEquals(true, post(SAVE, ROW, headers).get("status"));
        assertEquals("602", post(SAVE, ROW, headers).get("errorCode"));
        // With a timeout the repeat is found in the database, as hitType=db_exists shows.
        assertFalse(logLines("hitType=db_exists").isEmpty());
        // 3 s is past the 2 s timeout, so the same key is accepted again.
        Thread.sleep(3000);
        assertEquals(true, post(SAVE, ROW, headers).get("status"));
    }

    @Test
    void invalidKeyOrTimeoutIsDataInvalid() throws Exception {
        // The expected messages are compared in full, exactly as the gateway writes them.
        String key = "幂等值 Idempotency-Key 的长度范围为 [1, 48]";
        String timeout = "幂等超时时间 Idempotency-Timeout 的范围为 [1, 7776000] 秒";
        assertInvalid(key, "Idempotency-Key", "");
        // An empty key and a 49-character key lie just outside the range the message states.
        assertInvalid(key, "Idempotency-Key", "k".repeat(49));
        for (String value : new String[] {"abc", "0", "7776001"}) {
            // The key "k" is valid, so only the timeout is at fault: "abc" is not a number, 0 is
            // below 1, and 7776001 is one above the top.
            assertInvalid(timeout, "Idempotency-Key", "k", "Idempotency-Timeout", value);
        }
    }

    @Test
    void sameBodyToACheckedApiIsRefused() throws Exception {
        // No idempotency header is sent; the refusal rests on the body alone.
        String body = "{\"items\":[],\"no\":" + System.nanoTime() + "}";
        assertEquals(true, post("/custom/order/checked", body).get("status"));
        assertEquals("602", post("/custom/order/checked", body).get("errorCode"));
        assertFalse(logLines("hitType=api_hash").isEmpty());
        // Adding a field changes the body, so it is accepted again.
        assertEquals(true, post("/custom/order/checked", body.replace("}", ",\"other\":1}")).get("status"));
    }

    @Test
    void clearingExpiredKeysLeavesTheOthers() {
        long now = System.currentTimeMillis();
        // Two rows expired a minute ago and one expires a minute from now.
        for (Object[] row : new Object[][] {{"old-a", new Date(now - 60000)}, {"old-b", new Date(now - 60000)}, {"new-c", new Date(now + 60000)}}) {
            DB.execute(DBRoute.basedata, "insert into t_openapi_idempotency(idkey, timeoutdate) values (?, ?)", row);
        }
        // Clearing with key old-a removes only that row, although old-b has expired too.
        IdempotencyUtil.clearExpireDbIdempotencyKey("old-a");
        assertEquals("new-c,old-b", keys());
        // With null, every expired row goes and the unexpired row stays.
        IdempotencyUtil.clearExpireDbIdempotencyKey(null);
        assertEquals("new-c", keys());
    }

    private static void assertInvalid(String message, String... headers) throws Exception {
        Map<String, Object> answer = post(SAVE, ROW, headers);
        assertEquals("601", answer.get("errorCode"));
        assertEquals(message, answer.get("message"));
    }

    private static int savedId(Map<String, Object> answer) {
        // Strips every non-digit from the data text, so data such as "id 12" gives 12.
        return Integer.parseInt(answer.get("data").toString().replaceAll("\\D", ""));
    }

    private static String keys() {
        // Restricted to the three test keys so rows from other tests do not count. group_concat
        // answers the remaining keys sorted and comma-joined, or null when none is left.
        return DB.query(DBRoute.basedata, "select group_concat(idkey order by idkey) from t_openapi_idempotency"
                + " where idkey in ('old-a', 'old-b', 'new-c')", new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }
}
