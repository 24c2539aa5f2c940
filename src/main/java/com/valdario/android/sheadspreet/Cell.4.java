package com.valdario.android.sheadspreet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One spreadsheet cell. It keeps the text the user entered, the number or date derived from it,
 * its formula, and dependency links in both directions.
 */
public class Cell
{
	private boolean mDieing = false;
	private SpreadSheetActivity mOwner = null;

	private int mRow = -1;
	private int mCol = -1;

	private String mLiteralStr = ""; //Text as entered by the user
	private String mEvaluatedStr = ""; //Result text of a formula evaluation
	private Formula mFormula = null; //Only set for formula cells

	private Double mNum = null;
	private Formula.FormattedCalendar mFormCal = null;
	private char mCurrencySign = '\0';
	private int mImplicitPrecision = 0;

	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;

	private CellType mCellType = CellType.TEXT; //Init default type is text
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

	/**
	 * Cells this cell's formula reads. Each entry should list this cell among its own dependers.
	 */
	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>();
	/**
	 * Cells whose formulas read this cell.
	 */
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>();
	
	private String mSerialization = ""; //Cached result of most recent serialization
	private boolean mSerializationNeeded = false;


	public static enum CellType {
		TEXT,
		NUMBER,
		FORMULA_GOOD, //Formula parsed successfully
		FORMULA_INVALID_FUNCTION, //Unrecognized function
		FORMULA_GOOD_CYCLE, //Formula parsed but cycles found
		FORMULA_INVALID_NUM_FTN_ARGS, //Wrong number of arguments to a function
		FORMULA_BAD //Parse error
	}
	/**
	 * Tries a number parse first, then a formula, and otherwise treats the input as text. Earlier
	 * numeric results are cleared first, so every path starts from a null mNum.
	 */
	public void determineCellType(boolean setDependersDirty) {
		//Determine what type of input this is: TEXT, FORMULA, or NUMBER
		CellType oldCellType = mCellType;
		mNumDateDirty = false;
		mNum = null;
		mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

		//Alter a leftover evaluation placeholder text
		if (mEvaluatedStr != null && mEvaluatedStr.startsWith("Evaluating...")) {
			mEvaluatedStr += "e";
		} else if (mEvaluatedStr != null && mEvaluatedStr.startsWith("evaluating...")) {
			mEvaluatedStr += "e";
		}
		
		
		//Determine whether NUMBER or FORMULA
		try {
			boolean firstCharIsCurrencySign = mLiteralStr.length() > 0 && charIsCurrencySign(mLiteralStr.charAt(0));
			boolean lastCharIsPercentSign = mLiteralStr.length() > 0 && mLiteralStr.charAt(mLiteralStr.length()-1) == '%';
			//A leading currency sign or a trailing percent sign is allowed, but not both
			if (firstCharIsCurrencySign && lastCharIsPercentSign) {
				throw new NumberFormatException();
			}
			
			//Determine num: throws exception if not a number
			String parsableStr = mLiteralStr.replace(PreferencesActivity.mDecimalChar, '.');
			double num;
			if (firstCharIsCurrencySign) {
				num = parseDouble(parsableStr.substring(1,parsableStr.length()));
			} else {
				if (lastCharIsPercentSign) {
					num = parseDouble(parsableStr.substring(0,parsableStr.length()-1));
				} else {
					num = parseDouble(parsableStr);
				}
			}
			if (lastCharIsPercentSign) {
				// "12.5%" is stored as 0.125.
				num /= 100.0f;
			}
			
			//If we get here, we have a number, no exception was thrown
			mLiteralStr = Cell.cleanUpExponent(mLiteralStr);
			mLiteralStr = mLiteralStr.toUpperCase();

			mImplicitPrecision = Cell.numberStringPrecision(mLiteralStr);
			//Currency values always get a precision of 2
			if (firstCharIsCurrencySign) {
				mImplicitPrecision = 2;
			}
			if (lastCharIsPercentSign) {
				// Showing a percent as a fraction needs two more decimal places than the percent
				// text has.
				mImplicitPrecision += 2;
			}
			
			//Set cell type
			mFormula = null;
			mEvaluatedStr = null;
			mCellType = CellType.NUMBER;
			mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			setNum(num, getPrecision(), setDependersDirty, true);
			
		} catch (Exception e) {
			//Not a number, try Formula
			if (mLiteralStr.length() > 0 && Formula.isFormulaStartChar(mLiteralStr.charAt(0))) {
				mNum = null;
				mEvaluatedStr = null;
				determineFormulaValidity(mOwner.getNumRows(), mOwner.getNumCols(), setDependersDirty);

				// Normalizing the focused cell would rewrite the text while it is being edited.
				if (mCellType == CellType.FORMULA_GOOD && (mOwner.getFocusedRowIdx() != mRow || mOwner.getFocusedColIdx() != mCol)) {
					mLiteralStr = mFormula.toString(); //Normalize the text unless the cell is being edited
				}
			} else {
				//Either empty or plain text
				mFormula = null;
				mEvaluatedStr = null;
				mCellType = CellType.TEXT;
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
				// Text cells always dirty their dependers, whatever setDependersDirty says.
				setNum(null, 0, true, true);
				removeAllDependees();
			}
		}
		
		//If we're no longer a formula type, remove dependees
		if (mCellType != CellType.FORMULA_GOOD && mCellType != CellType.FORMULA_GOOD_CYCLE && 
				mCellType != CellType.FORMULA_INVALID_FUNCTION && mCellType != CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
			removeAllDependees();
		}
		
		//If the cell type has changed from previous state, set all dependers dirty
		if (mCellType != oldCellType) {
			setAllDependersDirty();
		}
	}
	
