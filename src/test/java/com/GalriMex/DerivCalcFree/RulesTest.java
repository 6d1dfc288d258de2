/*
 * Checks the parser and the rules of differentiation. DerivF.ParseFnStr returns a RetObj whose
 * Obj1 is the error message, or null on success, and whose Obj3 is the parsed formula, which
 * Screens.text renders as one line. Derivative cases go through the main screen: each function is
 * saved, the screen is started, and its solution rows are read.
 */
package com.GalriMex.DerivCalcFree;

import static com.GalriMex.DerivCalcFree.Screens.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String error(String strFn) {
        return (String) DerivF.ParseFnStr(strFn, app()).Obj1;
    }

    private static String parsed(String strFn) {
        RetObj parsed = DerivF.ParseFnStr(strFn, app());
        // A non-null Obj1 here fails with the input as the message, so parse failures are easy to
        // spot.
        assertNull(strFn, parsed.Obj1);
        return text(parsed.Obj3);
    }

    @Test
    public void parserErrorsNameTheirFault() {
        String brackets = app().getString(R.string.strErrBrackets);
        assertEquals(brackets, error("((x"));
        assertEquals(brackets, error("(x))"));
        // A function name with no bracket after it counts as a brackets error.
        assertEquals(brackets, error("sinx"));
        assertEquals(app().getString(R.string.strErrSymbol, '$'), error("x$"));
        // A decimal point with no digit after it is reported as a bad symbol, naming the point.
        assertEquals(app().getString(R.string.strErrSymbol, '.'), error("3.+x"));
        assertEquals(app().getString(R.string.strErrVar, "root[2]"), error("root[2](x)"));
        // A root with no index is reported as root[?], even when a later root is valid.
        assertEquals(app().getString(R.string.strErrVar, "root[?]"), error("root(x)"));
        assertEquals(app().getString(R.string.strErrVar, "root[?]"), error("root(x)+root[3](x)"));
        String operand = app().getString(R.string.strErrOp);
        assertEquals(operand, error("x+"));
        // Empty brackets, an empty function argument and a trailing operator are all
        // missing-operand errors.
        assertEquals(operand, error("()"));
        assertEquals(operand, error("sin()"));
        assertEquals(operand, error("root[3]()"));
    }

    @Test
    public void theParserReadsImplicitProductsCaseSpacesAndCommas() {
        // Implicit products are written out with ·, and exp becomes e^.
        assertEquals("2·x·sin(x)", parsed("2xsin(x)"));
        assertEquals("(x+1)·(x-1)", parsed("(x+1)(x-1)"));
        assertEquals("x·x·x", parsed("xxx"));
        assertEquals("e^x·x", parsed("exp(x)x"));
        // Upper case and spaces are accepted, and a decimal comma is kept as a comma.
        assertEquals("sin(2,5·x)", parsed("SIN( 2,5 X )"));
        assertEquals("-x", parsed("-x"));
        assertEquals("x-(-x)", parsed("x-(-x)"));
    }

    private static String derivative(String strFn) {
        List<String> rows = solution(strFn);
        // A shortened solution has more than two rows (header, "...", last row, message), so its
        // derivative is row 2. A one-step solution keeps the derivative in row 1.
        return rows.get(rows.size() > 2 ? 2 : 1);
    }

    @Test
    public void eachFunctionHasItsDerivative() {
        String[][] cases = {
            {"sin(x)", "cos(x)"}, {"cos(x)", "-sin(x)"}, {"tg(x)", "1/(cos^2(x))"}, {"ctg(x)", "(-1)/(sin^2(x))"},
            {"arcsin(x)", "1/√(1-x^2)"}, {"arccos(x)", "(-1)/√(1-x^2)"}, {"arctg(x)", "1/(1+x^2)"},
            {"arcctg(x)", "(-1)/(1+x^2)"}, {"sqrt(x)", "1/(2·√x)"}, {"root[3](x)", "1/(3·x^2/3)"}, {"ln(x)", "1/x"},
            {"exp(x)", "e^x"}, {"sh(x)", "ch(x)"}, {"ch(x)", "sh(x)"}, {"th(x)", "1/(ch^2(x))"},
            {"cth(x)", "(-1)/(sh^2(x))"},
        };
        // Each function is used as the assertion message, so a failure names the case.
        for (String[] c : cases) assertEquals(c[0], c[1], derivative(c[0]));
    }

    @Test
    public void operatorsAndTheChainRuleDifferentiateAndSimplify() {
        // The results show simplification: a constant factor alone remains (2x gives 2), and x/x
        // or sin(x)/sin(x) differentiate to 0 and drop out of a sum.
        String[][] cases = {
            {"5", "0"}, {"-x", "-1"}, {"x-x^3", "1-3·x^2"}, {"2x", "2"}, {"x*3", "3"},
            {"x*sin(x)", "sin(x)+x·cos(x)"}, {"1/x", "-1/x^2"}, {"x/2", "1/2"},
            {"sin(x)/x", "(cos(x)·x-sin(x))/x^2"}, {"2^x", "2^x·ln(2)"}, {"x^x", "x^x·(ln(x)+1)"},
            {"sin(2x)", "cos(2·x)·2"}, {"sqrt(x^2+1)", "(2·x)/(2·√(x^2+1))"}, {"cos(x)^2", "2·cos(x)·(-sin(x))"},
            {"(2x+1)/(3x)", "(6·x-(2·x+1)·3)/(3·x)^2"}, {"x+(1/x)(1/(x+1))", "1+(-1/x^2·(x+1)-1/x)/(x+1)^2"},
            {"x+1*sin(x)", "1+cos(x)"}, {"x+x/x", "1"}, {"x+sin(x)/sin(x)", "1"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], derivative(c[0]));
    }
}
