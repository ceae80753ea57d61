/*
 * Stand-in for the platform's AI service: answers the prompt of its input and counts its words.
 */
package kd.bos.platform;

import java.util.HashMap;
import java.util.Map;

public class AiService {

    public static Map<String, Object> invoke(String apiNumber, Map<String, Object> params) {
        String prompt = String.valueOf(params.getOrDefault("prompt", "")).trim();
        Map<String, Object> answer = new HashMap<>();
        answer.put("model", apiNumber);
        answer.put("words", prompt.isEmpty() ? 0 : prompt.split("\\s+").length);
        answer.put("answer", "You asked: " + prompt);
        return answer;
    }
}
