/*
 * Command set for a keypad board covering states, prices, received money, refund replies, the
 * machine number, upgrade frames and page display.
 */
package com.solrovik.keyboardplate;

public interface IKeypad {
    public void sendState(byte v);

    public void replyState(byte v);

    public void sendPrice(byte aisleNo, byte[] v);

    public void sendRecieverMoney(byte[] v);

    public void replyRefund(byte v);

    public void replyAndroidNumber(byte[] v);

    public void sendRefundFail(byte[] v);

    public void sendUpgrade(byte op, byte packetCount);

    public void sendShowView(byte viewIndex);

}
