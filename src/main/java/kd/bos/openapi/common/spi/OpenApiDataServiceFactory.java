package kd.bos.openapi.common.spi;

import java.util.ServiceLoader;

public class OpenApiDataServiceFactory {

    private static final OpenApiDataService SERVICE = ServiceLoader
            .load(OpenApiDataService.class, OpenApiDataService.class.getClassLoader()).findFirst().orElse(null);

    /**
     * The registered implementation, or null when there is none.
     */
    public static OpenApiDataService getOpenApiDataService() {
        return SERVICE;
    }
}
