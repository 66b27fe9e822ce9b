/*
 * A null check that returns its argument, so it can be used inline.
 */
package app.util;

public class Preconditions {

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            throw new NullPointerException(String.valueOf(errorMessage));
        }

        return reference;
    }
}
