package com.valdario.android.sheadspreet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateUtils;

public class Cell{

	static public final char[] CURRENCY_SIGNS = new char[]{
		'$',
		'¢',
		'£',
		'€',
		'¥'
	};

	public enum CellType{
		TEXT,
		NUMBER,
		FORMULA_GOOD,
		FORMULA_INVALID_FUNCTION,
		FORMULA_GOOD_CYCLE,
		FORMULA_INVALID_NUM_FTN_ARGS,
		FORMULA_BAD
	}

	public enum Frame{
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
	    ALL
	}

	public enum FunctionParse{
		UNKNOWN,
		BAD,
		GOOD
	}

	/**
	 * Tried in order: 12-hour with seconds, 12-hour, 24-hour with seconds, 24-hour.
	 */
	private static String[] mTimeDateFormats = new String[]{"hh:mm:ss a", "h:mm a", "HH:mm:ss", "HH:mm"};

	private boolean mDieing = false;
	private SpreadSheetActivity mOwner = null;
	private CellAppearance mAppearance = null;

	private int mRow = -1;
	private int mCol = -1;
	private String mLiteralStr = "";
	private String mEvaluatedStr = "";

	private Formula mFormula = null;
	private Double mNum = null;
	private Formula.FormattedCalendar mFormCal = null;
	private int mImplicitPrecision = 0;
	private boolean mNumDateDirty = false;
	private boolean mBitmapDirty = true;

	private FunctionParse mFormulaParse = FunctionParse.UNKNOWN;

	private CellType mCellType = CellType.TEXT;
	private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;

	/**
	 * Indices 0 to 3 are left, top, right, bottom.
	 */
	private boolean[] mDependeeFrame = new boolean[4];
	private boolean mFocused = false;
	private boolean mDependerBG = false;

	private HashSet<Cell> mFormulaDependees = new HashSet<Cell>();
	private HashSet<Cell> mFormulaDependers = new HashSet<Cell>();

	/**
	 * changed is true when no date was stored yet or the new one is not equal. Only then are
	 * dependers dirtied and the owner told. A copy is stored, so later changes to the caller's
	 * object do not reach this cell.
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
		// setStr true writes the calendar's text back as the literal; otherwise only serialization
		// is reset.
		if(setStr) setLiteralStr(mFormCal.toString(), false);
		else initSerialization();
		drawText();
		mBitmapDirty = true;
	}

	/**
	 * Only FORMULA_GOOD and FORMULA_GOOD_CYCLE cells are marked. Dependers are dirtied only on a
	 * clean-to-dirty change. Each cell turns dirty once, so mutual dependers stop recursing
	 * instead of bouncing back and forth.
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
	 * Clears the flag without touching dependers.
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

	public void setFormulaParse(FunctionParse functionParse){
		if(mFormulaParse!=functionParse){
			mFormulaParse = functionParse;
			initSerialization();
		}
	}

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
	 * Only the four single sides are handled; Frame.ALL changes nothing here. The bitmap is marked
	 * dirty only when a side actually changes.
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
	 * Unlike the Invalidate variants, this and setFrameOff leave the bitmap flag alone.
	 */
	public void setFrameOn(){
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = true;
	}

	public void setFrameOff(){
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = false;
	}

	public void setFrameOnInvalidate(){
		boolean changed =
			  !mDependeeFrame[0]
			||!mDependeeFrame[1]
			||!mDependeeFrame[2]
			||!mDependeeFrame[3];
		mDependeeFrame[0] = mDependeeFrame[1] = mDependeeFrame[2] = mDependeeFrame[3] = true;
		if(changed) mBitmapDirty = true;
	}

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
	 * The background depends on both focus and the depender flag, so both are passed on every
	 * change.
	 */
	public void setFocus(boolean focused){
		if(mFocused!=focused){
			mFocused = focused;
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			mBitmapDirty = true;
		}
	}

	/**
	 * With date format 0 a matching date or time only shows the autoparse tip. Other formats
	 * rewrite the literal as a DATE or TIME formula using the argument separator. Time patterns
	 * are tried only when no date matched.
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
				if(PreferencesActivity.mDateFormat==0)
					mOwner.getTipsManager().showTip("AUTOPARSE_DATES_AND_TIMES", false);
				else{
					// Date fields are read in GMT; the time branch below uses the default zone.
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					cal.setTime(date);
					int year = cal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based: March reads as 2 and is written as 3.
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
						GregorianCalendar cal = new GregorianCalendar();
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

	public void setDependerBG(boolean dependerBG){
		if(mDependerBG!=dependerBG){
			mDependerBG = dependerBG;
			mAppearance.setAutoBackgroundColor(mFocused, mDependerBG);
			mBitmapDirty = true;
		}
	}

	/**
	 * A cell already present is a no-op; only a new dependee dirties this number and its
	 * dependers.
	 */
	public void addDependee(Cell cell){
		if(!mFormulaDependees.contains(cell)){
			mFormulaDependees.add(cell);
			initSerialization();
			setNumDirty(false, true);
		}
	}

