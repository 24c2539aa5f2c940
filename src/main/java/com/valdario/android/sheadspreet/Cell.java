package com.valdario.android.sheadspreet;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class Cell
{
	/**
	 * Resulting order is numbers, then non-empty text, then formula cells of any kind. Numbers
	 * compare by value, and text and formulas compare by display string. An empty TEXT cell as c1
	 * returns 1 against anything. A NaN number compares as 0 against any number.
	 */
	public static int compareCells(Cell c1, Cell c2)
	{
		int result = 1;
		final CellType ct1 = c1.getCellType();
		final CellType ct2 = c2.getCellType();
		if (ct1==CellType.TEXT)
		{
			if (!c1.getLiteralStr().equals(""))
			{
				if (ct2==CellType.TEXT)
				{
					if (c2.getLiteralStr().equals(""))
						result = -1;
					else
						result = c1.getDisplayStr(true).compareTo(c2.getDisplayStr(true));
				}
				else
				if (ct2==CellType.NUMBER)
					result = 1;
				else
					result = -1;
			}
		}
		else
		if (ct1==CellType.NUMBER)
		{
			if (ct2==CellType.TEXT)
				result = -1;
			else
			if (ct2==CellType.NUMBER)
			{
				// NaN fails both tests and falls through to 0.
				if (c1.getNum() < c2.getNum())
					result = -1;
				else
				if (c1.getNum() > c2.getNum())
					result = 1;
				else
					result = 0;
			}
			else
				result = -1;
		}
		else
		if (ct2==CellType.TEXT)
			result = 1;
		else
		if (ct2==CellType.NUMBER)
			result = 1;
		else
			result = c1.getDisplayStr(true).compareTo(c2.getDisplayStr(true));
		
		return result;
	}

	public static final char CURRENCY_CHAR_NONE   = '\0';
	public static final char CURRENCY_CHAR_DOLLAR = '$';
	public static final char CURRENCY_CHAR_CENT   = (char)0x00A2;
	public static final char CURRENCY_CHAR_POUND  = (char)0x00A3;
	public static final char CURRENCY_CHAR_EURO   = (char)0x20AC;
	public static final char CURRENCY_CHAR_YEN    = (char)0x00A5;
	public static final char[] CURRENCY_SIGNS = {CURRENCY_CHAR_DOLLAR, CURRENCY_CHAR_CENT, CURRENCY_CHAR_POUND, CURRENCY_CHAR_EURO, CURRENCY_CHAR_YEN};
	/**
	 * Index 0 is "None", so entries here are one position ahead of CURRENCY_SIGNS.
	 */
	public static final String[] CURRENCY_SIGNS_STR = {"None", "$", CURRENCY_CHAR_CENT + "", CURRENCY_CHAR_POUND + "", CURRENCY_CHAR_EURO + "", CURRENCY_CHAR_YEN + ""};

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
	public static enum Format {
		NONE,
		NUMCURR,
		UNIX_DATE,
		UNIX_TIME,
		UNIX_DATE_TIME
	}
	private static CellAppearance mEmptyCell;
	private static CellAppearance mEmptyCellHeaderBG;
	private static CellAppearance mEmptyCellWhiteBG;
	private static CellAppearance mEmptyCellRedBG;
	/**
	 * bgColor 0 is the normal background, 1 red, 2 header, and any other value white. Each bitmap
	 * is built once from the column width and colors current at that time, and destroyEmptyCells
	 * drops them so the next request rebuilds them.
	 */
	public static Bitmap getEmptyCellBitmap(SpreadSheetActivity ssa, int col, int bgColor) {
		Bitmap mBM;
		if (bgColor==0) {
			if (mEmptyCell==null)
				createEmptyCells(ssa, true, false, false, false);
			mBM = mEmptyCell.getBitmapCanvas().mBM;
		} else
		if (bgColor==1) {
			if (mEmptyCellRedBG==null)
				createEmptyCells(ssa, false, true, false, false);
			mBM = mEmptyCellRedBG.getBitmapCanvas().mBM;
		} else
		if (bgColor==2) {
			if (mEmptyCellHeaderBG==null)
				createEmptyCells(ssa, false, false, true, false);
			mBM = mEmptyCellHeaderBG.getBitmapCanvas().mBM;
		} else {
			if (mEmptyCellWhiteBG==null)
				createEmptyCells(ssa, false, false, false, true);
			mBM = mEmptyCellWhiteBG.getBitmapCanvas().mBM;
		}
		return mBM;
	}
	public static void createEmptyCells(SpreadSheetActivity ssa, boolean normal, boolean red, boolean header, boolean white) {
		if (normal && mEmptyCell==null)
			mEmptyCell = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), PreferencesActivity.mColors[0]);
		if (red && mEmptyCellRedBG==null)
			mEmptyCellRedBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), Color.rgb(192,128,128));
		if (header && mEmptyCellHeaderBG==null)
			mEmptyCellHeaderBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), CellAppearance.getHeaderBackgroundColor());
		if (white && mEmptyCellWhiteBG==null)
			mEmptyCellWhiteBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), Color.rgb(255, 255, 255));
	}
	public static void destroyEmptyCells() {
		mEmptyCellRedBG = null;
		mEmptyCellHeaderBG = null;
		mEmptyCellWhiteBG = null;
		mEmptyCell = null;
	}
	private static String[] mDateFormats1 = {
		"MM/dd/yy",
		"MMM/dd/yy",
		"MMMM/dd/yy",
    "MM/dd/yyyy",
    "MMM/dd/yyyy",
    "MMMM/dd/yyyy",
    "MM-dd-yy",
    "MMM-dd-yy",
    "MMMM-dd-yy",
    "MM-dd-yyyy",
    "MMM-dd-yyyy",
    "MMMM-dd-yyyy",
    "MM.dd.yy",
    "MMM.dd.yy",
    "MMMM.dd.yy",
    "MM.dd.yyyy",
    "MMM.dd.yyyy",
    "MMMM.dd.yyyy"
	};
	private static String[] mDateFormats2 = {
		"dd/MM/yy",
		"dd/MMM/yy",
		"dd/MMMM/yy",     
		"dd/MM/yyyy",
		"dd/MMM/yyyy",
		"dd/MMMM/yyyy",     
		"dd-MM-yy",
		"dd-MMM-yy",
		"dd-MMMM-yy",     
		"dd-MM-yyyy",
		"dd-MMM-yyyy",
		"dd-MMMM-yyyy",     
		"dd.MM.yy",
		"dd.MMM.yy",
		"dd.MMMM.yy",     
		"dd.MM.yyyy",
		"dd.MMM.yyyy",
		"dd.MMMM.yyyy"     
	};
	private static String[] mDateFormats3 = {
		"yy/MM/dd",
		"yy/MMM/dd",
		"yy/MMMM/dd",
		"yyyy/MM/dd",
		"yyyy/MMM/dd",
		"yyyy/MMMM/dd",
		"yy-MM-dd",
		"yy-MMM-dd",
		"yy-MMMM-dd",
		"yyyy-MM-dd",
		"yyyy-MMM-dd",
		"yyyy-MMMM-dd",
		"yy.MM.dd",
		"yy.MMM.dd",
		"yy.MMMM.dd",
		"yyyy.MM.dd",
		"yyyy.MMM.dd",
		"yyyy.MMMM.dd",
		};
	private static String[] mTimeDateFormats = {
		"hh:mm:ss a",
		"h:mm a",
		"HH:mm:ss",
		"HH:mm",
	};
	
	/**
	 * The returned index matches the position in CELL_FORMAT_STRS.
	 */
	public int getFormatIdx() {
		if (mFormat==Format.NONE)
			return 0;
		else
		if (mFormat==Format.NUMCURR)
			return 1;
		else
		if (mFormat==Format.UNIX_DATE)
			return 2;
		else
		if (mFormat==Format.UNIX_TIME)
			return 3;
		else
		if (mFormat==Format.UNIX_DATE_TIME)
			return 4;
		else
			return 0;
	}
	private static Logger mLogger = new Logger("Cel", true);
	public static final String[] CELL_FORMAT_STRS = {"None", "Number", "Unix Date", "Unix Time", "Unix Date & Time"};
	/**
	 * Rewrites scientific notation so exactly one digit precedes the decimal point. With '.' as
	 * the decimal char, "123.45e2" becomes "1.2345e4" and "0.00123e5" becomes "1.23e2". Input
	 * without an 'e' comes back only with the decimal char swapped.
	 */
	public static String cleanUpExponent(String str_) {
		String str = str_;
		try {
			str = str.replace(PreferencesActivity.mDecimalChar, '.');
			// Throws on anything that is not a number, so the catch returns the string without any
			// exponent rewriting.
			Double.valueOf(Cell.parseDouble(str)); //Only done to catch parse errors
		
			str = str.toLowerCase();
			if (str.contains("e")) {
				// Stripping leading zeros makes decimalIdx count integer digits, so "0.5e3"
				// becomes ".5e3" and is handled by the decimalIdx==0 branch.
				while (str.length()>0 && str.startsWith("0"))
					str = str.substring(1);
				int decimalIdx = str.indexOf(PreferencesActivity.mDecimalChar);
				// A mantissa with no decimal point gets one first, so "12e3" becomes "12.e3" and
				// then "1.2e4".
				if (decimalIdx==-1) {
					String mantissa = str.substring(0, str.indexOf('e'));
					mantissa += PreferencesActivity.mDecimalChar;
					str = mantissa + str.substring(str.indexOf('e'));
					decimalIdx = str.indexOf(PreferencesActivity.mDecimalChar);
				}
				if (decimalIdx > 1) {
					Integer exponent = extractExponent(str);
					str = str.substring(0, str.indexOf('e'));
					exponent += (decimalIdx-1);
					String newStr = "";
					newStr += str.charAt(0);
					newStr += PreferencesActivity.mDecimalChar;
					for (int i=1; i<decimalIdx; ++i)
						newStr += str.charAt(i);
					newStr += str.substring(decimalIdx+1);
					newStr += "e"+exponent;
					str = newStr;
				} else
				if (decimalIdx==0) {
					Integer exponent = extractExponent(str);
					str = str.substring(0, str.indexOf('e'));
					// Skips the zeros after the point and lowers the exponent by one per skipped
					// position.
					int shift = 1;
					while (shift<str.length() && str.charAt(shift)=='0')
						++shift;
					exponent -= shift;
					String newStr = "";
					newStr += str.charAt(shift);
					newStr += PreferencesActivity.mDecimalChar;
					newStr += str.substring(shift+1);
					newStr += "e"+exponent;
					str = newStr;
				}
			}
		} catch (Exception e) {
			//Don't actually do anything because the input is garbage and the best bet is to leave it alone
		}
		return str;
	}
	/**
	 * Counts the digits after the decimal char. A trailing '%' and the exponent are ignored.
	 * Trailing zeros are trimmed only when there is no exponent: "3.1400" gives 2, "1.50e3" gives
	 * 2, and "2.5%" gives 1.
	 */
	public static int numberStringPrecision(String str_) {
		String str = str_.toLowerCase();
		int result = 0;
		if (str.length()>0 && str.charAt(str.length()-1)=='%') {
			str = str.substring(0, str.length()-1);
		}
		Integer exponent = extractExponent(str);
		if (exponent!=null) {
			str = str.substring(0, str.indexOf('e'));
		}
		if (exponent==null && str.contains(PreferencesActivity.mDecimalChar+"")) {
			while (str.endsWith("0")) {
				str = str.substring(0, str.length()-1);
			}			
		}
		if (str.contains(PreferencesActivity.mDecimalChar+"")) {
			result = str.length() - 1 - str.lastIndexOf(PreferencesActivity.mDecimalChar);
		}
		return result;
	}
	/**
	 * Integral values give 0. Otherwise 0.25 gives 2 from its Double.toString form.
	 */
	public static int numberPrecision(double num) {
		int result = 0;
		if (num!=Double.NaN && (int)num!=num) {
			result = numberStringPrecision(Double.toString(num));
		}
		return result;
	}
	/**
	 * Returns null when there is no 'e' or the string is not a valid number. "1.5e-3" gives -3.
	 */
	public static Integer extractExponent(String str_) {
		Integer exponent = null;
		try {
			String str = str_.replace(PreferencesActivity.mDecimalChar, '.');
			Cell.parseDouble(str); // compute double validity and force an exception to be thrown here if its invalid
			str = str.toLowerCase();
			if (str.contains("e")) {
				String sub = str.substring(str.indexOf('e')+1);
				exponent = Integer.parseInt(sub);
			}
		} catch (NumberFormatException e) {
			//Don't actually do anything because the input is garbage and the best bet is to leave it alone
			;
		}
		return exponent;
	}
	/**
	 * Precision -1 or -2 means no fixed decimals ("#"). Otherwise precision 3 gives "0.000", and
	 * with useExponent it gives "0.000E0". Locale.US keeps '.' as the separator, which callers
	 * swap for the user's decimal char. Each failed pattern falls back, first without the exponent
	 * and finally to a default DecimalFormat, so this always returns a format.
	 */
	public static DecimalFormat genDecimalFormat(int precision, boolean useExponent) {
		DecimalFormat decFmt = null;
		String decFmtStr = "";
		if (precision==-2 || precision==-1) {
			decFmtStr = "#";
		} else {
			decFmtStr = "0.";
			for (int i=0; i<precision; ++i)
				decFmtStr += '0';
		}
		if (useExponent)
			decFmtStr += 'E'+"0";
		try {
			decFmt = (DecimalFormat)NumberFormat.getInstance(Locale.US);
			try {
				decFmt.applyPattern(decFmtStr);
			} catch (Exception e3) {
				if (decFmtStr.contains("E")) {
					decFmtStr = decFmtStr.substring(0, decFmtStr.indexOf('E'));
					try {
						decFmt.applyPattern(decFmtStr);
					} catch (Exception e4) {
						try {
							decFmt = new DecimalFormat(decFmtStr);
						} catch (Exception e5) {
							if (decFmtStr.contains("E")) {
								decFmtStr = decFmtStr.substring(0, decFmtStr.indexOf('E'));
								try {
									decFmt = new DecimalFormat(decFmtStr);
								} catch (Exception e6) {
									decFmt = new DecimalFormat();
								}
							} else
								decFmt = new DecimalFormat();
						}
					}
				} else {
					try {
						decFmt = new DecimalFormat(decFmtStr);
					} catch (Exception e5) {
						if (decFmtStr.contains("E")) {
							decFmtStr = decFmtStr.substring(0, decFmtStr.indexOf('E'));
							try {
								decFmt = new DecimalFormat(decFmtStr);
							} catch (Exception e6) {
								decFmt = new DecimalFormat();
							}
						} else
							decFmt = new DecimalFormat();
					}
				}
			}
		} catch (ClassCastException e) {
			try {
				decFmt = new DecimalFormat(decFmtStr);
			} catch (Exception e2) {
				if (decFmtStr.contains("E")) {
					decFmtStr = decFmtStr.substring(0, decFmtStr.indexOf('E'));
					try {
						decFmt = new DecimalFormat(decFmtStr);
					} catch (Exception e3) {
						decFmt = new DecimalFormat();
					}
				} else
					decFmt = new DecimalFormat();
			}
		}
		return decFmt;
	}
	/**
	 * Tries the default locale's NumberFormat first and accepts it only if the whole string was
	 * consumed. "1.5e3" stops at the 'e', so it falls back to Double.parseDouble, which
	 * understands exponents. An empty string also ends up there and throws NumberFormatException,
	 * and extractExponent and cleanUpExponent rely on that.
	 */
	public static double parseDouble(String s) {
		double result = 0;
		try {
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault()); // todo cache the object instead of getting one every time
			ParsePosition position = new ParsePosition(0);
			Number d = nf.parse(s, position);
			if (position.getIndex()!=s.length())
				throw new Exception("Not fully parsable.");
			result = d.doubleValue();
		} catch (Exception e) {
			result = Double.parseDouble(s);
		}
		return result;
	}
	/**
	 * Whole numbers print without decimals unless forceOnInts is set. Values outside int range
	 * fail the (int) cast check and are formatted as doubles. A trailing decimal char is removed:
	 * precision 0 gives pattern "0.", and 3.7 formats as "4." and then "4".
	 */
	public static String doubleToDecimalFormattedStr(double num_, int precision, boolean useExponent, boolean forceOnInts) {
		String result = "";
		final double num = num_;
		if (forceOnInts==false && (int)num==num) {
			result = Integer.toString((int)num);
		} else
		if ((precision==-2 || precision==-1) && useExponent==false) {
			result = new Double(num).toString();
		} else {
			DecimalFormat decFmt = genDecimalFormat(precision, useExponent);
			result = decFmt.format(num);
		}		
		result = result.replace('.', PreferencesActivity.mDecimalChar);
		if (result.length()>0 && result.charAt(result.length()-1)==PreferencesActivity.mDecimalChar)
			result = result.substring(0, result.length()-1);
		return result;
	}
	/**
	 * Finds runs of digits and decimal chars and rewrites each integral one to its integer form,
	 * so "x=3.00+2" becomes "x=3+2". Non-integral runs such as "2.5" are kept. The loop index
	 * skips past each run once it is handled.
	 */
	public static String cleanupTrailingDecimals(String str_) {
		String str = str_;
		for (int i=0; i<str.length(); ++i) {
			if (str.charAt(i)==PreferencesActivity.mDecimalChar || Character.isDigit(str.charAt(i))) {
				String subStr = "";
				int endIdx = i;
				while (endIdx<str.length() && (str.charAt(endIdx)==PreferencesActivity.mDecimalChar || Character.isDigit(str.charAt(endIdx)))) {
					subStr += str.charAt(endIdx);
					++endIdx;
				}
				// A lone decimal char cannot be parsed, so it is returned as is.
				if (str.length()==1 && str.charAt(0)==PreferencesActivity.mDecimalChar)
					return str;
				subStr = subStr.replace(PreferencesActivity.mDecimalChar, '.');
				double value = Cell.parseDouble(subStr);
				int value_i = (int)value;
				if (value_i==value) {
					String newSubStr = (new Integer(value_i)).toString();
					if (!newSubStr.equals(subStr)) {
						String origSubStr = subStr;
						subStr = newSubStr;
						// replaceFirst takes a regex, so a '.' must be escaped. With ',' as the
						// decimal char, subStr was converted to '.', so it is converted back
						// before matching the text.
						if (PreferencesActivity.mDecimalChar=='.') {
							origSubStr = origSubStr.replace(".", "\\.");
						} else {
							origSubStr = origSubStr.replace(".", ",");
						}
						// Only the first occurrence of the run's text is replaced.
						str = str.replaceFirst(origSubStr, subStr);
						i += subStr.length()-1;
					} else {
						i += subStr.length()-1;
					}
				} else {
					i += subStr.length()-1;
				}
			}
		}
		return str;
	}
	/**
	 * Links to dependees and dependers are resolved by coordinate in the given table, not copied
	 * as references, and each link is added in both directions. A coordinate with no cell in that
	 * table drops the link.
	 */
	public Cell clone(Table table) {
		Cell result = new Cell(mOwner, mRow, mCol);
		
		result.mLocked = mLocked;
		result.mDieing = mDieing;
		result.mIsActiveTable = mIsActiveTable;
		result.mOwner = mOwner;
		result.mRow = mRow;
		result.mCol = mCol;
		result.mLiteralStr = mLiteralStr;
		result.mEvaluatedStr = mEvaluatedStr;
		result.mNum = mNum;
		result.mFormCal = mFormCal;
		result.mFormatPrecision = mFormatPrecision;
		result.mImplicitPrecision = mImplicitPrecision;
		result.mNumDateDirty = mNumDateDirty;
		result.mBitmapDirty = mBitmapDirty;
		result.mFormulaParse = mFormulaParse;
		result.mCellType = mCellType;
		result.mFocused = mFocused;
		result.mDependerBG = mDependerBG;
		result.mSerialization = mSerialization;
		result.mSerializationNeeded = mSerializationNeeded;

		if (mFormula!=null)
			result.mFormula = mFormula.clone();
		
		System.arraycopy(mDependeeFrame, 0, result.mDependeeFrame, 0, mDependeeFrame.length);
		
		for (Cell dependee : mFormulaDependees) {
			int[] coord = dependee.getCoord();
			Cell r = table.getCell(coord[0], coord[1], false);
			if (r!=null) {
				if (!result.mFormulaDependees.contains(r))
					result.mFormulaDependees.add(r);
				if (!r.mFormulaDependers.contains(result))
					r.mFormulaDependers.add(result);
			}
		}
		for (Cell depender : mFormulaDependers) {
			int[] coord = depender.getCoord();
			Cell r = table.getCell(coord[0], coord[1], false);
			if (r!=null) {
				if (!result.mFormulaDependers.contains(r))
					result.mFormulaDependers.add(r);
				if (!r.mFormulaDependees.contains(result))
					r.mFormulaDependees.add(result);
			}			
		}
		
		// The appearance is repointed to the copy so it does not keep drawing the original cell.
		result.mAppearance = mAppearance.clone();
		result.mAppearance.setCell(result);
		return result;
	}
	/**
	 * With a null owner, no appearance is created and no change is reported.
	 */
	public Cell(SpreadSheetActivity owner, int row, int col) {
		mRow = row;
		mCol = col;
		mOwner = owner;
		if (mOwner!=null) {
			mOwner.setContentsChanged(true, false);
			mAppearance = new CellAppearance(mOwner, this);
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	/**
	 * The editor is detached before mOwner is nulled, because the check needs mOwner. Depender
	 * links are broken from their side before this cell's own set is cleared.
	 */
	public void prepareToDie() {
		if (mOwner!=null)
			mOwner.setContentsChanged(true, false);
		try {
			if (mOwner!=null && mOwner.getCellEditor()!=null && mOwner.getCellEditor().getCell()==this)
				mOwner.getCellEditor().setCell(null);
			mOwner = null;
			mDieing = true;
			removeAllDependees();
			Iterator<Cell> iter = getDependersIter();
			while (iter.hasNext()) {
				try {
					iter.next().removeDependee(this);
				} catch (ConcurrentModificationException e) {
					// A concurrent change is only logged, and the remaining dependers are still
					// visited.
					Write.writeErrLog("ConcurrentModificationException", e);
				}
			}
			mFormulaDependers.clear();
		} catch (Exception e) {
			Write.writeErrLog("Exception while preparing Cell to die", e);
		}
	}
	public void setIsActiveTable(boolean state) {
		mIsActiveTable = state;
	}
	public boolean getLocked() {
		return mLocked;
	}
	public int[] getCoord() {
		return new int[]{mRow, mCol};
	}
	public boolean getDieing() {
		return mDieing;
	}
	public boolean getIsActiveTable() {
		return mIsActiveTable;
	}
	public CellAppearance getCellAppearance() {
		return mAppearance;
	}
	public CellType getCellType() {
		return mCellType;
	}
	public boolean[] getDependeeFrame() {
		return mDependeeFrame;
	}
	public boolean getFocusBG() {
		return mFocused;
	}
	public boolean getDependerBG() {
		return mDependerBG;
	}
	public boolean isOrHasNum() {
		return mNum!=null;
	}
	/**
	 * Returns 0.0 when the cell holds no number, so use isOrHasNum to tell that apart from a real
	 * zero.
	 */
	public double getNum() {
		if (mNum==null)
			return 0.0;
		else
		if (mNum.isNaN())
			return Double.NaN;
		else
			return mNum.doubleValue();
	}
	public Formula.FormattedCalendar getFormCal() {
		return mFormCal;
	}
	public Format getFormat() {
		return mFormat;
	}
	private boolean mDieing = false;
	private boolean mIsActiveTable = true;
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;
	private int mRow = -1;
	private int mCol = -1;
	private boolean mLocked = false;
	private String mLiteralStr = "";     // The string as the user entered it
	private String mEvaluatedStr = "";   // The string as internally evaluated
	private Formula mFormula = null;
	private Double mNum = null;
	private Formula.FormattedCalendar mFormCal = null;
	private char mCurrencySign = CURRENCY_CHAR_NONE;
	/**
	 * -1 means no fixed precision, as genDecimalFormat reads it.
	 */
	private int mFormatPrecision = -1;
	private int mImplicitPrecision = 0;
	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;
	private FunctionParse mFormulaParse = FunctionParse.UNKNOWN;
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
	private Format mFormat = Format.NONE;
	private boolean[] mDependeeFrame = new boolean[4];
	private boolean mFocused = false;
	private boolean mDependerBG = false;

	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>(); // cells that may influence this cell
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>(); // cells that may be influenced by this cell
	private String mSerialization = "";
	private boolean mSerializationNeeded = false;
}
