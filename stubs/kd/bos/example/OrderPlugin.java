/*
 * Example plugin of the bundled CUSTOM APIs: answers the order with its total, price times
 * quantity of each item. Waits delayMillis first when it is given.
 */
package kd.bos.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class OrderPlugin implements Function<Map<String, Object>, Object> {

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Map<String, Object> params) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) params.get("items");
        if (items == null) {
            throw new IllegalArgumentException("items is required");
        }
        try {
            Thread.sleep(((Number) params.getOrDefault("delayMillis", 0)).longValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, Object> order = new HashMap<>(params);
        order.put("total", items.stream().mapToDouble(item -> ((Number) item.get("price")).doubleValue()
                * ((Number) item.get("quantity")).doubleValue()).sum());
        return order;
    }
}
