/*
 * Watches incoming SMS broadcasts for a one-time password from the card's bank and republishes it
 * inside the app. The expected sender name and OTP length come from the BinConfig that
 * CardConfigManager set during the last card payment; a match is sent as a local broadcast
 * carrying the digits.
 */
package com.fenrorio.citrusbrowser.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.PaymentConfig;
import com.fenrorio.citrusbrowser.util.CardNumberUtils;

import org.json.JSONException;

public class OtpSmsReceiver extends BroadcastReceiver {

    /**
     * Kept between broadcasts, so a failed config read reuses the previous sender name.
     */
    private String bankSmsName;
    private int otpLength;

    public OtpSmsReceiver(PaymentConfig paymentConfig) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get bundles
        Bundle bundle = intent.getExtras();
        String otp = "";

        if (bundle != null) {
            // Get sms object array (pdus)
            Object[] pdus = (Object[]) bundle.get("pdus");

            SmsMessage[] messages = new SmsMessage[pdus.length];

            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                // If no card payment has set a BinConfig, or it lacks sender names, the exception
                // is caught and the message is checked against whatever name is already stored.
                try {
                    CardConfigManager manager = CardConfigManager.getInstance(context);
                    bankSmsName = manager.getBinConfig().getBankSmsNames().getString(0);
                    otpLength = manager.getBinConfig().getOtpLength();
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // The sender match is by substring, and the loop stops at the first matching
                // message.
                if (bankSmsName != null && messages[i].getOriginatingAddress().contains(bankSmsName)) {
                    otp = CardNumberUtils.findDigitGroup(messages[i].getMessageBody(), otpLength);
                    break;
                }
            }

            // Nothing is broadcast when no message matched or findDigitGroup returned an empty
            // result.
            if (!TextUtils.isEmpty(otp)) {
                Intent otpIntent = new Intent("com.fenrorio.flash.otp.AUTO_READ_OTP");
                otpIntent.putExtra("INTENT_EXTRA_AUTO_OTP", otp);
                LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
            }
        }
    }
}
