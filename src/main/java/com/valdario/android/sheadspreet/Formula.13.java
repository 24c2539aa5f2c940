package com.valdario.android.sheadspreet;
import java.text.DecimalFormat;

public class Formula {
	public static enum Status {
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
	}

	private Cell mCell = null;

	public static enum PreferredDisplayType {
		UNKNOWN,
		NUMBER,
		BOOLEAN,
		TEXT,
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
				String result = "";
				try {
					DecimalFormat df = Cell.genDecimalFormat(0, false);
					num = df.format(Cell.parseDouble(num));
				} catch(Exception e) {
					return result;
				}
				while (num.endsWith("0"))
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
