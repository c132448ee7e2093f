/*
 * Holds the constants of a massage command format: a magic value checked by isMagic, a version, a
 * group size and a table of mode names.
 */
package com.lanvevio.jiplus;

public final class MassageConstants {
    public static final int MAGIC = 624980193;
    public static final int VERSION = 1;
    public static final int GROUP_SIZE = 4;
    /**
     * Semicolon-separated "index=name" pairs for modes 0 to 7.
     */
    public static final String MODE_NAMES =
        "0=结束按摩;1=渐进疏通;2=交替点按;3=循环活络;"
            + "4=放松舒压;5=柔和开背;6=腰部推拿;7=背部推拿";

    public static boolean isMagic(int hex) { return hex == MAGIC; }

    private MassageConstants(){}
}
