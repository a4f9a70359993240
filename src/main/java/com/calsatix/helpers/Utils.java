/*
 * Unboxes a list of Double values into a new primitive double array.
 */
package com.calsatix.helpers;

import java.util.List;

public class Utils {


    public static double[] arrayListToArrayDouble(List<Double> list) {
        return  list.stream().mapToDouble(d -> d).toArray();
    }

}
