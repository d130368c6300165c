/*
 * Scales raw integer readings into decimal values by multiplying each by a scaling factor and
 * dividing by ten to the power of decimals.
 */
package com.solrovik.pmod.mdb.utils;

import java.math.BigDecimal;

public class MDBUtils {

    public static double[] decimalConversion(int[] vals, int decimals, int scalingFactor) {
        double[] result = new double[vals.length];
        for (int i = 0; i < vals.length; i++) {
            // Example: 250 with scalingFactor 1 and decimals 2 gives 250 × 1 / 100 = 2.5.
            result[i] = new BigDecimal(vals[i]).multiply(new BigDecimal(scalingFactor+"")).divide(new BigDecimal(Math.pow(10,decimals))).doubleValue();
        }
        return result;
    }
}
