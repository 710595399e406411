/*
 * Keeps one shared object per process that holds card details and a bank's page-scripting setup.
 * Callers get it through getInstance, fill it with parseCardInfo (issuing bank, card type, scheme)
 * and parseConfig (UI flags and JavaScript snippets), then read it through the getters.
 * getSetOtpJs and getSetPasswordJs put user input into the stored script templates. clearInstance
 * drops the shared reference, so the next getInstance builds a fresh object with defaults.
 */
package com.fenrorio.citrusbrowser.core;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorio.graphics.AssetsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentConfig {
    // Card Info
    private CardScheme cardScheme;
    private String cardType;
    private Bank bank;
    private String issuingBank;

    /**
     * Only the context passed to the first getInstance call is kept; context arguments on later
     * calls are ignored.
     */
    private Context context;
    private String cardPrefix;
    private String cardSuffix;
    private String bankCode;
    private JSONArray cardSchemes;

    private boolean bypassSendOtpBtn = false;
    private boolean bypassEnterPasswordBtn = false;
    private boolean hideResendBtn = false;
    private boolean showEnterPassword;

    private static PaymentConfig instance = null;

    // JavaScripts
    private String sendOtpJs;
    private String resendOtpJs;
    private String setOtpJs;
    private String enterPasswordJs;
    private String setPasswordJs;
    private String passwordTxnJs;
    private String otpTxnJs;

    String bankId;
    String cardImage;

    /**
     * The scripts start as empty strings rather than null, so the getters and the replace calls
     * work even before parseConfig runs.
     */
    private PaymentConfig(Context context) {
        this.sendOtpJs = "";
        this.resendOtpJs = "";
        this.setOtpJs = "";
        this.setPasswordJs = "";
        this.enterPasswordJs = "";
        this.passwordTxnJs = "";
        this.otpTxnJs = "";
        this.cardPrefix = null;
        this.cardSuffix = null;
        this.bankCode = null;
        this.issuingBank = null;
        this.cardType = null;
        this.cardSchemes = null;
        this.bypassSendOtpBtn = false;
        this.bypassEnterPasswordBtn = false;
        this.hideResendBtn = false;
        this.cardScheme = null;
        this.bank = null;
        this.bankId = null;
        this.cardImage = null;
        this.context = context;
    }

    /**
     * Uses double-checked locking so that only one thread creates the shared object on first use.
     */
    public static PaymentConfig getInstance(Context context){
        if(instance==null){
                synchronized (PaymentConfig.class){
                    if(instance == null){
                       instance = new PaymentConfig(context);
                    }
            }
        }
        return instance;
    }

    /**
     * optString returns "" for a missing key, so these fields are never null after this call. The
     * bank lookup runs only when an issuing bank name is present.
     */
    public void parseCardInfo(JSONObject jsonObject) {
        this.issuingBank = jsonObject.optString("issuingbank");
        this.cardType = jsonObject.optString("cardtype");
        cardScheme = CardScheme.fromCode(jsonObject.optString("cardscheme"));

        if (!TextUtils.isEmpty(this.issuingBank)) {
            setBankFromName(issuingBank);
        }
    }

    /**
     * A null config changes nothing. If the "Config" or "js" section is missing, that group of
     * fields keeps its earlier values. Inside a present section, a missing flag becomes false and
     * a missing script becomes "". Exceptions are printed and swallowed.
     */
    public void parseConfig(JSONObject config) {

        if (config != null) {
            try {
                JSONObject configJson = config.optJSONObject("Config");
                if (configJson != null) {
                    this.bypassSendOtpBtn = configJson.optBoolean("BypassSendOTPBtn");
                    this.bypassEnterPasswordBtn = configJson.optBoolean("BypassEnterPasswordBtn");
                    this.hideResendBtn = configJson.optBoolean("hideResendBtn");
                    this.showEnterPassword = configJson.optBoolean("showEnterPassword");
                }

                JSONObject jsJson = config.optJSONObject("js");
                if (jsJson != null) {
                    this.otpTxnJs = jsJson.optString("OTPTxnJS");
                    this.passwordTxnJs = jsJson.optString("PasswordTxnJS");
                    this.enterPasswordJs = jsJson.optString("EnterPasswordJS");
                    this.setPasswordJs = jsJson.optString("SetPasswordJS");
                    this.sendOtpJs = jsJson.optString("SendOTPJS");
                    this.setOtpJs = jsJson.optString("SetOTPJS");
                    this.resendOtpJs = jsJson.optString("ResendOTPJS");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Compares the whole name, ignoring case, against each known spelling and sets bankCode, bank
     * and bankId together. For example, "icici bank ltd" gives "icici" and "CID001". A name that
     * matches nothing leaves the three fields as they were.
     */
    private void setBankFromName(String name) {
        if (name.equalsIgnoreCase("SBI BANK")
                || name.equalsIgnoreCase("SBI(Maestro)")
                || name.equalsIgnoreCase("SBI CARDS & PAYMENTS")
                || name.equalsIgnoreCase("State Bank of India")) {
            bankCode = "sbi";
            bank = Bank.SBI_BANK;
            bankId = "CID005";
        } else if (name.equalsIgnoreCase("ICICI BANK")
                || name.equalsIgnoreCase("ICICI BANK LTD")) {
            bankCode = "icici";
            bank = Bank.ICICI_BANK;
            bankId = "CID001";
        } else if (name.equalsIgnoreCase("HDFC BANK")
                || name.equalsIgnoreCase("HDFC BANK LIMITED")
                || name.equalsIgnoreCase("HDFC BANK LIMITED(Maestro)")) {
            bankCode = "hdfc";
            bank = Bank.HDFC_BANK;
            bankId = "CID010";
        } else if (name.equalsIgnoreCase("AXIS BANK")
                || name.equalsIgnoreCase("Axis Bank Limited")) {
            bankCode = "axis";
            bank = Bank.AXIS;
            bankId = "CID002";
        } else if (name.equalsIgnoreCase("KOTAK MAHINDRA BANK")
                || name.equalsIgnoreCase("Kotak Mahindra Bank Ltd")) {
            bankCode = "kotak";
            bank = Bank.KOTAK_MAHINDRA_BANK;
            bankId = "CID033";
        } else if (name.equalsIgnoreCase("CITI BANK") || name.equalsIgnoreCase("CITI BANK LTD")
                || name.equalsIgnoreCase("CITI BANK LTD(Maestro)")) {
            bankCode = "citi";
            bank = Bank.CITI_BANK;
            bankId = "CID003";
        }
    }

    /**
     * Only the static reference is cleared; objects already held by callers keep their state.
     */
    public void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public boolean isHideResendBtn() {
        return hideResendBtn;
    }

    public boolean isBypassEnterPasswordBtn() {
        return bypassEnterPasswordBtn;
    }

    public boolean isBypassSendOtpBtn() {
        return bypassSendOtpBtn;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public String getResendOtpJs() {
        return resendOtpJs;
    }

    /**
     * Replaces every occurrence of the literal "123456" in the stored template with the given OTP.
     */
    public String getSetOtpJs(String otp) {
        return setOtpJs.replace("123456", otp);
    }

    public String getSendOtpJs() {
        return sendOtpJs;
    }

    /**
     * Replaces every occurrence of the literal text "password" anywhere in the template, not just
     * one marker.
     */
    public String getSetPasswordJs(String password) {
        return setPasswordJs.replace("password", password);
    }

    public String getEnterPasswordJs() {
        return enterPasswordJs;
    }

    public boolean isShowEnterPassword() {
        return showEnterPassword;
    }

    public String getPasswordTxnJs() {
        return passwordTxnJs;
    }

    public String getOtpTxnJs() {
        return otpTxnJs;
    }

    public String getCardType() {
        return cardType;
    }

    public CardScheme getCardScheme() {
        return cardScheme;
    }

    public String getBankId() {
        return bankId;
    }

    /**
     * The scheme must be non-null because getCode is called on it. The looked-up image is also
     * stored in cardImage.
     */
    public String getCardImage(CardScheme cardScheme) {
        cardImage = AssetsHelper.getCard(cardScheme.getCode());
        return cardImage;
    }
}
