/*
 * Treats null and empty alike: isNull is true for both and isNotNull is its negation.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNull(Collection<?> collection) {
        return !isNull(collection);
    }
}
