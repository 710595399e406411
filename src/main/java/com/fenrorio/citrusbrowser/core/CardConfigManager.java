/*
 * Holds one process-wide set of card rules read from a JSON document and turns a bank, a card type
 * and a card scheme into a flash-card configuration for PaymentConfig. loadConfig must run first:
 * it keeps the BIN-CID, cards and flash-card-configs sections, copies the scheme key names into
 * the static CardSchemeKeys and builds the CardIssuerIds. handleCardPayment then maps the bank to
 * a CID, the CID to a card entry wrapped in BinConfig, the card type and scheme to a version name,
 * and that name to a flash-card section. The last BinConfig and the selected issuer id stay
 * readable afterwards, which is how OtpSmsReceiver gets its sender name and OTP length.
 */
package com.fenrorio.citrusbrowser.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton class which loads json config
 * Parse json configuration to provide configuration for each card
 */
public class CardConfigManager {

    /**
     * Held for PaymentConfig.getInstance; it is whatever context the first getInstance call
     * passed, kept for the life of the singleton.
     */
    private Context context = null;
    private static CardConfigManager instance = null;

    /**
     * Maps an issuing-bank name to a CID string; read only by getCid.
     */
    private JSONObject binCidJson = null;
    private JSONObject acsPages = null;
    /**
     * Card entries keyed by CID; the chosen one is wrapped in a BinConfig.
     */
    private JSONObject cards = null;
    /**
     * Flash-card sections keyed by the scheme version names found in the card entries.
     */
    private JSONObject flashCardConfigs = null;

    /**
     * Set by each handleCardPayment that finds a card entry; null until then, and left as it was
     * when the CID has no entry.
     */
    private CardConfigManager.BinConfig binConfig = null;

    /**
     * Replaced with a fresh object on every loadConfig, even when the Card-Pwd section is absent,
     * in which case all its ids stay null.
     */
    private CardIssuerIds cardIssuerIds = null;

