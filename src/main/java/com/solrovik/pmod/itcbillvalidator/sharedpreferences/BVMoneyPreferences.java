/*
 * Keeps bill-recycler state in a private SharedPreferences file: the stored bill list, a running
 * cash-box total, a disabled type pair, the current receiver type and two on/off switches. Each
 * setter opens an editor, writes one key and calls commit, so writes finish before returning and
 * the commit result reaches the caller. Getters return fixed defaults when a key was never
 * written.
 */
package com.solrovik.pmod.itcbillvalidator.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 回收器钱币数量保存类
 */
public class BVMoneyPreferences {

    /**
     * A different name would read a different file, leaving earlier saved values unseen.
     */
    private final static String PREFERENCE_NAME = "BVMoneyPreference";

    public final static String RECYCLING_BILL_MONEY = "recyclingBillMoney";

    public final static String AMOUNT_OF_CASH_BOX = "amountOfCashBox";

    public final static String RECEIVER_MONEY_TYPE = "receiverMoneyType";

    public final static String CURRENT_RECEIVER_MONEY_TYPE = "currentreceiverMoneyType";

    public final static String RECEIVER_MONEY_TYPE_SEPARATOR = "_"; // 禁用纸币分隔符

    public final static String IS_SAVE_ONLY_RECEIVER_MONEY_TYPE = "isSaveOnlyReceiverMoneyType"; // 是否只保存禁用的纸币信息

    public static final String IS_OPEN_EASY_INTO = "isOpenEasyInto"; // 是否开启易放模式

    private final SharedPreferences preferences;

    public final static String SEPARATOR = "&"; // 分隔符

    public final static String CONNECTOR = ":"; // 连接符

    public BVMoneyPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存回收数据
     */
    public void saveRecyclingBillMoney(List<BVRecyclingBillItem> list) {
        SharedPreferences.Editor editor = preferences.edit();

        if (list != null && list.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (BVRecyclingBillItem item : list) {
                // Each item becomes "type:money&", e.g. type 2 with 20.0 gives "2:20.0&".
                sb.append(item.billType).append(CONNECTOR);
                sb.append(item.money).append(SEPARATOR);
            }
            if (sb.length() > 0) {
                // Drops the trailing separator so the stored text is "2:20.0&1:10.0".
                sb.delete(sb.length() - 1, sb.length());
                editor.putString(RECYCLING_BILL_MONEY, sb.toString());
                editor.commit();
            }
        } else {
            // A null or empty list stores an empty string, which getRecyclingBillMoney reads back
            // as an empty list.
            editor.putString(RECYCLING_BILL_MONEY, "");
            editor.commit();
        }
    }

    public List<BVRecyclingBillItem> getRecyclingBillMoney() {
        String tmp = preferences.getString(RECYCLING_BILL_MONEY, "");
        List<BVRecyclingBillItem> list = new ArrayList<>();
        Log.d("tset", "本地回收器数据： :" + tmp);
        if (!TextUtils.isEmpty(tmp)) {
            // Splits on "&" then ":", parsing the first part as an int and the second as a double;
            // a malformed entry makes Integer.valueOf or Double.valueOf throw.
            String[] arrays = tmp.split(SEPARATOR);
            for (String s : arrays) {
                if (!TextUtils.isEmpty(s)) {
                    String[] items = s.split(CONNECTOR);
                    list.add(new BVRecyclingBillItem(Integer.valueOf(items[0]), Double.valueOf(items[1])));
                }
            }
        }
        return list;
    }

    /**
     * 增加钱箱金额
     */
    public boolean addNumberToCashBox(double money) {
        // Zero or negative amounts are refused without writing anything.
        if (money <= 0) {
            return false;
        }

        double amountOfCashBox = getAmountOfCashBox();

        return setAmountOfCashBox(amountOfCashBox += money);
    }

    /**
     * 获取钱数
     */
    public double getAmountOfCashBox() {
        // Going through the float's decimal text gives the double it prints as, e.g. 0.1f becomes
        // 0.1 rather than 0.10000000149.
        float aFloat = preferences.getFloat(AMOUNT_OF_CASH_BOX, 0);
        return Double.valueOf(aFloat + "");
    }

    /**
     * 设置钱数
     */
    public boolean setAmountOfCashBox(double money) {
        SharedPreferences.Editor editor = preferences.edit();
        // Narrowed to float, so only about seven significant digits survive.
        editor.putFloat(AMOUNT_OF_CASH_BOX, (float) money);
        return editor.commit();

    }

    /**
     * 设置禁用纸币类型
     */
    public boolean setReceiverMoneyType(byte type, byte subType) {
        SharedPreferences.Editor editor = preferences.edit();
        // The bytes are written as decimal text, e.g. type 3 and subType -1 give "3_-1".
        editor.putString(RECEIVER_MONEY_TYPE, type + RECEIVER_MONEY_TYPE_SEPARATOR + subType);
        return editor.commit();
    }

    /**
     * 获取禁用的纸币类型
     */
    public byte[] getReceiverMoneyType() {
        String moneyType = preferences.getString(RECEIVER_MONEY_TYPE, "");
        // {-1, -1} means nothing usable is stored; index 0 or -1 rules out a missing separator or
        // a leading one.
        if (TextUtils.isEmpty(moneyType) || moneyType.indexOf(RECEIVER_MONEY_TYPE_SEPARATOR) <= 0) {
            return new byte[]{-1, -1};
        }
        String[] typeArray = moneyType.split(RECEIVER_MONEY_TYPE_SEPARATOR);
        if (typeArray == null || typeArray.length < 2) {
            return new byte[]{-1, -1};
        }
        String typeString = typeArray[0];
        String typeStringSub = typeArray[1];
        if (TextUtils.isEmpty(moneyType) || TextUtils.isEmpty(typeStringSub)) {
            return new byte[]{-1, -1};
        }
        // Values first written from bytes fit back into a byte unchanged.
        byte typeValue = (byte) Integer.parseInt(typeString);
        byte typeValueSub = (byte) Integer.parseInt(typeStringSub);
        return new byte[]{typeValue, typeValueSub};
    }

    public int getCurrentReceiverMoneyType() {
        // Defaults to 1 until a type has been saved.
        return preferences.getInt(CURRENT_RECEIVER_MONEY_TYPE, 1);
    }

    public boolean setCurrentReceiverMoneyType(int type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CURRENT_RECEIVER_MONEY_TYPE, type);
        return editor.commit();
    }

    /**
     * 设置是否只保存禁用纸币类型
     *
     * @param bool 是
     */
    public boolean setSaveOnlyReceiverMoneyType(boolean bool) {
        SharedPreferences.Editor edi = preferences.edit();
        edi.putBoolean(IS_SAVE_ONLY_RECEIVER_MONEY_TYPE, bool);
        return edi.commit();
    }

    /**
     * 是否只保存禁用纸币类型
     */
    public boolean isSaveOnlyReceiverMoneyType() {
        return preferences.getBoolean(IS_SAVE_ONLY_RECEIVER_MONEY_TYPE, false);
    }

    /**
     * 设置是开启易放模式
     *
     * @param bool 是否开启
     */
    public boolean setOpenEasyInto(boolean bool) {
        SharedPreferences.Editor edi = preferences.edit();
        edi.putBoolean(IS_OPEN_EASY_INTO, bool);
        return edi.commit();
    }

    /**
     * 是否开启易放模式
     */
    public boolean isOpenEasyInto() {
        return preferences.getBoolean(IS_OPEN_EASY_INTO, false);
    }

}
