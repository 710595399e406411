/*
 * Drives the OTP screens end to end through MerchantApp. The card number leads to an entry in the
 * flash config, and that entry decides which screen appears: waiting for an SMS, a choice between
 * requesting an OTP and a password, a password prompt, or a register prompt when the card has no
 * OTP script. Tests open the pop-up, then send page-timer events, simulated SMS messages and taps.
 * They check which views are shown and the commands recorded in merchant.received, such as loadJS
 * scripts, showWebView and goBack. Time moves only through merchant.idle, so every delay in the
 * library is checked in exact milliseconds.
 */
package com.fenrorio.citrusbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.widget.Button;
import android.widget.EditText;

import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.listener.EventDispatcher.EventType;
import com.fenrorio.citrusbrowser.util.FlashConfigStore;

import org.json.JSONObject;

import org.junit.Test;

import java.util.Arrays;

import merchantapp.MerchantApp;

/** The OTP screens, as the merchant app drives them. */
public class OtpFlowTest extends PopupTestBase {

    static final String HDFC = "4111111111111111";   // BypassSendOTPBtn, SMS from HDFCBK, 6 digits
    static final String ICICI = "5123450000000346";  // options, SMS from ICICIB, 8 digits, resend hidden
    static final String CITI = "4557020000000001";   // showEnterPassword
    static final String SBI = "6071530000000000";    // no OTP script

    /**
     * Starts the pop-up for a card and, if SMS permission is not granted, answers the permission
     * request with a denial. It then sends PAGE_TIMER_START and idles 2000 ms, long enough for the
     * OTP screen to replace the processing screen. Tests that need a different order call
     * merchant.start themselves.
     */
    private void open(String card, boolean autoSubmit, boolean smsPermission) throws Exception {
        merchant.start(MerchantApp.config(card, null, "100.00", autoSubmit, NativeScreenType.HALF), smsPermission);
        if (!smsPermission) {
            merchant.answerSmsPermission(false);
        }
        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(2000);
    }

    private boolean shown(int id) {
        // The null check comes first because some screens' views are not in the hierarchy at all.
        // isShown is true only if the view and all its ancestors are visible, so a view on a
        // hidden screen counts as not shown.
        return merchant.activity.findViewById(id) != null && merchant.activity.findViewById(id).isShown();
    }

