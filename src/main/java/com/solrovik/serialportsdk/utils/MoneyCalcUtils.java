/*
 * Each operation converts both doubles through Double.toString into BigDecimal, works in decimal
 * and converts back, so 0.1 + 0.2 returns 0.3 instead of 0.30000000000000004.
 */
package com.solrovik.serialportsdk.utils;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 金额计算，以十进制精确计算
 */
public class MoneyCalcUtils {

    public static double doubleAdd(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double doubleSubtract(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double doubleMultiply(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double doubleDivide(double v1, double v2) {
        // A quotient such as 1/3 has no exact decimal form, hence the DECIMAL64 rounding to 16
        // digits; a zero divisor throws ArithmeticException.
        return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), MathContext.DECIMAL64).doubleValue();
    }
}
