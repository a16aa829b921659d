/* Stand-in for the finance base-data module's punctuation of the current language (here the messages' own, Chinese). */
package kd.fi.bd.util;

public class MultiLangPunc {

    public static String fullStop() {
        return "。";
    }

    public static String comma() {
        return "，";
    }
}
