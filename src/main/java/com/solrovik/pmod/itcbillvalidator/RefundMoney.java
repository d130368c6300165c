/*
 * Chooses which notes to pay out for a requested amount from the notes on hand, aiming for an
 * exact total and otherwise keeping the smallest remainder the search reaches. sortAmount groups
 * the note values into Step entries from largest to smallest. refund walks those entries greedily,
 * taking as many notes of each as fit. It jumps ahead when one note equals what is left, and steps
 * back one note when a smaller value could finish exactly. The best partial pick seen is kept and
 * returned in a RefundResult if the final walk leaves more over.
 */
package com.solrovik.pmod.itcbillvalidator;

import com.solrovik.serialportsdk.base.BaseSerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 找零算法。
 */
public class RefundMoney {

    /**
     * Works on a grouped copy of nums, so the caller's list is not reordered; result.list holds
     * the chosen notes and result.balance the unpaid rest.
     */
    public static RefundResult refund(int money, List<Integer> nums) {
        BaseSerialPort.printLog("找零金额：" + money + "  可用金额：" + Arrays.toString(nums.toArray()));
        RefundResult result = new RefundResult();
        // Notes taken by the current walk, in the order taken; backtracking removes its last
        // entry.
        List<Integer> useArray = new ArrayList<>();
        List<Integer> useArrayNew = new ArrayList<>();
        if (money == 0) {
            result.perfectRefund = true;
            result.balance = 0;
            result.list = useArray;

        }
        // Index into stepList of the value being tried.
        int step = 0;
        List<Step> stepList = sortAmount(nums);
        BaseSerialPort.printLog("合并后的金额：" + stepList);
        // Notes taken at each stepList index; emptied entries are removed so backtracking finds
        // the last index that still holds notes.
        Map<Integer, List<Step>> stepMap = new LinkedHashMap<>();

        boolean isPerfectRefund = false;
        int balance = money;
        // Starts at Integer.MAX_VALUE so the first partial take always becomes the best snapshot.
        int balanceNew = Integer.MAX_VALUE;
        // Best snapshot re-keyed from 0 rather than by stepList index; it is only logged.
        Map<Integer, List<Step>> copyStepMap = new LinkedHashMap<>();
        while (!isPerfectRefund) {

            if (stepList.size() <= step) {
                break;
            }

            boolean isShowMax = false;
            Step step1 = stepList.get(step);
            // Compared with the full amount, not the current balance.
            if (step1.d > money) {
                step += 1;
                continue;
            }
            int amount = step1.d;
            int count = step1.n;
            // e.g. balance 17 with value 5 gives max 3 and yu 2.
            int max = balance / amount;
            int yu = balance % amount;
            if (!stepMap.containsKey(step)) {
                List<Step> list = new ArrayList<>();
                stepMap.put(step, list);
            }
            List<Step> steps = stepMap.get(step);
            // The else branch runs only when this value alone finishes the balance: enough notes
            // and no remainder.
            if (count < max || yu != 0) {
                if (balance >= amount) {
                    Step step2 = new Step();
                    step2.d = amount;
                    step2.n = (count >= max) ? max : count;
                    steps.add(step2);
                    balance -= step2.n * amount;
                    stepMap.put(step, steps);

                    for (int i = 0; i < step2.n; i++) {
                        useArray.add(amount);
                    }
                    step += 1;

                    isShowMax = true;
                    // Only a strictly smaller remainder replaces the snapshot.
                    if (balance < balanceNew) {
                        balanceNew = balance;
                        int j = 0;
                        for (List<Step> steplist : stepMap.values()) {
                            copyStepMap.put(j++, new ArrayList<>(steplist));
                        }
                        useArrayNew.clear();
                        useArrayNew.addAll(useArray);
                        BaseSerialPort.printLog("存储最小找零面额  " + copyStepMap + "   " + balanceNew + "    " + useArrayNew);
                    }
                }

                // The next pass takes that single note through the exact-finish branch and ends
                // the loop.
                int p = isSameMoney(step, balance, stepList);
                if (p != -1) {
                    if (steps.size() == 0) {
                        stepMap.remove(step);
                    }

                    step = p;
                    continue;
                }


                // Backtracks when this denomination cannot finish exactly but holds enough to
                // cover the balance plus one note. One note of the last earlier step that took
                // notes is returned to the balance. With no such step the search ends.
                if (!isToClear(step, stepList, balance) && isCanChange(step, stepList, balance + amount)) {
                    // Example: money 6, notes [5,2,2,2]. The 5 leaves 1, which 2s cannot finish,
                    // yet three 2s cover 1+5, so the 5 is returned, balance goes back to 6 and the
                    // next pass takes 2,2,2.
                    int back = step - 1;
                    // Index 0 is not checked for null here, so a missing entry there yields index
                    // -1 and ends the search.
                    while (back > 0 && (stepMap.get(back) == null || stepMap.get(back).size() == 0)) {
                        back -= 1;
                    }
                    steps = stepMap.get(back);
                    System.out.println("path = " + steps);
                    int index = steps == null ? -1 : steps.size() - 1;
                    if (index == -1) {
                        break;
                    }
                    Step step3 = steps.get(index);
                    if (step3.n > 0) {
                        step3.n -= 1;
                        if (step3.n == 0) {
                            steps.remove(index);
                        }

                        if (steps.size() == 0) {
                            stepMap.remove(back);
                        }
                        balance += step3.d;

                    }
                    useArray.remove(useArray.size() - 1);
                } else if (!isShowMax) {
                    // Nothing was taken because the value exceeds the balance, so move on.
                    step += 1;
                }


                BaseSerialPort.printLog("步骤：" + steps + "  余额  =  " + balance);
            } else {
                Step step2 = new Step();
                step2.d = amount;
                step2.n = max;
                steps.add(step2);
                stepMap.put(step, steps);
                // yu is 0 in this branch, so the balance is fully paid.
                balance = yu;

                for (int i = 0; i < step2.n; i++) {
                    useArray.add(amount);
                }
                break;
            }
        }
        if (stepMap.size() != 0) {
            BaseSerialPort.printLog("步骤 " + stepMap);
        }
        if (balance != 0) {
            // e.g. the snapshot left 1 and the walk ended at 3, so the snapshot's notes are
            // returned.
            if (balanceNew <= balance) {
                BaseSerialPort.printLog("结果非最优解，变更结果");
                result.list = useArrayNew;
                result.balance = balanceNew;

            } else {
                result.list = useArray;
                result.balance = balance;
            }
            result.perfectRefund = false;
        } else {
            result.perfectRefund = true;
            result.list = useArray;
        }
        BaseSerialPort.printLog("最后结果：" + result);
        return result;
    }

