package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.GregorianCalendar;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import android.util.Pair;
import java.text.DecimalFormat;

public class Formula {
	public Formula(SpreadSheetActivity owner, Cell cell, String inputText) {
		// mOwner is static, so every new Formula replaces the owner for all instances.
		mOwner = owner;
		mCell = cell;
		// An empty sequence exists before setInputText runs. With empty input text the equality
		// check skips unparse, so the getters still have something to read.
		mElms = new FormulaSequence(mCell, this, "");
		setInputText(owner==null ? null : owner.getTable(), inputText);
	}
	
	@Override
	public Formula clone() {
		// The constructor already runs setInputText. The assignments below then copy this
		// formula's current state over whatever that produced.
		Formula clone = new Formula(mOwner, mCell, mInputText);
		clone.mInputText = mInputText;
		clone.mStatus = mStatus;
		clone.mElms = mElms.clone();
		if (mDependeeCoords!=null) {
			// int[] uses identity hashing, so the copy shares the coordinate arrays. Two equal
			// coordinates held in different arrays stay as two entries.
			clone.mDependeeCoords = new HashSet<int[]>();
			for (int[] coord : mDependeeCoords)
				clone.mDependeeCoords.add(coord);
		}
		for (String fName : mUnknownFunctions)
			clone.mUnknownFunctions.add(fName);
		return clone;
	}

	public final static String mFunctionFamilyGeneral = "General";
	public final static String mFunctionFamilyStatistical = "Statistical";
	public final static String mFunctionFamilyTrigonometric = "Trigonometric";
	public final static String mFunctionFamilyDateAndTime = "Date & Time";
	public final static String mFunctionFamilyLogical = "Logical";
	public final static String mFunctionFamilyEngineering = "Engineering";
	public final static String mFunctionFamilyFinancial = "Financial";

