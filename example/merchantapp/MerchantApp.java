/*
 * Drives CitrusBrowserActivity inside Robolectric the way a host app would. config fills the
 * shared CitrusBrowserConfig. start grants or denies READ_SMS, registers this object as the
 * WebViewListener and launches the activity, and the other methods then act as the user, the
 * system or the caller. Each action ends with idle, which runs the main looper so posted and
 * delayed work happens before the next step. WebView commands land in received in call order, and
 * visibleTexts and text read what the screen shows. Call start before any method that touches
 * activity, since activity and controller stay null until then.
 */
package merchantapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrorio.citrusbrowser.CitrusBrowserActivity;
import com.fenrorio.citrusbrowser.core.CardDetails;
import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.citrusbrowser.core.FlashPaymentTracker;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentStatus;
import com.fenrorio.citrusbrowser.core.TxnDetails;
import com.fenrorio.citrusbrowser.listener.EventDispatcher;
import com.fenrorio.citrusbrowser.listener.WebViewListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the merchant app that opens the OTP pop-up over its own WebView with the bank's page.
 * Android is the host, played by Robolectric; the gateway's servers, the stand-in in stubs/,
 * are started beforehand (gatewaystub.GatewayStub.start()).
 * Every command and script the pop-up sends to the WebView is kept in {@link #received}.
 */
public class MerchantApp implements WebViewListener {

    /**
     * The Robolectric application; permissions, broadcasts and the singletons' getInstance calls
     * all go through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> received = new ArrayList<>();
    /**
     * Both are null until start runs; controller drives the activity's lifecycle and activity is
     * the instance it created.
     */
    public CitrusBrowserActivity activity;
    public ActivityController<CitrusBrowserActivity> controller;

    /** The config a merchant app builds for a card number or a saved card's token. */
    public static CitrusBrowserConfig config(String cardNumber, String cardToken, String amount,
                                             boolean autoSubmitOtp, NativeScreenType screenType) {
        // getInstance hands back the process-wide config, so each call overwrites the same object
        // and fields set by earlier calls stay until replaced.
        CitrusBrowserConfig config = CitrusBrowserConfig.getInstance(RuntimeEnvironment.getApplication());
        if (cardToken != null) {
            // With a token only the first four and last four digits go along, e.g.
            // "5123450000000346" gives "5123" and "0346"; cardNumber must then be non-null and at
            // least four characters long, or substring throws.
            config.setCardDetails(new CardDetails(null, cardNumber.substring(0, 4), cardNumber.substring(cardNumber.length() - 4), cardToken));
        } else {
            config.setCardDetails(new CardDetails(cardNumber, null, null, null));
        }
        config.setTxnDetails(new TxnDetails(amount, "INR", "CC"));
        config.setAutoSubmitOTP(autoSubmitOtp);
        config.setNativeScreenType(screenType);
        return config;
    }

    /** Starts CitrusBrowserActivity with the config; smsPermission says whether READ_SMS is already granted. */
    public MerchantApp start(CitrusBrowserConfig config, boolean smsPermission) throws Exception {
        // the look-ups run one after another, as AsyncTask's serial executor runs them, on this thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before the activity is built so its first permission check already sees the chosen
        // state.
        if (smsPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        }
        // Registered before launch so commands sent while the activity starts up are recorded too.
        EventDispatcher.getInstance(app).setWebViewListener(this);
        Intent intent = new Intent(app, CitrusBrowserActivity.class);
        // A null config leaves the extra out, so the activity starts with no config at all.
        if (config != null) {
            intent.putExtra("key_citrus_browser_config", config);
        }
        // setup runs create, start and resume and makes the window visible; idle(0) then runs what
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(CitrusBrowserActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
        return this;
    }

    /** Lets time pass on the main thread. */
    public void idle(long millis) {
        // The paused looper's clock moves ahead by millis and every task due by then runs, so
        // postDelayed work fires once its delay falls inside the window; idle(0) runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void dispatch(EventDispatcher.EventType event) {
        // The event goes out with a null argument, then idle lets anything the listeners posted
        // run.
        EventDispatcher.getInstance(app).dispatchEvent(event, null);
        idle(0);
    }

    /** Answers the pop-up's SMS permission request as the user would; the system hands the answer back. */
    public void answerSmsPermission(boolean grant) {
        // Uses the activity's most recent permission request; if none was made, request is null
        // and the steps below throw.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting at the application level first keeps a later permission check in line with the
        // answer; a denial changes nothing here, so it relies on start having denied.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The framework routes a result whose who starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult, with names and results taken from these extras; the single
        // result matches a request for one permission.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle(0);
    }

    /** The phone receives an SMS: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU. */
    public void receiveSms(String sender, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus and format extras are what SmsMessage.createFromPdu is fed from an SMS_RECEIVED
        // intent, one byte array per message part.
        intent.putExtra("pdus", new Object[]{smsDeliverPdu(sender, text)});
        intent.putExtra("format", "3gpp");
        // Only receivers registered with this application get it; idle(0) lets them run and handle
        // what they post.
        app.sendBroadcast(intent);
        idle(0);
    }

    public void tap(int viewId) {
        // performClick calls the click listener at once; idle(0) then runs what it posted.
        activity.findViewById(viewId).performClick();
        idle(0);
    }

    /**
     * No idle here: text watchers run inside setText, but anything they post waits for the next
     * idle.
     */
    public void type(int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    public void report(PaymentStatus status) {
        FlashPaymentTracker.getInstance(app).notifyListeners(status);
        idle(0);
    }

    public String text(int viewId) {
        View view = activity.findViewById(viewId);
        // Gives null when no view has this id; a view that is not a TextView throws
        // ClassCastException.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The texts a user sees now, top to bottom. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        // Starts at the decor view so the activity's whole window is searched.
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden group drops
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            // An empty field shows its hint in brackets and any error is appended in parentheses,
            // e.g. an empty EditText with hint "OTP" and error "Wrong" gives "[OTP] (Wrong)";
            // empty text with no hint and no error is left out.
            if (text.isEmpty() && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (textView.getError() != null) {
                text += " (" + textView.getError() + ")";
            }
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which sets the order of the list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Each WebViewListener call appends one line to received; only loadJS carries a value,
     * prefixed "loadJS ".
     */
    @Override
    public void loadJS(String javascript) {
        received.add("loadJS " + javascript);
    }

    @Override
    public void stopLoading() {
        received.add("stopLoading");
    }

    @Override
    public void hideWebView() {
        received.add("hideWebView");
    }

    @Override
    public void showWebView() {
        received.add("showWebView");
    }

    @Override
    public void goBack() {
        received.add("goBack");
    }

    /**
     * SMS-DELIVER from an alphanumeric sender, GSM 7-bit text: no SMSC, first octet 0x04, the
     * address, protocol id 0, coding 0, a time stamp, then the packed text.
     */
    static byte[] smsDeliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The address is packed first so its byte count is known before it is written.
        byte[] address = packSeptets(sender);
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts semi-octets of the packed sender: "ABCDEF" is 6 × 7 = 42 bits,
        // (42 + 3) / 4 = 11 semi-octets, which fill the 6 bytes packSeptets returns.
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] timeStamp = {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x23};
        pdu.write(timeStamp, 0, timeStamp.length);
        byte[] body = packSeptets(text);
        // The user data length counts characters, not bytes: 8 characters pack into 7 bytes, yet
        // this octet says 8.
        pdu.write(text.length());
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Packs 7-bit characters (letters, digits, space and plain punctuation map to themselves). */
    private static byte[] packSeptets(String text) {
        // Rounds 7 bits per character up to whole bytes: 3 characters need 21 bits, so (21 + 7) /
        // 8 = 3 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // The mask keeps the low 7 bits, so a character above 0x7F loses its top bits.
            int septet = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // A septet starting at bit offset 0 or 1 fits in its byte; from offset 2 on, its high
            // bits spill into the next byte. For "hi", 'h' (0x68) fills bits 0 to 6 of byte 0 and
            // 'i' (0x69) starts at bit 7, so byte 0 becomes 0xE8 and byte 1 gets 0x69 >> 1 = 0x34.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }
}
