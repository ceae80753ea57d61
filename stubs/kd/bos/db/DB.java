/*
 * Stand-in for the platform's database access, on JDBC. The URL is the system property "db.url",
 * by default an in-memory H2 database that runs the project's schema on connect. Parameters are
 * bound by position, with the SQL type of a SqlParameter; a java.util.Date as a timestamp.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DB {

    private static final Log log = LogFactory.getLog(DB.class);

    private static final String URL = System.getProperty("db.url",
            "jdbc:h2:mem:openapi;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:openapi-schema.sql'");

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return handler.handle(statement.executeQuery());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * False when the statement failed; the failure is logged.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("DB-An error occurred while executing " + sql, e);
            return false;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            value = value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
            if (params[i] instanceof SqlParameter) {
                statement.setObject(i + 1, value, ((SqlParameter) params[i]).getType());
            } else {
                statement.setObject(i + 1, value);
            }
        }
        return statement;
    }
}
