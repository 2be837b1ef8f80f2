// Stand-in for the Kingdee Cosmic platform (kd.bos): languages; the current one is Simplified Chinese here.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
