package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A sheet cell: its literal text, the parsed type and value, links to other cells, and a cached
 * serialized form.
 */
public class Cell
{
	private SpreadSheetActivity mOwner = null;
	
	
	private String  mLiteralStr        = "";
	private String  mEvaluatedStr      = "";
	private Formula mFormula           = null;
	private Double  mNum               = null;
	private Formula.FormattedCalendar  mFormCal  = null;

	/**
	 * '\0' means no currency sign, and then none is written ahead of the literal.
	 */
	private char mCurrencySign    = '\0';
	private int mFormatPrecision  = -1;
	private int mImplicitPrecision =  0;

	private boolean mNumDateDirty  = false;
	private boolean mBitmapDirty   = true;
	
	public enum CellType {TEXT, NUMBER, FORMULA_GOOD, FORMULA_INVALID_FUNCTION, FORMULA_GOOD_CYCLE, FORMULA_INVALID_NUM_FTN_ARGS, FORMULA_BAD};
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

	public enum Format {NONE, NUMCURR, UNIX_DATE, UNIX_TIME, UNIX_DATE_TIME};
	private Format mFormat = Format.NONE;

	/**
	 * Kept mirrored: when a cell is added to this cell's dependees, this cell is added to that
	 * cell's dependers, and the other way round.
	 */
	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>();
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>();
	
	private String mSerialization = "";
	private boolean mSerializationNeeded = false;
	
	public synchronized void serialize_ffv_3and4()
	{
		// Cleared first, so the flag is off even when serializing fails and an empty string is
		// stored.
		mSerializationNeeded = false;

		// Blank cells always serialize to an empty string.
		if (isBlank())
		{
			mSerialization = "";
			return;
		}

		String serialization = "";
		try
		{
			if (mCurrencySign != '\0')
				serialization = serialization + mCurrencySign;
			// The space before the tab is removed again by trim() when loading.
			serialization = serialization + mLiteralStr + " \t";
			serialization = serialization + Integer.toString(mImplicitPrecision) + "\t";
			if (mCellType == CellType.TEXT)                                       serialization = serialization + "0\t";
			else if (mCellType == CellType.NUMBER)                                serialization = serialization + "1\t";
			else if (mCellType == CellType.FORMULA_GOOD)                          serialization = serialization + "2\t";
			else if (mCellType == CellType.FORMULA_INVALID_FUNCTION)              serialization = serialization + "3\t";
			else if (mCellType == CellType.FORMULA_GOOD_CYCLE)                    serialization = serialization + "4\t";
			else if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS)          serialization = serialization + "5\t";
			else if (mCellType == CellType.FORMULA_BAD)                           serialization = serialization + "6\t";
			// Written as a decimal long; the reader restores it with Long.parseLong and
			// longBitsToDouble, and a blank field loads as null.
			if (mNum != null)
				serialization = serialization + Double.doubleToRawLongBits(mNum);        //Stored as raw bits so the value survives exactly
			serialization = serialization + " \t";
			if (mFormCal != null)
				serialization = serialization + mFormCal.serialize();
			else
				serialization = serialization + " \t";
			// With no calendar, the else branch and this line give the two blank calendar fields
			// the reader expects.
			serialization = serialization + " \t";
			// Dependee coordinates are written only for these formula types, so TEXT, NUMBER and
			// FORMULA_BAD cells load with no dependees.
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
			// The trailing space ends the dependers list, so split(";") on read always yields a
			// final " " token and the reader stops there; an empty list becomes just " ".
			serialization = serialization + " ";
		}
		catch (Exception e)
		{
			e.getMessage();
			// Any failure, for example in getCoord, leaves an empty serialization rather than a
			// partial one.
			serialization = "";
		}
		mSerialization = serialization;
	}
	
	public void fromString_ffv_3and4(int ffv, String serialization, Table table, int numRows, int numCols, int row, int col)
	{
		// The field order here must match serialize_ffv_3and4: literal, implicit precision, type
		// code, number bits, calendar format, calendar value, dependees, dependers.
		String[] tokens = serialization.split("\t");
		int i = 0;
		List<int[]> dependeeCoords = new ArrayList<int[]>();
		try
		{
			mLiteralStr = tokens[i++].trim();
			detectLeadingCurrencySign();
			mImplicitPrecision = Integer.parseInt(tokens[i++]);
      // An unknown code leaves mCellType as it was before loading.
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
			// The number field is read only for NUMBER and FORMULA_GOOD cells.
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
			if (calStr.length() > 0)
				mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
			else
				mFormCal = null;

			String[] flds = tokens[i++].split(";");
			for (String fld : flds)
			{
				// The " " token marks the end of the list written by the serializer.
				if (fld.equals(" "))
					break;
				int commaPos = fld.indexOf(',');
				String sRow = fld.substring(0, commaPos);
				String sCol = fld.substring(commaPos+1, fld.length());
				int depenRow = Integer.parseInt(sRow);
				int depenCol = Integer.parseInt(sCol);
				// Coordinates past the current table size are dropped, so links into cut-off rows
				// or columns are lost.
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

			// Collected after linking, so only cells that were in range reach the formula.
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
			// The number is parsed again from the literal, replacing any loaded value; "12.5%"
			// gives 12.5 / 100.0 = 0.125.
			char currSign = getCurrencySign();
			boolean isPercentage = getIsPercentage();
			double dVal = 0;
			if (currSign != '\0')
				dVal = parseDouble(mLiteralStr);
			else if (isPercentage)
			{
				String sTemp = mLiteralStr.substring(0, mLiteralStr.length()-1);
				dVal = parseDouble(sTemp) / 100.0;
			}
			else
				dVal = parseDouble(mLiteralStr);
			mFormula = null;
			// Number cells keep no formula and no evaluated string.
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
        // Files of version 3 give no bad-formula notice when the formula holds absolute cell
        // references.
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
		// Drawn before the flags are reset, and the flags are set again below.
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
	 * Same layout as serialize_ffv_3and4, plus the format precision after the literal and a format
	 * code (0 to 4) after the type code.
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
			if (mCurrencySign != '\0')
				serialization = serialization + mCurrencySign;
			serialization = serialization + mLiteralStr + " \t";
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
	
}
