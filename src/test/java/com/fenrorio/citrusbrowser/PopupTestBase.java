/*
 * Base class for the pop-up tests. Before each test, and whenever a test calls freshProcess
 * itself, it makes sure the gateway stub is running and resets the library's singletons, so state
 * from an earlier pop-up cannot leak into the next one.
 */
package com.fenrorio.citrusbrowser;

import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.FlashPaymentTracker;
import com.fenrorio.citrusbrowser.core.PaymentConfig;

import gatewaystub.GatewayStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import merchantapp.MerchantApp;

/** Each test starts as a fresh process would: the library's singletons are dropped. */
@RunWith(RobolectricTestRunner.class)
public abstract class PopupTestBase {

    /**
     * JUnit builds a new test object for each method, so each test gets its own MerchantApp.
     */
    protected final MerchantApp merchant = new MerchantApp();

    @Before
    public void freshProcess() throws Exception {
        // Only the first call starts the server; later calls return at once.
        GatewayStub.start();
        // These static fields are set to null by reflection so that the next getInstance builds a
        // new object. The class and field names must match exactly, or every test fails with a
        // reflection error.
        String[][] statics = {{"com.fenrorio.citrusbrowser.listener.EventDispatcher", "instance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}};
        for (String[] name : statics) {
            java.lang.reflect.Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // These singletons are kept and emptied through their own reset methods.
        CardConfigManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        PaymentConfig.getInstance(RuntimeEnvironment.getApplication()).clearInstance();
        FlashPaymentTracker.getInstance(RuntimeEnvironment.getApplication()).clear();
    }
}
