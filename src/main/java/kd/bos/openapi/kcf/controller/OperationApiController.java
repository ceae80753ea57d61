/*
 * Expects "data" to be a JSON array of objects. A missing "data" gives an empty list; any other
 * shape fails with ClassCastException at the cast or when the rows are read.
 */
package kd.bos.openapi.kcf.controller;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.platform.OperationService;

/**
 * Runs the API's operation on its business object with the rows of the "data" parameter, and
 * counts them for the call statistics.
 */
public class OperationApiController implements OpenApiController {

    @Override
    @SuppressWarnings("unchecked")
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        OpenApiData openApiData = OpenApiContext.getOpenApiData();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ParameterHelper.getRequestParameter()
                .getOrDefault("data", Collections.emptyList());
        Map<String, Object> beacon = OpenApiContext.getBeaconDataMap();
        // Counts go into the beacon map before the operation runs, so they are recorded even if
        // the operation fails.
        beacon.put("rowCount", rows.size());
        // Columns come from the first row only, e.g. rows [{a,b},{a}] give 2.
        beacon.put("columnCount", rows.isEmpty() ? 0 : rows.get(0).size());
        // Sums the sizes of list-valued fields across all rows: [{a:1, e:[x,y]}, {e:[z]}] gives 3.
        beacon.put("entryRowCount", rows.stream().flatMap(row -> row.values().stream())
                .filter(value -> value instanceof List).mapToInt(value -> ((List<?>) value).size()).sum());
        return new ApiServiceData<>(OperationService.execute(openApiData.getBizObject(), openApiData.getOperation(), rows));
    }
}
