// Stand-in for the maker's shared library (com.welteren.core): joins a list of values with a separator sign.
package com.welteren.core.utils;

import java.util.List;

public class DataConvertUtils {

    /** Plain join: a,b,c */
    public static String getStrByStr(SignEnum sign, List<String> values) {
        return values == null ? "" : String.join(sign.getSign(), values);
    }

    /** SQL list of quoted values: 'a','b' (quotes inside a value are doubled). */
    public static String getSqlStrByStr(SignEnum sign, List<String> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(sign.getSign());
                }
                sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }
}
