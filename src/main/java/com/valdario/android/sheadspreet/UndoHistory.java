/*
 * Keeps a bounded, linear undo/redo history for a spreadsheet activity: a list of recorded edits
 * plus a cursor that splits it into applied items (before the cursor) and redoable items (from the
 * cursor on). The public add methods build a typed item and append it through
 * addNewUndoHistoryItem, which drops any redo tail and trims the oldest items to a length cap.
 * Whole-table snapshots pass through an extra step that also caps how many snapshots are kept.
 * undo and redo move the cursor and dispatch on the item's exact class to a pointTo method, which
 * reads the item at the cursor and pushes the old or new state back into the owner's table, cell
 * editor or view.
 */
package com.valdario.android.sheadspreet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UndoHistory
{
	/**
	 * Caches the owner's view because every undo, redo and pointTo method reads or redraws cell
	 * state through mView, so the view must already exist when this runs.
	 */
	public UndoHistory(SpreadSheetActivity owner)
	{
		mOwner = owner;
		mView = mOwner.getSpreadSheetView();
		MyAssert.assrt(mView != null);
	}
	/**
	 * Rebinds to another owner and its view while keeping the recorded items and cursor, so later
	 * undo and redo act on the new owner's table.
	 */
	public void setOwner(SpreadSheetActivity owner)
	{
		mOwner = owner;
		mView = mOwner.getSpreadSheetView();
		MyAssert.assrt(mView != null);
	}
	public boolean undoable()
	{
		return !mUndoHistory.isEmpty() && mUndoHistoryPos > 0;
	}
	public boolean redoable()
	{
		return !mUndoHistory.isEmpty() && mUndoHistoryPos < mUndoHistory.size();
	}
	/**
	 * Base of every recorded edit; the two flags chain steps, so an undo or redo that lands on a
	 * flagged item performs one more step in the same direction, letting several items act as one
	 * user action.
	 */
	public abstract static class UndoHistoryItem
	{
		protected boolean mSkipUndo = false;
		protected boolean mSkipRedo = false;
		public void skipUndo()
		{
			mSkipUndo = true;
		}
		public void skipRedo()
		{
			mSkipRedo = true;
		}
	}
	/**
	 * Resets the cursor to 0 along with the list, so both undoable and redoable return false
	 * afterwards.
	 */
	public void clear()
	{
		mUndoHistory.clear();
		mUndoHistoryPos = 0;
	}
	public void undo(Logger logger)
	{
		// The owner's UI update permission is granted before the empty check, so it is set even
		// when nothing is undone.
		mOwner.mPermissionToUpdateUI = true;
		if (mUndoHistory.isEmpty() || mUndoHistoryPos <= 0)
		{
			return;
		}
		UndoHistoryItem item;
		// Step back past table items that have no old table to restore
		do
		{
			mUndoHistoryPos--;
			MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
			item = mUndoHistory.get(mUndoHistoryPos);
			MyAssert.assrt(item != null);
			// Stops on any non-table item, on a table item holding an old snapshot, or at index 0
			// regardless. Example: [CellStr, Table(old null), Table(old null)] with the cursor at
			// 3 steps to 2, then 1, then stops on the CellStr at 0.
			if (item.getClass() != UndoHistoryItem_Table.class || ((UndoHistoryItem_Table)item).mOldTable != null || mUndoHistoryPos <= 0)
				break;
		} while (true);
		// The pointTo methods read the item at mUndoHistoryPos, so the decrement above must happen
		// before this dispatch; classes are compared exactly, so each branch matches only that one
		// item class.
		if (item.getClass() == UndoHistoryItem_Table.class)
			pointToUndoHistoryItem_Table(true, logger);
		else if (item.getClass() == UndoHistoryItem_CellStr.class)
			pointToUndoHistoryItem_CellStr(true);
		else if (item.getClass() == UndoHistoryItem_CellStrs.class)
			pointToUndoHistoryItem_CellStrs(true);
		else if (item.getClass() == UndoHistoryItem_PasteCell.class)
			pointToUndoHistoryItem_PasteCell(true);
		else if (item.getClass() == UndoHistoryItem_PasteRow.class)
			pointToUndoHistoryItem_PasteRow(true);
		else if (item.getClass() == UndoHistoryItem_PasteCol.class)
			pointToUndoHistoryItem_PasteCol(true);
		else if (item.getClass() == UndoHistoryItem_Lock.class)
			pointToUndoHistoryItem_Lock(true);
		else if (item.getClass() == UndoHistoryItem_ResizeColumn.class)
			pointToUndoHistoryItem_ResizeColumn(true);
		// A skip-undo flag repeats the whole undo, reverting the preceding item as part of the
		// same action; the recursion ends at the first unflagged item or when the cursor reaches
		// 0.
		if (item.mSkipUndo)
			undo(logger);
		mView.invalidate();
	}
	/**
	 * Mirror of undo: reapplies the item at the cursor first and only then advances it; unlike
	 * undo, no table items are stepped over.
	 */
	public void redo(Logger logger)
	{
		mOwner.mPermissionToUpdateUI = true;
		if (mUndoHistory.isEmpty() || mUndoHistoryPos >= mUndoHistory.size())
		{
			return;
		}
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem item = mUndoHistory.get(mUndoHistoryPos);
		MyAssert.assrt(item != null);
		if (item.getClass() == UndoHistoryItem_Table.class)
			pointToUndoHistoryItem_Table(false, logger);
		else if (item.getClass() == UndoHistoryItem_CellStr.class)
			pointToUndoHistoryItem_CellStr(false);
		else if (item.getClass() == UndoHistoryItem_CellStrs.class)
			pointToUndoHistoryItem_CellStrs(false);
		else if (item.getClass() == UndoHistoryItem_PasteCell.class)
			pointToUndoHistoryItem_PasteCell(false);
		else if (item.getClass() == UndoHistoryItem_PasteRow.class)
			pointToUndoHistoryItem_PasteRow(false);
		else if (item.getClass() == UndoHistoryItem_PasteCol.class)
			pointToUndoHistoryItem_PasteCol(false);
		else if (item.getClass() == UndoHistoryItem_Lock.class)
			pointToUndoHistoryItem_Lock(false);
		else if (item.getClass() == UndoHistoryItem_ResizeColumn.class)
			pointToUndoHistoryItem_ResizeColumn(false);
		mUndoHistoryPos++;
		// A skip-redo flag carries straight on into the following item so both reapply as one
		// step; the recursion stops at an unflagged item or at the end of the list.
		if (item.mSkipRedo)
			redo(logger);
		mView.invalidate();
	}
	/**
	 * Flags the newest item so undo or redo passes through it into its neighbour; it expects to be
	 * called right after an add, while the cursor is at the end, and the guard leaves the list
	 * untouched when no earlier item exists (lastPos below 1).
	 */
	public void skipLastItem(boolean undo)
	{
		MyAssert.assrt(!mUndoHistory.isEmpty() && mUndoHistoryPos == mUndoHistory.size());
		int lastPos = mUndoHistoryPos - 1;
		MyAssert.assrt(lastPos >= 1);
		if (lastPos >= 1)
		{
			if (undo)
				mUndoHistory.get(lastPos).skipUndo();
			else
				mUndoHistory.get(lastPos).skipRedo();
		}
	}
	/**
	 * Holds full table snapshots from before and after an edit; undo installs a clone of
	 * mOldTable, redo a clone of mNewTable, and undo steps past items whose mOldTable is null.
	 */
	public static class UndoHistoryItem_Table extends UndoHistoryItem
	{
		public UndoHistoryItem_Table(Table oldTable, Table newTable)
		{
			mOldTable = oldTable;
			mNewTable = newTable;
		}
		Table mOldTable = null;
		Table mNewTable = null;
	}
	public static class UndoHistoryItem_CellStr extends UndoHistoryItem
	{
		/**
		 * Records one cell's text change at mCoord, row at index 0 and column at index 1; the
		 * selection range is restored in the editor only on undo.
		 */
		public UndoHistoryItem_CellStr(int[] coord, String oldStr, String newStr, int selStart, int selEnd)
		{
			mCoord = coord;
			mOldStr = oldStr;
			mNewStr = newStr;
			mSelStart = selStart;
			mSelEnd = selEnd;
		}
		int[] mCoord = null;
		String mOldStr = null;
		String mNewStr = null;
		int mSelStart = -1;
		int mSelEnd = -1;
	}
	public static class UndoHistoryItem_CellStrs extends UndoHistoryItem
	{
		/**
		 * Maps keyed by int[] hash by array identity, so entries are reached by iterating the key
		 * set, as pointToUndoHistoryItem_CellStrs does; a lookup with a freshly built array would
		 * find nothing.
		 */
		public UndoHistoryItem_CellStrs(Map<int[], String> oldCellStrs, Map<int[], String> newCellStrs)
		{
			mOldCellStrs = oldCellStrs;
			mNewCellStrs = newCellStrs;
		}
		Map<int[], String> mOldCellStrs;
		Map<int[], String> mNewCellStrs;
	}
	public static class UndoHistoryItem_PasteCell extends UndoHistoryItem
	{
		/**
		 * Stores the clip strings handed back to the owner's pasteCell; the row and column items
		 * below work the same way with pasteRow and pasteCol.
		 */
		public UndoHistoryItem_PasteCell(String oldClip, String newClip)
		{
			mOldClip = oldClip;
			mNewClip = newClip;
		}
		String mOldClip = null;
		String mNewClip = null;
	}
	public static class UndoHistoryItem_PasteRow extends UndoHistoryItem
	{
		public UndoHistoryItem_PasteRow(String oldClip, String newClip)
		{
			mOldClip = oldClip;
			mNewClip = newClip;
		}
		String mOldClip = null;
		String mNewClip = null;
	}
	public static class UndoHistoryItem_PasteCol extends UndoHistoryItem
	{
		public UndoHistoryItem_PasteCol(String oldClip, String newClip)
		{
			mOldClip = oldClip;
			mNewClip = newClip;
		}
		String mOldClip = null;
		String mNewClip = null;
	}
	public static class UndoHistoryItem_Lock extends UndoHistoryItem
	{
		/**
		 * Undo restores each cell's earlier lock state from mOldLocks, while redo reapplies mLock
		 * across the inclusive rectangle mRowMin..mRowMax by mColMin..mColMax.
		 */
		public UndoHistoryItem_Lock(Map<int[], Boolean> oldLocks, int rowMin, int rowMax, int colMin, int colMax, boolean lock)
		{
			mOldLocks = oldLocks;
			mRowMin = rowMin;
			mRowMax = rowMax;
			mColMin = colMin;
			mColMax = colMax;
			mLock = lock;
		}
		Map<int[], Boolean> mOldLocks = new HashMap<int[], Boolean>();
		int mRowMin = -1;
		int mRowMax = -1;
		int mColMin = -1;
		int mColMax = -1;
		boolean mLock = false;
	}
	public static class UndoHistoryItem_ResizeColumn extends UndoHistoryItem
	{
		public UndoHistoryItem_ResizeColumn(int col, int oldWidth, int newWidth)
		{
			mCol = col;
			mOldWidth = oldWidth;
			mNewWidth = newWidth;
		}
		int mOldWidth = -1;
		int mNewWidth = -1;
		int mCol;
	}
	/**
	 * Appends the newest applied step: redoable items past the cursor are discarded, then the
	 * oldest are removed while the size is at least MAX_UNDO_HISTORY_LENGTH. Example: 30 items
	 * with the cursor at 30 lose index 0, the new item lands at index 29 and the cursor becomes
	 * 30.
	 */
	private void addNewUndoHistoryItem(UndoHistoryItem item)
	{
		while (!mUndoHistory.isEmpty() && mUndoHistory.size() > mUndoHistoryPos)
			mUndoHistory.remove(mUndoHistory.size() - 1);
		while (mUndoHistory.size() >= MAX_UNDO_HISTORY_LENGTH)
			mUndoHistory.remove(0);
		mUndoHistory.add(item);
		mUndoHistoryPos = mUndoHistory.size();
	}
	/**
	 * Stores a table item after the same redo-tail truncation, keeping at most
	 * MAX_UNDO_HISTORY_FULLTABLE_ITEMS snapshots once the new one is added.
	 */
	private void addNewUndoHistoryItem_Table(Table oldTable, Table newTable)
	{
		while (!mUndoHistory.isEmpty() && mUndoHistory.size() > mUndoHistoryPos)
			mUndoHistory.remove(mUndoHistory.size() - 1);
		// Counts table snapshots from the front. When the count reaches
		// MAX_UNDO_HISTORY_FULLTABLE_ITEMS, the oldest snapshot and every item ahead of it are
		// removed from the front and the count is taken again.
		int numUndoTables = 0;
		int oldestUndoTableIdx = -1;
		for (int i = 0; i < mUndoHistory.size(); ++i)
		{
			if (mUndoHistory.get(i).getClass() == UndoHistoryItem_Table.class)
			{
				if (oldestUndoTableIdx < 0)
					oldestUndoTableIdx = i;
				++numUndoTables;
				if (numUndoTables == MAX_UNDO_HISTORY_FULLTABLE_ITEMS)
				{
					for (int j = 0; j <= oldestUndoTableIdx; ++j)
						mUndoHistory.remove(0);
					numUndoTables = 0;
					oldestUndoTableIdx = -1;
					// Setting i to -1 restarts the scan at index 0 after ++i, since the removals
					// shifted every index. Example: tables at indices 1, 3, 4, 5, 6 and 7 reach 6
					// at index 7; indices 0 and 1 go, the rescan finds 5, and the new snapshot
					// makes 6.
					i = -1;
				}
			}
		}
		// Two attempts: an OutOfMemoryError on the first clears the whole history to free memory
		// and retries, a second reports that undo is unavailable; any other exception is logged
		// and reported once without retrying.
		for (int pass = 0; pass < 2; ++pass)
		{
			try
			{
				UndoHistoryItem_Table item = new UndoHistoryItem_Table(oldTable, newTable);
				addNewUndoHistoryItem(item);
				break;
			}
			catch (OutOfMemoryError err)
			{
				if (pass == 1)
				{
					mOwner.showError("Ran out of memory while cloning table to undo buffer. Undo will not be possible.");
					break;
				}
				else
					mUndoHistory.clear();
			}
			catch (Exception exc)
			{
				Write.writeErrLog("Exception while cloning table to undo buffer", exc);
				mOwner.showExceptionError("Exception error occurred while cloning table to undo buffer.", exc);
				break;
			}
		}
	}
	/**
	 * Captures the after-state by cloning the owner's current table, so it must run after the edit
	 * is applied; oldTable is the before-state the caller kept, and a null one makes undo step
	 * past this item.
	 */
	public void addNewUndoHistoryItem_Table(Table oldTable, Logger logger)
	{
		Table newTable = mOwner.getTable().cloneTable(logger);
		addNewUndoHistoryItem_Table(oldTable, newTable);
	}
	public void addNewUndoHistoryItem_CellStr(int[] coord, String oldStr, String newStr, int selStart, int selEnd)
	{
		UndoHistoryItem_CellStr item;
		// Skips recording when the item just before the cursor is a CellStr for the same cell with
		// identical old and new text, so a repeated report of one edit adds no second step; the
		// selection range is not compared.
		if (!mUndoHistory.isEmpty() && mUndoHistoryPos > 0 &&
		        mUndoHistory.get(mUndoHistoryPos - 1).getClass() == UndoHistoryItem_CellStr.class)
		{
			item = (UndoHistoryItem_CellStr)mUndoHistory.get(mUndoHistoryPos - 1);
			if (item.mCoord != null && item.mCoord[0] == coord[0] && item.mCoord[1] == coord[1] &&
			        item.mOldStr.equals(oldStr) && item.mNewStr.equals(newStr))
				return;
		}
		item = new UndoHistoryItem_CellStr(coord, oldStr, newStr, selStart, selEnd);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_CellStrs(Map<int[], String> oldCellStrs, Map<int[], String> newCellStrs)
	{
		// Both maps are kept by reference as passed and replayed by
		// pointToUndoHistoryItem_CellStrs.
		UndoHistoryItem_CellStrs item = new UndoHistoryItem_CellStrs(oldCellStrs, newCellStrs);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_PasteCell(String oldClip, String newClip)
	{
		UndoHistoryItem_PasteCell item = new UndoHistoryItem_PasteCell(oldClip, newClip);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_PasteRow(String oldClip, String newClip)
	{
		UndoHistoryItem_PasteRow item = new UndoHistoryItem_PasteRow(oldClip, newClip);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_PasteCol(String oldClip, String newClip)
	{
		UndoHistoryItem_PasteCol item = new UndoHistoryItem_PasteCol(oldClip, newClip);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_Lock(Map<int[], Boolean> oldLocks, int minRow, int maxRow, int minCol, int maxCol, boolean lock)
	{
		UndoHistoryItem_Lock item = new UndoHistoryItem_Lock(oldLocks, minRow, maxRow, minCol, maxCol, lock);
		addNewUndoHistoryItem(item);
	}
	public void addNewUndoHistoryItem_ResizeColumn(int col, int oldWidth, int newWidth)
	{
		UndoHistoryItem_ResizeColumn item = new UndoHistoryItem_ResizeColumn(col, oldWidth, newWidth);
		addNewUndoHistoryItem(item);
	}
	/**
	 * NULL the current table and assign in its place a clone of the undo or redo table clone.
	 * Make sure to update the UI appropriately.
	 */
	private void pointToUndoHistoryItem_Table(boolean undo, Logger logger)
	{
		mOwner.setFocusNone();
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_Table item = (UndoHistoryItem_Table)mUndoHistory.get(mUndoHistoryPos);
		System.gc();
		Table cloneTable;
		do
		{
			try
			{
				Table table;
				if (undo)
					table = item.mOldTable;
				else
					table = item.mNewTable;
				MyAssert.assrt(table != null);
				// The stored snapshot is cloned rather than installed itself, so it stays intact
				// for a later undo or redo of the same item while the user edits the installed
				// copy.
				if (undo)
					cloneTable = table.cloneTable(logger);
				else
					cloneTable = table.cloneTable(logger);
				break;
			}
			catch (Exception | OutOfMemoryError exc)
			{
				Write.dumpStackTrace(exc, logger, "pointToUndoTableItem");
				// Each failure frees the oldest history item and retries; only when the list is
				// already empty does it give up, leaving the current table in place.
				if (mUndoHistory.isEmpty())
				{
					mOwner.showError("System has run out of memory, undo/redo history will be affected. Save and/or exit this table to insure no more work is lost. Remember, phones aren't as powerful and don't have as much memory as desktops. Sorry.");
					return;
				}
				// Free the oldest history item and try again
				mUndoHistory.remove(0);
				// Decrementing keeps the cursor on the same item after the shift: with the cursor
				// at 3, removing index 0 moves the item to index 2 and the cursor to 2. The item
				// reference was taken before the loop, so the retry clones the same snapshot.
				if (mUndoHistoryPos > 0)
					mUndoHistoryPos--;
				System.gc();
			}
		} while (true);
		// Cells of the outgoing table are marked inactive and those of the incoming clone active
		// before the owner switches to it with setTable and rebuilds with setup.
		Table.Iter iter = mOwner.getTable().getIter();
		while (iter.hasNext())
		{
			Cell cell = iter.next();
			if (cell != null)
				cell.setIsActiveTable(false);
		}
		iter = cloneTable.getIter();
		while (iter.hasNext())
		{
			Cell cell = iter.next();
			if (cell != null)
				cell.setIsActiveTable(true);
		}
		mOwner.setTable(cloneTable);
		mOwner.setup();
	}
	/**
	 * Update the UI to show the new or old contents of the cell in the editor.
	 */
	private void pointToUndoHistoryItem_CellStr(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_CellStr item = (UndoHistoryItem_CellStr)mUndoHistory.get(mUndoHistoryPos);
		int focusedRow = mOwner.getFocusedRowIdx();
		int focusedCol = mOwner.getFocusedColIdx();
		// When the changed cell is the one being edited, the text goes to the cell editor instead
		// of the table; undo also restores the stored selection, while redo passes -1, -1.
		if (item.mCoord[0] == focusedRow && item.mCoord[1] == focusedCol)
		{
			if (undo)
				mOwner.getCellEditor().setUndoRedoText(item.mOldStr, item.mSelStart, item.mSelEnd);
			else
				mOwner.getCellEditor().setUndoRedoText(item.mNewStr, -1, -1);
		}
		else
		{
			// Otherwise the cell is fetched with the third argument true, its text set directly,
			// and focus moved to it so the change is visible.
			Cell cell = mOwner.getTable().getCell(item.mCoord[0], item.mCoord[1], true);
			cell.setLiteralStr(undo ? item.mOldStr : item.mNewStr, true);
			mView.setCellFocus(item.mCoord[0], item.mCoord[1], true);
		}
	}
	/**
	 * Update the UI to show the new or old contents of the cells.
	 */
	private void pointToUndoHistoryItem_CellStrs(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_CellStrs item = (UndoHistoryItem_CellStrs)mUndoHistory.get(mUndoHistoryPos);
		Map<int[], String> cellStrs;
		if (undo)
			cellStrs = item.mOldCellStrs;
		else
			cellStrs = item.mNewCellStrs;
		Table table = mOwner.getTable();
		Set<int[]> keys = cellStrs.keySet();
		// Each key is read as row at index 0 and column at index 1, and the value is fetched with
		// that same array instance, which identity hashing requires.
		for (int[] key : keys)
		{
			Cell cell = table.getCell(key[0], key[1], true);
			cell.setLiteralStr(cellStrs.get(key), true);
		}
	}
	private void pointToUndoHistoryItem_PasteCell(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_PasteCell item = (UndoHistoryItem_PasteCell)mUndoHistory.get(mUndoHistoryPos);
		String s;
		if (undo)
			s = item.mOldClip;
		else
			s = item.mNewClip;
		// Undo and redo reuse the owner's normal paste path, differing only in whether the old or
		// new clip string is passed.
		mOwner.pasteCell(s, true);
	}
	private void pointToUndoHistoryItem_PasteRow(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_PasteRow item = (UndoHistoryItem_PasteRow)mUndoHistory.get(mUndoHistoryPos);
		String s;
		if (undo)
			s = item.mOldClip;
		else
			s = item.mNewClip;
		mOwner.pasteRow(s);
	}
	private void pointToUndoHistoryItem_PasteCol(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_PasteCol item = (UndoHistoryItem_PasteCol)mUndoHistory.get(mUndoHistoryPos);
		String s;
		if (undo)
			s = item.mOldClip;
		else
			s = item.mNewClip;
		mOwner.pasteCol(s);
	}
	private void pointToUndoHistoryItem_Lock(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_Lock item = (UndoHistoryItem_Lock)mUndoHistory.get(mUndoHistoryPos);
		Table table = mOwner.getTable();
		if (undo)
		{
			// Undo touches only the cells recorded in mOldLocks, each getting back its own earlier
			// state.
			Set<int[]> keys = item.mOldLocks.keySet();
			for (int[] key : keys)
				table.getCell(key[0], key[1], false).setLocked(item.mOldLocks.get(key));
		}
		else
		{
			// Redo walks the inclusive rectangle and skips missing or blank cells, leaving their
			// lock state as it is.
			for (int row = item.mRowMin; row <= item.mRowMax; ++row)
				for (int col = item.mColMin; col <= item.mColMax; ++col)
				{
					Cell cell = table.getCell(row, col, false);
					if (cell != null && !cell.isContentBlank())
						cell.setLocked(item.mLock);
				}
		}
		mView.invalidate();
	}
	private void pointToUndoHistoryItem_ResizeColumn(boolean undo)
	{
		mView.retrieveAllCellBMCVs();
		MyAssert.assrt(mUndoHistoryPos >= 0 && mUndoHistoryPos < mUndoHistory.size());
		UndoHistoryItem_ResizeColumn item = (UndoHistoryItem_ResizeColumn)mUndoHistory.get(mUndoHistoryPos);
		int i;
		if (undo)
			i = item.mOldWidth;
		else
			i = item.mNewWidth;
		mView.resizeColumn(item.mCol, i);
	}

	/**
	 * addNewUndoHistoryItem trims from the front while the size is at least this value, so the
	 * list holds at most 30 items.
	 */
	private static final int MAX_UNDO_HISTORY_LENGTH = 30;
	/**
	 * Only the table add path applies this cap, leaving at most 6 snapshots after each table add.
	 */
	private static final int MAX_UNDO_HISTORY_FULLTABLE_ITEMS = 6;
	private SpreadSheetActivity mOwner = null;
	private SpreadSheetView mView = null;
	private List<UndoHistoryItem> mUndoHistory = new ArrayList<UndoHistoryItem>();
	/**
	 * Cursor in the range 0 to mUndoHistory.size(): items below it are applied and can be undone,
	 * items at or above it can be redone.
	 */
	private int mUndoHistoryPos = 0;
}
