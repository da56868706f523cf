package kd.bos.db;

/** 平台替身：数据库路由。 */
public class DBRoute {

    /**
     * Ignores routeKey, unlike the platform class, which keeps it.
     */
    public DBRoute(String routeKey) {
    }
}