	public boolean getIsPercentage() {
		// Requires at least one character before the '%'.
		return mCellType == CellType.NUMBER && mLiteralStr.length() >= 2 && mLiteralStr.charAt(mLiteralStr.length()-1) == '%';
	}
	
	/**
	 * Does nothing when there is no owner or the cell is being torn down. An existing Formula
	 * object is reused rather than rebuilt.
	 */
	public synchronized void determineFormulaValidity(int numRows, int numCols, boolean setDependersDirty) { //For formulas only
		if (mOwner == null) {
			return;
		}
		
		if (mDieing) { 
			return;
		}
		
		if (mFormula == null) {
			mFormula = new Formula(mOwner, this, mLiteralStr);
		} else { //Reusing
			mFormula.setInputText(mOwner.getTable(), mLiteralStr);
		}
		
		// If parse throws, this default sends the cell to the FORMULA_BAD branch.
		Formula.Status status = Formula.Status.ILL_FORMED;
		try {
			status = mFormula.parse(mOwner.getTable(),mOwner.getNumRows(), mOwner.getNumCols(),mRow,mCol);
	    }
		catch (Exception e) {
			Write.writeErrLog("parseFormula()", e);
			mOwner.showExceptionError("An error occurred during formula parsing. I would really appreciate it if you contact me about this.", e);
		}
		
		if (status == Formula.Status.GOOD) {
			mCellType = CellType.FORMULA_GOOD;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			initSerialization();
		} else if (status == Formula.Status.INVALID_FUNCTION) {
			List<String> unknownfunctions = mFormula.getUnknownFunctions();
			mOwner.notifyOfUnknownFunctions(unknownfunctions);
			mCellType = CellType.FORMULA_INVALID_FUNCTION;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			setNum(null, 0, setDependersDirty, true);
			initSerialization();
			updateDependees(mOwner.getTable());
		} else if (status == Formula.Status.CELL_CYCLE || status == Formula.Status.FUNCTION_CYCLE) {
			mCellType = CellType.FORMULA_GOOD_CYCLE;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			setCycle(true);
			initSerialization();
			updateDependees(mOwner.getTable());
		} else if (status == Formula.Status.INVALID_NUM_FTN_ARGS) {
			mOwner.notifyOfBadFormulas();
			// Shows a hint when the formula uses ';' or '.' but the preferences use a different
			// separator or decimal character.
			if (PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";") ||
					PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")) {
				mOwner.notifyOfWrongFormulaSeparators();
			}
			mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			setNum(null, 0, setDependersDirty, true);
			initSerialization();
			updateDependees(mOwner.getTable());
		} else {
			mOwner.notifyOfBadFormulas();
			if (PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";") ||
					PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")) {
				mOwner.notifyOfWrongFormulaSeparators();
			}
			mCellType = CellType.FORMULA_BAD;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			setNum(null, 0, setDependersDirty, true);
			removeAllDependees();
		}
	}
	/**
	 * Recomputes the cell type first. Returns without evaluating for non-formula cells and for
	 * cycles.
	 */
	public synchronized void evaluate(Table table) { //For formulas only
		determineCellType(true);
		
		if (mFormula == null) {
			return;
		}
		if (checkForCycle()) {
			return;
		}
		if (mNumDateDirty) {
			mFormula.unparse(table);
		}
		if (mFormula.getStatus() == Formula.Status.UNPARSED) {
			// Same default as in determineFormulaValidity: a parse exception leaves the status
			// ill-formed.
			Formula.Status status = Formula.Status.ILL_FORMED;
			try {
				status = mFormula.parse(mOwner.getTable(),mOwner.getNumRows(), mOwner.getNumCols(),mRow,mCol);
		    }
			catch (Exception e) {
				Write.writeErrLog("parseFormula()", e);
				mOwner.showExceptionError("An error occurred during formula parsing. I would really appreciate it if you contact me about this.", e);
			}
		}

		try {
			Double val = mFormula.evaluate(table);
			Boolean truth = mFormula.getTruth();
			String text = mFormula.getText();
			Formula.FormattedCalendar formCal = mFormula.getFormCal();
			int precision = mFormula.getPrecision();
			mPreferredDisplayType = mFormula.getPreferredDisplayType();

			if (formCal != null) { //Express in date format, but keep the value as well
				setNum(val, precision, true, true);
				setDate(formCal, false);
				setEvaluatedText(mFormCal.toString());
			} else {
				// Only NUMBER must produce a value. Any other display type leaves mNum and the
				// evaluated text as they were.
				if (mPreferredDisplayType == Formula.PreferredDisplayType.NUMBER) {
					setNum(val, precision, true, true);
					MyAssert.assrt(mNum != null);
					setEvaluatedText(getFormattedNumber());
				} else if (mPreferredDisplayType == Formula.PreferredDisplayType.BOOLEAN) {
					setNum(null, 0, true, true);
					setEvaluatedText(truth ? "TRUE" : "FALSE");
				} else if (mPreferredDisplayType == Formula.PreferredDisplayType.TEXT) {
					setNum(null, 0, true, true);
					setEvaluatedText(text);
				}
			}
		}
		catch (Exception e) {
			Write.writeErrLog("parseFormula()", e);
			mOwner.showExceptionError("An error occurred during formula evaluation. I would really appreciate it if you contact me about this.", e);
		}
	}


	public String getString() {
		// Serialization is lazy and runs only after initSerialization has flagged it.
		if (mSerializationNeeded) {
			serialize();
		}
		return mSerialization;
	}
	public synchronized void initSerialization() {
		if (mOwner != null) {
			mSerialization = "";
			// If the owner does not accept the cell, mSerialization stays empty and no
			// reserialization is flagged.
			if (mOwner.setCellToSerialize(this)) {
				mSerializationNeeded = true;
			}
		}
	}
	public synchronized void serialize() {
		// Version 1 uses the version 8 writer. For any unlisted version nothing is written and
		// mSerializationNeeded stays set, so every getString call retries.
		switch (PreferencesActivity.mFileFormatVersion) {
		case 1:
			serialize_ffv_8();
			break;
		case 2:
			serialize_ffv_2();
			break;
		case 3:
		case 4:
			serialize_ffv_3and4();
			break;
		case 5:
			serialize_ffv_5();
			break;
		case 6:
			serialize_ffv_6();
			break;
		case 7:
			serialize_ffv_7();
			break;
		case 8:
			serialize_ffv_8();
			break;
		}
	}
	
	public void fromString(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col) {
		// Unlisted versions, including 1, leave the cell unchanged.
		switch(ffv) {
		case 2:
			fromString_ffv_2(cellStr, table, numRows, numCols, row, col);
			break;
		case 3:
		case 4:
			fromString_ffv_3and4(ffv, cellStr, table, numRows, numCols, row, col);
			break;
		case 5:
			fromString_ffv_5(ffv, cellStr, table, numRows, numCols, row, col);
			break;
		case 6:
			fromString_ffv_6(ffv, cellStr, table, numRows, numCols, row, col);
			break;
		case 7:
			fromString_ffv_7(ffv, cellStr, table, numRows, numCols, row, col);
			break;
		case 8:
			fromString_ffv_8(ffv, cellStr, table, numRows, numCols, row, col);
			break;
		}
	}	
	
	//File format version 2
	public synchronized void serialize_ffv_2() {
		mSerializationNeeded = false;
		
		if (isBlank()) {
			mSerialization = "";
			return;
		}
		
		String serialization = "";
		try {

			serialization += "";

			//Currency sign
			if (mCurrencySign != 0) {
				serialization += mCurrencySign;
			}
			
			serialization += mLiteralStr + " \t";
			
			//Implicit precision
			serialization += Integer.toString(mImplicitPrecision) + "\t";

			//Cell type
			if (mCellType == CellType.TEXT) {
				// These codes must match the switch in fromString_ffv_2.
				serialization += "0\t";
			} else if (mCellType == CellType.NUMBER) {
				serialization += "1\t";
			} else if (mCellType == CellType.FORMULA_GOOD) {
				serialization += "2\t";
			} else if (mCellType == CellType.FORMULA_INVALID_FUNCTION) {
				serialization += "3\t";
			} else if (mCellType == CellType.FORMULA_GOOD_CYCLE) {
				serialization += "4\t";
			} else if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
				serialization += "5\t";
			} else if (mCellType == CellType.FORMULA_BAD) {
				serialization += "6\t";
			}

			//mNum, stored as raw bits
			if (mNum != null) {
				// Raw bits store the double exactly, with no rounding through decimal text.
				serialization += Double.doubleToRawLongBits(mNum);
			}
			serialization += " \t";
			
			//Dependees
			if (mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
				int[] coord;
				for (Cell dependee : mFormulaDependees) {
					coord = dependee.getCoord();
					serialization += coord[0] + "," + coord[1] + ";";
				}
			}
			serialization += " \t";
			
			//Dependers
			int[] coord;
			for (Cell depender : mFormulaDependers) {
				coord = depender.getCoord();
				serialization += coord[0] + "," + coord[1] + ";";
			}
			
			serialization += " ";
			
		} catch (Exception e) {
			e.getMessage();
			serialization = "";
		}
		mSerialization = serialization;
	}
	public void fromString_ffv_2(String cellStr, Table table, int numRows, int numCols, int row, int col) {
		
		String[] params = cellStr.split("\t");
		int literalIdx = 0;
		List<int[]> dependeeCoords = new ArrayList<int[]>();
		try {
			int idx = literalIdx;
			// trim removes the padding space added by serialize_ffv_2.
			mLiteralStr = params[idx++].trim();
			detectLeadingCurrencySign();
			mImplicitPrecision = Integer.parseInt(params[idx++]);
			// A stored precision of 0 is read back as -1.
			if (mImplicitPrecision == 0) {
				mImplicitPrecision = -1;
			}

			switch(Integer.parseInt(params[idx++])) {
			case 0:
				mCellType = CellType.TEXT;
				break;
			case 1:
				mCellType = CellType.NUMBER;
				break;
			case 2:
				mCellType = CellType.FORMULA_GOOD;
				break;
			case 3:
				mCellType = CellType.FORMULA_INVALID_FUNCTION;
				break;
			case 4:
				mCellType = CellType.FORMULA_GOOD_CYCLE;
				break;
			case 5:
				mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS;
				break;
			case 6:
				mCellType = CellType.FORMULA_BAD;
				break;
			}

			if (mCellType == CellType.TEXT) {
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
			} else if (mCellType == CellType.NUMBER) {
				mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			} else {
				mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			}

			// Only NUMBER and FORMULA_GOOD read the number field. Other types skip it so the later
			// fields stay aligned.
			if (mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD) {
				String numStr = params[idx++].trim();
				if (numStr.length() > 0) {
					long numDoubleVal = Long.parseLong(numStr);
					mNum = Double.longBitsToDouble(numDoubleVal);
				} else {
					mNum = null;
				}
			} else {
				idx++; //Skip the num field
			}

			// An empty list arrives as " ", and a non-empty one ends in a " " element such as
			// ["1,2", " "]. Both stop the loop at that element.
			String[] dependees = params[idx++].split(";");
			for (String dependee : dependees) {
				if (dependee.equals(" ")) {
					break;
				}
				int commaPos = dependee.indexOf(',');
				String rowStr = dependee.substring(0, commaPos);
				String colStr = dependee.substring(commaPos+1, dependee.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				//If either coordinate is outside current boundaries, skip it
				if (otherCellRow < numRows && otherCellCol < numCols) {
					Cell dependeeCell = table.getCell(otherCellRow, otherCellCol, true);
					if (dependeeCell != null) {
						mFormulaDependees.add(dependeeCell);
						// Adds the reverse link so both sides of the dependency agree.
						if (!dependeeCell.mFormulaDependers.contains(this)) {
							dependeeCell.mFormulaDependers.add(this);
						}
					}
				}
			}
			
			// Coordinates come from the cells actually linked, so dropped out-of-range entries do
			// not reach the formula.
			for (Cell dependee : mFormulaDependees) {
				dependeeCoords.add(dependee.getCoord());
			}

			
			String[] dependers = params[idx++].split(";");
			for (String depender : dependers) {
				if (depender.equals(" ")) {
					break;
				}
				int commaPos = depender.indexOf(',');
				String rowStr = depender.substring(0, commaPos);
				String colStr = depender.substring(commaPos+1, depender.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				//If either coordinate is outside current boundaries, skip it
				if (otherCellRow < numRows && otherCellCol < numCols) {
					Cell dependerCell = table.getCell(Integer.parseInt(rowStr), Integer.parseInt(colStr), true);
					if (dependerCell != null) {
						mFormulaDependers.add(dependerCell);
						if (!dependerCell.mFormulaDependees.contains(this)) {
							dependerCell.mFormulaDependees.add(this);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.getMessage();
		}
		
		if (mCellType == CellType.TEXT) {
			postAnalyzeText();
		} else if (mCellType == CellType.NUMBER) {
			char currencySign = getCurrencySign();
			boolean isPercentage = getIsPercentage();
			double num;
			if (currencySign != '\0') {
				num = parseDouble(mLiteralStr);
			} else if (isPercentage) {
				// "50%" becomes 0.5.
				num = parseDouble(mLiteralStr.substring(0,mLiteralStr.length()-1))/100.0f;
			} else {
				num = parseDouble(mLiteralStr);
			}
			
			mFormula = null;
			mEvaluatedStr = null;
			// NUMBER cells are recomputed from the literal, replacing the stored raw bits.
			mNum = new Double(num);
		} else if (mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION ||
				mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS ||
				mCellType == CellType.FORMULA_BAD) {
			mFormula = new Formula(mOwner, this, mLiteralStr);
			mFormula.setDependeeCoords(dependeeCoords);
			if (mFormula.quickScanForUnknownFunctions()) {
				List<String> unknownfunctions = mFormula.getUnknownFunctions();
				mOwner.notifyOfUnknownFunctions(unknownfunctions);
			}
			
			if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD) {
				mOwner.notifyOfBadFormulas();
				if (PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";") ||
						PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")) {
					mOwner.notifyOfWrongFormulaSeparators();
				}
			}
			
			// Only FORMULA_GOOD keeps the loaded number. Other formula states are left without a
			// value.
			if (mCellType != CellType.FORMULA_GOOD) {
				mNum = null;
			}
		}
		
		drawText();
		
		mNumDateDirty = false;
		mBitmapDirty = true;
		
		// When the loaded version matches the current file format, the loaded text is reused as
		// the cache.
		if (PreferencesActivity.mFileFormatVersion == 2) {
			mSerialization = cellStr; //Same format, so reuse the loaded text
		} else {
			initSerialization();
		}
	}
}
