/*
 * Currency codes held as string constants; as interface fields they are implicitly public, static
 * and final.
 */
package com.solrovik.pmod;

public interface CountryCodeUtils {

    String COIN_THB = "THB";
    String COIN_MYR = "MYR";
    String COIN_RMB = "RMB";
    String COIN_PAK_RE = "PAK_RE";//巴基斯坦里亚特
    String COIN_EUR = "EUR";
    String COIN_BIH = "BIH";//波斯尼亚 马尔卡
    String COIN_USD = "USD";//美元
}
