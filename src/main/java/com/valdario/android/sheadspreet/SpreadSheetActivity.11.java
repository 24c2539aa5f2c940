package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
public class SpreadSheetActivity extends Activity
    implements AdapterView.OnItemClickListener,
               View.OnFocusChangeListener,
               DialogInterface.OnCancelListener,
               View.OnCreateContextMenuListener {
    private static Logger mLogger = new Logger("SSA", true);

    // Message 1 gives the focus back to the cell editor
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                mCellEditor.requestFocus();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };
    
    private SpreadSheetView mView = null;
    private CellEditor    mCellEditor    = null;

    private int[]         mLastKnownFocusedCoord = null;
    
    private TipsManager   mTipsManager = new TipsManager(this);

    private int[]         mRowHeightsWithPadding = null;

    protected Table       mTable = new Table(this);
    protected ArrayList<Cell> mHilightedDependees = new ArrayList<Cell>();
    protected ArrayList<Cell> mHilightedDependers = new ArrayList<Cell>();
    protected UndoHistory mUndoHistory = null;
    /**
     * Set by formatCells and lockOrUnlockCells; -1 until then.
     */
    protected int         mTempFocusedRowIdx = -1;
    protected int         mTempFocusedColIdx = -1;
    /**
     * While false, invalidation and changes to focus or visibility are skipped.
     */
    public boolean        mPermissionToUpdateUI = true;
    protected boolean     mFormulaCleaningEnabled = true;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void updateRowHeights() {
        int numRows = mTable.getNumRows();
        // The array is only rebuilt when the row count changes. Rebuilding resets every row to the
        // minimum height; otherwise the stored heights are kept.
        if (mRowHeightsWithPadding==null || mRowHeightsWithPadding.length!=numRows) {
            mRowHeightsWithPadding = new int[numRows];
            for (int i=0; i<mRowHeightsWithPadding.length; ++i) {
                mRowHeightsWithPadding[i] = getMinCellHeightWithPadding();
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void setColumnDirty(int col) {
        // Only cells that already exist are marked. getCell is called with false here.
        for (int row=0; row<mTable.getNumRows(); ++row) {
            Cell cell = getCell(row, col, false);
            if (cell!=null)
                cell.setBitmapDirty();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void setupCellEditor(int x, int y, Cell cell) {
        // Formula cleaning is off while the editor is loaded with the cell, and on again
        // afterwards.
        mFormulaCleaningEnabled = false;
        mCellEditor.setVisibility(CellEditor.VISIBLE);
        mCellEditor.setLoc(x, y);
        mCellEditor.setCell(cell);
        mCellEditor.postInvalidate();

        mLogger.v(1, "setupCellEditor", mCellEditor.getSelectionStart()+", "+mCellEditor.getSelectionEnd());
        
        if (cell.getCellType()==Cell.CellType.NUMBER) {
            // The character-restriction tip is only tried when the CELL_FORMAT tip was not shown.
            if (!mTipsManager.showTip("CELL_FORMAT", false)) {
                mTipsManager.showTip("CELL_FORMAT_CHAR_RESTRICTION", false);
            }
        }
        
        mFormulaCleaningEnabled = true;
        // Balances the v(1, ...) call at the top of the method.
        Logger.outdent();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void removeCellEditor() {
        // While UI updates are blocked, the editor drops focus itself instead of focus moving to
        // the sheet view, and it stays visible.
        if (mCellEditor!=null) {
            if (mPermissionToUpdateUI)
                mView.requestFocus();
            else
                mCellEditor.loseFocus();
            mCellEditor.setCell(null);
            if (mPermissionToUpdateUI)
                mCellEditor.setVisibility(CellEditor.GONE);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void moveCellEditor(int distX, int distY) {
        mCellEditor.move(distX, distY);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void keepCellEditorVisible(int ulX, int ulY, int width, int height) {
        mView.keepCellEditorVisible(ulX, ulY, width, height);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void insertCellRangeIntoCellEditor(int[] cellCoordA, int[] cellCoordB) {
        mLogger.v(1, "insertCellRangeIntoCellEditor", cellCoordA[0]+", "+cellCoordA[1]+"  "+cellCoordB[0]+", "+cellCoordB[1]);
        // Orders each axis so A is the upper-left corner and B the lower-right. The caller's
        // arrays are changed in place; for example A=(3,1) and B=(1,4) become A=(1,1) and B=(3,4).
        if (cellCoordB[0]<cellCoordA[0]) {
            int temp = cellCoordA[0];
            cellCoordA[0] = cellCoordB[0];
            cellCoordB[0] = temp;
        }
        if (cellCoordB[1]<cellCoordA[1]) {
            int temp = cellCoordA[1];
            cellCoordA[1] = cellCoordB[1];
            cellCoordB[1] = temp;
        }

        mLogger.v(0, "insertCellRangeIntoCellEditor", cellCoordA[0]+", "+cellCoordA[1]+"  "+cellCoordB[0]+", "+cellCoordB[1]);
        String cellCoordAStr = Table.coordToString(cellCoordA[0], cellCoordA[1]); 
        String cellCoordBStr = Table.coordToString(cellCoordB[0], cellCoordB[1]);
        insertTextIntoCellEditor(cellCoordAStr+":"+cellCoordBStr);
        Logger.outdent();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void insertTextIntoCellEditor(String str) {
        mLogger.v(1, "insertTextIntoCellEditor", str);
        
        boolean newTextIsCellCoord = Formula.isCellToken(str);
        
        String cellText = mCellEditor.getText().toString();
        int selectionStart = mCellEditor.getSelectionStart();
        int selectionEnd = mCellEditor.getSelectionEnd();
        
        mLogger.v(0, "insertTextIntoCellEditor", cellText+": "+selectionStart+", "+selectionEnd);
        // If the text prior to the cursor is a cell coord too,
        // then a comma is added between them as the insertion occurs
        String prevText = "";
        // Walks left from the cursor over letters and digits to find the token just before it. If
        // both that token and the inserted text are cell tokens, a comma separates them, so two
        // clicked cells become two arguments.
        for (int i=selectionStart-1; i>=0; --i) {
            if (Character.isLetter(cellText.charAt(i)) || Character.isDigit(cellText.charAt(i)))
                prevText = cellText.charAt(i) + prevText;
            else
                break;
        }
        boolean prevTextIsCellCoord = Formula.isCellToken(prevText);
        
        if (prevTextIsCellCoord && newTextIsCellCoord)
            str = "," + str;
        
        String newCellText = "";
        newCellText += cellText.substring(0, selectionStart);
        newCellText += str;
        newCellText += cellText.substring(selectionEnd, cellText.length());
        

        if (mCellEditor.getCell()!=null) {
            mCellEditor.getCell().setLiteralStr(newCellText, true);
            cellText = mCellEditor.getCell().getLiteralStr();
            mCellEditor.setDisplayText(cellText, false);
            // The offset includes any comma added above. setLiteralStr may leave the literal
            // different from newCellText, so the cursor is clamped to the length of the text
            // actually shown.
            selectionStart += str.length(); 
            String newText = mCellEditor.getText().toString();
            if (selectionStart>newText.length())
                selectionStart = newText.length();
            mCellEditor.setSelection(selectionStart);
            mCellEditor.updatePreviousSelection();
            hilightDependees(mCellEditor.getCell(), true);
            setContentsChanged(true, false);
            // Message 1 hands focus back to the cell editor one second later.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 1000);
        }
        else {
            // Reached when the editor holds no cell. Focus goes back to the previous cell and the
            // user sees an error.
            mView.restorePreviousCellFocus();
            showError("Shead Spreet lost track of the focused cell. I'm sorry. Repeating your last action might work.");
        }

        // Both branches reach this line, which keeps it paired with the v(1, ...) call above.
        Logger.outdent();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void rememberLastFocusedCell(Cell cell) {
        mLastKnownFocusedCoord = (cell!=null) ? cell.getCoord() : null;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void afterTextChanged(String oldStr, String newStr, int selStart, int selEnd, boolean undoOrRedoing) {
        String cellText = mCellEditor.getText().toString();
        // Text with newlines and tabs is spread over a block of cells anchored at the focused
        // cell, so "1\t2\n3" puts 1 at (r,c), 2 at (r,c+1) and 3 at (r+1,c). String.split drops
        // trailing empty pieces, so a trailing tab or newline creates no extra cell.
        String[] rows = cellText.split("\n");
        String[][] rowCols = new String[rows.length][];
        for (int row=0; row<rows.length; ++row)
            rowCols[row] = rows[row].split("\t");

        int focusedRowIdx = getFocusedRowIdx();
        int focusedColIdx = getFocusedColIdx();
        for (int row=0; row<rows.length; ++row) {
            int tableRow = focusedRowIdx+row;
            for (int col=0; col<rowCols[row].length; ++col) {
                int tableCol = focusedColIdx+col;
                String oneCellText = rowCols[row][col];
                Cell cell = mTable.getCell(tableRow, tableCol, true);
                if (cell!=null) {
                    String prevOneCellText = cell.getLiteralStr();
                    cell.setLiteralStr(oneCellText, false); // Don't evaluate here; good formulas are evaluated below and in cleanFormulas().

                    // When the typed text spans several cells, the editor is cut back to only the
                    // first piece, and the cursor goes to its end.
                    if (row==0 && col==0 && !oneCellText.equals(cellText)) {
                        mCellEditor.setText(oneCellText);
                        mCellEditor.setSelection(oneCellText.length());
                        mCellEditor.updatePreviousSelection();
                    }
                    
                    // Handle the case where someone deletes a field that contains currency
                    // data in it. They may be deleting one character at a time and it may
                    // seem the currency symbol goes first but that's just because the field
                    // is right justified so deleting one character at a time the first one
                    // deleted will be the currency symbol. So we just assume this is what's
                    // happening and that the user wants to remove the currency entirely, not
                    // delete a '$' so it needs to be reinserted next time.
                    //
                    if (prevOneCellText.length()>0 && Cell.charIsCurrencySign(prevOneCellText.charAt(0)) &&
                        (oneCellText.length()==0 || !Cell.charIsCurrencySign(oneCellText.charAt(0)))) {
                        cell.removeCurrency();
                    }

                    if (cell.getCellType()==Cell.CellType.FORMULA_GOOD)
                        cell.evaluate(mTable); // Do this once down at the level of the cell that we are actually changing.
                                               // This is an optimization, not a total necessity. We would evaluate this in cleanFormulas().
                }
            }
        }
        // Runs only after every target cell holds its new text, so formulas that reference other
        // cells in the same block see the new values.
        cleanFormulas(false);
        // No undo item is recorded while undoing or redoing, or when the old text is exactly a
        // single newline or tab.
        if (!undoOrRedoing && !oldStr.equals("\n") && !oldStr.equals("\t"))
            mUndoHistory.addNewUndoHistoryItem_CellStr(new int[] {focusedRowIdx, focusedColIdx},
                                                       oldStr, newStr, selStart, selEnd);
        mView.invalidate();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void moveCellEditorFocus(int direction, boolean addRowCols) {
        int focusedRowIdx = getFocusedRowIdx();
        int focusedColIdx = getFocusedColIdx();
        // If either row or col = 0 and frozen, don't allow movement out alng that axis
        if ((!mView.getFreezeRows() || focusedRowIdx!=0) && (!mView.getFreezeCols() || focusedColIdx!=0)) {
            int newFocusedRowIdx = focusedRowIdx;
            int newFocusedColIdx = focusedColIdx;

            switch (direction) {
            case View.FOCUS_UP:
                // Up and left stop at index 0. Down and right have no upper bound here, and focus
                // is only reset when an index actually changed.
                if (newFocusedRowIdx>0) {
                    newFocusedRowIdx--;
                }
                break;
            case View.FOCUS_DOWN:
                newFocusedRowIdx++;
                break;
            case View.FOCUS_LEFT:
                if (newFocusedColIdx>0) {
                    newFocusedColIdx--;
                }
                break;
            case View.FOCUS_RIGHT:
                newFocusedColIdx++;
                break;
            }

            if (newFocusedRowIdx!=focusedRowIdx || newFocusedColIdx!=focusedColIdx)
                mView.setCellFocus(newFocusedRowIdx, newFocusedColIdx, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the editor loses focus, no cell stays focused. When the table name field gains
        // focus, the remembered previous cell focus is dropped.
        if (v==mCellEditor && !hasFocus) {
            setFocusNone();
        }
        
        EditText tableName = (EditText)findViewById(R.id.tableName);
        if (v==tableName && hasFocus) {
            mView.clearPreviousCellFocus();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void hilightDependees(Cell cell, boolean state) {
        HashSet<int[]> dependees = cell.getDependeeCoordsFromFormula();
        if (dependees!=null) {
            if (state) {
                Iterator<int[]> iter = dependees.iterator();
                while(iter.hasNext()) {
                    int[] cellCoord = iter.next();
                    int row = cellCoord[0];
                    int col = cellCoord[1];
                    // Only coordinates past the last row or column are skipped. Each dependee
                    // enters the list at most once.
                    if (row<mTable.getNumRows() && col<mTable.getNumCols()) {
                        Cell dependee = getCell(row, col, true);
                        if (dependee!=null) {
                            dependee.setFrameOnInvalidate();
                            if (!mHilightedDependees.contains(dependee))
                                mHilightedDependees.add(dependee);
                        }
                    }
                }

                // Frame the neighbours on the side facing each dependee
                iter = dependees.iterator();
                while(iter.hasNext()) {
                    int[] cellCoord = iter.next();
                    int row = cellCoord[0];
                    int col = cellCoord[1];
                    if (col-1>=0 && col-1<mTable.getNumCols()) {
                        Cell dependee = getCell(row, col-1, true);
                        if (dependee!=null)
                            dependee.setFrame(Cell.Frame.RIGHT, false);
                    }
                    if (col+1>=0 && col+1<mTable.getNumCols()) {
                        Cell dependee = getCell(row, col+1, true);
                        if (dependee!=null)
                            dependee.setFrame(Cell.Frame.LEFT, false);
                    }
                    if (row-1>=0 && row-1<mTable.getNumRows()) {
                        Cell dependee = getCell(row-1, col, true);
                        if (dependee!=null)
                            dependee.setFrame(Cell.Frame.BOTTOM, false);
                    }
                    if (row+1>=0 && row+1<mTable.getNumRows()) {
                        Cell dependee = getCell(row+1, col, true);
                        if (dependee!=null)
                            dependee.setFrame(Cell.Frame.TOP, false);
                    }
                }
            }
            else {
                Iterator<int[]> iter = dependees.iterator();
                while(iter.hasNext()) {
                    int[] cellCoord = iter.next();
                    int row = cellCoord[0];
                    int col = cellCoord[1];
                    if (row<mTable.getNumRows() && col<mTable.getNumCols()) {
                        Cell dependee = getCell(row, col, true);
                        if (dependee!=null) {
                            dependee.setFrameOffInvalidate();
                            // A blank dependee is removed from the table once it is no longer
                            // highlighted.
                            if (dependee.isBlank()) {
                                mTable.removeCell(row, col);
                            }
                            mHilightedDependees.remove(dependee);
                        }
                    }
                }
            }
            // Highlighting changes are always recorded, but the view is only redrawn while UI
            // updates are allowed.
            if (mPermissionToUpdateUI)
                mView.invalidate();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void hilightDependers(Cell cell, boolean state) {
        Iterator<Cell> dependersIter = cell.getDependersIter();
        while(dependersIter.hasNext()) {
            // The try sits inside the loop, so a ConcurrentModificationException is logged and
            // iteration goes on with the next hasNext().
            try {
                Cell depender = dependersIter.next();
                depender.setDependerBG(state);
                if (state) {
                    if (!mHilightedDependers.contains(depender))
                        mHilightedDependers.add(depender);
                }
                else {
                    mHilightedDependers.remove(depender);
                }
            }
            catch (ConcurrentModificationException e) {
                Write.writeErrLog("ConcurrentModificationException", e);
            }
        }
        if (mPermissionToUpdateUI)
            mView.invalidate();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void DEBUGverifyCellRowCols() {
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected void formatCells(int target, int[] formatItemHitCount, Cell.Format format, int precision, char currencySign, boolean serif, boolean bold, boolean italic,
            int textSizeAssignment, Integer textColor, Integer bgColor) {
        
        mTempFocusedRowIdx = getFocusedRowIdx();
        if (mTempFocusedRowIdx>=0) {
            mTempFocusedColIdx = getFocusedColIdx();

            int rowMin = mTempFocusedRowIdx;
            int rowMax = mTempFocusedRowIdx;
            int colMin = mTempFocusedColIdx;
            int colMax = mTempFocusedColIdx;
            // Target 0 is the focused cell, 1 its whole row, 2 its whole column, and 3 the whole
            // table. A negative focused row means nothing is focused, so nothing happens.
            if (target==1 || target==3) {
                colMin = 0;
                colMax = mTable.getNumCols() - 1;
            }
            if (target==2 || target==3) {
                rowMin = 0;
                rowMax = mTable.getNumRows() - 1;
            }

            // The state is captured before any cell changes and again afterwards, and the pair
            // becomes one undo item. Cell, row and column targets store clipboard text; the whole
            // table is cloned for target 3.
            String oldClip=null;
            Table oldTable=null;
            if (target==0)
                oldClip = copyCell(true, true);
            else if (target==1)
                oldClip = copyRow(true);
            else if (target==2)
                oldClip = copyCol(true);
            else
                oldTable = mTable.cloneTable(mLogger);

            boolean someCellsLocked=false;
            for (int row=rowMin; row<=rowMax; ++row) {
                for (int col=colMin; col<=colMax; ++col) {
                    Cell cell = mTable.getCell(row, col, true);
                    if (cell!=null) {
                        // Locked cells keep their format. The user gets a single warning after the
                        // loop.
                        if (!cell.getLocked()) {
                            cell.setFormat(formatItemHitCount,
                                    format, precision, currencySign, serif, bold, italic,
                                    textSizeAssignment, textColor, bgColor);
                        }
                        else
                            someCellsLocked = true;
                    }
                }
            }

            
            if (target==0) {
                String newClip = copyCell(true, true);
                mUndoHistory.addNewUndoHistoryItem_PasteCell(oldClip, newClip);
            }
            else if (target==1) {
                String newClip = copyRow(true);
                mUndoHistory.addNewUndoHistoryItem_PasteRow(oldClip, newClip);
            }
            else if (target==2) {
                String newClip = copyCol(true);
                mUndoHistory.addNewUndoHistoryItem_PasteCol(oldClip, newClip);
            }
            else
                mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);

            if (someCellsLocked)
                showWarning("Some of the cells you attempted to alter were locked. Their formatting was not changed.");
            mView.invalidate();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected void lockOrUnlockCells(int target, boolean lock) {
        // Uses the same target numbers and range as formatCells.
        mTempFocusedRowIdx = getFocusedRowIdx();
        if (mTempFocusedRowIdx>=0) {
            mTempFocusedColIdx = getFocusedColIdx();

            int rowMin = mTempFocusedRowIdx;
            int rowMax = mTempFocusedRowIdx;
            int colMin = mTempFocusedColIdx;
            int colMax = mTempFocusedColIdx;
            if (target==1 || target==3) {
                colMin = 0;
                colMax = mTable.getNumCols() - 1;
            }
            if (target==2 || target==3) {
                rowMin = 0;
                rowMax = mTable.getNumRows() - 1;
            }

            // The keys are fresh int[] arrays, which hash by identity, so a lookup with another
            // array holding the same row and column finds nothing; readers of this map must
            // iterate its entries. Only cells that already exist and have content are recorded and
            // changed.
            Map<int[],Boolean> oldLocks = new HashMap<int[],Boolean>();
            for (int row=rowMin; row<=rowMax; ++row) {
                for (int col=colMin; col<=colMax; ++col) {
                    Cell cell = mTable.getCell(row, col, false);
                    if (cell!=null && !cell.isContentBlank()) {
                        boolean oldLock = cell.getLocked();
                        oldLocks.put(new int[] {row, col}, oldLock);
                        cell.setLocked(lock);
                    }
                }
            }

            mUndoHistory.addNewUndoHistoryItem_Lock(oldLocks, rowMin, rowMax, colMin, colMax, lock);
            mView.invalidate();
        }
    }
}
