/*
 * Callback that receives each device reply as an order name, a state code and raw bytes.
 */
package com.solrovik.pmod.nayax;

public interface NayaxDevicesResponseListener {

    void nayaxVposResponse(String orderName,int state ,byte[] vals);

}
