/*
 * Custom view that measures and draws a math expression tree held in an MTex. The expression comes
 * from the constructor or from the strFn XML attribute parsed by DerivF.ParseFnStr, and Init falls
 * back to a default font size and to the expression "0". onMeasure sizes the view exactly to the
 * expression's computed size, and onDraw renders it from the left edge.
 */
package com.GalriMex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.GalriMex.DerivCalcFree.DerivF;
import com.GalriMex.DerivCalcFree.Formula.MTex;
import com.GalriMex.DerivCalcFree.Formula.Size;
import com.GalriMex.DerivCalcFree.FracNum.FracDim;
import com.GalriMex.DerivCalcFree.FracNum.MathCore;
import com.GalriMex.DerivCalcFree.R;
import com.GalriMex.DerivCalcFree.RetObj;

//ImgMath tag is like <ImageView> but insted of image it Draw Expresion include (Fraction, Root, Super , Exp, ...)
public class ImgMath extends View {

    private MTex mTex;
    private FracDim fracDim;
    private int BaseFontSize;

    public ImgMath(Context context, AttributeSet attrs, int defStyle)  {
        super(context, attrs, defStyle);
        Init(context, attrs);
    }
    public ImgMath(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);
    }
    public ImgMath(Context context)  {
        super(context);
        Init(context,null);
    }
    /**
     * Sets mTex and the font size before Init, so Init's defaults apply only where these are null
     * or 0.
     */
    public ImgMath(Context context, MTex mTex, int BaseFontSize)  {
        super(context);
        this.mTex = mTex;
        this.BaseFontSize = BaseFontSize;
        Init(context,null);
    }

    /**
     * Applies only the strFn attribute, then fills in defaults for anything still unset.
     */
    public void Init(Context context, AttributeSet attrs) {
        fracDim = new FracDim();

        if (attrs != null) {

            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImgMath);

            final int N = ta.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = ta.getIndex(i);
                switch (attr) {
                    // formula string attribute
                    case R.styleable.ImgMath_strFn:
                        String strFn = ta.getString(attr);
                        // The parsed expression is kept only when Obj1 is null; otherwise mTex
                        // stays unset and the "0" fallback below applies.
                        RetObj FnObj = DerivF.ParseFnStr(strFn, context);
                        if( FnObj.Obj1==null)
                            mTex = (MTex)FnObj.Obj3;
                        break;
                }
            }
            //Give back the TypedArray to the system so it can be reused
            ta.recycle();
        }

        if(BaseFontSize==0)  BaseFontSize= MathCore.iFontSize;
        if(mTex==null) mTex = new MTex(MTex.FT_LINE, "0", null);
    }

    /**
     * The measure specs are ignored: the view always asks for the expression's own size, truncated
     * to whole pixels.
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {

        //Set View Size
        Size size = mTex.getSize(BaseFontSize);
        setMeasuredDimension((int)size.Width,(int)size.Height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws at x 0 and at y equal to the expression's vertical center from mTex.size, after
        // setting the drawing color through MathCore.
        MathCore.ChangeColor(false);
        mTex.Draw(canvas, 0, mTex.size.vCenter);
    }

}
