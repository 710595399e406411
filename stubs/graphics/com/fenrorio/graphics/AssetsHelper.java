/*
 * Stand-in for the maker's asset library (com.fenrorio.graphics), which can't be had: only the
 * members this library calls.
 */
package com.fenrorio.graphics;

public class AssetsHelper {

    /**
     * The image name of a card scheme's code, e.g. "VISA" gives "card-visa".
     */
    public static String getCard(String cardSchemeCode) {
        return "card-" + cardSchemeCode.toLowerCase();
    }
}