	public static synchronized String[] getFunctionNames(String familyName) {
		String[] names = null;
		// A null familyName throws. The returned array is the shared static one, so writes to it
		// change every later call.
		if (familyName.equals(mFunctionFamilyGeneral))
			names = mGeneralFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyEngineering))
			names = mEngineeringFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyStatistical))
			names = mStatisticalFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyTrigonometric))
			names = mTrigonometricFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyDateAndTime))
			names = mDateTimeFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyLogical))
			names = mLogicalFamilyFunctionNames;
		else if (familyName.equals(mFunctionFamilyFinancial))
			names = mFinancialFamilyFunctionNames;
		else
			names = new String[0];
		return names;
	}
	
	public static synchronized int getFunctionMinNumArgs(String functionName) {
		int numArgs = 0;
		// A name in none of the sets gets 0 here and also 0 as its maximum.
		if (mZeroArgFunctions.contains(functionName))
			numArgs = 0;
		else if (mSingleArgFunctions.contains(functionName))
			numArgs = 1;
		else if (mArbitraryArgFunctions.contains(functionName))
			numArgs = 1;
		else if (mDoubleArgFunctions.contains(functionName))
			numArgs = 2;
		else if (mTripleArgFunctions.contains(functionName))
			numArgs = 3;
		else if (mHextupleArgFunctions.contains(functionName))
			numArgs = 6;
		return numArgs;
	}
	
	public static synchronized int getFunctionMaxNumArgs(String functionName) {
		int numArgs = 0;
		if (mZeroArgFunctions.contains(functionName))
			numArgs = 0;
		else if (mSingleArgFunctions.contains(functionName))
			numArgs = 1;
		else if (mArbitraryArgFunctions.contains(functionName))
			numArgs = Integer.MAX_VALUE;
		else if (mDoubleArgFunctions.contains(functionName))
			numArgs = 2;
		else if (mTripleArgFunctions.contains(functionName))
			numArgs = 3;			
		else if (mHextupleArgFunctions.contains(functionName))
			numArgs = 6;
		return numArgs;
	}
	
	public static boolean isFormulaStartChar(char c) {
		switch (c) {
		// '+' and '-' start a formula too, which is why TT_FORMULA_START_POS and
		// TT_FORMULA_START_NEG exist.
		case '=':
		case '+':
		case '-':
			return true;
		default:
			return false;
		}
	}
	
	public synchronized void setInputText(Table table, String text) {
		// Unchanged text skips unparse and leaves the cached parse state and dependee coords as
		// they are. A null text throws here.
		if (!mInputText.equals(text)) {
			// This is a plain substring test, so a string literal containing RAND also sets the
			// flag. Nothing here clears it again.
			if (text.contains("RAND"))
				mRevaluateRand = true;
			mInputText = text;
			unparse(table);
		}
	}

	public synchronized HashSet<int[]> getDependeeCoords(Table table, int numRows, int numCols, int selfRow, int selfCol) {
		// A null set means the dependees are not known yet, so they are parsed now and cached.
		if (mDependeeCoords==null)
			parse(table, numRows, numCols, selfRow, selfCol);
		// Only the set is copied; the int[] coordinates are shared with the cache.
		return (HashSet<int[]>)mDependeeCoords.clone();
	}
	
	public synchronized Double getValue() {
		return mElms.getValue();
	}
	
	public synchronized Boolean getTruth() {
		return mElms.getTruth();
	}

	public synchronized String getText() {
		return mElms.getText();
	}

	public synchronized FormattedCalendar getFormCal() {
		return mElms.getFormCal();
	}
	
	public synchronized int getPrecision() {
		return mElms.getPrecision();
	}
	
	public synchronized boolean getUseExponent() {
		return mElms.getUseExponent();
	}
	
	public synchronized char getCurrencySign() {
		return mElms.getCurrencySign();
	}
	
	public synchronized PreferredDisplayType getPreferredDisplayType() {
		return mElms.getPreferredDisplayType();
	}

	public synchronized Status getStatus() {
		return mStatus;
	}
	
	public synchronized List<String> getUnknownFunctions() {
		// The live list is returned, so changes made by callers show up here.
		return mUnknownFunctions;
	}
	
	public boolean getRevaluateRand() {
		return mRevaluateRand;
	}
	
	public synchronized boolean requiresUpdateOnOpen(int ffv) {
		boolean result = false;
		// The raw text is tokenized again on every call, so this works even while the formula is
		// unparsed.
		List<String> tokens = tokenize(mInputText);
		for (String token : tokens) {
			if (tokenIsFunctionThatRequireUpdateOnOpen(token.toUpperCase(), ffv)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public synchronized boolean containsNonExcelFunctions() {
		boolean contains = false;
		List<String> tokens = tokenize(mInputText);
		for (String token : tokens) {
			if (tokenIsNonExcelFunction(token)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	public synchronized boolean containsAbsoluteCellRefs() {
		// Any '$' counts, including one inside a quoted string.
		return mInputText.contains("$");
	}

	public synchronized void setDependeeCoords(List<int[]> coords) {
		// Replaces rather than merges. Coordinates are not deduplicated because int[] hashes by
		// identity.
		mDependeeCoords = new HashSet<int[]>();
		for (int[] coord : coords)
			mDependeeCoords.add(coord);
	}

	public static synchronized String shiftFormula(String formulaText, int offsetRow, int offsetCol, int numRows, int numCols, int selfRow, int selfCol) {
		List<String> tokens = tokenize(formulaText);
		if (!tokens.isEmpty()) {
			String format = formulaText + " -> ";
			formulaText = "";
			String nextToken = null;
			String token = null;
			int[] cellCoord = null;
			boolean[] dollars = null;
			int prevTokenType = TT_NONE;
			for (int i=0; i<tokens.size(); ++i) {
				token = tokens.get(i);
				nextToken = (i<tokens.size()-1) ? tokens.get(i+1) : "";
				int tokenType = Formula.getTokenType(null, token, prevTokenType, nextToken, numRows, numCols, selfRow, selfCol);
				// A reference to the formula's own position is typed as a cycle, but it shifts
				// like any other reference.
				if (tokenType == TT_CELL || (tokenType == TT_CELL_CYCLE && isCellToken(token))) {
					cellCoord = parseCellToken(token);
					dollars = parseCellTokenDollars(token);
					// Indices are 0-based and a '$' pins that part. Example: offset (1,1) turns B2
					// into C3 and $B2 into $B3.
					cellCoord[0] += (dollars[0] ? 0 : offsetRow);
					cellCoord[1] += (dollars[1] ? 0 : offsetCol);
					// A relative reference shifted off the top or left edge replaces the whole
					// result with "0" and stops; it does not drop just that reference.
					if (cellCoord[0] <0 || cellCoord[1] < 0) {
						formulaText = "0";
						break;
					}
					formulaText += (dollars[1] ? "$" : "") + Table.columnToAlpha(cellCoord[1]) + (dollars[0] ? "$" : "") + (cellCoord[0]+1); 
				}
				else if (tokenType == TT_ROW || (tokenType == TT_CELL_CYCLE && isRowToken(token))) {
					int row = Formula.parseRowToken(token);
					boolean dollar = Formula.parseRowTokenDollar(token);
					row += (dollar ? 0 : offsetRow);
					if (row < 0) {
						formulaText = "0";
						break;
					}
					formulaText += (dollar ? "$" : "") + (row+1); 
				}
				else if (tokenType == TT_COLUMN || (tokenType == TT_CELL_CYCLE && isColToken(token))) {
					int column = Formula.parseColumnToken(token);
					boolean dollar = Formula.parseColumnTokenDollar(token);
					column += (dollar ? 0 : offsetCol);
					if (column < 0) {
						formulaText = "0";
						break;
					}
					formulaText += (dollar ? "$" : "") + Table.columnToAlpha(column);
				}
				else
					formulaText += token;
				// The second end of a row or column range is recognised by the ':' before it.
				prevTokenType = tokenType;
			}
			format += formulaText; 
		}
		return formulaText;
	}
	
	private static String expandShrinkCellCoord(int[] cellCoord, boolean[] dollars, int triggerRow, int triggerCol, int offsetRow, int offsetCol) {
		// Anything at or past the trigger moves, and a shrink never goes below index 0. Dollars do
		// not stop the move; they are only written back. Example: trigger row 3 with offset +1
		// turns A5 (index 4) into A6. cellCoord is changed in place.
		if (offsetRow != 0 && cellCoord[0] >= triggerRow) { //expand or shrink?
			cellCoord[0] += offsetRow;
			if (cellCoord[0] < 0)
				cellCoord[0] = 0;
		}
		if (offsetCol != 0 && cellCoord[1] >= triggerCol) {
			cellCoord[1] += offsetCol;
			if (cellCoord[1] < 0)
				cellCoord[1] = 0;
		}
		return (dollars[1] ? "$" : "") + Table.columnToAlpha(cellCoord[1]) + (dollars[0] ? "$" : "") + (cellCoord[0]+1);
	}

	private static String expandShrinkRowCoord(int row, boolean dollar, int triggerRow, int offsetRow) {
		if (offsetRow != 0 && row >= triggerRow) {
			row += offsetRow;
			if (row < 0)
				row = 0;
		}
		return (dollar ? "$" : "") + (row+1); 
	}

	private static String expandShrinkColumnCoord(int column, boolean dollar, int triggerCol, int offsetCol) {
		if (offsetCol != 0 && column >= triggerCol) {
			column += offsetCol;
			if (column < 0)
				column = 0;
		}
		return (dollar ? "$" : "") + Table.columnToAlpha(column); 
	}

	public static synchronized String expandShrinkFormula(String formulaText, int triggerRow, int triggerCol, int offsetRow, int offsetCol, int numRows, int numCols, int selfRow, int selfCol) {
		List<String> tokens = tokenize(formulaText);
		if (!tokens.isEmpty()) {
			String format = formulaText + " -> ";
			formulaText = "";
			String nextToken = null;
			String token = null;
			// Pending-reference buffer: -2 in slot 0 means nothing is pending, and -1 in one slot
			// marks a whole-column or whole-row reference. A reference is held until the next
			// token shows whether it starts a range.
			int[] cellCoord = new int[]{-2,-2};
			boolean[] dollars = new boolean[2];
			int prevTokenType = TT_NONE;
			for (int i=0; i<tokens.size(); ++i) {
				token = tokens.get(i);
				nextToken = (i<tokens.size()-1) ? tokens.get(i+1) : "";
				int tokenType = Formula.getTokenType(null, token, prevTokenType, nextToken, numRows, numCols, selfRow, selfCol);
				if (tokenType == TT_COLON) {
					// At a colon the buffered reference is a range start. It moves only when
					// strictly past the trigger, or exactly on it when rows or columns are inserted. A
					// start sitting on a deleted row keeps its index, so it then names the row
					// that slid up. Example: deleting row index 2 turns A3:A5 into A3:A4.
					if (cellCoord[0] != -2 && cellCoord[1] != -2) {
						if ((cellCoord[0] > triggerRow && offsetRow != 0) || (cellCoord[0] == triggerRow && offsetRow > 0)
							|| (cellCoord[1] > triggerCol && offsetCol != 0) || (cellCoord[1] == triggerCol && offsetCol > 0)) {
							if (cellCoord[0] == -1)
								formulaText += expandShrinkColumnCoord(cellCoord[1], dollars[1], triggerCol, offsetCol);
							else if (cellCoord[1] == -1)
								formulaText += expandShrinkRowCoord(cellCoord[0], dollars[0], triggerRow, offsetRow);
							else
								formulaText += expandShrinkCellCoord(cellCoord, dollars, triggerRow, triggerCol, offsetRow, offsetCol);
						}
						else {
							if (cellCoord[0] == -1)
								formulaText += (dollars[1] ? "$" : "") + Table.columnToAlpha(cellCoord[1]);
							else if (cellCoord[1] == -1)
								formulaText += (dollars[0] ? "$" : "") + (cellCoord[0]+1);
							else
								formulaText += (dollars[1] ? "$" : "") + Table.columnToAlpha(cellCoord[1]) + (dollars[0] ? "$" : "") + (cellCoord[0]+1);
						}
						// Clears the buffer so the range end that follows is buffered fresh.
						cellCoord[0] = cellCoord[1] = -2;
					}
					formulaText += token;
				}
				else if (tokenType == TT_CELL || tokenType == TT_ROW || tokenType == TT_COLUMN ||
						tokenType == TT_CELL_OUT_OF_BOUNDS || tokenType == TT_CELL_CYCLE) {
					if (tokenType == TT_CELL || tokenType == TT_CELL_CYCLE || tokenType == TT_CELL_OUT_OF_BOUNDS) {
						// parseCellToken returns a new array, so row and column tokens write into
						// whichever array is pending, never one already flushed.
						cellCoord = Formula.parseCellToken(token);
						dollars = Formula.parseCellTokenDollars(token);
					}
					else if (tokenType == TT_ROW) {
						cellCoord[0] = Formula.parseRowToken(token);
						cellCoord[1] = -1;
						dollars[0] = Formula.parseRowTokenDollar(token);
						dollars[1] = false;
					}
					else if (tokenType == TT_COLUMN) {
						cellCoord[0] = -1;
						cellCoord[1] = Formula.parseColumnToken(token);
						dollars[0] = false;
						dollars[1] = Formula.parseColumnTokenDollar(token);
					}
				}
				else {
					// Any other token closes a pending reference, which may be a range end, using
					// the plain at-or-past-trigger rule.
					if (cellCoord[0] != -2) {
						if (cellCoord[0] == -1)
							formulaText += expandShrinkColumnCoord(cellCoord[1], dollars[1], triggerCol, offsetCol);
						else if (cellCoord[1] == -1)
							formulaText += expandShrinkRowCoord(cellCoord[0], dollars[0], triggerRow, offsetRow);
						else
							formulaText += expandShrinkCellCoord(cellCoord, dollars, triggerRow, triggerCol, offsetRow, offsetCol);
						cellCoord[0] = cellCoord[1] = -2;
					}
					formulaText += token;
				}
				// Range detection depends on the previous token's type, so this must run for every
				// token.
				prevTokenType = tokenType;
			}
			// A reference that ends the formula is never followed by a token, so it is flushed
			// here.
			if (cellCoord[0] != -2) {
				if (cellCoord[0] == -1)
					formulaText += expandShrinkColumnCoord(cellCoord[1], dollars[1], triggerCol, offsetCol);
				else if (cellCoord[1] == -1)
					formulaText += expandShrinkRowCoord(cellCoord[0], dollars[0], triggerRow, offsetRow);
				else
					formulaText += expandShrinkCellCoord(cellCoord, dollars, triggerRow, triggerCol, offsetRow, offsetCol);
			}
			format += formulaText; 
		}
		return formulaText;
	}

	/*
	 * Static constants
	 */
	public static final double DEGREES_PER_RADIAN = 180.0/Math.PI;

	/*
	 * Enums for publicly exposed formula features
	 */
	public static enum PreferredDisplayType {UNKNOWN, NUMBER, BOOLEAN, TEXT};

	public static enum Status {
		UNPARSED, MISSING_START_SYMBOL, UNCLOSED_STRING, INVALID_PARENS, INVALID_SINGLE_CHAR, INVALID_NUMBER,
		INVALID_CELL, INVALID_FUNCTION, INVALID_NUM_FTN_ARGS, CELL_OUT_OF_BOUNDS, CELL_CYCLE, FUNCTION_CYCLE, ILL_FORMED, GOOD
	};

	/*
	 * Token types
	 */
	public static final int TT_UNKNOWN=0; 
	public static final int TT_NONE=1; 
	public static final int TT_FORMULA_START_POS=2;
	public static final int TT_FORMULA_START_NEG=3;
	public static final int TT_STRING=4;
	public static final int TT_STRING_UNCLOSED=5; //no matching trailing quote
	public static final int TT_BOOLEAN=6;
	public static final int TT_PAREN_OPEN=7;
	public static final int TT_PAREN_CLOSE=8;
	public static final int TT_COLON=9;
	public static final int TT_COMMA=10;
	public static final int TT_NEG_SIGN=11;
	public static final int TT_POS_SIGN=12;
	public static final int TT_PERCENT=13;
	public static final int TT_OPERATOR=14;       //{'+', '-', '*', '/', '^'}
	public static final int TT_COMPARATOR=15;     //{'=', '<', '>', '<=', '>=', '<>'}
	public static final int TT_SINGLE_CHAR_INVALID=16;
	public static final int TT_NUMBER=17;
	public static final int TT_NUMBER_INVALID=18;
	public static final int TT_CELL=19;
	public static final int TT_CELL_OUT_OF_BOUNDS=20;
	public static final int TT_CELL_CYCLE=21;
	public static final int TT_CELL_INVALID=22;
	public static final int TT_ROW=23;
	public static final int TT_COLUMN=24;
	public static final int TT_FUNCTION_NAME=25;
	public static final int TT_FUNCTION_NAME_INVALID=26;
	/**
	 * This must stay one greater than the highest token type above.
	 */
	public static final int NUM_TT = 27;

	public  final static String mFunctionFamilyNames[] = {mFunctionFamilyGeneral,mFunctionFamilyStatistical,mFunctionFamilyTrigonometric,mFunctionFamilyDateAndTime,mFunctionFamilyLogical,mFunctionFamilyEngineering,mFunctionFamilyFinancial};

	public final static String mGeneralFamilyFunctionNames[] = {"SQRT", "ABS", "MOD", "ROUND", "ROUNDDOWN", "ROUNDUP", "LN", "LOG10", "LOG", "POWER", "SIGN", "INT", "RAND"};
	public final static String mStatisticalFamilyFunctionNames[] = {"COUNT", "COUNTA", "COUNTBLANK", "ISBLANK", "MIN", "MAX", "SUM", "SUMSQ", "PRODUCT", "AVERAGE", "VAR", "STDEV"};
	public final static String mTrigonometricFamilyFunctionNames[] = {"SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "ATAN2", "PI", "DEGREES", "RADIANS"};
	public final static String mDateTimeFamilyFunctionNames[] = {"DATE", "TIME", "DATETIME", "NOW", "TODAY", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND"};
	public final static String mLogicalFamilyFunctionNames[] = {"IF", "AND", "OR", "NOT", "TRUE", "FALSE"};
	public final static String mEngineeringFamilyFunctionNames[] = {"BIN2OCT", "BIN2DEC", "BIN2HEX", "OCT2BIN", "OCT2DEC", "OCT2HEX", "DEC2BIN", "DEC2OCT", "DEC2HEX", "HEX2BIN", "HEX2OCT", "HEX2DEC"};
	public final static String mTextFamilyFunctionNames[] = {"CONCATENATE"};
	public final static String mFinancialFamilyFunctionNames[] = {"PMT"};
	public final static String[][] mAllFunctionNames = new String[][]{mGeneralFamilyFunctionNames, mStatisticalFamilyFunctionNames, mTrigonometricFamilyFunctionNames, mDateTimeFamilyFunctionNames, mLogicalFamilyFunctionNames, mEngineeringFamilyFunctionNames, mFinancialFamilyFunctionNames};

	/**
	 * The min/max argument lookups check these sets in a fixed order, so a name placed in two sets
	 * takes the first match.
	 */
	public final static HashSet<String> mZeroArgFunctions = new HashSet<>(Arrays.asList(new String[]{"PI", "TODAY", "NOW", "TRUE", "FALSE", "RAND"}));
	public final static HashSet<String> mSingleArgFunctions = new HashSet<>(Arrays.asList(new String[]{"LN", "LOG10", "SQRT", "ABS", "SIGN", "INT", "SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "DEGREES", "RADIANS", "NOT", "ISBLANK", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "BIN2OCT", "BIN2DEC", "BIN2HEX", "OCT2BIN", "OCT2DEC", "OCT2HEX", "DEC2BIN", "DEC2OCT", "DEC2HEX", "HEX2BIN", "HEX2OCT", "HEX2DEC"}));
	public final static HashSet<String> mArbitraryArgFunctions = new HashSet<>(Arrays.asList(new String[]{"COUNT", "COUNTA", "COUNTBLANK", "MIN", "MAX", "SUM", "SUMSQ", "PRODUCT", "AVERAGE", "VAR", "STDEV"}));	
	public final static HashSet<String> mDoubleArgFunctions = new HashSet<>(Arrays.asList(new String[]{"LOG", "MOD", "ROUND", "ROUNDDOWN", "ROUNDUP", "POWER", "ATAN2", "AND", "OR"}));
	public final static HashSet<String> mTripleArgFunctions = new HashSet<>(Arrays.asList(new String[]{"IF", "PMT", "DATE", "TIME"}));
	public final static HashSet<String> mHextupleArgFunctions = new HashSet<>(Arrays.asList(new String[]{"DATETIME"}));

	/**
	 * Used for older files; dates and date parts count here as well as the volatile functions.
	 */
	public final static HashSet<String> mFunctionsThatRequireUpdateOnOpen_ffv2 = new HashSet<>(Arrays.asList(new String[]{"DATE", "TIME", "DATETIME", "NOW", "TODAY", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "RAND"}));
	/**
	 * For files of format 3 and up, only functions whose result changes between openings force an
	 * update.
	 */
	public final static HashSet<String> mFunctionsThatRequireUpdateOnOpen_ffv3andUp = new HashSet<>(Arrays.asList(new String[]{"NOW", "TODAY", "RAND", "TIME"}));
	public final static HashSet<String> mNonExcelFunctions = new HashSet<>(Arrays.asList(new String[]{"DATETIME"}));
	
	public final static char mOperatorTokens[] = {'+', '-', '*', '/', '^'};
	public final static String mComparatorTokens[] = {"=", "<", ">", "<=", ">=", "<>"};

	/*
	 * Fields
	 */
	private static Logger mLogger = new Logger("Frm", true);
	
	private static SpreadSheetActivity mOwner = null;
	
	private static boolean mFormulaTestingEnabled = false;
	
	private Cell mCell = null;  //The cell this formula is associated with; may be null
	private String mInputText = ""; //The formula's source text
	private Status mStatus = Status.UNPARSED; //The status of the parsing (or unparsed) of this formula
	private boolean mRevaluateRand = false; //Set once the input text contains RAND
	
	private FormulaSequence mElms = null; //mElms holds whatever formula expression exists, either simple or complex
	private HashSet<int[]> mDependeeCoords = null; //This formula's dependee cells, stored at last parse operation or unknown if null
	
	private List<String> mUnknownFunctions = new ArrayList<String>();
    
	private static abstract class FormulaElement {
		public Cell mCell       = null;
		public Formula mFormula = null;
		public FormulaElement(Cell cell, Formula formula) {
			mCell    = cell;
			mFormula = formula;
		}
		public abstract String toString();
		public abstract String getDebugDescription();
		public abstract FormulaElement clone();
		/**
		 * The base version returns the given clone unchanged.
		 */
		public FormulaElement fillClone(FormulaElement clonedElm) {
			return clonedElm;
		}
	}
	
	public static boolean isRowToken(String token) {
		return (token.matches("\\$?[0-9]+"));
	}
	public static boolean isColToken(String token) {
		return (token.matches("\\$?[a-zA-Z]+"));
	}
	public static boolean isCellToken(String token) {
		return (token.matches("\\$?[a-zA-Z]+\\$?[0-9]+"));
	}
	
	private static String stripLeadingDollarSign(String val) {
		if (val.startsWith("$"))
			val = val.substring(1);
		return val;
	}
	private static String[] parseCellTokenRowCol(String token, boolean stripLeadingDollarSigns) {
	    String coordRowS = "";
	    String coordColS = "";
	    int idx = -1;
	    // Column part: letters, plus '$' only at index 0. Example: "$AB$12" gives column "$AB" and
	    // row "$12", and "AB" and "12" once stripped.
	    while (++idx < token.length()) {
	    	if (Character.isLetter(token.charAt(idx)))
	    		coordColS += token.charAt(idx);
	    	else if (token.charAt(idx) == '$' && idx == 0)
	    		coordColS += token.charAt(idx);
	    	else
	    		break;
	    }
	    // Steps back one place so the pre-increment below re-reads the character that ended the
	    // column loop; when the column loop ran to the end, the row loop does not run.
	    idx--;
	    // Row part keeps letters, digits and '$' and skips anything else without stopping, so
	    // "A1B" yields row "1B", which later fails to parse as an integer.
	    while (++idx < token.length()) {
	    	if (Character.isLetter(token.charAt(idx)))
	    		coordRowS += token.charAt(idx);
	    	else if (Character.isDigit(token.charAt(idx)))
	    		coordRowS += token.charAt(idx);
	    	else if (token.charAt(idx) == '$')
	    		coordRowS += token.charAt(idx);
	    }
	    if (stripLeadingDollarSigns) {
	    	coordRowS = stripLeadingDollarSign(coordRowS);
	    	coordColS = stripLeadingDollarSign(coordColS);
	    }
	    return new String [] { coordRowS, coordColS };
	}
	
    public static synchronized int[] parseCellToken(String token) {
    	String[] rowColStrs = parseCellTokenRowCol(token, true);
    	
        int coordCol = Table.alphaToColumn(rowColStrs[1]);
        
        int coordRow = -1;
        try {
        	// Tokens are 1-based and the result is 0-based: "B3" gives row 2. An unparsable row
        	// leaves -1.
        	coordRow = Integer.parseInt(rowColStrs[0]) - 1;
        } catch (Exception e) {
        }
        
        // Order is {row, column}, the same as parseCellTokenRowCol.
        return new int [] { coordRow, coordCol };
    }
    
    public static synchronized int parseRowToken(String token) {
    	token = stripLeadingDollarSign(token);
        int coordRow = -1;
        try {
        	coordRow = Integer.parseInt(token) - 1;
        } catch (Exception e) {            
        }

        return coordRow;
    }
    
    public static synchronized int parseColumnToken(String token) {
    	token = stripLeadingDollarSign(token);
        int coordCol = Table.alphaToColumn(token);
        return coordCol;
    }
    
    private static boolean[] parseCellTokenDollars(String token) {
    	String[] rowColStrs = parseCellTokenRowCol(token, false);
    	
    	boolean columnAbs = rowColStrs[1].startsWith("$");
    	boolean rowAbs = rowColStrs[0].startsWith("$");
    	
    	// Order is {rowAbsolute, columnAbsolute}.
    	return new boolean[] { rowAbs, columnAbs };
    }
    
    private static boolean parseRowTokenDollar(String token) {
    	return token.startsWith("$");
    }
    
    private static boolean parseColumnTokenDollar(String token) {
    	return token.startsWith("$");
    }
    
	private static boolean isFunctionNameRecognized(String functionName) {
		// Upper-cased first, so matching is case-insensitive.
		functionName = functionName.toUpperCase();
        for (int idx0 = 0; idx0 < mAllFunctionNames.length; ++idx0)
            for (int idx1 = 0; idx1 < mAllFunctionNames[idx0].length; ++idx1)
                if (functionName.equals(mAllFunctionNames[idx0][idx1]))
                    return true;
        return false;
	}
	
	private static boolean tokenIsFunctionThatRequireUpdateOnOpen(String token, int ffv) {
		// Format versions below 2 never need an update on open; version 2 uses the wider set.
		if (ffv == 2)
			return mFunctionsThatRequireUpdateOnOpen_ffv2.contains(token);
		else if (ffv >= 3)
			return mFunctionsThatRequireUpdateOnOpen_ffv3andUp.contains(token);
		return false;
	}
	
	private static boolean tokenIsNonExcelFunction(String token) {
		return mNonExcelFunctions.contains(token);
	}
	
	/**
	 * Names are compared case-sensitively; a name in none of these sets is always valid.
	 */
	private static boolean functionHasValidNumArgs(String functionName, int numArgs) {
		boolean valid = true;
		// Shows a tip only. Validity still comes from the triple-arg check below, and mOwner must
		// be set before this runs.
		if (functionName.equals("PMT") && numArgs > 3)
            mOwner.getTipsManager().showTip("PMT_FTN_NUM_ARGS", false);
		if (mZeroArgFunctions.contains(functionName)) {
			if (numArgs != 0)
				valid = false;
		}
		else if (numArgs != 1 && Formula.mSingleArgFunctions.contains(functionName))
			valid = false;
		else if (numArgs <= 0 && Formula.mArbitraryArgFunctions.contains(functionName))
			valid = false;
		else if (numArgs != 2 && Formula.mDoubleArgFunctions.contains(functionName))
			valid = false;
		else if (numArgs != 3 && Formula.mTripleArgFunctions.contains(functionName))
			valid = false;
		else if (numArgs != 6 && Formula.mHextupleArgFunctions.contains(functionName))
			valid = false;
		return valid;
	}
	
    // Returns the numeric type code of the token.
    private static int getTokenType(Formula formula, String token, int prevTokenType, String nextToken, int numRows, int numCols, int selfRow, int selfCol) {
        // Tokens are classed in this order: strings, single chars, comparisons, booleans,
        // references and numbers, then names before "(". formula may be null to classify without
        // recording unknown names.
        if (token.length() >= 1 && token.charAt(0) == '"') {
            if (token.length() >= 2 && token.charAt(token.length() - 1) == '"')
                return TT_STRING;
            return TT_STRING_UNCLOSED;
        }
        if (token.length() == 1 && !Character.isDigit(token.charAt(0)) && !Character.isLetter(token.charAt(0))) {
            // This check runs before the '=' and '-' cases below, so '=' right after type 1 gives
            // 2, not 15.
            if (prevTokenType == TT_NONE) {
                if (token.charAt(0) == '=' || token.charAt(0) == '+')
                    return TT_FORMULA_START_POS;
                if (token.charAt(0) == '-')
                    return TT_FORMULA_START_NEG;
            }
            if (token.charAt(0) == '(')
                return TT_PAREN_OPEN;
            if (token.charAt(0) == ')')
                return TT_PAREN_CLOSE;
            if (token.charAt(0) == ':')
                return TT_COLON;
            if (token.charAt(0) == PreferencesActivity.mFormulaArgumentSeparatorChar)
                return TT_COMMA;
            if (token.charAt(0) == '%')
                return TT_PERCENT;
            if (token.charAt(0) == '=')
                return TT_COMPARATOR;
            if (token.charAt(0) == '<')
                return TT_COMPARATOR;
            if (token.charAt(0) == '>')
                return TT_COMPARATOR;
            int tokenType = TT_SINGLE_CHAR_INVALID;
            for (int idx = 0; idx < mOperatorTokens.length; ++idx)
                if (token.charAt(0) == mOperatorTokens[idx]) {
                    tokenType = TT_OPERATOR;
                    if (token.charAt(0) == '-') {
                        // '-' or '+' after any of these types is classed as unary (11 or 12);
                        // elsewhere it stays binary (14).
                        if (prevTokenType == TT_FORMULA_START_POS || prevTokenType == TT_FORMULA_START_NEG || prevTokenType == TT_PAREN_OPEN 
                                || prevTokenType == TT_COMMA || prevTokenType == TT_NEG_SIGN || prevTokenType == TT_POS_SIGN
                                || prevTokenType == TT_OPERATOR || prevTokenType == TT_COMPARATOR)
                            tokenType = TT_NEG_SIGN;
                    }
                    else if (token.charAt(0) == '+') {
                        if (prevTokenType == TT_FORMULA_START_POS || prevTokenType == TT_FORMULA_START_NEG || prevTokenType == TT_PAREN_OPEN 
                                || prevTokenType == TT_COMMA || prevTokenType == TT_NEG_SIGN || prevTokenType == TT_POS_SIGN
                                || prevTokenType == TT_OPERATOR || prevTokenType == TT_COMPARATOR)
                            tokenType = TT_POS_SIGN;
                    }
                    break;
                }
            return tokenType;
        }
        if (token.length() == 2 && (token.equals("<=") || token.equals(">=") || token.equals("<>")))
        	return TT_COMPARATOR;
        // TRUE or FALSE followed by "(" is not a literal and goes down the function path below;
        // nextToken must not be null, so pass "" for the last token.
        if (!nextToken.equals("(") && (token.toLowerCase().equals("true") || token.toLowerCase().equals("false")))
            return TT_BOOLEAN;
        boolean containsDigit   = false;
        boolean containsAlpha   = false;
        boolean containsDollars = false;
        for (int idx = 0; idx < token.length(); ++idx) {
            if (Character.isDigit(token.charAt(idx)))
                containsDigit   = true;
            else if (Character.isLetter(token.charAt(idx)))
                containsAlpha   = true;
            else if (token.charAt(idx) == '$')
            	containsDollars = true;
            if (containsDigit && containsAlpha && containsDollars)
                break;
        }
        if (!nextToken.equals("("))
        {
            // A bare row or column token only counts when it touches a ':' on either side; a lone
            // "A" is not treated as a column here.
            if (isRowToken(token) && (prevTokenType == TT_COLON || nextToken.equals(":"))) {
            	String rowStr = stripLeadingDollarSign(token);
                try {
                    int row = Integer.parseInt(rowStr) - 1;
                    // Tokens are 1-based, so "0" becomes row -1 and is rejected.
                    if (row < 0)
                        return TT_CELL_INVALID;
                    // A reference to the formula's own row, column or cell returns 21 before any
                    // other result.
                    if (row == selfRow)
                        return TT_CELL_CYCLE;
                    return TT_ROW;
                }
                catch (Exception e) {}
                return TT_CELL_INVALID;
            }
            else if (isColToken(token) && (prevTokenType == TT_COLON || nextToken.equals(":"))) {
            	String colStr = stripLeadingDollarSign(token);
                int column = Table.alphaToColumn(colStr);
                if (column == -1)
                    return TT_CELL_INVALID;
                if (column == selfCol)
                    return TT_CELL_CYCLE;
                return TT_COLUMN;
            }
            else if (isCellToken(token)) {
            	String[] rowColStrs = parseCellTokenRowCol(token, true);
                int column = Table.alphaToColumn(rowColStrs[1]);
                if (column == -1)
                    return TT_CELL_INVALID;
                try
                {
                    int row = Integer.parseInt(rowColStrs[0]) - 1;
                    if (row < 0)
                        return TT_CELL_INVALID;
                    if (column == selfCol && row == selfRow)
                        return TT_CELL_CYCLE;
                    return TT_CELL;
                }
                catch (Exception e) {}
                // Reached when the row digits do not parse (e.g. too large for an int); without a
                // '$' the token is recorded as an unknown function name.
                if (! containsDollars) {
                    // Record the token as an unknown function name
                    if (formula != null && !formula.mUnknownFunctions.contains(token))
                    	formula.mUnknownFunctions.add(token);
                    return TT_FUNCTION_NAME_INVALID;
                }
                return TT_CELL_INVALID;
            }
            else {
                try
                {
                	// The locale decimal char is swapped for '.' before parsing, so "1,5" parses
                	// when ',' is the decimal char.
                	Cell.parseDouble(token.replace(PreferencesActivity.mDecimalChar, '.'));
                } catch (Exception e) {
                	return TT_UNKNOWN;
                }
                return TT_NUMBER;
            }
        }
        else if (token.matches("[a-zA-Z]+[0-9a-zA-Z]*")) {
            if (isFunctionNameRecognized(token))
                return TT_FUNCTION_NAME;
            if (formula != null && !formula.mUnknownFunctions.contains(token))
            	formula.mUnknownFunctions.add(token);
            return TT_FUNCTION_NAME_INVALID;
        }
        return TT_UNKNOWN;
    }
    
    private static boolean isUnknownFunctionNameToken(Formula formula, String token) {
        if (token.length() == 1 || !Character.isLetter(token.charAt(0)) || isFunctionNameRecognized(token))
            return false;
        boolean containsDigit   = false;
        boolean containsAlpha   = false;
        boolean containsNonAlnums = false;
        for (int idx = 0; idx < token.length(); ++idx) {
            if (Character.isDigit(token.charAt(idx)))
                containsDigit   = true;
            else if (Character.isLetter(token.charAt(idx)))
                containsAlpha   = true;
            else
            	containsNonAlnums = true;
            if (containsDigit && containsAlpha && containsNonAlnums)
                break;
        }
        // Any non-alphanumeric char, including '$', rules the token out.
        if (containsNonAlnums)
            return false;
        if (!containsDigit) {
            if (formula != null && !formula.mUnknownFunctions.contains(token))
            	formula.mUnknownFunctions.add(token);
            return true;
        }
        // A token with digits counts as unknown only if it does not split into a valid column and
        // an integer row, e.g. "A1B".
        String[] rowColStrs = parseCellTokenRowCol(token, true);
        if (Table.alphaToColumn(rowColStrs[1]) == -1) {
	        if (formula != null && !formula.mUnknownFunctions.contains(token))
	        	formula.mUnknownFunctions.add(token);
            return true;
        }
        try
        {
            Integer.parseInt(rowColStrs[0]);
        }
        catch (Exception e) {
	        if (formula != null && !formula.mUnknownFunctions.contains(token))
	        	formula.mUnknownFunctions.add(token);
            return true;
        }
        return false;
    }

    
    // Reads the next token from the start of formulaStr.
    //    Doesn't strip extra whitespace
    // Returns the resulting token.
    private static String parseNextToken(String formulaStr) {
        String token = "";
        if (formulaStr.length() == 0)
            return token;
        char currChar;
        char nextChar;
        boolean isString = false;
        int idx = -1;
		while (++idx < formulaStr.length()) {
			currChar = formulaStr.charAt(idx);
			token += currChar;
			if (token.length() == 1 && currChar == '"')
				isString = true;
			// A string token runs from the opening quote to the next quote inclusive; an unclosed
			// string takes the rest of the input.
			if (token.length() > 1 && isString && currChar == '"'){
	            return token;
			}
			if (! isString) {
				if (token.length() == 1) {
					if (currChar == '=') {
						return token;
					}
					if (currChar == '(') {
						return token;
					}
					if (currChar == ')') {
						return token;
					}
					if (currChar == ':') {
						return token;
					}
					if (currChar == PreferencesActivity.mFormulaArgumentSeparatorChar) {
						return token;
					}
					if (currChar == '%') {
						return token;
					}
					boolean foundOne = false;
			        for (int idx0 = 0; idx0 < mOperatorTokens.length; ++idx0)
			            if (currChar == mOperatorTokens[idx0]) {
			                foundOne = true;
			                break;
			            }
			        if (foundOne)
			            return token;
				}
				if (token.length() == 2) {
					if (token.equals("<=") || token.equals(">=") || token.equals("<>"))
						return token;
					// A two-char token starting with '=', '<' or '>' that is not a comparison is
					// cut back to its first char; tokenize then advances by one, so no input is
					// skipped.
					if (token.charAt(0) == '=' || token.charAt(0) == '<' || token.charAt(0) == '>') {
						token = token.substring(0, 1);
						return token;
					}
				}
				// The last char cannot be compared with a following one, so the loop ends and the
				// token runs to the end of the input.
				if (idx + 1 >= formulaStr.length())
					continue;
				nextChar = formulaStr.charAt(idx + 1);
				// A token ends where the text switches between "word" chars (digit, letter,
				// decimal char, '$') and other chars, e.g. "A1+B2" splits after "A1".
				if ((
					 (Character.isDigit(currChar) || Character.isLetter(currChar) || currChar == PreferencesActivity.mDecimalChar || currChar == '$') && 
					  !(Character.isDigit(nextChar) || Character.isLetter(nextChar) || nextChar == PreferencesActivity.mDecimalChar || nextChar == '$')
					)
					||
					(
					 !(Character.isDigit(currChar) || Character.isLetter(currChar) || currChar == PreferencesActivity.mDecimalChar || currChar == '$') && 
					  (Character.isDigit(nextChar) || Character.isLetter(nextChar) || nextChar == PreferencesActivity.mDecimalChar || nextChar == '$')
				 	)
				   )
					return token;
			}
		}
		return token;
    }
    
    // @param formulaStr is the whole formula
    private static List<String> tokenize(String formulaStr) {
		List<String> stringTokens = new ArrayList<String>();
		String currToken;
		int idx = 0;
		while (idx < formulaStr.length()) {
			currToken = parseNextToken(formulaStr.substring(idx));
			// An empty token only comes from empty input, so this stops the loop; the tokens
			// joined in order always reproduce the consumed text.
			if (currToken.length() == 0)
				break;
			stringTokens.add(currToken);
			idx += currToken.length();
		}
		return stringTokens;
	}
    
    /**
     * Row and column regions record whole rows as {row, -1} and whole columns as {-1, col}, and
     * always register with the table. Any other region adds nothing here.
     */
    private void addWholeRowOrColumnDependees(FormulaRegion formulaRegion, Table table) {
        int[] bounds = formulaRegion.getBounds();
        if (formulaRegion.isRowRegion()) {
            for (int row = bounds[0]; row <= bounds[2]; ++row) {
                int[] coord = { row, -1 };
                if (!mDependeeCoords.contains(coord))
                    mDependeeCoords.add(coord);
                if (table != null)
                    table.addDepender(coord[0], coord[1], mCell);
            }
        }
        else if (formulaRegion.isColumnRegion()) {
            for (int col = bounds[1]; col <= bounds[3]; ++col) {
                int[] coord = { -1, col };
                if (!mDependeeCoords.contains(coord))
                    mDependeeCoords.add(coord);
                if (table != null)
                    table.addDepender(coord[0], coord[1], mCell);
            }
        }
    }

    /**
     * Replaces mDependeeCoords on each call; mElms must already be set.
     */
    private void findDependeeCoords(Table table, int numRows, int numCols) {
        mDependeeCoords = new HashSet<int[]>(); // List of cells it depends on.  "Dependee" refers to those cells.
    	List<FormulaElement> elms = mElms.getElements();
        for (int idx = 0; idx < elms.size(); ++idx) {
        	FormulaElement formElm = elms.get(idx);
        	String className = formElm.getClass().getSimpleName();
        	// Dispatch is by simple class name, so an element of any other class adds no
        	// dependees.
        	if (className.equals("FormulaSequence")) {
        	    FormulaSequence formSeq = (FormulaSequence)elms.get(idx);
        	    HashSet<int[]> dependees = formSeq.getDependeeCoords(table);
        	    for (int[] coord : dependees) {
        	    	if (!mDependeeCoords.contains(coord))
       	    			mDependeeCoords.add(coord);
        	    	// addDepender is only called for coords where getCell(..., false) returns
        	    	// null.
        	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
        	    		table.addDepender(coord[0], coord[1], mCell);
        	    }
        	}
        	else if (className.equals("FormulaCell")) {
        		FormulaCell formCell = (FormulaCell)elms.get(idx);
        		int[] coord = formCell.getCoord();
        		if (!mDependeeCoords.contains(coord))
        			mDependeeCoords.add(coord);
    	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
    	    		table.addDepender(coord[0], coord[1], mCell);
        	}
        	else if (className.equals("FormulaRegion")) {
        		// A top-level region is a whole-row or whole-column range, recorded like those
        		// inside function arguments below.
        		addWholeRowOrColumnDependees((FormulaRegion)elms.get(idx), table);
        	}
        	else if (className.equals("FormulaFunction")) {
        		FormulaFunction formFunc = (FormulaFunction)elms.get(idx);
        		List<FormulaSequence> sequences = formFunc.getSequences();
        		for (FormulaSequence sequence : sequences) {
            		List<FormulaElement> rawElements = sequence.getElements();
            		for (FormulaElement rawElement : rawElements) {
                    	if (rawElement.getClass().getSimpleName().equals("FormulaSequence")) {
    				  	    HashSet<int[]> dependees = ((FormulaSequence)rawElement).getDependeeCoords(table);
    				  	    for (int[] coord : dependees) {
    				  	    	if (!mDependeeCoords.contains(coord))
    	    	    			mDependeeCoords.add(coord);
    	    	    	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
    	    	    	    		table.addDepender(coord[0], coord[1], mCell);
    	    	    	    }
                    	}
                    	else if (rawElement.getClass().getSimpleName().equals("FormulaCell")) {
                    		int[] coord = ((FormulaCell)rawElement).getCoord();
                    		if (!mDependeeCoords.contains(coord))
                    			mDependeeCoords.add(coord);
                	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
                	    		table.addDepender(coord[0], coord[1], mCell);
                    	}
			        	else if (rawElement.getClass().getSimpleName().equals("FormulaRegion")) {
			        		FormulaRegion formulaRegion = (FormulaRegion)rawElement;
			        		int[] bounds = formulaRegion.getBounds();
			        		if (formulaRegion.isRowRegion() || formulaRegion.isColumnRegion())
			        			addWholeRowOrColumnDependees(formulaRegion, table);
			        		else {
			        			//Element is a simple region not belonging to a sequence
			        			for (int row = bounds[0]; row <= bounds[2]; ++row) {
			        				for (int col = bounds[1]; col <= bounds[3]; ++col) {
			        					int[] coord = { row, col };
				        	    		if (!mDependeeCoords.contains(coord))
	        	    						mDependeeCoords.add(coord);
			        	    	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
				        	    			table.addDepender(coord[0], coord[1], mCell);
			        				}
			        			}
			        		}
			        	}
			        	else if (rawElement.getClass().getSimpleName().equals("FormulaFunction")) {
        	    	 	   	HashSet<int[]> ftnDependees = ((FormulaFunction)rawElement).getDependees(table);
        	    	 	   	for (int[] coord : ftnDependees) {
        	    	 	   		if (!mDependeeCoords.contains(coord))
			    					mDependeeCoords.add(coord);
				    	    	if (table != null && table.getCell(coord[0], coord[1], false) == null)
				    	    		table.addDepender(coord[0], coord[1], mCell);
        	    	 	   	}
			        	}
            		}
        		}
        	}
        }
    }
    
    public synchronized void unparse(Table table) {
    	// Dependers must be removed while mDependeeCoords still holds the coords; with a null
    	// table, the table keeps its entries.
    	if (table != null && mDependeeCoords != null) {
        	Iterator<int[]> iter = mDependeeCoords.iterator();
        	while (iter.hasNext()) {
        		int[] coord = iter.next();
        		table.removeDepender(coord[0], coord[1], mCell);
        	}
    	}
        // mElms must be non-null here.
        mElms.clear();
        mDependeeCoords = null;
    	mStatus = Status.UNPARSED;
    }

	private static class FormulaNegSign extends FormulaElement
	{
		public FormulaNegSign(Cell theCell, Formula theFormula)
	 	{
			super(theCell,theFormula);
		}
	
		@Override public FormulaNegSign clone()
		{
			FormulaNegSign clone = new FormulaNegSign(mCell,mFormula);
			return (FormulaNegSign)super.fillClone(clone);
		}
	
		@Override public String getDebugDescription()
		{
			return "Neg sign";
		}
	
		@Override public String toString()
		{
			return "-";
		}
	}
	
	private static class FormulaPosSign extends FormulaElement
	{
		public FormulaPosSign(Cell theCell, Formula theFormula)
		{
			super(theCell,theFormula);
		}
	
		@Override public FormulaPosSign clone()
		{
			FormulaPosSign clone = new FormulaPosSign(mCell,mFormula);
			return (FormulaPosSign)super.fillClone(clone);
		}
	
		@Override public String getDebugDescription()
		{
			return "Pos sign";
		}
	
		@Override public String toString()
		{
			return "+";
		}
	}

	private static class FormulaPercent extends FormulaElement
	{
		public FormulaPercent(Cell theCell, Formula theFormula)
		{
			super(theCell,theFormula);
		}

		@Override public FormulaPercent clone()
		{
			FormulaPercent clone = new FormulaPercent(mCell,mFormula);
			return (FormulaPercent)super.fillClone(clone);
		}

		@Override public String getDebugDescription()
		{
			return "Percent";
		}

		@Override public String toString()
		{
			return "%";
		}
	}

	/**
	 * Synchronized so that one Formula is not parsed by two threads at once. The first failure
	 * found becomes the status; GOOD is set only when every check passes.
	 */
	public synchronized Status parse(Table theTable, int theNumRows, int theNumCols, int theRow, int theCol)
	{
		// Every parse starts from an unparsed state with an empty dependee set.
		unparse(theTable);
		mDependeeCoords = new HashSet<int[]>();
		List<String> theTokens = tokenize(mInputText);
		if (theTokens.isEmpty())
		{
			mStatus = Status.MISSING_START_SYMBOL;
			return mStatus;
		}

		boolean invalidFtnPresent = false;
	
		// The first pass only catches lexical failures and self-reference, and it builds no
		// elements. The second pass below checks grammar and builds the element tree.
		int tokenType = TT_NONE;
		int prevTokenType = tokenType;
		String nextToken = "";
	
		for (int i = 0; i < theTokens.size(); i++)
		{
			final String token = theTokens.get(i);
			// The last token gets an empty lookahead.
			if (i < theTokens.size()-1)
				nextToken = theTokens.get(i+1);
			else
				nextToken = "";
	
			tokenType = getTokenType(this,token,prevTokenType,nextToken,theNumRows,theNumCols,theRow,theCol);
			
			if (tokenType == TT_STRING_UNCLOSED)//unclosed string
			{
				mStatus = Status.UNCLOSED_STRING;
				return mStatus;
			}
			if (tokenType == TT_SINGLE_CHAR_INVALID)//invalid single character
			{
				mStatus = Status.INVALID_SINGLE_CHAR;
				return mStatus;
			}
			if (tokenType == TT_NUMBER_INVALID)//invalid number
			{
				mStatus = Status.INVALID_NUMBER;
				return mStatus;
			}

			if (tokenType == TT_CELL_INVALID)//invalid cell coordinate
			{
				mStatus = Status.INVALID_CELL;
				return mStatus;
			}

			if (tokenType == TT_FUNCTION_NAME_INVALID)//possibly invalid function
				invalidFtnPresent = true;

			if (tokenType == TT_CELL_CYCLE)//cell references itself
			{
				// The cell's own coordinate is recorded before returning the cycle status, so the
				// self-dependency is visible in mDependeeCoords.
				mDependeeCoords.add(new int[]{theRow,theCol});
				mStatus = Status.CELL_CYCLE;
				return mStatus;
			}

			prevTokenType = tokenType;
		}
	
		// After the loop, tokenType is the last token's type. The formula must start with '=', '+'
		// or '-' and end with a bool, number, cell, row or column reference, percent, string or
		// ')'.
		if (theTokens.get(0).equals("=") || theTokens.get(0).equals("+") || theTokens.get(0).equals("-"))
		{
			if (tokenType != TT_BOOLEAN && tokenType != TT_NUMBER && tokenType != TT_CELL && tokenType != TT_ROW && tokenType != TT_COLUMN && tokenType != TT_PERCENT && tokenType != TT_STRING && tokenType != TT_PAREN_CLOSE)
			{
				mStatus = Status.ILL_FORMED;
				return mStatus;
			}
		}
		else
		{
			mStatus = Status.MISSING_START_SYMBOL;
			return mStatus;
		}
	
	    final int kStartSym = 2;
	    final int kLeadMinusSym = 3;
	    final int kStringSym = 4;
	    final int kBoolSym = 6;
	    final int kLParSym = 7;
	    final int kRParSym = 8;
	    final int kColonSym = 9;
	    final int kCommaSym = 10;
	    final int kMinusSym = 11;
	    final int kPlusSym = 12;
	    final int kPercentSym = 13;
	    final int kOperatorSym = 14;
	    final int kComparatorSym = 15;
	    final int kNumberSym = 17;
	    final int kCellSym = 19;
	    final int kRowRefSym = 23;
	    final int kColRefSym = 24;
	    final int kFtnSym = 25;
	    final int kUnkFtnSym = 26;

		// Indexed by token type, so every type getTokenType returns must be below 27. Only a start
		// symbol or a leading minus may come first.
		boolean[] isValidNextSym = new boolean[NUM_TT];
		isValidNextSym[kStartSym] = true;
		isValidNextSym[kLeadMinusSym] = true;
		List<String> theFunctions = new ArrayList<String>();
		List<Boolean> functionNameUnknowns = new ArrayList<Boolean>();
		LinkedList<FormulaFunction> ftnStack = new LinkedList<FormulaFunction>();
		LinkedList<Boolean> isFtnParen = new LinkedList<Boolean>();
		int parenDepth = 0;
	    LinkedList<FormulaSequence> seqStack = new LinkedList<FormulaSequence>();
		// The Formula's own element sequence is the bottom of the stack and is never popped
		seqStack.add(mElms);
		// Reset so getTokenType sees the same context for each token as in the first pass.
		prevTokenType = TT_NONE;

		for (int i = 0; i < theTokens.size(); i++)
		{
			String token = theTokens.get(i);
			if (i < theTokens.size()-1)
				nextToken = theTokens.get(i+1);
			else
				nextToken = "";
			tokenType = getTokenType(this,token,prevTokenType,nextToken,theNumRows,theNumCols,theRow,theCol);
			

			if (!isValidNextSym[tokenType])
			{
				mStatus = Status.ILL_FORMED;
				return mStatus;
			}
			
			// The table is cleared on every token, and each case below enables only the types that
			// may follow it.
			for (int i2 = 0; i2 < NUM_TT; i2++)
				isValidNextSym[i2] = false;
			
			switch (tokenType)
			{
			case TT_FORMULA_START_POS://start symbol
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case TT_FORMULA_START_NEG://leading minus
				seqStack.getLast().add(new FormulaNegSign(mCell,this));
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;

			case TT_STRING://String
				// The first and last characters, the quotes, are dropped from a string literal.
				seqStack.getLast().add(new FormulaAtom(mCell,this,null,token.substring(1,token.length()-1),null,-2,false,'\0',null));
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;

			case TT_BOOLEAN://Boolean
				// Any case of "true" gives true; every other boolean token gives false.
				seqStack.getLast().add(new FormulaAtom(mCell,this,token.toLowerCase().equals("true"),null,null,-2,false,'\0',null));
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;
	
			case TT_PAREN_OPEN://LPar
				{
					boolean isFtn = false;
					if (prevTokenType == kFtnSym || prevTokenType == kUnkFtnSym)
						isFtn = true;
					
					// A function's ')' must not pop a sequence it did not push. The function token
					// already pushed its first argument sequence, so only a plain '(' pushes a new
					// one. Either way, exactly one seqStack entry is waiting for the matching ')'.
					if (isFtn)
						//push on the ftn stack
						isFtnParen.add(true);
					else
					{
						//start another sub-expression
						FormulaSequence formSeq = new FormulaSequence(mCell,this,"");
						seqStack.getLast().add(formSeq);
						seqStack.add(formSeq);
						isFtnParen.add(false);
					}
	
					isValidNextSym[kStringSym] = true;
					isValidNextSym[kBoolSym] = true;
					isValidNextSym[kLParSym] = true;
					isValidNextSym[kRParSym] = true;
					if (!ftnStack.isEmpty())
						isValidNextSym[kCommaSym] = true;
					isValidNextSym[kMinusSym] = true;
					isValidNextSym[kPlusSym] = true;
					isValidNextSym[kNumberSym] = true;
					isValidNextSym[kCellSym] = true;
					isValidNextSym[kRowRefSym] = true;
					isValidNextSym[kColRefSym] = true;
					isValidNextSym[kFtnSym] = true;
					isValidNextSym[kUnkFtnSym] = true;
	
					parenDepth += 1;
				}
				break;				
	
			case TT_PAREN_CLOSE://RPar
				// Going below zero means a ')' with no matching '('.
				if (--parenDepth < 0)
				{
					mElms.clear();
					mStatus = Status.INVALID_PARENS;
					return mStatus;
				}

				// Because the depth check above returns on an unmatched ')', isFtnParen is never
				// empty here. Its last entry says whether this ')' closes a function argument list
				// or a plain sub-expression.
				if (isFtnParen.getLast())//closes a function's argument list
				{
					//get sub-seqs and populate the ElmFtn element array
					ftnStack.getLast().finishCollectingSequences();
					List<FormulaSequence> funcSeqs = ftnStack.getLast().getSequences();

					// Unknown functions are not checked here; known ones must have a valid number of arguments
					if (!functionNameUnknowns.get(functionNameUnknowns.size()-1))
						if (!functionHasValidNumArgs(theFunctions.get(theFunctions.size()-1),funcSeqs.size()))
						{
							mElms.clear();
							mStatus = Status.INVALID_NUM_FTN_ARGS;
							return mStatus;
						}
	
					// Check to be sure that no arguments depend on self (the function-holding Cell)
					for (FormulaSequence formSeq : funcSeqs)
					{
						for (FormulaElement formElm : formSeq.getElements())
							if (formElm.getClass().getSimpleName().equals("FormulaSequence"))
							{
								FormulaSequence dependeeTestFormula = (FormulaSequence)formElm;
								for (int[] coord : dependeeTestFormula.getDependeeCoords(theTable))
									if (theRow == coord[0] && theCol == coord[1])
									{
										mElms.clear();	
										mDependeeCoords.add(new int[]{theRow,theCol});
										mStatus = Status.FUNCTION_CYCLE;
										return mStatus;
									}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaCell"))
							{
								FormulaCell cellElm = (FormulaCell)formElm;
								final int[] coord = cellElm.getCoord();
								if (theRow == coord[0] && theCol == coord[1])
								{
									mElms.clear();	
									mDependeeCoords.add(new int[]{theRow,theCol});
									mStatus = Status.FUNCTION_CYCLE;
									return mStatus;
								}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaRegion"))
							{
								FormulaRegion regionElm = (FormulaRegion)formElm;
								final int[] bounds = regionElm.getBounds();
								// Region bounds are read as [top row, left col, bottom row, right
								// col], inclusive on both ends.
								if (theRow >= bounds[0] && theRow <= bounds[2] &&
									theCol >= bounds[1] && theCol <= bounds[3])
								{
									mElms.clear();	
									mDependeeCoords.add(new int[]{theRow,theCol});
									mStatus = Status.FUNCTION_CYCLE;
									return mStatus;
								}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaFunction"))
							{
							}
					}
					
					// Pop the function name and unknown flag data
					theFunctions.remove(theFunctions.size()-1);
					functionNameUnknowns.remove(functionNameUnknowns.size()-1);

					ftnStack.removeLast();
				}
				isFtnParen.removeLast();
				seqStack.removeLast();
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;				
				
			case TT_COLON://Colon
				// A colon is allowed only inside a function or after a row or column reference.
				// Only the same kind of token as the one before it may follow, so ranges are never
				// mixed.
				if (ftnStack.isEmpty() && prevTokenType != kRowRefSym && prevTokenType != kColRefSym)
				{
					mElms.clear();
					mStatus = Status.ILL_FORMED;
					return mStatus;
				}
				if (prevTokenType == kCellSym)
					isValidNextSym[kCellSym] = true;
				if (prevTokenType == kRowRefSym)
					isValidNextSym[kRowRefSym] = true;
				if (prevTokenType == kColRefSym)
					isValidNextSym[kColRefSym] = true;
				break;
	
			case TT_COMMA://Comma
				{
					if (ftnStack.isEmpty())
					{
						mElms.clear();
						mStatus = Status.ILL_FORMED;
						return mStatus;
					}

					// Each comma starts the next argument, so the sequence for the finished
					// argument is swapped out for the new one at the top of seqStack.
					FormulaSequence formSeq = ftnStack.getLast().addSequence();
					seqStack.removeLast();
					seqStack.add(formSeq);
				}
	
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kRParSym] = true;
				isValidNextSym[kCommaSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
	
				break;
	
			// Unlike a leading minus, a unary minus may not be followed by a string, boolean or
			// row or column reference.
			case TT_NEG_SIGN://UnaryMinus
				seqStack.getLast().add(new FormulaNegSign(mCell,this));
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case TT_POS_SIGN://UnaryPlus
				seqStack.getLast().add(new FormulaPosSign(mCell,this));
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			// After a percent sign only ')' or an operator may follow.
			case TT_PERCENT://Percent
				seqStack.getLast().add(new FormulaPercent(mCell,this));
				isValidNextSym[kRParSym] = true;
				isValidNextSym[kOperatorSym] = true;
				break;
	
			case TT_OPERATOR://Operator
				seqStack.getLast().add(new FormulaOperator(mCell,this,token.charAt(0)));
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case TT_COMPARATOR://Comparator
				seqStack.getLast().add(new FormulaComparator(mCell,this,token));
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;

			case TT_NUMBER://Number
				try
				{
					// The locale decimal character is turned into '.' before parsing, and the
					// presence of an exponent is kept on the atom.
					token = token.replace(PreferencesActivity.mDecimalChar,'.');
					Double num = Cell.parseDouble(token);
					seqStack.getLast().add(new FormulaAtom(mCell,this,null,null,num,Cell.numberPrecision(num),Cell.extractExponent(token) != null,'\0',null));
				}
				catch (Exception e)
				{
				}
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;

			case TT_CELL://Cell
				{
					final int[] coord = parseCellToken(token);
					final boolean[] absolute = parseCellTokenDollars(token);
					
					// Outside a function a cell cannot be followed by ':', so cell ranges only
					// parse as function arguments.
					if (ftnStack.isEmpty())
					{
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kPercentSym] = true;
						isValidNextSym[kOperatorSym] = true;
						seqStack.getLast().add(new FormulaCell(mCell,this,coord[0],coord[1],absolute[0],absolute[1]));
						break;
					}
		
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaCell(mCell,this,coord[0],coord[1],absolute[0],absolute[1]));
						isValidNextSym[kColonSym] = true;
						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kPercentSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
					else
					{
						// A cell after ':' replaces the FormulaCell just added for the range
						// start, so the pair becomes one FormulaRegion.
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaCell"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						FormulaCell formulaCell = (FormulaCell)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[4];
						coords[0] = formulaCell.getCoord()[0];
						coords[1] = formulaCell.getCoord()[1];
						coords[2] = coord[0];
						coords[3] = coord[1];

						boolean[] absolutes = new boolean[4];
						absolutes[0] = formulaCell.getAbs()[0];
						absolutes[1] = formulaCell.getAbs()[1];
						absolutes[2] = absolute[0];
						absolutes[3] = absolute[1];
						
						// Range corners are normalised so [0] <= [2] and [1] <= [3], and each
						// absolute flag moves with its coordinate. Example: (5,3):(2,1) becomes
						// (2,1):(5,3).
						if (coords[0] > coords[2])
						{
							Integer tmpi = coords[0];
							coords[0] = coords[2];
							coords[2] = tmpi;

							boolean tmpb = absolutes[0];
							absolutes[0] = absolutes[2];
							absolutes[2] = tmpb;
						}
						if (coords[1] > coords[3])
						{
							Integer tmpi = coords[1];
							coords[1] = coords[3];
							coords[3] = tmpi;

							boolean tmpb = absolutes[1];
							absolutes[1] = absolutes[3];
							absolutes[3] = tmpb;
						}

						FormulaRegion formulaRegion;
						// A cell range covering every row or every column is stored as a column or
						// row region instead.
						if (coords[0] == 0 && coords[2] == 65535)//spans every row: column region
							formulaRegion = new FormulaRegion(mCell,this,kColRefSym,coords[1],coords[3],absolutes[1],absolutes[3]);
						else if (coords[1] == 0 && coords[3] == 65535)//spans every column: row region
							formulaRegion = new FormulaRegion(mCell,this,kRowRefSym,coords[0],coords[2],absolutes[0],absolutes[2]);
						else
							formulaRegion = new FormulaRegion(mCell,this,coords[0],coords[1],coords[2],coords[3],absolutes[0],absolutes[1],absolutes[2],absolutes[3]);

						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;
	
			case TT_ROW://RowRef
				{
					final int row = parseRowToken(token);
					final boolean val = parseRowTokenDollar(token);
					
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaRow(mCell,this,row,val));
						isValidNextSym[kColonSym] = true;
					}
					else
					{
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaRow"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						
						FormulaRow formulaRow = (FormulaRow)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[2];
						coords[0] = formulaRow.getRow();
						coords[1] = row;

						boolean[] absolutes = new boolean[2];
						absolutes[0] = formulaRow.getAbs();
						absolutes[1] = val;

						
						FormulaRegion formulaRegion = new FormulaRegion(mCell,this,kRowRefSym,coords[0],coords[1],absolutes[0],absolutes[1]);
						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;

			case TT_COLUMN://ColRef
				{
					final int col = parseColumnToken(token);
					final boolean val = parseColumnTokenDollar(token);
					
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaColumn(mCell,this,col,val));
						isValidNextSym[kColonSym] = true;
					}
					else
					{
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaColumn"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						
						FormulaColumn formulaCol = (FormulaColumn)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[2];
						coords[0] = formulaCol.getCol();
						coords[1] = col;

						boolean[] absolutes = new boolean[2];
						absolutes[0] = formulaCol.getAbs();
						absolutes[1] = val;

						
						FormulaRegion formulaRegion = new FormulaRegion(mCell,this,kColRefSym,coords[0],coords[1],absolutes[0],absolutes[1]);
						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;


			case TT_FUNCTION_NAME://Function
			case TT_FUNCTION_NAME_INVALID://Unknown function
				{
					FormulaFunction formFtn = new FormulaFunction(mCell,this,token.toUpperCase(),tokenType == kUnkFtnSym);
					ftnStack.add(formFtn);
					seqStack.getLast().add(formFtn);
					seqStack.add(formFtn.getLastSequence());

					String functionName = token.toUpperCase();
					theFunctions.add(functionName);
					// The unknown flag comes from the name lookup, separately from the token type
					// passed to the constructor.
					functionNameUnknowns.add(!isFunctionNameRecognized(token.toUpperCase()));

					// mOwner is static and must be set before a formula using RAND is parsed.
					if (functionName.equals("RAND"))
						mOwner.getTipsManager().showTip("RAND",false);
					
					// Only an opening parenthesis may follow a function name.
					isValidNextSym[kLParSym] = true;
				}
				break;
			
			default:
				break;
			}

			prevTokenType = tokenType;
		}
	
		// Checked after the loop because '(' tokens without a matching ')' only show up at the
		// end.
		if (parenDepth != 0)
		{
			mStatus = Status.INVALID_PARENS;
			return mStatus;
		}
	
		// A function still open here was never closed.
		if (!ftnStack.isEmpty())
		{
			mStatus = Status.ILL_FORMED;
			return mStatus;
		}
	
		if (prevTokenType != TT_BOOLEAN && prevTokenType != TT_NUMBER && prevTokenType != TT_CELL && prevTokenType != TT_ROW && prevTokenType != TT_COLUMN && prevTokenType != TT_PERCENT && prevTokenType != TT_STRING && prevTokenType != TT_PAREN_CLOSE)
		{
			mStatus = Status.ILL_FORMED;
			return mStatus;
		}

		// Dependees are recorded even when an unknown function makes the result INVALID_FUNCTION.
		findDependeeCoords(theTable,theNumRows,theNumCols);
		
		// The unknown-function flag from the first pass is reported only after the whole formula
		// has been checked, so structural errors take precedence.
		if (invalidFtnPresent)
		{
			mStatus = Status.INVALID_FUNCTION;
			return mStatus;
		}
	
		mStatus = Status.GOOD;
		return mStatus;
	}

    /**
     * True if any token names an unknown function. Nothing is parsed or evaluated here.
     */
    public synchronized boolean quickScanForUnknownFunctions()
    {
        List<String> tokens = tokenize(mInputText);
        boolean unknownFunctionFound = false;
        for (String token : tokens)
        {
            if (isUnknownFunctionNameToken(this, token))
                unknownFunctionFound = true;
        }
        return unknownFunctionFound;
    }

    @Override
    public synchronized String toString()
    {
        // The leading '=' lets the output parse again, which the round trip in oneTest relies on.
        String str = "=";
        str += mElms.toString();
        //Strip a single pair of enclosing parentheses
        if (str.startsWith("=(") && str.endsWith(")"))
            str = "=" + str.substring(2, str.length() - 1);
        return str;
    }

    public synchronized Double evaluate(Table table)
    {
        Double val = mElms.getValue(table);
        // The flag is cleared only after getValue returns, so it stays set during this whole
        // evaluation.
        mRevaluateRand = false;
        return val;
    }

    /**
     * Parses the text, round-trips it through toString and evaluates it without a table. A null
     * expected value means the result must also be null. Mismatches are logged, not thrown. The
     * calendar is checked but not returned.
     */
    static private Object[] oneTest(String text, int dim, int selfRow, int selfCol, Status correctStatus,
                                    Double correctValue, Boolean correctTruth, String correctText, FormattedCalendar correctFormCal)
    {
        // The log tag is at most the first 20 characters; shorter texts are used whole.
        String logTag = text.substring(0, Math.min(text.length(), 20));
        Cell cell = new Cell(null, selfRow, selfCol);
        Formula formula = new Formula(null, cell, text);
        // The same dim is used for both row and column bounds.
        Status status = formula.parse(null, dim, dim, selfRow, selfCol);
        Double value = null;
        Boolean truth = null;
        String textOut = null;
        FormattedCalendar formCalOut = null;
        if (status == Status.GOOD)
        {
            //Round-trip the formula through its text form before evaluating
            String textToFormulaToText = formula.toString();
            Formula formula1 = new Formula(null, cell, textToFormulaToText);
            // The status is replaced by the reparsed one, so ERROR 2 checks the round-tripped
            // formula, not the first parse.
            status = formula1.parse(null, dim, dim, selfRow, selfCol);
            if (!MyAssert.test(status == Status.GOOD))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 1  <>  <>  <>");
            value = formula1.evaluate(null);
            truth = formula1.getTruth();
            textOut = formula1.getText();
            formCalOut = formula1.getFormCal();
        }
        // "!" marks a null in the log line.
        mLogger.v(0, logTag,
                  new StringBuilder().append(status != null ? (Object)status : "!").append(" ")
                  .append(correctStatus != null ? (Object)correctStatus : "!").append("    ")
                  .append(value != null ? (Object)value : "!").append(" ")
                  .append(correctValue != null ? (Object)correctValue : "!").append("    ")
                  .append(truth != null ? (Object)truth : "!").append(" ")
                  .append(correctTruth != null ? (Object)correctTruth : "!").append("    ")
                  .append(textOut != null ? "'" + textOut + "'" : "!").append(" ")
                  .append(correctText != null ? "'" + correctText + "'" : "!").toString());
        Double proportionalError = Double.POSITIVE_INFINITY;
        if (correctValue != null && value != null)
        {
            // Relative error: 2.0 vs 2.001 gives 0.0005, which passes the 0.001 limit. An expected
            // 0.0 has no scale, so only an exact 0.0 passes.
            proportionalError = correctValue.doubleValue() != 0.0
                    ? Math.abs(correctValue.doubleValue() - value.doubleValue()) / Math.abs(correctValue.doubleValue())
                    : value.doubleValue() != 0.0 ? Double.POSITIVE_INFINITY : 0.0;
        }
        if (!MyAssert.test(status == correctStatus))
            mLogger.v(0, logTag, "<>  <>  <>  ERROR 2  <>  <>  <>");
        if (correctValue == null)
        {
            if (!MyAssert.test(value == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 3  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(value != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 4  <>  <>  <>");
            // NaN and infinity need their own checks because the relative error is NaN for them
            // and never falls below 0.001.
            if (correctValue.isNaN())
            {
                if (!MyAssert.test(value.isNaN()))
                    mLogger.v(0, logTag, "<>  <>  <>  ERROR 5  <>  <>  <>");
            }
            else
            if (correctValue.doubleValue() == Double.POSITIVE_INFINITY)
            {
                if (!MyAssert.test(value.doubleValue() == Double.POSITIVE_INFINITY))
                    mLogger.v(0, logTag, "<>  <>  <>  ERROR 6  <>  <>  <>");
            }
            else
            if (!MyAssert.test(proportionalError < 0.001))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 7  <>  <>  <>");
        }
        if (correctTruth == null)
        {
            if (!MyAssert.test(truth == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 10  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(truth != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 11  <>  <>  <>");
            if (!MyAssert.test(truth.equals(correctTruth)))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 12  <>  <>  <>");
        }
        if (correctText == null)
        {
            if (!MyAssert.test(textOut == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 13  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(textOut != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 14  <>  <>  <>");
            if (!MyAssert.test(textOut.equals(correctText)))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 15  <>  <>  <>");
        }
        if (correctFormCal == null)
        {
            if (!MyAssert.test(formCalOut == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 16  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(formCalOut != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 17  <>  <>  <>");
            // Calendars are equal when they give the same millisecond instant.
            long time1 = correctFormCal.getTime().getTime();
            long time2 = formCalOut.getTime().getTime();
            if (!MyAssert.test(time1 == time2))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 18  <>  <>  <>");
        }
        return new Object[]{status, value, truth, textOut};
    }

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
    
    public static class FormattedCalendar {
    	public enum Format {
    		DATE,
    		TIME,
    		DATE_TIME,
    		INTERVAL,
    	}
    	
    	/**
    	 * These formatters are shared by every instance and use the default locale fixed at class
    	 * load. DateFormat is not synchronized, so formatting must stay on one thread.
    	 */
    	private static DateFormat mFormattedDate     =  DateFormat.getDateInstance();
        private static DateFormat mFormattedTime     =  DateFormat.getTimeInstance();
        private static DateFormat mFormattedDateTime =  DateFormat.getDateTimeInstance();
    	
    	private Format            mFormat            = Format.DATE;
    	private GregorianCalendar mGC                =  null;
    	
    	private int mIntervalDays    = 0;
    	private int mIntervalHours   = 0;
    	private int mIntervalMinutes = 0;
    	private int mIntervalSeconds = 0;
    	private boolean mNegativeTime = false;
    	
    	public FormattedCalendar(){
    		// With no arguments, the calendar is 1904-01-01, the same anchor getTime() uses for
    		// intervals.
    		mGC = new GregorianCalendar(1904, 0, 1);
    	}
    	
    	public FormattedCalendar(Format format, GregorianCalendar gc)  {
    		mFormat = format;
    		// The caller's calendar is cloned, so later changes on either side do not leak across.
    		mGC     = (GregorianCalendar)gc.clone();
    	}
    	
    	public FormattedCalendar(FormattedCalendar fc)  {
    		mFormat = fc.mFormat;
    		// The calendar is cloned so that later changes to this copy, such as
    		// FormulaDate.delta(), leave the source untouched.
    		if (fc.mGC != null)
    			mGC = (GregorianCalendar)fc.mGC.clone();
    		mIntervalDays = fc.mIntervalDays;
    		mIntervalHours = fc.mIntervalHours;
    		mIntervalMinutes = fc.mIntervalMinutes;
    		mIntervalSeconds = fc.mIntervalSeconds;
    		mNegativeTime = fc.mNegativeTime;
    	}
    	
    	// Format codes match those written by serialize().
    	public FormattedCalendar(String calFormatStr, String calStr) {
    		
    		// An unrecognized code leaves mFormat at its DATE default, so calStr is then parsed as
    		// epoch milliseconds.
    		if (calFormatStr.equals("0"))
    			mFormat = Format.DATE;
    		else if (calFormatStr.equals("1"))
    			mFormat = Format.TIME;
    		else if (calFormatStr.equals("2"))
    			mFormat = Format.DATE_TIME;
    		else if (calFormatStr.equals("3"))
    			mFormat = Format.INTERVAL;
    		
    		if (mFormat == Format.DATE || mFormat == Format.TIME || mFormat == Format.DATE_TIME) {
    			mGC = new GregorianCalendar();
    			mGC.setTimeInMillis(Long.parseLong(calStr));
    		}
    		else if (mFormat == Format.INTERVAL) {
    			// The interval text is split on every colon into four fields (days, hours, minutes,
    			// seconds), or three when a zero day count was omitted. trim() absorbs the spaces
    			// around the "  :  " days separator. For example, "-2  :  3:05:07" gives days 2,
    			// hours 3, minutes 5, seconds 7, negative.
    			String[] daysHoursMinutesSeconds = calStr.split(":");
    			int fieldOffset = daysHoursMinutesSeconds.length - 4;
        		// Days and hours are taken as absolute values because the sign is carried only by
        		// the leading "-" and stored in mNegativeTime. Minutes and seconds are used as
        		// parsed.
        		mIntervalDays    = fieldOffset < 0 ? 0 : Math.abs(Integer.parseInt(daysHoursMinutesSeconds[0].trim()));
        		mIntervalHours   = Math.abs(Integer.parseInt(daysHoursMinutesSeconds[1 + fieldOffset].trim()));
        		mIntervalMinutes = Integer.parseInt(daysHoursMinutesSeconds[2 + fieldOffset].trim());
        		mIntervalSeconds = Integer.parseInt(daysHoursMinutesSeconds[3 + fieldOffset].trim());
        		mNegativeTime = calStr.startsWith("-");
    		}
    	}
    	
    	/**
    	 * Date, time and date-time return epoch milliseconds. An interval returns seconds built
    	 * from hours, minutes and seconds only; days and mNegativeTime are not included. For
    	 * example, 3:05:07 gives 3*3600 + 5*60 + 7 = 11107.
    	 */
    	public Double getNumericalValue() { return (mFormat == Format.DATE ?      new Double((double)mGC.getTimeInMillis()) :
    		                                ((mFormat == Format.TIME ?      new Double((double)mGC.getTimeInMillis()) :
    		                                ((mFormat == Format.DATE_TIME ? new Double((double)mGC.getTimeInMillis()) :
    		                                Double.valueOf((double)mIntervalHours*3600.0 +
    		                                               (double)mIntervalMinutes*60.0 + (double)mIntervalSeconds))))));
    	                                
    	}
        public Format   getFormat() { return mFormat; }
        public Date     getTime(){
            Date dat;
        	if (mGC != null)
                dat = mGC.getTime();
            else {
            	// Intervals are anchored at 1904-01-01 and shifted by the day count. Hours,
            	// minutes and seconds are set rather than added, and the lenient calendar rolls
            	// overflow (for example, hour 25) into the next day. The sign is not applied.
            	GregorianCalendar cal = new GregorianCalendar(1904, 0, 1);
            	cal.add(Calendar.DATE, mIntervalDays);
            	cal.set(Calendar.HOUR_OF_DAY, mIntervalHours);
            	cal.set(Calendar.MINUTE, mIntervalMinutes);
            	cal.set(Calendar.SECOND, mIntervalSeconds);
            	dat = cal.getTime();
            }
            return dat;
        }
    	public void setInterval(final boolean negativeTime, final long days, final long hours, final long minutes, final long seconds) {
    		// Clearing mGC routes getTime() to the interval branch. The long arguments are
    		// narrowed to int, so values outside int range wrap.
    		mGC = null;
    		mIntervalDays = (int)days;
    		mIntervalHours = (int)hours;
    		mIntervalMinutes = (int)minutes;
    		mIntervalSeconds = (int)seconds;
    		mNegativeTime = negativeTime;
    		mFormat = Format.INTERVAL;
    	}
    	
    	@Override
    	public String toString() {
    		// An interval prints as "D  :  H:MM:SS", with the days part omitted when zero. Minutes
    		// and seconds are zero-padded to two digits; hours are not. For example, 0 days, 3 h,
    		// 5 min, 7 s gives "3:05:07". The "-" prefix is applied to every format whenever
    		// mNegativeTime is set.
    		return (mFormat == Format.DATE      ? ((mNegativeTime ? "-" : "") +  mFormattedDate.format(mGC.getTime())) :
                                                  (mFormat == Format.TIME ?      ((mNegativeTime ? "-" : "") +  mFormattedTime.format(mGC.getTime())) :
                                                  (mFormat == Format.DATE_TIME ? ((mNegativeTime ? "-" : "") + mFormattedDateTime.format(mGC.getTime())) :
                                                   (mFormat == Format.INTERVAL ? ((mNegativeTime ? "-" : "") +
                                                                                 (mIntervalDays != 0 ? ("" + mIntervalDays + "  :  ") : "") + mIntervalHours + ":" +
                                                                                 (mIntervalMinutes < 10 ? "0" : "") + mIntervalMinutes + ":" +
                                                                                 (mIntervalSeconds < 10 ? "0" : "") + mIntervalSeconds) :
                                                   ""))));
    	}

        public String serialize() {
            // Writes "<code>\t<payload>", with codes 0 to 3 matching the String constructor. Dates
            // carry epoch milliseconds; intervals carry the toString() text.
            return (mFormat == Format.DATE      ? (   "0\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.TIME ?      (   "1\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.DATE_TIME ? (   "2\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.INTERVAL ?  (   "3\t" + toString()) :
                                                   " \t "))));
    	}
    }

private static class FormulaFunction extends FormulaExpression {
        private String                      mFunctionName = "";
        private boolean                     mUnknownFunctionName = false;
		
		private HashSet<int[]> mDependeeCoords = null;
		
		private ArrayList<FormulaSequence> mSequences = new ArrayList<FormulaSequence>();
		
		public FormulaFunction(Cell cell, Formula formula, String functionName, boolean unknownFunctionName) {
			super(cell, formula);
			// Names are upper-cased so that lookups in the argument-count sets ignore case.
			mFunctionName = functionName.toUpperCase();
			mUnknownFunctionName = unknownFunctionName;
			// Start with one empty sequence so the first argument has somewhere to collect;
			// finishCollectingSequences drops it again if nothing arrived, giving zero arguments
			// for calls like PI().
			mSequences.add(new FormulaSequence(mCell, mFormula, mFunctionName));
		}
		public FormulaFunction clone() {
			FormulaFunction clone = (FormulaFunction) fillClone(new FormulaFunction(mCell, mFormula, mFunctionName, mUnknownFunctionName));
			clone.mFunctionName = mFunctionName;
			clone.mUnknownFunctionName = mUnknownFunctionName;
			// Each argument sequence is cloned, so the clone does not share FormulaSequence
			// objects with this function; this also replaces the sequence the constructor added.
			clone.mSequences = new ArrayList<FormulaSequence>();
			for (FormulaSequence seq : mSequences)
				clone.mSequences.add(seq.clone());
			// The coordinate set is new, but the int[] entries in it are the same arrays as in the
			// original.
			if (mDependeeCoords != null) {
				clone.mDependeeCoords = new HashSet<int[]>();
				Iterator<int[]> iter = mDependeeCoords.iterator();
				while (iter.hasNext()) {
					clone.mDependeeCoords.add(iter.next());
				}
			}
			return clone;
		}
		public FormattedCalendar getFormCal() {
			return mFormCal;
		}
		public String getDebugDescription() {
			return "Func: " + mFunctionName;
		}
		public String toString() {
			String str = mFunctionName + "(";
			
			int i;
			FormulaElement input;
			for (i = 0; i < mSequences.size(); i++) {
				input = mSequences.get(i);
				str += input.toString();
					// The separator comes from the user preference at the time of the call, so the
					// same formula can print differently after that setting changes.
					if (i != mSequences.size() - 1 && !input.getClass().getSimpleName().equals("FormulaNegSign") && !input.getClass().getSimpleName().equals("FormulaPosSign"))
						str += PreferencesActivity.mFormulaArgumentSeparatorChar;
			}
			
			str += ")";
			// The string always holds the name plus "(" and ")", so these two characters are in
			// range; for "SUM((A1))" they are "((".
			String possibleDoubleParen = str.substring(mFunctionName.length(), mFunctionName.length() + 2);
			mLogger.v(0, "FrmFtn:toString", "possibleDoubleParen: '" + possibleDoubleParen + "'");
			//Look for redundant doubled parentheses around the arguments
			if (str.length() >= mFunctionName.length() + 2 && str.substring(mFunctionName.length(), mFunctionName.length() + 2).equals("((") && str.endsWith("))")) {
				while (true) {
					mLogger.v(0, "FrmFtn:toString", "Looking for (()) in: " + str);
					List<Pair<Integer, Integer>> parenLocs = new ArrayList<Pair<Integer, Integer>>();
					int len = str.length();
					for (i = 0; i < len; i++) {
						if (str.charAt(i) == '(') {
							parenLocs.add(new Pair<Integer, Integer>(i, -1));
						} else if (str.charAt(i) == ')') {
							for (int j = parenLocs.size() - 1; j >= 0; j--) {
								if (parenLocs.get(j).second == -1) {
									parenLocs.set(j, new Pair<Integer, Integer>(parenLocs.get(j).first, i));
									break;
								}
							}
						}
					}
					
					List<Integer> redundantParenIdxs = new ArrayList<Integer>();
					for (i = 0; i < parenLocs.size(); i++) {
						if (!parenLocs.contains(i)) {
							for (int j = i + 1; j < parenLocs.size(); j++) {
								if (!parenLocs.contains(j)) {
									if (parenLocs.get(i).first == parenLocs.get(i).first - 1 && parenLocs.get(i).second == parenLocs.get(i).second + 1) {
										redundantParenIdxs.add(j);
										break;
									}
								}
							}
						}
					}
					
					if (redundantParenIdxs.isEmpty()) {
						mLogger.v(0, "FrmFtn:toString", "No (()) found");
						break;
					} else {
						mLogger.v(0, "FrmFtn:toString", "(()) found");
						String str2 = "";
						for (i = 0; i < str.length(); i++) {
							char c = str.charAt(i);
							if (c == '(') {
								boolean skip = false;
								for (int j = 0; j < redundantParenIdxs.size(); j++) {
									if (parenLocs.get(redundantParenIdxs.get(j)).first == j) {
										skip = true;
										break;
									}
								}
								if (!skip) {
									str2 += c;
								}
							} else if (c == ')') {
								boolean skip = false;
								for (int j = 0; j < redundantParenIdxs.size(); j++) {
									if (parenLocs.get(redundantParenIdxs.get(j)).second == j) {
										skip = true;
										break;
									}
								}
								if (!skip) {
									str2 += c;
								}
							} else {
								str2 += c;
							}
						}
					}
				}
			}

			mLogger.v(0, "FrmFtn:toString", "Final str: " + str);
			
			return str;
		}
		public List<FormulaSequence> getSequences() {
			return mSequences;
		}
		/**
		 * Assumes at least one sequence; after finishCollectingSequences has removed the only one,
		 * this throws IndexOutOfBoundsException.
		 */
		public FormulaSequence getLastSequence() {
			return mSequences.get(mSequences.size() - 1);
		}
		public HashSet<int[]> getDependees(Table table) {
			//Collect the dependee coordinates of all inputs once, then reuse the memoized set
			if (mDependeeCoords == null) {
				mDependeeCoords = new HashSet<int[]>();
				
				for (FormulaElement input : mSequences) {
					if (input.getClass().getSimpleName().equals("FormulaSequence")) {
						HashSet<int[]> dependees = ((FormulaSequence) input).getDependeeCoords(table);
						Iterator<int[]> iter = dependees.iterator();
						while (iter.hasNext()) {
							int[] input2 = iter.next();
							if (!mDependeeCoords.contains(input2))
								mDependeeCoords.add(input2);
						}
					} else if (input.getClass().getSimpleName().equals("FormulaCell")) {
						int[] coords = ((FormulaCell) input).getCoord();
						if (!mDependeeCoords.contains(coords))
							mDependeeCoords.add(coords);
					} else if (input.getClass().getSimpleName().equals("FormulaRegion")) {
						// Without a table this call returns a fresh empty set, while
						// mDependeeCoords keeps whatever was collected so far and is returned by
						// later calls.
						if (table == null)
							return new HashSet<int[]>();
						FormulaRegion region = (FormulaRegion)input;
						int[] bounds = region.getBounds();
						if (region.isRowRegion()) {
							// A whole-row region is recorded as {row, -1} and a whole-column
							// region as {-1, col}, so -1 in either slot stands for every index
							// along that axis.
							int[] coords = new int[2];
							coords[0] = bounds[0];
							coords[1] = -1;
							if (!mDependeeCoords.contains(coords))
								mDependeeCoords.add(coords);
						} else if (region.isColumnRegion()) {
							int[] coords = new int[2];
							coords[0] = -1;
							coords[1] = bounds[1];
							if (!mDependeeCoords.contains(coords))
								mDependeeCoords.add(coords);
						} else {
							// Bounds are {top, left, bottom, right}, inclusive on both ends;
							// bounds {1, 2, 2, 3} yield the four coordinates (1,2), (1,3), (2,2),
							// (2,3).
							for (int r = bounds[0]; r <= bounds[2]; r++) {
								for (int c = bounds[1]; c <= bounds[3]; c++) {
									int[] coords = new int[2];
									coords[0] = r;
									coords[1] = c;
									if (!mDependeeCoords.contains(coords))
										mDependeeCoords.add(coords);
								}
							}
						}
					} else if (input.getClass().getSimpleName().equals("FormulaFunction")) {
						HashSet<int[]> dependees = ((FormulaFunction) input).getDependees(table);
						Iterator<int[]> iter = dependees.iterator();
						while (iter.hasNext()) {
							int[] input2 = iter.next();
							if (!mDependeeCoords.contains(input2))
								mDependeeCoords.add(input2);
						}
					}
				}
			}
			return mDependeeCoords;
		}
		public FormulaSequence addSequence() {
			mSequences.add(new FormulaSequence(mCell, mFormula, mFunctionName));
			return getLastSequence();
		}
		/**
		 * Only a single empty sequence is removed; an empty sequence among several arguments is
		 * kept.
		 */
		public void finishCollectingSequences() {
			if (mSequences.size() == 1 && mSequences.get(0).getElements().isEmpty())
				mSequences.remove(0);
		}
		@Override public void evaluate(Table table) {
			// Results are cached until mEvaluated is cleared; every field is reset first so
			// nothing from a previous evaluation leaks through.
			if (!mEvaluated) {
				mValue = null;
				mPrecision = -2;
				mUseExponent = false;

				if (!mUnknownFunctionName) {
					if (mZeroArgFunctions.contains(mFunctionName)) {
						evaluateAsZeroInput();
					} else if (mSingleArgFunctions.contains(mFunctionName)) {
						evaluateAsSingleInput(table);
					} else if (mArbitraryArgFunctions.contains(mFunctionName)) {
						evaluateAsArbitraryInput(table);
					} else if (mDoubleArgFunctions.contains(mFunctionName)) {
						evaluateAsDoubleInput(table);
					} else if (mTripleArgFunctions.contains(mFunctionName)) {
						evaluateAsTripleInput(table);
					} else if (mHextupleArgFunctions.contains(mFunctionName)) {
						evaluateAsHextupleInput(table);
					}
					//Take the first currency sign found among the direct cell and region inputs
					mCurrencySign = 0;
					for (FormulaElement input : mSequences) {
						if (input.getClass().getSimpleName().equals("FormulaCell") || input.getClass().getSimpleName().equals("FormulaRegion")) {
							((FormulaExpression)input).evaluate(table);
							char currencySign = ((FormulaExpression)input).mCurrencySign;
							if (currencySign != 0) {
								mCurrencySign = currencySign;
								break;
							}
						}
					}
				}
				
				// Set even for unknown function names, which keep the null value and are not
				// evaluated again.
				mEvaluated = true;
			}
		}
		/**
		 * Returns null for empty, out-of-range or non-numeric cells, NaN when there is no table,
		 * and positive infinity for text atoms, so callers must tell all three apart from numbers.
		 */
		private Double getOneInput(FormulaElement elm, Table table) {
			((FormulaExpression)elm).evaluate(table);
			Double toAdd = null;
			if (elm.getClass().getSimpleName().equals("FormulaSequence")) {
				toAdd = ((FormulaExpression)elm).getNumericalValue(table);
			} else if (elm.getClass().getSimpleName().equals("FormulaAtom")) {
				FormulaAtom formAtom = (FormulaAtom)elm;
				if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
					toAdd = formAtom.getNumericalValue(table);
				} else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) {
					// Booleans count as numbers, with TRUE as 1.0 and FALSE as 0.0.
					toAdd = formAtom.getTruth(table) ? 1.0 : 0.0;
				} else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
					//Text is marked with positive infinity
					toAdd = Double.POSITIVE_INFINITY;
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaCell")) {
				if (table == null) {
					toAdd = Double.NaN;
				} else {
					int[] coord = ((FormulaCell)elm).getCoord();
					// Only the upper bounds are checked against the table size.
					if (coord[0] >= table.getNumRows() || coord[1] >= table.getNumCols()) {
						toAdd = null; //Out of range, so treat as empty
					} else {
						Cell cell = table.getCell(coord[0], coord[1], false);
						if (cell != null) {
							if (cell.getCellType() != Cell.CellType.NUMBER && cell.getCellType() != Cell.CellType.FORMULA_GOOD) {//Blank, text and errors
								toAdd = null;
							} else {
								toAdd = cell.getNum();
							}
						}
					}
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaRegion")) {
				if (table == null) {
					toAdd = Double.NaN;
				} else {
					int[] bounds = ((FormulaRegion)elm).getBounds();
					// A region contributes only its top-left cell here, at bounds[0] and
					// bounds[1].
					if (bounds[0] >= table.getNumRows() || bounds[1] >= table.getNumCols()) {
						toAdd = null; //Out of range, so skip
					} else {
						Cell cell = table.getCell(bounds[0], bounds[1], false);
						if (cell != null) {
							if (cell.getCellType() != Cell.CellType.NUMBER && cell.getCellType() != Cell.CellType.FORMULA_GOOD) {//Blank, text and errors
								toAdd = null;
							} else {
								toAdd = cell.getNum();
							}
						}
					}
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaFunction")) {
				return ((FormulaExpression)elm).getNumericalValue(table);
			}
			return toAdd;
		}

		
		private void evaluateAsZeroInput() {
			if (mFunctionName.equals("PI")) {
				mValue = Math.PI;
				mPrecision = -1;
				mUseExponent = false;
			} else if (mFunctionName.equals("TODAY")) {
				mPrecision = -2;
				mUseExponent = false;
				GregorianCalendar cal = new GregorianCalendar();
				// Rebuild the calendar from year, month and day alone so the time of day is zero;
				// MONTH is zero-based both when read and when passed back in.
				int year = cal.get(GregorianCalendar.YEAR);
				int month = cal.get(GregorianCalendar.MONTH);
				int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
				cal = new GregorianCalendar(year, month, day);
				mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE, cal);
				mValue = mFormCal.getNumericalValue();
			} else if (mFunctionName.equals("NOW")) {
				mPrecision = -2;
				mUseExponent = false;
				// Unlike TODAY, the current time of day is kept.
				mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE_TIME, new GregorianCalendar());
				mValue = mFormCal.getNumericalValue();
			} else if (mFunctionName.equals("TRUE")) {
				mValue = 1.0;
				mText = "TRUE";
				mPrecision = -2;
				mUseExponent = false;
				mTruth = true;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			} else if (mFunctionName.equals("FALSE")) {
				mValue = 0.0;
				mText = "FALSE";
				mPrecision = -2;
				mUseExponent = false;
				mTruth = false;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			} else if (mFunctionName.equals("RAND")) {
				// A new random number is drawn only when the formula asks for it; otherwise mValue
				// stays at the null set in evaluate.
				if (mFormula.getRevaluateRand())
					mValue = Math.random();
				mPrecision = -1;
				mUseExponent = false;
			}
		}
		
		/**
		 * Computes a one-argument function from the first argument sequence only; any further
		 * sequences are ignored. The input is reduced to text, value, precision and exponent flag,
		 * and then mFunctionName picks the operation. An unknown name leaves mValue and the other
		 * results as they were.
		 */
		private void evaluateAsSingleInput(Table table)
		{
			FormulaElement input = mSequences.get(0);
			FormulaAtom formAtom;
			FormulaFunction formFunc;
			double inputVal = 0.0;
			String inputText = "";
			int inputPrecision = -1;
			boolean inputUsesExponent = false;
			// Evaluating a sequence replaces its cell reference by the value, so ISBLANK keeps a
			// lone reference from the argument sequence beforehand.
			FormulaElement blankTestInput = input;
			if (input.getClass().getSimpleName().equals("FormulaSequence") && ((FormulaSequence)input).getElements().size() == 1)
				blankTestInput = ((FormulaSequence)input).getElements().get(0);
			
			((FormulaExpression)input).evaluate(table);
			// Dispatch compares simple class names as strings, so renaming one of these classes or
			// passing a subclass silently skips its branch and leaves the defaults (0.0, "", -1).
			if (input.getClass().getSimpleName().equals("FormulaSequence"))
			{
				inputText = ((FormulaExpression)input).getText();
				inputVal = ((FormulaExpression)input).getNumericalValue();
				inputPrecision = ((FormulaExpression)input).getPrecision();
				inputUsesExponent = ((FormulaExpression)input).getUseExponent();
			}
			else if (input.getClass().getSimpleName().equals("FormulaAtom"))
			{
				formAtom = (FormulaAtom)input;
				if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
				{
					inputText = formAtom.getText();
					inputVal = formAtom.getValue(table);
					inputPrecision = formAtom.getPrecision();
					inputUsesExponent = formAtom.getUseExponent();
				}
				else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN)
				{
					inputText = formAtom.getText();
					if (formAtom.getTruth(table))
						inputVal = 1.0;
					else
						inputVal = 0.0;
					// Precision -2 marks a non-numeric result (boolean, text or no table); -1 is
					// the starting default.
					inputPrecision = -2;
					inputUsesExponent = false;
				}
				else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT)
				{
					inputText = formAtom.getText();
					// Text input gets +infinity as its value; the date functions below test for
					// exactly this and yield NaN.
					inputVal = Double.POSITIVE_INFINITY;
					inputPrecision = -2;
					inputUsesExponent = false;
				}
			}
			else if (input.getClass().getSimpleName().equals("FormulaCell"))
			{
				// With no table, cell references read as NaN with empty text.
				if (table == null)
				{
					inputText = "";
					inputVal = Double.NaN;
					inputPrecision = -2;
					inputUsesExponent = false;
				}
				else
				{
					int[] coord = ((FormulaCell)input).getCoord();
					// Only the upper bounds are checked. An out-of-range coordinate or a missing
					// cell keeps the defaults, so it reads as 0.0 with empty text.
					if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
					{
						Cell cell1 = table.getCell(coord[0], coord[1], false);
						if (cell1 != null)
						{
							inputText = cell1.getEvaluatedStr();
							if (cell1.getCellType() == Cell.CellType.NUMBER || cell1.getCellType() == Cell.CellType.FORMULA_GOOD)
							{
								inputVal = cell1.getNum();
								inputPrecision = cell1.getPrecision();
								inputUsesExponent = cell1.getUseExponent();
							}
							else
							{
								// A cell that is neither a number nor a good formula gives NaN,
								// although its evaluated string is still passed on as inputText.
								inputVal = Double.NaN;
								inputPrecision = -1;
								inputUsesExponent = false;
							}
						}
					}
				}
			}
			else if (input.getClass().getSimpleName().equals("FormulaRegion"))
			{
				if (table == null)
				{
					inputVal = Double.NaN;
					inputPrecision = -2;
					inputUsesExponent = false;
				}
				else
				{
					int[] bounds = ((FormulaRegion)input).getBounds();
					if (bounds[0] < table.getNumRows() && bounds[1] < table.getNumCols()) //TODO probably will need to do more here if there's more than one cell, since we're just getting the min one's back)
					{
						Cell cell1 = table.getCell(bounds[0], bounds[1], false);
						if (cell1 != null)
						{
							inputText = cell1.getEvaluatedStr();
							if (cell1.getCellType() == Cell.CellType.NUMBER || cell1.getCellType() == Cell.CellType.FORMULA_GOOD)
							{
								inputVal = cell1.getNum();
								inputPrecision = cell1.getPrecision();
								inputUsesExponent = cell1.getUseExponent();
							}
							else
							{
								inputVal = Double.NaN;
								inputPrecision = -1;
								inputUsesExponent = false;
							}
						}
					}
				}
			}
			else if (input.getClass().getSimpleName().equals("FormulaFunction"))
			{
				// This evaluates the nested function a second time after the call above. inputText
				// is not set here, so it stays empty.
				formFunc = (FormulaFunction)input;
				formFunc.evaluate(table);
				inputVal = ((FormulaExpression)input).getValue(table);
				inputPrecision = ((FormulaExpression)input).getPrecision();
				inputUsesExponent = ((FormulaExpression)input).getUseExponent();
			}
			
			// Names are matched exactly and are case-sensitive.
			if (mFunctionName.equals("LN"))
			{
				mValue = Math.log(inputVal);
				// Precision is recomputed from the result, not taken from the input.
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("LOG10"))
			{
				mValue = Math.log10(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("SQRT"))
			{
				mValue = Math.sqrt(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("ABS"))
			{
				mValue = Math.abs(inputVal);
				mPrecision = inputPrecision; //Preserve input's precision
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("SIGN"))
			{
				if (inputVal < 0.0)
					mValue = -1.0;
				else if (inputVal > 0.0)
					mValue = 1.0;
				else
					mValue = 0.0;
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("INT"))
			{
				// floor rounds toward negative infinity: -2.5 gives -3.
				mValue = Math.floor(inputVal);
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("SIN"))
			{
				mValue = Math.sin(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("COS"))
			{
				mValue = Math.cos(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("TAN"))
			{
				mValue = Math.tan(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("ASIN"))
			{
				mValue = Math.asin(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("ACOS"))
			{
				mValue = Math.acos(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("ATAN"))
			{
				mValue = Math.atan(inputVal);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("DEGREES"))
			{
				// For example, an input of Math.PI gives 180.0.
				mValue = (180.0/Math.PI)*inputVal;
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("RADIANS"))
			{
				mValue = inputVal/(180.0/Math.PI);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("NOT")) //Boolean -> Boolean
			{
				mPrecision = -2;
				mUseExponent = false;
				// Any nonzero input counts as true, including NaN and the +infinity used for text,
				// so NOT of either is FALSE.
				mTruth = inputVal==0.0;
				mText = mTruth?"TRUE":"FALSE";
				mValue = mTruth?1.0:0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
			else if (mFunctionName.equals("ISBLANK"))
			{
				// Inputs that are not cell references always count as blank.
				if (blankTestInput.getClass().getSimpleName().equals("FormulaCell"))
				{
					int[] coord = ((FormulaCell)blankTestInput).getCoord();
					if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
					{
						Cell cell1 = table.getCell(coord[0], coord[1], false);
						if (cell1 == null || cell1.getDisplayStr(true).length() == 0)
							mTruth = true;
						else
							mTruth = false;
					}
					else
						mTruth = true;	// A cell beyond the table is blank
				}
				else
					mTruth = true;
				mPrecision = -2;
				mUseExponent = false;
				mText = mTruth?"TRUE":"FALSE";
				mValue = mTruth?1.0:0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
			else if (mFunctionName.equals("YEAR"))
			{
				// The input is taken as epoch milliseconds in the default time zone, with any
				// fraction truncated. (long)NaN is 0, so a NaN input reads as the epoch instant.
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = (double)cal.get(Calendar.YEAR);
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("MONTH"))
			{
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = cal.get(Calendar.MONTH)+1.0; //+1.0 because month starts at 0
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("DAY"))
			{
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = (double)cal.get(Calendar.DATE);
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("HOUR"))
			{
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = (double)cal.get(Calendar.HOUR_OF_DAY);
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("MINUTE"))
			{
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = (double)cal.get(Calendar.MINUTE);
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("SECOND"))
			{
				if (inputVal == Double.POSITIVE_INFINITY)
					mValue = Double.NaN;
				else
				{
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis((long)inputVal);
					mValue = (double)cal.get(Calendar.SECOND);
				}
				mPrecision = 0;
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("BIN2OCT"))
			{
				// mText holds the converted digits, and mValue parses them back in the target base
				// so that the result also works as a number.
				mText = Radix.bin2oct(inputText);
				mValue = Radix.strToNum(mText, 8);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("BIN2DEC"))
			{
				mText = Radix.bin2dec(inputText);
				mValue = Radix.strToNum(mText, 10);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("BIN2HEX"))
			{
				mText = Radix.bin2hex(inputText);
				mValue = Radix.strToNum(mText, 16);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("OCT2BIN"))
			{
				mText = Radix.oct2bin(inputText);
				mValue = Radix.strToNum(mText, 2);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("OCT2DEC"))
			{
				mText = Radix.oct2dec(inputText);
				mValue = Radix.strToNum(mText, 10);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("OCT2HEX"))
			{
				mText = Radix.oct2hex(inputText);
				mValue = Radix.strToNum(mText, 16);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("DEC2BIN"))
			{
				mText = Radix.dec2bin(inputText);
				mValue = Radix.strToNum(mText, 2);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("DEC2OCT"))
			{
				mText = Radix.dec2oct(inputText);
				mValue = Radix.strToNum(mText, 8);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("DEC2HEX"))
			{
				mText = Radix.dec2hex(inputText);
				mValue = Radix.strToNum(mText, 16);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("HEX2BIN"))
			{
				mText = Radix.hex2bin(inputText);
				mValue = Radix.strToNum(mText, 2);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("HEX2OCT"))
			{
				mText = Radix.hex2oct(inputText);
				mValue = Radix.strToNum(mText, 8);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
			else if (mFunctionName.equals("HEX2DEC"))
			{
				mText = Radix.hex2dec(inputText);
				mValue = Radix.strToNum(mText, 10);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = inputUsesExponent;
			}
		}
		/**
		 * Branches on the exact function name. Names that match nothing leave every result field
		 * as it was.
		 */
		private void evaluateAsArbitraryInput(Table table)
		{
			if (mFunctionName.equals("COUNT"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						// Dispatch compares the simple class name, so a subclass or a renamed
						// class matches no branch and adds nothing to the count.
						if (input.getClass().getSimpleName().equals("FormulaSequence"))
						{
							Double d = ((FormulaSequence) input).getValue(table);
							if (d != null)
								mValue += 1;
						}
						else if (input.getClass().getSimpleName().equals("FormulaAtom"))
						{
							FormulaAtom formAtom = (FormulaAtom) input;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
								mValue += 1.0;
						}
						else if (input.getClass().getSimpleName().equals("FormulaCell"))
						{
							if (table != null)
							{
								int[] coord = ((FormulaCell) input).getCoord();
								// A reference outside the table, or to an empty cell, is skipped
								// rather than treated as an error.
								if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
								{
									Cell cell = table.getCell(coord[0], coord[1], false);
									if (cell != null)
									{
										if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
											mValue += 1.0;
										else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE || cell.getCellType() == Cell.CellType.FORMULA_BAD)
										{
											// A referenced cell in a cycle or holding a bad
											// formula zeroes the whole count and stops at once,
											// even after earlier inputs were counted.
											mValue = 0.0;
											return;
										}
									}
								}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								int[] bounds = ((FormulaRegion) input).getBounds();
								// Bounds are [top, left, bottom, right]. Bottom and right are
								// clipped to the table, so a region reaching past the data only
								// scans cells that exist. For example, rows 0..10 in a 5-row table
								// scan rows 0..4.
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								for (int row = bounds[0]; row <= boundsBottom; ++row)
									for (int col = bounds[1]; col <= boundsRight; ++col)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
										{
											if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
												mValue += 1.0;
											else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE || cell.getCellType() == Cell.CellType.FORMULA_BAD)
											{
												mValue = 0.0;
												return;
											}
										}
									}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaFunction"))
							mValue += 1.0;
					}
				}
			}
			else if (mFunctionName.equals("COUNTA"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						if (input.getClass().getSimpleName().equals("FormulaSequence"))
							mValue += 1;
						else if (input.getClass().getSimpleName().equals("FormulaAtom"))
						{
							FormulaAtom formAtom = (FormulaAtom) input;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
								mValue += 1.0;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN)
								mValue += 1.0;
							// Text atoms count only when non-empty. Booleans count here, unlike in
							// COUNT.
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT && formAtom.getText().length() > 0)
								mValue += 1.0;
						}
						else if (input.getClass().getSimpleName().equals("FormulaCell"))
						{
							if (table != null)
							{
								int[] coord = ((FormulaCell) input).getCoord();
								if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
								{
									Cell cell = table.getCell(coord[0], coord[1], false);
									if (cell != null)
										if (cell.getDisplayStr(true).length() > 0)
											mValue += 1.0;
								}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								int[] bounds = ((FormulaRegion) input).getBounds();
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								for (int row = bounds[0]; row <= boundsBottom; ++row)
									for (int col = bounds[1]; col <= boundsRight; ++col)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
											if (cell.getDisplayStr(true).length() > 0)
												mValue += 1.0;
									}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaFunction"))
							mValue += 1;
					}
				}
			}
			else if (mFunctionName.equals("COUNTBLANK"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								FormulaRegion formulaRegion = (FormulaRegion) input;
								int[] bounds = formulaRegion.getBounds();
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								// A whole row or column counts as 65536 blanks, minus its non-empty cells
								if (formulaRegion.isRowRegion())
								{
									mValue += 65536.0 * (bounds[2] - bounds[0] + 1);
									for (int row = bounds[0]; row <= boundsBottom; ++row)
									{
										for (int col = 0; col <= boundsRight; ++col)
										{
											Cell cell = table.getCell(row, col, false);
											if (cell != null)
												if (cell.getDisplayStr(true).length() > 0)
													mValue -= 1.0;
										}
									}
								}
								else if (formulaRegion.isColumnRegion())
								{
									mValue += 65536.0 * (bounds[3] - bounds[1] + 1);
									for (int col = bounds[1]; col <= boundsRight; ++col)
									for (int row = bounds[0]; row <= boundsBottom; ++row)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
											if (cell.getDisplayStr(true).length() > 0)
												mValue -= 1.0;
									}
								}
								else
									for (int row = bounds[0]; row <= boundsBottom; ++row)
										for (int col = bounds[1]; col <= boundsRight; ++col)
										{
											// Inside a rectangular region, a missing cell or one
											// whose display string is empty counts as blank.
											// Because of the clipping above, positions beyond the
											// table edge are not counted.
											Cell cell = table.getCell(row, col, false);
											if (cell != null)
												if (cell.getDisplayStr(true).length() > 0)
													continue;
											mValue += 1.0;
										}
							}
						}
					}
				}
			}
			else if (mFunctionName.equals("MIN"))
			{
				// A NaN numeric result makes MIN fall back to the calendar inputs. Precision is
				// then left unchanged.
				mValue = ftnNumMin(gatherInputNums(table));
				if (mValue.isNaN())
					mFormCal = ftnCalMin(gatherInputFormCals(table));
				else
					mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("MAX"))
			{
				mValue = ftnNumMax(gatherInputNums(table));
				if (mValue.isNaN())
					mFormCal = ftnCalMax(gatherInputFormCals(table));
				else
					mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("SUM"))
			{
				mValue = ftnSum(gatherInputNums(table));
				mPrecision = gatherInputPrecisions(table);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("SUMSQ"))
			{
				mValue = ftnSumSq(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);	// Squares need more decimals than their inputs
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("PRODUCT"))
			{
				mValue = ftnProduct(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("AVERAGE"))
			{
				mValue = ftnMean(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("VAR"))
			{
				mValue = ftnVar(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("STDEV"))
			{
				mValue = ftnStdDev(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
		}

		private void evaluateAsDoubleInput(Table table)
		{
			// Needs at least two sequences, or get throws. If any input resolves to null, the
			// method returns and leaves every result field untouched.
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1)};
			double[] inputVals = {0.0,0.0};
			int i;
			for (i=0; i<2; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("LOG"))
			{
				// The second input is the base. For example, LOG(8, 2) = ln 8 / ln 2 = 3.
				mValue = Math.log(inputVals[0]) / Math.log(inputVals[1]);
				mPrecision = Cell.numberPrecision(mValue);
				// The exponent flag comes from the first input only, not from all inputs.
				mUseExponent = ((FormulaExpression) inputs[0]).getUseExponent();
			}
			else if (mFunctionName.equals("MOD"))
			{
				// Java % keeps the sign of the dividend, so the divisor is added back when the
				// signs differ: MOD(-7, 3) gives 2.
				mValue = inputVals[0] % inputVals[1];
				if (mValue != 0.0 && (mValue < 0.0) != (inputVals[1] < 0.0))
					mValue += inputVals[1];
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUND"))
			{
				// The digit count is itself rounded, so 1.6 digits means 2.
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					// For example, ROUND(3.14159, 2): 314.159 rounds to 314, then divides to 3.14.
					// Math.round breaks ties upward, so -2.5 becomes -2.
					mValue = Math.round(inputVals[0] * scalar) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					// Negative digits round to the left of the point. For example, ROUND(1234,
					// -2): 12.34 rounds to 12, then becomes 1200.
					mValue = Math.round(inputVals[0] / scalar) * scalar;
				}
				else
				{
					mValue = new Double(Math.round(inputVals[0]));
				}
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUNDDOWN"))
			{
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					// Negative inputs use ceil, so ROUNDDOWN moves toward zero: ROUNDDOWN(-2.5, 0)
					// is -2. ROUNDUP mirrors this away from zero.
					mValue = (inputVals[0] < 0 ? Math.ceil(inputVals[0] * scalar) : Math.floor(inputVals[0] * scalar)) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					mValue = (inputVals[0] < 0 ? Math.ceil(inputVals[0] / scalar) : Math.floor(inputVals[0] / scalar)) * scalar;
				}
				else
					mValue = new Double(inputVals[0] < 0 ? Math.ceil(inputVals[0]) : Math.floor(inputVals[0]));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUNDUP"))
			{
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					mValue = (inputVals[0] < 0 ? Math.floor(inputVals[0] * scalar) : Math.ceil(inputVals[0] * scalar)) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					mValue = (inputVals[0] < 0 ? Math.floor(inputVals[0] / scalar) : Math.ceil(inputVals[0] / scalar)) * scalar;
				}
				else
					mValue = new Double(inputVals[0] < 0 ? Math.floor(inputVals[0]) : Math.ceil(inputVals[0]));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("POWER"))
			{
				mValue = Math.pow(inputVals[0], inputVals[1]);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ATAN2"))
			{
				// The first input is x and the second is y, the reverse of Math.atan2's order.
				mValue = Math.atan2(inputVals[1], inputVals[0]);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("AND"))
			{
				// -2 is the same precision value used for date, time and boolean results.
				mPrecision = -2;
				mUseExponent = false;
				// Any non-zero input is true. The result is held both as 1.0/0.0 and as the text
				// TRUE/FALSE.
				mTruth = inputVals[0] != 0.0 && inputVals[1] != 0.0;
				mText = mTruth ? "TRUE" : "FALSE";
				mValue = mTruth ? 1.0 : 0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
			else if (mFunctionName.equals("OR"))
			{
				mPrecision = -2;
				mUseExponent = false;
				mTruth = inputVals[0] != 0.0 || inputVals[1] != 0.0;
				mText = mTruth ? "TRUE" : "FALSE";
				mValue = mTruth ? 1.0 : 0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
		}

		private void evaluateAsTripleInput(Table table)
		{
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1),mSequences.get(2)};
			double[] inputVals = {0.0,0.0,0.0};
			int i;
			for (i=0; i<3; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("IF"))
			{
				FormulaElement output;
				// All three inputs were already resolved above. A null in the branch not taken
				// still returns early without a result.
				if (inputVals[0] != 0)
					output = inputs[1];
				else
					output = inputs[2];

				((FormulaExpression) output).evaluate(table);
				// Expression outputs copy every result field. Cell and region outputs are read
				// straight from the table.
				if (output.getClass().getSimpleName().equals("FormulaSequence") || output.getClass().getSimpleName().equals("FormulaAtom") || output.getClass().getSimpleName().equals("FormulaFunction"))
				{
					mValue = ((FormulaExpression) output).mValue;
					mTruth = ((FormulaExpression) output).mTruth;
					mText = ((FormulaExpression) output).mText;
					mPrecision = ((FormulaExpression) output).mPrecision;
					mUseExponent = ((FormulaExpression) output).mUseExponent;
					mPreferredDisplayType = ((FormulaExpression) output).mPreferredDisplayType;
				}
				else if (output.getClass().getSimpleName().equals("FormulaCell"))
				{
					if (table == null)
					{
						mValue = Double.NaN;
						mTruth = null;
						mPrecision = -2;
						mUseExponent = false;
					}
					else
					{
						int[] coord = ((FormulaCell) output).getCoord();
						if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
						{
							Cell cell = table.getCell(coord[0], coord[1], false);
							if (cell != null)
							{
								if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
								{
									mValue = cell.getNum();
									mPrecision = ((FormulaExpression) output).mPrecision;
									mUseExponent = ((FormulaExpression) output).mUseExponent;
									if (cell.getCellType() == Cell.CellType.NUMBER)
										mPreferredDisplayType = PreferredDisplayType.NUMBER;
									else
										mPreferredDisplayType = cell.getPreferredDisplayType();
								}
								else if (cell.getCellType() == Cell.CellType.TEXT)
								{
									mText = cell.getDisplayStr(true);
									// Non-empty text gets an infinite value and empty text gets 0,
									// so numeric tests can still tell them apart.
									mValue = mText.length() == 0 ? 0 : Double.POSITIVE_INFINITY;
									mPrecision = 0;
									mUseExponent = false;
									if (mText.toLowerCase().equals("true") || mText.toLowerCase().equals("false"))
										mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
									else
										mPreferredDisplayType = PreferredDisplayType.TEXT;
								}
								else
								mValue = Double.NaN;
							}
						}
					}
				}
				else if (output.getClass().getSimpleName().equals("FormulaRegion"))
				{
					if (table == null)
					{
						mValue = Double.NaN;
						mTruth = null;
						mPrecision = -2;
						mUseExponent = false;
					}
					else
					{
						int[] bounds = ((FormulaRegion) output).getBounds();
						// A region output takes only its top-left cell.
						if (bounds[0] < table.getNumRows() && bounds[1] < table.getNumCols())
						{
							Cell cell = table.getCell(bounds[0], bounds[1], false);
							if (cell != null)
							{
								if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
								{
									mValue = cell.getNum();
									mPrecision = ((FormulaExpression) output).mPrecision;
									mUseExponent = ((FormulaExpression) output).mUseExponent;
									if (cell.getCellType() == Cell.CellType.NUMBER)
										mPreferredDisplayType = PreferredDisplayType.NUMBER;
									else
										mPreferredDisplayType = cell.getPreferredDisplayType();
								}
								else if (cell.getCellType() == Cell.CellType.TEXT)
								{
									mText = cell.getDisplayStr(true);
									mValue = mText.length() == 0 ? 0 : Double.POSITIVE_INFINITY;
									mPrecision = 0;
									mUseExponent = false;
									if (mText.toLowerCase().equals("true") || mText.toLowerCase().equals("false"))
										mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
									else
										mPreferredDisplayType = PreferredDisplayType.TEXT;
								}
								else
								mValue = Double.NaN;
							}
						}
					}
				}
			}
			else if (mFunctionName.equals("PMT"))
			{
				// Inputs are rate, number of periods and present value. Zero periods gives NaN. A
				// zero rate splits the value evenly: 1200 over 12 gives 100. Otherwise the payment
				// is pv*r / (1 - (1+r)^-n). For example, r=0.01, n=12, pv=1200 gives 12 / 0.11255,
				// about 106.62.
				if (inputVals[1] == 0)
					mValue = Double.NaN;
				else if (inputVals[0] == 0)
					mValue = inputVals[2] / inputVals[1];
				else
					mValue = (inputVals[2] * inputVals[0]) * (1 / (1 - 1 / Math.pow(1+inputVals[0], inputVals[1])));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = false;
			}
			else if (mFunctionName.equals("DATE"))
			{
				// Only the year is range-checked. Month and day go straight to GregorianCalendar.
				if (inputVals[0] < 0 || inputVals[0] > 100000)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// The month input is 1-based, while GregorianCalendar's month is 0-based,
					// hence the -1.
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE, new GregorianCalendar((int) Math.round(inputVals[0]), (int) Math.round(inputVals[1])-1, (int) Math.round(inputVals[2])));
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
			else if (mFunctionName.equals("TIME"))
			{
				if (inputVals[0] < 0 || inputVals[1] < 0 || inputVals[2] < 0)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// A time-only value is anchored on 1970-01-01 so that only the clock fields
					// vary.
					GregorianCalendar cal = new GregorianCalendar(1970, 0, 1);
					// Inputs are rounded, then wrapped, so 25 hours becomes 1 and 61.4 minutes
					// becomes 1. Negative inputs are rejected above.
					cal.set(GregorianCalendar.HOUR_OF_DAY, (int) Math.round(inputVals[0]) % 24);
					cal.set(GregorianCalendar.MINUTE, (int) Math.round(inputVals[1]) % 60);
					cal.set(GregorianCalendar.SECOND, (int) Math.round(inputVals[2]) % 60);
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.TIME, cal);
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
		}

		private void evaluateAsHextupleInput(Table table)
		{
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1),mSequences.get(2),mSequences.get(3),mSequences.get(4),mSequences.get(5)};
			double[] inputVals = {0.0,0.0,0.0,0.0,0.0,0.0};
			int i;
			for (i=0; i<6; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("DATETIME"))
			{
				// Needs six sequences. The year must round into 0..100000 and the clock parts must
				// not be negative. Month and day are not checked.
				if ((int) Math.round(inputVals[0]) < 0 || (int) Math.round(inputVals[0]) > 100000 || (int) Math.round(inputVals[3]) < 0 || (int) Math.round(inputVals[4]) < 0 || (int) Math.round(inputVals[5]) < 0)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// The clock parts wrap as in TIME, and the month is shifted to 0-based.
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE_TIME, new GregorianCalendar((int) Math.round(inputVals[0]), (int) Math.round(inputVals[1])-1, (int) Math.round(inputVals[2]), (int) Math.round(inputVals[3]) % 24, (int) Math.round(inputVals[4]) % 60, (int) Math.round(inputVals[5]) % 60));
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
		}
        /**
         * This returns one number per contributing input. Booleans become 1.0 or 0.0, and a region
         * adds one entry per qualifying cell.
         */
        private List<Double> gatherInputNums(Table table)
        {
            List<Double> inputNums = new ArrayList<Double>();
            // Sign applied to the next gathered input; flipped by each preceding negative sign
            int negSignParity = 1;
            for(FormulaElement input : mSequences)
            {
                // Matching is on the exact simple class name, so a subclass with a different name
                // matches no branch and is skipped without adding a value.
                if(input.getClass().getSimpleName().equals("FormulaSequence"))
                {
                    ArrayList<Double> values = ((FormulaSequence)input).getValues(table);
                    for(Double value : values)
                        inputNums.add(negSignParity*value);
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
                    {
                        inputNums.add(negSignParity*formAtom.getValue(table));
                        negSignParity = 1;
                    }
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN)
                    {
                        // The boolean is stored as 1.0 or 0.0, so a negative sign before it gives
                        // -1.0.
                        inputNums.add(negSignParity*(formAtom.getTruth(table) ? 1.0 : 0.0));
                        negSignParity = 1;
                    }
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT)
                    {
                        // Text has no numeric value, so it enters as plus or minus infinity. Any
                        // min, max or sum over it becomes infinite.
                        inputNums.add(negSignParity*Double.POSITIVE_INFINITY);
                        negSignParity = 1;
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    // With no table, a cell reference adds no value. It still consumes a pending
                    // negative sign.
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        // Only the upper bounds are checked against the table size. A coordinate
                        // past the last row or column adds nothing.
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                if(cell.getFormCal() == null)
                                {
                                    inputNums.add(negSignParity*cell.getNum());
                                }
                                else
                                {
                                    inputNums.add(negSignParity*cell.getNum());
                                }
                            }
                        }
                    }
                    // The sign is reset here whether or not the referenced cell added a value.
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        // The region is clipped to the table. For example, bounds {0,0,10,3} on a
                        // 5-row table scan rows 0 to 4 only.
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                // Only cells typed NUMBER or FORMULA_GOOD contribute. Empty, text
                                // or failed-formula cells are left out, so they do not count
                                // toward the mean's divisor.
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        inputNums.add(negSignParity*cell.getNum());
                                    }
                                    else
                                    {
                                        inputNums.add(negSignParity*cell.getNum());
                                    }
                                }
                            }
                        }
                    }
                    // The sign applies to every cell of the region, then resets.
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    // A nested function must be evaluated before its mValue is read. Each gather
                    // method triggers this evaluation again.
                    ftn.evaluate(table);
                    inputNums.add(negSignParity*((FormulaExpression)input).mValue.doubleValue());
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaNegSign"))
                    negSignParity *= -1;
            }
            return inputNums;
        }
        /**
         * The result is the largest precision seen, except that an input of -1 sets it to -1.
         * Later inputs are then compared against -1. For example, inputs 2, -1, 1 give 2, then -1,
         * then 1. With no qualifying inputs, the result is -1.
         */
        private int gatherInputPrecisions(Table table)
        {
            int precision = -1;
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaSequence"))
                {
                    ArrayList<Integer> precisions = ((FormulaSequence)input).getPrecisions(table);
                    for(Integer inputPrecision : precisions)
                    {
                        if(inputPrecision > precision || inputPrecision == -1)
                            precision = inputPrecision;
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
                    {
                        if(formAtom.getPrecision() > precision || formAtom.getPrecision() == -1)
                            precision = formAtom.getPrecision();
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                // Only cells without a calendar format affect the precision.
                                // Date-valued cells are ignored here.
                                if(cell.getFormCal() == null)
                                {
                                    if(cell.getPrecision() > precision || cell.getPrecision() == -1)
                                        precision = cell.getPrecision();
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        if(cell.getPrecision() > precision || cell.getPrecision() == -1)
                                            precision = cell.getPrecision();
                                    }
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    if(((FormulaFunction)input).getPrecision() > precision || ((FormulaFunction)input).getPrecision() == -1)
                        precision = ((FormulaFunction)input).getPrecision();
                }
            }
            return precision;
        }
        /**
         * This returns true at the first qualifying input that uses exponent notation. Text and
         * boolean atoms never count.
         */
        private boolean gatherInputExponents(Table table)
        {
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER && formAtom.getUseExponent())
                        return true;
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                if(cell.getFormCal() == null)
                                {
                                    if(((FormulaCell)input).getUseExponent())
                                        return true;
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        // The exponent flag belongs to the region reference, not
                                        // to each cell. It counts once any cell in the region
                                        // qualifies.
                                        if(((FormulaRegion)input).getUseExponent())
                                            return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    if(((FormulaFunction)input).getUseExponent())
                        return true;
                }
            }
            // There are no inputs, or none uses exponent notation.
            return false;
        }
        /**
         * Atoms add a null placeholder so that ftnCalMin and ftnCalMax see a non-date input.
         * Sequences and signs add nothing, so this list need not line up with gatherInputNums.
         */
        private List<FormattedCalendar> gatherInputFormCals(Table table)
        {
            List<FormattedCalendar> inputs = new ArrayList<FormattedCalendar>();
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    inputs.add(null);
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                inputs.add(cell.getFormCal());
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    inputs.add(cell.getFormCal());
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    inputs.add(((FormulaExpression)input).mFormCal);
                }
            }
            return inputs;
        }
        private double ftnNumMin(List<Double> nums)
        {
            double min;
            // An empty input gives 0 rather than an error.
            if(nums.isEmpty())
                min = 0;
            else
            {
                min = nums.get(0);
                for(Double num : nums)
                {
                    // Once a NaN is taken, no later number compares below it. Any NaN input
                    // therefore makes the result NaN.
                    if(num < min || num.isNaN())
                        min = num;
                }
            }
            return min;
        }
        /**
         * If the first entry is null, the result is null. A null met later stops the scan and
         * returns the earliest date found so far.
         */
        private FormattedCalendar ftnCalMin(List<FormattedCalendar> cals)
        {
            FormattedCalendar min;
            if(cals.isEmpty())
                min = null;
            else
            {
                min = cals.get(0);
                if(min != null)
                {
                    for(FormattedCalendar cal : cals)
                    {
                        if(cal != null)
                        {
                            if(cal.mGC.before(min.mGC))
                                min = cal;
                        }
                        else
                            return min;
                    }
                }
            }
            return min;
        }
        
        private double ftnNumMax(List<Double> nums)
        {
            double max;
            if(nums.isEmpty())
                max = 0;
            else
            {
                max = nums.get(0);
                for(Double num : nums)
                {
                    // As in ftnNumMin, any NaN input makes the result NaN.
                    if(num > max || num.isNaN())
                        max = num;
                }
            }
            return max;
        }
        /**
         * The null handling mirrors ftnCalMin. A null first entry gives null, and a later null
         * ends the scan early with the latest date so far.
         */
        private FormattedCalendar ftnCalMax(List<FormattedCalendar> cals)
        {
            FormattedCalendar max;
            if(cals.isEmpty())
                max = null;
            else
            {
                max = cals.get(0);
                if(max != null)
                {
                    for(FormattedCalendar cal : cals)
                    {
                        if(cal != null)
                        {
                            if(cal.mGC.after(max.mGC))
                                max = cal;
                        }
                        else
                            return max;
                    }
                }
            }
            return max;
        }
        
        private double ftnSum(List<Double> nums)
        {
            double sum = 0;
            for(Double num : nums)
                sum += num;
            return sum;
        }
        private double ftnSumSq(List<Double> nums)
        {
            double sumsq = 0;
            for(Double num : nums)
                sumsq += num*num;
            return sumsq;
        }
        private double ftnProduct(List<Double> nums)
        {
            // An empty input gives 1, the identity for multiplication.
            double product = 1;
            for(Double num : nums)
                product *= num;
            return product;
        }
        private double ftnMean(List<Double> nums)
        {
            // An empty input gives 0 instead of 0/0 = NaN.
            return nums.isEmpty() ? 0 : ftnSum(nums)/nums.size();
        }
        /**
         * This is the sample variance, dividing by n - 1. For example, {1,2,3} has mean 2 and
         * squared deviations summing to 2, so 2/2 = 1. Fewer than two inputs give 0.
         */
        private double ftnVar(List<Double> nums)
        {
            if(nums.size() >= 2)
            {
                double mean = ftnMean(nums);
                double var = 0;
                for(Double num : nums)
                    var += Math.pow(num - mean, 2);
                return var/(nums.size() - 1);
            }
            else
                return 0;
        }
        private double ftnStdDev(List<Double> nums)
        {
            // This gives 0 for fewer than two inputs, following ftnVar.
            return Math.sqrt(ftnVar(nums)); 
        }
    }
    
    private static class FormulaAtom extends FormulaExpression {
        public FormulaAtom(Cell cell, Formula formula, Boolean truth, String text, Double val, int precision, boolean useExponent, char currencySign, PreferredDisplayType preferredDisplayType) {
            super(cell, formula);
            // The numeric value is taken from the first non-null of val, text, truth. If text
            // fails to parse, the value becomes +Infinity when non-empty and 0 when empty.
            if (val != null) {
                mValue = val;
                mPrecision = precision;
                mPreferredDisplayType = PreferredDisplayType.NUMBER;
            } else if (text != null) {
                try {
                    // The locale decimal character is replaced before parsing. The replaced string
                    // is also what ends up in mText.
                    text = text.replace(PreferencesActivity.mDecimalChar, '.');
                    mValue = Cell.parseDouble(text);
                    mPrecision = Cell.numberPrecision(mValue);
                } catch (Exception e) {
                    mValue = (text.length() > 0 ? Double.POSITIVE_INFINITY : Double.valueOf(0.0));
                    mPrecision = 0;
                }
            } else if (truth != null) {
                mValue = (truth ? 1.0 : 0.0);
                mPrecision = 0;
            } else {
                val = null;
                mPrecision = 0;
            }
            // Truth follows the same precedence: an explicit truth first, then a non-NaN number
            // (true when non-zero), then any text, which counts as true.
            if (truth != null) {
                mTruth = truth;
                mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
            } else if (val != null && !Double.isNaN(val)) {
                mTruth = (val != 0.0);
            } else if (text != null) {
                mTruth = true;
            } else {
                mTruth = null;
            }
            // Text assignment comes after the truth block, so a TEXT display type overrides
            // BOOLEAN and NUMBER. An explicit preferredDisplayType other than UNKNOWN overrides
            // all of them.
            if (text != null) {
                mText = text;
                mPreferredDisplayType = PreferredDisplayType.TEXT;
            } else if (val != null) {
                mText = val.toString();
            } else if (truth != null) {
                mText = (truth ? "TRUE" : "FALSE");
            } else {
                mText = null;
            }
            mUseExponent = useExponent;
            mCurrencySign = currencySign;
            if (preferredDisplayType != null && preferredDisplayType != PreferredDisplayType.UNKNOWN) {
                mPreferredDisplayType = preferredDisplayType;
            }
            // Atoms are constants and are always marked evaluated; evaluate() has nothing to do.
            mEvaluated = true;
        }
        @Override
        public FormulaAtom clone() {
            // fillClone() then copies every field, so whatever the constructor derives from these
            // arguments is overwritten with this atom's exact state.
            FormulaAtom clone = new FormulaAtom(mCell, mFormula, mTruth, mText, mValue, mPrecision, mUseExponent, mCurrencySign, mPreferredDisplayType);
            clone = (FormulaAtom)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Atom: " + mValue + " '" + mText + "'";
        }
        @Override
        public String toString() {
            return (mPreferredDisplayType == PreferredDisplayType.NUMBER ?
                    Cell.doubleToDecimalFormattedStr(mValue, mPrecision, mUseExponent, true) :
                        (mPreferredDisplayType == PreferredDisplayType.BOOLEAN ?
                            (mTruth ? "TRUE" : "FALSE") :
                            "\"" + mText + "\""));
        }
        public void negate() {
            if (mValue != null) {
                mValue = -mValue;
                // mText is regenerated from the negated number, so any original text of the atom
                // is replaced.
                mText = mValue.toString();
            }
        }
    }
    private static class FormulaBooleanZ extends FormulaExpression {
        public FormulaBooleanZ(Cell cell, Formula f, boolean truth) {
            super(cell, f);
            // Value, truth and text are all fixed here, and the expression is marked evaluated, so
            // evaluate() never recomputes it.
            mValue = (truth ? 1.0 : 0.0);
            mTruth = truth;
            mText = (truth ? "TRUE" : "FALSE");
            mEvaluated = true;
        }
        @Override
        public FormulaBooleanZ clone() {
            FormulaBooleanZ clone = new FormulaBooleanZ(mCell, mFormula, mTruth);
            clone = (FormulaBooleanZ)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Boolean: " + mTruth;
        }
        @Override
        public String toString() {
            return (mTruth ? "TRUE" : "FALSE");
        }
    }
    private static class FormulaCell extends FormulaExpression {
        private int         mRow = -1;
        private int         mCol = -1;
        private boolean     mRowAbs = false;
        private boolean     mColAbs = false;

        public FormulaCell(Cell cell, Formula f, int row, int col, boolean rowAbs, boolean colAbs) {
            super(cell, f);
            mRow = row;
            mCol = col;
            mRowAbs = rowAbs;
            mColAbs = colAbs;
        }
        @Override
        public FormulaCell clone() {
            FormulaCell clone = new FormulaCell(mCell, mFormula, mRow, mCol, mRowAbs, mColAbs);
            clone = (FormulaCell)fillClone(clone);
            clone.mRow = mRow;
            clone.mCol = mCol;
            clone.mRowAbs = mRowAbs;
            clone.mColAbs = mColAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Cell: row " + (mRowAbs ? "$" : "") + mRow + ", col " + (mColAbs ? "$" : "") + mCol;
        }
        @Override
        public String toString() {
            // Rows are zero-based internally and shown one-based; mRow 0 prints as row 1.
            return (mColAbs ? "$" : "") + Table.columnToAlpha(mCol) + (mRowAbs ? "$" : "") + (mRow+1);
        }

        public int[] getCoord() {
            return new int [] {mRow, mCol};
        }
        public boolean[] getAbs() {
            return new boolean [] {mRowAbs, mColAbs};
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            // Without a table, the result is NaN and mEvaluated is left false, so a later call
            // that supplies a table evaluates again.
            if (table == null) {
                mValue = Double.NaN;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = -2;
                mUseExponent = false;
                mCurrencySign = 0;
                return;
            }
            // References past the table's bounds evaluate like an empty cell: value 0 and no text
            // or truth.
            if (mRow >= table.getNumRows() || mCol >= table.getNumCols()) {
                mValue = 0.0;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = 0;
                mUseExponent = false;
                mCurrencySign = 0;
                mEvaluated = true;
                return;
            }
            Cell cell = table.getCell(mRow, mCol, true);
            if (cell != null) {
                evaluateAsACell(cell);
            } else {
                mValue = 0.0;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = 0;
                mUseExponent = false;
                mCurrencySign = 0;
            }
            mEvaluated = true;
        }
    }
    private static class FormulaColumn extends FormulaExpression {
        private int         mCol = -1;
        private boolean     mAbs = false;

        public FormulaColumn(Cell cell, Formula f, int col, boolean abs) {
            super(cell, f);
            mCol = col;
            mAbs = abs;
        }
        @Override
        public FormulaColumn clone() {
            FormulaColumn clone = new FormulaColumn(mCell, mFormula, mCol, mAbs);
            clone = (FormulaColumn)fillClone(clone);
            clone.mCol = mCol;
            clone.mAbs = mAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Column: " + (mAbs ? "$" : "") + mCol;
        }
        @Override
        public String toString() {
            return (mAbs ? "$" : "") + Table.columnToAlpha(mCol);
        }

        public int getCol() {
            return mCol;
        }
        public boolean getAbs() {
            return mAbs;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            return;
        }
    }
    private static class FormulaComparator extends FormulaElement {
        private String mComparator = "";

        public FormulaComparator(Cell cell, Formula f, String comparator) {
            super(cell, f);
            mComparator = comparator;
        }
        @Override
        public FormulaComparator clone() {
            FormulaComparator clone = new FormulaComparator(mCell, mFormula, mComparator);
            clone = (FormulaComparator)super.fillClone(clone);
            clone.mComparator = mComparator;
            return clone;
        }
        public String getOperator() {
            return mComparator;
        }
        @Override
        public String getDebugDescription() {
            return "Cp: " + toString();
        }
        @Override
        public String toString() {
            return mComparator;
        }
        /**
         * Every comparison involving NaN is false, except "<>", which is true. An unrecognized
         * operator always yields false.
         */
        public boolean evaluate(double prevExpr, double nextExpr) {
            boolean result = true;
            if       (mComparator.equals("<")) {
                if (!(prevExpr < nextExpr))
                    result = false;
            } else if(mComparator.equals(">")) {
                if (!(prevExpr > nextExpr))
                    result = false;
            } else if(mComparator.equals("<=")) {
                if (!(prevExpr <= nextExpr))
                    result = false;
            } else if(mComparator.equals(">=")) {
                if (!(prevExpr >= nextExpr))
                    result = false;
            } else if(mComparator.equals("<>")) {
                if (!(prevExpr != nextExpr))
                    result = false;
            } else if(mComparator.equals("=")) {
                if (!(prevExpr == nextExpr))
                    result = false;
            } else {
                result = false;
            }
            return result;
        }
        /**
         * Strings compare case-insensitively, so "abc" = "ABC" is true.
         */
        public boolean evaluate(String prevExpr, String nextExpr) {
            boolean result = true;
            int comparison = prevExpr.compareToIgnoreCase(nextExpr);
            if       (mComparator.equals("<")) {
                if (!(comparison < 0))
                    result = false;
            } else if(mComparator.equals(">")) {
                if (!(comparison > 0))
                    result = false;
            } else if(mComparator.equals("<=")) {
                if (!(comparison <= 0))
                    result = false;
            } else if(mComparator.equals(">=")) {
                if (!(comparison >= 0))
                    result = false;
            } else if(mComparator.equals("<>")) {
                if (!(comparison != 0))
                    result = false;
            } else if(mComparator.equals("=")) {
                if (!(comparison == 0))
                    result = false;
            } else {
                result = false;
            }
            return result;
        }
    }
    private static class FormulaDate extends FormulaExpression {
        /**
         * fc is stored without a copy, and fillClone() shares the same instance with clones.
         * delta() on one therefore moves the date seen by all of them.
         */
        public FormulaDate(Cell cell, Formula f, FormattedCalendar fc) {
        	super(cell, f);
            mFormCal = fc;
            mValue = mFormCal.getNumericalValue();
            mEvaluated = true;
        }
        @Override
        public FormulaDate clone() {
            FormulaDate clone = new FormulaDate(mCell, mFormula, mFormCal);
            clone = (FormulaDate)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Date: " + toString();
        }
        @Override
        public String toString() {
            return mFormCal.toString();
        }
        /**
         * Requires a calendar backed by mGC; it is null for intervals. mValue is not recomputed
         * here.
         */
        public void delta(int dInt) {
        	mFormCal.mGC.add(GregorianCalendar.DAY_OF_YEAR, dInt);
        }
    }

    private abstract static class FormulaExpression extends FormulaElement {
        protected Double mValue = null;
        protected Boolean mTruth = null;
        protected String mText = null;
        protected FormattedCalendar mFormCal = null;
        protected int              mPrecision = -2;
        protected boolean          mUseExponent = false;
        protected char             mCurrencySign = 0;
        protected boolean mEvaluated = false;
        private boolean mLocked = false;
        protected PreferredDisplayType mPreferredDisplayType = PreferredDisplayType.UNKNOWN;

        public FormulaExpression(Cell cell, Formula f) {
            super(cell, f);
        }
        /**
         * Every field is copied by reference, including mFormCal, which clone and source then
         * share.
         */
        public FormulaExpression fillClone(FormulaExpression clone1) {
            FormulaExpression clone = (FormulaExpression)super.fillClone(clone1);
            clone.mValue = mValue;
            clone.mTruth = mTruth;
            clone.mText = mText;
            clone.mFormCal = mFormCal;
            clone.mPrecision = mPrecision;
            clone.mUseExponent = mUseExponent;
            clone.mCurrencySign = mCurrencySign;
            clone.mEvaluated = mEvaluated;
            clone.mLocked = mLocked;
            clone.mPreferredDisplayType = mPreferredDisplayType;
            return clone;
        }

        @Override
        public abstract FormulaExpression clone();
        
        public boolean getEvaluated() {
            return mEvaluated;
        }

        /**
         * Returns the first available form: the number, then truth as 1/0, then text (+Infinity if
         * non-empty, 0 if empty), then the calendar's numeric value, else NaN.
         */
        public Double getNumericalValue() {//NOTE: Does not invoke evaluate(); assumes it has already been called.
            return (mValue != null ? mValue :
                   ((mTruth != null ? (mTruth ? 1.0 : 0.0) :
                   ((mText != null ? (mText.length() > 0.0 ? Double.POSITIVE_INFINITY : 0.0) :
                   (mFormCal != null ? mFormCal.getNumericalValue():
                   Double.NaN)))))
                   );
        }

        public Double getNumericalValue(Table table) {//NOTE: Invokes evaluate() if not yet evaluated.
            if(!mEvaluated) {
                evaluate(table);
            }
            return getNumericalValue();
        }

        public Double getValue() {//NOTE: Does not invoke evaluate(); assumes it has already been called.
            return mValue;
        }

        public Double getValue(Table table) {//NOTE: Invokes evaluate() if not yet evaluated.
            if(!mEvaluated) {
                evaluate(table);
            }
            return mValue;
        }

        public Boolean getTruth() {
            return mTruth;
        }

        public Boolean getTruth(Table table) {
            if(!mEvaluated) {
                evaluate(table);
            }
            return mTruth;
        }

        public String getText() {
            return mText;
        }

        public String getText(Table table) {
            if(!mEvaluated) {
                evaluate(table);
            }
            return mText;
        }

        public FormattedCalendar getFormCal(){
        	return mFormCal;
        }
        
        public FormattedCalendar getFormCal(Table table){
        	if(!mEvaluated)
        		evaluate(table);
        	return mFormCal;
        }
        
        public int getPrecision() {
            return mPrecision;
        }

        public boolean getUseExponent() {
            return mUseExponent;
        }

        public char getCurrencySign() {
            return mCurrencySign;
        }

        public void lock() {
            mLocked = true;
        }

        public void unlock() {
            mLocked = false;
        }

        public boolean getLocked() {
            return mLocked;
        }

        public PreferredDisplayType getPreferredDisplayType() {
            return mPreferredDisplayType;
        }

        public void setPrecision(int precision) {
            mPrecision = precision;
        }

        // Copies the referenced cell's value into this expression.
        public void evaluateAsACell(Cell cell) {
            FormattedCalendar formCal = cell.getFormCal();
            if (formCal == null) {
                if (cell.isOrHasNum()) {
                    mValue = cell.getNum();
                    mTruth = null;
                    mText = null;
                    mFormCal = null;
                    mPrecision = cell.getPrecision();
                    mUseExponent = cell.getUseExponent();
                    mCurrencySign = cell.getCurrencySign();
                } else {
                    final String literal = cell.getLiteralStr();
                    if (literal.length() == 0){
                    }
                    // A NUMBER cell that does not report isOrHasNum() still has its number copied.
                    if (cell.getCellType() == Cell.CellType.NUMBER)
                        mValue = cell.getNum();
                    else if (cell.getCellType() == Cell.CellType.TEXT ||
                             cell.getCellType() == Cell.CellType.FORMULA_BAD ||
                             cell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION ||
                             cell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
                        mText = cell.getDisplayStr(true);
                        if (mText == null)
                            mText = "";
                    } else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD) {
                        PreferredDisplayType preferredDisplayType = cell.getPreferredDisplayType();
                        if (preferredDisplayType == PreferredDisplayType.TEXT) {
                            mText = cell.getEvaluatedStr();
                            if (mText == null) {
                                mText = "";
                            }
                            mPrecision = -2;
                            mUseExponent = false;
                            mCurrencySign = 0;
                        } else if (preferredDisplayType == PreferredDisplayType.NUMBER) {
                            mValue = cell.getNum();
                            mPrecision = cell.getPrecision();
                            mUseExponent = cell.getUseExponent();
                            mCurrencySign = cell.getCurrencySign();
                        } else if (preferredDisplayType == PreferredDisplayType.BOOLEAN) {
                            // A boolean formula result is derived from its number: any non-zero
                            // value is true.
                            mTruth = (cell.getNum() == 0.0 ? false : true);
                            mPrecision = -2;
                            mUseExponent = false;
                            mCurrencySign = 0;
                        }
                    }
                    mFormCal = null;
                }
            } else {
                mTruth = null;
                mText = null;
                // The cell's calendar is copied so that changes through this expression cannot
                // alter the cell.
                mFormCal = new FormattedCalendar(formCal);
                mValue = mFormCal.getNumericalValue();
                mPrecision = -2;
                mUseExponent = false;
                mCurrencySign = 0;
            }
        }
        
        @Override
        public abstract String toString();
        public abstract void evaluate(Table table);
    }
    /**
     * This is a numeric literal whose value is fixed at construction, so it is always marked
     * evaluated.
     */
    private static class FormulaNumberZ extends FormulaExpression {
        public FormulaNumberZ(Cell cell, Formula formula, String text, double value, int precision, boolean useExponent, char currencySign)
        {
        	super(cell, formula);
        	// Truth is any non-zero value, so both 0.0 and -0.0 are false.
        	mValue = value; mTruth = (mValue != 0.0); mText = text; mPrecision = precision; mUseExponent = useExponent; mCurrencySign = currencySign;
        	mEvaluated = true;
        }
        @Override
        public FormulaNumberZ clone()
        {
        	FormulaNumberZ clone = new FormulaNumberZ(mCell, mFormula, mText, mValue, mPrecision, mUseExponent, mCurrencySign);
        	clone = (FormulaNumberZ)fillClone(clone);
        	return clone;
        }
        @Override
        public void evaluate(Table table)
        {
            // mEvaluated is set true in the constructor, so this always returns at once.
            if(mEvaluated) return;   //The value is set in the constructor; nothing to evaluate.
        }
        /**
         * Only the value changes. Truth stays correct because negating keeps zero as zero and
         * non-zero as non-zero.
         */
        public void negate() {mValue = -mValue;}
        @Override
        public String getDebugDescription() {return "Num: " + mValue;}
        @Override
        public String toString() {return Cell.doubleToDecimalFormattedStr(mValue, mPrecision, mUseExponent, true);}

    }
	private static class FormulaOperator extends FormulaElement
    {
        /**
         * This holds one of '^', '*', '/', '+', '-'. Any other character makes evaluate return
         * NaN.
         */
        private char mOperator = 0;
		public FormulaOperator(Cell cell, Formula formula, char operator)
        {
            super(cell, formula);
            mOperator = operator;
        }
        @Override
        public FormulaOperator clone()
        {
        	// The operator is passed through the constructor, so the clone matches the original.
        	FormulaOperator clone = new FormulaOperator(mCell, mFormula, mOperator);
        	clone = (FormulaOperator)super.fillClone(clone);
        	clone.mOperator = mOperator;
        	return clone;
        }
        public char getOperator() {return mOperator;}
        @Override
        public String getDebugDescription() {return "Op: " + toString();}
        @Override
        public String toString() {return "" + mOperator;}
        /**
         * A null operand or an unrecognised operator character gives NaN.
         */
        public Double evaluate(Double prevExpr, Double nextExpr)
        {
        	if(prevExpr != null && nextExpr != null)
        	{
	        	switch(mOperator)
	            {
	                case '^': return Math.pow(prevExpr, nextExpr);
	                case '*': return prevExpr*nextExpr;
	                // Division by zero gives NaN rather than infinity, so 1/0 evaluates to NaN.
	                case '/': return nextExpr.doubleValue() == 0.0 ? Double.NaN : prevExpr/nextExpr;
	                case '+': return prevExpr + nextExpr;
	                case '-': return prevExpr - nextExpr;
	            }
        	}
        	return Double.NaN;
        }
    }
	private static class FormulaParenClose extends FormulaElement
    {
		public FormulaParenClose(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaParenClose clone()
        {
        	FormulaParenClose clone = new FormulaParenClose(mCell, mFormula);
        	clone = (FormulaParenClose)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return toString();}
        @Override
        public String toString() {return ")";}
    }
    private static class FormulaParenOpen extends FormulaElement
    {
		public FormulaParenOpen(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaParenOpen clone()
        {
        	FormulaParenOpen clone = new FormulaParenOpen(mCell, mFormula);
        	clone = (FormulaParenOpen)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return toString();}
        @Override
        public String toString() {return "(";}
    }
    private static class FormulaRegion extends FormulaExpression {
        /**
         * When rowOrCol is 23 the region spans whole rows and the columns run from 0 to
         * Integer.MAX_VALUE; any other value makes it span whole columns. The open side is marked
         * absolute, and isRowRegion and isColumnRegion rely on that MAX_VALUE marker.
         */
        public FormulaRegion(Cell cell, Formula form, int rowOrCol, int rowCol1, int rowCol2, boolean relAbs1, boolean relAbs2) {
            super(cell, form);
            if (rowOrCol == TT_ROW) { //Row region
                // Bounds are stored low-to-high, and each absolute flag moves with its own bound
                // when swapped, so "$5:3" keeps the dollar on row 5.
                if (rowCol1<=rowCol2) {
                    mLowRow      = rowCol1;
                    mHighRow     = rowCol2;
                    mLowRowAbs   = relAbs1;
                    mHighRowAbs  = relAbs2;
                } else {
                    mLowRow      = rowCol2;
                    mHighRow     = rowCol1;
                    mLowRowAbs   = relAbs2;
                    mHighRowAbs  = relAbs1;
                }
                mLowCol      = 0;
                mHighCol     = Integer.MAX_VALUE;
                mHighColAbs  = true;
                mLowColAbs   = true;
            } else {
                if (rowCol1<=rowCol2) {
                    mLowCol      = rowCol1;
                    mHighCol     = rowCol2;
                    mLowColAbs   = relAbs1;
                    mHighColAbs  = relAbs2;
                } else {
                    mLowCol      = rowCol2;
                    mHighCol     = rowCol1;
                    mLowColAbs   = relAbs2;
                    mHighColAbs  = relAbs1;
                }
                mLowRow      = 0;
                mHighRow     = Integer.MAX_VALUE;
                mHighRowAbs  = true;
                mLowRowAbs   = true;
            }
        }
        public FormulaRegion(Cell cell, Formula form, int row1, int col1, int row2, int col2, boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2) {
            super(cell, form);
            // Rows and columns are ordered independently, so the corners B5 and D2 become the
            // region B2:D5.
            if (row1<=row2) {
                mLowRow      = row1;
                mHighRow     = row2;
                mLowRowAbs   = relRow1;
                mHighRowAbs  = relRow2;
            } else {
                mLowRow      = row2;
                mHighRow     = row1;
                mLowRowAbs   = relRow2;
                mHighRowAbs  = relRow1;
            }
            if (col1<=col2) {
                mLowCol      = col1;
                mHighCol     = col2;
                mLowColAbs   = relCol1;
                mHighColAbs  = relCol2;
            } else {
                mLowCol      = col2;
                mHighCol     = col1;
                mLowColAbs   = relCol2;
                mHighColAbs  = relCol1;
            }
        }
        @Override
        public FormulaRegion clone() {
            // Bounds are already ordered here. They are set again after fillClone so nothing the
            // base copy does can change them.
            FormulaRegion clone = new FormulaRegion(mCell, mFormula, mLowRow, mLowCol, mHighRow, mHighCol, mLowRowAbs, mLowColAbs, mHighRowAbs, mHighColAbs);
            clone = (FormulaRegion)fillClone(clone);
            clone.mLowRow      = mLowRow;
            clone.mLowCol      = mLowCol;
            clone.mHighRow     = mHighRow;
            clone.mHighCol     = mHighCol;
            clone.mLowRowAbs   = mLowRowAbs;
            clone.mLowColAbs   = mLowColAbs;
            clone.mHighRowAbs  = mHighRowAbs;
            clone.mHighColAbs  = mHighColAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Region: "+(mLowRowAbs?"$":"")+mLowRow+" "+(mLowColAbs?"$":"")+mLowCol+" "+(mHighRowAbs?"$":"")+mHighRow+" "+(mHighColAbs?"$":"")+mHighCol;
        }
        @Override
        public String toString() {
            // Only a region with both high bounds below MAX_VALUE prints as a cell range. Stored
            // indices are 0-based, so row 0 prints as 1.
            if (mHighRow != Integer.MAX_VALUE && mHighCol != Integer.MAX_VALUE) //Known region
                return (mLowColAbs?"$":"")+Table.columnToAlpha(mLowCol)+(mLowRowAbs?"$":"")+(mLowRow+1)+":"+(mHighColAbs?"$":"")+Table.columnToAlpha(mHighCol)+(mHighRowAbs?"$":"")+(mHighRow+1);
            else if (isRowRegion())
                return (mLowRowAbs?"$":"")+(mLowRow+1)+":"+(mHighRowAbs?"$":"")+(mHighRow+1);
            return (mLowColAbs?"$":"")+Table.columnToAlpha(mLowCol)+":"+(mHighColAbs?"$":"")+Table.columnToAlpha(mHighCol);
        }
        /**
         * The order is {lowRow, lowCol, highRow, highCol}; getValues, getPrecisions and
         * getDependeeCoords index into it in that order.
         */
        public int[] getBounds() {
            return new int[] {mLowRow, mLowCol, mHighRow, mHighCol};
        }
        public int getRow() {
            return mLowRow;
        }
        public int getCol() {
            return mLowCol;
        }
        public boolean isSingleCellRegion() {
            return !isRowRegion()&&!isColumnRegion()&&mLowRow==mHighRow&&mLowCol==mHighCol;
        }
        public boolean isNonRowNonColumnRegion() {
            return !isRowRegion()&&!isColumnRegion();
        }
        public boolean isRowRegion() {
            return mHighCol == Integer.MAX_VALUE;
        }
        public boolean isColumnRegion() {
            return mHighRow == Integer.MAX_VALUE;
        }
        @Override
        public void evaluate(Table table) {
            if (mEvaluated)
                return;
            //Reset to an invalid result before evaluating
            mValue     = Double.NaN;
            mTruth     = null;
            mText      = null;
            mPrecision = -2;
            mUseExponent = false;
            // Without a table, mEvaluated stays false, so a later call with a table evaluates
            // again.
            if (table != null) {
                int[] coord = mCell.getCoord();
                int lowRow = mLowRow;
                int highRow = mHighRow;
                int lowCol = mLowCol;
                int highCol = mHighCol;
                if (lowRow == -1) { //Column
                    lowRow = 0;
                    highRow = table.getNumRows()-1;
                } else if (lowCol == -1) { //Row
                    lowCol = 0;
                    highCol = table.getNumCols()-1;
                }
                Cell cell;
                // The formula's own cell lies within the region's rows, so a one-column region
                // gives the cell in that row. A wider region gives NaN.
                if (coord[0] >= lowRow && coord[0] <= highRow) {//Cell within same row
                    if (lowCol==highCol) { //Single column region
                        cell = table.getCell(coord[0], lowCol, false);
                        if (cell != null) {
                            evaluateAsACell(cell);
                            mEvaluated = true;
                        }
                    } else{
                        mValue = Double.NaN;
                        mPrecision = -2;
                        mUseExponent = false;
                    }
                } else if (coord[1] >= lowCol && coord[1] <= highCol) { //Cell within same column
                    if (lowRow==highRow) { //Single row region
                        cell = table.getCell(lowRow, coord[1], false);
                        if (cell != null) {
                            evaluateAsACell(cell);
                            mEvaluated = true;
                        }    
                    } else {
                        mValue = Double.NaN;
                        mPrecision = -2;
                        mUseExponent = false;
                    }
                } else if (isSingleCellRegion()) {
                    cell = table.getCell(lowRow, lowCol, false);
                    if (cell != null) {
                        evaluateAsACell(cell);
                        mEvaluated = true;
                    }
                } else {
                    mValue = Double.NaN;
                    mPrecision = -2;
                    mUseExponent = false;
                }
                // This is set even when no cell was found, so a NaN result is kept until
                // mEvaluated is cleared.
                mEvaluated = true;
            }
        }
        private int mLowRow    = -1;
        private int mLowCol    = -1;
        private int mHighRow   = -1;
        private int mHighCol   = -1;
        private boolean mLowRowAbs  = false;
        private boolean mLowColAbs  = false;
        private boolean mHighRowAbs = false;
        private boolean mHighColAbs = false;
    }
    private static class FormulaRow extends FormulaExpression {
        public FormulaRow(Cell cell, Formula form, int row, boolean abs) {
            super(cell, form);
            mRow = row;
            mAbs = abs;
        }
        @Override
        public FormulaRow clone() {
            FormulaRow clone = new FormulaRow(mCell, mFormula, mRow, mAbs);
            clone = (FormulaRow)fillClone(clone);
            clone.mRow = mRow;
            clone.mAbs = mAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Row: "+(mAbs?"$":"")+mRow;
        }
        @Override
        public String toString() {
            return (mAbs?"$":"")+Integer.toString(mRow+1);
        }
        public int getRow() {
            return mRow;
        }
        public boolean getAbs() {
            return mAbs;
        }
        @Override
        public void evaluate(Table table) {
            if (mEvaluated)
                return;
        }
        private int mRow = -1;
        private boolean mAbs   = false;
    }
    /**
     * An ordered list of elements. Values, precisions and dependees are derived from it and partly
     * cached.
     */
    private static class FormulaSequence extends FormulaExpression {
        public FormulaSequence(Cell cell, Formula form, String encFuncName) {
            super(cell, form);
            mEnclosingFunctionName = encFuncName;
            mElms = new ArrayList<FormulaElement>();
        }
        public FormulaSequence(Cell cell, Formula form, String encFuncName, ArrayList<FormulaElement> elms) {
            super(cell, form);
            mEnclosingFunctionName = encFuncName;
            mElms = elms;
        }
        @Override
        public FormulaSequence clone() {
            FormulaSequence clone = new FormulaSequence(mCell, mFormula, mEnclosingFunctionName);
            clone = (FormulaSequence)fillClone(clone);
            clone.mEnclosingFunctionName = mEnclosingFunctionName;
            // Elements are deep-cloned. The dependee set is new, but it holds the same int[]
            // objects as the source.
            for (FormulaElement elm : mElms) {
                clone.mElms.add(elm.clone());
            }
            if (mDependeeCoords != null) {
                clone.mDependeeCoords = new HashSet<int[]>();
                for (int[] coord : mDependeeCoords)
                    clone.mDependeeCoords.add(coord);
            }
            return clone;
        }
        @Override
        public String getDebugDescription() {
            String desc = "Seq: ";
            for (FormulaElement elm : mElms)
                desc += elm.toString();
            return desc;
        }
        public ArrayList<Double> getValues(Table table) {
            if (!mEvaluated)
                evaluate(table);
            ArrayList<Double> values = new ArrayList<Double>();
            // A computed scalar or truth value takes priority. Region cells are read only when the
            // sequence has neither.
            if (mValue != null)
                values.add(mValue);
            else if (mTruth != null)
                values.add(mTruth?1.:0.);
            else {
                for (FormulaElement elm : mElms) {
                    // This matches the exact class name, so a subclass of FormulaRegion would be
                    // skipped.
                    if (!elm.getClass().getSimpleName().equals("FormulaRegion"))
                        continue;
                    // Without a table, each region contributes a single NaN.
                    if (table == null) {
                        values.add(Double.NaN);
                        continue;
                    }
                    int[] bounds = ((FormulaRegion)elm).getBounds();
                    // High bounds are clipped to the table size, so a whole-row or whole-column
                    // region with MAX_VALUE loops only over existing cells.
                    int bottrow = Math.min(bounds[2], table.getNumRows()-1);
                    int endcol  = Math.min(bounds[3], table.getNumCols()-1);
                    for (int ii=bounds[0]; ii<=bottrow; ++ii)
                        for (int jj=bounds[1]; jj<=endcol; ++jj) {
                            final Cell cell = table.getCell(ii, jj, false);
                            // Only NUMBER and FORMULA_GOOD cells contribute. Missing or other
                            // cells are skipped, so the list can be shorter than the region.
                            if (cell != null && (cell.getCellType()==Cell.CellType.NUMBER || cell.getCellType()==Cell.CellType.FORMULA_GOOD)) {
                                // A cell with a calendar contributes its numerical value instead
                                // of getNum.
                                FormattedCalendar formCal = cell.getFormCal();
                                if (formCal == null)
                                    values.add(cell.getNum());
                                else
                                    values.add(formCal.getNumericalValue());
                            }
                        }
                }
            }
            return values;
        }
        public ArrayList<Integer> getPrecisions(Table table) {
            if (!mEvaluated)
                evaluate(table);
            ArrayList<Integer> precisions = new ArrayList<Integer>();
            // -2 means no precision. A truth value counts as precision 0.
            if (mPrecision != -2)
                precisions.add(mPrecision);
            else if (mTruth != null)
                precisions.add(0);
            else {
                for (FormulaElement elm : mElms) {
                    if (!elm.getClass().getSimpleName().equals("FormulaRegion"))
                        continue;
                    if (table == null) {
                        precisions.add(-2);
                        continue;
                    }
                    int[] bounds = ((FormulaRegion)elm).getBounds();
                    int bottrow  = Math.min(bounds[2], table.getNumRows()-1);
                    int endcol   = Math.min(bounds[3], table.getNumCols()-1);
                    for (int ii=bounds[0]; ii<=bottrow; ++ii)
                        for (int jj=bounds[1]; jj<=endcol; ++jj) {
                            final Cell cell = table.getCell(ii, jj, false);
                            if (cell != null && (cell.getCellType()==Cell.CellType.NUMBER || cell.getCellType()==Cell.CellType.FORMULA_GOOD)) {
                                // Calendar cells report -2, which keeps this list the same length
                                // as the one from getValues.
                                if (cell.getFormCal() == null)
                                    precisions.add(cell.getPrecision());
                                else
                                    precisions.add(-2);
                            }
                        }
                }
            }
            return precisions;
        }
        @Override
        public String toString() {
            String str = "";
            // Parentheses are added only around two or more elements, so a single element prints
            // bare.
            if (mElms.size()>1)
                str += "(";
            for (FormulaElement elm : mElms)
                str += elm.toString();
            if (mElms.size()>1)
                str += ")";
            return str;
        }
        public ArrayList<FormulaElement> getElements() {
            return mElms;
        }
        /**
         * The result is computed once and then returned as the same set object on later calls, so
         * callers share it.
         */
        public HashSet<int[]> getDependeeCoords(Table table) {
            if (mDependeeCoords != null)
                return mDependeeCoords;
            mDependeeCoords = new HashSet<int[]>();
            for (FormulaElement elm : mElms) {
                if (elm.getClass().getSimpleName().equals("FormulaSequence")) {
                    HashSet<int[]> dependeeCoords   = ((FormulaSequence)elm).getDependeeCoords(table);
                    for (int[] coord : dependeeCoords)
                        if (!mDependeeCoords.contains(coord))
                            mDependeeCoords.add(coord);
                } else if (elm.getClass().getSimpleName().equals("FormulaCell")) {
                    int[] coord = ((FormulaCell)elm).getCoord();
                    if (!mDependeeCoords.contains(coord))
                        mDependeeCoords.add(coord);
                } else if (elm.getClass().getSimpleName().equals("FormulaRegion")) {
                    // Without a table, a region yields an empty set. This set is returned instead
                    // of the cached one.
                    if (table == null)
                        return new HashSet<int[]>();
                    FormulaRegion formulaRegion = (FormulaRegion) elm;
                    int[] bounds = formulaRegion.getBounds();
                    // A whole-row region is recorded as {lowRow, -1}, and a whole-column region as
                    // {-1, lowCol}, instead of listing every cell.
                    if (formulaRegion.isRowRegion()) {
                        int[] rowCoord = {bounds[0], -1};
                        if (!mDependeeCoords.contains(rowCoord)) {
                            mDependeeCoords.add(rowCoord);
                        }
                    } else if (formulaRegion.isColumnRegion()) {
                        int[] colCoord = {-1, bounds[1]};
                        if (!mDependeeCoords.contains(colCoord)) {
                            mDependeeCoords.add(colCoord);
                        }
                    } else {
                        // Only bounded regions are expanded cell by cell. For example, A1:B2 adds
                        // four coordinates.
                        for (int ii=bounds[0]; ii<=bounds[2]; ++ii)
                            for (int jj=bounds[1]; jj<=bounds[3]; ++jj) {
                                int[] regionCoord = {ii, jj};
                                if (!mDependeeCoords.contains(regionCoord))
                                    mDependeeCoords.add(regionCoord);
                            }
                    }
                } else if (elm.getClass().getSimpleName().equals("FormulaFunction")) {
                    FormulaFunction formulaFunction = (FormulaFunction)elm;
                    HashSet<int[]> funcDependees = formulaFunction.getDependees(table);
                    for (int[] coord : funcDependees)
                        if (!mDependeeCoords.contains(coord))
                            mDependeeCoords.add(coord);
                }
            }
            return mDependeeCoords;
        }
        public void add(FormulaElement elm) {
            mElms.add(elm);
        }
        /**
         * Also clears the cached evaluation results, so the next read evaluates again. The
         * dependee cache is left as it is.
         */
        public void clear() {
            mElms.clear();
            mEvaluated = false;
            mValue     = null;
            mTruth     = null;
            mText      = null;
            mPrecision = -2;
            mUseExponent = false;
            mFormCal   = null;
            mCurrencySign = '\0';
        }
        /**
         * Combines two evaluated operands into an atom. Returns null when the result is NaN and
         * sets mValue to NaN.
         */
        private FormulaAtom evaluateOperator(FormulaOperator formOp, Double prevVal, Double nextVal, FormulaExpression prevExpr, FormulaExpression nextExpr) {
            Double evaluatedOpD = formOp.evaluate(prevVal, nextVal);
            FormulaAtom formNum;
            if (evaluatedOpD.isNaN()) {
                mFormCal = null;
                mValue   = Double.NaN;
                formNum  = null;
            } else {
                //Take the currency sign from whichever operand has one
                char currencySign = prevExpr.getCurrencySign();
                if (currencySign=='\0' && nextExpr.getCurrencySign()!='\0')
                    currencySign = nextExpr.getCurrencySign();
                boolean useExponent = prevExpr.getUseExponent() || nextExpr.getUseExponent();
                formNum = new FormulaAtom(mCell, mFormula, null, null, evaluatedOpD.doubleValue(), Math.max(prevExpr.getPrecision(), nextExpr.getPrecision()), useExponent, currencySign, null);
                char operator = formOp.getOperator();
                // Multiplication, division and powers can produce any number of decimals, so the
                // precision is set to -1.
                if (operator=='^' || operator=='*' || operator=='/')
                    formNum.setPrecision(-1);
                else if (operator=='+' || operator=='-') {
                    // Addition and subtraction keep the larger precision. For example, 1.5
                    // (precision 1) + 2.25 (precision 2) gives 3.75 with precision 2. If either
                    // side is -1, the result is -1. Other operators keep the maximum set in the
                    // constructor.
                    if (prevExpr.getPrecision()!=-1 && nextExpr.getPrecision()!=-1)
                        formNum.setPrecision(Math.max(prevExpr.getPrecision(), nextExpr.getPrecision()));
                    else
                        formNum.setPrecision(-1);
                }
            }
            return formNum;
        }
        protected String                mEnclosingFunctionName = "";
        protected ArrayList<FormulaElement> mElms = null;
        private HashSet<int[]> mDependeeCoords = null;
		public void evaluate(Table table) {
			if(mEvaluated)
				return;
			// An empty formula yields empty text with a zero value.
			if(mElms.isEmpty()) {
				mValue = 0.0;
				mTruth = false;
				mText = "";
				mPreferredDisplayType = PreferredDisplayType.TEXT;
				mEvaluated = true;
				return;
			}
			for(int idx = 0; idx < mElms.size(); ++idx) { 
				FormulaElement formElm = mElms.get(idx);
				String elmClassName = formElm.getClass().getSimpleName();
				// Elements are matched by simple class name, so renaming any Formula* class
				// silently changes which branch handles it.
				if(!(elmClassName.equals("FormulaSequence") ||
					 elmClassName.equals("FormulaCell") ||
					 elmClassName.equals("FormulaFunction") ||
					 elmClassName.equals("FormulaRegion")))
					continue;
				if(elmClassName.equals("FormulaRegion")) {
					FormulaElement prevElm = null;
					FormulaElement nextElm = null;
					if(idx > 0)
						prevElm = mElms.get(idx-1);
					if(idx < mElms.size()-1)
						nextElm = mElms.get(idx+1);
					String prevElmClassName = "";
					if(prevElm!=null)
						prevElmClassName = prevElm.getClass().getSimpleName();
					String nextElmClassName = "";
					if(nextElm!=null)
						nextElmClassName = nextElm.getClass().getSimpleName();
					//If the enclosing function takes any number of args and the region is not adjoined with at least one operator, leave the region as it is.
					if(!(Formula.getFunctionMaxNumArgs(mEnclosingFunctionName) != Integer.MAX_VALUE) &&
					   (!prevElmClassName.equals("FormulaOperator")) &&
					   (!nextElmClassName.equals("FormulaOperator")))
						continue;
					int[] coord = mCell.getCoord();
					if(((FormulaRegion)formElm).isRowRegion())
						coord[0] = ((FormulaRegion)formElm).getRow();
					else if(((FormulaRegion)formElm).isColumnRegion())
						coord[1] = ((FormulaRegion)formElm).getCol();
					else
						coord = new int[]{((FormulaRegion)formElm).getRow(), ((FormulaRegion)formElm).getCol()};
					formElm = new FormulaCell(mCell, mFormula, coord[0], coord[1], false, false);
					mElms.set(idx, formElm);
				}
				FormulaExpression formExpr = (FormulaExpression)formElm;
				// No calendar means a plain value. An interval becomes a number, and any other
				// calendar value becomes a FormulaDate.
				FormattedCalendar formCal = formExpr.getFormCal(table);
				if(formCal == null) {
					Double oldWeightMaybe = formExpr.getValue();
					Boolean oldTruth = formExpr.getTruth();
					String oldText = formExpr.getText();
					PreferredDisplayType oldPdt = formExpr.getPreferredDisplayType();
					formElm = new FormulaAtom(mCell, mFormula, oldTruth, oldText, oldWeightMaybe, formExpr.mPrecision, formExpr.mUseExponent, formExpr.mCurrencySign, oldPdt);
					mElms.set(idx, formElm);
				} else if(formCal.getFormat() == FormattedCalendar.Format.INTERVAL) {
					double numericalValue = formCal.getNumericalValue();
					formElm = new FormulaAtom(mCell, mFormula, null, null, numericalValue, formExpr.mPrecision, formExpr.mUseExponent, formExpr.mCurrencySign, PreferredDisplayType.NUMBER);

					mElms.set(idx, formElm);
				} else {
					formElm = new FormulaDate(mCell, mFormula, formCal);

					mElms.set(idx, formElm);
				}
			}
			// Each pass tries every precedence level once. Stopping when the size stays the same
			// is what ends formulas that cannot be reduced.
			boolean simplificationMade = true;
			while((mElms.size() > 1) && simplificationMade) {

				simplificationMade = false;

				int sequenceLengthForChangeDetection = mElms.size();
				for(int idx = 0; idx < mElms.size(); ++idx) {
					FormulaElement formElm = mElms.get(idx);
					String elmClassName = formElm.getClass().getSimpleName();
					// Locks set in the previous pass are cleared here, so an operand blocked by a
					// then-unresolved neighbour can be combined once that neighbour has become an
					// atom.
					if(elmClassName.equals("FormulaAtom") ||
						 elmClassName.equals("FormulaDate"))
						((FormulaExpression)formElm).unlock();
				}

				// Levels: 0 unary signs, 1 percent, 2 '^', 3 '*' and '/', 4 '+' and '-', 5
				// comparators.
				for(int precedence = 0; precedence < 6; ++precedence) {

					for(int idx = 0; idx < mElms.size(); ++idx) {

						FormulaElement formElm = mElms.get(idx);
						String elmClassName = formElm.getClass().getSimpleName();

						if(precedence == 0 && elmClassName.equals("FormulaNegSign")) {

							// A sign is expected never to be the last element.
							FormulaElement nextFormElm = mElms.get(idx+1);
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if(nextElmClassName.equals("FormulaAtom")) {
								FormulaAtom formAtom = (FormulaAtom)nextFormElm;
								if( (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) ||
									(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) ) {
									formAtom.negate();
									mElms.remove(idx);
									// Stepping idx back makes the loop visit this index again,
									// since the list has shifted left.
									--idx;
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
									// The NaN number result is this method's error form. Negating
									// text or a date produces it.
									mValue = Double.NaN;
									mFormCal = null;
									mPreferredDisplayType = PreferredDisplayType.NUMBER;
									mEvaluated = true;
									return;
								}
							} else if(nextElmClassName.equals("FormulaDate")) {
								mValue = Double.NaN;
								mFormCal = null;
								mPreferredDisplayType = PreferredDisplayType.NUMBER;
								mEvaluated = true;
								return;
							}
						}

						if(precedence == 0 && elmClassName.equals("FormulaPosSign")) {

							FormulaElement nextFormElm = mElms.get(idx+1);
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if(nextElmClassName.equals("FormulaAtom") ||
								nextElmClassName.equals("FormulaDate")) {
								// A plus sign is dropped only once its operand is resolved; before
								// that it stays in place.
								mElms.remove(idx);
								--idx;
							}
						}

						// A percent divides the preceding number by 100, so 50% gives 0.5. True%
						// gives 0.01, false% gives 0, and text% gives NaN. The result takes the
						// percent's slot.
						if(precedence == 1 && elmClassName.equals("FormulaPercent")) {

							FormulaElement prevFormElm = mElms.get(idx-1);
							String prevElmClassName = prevFormElm.getClass().getSimpleName();
							if(prevElmClassName.equals("FormulaAtom")) {
								FormulaAtom formAtom = (FormulaAtom)prevFormElm;
								if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
									if(!formAtom.getLocked()) {
										double prevResolvedVal = formAtom.getValue(table);
										int prevPrecision = formAtom.getPrecision();
										double newVal = prevResolvedVal/100.0;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, newVal, prevPrecision, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) {
									if(!formAtom.getLocked()) {
										double val = formAtom.getTruth() ? .01 : 0.0;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, val, 2, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
									if(!formAtom.getLocked()) {
										double val = Double.NaN;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, val, -2, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								}
							} else {
								if(prevElmClassName.equals("FormulaDate")) {
									mValue = Double.NaN;
									mFormCal = null;
									mPreferredDisplayType = PreferredDisplayType.NUMBER;
									mEvaluated = true;
									return;
								} else if( !prevElmClassName.equals("FormulaParenClose") ) {
									FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
									// Locking keeps operators later in this pass from consuming
									// the operand before the percent is applied.
									prevFormExpr.lock();
								}
							}
						}

						if(precedence > 1 && elmClassName.equals("FormulaOperator")) {

							FormulaOperator formOp = (FormulaOperator)formElm;

							// Each operator is applied only at its own level. Stepping idx back
							// after a merge makes each level left-associative: 8-3-2 gives 5-2 =
							// 3, and 2^3^2 gives 64.
							if( (precedence == 2 && formOp.getOperator() == '^') ||
								(precedence == 3 && (formOp.getOperator() == '*' || formOp.getOperator() == '/') ) ||
								(precedence == 4 && (formOp.getOperator() == '+' || formOp.getOperator() == '-') ) ) {

									FormulaElement prevFormElm = mElms.get(idx-1);
									FormulaElement nextFormElm = mElms.get(idx+1);
									String prevElmClassName = prevFormElm.getClass().getSimpleName();
									String nextElmClassName = nextFormElm.getClass().getSimpleName();

									if(prevElmClassName.equals("FormulaAtom") &&
										nextElmClassName.equals("FormulaAtom") ) {

											FormulaAtom prevFormAtom = (FormulaAtom)prevFormElm;
											FormulaAtom nextFormAtom = (FormulaAtom)nextFormElm;
											if( prevFormAtom.getLocked() ||
												nextFormAtom.getLocked() )
												continue;
											Double prevExprVal = prevFormAtom.getValue();
											Double nextExprVal = nextFormAtom.getValue();

											FormulaAtom newFormAtom = evaluateOperator(formOp, prevExprVal, nextExprVal, prevFormAtom, nextFormAtom);
											if(newFormAtom == null) {
												mValue = Double.NaN;
												mFormCal = null;
												mPreferredDisplayType = PreferredDisplayType.NUMBER;
												mEvaluated = true;
												return;
											}

											mElms.set(idx, newFormAtom);

											// The right operand is removed first so that removing
											// it does not shift idx-1.
											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaAtom") &&
										nextElmClassName.equals("FormulaDate") ) {

											FormulaDate nextFormDate = (FormulaDate)nextFormElm;
											if( nextFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL &&
												(formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/' || formOp.getOperator() == '-') ) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
											}
											FormulaExpression prevAtomOrExpr = (FormulaExpression)prevFormElm;
											Double prevExprVal = prevAtomOrExpr.getValue(table);
											if(prevExprVal == null)
												prevExprVal = 0.0;

											FormulaExpression newFormElm;
											if(nextFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL) {
												if(formOp.getOperator() == '+')
													nextFormDate.delta(prevExprVal.intValue());
												else if(formOp.getOperator() == '-')
													nextFormDate.delta(-prevExprVal.intValue());
												newFormElm = nextFormDate;
											} else {
												FormulaAtom newFormAtom = evaluateOperator(formOp, prevExprVal, nextFormDate.getFormCal().getNumericalValue(), prevAtomOrExpr, nextFormDate);
												if(newFormAtom == null) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
												}
												newFormElm = newFormAtom;
											}

											mElms.set(idx, newFormElm);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaDate") &&
										nextElmClassName.equals("FormulaAtom") ) {

											FormulaDate prevFormDate = (FormulaDate)prevFormElm;
											if( prevFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL &&
												(formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/') ) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
											}
											FormulaExpression nextAtomOrExpr = (FormulaExpression)nextFormElm;
											Double nextExprVal = nextAtomOrExpr.getValue(table);
											if(nextExprVal == null)
												nextExprVal = 0.0;

											FormulaExpression newFormElm;
											if(prevFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL) {
												if(formOp.getOperator() == '+')
													prevFormDate.delta(nextExprVal.intValue());
												else if(formOp.getOperator() == '-')
													prevFormDate.delta(-nextExprVal.intValue());
												newFormElm = prevFormDate;
											} else {
												FormulaAtom newFormAtom = evaluateOperator(formOp, prevFormDate.getFormCal().getNumericalValue(), nextExprVal, prevFormDate, nextAtomOrExpr);
												if(newFormAtom == null) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
												}
												newFormElm = newFormAtom;
											}

											mElms.set(idx, newFormElm);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaDate") &&
										nextElmClassName.equals("FormulaDate") ) {

											// Date op date: only subtraction is defined.
											if( (formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/' || formOp.getOperator() == '+') ) {
												mValue = Double.NaN;
												mFormCal = null;
												mPreferredDisplayType = PreferredDisplayType.NUMBER;
												mEvaluated = true;
												return;
											}
											FormulaDate prevFormDate = (FormulaDate)prevFormElm;
											FormulaDate nextFormDate = (FormulaDate)nextFormElm;
											GregorianCalendar prevCal = prevFormDate.getFormCal().mGC;
											GregorianCalendar nextCal = nextFormDate.getFormCal().mGC;

											FormulaExpression newFormExpr = null;

											if( prevCal == null &&
												nextCal == null ) {
													newFormExpr = evaluateOperator(formOp, prevFormDate.getFormCal().getNumericalValue(), nextFormDate.getFormCal().getNumericalValue(), prevFormDate, nextFormDate);
													if(newFormExpr == null) {
														mValue = Double.NaN;
														mFormCal = null;
														mPreferredDisplayType = PreferredDisplayType.NUMBER;
														mEvaluated = true;
														return;
													}
											} else if( (prevCal != null &&
												nextCal != null) ) {
													if(prevCal.equals(nextCal)) {
														newFormExpr = prevFormDate;
														newFormExpr.getFormCal().setInterval(false, 0, 0, 0, 0);
													} else {
														// coeff is -1 when the left date is earlier, so the
														// result is negative. After the swap, prevDate
														// always holds the earlier time.
														int coeff = 1;
														Date prevDate;
														Date nextDate;
														if(prevCal.before(nextCal)) {
															//next after prev
															prevDate = prevCal.getTime();
															nextDate = nextCal.getTime();
															coeff = -1;	//prev before next
														} else {
															//prev after next
															nextDate = prevCal.getTime();
															prevDate = nextCal.getTime();
														}

														int newDay = 0;
														if( prevFormDate.mFormCal.mFormat == FormattedCalendar.Format.DATE &&
															nextFormDate.mFormCal.mFormat == FormattedCalendar.Format.DATE)
															newDay = SpreadSheetActivity.dateDiff(prevDate, nextDate) * coeff;
														// Two pure DATE values give a plain day count. A
														// zero count, or any time component, falls through
														// to an interval stored on the left operand.
														if(newDay != 0) {
															newFormExpr = new FormulaAtom(mCell, mFormula, null, null, (double)newDay, -2, false, '\0', null);
														} else {
															long newDayLong = SpreadSheetActivity.daysBetween(prevDate, nextDate);
															long newHourLong = SpreadSheetActivity.hoursBetween(prevDate, nextDate);
															long newMinuteLong = SpreadSheetActivity.minutesBetween(prevDate, nextDate);
															long newSecondLong = SpreadSheetActivity.secondsBetween(prevDate, nextDate);
															// Each total is reduced to its part of the interval,
															// so 26 total hours become 2.
															newHourLong %= 24;
															newMinuteLong %= 60;
															newSecondLong %= 60;
															newFormExpr = prevFormDate;
															FormattedCalendar formCal = newFormExpr.getFormCal();
															formCal.setInterval(coeff == -1, newDayLong, newHourLong, newMinuteLong, newSecondLong);
														}
													}
											}

											if(newFormExpr == null) {
												mValue = Double.NaN;
												mFormCal = null;
												mPreferredDisplayType = PreferredDisplayType.NUMBER;
												mEvaluated = true;
												return;
											}
											mElms.set(idx, newFormExpr);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else {
										// Neither side is resolved yet. The atom next to the
										// operator is locked so a lower-precedence operator in
										// this pass cannot take it. In 1+2*(x), '*' locks 2, and
										// '+' then leaves 1+2 alone.
										if(prevElmClassName.equals("FormulaParenClose") ||
											prevElmClassName.equals("FormulaPercent")) {
												if(nextElmClassName.equals("FormulaParenOpen"))
													continue;
												FormulaExpression nextFormExpr = (FormulaExpression)nextFormElm;
												nextFormExpr.lock();
										} else {
											FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
											prevFormExpr.lock();
										}
									}								
							}

						}
						// Two text atoms compare as text. Any other pair compares by numerical
						// value. The result is a boolean atom.
						if(precedence == 5 && elmClassName.equals("FormulaComparator")) {

							FormulaComparator formComp = (FormulaComparator)formElm;

							FormulaElement prevFormElm = mElms.get(idx-1);
							FormulaElement nextFormElm = mElms.get(idx+1);

							FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
							FormulaExpression nextFormExpr = (FormulaExpression)nextFormElm;
							String prevElmClassName = prevFormElm.getClass().getSimpleName();
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if( prevFormExpr.getLocked() ||
								nextFormExpr.getLocked() )
								continue;

							if( (prevElmClassName.equals("FormulaAtom") ||
								prevElmClassName.equals("FormulaDate")) &&
								(nextElmClassName.equals("FormulaAtom") ||
								nextElmClassName.equals("FormulaDate")) ) {
									boolean newWeightMaybe = false;
									if( (prevElmClassName.equals("FormulaAtom") && ((FormulaAtom)prevFormExpr).getPreferredDisplayType() == PreferredDisplayType.TEXT) &&
										(nextElmClassName.equals("FormulaAtom") && ((FormulaAtom)nextFormExpr).getPreferredDisplayType() == PreferredDisplayType.TEXT) )
										newWeightMaybe = formComp.evaluate(prevFormExpr.getText(), nextFormExpr.getText());
									else
										newWeightMaybe = formComp.evaluate(prevFormExpr.getNumericalValue().doubleValue(), nextFormExpr.getNumericalValue().doubleValue());
									FormulaAtom newFormAtom = new FormulaAtom(mCell, mFormula, newWeightMaybe, null, null, -1, false, '\0', null);
									mElms.set(idx, newFormAtom);
									mElms.remove(idx+1);
									mElms.remove(idx-1);
									--idx;
							} else {
								if(prevElmClassName.equals("FormulaParenClose") ||
									prevElmClassName.equals("FormulaPercent")) {
										if(nextElmClassName.equals("FormulaParenOpen"))
											continue;
										nextFormExpr.lock();
								} else
									prevFormExpr.lock();
							}

						}
						// Parentheses around a single resolved operand are removed at every level,
						// so (5) becomes 5 and can join the next operator in the same pass.
						if( (elmClassName.equals("FormulaAtom") ||
							elmClassName.equals("FormulaDate")) &&
							idx > 0 && idx < mElms.size()-1 ) {
								FormulaElement prevFormElm = mElms.get(idx-1);
								FormulaElement nextFormElm = mElms.get(idx+1);
								String prevElmClassName = prevFormElm.getClass().getSimpleName();
								String nextElmClassName = nextFormElm.getClass().getSimpleName();

								if(prevElmClassName.equals("FormulaParenOpen") &&
									nextElmClassName.equals("FormulaParenClose")) {
										mElms.remove(idx+1);
										mElms.remove(idx-1);
										--idx;
								}
						}
					}
				}

				if(mElms.size() != sequenceLengthForChangeDetection)
					simplificationMade = true;
			}

			// The list cannot be empty here: every removal above leaves the merged or surviving
			// element in place.
			if(mElms.size() <= 1) {
				FormulaElement formElm = mElms.get(0);
				String elmClassName = formElm.getClass().getSimpleName();
				if(elmClassName.equals("FormulaAtom")) {
					FormulaAtom formElmAtom = (FormulaAtom)formElm;
					if(formElmAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
						mValue = formElmAtom.getValue();
						mTruth = formElmAtom.getTruth();
						mText = formElmAtom.getText();
						mFormCal = null;
						mPrecision = formElmAtom.getPrecision();
						mUseExponent = formElmAtom.getUseExponent();
						mCurrencySign = formElmAtom.getCurrencySign();
						mPreferredDisplayType = formElmAtom.getPreferredDisplayType();
						// For numeric results a precision of -2 becomes -1, and -2 is kept only
						// for NaN.
						if(mPrecision == -2)
							mPrecision = -1;
						if(mValue.isNaN()) {
							mPrecision = -2;
							mUseExponent = false;
						}
						mEvaluated = true;
						return;
					} else if(formElmAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN || formElmAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
						mValue = formElmAtom.getValue();
						mTruth = formElmAtom.getTruth();
						mText = formElmAtom.getText();
						mPreferredDisplayType = formElmAtom.getPreferredDisplayType();
						mFormCal = null;
						mPrecision = -2;
						mUseExponent = false;
						mCurrencySign = '\0';
						mEvaluated = true;
						return;
					}
				} else if(elmClassName.equals("FormulaDate")) {
					FormulaExpression formElmExpr = (FormulaExpression)formElm;
					mTruth = null;
					mText = null;
					// The value is read again from the calendar so that any delta applied during
					// reduction counts.
					mFormCal = formElmExpr.getFormCal(table);
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
					mCurrencySign = '\0';
					mEvaluated = true;
					return;
				}

				// A single leftover element of any other kind gives an UNKNOWN result.
				mEvaluated = true;
				mValue = null;
				mTruth = null;
				mText = null;
				mFormCal = null;
				mPreferredDisplayType = PreferredDisplayType.UNKNOWN;
				return;
			}

			//The sequence could not be reduced to a single element
			mValue = null;
			mTruth = null;
			mText = null;
			mFormCal = null;
			mPrecision = -2;
			mUseExponent = false;
			mCurrencySign = '\0';
			mPreferredDisplayType = PreferredDisplayType.UNKNOWN;
		}
    }

	private static class FormulaTextZ extends FormulaExpression {
		public FormulaTextZ(Cell cell, Formula formula, String text) {
			super(cell, formula);
			// Nonempty text counts as positive infinity when used as a number and as true when
			// used as a boolean. Empty text counts as 0 and false.
			mValue = text.length() > 0? Double.POSITIVE_INFINITY: 0.0;
			mTruth = (text.length() > 0);
			mText = text;
			// A text literal is already evaluated when it is built, so evaluate() has nothing left
			// to do.
			mEvaluated = true;
		}

		@Override
		public String toString() {
			return "\"" + mText + "\"";
		}

		@Override
		public String getDebugDescription() {
			return "Text: " + mText;
		}

		@Override
		public FormulaTextZ clone() {
			FormulaTextZ e = new FormulaTextZ(mCell, mFormula, mText);
			return (FormulaTextZ)fillClone(e);
		}

		@Override
		public void evaluate(Table table) {
			if (mEvaluated)
				return;
		}
	}

	public static class Radix {

		private static boolean verifyRadix(String num, int radix) {
			if (num == null)
				return false;
			try {
				Long.parseLong(num, radix);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		private static String convertRadix(String num, int fromRadix, int toRadix) {
			if (num == null)
				return "";
			// A value containing the configured decimal character has it swapped for '.' and is
			// reparsed before the radix check.
			if (num.contains("" + PreferencesActivity.mDecimalChar)) {
				num = num.replace(PreferencesActivity.mDecimalChar, '.');
				String result = null;
				try {
					DecimalFormat df = Cell.genDecimalFormat(0, false);
					num = df.format(Cell.parseDouble(num));
				} catch(Exception e) {
					return result;
				}
				while (num.contains("" + PreferencesActivity.mDecimalChar) && num.endsWith("0"))
					num = num.substring(0, num.length() - 1);
				if (num.endsWith("" + PreferencesActivity.mDecimalChar))
					num = num.substring(0, num.length() - 1);
			}
			// Digits invalid for fromRadix, or values outside the long range, give null. Null
			// input gives "" instead.
			if (!verifyRadix(num, fromRadix))
				return null;
			long n = Long.parseLong(num, fromRadix);
			// Uppercased, e.g. dec2hex("255") gives "FF". Negatives keep a leading '-', e.g.
			// dec2bin("-5") gives "-101".
			String converted = Long.toString(n, toRadix).toUpperCase();
			return converted;
		}

		public static String bin2oct(String num) {
			return convertRadix(num, 2, 8);
		}
		public static String bin2dec(String num) {
			return convertRadix(num, 2, 10);
		}
		public static String bin2hex(String num) {
			return convertRadix(num, 2, 16);
		}
		public static String oct2bin(String num) {
			return convertRadix(num, 8, 2);
		}
		public static String oct2dec(String num) {
			return convertRadix(num, 8, 10);
		}
		public static String oct2hex(String num) {
			return convertRadix(num, 8, 16);
		}
		public static String dec2bin(String num) {
			return convertRadix(num, 10, 2);
		}
		public static String dec2oct(String num) {
			return convertRadix(num, 10, 8);
		}
		public static String dec2hex(String num) {
			return convertRadix(num, 10, 16);
		}
		public static String hex2bin(String num) {
			return convertRadix(num, 16, 2);
		}
		public static String hex2oct(String num) {
			return convertRadix(num, 16, 8);
		}
		public static String hex2dec(String num) {
			return convertRadix(num, 16, 10);
		}

		public static Double strToNum(String num, int radix) {
			if (num == null)
				return Double.NaN;

			// Invalid digits throw NumberFormatException here, unlike convertRadix. Longs above
			// 2^53 may lose precision as a double.
			return (double)Long.parseLong(num, radix);
		}
	}
}
