package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Formula {
	public static final char[] mOperatorTokens = {'+', '-', '*', '/', '^'};
	
	/**
	 * Argument-count sets checked by functionHasValidNumArgs; entries are upper case.
	 */
	public static final HashSet<String> mZeroArgFunctions	= new HashSet<String>(Arrays.asList(new String[] {
			"PI", "TODAY", "NOW", "TRUE", "FALSE", "RAND" }));
	
	public static final HashSet<String> mArbitraryArgFunctions = new HashSet<String>(Arrays.asList(new String[] {
			"COUNT", "COUNTA", "COUNTBLANK", "MIN", "MAX", "SUM", "SUMSQ", "PRODUCT", "AVERAGE", "VAR", "STDEV" }));
	public static final HashSet<String> mDoubleArgFunctions = new HashSet<String>(Arrays.asList(new String[] {
			"LOG", "MOD", "ROUND", "ROUNDDOWN", "ROUNDUP", "POWER", "ATAN2", "AND", "OR" }));
	public static final HashSet<String> mTripleArgFunctions = new HashSet<String>(Arrays.asList(new String[] {
			"IF", "PMT", "DATE", "TIME" }));
	public static final HashSet<String> mHextupleArgFunctions = new HashSet<String>(Arrays.asList(new String[] {
			"DATETIME" }));
	
	/**
	 * Which set applies depends on the file format version; see
	 * tokenIsFunctionThatRequireUpdateOnOpen.
	 */
	public static final HashSet<String> mFunctionsThatRequireUpdateOnOpen_ffv2	        = new HashSet<String>(Arrays.asList(new String[] {
			"DATE",  "TIME", "DATETIME", "NOW", "TODAY", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "RAND" }));
	public static final HashSet<String> mFunctionsThatRequireUpdateOnOpen_ffv3andUp	= new HashSet<String>(Arrays.asList(new String[] {
			"NOW",   "TODAY",                                                                                      "RAND", "TIME" }));
	
	public static final HashSet<String> mNonExcelFunctions = new HashSet<String>(Arrays.asList(new String[] {
			"DATETIME" }));
	
	private static SpreadSheetActivity mOwner = null;
	private Cell mCell                     = null;
	/**
	 * UNPARSED at construction and after unparse.
	 */
	private Status mStatus                 = Status.UNPARSED;
	private FormulaSequence mElms          = null;
    private HashSet<int[]> mDependeeCoords = null; // coords of all cells this formula uses in either its value or its status
    /**
     * Filled as a side effect of token classification; each name is added once.
     */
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
	
    public enum Status {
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
        GOOD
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
                return 4;
            return 5;
        }
        if (token.length() == 1 && !Character.isDigit(token.charAt(0)) && !Character.isLetter(token.charAt(0))) {
            // This check runs before the '=' and '-' cases below, so '=' right after type 1 gives
            // 2, not 15.
            if (prevTokenType == 1) {
                if (token.charAt(0) == '=' || token.charAt(0) == '+')
                    return 2;
                if (token.charAt(0) == '-')
                    return 3;
            }
            if (token.charAt(0) == '(')
                return 7;
            if (token.charAt(0) == ')')
                return 8;
            if (token.charAt(0) == ':')
                return 9;
            if (token.charAt(0) == PreferencesActivity.mFormulaArgumentSeparatorChar)
                return 10;
            if (token.charAt(0) == '%')
                return 13;
            if (token.charAt(0) == '=')
                return 15;
            if (token.charAt(0) == '<')
                return 15;
            if (token.charAt(0) == '>')
                return 15;
            int tokenType = 16;
            for (int idx = 0; idx < mOperatorTokens.length; ++idx)
                if (token.charAt(0) == mOperatorTokens[idx]) {
                    tokenType = 14;
                    if (token.charAt(0) == '-') {
                        // '-' or '+' after any of these types is classed as unary (11 or 12);
                        // elsewhere it stays binary (14).
                        if (prevTokenType == 2 || prevTokenType == 3 || prevTokenType == 7 
                                || prevTokenType == 10 || prevTokenType == 11 || prevTokenType == 12
                                || prevTokenType == 14 || prevTokenType == 15)
                            tokenType = 11;
                    }
                    else if (token.charAt(0) == '+') {
                        if (prevTokenType == 2 || prevTokenType == 3 || prevTokenType == 7 
                                || prevTokenType == 10 || prevTokenType == 11 || prevTokenType == 12
                                || prevTokenType == 14 || prevTokenType == 15)
                            tokenType = 12;
                    }
                    break;
                }
            return tokenType;
        }
        if (token.length() == 2 && (token.equals("<=") || token.equals(">=") || token.equals("<>")))
        	return 15;
        // TRUE or FALSE followed by "(" is not a literal and goes down the function path below;
        // nextToken must not be null, so pass "" for the last token.
        if (!nextToken.equals("(") && (token.toLowerCase().equals("true") || token.toLowerCase().equals("false")))
            return 6;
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
            if (isRowToken(token) && (prevTokenType == 9 || nextToken.equals(":"))) {
            	String rowStr = stripLeadingDollarSign(token);
                try {
                    int row = Integer.parseInt(rowStr) - 1;
                    // Tokens are 1-based, so "0" becomes row -1 and is rejected.
                    if (row < 0)
                        return 22;
                    // A reference to the formula's own row, column or cell returns 21 before any
                    // other result.
                    if (row == selfRow)
                        return 21;
                    return 23;
                }
                catch (Exception e) {}
                return 22;
            }
            else if (isColToken(token) && (prevTokenType == 9 || nextToken.equals(":"))) {
            	String colStr = stripLeadingDollarSign(token);
                int column = Table.alphaToColumn(colStr);
                if (column == -1)
                    return 22;
                if (column == selfCol)
                    return 21;
                return 24;
            }
            else if (isCellToken(token)) {
            	String[] rowColStrs = parseCellTokenRowCol(token, true);
                int column = Table.alphaToColumn(rowColStrs[1]);
                if (column == -1)
                    return 22;
                try
                {
                    int row = Integer.parseInt(rowColStrs[0]) - 1;
                    if (row < 0)
                        return 22;
                    if (column == selfCol && row == selfRow)
                        return 21;
                    return 19;
                }
                catch (Exception e) {}
                // Reached when the row digits do not parse (e.g. too large for an int); without a
                // '$' the token is recorded as an unknown function name.
                if (! containsDollars) {
                    // Record the token as an unknown function name
                    if (formula != null && !formula.mUnknownFunctions.contains(token))
                    	formula.mUnknownFunctions.add(token);
                    return 26;
                }
                return 22;
            }
            else {
                try
                {
                	// The locale decimal char is swapped for '.' before parsing, so "1,5" parses
                	// when ',' is the decimal char.
                	Cell.parseDouble(token.replace(PreferencesActivity.mDecimalChar, '.'));
                } catch (Exception e) {
                	return 0;
                }
                return 17;
            }
        }
        else if (token.matches("[a-zA-Z]+[0-9a-zA-Z]*")) {
            if (isFunctionNameRecognized(token))
                return 25;
            if (formula != null && !formula.mUnknownFunctions.contains(token))
            	formula.mUnknownFunctions.add(token);
            return 26;
        }
        return 0;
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
     * Replaces mDependeeCoords on each call; mElms must already be set.
     */
    private void findDependeeCoords(Table table, int numRows, int numCols) {
        mDependeeCoords = new HashSet<int[]>(); // List of cells it depends on.  "Dependee" refers to those cells.
    	List<FormulaElement> elms = mElms.getElements();
        for (int idx = 0; idx < elms.size(); ++idx) {
        	FormulaElement formElm = (FormulaElement)elms.get(idx);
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
        		// A top-level region is skipped here; regions inside function arguments are
        		// expanded below.
        		;//Do nothing -- don't record reference to simple region, rather: individual cells
        	}
        	else if (className.equals("FormulaFunction")) {
        		FormulaFunction formFunc = (FormulaFunction)elms.get(idx);
        		List<FormulaSequence> sequences = formFunc.getSequences();
        		for (FormulaSequence sequence : sequences) {
            		List<FormulaElement> rawElements = sequence.getElements();
            		for (FormulaElement rawElement : rawElements) {
                    	if (rawElement.getClass().getSimpleName().equals("FormulaSequence")) {
                    		rawElement = ((FormulaSequence)rawElement);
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
			        		if (formulaRegion.isRowRegion()) {
			        			// Row and column regions record whole rows as {row, -1} and whole
			        			// columns as {-1, col}, and always register with the table.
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
			        		rawElement = ((FormulaFunction)rawElement);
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
}
