/*
 * Wraps the one value a controller returns; the reference cannot be reassigned.
 */
package kd.bos.openapi.api.result;

public class ApiServiceData<T> {

    private final T data;

    public ApiServiceData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
