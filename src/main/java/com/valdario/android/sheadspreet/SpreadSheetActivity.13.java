package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SpreadSheetActivity
    extends Activity
    implements AdapterView.OnItemClickListener,
    View.OnFocusChangeListener,
    DialogInterface.OnCancelListener,
    View.OnCreateContextMenuListener
{
    private static Logger mLogger = new Logger("SSA", true);
    private boolean mFatalOperationCancelationPermanent = false;
    private SpreadSheetView mView = null;
    private CellEditor mCellEditor = null;
    private int[] mRowHeightsWithPadding = null;
    protected Table mTable = new Table(this);
    protected UndoHistory mUndoHistory = null;
    protected int mTempFocusedRowIdx = -1;
    protected int mTempFocusedColIdx = -1;
    protected int mNumRowColInsertionDeletions = -1;
    protected GregorianCalendar mCal = null;
    public boolean mPermissionToUpdateUI = true;

    protected void deleteRows(final int numDeletedRows) {
	// A table with one row is left unchanged.
	if (mTable.getNumRows() == 1) {
	    return;
	}
	mTempFocusedRowIdx = getFocusedRowIdx();
        if (mTempFocusedRowIdx >= 0) {
            mTempFocusedColIdx = getFocusedColIdx();
	    mNumRowColInsertionDeletions = numDeletedRows;
	    // Only rows from the focused row to the end can be deleted. Example: 10 rows, focus at 7,
	    // request 5 gives 3.
	    if (mNumRowColInsertionDeletions > mTable.getNumRows()-mTempFocusedRowIdx) {
		mNumRowColInsertionDeletions = mTable.getNumRows()-mTempFocusedRowIdx;
	    }
	    // At least one row must remain. Example: 4 rows, focus at 0, request 4 gives 3.
	    if (mTable.getNumRows()-mNumRowColInsertionDeletions == 0) {
		mNumRowColInsertionDeletions--;
	    }
	    if (mNumRowColInsertionDeletions == 0) {
		return;
	    }
            setFocusNone();
            final Thread inserterThread = new Thread(new Runnable() {
                public void run() {
                    try {
			pauseDemon();
			final Table oldTable = mTable.cloneTable(mLogger);
			showDeterminateProgressDialog("Deleting row...");
			setDeterminateProgressDialogMax(mNumRowColInsertionDeletions+1+(mTable.getNumCols()*mNumRowColInsertionDeletions)+2);
			int progress = 0;
			setDeterminateProgressDialogProgress(progress);

			mPermissionToUpdateUI = false;
		      
			//reset row heights
			final int numRowsOri = mTable.getNumRows();
			setDeterminateProgressDialogTitle("Deleting rows\n(resetting row heights)...");
			final int newNumRows = numRowsOri-mNumRowColInsertionDeletions;

			final int[] rowHeightsWithPadding = new int[newNumRows];
			int row;
			// Rows before the focused row keep their heights. Later rows move up by the deleted
			// count. Example: focus 2, deleting 3 of 8 rows: new[2] = old[5].
			for (row = 0; row < mTempFocusedRowIdx; row++) {
			    rowHeightsWithPadding[row] = mRowHeightsWithPadding[row];
			}
			for (row = mTempFocusedRowIdx; row < numRowsOri-mNumRowColInsertionDeletions; row++) {
			    rowHeightsWithPadding[row] = mRowHeightsWithPadding[row+mNumRowColInsertionDeletions];
			}
			mRowHeightsWithPadding = rowHeightsWithPadding;
			progress++;
			setDeterminateProgressDialogProgress(progress);
			
			if (mFatalOperationCancelationPermanent) {
			    throw new Exception("Operation Canceled");
			}

			for (int delRow=0;delRow<mNumRowColInsertionDeletions;delRow++) {
			    // The index stays the same because each deletion moves the following rows up into
			    // it.
			    mView.deleteRow(mTempFocusedRowIdx);
			    progress++;
			    setDeterminateProgressDialogProgress(progress);
			    if (mFatalOperationCancelationPermanent) {
				throw new Exception("Operation Canceled");
			    }
			}

			setDeterminateProgressDialogTitle("Deleting rows\n(removing cells)...");
			String[] keys = mTable.getKeySet();
			for (String key : keys) {
			    final Cell cell = mTable.getCell(key);
			    final int[] coord = cell.getCoord();
			    if (coord[0] >= mTempFocusedRowIdx && coord[0] < mTempFocusedRowIdx+mNumRowColInsertionDeletions) {
				mTable.removeCell(cell);
			    }
			}

			// NOTE: Altering cell.mRow requires recalculation of the key
			// So, remove the cells temporarily, and store them in a list.
			keys = mTable.getKeySet();
			final List<Cell> alteredCells = new ArrayList<Cell>();
			for (String key : keys) {
			    final Cell cell = mTable.getCell(key);
			    final int[] coord = cell.getCoord();
			    if (coord[0] >= mTempFocusedRowIdx+mNumRowColInsertionDeletions) {
				mTable.removeCell(cell);
				cell.setRow(coord[0]-mNumRowColInsertionDeletions);
				alteredCells.add(cell);
			    }
			    if (mFatalOperationCancelationPermanent) {
				throw new Exception("Operation Canceled");
			    }
			}


			// RE-Insert the altered cells back into the table
			for (Cell cell : alteredCells) {
			    mTable.putCell(cell);
			    cell.setBitmapDirty();
			    if (mFatalOperationCancelationPermanent) {
				throw new Exception("Operation Canceled");
			    }
			}

			// Expand or shrink formula input regions that span the deleted rows
			// to keep the inputs in the same relative region.
			DEBUGverifyCellRowCols();
			setDeterminateProgressDialogTitle("Deleting rows\n(adjusting formula input regions)...");
			expandShrinkFormulas(mTempFocusedRowIdx, 0, -mNumRowColInsertionDeletions, 0);
                        progress++;
                        setDeterminateProgressDialogProgress(progress);
                        if (mFatalOperationCancelationPermanent) {
                            throw new Exception("Operation Canceled");
                        }
			
			setDeterminateProgressDialogTitle("Deleting rows\n(cleaning formulas)...");
			cleanFormulas(true);
                        progress++;
                        setDeterminateProgressDialogProgress(progress);
                        if (mFatalOperationCancelationPermanent) {
                            throw new Exception("Operation Canceled");
                        }
			
			// The undo entry, made from the clone taken before any change, is added only when
			// every step succeeds. A cancel throws before this line.
			mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
			unpauseDemon();
			setDeterminateProgressDialogTitle("Deleting rows\n(finishing)...");
			// The work runs on a background thread, so view and focus updates go through the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
				    refreshTableContents();
				    setContentsChanged(true, false);
				    // If the deleted block reached the last row, focus moves to the new last row.
				    if (mTempFocusedRowIdx >= mTable.getNumRows()) {
					mTempFocusedRowIdx = mTable.getNumRows()-1;
				    }
				    mView.setCellFocus(mTempFocusedRowIdx, mTempFocusedColIdx, true);
				    mView.invalidate();
				    closeDeterminateProgressDialog();
				    DEBUGverifyCellRowCols();
				}});
		    } catch (Exception e) {
			e.getMessage();
			Write.writeErrLog("Delete row", e);
			dumpException(e);
			closeDeterminateProgressDialog();
		    }
		}
	    });
	    inserterThread.start();
	}
    }
    
    protected void deleteCols(final int numDeletedCols) {
	// A table with one column is left unchanged.
	if (mTable.getNumCols() == 1) {
	    return;
	}
	mTempFocusedRowIdx = getFocusedRowIdx();
        if (mTempFocusedRowIdx >= 0) {
            mTempFocusedColIdx = getFocusedColIdx();
	    mNumRowColInsertionDeletions = numDeletedCols;
	    // Only columns from the focused column to the end can be deleted. At least one column must
	    // remain.
	    if (mNumRowColInsertionDeletions > mTable.getNumCols()-mTempFocusedColIdx) {
		mNumRowColInsertionDeletions = mTable.getNumCols()-mTempFocusedColIdx;
	    }
	    if (mTable.getNumCols()-mNumRowColInsertionDeletions == 0) {
		mNumRowColInsertionDeletions--;
	    }
	    if (mNumRowColInsertionDeletions == 0) {
		return;
	    }

            setFocusNone();
            final Thread inserterThread = new Thread(new Runnable() {
                public void run() {
                    try {
			pauseDemon();
			final Table oldTable = mTable.cloneTable(mLogger);
			showDeterminateProgressDialog("Deleting column...");
			setDeterminateProgressDialogMax((mTable.getNumRows()*mNumRowColInsertionDeletions)+1+2);
			int progress = 0;
			setDeterminateProgressDialogProgress(progress);

			mPermissionToUpdateUI = false;
		      
			//reset column widths
			final TreeMap<Integer, Integer> colWidths = mTable.getColWidths();
			for (int delCol = 0; delCol < mNumRowColInsertionDeletions; delCol++) {
			    colWidths.remove(mTempFocusedColIdx+delCol);
			}
			// tailMap is a live view of colWidths, so its keys are copied to an array before the
			// map is changed. Keys are shifted in ascending order, so a key is never moved onto
			// one that is still waiting to move. Example: widths at 0,1,2,3,5; delete 2 columns at
			// 1; 1 and 2 are removed, then 3→1 and 5→3.
			final SortedMap<Integer, Integer> tempColWidths = colWidths.tailMap(mTempFocusedColIdx);
			final Set<Integer> tempKeySet = tempColWidths.keySet();
			final Integer[] tempKeys = tempKeySet.toArray(new Integer[tempKeySet.size()]);
			int width;
			for (final Integer key : tempKeys) {
			    width = colWidths.get(key);
			    colWidths.remove(key);
			    colWidths.put(key-mNumRowColInsertionDeletions, width);
			}
		
			for (int delCol=0;delCol<mNumRowColInsertionDeletions;delCol++) {
			    mView.deleteCol(mTempFocusedColIdx);
			}
			progress++;
			setDeterminateProgressDialogProgress(progress);

			if (mFatalOperationCancelationPermanent) {
			    throw new Exception("Operation Canceled");
			}

			setDeterminateProgressDialogTitle("Deleting column\n(removing cells)...");
			String[] keys = mTable.getKeySet();
			for (final String key : keys) {
			    final Cell cell = mTable.getCell(key);
			    final int[] coord = cell.getCoord();
			    if (coord[1] >= mTempFocusedColIdx && coord[1] < mTempFocusedColIdx+mNumRowColInsertionDeletions) {
				mTable.removeCell(cell);
			    }
			}

			// NOTE: Altering cell.mCol requires recalculation of the key
			// So, remove the cells temporarily, and store them in a list.
			keys = mTable.getKeySet();
			final List<Cell> alteredCells = new ArrayList<Cell>();
			for (final String key : keys) {
			    final Cell cell = mTable.getCell(key);
			    final int[] coord = cell.getCoord();
			    if (coord[1] >= mTempFocusedColIdx+mNumRowColInsertionDeletions) {
				mTable.removeCell(cell);
				cell.setCol(coord[1]-mNumRowColInsertionDeletions);
				alteredCells.add(cell);
			    }
			    if (mFatalOperationCancelationPermanent) {
				throw new Exception("Operation Canceled");
			    }
			}


			// RE-Insert the altered cells back into the table
			for (final Cell cell : alteredCells) {
			    mTable.putCell(cell);
			    cell.setBitmapDirty();
			    if (mFatalOperationCancelationPermanent) {
				throw new Exception("Operation Canceled");
			    }
			}

			// Expand or shrink formula input regions that span the deleted columns
			// to keep the inputs in the same relative region.
			DEBUGverifyCellRowCols();
			setDeterminateProgressDialogTitle("Deleting column\n(adjusting formula input regions)...");
			expandShrinkFormulas(0, mTempFocusedColIdx, 0, -mNumRowColInsertionDeletions);
                        progress++;
                        setDeterminateProgressDialogProgress(progress);
                        if (mFatalOperationCancelationPermanent) {
                            throw new Exception("Operation Canceled");
                        }

			setDeterminateProgressDialogTitle("Deleting column\n(cleaning formulas)...");
			cleanFormulas(true);
                        progress++;
                        setDeterminateProgressDialogProgress(progress);
                        if (mFatalOperationCancelationPermanent) {
                            throw new Exception("Operation Canceled");
                        }
			
			mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
			unpauseDemon();
			setDeterminateProgressDialogTitle("Deleting column\n(finishing)...");
			runOnUiThread(new Runnable() {
				public void run() {
				    refreshTableContents();
				    setContentsChanged(true, false);
				    // If the deleted block reached the last column, focus moves to the new last
				    // column.
				    if (mTempFocusedColIdx >= mTable.getNumCols()) {
					mTempFocusedColIdx = mTable.getNumCols()-1;
				    }
				    mView.setCellFocus(mTempFocusedRowIdx, mTempFocusedColIdx, true);
				    mView.invalidate();
				    closeDeterminateProgressDialog();
				    DEBUGverifyCellRowCols();
				}});
		    } catch (Exception e) {
			e.getMessage();
			Write.writeErrLog("Delete column", e);
			dumpException(e);
			closeDeterminateProgressDialog();
		    }
		}
	    });
	    inserterThread.start();
	}
    }

    protected void insertFunction(final String function) {
	final Cell cell = mCellEditor.getCell();
        if (cell == null) {
            return;
        }
	int selectionStart = mCellEditor.getSelectionStart();
	String text = "";
	// "=" is added only when the caret is at the start, so the text is read as a formula.
	if (selectionStart == 0) {
	    text += "=";
	}
	final int numArgs = Formula.getFunctionMinNumArgs(function);
	text += function+"(";
	// The function gets minArgs-1 separators. Example: 3 args gives "F(,,)". 0 or 1 arg gives
	// "F()".
	for (int i=2;i<=numArgs;i++) {
	    text += PreferencesActivity.mFormulaArgumentSeparatorChar;
	}
	text += ")";

	insertTextIntoCellEditor(text);

	// Place the caret back in-between the parentheses
	selectionStart = mCellEditor.getSelectionStart();
	if (cell.getCellType() == Cell.CellType.FORMULA_GOOD) {
	    cell.evaluate(mTable);
	}
	cleanFormulas(false);
	// The caret lands after ")". Stepping back numArgs moves it over numArgs-1 separators and the
	// ")", so it sits just after "(". Example: "SUM(,)" with 2 args steps back 2.
	if (numArgs != 0) {
	    selectionStart -= numArgs;
	}
	try {
	    mCellEditor.setSelection(selectionStart);
	    mCellEditor.updatePreviousSelection();
	} catch (IndexOutOfBoundsException e) {
	    e.getMessage();
	    final int textLen = mCellEditor.getText().length();
	    if (textLen > 0) {
		mCellEditor.setSelection(textLen-1);
		mCellEditor.updatePreviousSelection();
	    }
	} catch (Exception e) {
	    e.getMessage();
	}
	mView.invalidate();
    }

    /**
     * Both times are cut to whole seconds before subtracting, and integer division rounds toward
     * zero. A d2 earlier than d1 gives a negative value. Example: 90 minutes apart gives 1 hour.
     */
    protected static long daysBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/1000)-(d1.getTime()/1000);
	final long days = diff/(60*60*24);
	return days;
    }

    protected static long hoursBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/1000)-(d1.getTime()/1000);
	final long hours = diff/(60*60);
	return hours;
    }

    protected static long minutesBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/1000)-(d1.getTime()/1000);
	final long minutes = diff/(60);
	return minutes;
    }

    protected static long secondsBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/1000)-(d1.getTime()/1000);
	final long seconds = diff/(1);
	return seconds;
    }

    /**
     * Counts calendar days between the two dates, ignoring time of day, and always returns zero or
     * more. Across years it adds the days into the later year, 365 or 366 for each full year
     * between, and the rest of the earlier year. Example: from day 364 of a non-leap year to day 2
     * of the next gives 2 + (365 - 364) = 3.
     */
    public static int dateDiff(Date earlier, Date later) {
        final GregorianCalendar start  = new GregorianCalendar();
        final GregorianCalendar finish = new GregorianCalendar();
        if (later.compareTo(earlier) > 0) {
            start.setTime(later);
            finish.setTime(earlier);
        }
        else if (later.compareTo(earlier) < 0) {
            start.setTime(earlier);
            finish.setTime(later);
        }
        else {
                return 0;
        }
        if (start.get(Calendar.YEAR) == finish.get(Calendar.YEAR)) {
            return start.get(Calendar.DAY_OF_YEAR) - finish.get(Calendar.DAY_OF_YEAR);
        }
        else {
            int diff = start.get(Calendar.DAY_OF_YEAR);
            while (start.get(Calendar.YEAR)-1 > finish.get(Calendar.YEAR)) {
                start.roll(Calendar.YEAR, -1);
                diff += 365;
                if (start.isLeapYear(start.get(Calendar.YEAR))) {
                    diff++;
                }
            }
            start.roll(Calendar.YEAR, -1);
            diff += 365 - finish.get(Calendar.DAY_OF_YEAR);
            if (start.isLeapYear(start.get(Calendar.YEAR))) {
                diff++;
            }
            return diff;
        }
    }

    public void insertTimestamp() {
        final Cell cell = mCellEditor.getCell();
        if (cell == null) {
            return;
        }
	if (cell.getLocked()) {
	    showError("This cell is locked.");
	}
	else {
	    // mCal is set before the dialog is asked for, so it holds the time of this call.
	    mCal = new GregorianCalendar();
	    showDialogOnMainThread(20);
	}
    }
}
