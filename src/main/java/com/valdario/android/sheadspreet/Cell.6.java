package com.valdario.android.sheadspreet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One spreadsheet cell. It holds the typed literal, the parsed number or formula, its display
 * format, and links to the cells it reads from and the cells that read from it.
 */
public class Cell
{
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;
	private String mLiteralStr = "";
	private String mEvaluatedStr = "";
	private Formula mFormula = null;
	private Double mNum = null;//Can be an evaluated formula or a raw number literal - distinguish via mCellType
	private Formula.FormattedCalendar mFormCal = null;
	private char mCurrencySign = '\0';
	private int mFormatPrecision = -1;
	private int mImplicitPrecision = 0;
	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;
	public enum CellType { TEXT, NUMBER, FORMULA_GOOD, FORMULA_INVALID_FUNCTION, FORMULA_GOOD_CYCLE, FORMULA_INVALID_NUM_FTN_ARGS, FORMULA_BAD };
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
	public enum Format { NONE, NUMCURR, UNIX_DATE, UNIX_TIME, UNIX_DATE_TIME};

	private Format mFormat = Format.NONE;
	/**
	 * Dependees are cells this cell's formula reads, and dependers are cells that read this one.
	 * The loaders add both directions of each link, so the two sets across cells mirror each
	 * other.
	 */
	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>();
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>();
	/**
	 * This is the cached tab-separated text for saving. For file format versions 3 and 4 it is the
	 * line as it was loaded.
	 */
	private String mSerialization = "";
	private boolean mSerializationNeeded = false;

	/**
	 * Loads the older layout, which has no appearance fields. The field order is literal, format
	 * precision, implicit precision, type code, format code, number bits, calendar format,
	 * calendar, dependees and dependers. If any field fails to parse, the rest are skipped and
	 * keep their previous values, but the post-processing below still runs.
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

			// These numeric codes are the stored file values and must match the codes written by
			// serialize_ffv_6. An unknown code leaves the previous type unchanged.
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
					// The number is stored as the raw bits of the double, so it reloads exactly. A
					// blank field means no cached value.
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
				// The writer ends every list with a lone space. After split(";"), that space is
				// the last entry and marks the end of the list. An empty list is just " ", so the
				// loop stops at once.
				if(coord.equals(" "))
					break;
				int commaPos = coord.indexOf(',');
				String rowStr = coord.substring(0, commaPos);
				String colStr = coord.substring(commaPos+1, coord.length());
				int otherCellRow = Integer.parseInt(rowStr);
				int otherCellCol = Integer.parseInt(colStr);
				// References at or beyond the current table size are dropped instead of creating
				// cells.
				if(otherCellRow>=numRows || otherCellCol>=numCols)
					continue;
				Cell cell = table.getCell(otherCellRow, otherCellCol, true);
				if(cell != null){
					mFormulaDependees.add(cell);
					if(!cell.mFormulaDependers.contains(this))
						cell.mFormulaDependers.add(this);
				}
			}
			// This collects coordinates only after the links are resolved, so the formula built
			// below never sees dropped out-of-range references.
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

			// A NUMBER cell's value is rebuilt from its literal, which replaces the stored bits. A
			// percentage literal loses its trailing sign and is divided by 100, so "12.5%" becomes
			// 0.125.
			if(currencySign != '\0')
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
				// Files of version 3 with absolute references do not trigger the bad-formula
				// notice.
				if(ffv!=3 || !mFormula.containsAbsoluteCellRefs())
					mOwner.notifyOfBadFormulas();
				// A ';' or '.' in a bad formula that the current separator or decimal settings do
				// not use suggests the file was written under other settings.
				if((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) || (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
					mOwner.notifyOfWrongFormulaSeparators();
			}
			if(mFormula.requiresUpdateOnOpen(ffv))
				mOwner.notifyOfDirtyCell(this);
			// Only a good formula keeps a numeric result.
			if(mCellType != CellType.FORMULA_GOOD)
				mNum = null;
		}

		drawText();

		mNumDateDirty = false;
		mBitmapDirty = true;
		// A good formula's number or date display still has to be re-derived from the loaded
		// value.
		if(mCellType == CellType.FORMULA_GOOD)
			mNumDateDirty = true;

		if(PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4) //Old file formats keep the loaded string as their serialization
			mSerialization = cellStr;
		else
			initSerialization();
	}

	/**
	 * Writes the tab-separated form read by fromString_ffv_6. A blank cell serializes to an empty
	 * string. Any exception also yields an empty string instead of a partial line.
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
				if(mCurrencySign != '\0')
					serialization += mCurrencySign;
				// The space before each tab keeps a field non-empty. Without it, split("\t") would
				// drop trailing empty fields and shift the reader's indexes.
				serialization += mLiteralStr + " \t";
				serialization += Integer.toString(mFormatPrecision) + "\t";
				serialization += Integer.toString(mImplicitPrecision) + "\t";
				// mAppearance must be set here. In the reader, this position holds seven fields:
				// serif, bold, italic, size, auto-colour, text colour and background colour.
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
				// With no calendar, both calendar fields are written as single-space placeholders.
				if(mFormCal != null)
					serialization += mFormCal.serialize();
				else
					serialization += " \t";
				serialization += " \t";
				// FORMULA_BAD cells do not save their dependees, but every cell saves its
				// dependers.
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
	 * Same layout as the older loader, with seven appearance fields after the implicit precision.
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

			boolean serif = Integer.parseInt(params[paramIdx++])!=0;
			boolean bold = Integer.parseInt(params[paramIdx++])!=0;
			boolean italic = Integer.parseInt(params[paramIdx++])!=0;
			int textSize = Integer.parseInt(params[paramIdx++]);
			boolean autoColor = Integer.parseInt(params[paramIdx++])!=0;
			Integer textColor = Integer.parseInt(params[paramIdx++]);
			Integer bgColor = Integer.parseInt(params[paramIdx++]);
			// Auto-colour sets null colours, so any stored colour values are ignored.
			if(autoColor){
				textColor = null;
				bgColor = null;
			}
			// mAppearance must already be assigned. Otherwise this throws, and every later field
			// keeps its previous value.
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

			if(currencySign != '\0')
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
}
