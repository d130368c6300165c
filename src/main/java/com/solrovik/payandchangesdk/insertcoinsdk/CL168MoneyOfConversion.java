/*
 * Turns the three digit values a coin acceptor reports into an amount, either through a
 * per-currency weighting or through a fixed unit multiplier.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

public class CL168MoneyOfConversion {


    /***
     * 计算金额
     */
    public static double moneyOfConversion( String coinType,int hundredParse, int tenParse, int unitsParse) {

        // MYR weights the digits 10, 1 and 0.1, so 0, 2, 5 gives 2.5. EUR weights them 50, 5 and
        // 0.5. Any other type, null included, reads a plain count.
        if ("MYR".equals(coinType)) {
            return ((hundredParse * ProtocolConstants.INT_TEN) + (tenParse * ProtocolConstants.INT_ONE) + (unitsParse * 0.1));
        }else if("EUR".equals(coinType)){
            return ((hundredParse * 50) + (tenParse * ProtocolConstants.INT_FIVE) + (unitsParse * 0.5));
        }else{
            return (hundredParse * 100) + (tenParse * ProtocolConstants.INT_TEN) + unitsParse;
        }
    }

    /***
     * 计算金额
     */
    public static double moneyOfConversion( double moneyUnit,int hundredParse, int tenParse, int unitsParse) {
        // Digits 0, 1, 2 with unit 0.5 give 12 × 0.5 = 6.0.
        return (((hundredParse * 100) + (tenParse * ProtocolConstants.INT_TEN) + unitsParse)*moneyUnit);
    }
}
