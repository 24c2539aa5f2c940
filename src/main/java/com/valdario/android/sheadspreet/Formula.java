package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
			if (tokenIsFunctionThatRequireUpdateOnOpen(token, ffv)) {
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
				if (tokenType == TT_CELL) {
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
				else if (tokenType == TT_ROW) {
					int row = Formula.parseRowToken(token);
					boolean dollar = Formula.parseRowTokenDollar(token);
					row += (dollar ? 0 : offsetRow);
					if (row < 0) {
						formulaText = "0";
						break;
					}
					formulaText += (dollar ? "$" : "") + (row+1); 
				}
				else if (tokenType == TT_COLUMN) {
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
					// strictly past the trigger, or exactly on it when offsetRow/offsetCol is 1. A
					// start sitting on a deleted row keeps its index, so it then names the row
					// that slid up. Example: deleting row index 2 turns A3:A5 into A3:A4.
					if (cellCoord[0] != -2 && cellCoord[1] != -2) {
						if ((cellCoord[0] > triggerRow && offsetRow != 0) || (cellCoord[0] == triggerRow && offsetRow==1)
							|| (cellCoord[1] > triggerCol && offsetCol != 0) || (cellCoord[1] == triggerCol && offsetCol==1)) {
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
}
