/*
 * Issuing banks the library names; declaration order fixes each constant's ordinal.
 */
package com.fenrorio.citrusbrowser.core;

public enum Bank {
    SBI_BANK, ICICI_BANK, HDFC_BANK, AXIS, KOTAK_MAHINDRA_BANK, CITI_BANK
}
