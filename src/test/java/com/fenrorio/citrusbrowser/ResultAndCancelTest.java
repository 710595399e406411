/*
 * Tests how the pop-up ends. A reported or failed payment shows a result and then closes; a
 * submitted OTP with no result hands back the web view after 20 s; cancelling asks for
 * confirmation first; and pausing stops SMS receiving until resume. Each test opens the pop-up
 * with open, then checks the views, merchant.received and whether the activity is finishing.
 */
package com.fenrorio.citrusbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.citrusbrowser.core.FlashPaymentTracker;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentStatus;
import com.fenrorio.citrusbrowser.core.TxnDetails;
import com.fenrorio.citrusbrowser.listener.EventDispatcher.EventType;
import com.fenrorio.citrusbrowser.listener.OtpPopupListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merchantapp.MerchantApp;

/** The result, cancelling, and pausing. */
public class ResultAndCancelTest extends PopupTestBase {

    /**
     * Takes a finished config so a test can change it first, as the net-banking test does. SMS
     * permission is always granted.
     */
    private void open(CitrusBrowserConfig config) throws Exception {
        merchant.start(config, true);
        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(2000);
    }

    /**
     * 1000 ms after the result, the text and the done image show while the activity is still open.
     * 3000 ms later the activity is finishing and the pop-up is hidden.
     */
    private void assertResult(String text) {
        merchant.idle(1000);
        assertEquals(text, merchant.text(R.id.otpTxnSuccessTxtId));
        assertNotNull(((ImageView) merchant.activity.findViewById(R.id.otpTxnDoneImgViewId)).getDrawable());
        assertFalse(merchant.activity.isFinishing());
        merchant.idle(3000);
        assertTrue(merchant.activity.isFinishing());
        assertFalse(merchant.activity.findViewById(R.id.otpPopupScrollViewId).isShown());
    }

    @Test
    public void reportedResultShowsThenThePopupCloses() throws Exception {
        open(MerchantApp.config(OtpFlowTest.HDFC, null, "100.00", true, NativeScreenType.HALF));
        merchant.report(PaymentStatus.SUCCESS);
        assertResult("Transaction Successful");

        freshProcess();
        open(MerchantApp.config(OtpFlowTest.HDFC, null, "100.00", true, NativeScreenType.HALF));
        merchant.report(PaymentStatus.FAILED);
        assertResult("Transaction Failed");

        freshProcess();
        open(MerchantApp.config(OtpFlowTest.HDFC, null, "100.00", true, NativeScreenType.HALF));
        // A PAYMENT_FAILED event gives the same failed screen as a reported FAILED status.
        merchant.dispatch(EventType.PAYMENT_FAILED);
        assertResult("Transaction Failed");
    }

    @Test
    public void submitWithoutResultIn20SecondsHandsBackTheWebView() throws Exception {
        open(MerchantApp.config(OtpFlowTest.HDFC, null, "100.00", true, NativeScreenType.HALF));
        merchant.tap(R.id.enterOTPYourselfTextViewId);
        merchant.type(R.id.enterOtpEditTextId, "654321");
        merchant.tap(R.id.otpConfirmBtnId);
        // Confirming sends the fill and submit scripts first, so showWebView is the third command.
        // It arrives at 20 s, not at 19 s.
        merchant.idle(19000);
        assertFalse(merchant.activity.isFinishing());
        merchant.idle(1000);
        assertEquals("showWebView", merchant.received.get(2));
        assertTrue(merchant.activity.isFinishing());
    }

    private AlertDialog cancelDialog() {
        // The dialog's title is checked so that the test fails if a different dialog is the latest
        // one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Close Flash?", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void cancelAskedAndConfirmedTellsListenersAndCloses() throws Exception {
        open(MerchantApp.config(OtpFlowTest.ICICI, null, "100.00", true, NativeScreenType.HALF));
        final List<PaymentStatus> heard = new ArrayList<>();
        // The listener records only the payment statuses it is given; the other callbacks are left
        // empty.
        FlashPaymentTracker.getInstance(merchant.app).flashListener(new OtpPopupListener() {
            public void onPageTimerStart() { }
            public void onPageTimerStop() { }
            public void onCardUnregistered() { }
            public void onPaymentFailed() { }
            public void onPaymentStatus(PaymentStatus paymentStatus) {
                heard.add(paymentStatus);
            }
        });

        merchant.tap(R.id.otpPopupCancelTextViewId);
        // Declining closes the dialog only: nothing is reported and the activity stays open even
        // after 5000 ms.
        cancelDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        merchant.idle(5000);
        assertFalse(merchant.activity.isFinishing());
        assertTrue(heard.isEmpty());

        // Back raises the same dialog. Confirming reports CANCELLED exactly once, finishes the
        // activity and hides the pop-up.
        merchant.activity.onBackPressed();
        cancelDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        merchant.idle(0);
        assertEquals(Arrays.asList(PaymentStatus.CANCELLED), heard);
        assertTrue(merchant.activity.isFinishing());
        assertFalse(merchant.activity.findViewById(R.id.otpPopupScrollViewId).isShown());
    }

    @Test
    public void cancelOfANetBankingPaymentTakesTheWebViewBack() throws Exception {
        CitrusBrowserConfig config = MerchantApp.config(OtpFlowTest.ICICI, null, "100.00", true, NativeScreenType.HALF);
        // The type code "NB" marks net banking. Confirming cancel then sends goBack and leaves the
        // activity open.
        config.setTxnDetails(new TxnDetails("100.00", "INR", "NB"));
        open(config);
        merchant.tap(R.id.otpPopupCancelTextViewId);
        cancelDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        merchant.idle(0);
        assertEquals(Arrays.asList("goBack"), merchant.received);
        assertFalse(merchant.activity.isFinishing());
    }

    private int smsReceiversRegistered() {
        int count = 0;
        // Counts the application's registered receivers whose filter includes the SMS_RECEIVED
        // action.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(merchant.app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("android.provider.Telephony.SMS_RECEIVED")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void pauseUnregistersTheSmsReceiversAndResumeRegistersThem() throws Exception {
        open(MerchantApp.config(OtpFlowTest.HDFC, null, "100.00", true, NativeScreenType.HALF));
        // One SMS receiver is registered while the pop-up shows, none after pause and stop, and
        // one again after restart and resume.
        assertEquals(1, smsReceiversRegistered());
        merchant.controller.pause().stop();
        assertEquals(0, smsReceiversRegistered());
        merchant.controller.restart().resume();
        assertEquals(1, smsReceiversRegistered());

        // An SMS after resume is still read, and the OTP is filled in 3000 ms later.
        merchant.receiveSms("HDFCBK", "123456 is your OTP");
        merchant.idle(3000);
        assertEquals("loadJS document.getElementById('hdfcOtp').value='123456';", merchant.received.get(0));
    }
}
