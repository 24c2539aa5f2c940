package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A spreadsheet cell. It holds the literal text, the evaluated result, its formatting and the
 * formula dependency links, and it converts to and from one tab-separated line per cell.
 */
public class Cell{
  private static Logger mLogger = new Logger("Cel", true);
	/**
	 * The file stores each type as an explicit code from 0 to 6, not as ordinal(). A new constant
	 * needs a branch in every serialize chain and in the fromString switch.
	 */
	public enum CellType{
		TEXT,
		NUMBER,
		FORMULA_GOOD,
		FORMULA_INVALID_FUNCTION,
		FORMULA_GOOD_CYCLE,
		FORMULA_INVALID_NUM_FTN_ARGS,
		FORMULA_BAD
	};

	public enum Format{
		NONE,
		NUMCURR,
		UNIX_DATE,
		UNIX_TIME,
		UNIX_DATE_TIME
	}
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;
	private boolean mLocked = false;
	private String mLiteralStr = "";
	private String mEvaluatedStr = "";
	private Formula mFormula = null;
	private Double mNum = null;
	private Formula.FormattedCalendar mFormCal = null;
	private char mCurrencySign = 0;
	private int mFormatPrecision = -1;
	private int mImplicitPrecision = 0;
	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;
	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
	private Format mFormat = Format.NONE;

	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>();    //Those I depend on
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>();    //Those who depend on me
	private String mSerialization = "";
	private boolean mSerializationNeeded = false;
	/**
	 * Field order: currency sign and literal, evaluated string, format precision, implicit
	 * precision, appearance, type code, format code, number bits, calendar, dependee coords,
	 * depender coords. fromString_ffv_7 reads the fields back in this order.
	 */
	public synchronized void serialize_ffv_7(){
		// The flag is cleared before the work, so a failure below still leaves it cleared.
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
				// The raw long bits round-trip the double exactly, including NaN payloads and
				// -0.0. fromString reverses this with longBitsToDouble.
				if(mNum != null)
					serial += Double.doubleToRawLongBits(mNum);
				serial += " \t";
				// A null calendar writes a blank here, and the next separator writes a second
				// blank. This matches the two calendar tokens fromString reads.
				if(mFormCal != null)
					serial += mFormCal.serialize();
				else
					serial += " \t";
				serial += " \t";
				// FORMULA_BAD cells always write an empty dependee list.
				if(mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS){
					final HashSet<int[]> dependeeCoordsFromFormula = getDependeeCoordsFromFormula();
					for(final int[] coords : dependeeCoordsFromFormula){
						if(coords[0] == -1 || coords[1] == -1)
							continue;  //Only concrete cell coords are serialized
						serial += coords[0] + "," + coords[1] + ";";
					}
				}
				// Each coord list ends in ';' plus a space, so splitting on ';' always ends with a
				// " " token. The reader stops at that token. An empty list is just " ".
				serial += " \t";
				// Dependers come from the live link set, not from the formula.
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
	public void fromString_ffv_7(final int ffv, final String str, final Table table, final int maxRows, final int maxCols, final int row, final int col){
		final String[] tokens = str.split("\t");
		int i=0;
		final List<int[]> dependeeCoords = new ArrayList<int[]>();
		try{
			// Any exception below leaves the fields parsed so far and skips the rest. The
			// post-processing after the try still runs.
			mLiteralStr = tokens[i++].trim();
			detectLeadingCurrencySign();
			mEvaluatedStr = tokens[i++].trim();
			if(mEvaluatedStr.length() == 0)
				mEvaluatedStr = "";
			mFormatPrecision = Integer.parseInt(tokens[i++]);
			mImplicitPrecision = Integer.parseInt(tokens[i++]);
			// These seven tokens must be exactly what mAppearance.serialize() emits. mAppearance
			// must already be set.
			boolean mSerif = Integer.parseInt(tokens[i++])==0?false:true;
			boolean mBold = Integer.parseInt(tokens[i++])==0?false:true;
			boolean mItalic = Integer.parseInt(tokens[i++])==0?false:true;
			final int mTextSize = Integer.parseInt(tokens[i++]);
			final boolean mAutoColor = Integer.parseInt(tokens[i++])==0?false:true;
			Integer mColorFG, mColorBG;
			mColorFG = Integer.parseInt(tokens[i++]);
			mColorBG = Integer.parseInt(tokens[i++]);
			// With auto colour on, the stored colours are ignored and passed as null.
			if(mAutoColor){
				mColorFG = mColorBG = null;
			}
			mAppearance.setStyle(null, mSerif, mBold, mItalic, mTextSize, mColorFG, mColorBG);
			// An unknown code leaves the previous type unchanged. The same applies to the format
			// switch below.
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
			// Only these types carry a number. Other types still consume the token so the later
			// fields stay aligned.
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
				// Both links are always added on both sides, which keeps mFormulaDependees and
				// mFormulaDependers symmetric across cells.
				if(crow < maxRows && ccol < maxCols){
					if(crow != -1 && ccol != -1){
						// The cell is registered as a depender before getCell upconstructs the
						// target, so the table can call back once that cell is initialized.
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
				// A coordinate of -1 is handed to the table as a depender target rather than
				// linked to a cell here.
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
				// A percent literal drops its trailing '%' and is scaled, e.g. "12.5%" becomes
				// 0.125.
				d = parseDouble(mLiteralStr.substring(0, mLiteralStr.length()-1)) / 100.0;
			}
			else
				d = parseDouble(mLiteralStr);
			mFormula = null;
			// A number keeps no evaluated string, so serializing writes that field as a blank.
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
      	// Format version 3 files whose formulas hold absolute refs do not raise the bad-formula
      	// notice.
      	if(ffv != 3 || !mFormula.containsAbsoluteCellRefs())
          mOwner.notifyOfBadFormulas();
				// A ';' or '.' in the literal that disagrees with the current separator or decimal
				// preference suggests the file was written under other locale settings.
				if((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) || (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
					mOwner.notifyOfWrongFormulaSeparators();
			}
			// A saved "Evaluating..." marker means the result was never finished, so the cell is
			// queued for evaluation.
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
			// The "f" suffix marks a marker that came from a file. serialize_ffv_8 scrubs it back
			// to the bare marker, but only for the capitalised form on non-TEXT cells.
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
   * This is the same layout as serialize_ffv_7 with one extra leading lock flag field, "1" or "0".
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
          // This also changes mEvaluatedStr in memory, not just the written copy.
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

}