	/**
	 * A focused cell highlights a new depender right away; removeDepender clears that highlight.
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
	 * Links both directions. Coordinates for which the owner returns no cell are skipped.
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
	 * Coordinates are compared element by element because a HashSet<int[]> matches arrays by
	 * identity, not by contents. Stale dependees are unlinked from their side only during
	 * iteration, so mFormulaDependees is not changed under its own iterator. The rebuilt set
	 * replaces it afterwards.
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
	 * Dirties direct dependers, then the table's whole-row and whole-column dependers for this
	 * cell. Skipping this cell keeps a cell whose own row or column is referenced from dirtying
	 * itself.
	 */
	private void setAllDependersDirty(){
		for(Iterator<Cell> iter = getDependersIter();iter.hasNext();){
			try{
				Cell depender = iter.next();
				if(depender!=this)
					depender.setNumDirty(false, true);
			}
			catch(ConcurrentModificationException e){
				Write.writeErrLog("ConcurrentModificationException", e);
			}
		}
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
	 * Depth-first walk over dependees. It returns true once a dependee is already on the current
	 * path. Example: A depends on B and B on A, so the stack holds A then B, B's dependee A is
	 * found on it, and the result is true. Only a cell whose dependees are all explored is popped,
	 * so on true the stack keeps the path.
	 */
	private boolean dfsDependeeCycleSearch(Stack<Cell> branch){
		boolean result = true;
		branch.push(this);
		for(Iterator<Cell> dependeesIter = getDependeesIter();dependeesIter.hasNext();){
			try{
				Cell dependee = dependeesIter.next();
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
	 * When a cycle is reachable, this cell and every cell reached through dependers is flagged as
	 * a cycle, not only the cells on the loop. The list is also a breadth-first queue: idx walks
	 * it while dependers are appended. contains() keeps each cell once, so the walk ends even
	 * though dependers loop back.
	 */
	public boolean checkForCycle(){
		boolean result = false;
		Stack<Cell> branch = new Stack<Cell>();
		if(dfsDependeeCycleSearch(branch)){
			ArrayList<Cell> cycledCells = new ArrayList<Cell>();
			cycledCells.add(this);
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

	public void removeDependee(Cell cell){
		mFormulaDependees.remove(cell);
		setAllDependersDirty();
		initSerialization();
	}

	public void removeDepender(Cell cell){
		mFormulaDependers.remove(cell);
		if(mFocused)
			cell.setDependerBG(false);
		setAllDependersDirty();
		initSerialization();
	}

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

	public Iterator<Cell> getDependeesIter(){return mFormulaDependees.iterator();}
	public Iterator<Cell> getDependersIter(){return mFormulaDependers.iterator();}

	public boolean isDependerOf(Cell cell){return mFormulaDependees.contains(cell);}

	/**
	 * Empty when there is no formula or owner, or while the cell is dying.
	 */
	public HashSet<int[]> getDependeeCoordsFromFormula(){
		return(
			(mFormula==null || mDieing || mOwner==null)
			?new HashSet<int[]>()
			:mFormula.getDependeeCoords(mOwner.getTable(), mOwner.getNumRows(), mOwner.getNumCols(), mRow, mCol));
	}

	/**
	 * The error types clear the number; other types keep it.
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
	 * Only formula cells with a nonzero shift are rewritten. Dependees are updated before the
	 * literal is replaced.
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

	public void expandShrinkFormula(int affectedRow, int affectedCol, int deltaV, int deltaH){
		if(mCellType==CellType.FORMULA_BAD || mCellType==CellType.FORMULA_INVALID_NUM_FTN_ARGS
		|| mCellType==CellType.FORMULA_GOOD || mCellType==CellType.FORMULA_INVALID_FUNCTION
		|| mCellType==CellType.FORMULA_GOOD_CYCLE){
			String newText = Formula.expandShrinkFormula(mLiteralStr, affectedRow, affectedCol,
				deltaV, deltaH, mOwner.getNumRows(), mOwner.getNumCols(),
				mRow, mCol);
			// Dependees get fresh serialization when this cell lies at or past the affected row or
			// column.
			if(mRow>=affectedRow || mCol>=affectedCol)
				for(Iterator<Cell> iter = mFormulaDependees.iterator();iter.hasNext();)
					(iter.next()).initSerialization();
			setLiteralStr(newText, true);
		}
	}

	/**
	 * Parse exceptions are logged, shown to the user and treated as ILL_FORMED. Only a GOOD parse
	 * writes the formula's text back as the literal.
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
}
