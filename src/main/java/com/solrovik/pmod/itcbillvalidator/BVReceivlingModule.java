/*
 * Keeps a saved last-in-first-out record of the bills held in the recycling module. Each pushed
 * bill goes in at index 0 and each pop takes from index 0. After a push or a pop, the whole list
 * is written to BVMoneyPreferences, and the constructor reloads it from there, so the stack
 * survives a restart. The remaining methods pass cash-box amounts, accepted-bill settings and
 * flags straight to the same preferences store. The capacity used by isFull is kept only in
 * memory.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.util.Log;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.pmod.itcbillvalidator.interfaces.IBVRecyclingBillMoneyManager;
import com.solrovik.pmod.itcbillvalidator.sharedpreferences.BVMoneyPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BVReceivlingModule implements IBVRecyclingBillMoneyManager{

    /**
     * 回收站存储容量
     */
    private int maxCapacity;

    private BVMoneyPreferences moneyPreferences;
    /**
     * Each single call on this synchronized wrapper locks the list itself, but looping over it
     * needs an explicit lock on stack, as getMoneyCountOfStack takes.
     */
    private List<BVRecyclingBillItem> stack = Collections.synchronizedList(new ArrayList<BVRecyclingBillItem>());

    public BVReceivlingModule(Context context){
        moneyPreferences = new BVMoneyPreferences(context);
        loadStack();
    }

    private void loadStack(){
        stack.addAll(moneyPreferences.getRecyclingBillMoney());
        Log.d("TAG","初始化堆栈信息，目前堆栈数据为：" + stack);
    }

    @Override
    public void pressMoney(int index,double money) {
        // The newest bill sits at index 0, so popupMoney returns the most recent one: push 10 then
        // 20, and the first pop gives 20.
        stack.add(0,new BVRecyclingBillItem(index,money));
        moneyPreferences.saveRecyclingBillMoney(stack);
        Log.d("TAG","目前堆栈数据为："+stack);
    }

    @Override
    public synchronized BVRecyclingBillItem popupMoney() {
        if (stack == null || stack.size() == 0)
            return null;
        BVRecyclingBillItem tt = stack.remove(0);
        moneyPreferences.saveRecyclingBillMoney(stack);
        Log.d("TAG","初始化堆栈信息，目前堆栈数据为："+stack);
        return tt;
    }

    @Override
    public int getNumberOfStack() {
        return stack.size();
    }

    @Override
    public boolean hasNumberOfStack() {
        return getNumberOfStack() > 0;
    }

    @Override
    public double getMoneyCountOfStack() {
        double money = 0;
        // The for-each loop runs under the list's own lock, so other list calls wait until the sum
        // is done.
        synchronized (stack) {
            for (BVRecyclingBillItem item : stack){
                money += item.money;
            }
        }
        return money;
    }

    @Override
    public void clearStack() {
        stack.clear();
        moneyPreferences.saveRecyclingBillMoney(null);
    }

    @Override
    public List<BVRecyclingBillItem> getReceivingModuleData() {
        // Hands out a copy, so callers can't change the stack or its saved form through it.
        return new ArrayList<>(stack);
    }

    /**
     * 设置模块容量
     * @param maxCapacity
     */
    public void setMaxCapacity(int maxCapacity){
        this.maxCapacity = maxCapacity;
    }

    /**
     * 获取回收站容量
     * @return
     */
    public int getMaxCapacity(){
        return this.maxCapacity;
    }

    /**
     * 判断回收站是否装满
     * @return
     */
    public boolean isFull(){
        // maxCapacity is 0 until setMaxCapacity runs, so an empty module counts as full (0 >= 0)
        // before then.
        return getNumberOfStack() >= maxCapacity ? true : false;
    }

    /**
     * 获取当前接受的是哪种钞票
     * @return
     */
    public int getCurrentReceiverMoneyType() {
        return moneyPreferences.getCurrentReceiverMoneyType();
    }

    public boolean setCurrentReceiverMoneyType(int receiverMoneyType) {
        return moneyPreferences.setCurrentReceiverMoneyType(receiverMoneyType);
    }

    public boolean setReceiverMoneyType(byte high,byte low) {
        return moneyPreferences.setReceiverMoneyType(high,low);
    }

    public byte[] getReceiverMoneyType() {
        return moneyPreferences.getReceiverMoneyType();
    }

    public double getAmountOfMoneyBox() {
        return moneyPreferences.getAmountOfCashBox();
    }

    public boolean addNumberToMoneyBox(double data) {
        return moneyPreferences.addNumberToCashBox(data);
    }

    public boolean clearToCashBox() {
        return moneyPreferences.setAmountOfCashBox(0);
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean openSave){
        return moneyPreferences.setSaveOnlyReceiverMoneyType(openSave);
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyPreferences.isSaveOnlyReceiverMoneyType();
    }

    public boolean setOpenEasyInto(boolean isOpenEasyInto) {
        return moneyPreferences.setOpenEasyInto(isOpenEasyInto);
    }

    public  boolean isOpenEasyInto() {
        return moneyPreferences.isOpenEasyInto();
    }
}
