// Stand-in for the outside helper library com.lingdian.common.tools: only the emptiness check the app calls.
package com.lingdian.common.tools.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Tools {

    /** null, a blank string, an empty collection, map or array is empty. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
