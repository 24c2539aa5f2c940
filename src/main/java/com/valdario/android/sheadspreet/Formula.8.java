package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Formula {
	private static class FormulaFunction extends FormulaExpression
	{
		private String mFunctionName = "";
		
		private ArrayList<FormulaSequence> mSequences = new ArrayList<FormulaSequence>();
		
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
			FormulaFunction formFunct;
			double inputVal = 0.0;
			String inputText = "";
			int inputPrecision = -1;
			boolean inputUsesExponent = false;
			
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
				formFunct = (FormulaFunction)input;
				formFunct.evaluate(table);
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
				if (input.getClass().getSimpleName().equals("FormulaCell"))
				{
					int[] coord = ((FormulaCell)input).getCoord();
					if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
					{
						Cell cell1 = table.getCell(coord[0], coord[1], false);
						if (cell1 == null || cell1.getDisplayStr(true).length() == 0)
							mTruth = true;
						else
							mTruth = false;
					}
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
	}
	/**
	 * Base for the parts of a parsed formula; each part keeps the cell and the formula it belongs
	 * to.
	 */
	private abstract static class FormulaElement
	{
		public Cell mCell = null;
		public Formula mFormula = null;
		
		public abstract FormulaElement clone();
		/**
		 * The base version adds nothing and returns fe unchanged.
		 */
		public FormulaElement fillClone(FormulaElement fe)
		{
			return fe;
		}
	    
	    public abstract String toString();
	    
	    public abstract String getDebugDescription();
	    
		public FormulaElement(Cell cell, Formula formula)
		{
			mCell = cell;
			mFormula = formula;
		}
	}
	
    /**
     * Tells evaluation which getter of an atom to read: getValue for NUMBER, getTruth for BOOLEAN,
     * and text only for TEXT.
     */
    public enum PreferredDisplayType
    {
    	UNKNOWN,
        NUMBER,
        BOOLEAN,
        TEXT
    }
}
// class Formula
