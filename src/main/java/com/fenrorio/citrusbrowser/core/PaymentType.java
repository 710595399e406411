/*
 * Maps a payment code, ignoring case, to a payment kind: CC, DC and NB to their kinds, anything
 * else including null to UNKNOWN.
 */
package com.fenrorio.citrusbrowser.core;

public enum PaymentType {
    CREDIT_CARD, DEBIT_CARD, NET_BANKING, UNKNOWN;

    public static PaymentType fromCode(String paymentType) {
        if ("CC".equalsIgnoreCase(paymentType))
            return CREDIT_CARD;

        if ("DC".equalsIgnoreCase(paymentType))
            return DEBIT_CARD;

        if ("NB".equalsIgnoreCase(paymentType))
            return NET_BANKING;

        return UNKNOWN;
    }
}
