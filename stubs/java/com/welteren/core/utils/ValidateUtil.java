// Stand-in for the maker's shared-library ValidateUtil: tests a whole text against a caller's regular expression.
package com.welteren.core.utils;

import java.util.regex.Pattern;

public class ValidateUtil {

    /** True when the whole value matches regex (callers pass e-mail, phone, digit and IPv4 patterns). */
    public static boolean check(String regex, String value) {
        if (regex == null || value == null) {
            return false;
        }
        return Pattern.compile(regex).matcher(value).matches();
    }
}
