/*
 * Stand-in for the platform's business operation service: gives each row an id, keeps it under
 * its business object and answers the ids.
 */
package kd.bos.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OperationService {

    private static final Map<String, Map<String, Object>> ROWS = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong();

    public static List<String> execute(String bizObject, String operation, List<Map<String, Object>> rows) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String id = bizObject + "-" + IDS.incrementAndGet();
            ROWS.put(id, row);
            ids.add(id);
        }
        return ids;
    }
}
