/*
 * Plain holder of integer size fields, each zero until a caller sets it.
 */
package com.GalriMex.DerivCalcFree.FracNum;

public class FracDim {
	public int FontH=0;
	public int FullPartW=0;
	public int NumW=0;
	public int DenomW=0;
	public int measuredW=0;
	public int measuredH=0;
	public FracDim()
	{
		
	}	
}
