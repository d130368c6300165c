/*
 * Keeps the hopper's coin count in private SharedPreferences, so the count is still there after
 * the app restarts.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class MH245GASharedPrefrence {
    private static final String PREF_NAME = "MH245GASP";
    private static final String KEY_NUMBER_OF_COIN = "numberOfCoin";

    private SharedPreferences prefs;

    public MH245GASharedPrefrence(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    public void setNumberOfCoin(int numberOfCoin) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_NUMBER_OF_COIN, numberOfCoin);
        // commit writes the value synchronously before returning.
        edit.commit();
    }

    public int getNumberOfCoin() {
        // Returns 0 when nothing has been stored.
        return prefs.getInt(KEY_NUMBER_OF_COIN,0);
    }
}
