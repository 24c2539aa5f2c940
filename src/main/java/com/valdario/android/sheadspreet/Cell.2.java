package com.valdario.android.sheadspreet;

import android.graphics.Bitmap;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class Cell {
	
	/**
	 * Index 0 stands for no sign, stored as char 0.
	 */
	public static final String[] CURRENCY_SIGNS_STR = {
			"None", "$", "\u00A2", "\u00A3", "\u20AC", "\u00A5"
	};
	
	private static Logger mLogger = new Logger("Cel", true);
	
	/**
	 * Entries are in the same order as the Format enum.
	 */
	public static final String[] CELL_FORMAT_STRS = {"None", "Number", "Unix Date", "Unix Time", "Unix Date & Time"};
	
	private boolean mIsActiveTable = true;
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;
	private int mRow = -1, mCol = -1;
	private boolean mLocked = false;
	private String mLiteralStr = "";
	private String mEvaluatedStr = "";
	private Formula mFormula = null;
	private Double mNum = null;
	private Formula.FormattedCalendar mFormCal = null;
	private char mCurrencySign = (char)0;
	private int mFormatPrecision = -1, mImplicitPrecision = 0;
	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;
	private FunctionParse mFormulaParse = FunctionParse.UNKNOWN;
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
	private Format mFormat = Format.NONE;

	private boolean mFocused = false;
	
	private boolean mDependerBG = false;
	
	private HashSet<Cell> mFormulaDependers = new HashSet<>();
	
	public enum Format {
		NONE,
		NUMCURR,
		UNIX_DATE,
		UNIX_TIME,
		UNIX_DATE_TIME
	};
	/**
	 * Unrecognized strings fall back to NONE.
	 */
	public static Format formatStrToFormat(final String formatStr) {
		if(formatStr.equals(CELL_FORMAT_STRS[0]))
			return Format.NONE;
		if(formatStr.equals(CELL_FORMAT_STRS[1]))
			return Format.NUMCURR;
		if(formatStr.equals(CELL_FORMAT_STRS[2]))
			return Format.UNIX_DATE;
		if(formatStr.equals(CELL_FORMAT_STRS[3]))
			return Format.UNIX_TIME;
		if(formatStr.equals(CELL_FORMAT_STRS[4]))
			return Format.UNIX_DATE_TIME;
		return Format.NONE;
	}
	
	public static enum FunctionParse {
		UNKNOWN,
		BAD,
		GOOD
	}
	
	public static enum CellType {
		TEXT,
		NUMBER,
		FORMULA_GOOD,
		FORMULA_INVALID_FUNCTION,
		FORMULA_GOOD_CYCLE,
		FORMULA_INVALID_NUM_FTN_ARGS,
		FORMULA_BAD
	}
	
	public int getFormatPrecision() {
		return mFormatPrecision;
	}
	/**
	 * A percentage is displayed after multiplying by 100, so two extra digits of raw precision are
	 * needed. For example precision 1 on 0.125 displays as 12.5%, which needs 3 raw digits.
	 * getFormattedNumber subtracts the 2 again.
	 */
	public int getPrecision() {
		if(mFormatPrecision == -1)
			return mImplicitPrecision;
		if(!this.getIsPercentage())
			return mFormatPrecision;
		else
			return mFormatPrecision + 2;
	}
	
	public boolean getUseExponent() {
		boolean exp = false;
		if(mCellType == CellType.NUMBER) {
			Integer expNdx = extractExponent(mLiteralStr);
			if(expNdx != null)
				exp = true;
		}
		else if(mCellType == CellType.FORMULA_GOOD)
			exp = mFormula.getUseExponent();
		return exp;
	}
	
	/**
	 * A formula cell with no explicit sign takes its sign from its formula.
	 */
	public char getCurrencySign() {
		if(mCellType != CellType.FORMULA_GOOD)
			return mCurrencySign;
		else
			return mCurrencySign != (char)0 ? mCurrencySign : mFormula.getCurrencySign();
	}
	/**
	 * Returns 0 when no sign is set, otherwise the index of the matching entry, so '$' gives 1. An
	 * unlisted sign ends the loop at CURRENCY_SIGNS_STR.length.
	 */
	public int getCurrencySignIdx() {
		int ndx = 0;
		if(mCurrencySign != (char)0) {
			String currencyTest;
			ndx = -1;
			do {
				++ndx;
				currencyTest = new String(""+mCurrencySign);
			} while(ndx < CURRENCY_SIGNS_STR.length && !currencyTest.equals(CURRENCY_SIGNS_STR[ndx]));
		}
		return ndx;
	}
	
	public Formula.PreferredDisplayType getPreferredDisplayType() {
		return mPreferredDisplayType;
	}

	public boolean getNumDirty() {
		return mNumDateDirty;
	}
	
	/**
	 * Files at format version 3 or older always need an update when their formula holds absolute
	 * cell references.
	 */
	public boolean formulaRequiresUpdateOnOpen(double appVersion, int ffv) {
		boolean updateNecessary = false;
		if(mFormula != null)
			if(ffv <= 3 && mFormula.containsAbsoluteCellRefs())
				updateNecessary = true;
			else if(mCellType == CellType.FORMULA_GOOD)
				updateNecessary = mFormula.requiresUpdateOnOpen(ffv);
		return updateNecessary;
	}
	
	public boolean formulaContainsNonExcelFunctions() {
		if(mFormula == null)
			return false;
		else
			return mFormula.containsNonExcelFunctions();
	}
	
	public FunctionParse getFunctionParse() {
		return mFormulaParse;
	}
	
	public String getLiteralStr() {
		return mLiteralStr;
	}
	
	public String getEvaluatedStr() {
		return mEvaluatedStr;
	}
	
	public boolean isContentBlank() {
		return mLiteralStr.trim().equals("") && mFormat == Format.NONE && mAppearance.isBlank();
	}
	
	/**
	 * An empty cell is not blank while other cells depend on it or it has focus.
	 */
	public boolean isBlank() {
		return isContentBlank() && mFormulaDependers.isEmpty() && !mFocused;
	}
	
	public String getDisplayStr(boolean selecting) {
		MyAssert.assrt(mIsActiveTable);
		String const_text = null;
		// The focused cell shows its raw literal so it can be edited.
		if(mOwner.getFocusedRowIdx() == mRow && mOwner.getFocusedColIdx() == mCol) {
			const_text = mLiteralStr;
		}
		else {
			if(mCellType != CellType.FORMULA_GOOD) {
				if(mCellType == CellType.NUMBER)
					const_text = getFormattedNumber();
				else {
					const_text = "";
					if(mCurrencySign != (char)0 && mLiteralStr.length() > 0)
						const_text += mCurrencySign;
					const_text += mLiteralStr;
				}
			}
			else {
				if(!selecting && mFocused)
					const_text = mLiteralStr;
				else {
					// While the value is still pending, a placeholder is shown and evaluation is
					// requested again.
					if(mNumDateDirty) {
						mLogger.v(0, "getDisplayStr", "Setting 'Evaluating...' for cell " + mOwner.getCellCoordStr(this));
						mEvaluatedStr = "Evaluating...";
						setNumDirty(true, true);
					}
					else if(mEvaluatedStr == null) { //Evaluated text not explicitly set
						if(mNum != null) { //Result was numeric
							String newEvaluatedStr;
							if(mNum.isNaN())
								mEvaluatedStr = "NaN";
							else {
								newEvaluatedStr = getFormattedNumber();
								if(mEvaluatedStr != null && mEvaluatedStr.equals(newEvaluatedStr))
									mEvaluatedStr = newEvaluatedStr;
								else {
									initSerialization();
									mEvaluatedStr = newEvaluatedStr;
								}
							}
						}
						else if(mFormCal != null) { //Result was a date or time
							String newEvaluatedStr = mFormCal.toString();
							if(mEvaluatedStr != null && mEvaluatedStr.equals(newEvaluatedStr))
								mEvaluatedStr = newEvaluatedStr;
							else {
								initSerialization();
								mEvaluatedStr = newEvaluatedStr;
							}
						}
						else {
							mLogger.v(0, "getDisplayStr", "Setting 'evaluating...' for cell " + mOwner.getCellCoordStr(this));
							mEvaluatedStr = "evaluating...";
						}
					}
					const_text = mEvaluatedStr;
				}
			}
		}
		return const_text;
	}
	
	private String getFormattedNumber() {
		String numericStr = "";
		char currencySign = mCurrencySign;
		if(mCurrencySign == (char)0 && mCellType == CellType.FORMULA_GOOD && mFormula != null)
			currencySign = mFormula.getCurrencySign();
		boolean exponent;
		if(this.mCellType == CellType.NUMBER) {
			Integer expNdx = extractExponent(mLiteralStr);
			if(expNdx != null)
				exponent = true;
			else
				exponent = false;
		}
		else {
			exponent = mFormula.getUseExponent();
		}
		// Unix formats treat the number as milliseconds and format it only when it is a whole
		// number. Otherwise the result is an empty string.
		if(mFormat == Format.UNIX_DATE || mFormat == Format.UNIX_TIME || mFormat == Format.UNIX_DATE_TIME) {
			if((long)mNum.doubleValue() == (double)mNum.doubleValue()) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis((long)(mNum.doubleValue()));
				Formula.FormattedCalendar formCal = null;
				if(mFormat == Format.UNIX_DATE)
					formCal = new Formula.FormattedCalendar(Formula.FormattedCalendar.Format.DATE, gc);
				else if(mFormat == Format.UNIX_TIME)
					formCal = new Formula.FormattedCalendar(Formula.FormattedCalendar.Format.TIME, gc);
				else if(mFormat == Format.UNIX_DATE_TIME)
					formCal = new Formula.FormattedCalendar(Formula.FormattedCalendar.Format.DATE_TIME, gc);
				numericStr = formCal.toString();
			}
		}
		else
		{
			if(!this.getIsPercentage())
				numericStr = new StringBuilder(""+(currencySign != (char)0 ? currencySign : "")).append(doubleToDecimalFormattedStr(mNum, getPrecision(), exponent, true)).toString();
			else
				numericStr = new StringBuilder(numericStr).append(currencySign != (char)0 ? currencySign : "").append(doubleToDecimalFormattedStr(mNum * 100, getPrecision()-2, exponent, true)).append("%").toString();
		}
		return numericStr;
	}
	
	/**
	 * Layout: format digit, precision + ",", currency sign or '_', serif/bold/italic flags, text
	 * size + ",", auto color flag, text color + ",", background color + ",", literal. For example
	 * NUMCURR, precision 2, '$', bold only, size 14, auto color, no colors, literal "abc" gives
	 * "12,$01014,10,0,abc".
	 */
	public String getClipSerialization() {
		String clipStr = "";
		if(mFormat == Format.NONE)
			clipStr += "0";
		else if(mFormat == Format.NUMCURR)
			clipStr += "1";
		else if(mFormat == Format.UNIX_DATE)
			clipStr += "2";
		else if(mFormat == Format.UNIX_TIME)
			clipStr += "3";
		else if(mFormat == Format.UNIX_DATE_TIME)
			clipStr += "4";
		clipStr += mFormatPrecision + ",";
		clipStr += mCurrencySign != (char)0 ? mCurrencySign : '_';
		clipStr += mAppearance.getSerif() ? '1' : '0';
		clipStr += mAppearance.getBold() ? '1' : '0';
		clipStr += mAppearance.getItalic() ? '1' : '0';
		clipStr += Integer.toString(mAppearance.getTextSize()) + ",";
		clipStr += mAppearance.getAutoColorState() ? '1' : '0';
		Integer color = mAppearance.getStyleTextColor();
		clipStr += (color != null ? Integer.toString(color) : 0) + ",";
		color = mAppearance.getStyleBackgroundColor();
		clipStr += (color != null ? Integer.toString(color) : 0) + ",";
		clipStr += mLiteralStr;
		return clipStr;
	}
	
	/**
	 * Locked cells and empty clips are ignored. Fields are read in exactly the order
	 * getClipSerialization writes them, and an unknown format digit leaves the format as NONE.
	 */
	public void setFromSerializedClip(String clipStr) {
		if(!mLocked && clipStr.length() != 0) {
			int pos = 0;
			Cell.Format format = Cell.Format.NONE;
			switch(clipStr.charAt(pos++)) {
			case '0':
				format = Cell.Format.NONE;
				break;
			case '1':
				format = Cell.Format.NUMCURR;
				break;
			case '2':
				format = Cell.Format.UNIX_DATE;
				break;
			case '3':
				format = Cell.Format.UNIX_TIME;
				break;
			case '4':
				format = Cell.Format.UNIX_DATE_TIME;
				break;
			}
			String tempStr;
			tempStr = clipStr.substring(pos, clipStr.indexOf(',', pos));
			pos += tempStr.length() + 1;
			int precision = Integer.parseInt(tempStr);
			char currencySign = clipStr.charAt(pos++);
			if(currencySign == '_')
				currencySign = (char)0;
			boolean serif = clipStr.charAt(pos++) != '0';
			boolean bold = clipStr.charAt(pos++) != '0';
			boolean italic = clipStr.charAt(pos++) != '0';
			tempStr = clipStr.substring(pos, clipStr.indexOf(',', pos));
			pos += tempStr.length() + 1;
			int textSize = Integer.parseInt(tempStr);
			boolean autoColor = clipStr.charAt(pos++) != '0';
			tempStr = clipStr.substring(pos, clipStr.indexOf(',', pos));
			pos += tempStr.length() + 1;
			Integer textColor = Integer.parseInt(tempStr);
			tempStr = clipStr.substring(pos, clipStr.indexOf(',', pos));
			pos += tempStr.length() + 1;
			Integer bgColor = Integer.parseInt(tempStr);
			// With auto color on, the parsed colors are placeholders and are dropped.
			if(autoColor) {
				textColor = null;
				bgColor = null;
			}
			// The literal is set before the format because setLiteralStr may strip a leading
			// currency sign and set its own format. setFormat then overwrites both with the
			// clipped values.
			setLiteralStr(clipStr.substring(pos), true);
			setFormat(null, format, precision, currencySign, serif, bold, italic, textSize, textColor, bgColor);
		}
	}
	
	public void setOwner(SpreadSheetActivity owner) {
		mOwner = owner;
		mAppearance.setOwner(mOwner);				
	}
	
	public void setRow(int row) {mRow = row;}
	public void setCol(int col) {mCol = col;}
	public void setRowCol(int row, int col) {mRow = row; mCol = col;}
	
	public void setBitmapCanvas(SpreadSheetView.BitmapCanvas bmcv) {
		mAppearance.setBitmapCanvas(bmcv);
		mBitmapDirty = true;
	}
	public SpreadSheetView.BitmapCanvas getBitmapCanvas() {
		return mAppearance.getBitmapCanvas();
	}
	public SpreadSheetView.BitmapCanvas removeBitmapCanvas() {
		return mAppearance.removeBitmapCanvas();		
	}
	
	/**
	 * drawBitmap leaves the bitmap dirty when drawText fails, so this returns null in that case.
	 */
	public Bitmap getUpdatedBitmap(boolean curRowColor, boolean debug) {
		Bitmap bitmap = null;
		if(mAppearance.getBitmapCanvas() != null) {
			if(mBitmapDirty)
				drawBitmap(curRowColor, debug);
			if(!mBitmapDirty)
				bitmap = mAppearance.getUpdatedBitmap(mOwner.getColWidth(mCol, false), curRowColor);
		}
		return bitmap;
	}
	
	private boolean drawBitmap(boolean curRowColor, boolean debug) {
		boolean success = false;
		if(mAppearance.getBitmapCanvas() != null) {
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			if(drawText()) {
				mAppearance.drawBitmap(mOwner.getColWidth(mCol, false), curRowColor, debug);
				mBitmapDirty = false;
				success = true;
			}
		}
		return success;
	}
	
	public boolean drawText() {
		return mAppearance.setText(mOwner.getColWidth(mCol, false), getDisplayStr(false));
	}
	
	public void setLocked(boolean locked) {
		if(mLocked != locked) {
			mLocked = locked;
			setBitmapDirty();
			initSerialization();
		}
	}
	
	//Appearance
	public void setFormat(int[] cellFormatHitCount, Cell.Format format, int precision, char currencySign, boolean serif, boolean bold, boolean italic, int textSize, Integer textColor, Integer cellBGColor) {
		if(!mLocked) {
			boolean needUpdate = mAppearance.setStyle(cellFormatHitCount, serif, bold, italic, textSize, textColor, cellBGColor);
			boolean needUpdate2 = false;
			// Only format, precision or currency changes affect dependent values. Style-only
			// changes just redraw this cell.
			if(mFormat != format || mFormatPrecision != precision || mCurrencySign != currencySign) {
				mFormat = format;
				mFormatPrecision = precision;
				mCurrencySign = currencySign;
				setAllDependersDirty();
				mOwner.setContentsChanged(true, false);
				needUpdate2 = true;
			}
			if(needUpdate || needUpdate2) {
				setNumDirty(true, true);
				setBitmapDirty();
				initSerialization();
			}				
		}
	}
	
	public void deserializeFormat(String cellFormat, char delimToUse) {
		cellFormat.split(delimToUse+"");		
		mAppearance.deserialize(cellFormat, 0, delimToUse);
	}
	
	public void removeCurrency() {
		if(mCurrencySign != (char)0) {
			mCurrencySign = (char)0;
			setAllDependersDirty();
		}
	}
	
	/**
	 * Needs at least two characters, so a lone sign stays plain text. The decimal character from
	 * preferences is turned into '.' before the parse test.
	 */
	private void detectLeadingCurrencySign() {
		if(mLiteralStr.length() > 1 && charIsCurrencySign(mLiteralStr.charAt(0)))
		{
			mCurrencySign = mLiteralStr.charAt(0);
			mLiteralStr = mLiteralStr.substring(1);
			try {
				String literalStrTest = mLiteralStr.replace(PreferencesActivity.mDecimalChar, '.');
				parseDouble(literalStrTest);
				mFormat = Format.NUMCURR; //The rest after the currency sign parses as a number
				// Currency numbers default to two decimal places.
				mImplicitPrecision = 2;
			} catch(Exception e) {
				mFormat = Format.NONE;
				mImplicitPrecision = 0;
			}
		}		
	}
	
	public void setLiteralStr(String literalStr, boolean updateDependents) {
		if(!mLocked) {
			// Stored literals are always single-line with no tabs.
			literalStr = literalStr.trim().replace('\t', ' ').replace('\n', ' ');
			// An unchanged literal is still reprocessed if its formula needs updating for format
			// version 3.
			if(!mLiteralStr.equals(literalStr) || (mFormula != null && mFormula.requiresUpdateOnOpen(3))) {
				mLiteralStr = literalStr;
				detectLeadingCurrencySign();
				mNum = null;
				mNumDateDirty = false;
				mFormulaParse = FunctionParse.UNKNOWN;
				if(mFormula != null)
					mFormula.setInputText(mOwner.getTable(), "");
				if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("Evaluating..."))
					this.mEvaluatedStr += "a";
				else if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("evaluating..."))
					this.mEvaluatedStr += "a";
				determineCellType(true);
				// Only a good formula recomputes its value and re-registers the cells it depends
				// on.
				if(mCellType == CellType.FORMULA_GOOD) {
					setNumDirty(false, true);
					updateDependees(mOwner.getTable());
				}
				if(mCellType == CellType.TEXT && (mLiteralStr.length() == 0 || !Formula.isFormulaStartChar(mLiteralStr.charAt(0))))
					setAllDependersDirty();
				drawText();
				mOwner.setContentsChanged(true, false);
				mBitmapDirty = true;
			}
		}
	}
	
	public void setNum(Double num, int precision, boolean setDependersDirty, boolean updateText) {
		boolean changed = false;
		// A value counts as changed on a precision change, a null/non-null switch or a different
		// number.
		if(mImplicitPrecision != precision)
			changed = true;
		else if(mNum == null && num != null || mNum != null && num == null)
			changed = true;
		else if(mNum != null && num != null && !mNum.equals(num))
			changed = true;
		mNum = num;
		// Clearing the evaluated string makes getDisplayStr reformat the new number.
		if(mNum != null)
			mEvaluatedStr = null;
		mFormCal = null;
		mNumDateDirty = false;
		mImplicitPrecision = precision;
		if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("Evaluating..."))
			this.mEvaluatedStr += "b";
		else if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("evaluating..."))
			this.mEvaluatedStr += "b";
		if(changed) {
			//A changed value makes the depender cells dirty as well
			if(setDependersDirty)
				setAllDependersDirty();
			mOwner.setContentsChanged(true, false);
		}
		if(updateText) {
			initSerialization();
			drawText();
			mBitmapDirty = true;
		}		
	}
	public void setNumAndLiteralStr(Double num, int precision, boolean isExponent, boolean isPercent) {
		// Dependers are marked dirty here, so the literal update below skips updating dependents.
		setNum(num, precision, true, false);
		String literalStr = doubleToDecimalFormattedStr(mNum, getPrecision(), isExponent, true);
		if(isPercent)
			literalStr += "%";
		setLiteralStr(literalStr, false);
		initSerialization();
		drawText();
		mBitmapDirty = true;
	}
	
	private void setEvaluatedText(String text) {
		boolean changed = mEvaluatedStr == null || !mEvaluatedStr.equals(text);
		mEvaluatedStr = text;
		if(changed) {
			setAllDependersDirty();
			mOwner.setContentsChanged(true, false);
		}
		initSerialization();
		drawText();
		mBitmapDirty = true;
	}
	
}
