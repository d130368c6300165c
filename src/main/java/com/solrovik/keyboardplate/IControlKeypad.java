/*
 * Commands the app sends to the keypad board; the trailing notes mark which calls expect a reply,
 * and ControlKeypadManager sends those with timeout recording.
 */
package com.solrovik.keyboardplate;

public interface IControlKeypad {
    public void sendPrice(byte aisleNo, byte[] v);//不需要回复

    public void sendPrice(byte aisleNo, double commands);//不需要回复

    public void sendCustomerMoney(byte[] v);//需要回复

    public void sendCustomerMoney(double commands);//需要回复

    public void replyAndroidNumber(byte[] v);

    public void sendUpgrade(byte op, byte packetCount);

    public void sendShowView(byte viewIndex);
}
