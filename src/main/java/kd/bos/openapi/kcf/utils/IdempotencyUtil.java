/*
 * Enforces idempotency for open API calls around a business action supplied by the caller.
 * doIdempotency reads the Idempotency-Key and Idempotency-Timeout headers through
 * getIdempotencyHeader, then takes one of two paths. With a key and no timeout it asks
 * OpenApiDataService for a quick duplicate check. With a key and a timeout it holds a DLock while
 * it checks, runs the action and records the key with an expiry in t_openapi_idempotency. Either
 * path then runs the API's own repeat-request check, and each duplicate is reported as a metric
 * labelled by where it was caught.
 */
package kd.bos.openapi.kcf.utils;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTraceLabels;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;

public class IdempotencyUtil {
    private static final Log LOG = LogFactory.getLog(IdempotencyUtil.class);

    // 最大支持超时时间
    private static final int MAX_TIMEOUT = 3 * 30 * 24 * 3600; // 90天

    private static void reportPreventDupMetrics(OpenApiData openApiData, String hitType) {
        // Falls back to empty strings when there is no request context or API data, so reporting
        // never fails on missing input.
        String appId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : "";
        String apiId = openApiData != null ? String.valueOf(openApiData.getApiId()) : "";
        OpenTraceHelper.metrics(OpenTracePoint.PREVENT_DUP, OpenTraceLabels.preventDup(appId, apiId, "v2", hitType));
    }

    /**
     * A duplicate is signalled by an OpenApiException with Data_Repeat_Execute, and the supplier
     * is then never invoked. Without an Idempotency-Key header, only the API-option check runs
     * before the supplier.
     */
    public static void doIdempotency(HttpServletRequest req, OpenApiData openApiData, Supplier<Void> supplier) {
        Pair<String, Integer> idKeyHeader = getIdempotencyHeader(req);

        String idKeyFromHeader = "";
        int timeout = 0;
        if (idKeyHeader != null) {
            idKeyFromHeader = idKeyHeader.getKey();
            timeout = idKeyHeader.getValue();
        }

        // This path is taken only when a key was sent without a timeout, so it never touches the
        // database table or the lock.
        if (StringUtil.isNotEmpty(idKeyFromHeader) && timeout == 0) {
            // 1. 检查是否重复请求 快速检查提高效率
            OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
            String apiUrl = ApiDataUtil.getApiUrl(req);
            boolean isRepeatExecute = openApiDataService.checkIdempotency(apiUrl, idKeyFromHeader);
            if (isRepeatExecute) {
                reportPreventDupMetrics(openApiData, "cache_30s");
                throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                        ApiErrorCode.Data_Repeat_Execute.toString());
            }
        }

