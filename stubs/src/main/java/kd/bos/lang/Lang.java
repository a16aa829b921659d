/* Stand-in for the host platform's languages: the current one is Simplified Chinese. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
