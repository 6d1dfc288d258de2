/*
 * Holds three strings, a full part, numerator and denominator, which Set replaces together.
 */
package com.GalriMex.DerivCalcFree.FracNum;

public class StrFracNum
{
	public String FullPart;
	public String Numerator;
	public String DeNominator;
	
	public StrFracNum(String FullPart, String Numerator, String DeNominator)
	{
		this.FullPart=FullPart;
		this.Numerator=Numerator;
		this.DeNominator=DeNominator;
	}
	
	public void Set(String FullPart, String Numerator, String DeNominator)
	{
		this.FullPart=FullPart;
		this.Numerator=Numerator;
		this.DeNominator=DeNominator;
	}
	
	/**
	 * Copies the three references; since Strings are immutable, calling Set on the clone leaves
	 * the original unchanged.
	 */
	public StrFracNum Clone()
	{
		  return new StrFracNum(FullPart,Numerator,DeNominator);
	}
	
}
