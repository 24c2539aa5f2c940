package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SpreadSheetActivity extends Activity
	implements AdapterView.OnItemClickListener, View.OnFocusChangeListener,
		DialogInterface.OnCancelListener, View.OnCreateContextMenuListener
{
	private static Logger mLogger = new Logger("SSA", true);

	private boolean mFatalOperationCancelationPermanent = false;
	private SpreadSheetView mView = null;
    private int[] mRowHeightsWithPadding = null;// Cached row heights, padding included

    protected Table mTable = new Table(this);

    protected UndoHistory mUndoHistory = null;

    protected int mTempFocusedRowIdx = -1;
    protected int mTempFocusedColIdx = -1;
    protected int mNumRowColInsertionDeletions = -1;
    protected boolean mInsertBeforeFocusedCell = true;
    public boolean mPermissionToUpdateUI = true;// Tells the GUI whether or not it is okay to update GUI elements directly

    protected void insertRows(int nInsertions, boolean beforeFocusedCell)
    {
    	// Caps the total at 10 rows: with 7 rows and 5 requested, only 3 are inserted.
    	if(mTable.getNumRows()+nInsertions > 10)
    		nInsertions = 10-mTable.getNumRows();

    	DEBUGverifyCellRowCols();

    	mTempFocusedRowIdx = getFocusedRowIdx();
    	// With no focused cell, nothing is inserted.
    	if(mTempFocusedRowIdx >= 0)// One must be focused to insert
    	{
    		mTempFocusedColIdx = getFocusedColIdx();

    		setFocusNone();// No cell keeps focus during insertion

			mNumRowColInsertionDeletions = nInsertions;
			mInsertBeforeFocusedCell = beforeFocusedCell;

			// The work runs off the UI thread so the progress dialog can show and be cancelled. UI
			// changes are posted back at the end.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						pauseDemon();
		
						// Snapshot taken before any change so the undo item can restore the table
						// exactly as it was.
						Table oldTable = mTable.cloneTable(mLogger);
		
						showDeterminateProgressDialog("Inserting rows...");
			
			    		// Progress maximum is N + cols×N + 4. For example, 3 rows into a 4-column
			    		// table gives 3+12+4 = 19.
			    		setDeterminateProgressDialogMax(mNumRowColInsertionDeletions + mTable.getNumCols()*mNumRowColInsertionDeletions + 4);
			
			    		int progress = 0;
			    		setDeterminateProgressDialogProgress(progress);
		
						mPermissionToUpdateUI = false;
			
			    		if(!mInsertBeforeFocusedCell)
			    			mTempFocusedRowIdx++;// So we lie to ourselves and do the insertion in the row that will eventually host the new row
			
			    		for(int rowCtr = 0; rowCtr < mNumRowColInsertionDeletions; ++rowCtr)
			    		{
			    			mView.insertRow(mTempFocusedRowIdx);
		
			    			// Cancellation is checked after each step. Throwing sends control to
			    			// the catch, which closes the dialog. No undo item is recorded on that
			    			// path.
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
		
			    			setDeterminateProgressDialogProgress(++progress);
			    		}

		
			    		setDeterminateProgressDialogTitle("Inserting rows\n(adding new cells)...");
		
		
			    		DEBUGverifyCellRowCols();
			
			    		// Keys are taken before any cell moves. All shifted cells are removed
			    		// first, then re-put under their new row in a second pass. This keeps a
			    		// re-put cell from landing on a cell that has not moved yet.
			    		String[] keys = mTable.getKeySet();
			    		List<Cell> alteredCells = new ArrayList<Cell>();
			    		for(String key : keys)
			    		{
			    			Cell cell = mTable.getCell(key);
			    			int[] coord = cell.getCoord();
			    			if(coord[0] >= mTempFocusedRowIdx)
			    			{
			    				mTable.removeCell(cell);
			    				cell.setRow(coord[0]+mNumRowColInsertionDeletions);
			    				alteredCells.add(cell);
			    			}
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
			    		}
			    		for(Cell cell : alteredCells)
			    		{
			    			mTable.putCell(cell);
		    				cell.setBitmapDirty();
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
			    		}
		
			    		DEBUGverifyCellRowCols();
	
	
			    		setDeterminateProgressDialogTitle("Inserting rows\n(resetting row heights)...");
		
			
			    		// The array is sized from the table, whose row count already includes the
			    		// new rows. Rows above keep their height, new rows get the minimum height,
			    		// and rows below take the height from N rows earlier. For example, focused
			    		// row 2, N=3 and 5 old rows give a length of 8, with new[5..7] =
			    		// old[2..4].
			    		int[] rowHeightsWithPadding = new int[mTable.getNumRows()];
			    		for(int rowCtr = 0; rowCtr < mTempFocusedRowIdx; ++rowCtr)
			    			rowHeightsWithPadding[rowCtr] = mRowHeightsWithPadding[rowCtr];
			    		for(int rowCtr = 0; rowCtr < mNumRowColInsertionDeletions; ++rowCtr)
			    			rowHeightsWithPadding[mTempFocusedRowIdx + rowCtr] = getMinCellHeightWithPadding();
			    		for(int rowCtr = mTempFocusedRowIdx + mNumRowColInsertionDeletions; rowCtr < mTable.getNumRows(); ++rowCtr)
			    			rowHeightsWithPadding[rowCtr] = mRowHeightsWithPadding[rowCtr-mNumRowColInsertionDeletions];
			    		mRowHeightsWithPadding = rowHeightsWithPadding;
			
			    		setDeterminateProgressDialogProgress(++progress);
		
			    		if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");
			
			
			    		setDeterminateProgressDialogTitle("Inserting rows\n(adjusting formula input regions)...");
		
			
			    		// Row-only adjustment; the column arguments are zero.
			    		expandShrinkFormulas(mTempFocusedRowIdx, 0, mNumRowColInsertionDeletions, 0);
			
			    		setDeterminateProgressDialogProgress(++progress);
			
			    		if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");
			
			
		    			setDeterminateProgressDialogTitle("Inserting rows\n(cleaning formulas)...");
			
		
		    			cleanFormulas(true);
			
		    			setDeterminateProgressDialogProgress(++progress);
			
		    			if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");
		    		
					
		    			if(!mInsertBeforeFocusedCell)
		    				mTempFocusedRowIdx--;// Now we unlie to ourselves as the Table is fully constructed
	
		    			// Recorded only after every stage has succeeded, so one undo step reverts
		    			// the whole insertion.
		    			mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
	

		    			unpauseDemon();

		    			setDeterminateProgressDialogTitle("Inserting rows\n(finishing)...");

	
			    		runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run()
			    			{
			    	    		refreshTableContents();

		        	    		setContentsChanged(true, false);
				    			// When inserting before, this index now holds the first new row,
				    			// so focus moves there. When inserting after, the index was
				    			// restored, so the original cell keeps focus.
				    			mView.setCellFocus(mTempFocusedRowIdx, mTempFocusedColIdx, true);
				    			mView.invalidate();
			    				closeDeterminateProgressDialog();
				    			DEBUGverifyCellRowCols();
			    			}
			    		});
					}
					catch(Exception e)
					{
						e.getMessage();
						Write.writeErrLog("Insert row", e);
						dumpException(e);
						closeDeterminateProgressDialog();
					}
				}
			}).start();
    	}
    }

    protected void insertCols(int nInsertions, boolean beforeFocusedCell)
    {
    	// Caps the total at 10 columns, in the same way as the row limit.
    	if(mTable.getNumCols()+nInsertions > 10)
    		nInsertions = 10-mTable.getNumCols();

		DEBUGverifyCellRowCols();

		mTempFocusedRowIdx = getFocusedRowIdx();
	    if(mTempFocusedRowIdx >= 0)// One must be focused to insert
	    {
			mTempFocusedColIdx = getFocusedColIdx();

			setFocusNone();// No cell keeps focus during insertion

			mNumRowColInsertionDeletions = nInsertions;
			mInsertBeforeFocusedCell = beforeFocusedCell;

			DEBUGverifyCellRowCols();

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						pauseDemon();

						Table oldTable = mTable.cloneTable(mLogger);
		
		
			    		showDeterminateProgressDialog("Inserting columns...");

			    		// Progress maximum is N + rows×N + 2.
			    		setDeterminateProgressDialogMax(mNumRowColInsertionDeletions + mTable.getNumRows()*mNumRowColInsertionDeletions + 2);

			    		int progress = 0;
			    		setDeterminateProgressDialogProgress(progress);


			    		mPermissionToUpdateUI = false;

			    		if(!mInsertBeforeFocusedCell)
			    			mTempFocusedColIdx++;// So we lie to ourselves and do the insertion in the col that will eventually host the new col

						DEBUGverifyCellRowCols();

						TreeMap<Integer, Integer> colWidths = mTable.getColWidths();
						Integer[] colWidthKeys = mTable.getColWidthsKeySet();
						for(int colWidthKeyCtr = colWidthKeys.length-1; colWidthKeyCtr >= 0; --colWidthKeyCtr)// Traversed in reverse so shifted keys don't overwrite ones not yet shifted
						{
							int col = colWidthKeys[colWidthKeyCtr];
							// Keys are scanned from highest down, so stopping at the first key
							// left of the insertion point leaves all lower keys untouched. This
							// relies on the keys being in ascending order.
							if(col < mTempFocusedColIdx)
								break;
							int colWidth = colWidths.get(col);
							colWidths.remove(col);
							// Width moves right by N. For example, focused column 2 and N=2 move
							// the width stored at column 5 to column 7.
							colWidths.put(mNumRowColInsertionDeletions+col, colWidth);
							if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
						}

			    		for(int colCtr = 0; colCtr < mNumRowColInsertionDeletions; ++colCtr)
			    		{
			    			mView.insertCol(mTempFocusedColIdx);
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
			    			setDeterminateProgressDialogProgress(++progress);
			    		}
		
			    		DEBUGverifyCellRowCols();
		
			    		setDeterminateProgressDialogTitle("Inserting columns\n(adding new cells)...");
		
			    		String[] keys = mTable.getKeySet();
			    		List<Cell> alteredCells = new ArrayList<Cell>();
			    		// Same two-pass rekeying as for rows, shifting columns instead.
			    		for(String key : keys)
			    		{
			    			Cell cell = mTable.getCell(key);
			    			int[] coord = cell.getCoord();
			    			if(coord[1] >= mTempFocusedColIdx)
			    			{
			    				mTable.removeCell(cell);
			    				cell.setCol(coord[1]+mNumRowColInsertionDeletions);
			    				alteredCells.add(cell);
			    			}
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
			    		}
			    		for(Cell cell : alteredCells)
			    		{
			    			mTable.putCell(cell);
		    				cell.setBitmapDirty();
			    			if(mFatalOperationCancelationPermanent)
				    			throw new Exception("Operation Canceled");
			    		}
		
		
			    		DEBUGverifyCellRowCols();
		
		
			    		if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");
	
			    		
		    			setDeterminateProgressDialogTitle("Inserting columns\n(adjusting formula input regions)...");
		
			
		    			// Column-only adjustment; the row arguments are zero.
		    			expandShrinkFormulas(0, mTempFocusedColIdx, 0, mNumRowColInsertionDeletions);
		
		    			setDeterminateProgressDialogProgress(++progress);
		
		    			if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");

			
			    		setDeterminateProgressDialogTitle("Inserting columns\n(cleaning formulas)...");
		
		
		    			cleanFormulas(true);
		
		    			setDeterminateProgressDialogProgress(++progress);
		
		    			if(mFatalOperationCancelationPermanent)
				    		throw new Exception("Operation Canceled");


		    			if(!mInsertBeforeFocusedCell)
		    				mTempFocusedColIdx--;// Now we undo the lie to ourselves as the Table is fully constructed
	

		    			mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
	

		    			unpauseDemon();

		    			setDeterminateProgressDialogTitle("Inserting columns\n(finishing)...");

		    			
			    		runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run()
			    			{
			    	    		refreshTableContents();
		
			    	    		setContentsChanged(true, false);
				    			// Focus lands on the first new column when inserting before, or on
				    			// the original cell when inserting after.
				    			mView.setCellFocus(mTempFocusedRowIdx, mTempFocusedColIdx, true);
				    			mView.invalidate();
			    				closeDeterminateProgressDialog();
				    			DEBUGverifyCellRowCols();
			    			}
			    		});
					}
					catch(Exception e)
					{
						e.getMessage();
						Write.writeErrLog("Insert column", e);
						dumpException(e);
						closeDeterminateProgressDialog();
					}
				}
			}).start();
	    }
    }
}
