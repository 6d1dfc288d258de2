/*
 * Holder for three untyped result slots, each null until a caller sets it.
 */
package com.GalriMex.DerivCalcFree;

public class RetObj{
	public Object Obj1=null;
	public Object Obj2=null;
	public Object Obj3=null;
}
