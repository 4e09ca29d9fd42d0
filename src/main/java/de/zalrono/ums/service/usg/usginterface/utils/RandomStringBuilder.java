/*
 * Builds numeric tokens from SecureRandom, either with a given length or with the default length
 * from DefaultValues.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import de.zalrono.ums.service.usg.usginterface.constants.DefaultValues;

import java.security.SecureRandom;

public class RandomStringBuilder {

    public static String createRandomTokenWithDefaultLength() {
        return createRandomToken(DefaultValues.RANDOM_TOKEN_MAX_LENGTH);
    }

    // Builds a token of random decimal digits
    public static String createRandomToken(int maxLength) {
        String chars = "0123456789";
        int numChars = chars.length();
        StringBuilder stringBuilder = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        // Appends one digit per pass until the length reaches maxLength, so the result has exactly
        // maxLength digits, e.g. 6 gives six digits. Zero or a negative value gives an empty
        // string.
        while (stringBuilder.length() < maxLength) {
            int index = rnd.nextInt(numChars);
            stringBuilder.append(chars.charAt(index));
        }
        return stringBuilder.toString();
    }

}
