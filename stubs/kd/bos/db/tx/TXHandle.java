package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;
import lombok.SneakyThrows;

/** 平台替身：线程上的 JDBC 事务。 */
public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle suspended = CURRENT.get();
    private final TXHandle owner;
    private Connection connection;
    private boolean rollback;

    @SneakyThrows
    TXHandle(boolean requiresNew) {
        owner = requiresNew || suspended == null ? this : suspended;
        if (owner == this) {
            connection = DB.connect();
            connection.setAutoCommit(false);
            CURRENT.set(this);
        }
    }

    public static Connection currentConnection() {
        return CURRENT.get() == null ? null : CURRENT.get().connection;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    @SneakyThrows
    public void close() {
        if (owner == this) {
            CURRENT.set(suspended);
            try (Connection c = connection) {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
            }
        }
    }
}
