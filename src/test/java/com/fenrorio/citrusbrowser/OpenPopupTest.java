/*
 * Tests that starting the merchant app with a config opens the pop-up in its processing state, and
 * that starting it without one adds no fragment. The MerchantApp driver from PopupTestBase starts
 * the activity and moves time forward, and freshProcess has cleared the library's singletons
 * before each test.
 */
package com.fenrorio.citrusbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenrorio.citrusbrowser.core.NativeScreenType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import merchantapp.MerchantApp;

/** Opening the pop-up. */
public class OpenPopupTest extends PopupTestBase {

    @Test
    public void popupSlidesUpTypingProcessingWithProgressAndCancel() throws Exception {
        // The final true grants SMS permission. No page-timer event is sent, so the pop-up stays
        // on its processing screen.
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        // The 1500 ms idle lets the pop-up slide up before the checks.
        merchant.idle(1500);

        assertEquals(View.VISIBLE, merchant.activity.findViewById(R.id.otpPopupScrollViewId).getVisibility());
        assertEquals("Processing...", merchant.text(R.id.otpPopupProcessingTxtId));
        assertTrue(merchant.activity.findViewById(R.id.otpPopupProgressBarID).isShown());
        assertTrue(merchant.activity.findViewById(R.id.otpPopupCancelTextViewId).isShown());
        assertTrue(merchant.activity.findViewById(R.id.bottomTrustsImgViewId).isShown());
        // This only prints the visible texts for inspection; it asserts nothing.
        System.out.println(merchant.visibleTexts());
    }

    @Test
    public void noConfigAddsNoFragment() throws Exception {
        merchant.start(null, true);
        assertTrue(merchant.activity.getSupportFragmentManager().getFragments().isEmpty());

        // an earlier pop-up's fragment is not this activity's: Back does not reach it
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        // The first activity is destroyed before a second start with no config. Back must then
        // raise no dialog, so a fragment left by the destroyed activity may not receive the Back
        // press.
        merchant.controller.pause().stop().destroy();
        merchant.start(null, true);
        merchant.activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
