/*
 * Turns a banknote channel byte into a face value. moneyOfConversion picks a per-currency table by
 * code and indexes it by the byte's offset from BILL_TYPE1, returning 0 when the offset falls
 * outside the table. getMoneyValOfRMBType maps six fixed channel constants straight to RMB values.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

public class Genius7MoneyOfConversion {
    /**
     * 人民币的面额
     */
    public static double[] MONEY_VAL_RMB = {1, 5, 10, 20, 50, 100};

    /**
     * 马来西亚林吉特的面额
     */
    public static double[] MONEY_VAL_MYR = {1, 2, 5, 10, 50, 100, 20};

    /**
     * 巴基斯坦卢比的面额
     */
    public static double[] MONEY_VAL_PAK = {10, 20, 50, 100, 500, 1000};

    /**
     * 欧元的面额
     */
    public static double[] MONEY_VAL_EUR = {5, 10, 20, 50, 100, 200, 500};

    /**
     * BIH 的面额
     */
    public static double[] MONEY_VAL_BIH = {10, 20, 50, 100, 200};

    /**
     * 泰铢的面额
     */
    public static double[] MONEY_VAL_THB = {20, 50, 100, 500, 1000};

    /**
     * 美元的面额
     */
    public static double[] MONEY_VAL_USD = {1, 0, 5, 10, 20, 50, 100};

    /**
     * 把钱通道值转为钱的数字
     *
     * @param coin      币种值: RMB, MYR, PAK_RE, EUR, BIH, THB, USD
     * @param moneyType 金额类型
     * @return double 返回钞票的面值
     */
    public static double moneyOfConversion(String coin, byte moneyType) {
        double[] moneyValue;

        // Codes are matched exactly and case-sensitively; null or any unlisted code falls back to
        // the RMB table.
        if ("RMB".equals(coin)) {
            moneyValue = MONEY_VAL_RMB;
        } else if ("MYR".equals(coin)) {
            moneyValue = MONEY_VAL_MYR;
        } else if ("PAK_RE".equals(coin)) {
            moneyValue = MONEY_VAL_PAK;
        } else if ("EUR".equals(coin)) {
            moneyValue = MONEY_VAL_EUR;
        } else if ("BIH".equals(coin)) {
            moneyValue = MONEY_VAL_BIH;
        } else if ("THB".equals(coin)) {
            moneyValue = MONEY_VAL_THB;
        } else if ("USD".equals(coin)) {
            moneyValue = MONEY_VAL_USD;
        } else {
            // 默认是人民币面额
            moneyValue = MONEY_VAL_RMB;
        }

        // 通道值从 0x40 开始
        int moneyIndex = moneyType - BillCollectionKey.BILL_TYPE1;
        // With "EUR", BILL_TYPE1 + 3 gives index 3 and returns 50, while BILL_TYPE1 + 7 reaches
        // past the seven entries and returns 0, as does any byte below BILL_TYPE1.
        if (moneyIndex >= 0 && moneyIndex < moneyValue.length) {
            return moneyValue[moneyIndex];
        }
        return 0;
    }

    /**
     * 只返回人民币正常的范围的值
     * @param moneyType moneyType
     * @return int 面额
     */
    public static int getMoneyValOfRMBType(byte moneyType){
        // Uses no table and ignores currency; it compares against BILL_TYPE1 to BILL_TYPE6 and
        // returns 0 for every other byte.
        if (moneyType == BillCollectionKey.BILL_TYPE1) {
            return 1;
        } else if(moneyType == BillCollectionKey.BILL_TYPE2) {
            return 5;
        } else if(moneyType == BillCollectionKey.BILL_TYPE3) {
            return 10;
        } else if(moneyType == BillCollectionKey.BILL_TYPE4) {
            return 20;
        } else if(moneyType == BillCollectionKey.BILL_TYPE5) {
            return 50;
        } else if(moneyType == BillCollectionKey.BILL_TYPE6) {
            return 100;
        }

        return 0;
    }
}
