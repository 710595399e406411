/*
 * Small string helpers for finding digits in text and for formatting card numbers for display.
 */
package com.fenrorio.citrusbrowser.util;

public class CardNumberUtils {

    /**
     * Splits the text on runs of non-digits and returns the first group of exactly the required
     * length, or "" if none matches. For example, "ab 12-3456 x" with length 4 gives "3456".
     * Leading non-digits produce an empty first group, which is skipped unless the required length
     * is 0.
     */
    public static String findDigitGroup(String str, int requiredLength) {
        String[] groups = str.split("\\D+"); // split around non-digits
        String digitGroup = "";
        if(groups.length != 0) {
            for (String group : groups) {
                if (group.length() == requiredLength) {
                    digitGroup = group;
                    break;
                }
            }
        }
        return digitGroup;
    }

    /**
     * The loop stops at the original length, while positions move through the growing builder.
     * "1234567812345678" gives "1234 XXXX XXXX 5678": spaces go in at 4, 9 and 14, and only the
     * first two groups after them are masked.
     */
    public static String maskCardNumber(String cardNumber) {

        // groups of four digits separated by spaces, the second and third group masked
        StringBuilder builder = new StringBuilder(cardNumber);
        int position = 4;
        int counter = 0;
        while(position < cardNumber.length()) {
            builder.insert(position, " ");
            if(counter < 2) {
                builder.replace(position + 1, position + 5, "XXXX");
            }
            position += 5;
            counter++;
        }
        return builder.toString();
    }
}
