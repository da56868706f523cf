package kd.bos.db.tx;

/** 平台替身：事务。 */
public class TX {

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle required(String tag) {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
