/*
 * Two argument-free callbacks, one for normal mode and one to perform an upgrade.
 */
package com.solrovik.serialportsdk;

public interface UpgradeListener {
    void normalMode();

    void doUpgradeOperation();
}
