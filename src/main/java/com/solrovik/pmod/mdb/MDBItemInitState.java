package com.solrovik.pmod.mdb;

/**
 * NOT_EXIST counts as finished but not as a success.
 */
public enum MDBItemInitState {  //此枚举用于区分 所有的Block的初始化情况
    NOT_EXIST,
    WAIT_INIT, //等待初始化
    INIT_FAIL, //初始化失败
    INIT_SUCCESS
}
