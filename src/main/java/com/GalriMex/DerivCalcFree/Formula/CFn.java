/*
 * Holds a formula as a binary tree of nodes, each with an operator name and two operands that are
 * numbers, a variable string, nested nodes or null, and rewrites that tree in place. A caller
 * marks a node with SetDerivative and calls GetDerivative, which replaces marked nodes by
 * differentiation rules and leaves new marks on subtrees for later calls. Simplify runs a fixed
 * sequence of folding passes over the result. GetMTex turns the tree into display items through
 * SetAL, GetArg2Obj, AddFn and the bracket rules. Passes change fields of existing nodes rather
 * than build new trees, so a parent's reference keeps seeing the rewritten node.
 */
package com.GalriMex.DerivCalcFree.Formula;

import com.GalriMex.DerivCalcFree.RetObj;

import java.util.ArrayList;

/**
 * A SUM node with one null operand acts as a plain wrapper of the other operand; isSimple and the
 * later passes collapse such wrappers into their operand.
 */
public class CFn
{
	/**
	 * When true, the node stands for the derivative of its expression, not yet expanded; isSimple,
	 * SimplifyMul and SimpleExpPowMul leave a marked node unchanged.
	 */
	public boolean Der = false;
	/**
	 * Each operand is a Float, a String standing for the variable (always drawn as x, and taken to
	 * have derivative 1), a nested CFn, or null for an absent operand; a MINUS with a null Arg1 is
	 * a unary minus.
	 */
	public Object Arg1, Arg2;
	/**
	 * Operator name, compared with == throughout, so it must hold the same string literal
	 * instances used here, such as "SUM" or "POW"; equal text built at runtime would match no
	 * branch.
	 */
	public String Fn;

	public CFn (Object Arg1, Object Arg2, String Fn, boolean Der)
	{
		this.Arg1 = Arg1;
		this.Arg2 = Arg2;
		this.Fn = Fn;
		this.Der = Der;
	}
	public CFn (Object Arg1, Object Arg2, String Fn)
	{
		this (Arg1, Arg2, Fn, false);
	}
	/**
	 * With no operator given the node is a SUM, so CFn(a, null) wraps a single operand.
	 */
	public CFn (Object Arg1, Object Arg2)
	{
		this (Arg1, Arg2, "SUM", false);
	}

	/**
	 * Overwrites this node in place; the derivative rules use it so that the parent's reference to
	 * this node now sees the rewritten expression.
	 */
	public void Set (Object Arg1, Object Arg2, String Fn, boolean Der)
	{
		this.Arg1 = Arg1;
		this.Arg2 = Arg2;
		this.Fn = Fn;
		this.Der = Der;
	}
	public void Set (Object Arg1, Object Arg2, String Fn)
	{
		Set (Arg1, Arg2, Fn, false);
	}
	public void Set (Object Arg1, Object Arg2)
	{
		Set (Arg1, Arg2, "SUM", false);
	}
	/**
	 * Copies the four fields of o; the operands become shared with o, not copied, so later
	 * in-place changes to them show in both trees.
	 */
	public void Set (CFn o)
	{
		Set (o.Arg1, o.Arg2, o.Fn, o.Der);
	}

	// Function checks can result be just one argument. A marked node stands for its derivative,
	// so it is never replaced by an operand.
	public boolean isSimple (RetObj Res)
	{
		boolean result = false;
		if( Der )
			return result;
		// A node with no operands collapses to null, which the parent then stores as an absent
		// operand.
		if( Arg1 == null && Arg2 == null )
		{
			Res.Obj1 = null;
			result = true;
		}
		else
		{
			// For SUM and MUL a single remaining operand is the result, e.g. SUM(5, null) yields
			// 5.
			if (Fn == "SUM" || Fn == "MUL")
			{
				if (Arg2 == null)
				{
					Res.Obj1 = Arg1;
					result = true;
				}
				else if (Arg1 == null)
				{
					Res.Obj1 = Arg2;
					result = true;
				}
			}
			else if (Fn == "POW")
			{
				// A power with no base is dropped; one whose exponent is missing or equals 1
				// reduces to its base, e.g. POW(x, 1) yields x.
				if (Arg1 == null)
				{
					Res.Obj1 = null;
					result = true;
				} 
				else if (Arg2 == null
						|| ((Arg2 instanceof Number) && ((Float) Arg2 == 1)))
				{
					Res.Obj1 = Arg1;
					result = true;
				}
			}
		}
		// Other operators, such as MINUS, DIV or SIN, are reported simple only when both operands
		// are null.
		return result;
	}

