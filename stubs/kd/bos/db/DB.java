/*
 * Ignores the route and runs every statement on one in-memory H2 database, whereas the platform's
 * DB picks the database by route.
 */
package kd.bos.db;

import java.sql.*;
import java.util.List;

import kd.bos.db.tx.TXHandle;
import lombok.SneakyThrows;

/** 平台替身：在内存 H2 库上执行 SQL。 */
public class DB {

    static {
        update(null, "RUNSCRIPT FROM 'classpath:/schema.sql'");
    }

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    @SneakyThrows
    public static Connection connect() {
        return DriverManager.getConnection("jdbc:h2:mem:occba;DB_CLOSE_DELAY=-1");
    }

    @SneakyThrows
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection txConnection = TXHandle.currentConnection();
        try (Connection own = txConnection == null ? connect() : null;
             PreparedStatement ps = (own == null ? txConnection : own).prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.execute() ? handler.handle(ps.getResultSet()) : (T) (Integer) ps.getUpdateCount();
        }
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return query(route, sql, params, null);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        paramsList.forEach(params -> update(route, sql, params));
    }
}
