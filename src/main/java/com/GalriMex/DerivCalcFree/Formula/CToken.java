/*
 * Plain mutable token record with five public fields. Each shorter constructor chains to the full
 * one, filling an omitted string with "" and an omitted number with 0.
 */
package com.GalriMex.DerivCalcFree.Formula;

public class CToken {
    public String Op;
    public String Func;
    public int Priority;
    public int Type;
    public float Num;

    /**
     * Arguments are stored exactly as given, with no checks, so a null Op or Func stays null.
     */
    public CToken(int Type,String Op,int Priority,String Func,float Num) {
        this.Type = Type;
        this.Op = Op;
        this.Priority = Priority;
        this.Func = Func;
        this.Num = Num;
    }

    public CToken(int Type,String Op,int Priority,String Func) {
        this(Type,Op,Priority,Func,0);
    }

    public CToken(int Type,String Op,int Priority) {
        this(Type,Op,Priority,"",0);
    }

    public CToken(int Type,String Op) {
        this(Type,Op,0,"",0);
    }

    public CToken(int Type) {
        this(Type,"",0,"",0);
    }
}
