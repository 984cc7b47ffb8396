package com.cysatro.nxl;

/**
 * What a file's policy lets its users do; each right is one bit of the int form.
 */
public enum Rights {
    VIEW, DOWNLOAD, WATERMARK, SHARE;

    public static int toInt(Rights[] rights) {
        int value = 0;
        if (rights != null) {
            for (Rights right : rights) {
                // Each right sets the bit at its ordinal, so reordering the constants changes
                // stored values. For example, VIEW and SHARE give 1 | 8 = 9, and a null array
                // gives 0.
                value |= 1 << right.ordinal();
            }
        }
        return value;
    }
}
