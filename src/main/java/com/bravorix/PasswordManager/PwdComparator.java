/*
 * Orders HashMap rows by their "distance" value parsed as a double, ascending; rows whose distance
 * is missing or not numeric compare as equal, since the exception is swallowed.
 */
package com.bravorix.PasswordManager;

import java.util.Comparator;
import java.util.HashMap;

public class PwdComparator implements Comparator {
    public int compare(Object lhs, Object rhs) {
        int result = 0;
        try {
            Double thisDistance = Double.parseDouble(((HashMap<String, Object>) lhs).get("distance").toString());
            Double oDistance = Double.parseDouble(((HashMap<String, Object>) rhs).get("distance").toString());
            if (thisDistance > oDistance)
                result = 1;
            else if (thisDistance < oDistance)
                result = -1;
        } catch (Exception e) {
        }
        return result;
    }
}
