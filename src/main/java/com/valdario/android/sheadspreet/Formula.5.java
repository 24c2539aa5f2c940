package com.valdario.android.sheadspreet;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class Formula {
	/**
	 * Function names are grouped by the number of arguments they take. AND and OR take exactly
	 * two, and DATETIME is the only six-argument name. The arbitrary group still rejects an empty
	 * MIN().
	 */
	public static final HashSet<String> mZeroArgFunctions = new HashSet<String>(
		Arrays.asList( new String[]{ "PI", "TODAY", "NOW", "TRUE", "FALSE", "RAND" } ) );

	public static final HashSet<String> mArbitraryArgFunctions = new HashSet<String>(
		Arrays.asList( new String[]{ "COUNT", "COUNTA", "COUNTBLANK", "MIN", "MAX", "SUM", "SUMSQ", "PRODUCT", "AVERAGE", "VAR", "STDEV" } ) );

	public static final HashSet<String> mDoubleArgFunctions = new HashSet<String>(
		Arrays.asList( new String[]{ "LOG", "MOD", "ROUND", "ROUNDDOWN", "ROUNDUP", "POWER", "ATAN2", "AND", "OR"} ) );

	public static final HashSet<String> mTripleArgFunctions = new HashSet<String>(
		Arrays.asList( new String[]{ "IF", "PMT", "DATE", "TIME" } ) );

	public static final HashSet<String> mHextupleArgFunctions = new HashSet<String>(
		Arrays.asList( new String[]{ "DATETIME" } ) );

	private static boolean mFormulaTestingEnabled = false;

	/**
	 * Outcome of parsing a formula. The cases in test() fix which input ends in which value.
	 */
	public static enum Status{
		UNPARSED,
		MISSING_START_SYMBOL,
		UNCLOSED_STRING,
		INVALID_PARENS,
		INVALID_SINGLE_CHAR,
		INVALID_NUMBER,
		INVALID_CELL,
		INVALID_FUNCTION,
		INVALID_NUM_FTN_ARGS,
		CELL_OUT_OF_BOUNDS,
		CELL_CYCLE,
		FUNCTION_CYCLE,
		ILL_FORMED,
		GOOD,
	};

	/**
	 * Runs the built-in formula cases with mFormulaTestingEnabled on. The method is synchronized,
	 * so two runs cannot switch the flag off under each other. Each case passes the formula and
	 * three ints, of which the last two are the formula's own position, as the cycle cases show.
	 * Then come the expected Status, numeric value, boolean, display string and FormattedCalendar.
	 */
	public static synchronized void test(){
		//Tallies of the known function names; the totals are not used further
		int numListedNames = 0;
		for( int format=0; format<Formula.mAllFunctionNames.length; format++ )
			numListedNames += Formula.mAllFunctionNames[format].length;
		int numSetNames = 0;
		numSetNames += mZeroArgFunctions.size();
		numSetNames += mSingleArgFunctions.size();
		numSetNames += mArbitraryArgFunctions.size();
		numSetNames += mDoubleArgFunctions.size();
		numSetNames += mTripleArgFunctions.size();
		// The six-argument set is counted only in totalSetNames, not in numSetNames.
		int totalSetNames = numSetNames + mHextupleArgFunctions.size();
		// The flag stays on for every case until the reset at the end.
		mFormulaTestingEnabled = true;
		//Missing start symbol
		oneTest( "", 2, 9, 9, Status.MISSING_START_SYMBOL, null, null, null, null );
		oneTest( "A1", 2, 9, 9, Status.MISSING_START_SYMBOL, null, null, null, null );
		//Bare root tests
		oneTest( "=", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		//Numbers
		oneTest( "=1", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		// A leading + or - also serves as the start symbol and keeps its sign, so -1 evaluates to
		// -1.
		oneTest( "+1", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "-1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=-1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=+1", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=1%", 2, 9, 9, Status.GOOD, 0.01, true, "0.01", null );
		oneTest( "=-1%", 2, 9, 9, Status.GOOD, -0.01, true, "-0.01", null );
		oneTest( "=+1%", 2, 9, 9, Status.GOOD, 0.01, true, "0.01", null );
		oneTest( "=--1", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=-+1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=+-1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=---1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		// Unary signs chain. The result is negative when the count of minus signs is odd, here
		// three.
		oneTest( "=-+-++-+1", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=1.", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=1.2", 2, 9, 9, Status.GOOD, 1.2, true, "1.2", null );
		//Single paren tests
		oneTest( "=(1.", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		// A parenthesis closed before one is opened is ILL_FORMED, while a plain count mismatch is
		// INVALID_PARENS.
		oneTest( "=)(1.", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=(1.))", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=(1.)", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		//Enclosed parens tests
		oneTest( "=((1.))", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=(((1.)))", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=(1.2+3)", 2, 9, 9, Status.GOOD, 4.2, true, "4.2", null );
		oneTest( "=(-1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=(+1)", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=-(1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=-(+1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		//Add/subtract tests
		oneTest( "=1+-2", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=1+(-2)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=1-2", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		// 1--2 is 1 minus -2, which is 3. Each further minus flips the sign of the 2 again.
		oneTest( "=1--2", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		oneTest( "=1---2", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=1----2", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		oneTest( "=1--++-+-2", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		oneTest( "=+--+1--++-+-2", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		//Add/Mult tests
		oneTest( "=1+2*3", 2, 9, 9, Status.GOOD, 7.0, true, "7.0", null );
		oneTest( "=(1+2)*3", 2, 9, 9, Status.GOOD, 9.0, true, "9.0", null );
		oneTest( "=(2+3*((4+(5*6)+2)+2+(3*4+5)*6*3)+(((5*4+(3)+6)*2)*4)+5)", 2, 9, 9, Status.GOOD, 1271.0, true, "1271.0", null );
		oneTest( "=(((((5+2+(3*6*4+3)+2)*4*((2)*6+4)*3)*4+(5+4))*4)*2)+3", 2, 9, 9, Status.GOOD, 516171.0, true, "516171.0", null );
		oneTest( "=(3)-(3^4*(4-6+4+6+2-4-(6-4*(4*6*2/4))*5)*(5/2-((4)-4))*5+(2))/6^(5-3+5)-3/(5*6-3^(4-6))", 2, 9, 9, Status.GOOD, 2.118371108, true, "2.118371108297935", null );
		//Percent tests
		oneTest( "=%", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=%2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=2-%", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=%(2)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=(%2)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=(2%)", 2, 9, 9, Status.GOOD, 0.02, true, "0.02", null );
		oneTest( "=45*15%", 2, 9, 9, Status.GOOD, 6.75, true, "6.75", null );
		// Percent binds tighter than the power operator: 50% becomes 0.5 first, so 4^0.5 gives 2.
		oneTest( "=4^50%", 2, 9, 9, Status.GOOD, 2.0, true, "2.0", null );
		oneTest( "=45*15%+7", 2, 9, 9, Status.GOOD, 13.75, true, "13.75", null );
		// The bracketed product 675 becomes 6.75 through %, and adding 7 gives 13.75, the same as
		// without brackets.
		oneTest( "=(45*15)%+7", 2, 9, 9, Status.GOOD, 13.75, true, "13.75", null );
		oneTest( "=(45*15%)+7", 2, 9, 9, Status.GOOD, 13.75, true, "13.75", null );
		// 15%+7 is 7.15, and 45 times that is 321.75.
		oneTest( "=45*(15%+7)", 2, 9, 9, Status.GOOD, 321.75, true, "321.75", null );
		oneTest( "=(1+.08+.02)^0", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=(1+2)^3*4", 2, 9, 9, Status.GOOD, 108.0, true, "108.0", null );
		oneTest( "=(1+2)^(3*4)", 2, 9, 9, Status.GOOD, 531441.0, true, "531441.0", null );
		oneTest( "=1+2^(3*4)", 2, 9, 9, Status.GOOD, 4097.0, true, "4097.0", null );
		oneTest( "=1+((4-2)*3)^2", 2, 9, 9, Status.GOOD, 37.0, true, "37.0", null );
		oneTest( "=2/4+((4-2+1)*3)^2-4/2", 2, 9, 9, Status.GOOD, 79.5, true, "79.5", null );
		// Division by zero is expected to give NaN with no boolean or display string, not an
		// infinity.
		oneTest( "=1/(2-2)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );

		//String tests
		oneTest( "=\"", 2, 9, 9, Status.UNCLOSED_STRING, null, null, null, null );
		oneTest( "=(\"\"", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=\"\"", 2, 9, 9, Status.GOOD, 0.0, true, "", null );
		oneTest( "=(\"\")", 2, 9, 9, Status.GOOD, 0.0, true, "", null );
		// An unquoted word that is neither a function nor a constant is ILL_FORMED, unlike "foo"
		// in quotes.
		oneTest( "=foo", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		// A quoted string has the numeric value positive infinity, while an empty string has 0.
		oneTest( "=\"foo\"", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "foo", null );
		oneTest( "=(\"foo\"", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=\"foo\")", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=(\"foo\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "foo", null );
		//Bool tests
		oneTest( "=<", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=<<", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1<", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=<1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1<<2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1=<2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1=>2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1==2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1><2", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1=1", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=1<>2", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=1<2", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=1>2", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=1<=2", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=1<=1", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=2+1<2", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=2>1+2", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=(3-2)=(-4+5)", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		// Negating a comparison gives a plain number: TRUE becomes -1.0 and displays as "-1.0",
		// not as a boolean.
		oneTest( "=-(1<2)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=A1>0", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		// Strings rank above every number, matching their infinite value: "a" is not below 0 or
		// -999999, but it is above 999999.
		oneTest( "=\"a\"<0", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=\"a\"<-999999", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=\"a\">999999", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=\"a\"<\"b\"", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		// Booleans compare as 0 and 1, so FALSE < TRUE holds.
		oneTest( "=(1>2)<(2<3)", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=((1>2))<((2<3))", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=(((1>2))<((2<3)))", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		// TRUE and FALSE match without regard to case, and they also work with empty parentheses.
		oneTest( "=true", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null ); //special constants
		oneTest( "=TRUE", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=tRuE", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=false", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=FALSE", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=fAlSe", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=true=1", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=true=0", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=false=0", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=false=1", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		//Single cell reference, absolute or relative, or cycle
		oneTest( "=A1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "-A1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=A1A", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=$A1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=A$1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=$A$1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=$A1A", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=A$1A", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=$A$1A", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=$$A1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=A$$1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=$$A$1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=$A$$1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=A1$", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=A1%", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=C1", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=A3", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		// Only the two position arguments change from the GOOD cases. At 0,0 the formula sits in
		// the cell A1 names, as B2 does at 1,1 further down, so the result is CELL_CYCLE.
		oneTest( "=A1", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		//Whole column and whole row references
		oneTest( "=B:B", 2, 0, 0, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=2:2", 2, 0, 0, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=$B:B", 2, 0, 0, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=2:$2", 2, 0, 0, Status.GOOD, Double.NaN, null, "NaN", null );
		//Add/+- tests
		oneTest( "=A1+", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "+A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "-A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=$A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+$A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A$1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+A$1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=$A$1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=$A$1+$A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A$1+$A$1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1%+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+A1%", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+%A1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=1.+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=1.2+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+A1+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+A1+B2", 2, 1, 1, Status.CELL_CYCLE, null, null, null, null );
		//Add/+-*/ tests
		oneTest( "=A1+A1-A1*A1/A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=A1+$A1-A$1*A1/$A$1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=$A1+A1-$A$1*A$1/A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		//Function tests
		oneTest( "=NONFUNCTIONNAME", 2, 9, 9, Status.ILL_FORMED , null, null, null, null );
		oneTest( "=NONFUNCTIONNAME(:)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		// An unknown name followed by a well-formed argument list gets INVALID_FUNCTION. Without
		// parentheses, or with only a colon inside, it is ILL_FORMED.
		oneTest( "=NONFUNCTIONNAME(A1:A1)", 2, 9, 9, Status.INVALID_FUNCTION, null, null, null, null );
		oneTest( "=MIN", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(+", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=MIN(A1+", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:A1", 2, 9, 9, Status.INVALID_PARENS, null, null, null, null );
		oneTest( "=MIN(:A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1+:A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:+A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:A1+)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=,MIN(A1:A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN,(A1:A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1::A1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		// Each side of a range must be a full cell, or both sides a column or both a row. A:1 and
		// 1:A mix the forms and are ILL_FORMED.
		oneTest( "=MIN(A:1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(1:A)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1,,A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1,)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		// Empty slots between commas are accepted. MIN with only empty slots yields 0 and FALSE,
		// while MIN() with nothing between the parentheses is INVALID_NUM_FTN_ARGS.
		oneTest( "=MIN(,,,)", 2, 9, 9, Status.GOOD, 0.0, false, "0.0", null );
		oneTest( "=MIN()", 2, 9, 9, Status.INVALID_NUM_FTN_ARGS, null, null, null, null );
		oneTest( "=MIN(1)", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "+MIN(1)", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "-MIN(1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=MIN(-1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=MIN(1,1)", 2, 9, 9, Status.GOOD, 1.0, true, "1.0", null );
		oneTest( "=MIN(1,-1)", 2, 9, 9, Status.GOOD, -1.0, true, "-1.0", null );
		oneTest( "=MIN(C1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(C1:A3)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		// An argument may combine a range with arithmetic, as in A1:A1+1, and still parse as GOOD.
		oneTest( "=MIN(A1:A1+1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(1+A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1,A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1,A2)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A:A)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(1:1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A:A)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(1:1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A1:A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		// With the first argument 3 and the position 1,1, a range enclosing B2 is expected to
		// report FUNCTION_CYCLE rather than CELL_CYCLE.
		oneTest( "=MIN(A1:C3)", 3, 1, 1, Status.FUNCTION_CYCLE, null, null, null, null ); //function cycle
		oneTest( "=MIN(A1:$$1)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN($A1:A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A$1:$A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN($A$1:$A$1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A1,A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN($A1,A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A$1,$A1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN($A$1,$A$1)", 2, 0, 0, Status.CELL_CYCLE, null, null, null, null );
		oneTest( "=MIN(A1:A1)A1", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:A1)+", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1:A1)+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1:A1,A1)+A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1:$A$1,A$1)+$A1", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1:A1)+MIN", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=MIN(A1)+MIN(A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "+MIN(A1)+MIN(A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "-MIN(A1)+MIN(A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1:A1)+MIN(A1:A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1,A1)+MIN(A1,A1:A1,A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(A1,A1,A:C)+MIN(A1,1:3,A1:A1,A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(B:D,A1,A1,A:C)+MIN(3:5,A1,1:3,A1:A1,A1,A:C)", 2, 9, 9, Status.GOOD, Double.NaN, null, null, null );
		oneTest( "=MIN(1+2)", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		oneTest( "=MIN(A1+2)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(1+2,3+4)", 2, 9, 9, Status.GOOD, 3.0, true, "3.0", null );
		oneTest( "=SUM((1*2,3*4))", 2, 9, 9, Status.GOOD, 3.0, true, "14.0", null );
		oneTest( "=SUM((1*2),(3*4))", 2, 9, 9, Status.GOOD, 3.0, true, "14.0", null );
		oneTest( "=SUM(((1*2),(3*4)))", 2, 9, 9, Status.GOOD, 3.0, true, "14.0", null );
		oneTest( "=MIN(A1+2,3+A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(1+(2*3),(3+4)*5)", 2, 9, 9, Status.GOOD, 7.0, true, "7.0", null );
		oneTest( "=MIN(SUM(1+(2*3),,,,7),(3+-4)*5)", 2, 9, 9, Status.GOOD, -5.0, true, "-5.0", null );

		/*
		==================================
		Actual functions, with array/range parameter testing
		==================================
		*/
		//IF with comparisons
		oneTest( "=IF(1<2,\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=IF(1>2,\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "b", null );
		oneTest( "=IF((1+3)>=(10-2*3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		// 1+3 and 10-2*3 are both 4, so =, <= and >= pick "a", while > and <> pick "b".
		oneTest( "=IF((1+3)>(10-2*3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "b", null );
		oneTest( "=IF((1+3)<=(10-2*3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=IF((1+3)=(10-2*3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=IF((1+3)<>(10-2*3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "b", null );

		//IF, TRUE, FALSE, AND, OR, NOT
		oneTest( "=TRUE()", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=FALSE()", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=IF(TRUE,\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=IF(TRUE(),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=AND(TRUE,TRUE)", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=AND(TRUE,FALSE)", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=OR(TRUE,FALSE)", 2, 9, 9, Status.GOOD, 1.0, true, "TRUE", null );
		oneTest( "=NOT(TRUE)", 2, 9, 9, Status.GOOD, 0.0, false, "FALSE", null );
		oneTest( "=IF(AND(1<2,2<3),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "a", null );
		oneTest( "=IF(NOT(1<2),\"a\",\"b\")", 2, 9, 9, Status.GOOD, Double.POSITIVE_INFINITY, true, "b", null );

		//Conversion (bin, hex, oct)
		oneTest( "=DEC2BIN(1)", 2, 9, 9, Status.GOOD, 1.0, true, "1", null );
		oneTest( "=DEC2BIN(10)", 2, 9, 9, Status.GOOD, 10.0, true, "1010", null );
		oneTest( "=DEC2HEX(246)", 2, 9, 9, Status.GOOD, 246.0, true, "F6", null );
		oneTest( "=DEC2HEX(926)", 2, 9, 9, Status.GOOD, 926.0, true, "39E", null );
		oneTest( "=DEC2HEX(3622)", 2, 9, 9, Status.GOOD, 3622.0, true, "E26", null );
		oneTest( "=BIN2DEC(1010)", 2, 9, 9, Status.GOOD, 10.0, true, "10", null );
		// Binary 1010 is 10, which shows as 12 in octal.
		oneTest( "=BIN2OCT(1010)", 2, 9, 9, Status.GOOD, 10.0, true, "12", null );
		// 1010 0011 1100 is A3C in hex, 2560+48+12 = 2620.
		oneTest( "=BIN2HEX(101000111100)", 2, 9, 9, Status.GOOD, 2620.0, true, "A3C", null );
		oneTest( "=OCT2DEC(71263)", 2, 9, 9, Status.GOOD, 29363.0, true, "29363", null );
		// Hex digits must be quoted. Bare B2A51 is neither a number nor a single cell, like A1A
		// above, so it is ILL_FORMED.
		oneTest( "=HEX2DEC(B2A51)", 2, 9, 9, Status.ILL_FORMED, null, null, null, null );
		oneTest( "=HEX2DEC(\"B2A51\")", 2, 9, 9, Status.GOOD, 731729.0, true, "731729", null );
		oneTest( "=HEX2DEC(\"82E07\")", 2, 9, 9, Status.GOOD, 536071.0, true, "536071", null );
		oneTest( "=HEX2DEC(\"39E\")", 2, 9, 9, Status.GOOD, 926.0, true, "926", null );
		oneTest( "=HEX2DEC(\"E26\")", 2, 9, 9, Status.GOOD, 3622.0, true, "3622", null );

		//Date/Time
		GregorianCalendar ca8 = new GregorianCalendar( 0, 0, 0 );
		oneTest( "=DATE(0,1,0)", 2, 9, 9, Status.GOOD, (double)ca8.getTimeInMillis(), null, null, new FormattedCalendar( FormattedCalendar.Format.DATE, ca8 ) );
		GregorianCalendar ca9 = new GregorianCalendar( 1999, 0, 1 );
		oneTest( "=DATE(1999,1,1)", 2, 9, 9, Status.GOOD, (double)ca9.getTimeInMillis(), null, null, new FormattedCalendar( FormattedCalendar.Format.DATE, ca9 ) );
		GregorianCalendar cal0 = new GregorianCalendar( 2003, 11, 31 );
		oneTest( "=DATE(2003,12,31)", 2, 9, 9, Status.GOOD, (double)cal0.getTimeInMillis(), null, null, new FormattedCalendar( FormattedCalendar.Format.DATE, cal0 ) );
		// Every TIME expectation is built on this same base date with only hour, minute and second
		// set.
		GregorianCalendar cal1 = new GregorianCalendar( 1904, 0, 1 );
		cal1.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal1.set( GregorianCalendar.MINUTE, 0 );
		cal1.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal2 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal1 );
		oneTest( "=TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal2.getNumericalValue(), null, null, cal2 );
		// cal3 is reused for each TIME case below. Its fields must be set before the
		// FormattedCalendar for that case is built and its value read, because the next case sets
		// them again.
		GregorianCalendar cal3 = new GregorianCalendar( 1904, 0, 1 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 22 );
		cal3.set( GregorianCalendar.MINUTE, 35 );
		cal3.set( GregorianCalendar.SECOND, 16 );
		FormattedCalendar cal4 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(22,35,16)", 2, 9, 9, Status.GOOD, cal4.getNumericalValue(), null, null, cal4 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 0 );
		cal3.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal6 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(0,0,0)-TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal6.getNumericalValue(), null, null, cal6 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 0 );
		cal3.set( GregorianCalendar.SECOND, 1 );
		FormattedCalendar cal5 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(0,0,1)-TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal5.getNumericalValue(), null, null, cal5 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 0 );
		cal3.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal10 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(0,0,0)-TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal10.getNumericalValue(), null, null, cal10 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 1 );
		cal3.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal11 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(0,1,0)-TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal11.getNumericalValue(), null, null, cal11 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 1 );
		cal3.set( GregorianCalendar.MINUTE, 0 );
		cal3.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal12 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(1,0,0)-TIME(0,0,0)", 2, 9, 9, Status.GOOD, cal12.getNumericalValue(), null, null, cal12 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 58 );
		cal3.set( GregorianCalendar.SECOND, 59 );
		FormattedCalendar cal13 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(1,0,0)-TIME(0,1,1)", 2, 9, 9, Status.GOOD, cal13.getNumericalValue(), null, null, cal13 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 59 );
		cal3.set( GregorianCalendar.SECOND, 59 );
		FormattedCalendar cal7 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		oneTest( "=TIME(1,0,0)-TIME(0,1,1)", 2, 9, 9, Status.GOOD, cal7.getNumericalValue(), null, null, cal7 );
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 0 );
		cal3.set( GregorianCalendar.MINUTE, 59 );
		cal3.set( GregorianCalendar.SECOND, 1 );
		FormattedCalendar cal8 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		// A difference of times is expected as a time of day on the base date: 1:00:00 minus
		// 0:00:59 gives 0:59:01.
		oneTest( "=TIME(1,0,0)-TIME(0,0,59)", 2, 9, 9, Status.GOOD, cal8.getNumericalValue(), null, null, cal8 );
		//Boundary cases
		cal3.set( GregorianCalendar.HOUR_OF_DAY, 23 );
		cal3.set( GregorianCalendar.MINUTE, 0 );
		cal3.set( GregorianCalendar.SECOND, 0 );
		FormattedCalendar cal9 = new FormattedCalendar( FormattedCalendar.Format.TIME, cal3 );
		// 23:59:59 minus 0:59:59 is 23:00:00, the widest difference tried, and it still stays
		// within one day.
		oneTest( "=TIME(23,59,59)-TIME(0,59,59)", 2, 9, 9, Status.GOOD, cal9.getNumericalValue(), null, null, cal9 );

		//Nested functions
		oneTest( "=MIN(MIN())", 2, 9, 9, Status.INVALID_NUM_FTN_ARGS, null, null, null, null );
		oneTest( "=MIN(MIN(A1))", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(MIN(A1,A1))", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(MIN(A1,A1),A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(MIN(A1,A1:A1),A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(MIN(A$1,A$1:A1),$A$1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		oneTest( "=MIN(5,MIN(A1,5,A1),A1)", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		// A single MIN() anywhere in the nesting makes the whole formula INVALID_NUM_FTN_ARGS.
		oneTest( "=MIN(A1,5,A1:A1,MIN(A1,A1),A1,5,MIN(A1,A1:A1,5,MIN()))", 2, 9, 9, Status.INVALID_NUM_FTN_ARGS, null, null, null, null );
		oneTest( "=MIN(A$1,5,A1:A1,MIN($A$1,A1),A1,5,MIN(A1,$A1:A1,5,MIN(5,$A1:$A$1)))", 2, 9, 9, Status.GOOD, Double.NaN, null, "NaN", null );
		mFormulaTestingEnabled = false;
	}
}
