package com.solrovik.serialportsdk;

/**
 * 出货结果解析：状态值 → {state, detailCode}
 * 出货报告的数据域为 货道类型 + 8个状态字节 + ...，状态字节全为0表示出货成功
 */
public class VendingMachineDeliverCodeParseUtils {

    private static final int STATUS_START = 1;
    private static final int STATUS_COUNT = 8;

    public static int[] parseLiftXYDeliverCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseMiniShopDeliverCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseInstantDrinkCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseLiftSideDeliverCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseDepartmantStoreDeliverCode(int[] values) {
        return parseStatus(values);
    }

    private static int[] parseStatus(int[] values) {
        int end = values == null ? 0 : Math.min(values.length, STATUS_START + STATUS_COUNT);
        for (int i = STATUS_START; i < end; i++) {
            if (values[i] != 0)
                return new int[]{1002, 3001};
        }
        return new int[]{1001, 2000};
    }
}
