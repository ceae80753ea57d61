package kd.bos.openapi.common.trace;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Writes traces and metrics as log lines.
 */
public class OpenTraceHelper {

    private static final Log log = LogFactory.getLog(OpenTraceHelper.class);

    public static void record(OpenTracePoint point, Map<String, String> labels, long timeCost) {
        log.info("OpenApi-trace " + point.getNumber() + " " + labels + " timeCost=" + timeCost);
    }

    /**
     * Records the point when the returned record is closed, with the labels as they are then.
     */
    public static TraceRecord startRecord(OpenTracePoint point, Map<String, String> labels) {
        long startTime = System.currentTimeMillis();
        return () -> record(point, labels, System.currentTimeMillis() - startTime);
    }

    public static void metrics(OpenTracePoint point, Map<String, String> labels) {
        log.info("OpenApi-metrics " + point.getNumber() + " " + labels);
    }

    public interface TraceRecord extends AutoCloseable {

        @Override
        void close();
    }
}
