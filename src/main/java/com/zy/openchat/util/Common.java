/*
 * Null-safe emptiness check for any collection: null counts as empty.
 */
package com.zy.openchat.util;

import java.util.Collection;

public class Common {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
