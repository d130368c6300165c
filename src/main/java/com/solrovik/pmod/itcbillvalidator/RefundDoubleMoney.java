/*
 * Chooses which notes to hand out as change from a list of available note values. Amounts are
 * scaled by multiNumber and rounded to integers, and equal values are grouped into descending Step
 * entries of value and count. A greedy loop then takes as many notes of each value as fit. It may
 * jump ahead to a step that matches the remainder exactly, or give back one note when that lets
 * the next step cover the rest. Along the way it remembers the smallest remainder seen and its
 * note list. The integer result is converted back to doubles through BigDecimal.
 */
package com.solrovik.pmod.itcbillvalidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RefundDoubleMoney {

	/**
	 * 防止丢失精度，转换成整型计算
	 */
	public static RefundResultD refund(double amount,List<Double> money,int multiNumber){
		// Scaling by multiNumber turns amounts into whole units, so 2.5 with multiNumber 10
		// becomes 25. Rounding keeps 0.29 * 100 (28.999...) at 29.
		int amount_ = (int) Math.round(amount * multiNumber);
		// Each note value is scaled and rounded the same way as the amount, so the two can be
		// compared exactly.
		List<Integer> moneyIntlist = toScaledIntegers(money,multiNumber);
		System.out.println("找零金额："+amount_+"  可用金额："+Arrays.toString(moneyIntlist.toArray()));
        RefundResult result = new RefundResult();
        List<Integer> refund,cost;
        refund = new ArrayList<>();
        cost = new ArrayList<>();
        // A zero amount is not returned early. Every positive note value exceeds it and is
        // skipped, so it ends as a perfect refund with an empty list.
        if (amount_ == 0) {
            result.perfectRefund = true;
            result.balance = 0;
            result.list = refund;
        }

        // For example, notes 20, 50, 20 become [Step 50×1, Step 20×2].
        List<Step> steps = sortAmount(moneyIntlist);
		System.out.println("合并后的金额：" + steps);
		boolean perfect = false;
		Map<Integer, List<Step>> maps = new LinkedHashMap<Integer, List<Step>>();
        int amount2 = amount_;
        int index = 0;
        Map<Integer, List<Step>> mapsPerfect = new LinkedHashMap<Integer, List<Step>>();
        int balancePerfect = Integer.MAX_VALUE;
		// The loop ends on the break in the exact-fit branch, or when index passes the last step.
		while (perfect == false && steps.size() > index) {
			boolean isFindMoney = false;
			Step one = steps.get(index);
            // This compares against the original amount, not the remainder. A value above the
            // remainder can still enter the body, where the amount2 >= d check then takes nothing.
            if (one.d > amount_) {
                index ++;
                continue;
            }
            int d = one.d;
            int n = one.n;
            int n2 = amount2 / d;
            int n2Rise = amount2 % d;
            if (maps.containsKey(index) == false) {
                List<Step> list = new ArrayList<Step>();
                maps.put(index, list);
            }
            List<Step> list = maps.get(index);
            // This branch runs when the stock is short or the value doesn't divide the remainder,
            // and takes min(n, n2) notes. For example, remainder 70 with Step(50,2) gives n2 1 and
            // rest 20, so it takes one 50 and leaves 20.
            if (one.n < n2 || n2Rise != 0) {
                if (amount2 >= d) {
                    Step one2 = new Step();
                    one2.d = d;
                    one2.n = n >= n2 ? n2 : n;
                    list.add(one2);
                    amount2 -= one2.n * d;
                    maps.put(index, list);
                    for (int i = 0; i < one2.n; i++) {
                        refund.add(d);
                    }
                    index ++;
                    isFindMoney = true;
                    // 记录剩余金额最小的找零组合
                    if (amount2 < balancePerfect) {
                        balancePerfect = amount2;
                        int key = 0;
                        for (List<Step> path : maps.values()) {
                            mapsPerfect.put(key++, new ArrayList<Step>(path));
                        }
                        // cost is a separate list, so later removals from refund during
                        // backtracking don't change the saved note list.
                        cost.clear();
                        cost.addAll(refund);
                        System.out.println("存储最小找零面额  " + mapsPerfect + "   " + balancePerfect + "    " + cost);
                    }
                }
            }else{
                // Here the stock covers an exact multiple. For example, remainder 60 with
                // Step(20,5) takes three 20s, brings the remainder to 0 and leaves the loop.
                Step one2 = new Step();
                one2.d =d;
                one2.n = n2;
                list.add(one2);
                amount2 -= n2 * d;
                maps.put(index, list);
				for (int i = 0; i < n2; i++) {
					refund.add(d);
				}
                index ++;
                isFindMoney = true;
                break;
            }
			// 优先使用与可找零金额相同的面额，但忽略数量
            int temp;
            if ((temp= isSameMoney(index, amount2, steps)) != -1) {
                if(list.size() == 0){
                    maps.remove(Integer.valueOf(index));
                }
                index = temp;
                continue;
            }

			// Gives back one note of the last denomination that took notes when the next one cannot
			// clear the remainder but its whole stock covers the remainder plus that note. Example:
			// for 60 from 50,30,20,20,20 it takes 50, leaves 10, returns the 50 and pays 20,20,20.
			if (isToClear(index, steps, amount2) == false
					&& isCanChange(index, steps, amount2 + d)) {
				int back = index - 1;
				// Walks back to the nearest earlier index whose path still holds a step. It stops
				// at index 0 without checking it.
				while (back > 0 && (maps.get(back) == null || maps.get(back).size() == 0)) {
					back--;
				}
				list = maps.get(back);
				System.out.println("path = " + list);
				int nn;
				if (list == null || (nn = list.size() - 1) == -1) {// 不够用
					break;
				} else {
					Step nt = list.get(nn);
					if (nt.n > 0) {
						nt.n = nt.n - 1;
						if(nt.n == 0){
							list.remove(nn);
						}
						if(list.size() == 0){
							maps.remove(Integer.valueOf(back));
						}
						// One note's value goes back into the remainder and its entry is dropped
						// from refund, so the next steps can cover the larger remainder.
						amount2 += nt.d;
					}
                    refund.remove(refund.size()-1);
				}
			} else {
				if (isFindMoney == false)
					index++;
			}
			System.out.println("步骤：" + list + "  余额  =  " + amount2);
		}//主要，找零面额优先模式，循环结束
		if(maps.size()!=0){
			System.out.println("步骤 " + maps);
		}

		if (amount2 == 0) {
            result.perfectRefund = true;
            result.list = refund;
		} else {
            // The snapshot wins when its remainder is no larger than the final one. balancePerfect
            // starts at Integer.MAX_VALUE, so this needs at least one partial take to have
            // happened.
            if (balancePerfect <= amount2) {
                System.out.println("结果非最优解，变更结果");
                result.list = cost;
                result.balance = balancePerfect;
            }else{
                result.list = refund;
                result.balance = amount2;
            }
            result.perfectRefund = false;
		}
		System.out.println("最后结果：" + result);
		return new RefundResultD().setRefundResult(result,multiNumber);
	}

	private static List<Integer> toScaledIntegers(List<Double> money,int multiNumber){
		List<Integer> temp = new ArrayList<Integer>();
		for (Double mm : money) {
			Integer s = (int) Math.round(mm * multiNumber);
			temp.add(s);
		}
		return temp;
	}

	/**
	 * True when the step's whole stock, value times count, reaches num2. For example, Step(20,3)
	 * covers 60 but not 61. Returns false past the end of the list.
	 */
	public static boolean isCanChange(int index, List<Step> listA, int num2) {
		if (index >= listA.size()) {
			return false;
		}
		int sum = 0;
		Step one = listA.get(index);
		int o = one.d * one.n;
		sum = sum + o;
		if (sum >= num2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when num is an exact multiple of the step's value and the count covers it. For example,
	 * 40 with Step(20,3) needs 2 of 3. A num of 0 is always true for an index in range.
	 */
	public static boolean isToClear(int index, List<Step> listA, int num) {
		if (index >= listA.size()) {
			return false;
		}
		Step one = listA.get(index);
		int rest = num % one.d;
		if (rest != 0) {
			return false;
		} else {
			int timesNeed = num / one.d;
			if (timesNeed <= one.n) {
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Returns the first index at or after index whose value equals num exactly, or -1.
     */
    public static int isSameMoney(int index, int num, List<Step> listMoney){
        int s = listMoney.size();
        for (int i = index;i < s;i++) {
            if (listMoney.get(i).d == num) {
                return i;
            }
        }
        return -1;
    }

	/**
	 * Sorts a copy in descending order, then groups runs of equal values into one Step each,
	 * counting them in n.
	 */
	public static List<Step> sortAmount(List<Integer> amoutList) {
		List<Integer> alist = new ArrayList<Integer>(amoutList);
		Collections.sort(alist, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o1 < o2 ? 1 : (o1 > o2 ? -1 : 0);
			}
		});
		List<Step> steps = new ArrayList<Step>();
		int index = 0;
		int lastMoney = 0;
		for (int i = 0; i < alist.size(); i++) {
			int money = alist.get(i);
			if (lastMoney == 0) {
				lastMoney = money;
			}
			if (steps.size() == 0) {
				Step step = new Step();
				step.d = money;
				step.n = 1;
				steps.add(step);
				if (lastMoney != money) {
					index++;
				}
				lastMoney = money;
			} else {
				if (lastMoney == money) {
					steps.get(index).n = steps.get(index).n + 1;
				} else {
					Step step = new Step();
					step.d = money;
					step.n = 1;
					steps.add(step);
					if (lastMoney != money) {
						index++;
					}
					lastMoney = money;
				}
			}
		}
		return steps;
	}


	/**
	 * Same grouping as sortAmount, but on unscaled doubles, where values fall in one group only
	 * when they are exactly equal.
	 */
	public static List<StepDoubleNumber> sortDoubleAmount(List<Double> amoutList) {
		List<Double> alist = new ArrayList<Double>(amoutList);
		Collections.sort(alist, new Comparator<Double>() {
			public int compare(Double o1, Double o2) {
				return o1 < o2 ? 1 : (o1 > o2 ? -1 : 0);
			}
		});
		List<StepDoubleNumber> steps = new ArrayList<StepDoubleNumber>();
		int index = 0;
		double lastMoney = 0.0;
		for (int i = 0; i < alist.size(); i++) {
			double money = alist.get(i);
			if (lastMoney == 0) {
				lastMoney = money;
			}
			if (steps.size() == 0) {
				StepDoubleNumber step = new StepDoubleNumber();
				step.d = money;
				step.n = 1;
				steps.add(step);
				if (lastMoney != money) {
					index++;
				}
				lastMoney = money;
			} else {
				if (lastMoney == money) {
					steps.get(index).n = steps.get(index).n + 1;
				} else {
					StepDoubleNumber step = new StepDoubleNumber();
					step.d = money;
					step.n = 1;
					steps.add(step);
					if (lastMoney != money) {
						index++;
					}
					lastMoney = money;
				}
			}
		}
		return steps;
	}

    /**
     * The values in list and balance are scaled integers; balance is the part of the amount no
     * note covered.
     */
    public static class RefundResult{
        public boolean perfectRefund;
        public List<Integer> list;
        public int balance;

        @Override
        public String toString() {
            return "{" +
                    "全退=" + perfectRefund +
                    ", 消耗=" + list +
                    ", 剩余=" + balance +
                    '}';
        }
    }

	public static class RefundResultD{
		public boolean perfectRefund;
		public List<Double> list;
		public double balance;

		@Override
		public String toString() {
			return "{" +
					"全退=" + perfectRefund +
					", 消耗=" + list +
					", 剩余=" + balance +
					'}';
		}

		public RefundResultD setRefundResult(RefundResult result,int multiNumber) {
			this.list = new ArrayList<Double>();
			for (int scaledMoney : result.list) {
				// BigDecimal.divide without a scale throws ArithmeticException when the quotient
				// doesn't terminate, for example 1 divided by 3. With multiNumber 10, 25 becomes
				// 2.5 exactly.
				double money = new BigDecimal(scaledMoney).divide(new BigDecimal(multiNumber)).doubleValue();
				this.list.add(money);
			}
			this.perfectRefund = result.perfectRefund;
			this.balance = new BigDecimal(result.balance).divide(new BigDecimal(multiNumber)).doubleValue();
			return this;
		}
	}

    /**
     * d is in scaled integer units, and n is how many notes of that value the step holds or uses.
     */
    public static class Step {
        public int d;// money
        public int n;// number

        @Override
        public String toString() {
            return "Step [d=" + d + ", n=" + n + "]";
        }

    }


	public static class StepDoubleNumber {
		public double d;// money
		public int n;// number

		@Override
		public String toString() {
			return "Step [d=" + d + ", n=" + n + "]";
		}

	}
}
