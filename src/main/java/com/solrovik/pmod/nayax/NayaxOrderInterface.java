/*
 * Declares builders that return command strings for reset, poll, setup configuration and minimum
 * and maximum price commands.
 */
package com.solrovik.pmod.nayax;

public interface NayaxOrderInterface {


    String getResetOrder();


    String getPollOrder();


    String getSetupConfigurationDataOrder(byte level);

    String getSetupMaxMinPrice(byte minPrice, byte maxPrice);


    String getSetupMaxMinPrice(byte[] minPrice, byte[] maxPrice);
}
