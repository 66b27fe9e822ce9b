/*
 * Equality and hashing helpers that accept nulls.
 */
package app.util;

import java.util.Arrays;

public class ObjectUtils {

    public static boolean equal(Object obj1, Object obj2){
        // Two nulls compare equal through ==, while a null compared with a non-null never does.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * The result depends on order, so hashAll(a, b) generally differs from hashAll(b, a).
     */
    public static int hashAll(Object... values){
        return Arrays.hashCode(values);
    }
}
