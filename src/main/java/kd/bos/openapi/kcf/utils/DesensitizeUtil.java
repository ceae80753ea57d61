/*
 * Gives back a JSON request with the values of the API's sensitive field names replaced by a fixed
 * mask. handleRequestDesensitize parses the text into a tree and hands it to mask, which walks
 * every object and array depth-first.
 */
package kd.bos.openapi.kcf.utils;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.JacksonUtil;

public class DesensitizeUtil {

    private static final String MASK = "******";

    /**
     * Masks the API's sensitive fields, at any depth, of a JSON request. Any other request, or one
     * without API data, comes back unchanged.
     */
    public static String handleRequestDesensitize(String request, OpenApiData openApiData) {
        List<String> fields = openApiData == null ? null : openApiData.getSensitiveFields();
        if (fields == null || fields.isEmpty()) {
            return request;
        }
        JsonNode node;
        try {
            node = JacksonUtil.readValue(request, JsonNode.class);
        } catch (IllegalArgumentException e) {
            // Text that JacksonUtil fails to read with an IllegalArgumentException is returned
            // unchanged.
            return request;
        }
        mask(node, fields);
        // The tree is serialised again, so the input's spacing is not kept: { "a" : 1 } comes back
        // as {"a":1}.
        return node.toString();
    }

    private static void mask(JsonNode node, List<String> fields) {
        if (node instanceof ObjectNode) {
            // Only names present on this object are replaced, always with a string, so
            // {"phone":123} becomes {"phone":"******"}. Absent names are not added.
            fields.stream().filter(node::has).forEach(field -> ((ObjectNode) node).put(field, MASK));
        }
        // Runs after the masking, so a masked field is now a text node and is not descended into.
        // Value nodes have no children, which ends the recursion.
        node.forEach(child -> mask(child, fields));
    }
}
