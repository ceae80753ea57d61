/*
 * Statistics of one call for OpenApiDataService.writeApiStatData. Identity, outcome and time are
 * fixed at construction; sizes and counts are set afterwards and stay 0 if never set.
 */
package kd.bos.openapi.common.model;

public class OpenApiStatModel {

    private final long apiId;
    private final String apiNumber;
    private final boolean status;
    private final int timeCost;
    /**
     * These setters mirror the requestSize, rowCount, columnCount and entryRowCount keys that
     * ParameterHelper and OperationApiController put into the context's beacon map.
     */
    private long requestSize;
    private long responseSize;
    private int entryRowCount;
    private int rowCount;
    private int columnCount;

    public OpenApiStatModel(long apiId, String apiNumber, boolean status, int timeCost) {
        this.apiId = apiId;
        this.apiNumber = apiNumber;
        this.status = status;
        this.timeCost = timeCost;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public void setEntryRowCount(int entryRowCount) {
        this.entryRowCount = entryRowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
}
