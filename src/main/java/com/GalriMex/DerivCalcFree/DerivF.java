/*
 * Turns a typed formula string into a CFn expression tree and its MTex layout in four stages.
 * PrepareStr normalises the text, and GetArrTokens splits it into CToken items. GetArrRPN reorders
 * the tokens into postfix with a shunting-yard pass, using RPN_Op and RPN_R_Bracket, and GetFn
 * folds the postfix list into CFn nodes through doOp and doFunc. Each stage reports failure by
 * putting a localised message in err.Obj1, and ParseFnStr stops at the first stage that sets it.
 * The class keeps no state; every member is static.
 */
package com.GalriMex.DerivCalcFree;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.GalriMex.CustomViews.ImgMath;
import com.GalriMex.DerivCalcFree.Formula.CFn;
import com.GalriMex.DerivCalcFree.Formula.CToken;
import com.GalriMex.DerivCalcFree.Formula.MTex;
import com.GalriMex.DerivCalcFree.Formula.Size;
import com.GalriMex.DerivCalcFree.FracNum.MathCore;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DerivF {
	public static final int VARIABLE = 100;
	public static final int NUM_FRAC = 101;
	public static final int POW = 102;
	public static final int L_BRACKET = 103;
	public static final int R_BRACKET = 104;
	public static final int PLUS = 105;
	public static final int MINUS = 106;
	public static final int MUL = 107;
	public static final int DIV = 108;
		
	/**
	 * Token kinds stored in CToken.Type; GetArrRPN and GetFn switch on them.
	 */
	public static final int TT_OP = 1001;
	public static final int TT_NUM = 1002;
	public static final int TT_VAR = 1003;
	public static final int TT_FUNC = 1004;
	public static final int TT_L_BRACKET = 1005;
	public static final int TT_R_BRACKET = 1006;
		
	/**
	 * Identifiers carried in CToken.Op and CToken.Func and handed to CFn. RPN_Op, doOp and doFunc
	 * compare them with == and !=, so tokens must hold these exact constants, not equal strings
	 * built elsewhere.
	 */
	public static final String F_SUM = "SUM";
	public static final String F_MINUS = "MINUS";
	public static final String F_MUL = "MUL";
	public static final String F_DIV = "DIV";
	public static final String F_POW = "POW";
	public static final String F_SIN = "SIN";
	public static final String F_COS = "COS";
	public static final String F_TG = "TG";
	public static final String F_CTG = "CTG";
	public static final String F_ASIN = "ASIN";
	public static final String F_ACOS = "ACOS";
	public static final String F_ATAN = "ATAN";
	public static final String F_ACTG = "ACTG";
	public static final String F_SQRT = "SQRT";
	public static final String F_ROOT = "ROOT";
	public static final String F_LN = "LN";
	public static final String F_EXP = "EXP";
	public static final String F_SINH = "SINH";
	public static final String F_COSH = "COSH";
	public static final String F_TANH = "TANH";
	public static final String F_CTGH = "CTGH";
		
	public static final int ERROR = 999;
		
	/**
	 * Returns false as soon as any prefix has more ')' than '(', for example at the second ')' of
	 * "(x))". Because of that early return the final check only passes at exactly zero, so "(x"
	 * also gives false.
	 */
	public static boolean CheckBracketsNesting(String strPolynomial) {
		boolean result = false;
		int SumBracket = 0;
		for (int i = 0; i < strPolynomial.length(); i++) {
			if (strPolynomial.charAt(i) == '(')
				SumBracket++;
			if (strPolynomial.charAt(i) == ')')
				SumBracket--;
			if (SumBracket < 0) {
				return result;
			}
		}
		if (SumBracket <= 0)
			result = true;
		return result;
	}
	
	/**
	 * Checks the brackets before stripping anything. On failure it sets err.Obj1 and returns null.
	 * A leading minus is left unchanged; doOp accepts a MINUS with one operand only when that
	 * operand is the only item on the stack.
	 */
	public static String PrepareStr(String strFn, RetObj err, Context context){
		if(!CheckBracketsNesting(strFn)){
			err.Obj1 = context.getString(R.string.strErrBrackets);
			return null;
		}
		
		
		strFn = strFn.replaceAll("\\s","").toLowerCase();
		strFn = strFn.replace(',','.');
		
		Pattern p = Pattern.compile("([^a-z\\d\\.\\*\\/\\+\\-^\\(\\)\\[\\]])");				
		Matcher m = p.matcher(strFn);
		if(m.find()){				
			// Only the first offending character is reported.
			err.Obj1 = context.getString(R.string.strErrSymbol, m.group(1).charAt(0));
			return null;
			}
		
		// unary minus after a bracket and implicit multiplication signs
		strFn = strFn.replace("(-","(0-");
		// Implicit multiplication: "2x" becomes "2*x", "3sin(x)" becomes "3*sin(x)", ")(" becomes
		// ")*(" and "x(" becomes "x*(". The second rule only looks ahead, so "xxx" becomes "x*x*x".
		strFn = strFn.replaceAll("(\\d)([\\(a-z])","$1*$2");
		strFn = strFn.replaceAll("([\\)x])(?=[\\d\\(a-z])","$1*");
		// The x rule turns "exp" into "ex*p", and this line undoes that.
		strFn = strFn.replace("ex*p","exp");
		
		return strFn;
	}
	
	/**
	 * True when StrChk appears in Str starting at Pos. Empty strings, a Pos outside Str, or too
	 * few characters left all give false; for example ("sin(x)", 4, "x)") is true and ("sin", 1,
	 * "sin") is false.
	 */
	public static boolean StrStartPos(String Str, int Pos, String StrChk) {
		if ((Str.length() == 0) || (StrChk.length() == 0) 
				|| (Pos > (Str.length() - 1)) || (Pos < 0) || (Str.length() - Pos < StrChk.length()))
			return false;
		int MaxI = StrChk.length() - 1;
		for (int i = 0; i <= MaxI; i++)
			if (Str.charAt(Pos + i) != StrChk.charAt(i))
				return false;
		return true;
	}

	/**
	 * Scans left to right and tries, in order, a number, x, each function name and then the
	 * single-character operators. Each match advances indx past what it consumed. Any other
	 * character, such as a '[' outside root or a 'y', sets err.Obj1 and returns null.
	 */
	public static ArrayList<CToken> GetArrTokens(String strFn, RetObj err, Context context){
		ArrayList<CToken> alTokens = new ArrayList<CToken>();
		int indx = 0;
		// Digits are required before the optional fraction, so ".5" does not match here and its
		// '.' is later reported as a bad symbol.
		Pattern p = Pattern.compile("(\\d+(?:\\.\\d+)?).*");
		while (indx < strFn.length()) {
			Matcher m = p.matcher(strFn.substring(indx));
			if (m.matches()){
				String strNum = m.group(1);
				alTokens.add((new CToken(TT_NUM, null, 0, null, Float.valueOf(strNum))));
				indx += strNum.length();
				continue;
			}
			
			if (strFn.charAt(indx) == 'x'){
				alTokens.add((new CToken(TT_VAR)));
				indx++;
				continue;
			}
						
			if (StrStartPos(strFn, indx, "sin")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_SIN));
				indx += 3;
				continue;
			}
						
			if (StrStartPos(strFn, indx, "cos")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_COS));
				indx += 3;
				continue;
			}
						
			if (StrStartPos(strFn, indx, "tg")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_TG));
				indx += 2;
				continue;
			}
						
			if (StrStartPos(strFn, indx, "ctg")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_CTG));
				indx += 3;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "arcsin")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_ASIN));
				indx += 6;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "arccos")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_ACOS));
				indx += 6;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "arctg")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_ATAN));
				indx += 5;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "arcctg")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_ACTG));
				indx += 6;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "sqrt")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_SQRT));
				indx += 4;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "root")){
				// The degree is one digit in square brackets right after "root" and must be above 2.
				// "root[3]" is consumed as 7 characters: 6 for "root[]" plus the digit. The degree
				// follows ROOT as a NUM token.
				Pattern pRoot = Pattern.compile("\\[(\\d)\\]");				
				m = pRoot.matcher(strFn.substring(indx + 4));
				if(!m.lookingAt()){
					err.Obj1 = context.getString(R.string.strErrVar, "root[?]");
					return null;
				}
				String strRootPow = m.group(1);
				// For example "root[2]" is rejected, and the message quotes that same
				// seven-character text.
				if(Float.valueOf(strRootPow) <= 2){
					err.Obj1 = context.getString(R.string.strErrVar, strFn.substring(indx, indx + 6 + strRootPow.length()));
					return null;
				}
								
				alTokens.add(new CToken(TT_FUNC, null, 0, F_ROOT));
				// The degree token sits before the bracketed argument. For "root[3](x)" the
				// postfix order is then 3 x ROOT, so doFunc finds the radicand above the degree.
				alTokens.add(new CToken(TT_NUM, null, 0, null, Float.valueOf(strRootPow)));
				indx +=  6 + strRootPow.length();
				continue;
			}
			
			if (StrStartPos(strFn, indx, "ln")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_LN));
				indx += 2;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "exp")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_EXP));
				indx += 3;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "sh")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_SINH));
				indx += 2;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "ch")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_COSH));
				indx += 2;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "th")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_TANH));
				indx += 2;
				continue;
			}
			
			if (StrStartPos(strFn, indx, "cth")){
				alTokens.add(new CToken(TT_FUNC, null, 0, F_CTGH));
				indx += 3;
				continue;
			}
			
			// Priorities: + and - are 1, * and / are 2, ^ is 3. RPN_Op uses them to decide what to
			// pop.
			switch (strFn.charAt(indx)){
			case '(': 
				alTokens.add(new CToken(TT_L_BRACKET));
				indx++;
				continue;
			case ')': 
				alTokens.add(new CToken(TT_R_BRACKET));
				indx++;
				continue;
			case '+': 
				alTokens.add(new CToken(TT_OP, F_SUM, 1));
				indx++;
				continue;
			case '*': 
				alTokens.add(new CToken(TT_OP, F_MUL, 2));
				indx++;
				continue;
			case '/': 
				alTokens.add(new CToken(TT_OP, F_DIV, 2));
				indx++;
				continue;
			case '-': 
				alTokens.add(new CToken(TT_OP, F_MINUS, 1));
				indx++;
				continue;
			case '^': 
				alTokens.add(new CToken(TT_OP, F_POW, 3));
				indx++;
				continue;
			}			
			err.Obj1 = context.getString(R.string.strErrSymbol, strFn.charAt(indx));
			return null;
		}
		
		return alTokens;
	}

	/**
	 * Numbers and x go straight to the output, while functions and '(' wait on alStack until a ')'
	 * releases them. For example "2*x+1" gives 2 x * 1 +. After the loop only operators may remain
	 * on the stack; a leftover '(' or function is a bracket error.
	 */
	public static ArrayList<CToken> GetArrRPN(ArrayList<CToken> alTokens, RetObj err, Context context) {
		ArrayList<CToken> alRPN = new ArrayList<CToken>();
		ArrayList<CToken> alStack = new ArrayList<CToken>();
		for(int i = 0; i < alTokens.size(); i++){
			switch(alTokens.get(i).Type){
			case TT_VAR:
			case TT_NUM:
				alRPN.add(alTokens.get(i));
				break;
			case TT_OP:
				RPN_Op(alRPN, alTokens.get(i), alStack);
				break;
			case TT_FUNC:
			case TT_L_BRACKET:
				alStack.add(alTokens.get(i));
				break;
			case TT_R_BRACKET:
				// False means no matching '(' was found on the stack.
				if(!RPN_R_Bracket(alRPN, alTokens, alStack)){
					err.Obj1 = context.getString(R.string.strErrBrackets);
					return null;
				}				
				break;
			}
		}
		while(alStack.size() > 0){
			CToken ctToken = alStack.remove(alStack.size() - 1);
			// This also catches a function without brackets: in "sinx" the SIN token is never
			// released by a ')' and is still on the stack here.
			if(ctToken.Type != TT_OP){
				err.Obj1 = context.getString(R.string.strErrBrackets);
				return null;
			}
			alRPN.add(ctToken);			
		}
		return alRPN;
	}
	
	/**
	 * Moves operators to the output until it reaches '('. It discards the '(' and then emits a
	 * function lying directly beneath it, so "sin(x)" becomes x SIN. Returns false if the stack
	 * runs out first.
	 */
	public static boolean RPN_R_Bracket(ArrayList<CToken> alRPN, ArrayList<CToken> alTokens, ArrayList<CToken> alStack){
		CToken ctToken;
		while(alStack.size() > 0){
			ctToken = alStack.remove(alStack.size() - 1);
			if(ctToken.Type == TT_L_BRACKET){
				if(alStack.size() > 0)
					if(alStack.get(alStack.size() - 1).Type == TT_FUNC)						
						alRPN.add(alStack.remove(alStack.size() -1));
				return true;
			}else				
				alRPN.add(ctToken);
		}
		return false;
	}
	
	/**
	 * Pops stacked operators of higher or equal priority before pushing, which makes "a-b-c" into
	 * a b - c -. Popping stops at the first '(' or function, because their Type is not TT_OP.
	 */
	public static void RPN_Op(ArrayList<CToken> alRPN, CToken newCtToken, ArrayList<CToken> alStack){
		if(newCtToken.Type != TT_OP)
			return;
		if(newCtToken.Op != F_POW){
			while(alStack.size() > 0){
				if((alStack.get(alStack.size() - 1).Type == TT_OP) && (newCtToken.Priority <= alStack.get(alStack.size() - 1).Priority))
					alRPN.add(alStack.remove(alStack.size() - 1));
				else break;
			}
			
		}else{
			// exponentiation is right-associative
			while(alStack.size() > 0){
				// POW pops only operators of strictly higher priority, so "x^2^3" becomes x 2 3 ^
				// ^. No priority is above 3, so a new ^ never pops anything.
				if((alStack.get(alStack.size() - 1).Type == TT_OP) && (newCtToken.Priority < alStack.get(alStack.size() - 1).Priority))
					alRPN.add(alStack.remove(alStack.size() - 1));
				else break;
			}
		}
		alStack.add(newCtToken);		
	}

	/**
	 * Evaluates the postfix list on a stack holding "x", Float numbers and CFn nodes. Exactly one
	 * item must be left after the loop.
	 */
	public static CFn GetFn(ArrayList<CToken> alRPN, RetObj err, Context context) {
		ArrayList alStack = new ArrayList();
		for (int i = 0; i < alRPN.size(); i++)
			switch (alRPN.get(i).Type) {
			case DerivF.TT_VAR:
				alStack.add("x");
				break;
			case DerivF.TT_NUM:
				// The stack holds Float objects for numbers, "x" for the variable and CFn for
				// built subtrees.
				alStack.add(Float.valueOf(alRPN.get(i).Num));
				break;
			case DerivF.TT_OP:
				if(!doOp(alRPN.get(i).Op, alStack, err, context))
					return null;
				break;
			case DerivF.TT_FUNC:
				if(!doFunc(alRPN.get(i).Func, alStack, err, context))
					return null;
				break;
			}
		// An empty postfix list, or operands left over with nothing to join them, ends here.
		if (alStack.size() != 1){
			err.Obj1 = context.getString(R.string.strErrOp);
			return null;
		}
		Object Result = alStack.remove(alStack.size() - 1);
		if (!(Result instanceof CFn)){
			// A lone number or x is wrapped as a SUM node with a null second operand, so a
			// successful call returns a CFn.
			return new CFn(Result, null, F_SUM);
			}
		return (CFn) Result;
	}

	/**
	 * Pops the right operand first, then the left. For 5 2 - this builds CFn(5, 2, MINUS).
	 */
	public static boolean doOp(String idOP, ArrayList alStack, RetObj err, Context context) {
		if (alStack.size() == 0){
			err.Obj1 = context.getString(R.string.strErrOp);
			return false;
		}
		
		Object OpParameter2 = alStack.remove(alStack.size() - 1);
		Object OpParameter1 = null;

		// With nothing left under the operand, only MINUS is accepted and becomes unary: "-x"
		// gives CFn(null, x, MINUS).
		if (alStack.size() == 0){
			if (idOP != F_MINUS){
				err.Obj1 = context.getString(R.string.strErrOp);
				return false;
			}
		} else
			OpParameter1 = alStack.remove(alStack.size() - 1);

		CFn Fn = new CFn(OpParameter1, OpParameter2, idOP);
		alStack.add(Fn);
		return true;
	}

	/**
	 * Pops the function argument. For ROOT it also pops the degree that GetArrTokens put just
	 * beneath it.
	 */
	public static boolean doFunc(String idFunc, ArrayList alStack, RetObj err, Context context) {

		if (alStack.size() == 0){
			err.Obj1 = context.getString(R.string.strErrOp);
			return false;
		}

		Object FnParameter = alStack.remove(alStack.size() - 1);
		Object FnParameter2 = null;
		
		if (idFunc == F_ROOT){
			if (alStack.size() == 0){
				err.Obj1 = context.getString(R.string.strErrOp);
				return false;
			}
			FnParameter2 = alStack.remove(alStack.size() - 1);
		}

		CFn Fn = new CFn(FnParameter, FnParameter2, idFunc);
		alStack.add(Fn);
		return true;
	}


	/**
	 * Obj1 holds the error message, Obj2 the CFn tree and Obj3 its MTex. Success is judged by Obj1
	 * alone, not by the returned values.
	 */
	public static RetObj ParseFnStr(String strFn, Context context){
		RetObj RObj = new RetObj();
		String strPrepare = PrepareStr(strFn, RObj, context);
		if(RObj.Obj1 != null)
			return RObj;		
		ArrayList<CToken> alTokens = GetArrTokens(strPrepare, RObj, context);
		if(RObj.Obj1 != null)
			return RObj;
		ArrayList<CToken> alRPN = GetArrRPN(alTokens, RObj, context);
		if(RObj.Obj1 != null)
			return RObj;
		CFn Fn = GetFn(alRPN, RObj, context);
		if(RObj.Obj1 != null)
			return RObj;

		// The tree is simplified before GetMTex, so the layout shows the simplified form.
		Fn.SimplifyNesting();
		MTex mTex = Fn.GetMTex();
		
		RObj.Obj2 = Fn;
		RObj.Obj3 = mTex;
				
		return RObj;		
	}
	
	public static RetObj ParseFnStr_DrawMTex(String strFn, ViewGroup vgToAdd, Context context){
		RetObj FnObj = ParseFnStr(strFn, context);
		// The old preview is cleared even when parsing fails, so an error leaves the group empty.
		vgToAdd.removeAllViews();
		if(FnObj.Obj1 != null)
			return FnObj;

		MTex mTex = (MTex)FnObj.Obj3;		
		ImgMath imgMTex = new ImgMath(context, mTex, MathCore.iFontSize);

		Size size = mTex.getSize(MathCore.iFontSize);
		// Sized from MTex at MathCore.iFontSize and placed at 0,0 with AbsoluteLayout parameters.
		AbsoluteLayout.LayoutParams layparams = new AbsoluteLayout.LayoutParams((int)size.Width, (int)size.Height, 0, 0); 
		imgMTex.setLayoutParams(layparams);
		vgToAdd.addView(imgMTex);
		
		return FnObj;
	}
}
