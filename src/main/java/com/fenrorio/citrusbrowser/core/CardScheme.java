/*
 * Card networks, each carrying the upper-case code that names it in text.
 */
package com.fenrorio.citrusbrowser.core;

public enum CardScheme {
    MASTER_CARD("MASTERCARD"), VISA("VISA"), MAESTRO("MAESTRO"), RUPAY("RUPAY"), AMEX("AMEX"),
    DINERS("DINERS"), DISCOVER("DISCOVER");

    private final String code;

    CardScheme(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code case-insensitively; an unknown code gives null.
     */
    public static CardScheme fromCode(String cardScheme) {
        // Case is ignored, so "visa" and "Visa" both give VISA; a null code matches nothing, since
        // equalsIgnoreCase(null) is false.
        for (CardScheme scheme : values()) {
            if (scheme.code.equalsIgnoreCase(cardScheme))
                return scheme;
        }

        return null;
    }
}
