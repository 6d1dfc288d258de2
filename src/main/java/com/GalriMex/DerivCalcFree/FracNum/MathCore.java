/*
 * Keeps shared static paints and font settings, built by the constructor from the theme's large
 * text appearance, and lays out MTex elements as ImgMath child views. The constructor must run
 * before any static method, since they all use these paints. The measuring helpers change
 * textPaint's size as a side effect, so later text drawing uses the last size set. OutPutArrMTex
 * breaks the elements into lines that fit the parent's inner width and hands each line to
 * OutPutMTexLine, which places views at absolute positions. AddEq rewrites a list so its elements
 * are joined by '=' signs.
 */
package com.GalriMex.DerivCalcFree.FracNum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.GalriMex.CustomViews.ImgMath;
import com.GalriMex.DerivCalcFree.Formula.Consts;
import com.GalriMex.DerivCalcFree.Formula.MTex;
import com.GalriMex.DerivCalcFree.Formula.Size;
import com.GalriMex.DerivCalcFree.R;

import java.util.ArrayList;

public class MathCore {

	public static Paint textPaint;
	public static Paint.FontMetrics metrics;	
	public static Paint strokePaint;
	public static Paint strokeBrackets;
	public static Paint strokeRed;
	/**
	 * Despite its name, this holds the theme's text colour for the enabled state, not a fixed
	 * white.
	 */
	public static int iFontClrWhite;
	public static int iFontClrBlack;
	public static int iFontSize;

