/*
 * Rewrites a phrase so that each standalone run of two to eight capital letters is spelled out
 * letter by letter. For example, "打开NFC功能" becomes "打开N F C功能", while "USBs" and "iOS" stay as
 * they are because a Latin letter touches the run.
 */
package com.lanvevio.jiplus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 把独立的 2–8 位大写英文缩写拆成以空格分隔的单个字母。 */
final class AcronymSpacer {
    /**
     * The lookarounds test only ASCII letters, so digits, spaces and CJK characters next to a run
     * still count as word boundaries.
     */
    private static final Pattern ACRONYM_PATTERN = Pattern.compile("(?<![A-Za-z])[A-Z]{2,8}(?![A-Za-z])");

    static String spaceOutAcronyms(String phrase) {
        Matcher matcher = ACRONYM_PATTERN.matcher(phrase);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String acronym = matcher.group();
            StringBuilder spaced = new StringBuilder();
            for (int i = 0; i < acronym.length(); i++) {
                if (i > 0) spaced.append(' ');
                spaced.append(acronym.charAt(i));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(spaced.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
