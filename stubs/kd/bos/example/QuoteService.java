/*
 * Example service of the bundled microservice API: quotes a quantity of a product.
 */
package kd.bos.example;

import java.util.HashMap;
import java.util.Map;

public class QuoteService {

    private static final double UNIT_PRICE = 2.5;

    public Map<String, Object> quote(Map<String, Object> params) {
        Map<String, Object> quote = new HashMap<>();
        quote.put("product", params.get("product"));
        quote.put("amount", ((Number) params.getOrDefault("quantity", 1)).doubleValue() * UNIT_PRICE);
        return quote;
    }
}
