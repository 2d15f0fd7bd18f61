package com.fensaza.plugins.cba.utilities;

import java.util.Random;

/**
 * String helpers; random salts keep gate and layout names unique.
 */
public class StringUtils {

    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    /**
     * One shared, non-cryptographic Random is used. Uniqueness is not checked: with 36 symbols, 8
     * characters give 36^8 salts.
     */
    private static final Random RANDOM = new Random();

    /**
     * Returns a random salt of 8 upper case letters and digits.
     */
    public static String getSaltString() {
        return getSaltString(8);
    }

    /**
     * Returns a random string of upper case letters and digits of the given length.
     */
    public static String getSaltString(int length) {
        StringBuilder salt = new StringBuilder();
        // A length of 0 or less gives an empty string.
        while (salt.length() < length) {
            salt.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }
}
