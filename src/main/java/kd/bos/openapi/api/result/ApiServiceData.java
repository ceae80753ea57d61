package kd.bos.openapi.api.result;

/**
 * What a controller returns: the data of a successful answer.
 */
public class ApiServiceData<T> {

    private final T data;

    public ApiServiceData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