	/**
	 * Starts the fold with an empty record of the first numeric factor; returns true when any
	 * factor was folded away.
	 */
	public boolean SimplifyMul ()
	{
		CFnN _FnN = new CFnN ();
		return _SimplifyMul (_FnN);
	}
	// Nested multiplications simplification
	private boolean _SimplifyMul (CFnN _FnN)
	{
		boolean result = false;
		// _FnN remembers the first number met in the current chain of MUL nodes and its side (1 or
		// 2); each later number in the chain is multiplied into it and its own slot set to null.
		// E.g. MUL(2, MUL(3, x)): 2 is recorded at the root, then 3 is folded in, giving MUL(6,
		// MUL(null, x)), which later passes collapse to 6*x.
		if (!Der)
		{
			if (Arg1 instanceof CFn)
			{
				// Entering a MUL child from a non-MUL node starts a fresh record, so numbers under
				// a function or a sum are not merged with factors outside; a MUL child of a MUL
				// keeps the shared record.
				if (Fn != "MUL" && ((CFn) Arg1).Fn == "MUL")
					_FnN = new CFnN ();
				result = ((CFn) Arg1)._SimplifyMul (_FnN);
			}
			else if (Arg1 instanceof Number && Fn == "MUL")
			{
				if (_FnN.cFn == null)
					_FnN.Set (this, 1);
				else
				{
					MulArg (_FnN, (Float) Arg1);
					Arg1 = null;
					result = true;
				}
			}
			if (Arg2 instanceof CFn)
			{
				if (Fn != "MUL" && ((CFn) Arg2).Fn == "MUL")
					_FnN = new CFnN ();
				if( ((CFn) Arg2)._SimplifyMul (_FnN) )
					result = true;
			}
			else if (Arg2 instanceof Number && Fn == "MUL")
			{
				if (_FnN.cFn == null)
					_FnN.Set (this, 2);
				else
				{
					MulArg (_FnN, (Float) Arg2);
					Arg2 = null;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Works bottom-up: children are simplified first and replaced by their single operand when
	 * isSimple allows, so the numeric folding below can see plain numbers.
	 */
	private void SimplifySum ()
	{
		if (Arg1 instanceof CFn)
		{
			((CFn) Arg1).SimplifySum ();
			RetObj Res = new RetObj ();
			if (((CFn) Arg1).isSimple (Res))
				Arg1 = Res.Obj1;
		}
		if (Arg2 instanceof CFn)
		{
			((CFn) Arg2).SimplifySum ();
			RetObj Res = new RetObj ();
			if (((CFn) Arg2).isSimple (Res))
				Arg2 = Res.Obj1;
		}
		// Simplify numerics. Like 2 + 3
		if ((Fn == "SUM" || Fn == "MINUS"))
			if (Arg1 instanceof Number && Arg2 instanceof Number)
			{
				// Folds two numbers into a one-operand SUM, e.g. MINUS(5, 2) becomes SUM(3, null),
				// which the parent's isSimple then reduces to 3.
				if (Fn == "SUM")
					Arg1 = (Float) Arg1 + (Float) Arg2;
				if (Fn == "MINUS")
					Arg1 = (Float) Arg1 - (Float) Arg2;
				Fn = "SUM";
				Arg2 = null;
			}
	}

	/**
	 * Multiplies the operand on side N (1 for Arg1, 2 for Arg2) of the recorded node by Num; any
	 * other N changes nothing.
	 */
	private void MulArg (CFnN _FnN, Float Num)
	{
		if (_FnN.N == 1)
			_FnN.cFn.Arg1 = (Float) _FnN.cFn.Arg1 * Num;
		if (_FnN.N == 2)
			_FnN.cFn.Arg2 = (Float) _FnN.cFn.Arg2 * Num;
	}

	// zero instead of nested functions transformation
	public void SimplifyNesting ()
	{
		// In a MINUS a zero operand is removed, and a lone numeric subtrahend becomes a negative
		// number: MINUS(0, 4) goes to MINUS(null, 4) and then to SUM(-4, null).
		if (Fn == "MINUS")
		{
			if( (Arg1 instanceof Number) && ((Float)Arg1 == 0) )
				Arg1 = null;
			if( (Arg2 instanceof Number) && ((Float)Arg2 == 0) )
				Arg2 = null;
			if (Arg1 == null && Arg2 instanceof Number)
			{
				Arg1 = -((Float) Arg2);
				Arg2 = null;
				Fn = "SUM";
			}
		}
		// For every operator but MINUS, whose null Arg1 marks a unary minus, a lone second operand
		// moves into Arg1, e.g. MUL(null, x) becomes MUL(x, null).
		if ((Arg1 == null) && (Arg2 != null) && (Fn != "MINUS"))
		{
			Arg1 = Arg2;
			Arg2 = null;
		}
		// Children are handled after this node, top-down, and replaced by their single operand
		// when isSimple allows.
		if (Arg1 instanceof CFn)
		{
			((CFn) Arg1).SimplifyNesting ();
			RetObj Res = new RetObj ();
			if (((CFn) Arg1).isSimple (Res))
				Arg1 = Res.Obj1;
		}
		if (Arg2 instanceof CFn)
		{
			((CFn) Arg2).SimplifyNesting ();
			RetObj Res = new RetObj ();
			if (((CFn) Arg2).isSimple (Res))
				Arg2 = Res.Obj1;
		}
	}

	// Multiplications from 1 removing
	public void RemoveOneMul ()
	{
		// Children first, then this node: a MUL by the number 1 loses that operand and turns into
		// a one-operand SUM, e.g. MUL(1, x) becomes SUM(null, x), which SimplifyNesting then moves
		// and the parent collapses to x. Only one operand is removed, so MUL(1, 1) becomes
		// SUM(null, 1).
		if (Arg1 instanceof CFn)
			((CFn) Arg1).RemoveOneMul ();
		if (Arg2 instanceof CFn)
			((CFn) Arg2).RemoveOneMul ();
		if (Fn == "MUL")
		{
			if( (Arg1 instanceof Number) && ((Float)Arg1 == 1) )
			{
				Arg1 = null;
				Fn = "SUM";
			}
			else if( (Arg2 instanceof Number) && ((Float)Arg2 == 1) )
			{
				Arg2 = null;
				Fn = "SUM";
			}
		}
	}

	// exp(ln(a)*b) -> a^b
	public void SimpleExpPowMul ()
	{
		// A marked node and everything below it are left as they are, since the node stands for
		// its derivative.
		if (!Der)
		{
			if (Arg1 instanceof CFn)
			{
				((CFn) Arg1).SimpleExpPowMul ();
			}
			if (Arg2 instanceof CFn)
			{
				((CFn) Arg2).SimpleExpPowMul ();
			}
			if (Fn == "EXP" && Arg1 != null)
			{
				// Either operand order of the product is matched: EXP(MUL(LN(a), b)) and
				// EXP(MUL(b, LN(a))) both become POW(a, b). The general power rule in
				// GetDerivative produces the second shape, so this turns e^(g*ln f) back into f^g.
				if (Arg1 instanceof CFn && ((CFn)Arg1).Fn == "MUL" )
				{
					if ( ((CFn)Arg1).Arg1 instanceof CFn && 
							((CFn)((CFn)Arg1).Arg1).Fn == "LN" )
					{
						Arg2 = ((CFn)Arg1).Arg2;
						Arg1 = ((CFn)((CFn)Arg1).Arg1).Arg1;
						Fn = "POW";
					}
					else if ( ((CFn)Arg1).Arg2 instanceof CFn && 
							((CFn)((CFn)Arg1).Arg2).Fn == "LN" )
					{
						Arg2 = ((CFn)Arg1).Arg1;
						Arg1 = ((CFn)((CFn)Arg1).Arg2).Arg1;
						Fn = "POW";
					}
				}
			}
		}
	}

	// a/a -> 1
	public void SimpleDiv ()
	{
		if (Arg1 instanceof CFn)
		{
			((CFn) Arg1).SimpleDiv ();
		}
		if (Arg2 instanceof CFn)
		{
			((CFn) Arg2).SimpleDiv ();
		}
		// Eq compares whole subtrees, including their marks, so x/x or sin(x)/sin(x) become the
		// one-operand SUM of 1; a DIV with two null operands is not matched, because Eq returns
		// false for two nulls.
		if (Fn == "DIV" && Eq (Arg1, Arg2))
		{
			Fn = "SUM";
			Arg1 = (float) 1;
			Arg2 = null;
		}
	}

	// f*(1/g) -> f/g
	public void Simple_F_mul_1DivG ()
	{
		if (Arg1 instanceof CFn)
		{
			((CFn) Arg1).Simple_F_mul_1DivG ();
		}
		if (Arg2 instanceof CFn)
		{
			((CFn) Arg2).Simple_F_mul_1DivG ();
		}
		if (Fn == "MUL")
		{
			// Matches f*(1/g) with f present; only the operator and Arg2 change, so this node
			// becomes DIV(f, g) with f kept in Arg1. A marked 1/g is skipped, since it stands for
			// a derivative.
			if (Arg1 != null && Arg2 instanceof CFn && !((CFn) Arg2).Der && 
					((CFn)Arg2).Fn == "DIV" && 
					((CFn)Arg2).Arg1 instanceof Number && (Float) ((CFn)Arg2).Arg1 == 1)
			{
				Fn	= "DIV";
				Arg2 = ((CFn)Arg2).Arg2;
			}
			else if (Arg2 != null && Arg1 instanceof CFn && !((CFn) Arg1).Der && 
					((CFn)Arg1).Fn == "DIV" && 
					((CFn)Arg1).Arg1 instanceof Number && (Float) ((CFn)Arg1).Arg1 == 1)
			{
				// (1/g)*f is reordered through Set into DIV(f, g), keeping this node's own mark.
				Set(Arg2, ((CFn)Arg1).Arg2, "DIV", Der);
			}
		}
	}

	public void Simplify ()
	{
		// Each pass walks the tree once and nothing loops back, so a shape produced by a later
		// pass is not revisited by an earlier one: for 2*(x/x), SimpleDiv makes 2*SUM(1, null),
		// RemoveOneMul sees a node rather than the number 1, and the result is MUL(2, 1).
		SimpleExpPowMul ();
		SimpleDiv ();
		Simple_F_mul_1DivG ();
		RemoveOneMul ();
		SimplifyMul ();
		SimplifySum ();
		SimplifyNesting ();
	}

	public static String NumToStr (Float Num,
																 boolean bAddPlus)
	{
		// Formats with six decimals, strips trailing zeros together with a bare separator, and
		// shows the separator as a comma: 2.5 gives "2.500000", then "2.5", then "2,5"; 3 gives
		// "3", or "+3" with bAddPlus. The pattern accepts '.' and ',' because String.format
		// follows the default locale.
		String Str = "";
		if (bAddPlus)
			Str += String.format ("%+f", Num);
		else
			Str += String.format ("%f", Num);
		return Str.replaceAll("([.,]?0+)$", "").replace('.', ',');
	}
	public static String NumToStr (float Num)
	{
		return NumToStr (Float.valueOf (Num), false);
	}

	public MTex GetMTex ()
	{
		MTex mTex;
		ArrayList alArg1 = new ArrayList ();
		// Renders the tree into a flat list; a single item becomes an MTex of its own kind,
		// several are wrapped in one FT_LINE, and a single item of any other type leaves the empty
		// FT_LINE made below.
		SetAL (alArg1, null);
		mTex = new MTex (MTex.FT_LINE, null, null);
		if( alArg1.size() == 1 )
		{
			Object oArg1 = alArg1.get(0);
			if( ( (oArg1 instanceof Character) || (oArg1 instanceof String) ) )
				mTex = new MTex (MTex.FT_StCh, oArg1, null);
			else if( (oArg1 instanceof ArrayList) )
				mTex = new MTex (MTex.FT_LINE, oArg1, null);
			else if (oArg1 instanceof MTex)
				mTex = (MTex)oArg1;
		}
		else
			mTex = new MTex (MTex.FT_LINE, alArg1, null);
		return mTex;
	}

	private void AddStringAsMF (ArrayList al, String MF)
	{
		// Splices a list result into al item by item, appends a single string or character, and
		// adds nothing for any other result.
		Object oMF = MTex.CreateMFfromString (MF);
		if (oMF instanceof String || oMF instanceof Character)
			al.add (oMF);
		else if (oMF instanceof ArrayList)
			al.addAll ((ArrayList) oMF);
	}

	private boolean bFirstChMunus (Object o)
	{
		boolean result = false;
		if( (o instanceof ArrayList) )
		{
			// True only for a rendered list whose first item is the character '-', as for a unary
			// minus; the list must be non-empty, since get(0) throws otherwise.
			Object oFirstElem = ((ArrayList)o).get(0);
			if( (oFirstElem instanceof Character) )
				if( (Character)oFirstElem == '-' )
					result = true;
		}
		return result;
	}

	private void AddMFtoAL (ArrayList al, Object MF)
	{
		// Splices a list so the parent's sequence stays flat; any other item, null included, is
		// appended as one element.
		if (MF instanceof ArrayList)
			al.addAll ((ArrayList) MF);
		else
			al.add (MF);
	}

	private boolean bNeedBrackets1 (String Fn,
			Object Arg1,
			Object objArg1)
	{
		boolean bNeedBrackets = false;
		// A marked operand is given no brackets here; SetAL draws it as an FT_DERIV element.
		if ( (Arg1 instanceof CFn) && ((CFn) Arg1).Der)
		{
			bNeedBrackets = false;
		}
		else
		{
			// A product brackets a left sum or binary difference, as in (a+b)*c, but not a unary
			// minus, whose Arg1 is null.
			if (Fn == "MUL" && Arg1 instanceof CFn)
			{
				CFn cfnArg1 = (CFn)Arg1;
				if ((cfnArg1.Fn == "MINUS" && cfnArg1.Arg1 != null) ||
						cfnArg1.Fn == "SUM")
					bNeedBrackets = true;
			}
			// A power brackets any node base and any base whose rendered list starts with '-';
			// named function bases never reach here under POW, as SetAL draws them as sin^2(x).
			if (Fn == "POW" && ((Arg1 instanceof CFn) || bFirstChMunus (objArg1)))
				bNeedBrackets = true;
		}
		return bNeedBrackets;
	}

	private boolean bNeedBrackets2 (String Fn,
			Object Arg2,
			Object objArg2)
	{
		boolean bNeedBrackets = false;
		if ((Arg2 instanceof CFn) && ((CFn) Arg2).Der)
		{
			bNeedBrackets = false;
		}
		else
		{
			// After a minus, a right operand that is a sum, a difference or starts with '-' is
			// bracketed: a-(b+c), a-(-b).
			if (Fn == "MINUS" && (bFirstChMunus (objArg2) ||
					((Arg2 instanceof CFn) &&
							(((CFn) Arg2).Fn == "MINUS" || ((CFn) Arg2).Fn == "SUM"))))
				bNeedBrackets = true;
			// After a plus only a leading minus needs brackets, as in a+(-b).
			if (Fn == "SUM" && bFirstChMunus (objArg2))
				bNeedBrackets = true;
			// A product brackets a right sum or difference, unary minus included, e.g. a*(-b).
			if (Fn == "MUL" && Arg2 instanceof CFn &&
					(((CFn) Arg2).Fn == "MINUS" || ((CFn) Arg2).Fn == "SUM"))
				bNeedBrackets = true;
		}
		return bNeedBrackets;
	}

	public boolean isPowFunc ()
	{
		// Lists exactly the operators SetAL draws through AddFn as a name followed by a bracketed
		// argument; for these a POW parent's exponent is drawn on the name, as in sin^2(x).
		return Fn == "SIN" || Fn == "COS" || Fn == "TG" || Fn == "CTG" ||
			Fn == "ASIN" ||	Fn == "ACOS" || Fn == "ATAN" || Fn == "ACTG" ||
			Fn == "LN" || Fn == "SINH" || Fn == "COSH" || Fn == "TANH" || Fn == "CTGH";
	}

	private void SetAL (ArrayList alArg, Object Pow)
	{
		// Set when this POW node hands its exponent to a function base, so neither the base's
		// brackets nor this node's own exponent is drawn again.
		boolean bAlredyPow = false;
		ArrayList arrT = new ArrayList ();
		Object objArg1 = null;
		if (Arg1 != null)
		{
			objArg1 = new Object();
			// Numbers go through NumToStr, any String is drawn as x, and a node is rendered
			// recursively, a one-item result being unwrapped.
			if (Arg1 instanceof Float)
				objArg1 = MTex.CreateMFfromString (NumToStr ((Float)Arg1));
			else if (Arg1 instanceof String)
				objArg1 = "x";
			else if (Arg1 instanceof CFn)
			{
				Object objArg11 = new ArrayList();
				// For sin(x)^2 the exponent from GetArg2Obj goes to the child, which draws
				// sin^2(x) through AddFn.
				if( ((CFn) Arg1).isPowFunc() && Fn == "POW" )
				{
					((CFn) Arg1).SetAL ((ArrayList)objArg11, GetArg2Obj());
					bAlredyPow = true;
				}
				else
					((CFn) Arg1).SetAL ((ArrayList)objArg11, null);
				if( ((ArrayList)objArg11).size() == 1 )
					objArg1 = ((ArrayList)objArg11).get(0);
				else
					objArg1 = objArg11;
			}
			if (!bAlredyPow)
				if (bNeedBrackets1 (Fn, Arg1, objArg1))
					objArg1 = new MTex (MTex.FT_BRACKETS, objArg1, null);
		}
		Object arg2Mf = null;
		if( !bAlredyPow )
			arg2Mf = GetArg2Obj();
		// A MINUS with no Arg1 draws as a unary minus, -g, and one with no Arg2 as its first
		// operand alone.
		if (Fn == "MINUS")
		{
			if (objArg1 != null)
				AddMFtoAL (arrT, objArg1);
			if (arg2Mf != null)
			{
				arrT.add (Character.valueOf ('-'));
				AddMFtoAL (arrT, arg2Mf);
			}
		}
		else if (Fn == "SUM")
		{
			// A SUM with a null Arg2 draws only the first operand, which is how one-operand
			// wrapper nodes appear.
			AddMFtoAL (arrT, objArg1);
			if (arg2Mf != null)
			{
				arrT.add (Character.valueOf ('+'));
				AddMFtoAL( arrT, arg2Mf );
			}
		}
		else if (Fn == "MUL")
		{
			AddMFtoAL (arrT, objArg1);
			arrT.add (Character.valueOf ('*'));
			AddMFtoAL (arrT, arg2Mf);
		}
		else if( Fn == "DIV" )
		{
			// DIV, POW, roots and EXP become single two-part MTex items; for ROOT the second part
			// is the index, null for a square root, and EXP is drawn as e raised to Arg1.
			arrT.add( new MTex( MTex.FT_FRAC, objArg1, arg2Mf ) );
		}
		else if( Fn == "POW" )
		{
			if( bAlredyPow )
				AddMFtoAL( arrT, objArg1 );
			else
				arrT.add( new MTex( MTex.FT_EXP, objArg1, arg2Mf ) );
		}
		else if( Fn == "SIN" )
		{
			// Named functions go through AddFn, receiving Pow from a POW parent when there is one.
			AddFn( arrT, "sin", objArg1, Pow );
		}
		else if( Fn == "COS" )
		{
			AddFn( arrT, "cos", objArg1, Pow );
		}
		else if( Fn == "TG" )
		{
			AddFn( arrT, "tg", objArg1, Pow );
		}
		else if( Fn == "CTG" )
		{
			AddFn( arrT, "ctg", objArg1, Pow );
		}
		else if (Fn == "ASIN")
		{
			AddFn (arrT, "arcsin", objArg1, Pow);
		}
		else if (Fn == "ACOS")
		{
			AddFn (arrT, "arccos", objArg1, Pow);
		}
		else if (Fn == "ATAN")
		{
			AddFn (arrT, "arctg", objArg1, Pow);
		}
		else if (Fn == "ACTG")
		{
			AddFn (arrT, "arcctg", objArg1, Pow);
		}
		else if( Fn == "SQRT" || Fn == "ROOT" )
		{
			arrT.add( new MTex( MTex.FT_ROOT, objArg1, arg2Mf ) );
		}
		else if (Fn == "LN")
		{
			AddFn( arrT, "ln", objArg1, Pow );
		}
		else if (Fn == "EXP")
		{
			arrT.add( new MTex( MTex.FT_EXP, "e", objArg1) );
		}
		else if (Fn == "SINH")
		{
			AddFn (arrT, "sh", objArg1, Pow);
		}
		else if (Fn == "COSH")
		{
			AddFn (arrT, "ch", objArg1, Pow);
		}
		else if (Fn == "TANH")
		{
			AddFn (arrT, "th", objArg1, Pow);
		}
		else if (Fn == "CTGH")
		{
			AddFn (arrT, "cth", objArg1, Pow);
		}
		// When arrT holds only one FT_BRACKETS element, that element's type is changed to FT_DERIV
		// in place; otherwise arrT is wrapped in a new FT_DERIV element added to alArg instead of
		// being spliced in.
		if (Der)
		{
			Object MObj = arrT.get( arrT.size() - 1 );
			if( arrT.size() == 1 && ( MObj instanceof MTex ) && ((MTex)MObj).type == MTex.FT_BRACKETS )
				((MTex)MObj).type = MTex.FT_DERIV;
			else
				alArg.add( new MTex (MTex.FT_DERIV, arrT ,null ) );
		}
		else
			alArg.addAll( arrT );
	}

	private void AddFn (ArrayList alArg,
			String strFn,
			Object objArg1,
			Object Pow)
	{
		// The name carries the parent's exponent when Pow is set, and the argument is always
		// bracketed, even a single x.
		if( Pow != null )
			alArg.add( new MTex (MTex.FT_EXP, strFn, Pow ));
		else
			alArg.add( strFn );
		alArg.add( new MTex( MTex.FT_BRACKETS, objArg1, null ) );
	}
	private Object GetArg2Obj ()
	{
		// Renders the second operand the way SetAL renders the first, then applies the
		// right-operand bracket rule; returns null when Arg2 is absent.
		if (Arg2 == null)
			return null;
		Object mf = new Object();
		if (Arg2 instanceof Float)
			mf = MTex.CreateMFfromString (NumToStr ((Float) Arg2));
		else if (Arg2 instanceof String)
			mf = "x";
		else if (Arg2 instanceof CFn)
		{
			mf = new ArrayList ();
			((CFn) Arg2).SetAL ((ArrayList)mf, null);
			if( ((ArrayList)mf).size() == 1 )
				mf = ((ArrayList)mf).get(0);
		}
		if (bNeedBrackets2 (Fn, Arg2, mf))
			mf = new MTex (MTex.FT_BRACKETS, mf , null);
		return mf;
	}

	public CFn GetDerivative ()
	{
		// Unmarked nodes are only walked through; each marked node reached is rewritten in place
		// by its operator's rule and its children are not descended into, so marks placed on
		// operands or copies wait for a later call. Returns this.
		if (!Der)
		{
			if (Arg1 instanceof CFn)
				((CFn) Arg1).GetDerivative ();
			if (Arg2 instanceof CFn)
				((CFn) Arg2).GetDerivative ();
		}
		else
		{
			// The mark is cleared before any Dubl call below, so the copies made for the product
			// rule are not themselves marked.
			Der = false;
			if (Fn == "MINUS" || Fn == "SUM")
			{
				// (f +- g)' = f' +- g'
				if (Arg1 instanceof String)
					Arg1 = 1.f;
				else if (is_const (Arg1))
					Arg1 = null;
				else if (Arg1 instanceof CFn)
					((CFn) Arg1).Der = true;
				if (Arg2 instanceof String)
					Arg2 = 1.f;
				else if (is_const (Arg2))
					Arg2 = null;
				else if (Arg2 instanceof CFn)
					((CFn) Arg2).Der = true;
				// Constants drop out as null; if nothing is left the result is 0, and a lone f'
				// becomes a one-operand SUM, e.g. (x - 5)' gives SUM(1, null). A lone g' after a
				// minus stays a unary MINUS, e.g. (5 - x)' gives MINUS(null, 1).
				if ((Arg1 == null) && (Arg2 == null))
					Arg1 = 0.f;
				if (Arg1 != null && Arg2 == null)
					Fn = "SUM";
			}
			else if (Fn == "MUL")
			{
				if (is_const (Arg1) && is_const (Arg2))
				{
					// (C1*C2*...Cn)' = 0
					Set (0.f, null, "SUM");
				}
				else if (is_const (Arg1) && (!is_const (Arg2)))
				{
					// (C*f)' = C*f'
					if (Arg2 instanceof String)
						Set (Arg1, null, "SUM");
					else if (Arg2 instanceof CFn)
						((CFn) Arg2).Der = true;
				}
				else if ((!is_const (Arg1)) && is_const (Arg2))
				{
					// (f*C)' = f'*C
					if (Arg1 instanceof String)
						Set (Arg2, null, "SUM");
					else if (Arg1 instanceof CFn)
						Set (Arg2, ((CFn) Arg1).GetDeriv (), "MUL");
				}
				else
				{
					// (f*g)' = f`*g + f*g`
					CFn Mul1 = Dubl ();
					// Mul1 and Mul2 are full copies of this product; marking the first operand of
					// one and the second of the other gives f'*g + f*g', with x replaced by 1
					// directly, e.g. (x*sin(x))' first becomes SUM(MUL(1, sin(x)), MUL(x, marked
					// sin(x))).
					if (Arg1 instanceof String)
						Mul1.Arg1 = 1.f;
					else if (Arg1 instanceof CFn)
						((CFn) Mul1.Arg1).Der = true;
					CFn Mul2 = Dubl ();
					if (Arg2 instanceof String)
						Mul2.Arg2 = 1.f;
					else if (Arg2 instanceof CFn)
						((CFn) Mul2.Arg2).Der = true;
					Set (Mul1, Mul2, "SUM");
				}
			}
			else if (Fn == "DIV")
			{
				if (is_const (Arg1) && is_const (Arg2))
				{
					// (C1/C2)' = 0
					Set (0.f, null, "SUM", false);
				}
				else if (is_const (Arg1) && (!is_const (Arg2)))
				{
					// (C/f)' = -(C*f')/f^2
					CFn Arg2Pow2 = new CFn (Arg2, (float) 2, "POW");
					
					// Arg2Pow2 holds Arg2 itself, not a copy. For f = x the result is -(C/x^2) as
					// a unary MINUS; for a node f it is -((C*f')/f^2).
					if (Arg2 instanceof String)
					{
						Set (
								null,
								new CFn (Arg1, Arg2Pow2, "DIV"),
								"MINUS", false);
					}
					else if (Arg2 instanceof CFn)
					{
						CFn CmulG = new CFn (
								Arg1,
								((CFn) Arg2).GetDeriv (),
								"MUL");
						Set (
								null,
								new CFn (CmulG, Arg2Pow2, "DIV"),
								"MINUS");
					}
				}
				else if (!is_const (Arg1) && is_const (Arg2))
				{
					// (f/C)' = f'/C
					if (Arg1 instanceof String)
						Set (1.f, Arg2, "DIV");
					else if (Arg1 instanceof CFn)
						((CFn) Arg1).Der = true;
				}
				else
				{
					// (f/g)' = (f'*g - f*g')/g^2
					CFn Mul1 = new CFn (Arg1, Arg2, "MUL");
					// Mul1 holds f'*g and Mul2 f*g', each derivative taken from a marked copy so f
					// and g stay unmarked; both products share the original f and g objects.
					if (Arg1 instanceof String)
						Mul1.Arg1 = 1.f;
					else if (Arg1 instanceof CFn)
						Mul1.Arg1 = ((CFn) Arg1).GetDeriv ();
					CFn Mul2 = new CFn (Arg1, Arg2, "MUL");
					if (Arg2 instanceof String)
						Mul2.Arg2 = 1.f;
					else if (Arg2 instanceof CFn)
						Mul2.Arg2 = ((CFn) Arg2).GetDeriv ();
					// g^2 gets its own copy of g, since folding numbers in f'*g changes g in place.
					CFn Arg2Pow2 = new CFn (Arg2 instanceof CFn ? ((CFn) Arg2).Dubl () : Arg2, (float)2, "POW");
					CFn MulMinus = new CFn (Mul1, Mul2, "MINUS");
					Set (MulMinus, Arg2Pow2, "DIV");
				}
			}
			else if (Fn == "POW")
			{
				// (f^C)' = C*f^(C-1) * f'			-	производная сложной функции
				// (C^g)' = C^g * нат л (C) * g'	-	производная сложной функции
				if (is_const (Arg1) && is_const (Arg2))
				{
					// (C1^C2)' = 0
					Set (0.f, null, "SUM", false);
				}
				else if (Arg2 instanceof Number)
				{
					// With a numeric exponent n the result is n*f^(n-1), times a marked copy of f
					// when f is a node: x^3 gives MUL(3, POW(x, 2)). The exponent is cast to
					// Float, so it must be stored as a Float.
					CFn Deriv = new CFn (
							Arg2,
							new CFn (
								Arg1,
								(Float) Arg2 - 1.f,
								"POW"),
							"MUL");
					if( Arg1 instanceof CFn )
						Set (Deriv, ((CFn)Arg1).GetDeriv(), "MUL");
					else
						Set (Deriv);
				}
				else if (is_const (Arg1))
				{
					// With a constant base C the result is C^g*ln(C), times g' when g is a node.
					CFn Deriv = new CFn (
							new CFn (Arg1, Arg2, "POW"),
							new CFn (Arg1, null, "LN"),
							"MUL");
					if( Arg2 instanceof CFn )
						Set (Deriv, ((CFn)Arg2).GetDeriv(), "MUL");
					else
						Set (Deriv);
				}
				else
				{
					// (f^g)' = (exp (g * ln (f)))'
					CFn Deriv = new CFn (
							Arg2,
							new CFn (Arg1, null, "LN"),
							"MUL");
					// A variable base and exponent are rewritten as e^(g*ln f) and this node is
					// marked again, so the next call differentiates the exponential form;
					// SimpleExpPowMul later turns the remaining e^(g*ln f) back into f^g.
					Set (Deriv, null, "EXP");
					Der = true;
				}
			}
			else if (Fn == "SIN")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (sin (f))' = cos (f) * f'
					CFn Deriv = new CFn (
							Arg1,
							null,
							"COS");
					if (Arg1 instanceof CFn)
						Deriv = new CFn (
								Deriv,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "COS")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (cos (f))' = -(sin (f) * f')
					CFn Deriv = new CFn (
							null,
							new CFn (Arg1, null, "SIN"),
							"MINUS");
					if (Arg1 instanceof CFn)
						Deriv = new CFn (
								Deriv,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "TG")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (tg (f))' = f' / (cos (f)) ^ 2
					CFn Deriv = new CFn (
							1.f,
							new CFn (
									new CFn (Arg1, null, "COS"),
									(float) 2,
									"POW"),
							"DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();
					Set (Deriv);
				}
			}
			else if( Fn == "CTG" )
			{
				if( is_const( Arg1 ) )
				{
					// (C)' = 0
					Set( 0.f, null, "SUM" );
				}
				else
				{
					// (ctg( f ))' = -f' / (sin( f )) ^ 2
					CFn Temp = new CFn(
							new CFn( Arg1, null, "SIN" ),
							(float)2, "POW" );
					// The numerator starts as -1 and becomes -1*f' when f is a node; ACOS, ACTG
					// and CTGH do the same.
					CFn Deriv = new CFn( -1.f, Temp, "DIV" );
					if( Arg1 instanceof CFn )
						Deriv.Arg1 = new CFn(
																	(float) -1,
																	((CFn) Arg1).GetDeriv(),
																	"MUL");
					Set( Deriv );
				}
			}
			else if (Fn == "ASIN")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (asin (f))' = f' / (1 - f ^ 2) ^ (1 / 2)
					CFn Temp = new CFn (
							1.f,
							new CFn (Arg1, (float) 2, "POW"),
							"MINUS");
					CFn Deriv = new CFn (
							1.f,
							new CFn (Temp, null, "ROOT"),
							"DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();
					Set (Deriv);
				}
			}
			else if (Fn == "ACOS")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (acos (f))' = -f' / (1 - f ^ 2) ^ (1 / 2)
					CFn Temp = new CFn (
							1.f,
							new CFn (Arg1, (float) 2, "POW"),
							"MINUS");
					CFn Deriv = new CFn (
							-1.f,
							new CFn (Temp, null, "ROOT"),
							"DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = new CFn (
								(float) -1,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "ATAN")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (atan (f))' = f' / (1 + f ^ 2)
					CFn Temp = new CFn (
							1.f,
							new CFn (Arg1, (float) 2, "POW"),
							"SUM");
					CFn Deriv = new CFn (
							1.f,
							Temp,
							"DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();
					Set (Deriv);
				}
			}
			else if (Fn == "ACTG")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (actg (f))' = -f' / (1 + f ^ 2)
					CFn Temp = new CFn (
							1.f,
							new CFn (Arg1, (float) 2, "POW"),
							"SUM");
					CFn Deriv = new CFn (
							-1.f,
							Temp,
							"DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = new CFn (
								(float) -1,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "ROOT" || Fn == "SQRT")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (sqrt (f))' = f' / (2 * sqrt (f))
					// (root (f, C))' = f' / (C * (f ^ ((C-1)/C)))
					CFn Deriv;
					// Without an index the denominator is 2*sqrt(f); with index n it is
					// n*f^((n-1)/n), the exponent kept as a DIV node, e.g. n = 3 gives 3*f^(2/3).
					// The index is cast to Float.
					if (Arg2 == null)
						Deriv = new CFn (
								1.f,
								new CFn (
									(float) 2,
									new CFn (Arg1, null, "ROOT"),
									"MUL"),
								"DIV");
					else {
						Float RootPow = (Float)Arg2;
						CFn Pow = new CFn (
								Arg1,
								new CFn (
									RootPow - 1.f,
									RootPow,
									"DIV"),
								"POW");
						Deriv = new CFn (
									1.f,
									new CFn (
										RootPow,
										Pow,
										"MUL"),
									"DIV");
					}
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();

					Set (Deriv);
				}
			}
			else if (Fn == "LN")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (ln (f))' = f' / f
					CFn Deriv = new CFn (1.f, Arg1, "DIV");
					if (Arg1 instanceof CFn)
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();
					Set (Deriv);
				}
			}
			else if ( Fn == "EXP" )
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (exp (f))' = exp (f) * f'
					CFn Deriv = new CFn (
							Arg1,
							null,
							"EXP");
					if (Arg1 instanceof CFn)
						Deriv = new CFn (
								Deriv,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "SINH")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (sh (f))' = ch (f) * f'
					CFn Deriv = new CFn (
							Arg1,
							null,
							"COSH");
					if (Arg1 instanceof CFn)
						Deriv = new CFn (
								Deriv,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "COSH")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (ch (f))' = sh (f) * f'
					CFn Deriv = new CFn (
							Arg1,
							null,
							"SINH");
					if (Arg1 instanceof CFn)
						Deriv = new CFn (
								Deriv,
								((CFn) Arg1).GetDeriv (),
								"MUL");
					Set (Deriv);
				}
			}
			else if (Fn == "TANH")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (tanh (f))' = f' / (ch (f)) ^ 2
					CFn Temp = new CFn(
							new CFn (Arg1, null, "COSH"),
							(float)2, "POW" );
					CFn Deriv = new CFn ( 1.f, Temp, "DIV" );
					if( Arg1 instanceof CFn )
						Deriv.Arg1 = ((CFn) Arg1).GetDeriv ();
					Set( Deriv );
				}
			}
			else if (Fn == "CTGH")
			{
				if (is_const (Arg1))
				{
					// (C)' = 0
					Set (0.f, null, "SUM");
				}
				else
				{
					// (cth( f ))' = -f' / (sh( f )) ^ 2
					CFn Temp = new CFn(
							new CFn( Arg1, null, "SINH" ),
							(float)2, "POW" );
					CFn Deriv = new CFn( -1.f, Temp, "DIV" );
					if( Arg1 instanceof CFn )
						Deriv.Arg1 = new CFn(
																	(float) -1,
																	((CFn) Arg1).GetDeriv(),
																	"MUL");
					Set( Deriv );
				}
			}

			// A rule that left no operands falls back to the constant 0.
			if (Arg1 == null && Arg2 == null)
			{
				Arg1 = 0.f;
				Fn = "SUM";
			}
		}
		return this;
	}

	// Checks can function be calculated now
	public boolean is_const (Object Func)
	{
		// Numbers are constant, and a node is constant when every operand it has is; Strings and
		// null are not, and a node with no operands counts as constant. E.g. SIN(2) and MUL(2, 3)
		// are constant, MUL(2, x) is not. The Der mark is not consulted.
		boolean result = false;
		if ((Func instanceof Float) || (Func instanceof Integer))
		{
			result = true;
		}
		else if (Func instanceof CFn)
		{
			boolean Arg1_isConst = true;
			boolean Arg2_isConst = true;
			if (((CFn) Func).Arg1 != null)
			{
				Arg1_isConst = is_const (((CFn) Func).Arg1);
				if (!(Arg1_isConst))
					return false;
			}
			if (((CFn) Func).Arg2 != null)
				Arg2_isConst = is_const (((CFn) Func).Arg2);
			result = Arg1_isConst && Arg2_isConst;
		}
		return result;
	}

	private boolean Eq (Object Obj1,
			Object Obj2)
	{
		// Only two numbers or two strings compare by equals, so Float 2 and Integer 2 differ; any
		// other pair, including two top-level nulls, is unequal.
		boolean bEq = false;
		// Nodes use the deep comparison below, which also treats two null operands as equal.
		if (Obj1 instanceof CFn && Obj2 instanceof CFn)
		{
			bEq = ((CFn)Obj1).Eq ((CFn)Obj2);
		}
		else if( (Obj1 instanceof Number && Obj2 instanceof Number) || 
				(Obj1 instanceof String && Obj2 instanceof String) )
		{
			if( Obj1.equals(Obj2) )
				bEq = true;
		}

		return bEq;
	}
	
	public boolean Eq (CFn cFn)
	{
		boolean result = false;
		boolean bArg1_null = (Arg1 == null && cFn.Arg1 == null);
		boolean bArg1_CFn = (Arg1 instanceof CFn && cFn.Arg1 instanceof CFn);
		boolean bArg1_String = (Arg1 instanceof String && cFn.Arg1 instanceof String);
		boolean bArg1_Number = (Arg1 instanceof Number && cFn.Arg1 instanceof Number);

		boolean bArg2_null = (Arg2 == null && cFn.Arg2 == null);
		boolean bArg2_CFn = (Arg2 instanceof CFn && cFn.Arg2 instanceof CFn);
		boolean bArg2_String = (Arg2 instanceof String && cFn.Arg2 instanceof String);
		boolean bArg2_Number = (Arg2 instanceof Number && cFn.Arg2 instanceof Number);
		
		
		// Equal means the same mark, the same operator instance, and each operand pair of one
		// kind: both null, both nodes compared recursively, or both strings or numbers compared by
		// equals. Operand order counts, so MUL(2, x) and MUL(x, 2) differ.
		if( Der == cFn.Der && Fn == cFn.Fn &&
				( 
					bArg1_null || bArg1_CFn || bArg1_String || bArg1_Number
				) && 
				( 
					bArg2_null || bArg2_CFn || bArg2_String || bArg2_Number
				) &&
				( 
					bArg1_CFn ? ((CFn)Arg1).Eq((CFn)cFn.Arg1) : 
					!bArg1_String && !bArg1_Number || Arg1.equals(cFn.Arg1)
				) &&
				( 
					bArg2_CFn ? ((CFn)Arg2).Eq((CFn)cFn.Arg2) : 
					!bArg2_String && !bArg2_Number || Arg2.equals(cFn.Arg2)
				)
			)
		{
			result = true;
		}
		return result;
	}

	public void SetDerivative ()
	{
		// Marks this node so the next GetDerivative call replaces it with its derivative.
		Der = true;
	}

	private CFn GetDeriv ()
	{
		// Returns a marked deep copy and leaves this node unmarked, so a rule can use both f and
		// the pending f' in one result.
		CFn cFnRet = Dubl ();
		cFnRet.Der = true;
		return cFnRet;
	}

	public CFn Dubl ()
	{
		// Copies every node in the subtree, marks included; numbers and strings are shared, as
		// Float and String values cannot be changed.
		CFn RetFn = new CFn( null, null );
		if (Arg1 instanceof CFn)
			RetFn.Arg1 = ((CFn) Arg1).Dubl ();
		else
			RetFn.Arg1 = Arg1;
		if (Arg2 instanceof CFn)
			RetFn.Arg2 = ((CFn) Arg2).Dubl ();
		else
			RetFn.Arg2 = Arg2;
		RetFn.Fn = Fn;
		RetFn.Der = Der;
		return RetFn;
	}
}
