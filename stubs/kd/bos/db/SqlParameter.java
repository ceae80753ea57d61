/*
 * Stand-in for the platform's SQL parameter: a value bound by its position in the statement.
 */
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
