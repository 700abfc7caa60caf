/*
 * Converts a wildcard pattern into an anchored regular expression, where * is any run of
 * characters and ? is one character, then tests whole strings against it. Regex metacharacters in
 * the pattern are escaped, so they match literally.
 */
package com.valtaren.enterplorer.browser;

import android.text.TextUtils;

public class CorePattern {

    /**
     * Characters escaped with a backslash; '*' and '?' are absent here, so they reach the wildcard
     * branch.
     */
    private static final char[] ESCAPES = {'$','^','[',']','(',')','{','|','+','\\','.','<','>'};
    private String regexp;

    public static CorePattern compile(String pattern) {
        return new CorePattern(pattern);
    }

    private CorePattern(String pattern) {
        regexp = wildcardToRegexp(pattern);
    }

    /**
     * Empty or null content never matches. Otherwise the whole string must fit, so "*.a.com"
     * becomes "^.*\.a\.com$", which matches "x.a.com" but not "a.com".
     */
    public boolean match(String content) {
        if (TextUtils.isEmpty(content)) return false;
        return content.matches(regexp);
    }

    private String wildcardToRegexp(String wildcard) {
        final StringBuilder s = new StringBuilder("^");
        for (int i = 0; i<wildcard.length(); i++) {
            final char c = wildcard.charAt(i);
            // wildcard * ==> .* in regex
            // wildcard ? ==> .  in regex
            boolean isEscape = false;
            for (char escape : ESCAPES) {
                if (c == escape) {
                    s.append("\\").append(c);
                    isEscape = true;
                    break;
                }
            }
            if (!isEscape){
                if (c == '*') {
                    s.append(".*");
                } else if (c == '?') {
                    s.append(".");
                } else {
                    s.append(c);
                }
            }
        }
        s.append("$");
        return(s.toString());
    }
}