        DLock lock = null;
        try {
            // 数据库中使用的幂等键：apiId_幂等值
            String idKeyStr = "";
            boolean existDBIdKey = false;
            // 超时时间0为暂不设置
            if (StringUtil.isNotEmpty(idKeyFromHeader) && timeout > 0) { // 使用带超时时间的幂等
                // The database key is scoped per API, e.g. apiId 1001 and key "order-7" give
                // "1001_order-7".
                idKeyStr = openApiData.getApiId() + "_" + idKeyFromHeader;
                // 添加DLock锁防止并发相同请求
                String lockKey = RequestContext.get().getAccountId() + "_checkDbIdempotency_" + idKeyStr;
                lock = DLock.create(lockKey, "IdempotencyUtil.checkDbIdempotency-" + idKeyStr);
                // A second identical request that cannot get the lock within 5000 is rejected as a
                // duplicate rather than queued. The lock stays held through the supplier and the
                // save, so a later request sees the saved row.
                if (!lock.tryLock(5000)) {
                    reportPreventDupMetrics(openApiData, "dlock_timeout");
                    throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                            ApiErrorCode.Data_Repeat_Execute.toString());
                }
                existDBIdKey = checkDbIdempotencyExists(idKeyStr, timeout);
                if (existDBIdKey) {
                    reportPreventDupMetrics(openApiData, "db_exists");
                    throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                            ApiErrorCode.Data_Repeat_Execute.toString());
                }
            }

            try {
                // 2. 如果幂等检查通过，则检查接口配置参数-验证重复提交，是兜底方案
                checkApiOptionRepeatRequest(req, openApiData);

            } catch (Throwable e) {
                // When the API-option check flags a repeat, the key is still stored (timeout path
                // only) before the exception is rethrown, so retries are then caught by the
                // database check.
                if (e instanceof OpenApiException && ApiErrorCode.Data_Repeat_Execute.getStatusCode()
                        .equals(((OpenApiException) e).getCode())) {
                    // 接口配置判定为重复请求时，也将幂等键入库
                    reportPreventDupMetrics(openApiData, "api_hash");
                    saveIdempotencyKeyToDb(idKeyStr, timeout, false);
                }

                // Checked throwables are wrapped so the method signature stays free of checked
                // exceptions.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException)e;
                } else {
                    throw new RuntimeException(e);
                }
            }

            // 3. 如果判断不是重复请求，则执行具体业务
            supplier.get();

            // 4. 如果具体业务执行成功，则将幂等键保存到数据库中
            saveIdempotencyKeyToDb(idKeyStr, timeout, false);
        } finally {
            // Unlocking in finally releases the lock on every exit, including the duplicate
            // exceptions thrown above.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Returns null when no Idempotency-Key header is present. Otherwise it returns the key with
     * the timeout in seconds, or 0 when Idempotency-Timeout is absent. Any invalid key or timeout
     * throws Data_Invalid.
     */
    private static Pair<String, Integer> getIdempotencyHeader(HttpServletRequest req) {
        // getHeaderNames is fetched again for each lookup because isHeaderHasElement consumes the
        // enumeration it is given.
        if (isHeaderHasElement(req.getHeaderNames(), "Idempotency-Key")) {
            String idempotencyKey = req.getHeader("Idempotency-Key");
            // 如果头部有设置且符合规则则使用，然后校验重复请求
            if (StringUtil.isEmpty(idempotencyKey) || idempotencyKey.length() > 48) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        String.format(ResManager.loadKDString("幂等值 %1$s 的长度范围为 [1, %2$d]",
                                "KCFServlet_0", "bos-open-kcf"),
                                "Idempotency-Key", 48));
            }
            // 超时时间
            if (isHeaderHasElement(req.getHeaderNames(), "Idempotency-Timeout")) {
                String idempotencyTimeOut = req.getHeader("Idempotency-Timeout");
                Integer timeout;
                try {
                    timeout = (Integer)ObjectConverter.convert(idempotencyTimeOut, Integer.class, true);
                } catch (Exception e) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                            ResManager.loadKDString("幂等超时时间 %1$s 的范围为 [1, %2$d] 秒", "KCFServlet_1",
                                    "bos-open-kcf"),
                            "Idempotency-Timeout", MAX_TIMEOUT));
                }

                // A missing, zero, negative or out-of-range value is rejected. For example, "0"
                // and "7776001" fail, while "60" yields 60.
                if (timeout == null || timeout <= 0 || timeout > MAX_TIMEOUT) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                            ResManager.loadKDString("幂等超时时间 %1$s 的范围为 [1, %2$d] 秒", "KCFServlet_1",
                                    "bos-open-kcf"),
                            "Idempotency-Timeout", MAX_TIMEOUT));
                }

                return new Pair<>(idempotencyKey, timeout);
            } else {
                return new Pair<>(idempotencyKey, 0);
            }
        }

        return null;
    }

    private static void checkApiOptionRepeatRequest(HttpServletRequest req, OpenApiData openApiData) {
        // 检查  OpenApiData 中的  OpenApiData.isCheckRepeatReq
        if (openApiData != null && openApiData.isCheckRepeatReq()) {
            boolean isRepeatExecute = false;
            try {
                // 模拟请求直接取其数据，其余请求读取输入流
                String apiUrl = ApiDataUtil.getApiUrl(req);
                OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
                // Mock requests supply their body through getData, while real requests have their
                // input stream read by the data service. Any failure in the check is logged and
                // rethrown wrapped.
                if (req instanceof MockHttpServletRequest) {
                    isRepeatExecute =
                            openApiDataService.checkIdempotency(apiUrl, ((MockHttpServletRequest)req).getData(),
                                    req.getQueryString());
                }
                else {
                    isRepeatExecute =
                            openApiDataService.checkIdempotency(apiUrl, req.getInputStream(), req.getQueryString());
                }
            } catch (Throwable e) {
                LOG.error("checkIdempotency.checkRepeatReq", e);
                throw new RuntimeException(e);
            }
            if (isRepeatExecute) {
                throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                        ApiErrorCode.Data_Repeat_Execute.toString());
            }
        }
    }

    private static void saveIdempotencyKeyToDb(String idKey, Integer timeout, boolean existDBIdKey) {
        // Skips saving when no key was sent or no timeout was given, which covers the quick-check
        // path and requests without headers.
        if (!existDBIdKey && StringUtil.isNotEmpty(idKey) && timeout > 0) {
            saveIdempotencyKeyToDb(idKey, timeout);
        }
    }

    private static boolean checkDbIdempotencyExists(String idKey, Integer timeout) {
        // Only the first matching row is read. A row still in the future means a duplicate.
        String sql = "select timeoutdate from t_openapi_idempotency where idkey = ?";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":idkey", Types.VARCHAR, idKey)};

        Timestamp timeoutDate = DB.query(DBRoute.basedata, sql, params, rs -> {
            if (rs.next()) {
                return rs.getTimestamp("timeoutdate");
            }

            return null;
        });

        if (timeoutDate == null) {
            return false;
        }

        // 表里有这个idkey且未过期
        if (timeoutDate.getTime() > System.currentTimeMillis()) {
            return true;
        }

        // 既然表里有这个idkey，而且已经过期，那么在这里删除
        IdempotencyUtil.clearExpireDbIdempotencyKey(idKey);

        return false;
    }

    private static void saveIdempotencyKeyToDb(String idempotencyKey, Integer timeout) {
        String sql = "insert into t_openapi_idempotency(idkey, timeoutdate) values (?, ?)";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":idkey", Types.VARCHAR, idempotencyKey),
                new SqlParameter(":timeoutdate", Types.TIMESTAMP, DateUtil.getDateAdd(new Date(), Calendar.SECOND, timeout))};

        // This failure surfaces after the supplier has already run, so the business action is not
        // undone by it.
        if (!DB.execute(DBRoute.basedata, sql, params)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("幂等信息保存失败，请查看日志信息", "KCFServlet_2", "bos-open-kcf"));
        }
    }

    public static void clearExpireDbIdempotencyKey(String idKey) {
        // With a non-empty key, only that key's expired row is deleted. With an empty or null key,
        // every expired row in the table is deleted. Parameters are added in the same order as
        // their placeholders.
        String idKeyWhere = StringUtil.isEmpty(idKey) ? "" : " idkey = ? and ";
        String sql = "delete from t_openapi_idempotency where " + idKeyWhere + " timeoutdate < ?";

        List<SqlParameter> params = new ArrayList<>(2);
        if (StringUtil.isNotEmpty(idKey)) {
            params.add(new SqlParameter(":idkey", Types.VARCHAR, idKey));
        }

        params.add(new SqlParameter(":timeoutdate", Types.TIMESTAMP, new Date()));

        DB.execute(DBRoute.basedata, sql, params.toArray());
    }

    /**
     * Walks the enumeration with a case-insensitive comparison and stops at the first match,
     * leaving it partly consumed. A null enumeration or an empty name gives false.
     */
    private static boolean isHeaderHasElement(Enumeration<String> headerNames, String headerName) {
        if (headerNames == null || StringUtil.isEmpty(headerName)) {
            return false;
        }

        while (headerNames.hasMoreElements()) {
            if (headerName.equalsIgnoreCase(headerNames.nextElement())) {
                return true;
            }
        }

        return false;
    }
}
