/*
 * Reduces a delivery report's values to a two-int result by scanning a window of status bytes;
 * every public method delegates to parseStatus with a start and a count, and they differ only in
 * the window they check.
 */
package com.solrovik.serialportsdk;

/**
 * 出货结果解析：状态值 → {state, detailCode}
 * 出货报告(0x34)的数据域为 货道类型 + 8个状态字节 + ...，状态字节全为0表示出货成功；
 * 直降出货报告的第8个状态字节为0xFF标记，只看前7个；
 * 微超出货报告(0xF1，去掉子命令后)为 货道类型 + 操作类型 + 3个状态字节 + ...
 */
public class VendingMachineDeliverCodeParseUtils {

    private static final int STATUS_START = 1;
    private static final int STATUS_COUNT = 8;

    public static int[] parseLiftXYDeliverCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseMiniShopDeliverCode(int[] values) {
        return parseStatus(values, 2, 3);
    }

    public static int[] parseInstantDrinkCode(int[] values) {
        return parseStatus(values);
    }

    public static int[] parseLiftSideDeliverCode(int[] values) {
        return parseStatus(values, STATUS_START, STATUS_COUNT - 1);
    }

    public static int[] parseDepartmantStoreDeliverCode(int[] values) {
        return parseStatus(values);
    }

    private static int[] parseStatus(int[] values) {
        return parseStatus(values, STATUS_START, STATUS_COUNT);
    }

    private static int[] parseStatus(int[] values, int start, int count) {
        // The end is clipped to the array, so null or a short array checks fewer bytes and an
        // empty window returns the success pair; e.g. length 5 with start 1 and count 8 scans
        // indices 1 to 4.
        int end = values == null ? 0 : Math.min(values.length, start + count);
        for (int i = start; i < end; i++) {
            if (values[i] != 0)
                return new int[]{1002, 3001};
        }
        return new int[]{1001, 2000};
    }
}
