/*
 * Checks what starting CitrusBrowserActivity loads before the user acts: the flash config, fetched
 * on first run and read from FlashConfigStore afterwards, and the card look-up that fills
 * PaymentConfig from a card number or a token. Each test builds a config with MerchantApp.config
 * and starts through merchant, then reads PaymentConfig, the store, the screen or ShadowLog. The
 * last test stops GatewayStub to cover failing look-ups and restarts it in finally, so later steps
 * and tests have a server.
 */
package com.fenrorio.citrusbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorio.citrusbrowser.core.CardScheme;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentConfig;
import com.fenrorio.citrusbrowser.util.FlashConfigStore;

import gatewaystub.GatewayStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import merchantapp.MerchantApp;

/** The flash config and the card look-up. */
public class CardLookupTest extends PopupTestBase {

    /**
     * PaymentConfig's shared instance, which holds the look-up's results.
     */
    private PaymentConfig card() {
        return PaymentConfig.getInstance(merchant.app);
    }

    @Test
    public void firstStartFetchesAndStoresTheConfig() throws Exception {
        // Nothing is stored before the first start, so the config has to come from the server.
        assertFalse(FlashConfigStore.hasConfig(merchant.app));
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);

        JSONObject stored = new JSONObject(FlashConfigStore.readConfig(merchant.app));
        // BIN-CID maps a lower-case bank name to its bank id.
        assertEquals("CID010", stored.getJSONObject("BIN-CID").getString("hdfc bank"));
    }

    @Test
    public void laterStartReadsTheStoredConfig() throws Exception {
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        JSONObject stored = new JSONObject(FlashConfigStore.readConfig(merchant.app));
        // Changing a script in the stored copy lets the test tell a read of the store from a new
        // fetch.
        stored.getJSONObject("flash-card-configs").getJSONObject("hdfc-cc-visa").getJSONObject("js").put("SendOTPJS", "storedSendOtp();");
        FlashConfigStore.writeConfig(merchant.app, stored.toString());
        merchant.activity.finish();

        // After freshProcess the start sees the edited script, so it read the store instead of
        // fetching.
        freshProcess();
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        assertEquals("storedSendOtp();", card().getSendOtpJs());
    }

    @Test
    public void cardNumberLeadsToTheBanksScriptsAndTheDetailsShow() throws Exception {
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);

        // The card number resolves to bank, type, scheme and bank id, and getSetOtpJs places the
        // given OTP into the bank's script.
        assertEquals("HDFC BANK", card().getIssuingBank());
        assertEquals("Credit", card().getCardType());
        assertEquals(CardScheme.VISA, card().getCardScheme());
        assertEquals("CID010", card().getBankId());
        assertTrue(card().isBypassSendOtpBtn());
        assertEquals("document.getElementById('hdfcOtp').value='654321';", card().getSetOtpJs("654321"));

        TextView amount = (TextView) merchant.activity.findViewById(R.id.payAmountTextId);
        // Two spaces follow "Paying", and only the amount itself is bold.
        assertEquals("Paying  \u20b9 100.00", amount.getText().toString());
        Spanned spanned = (Spanned) amount.getText();
        StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("100.00", spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
        // The number is masked to its first and last four digits, in groups of four.
        assertEquals("4111 XXXX XXXX 1111", merchant.text(R.id.cardTextId));
        assertNotNull(((ImageView) merchant.activity.findViewById(R.id.otpPopupBankImgId)).getDrawable());
        assertNotNull(((ImageView) merchant.activity.findViewById(R.id.otpPopupCardSchemeImgId)).getDrawable());
    }

    @Test
    public void cardTokenIsLookedUpAtTheMetadataService() throws Exception {
        // With a token, config passes on only "5123" and "0346", so the bank must come from the
        // metadata service's answer for the token.
        merchant.start(MerchantApp.config("5123450000000346", "tok-icici-5123", "250.00", true, NativeScreenType.HALF), true);

        assertEquals("ICICI BANK", card().getIssuingBank());
        assertEquals(CardScheme.MASTER_CARD, card().getCardScheme());
        assertEquals("document.forms[0].submit();", card().getOtpTxnJs());
    }

    @Test
    public void oneQuarterScreenShowsNoDetails() throws Exception {
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.ONE_QUARTER), true);
        assertEquals("HDFC BANK", card().getIssuingBank());
        // The look-up still runs, but the quarter-screen pop-up leaves the amount text empty.
        assertEquals("", merchant.text(R.id.payAmountTextId));
    }

    @Test
    public void stoppedServerUnknownBinOrConfigWithoutCardScriptsDoesNotCrash() throws Exception {
        GatewayStub.stop();
        try {
            merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        } finally {
            GatewayStub.start();
        }
        // With the server down no bank is known, each failure is logged once under its own tag,
        // and the pop-up still shows.
        assertNull(card().getIssuingBank());
        assertEquals(1, ShadowLog.getLogsForTag("Flash Config JS error").size());
        assertEquals(1, ShadowLog.getLogsForTag("Bin service error").size());
        assertTrue(merchant.activity.findViewById(R.id.otpPopupScrollViewId).isShown());

        freshProcess();
        // An unknown BIN gives no bank; ShadowLog keeps earlier entries within the test, so the
        // count reaches 2.
        merchant.start(MerchantApp.config("9999991111111111", null, "100.00", true, NativeScreenType.HALF), true);
        assertNull(card().getIssuingBank());
        assertEquals(2, ShadowLog.getLogsForTag("Bin service error").size());

        freshProcess();
        JSONObject stored = new JSONObject(FlashConfigStore.readConfig(merchant.app));
        // A stored config without flash-card-configs still yields the bank, but getOtpTxnJs gives
        // an empty string rather than null.
        stored.remove("flash-card-configs");
        FlashConfigStore.writeConfig(merchant.app, stored.toString());
        merchant.start(MerchantApp.config("4111111111111111", null, "100.00", true, NativeScreenType.HALF), true);
        assertEquals("HDFC BANK", card().getIssuingBank());
        assertEquals("", card().getOtpTxnJs());
    }
}