	public MathCore(Context context) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textAppearanceLarge, tv, true);
		TextAppearanceSpan TAS = new TextAppearanceSpan(context,tv.resourceId);
		ColorStateList cslText = TAS.getTextColor();
		int[] iStateEnabled = {android.R.attr.state_enabled};
		// Color.WHITE is used only when the colour list has no entry for the enabled state.
		iFontClrWhite = cslText.getColorForState(iStateEnabled, Color.WHITE);
		iFontSize =TAS.getTextSize();

		iFontClrBlack=context.getResources().getColor(R.color.color_formula);
		
		textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(iFontSize);
		textPaint.setColor(iFontClrWhite); // WHITE
		// Only a snapshot for the constructor's size; GetFontH and the other helpers recompute it
		// after changing the size.
		metrics = textPaint.getFontMetrics(); // measures

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(iFontClrWhite); // WHITE
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
		
		strokeBrackets = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokeBrackets.setColor(iFontClrWhite); 
		strokeBrackets.setStyle(Paint.Style.STROKE);
		// Bracket line width scales with the font size, so larger text gets thicker brackets.
		strokeBrackets.setStrokeWidth(Consts.wLineBracket*iFontSize);
		
		strokeRed = new Paint();
		strokeRed.setColor(Color.RED);
		strokeRed.setStyle(Paint.Style.STROKE);
		strokeRed.setStrokeWidth(1);
	}
	
	public static float GetTextW(String strText, float FontSize) {
		textPaint.setTextSize(FontSize);
		return textPaint.measureText(strText);
	}

	public static float GetFontH(float FontSize) {
		textPaint.setTextSize(FontSize);
		metrics = textPaint.getFontMetrics(); // measures
		// The height is rounded to whole pixels even though a float is returned.
		return Math.round(metrics.descent - metrics.ascent);
	}

	public static float GetFontBaseLine(float CenterLine, int FontSize) { 
		textPaint.setTextSize(FontSize);
		metrics = textPaint.getFontMetrics(); // measures
		// Places the text box's vertical middle on CenterLine: with ascent -30 and descent 10 the
		// height is 40, so CenterLine 100 gives baseline 100+20-10=110 and the box spans 80 to
		// 120.
		return CenterLine + (metrics.descent - metrics.ascent) / 2f
				- metrics.descent;

	}

	public static float GetFontTop(float CenterLine, int FontSize){
		textPaint.setTextSize(FontSize);
		metrics = textPaint.getFontMetrics(); // measures
		// Half the font height above the centre; with the example above, top is 100-20=80.
		return CenterLine - (metrics.descent - metrics.ascent) / 2f ;
	}
	
	public static void SetLineW(float LineW) {
		strokePaint.setStrokeWidth(LineW);
	}

	public static void SetFontSize(int FontSize) {
		textPaint.setTextSize(FontSize);
	}
	
	public static void ChangeColor(Boolean bClrWhite)
	{
		if (bClrWhite)
		{
			textPaint.setColor(iFontClrWhite); // WHITE
			strokePaint.setColor(iFontClrWhite); // WHITE
			strokeBrackets.setColor(iFontClrWhite);
		}
		else
		{
			textPaint.setColor(iFontClrBlack);
			strokePaint.setColor(iFontClrBlack);
			strokeBrackets.setColor(iFontClrBlack);
		}
	}

	public static void OutPutArrMTex(ViewGroup vMTexOutput, ArrayList<MTex> arrMTex) 
	{
		if ((arrMTex==null)||(arrMTex.size()==0))
		{
			return;
		}
		
		// Only the space inside the padding counts when fitting elements on a line.
		float ParentW=vMTexOutput.getMeasuredWidth()-vMTexOutput.getPaddingLeft()-vMTexOutput.getPaddingRight();
		float LineY=0;
		float LineW=0;
		float LineH=0;
		float BaseLine=0;
		int LineStartIndx=0;
		
		for (int i=0; i<arrMTex.size(); i++)
		{
			MTex mTex=arrMTex.get(i);
			Size size=mTex.getSize(iFontSize);
			// LineW already includes the current element when it is tested against ParentW.
			LineW=LineW+size.Width;
			// The line baseline is the largest vertical centre, so every element's centre lines up
			// on it. An element that overflows a line with others on it waits for the next line.
			if (LineW<=ParentW || LineStartIndx==i) {
				LineH=Math.max(LineH, size.Height);
				BaseLine=Math.max(BaseLine, size.vCenter);
			}
			
			if (LineW>ParentW)
			{
				// With widths 60 and 50 and ParentW 100, element 1 overflows, so elements 0..0 are
				// output here; if the overflowing element starts the line, EndIndx is i-1 and
				// OutPutMTexLine raises it to output that element alone.
				OutPutMTexLine(vMTexOutput,arrMTex,LineStartIndx,i-1,LineY,BaseLine);

				if ((LineStartIndx-i)==0) // only 1 elem so it > ParentW, but need output it!
				{
					LineStartIndx=i+1;
				}
				else
				{ 
					LineStartIndx=i;
					// Steps back so the loop's increment revisits element i as the first element
					// of the next line.
					i--;
				}
				
				// The next line starts below this line's tallest element plus a gap scaled by the
				// font size.
				LineY=LineY+(Consts.GapLine*iFontSize+LineH);
				LineW=0;
				LineH=0;
				BaseLine=0;
			}
		}
		
		// Outputs the last line; if the final element overflowed alone, LineStartIndx is past the
		// end and nothing more is added.
		OutPutMTexLine(vMTexOutput,arrMTex,LineStartIndx,arrMTex.size()-1,LineY,BaseLine);
	}
	
	public static void OutPutMTexLine(ViewGroup vMTexOutput, ArrayList<MTex> arrMTex, int StartIndx, int EndIndx, float LineY, float BaseLine)
	{
		// Guards against a start index past the list, which occurs after an oversized last
		// element.
		if  (StartIndx<=(arrMTex.size()-1))
		{
			if (EndIndx<StartIndx)
			{
				EndIndx=StartIndx;
			}
			
			int CurrX=0;
			for (int iIndx=StartIndx; iIndx<=EndIndx; iIndx++)
			{
				MTex mTex=arrMTex.get(iIndx);
				Size size=mTex.getSize(iFontSize);
				ImgMath imgMath = new ImgMath(vMTexOutput.getContext(), mTex, iFontSize);
				// The top is set so the element's vCenter lands on the line baseline: LineY 0,
				// BaseLine 20 and vCenter 12 give a top of 8. Width and height are cut to int, and
				// CurrX also drops fractions as it advances.
				imgMath.setLayoutParams(new AbsoluteLayout.LayoutParams((int) size.Width, (int) size.Height, CurrX, (int) (LineY+BaseLine-size.vCenter)));
				vMTexOutput.addView(imgMath);
				CurrX=(int) (CurrX+size.Width);
			}
		}
	}
	

	/**
	 * Appends '=' to every element but the last, wrapping each as FT_LINE; an existing FT_LINE
	 * list is extended in place. Lists with fewer than two elements stay unchanged.
	 */
	public static void AddEq(ArrayList<MTex> arrMTex)
	{
		// Stops before the last element, so an empty or one-element list skips the loop.
		for (int i=0; i<(arrMTex.size()-1); i++)
		{
			MTex mTexElem=arrMTex.get(i);
			ArrayList<Object> al;
			if (mTexElem.type==MTex.FT_LINE)
			{
				if  (! (mTexElem.MF1 instanceof ArrayList<?>))
				{
					al=new ArrayList<Object>();
					al.add(mTexElem.MF1);
				}
				else
				{
					al = (ArrayList<Object>) mTexElem.MF1;
				}
			}
			else
			{
				al=new ArrayList<Object>();
				al.add(mTexElem);
			}
			// For a list [a, b, c] the result is [line(a,'='), line(b,'='), c].
			al.add('=');
			arrMTex.set(i, new MTex(MTex.FT_LINE, al,null));
		}
	}
}
