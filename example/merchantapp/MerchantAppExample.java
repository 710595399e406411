/*
 * Runs one whole payment through MerchantApp and prints, after each step, the WebView commands
 * that arrived since the last print and the texts on screen. Inputs come from system properties
 * with defaults, and the gateway starts before the activity does. The flow then branches on what
 * the pop-up shows: an early end, a password form, an OTP read from an SMS, or an OTP typed by
 * hand. Except for the early end, every branch reports the payment result and waits, so the
 * pop-up's reaction is printed too.
 */
package merchantapp;

import com.fenrorio.citrusbrowser.R;
import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentStatus;
import com.fenrorio.citrusbrowser.listener.EventDispatcher.EventType;

import gatewaystub.GatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The merchant app's part, start to end, printed step by step. Run it with the README's start
 * command; each input is a -Dexample.NAME=VALUE property (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

    private final MerchantApp merchant = new MerchantApp();
    /**
     * Index of the first entry in received not yet printed, so each print shows only the new
     * commands.
     */
    private int shownCommands = 0;

    private static String input(String name, String otherwise) {
        String value = System.getProperty("example." + name);
        // An unset or empty property falls back to the default, so -Dexample.sms= counts as no
        // SMS.
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private void print(String step) {
        System.out.println("== " + step);
        for (; shownCommands < merchant.received.size(); shownCommands++) {
            System.out.println("   web view <- " + merchant.received.get(shownCommands));
        }
        // Once the activity is finishing, its texts are no longer listed.
        System.out.println("   screen: " + (merchant.activity.isFinishing() ? "(closed, activity finished)" : merchant.visibleTexts()));
    }

    private boolean shown(int id) {
        // False when the view is absent as well as when it or an ancestor is hidden.
        return merchant.activity.findViewById(id) != null && merchant.activity.findViewById(id).isShown();
    }

    @Test
    public void run() throws Exception {
        boolean smsPermission = Boolean.parseBoolean(input("smsPermission", "true"));
        String sms = input("sms", null);
        GatewayStub.start();
        // valueOf throws IllegalArgumentException for a screen name other than HALF or
        // ONE_QUARTER; with a token, config passes on only the card's first and last four digits.
        merchant.start(MerchantApp.config(input("card", "4111111111111111"), input("token", null), input("amount", "100.00"),
                Boolean.parseBoolean(input("autoSubmit", "true")), NativeScreenType.valueOf(input("screen", "HALF"))), smsPermission);
        merchant.idle(1000);
        print("started CitrusBrowserActivity");
        // The denial is delivered as the user's answer to the request made during start; with no
        // request made, this step throws.
        if (!smsPermission) {
            merchant.answerSmsPermission(false);
            print("denied the SMS permission");
        }

        merchant.dispatch(EventType.PAGE_TIMER_START);
        merchant.idle(2000);
        print("dispatched PAGE_TIMER_START, 2 s later");
        // A finished activity or the register-card text ends the run after a further 4 s, with no
        // result reported.
        if (merchant.activity.isFinishing() || shown(R.id.otpRegisterCardTxtId)) {
            merchant.idle(4000);
            print("4 s later");
            return;
        }

        if (shown(R.id.requestOTPBtnId)) {
            merchant.tap(R.id.requestOTPBtnId);
            // With the permission denied, the latest request is answered no again.
            if (!smsPermission) {
                merchant.answerSmsPermission(false);
            }
            merchant.idle(600);
            print("tapped Request OTP");
        }
        // Exactly one path runs: the password form when it is shown, else the SMS when one was
        // given, else the OTP typed by hand.
        if (shown(R.id.enterPasswordEditTextId)) {
            merchant.type(R.id.enterPasswordEditTextId, input("password", "1234"));
            merchant.tap(R.id.submitPasswordBtnId);
            merchant.idle(1500);
            print("typed the password and tapped Submit");
        } else if (sms != null) {
            // The sender is the first of the bank SMS names in the bin config that the look-up
            // loaded.
            String sender = CardConfigManager.getInstance(merchant.app).getBinConfig().getBankSmsNames().getString(0);
            merchant.receiveSms(sender, sms);
            print("SMS from " + sender + ": " + sms);
            merchant.idle(5000);
            print("5 s later");
            // When Confirm is still on screen after the wait, the example taps it, as a user would
            // for a prefilled OTP.
            if (shown(R.id.otpConfirmBtnId)) {
                merchant.tap(R.id.otpConfirmBtnId);
                merchant.idle(1500);
                print("tapped Confirm on the prefilled OTP");
            }
        } else {
            if (shown(R.id.enterOTPYourselfTextViewId)) {
                merchant.tap(R.id.enterOTPYourselfTextViewId);
                print("tapped Enter OTP yourself");
            }
            merchant.type(R.id.enterOtpEditTextId, input("otp", "123456"));
            merchant.tap(R.id.otpConfirmBtnId);
            merchant.idle(1500);
            print("typed the OTP and tapped Confirm");
        }

        // valueOf throws for a result other than SUCCESS, FAILED, CANCELLED or OTHERS.
        merchant.report(PaymentStatus.valueOf(input("result", "SUCCESS")));
        merchant.idle(1000);
        print("reported the payment result");
        merchant.idle(3000);
        print("4 s after the result");
    }
}
