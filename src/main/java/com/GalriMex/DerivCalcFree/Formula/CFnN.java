/*
 * Mutable holder pairing a CFn reference with an int N; overloads that omit N store 0, and the
 * no-argument constructor also stores a null CFn.
 */
package com.GalriMex.DerivCalcFree.Formula;

class CFnN {
    public CFn cFn;
    public int N;

    public CFnN(CFn cFn, int N) {
        this.cFn = cFn;
        this.N = N;
    }

    public CFnN(CFn cFn) { this(cFn,0); }

    public CFnN() { this(null,0); }

    public void Set(CFn cFn, int N) {
        this.cFn = cFn;
        this.N = N;
    }

    public void Set(CFn cFn) { Set(cFn,0); }

}
