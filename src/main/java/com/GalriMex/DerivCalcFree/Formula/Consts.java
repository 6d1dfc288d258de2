/*
 * Layout ratios for drawing formulas. Most are multiplied by a font size to get pixels; some are
 * multiplied by a measured height instead.
 */
package com.GalriMex.DerivCalcFree.Formula;

public class Consts {
    /**
     * Share of the base's height counted in an exponent box: height = base height * 0.5 + exponent
     * height, e.g. base 20 and exponent 13 give 23.
     */
    public static final float ascentExp = 0.5f;
    public static final float hFont = 1.1640625f;
    public static final float hPadd = 0.2f;
    public static final float vPadd = 0.1f;
    /**
     * Multiplied by the radicand height to place the start of the radical tail above the bottom
     * edge, e.g. height 30 starts it 15 up.
     */
    public static final float hTailRadical = 0.5f;
    public static final float hDash = 0.5f;
    public static final float wRadical = 0.6f;
    public static final float wLine = 0.05f;
    /**
     * Scaled by the bracketed content's height rather than the font size, so content 40 high gets
     * brackets 6 wide.
     */
    public static final float wBracket = 0.15f;
    public static final float wDash = 0.1f;
    public static final float wLineDash = 0.07f;
    public static final float wLineBracket = 0.09f;
    public static final float RDot = 0.1f;
    public static final float hVincRise = 0.2f;
    public static final float MinusLen = 0.6f;
    public static final float GapLine = 0.5f;
}