    private CardConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Returns CardConfigManager instance
     * Creates new instance if required
     *
     * @return CardConfigManager {@link CardConfigManager}
     */
    public static CardConfigManager getInstance(Context context) {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner one stops two threads that both saw null from each creating one. Later calls
        // ignore their context argument.
        if (instance == null) {
            synchronized (CardConfigManager.class) {
                if (instance == null) {
                    instance = new CardConfigManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the singleton instance
     */
    public void reset() {
        // Only the static reference is cleared; the next getInstance builds a new manager with no
        // config, so loadConfig has to run again, while code still holding the old reference keeps
        // using it.
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Loads to json object into memory
     *
     * @param jsonObject {@link JSONObject}
     */
    public void loadConfig(JSONObject jsonObject) {
        // Every section is read with opt lookups, so a missing section leaves its field null and
        // later lookups on it fall through without throwing.
        binCidJson = jsonObject.optJSONObject("BIN-CID");
        JSONObject cardsSearchKeywords = jsonObject.optJSONObject("SEARCH-KEYWORDS-CARD");
        acsPages = jsonObject.optJSONObject("acs-pages");
        cards = jsonObject.optJSONObject("cards");
        flashCardConfigs = jsonObject.optJSONObject("flash-card-configs");
        JSONObject cardPasswordIds = jsonObject.optJSONObject("Card-Pwd");

        // Scheme key names are loaded before any BinConfig is built, because BinConfig reads them
        // from CardSchemeKeys when it parses a card entry.
        loadCardSchemeNames(cardsSearchKeywords);
        loadCardIssuerIds(cardPasswordIds);
    }

    /**
     * Handles card payment by fetching card configurations and setting it to
     * payment config
     *
     * @param issuingBank the issuing bank's name in lower case, used to look up the card's CID
     * @param cardType    String holding card type
     * @param cardScheme  Card Scheme {@link CardScheme}
     */
    public void handleCardPayment(String issuingBank, String cardType, CardScheme cardScheme) {
        // Example: bank "somebank" maps in BIN-CID to "CID001", cards["CID001"] becomes the
        // BinConfig, a card type "Debit Card" picks the dc names, VISA picks the visa name among
        // them, and that name selects the flash-card section parsed into PaymentConfig. If any
        // lookup finds nothing, the method stops with PaymentConfig untouched.
        String cid = getCid(issuingBank);
        JSONObject cardConfigJson = getCardConfig(cid);
        if (cardConfigJson != null) {
            binConfig = new CardConfigManager.BinConfig(cardConfigJson);
            CardSchemeNames cardSchemeName = null;
            String cardSchemeVersion = "";
            // The match is case-sensitive and Debit is tested first, so a type mentioning both
            // picks the debit names, while "debit" in lower case matches neither and nothing
            // further happens.
            if (cardType.contains("Debit")) {
                cardSchemeName = binConfig.getDebitCard();
            } else if (cardType.contains("Credit")) {
                cardSchemeName = binConfig.getCreditCard();
            }

            if (cardSchemeName != null) {
                // Each case picks the version name for the scheme and the issuer id: Visa and Amex
                // use their own ids from Card-Pwd, every other scheme uses the Default id.
                // cardIssuerIds must already exist, so loadConfig has to have run.
                switch (cardScheme) {
                    case MASTER_CARD:
                        cardSchemeVersion = cardSchemeName.getMastercard();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getDefault());
                        break;

                    case VISA:
                        cardSchemeVersion = cardSchemeName.getVisa();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getVisa());
                        break;

                    case MAESTRO:
                        cardSchemeVersion = cardSchemeName.getMaestro();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getDefault());
                        break;

                    case RUPAY:
                        cardSchemeVersion = cardSchemeName.getRupay();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getDefault());
                        break;

                    case AMEX:
                        cardSchemeVersion = cardSchemeName.getAmex();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getAmex());
                        break;

                    case DINERS:
                        cardSchemeVersion = cardSchemeName.getDiners();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getDefault());
                        break;

                    case DISCOVER:
                        cardSchemeVersion = cardSchemeName.getDiscover();
                        cardIssuerIds.setSelectedId(cardIssuerIds.getDefault());
                        break;
                }

                // Set Citi bank ID
                if (cid.equalsIgnoreCase("CID003")) {
                    cardIssuerIds.setSelectedId(cardIssuerIds.getCitiId());
                }

                // Get flash card configuration
                JSONObject flashCardConfig = flashCardConfigs != null ? flashCardConfigs.optJSONObject(cardSchemeVersion) : null;

                // Parse configuration into Card config
                if (flashCardConfig != null) {
                    // PaymentConfig is its own singleton; parseConfig receives the whole
                    // flash-card section for the chosen version.
                    PaymentConfig config = PaymentConfig.getInstance(context);
                    config.parseConfig(flashCardConfig);
                }
            }
        }
    }

    /**
     * Returns null only when no BIN-CID section was loaded; the bank name must match a key
     * exactly, and a bank not in the section gets optString's empty-string default instead.
     */
    private String getCid(String issuingBank) {
        String cid = null;
        if (binCidJson != null) {
            cid = binCidJson.optString(issuingBank);
        }
        return cid;
    }

    /**
     * Fetches and returns card config from in-memory json object
     *
     * @param cid String holding cid
     * @return {@link JSONObject} holding card configuration
     */
    private JSONObject getCardConfig(String cid) {
        // Null when no cards section was loaded or it holds no object under this CID.
        JSONObject cardConfig = null;
        if (cards != null) {
            cardConfig = cards.optJSONObject(cid);
        }
        return cardConfig;
    }

    /**
     * For one payment kind, credit or debit, the scheme version names, one per card scheme, as
     * read from a card entry's cc or dc object.
     */
    private class CardSchemeNames {

        private String mastercard = "";
        private String maestro = "";
        private String visa = "";
        private String amex = "";
        private String rupay = "";
        private String diners = "";
        private String discover = "";

        CardSchemeNames(String mastercard,
                        String maestro,
                        String visa,
                        String amex,
                        String rupay,
                        String diners,
                        String discover) {
            this.mastercard = mastercard;
            this.maestro = maestro;
            this.visa = visa;
            this.amex = amex;
            this.rupay = rupay;
            this.diners = diners;
            this.discover = discover;
        }

        public String getMastercard() {
            return mastercard;
        }

        public String getMaestro() {
            return maestro;
        }

        public String getVisa() {
            return visa;
        }

        public String getAmex() {
            return amex;
        }

        public String getRupay() {
            return rupay;
        }

        public String getDiners() {
            return diners;
        }

        public String getDiscover() {
            return discover;
        }
    }

    /**
     * Static, so the names set by the last loadConfig are shared by every BinConfig, including
     * ones built through a later manager instance; each field is the JSON key used to read one
     * scheme's version name.
     */
    static class CardSchemeKeys {
        static String mastercardKey = "";
        static String maestroKey = "";
        static String visaKey = "";
        static String rupayKey = "";
        static String amexKey = "";
        static String dinersKey = "";
        static String discoverKey = "";
    }

    /**
     * Each id is read with optString, so an id missing from Card-Pwd becomes the empty string.
     */
    private void loadCardIssuerIds(JSONObject jsonObject) {
        cardIssuerIds = new CardIssuerIds();
        if (jsonObject != null) {
            cardIssuerIds.setDefault(jsonObject.optString("Default"));
            cardIssuerIds.setAmex(jsonObject.optString("Amex"));
            cardIssuerIds.setVisa(jsonObject.optString("Visa"));
            cardIssuerIds.setCiti(jsonObject.optString("Citi"));
        }
    }

    private void loadCardSchemeNames(JSONObject jsonObject) {
        // When SEARCH-KEYWORDS-CARD is absent the keys keep their previous values. The
        // "mastercard" read below replaces the "master" one, so the mastercard key always comes
        // from "mastercard".
        if (jsonObject != null) {
            // Setting master card key name
            CardSchemeKeys.mastercardKey = jsonObject.optString("master");

            // Setting master card key name
            CardSchemeKeys.mastercardKey = jsonObject.optString("mastercard");

            // Setting maestro card key name
            CardSchemeKeys.maestroKey = jsonObject.optString("maestro");

            // Setting visa card key name
            CardSchemeKeys.visaKey = jsonObject.optString("visa");

            // Setting amex name key
            CardSchemeKeys.amexKey = jsonObject.optString("amex");

            // Setting rupay name key
            CardSchemeKeys.rupayKey = jsonObject.optString("rupay");

            // Setting diners name key
            CardSchemeKeys.dinersKey = jsonObject.optString("diners");

            // Setting discover name key
            CardSchemeKeys.discoverKey = jsonObject.optString("discover");
        }
    }

    public CardIssuerIds getCardIssuerIds() {
        return cardIssuerIds;
    }

    /**
     * Returns the BinConfig of the latest handleCardPayment that found a card entry, or null
     * before that.
     */
    public CardConfigManager.BinConfig getBinConfig() {
        return binConfig;
    }

    /**
     * Issuer ids read from Card-Pwd plus the one chosen for the current payment; selectedId keeps
     * its last value when handleCardPayment stops before the scheme switch.
     */
    public class CardIssuerIds {

        String citi;
        String defaultId;
        String amex;
        String visa;
        String selectedId;

        /**
         * Returns the chosen issuer id rather than a separate name; null until a payment selects
         * one.
         */
        public String getDisplayName() {
            return selectedId;
        }

        public void setSelectedId(String id) {
            this.selectedId = id;
        }

        public String getDefault() {
            return defaultId;
        }

        public void setDefault(String id) {
            this.defaultId = id;
        }

        public String getAmex() {
            return amex;
        }

        public void setCiti(String id) {
            this.citi = id;
        }

        public String getVisa() {
            return visa;
        }

        public void setAmex(String id) {
            this.amex = id;
        }

        public void setVisa(String id) {
            this.visa = id;
        }

        public String getCitiId() {
            return citi;
        }
    }

    /**
     * Wraps one card entry from the cards section: sender names for OTP SMS, OTP length, card
     * details and the credit and debit scheme version names.
     */
    public class BinConfig {
        private JSONObject rootJson;

        private JSONArray bankSmsNames;
        private String cardType = null;
        private String cardScheme = null;
        private String country = null;
        /**
         * Stays -1 only when the entry given was null; otherwise optInt puts 0 here if otplength
         * is missing.
         */
        private int otpLength = -1;

        private JSONObject creditCardJson;
        private JSONObject debitCardJson;
        private JSONObject netBankingJson;

        private CardSchemeNames creditCard = null;
        private CardSchemeNames debitCard = null;
        private CardSchemeNames netBanking = null;

        /**
         * Parses right away, so the getters are filled as soon as the constructor returns.
         */
        BinConfig(JSONObject jsonObject) {
            this.rootJson = jsonObject;
            parseConfig(this.rootJson);
        }

        /**
         * Calling it again overwrites every field from the new object; a null argument leaves
         * everything as it was.
         */
        public void parseConfig(JSONObject jsonObject) {
            if (jsonObject != null) {
                otpLength = jsonObject.optInt("otplength");
                bankSmsNames = jsonObject.optJSONArray("BankSMSName");

                cardType = jsonObject.optString("cardtype");
                cardScheme = jsonObject.optString("cardscheme");
                country = jsonObject.optString("country");
                creditCardJson = jsonObject.optJSONObject("cc");
                debitCardJson = jsonObject.optJSONObject("dc");
                netBankingJson = jsonObject.optJSONObject("nb");

                creditCard = createCreditCard(creditCardJson);
                debitCard = createDebitCard(debitCardJson);
                netBanking = createNetBankingScheme(netBankingJson);
            }
        }

        private CardSchemeNames createNetBankingScheme(JSONObject jsonObject) {
            return null;
        }

        /**
         * Looks up each scheme's version name in the dc object under the key held in
         * CardSchemeKeys; a missing name becomes the empty string, and a null object yields null,
         * which makes handleCardPayment skip the debit case.
         */
        private CardSchemeNames createDebitCard(JSONObject jsonObject) {
            CardSchemeNames dcCardSchemes = null;
            if (jsonObject != null) {
                String mastercard = jsonObject.optString(CardSchemeKeys.mastercardKey);
                String maestro = jsonObject.optString(CardSchemeKeys.maestroKey);
                String visa = jsonObject.optString(CardSchemeKeys.visaKey);
                String amex = jsonObject.optString(CardSchemeKeys.amexKey);
                String rupay = jsonObject.optString(CardSchemeKeys.rupayKey);
                String diners = jsonObject.optString(CardSchemeKeys.dinersKey);
                String discover = jsonObject.optString(CardSchemeKeys.discoverKey);
                dcCardSchemes = new CardSchemeNames(mastercard, maestro, visa, amex, rupay, diners, discover);
            }
            return dcCardSchemes;
        }

        /**
         * Same lookup as createDebitCard, applied to the cc object.
         */
        private CardSchemeNames createCreditCard(JSONObject jsonObject) {
            CardSchemeNames ccCardSchemes = null;
            if (jsonObject != null) {
                String mastercard = jsonObject.optString(CardSchemeKeys.mastercardKey);
                String maestro = jsonObject.optString(CardSchemeKeys.maestroKey);
                String visa = jsonObject.optString(CardSchemeKeys.visaKey);
                String amex = jsonObject.optString(CardSchemeKeys.amexKey);
                String rupay = jsonObject.optString(CardSchemeKeys.rupayKey);
                String diners = jsonObject.optString(CardSchemeKeys.dinersKey);
                String discover = jsonObject.optString(CardSchemeKeys.discoverKey);
                ccCardSchemes = new CardSchemeNames(mastercard, maestro, visa, amex, rupay, diners, discover);
            }
            return ccCardSchemes;
        }

        public CardSchemeNames getCreditCard() {
            return creditCard;
        }

        public CardSchemeNames getDebitCard() {
            return debitCard;
        }

        /**
         * OtpSmsReceiver uses only the first element, as the expected SMS sender.
         */
        public JSONArray getBankSmsNames() {
            return bankSmsNames;
        }

        public int getOtpLength() {
            return otpLength;
        }
    }

}
