/*
 * Builds a lower-cased character trie of the listed words once, in a lazily created singleton.
 * replaceSensitiveWord walks the text left to right and asks checkSensitiveWord for the length of
 * a listed word at each position. A match is masked character by character and skipped; any other
 * character is copied. The trie is only read after construction.
 */
package com.meldevo.tool.sensitive;

import android.content.Context;

import com.meldevo.tool.Logd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 敏感词过滤 (DFA). The words come from the asset sensitive_words.txt (UTF-8, one word a line);
 * matching ignores case. matchType 1 takes the shortest listed word at a position, 2 the longest.
 */
public class SensitivewordFilter {

    private static final String TAG = "SensitivewordFilter";
    private static final String WORDS_ASSET = "sensitive_words.txt";
    /** 最小匹配 */
    private static final int MIN_MATCH = 1;

    /**
     * Created once by getInstance; the Context passed on later calls is ignored.
     */
    private static SensitivewordFilter instance;

    /** DFA: char -> next node; a node holding END is the last char of a word */
    private final Map<Character, Object> root = new HashMap<Character, Object>();
    private static final Character END = '\0';

    private SensitivewordFilter(Context context) {
        // Counts every non-empty line, including duplicates. A repeated word adds nothing to the
        // trie but still raises the count.
        int count = 0;
        InputStream in = null;
        try {
            in = context.getAssets().open(WORDS_ASSET);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String word = line.trim();
                if (!word.isEmpty()) {
                    addWord(word);
                    count++;
                }
            }
        } catch (Exception e) {
            // A failed read keeps whatever words were loaded before the error. With an empty trie,
            // replaceSensitiveWord returns the text unchanged.
            Logd.e(TAG, "敏感词库读取失败: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        Logd.i(TAG, "敏感词数量: " + count);
    }

    public static synchronized SensitivewordFilter getInstance(Context context) {
        if (instance == null) {
            instance = new SensitivewordFilter(context);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void addWord(String word) {
        Map<Character, Object> node = root;
        for (int i = 0; i < word.length(); i++) {
            // Words are lower-cased here and text characters in checkSensitiveWord, so a listed
            // "Ab" matches "aB".
            Character c = Character.toLowerCase(word.charAt(i));
            Map<Character, Object> next = (Map<Character, Object>) node.get(c);
            if (next == null) {
                next = new HashMap<Character, Object>();
                node.put(c, next);
            }
            node = next;
        }
        // END sits beside the child keys, so "ab" and "abc" share one path and both are recorded.
        node.put(END, Boolean.TRUE);
    }

    /**
     * Length of the listed word starting at begin (0 when none).
     */
    @SuppressWarnings("unchecked")
    private int checkSensitiveWord(String txt, int begin, int matchType) {
        Map<Character, Object> node = root;
        int matched = 0;
        for (int i = begin; i < txt.length(); i++) {
            node = (Map<Character, Object>) node.get(Character.toLowerCase(txt.charAt(i)));
            if (node == null) {
                break;
            }
            // With listed words "ab" and "abc" and text "abcd" from position 0, MIN_MATCH stops at
            // 2, while any other matchType continues to 3.
            if (node.containsKey(END)) {
                matched = i - begin + 1;
                if (matchType == MIN_MATCH) {
                    break;
                }
            }
        }
        // A matched prefix alone gives 0. With only "abc" listed, the text "abx" returns 0.
        return matched;
    }

    /**
     * 替换敏感字字符: every char of a listed word found in txt becomes replaceChar.
     * e.g. ("oh shit", 1, "*") gives "oh ****".
     */
    public String replaceSensitiveWord(String txt, int matchType, String replaceChar) {
        if (txt == null || txt.isEmpty()) {
            return txt;
        }
        StringBuilder result = new StringBuilder(txt.length());
        int i = 0;
        while (i < txt.length()) {
            // One trie walk per start position. After a match the scan jumps past it, so words
            // overlapping its end are not checked from inside it.
            int length = checkSensitiveWord(txt, i, matchType);
            if (length > 0) {
                for (int j = 0; j < length; j++) {
                    // replaceChar is appended once per matched char. A two-character replaceChar
                    // such as "##" makes a 3-char match six characters long.
                    result.append(replaceChar);
                }
                i += length;
            } else {
                // No listed word starts here, so only this one character is copied and the next
                // position is tried.
                result.append(txt.charAt(i));
                i++;
            }
        }
        return result.toString();
    }
}
