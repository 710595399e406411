package com.fenrorio.citrusbrowser;

import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.FlashPaymentTracker;
import com.fenrorio.citrusbrowser.core.PaymentConfig;
import com.fenrorio.citrusbrowser.listener.EventDispatcher;

import gatewaystub.GatewayStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import merchantapp.MerchantApp;

/** Each test starts as a fresh process would: the library's singletons are dropped. */
@RunWith(RobolectricTestRunner.class)
public abstract class PopupTestBase {

    protected final MerchantApp merchant = new MerchantApp();

    @Before
    public void freshProcess() throws Exception {
        GatewayStub.start();
        for (Class<?> type : new Class<?>[]{CitrusBrowserActivity.class, EventDispatcher.class}) {
            java.lang.reflect.Field field = type.getDeclaredField(type == EventDispatcher.class ? "instance" : "fragment");
            field.setAccessible(true);
            field.set(null, null);
        }
        CardConfigManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        PaymentConfig.getInstance(RuntimeEnvironment.getApplication()).clearInstance();
        FlashPaymentTracker.getInstance(RuntimeEnvironment.getApplication()).clear();
    }
}