    /**
     * True when the total held at that index (d times n) reaches balance, e.g. Step(2,3) covers 6
     * but not 7; false past the end of the list.
     */
    public static boolean isCanChange(int step, List<Step> stepList, int balance) {
        if (step >= stepList.size()) {
            return false;
        }
        int sum = 0;
        Step start = stepList.get(step);
        sum += start.d * start.n;
        if (sum >= balance) {
            //收银机里面的钱够找零
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when balance is a whole multiple of that value and needs no more notes than held, e.g.
     * 6 with Step(2,3), but not 5 or 8.
     */
    public static boolean isToClear(int step, List<Step> stepList, int balance) {
        if (step >= stepList.size()) {
            return false;
        }
        Step start = stepList.get(step);
        if (balance % start.d == 0) {
            if (balance / start.d <= start.n) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first index from step onward whose value equals balance, or -1.
     */
    public static int isSameMoney(int step, int balance, List<Step> stepList) {
        int length = stepList.size();
        for (int i = step; i < length; i++) {
            if (stepList.get(i).d == balance) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts a copy in descending order and merges equal values into one Step with a count, e.g.
     * [5,10,5,1] gives 10x1, 5x2, 1x1; flag indexes the Step that repeats increment.
     */
    public static List<Step> sortAmount(List<Integer> nums) {
        List<Integer> amount = new ArrayList<>(nums);
        Collections.sort(amount, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? -1 : o1.intValue() == o2.intValue() ? 0 : 1;
            }
        });
        List<Step> stepList = new ArrayList<>();
        int flag = 0;
        int amount_last = 0;
        for (int i = 0, len = amount.size(); i < len; i++) {
            int temp = amount.get(i);
            if (amount_last == 0) {
                amount_last = temp;
            }
            if (stepList.size() == 0 || amount_last != temp) {
                Step step2 = new Step();
                step2.d = temp;
                step2.n = 1;
                stepList.add(step2);
                if (amount_last != temp) {
                    flag += 1;
                }
                amount_last = temp;
            } else {
                stepList.get(flag).n += 1;
            }
        }
        return stepList;
    }



    public static class Step {
        public int d;
        public int n;

        @Override
        public String toString() {
            return "Step [d=" + d + ", n=" + n + "]";
        }

    }

    public static class RefundResult {
        /**
         * 可全退
         */
        public boolean perfectRefund;

        /**
         * 消耗的金额
         */
        public List<Integer> list;

        /**
         * 剩余金额
         */
        public int balance;

        @Override
        public String toString() {
            return "{全退=" + perfectRefund + ", 消耗=" + list + ", 剩余=" + balance + '}';
        }
    }

}
