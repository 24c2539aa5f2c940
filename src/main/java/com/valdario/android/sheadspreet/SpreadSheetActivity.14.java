package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for the spreadsheet screen. The handlers here insert timestamps, barcodes and locations
 * into the focused cell or a neighbour, and sort a row or column, recording each change in the
 * undo history.
 */
public class SpreadSheetActivity extends Activity
				 implements AdapterView.OnItemClickListener,
                            View.OnFocusChangeListener,
                            DialogInterface.OnCancelListener,
                            View.OnCreateContextMenuListener {

	private static Logger mLogger = new Logger("SSA", true);

	private SpreadSheetView mView = null;
	private CellEditor mCellEditor = null;

	protected Table mTable = new Table(this);

	protected UndoHistory mUndoHistory = null;

	protected String mBarcodeFormat = "";
	protected String mBarcodeContent = "";
	/**
	 * Set by the barcode result buttons before lookupBarcodeData runs, then read by
	 * processBarcodeInsertion to decide where the product name goes.
	 */
	protected int mBarcodeInsertionMethod = 0; // 0 = description only, 1 = two columns, 2 = two rows

	protected double mLat = 0.0;
	protected double mLon = 0.0;

	protected GregorianCalendar mCal = null;

	protected Dialog mActiveDialog = null;


	protected void processTimestampFormatChooser(ListView lv, int position) {
		// The chooser is closed first so that a locked-cell error dialog does not appear
		// underneath it.
		dismissDialog(20); // Dismiss the chooser before any error dialog is shown.
		mActiveDialog = null;

		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();

		@SuppressWarnings("unchecked")
		Map<String, String> mp = (Map<String, String>)sa.getItem(position);

		String timestampFormat = mp.get("TimestampFormat");

		int selectionStart = mCellEditor.getSelectionStart();
		int selectionEnd   = mCellEditor.getSelectionEnd();

		if (timestampFormat.equals("Same cell")) {
			Cell cell = mCellEditor.getCell();
			if ((cell != null) && cell.getLocked()) {
				showError("This cell is locked.");
			} else {
				String oldStr = cell.getLiteralStr();
				String text = "";
				// A leading "=" is added only when the caret is at the start, so the inserted call
				// becomes a formula; in the middle of text it joins the existing expression.
				if (selectionStart == 0)
					text = "=";
				// GregorianCalendar months are zero-based, so MONTH + 1 is used: January is 0 and
				// is written as 1. Hours use HOUR_OF_DAY, 0 to 23.
				text += "DATETIME(" + mCal.get(GregorianCalendar.YEAR) + "," + (mCal.get(GregorianCalendar.MONTH) + 1) + "," + mCal.get(GregorianCalendar.DATE) + "," + mCal.get(GregorianCalendar.HOUR_OF_DAY) + "," + mCal.get(GregorianCalendar.MINUTE) + "," + mCal.get(GregorianCalendar.SECOND) + ")";

				insertTextIntoCellEditor(text);
				int row = getFocusedRowIdx();
				int col = getFocusedColIdx();
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col},
														oldStr,
														text,
														selectionStart, selectionEnd);
				cleanFormulas(false);
				mView.invalidate();
			}

		} else if (timestampFormat.equals("Two columns")) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row, col+1, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
			} else {
				String text = "";
				if (selectionStart == 0)
					text = "=";
				text += "DATE(" + mCal.get(GregorianCalendar.YEAR) + "," + (mCal.get(GregorianCalendar.MONTH) + 1) + "," + mCal.get(GregorianCalendar.DATE) + ")";

				insertTextIntoCellEditor(text);
				// skipLastItem acts on the history item the insertion above just recorded, so it
				// must come before the second cell's item is added.
				mUndoHistory.skipLastItem(false);

				String oldStr = cell2.getLiteralStr();
				// The second cell's literal is replaced whole, so its "=" is always present
				// whatever the caret position was.
				text = "=TIME(" + mCal.get(GregorianCalendar.HOUR_OF_DAY) + "," + mCal.get(GregorianCalendar.MINUTE) + "," + mCal.get(GregorianCalendar.SECOND) + ")";
				cell2.setLiteralStr(text, true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col+1},
														oldStr,
														text,
														0, 0);
				// The second cell's item gets true, the first insertion's item got false, so the
				// two items are flagged differently.
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}

		} else if (timestampFormat.equals("Two rows")) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row+1, col, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
			} else {
				String text = "";
				if (selectionStart == 0)
					text = "=";
				text += "DATE(" + mCal.get(GregorianCalendar.YEAR) + "," + (mCal.get(GregorianCalendar.MONTH) + 1) + "," + mCal.get(GregorianCalendar.DATE) + ")";

				insertTextIntoCellEditor(text);
				mUndoHistory.skipLastItem(false);

				String oldStr = cell2.getLiteralStr();
				text = "=TIME(" + mCal.get(GregorianCalendar.HOUR_OF_DAY) + "," + mCal.get(GregorianCalendar.MINUTE) + "," + mCal.get(GregorianCalendar.SECOND) + ")";
				cell2.setLiteralStr(text, true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row+1, col},
														oldStr,
														text,
														0, 0);
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}

		}
	}


	protected void processBarcodeResultChooser(Dialog dialog) {
		String formatDesc = mBarcodeFormat;
		// Barcodes starting with 978 or 979 are labelled as ISBN. The length check keeps
		// substring(0, 3) from throwing on codes shorter than three characters.
		if ((mBarcodeContent.length() >= 3) && (mBarcodeContent.substring(0, 3).equals("978") || mBarcodeContent.substring(0, 3).equals("979"))) {
			formatDesc += " (ISBN, book)";
		}

		TextView textView1 = (TextView)dialog.findViewById(R.id.barcodeFormat);
		textView1.setText(formatDesc);
		TextView textView2 = (TextView)dialog.findViewById(R.id.barcodeContent);
		textView2.setText(mBarcodeContent);

		Button button1 = (Button)dialog.findViewById(R.id.BarcodeOnly);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(21);
				// The content is read back from the dialog because the user may have edited it,
				// and it has to be read before mActiveDialog is set to null.
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				// Restore the focus
				if (mCellEditor.getCell() == null) {
					mView.restorePreviousCellFocus();
				}

				int selectionStart = mCellEditor.getSelectionStart();
				int selectionEnd   = mCellEditor.getSelectionEnd();
				String oldStr = (mCellEditor.getCell() != null) ? mCellEditor.getCell().getLiteralStr() : "";
				insertTextIntoCellEditor(mBarcodeContent);

				int row = getFocusedRowIdx();
				int col = getFocusedColIdx();
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col},
														oldStr,
														mBarcodeContent,
														selectionStart, selectionEnd);
				cleanFormulas(false);
				mView.invalidate();
			}
		});

		Button button2 = (Button)dialog.findViewById(R.id.DescriptionOnly);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(21);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				// Description only does not insert the code itself. Only the looked-up product
				// name is inserted later.
				mBarcodeInsertionMethod = 0;
				lookupBarcodeData();
			}
		});

		Button button3 = (Button)dialog.findViewById(R.id.TwoCols);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(21);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				// For the two-cell layouts the code goes into the focused cell now. The product
				// name goes into the neighbour once the lookup answers.
				insertTextIntoCellEditor(mBarcodeContent);

				mBarcodeInsertionMethod = 1;
				lookupBarcodeData();
			}
		});

		Button button4 = (Button)dialog.findViewById(R.id.TwoRows);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(21);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				insertTextIntoCellEditor(mBarcodeContent);

				mBarcodeInsertionMethod = 2;
				lookupBarcodeData();
			}
		});

	}


	protected void processBarcodeInsertion(ListView lv, int position) {
		dismissDialog(22); // Dismiss the chooser before any error dialog is shown.
		mActiveDialog = null;

		// The snapshot is taken before any edit so that the table undo item at the end can restore
		// it. The early returns below skip that item.
		Table oldTable = mTable.cloneTable(mLogger);

		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();

		@SuppressWarnings("unchecked")
		Map<String, String> mp = (Map<String, String>)sa.getItem(position);

		String productName = mp.get("ProductName");

		// 0, 1 and 2 match the values set by the barcode result buttons.
		if (mBarcodeInsertionMethod == 0) {
			int row = getFocusedRowIdx();
			if (row != -1) {
				Cell cell = mCellEditor.getCell();
				if ((cell != null) && (cell.getLocked())) {
					showError("This cell is locked.");
					// The file is saved even when the lock error stops the insertion.
					saveFile(false, false);
					return;
				} else {
					int selectionStart = mCellEditor.getSelectionStart();
					int selectionEnd   = mCellEditor.getSelectionEnd();
					String oldStr = cell.getLiteralStr();
					insertTextIntoCellEditor(productName);

					int col = getFocusedColIdx();
					mUndoHistory.addNewUndoHistoryItem_CellStr(
															new int[] {row, col},
															oldStr,
															productName,
															selectionStart, selectionEnd);
					saveFile(false, false);
					cleanFormulas(false);
					mView.invalidate();
				}
			}

		} else if (mBarcodeInsertionMethod == 1) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row, col+1, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
				insertTextIntoCellEditor(mBarcodeContent);
				mUndoHistory.skipLastItem(false);
				String oldStr = cell2.getLiteralStr();
				cell2.setLiteralStr(productName, true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col+1},
														oldStr,
														productName,
														0, 0);
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}
		} else if (mBarcodeInsertionMethod == 2) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row+1, col, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
				insertTextIntoCellEditor(mBarcodeContent);
				mUndoHistory.skipLastItem(false);
				String oldStr = cell2.getLiteralStr();
				cell2.setLiteralStr(productName, true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row+1, col},
														oldStr,
														productName,
														0, 0);
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}
		}

		mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
	}


	protected void processLocationFormatChooser(ListView lv, int position) {
		dismissDialog(24); // Dismiss the chooser before any error dialog is shown.
		mActiveDialog = null;

		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();

		@SuppressWarnings("unchecked")
		Map<String, String> mp = (Map<String, String>)sa.getItem(position);

		String locationFormat = mp.get("LocationFormat");

		// The snapshot is taken before any edit. It is recorded as a table undo item only when the
		// method reaches its end.
		Table oldTable = mTable.cloneTable(mLogger);

		if (locationFormat.equals("Same cell")) {
			Cell cell = mCellEditor.getCell();
			if ((cell != null) && (cell.getLocked())) {
				showError("This cell is locked.");
				return;
			} else {
				int selectionStart = mCellEditor.getSelectionStart();
				int selectionEnd   = mCellEditor.getSelectionEnd();
				String oldStr = cell.getLiteralStr();
				// Latitude and longitude share one cell, separated by a space. For example 1.5 and
				// -2.25 give "1.5 -2.25".
				String text = mLat + " " + mLon;

				insertTextIntoCellEditor(text);
				int row = getFocusedRowIdx();
				int col = getFocusedColIdx();
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col},
														oldStr,
														text,
														selectionStart, selectionEnd);
				cleanFormulas(false);
				mView.invalidate();
			}

		} else if (locationFormat.equals("Two columns")) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row, col+1, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
				insertTextIntoCellEditor(Double.toString(mLat));
				mUndoHistory.skipLastItem(false);
				String oldStr = cell2.getLiteralStr();
				cell2.setLiteralStr(Double.toString(mLon), true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row, col+1},
														oldStr,
														Double.toString(mLon),
														0, 0);
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}

		} else if (locationFormat.equals("Two rows")) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row+1, col, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
				insertTextIntoCellEditor(Double.toString(mLat));
				mUndoHistory.skipLastItem(false);
				String oldStr = cell2.getLiteralStr();
				cell2.setLiteralStr(Double.toString(mLon), true);
				mUndoHistory.addNewUndoHistoryItem_CellStr(
														new int[] {row+1, col},
														oldStr,
														Double.toString(mLon),
														0, 0);
				mUndoHistory.skipLastItem(true);
				cleanFormulas(false);
				mView.invalidate();
			}
		}

		mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
	}


	/**
	 * Sorts the focused row or column by cell content. With sortAllRowsCols, every other row or
	 * column is permuted the same way, so records stay together.
	 */
	private void sort(	boolean sortRow,
						boolean sortIncreasing,
						boolean sortAllRowsCols) {

		int focusedRowIdx = mView.getFocusedRowIdx();
		int focusedColIdx = mView.getFocusedColIdx();

		// Locks are checked before pauseDemon so that these early returns never leave the demon
		// paused.
		if (sortRow) {
			Table.RowIter rowIter = mTable.getRowIter(focusedRowIdx);
			while (rowIter.hasNext()) {
				Cell cell = rowIter.next();
				if (cell != null) {
					if (cell.getLocked()) {
						showError("Some cells in this row are locked. The row cannot be sorted.");
						return;
					}
				}
			}
		} else {
			Table.ColIter colIter = mTable.getColIter(focusedColIdx);
			while (colIter.hasNext()) {
				Cell cell = colIter.next();
				if (cell != null) {
					if (cell.getLocked()) {
						showError("Some cells in this column are locked. The column cannot be sorted.");
						return;
					}
				}
			}
		}

		pauseDemon(); // Make sure not to just return in the middle!!!

		String oldClip;

		// The row or column is copied before any change so that the undo item can paste it back.
		if (sortRow)
			oldClip = copyRow(true);
		else
			oldClip = copyCol(true);

		// Original coordinates of every cell, kept because setCol and setRow overwrite them.
		// shiftFormula needs the distance each cell moved.
		HashMap<Cell, Integer[]> oriCoords = new HashMap<Cell, Integer[]>();

		int numRows = mTable.getNumRows();
		int numCols = mTable.getNumCols();

		setFocusNone();

		Cell[] cells;
		Table.Iter iter;
		int i, j;
		if (sortRow) {
			cells = new Cell[numCols];
			iter = mTable.getIter();
			while (iter.hasNext()) {
				Cell cell = iter.next();
				if (cell != null) {
					int[] coord = cell.getCoord();
					if (coord[0] == focusedRowIdx)
						cells[coord[1]] = cell;

					Integer[] i2 = {coord[0], coord[1]};
					oriCoords.put(cell, i2);
				}
			}
			// Empty slots get blank cells so the sort never sees null. Cells with an empty literal
			// are not put back into the table later.
			for (i=0; i<numCols; ++i)
				if (cells[i] == null)
					cells[i] = new Cell(this, focusedRowIdx, i);
		} else {
			cells = new Cell[numRows];
			iter = mTable.getIter();
			while (iter.hasNext()) {
				Cell cell = iter.next();
				if (cell != null) {
					int[] coord = cell.getCoord();
					if (coord[1] == focusedColIdx)
						cells[coord[0]] = cell;
					Integer[] i2 = {coord[0], coord[1]};
					oriCoords.put(cell, i2);
				}
			}
			for (i=0; i<numRows; ++i)
				if (cells[i] == null)
					cells[i] = new Cell(this, i, focusedColIdx);
		}

		if (sortIncreasing)
			Arrays.sort(cells, new Cell.CellContentIncComparator());
		else
			Arrays.sort(cells, new Cell.CellContentDecComparator());

		// With frozen columns, the cell that came from column 0 is swapped back to the front so
		// the header stays in place.
		if (sortRow && mView.getFreezeCols()) {
			for (i=1; i<cells.length; ++i) {
				if (cells[i].getCoord()[1] == 0) {
					Cell temp = cells[0];
					cells[0] = cells[i];
					cells[i] = temp;
				}
			}
		} else if (!sortRow && mView.getFreezeRows()) {
			for (i=1; i<cells.length; ++i) {
				if (cells[i].getCoord()[0] == 0) {
					Cell temp = cells[0];
					cells[0] = cells[i];
					cells[i] = temp;
				}
			}
		}

		if (sortAllRowsCols) {
			// Snapshot of the grid taken before clear(), indexed by original row and column.
			Cell[][] tableArr = new Cell[numRows][numCols];
			iter = mTable.getIter();
			while (iter.hasNext()) {
				Cell cell = iter.next();
				int[] coord = cell.getCoord();
				tableArr[coord[0]][coord[1]] = cell;
			}
			mTable.clear();
			if (sortRow) {
				for (i=0; i<numRows; ++i) {
					// The focused row is left out here because it is placed from the sorted array
					// further down.
					if (i != focusedRowIdx) {
						for (j=0; j<numCols; ++j) {
							// The cell that sorted into position j came from column colOri, so
							// this row's cell in colOri follows it to column j.
							Cell sortedCell = cells[j];
							int colOri = sortedCell.getCoord()[1];
							Cell followerCell = tableArr[i][colOri];
							if (followerCell != null) {
								followerCell.setCol(j);
								mTable.putCell(followerCell);
							}
						}
						for (j=0; j<numCols; ++j) {
							Cell cell = tableArr[i][j];
							if (cell != null) {
								cell.shiftFormula(0, j - cell.getCoord()[1]);
							}
						}
					}
				}
			} else {
				for (j=0; j<numCols; ++j) {
					if (j != focusedColIdx) {
						for (i=0; i<numRows; ++i) {
							Cell sortedCell = cells[i];
							int rowOri = sortedCell.getCoord()[0];
							Cell followerCell = tableArr[rowOri][j];
							if (followerCell != null) {
								followerCell.setRow(i);
								mTable.putCell(followerCell);
							}
						}
						for (i=0; i<numRows; ++i) {
							Cell cell = tableArr[i][j];
							if (cell != null) {
								cell.shiftFormula(i - cell.getCoord()[0], 0);
							}
						}
					}
				}
			}
		}

		if (sortRow) {
			for (j=0; j<numCols; ++j) {

				// The whole focused row is removed first, so putCell below never collides with a
				// cell that has not moved yet.
				mTable.removeCell(focusedRowIdx, j);
			}
			for (j=0; j<numCols; ++j) {
				Cell cell = cells[j];
				if (!cell.getLiteralStr().equals("")) {
					// Columns are reassigned before putCell, so each cell is stored under its new
					// position.
					cell.setCol(j);
				}
			}
			for (j=0; j<numCols; ++j) {
				Cell cell = cells[j];
				if (!cell.getLiteralStr().equals("")) {
					mTable.putCell(cell);
				}
			}
			for (j=0; j<numCols; ++j) {
				Cell cell = cells[j];
				if (!cell.getLiteralStr().equals("")) {
					// References shift by the distance moved. A cell sorted from column 4 to
					// column 1 shifts by -3.
					cell.shiftFormula(0, j - oriCoords.get(cell)[1]);
				}
			}
		} else {
			for (i=0; i<numRows; ++i) {
				mTable.removeCell(i, focusedColIdx);
			}
			for (i=0; i<numRows; ++i) {
				Cell cell = cells[i];
				if (!cell.getLiteralStr().equals("")) {
					cell.setRow(i);
				}
			}
			for (i=0; i<numRows; ++i) {
				Cell cell = cells[i];
				if (!cell.getLiteralStr().equals("")) {
					mTable.putCell(cell);
				}
			}
			for (i=0; i<numRows; ++i) {
				Cell cell = cells[i];
				if (!cell.getLiteralStr().equals("")) {
					// A cell sorted from row 2 to row 5 shifts its references by 3 rows.
					cell.shiftFormula(i - oriCoords.get(cell)[0], 0);
				}
			}
		}

		cleanFormulas(false);
		DEBUGverifyCellRowCols();

		if (sortRow) {
			// The sorted row is copied again so that the undo item holds both the before and after
			// states.
			String newClip = copyRow(true);
			mUndoHistory.addNewUndoHistoryItem_PasteRow(
														oldClip,
														newClip);
		} else {
			String newClip = copyCol(true);
			mUndoHistory.addNewUndoHistoryItem_PasteCol(
														oldClip,
														newClip);
		}

		// Must always run once pauseDemon has been called, so no return may appear between the two
		// calls.
		unpauseDemon(); // Make sure not to just return before this!!!

		mView.invalidate();
	}
}
