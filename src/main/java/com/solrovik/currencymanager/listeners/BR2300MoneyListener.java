package com.solrovik.currencymanager.listeners;

/**
 * description: 会计接口监听
 */
public interface BR2300MoneyListener {
//    监听转钞结束
    void onTransferFinish();
//    转钞错误
    void transferError(int errorCode);
//    回收金额变化通知
    void onRecycleModuleMoneyChange(double moneyChange, int mode);
}
