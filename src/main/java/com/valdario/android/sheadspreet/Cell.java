/*
 * Holds one spreadsheet cell: the text as typed, what that text parses to (plain text, a number
 * with an optional currency sign or percent, or a formula), the computed result and the bitmap
 * that shows it. New text goes through setLiteralStr, which normalizes it and calls
 * determineCellType; formulas are parsed in determineFormulaValidity and computed later in
 * evaluate. Dependee and depender sets link cells in both directions, so a change spreads through
 * setAllDependersDirty and setNumDirty to the formulas that read the cell. State changes call
 * initSerialization to queue the cell with its owner, and getString then writes the record lazily
 * in the format chosen by PreferencesActivity; the fromString_ffv_* readers rebuild a cell and its
 * links from such a record. Static helpers parse and format locale numbers and rewrite exponents,
 * and nested comparators order cells for sorting.
 */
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
import java.util.GregorianCalendar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;
import org.apache.http.impl.cookie.DateUtils;
import java.util.List;
import java.util.Comparator;

public class Cell
{
	/**
	 * Orders two cells by type first: numbers come before non-empty text, and non-empty text comes
	 * before any formula type. Two numbers are compared by value; two text cells, or two formula
	 * cells, are compared by their display strings. Example: a NUMBER holding 3 against a NUMBER
	 * holding 7 gives -1, and a NUMBER against any TEXT gives -1. A TEXT cell with an empty
	 * literal on the left keeps the starting value 1, so it sorts after the other cell. The
	 * display-string branches call getDisplayStr, which needs an owner and an active table.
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
					// An empty second text cell sorts after a non-empty first one, hence -1.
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
				// Compared through getNum, so a NaN value makes both tests false and the result is
				// 0 against any number.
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

	/**
	 * Marks "no sign"; it is not in CURRENCY_SIGNS, so charIsCurrencySign never treats it as a
	 * sign.
	 */
	public static final char CURRENCY_CHAR_NONE   = '\0';
	public static final char CURRENCY_CHAR_DOLLAR = '$';
	public static final char CURRENCY_CHAR_CENT   = (char)0x00A2;
	public static final char CURRENCY_CHAR_POUND  = (char)0x00A3;
	public static final char CURRENCY_CHAR_EURO   = (char)0x20AC;
	public static final char CURRENCY_CHAR_YEN    = (char)0x00A5;
	/**
	 * Signs that detectLeadingCurrencySign and determineCellType accept as the first character of
	 * an entry.
	 */
	public static final char[] CURRENCY_SIGNS = {CURRENCY_CHAR_DOLLAR, CURRENCY_CHAR_CENT, CURRENCY_CHAR_POUND, CURRENCY_CHAR_EURO, CURRENCY_CHAR_YEN};
	/**
	 * Menu labels: index 0 means no sign, and index i+1 holds the same sign as CURRENCY_SIGNS[i],
	 * which getCurrencySignIdx relies on when it matches mCurrencySign against this array.
	 */
	public static final String[] CURRENCY_SIGNS_STR = {"None", "$", CURRENCY_CHAR_CENT + "", CURRENCY_CHAR_POUND + "", CURRENCY_CHAR_EURO + "", CURRENCY_CHAR_YEN + ""};

