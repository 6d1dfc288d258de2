/*
 * Mutable box metrics for one formula part: width, height, vCenter as the distance from the box
 * top down to the alignment line, and the font size they were measured at.
 */
package com.GalriMex.DerivCalcFree.Formula;

public class Size {
    public float Width, Height, vCenter;
    public int FontSize;

    public Size(float Width, float Height, float vCenter, int FontSize) {
        this.Width = Width;
        this.Height = Height;
        this.vCenter = vCenter;
        this.FontSize = FontSize;
    }

    public Size () {
        // The chained assignment sets the int FontSize to 0 first, and that value is widened to
        // float for the other fields.
        Width = Height = vCenter = FontSize = 0;
    }

    /**
     * Returns a separate object, so later changes to this size, such as the bracket widening in
     * MTex, leave the copy unchanged.
     */
    public Size Clone() {
        return new Size(Width, Height, vCenter,FontSize);
    }

    /**
     * Copies all four fields into this object instead of swapping references, so every holder of
     * this Size sees the new values.
     */
    public void Set(Size size) {
        Width = size.Width;
        Height = size.Height;
        vCenter = size.vCenter;
        FontSize = size.FontSize;
    }

    public void Set(float Width, float Height, float vCenter,int FontSize) {
        this.Width = Width;
        this.Height = Height;
        this.vCenter = vCenter;
        this.FontSize = FontSize;
    }
}