    @Test
    public void cardConfigChoosesTheOtpScreen() throws Exception {
        // The bypass card skips the request button: it waits for an SMS at once and offers manual
        // entry.
        open(HDFC, true, true);
        assertTrue(shown(R.id.otpWaitingLayoutId));
        assertTrue(shown(R.id.enterOTPYourselfTextViewId));

        // freshProcess is called in the middle of the test to clear the singletons before the next
        // card, as @Before does between tests.
        freshProcess();
        open(ICICI, true, true);
        assertTrue(shown(R.id.requestOTPBtnId));
        // The option card shows a request button and a password choice whose label comes from the
        // card's config.
        assertEquals("Continue with ATM PIN", merchant.text(R.id.continuePasswordTextViewId));

        freshProcess();
        open(CITI, true, true);
        assertTrue(shown(R.id.enterPasswordEditTextId));
        assertEquals("Enter your Citi IPIN", ((EditText) merchant.activity.findViewById(R.id.enterPasswordEditTextId)).getHint().toString());

        freshProcess();
        // With the permission denied, the waiting screen is skipped and manual entry opens with an
        // error text.
        open(HDFC, true, false);
        assertTrue(shown(R.id.enterOtpEditTextId));
        assertEquals("SMS Read Permission not Granted. Enter OTP manually.", merchant.text(R.id.otpErrorTextViewId));

        // an interrupted permission request comes back with empty arrays: still manual entry
        freshProcess();
        merchant.start(MerchantApp.config(HDFC, null, "100.00", true, NativeScreenType.HALF), false);
        // The request code comes from the last permission request so that the cancelled result
        // reaches the same callback. A null Intent with RESULT_CANCELED models the interrupted
        // request.
        shadowOf(merchant.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(merchant.activity).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(2000);
        assertTrue(shown(R.id.enterOtpEditTextId));
    }

    @Test
    public void cardWithoutOtpScriptShowsRegisterPromptThenTheWebView() throws Exception {
        open(SBI, true, true);
        // A card without an OTP script gets the register prompt and no request button, and
        // showWebView is not sent yet.
        assertTrue(shown(R.id.otpRegisterCardTxtId));
        assertFalse(shown(R.id.requestOTPBtnId));
        assertFalse(merchant.received.contains("showWebView"));

        // After 3500 ms more, showWebView is sent exactly once and the activity finishes, handing
        // the payment back to the merchant's web view.
        merchant.idle(3500);
        assertEquals(Arrays.asList("showWebView"), merchant.received);
        assertFalse(shown(R.id.otpPopupScrollViewId));
        assertTrue(merchant.activity.isFinishing());
    }

    @Test
    public void pageTimerStopBeforeItEndsKeepsProcessing() throws Exception {
        merchant.start(MerchantApp.config(HDFC, null, "100.00", true, NativeScreenType.HALF), true);
        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(100);
        // PAGE_TIMER_STOP arrives 100 ms after the start, before the timer runs out. Even 5000 ms
        // later no OTP screen appears and processing stays.
        merchant.dispatch(EventType.PAGE_TIMER_STOP);
        merchant.idle(5000);
        assertFalse(shown(R.id.otpPopupView1Id));
        assertTrue(shown(R.id.otpPopupProcessingTxtId));
    }

    @Test
    public void unregisteredCardIsAskedToRegister() throws Exception {
        merchant.start(MerchantApp.config(HDFC, null, "100.00", true, NativeScreenType.HALF), true);
        // CARD_UNREGISTERED comes before the page timer starts. After 2500 ms the register text
        // shows and nothing has been sent; after 1500 ms more, showWebView is sent and the
        // activity finishes.
        merchant.dispatch(EventType.CARD_UNREGISTERED);
        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(2500);
        assertEquals("Please register your Card!", merchant.text(R.id.otpRegisterCardTxtId));
        assertTrue(merchant.received.isEmpty());

        merchant.idle(1500);
        assertEquals(Arrays.asList("showWebView"), merchant.received);
        assertTrue(merchant.activity.isFinishing());
    }

    @Test
    public void requestOtpSendsTheScriptAndWaitsForTheSms() throws Exception {
        open(ICICI, true, true);
        // The tap sends the card's send-OTP script at once. The waiting screen follows within 600
        // ms.
        merchant.tap(R.id.requestOTPBtnId);
        assertEquals(Arrays.asList("loadJS document.getElementById('iciciSendOtp').click();"), merchant.received);
        merchant.idle(600);
        assertTrue(shown(R.id.otpWaitingLayoutId));

        // An eight-digit code from the card's sender switches to the auto-read screen at once,
        // with no idle needed.
        merchant.receiveSms("ICICIB", "Use 87654321 as OTP for txn of INR 100.00 on card 0346");
        assertTrue(shown(R.id.otpAutoReadLayoutId));
    }

    @Test
    public void requestOtpWithoutSmsPermissionGoesToManualEntry() throws Exception {
        open(ICICI, true, false);
        merchant.tap(R.id.requestOTPBtnId);
        // Without permission, the tap first asks for it and sends nothing. The script only goes
        // out after the denial, and manual entry shows the permission error.
        assertTrue(merchant.received.isEmpty());
        merchant.answerSmsPermission(false);
        merchant.idle(600);
        assertEquals(Arrays.asList("loadJS document.getElementById('iciciSendOtp').click();"), merchant.received);
        assertTrue(shown(R.id.enterOtpEditTextId));
        assertEquals("SMS Read Permission not Granted. Enter OTP manually.", merchant.text(R.id.otpErrorTextViewId));
    }

    @Test
    public void otpFromTheBanksSmsIsTypedOutAndSubmitted() throws Exception {
        open(HDFC, true, true);
        // A sender with a prefix before the bank's name is still accepted. The fill script is sent
        // after 3000 ms, the submit click 1500 ms later, and the OTP text is shown 1000 ms after
        // that.
        merchant.receiveSms("VM-HDFCBK", "123456 is your OTP for Rs 100.00 on card 1111");
        assertTrue(shown(R.id.otpAutoReadLayoutId));
        merchant.idle(3000);
        assertEquals(Arrays.asList("loadJS document.getElementById('hdfcOtp').value='123456';"), merchant.received);

        merchant.idle(1500);
        assertEquals("loadJS document.getElementById('hdfcOtpSubmit').click();", merchant.received.get(1));
        merchant.idle(1000);
        assertEquals("123456", merchant.text(R.id.otpSubmitTxtId));
    }

    @Test
    public void withAutoSubmitOffTheOtpIsPrefilled() throws Exception {
        open(HDFC, false, true);
        // With auto submit off, the OTP is only written into the edit box; no script is sent even
        // after 5000 ms.
        merchant.receiveSms("HDFCBK", "123456 is your OTP for Rs 100.00 on card 1111");
        merchant.idle(5000);
        assertEquals("123456", merchant.text(R.id.enterOtpEditTextId));
        assertTrue(merchant.received.isEmpty());
    }

    @Test
    public void smsFromAnotherSenderOrWithoutTheDigitGroupOrAKnownSenderIsIgnored() throws Exception {
        open(HDFC, true, true);
        // An SMS from another sender is ignored, and so is one from the right sender whose only
        // digit runs are five and seven long, because a run must be exactly six digits.
        merchant.receiveSms("AXISBK", "123456 is your OTP");
        merchant.receiveSms("HDFCBK", "12345 or 1234567 is not your OTP");
        merchant.idle(5000);
        assertTrue(shown(R.id.otpWaitingLayoutId));
        assertTrue(merchant.received.isEmpty());

        // the bank's config names no SMS sender
        merchant.controller.pause().stop().destroy();
        freshProcess();
        // The stored config is edited in place: card entry CID010 loses BankSMSName and is written
        // back. freshProcess does not touch FlashConfigStore, and the test relies on the next open
        // reading this edited copy, which names no sender, so even a matching SMS is ignored.
        JSONObject stored = new JSONObject(FlashConfigStore.readConfig(merchant.app));
        stored.getJSONObject("cards").getJSONObject("CID010").remove("BankSMSName");
        FlashConfigStore.writeConfig(merchant.app, stored.toString());
        open(HDFC, true, true);
        merchant.receiveSms("HDFCBK", "123456 is your OTP");
        merchant.idle(5000);
        assertTrue(shown(R.id.otpWaitingLayoutId));
        assertTrue(merchant.received.isEmpty());
    }

    @Test
    public void manualOtpIsCheckedThenSubmitted() throws Exception {
        open(HDFC, true, true);
        merchant.tap(R.id.enterOTPYourselfTextViewId);
        EditText otp = (EditText) merchant.activity.findViewById(R.id.enterOtpEditTextId);

        // An empty box and then a five-digit code each set an error on the field and send nothing;
        // the length error takes six from the card's config.
        merchant.tap(R.id.otpConfirmBtnId);
        assertEquals("Please enter OTP or click Resend", otp.getError().toString());
        merchant.type(R.id.enterOtpEditTextId, "12345");
        merchant.tap(R.id.otpConfirmBtnId);
        assertEquals("Please enter a 6 digit OTP", otp.getError().toString());
        assertTrue(merchant.received.isEmpty());

        // A six-digit code is filled in and submitted, with both scripts sent within 1500 ms.
        merchant.type(R.id.enterOtpEditTextId, "654321");
        merchant.tap(R.id.otpConfirmBtnId);
        merchant.idle(1500);
        assertEquals(Arrays.asList("loadJS document.getElementById('hdfcOtp').value='654321';",
                "loadJS document.getElementById('hdfcOtpSubmit').click();"), merchant.received);
    }

    @Test
    public void resendCountsDownInManualModeThenSendsTheScript() throws Exception {
        open(HDFC, true, true);
        merchant.tap(R.id.enterOTPYourselfTextViewId);
        Button resend = (Button) merchant.activity.findViewById(R.id.otpResendBtnId);
        merchant.idle(1000);
        // One second after manual entry opens, the resend button reads "29" and is disabled, so
        // the countdown starts from 30.
        assertEquals("29", resend.getText().toString());
        assertFalse(resend.isEnabled());

        merchant.idle(29000);
        // At the end of the countdown the button reads "Resend" again; tapping it sends the card's
        // resend script.
        assertEquals("Resend", resend.getText().toString());
        merchant.tap(R.id.otpResendBtnId);
        assertEquals(Arrays.asList("loadJS hdfcResendOtp();"), merchant.received);
    }

    @Test
    public void resendIsHiddenWhenTheConfigSaysSo() throws Exception {
        open(ICICI, true, true);
        merchant.tap(R.id.requestOTPBtnId);
        merchant.idle(600);
        merchant.tap(R.id.enterOTPYourselfTextViewId);
        assertTrue(shown(R.id.enterOtpEditTextId));
        // The option card's config hides the resend button, even on the manual-entry screen.
        assertFalse(shown(R.id.otpResendBtnId));
    }

    @Test
    public void passwordIsCheckedThenSubmitted() throws Exception {
        open(ICICI, true, true);
        // Choosing the password sends the card's use-PIN script at once and sets the field hint
        // from the config.
        merchant.tap(R.id.continuePasswordTextViewId);
        EditText password = (EditText) merchant.activity.findViewById(R.id.enterPasswordEditTextId);
        assertEquals("Enter your ATM PIN", password.getHint().toString());
        assertEquals(Arrays.asList("loadJS document.getElementById('iciciUsePin').click();"), merchant.received);

        merchant.tap(R.id.submitPasswordBtnId);
        // An empty submit sets the hint text as the field's error and sends nothing more, so the
        // count stays at 1.
        assertEquals("Enter your ATM PIN", password.getError().toString());
        assertEquals(1, merchant.received.size());

        // A typed PIN is filled into the form and the form is submitted, with both scripts sent
        // within 1500 ms.
        merchant.type(R.id.enterPasswordEditTextId, "4321");
        merchant.tap(R.id.submitPasswordBtnId);
        merchant.idle(1500);
        assertEquals(Arrays.asList("loadJS document.getElementById('iciciUsePin').click();",
                "loadJS document.forms[1].pin.value='4321';", "loadJS document.forms[1].submit();"), merchant.received);
    }

    @Test
    public void noOtpWithin30SecondsFallsBackToManualEntry() throws Exception {
        open(HDFC, true, true);
        // If no SMS arrives, the waiting screen lasts 29 s after open returns. By 30 s it falls
        // back to manual entry with the detection-failed text.
        merchant.idle(29000);
        assertTrue(shown(R.id.otpWaitingLayoutId));
        merchant.idle(1000);
        assertEquals(merchant.app.getString(R.string.otp_detection_failed_text1), merchant.text(R.id.otpErrorTextViewId));
        assertTrue(shown(R.id.enterOtpEditTextId));
    }
}
