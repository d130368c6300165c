/*
 * Pairs a reply message type with the Result of a sent command; both fields are public and
 * mutable.
 */
package com.solrovik.serialportsdk;

/**
 * @describe 返回结果
 **/
public class VendingMachineReturn {

    /*回复消息内容*/
    public int msgType;

    /*发送命令返回结果*/
    //如需返回更多让其他页面获取的消息可以封装对象
    public Result result;

    public VendingMachineReturn(int msgType, Result result) {
        this.msgType = msgType;
        this.result = result;
    }
}
