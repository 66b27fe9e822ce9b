/*
 * A singleton comparator that orders elements by their position in the RequestConfiguration.e
 * list.
 */
package app.ads;

import com.google.android.gms.ads.RequestConfiguration;

import java.util.Comparator;
import java.util.List;

public final class StringIndexComparator implements Comparator {
    public static final StringIndexComparator instance = new StringIndexComparator();
    
    @Override
    public final int compare(Object obj1, Object obj2) {
        List order = RequestConfiguration.e;
        // Elements missing from the list get index -1 and so sort before every listed one. For
        // example, positions 0 and 2 give -2, which puts the first element earlier.
        return order.indexOf(obj1) - order.indexOf(obj2);
    }

    private StringIndexComparator() {
    }
}
