/*
 * Runs the shared bill-validator jobs of BVHandlerJobs against BillValidatorAloneHandler, built on
 * the Robolectric application and reached through Bv.
 */
package com.solrovik.pmod.itcbillvalidator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillValidatorAloneHandlerTest extends BVHandlerJobs {
    static class Handler extends BillValidatorAloneHandler implements Bv {
        Handler() {
            super(RuntimeEnvironment.getApplication());
        }
    }

    @Override
    Bv create() {
        return new Handler();
    }
}