	/**
	 * Parse state stored through setFormulaParse; setLiteralStr resets it to UNKNOWN whenever the
	 * text changes.
	 */
	public static enum FunctionParse {
		UNKNOWN,
		BAD,
		GOOD
	}
	/**
	 * What determineCellType or determineFormulaValidity made of the literal text. The serializers
	 * write these as the digits 0 to 6 in declaration order and the readers map the digits back
	 * the same way, so reordering or inserting constants changes what saved records mean.
	 */
	public static enum CellType {
		TEXT,
		NUMBER,
		FORMULA_GOOD,
		FORMULA_INVALID_FUNCTION,
		FORMULA_GOOD_CYCLE,
		FORMULA_INVALID_NUM_FTN_ARGS,
		FORMULA_BAD
	}
	/**
	 * Display format of a cell. The digits 0 to 4 used by getFormatIdx, getClipSerialization and
	 * the serializers, and the positions in CELL_FORMAT_STRS, all follow this declaration order.
	 * The UNIX_ formats make getFormattedNumber read the number as epoch milliseconds.
	 */
	public static enum Format {
		NONE,
		NUMCURR,
		UNIX_DATE,
		UNIX_TIME,
		UNIX_DATE_TIME
	}
	/**
	 * Shared appearances for blank cells in four backgrounds, built lazily. Each keeps the column
	 * width and minimum height read when it was created until destroyEmptyCells drops it.
	 */
	private static CellAppearance mEmptyCell;
	private static CellAppearance mEmptyCellHeaderBG;
	private static CellAppearance mEmptyCellWhiteBG;
	private static CellAppearance mEmptyCellRedBG;
	/**
	 * Returns the bitmap of a shared blank cell, building only the requested appearance on first
	 * use. bgColor picks the background: 0 the unfocused preference colour, 1 the mEmptyCellRedBG
	 * colour, 2 the header colour, and any other value white. Every caller gets the same Bitmap
	 * object for a given background, so drawing on it changes it for all of them.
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
	/**
	 * Each flag builds its appearance only while that appearance is still null, so repeated calls
	 * keep the existing ones. All use PreferencesActivity.mInitialColWidth and the owner's minimum
	 * cell height with padding.
	 */
	public static void createEmptyCells(SpreadSheetActivity ssa, boolean normal, boolean red, boolean header, boolean white) {
		if (normal && mEmptyCell==null)
			mEmptyCell = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG]);
		if (red && mEmptyCellRedBG==null)
			mEmptyCellRedBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), Color.rgb(192,128,128));
		if (header && mEmptyCellHeaderBG==null)
			mEmptyCellHeaderBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), CellAppearance.getHeaderBackgroundColor());
		if (white && mEmptyCellWhiteBG==null)
			mEmptyCellWhiteBG = new CellAppearance(ssa, PreferencesActivity.mInitialColWidth, ssa.getMinCellHeightWithPadding(), Color.rgb(255, 255, 255));
	}
	/**
	 * Drops all four cached appearances; the next getEmptyCellBitmap call rebuilds the one it
	 * needs from the current preference values.
	 */
	public static void destroyEmptyCells() {
		mEmptyCellRedBG = null;
		mEmptyCellHeaderBG = null;
		mEmptyCellWhiteBG = null;
		mEmptyCell = null;
	}
	/**
	 * Month-first date patterns in SimpleDateFormat syntax, tried by postAnalyzeText when
	 * PreferencesActivity.mDateFormat is 0 or 1. Each month form (MM, MMM, MMMM) appears with
	 * slash, dash and dot separators and with two- and four-digit years.
	 */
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
	/**
	 * Day-first variants of the same patterns, tried when mDateFormat is 2.
	 */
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
	/**
	 * Year-first variants of the same patterns, tried when mDateFormat is 3.
	 */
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
	/**
	 * Time-of-day patterns, twelve-hour with an am/pm marker and twenty-four-hour, tried by
	 * postAnalyzeText only after no date pattern matched.
	 */
	private static String[] mTimeDateFormats = {
		"hh:mm:ss a",
		"h:mm a",
		"HH:mm:ss",
		"HH:mm",
	};
	
	/**
	 * Maps mFormat to its position in CELL_FORMAT_STRS so the index can select the matching label;
	 * an unmatched value falls back to 0, the "None" entry.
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
	/**
	 * Labels for the Format constants in declaration order; formatStrToFormat maps them back.
	 */
	public static final String[] CELL_FORMAT_STRS = {"None", "Number", "Unix Date", "Unix Time", "Unix Date & Time"};
	/**
	 * Rewrites a numeric string in exponent form so that its mantissa has exactly one digit before
	 * the decimal char, adjusting the exponent to keep the value. A string without an e comes back
	 * lowercased but otherwise unchanged; on any exception the string is returned as it stood when
	 * the exception was thrown. It works with PreferencesActivity.mDecimalChar throughout and
	 * leaves a lowercase e, which determineCellType later upper-cases.
	 */
	public static String cleanUpExponent(String str_) {
		String str = str_;
		try {
			// Throws on anything that is not a number, so the catch returns the string without any
			// exponent rewriting. The literal keeps its decimal char, which the rewriting looks for.
			Double.valueOf(Cell.parseDouble(str.replace(PreferencesActivity.mDecimalChar, '.'))); //Only done to catch parse errors
		
			// Lowercased so that both e and E are found by the same test below.
			str = str.toLowerCase();
			if (str.contains("e")) {
				// Leading zeros are dropped so the digit counts below start at the first
				// significant digit; 007e2 becomes 7e2.
				while (str.length()>0 && str.startsWith("0"))
					str = str.substring(1);
				int decimalIdx = str.indexOf(PreferencesActivity.mDecimalChar);
				// A mantissa without a decimal char gets one just before the e, so 12e3 becomes
				// 12.e3 and the shifting below treats both forms alike.
				if (decimalIdx==-1) {
					String mantissa = str.substring(0, str.indexOf('e'));
					mantissa += PreferencesActivity.mDecimalChar;
					str = mantissa + str.substring(str.indexOf('e'));
					decimalIdx = str.indexOf(PreferencesActivity.mDecimalChar);
				}
				// Two or more digits before the decimal char: the char moves left to follow the
				// first digit and the exponent grows by the places moved, decimalIdx - 1. Example
				// with '.': 123.45e2 has decimalIdx 3, the exponent becomes 2 + 2 = 4, and the
				// result is 1.2345e4. For 12e3, now 12.e3, the result is 1.2e4.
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
	 * Counts the digits after the decimal char in a number string; determineCellType stores the
	 * count as the implicit precision. A trailing % and any exponent part are removed first, and
	 * trailing zeros are dropped only when there is no exponent. Examples with '.': 3.1400 gives
	 * 2, 12.50% gives 1, 1.50e3 keeps its zero and gives 2, and 100 gives 0.
	 */
	public static int numberStringPrecision(String str_) {
		String str = str_.toLowerCase();
		int result = 0;
		// The % marks the percent form and is not a digit of the number, so it is removed before
		// counting.
		if (str.length()>0 && str.charAt(str.length()-1)=='%') {
			str = str.substring(0, str.length()-1);
		}
		// Exponent digits are not counted; only the mantissa before the e is kept.
		Integer exponent = extractExponent(str);
		if (exponent!=null) {
			str = str.substring(0, str.indexOf('e'));
		}
		// Zeros are only stripped when a decimal char is present, so the zeros of an integer such
		// as 100 stay.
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
	 * Precision of a double read from its Double.toString text with '.' swapped for the decimal
	 * char. A value equal to its int cast gives 0 without any formatting, and 0.125 gives 3. A
	 * whole value beyond the int range never equals its int cast, so it takes the string path:
	 * with '.' as decimal char, 1e10 prints as 1.0E10 and gives 1.
	 */
	public static int numberPrecision(double num) {
		int result = 0;
		if (num!=Double.NaN && (int)num!=num) {
			result = numberStringPrecision(Double.toString(num).replace('.', PreferencesActivity.mDecimalChar));
		}
		return result;
	}
	/**
	 * Returns the integer after the e of a valid number string, or null when the string has no
	 * exponent or does not parse. The decimal char is swapped for '.' before parseDouble checks
	 * the whole string, so 1,5e-3 with ',' as decimal char gives -3. Only NumberFormatException is
	 * caught; a null argument throws out of this method.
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
	 * Builds a US-locale DecimalFormat: precision -1 or -2 gives the pattern "#", any other
	 * precision gives "0." followed by that many zeros, and useExponent appends "E0". Example:
	 * precision 3 with an exponent gives "0.000E0", which formats 1500 as 1.500E3. If a pattern is
	 * rejected, the fallbacks drop the exponent part, then try a fresh DecimalFormat, and end with
	 * the default DecimalFormat. The US locale keeps '.' as separator in the output;
	 * doubleToDecimalFormattedStr swaps it for the preference decimal char.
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
			// NumberFormat.getInstance is declared to return NumberFormat; the ClassCastException
			// branch below covers an instance that is not a DecimalFormat.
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
	 * Parses with the default-locale NumberFormat and accepts the result only when the whole
	 * string was consumed; otherwise, or on any exception, Double.parseDouble decides. Its
	 * NumberFormatException is what callers catch to reject input as not a number. An empty string
	 * is fully "consumed" with a null result, so the doubleValue call throws and the fallback then
	 * throws NumberFormatException.
	 */
	public static double parseDouble(String s) {
		double result = 0;
		try {
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault()); // todo cache the object instead of getting one every time
			ParsePosition position = new ParsePosition(0);
			Number d = nf.parse(s, position);
			// A partial parse is rejected here: 12abc stops after 12 at index 2, not 5, so
			// Double.parseDouble gets the full string and throws.
			if (position.getIndex()!=s.length())
				throw new Exception("Not fully parsable.");
			result = d.doubleValue();
		} catch (Exception e) {
			result = Double.parseDouble(s);
		}
		return result;
	}
	public static String doubleToDecimalFormattedStr(double num_, int precision, boolean useExponent, boolean forceOnInts) {
		String result = "";
		final double num = num_;
		// The int cast only matches values within the int range; larger whole numbers take the
		// formatted paths below.
		if (forceOnInts==false && (int)num==num) {
			result = Integer.toString((int)num);
		} else
		if ((precision==-2 || precision==-1) && useExponent==false) {
			result = new Double(num).toString();
		} else {
			DecimalFormat decFmt = genDecimalFormat(precision, useExponent);
			result = decFmt.format(num);
		}		
		// Both Double.toString and the US-locale DecimalFormat use '.', which is the char swapped
		// here.
		result = result.replace('.', PreferencesActivity.mDecimalChar);
		// Drops one trailing decimal char left by formatting, so output such as 5. becomes 5.
		if (result.length()>0 && result.charAt(result.length()-1)==PreferencesActivity.mDecimalChar)
			result = result.substring(0, result.length()-1);
		return result;
	}
	/**
	 * Scans for runs of digits and decimal chars and rewrites each run whose value is a whole
	 * number as a plain integer, leaving all other text alone. Example with '.': x=3.00+2.5
	 * becomes x=3+2.5, while the run 2.5 stays. The run is replaced through replaceFirst, a regex
	 * call, which is why a '.' is escaped first; with another decimal char the '.' used for
	 * parsing is turned back into that char so the text in the string matches. A run that does not
	 * parse, such as one holding two decimal chars, makes parseDouble throw out of this method.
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
				// A string made of nothing but the decimal char is returned as it is instead of
				// being parsed.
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
						if (PreferencesActivity.mDecimalChar=='.') {
							origSubStr = origSubStr.replace(".", "\\.");
						} else {
							origSubStr = origSubStr.replace(".", ",");
						}
						str = str.replaceFirst(origSubStr, subStr);
						// After the replacement the run is shorter; this moves i to its last char
						// so the loop's ++i continues right after it.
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
	 * Copies this cell into a new cell for the given table: most scalar fields are copied, the
	 * formula and appearance are cloned, and the formula links are rebuilt against the cells that
	 * table holds at the same coordinates. Links are added in both directions, and coordinates for
	 * which getCell(..., false) returns null are dropped. The new cell has the same mOwner. The
	 * constructor call already creates an appearance and marks the owner changed; that appearance
	 * is then replaced by the clone.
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
		result.mFormat = mFormat;
		result.mCurrencySign = mCurrencySign;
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
		
		// Copied into the new cell's own array, so later frame changes on one cell do not show on
		// the other.
		System.arraycopy(mDependeeFrame, 0, result.mDependeeFrame, 0, mDependeeFrame.length);
		
		// Each dependee is found again in the target table by coordinate, and the new cell is also
		// added to that cell's depender set so both sides agree.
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
		
		// The cloned appearance is pointed at the new cell so it draws that cell's state.
		result.mAppearance = mAppearance.clone();
		result.mAppearance.setCell(result);
		return result;
	}
	/**
	 * With an owner, the owner is told its contents changed and a CellAppearance is created with
	 * the background for the unfocused, non-depender state. With a null owner mAppearance stays
	 * null, so methods that touch it, such as clone, isContentBlank, setOwner or getUpdatedBitmap,
	 * cannot be used on such a cell.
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
	 * Detaches the cell before removal: releases the cell editor if it holds this cell, clears
	 * mOwner, sets mDieing, then unlinks both directions of every formula link. Clearing mOwner
	 * first means the initSerialization calls made while unlinking do nothing for this cell,
	 * getDependeeCoordsFromFormula returns an empty set, and setAllDependersDirty stops after the
	 * direct dependers without visiting the table's row and column dependers. Exceptions are
	 * logged rather than thrown, so a failure part way leaves the remaining links in place.
	 */
	public void prepareToDie() {
		if (mOwner!=null)
			mOwner.setContentsChanged(true, false);
		try {
			// The editor is released first, while mOwner is still set and can reach it.
			if (mOwner!=null && mOwner.getCellEditor()!=null && mOwner.getCellEditor().getCell()==this)
				mOwner.getCellEditor().setCell(null);
			mOwner = null;
			mDieing = true;
			removeAllDependees();
			// Each depender forgets this cell through removeDependee, which also marks that
			// depender's own dependers dirty. This cell's set is only read in the loop and is
			// cleared in one step afterwards.
			Iterator<Cell> iter = getDependersIter();
			while (iter.hasNext()) {
				try {
					iter.next().removeDependee(this);
				} catch (ConcurrentModificationException e) {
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
	/**
	 * Returns a new {row, col} array on each call, so callers may change it without affecting the
	 * cell.
	 */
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
	/**
	 * True whenever mNum is set; getNum returns 0.0 for a missing number, so this is the way to
	 * tell an empty value from zero.
	 */
	public boolean isOrHasNum() {
		return mNum!=null;
	}
	/**
	 * A null mNum reads as 0.0; NaN is passed through as NaN.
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
	/**
	 * Set only by prepareToDie; it makes getDependeeCoordsFromFormula return an empty set and
	 * determineFormulaValidity return at once.
	 */
	private boolean mDieing = false;
	/**
	 * getDisplayStr asserts this is true before building any text.
	 */
	private boolean mIsActiveTable = true;
	/**
	 * Activity that owns the table; most methods expect it to be set, and prepareToDie clears it.
	 */
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;
	/**
	 * Position in the table, -1 until assigned; addDepender passes the depender on to the table
	 * when either part is -1.
	 */
	private int mRow = -1;
	private int mCol = -1;
	/**
	 * When set, setLiteralStr, setFormat and setFromSerializedClip do nothing; serialize_ffv_8
	 * writes it as the first field.
	 */
	private boolean mLocked = false;
	private String mLiteralStr = "";     // The string as the user entered it
	/**
	 * Null means no text is stored for the current value; getDisplayStr then builds it from mNum
	 * or mFormCal. setNum clears it whenever a non-null number is stored.
	 */
	private String mEvaluatedStr = "";   // The string as internally evaluated
	/**
	 * Parsed formula, null for TEXT and NUMBER cells; determineFormulaValidity feeds new text to
	 * an existing one instead of building a new one.
	 */
	private Formula mFormula = null;
	/**
	 * Numeric value, or null when the cell or the formula result is not a number; boxed so that
	 * null can mean no value.
	 */
	private Double mNum = null;
	/**
	 * Date or time result of a formula; setNum clears it, and setDate clears mNum.
	 */
	private Formula.FormattedCalendar mFormCal = null;
	/**
	 * Currency sign kept apart from mLiteralStr: detectLeadingCurrencySign moves a leading sign
	 * here, and the serializers write it back in front of the literal.
	 */
	private char mCurrencySign = CURRENCY_CHAR_NONE;
	/**
	 * Precision chosen through setFormat; -1 means none, and getPrecision then falls back to
	 * mImplicitPrecision.
	 */
	private int mFormatPrecision = -1;
	/**
	 * Digits after the decimal char as the value was entered or computed, set by determineCellType
	 * and setNum.
	 */
	private int mImplicitPrecision = 0;
	/**
	 * True while a formula's number or date result is out of date; getDisplayStr shows the
	 * capitalised placeholder then, and setNumDirty only spreads to dependers when this flag goes
	 * from false to true.
	 */
	private boolean mNumDateDirty = false;
	/**
	 * Starts true so the first getUpdatedBitmap draws; drawBitmap clears it only after a
	 * successful draw.
	 */
	private boolean mBitmapDirty = true;
	private FunctionParse mFormulaParse = FunctionParse.UNKNOWN;
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
	private Format mFormat = Format.NONE;
	/**
	 * Frame edges in the order LEFT, TOP, RIGHT, BOTTOM, as set by setFrame.
	 */
	private boolean[] mDependeeFrame = new boolean[4];
	/**
	 * Both flags feed CellAppearance.setAutoBackgroundColor; isBlank also treats a focused cell as
	 * not blank.
	 */
	private boolean mFocused = false;
	private boolean mDependerBG = false;

	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>(); // cells that may influence this cell
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>(); // cells that may be influenced by this cell
	/**
	 * Cached record in the current file format; initSerialization empties it and getString refills
	 * it while mSerializationNeeded is set.
	 */
	private String mSerialization = "";
	private boolean mSerializationNeeded = false;
	/**
	 * Reverse of CELL_FORMAT_STRS: an exact, case-sensitive label match gives its Format, and any
	 * other string gives NONE.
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
	
	public int getFormatPrecision() {
		return mFormatPrecision;
	}
	/**
	 * Precision used for display: the format precision when one is set, else the implicit one. For
	 * a percentage the format precision is raised by 2 because the value is stored divided by 100;
	 * getFormattedNumber takes the 2 off again after multiplying by 100. Example: a format
	 * precision of 1 on 12.5% gives 3 here, and the cell shows 12.5%.
	 */
	public int getPrecision() {
		if(mFormatPrecision == -1)
			return mImplicitPrecision;
		if(!this.getIsPercentage())
			return mFormatPrecision;
		else
			return mFormatPrecision + 2;
	}
	
	/**
	 * Exponent display follows the input: a NUMBER uses it when its literal has an e part, a good
	 * formula asks its Formula, and every other type returns false.
	 */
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
	 * A good formula without a sign of its own reports the sign its Formula gives.
	 */
	public char getCurrencySign() {
		if(mCellType != CellType.FORMULA_GOOD)
			return mCurrencySign;
		else
			return mCurrencySign != CURRENCY_CHAR_NONE ? mCurrencySign : mFormula.getCurrencySign();
	}
	/**
	 * Position of mCurrencySign in CURRENCY_SIGNS_STR, with 0 for no sign; '$' gives 1. A sign not
	 * in the list runs the loop to the end and returns the array length, 6. Only the cell's own
	 * sign is looked at, not one a formula reports.
	 */
	public int getCurrencySignIdx() {
		int ndx = 0;
		if(mCurrencySign != CURRENCY_CHAR_NONE) {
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
	 * True when ffv is 3 or lower and the formula has absolute cell references; otherwise a good
	 * formula decides through requiresUpdateOnOpen(ffv). Cells without a formula return false. The
	 * else belongs to the inner if, so the FORMULA_GOOD test only runs when the first condition
	 * fails.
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
	
	/**
	 * A cell without a formula never reports such functions.
	 */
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
	
	/**
	 * No visible content: the literal is blank after trimming, no format is set, and the
	 * appearance reports itself blank.
	 */
	public boolean isContentBlank() {
		return mLiteralStr.trim().equals("") && mFormat == Format.NONE && mAppearance.isBlank();
	}
	
	/**
	 * Blank content alone is not enough: a cell that other formulas depend on, or that has focus,
	 * counts as non-blank, so the serializers still write a record for it.
	 */
	public boolean isBlank() {
		return isContentBlank() && mFormulaDependers.isEmpty() && !mFocused;
	}
	
	/**
	 * Text to draw for the cell. The owner's focused cell shows its literal so it can be edited.
	 * Otherwise a NUMBER is formatted by getFormattedNumber, TEXT and the invalid formula types
	 * show the literal with any currency sign in front, and a good formula shows its result; with
	 * selecting false a focused good formula shows its literal as well. A formula's result text is
	 * built lazily here and kept in mEvaluatedStr.
	 */
	public String getDisplayStr(boolean selecting) {
		MyAssert.assrt(mIsActiveTable);
		String const_text = null;
		if(mOwner.getFocusedRowIdx() == mRow && mOwner.getFocusedColIdx() == mCol) {
			const_text = mLiteralStr;
		}
		else {
			if(mCellType != CellType.FORMULA_GOOD) {
				if(mCellType == CellType.NUMBER)
					const_text = getFormattedNumber();
				else {
					const_text = "";
					// The sign shows only with a non-empty literal, so a cell that has a sign but
					// no text stays empty.
					if(mCurrencySign != CURRENCY_CHAR_NONE && mLiteralStr.length() > 0)
						const_text += mCurrencySign;
					const_text += mLiteralStr;
				}
			}
			else {
				if(!selecting && mFocused)
					const_text = mLiteralStr;
				else {
					// A stale result is not computed here: the placeholder is shown, and
					// setNumDirty with force reports the cell to the owner and asks it to clean
					// formulas.
					if(mNumDateDirty) {
						mLogger.v(0, "getDisplayStr", "Setting 'Evaluating...' for cell " + mOwner.getCellCoordStr(this));
						mEvaluatedStr = "Evaluating...";
						setNumDirty(true, true);
					}
					else if(mEvaluatedStr == null) { //Evaluated text not explicitly set
						if(mNum != null) { //Result was numeric
							String newEvaluatedStr;
							// A NaN result is shown as the word NaN instead of being formatted.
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
							// Neither a number nor a date is available, so the lower-case
							// placeholder is shown; unlike the capitalised one it does not mark
							// the cell dirty.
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
	
	/**
	 * Builds display text from mNum, so mNum must be set. For the UNIX_ formats a whole value is
	 * read as epoch milliseconds in the default time zone and shown through FormattedCalendar, and
	 * a fractional value gives an empty string. Otherwise the currency sign goes in front and the
	 * number gets getPrecision digits, forced even on integers. A percentage is multiplied by 100,
	 * formatted with two digits fewer and given a trailing %. Example: the literal $3 gives sign
	 * '$', implicit precision 2 and the text $3.00.
	 */
	private String getFormattedNumber() {
		String numericStr = "";
		char currencySign = mCurrencySign;
		// A good formula with no sign of its own uses the one its Formula reports.
		if(mCurrencySign == CURRENCY_CHAR_NONE && mCellType == CellType.FORMULA_GOOD && mFormula != null)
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
		if(mFormat == Format.UNIX_DATE || mFormat == Format.UNIX_TIME || mFormat == Format.UNIX_DATE_TIME) {
			// Only a whole number of milliseconds is shown as a date or time; other values leave
			// the text empty.
			if((long)mNum.doubleValue() == mNum.doubleValue()) {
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
				numericStr = new StringBuilder(""+(currencySign != CURRENCY_CHAR_NONE ? currencySign : "")).append(doubleToDecimalFormattedStr(mNum, getPrecision(), exponent, true)).toString();
			else
				numericStr = new StringBuilder(numericStr).append(currencySign != CURRENCY_CHAR_NONE ? currencySign : "").append(doubleToDecimalFormattedStr(mNum * 100, getPrecision()-2, exponent, true)).append("%").toString();
		}
		return numericStr;
	}
	
	/**
	 * Packs format, precision, currency sign, style and literal into one clipboard string read
	 * back by setFromSerializedClip: a format digit, the precision and ',', the sign or '_',
	 * serif, bold and italic bits, the text size and ',', the auto-colour bit, the text colour and
	 * ',', the background colour and ',', then the literal. Example: NUMCURR, precision 2, '$',
	 * bold only, size 14, auto colour on, no style colours and literal 12.5 give
	 * 12,$01014,10,0,12.5. The literal goes last and is taken whole, so commas in it survive.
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
		// The literal no longer holds the sign, since detectLeadingCurrencySign moved it into
		// mCurrencySign, so the sign gets a slot of its own.
		clipStr += mCurrencySign != CURRENCY_CHAR_NONE ? mCurrencySign : '_';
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
	 * Reads the string written by getClipSerialization field by field, with pos moving past each
	 * field and its comma. An unknown format digit leaves NONE. With the auto-colour bit set both
	 * colours become null so the appearance picks them. A locked cell or an empty string is left
	 * alone; a clip without one of its commas makes substring throw out of this method.
	 */
	public void setFromSerializedClip(String clipStr) {
		if(!mLocked && clipStr.length() != 0) {
			int pos = 0;
			Cell.Format format = Cell.Format.NONE;
			// The format digit is the first character; pos moves past it.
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
			// Each comma-terminated field is cut from pos to the next comma, and pos skips the
			// field and that comma.
			tempStr = clipStr.substring(pos, clipStr.indexOf(',', pos));
			pos += tempStr.length() + 1;
			int precision = Integer.parseInt(tempStr);
			char currencySign = clipStr.charAt(pos++);
			if(currencySign == '_')
				currencySign = CURRENCY_CHAR_NONE;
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
			if(autoColor) {
				textColor = null;
				bgColor = null;
			}
			// The literal is set before the format, so the clip's format, precision and sign
			// replace anything setLiteralStr derived from the text.
			setLiteralStr(clipStr.substring(pos), true);
			setFormat(null, format, precision, currencySign, serif, bold, italic, textSize, textColor, bgColor);
		}
	}
	
	/**
	 * Points the cell and its appearance at a new owner; mAppearance must already exist.
	 */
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
	 * Returns the current bitmap, redrawing first when mBitmapDirty is set. Null comes back when
	 * no bitmap canvas is attached, or when drawing did not succeed and the flag is still set.
	 */
	public Bitmap getUpdatedBitmap(boolean markFrozen, boolean debug) {
		Bitmap bitmap = null;
		if(mAppearance.getBitmapCanvas() != null) {
			if(mBitmapDirty)
				drawBitmap(markFrozen, debug);
			if(!mBitmapDirty)
				bitmap = mAppearance.getUpdatedBitmap(mOwner.getColWidth(mCol, false), markFrozen);
		}
		return bitmap;
	}
	
	/**
	 * Refreshes the automatic background for focus and depender state, hands the display text to
	 * the appearance, and draws only if the text was accepted. The dirty flag is cleared only
	 * then, so a failed attempt is tried again on the next getUpdatedBitmap.
	 */
	private boolean drawBitmap(boolean markFrozen, boolean debug) {
		boolean success = false;
		if(mAppearance.getBitmapCanvas() != null) {
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			if(drawText()) {
				mAppearance.drawBitmap(mOwner.getColWidth(mCol, false), markFrozen, debug);
				mBitmapDirty = false;
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Hands getDisplayStr(false) and the current column width to the appearance and returns what
	 * setText reports. Called after most value changes so the appearance text stays in step even
	 * without a redraw.
	 */
	public boolean drawText() {
		return mAppearance.setText(mOwner.getColWidth(mCol, false), getDisplayStr(false));
	}
	
	/**
	 * Only a real change redraws and queues serialization, since the lock flag is part of the
	 * saved record.
	 */
	public void setLocked(boolean locked) {
		if(mLocked != locked) {
			mLocked = locked;
			setBitmapDirty();
			initSerialization();
		}
	}
	
	//Appearance
	public void setFormat(int[] cellFormatHitCount, Cell.Format format, int precision, char currencySign, boolean serif, boolean bold, boolean italic, int textSize, Integer textColor, Integer cellBGColor) {
		// setStyle reports whether the look changed. A new format, precision or sign also marks
		// dependers dirty and tells the owner the contents changed. Any change forces a formula to
		// be marked for evaluation through setNumDirty, redraws, and queues serialization.
		// cellFormatHitCount is only passed on to setStyle.
		if(!mLocked) {
			boolean needUpdate = mAppearance.setStyle(cellFormatHitCount, serif, bold, italic, textSize, textColor, cellBGColor);
			boolean needUpdate2 = false;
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
	
	/**
	 * The appearance reads its style fields from the whole string, starting at position 0, with
	 * delimToUse as separator.
	 */
	public void deserializeFormat(String cellFormat, char delimToUse) {
		cellFormat.split(delimToUse+"");		
		mAppearance.deserialize(cellFormat, 0, delimToUse);
	}
	
	/**
	 * Only a real change marks dependers dirty; no redraw or serialization is queued here.
	 */
	public void removeCurrency() {
		if(mCurrencySign != CURRENCY_CHAR_NONE) {
			mCurrencySign = CURRENCY_CHAR_NONE;
			setAllDependersDirty();
		}
	}
	
	/**
	 * Moves a leading currency sign from mLiteralStr into mCurrencySign. If the rest parses as a
	 * number the cell gets NUMCURR with an implicit precision of 2, else NONE and 0. Example:
	 * $12.5 becomes sign '$', literal 12.5 and NUMCURR. A one-character literal is left alone, so
	 * a lone $ stays text, and a literal without a sign leaves mCurrencySign as it was.
	 */
	private void detectLeadingCurrencySign() {
		if(mLiteralStr.length() > 1 && charIsCurrencySign(mLiteralStr.charAt(0)))
		{
			mCurrencySign = mLiteralStr.charAt(0);
			mLiteralStr = mLiteralStr.substring(1);
			try {
				String literalStrTest = mLiteralStr.replace(PreferencesActivity.mDecimalChar, '.');
				// The decimal char is swapped for '.' before parsing, as determineCellType does.
				parseDouble(literalStrTest);
				mFormat = Format.NUMCURR; //The rest after the currency sign parses as a number
				mImplicitPrecision = 2;
			} catch(Exception e) {
				mFormat = Format.NONE;
				mImplicitPrecision = 0;
			}
		}		
	}
	
	/**
	 * Main entry for new cell text; locked cells ignore it. The text is trimmed and tabs and
	 * newlines become spaces, so a literal can never split the tab-separated records the
	 * serializers write. It runs only when the text differs or the formula needs an update for
	 * format 3; then the old value, parse state and formula text are reset, determineCellType
	 * classifies the text, good formulas are marked dirty and relinked, plain text marks dependers
	 * dirty, and the display text and bitmap are refreshed.
	 */
	public void setLiteralStr(String literalStr, boolean updateDependents) {
		if(!mLocked) {
			literalStr = literalStr.trim().replace('\t', ' ').replace('\n', ' ');
			// The format 3 update test lets a formula whose text is unchanged be reclassified
			// anyway.
			if(!mLiteralStr.equals(literalStr) || (mFormula != null && mFormula.requiresUpdateOnOpen(3))) {
				mLiteralStr = literalStr;
				detectLeadingCurrencySign();
				// The old value and parse state are reset before reclassifying, so nothing from
				// the previous text survives if the new text does not parse.
				mNum = null;
				mNumDateDirty = false;
				mFormulaParse = FunctionParse.UNKNOWN;
				if(mFormula != null)
					mFormula.setInputText(mOwner.getTable(), "");
				// Appends 'a' to a leftover placeholder; setNum, setDate, setNumClean,
				// determineCellType and the version 7 and 8 readers append b to f the same way,
				// and the startsWith checks still match the tagged text.
				if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("Evaluating..."))
					this.mEvaluatedStr += "a";
				else if(this.mEvaluatedStr != null && this.mEvaluatedStr.startsWith("evaluating..."))
					this.mEvaluatedStr += "a";
				determineCellType(true);
				if(mCellType == CellType.FORMULA_GOOD) {
					setNumDirty(false, true);
					// Relinks the cell to the cells the new formula names.
					updateDependees(mOwner.getTable());
				}
				// A cell that became plain text or empty marks its dependers dirty, since formulas
				// reading it now see a different value.
				if(mCellType == CellType.TEXT && (mLiteralStr.length() == 0 || !Formula.isFormulaStartChar(mLiteralStr.charAt(0))))
					setAllDependersDirty();
				drawText();
				mOwner.setContentsChanged(true, false);
				mBitmapDirty = true;
			}
		}
	}
	
	/**
	 * Stores a number result, or null for none, with its precision. A change is any difference in
	 * precision, in null-ness, or in value by Double.equals, under which NaN equals NaN and 0.0
	 * differs from -0.0. A non-null number clears mEvaluatedStr so getDisplayStr rebuilds the
	 * text, and any date result is dropped. Only a change marks dependers dirty (when asked) and
	 * tells the owner; updateText queues serialization and redraws either way.
	 */
	public void setNum(Double num, int precision, boolean setDependersDirty, boolean updateText) {
		boolean changed = false;
		if(mImplicitPrecision != precision)
			changed = true;
		else if(mNum == null && num != null || mNum != null && num == null)
			changed = true;
		else if(mNum != null && num != null && !mNum.equals(num))
			changed = true;
		mNum = num;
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
	/**
	 * Writes a number back as the cell's text: the value is formatted with getPrecision digits, a
	 * % is appended for a percentage, and setLiteralStr then reparses the text, which derives the
	 * implicit precision again from what was produced.
	 */
	public void setNumAndLiteralStr(Double num, int precision, boolean isExponent, boolean isPercent) {
		setNum(num, precision, true, false);
		String literalStr = doubleToDecimalFormattedStr(mNum, getPrecision(), isExponent, true);
		if(isPercent)
			literalStr += "%";
		setLiteralStr(literalStr, false);
		initSerialization();
		drawText();
		mBitmapDirty = true;
	}
	
	/**
	 * Stores a formula's result text. A different text marks dependers dirty and tells the owner;
	 * every call queues serialization and redraws.
	 */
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

	/**
	 * Edges for setFrame; LEFT to BOTTOM address mDependeeFrame 0 to 3. ALL matches none of
	 * setFrame's branches, so setFrameOn and setFrameOff are the calls that set all four edges.
	 */
	public enum Frame{
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
	    ALL
	}

	/**
	 * Stores a date or time result as a new FormattedCalendar built from formCal and clears mNum
	 * and the evaluated text. A result different from the previous one, or a first one, marks
	 * dependers dirty. With setStr the calendar text becomes the cell's literal through
	 * setLiteralStr, which reparses it; otherwise only serialization is queued.
	 */
	private void setDate(Formula.FormattedCalendar formCal, boolean setStr){
		boolean changed;
		if(mFormCal==null) changed = true;
		else if(mFormCal.equals(formCal)) changed = false;
		else changed = true;
		mNum = null;
		mEvaluatedStr = null;
		mFormCal = new Formula.FormattedCalendar(formCal);
		mNumDateDirty = false;
		mImplicitPrecision = 0;
		if(mEvaluatedStr!=null && mEvaluatedStr.startsWith("Evaluating..."))
			mEvaluatedStr = mEvaluatedStr+"c";
		else if(mEvaluatedStr!=null && mEvaluatedStr.startsWith("evaluating..."))
			mEvaluatedStr = mEvaluatedStr+"c";
		if(changed){
			setAllDependersDirty();
			mOwner.setContentsChanged(true, false);
		}
		if(setStr) setLiteralStr(mFormCal.toString(), false);
		else initSerialization();
		drawText();
		mBitmapDirty = true;
	}

	/**
	 * Marks a good or cycled formula as needing evaluation and reports it to the owner; other cell
	 * types are ignored. Without force a cell that is already dirty returns at once, and even with
	 * force only the step from clean to dirty spreads to dependers. The spread therefore stops at
	 * cells already marked, which keeps a loop of dependers from recursing without end. The owner
	 * is asked to clean formulas on every accepted call.
	 */
	public void setNumDirty(boolean force, boolean setDependersDirty){
		if(!mNumDateDirty || force){
			if(mCellType==CellType.FORMULA_GOOD || mCellType==CellType.FORMULA_GOOD_CYCLE){
				boolean changed = !mNumDateDirty;
				mNumDateDirty = true;
				if(mOwner!=null) mOwner.notifyOfDirtyCell(this);
				if(changed){
					if(setDependersDirty) setAllDependersDirty();
					setBitmapDirty();
				}
				initSerialization();
				mOwner.cleanFormulas(false);
			}
		}
	}

	/**
	 * Clears the dirty flag without storing a result; the result itself comes through setNum,
	 * setDate or setEvaluatedText.
	 */
	public void setNumClean(){
		mNumDateDirty = false;
		if(mEvaluatedStr!=null && mEvaluatedStr.startsWith("Evaluating..."))
			mEvaluatedStr = mEvaluatedStr+"d";
		else if(mEvaluatedStr!=null && mEvaluatedStr.startsWith("evaluating..."))
			mEvaluatedStr = mEvaluatedStr+"d";
	}

	public void setBitmapDirty(){
		mBitmapDirty = true;
	}

	/**
	 * Only a real change queues serialization.
	 */
	public void setFormulaParse(FunctionParse functionParse){
		if(mFormulaParse!=functionParse){
			mFormulaParse = functionParse;
			initSerialization();
		}
	}

	/**
	 * true marks the cell as part of a cycle and clears its number; false sets FORMULA_GOOD unless
	 * the cell already has it, whatever its current type.
	 */
	public void setCycle(boolean cycle){
		if(cycle){
			mCellType = CellType.FORMULA_GOOD_CYCLE;
			mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			setNum(null, 0, true, true);
		}
		else if(mCellType!=CellType.FORMULA_GOOD){
			mCellType = CellType.FORMULA_GOOD;
			initSerialization();
		}
	}

	/**
	 * Sets one edge of mDependeeFrame and dirties the bitmap only if that edge changed.
	 */
	public void setFrame(Frame frame, boolean state){
		boolean changed = false;
		if(frame==Frame.LEFT && mDependeeFrame[0]!=state){
			mDependeeFrame[0] = state;
			changed = true;
		}
		else if(frame==Frame.TOP && mDependeeFrame[1]!=state){
			mDependeeFrame[1] = state;
			changed = true;
		}
		else if(frame==Frame.RIGHT && mDependeeFrame[2]!=state){
			mDependeeFrame[2] = state;
			changed = true;
		}
		else if(frame==Frame.BOTTOM && mDependeeFrame[3]!=state){
			mDependeeFrame[3] = state;
			changed = true;
		}
		if(changed) mBitmapDirty = true;
	}

	/**
	 * Unlike the Invalidate variants these leave mBitmapDirty alone, so a caller that wants the
	 * frame shown at once has to mark the bitmap dirty.
	 */
	public void setFrameOn(){
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = true;
	}

	public void setFrameOff(){
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = false;
	}

	/**
	 * Dirties the bitmap only when at least one edge was off.
	 */
	public void setFrameOnInvalidate(){
		boolean changed =
			  !mDependeeFrame[0]
			||!mDependeeFrame[1]
			||!mDependeeFrame[2]
			||!mDependeeFrame[3];
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = true;
		if(changed) mBitmapDirty = true;
	}

	/**
	 * Dirties the bitmap only when at least one edge was on.
	 */
	public void setFrameOffInvalidate(){
		boolean changed =
			  mDependeeFrame[0]
			||mDependeeFrame[1]
			||mDependeeFrame[2]
			||mDependeeFrame[3];
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = false;
		if(changed) mBitmapDirty = true;
	}

	/**
	 * Focus changes the automatic background and, through getDisplayStr, whether a good formula
	 * shows its literal; both need a redraw.
	 */
	public void setFocus(boolean focused){
		if(mFocused!=focused){
			mFocused = focused;
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			mBitmapDirty = true;
		}
	}

	/**
	 * Turns text that looks like a date or time into a formula. It runs when the date-parsing tip
	 * has not been shown yet or a date order is set in PreferencesActivity.mDateFormat: 0 and 1
	 * try the month-first patterns, 2 day-first and 3 year-first, and other values try only the
	 * time patterns. With mDateFormat 0 a match only shows the tip and the text stays. Otherwise a
	 * date becomes =DATE(year, month, day) and a time =TIME(hour, minute, second) with the
	 * preference argument separator; 2:30 PM with ',' becomes =TIME(14,30,0). Parse failures are
	 * swallowed and the text is kept.
	 */
	public void postAnalyzeText(){
		if(!mOwner.getTipsManager().hasTipBeenShown("AUTOPARSE_DATES_AND_TIMES") || PreferencesActivity.mDateFormat!=0){
			Date date = null;
			try{
				if(PreferencesActivity.mDateFormat==0 || PreferencesActivity.mDateFormat==1)
					date = DateUtils.parseDate(mLiteralStr, mDateFormats1);
				else if(PreferencesActivity.mDateFormat==0 || PreferencesActivity.mDateFormat==2)
					date = DateUtils.parseDate(mLiteralStr, mDateFormats2);
				else if(PreferencesActivity.mDateFormat==0 || PreferencesActivity.mDateFormat==3)
					date = DateUtils.parseDate(mLiteralStr, mDateFormats3);
			}
			catch(Exception e){}
			if(date!=null){
				// With mDateFormat 0 the match only shows the tip; with an order set the literal
				// is replaced below.
				if(PreferencesActivity.mDateFormat==0)
					mOwner.getTipsManager().showTip("AUTOPARSE_DATES_AND_TIMES", false);
				else{
					// Date fields are read in GMT, the zone DateUtils parses in; the time branch below does the same.
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					cal.setTime(date);
					int year = cal.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, hence the +1 for the DATE formula.
					int month = cal.get(Calendar.MONTH)+1;
					int day = cal.get(Calendar.DAY_OF_MONTH);
					setLiteralStr(
						"=DATE("
						+year
						+PreferencesActivity.mFormulaArgumentSeparatorChar
						+month
						+PreferencesActivity.mFormulaArgumentSeparatorChar
						+day
						+")", true);
				}
			}
			else{
				date = null;
				try{
					date = DateUtils.parseDate(mLiteralStr, mTimeDateFormats);
				}
				catch(Exception e){}
				if(date!=null){
					if(PreferencesActivity.mDateFormat==0)
						mOwner.getTipsManager().showTip("AUTOPARSE_DATES_AND_TIMES", false);
					else{
						GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
						cal.setTime(date);
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int min = cal.get(Calendar.MINUTE);
						int sec = cal.get(Calendar.SECOND);
						setLiteralStr(
							"=TIME("
							+hour
							+PreferencesActivity.mFormulaArgumentSeparatorChar
							+min
							+PreferencesActivity.mFormulaArgumentSeparatorChar
							+sec
							+")", true);
					}
				}
			}
		}
	}

	/**
	 * Highlights a cell whose formula reads the focused cell; addDepender and removeDepender
	 * switch it when the focused cell gains or loses a depender.
	 */
	public void setDependerBG(boolean dependerBG){
		if(mDependerBG!=dependerBG){
			mDependerBG = dependerBG;
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			mBitmapDirty = true;
		}
	}

	/**
	 * Adds one direction of a link only; callers such as initDependeesFromFormula also call
	 * addDepender on the other cell. A new link marks this formula dirty without forcing.
	 */
	public void addDependee(Cell cell){
		if(!mFormulaDependees.contains(cell)){
			mFormulaDependees.add(cell);
			initSerialization();
			setNumDirty(false, true);
		}
	}

	/**
	 * Adds the reverse direction of a link. When this cell's row or column is -1 the depender is
	 * also handed to the table's addDepender for those coordinates. If this cell is focused the
	 * new depender is highlighted at once.
	 */
	public void addDepender(Cell cell){
		if(!mFormulaDependers.contains(cell)){
			mFormulaDependers.add(cell);
			initSerialization();
		}
		if(mRow==-1 || mCol==-1)
			mOwner.getTable().addDepender(mRow, mCol, cell);
		if(mFocused)
			cell.setDependerBG(true);
	}

	/**
	 * Links this cell both ways to each cell named by its formula. Coordinates are looked up with
	 * getCell(..., false), so references to cells that do not exist yet are not linked. Afterwards
	 * the formula is marked dirty, spreading to dependers only if setDependersDirty is set.
	 */
	public void initDependeesFromFormula(boolean setDependersDirty){
		HashSet<int[]> dependees = getDependeeCoordsFromFormula();
		for(Iterator<int[]> iter = dependees.iterator();iter.hasNext();){
			int[] coord = iter.next();
			Cell dependee = mOwner.getCell(coord[0], coord[1], false);
			if(dependee!=null){
				addDependee(dependee);
				dependee.addDepender(this);
			}
		}
		initSerialization();
		setNumDirty(false, setDependersDirty);
	}

	/**
	 * Brings the dependee set in line with the coordinates the formula names now. Cells no longer
	 * referenced drop this cell from their depender sets. The kept cells form a new set, which
	 * replaces the old one only when the sizes differ, since equal sizes mean every old dependee
	 * was kept. The second loop then adds links in both directions for the coordinates it accepts.
	 */
	public void updateDependees(Table table){
		HashSet<int[]> dependees = getDependeeCoordsFromFormula();
		boolean changed = false;
		HashSet<Cell> updatedDependees = new HashSet<Cell>();
		for(Iterator<Cell> iter = getDependeesIter();iter.hasNext();){
			try{
				Cell dependee2 = iter.next();
				int[] dependee2Coord = dependee2.getCoord();
				boolean foundIt = false;
				// The coordinate set holds int arrays, which compare by identity, so row and
				// column are compared one by one.
				for(Iterator<int[]> iter2 = dependees.iterator();iter2.hasNext();){
					int[] dependeeCoord = iter2.next();
					if(dependeeCoord[0]==dependee2Coord[0] && dependeeCoord[1]==dependee2Coord[1]){
						foundIt = true;
						break;
					}
				}
				if(!foundIt) dependee2.removeDepender(this);
				else updatedDependees.add(dependee2);
			}
			catch(ConcurrentModificationException e){
				Write.writeErrLog("ConcurrentModificationException", e);
			}
		}
		if(updatedDependees.size()!=mFormulaDependees.size()){
			mFormulaDependees = updatedDependees;
		}
		for(Iterator<int[]> iter = dependees.iterator();iter.hasNext();){
			int[] coord = iter.next();
			if(coord[0]<10 && coord[1]<10){
				Cell dependee = table.getCell(coord[0], coord[1], false);
				if(dependee!=null && !isDependerOf(dependee)){
					/* if not it is a cell that is not instantiated
					*  which it might become when the referenced formula is set
					*/
					addDependee(dependee);
					dependee.addDepender(this);
				}
			}
		}
		if(changed) initSerialization();
	}

	/**
	 * Marks every depender formula dirty: first the direct dependers, then, if an owner is set,
	 * the cells the table lists for this cell's row and for its column. Each setNumDirty call
	 * stops at cells that are already dirty.
	 */
	private void setAllDependersDirty(){
		for(Iterator<Cell> iter = getDependersIter();iter.hasNext();){
			try{
				Cell depender = iter.next();
				// A cell that lists itself is skipped so it does not mark itself.
				if(depender!=this)
					depender.setNumDirty(false, true);
			}
			catch(ConcurrentModificationException e){
				Write.writeErrLog("ConcurrentModificationException", e);
			}
		}
		// Without an owner the table cannot be reached, so only direct dependers are marked.
		if(mOwner==null) return;
		HashSet<Cell> dependers = mOwner.getTable().getRowDependers(mRow);
		if(dependers!=null){
			for(Iterator<Cell> iter = dependers.iterator();iter.hasNext();){
				Cell depender = iter.next();
				if(depender!=this)
					depender.setNumDirty(false, true);
			}
		}
		dependers = mOwner.getTable().getColumnDependers(mCol);
		if(dependers!=null){
			for(Iterator<Cell> iter = dependers.iterator();iter.hasNext();){
				Cell depender = iter.next();
				if(depender!=this)
					depender.setNumDirty(false, true);
			}
		}
	}

	/**
	 * Depth-first walk along dependees; branch holds the current path. It returns true as soon as
	 * a dependee is already on the path, which means a loop, and leaves the path on the stack.
	 * Otherwise this cell is popped and false is returned.
	 */
	private boolean dfsDependeeCycleSearch(Stack<Cell> branch){
		boolean result = true;
		branch.push(this);
		for(Iterator<Cell> dependeesIter = getDependeesIter();dependeesIter.hasNext();){
			try{
				Cell dependee = dependeesIter.next();
				// Stack.search returns -1 for an element not on the stack; any other value means
				// this dependee is already on the path.
				if(branch.search(dependee)!=-1 || dependee.dfsDependeeCycleSearch(branch)) return result;
			}
			catch(ConcurrentModificationException e){
				Write.writeErrLog("ConcurrentModificationException", e);
			}
		}
		branch.pop();
		result = false;
		return result;
	}

	/**
	 * Runs the cycle search from this cell. On a loop, this cell and every cell reachable through
	 * depender links, not only those on the loop, are switched to FORMULA_GOOD_CYCLE and true is
	 * returned. Without a loop setCycle(false) sets this cell to FORMULA_GOOD.
	 */
	public boolean checkForCycle(){
		boolean result = false;
		Stack<Cell> branch = new Stack<Cell>();
		if(dfsDependeeCycleSearch(branch)){
			ArrayList<Cell> cycledCells = new ArrayList<Cell>();
			cycledCells.add(this);
			// The list grows while it is walked, so this collects all dependers breadth-first;
			// contains keeps each cell once, which lets the walk end.
			for(int idx = 0;idx<cycledCells.size();idx++){
				Cell cycleCell = cycledCells.get(idx);
				for(Iterator<Cell> dependersIter = cycleCell.getDependersIter();dependersIter.hasNext();){
					try{
						Cell nextDepender = dependersIter.next();
						if(!cycledCells.contains(nextDepender)) cycledCells.add(nextDepender);
					}
					catch(ConcurrentModificationException e){
						Write.writeErrLog("ConcurrentModificationException", e);
					}
				}
			}
			String allDependersStr = "";
			for(Iterator<Cell> iter = cycledCells.iterator();iter.hasNext();){
				Cell depender = iter.next();
				allDependersStr += mOwner.getCellCoordStr(depender)+" ";
			}
			for(Iterator<Cell> iter = cycledCells.iterator();iter.hasNext();){
				Cell depender = iter.next();
				depender.setCycle(true);
			}
			result = true;
		}
		else setCycle(false);
		return result;
	}

	/**
	 * Removes one direction of a link and marks dependers dirty, since this cell's inputs changed.
	 */
	public void removeDependee(Cell cell){
		mFormulaDependees.remove(cell);
		setAllDependersDirty();
		initSerialization();
	}

	/**
	 * Removes one direction of a link and, if this cell is focused, the highlight on the former
	 * depender.
	 */
	public void removeDepender(Cell cell){
		mFormulaDependers.remove(cell);
		if(mFocused)
			cell.setDependerBG(false);
		setAllDependersDirty();
		initSerialization();
	}

	/**
	 * Unlinks from all dependees in both directions; an empty set returns without marking
	 * anything.
	 */
	private void removeAllDependees(){
		if(!mFormulaDependees.isEmpty()){
			for(Iterator<Cell> iter = getDependeesIter();iter.hasNext();){
				try{
					Cell dependee = iter.next();
					dependee.removeDepender(this);
				}
				catch(ConcurrentModificationException e){
					Write.writeErrLog("ConcurrentModificationException", e);
				}
			}
			mFormulaDependees.clear();
			setAllDependersDirty();
			initSerialization();
		}
	}

	/**
	 * Iterators over the live sets; changing a set while one is open makes the next call throw
	 * ConcurrentModificationException, which the loops here catch and log.
	 */
	public Iterator<Cell> getDependeesIter(){return mFormulaDependees.iterator();}
	public Iterator<Cell> getDependersIter(){return mFormulaDependers.iterator();}

	/**
	 * True when this cell already lists the given cell as a dependee.
	 */
	public boolean isDependerOf(Cell cell){return mFormulaDependees.contains(cell);}

	/**
	 * Coordinates the formula currently names; empty without a formula, for a dying cell, or
	 * without an owner.
	 */
	public HashSet<int[]> getDependeeCoordsFromFormula(){
		return(
			(mFormula==null || mDieing || mOwner==null)
			?new HashSet<int[]>()
			:mFormula.getDependeeCoords(mOwner.getTable(), mOwner.getNumRows(), mOwner.getNumCols(), mRow, mCol));
	}

	/**
	 * Any of the three invalid types clears the number and redraws; a real change queues
	 * serialization.
	 */
	public void setFormulaType(CellType cellType){
		if(mCellType!=cellType){
			mCellType = cellType;
			if(mCellType==CellType.FORMULA_BAD || mCellType==CellType.FORMULA_INVALID_NUM_FTN_ARGS
			|| mCellType==CellType.FORMULA_INVALID_FUNCTION)
				setNum(null, 0, true, true);
			initSerialization();
		}
	}

	/**
	 * For any formula type and a nonzero shift, refreshes the links, rewrites the references in
	 * the literal by the row and column deltas, and reparses the text through setLiteralStr. Text
	 * and numbers are left alone.
	 */
	public void shiftFormula(int deltaRow, int deltaCol){
		if((mCellType==CellType.FORMULA_BAD || mCellType==CellType.FORMULA_INVALID_NUM_FTN_ARGS
		|| mCellType==CellType.FORMULA_GOOD || mCellType==CellType.FORMULA_INVALID_FUNCTION
		|| mCellType==CellType.FORMULA_GOOD_CYCLE) && (deltaRow!=0 || deltaCol!=0)){
			updateDependees(mOwner.getTable());
			String newText = Formula.shiftFormula(mLiteralStr, deltaRow, deltaCol,
				mOwner.getNumRows(), mOwner.getNumCols(), mRow, mCol);
			setLiteralStr(newText, true);
		}
	}

	/**
	 * Rewrites a formula's references after rows or columns change at affectedRow and affectedCol,
	 * then reparses it. When this cell lies at or past the affected row or column its dependees
	 * are queued for serialization, because each one writes its dependers' coordinates and this
	 * cell's are among them.
	 */
	public void expandShrinkFormula(int affectedRow, int affectedCol, int deltaV, int deltaH){
		if(mCellType==CellType.FORMULA_BAD || mCellType==CellType.FORMULA_INVALID_NUM_FTN_ARGS
		|| mCellType==CellType.FORMULA_GOOD || mCellType==CellType.FORMULA_INVALID_FUNCTION
		|| mCellType==CellType.FORMULA_GOOD_CYCLE){
			String newText = Formula.expandShrinkFormula(mLiteralStr, affectedRow, affectedCol,
				deltaV, deltaH, mOwner.getNumRows(), mOwner.getNumCols(),
				mRow, mCol);
			if(mRow>=affectedRow || mCol>=affectedCol)
				for(Iterator<Cell> iter = mFormulaDependees.iterator();iter.hasNext();)
					(iter.next()).initSerialization();
			setLiteralStr(newText, true);
		}
	}

	/**
	 * Parses the existing formula and, on GOOD, replaces the literal with the formula's normalized
	 * text through setLiteralStr. A parse exception is logged, shown to the user and counts as
	 * ILL_FORMED.
	 */
	public synchronized void parseFormula(){
		if(mOwner!=null){
			Formula.Status status;
			try{
				status = mFormula.parse(mOwner.getTable(), mOwner.getNumRows(), mOwner.getNumCols(), mRow, mCol);
			}
			catch(Exception e){
				Write.writeErrLog("parseFormula()", e);
				mOwner.showExceptionError("An error occurred during formula parsing. I would really appreciate it if you contact me about this.", e);
				status = Formula.Status.ILL_FORMED;
			}
			if(status==Formula.Status.GOOD) setLiteralStr(mFormula.toString(), true);
		}
	}

	public static boolean charIsCurrencySign(char c){
		boolean found = false;
		for(int idx=0;idx<Cell.CURRENCY_SIGNS.length;idx++){
			if(c==Cell.CURRENCY_SIGNS[idx]){
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * Classifies mLiteralStr. The text is a NUMBER if, after an optional leading currency sign or
	 * trailing % but not both, it parses with the decimal char read as '.'; a % divides the value
	 * by 100. Otherwise text starting with the formula char goes to determineFormulaValidity and
	 * anything else becomes TEXT. Links are dropped for every type that keeps none, and a change
	 * of type marks dependers dirty. Example with '.': 12.50% gives 0.125, implicit precision 1 +
	 * 2 = 3, and the display 12.5%.
	 */
	public void determineCellType(boolean setDependersDirty) {
		//Determine what type of input this is: TEXT, FORMULA, or NUMBER
		CellType oldCellType = mCellType;
		// The old value and display type are cleared first, so a failed classification leaves no
		// stale number.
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
				// 100.0f is a float literal, but 100 is exact as a float and the division is done
				// in double.
				num /= 100.0f;
			}
			
			//If we get here, we have a number, no exception was thrown
			mLiteralStr = Cell.cleanUpExponent(mLiteralStr);
			// Upper-casing turns the e left by cleanUpExponent into E, so 1.5e3 is stored as
			// 1.5E3.
			mLiteralStr = mLiteralStr.toUpperCase();

			mImplicitPrecision = Cell.numberStringPrecision(mLiteralStr);
			//Currency values always get a precision of 2 (setLiteralStr has already moved a leading sign to mCurrencySign)
			if (firstCharIsCurrencySign || mCurrencySign != CURRENCY_CHAR_NONE) {
				mImplicitPrecision = 2;
			}
			if (lastCharIsPercentSign) {
				mImplicitPrecision += 2;
			}
			
			//Set cell type
			mFormula = null;
			mEvaluatedStr = null;
			mCellType = CellType.NUMBER;
			mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			// setNum stores the precision it is given as mImplicitPrecision, so with a format
			// precision set the value just derived is replaced by getPrecision's result.
			setNum(num, getPrecision(), setDependersDirty, true);
			
		} catch (Exception e) {
			//Not a number, try Formula
			if (mLiteralStr.length() > 0 && Formula.isFormulaStartChar(mLiteralStr.charAt(0))) {
				mNum = null;
				mEvaluatedStr = null;
				determineFormulaValidity(mOwner.getNumRows(), mOwner.getNumCols(), setDependersDirty);

				if (mCellType == CellType.FORMULA_GOOD && (mOwner.getFocusedRowIdx() != mRow || mOwner.getFocusedColIdx() != mCol)) {
					mLiteralStr = mFormula.toString(); //Normalize the text unless the cell is being edited
				}
			} else {
				//Either empty or plain text
				mFormula = null;
				mEvaluatedStr = null;
				mCellType = CellType.TEXT;
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
				// setNum with null also redraws and queues serialization; removeAllDependees here
				// and again below does nothing the second time because the set is already empty.
				setNum(null, 0, true, true);
				removeAllDependees();
			}
		}
		
		//If we're no longer a formula type, remove dependees
		if (mCellType != CellType.FORMULA_GOOD && mCellType != CellType.FORMULA_GOOD_CYCLE && 
				mCellType != CellType.FORMULA_INVALID_FUNCTION && mCellType != CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
			// NUMBER, TEXT and FORMULA_BAD keep no links; the other formula types keep theirs.
			removeAllDependees();
		}
		
		//If the cell type has changed from previous state, set all dependers dirty
		if (mCellType != oldCellType) {
			setAllDependersDirty();
		}
	}
	
	/**
	 * Only NUMBER cells count, and a lone % does not, since the literal needs at least one more
	 * character.
	 */
	public boolean getIsPercentage() {
		return mCellType == CellType.NUMBER && mLiteralStr.length() >= 2 && mLiteralStr.charAt(mLiteralStr.length()-1) == '%';
	}
	
	/**
	 * Parses mLiteralStr as a formula and sets the cell type from the parse status. GOOD only
	 * records the type; the value comes later from evaluate. Unknown functions are reported to the
	 * owner, a cycle goes through setCycle, and wrong argument counts or other failures notify the
	 * owner. Every failure clears the number; FORMULA_BAD also drops all links, while the other
	 * failures refresh them. A parse exception leaves ILL_FORMED, which takes the FORMULA_BAD
	 * path.
	 */
	public synchronized void determineFormulaValidity(int numRows, int numCols, boolean setDependersDirty) { //For formulas only
		if (mOwner == null) {
			return;
		}
		
		if (mDieing) { 
			return;
		}
		
		// A new Formula is made only the first time; later calls feed the new text to the existing
		// one.
		if (mFormula == null) {
			mFormula = new Formula(mOwner, this, mLiteralStr);
		} else { //Reusing
			mFormula.setInputText(mOwner.getTable(), mLiteralStr);
		}
		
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
			// Warns when the text holds ';' while the argument separator is something else, or '.'
			// while the decimal char is something else, as a hint that the formula was typed with
			// other separators.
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
	 * Computes a formula's result. determineCellType runs first, so the literal is reclassified on
	 * every call. A cycle stops evaluation, leaving the cells marked by checkForCycle. The result
	 * is stored by display type: a date keeps the calendar and its text, a number goes through
	 * setNum and getFormattedNumber, a boolean shows TRUE or FALSE, and text is shown as it is.
	 * Exceptions are logged and shown to the user.
	 */
	public synchronized void evaluate(Table table) { //For formulas only
		determineCellType(true);
		
		// NUMBER and TEXT cells have no formula after determineCellType, so nothing more is done
		// for them.
		if (mFormula == null) {
			return;
		}
		if (checkForCycle()) {
			return;
		}
		// A formula still flagged dirty at this point is unparsed, and an unparsed formula is
		// parsed again below before evaluation.
		if (mNumDateDirty) {
			mFormula.unparse(table);
		}
		if (mFormula.getStatus() == Formula.Status.UNPARSED) {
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


	/**
	 * Returns the saved record, serializing first when initSerialization flagged a change; blank
	 * cells give an empty string.
	 */
	public String getString() {
		if (mSerializationNeeded) {
			serialize();
		}
		return mSerialization;
	}
	/**
	 * Empties the cached record and, if the owner accepts the cell for serialization, flags it for
	 * getString. Without an owner nothing happens.
	 */
	public synchronized void initSerialization() {
		if (mOwner != null) {
			mSerialization = "";
			if (mOwner.setCellToSerialize(this)) {
				mSerializationNeeded = true;
			}
		}
	}
	/**
	 * Writes mSerialization in the format set by PreferencesActivity.mFileFormatVersion; 1 and 8
	 * share serialize_ffv_8, and 3 and 4 share one writer. For any other value nothing is written.
	 */
	public synchronized void serialize() {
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
	
	/**
	 * Reads a record in the format given by ffv; only 2 to 8 are handled, and any other value
	 * leaves the cell untouched. Each reader keeps the record as mSerialization when the current
	 * format is the same, or queues a new one otherwise.
	 */
	public void fromString(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col) {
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
		// Record layout, fields separated by tabs: sign and literal, implicit precision, type
		// digit, number bits, dependee coordinates, depender coordinates. Variable fields end with
		// a space so none is empty and the last field survives String.split, which drops trailing
		// empty strings.
		mSerializationNeeded = false;
		
		// A blank cell is written as an empty record.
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
			
			// The space before the tab keeps the literal field non-empty; the reader trims it
			// away.
			serialization += mLiteralStr + " \t";
			
			//Implicit precision
			serialization += Integer.toString(mImplicitPrecision) + "\t";

			//Cell type
			if (mCellType == CellType.TEXT) {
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
				// doubleToRawLongBits keeps the exact value; 0.5 is written as
				// 4602678819172646912, and longBitsToDouble gives it back on load.
				serialization += Double.doubleToRawLongBits(mNum);
			}
			// Without a number only the space is written, which the reader trims to an empty
			// string and reads as null.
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
	/**
	 * Reads a record written by serialize_ffv_2. Fields are read in order, and an exception stops
	 * reading while keeping what was set so far; the type-specific steps after the try still run.
	 * Coordinates outside numRows and numCols are skipped, getCell(..., true) supplies the linked
	 * cells, and each link is added on both sides. The loaded number is then replaced: a NUMBER is
	 * parsed again from its literal, and a formula other than FORMULA_GOOD drops it.
	 */
	public void fromString_ffv_2(String cellStr, Table table, int numRows, int numCols, int row, int col) {
		
		String[] params = cellStr.split("\t");
		int literalIdx = 0;
		List<int[]> dependeeCoords = new ArrayList<int[]>();
		try {
			int idx = literalIdx;
			// A sign written in front of the literal is moved back out by
			// detectLeadingCurrencySign.
			mLiteralStr = params[idx++].trim();
			detectLeadingCurrencySign();
			mEvaluatedStr = null;	// Version 2 stores no evaluated text; the number is shown instead
			mImplicitPrecision = Integer.parseInt(params[idx++]);
			// An implicit precision of 0 is read as -1, so with no format precision getPrecision
			// gives -1 and doubleToDecimalFormattedStr uses Double.toString or the "#" pattern.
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

			if (mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD) {
				// The number field carries data only for NUMBER and FORMULA_GOOD; other types skip
				// it.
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

			String[] dependees = params[idx++].split(";");
			for (String dependee : dependees) {
				// The list ends with the space the writer appends: "3,4;5,6; " splits into 3,4
				// then 5,6 then " ", where the loop stops, and an empty list " " stops at once.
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
					// A null result from getCell leaves the coordinate unlinked.
					Cell dependeeCell = table.getCell(otherCellRow, otherCellCol, true);
					if (dependeeCell != null) {
						mFormulaDependees.add(dependeeCell);
						if (!dependeeCell.mFormulaDependers.contains(this)) {
							dependeeCell.mFormulaDependers.add(this);
						}
					}
				}
			}
			
			// The coordinates of the linked dependees are handed to the Formula built below.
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
		
		// Type-specific setup runs even if reading stopped early.
		if (mCellType == CellType.TEXT) {
			postAnalyzeText();
		} else if (mCellType == CellType.NUMBER) {
			char currencySign = getCurrencySign();
			boolean isPercentage = getIsPercentage();
			double num;
			if (currencySign != CURRENCY_CHAR_NONE) {
				num = parseDouble(mLiteralStr);
			} else if (isPercentage) {
				num = parseDouble(mLiteralStr.substring(0,mLiteralStr.length()-1))/100.0f;
			} else {
				num = parseDouble(mLiteralStr);
			}
			
			mFormula = null;
			mEvaluatedStr = null;
			mNum = new Double(num);
		} else if (mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION ||
				mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS ||
				mCellType == CellType.FORMULA_BAD) {
			// Formulas are not parsed here: the Formula gets its text and the loaded dependee
			// coordinates, and only a quick scan for unknown functions runs. Bad formulas and
			// separator mismatches are reported to the owner.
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
			
			if (mCellType != CellType.FORMULA_GOOD) {
				mNum = null;
			}
		}
		
		drawText();
		
		mNumDateDirty = false;
		mBitmapDirty = true;
		
		if (PreferencesActivity.mFileFormatVersion == 2) {
			mSerialization = cellStr; //Same format, so reuse the loaded text
		} else {
			initSerialization();
		}
	}
	
	/**
	 * Same record as serialize_ffv_2 with the calendar result added between the number and the
	 * dependee list. The reader takes two fields there, a format and a calendar string; without a
	 * calendar both are written blank.
	 */
	public synchronized void serialize_ffv_3and4()
	{
		mSerializationNeeded = false;

		if (isBlank())
		{
			mSerialization = "";
			return;
		}

		String serialization = "";
		try
		{
			if (mCurrencySign != CURRENCY_CHAR_NONE)
				serialization = serialization + mCurrencySign;
			serialization = serialization + mLiteralStr + " \t";
			serialization = serialization + Integer.toString(mImplicitPrecision) + "\t";
			if (mCellType == CellType.TEXT)                                       serialization = serialization + "0\t";
			else if (mCellType == CellType.NUMBER)                                serialization = serialization + "1\t";
			else if (mCellType == CellType.FORMULA_GOOD)                          serialization = serialization + "2\t";
			else if (mCellType == CellType.FORMULA_INVALID_FUNCTION)              serialization = serialization + "3\t";
			else if (mCellType == CellType.FORMULA_GOOD_CYCLE)                    serialization = serialization + "4\t";
			else if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS)          serialization = serialization + "5\t";
			else if (mCellType == CellType.FORMULA_BAD)                           serialization = serialization + "6\t";
			if (mNum != null)
				serialization = serialization + Double.doubleToRawLongBits(mNum);        //Stored as raw bits so the value survives exactly
			serialization = serialization + " \t";
			if (mFormCal != null)
				serialization = serialization + mFormCal.serialize();
			else
				serialization = serialization + " \t";
			serialization = serialization + " \t";
			if ((mCellType == CellType.FORMULA_GOOD) || (mCellType == CellType.FORMULA_INVALID_FUNCTION) || (mCellType == CellType.FORMULA_GOOD_CYCLE) || (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS))
				for (Cell fd : mFormulaDependees)
				{
					int[] fdCoord = fd.getCoord();
					serialization = serialization + fdCoord[0] + "," + fdCoord[1] + ";";
				}
			serialization = serialization + " \t";
			for (Cell fd : mFormulaDependers)
			{
				int[] fdCoord = fd.getCoord();
				serialization = serialization + fdCoord[0] + "," + fdCoord[1] + ";";
			}
			serialization = serialization + " ";
		}
		catch (Exception e)
		{
			e.getMessage();
			serialization = "";
		}
		mSerialization = serialization;
	}
	
	/**
	 * Reads serialize_ffv_3and4 records. Compared with the version 2 reader it restores mFormCal,
	 * keeps a loaded implicit precision of 0, marks good formulas dirty, and for ffv 3 does not
	 * report a bad formula that has absolute cell references.
	 */
	public void fromString_ffv_3and4(int ffv, String serialization, Table table, int numRows, int numCols, int row, int col)
	{
		String[] tokens = serialization.split("\t");
		int i = 0;
		List<int[]> dependeeCoords = new ArrayList<int[]>();
		try
		{
			mLiteralStr = tokens[i++].trim();
			detectLeadingCurrencySign();
			// The implicit precision is kept as read, including 0.
			mImplicitPrecision = Integer.parseInt(tokens[i++]);
      switch (Integer.parseInt(tokens[i++]))
      {
        case 0:  mCellType = CellType.TEXT;                            break;
        case 1:  mCellType = CellType.NUMBER;                          break;
        case 2:  mCellType = CellType.FORMULA_GOOD;                    break;
        case 3:  mCellType = CellType.FORMULA_INVALID_FUNCTION;        break;
        case 4:  mCellType = CellType.FORMULA_GOOD_CYCLE;              break;
        case 5:  mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS;    break;
        case 6:  mCellType = CellType.FORMULA_BAD;                     break;
      }
      if (mCellType == CellType.TEXT)
        mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
      else if (mCellType == CellType.NUMBER)
        mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
      else
        mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			if ((mCellType == CellType.NUMBER) || (mCellType == CellType.FORMULA_GOOD))
			{
				String temp = tokens[i++].trim();
				if (temp.length() > 0)
				{
					long numLongVal = Long.parseLong(temp);
					mNum = Double.longBitsToDouble(numLongVal);
				}
				else
					mNum = null;
			}
			else
				i++;   //The number field is always present, skip it

			//Percentages written with a decimal char get one digit less of implicit precision
			if ((getIsPercentage()) && (mLiteralStr.contains(""+PreferencesActivity.mDecimalChar)) && (mImplicitPrecision > 0))
				--mImplicitPrecision;

			String calFormatStr = tokens[i++].trim();
			String calStr       = tokens[i++].trim();
			// A blank calendar string means no date result.
			if (calStr.length() > 0)
				mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
			else
				mFormCal = null;

			String[] flds = tokens[i++].split(";");
			for (String fld : flds)
			{
				if (fld.equals(" "))
					break;
				int commaPos = fld.indexOf(',');
				String sRow = fld.substring(0, commaPos);
				String sCol = fld.substring(commaPos+1, fld.length());
				int depenRow = Integer.parseInt(sRow);
				int depenCol = Integer.parseInt(sCol);
				if ((depenRow >= numRows) || (depenCol >= numCols))
					continue;
				Cell fo = table.getCell(Integer.parseInt(sRow), Integer.parseInt(sCol), true);
				if (fo != null)       //The referenced cell may have been created by getCell
				{
					mFormulaDependees.add(fo);
					if (!fo.mFormulaDependers.contains(this))  //Link back only if not linked yet
						fo.mFormulaDependers.add(this);
				}
			}

			for (Cell fd : mFormulaDependees)
				dependeeCoords.add(fd.getCoord());

			flds = tokens[i++].split(";");
			for (String fld : flds)
			{
				if (fld.equals(" "))
					break;
				int commaPos = fld.indexOf(',');
				String sRow = fld.substring(0, commaPos);
				String sCol = fld.substring(commaPos+1, fld.length());
				int depenRow = Integer.parseInt(sRow);
				int depenCol = Integer.parseInt(sCol);
				if ((depenRow >= numRows) || (depenCol >= numCols))
					continue;
				Cell fp = table.getCell(Integer.parseInt(sRow), Integer.parseInt(sCol), true);
				if (fp != null)       //The referenced cell may have been created by getCell
				{
					mFormulaDependers.add(fp);
					if (!fp.mFormulaDependees.contains(this))  //Link back only if not linked yet
						fp.mFormulaDependees.add(this);
				}
			}

		}
		catch (Exception e)
		{
			e.getMessage();
		}
		if (mCellType == CellType.TEXT)
		{
			postAnalyzeText();
		}
		else if (mCellType == CellType.NUMBER)
		{
			char currSign = getCurrencySign();
			boolean isPercentage = getIsPercentage();
			double dVal = 0;
			if (currSign != CURRENCY_CHAR_NONE)
				dVal = parseDouble(mLiteralStr);
			else if (isPercentage)
			{
				String sTemp = mLiteralStr.substring(0, mLiteralStr.length()-1);
				dVal = parseDouble(sTemp) / 100.0;
			}
			else
				dVal = parseDouble(mLiteralStr);
			mFormula = null;
			mEvaluatedStr = null;
			mNum = new Double(dVal);
		}
		else if ((mCellType == CellType.FORMULA_GOOD) || (mCellType == CellType.FORMULA_INVALID_FUNCTION) || (mCellType == CellType.FORMULA_GOOD_CYCLE) || (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS) || (mCellType == CellType.FORMULA_BAD))
		{
			mFormula = new Formula(mOwner, this, mLiteralStr);
			mFormula.setDependeeCoords(dependeeCoords);
			if (mFormula.quickScanForUnknownFunctions())
			{
				List<String> names = mFormula.getUnknownFunctions();
				mOwner.notifyOfUnknownFunctions(names);
			}
			if ((mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS) || (mCellType == CellType.FORMULA_BAD))
			{
        if ((ffv != 3) || (!mFormula.containsAbsoluteCellRefs()))
          mOwner.notifyOfBadFormulas();

        //Warn when the formula uses separator or decimal chars other than the current preferences
        if (((PreferencesActivity.mFormulaArgumentSeparatorChar != ';') && (mLiteralStr.contains(";"))) || ((PreferencesActivity.mDecimalChar != '.') && (mLiteralStr.contains("."))))
			    mOwner.notifyOfWrongFormulaSeparators();
			}
			//Only good formulas keep the loaded value
			if (mCellType != CellType.FORMULA_GOOD)
				mNum = null;
		}
		drawText();
		mNumDateDirty   = false;
		mBitmapDirty    = true;
		if (mCellType == CellType.FORMULA_GOOD)
		  mNumDateDirty = true;   //Good formulas get their number and dates recalculated
			
		if ((PreferencesActivity.mFileFormatVersion == 3) || (PreferencesActivity.mFileFormatVersion == 4))
		{
			mSerialization = serialization;  //The loaded string already is in the current format
		}
		else
			initSerialization();
	}

	/**
	 * Adds the format precision after the literal and the format digit after the type digit;
	 * otherwise the layout of serialize_ffv_3and4 is kept.
	 */
	public synchronized void serialize_ffv_5()
	{
		mSerializationNeeded = false;
		
		if (isBlank())
		{
			mSerialization = "";
			return;
		}

		String serialization = "";
		try
		{
			if (mCurrencySign != CURRENCY_CHAR_NONE)
				serialization = serialization + mCurrencySign;
			serialization = serialization + mLiteralStr + " \t";
			// The format precision comes before the implicit precision, the order the reader
			// expects.
			serialization = serialization + Integer.toString(mFormatPrecision) + "\t";
			serialization = serialization + Integer.toString(mImplicitPrecision) + "\t";
			if (mCellType == CellType.TEXT)                                       serialization = serialization + "0\t";
			else if (mCellType == CellType.NUMBER)                                serialization = serialization + "1\t";
			else if (mCellType == CellType.FORMULA_GOOD)                          serialization = serialization + "2\t";
			else if (mCellType == CellType.FORMULA_INVALID_FUNCTION)              serialization = serialization + "3\t";
			else if (mCellType == CellType.FORMULA_GOOD_CYCLE)                    serialization = serialization + "4\t";
			else if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS)          serialization = serialization + "5\t";
			else if (mCellType == CellType.FORMULA_BAD)                           serialization = serialization + "6\t";
			if (mFormat == Format.NONE)                                           serialization = serialization + "0\t";
			else if (mFormat == Format.NUMCURR)                                   serialization = serialization + "1\t";
			else if (mFormat == Format.UNIX_DATE)                                 serialization = serialization + "2\t";
			else if (mFormat == Format.UNIX_TIME)                                 serialization = serialization + "3\t";
			else if (mFormat == Format.UNIX_DATE_TIME)                            serialization = serialization + "4\t";
			if (mNum != null)
				serialization = serialization + Double.doubleToRawLongBits(mNum);        //Stored as raw bits so the value survives exactly
			serialization = serialization + " \t";
			if (mFormCal != null)
				serialization = serialization + mFormCal.serialize();
			else
				serialization = serialization + " \t";
			serialization = serialization + " \t";
			if ((mCellType == CellType.FORMULA_GOOD) || (mCellType == CellType.FORMULA_INVALID_FUNCTION) || (mCellType == CellType.FORMULA_GOOD_CYCLE) || (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS))
				for (Cell fd : mFormulaDependees)
				{
					int[] fdCoord = fd.getCoord();
					serialization = serialization + fdCoord[0] + "," + fdCoord[1] + ";";
				}
			serialization = serialization + " \t";
			for (Cell fd : mFormulaDependers)
			{
				int[] fdCoord = fd.getCoord();
				serialization = serialization + fdCoord[0] + "," + fdCoord[1] + ";";
			}
			serialization = serialization + " ";
		}
		catch (Exception e)
		{
			e.getMessage();
			serialization = "";
		}
		mSerialization = serialization;
	}

	/**
	 * Reads serialize_ffv_5 records. Beyond the version 3 and 4 reader it restores the format
	 * precision and the Format.
	 */
	public void fromString_ffv_5(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col)
	{
		String[] params = cellStr.split("\t");
		int paramIdx = 0;

		List<int[]> dependeeCoords = new ArrayList<int[]>();

		try{
			mLiteralStr = params[paramIdx++].trim();

			detectLeadingCurrencySign();

			mEvaluatedStr = null;

			mFormatPrecision = Integer.parseInt(params[paramIdx++]);
			mImplicitPrecision = Integer.parseInt(params[paramIdx++]);

			switch(Integer.parseInt(params[paramIdx++])){
			case 0:
				mCellType = CellType.TEXT; break;
			case 1:
				mCellType = CellType.NUMBER; break;
			case 2:
				mCellType = CellType.FORMULA_GOOD; break;
			case 3:
				mCellType = CellType.FORMULA_INVALID_FUNCTION; break;
			case 4:
				mCellType = CellType.FORMULA_GOOD_CYCLE; break;
			case 5:
				mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS; break;
			case 6:
				mCellType = CellType.FORMULA_BAD; break;
			}

			if(mCellType == CellType.TEXT)
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
			else if(mCellType == CellType.NUMBER)
				mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			else
				mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

			switch(Integer.parseInt(params[paramIdx++])){
			case 0:
				mFormat = Format.NONE; break;
			case 1:
				mFormat = Format.NUMCURR; break;
			case 2:
				mFormat = Format.UNIX_DATE; break;
			case 3:
				mFormat = Format.UNIX_TIME; break;
			case 4:
				mFormat = Format.UNIX_DATE_TIME; break;
			}

			if(mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD){
				String numStr = params[paramIdx++].trim();
				if(numStr.length() > 0){
					long numDoubleVal = Long.parseLong(numStr);
					mNum = Double.longBitsToDouble(numDoubleVal);
				}
				else
					mNum = null;
			}
			else
				paramIdx++; //The number field is present but unused for other cell types

			String calFormatStr = params[paramIdx++].trim();
			String calStr = params[paramIdx++].trim();
			if(calStr.length() > 0)
				mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
			else
				mFormCal = null;

			String[] dependees = params[paramIdx++].split(";");
			for(String coord : dependees){
				if(coord.equals(" "))
					break;
				int commaPos = coord.indexOf(',');
				String rowStr = coord.substring(0, commaPos);
				String colStr = coord.substring(commaPos+1, coord.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				if(otherCellRow>=numRows || otherCellCol>=numCols)
					continue;
				Cell cell = table.getCell(otherCellRow, otherCellCol, true);
				if(cell != null){
					mFormulaDependees.add(cell);
					if(!cell.mFormulaDependers.contains(this))
						cell.mFormulaDependers.add(this);
				}
			}
			for(Cell dependee : mFormulaDependees)
				dependeeCoords.add(dependee.getCoord());

			String[] dependers = params[paramIdx++].split(";");
			for(String coord : dependers){
				if(coord.equals(" "))
					break;
				int commaPos = coord.indexOf(',');
				String rowStr = coord.substring(0, commaPos);
				String colStr = coord.substring(commaPos+1, coord.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				if(otherCellRow>=numRows || otherCellCol>=numCols)
					continue;
				Cell cell = table.getCell(Integer.parseInt(rowStr), Integer.parseInt(colStr), true);
				if(cell != null){
					mFormulaDependers.add(cell);
					if(!cell.mFormulaDependees.contains(this))
						cell.mFormulaDependees.add(this);
				}
			}
	    }
		catch(Exception e){
			e.getMessage();
		}

		if(mCellType == CellType.TEXT)
			postAnalyzeText();
		else if(mCellType == CellType.NUMBER){
			double num = 0.0;

			char currencySign = getCurrencySign();
			boolean isPercentage = getIsPercentage();

			if(currencySign != CURRENCY_CHAR_NONE)
				num = parseDouble(mLiteralStr);
			else if(isPercentage)
				num = parseDouble(mLiteralStr.substring(0, mLiteralStr.length()-1))/100;
			else
				num = parseDouble(mLiteralStr);

			mFormula = null;
			mEvaluatedStr = null;
			mNum = new Double(num);
		}
		else if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
			mFormula = new Formula(mOwner, this, mLiteralStr);
			mFormula.setDependeeCoords(dependeeCoords);
			if(mFormula.quickScanForUnknownFunctions()){
				List<String> unknownfunctions = mFormula.getUnknownFunctions();
				mOwner.notifyOfUnknownFunctions(unknownfunctions);
			}
			if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
				if(ffv!=3 || !mFormula.containsAbsoluteCellRefs())
					mOwner.notifyOfBadFormulas();
				if((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) || (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
					mOwner.notifyOfWrongFormulaSeparators();
			}
			// A formula that needs an update for ffv is reported to the owner as a dirty cell so
			// it is evaluated again.
			if(mFormula.requiresUpdateOnOpen(ffv))
				mOwner.notifyOfDirtyCell(this);
			if(mCellType != CellType.FORMULA_GOOD)
				mNum = null;
		}

		drawText();

		mNumDateDirty = false;
		mBitmapDirty = true;
		if(mCellType == CellType.FORMULA_GOOD)
			mNumDateDirty = true;

		if(PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4) //Old file formats keep the loaded string as their serialization
			mSerialization = cellStr;
		else
			initSerialization();
	}

	/**
	 * Adds the appearance's serialized style after the two precisions; the reader expects seven
	 * fields there: serif, bold, italic, text size, auto-colour flag, text colour and background
	 * colour.
	 */
	public synchronized void serialize_ffv_6()
	{
		mSerializationNeeded = false;
		String serialization;
		if(isBlank())
			serialization = "";
		else{
			serialization = "";
			try{
				if(mCurrencySign != CURRENCY_CHAR_NONE)
					serialization += mCurrencySign;
				serialization += mLiteralStr + " \t";
				serialization += Integer.toString(mFormatPrecision) + "\t";
				serialization += Integer.toString(mImplicitPrecision) + "\t";
				serialization += mAppearance.serialize()+ "\t";
				if(mCellType == CellType.TEXT){
					serialization += "0\t";
				}
				else if(mCellType == CellType.NUMBER){
					serialization += "1\t";
				}
				else if(mCellType == CellType.FORMULA_GOOD){
					serialization += "2\t";
				}
				else if(mCellType == CellType.FORMULA_INVALID_FUNCTION){
					serialization += "3\t";
				}
				else if(mCellType == CellType.FORMULA_GOOD_CYCLE){
					serialization += "4\t";
				}
				else if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS){
					serialization += "5\t";
				}
				else if(mCellType == CellType.FORMULA_BAD){
					serialization += "6\t";
				}
				if(mFormat == Format.NONE)
					serialization += "0\t";
				else if(mFormat == Format.NUMCURR)
					serialization += "1\t";
				else if(mFormat == Format.UNIX_DATE)
					serialization += "2\t";
				else if(mFormat == Format.UNIX_TIME)
					serialization += "3\t";
				else if(mFormat == Format.UNIX_DATE_TIME)
					serialization += "4\t";
				if(mNum != null)
					serialization += Double.doubleToRawLongBits(mNum);
				serialization += " \t";
				if(mFormCal != null)
					serialization += mFormCal.serialize();
				else
					serialization += " \t";
				serialization += " \t";
				if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS){
					for(Cell cell : mFormulaDependees){
						int[] coord = cell.getCoord();
						serialization += coord[0]+","+coord[1]+";";
					}
				}
				serialization += " \t";
				for(Cell cell : mFormulaDependers){
					int[] coord = cell.getCoord();
					serialization += coord[0]+","+coord[1]+";";
				}
				serialization += " ";
			}
			catch(Exception e){
				e.getMessage();
				serialization = "";
			}
		}
		mSerialization = serialization;
	}

	/**
	 * Reads serialize_ffv_6 records; the seven style fields go to setStyle before the type digit
	 * is read.
	 */
	public void fromString_ffv_6(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col)
	{
		String[] params = cellStr.split("\t");
		int paramIdx = 0;

		List<int[]> dependeeCoords = new ArrayList<int[]>();

		try{
			mLiteralStr = params[paramIdx++].trim();

			detectLeadingCurrencySign();

			mEvaluatedStr = null;

			mFormatPrecision = Integer.parseInt(params[paramIdx++]);
			mImplicitPrecision = Integer.parseInt(params[paramIdx++]);

			// Style flags are stored as integers; any nonzero value counts as true.
			boolean serif = Integer.parseInt(params[paramIdx++])!=0;
			boolean bold = Integer.parseInt(params[paramIdx++])!=0;
			boolean italic = Integer.parseInt(params[paramIdx++])!=0;
			int textSize = Integer.parseInt(params[paramIdx++]);
			boolean autoColor = Integer.parseInt(params[paramIdx++])!=0;
			Integer textColor = Integer.parseInt(params[paramIdx++]);
			Integer bgColor = Integer.parseInt(params[paramIdx++]);
			// Auto colour means neither stored colour is used; null lets the appearance choose
			// them.
			if(autoColor){
				textColor = null;
				bgColor = null;
			}
			mAppearance.setStyle(null, serif, bold, italic, textSize, textColor, bgColor);

			switch(Integer.parseInt(params[paramIdx++])){
			case 0:
				mCellType = CellType.TEXT; break;
			case 1:
				mCellType = CellType.NUMBER; break;
			case 2:
				mCellType = CellType.FORMULA_GOOD; break;
			case 3:
				mCellType = CellType.FORMULA_INVALID_FUNCTION; break;
			case 4:
				mCellType = CellType.FORMULA_GOOD_CYCLE; break;
			case 5:
				mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS; break;
			case 6:
				mCellType = CellType.FORMULA_BAD; break;
			}

			if(mCellType == CellType.TEXT)
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
			else if(mCellType == CellType.NUMBER)
				mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			else
				mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

			switch(Integer.parseInt(params[paramIdx++])){
			case 0:
				mFormat = Format.NONE; break;
			case 1:
				mFormat = Format.NUMCURR; break;
			case 2:
				mFormat = Format.UNIX_DATE; break;
			case 3:
				mFormat = Format.UNIX_TIME; break;
			case 4:
				mFormat = Format.UNIX_DATE_TIME; break;
			}

			if(mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD){
				String numStr = params[paramIdx++].trim();
				if(numStr.length() > 0){
					long numDoubleVal = Long.parseLong(numStr);
					mNum = Double.longBitsToDouble(numDoubleVal);
				}
				else
					mNum = null;
			}
			else
				paramIdx++; //The number field is present but unused for other cell types

			String calFormatStr = params[paramIdx++].trim();
			String calStr = params[paramIdx++].trim();
			if(calStr.length() > 0)
				mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
			else
				mFormCal = null;

			String[] dependees = params[paramIdx++].split(";");
			for(String coord : dependees){
				if(coord.equals(" "))
					break;
				int commaPos = coord.indexOf(',');
				String rowStr = coord.substring(0, commaPos);
				String colStr = coord.substring(commaPos+1, coord.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				if(otherCellRow>=numRows || otherCellCol>=numCols)
					continue;
				Cell cell = table.getCell(otherCellRow, otherCellCol, true);
				if(cell != null){
					mFormulaDependees.add(cell);
					if(!cell.mFormulaDependers.contains(this))
						cell.mFormulaDependers.add(this);
				}
			}
			for(Cell dependee : mFormulaDependees)
				dependeeCoords.add(dependee.getCoord());

			String[] dependers = params[paramIdx++].split(";");
			for(String coord : dependers){
				if(coord.equals(" "))
					break;
				int commaPos = coord.indexOf(',');
				String rowStr = coord.substring(0, commaPos);
				String colStr = coord.substring(commaPos+1, coord.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				if(otherCellRow>=numRows || otherCellCol>=numCols)
					continue;
				Cell cell = table.getCell(otherCellRow, otherCellCol, true);
				if(cell != null){
					mFormulaDependers.add(cell);
					if(!cell.mFormulaDependees.contains(this))
						cell.mFormulaDependees.add(this);
				}
			}
	    }
		catch(Exception e){
			e.getMessage();
		}

		if(mCellType == CellType.TEXT)
			postAnalyzeText();
		else if(mCellType == CellType.NUMBER){
			double num = 0.0;

			char currencySign = getCurrencySign();
			boolean isPercentage = getIsPercentage();

			if(currencySign != CURRENCY_CHAR_NONE)
				num = parseDouble(mLiteralStr);
			else if(isPercentage)
				num = parseDouble(mLiteralStr.substring(0, mLiteralStr.length()-1))/100;
			else
				num = parseDouble(mLiteralStr);

			mFormula = null;
			mEvaluatedStr = null;
			mNum = new Double(num);
		}
		else if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
			mFormula = new Formula(mOwner, this, mLiteralStr);
			mFormula.setDependeeCoords(dependeeCoords);
			if(mFormula.quickScanForUnknownFunctions()){
				List<String> unknownfunctions = mFormula.getUnknownFunctions();
				mOwner.notifyOfUnknownFunctions(unknownfunctions);
			}
			if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
				if(ffv!=3 || !mFormula.containsAbsoluteCellRefs())
					mOwner.notifyOfBadFormulas();
				if((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) || (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
					mOwner.notifyOfWrongFormulaSeparators();
			}
			if(mFormula.requiresUpdateOnOpen(ffv))
				mOwner.notifyOfDirtyCell(this);
			if(mCellType != CellType.FORMULA_GOOD)
				mNum = null;
		}

		drawText();

		mNumDateDirty = false;
		mBitmapDirty = true;
		if(mCellType == CellType.FORMULA_GOOD)
			mNumDateDirty = true;

		if(PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4) //Old file formats keep the loaded string as their serialization
			mSerialization = cellStr;
		else
			initSerialization();
	}
	/**
	 * Adds the evaluated text after the literal, which the reader puts back as mEvaluatedStr.
	 * Dependees are taken from the formula's own coordinates rather than the linked set, and
	 * coordinates with a -1 part are left out.
	 */
	public synchronized void serialize_ffv_7(){
		mSerializationNeeded = false;  //Since we are about to perform the action
		if(isBlank())
			mSerialization = "";
		else{
			String serial = "";
			try{
				if(mCurrencySign != 0)
					serial += mCurrencySign;
				serial += mLiteralStr;
				serial += " \t";
				// A null evaluated text is written as a blank field.
				if(mEvaluatedStr != null)
					serial += mEvaluatedStr + " \t";
				else
					serial += " \t";
				serial += Integer.toString(mFormatPrecision) + "\t";
				serial += Integer.toString(mImplicitPrecision) + "\t";
				serial += mAppearance.serialize() + "\t";
				if(mCellType == CellType.TEXT)
					serial += "0\t";
				else if(mCellType == CellType.NUMBER)
					serial += "1\t";
				else if(mCellType == CellType.FORMULA_GOOD)
					serial += "2\t";
				else if(mCellType == CellType.FORMULA_INVALID_FUNCTION)
					serial += "3\t";
				else if(mCellType == CellType.FORMULA_GOOD_CYCLE)
					serial += "4\t";
				else if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS)
					serial += "5\t";
				else if(mCellType == CellType.FORMULA_BAD)
					serial += "6\t";
				if(mFormat == Format.NONE)
					serial += "0\t";
				else if(mFormat == Format.NUMCURR)
					serial += "1\t";
				else if(mFormat == Format.UNIX_DATE)
					serial += "2\t";
				else if(mFormat == Format.UNIX_TIME)
					serial += "3\t";
				else if(mFormat == Format.UNIX_DATE_TIME)
					serial += "4\t";
				if(mNum != null)
					serial += Double.doubleToRawLongBits(mNum);
				serial += " \t";
				if(mFormCal != null)
					serial += mFormCal.serialize();
				else
					serial += " \t";
				serial += " \t";
				if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS){
					final HashSet<int[]> dependeeCoordsFromFormula = getDependeeCoordsFromFormula();
					for(final int[] coords : dependeeCoordsFromFormula){
						if(coords[0] == -1 || coords[1] == -1)
							continue;  //Only concrete cell coords are serialized
						serial += coords[0] + "," + coords[1] + ";";
					}
				}
				serial += " \t";
				for(final Cell cells : mFormulaDependers){
					final int[] coord = cells.getCoord();
					serial += coord[0] + "," + coord[1] + ";";
				}
				serial += " ";
			}
			catch(Exception ex){
				ex.getMessage();
				serial = "";
			}
			mSerialization = serial;
		}
	}
	/**
	 * Reads serialize_ffv_7 records. A dependee coordinate whose cell does not exist yet, or one
	 * with a -1 part, is also handed to table.addDepender. A formula that needs an update for ffv,
	 * or whose saved text starts with the capitalised placeholder, is reported to the owner as
	 * dirty.
	 */
	public void fromString_ffv_7(final int ffv, final String str, final Table table, final int maxRows, final int maxCols, final int row, final int col){
		final String[] tokens = str.split("\t");
		int i=0;
		final List<int[]> dependeeCoords = new ArrayList<int[]>();
		try{
			mLiteralStr = tokens[i++].trim();
			detectLeadingCurrencySign();
			// A blank field reads back as an empty string, not null, so getDisplayStr shows that
			// string for a good formula instead of rebuilding it from mNum.
			mEvaluatedStr = tokens[i++].trim();
			if(mEvaluatedStr.length() == 0)
				mEvaluatedStr = "";
			mFormatPrecision = Integer.parseInt(tokens[i++]);
			mImplicitPrecision = Integer.parseInt(tokens[i++]);
			boolean mSerif = Integer.parseInt(tokens[i++])==0?false:true;
			boolean mBold = Integer.parseInt(tokens[i++])==0?false:true;
			boolean mItalic = Integer.parseInt(tokens[i++])==0?false:true;
			final int mTextSize = Integer.parseInt(tokens[i++]);
			final boolean mAutoColor = Integer.parseInt(tokens[i++])==0?false:true;
			Integer mColorFG, mColorBG;
			mColorFG = Integer.parseInt(tokens[i++]);
			mColorBG = Integer.parseInt(tokens[i++]);
			if(mAutoColor){
				mColorFG = mColorBG = null;
			}
			mAppearance.setStyle(null, mSerif, mBold, mItalic, mTextSize, mColorFG, mColorBG);
			switch(Integer.parseInt(tokens[i++])){
				case 0: mCellType = CellType.TEXT; break;
				case 1: mCellType = CellType.NUMBER; break;
				case 2: mCellType = CellType.FORMULA_GOOD; break;
				case 3: mCellType = CellType.FORMULA_INVALID_FUNCTION; break;
				case 4: mCellType = CellType.FORMULA_GOOD_CYCLE; break;
				case 5: mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS; break;
				case 6: mCellType = CellType.FORMULA_BAD; break;
			}
			if(mCellType == CellType.TEXT)
				mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
			else if(mCellType == CellType.NUMBER)
				mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
			else
				mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
			switch(Integer.parseInt(tokens[i++])){
				case 0: mFormat = Format.NONE; break;
				case 1: mFormat = Format.NUMCURR; break;
				case 2: mFormat = Format.UNIX_DATE; break;
				case 3: mFormat = Format.UNIX_TIME; break;
				case 4: mFormat = Format.UNIX_DATE_TIME; break;
			}
			if(mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD){
				final String numStr = tokens[i++].trim();
				if(numStr.length() > 0){
					final long x = Long.parseLong(numStr);
					mNum = Double.longBitsToDouble(x);
				}
				else
					mNum = null;
			}
			else
				i++;  //The number field is skipped for other cell types
			final String calFormatStr = tokens[i++].trim();
			final String calStr = tokens[i++].trim();
			if(calStr.length() > 0){
				mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
			}
			else
				mFormCal = null;
			String[] coordTokens = tokens[i++].split(";");
			for(final String s : coordTokens){
				if(s.equals(" "))
					break;  //empty-dependees cell => " "
				final int z2 = s.indexOf(',');
				final String rowStr = s.substring(0, z2);
				final String colStr = s.substring(z2+1, s.length());
				final int crow = Integer.parseInt(rowStr);
				final int ccol = Integer.parseInt(colStr);
				if(crow < maxRows && ccol < maxCols){
					if(crow != -1 && ccol != -1){
						if(table.getCell(crow, ccol, false) == null){  //If the coord cell is not yet initialized, make Target for later callback
							table.addDepender(crow, ccol, this);
						}
					}
					Cell cell = table.getCell(crow, ccol, true); //true=>Upconstruct
					if(cell != null){
						mFormulaDependees.add(cell);
						if(!cell.mFormulaDependers.contains(this))
							cell.mFormulaDependers.add(this);
					}
				}
				// Coordinates with a -1 part are always handed to table.addDepender.
				if(crow == -1 || ccol == -1){
					table.addDepender(crow, ccol, this);
				}
			}
			//Construct the dependeeCoords list from the interim list of pre-formula mFormulaDependees
			for(final Cell dependee : mFormulaDependees){
				final int[] coord = dependee.getCoord();
				dependeeCoords.add(coord);
			}
			coordTokens = tokens[i++].split(";");
			for(final String s : coordTokens){
				if(s.equals(" "))
					break;  //empty-dependers cell => " "
				final int z2 = s.indexOf(',');
				final String rowStr = s.substring(0, z2);
				final String colStr = s.substring(z2+1, s.length());
				final int crow = Integer.parseInt(rowStr);
				final int ccol = Integer.parseInt(colStr);
				if(crow < maxRows && ccol < maxCols){
					Cell cell = table.getCell(crow, ccol, true); //true=>Upconstruct
					mFormulaDependers.add(cell);
					if(!cell.mFormulaDependees.contains(this))
						cell.mFormulaDependees.add(this);
				}
			}
		}
		catch(Exception ex){
			ex.getMessage();
		}
		//deserialize complex cell "settings", based on the most basic booleans
		if(mCellType == CellType.TEXT)
			postAnalyzeText();
		else if(mCellType == CellType.NUMBER){
			final char csign = getCurrencySign();
			boolean percent = getIsPercentage();
			double d;
			if(csign != 0)
				d = parseDouble(mLiteralStr);
			else if(percent){
				d = parseDouble(mLiteralStr.substring(0, mLiteralStr.length()-1)) / 100.0;
			}
			else
				d = parseDouble(mLiteralStr);
			mFormula = null;
			mEvaluatedStr = null;
			mNum = new Double(d);
		}
		else if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
			mFormula = new Formula(mOwner, this, mLiteralStr);
			mFormula.setDependeeCoords(dependeeCoords);
			if(mFormula.quickScanForUnknownFunctions()){
				final List<String> unknownfunctions = mFormula.getUnknownFunctions();
				mOwner.notifyOfUnknownFunctions(unknownfunctions);
			}
			if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD){
      	if(ffv != 3 || !mFormula.containsAbsoluteCellRefs())
          mOwner.notifyOfBadFormulas();
				if((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) || (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
					mOwner.notifyOfWrongFormulaSeparators();
			}
			if(mFormula.requiresUpdateOnOpen(ffv) || mEvaluatedStr.startsWith("Evaluating...")){
				mNumDateDirty = true;
				mOwner.notifyOfDirtyCell(this);  //an Evaluate() is still needed
			}
			if(mCellType != CellType.FORMULA_GOOD)
				mNum = null;
		}
		drawText();
		mNumDateDirty = false;
		mBitmapDirty = true;
		if(mEvaluatedStr != null && mEvaluatedStr.startsWith("Evaluating...")){
			mEvaluatedStr += "f";  //Tag the stale evaluation marker
		}
		else if(mEvaluatedStr != null && mEvaluatedStr.startsWith("evaluating...")){
			mEvaluatedStr += "f";  //Tag the stale evaluation marker
		}
		if(PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4)
			mSerialization = str;   //Legacy formats keep the loaded string as is
		else
			initSerialization();
	}
	
  /**
   * Same as serialize_ffv_7 with the locked flag, 1 or 0, as an extra first field.
   */
  public synchronized void serialize_ffv_8(){
    mSerializationNeeded = false;  //Since we are about to perform the action
    if(isBlank())
      mSerialization = "";
    else{
      String serial = "";
      try{
        serial += mLocked?"1":"0";
        serial += "\t";
        if(mCurrencySign != 0)
          serial += mCurrencySign;
        serial += mLiteralStr;
        serial += " \t";
        if(mEvaluatedStr != null){
          if(mCellType != CellType.TEXT && mEvaluatedStr.startsWith("Evaluating...")){
            mLogger.v(0, "serialize_ffv_8", "Setting 'Evaluating...' for cell " + mOwner.getCellCoordStr(this));
            mEvaluatedStr = "Evaluating...";  //Scrub any 'f' tagged onto the marker
          }
          serial += mEvaluatedStr + " \t";
        }
        else
          serial += " \t";
        serial += Integer.toString(mFormatPrecision) + "\t";
        serial += Integer.toString(mImplicitPrecision) + "\t";
        serial += mAppearance.serialize() + "\t";
        if(mCellType == CellType.TEXT)
          serial += "0\t";
        else if(mCellType == CellType.NUMBER)
          serial += "1\t";
        else if(mCellType == CellType.FORMULA_GOOD)
          serial += "2\t";
        else if(mCellType == CellType.FORMULA_INVALID_FUNCTION)
          serial += "3\t";
        else if(mCellType == CellType.FORMULA_GOOD_CYCLE)
          serial += "4\t";
        else if(mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS)
          serial += "5\t";
        else if(mCellType == CellType.FORMULA_BAD)
          serial += "6\t";
        if(mFormat == Format.NONE)
          serial += "0\t";
        else if(mFormat == Format.NUMCURR)
          serial += "1\t";
        else if(mFormat == Format.UNIX_DATE)
          serial += "2\t";
        else if(mFormat == Format.UNIX_TIME)
          serial += "3\t";
        else if(mFormat == Format.UNIX_DATE_TIME)
          serial += "4\t";
        if(mNum != null)
          serial += Double.doubleToRawLongBits(mNum);
        serial += " \t";
        if(mFormCal != null)
          serial += mFormCal.serialize();
        else
          serial += " \t";
        serial += " \t";
        if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS){
          final HashSet<int[]> dependeeCoordsFromFormula = getDependeeCoordsFromFormula();
          for(final int[] coords : dependeeCoordsFromFormula){
            if(coords[0] == -1 || coords[1] == -1)
              continue;  //Only concrete cell coords are serialized
            serial += coords[0] + "," + coords[1] + ";";
          }
        }
        serial += " \t";
        for(final Cell cells : mFormulaDependers){
          final int[] coord = cells.getCoord();
          serial += coord[0] + "," + coord[1] + ";";
        }
        serial += " ";
      }
      catch(Exception ex){
        ex.getMessage();
        serial = "";
      }
      mSerialization = serial;
    }
  }


    // Reads one tab-separated cell record
    public void fromString_ffv_8(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col) {
        // Each index is set one step ahead of the field that uses it, giving the positions 0
        // locked flag, 1 literal, 2 evaluated text, 3 format precision, 4 implicit precision, 5 to
        // 11 style, 12 type, 13 format, 14 number, 15 and 16 calendar, 17 dependees and 18
        // dependers, the order in which serialize_ffv_8 writes its fields.
        String[] params = cellStr.split("\t");

        int lockedIdx = 0;
        List<int[]> dependeeCoords = new ArrayList<int[]>();
        try {
            int literalIdx = lockedIdx + 1;
            // Any value other than 0 locks the cell.
            mLocked = !params[lockedIdx].equals("0");

            int evaluatedIdx = literalIdx + 1;
            mLiteralStr = params[literalIdx].trim();
            detectLeadingCurrencySign();

            int formatPrecisionIdx = evaluatedIdx + 1;
            mEvaluatedStr = params[evaluatedIdx].trim();
            // A blank evaluated field reads back as an empty string rather than null.
            if (mEvaluatedStr.length() == 0) {
                mEvaluatedStr = "";
            }

            int implicitPrecisionIdx = formatPrecisionIdx + 1;
            mFormatPrecision = Integer.parseInt(params[formatPrecisionIdx]);

            int serifIdx = implicitPrecisionIdx + 1;
            mImplicitPrecision = Integer.parseInt(params[implicitPrecisionIdx]);

            int boldIdx = serifIdx + 1;
            boolean serif = Integer.parseInt(params[serifIdx]) != 0 ? true : false;

            int italicIdx = boldIdx + 1;
            boolean bold = Integer.parseInt(params[boldIdx]) != 0 ? true : false;

            int textSizeIdx = italicIdx + 1;
            boolean italic = Integer.parseInt(params[italicIdx]) != 0 ? true : false;

            int autoColorIdx = textSizeIdx + 1;
            int textSize = Integer.parseInt(params[textSizeIdx]);

            int fgColorIdx = autoColorIdx + 1;
            boolean autoColor = Integer.parseInt(params[autoColorIdx]) != 0 ? true : false;

            int bgColorIdx = fgColorIdx + 1;
            Integer fgColor = Integer.parseInt(params[fgColorIdx]);

            int cellTypeIdx = bgColorIdx + 1;
            Integer bgColor = Integer.parseInt(params[bgColorIdx]);

            // Auto colour means neither stored colour is used.
            if (autoColor) {
                fgColor = null;
                bgColor = null;
            }
            mAppearance.setStyle(null, serif, bold, italic, textSize, fgColor, bgColor);

            int formatIdx = cellTypeIdx + 1;
            switch (Integer.parseInt(params[cellTypeIdx])) {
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

            int numIdx = formatIdx + 1;
            switch (Integer.parseInt(params[formatIdx])) {
            case 0:
                mFormat = Format.NONE;
                break;
            case 1:
                mFormat = Format.NUMCURR;
                break;
            case 2:
                mFormat = Format.UNIX_DATE;
                break;
            case 3:
                mFormat = Format.UNIX_TIME;
                break;
            case 4:
                mFormat = Format.UNIX_DATE_TIME;
                break;
            }

            int calFormatIdx;
            if (mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD) {
                calFormatIdx = numIdx + 1;
                String numStr = params[numIdx].trim();
                if (numStr.length() > 0) {
                    // The number is stored as the raw bits of the double
                    long numDoubleVal = Long.parseLong(numStr);
                        mNum = Double.longBitsToDouble(numDoubleVal);
                } else {
                    mNum = null;
                }
            } else {
                // The number field is skipped for other cell types
                calFormatIdx = numIdx + 1;
            }

            int calIdx = calFormatIdx + 1;
            String calFormatStr = params[calFormatIdx].trim();

            int dependeesIdx = calIdx + 1;
            String calStr = params[calIdx].trim();
            if (calStr.length() > 0) {
                mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
            } else {
                mFormCal = null;
            }

            int dependersIdx = dependeesIdx + 1;
            String[] dependees = params[dependeesIdx].split(";");
            int commaPos;
            String rowStr;
            String colStr;
            Cell cell;
            for (String coord : dependees) {
                if (coord.equals(" "))
                    break;
                commaPos = coord.indexOf(',');
                rowStr = coord.substring(0, commaPos);
                colStr = coord.substring(commaPos + 1, coord.length());
                int otherCellRow = Integer.parseInt(rowStr);
                int otherCellCol = Integer.parseInt(colStr);
                if (otherCellRow < numRows && otherCellCol < numCols) { // Restrict formula links to the current number of rows and columns
                    if (otherCellRow != -1 && otherCellCol != -1) {
                        if (table.getCell(otherCellRow, otherCellCol, false) == null) { // Cell doesn't exist yet
                            table.addDepender(otherCellRow, otherCellCol, this);
                        }
                    }
                    // A null result from getCell leaves the coordinate unlinked.
                    cell = table.getCell(otherCellRow, otherCellCol, true);
                    if (cell != null) {
                        mFormulaDependees.add(cell);
                        if (!cell.mFormulaDependers.contains(this))
                            cell.mFormulaDependers.add(this);
                    }
                }
                // Coordinates with a -1 part are always handed to table.addDepender.
                if (otherCellRow == -1 || otherCellCol == -1) {
                    table.addDepender(otherCellRow, otherCellCol, this);
                }
            }
            for (Cell dependee : mFormulaDependees) {
                dependeeCoords.add(dependee.getCoord());
            }

            int nextIdx = dependersIdx + 1;
            String[] dependers = params[dependersIdx].split(";");
            for (String coord : dependers) {
                if (coord.equals(" "))
                    break;
                commaPos = coord.indexOf(',');
                rowStr = coord.substring(0, commaPos);
                colStr = coord.substring(commaPos + 1, coord.length());
                int otherCellRow = Integer.parseInt(rowStr);
                int otherCellCol = Integer.parseInt(colStr);
                if (otherCellRow < numRows && otherCellCol < numCols) { // Restrict formula links to the current number of rows and columns
                    cell = table.getCell(otherCellRow, otherCellCol, true);
                    if (cell != null) {
                        mFormulaDependers.add(cell);
                        if (!cell.mFormulaDependees.contains(this)) {
                            cell.mFormulaDependees.add(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Type-specific setup runs even if reading stopped early.
        if (mCellType == CellType.TEXT) {
            postAnalyzeText();
        } else if (mCellType == CellType.NUMBER) {
            char currencySign = getCurrencySign();
            boolean isPercentage = getIsPercentage();
            // Unlike the other readers, a literal that does not parse does not throw out of this
            // method: the cell gets NEGATIVE_INFINITY and the user is told.
            try {
                double num;
                if (currencySign != 0) {
                    num = parseDouble(mLiteralStr);
                } else if (isPercentage) {
                    num = parseDouble(mLiteralStr.substring(0, mLiteralStr.length() - 1)) / 100.0;
                } else {
                    num = parseDouble(mLiteralStr);
                }

                mFormula = null;
                mEvaluatedStr = null;
                mNum = new Double(num);
            } catch (NumberFormatException nfe) {
                Write.writeErrLog("Failed to parse literal string as number: '" + mLiteralStr + "'", nfe);
                mOwner.showExceptionError("File corruption detected while reading cell as literal number. The number will be converted to negative infinity so you can find it in the table. Please consider contacting or emailing the error log to the developer.", nfe);
                mNum = new Double(Double.NEGATIVE_INFINITY);
            }
        } else if (mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD) {
            mFormula = new Formula(mOwner, this, mLiteralStr);
            mFormula.setDependeeCoords(dependeeCoords);
            if (mFormula.quickScanForUnknownFunctions()) {
                List<String> unknownfunctions = mFormula.getUnknownFunctions();
                mOwner.notifyOfUnknownFunctions(unknownfunctions);
            }
            if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD) {
                // In version 3 files, formulas with absolute cell refs are not reported
                if (ffv != 3 || !mFormula.containsAbsoluteCellRefs())
                    mOwner.notifyOfBadFormulas();
                if ((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) ||
                        (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
                    mOwner.notifyOfWrongFormulaSeparators();
            }
            // A saved capitalised placeholder shows the result was still pending when the record
            // was written, so the cell is reported for evaluation.
            if (mFormula.requiresUpdateOnOpen(ffv) || mEvaluatedStr.startsWith("Evaluating...")) {
                mNumDateDirty = true;
                mOwner.notifyOfDirtyCell(this);
            }
            if (mCellType != CellType.FORMULA_GOOD) {
                mNum = null;
            }
        }

        // Display text is refreshed after the type-specific setup so it shows the loaded value.
        drawText();

        mNumDateDirty = false;
        mBitmapDirty = true;
        if (mEvaluatedStr != null && mEvaluatedStr.startsWith("Evaluating...")) {
            mEvaluatedStr = new StringBuilder(mEvaluatedStr).append("f").toString();
        } else if (mEvaluatedStr != null && mEvaluatedStr.startsWith("evaluating...")) {
            mEvaluatedStr = new StringBuilder(mEvaluatedStr).append("f").toString();
        }

        // For file format versions 3 and 4 the loaded string is reused as the serialization
        if (PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4) {
            mSerialization = cellStr;
        } else {
            initSerialization();
        }
    }


    /**
     * Ascending content order: the same object compares equal, a cell with an empty literal goes
     * after the other cell, and everything else follows compareCells, which puts numbers first,
     * then text, then formulas.
     */
    public static class CellContentIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i;

            if (o1 == o2) {
                i = 0;
            } else {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;
                // Empty cells sort last
                if (c1.getLiteralStr().equals("")) {
                    i = 1;
                } else if (c2.getLiteralStr().equals("")) {
                    i = -1;
                } else {
                    i = compareCells(c1, c2);
                }
            }

            return i;
        }
    }

    /**
     * Descending content order by swapping the arguments to compareCells; the empty-literal checks
     * run before the swap, so empty cells still go last.
     */
    public static class CellContentDecComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i;

            if (o1 == o2) {
                i = 0;
            } else {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;
                // Empty cells sort last
                if (c1.getLiteralStr().equals("")) {
                    i = 1;
                } else if (c2.getLiteralStr().equals("")) {
                    i = -1;
                } else {
                    i = compareCells(c2, c1);
                }
            }

            return i;
        }
    }

    /**
     * Orders by row only; cells in the same row compare equal, so a stable sort such as
     * Collections.sort keeps their previous order.
     */
    public static class CellRowIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i = 0;

            if (o1 != o2) {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;

                if (c1.mRow != c2.mRow) {
                    i = c1.mRow < c2.mRow ? -1 : 1;
                }
            }
            return i;
        }
    }

    /**
     * Orders by column only; cells in the same column compare equal.
     */
    public static class CellColIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i = 0;

            if (o1 != o2) {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;

                if (c1.mCol != c2.mCol) {
                    i = c1.mCol < c2.mCol ? -1 : 1;
                }
            }
            return i;
        }
    }

    public enum FrameType {
        DEPENDEE,
    }
}
