package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener
{
    private static Logger mLogger = new Logger("SSA", true);
    private SpreadSheetActivity mSelf = this;
    private boolean mFatalOperationCancelationPermanent = false;
    private SpreadSheetView mView = null;
    private CellEditor mCellEditor = null;
    private Thread mCleanFormulasThread = null;

    protected Table mTable = new Table(this);
    protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell, Cell>();
    protected Map<Cell, Cell> mDirtyCellsCurrentlyBeingCleaned = new HashMap<Cell, Cell>();
    protected HashSet<Cell> mCellsToSerialize = new HashSet<Cell>();

	protected UndoHistory mUndoHistory = null;

    protected int mProgressDialogMax = 0;
    protected String mProgressDialogMsg = "";
    protected String mProgressDialogTitle = "";
    protected Dialog mActiveDialog = null;
    protected Dialog mIndeterminateProgressDialog = null;
    protected Dialog mDeterminateProgressDialog = null;
    protected int mShowDialogId = 0;

    protected int mClipboardRowIdx = -1;
    protected int mClipboardColIdx = -1;

    protected boolean mFormulaCleaningEnabled = true;

    /**
     * Removes and returns an arbitrary pending cell, or null when none remain. The three
     * serialization methods share the activity lock, so producer and consumer threads can use the
     * set concurrently.
     */
    public synchronized Cell getCellToSerialize()
    {
        Cell cell = null;
        if (!mCellsToSerialize.isEmpty())
        {
            cell = mCellsToSerialize.iterator().next();
            mCellsToSerialize.remove(cell);
        }
        return cell;
    }

    public synchronized void allocateCellsToSerialize(int num)
    {
        // Initial capacity is one and a half times the expected count. With the default 0.75 load
        // factor, num = 1000 gives 1500 buckets, which hold 1125 entries before a rehash. Calling
        // this replaces the set, so cells still waiting to be serialized are dropped.
        mCellsToSerialize = new HashSet<Cell>((int)Math.round(num*1.5));
    }

    /**
     * Returns true only for a newly added cell. It returns false for a duplicate, and also when an
     * OutOfMemoryError or other exception is swallowed.
     */
    public synchronized boolean setCellToSerialize(Cell cell)
    {
        int sz = mCellsToSerialize.size();
        try
        {
            return mCellsToSerialize.add(cell);
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
        }
        return false;
    }

    /**
     * Dialog id 1. With wait, this blocks the calling thread with no timeout until
     * mIndeterminateProgressDialog is set, then allows another second. The dialog itself is shown
     * on the UI thread.
     */
    public void showIndeterminateProgressDialog(String msg, boolean wait)
    {
        mProgressDialogMsg = msg;
        showDialogOnMainThread(1);
        if (wait)
        {
            while (mIndeterminateProgressDialog == null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            //Give the dialog some extra time to come up
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Dialog id 2. This method always blocks, polling every 100 ms with no timeout, until
     * mDeterminateProgressDialog is set.
     */
    public void showDeterminateProgressDialog(String msg)
    {
        mProgressDialogMsg = msg;
        showDialogOnMainThread(2);
        while (mDeterminateProgressDialog == null)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
    }

    public void setDeterminateProgressDialogTitle(String title)
    {
        // The value is stored in a field that the posted Runnable reads when it runs, so if
        // several calls queue up, the last value wins.
        mProgressDialogTitle = title;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mDeterminateProgressDialog != null)
                    ((ProgressDialog)mDeterminateProgressDialog).setTitle(mProgressDialogTitle);
            }
        });
    }

    public void setIndeterminateProgressDialogMsg(String msg)
    {
        if (mIndeterminateProgressDialog != null)
        {
            mProgressDialogMsg = msg;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The dialog is checked again on the UI thread because a close may have
                    // cleared it after this call was posted.
                    if (mIndeterminateProgressDialog != null)
                        ((ProgressDialog)mIndeterminateProgressDialog).setMessage(mProgressDialogMsg);
                }
            });
        }
    }

    public void setDeterminateProgressDialogMsg(String msg)
    {
        if (mDeterminateProgressDialog != null)
        {
            mProgressDialogMsg = msg;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (mDeterminateProgressDialog != null)
                        ((ProgressDialog)mDeterminateProgressDialog).setMessage(mProgressDialogMsg);
                }
            });
        }
    }

    public void setDeterminateProgressDialogMax(int max)
    {
        mProgressDialogMax = max;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mDeterminateProgressDialog != null)
                    ((ProgressDialog)mDeterminateProgressDialog).setMax(mProgressDialogMax);
            }
        });
    }

    public void setDeterminateProgressDialogProgress(int progress)
    {
        if (mDeterminateProgressDialog != null)
        {
            ((ProgressDialog)mDeterminateProgressDialog).setSecondaryProgress(progress);
        }
    }

    public void setDeterminateProgressDialogSecondaryProgress(int progress)
    {
        if (mDeterminateProgressDialog != null)
        {
            ((ProgressDialog)mDeterminateProgressDialog).setProgress(progress);
        }
    }

    public void closeIndeterminateProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Activity.dismissDialog throws IllegalArgumentException for a dialog that was
                // never shown. That exception is swallowed, and the fields are cleared either way
                // so later waits start from null.
                try
                {
                    dismissDialog(1);
                }
                catch (OutOfMemoryError e)
                {
                    mSelf.showError(getString(R.string.outOfMemoryError));
                }
                catch (Exception e)
                {
                }
                mActiveDialog = null;
                mIndeterminateProgressDialog = null;
                resetFocus();
            }
        });
    }

    public void closeDeterminateProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    dismissDialog(2);
                }
                catch (OutOfMemoryError e)
                {
                    mSelf.showError(getString(R.string.outOfMemoryError));
                }
                catch (Exception e)
                {
                }
                mActiveDialog = null;
                mDeterminateProgressDialog = null;
                resetFocus();
            }
        });
    }

    protected void showDialogOnMainThread(int dlogId)
    {
        //Progress and error dialogs are still shown after a permanent fatal cancelation
        if (!mFatalOperationCancelationPermanent || dlogId == 1 || dlogId == 2 || dlogId == 90 || dlogId == 91 || dlogId == 92)
        {
            // The Runnable reads mShowDialogId when it runs, not when it is posted.
            mShowDialogId = dlogId;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        showDialog(mShowDialogId);
                    }
                    catch (OutOfMemoryError e)
                    {
                        mSelf.showError(getString(R.string.outOfMemoryError));
                    }
                }
            });
        }
    }

    /**
     * Each map holds a cell as its own key and value, so repeated notifications for one cell are
     * ignored and logged with "!->". A cell goes to the "later" map when no cleaning thread
     * exists, and otherwise to the map being worked on. With cleaning disabled, mCellEditor must
     * be non-null.
     */
    public synchronized void notifyOfDirtyCell(Cell cell)
    {
        MyAssert.assrt(cell != null);
        // The cell open in the editor is marked clean instead of being queued while cleaning is
        // disabled.
        if (!mFormulaCleaningEnabled && cell == mCellEditor.getCell())
        {
            cell.setNumClean();
            mLogger.v(0, "notifyOfDirtyCell", getCellCoordStr(cell) + " set clean");
        }
        else
        {
            if (mCleanFormulasThread == null)
            {
                if (!mDirtyCellsToCleanLater.containsKey(cell))
                {
                    MyAssert.assrt(cell != null);
                    if (cell != null)
                    {
                        mDirtyCellsToCleanLater.put(cell, cell);
                        mLogger.v(0, "notifyOfDirtyCell", getCellCoordStr(cell) + " -> later");
                    }
                }
                else
                {
                    mLogger.v(0, "notifyOfDirtyCell", getCellCoordStr(cell) + " !-> later");
                }
            }
            else
            {
                if (!mDirtyCellsCurrentlyBeingCleaned.containsKey(cell))
                {
                    MyAssert.assrt(cell != null);
                    if (cell != null)
                    {
                        mDirtyCellsCurrentlyBeingCleaned.put(cell, cell);
                        mLogger.v(0, "notifyOfDirtyCell", getCellCoordStr(cell) + " -> current");
                    }
                }
                else
                {
                    mLogger.v(0, "notifyOfDirtyCell", getCellCoordStr(cell) + " !-> current");
                }
            }
        }
    }

    private void selectAll(boolean returnClipInsteadOfSendToClipboard)
    {
        mCellEditor.selectAll();
    }

    private void selectText(boolean returnClipInsteadOfSendToClipboard)
    {
        MyAssert.assrt(false);
    }

    /**
     * The focused cell becomes the clipboard origin, and the text is copied before it is removed.
     * For "abcdef" with a backward selection from 4 to 1, the range becomes 1..4, the text becomes
     * "aef", and the caret goes to 1.
     */
    private String cut(boolean all, boolean returnClipInsteadOfSendToClipboard)
    {
        int row = getFocusedRowIdx();
        mClipboardRowIdx = row;
        int col = getFocusedColIdx();
        mClipboardColIdx = col;
        String clip = copy(all, returnClipInsteadOfSendToClipboard);
        Cell cell = getCell(row, col, true);
        if (cell != null)
        {
            if (all)
            {
                mCellEditor.setText("");
            }
            else
            {
                int selStart = mCellEditor.getSelectionStart();
                int selEnd = mCellEditor.getSelectionEnd();
                // Selection ends are reversed when the user selects backwards.
                if (selStart > selEnd)
                {
                    int temp = selStart;
                    selStart = selEnd;
                    selEnd = temp;
                }
                String currentStr = mCellEditor.getText().toString();
                String newStr = currentStr.substring(0, selStart) + currentStr.substring(selEnd, currentStr.length());
                mCellEditor.setText(newStr);
                mCellEditor.setSelection(selStart);
            }
        }
        return clip;
    }

    /**
     * With all set, the whole text from 0 to its length is taken. Text is returned only when
     * returnClipInsteadOfSendToClipboard is true, and null otherwise.
     */
    private String copy(boolean all, boolean returnClipInsteadOfSendToClipboard)
    {
        String str = mCellEditor.getText().toString();
        int selStart = 0;
        if (!all)
            selStart = mCellEditor.getSelectionStart();
        int selEnd = str.length();
        if (!all)
            selEnd = mCellEditor.getSelectionEnd();
        if (selStart > selEnd)
        {
            int temp = selStart;
            selStart = selEnd;
            selEnd = temp;
        }
        String clip = str.substring(selStart, selEnd);
        if (!returnClipInsteadOfSendToClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(clip);
            clip = null;
        }
        return clip;
    }

    /**
     * Clipboard text is trimmed before it replaces the selection, and the caret goes after the
     * inserted text. "abcdef" with selection 1..4 and clip " XY " gives "aXYef" with the caret at
     * 3.
     */
    private void paste()
    {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        String clip = clipboard.getText().toString().trim();
        String str = mCellEditor.getText().toString();
        int selStart = mCellEditor.getSelectionStart();
        int selEnd = mCellEditor.getSelectionEnd();
        if (selStart > selEnd)
        {
            int temp = selStart;
            selStart = selEnd;
            selEnd = temp;
        }
        String newStr = str.substring(0, selStart) + clip + str.substring(selEnd, str.length());
        mCellEditor.setText(newStr);
        mCellEditor.setSelection(clip.length() + selStart);
    }

    private void inputMethod(boolean returnClipInsteadOfSendToClipboard)
    {
        MyAssert.assrt(false);
    }

    private void addToDictionary(boolean returnClipInsteadOfSendToClipboard)
    {
        MyAssert.assrt(false);
    }

    /**
     * Smart copy produces "CEL\t<row>\t<col>\t<serialization>". pasteCell relies on the
     * 4-character "CEL\t" prefix and on the tab separators. Returns null when the focused cell is
     * absent or when the text went to the clipboard.
     */
    private String copyCell(boolean returnClipInsteadOfSendToClipboard, boolean smartCopy)
    {
        int row = getFocusedRowIdx();
        int col = getFocusedColIdx();
        mClipboardRowIdx = row;
        mClipboardColIdx = col;

        Cell cell = getCell(row, col, true);
        String clip = null;
        if (cell != null)
        {
            if (smartCopy)
            {
                clip = cell.getClipSerialization();
                clip = "CEL" + "\t" + mClipboardRowIdx + "\t" + mClipboardColIdx + "\t" + clip;
            }
            else
            {
                clip = cell.getDisplayStr(true);
            }
            if (!returnClipInsteadOfSendToClipboard)
            {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(clip); //Store the given string into the clipboard for future use
                clip = null;
            }
        }
        return clip;
    }

    /**
     * Row clip format is "ROW\t<row>\t<col>\t" followed by one field per column, each ending in a
     * tab. Missing or empty cells are written as a single space so that String.split does not drop
     * trailing empty fields and the field count stays equal to the column count. For example,
     * three columns focused at (2,1) holding "a", nothing and "" give "ROW\t2\t1\ta\t \t \t".
     */
    private String copyRow(boolean returnClipInsteadOfSendToClipboard)
    {
        int row = getFocusedRowIdx();
        mClipboardRowIdx = row;
        int col = getFocusedColIdx();
        mClipboardColIdx = col;

        String clip = "ROW" + "\t" + mClipboardRowIdx + "\t" + mClipboardColIdx + "\t";
        for (int i=0; i<mTable.getNumCols(); i++)
        {
            Cell cell = getCell(row, i, false);
            String cellStr;
            if (cell != null)
                cellStr = cell.getClipSerialization();
            else
                cellStr = " ";
            if (cellStr.equals(""))
                cellStr = " ";
            clip += cellStr + '\t';
        }
        if (!returnClipInsteadOfSendToClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(clip); //Store the given string into the clipboard for future use
            clip = null;
        }
        return clip;
    }

    /**
     * Same layout as copyRow but with "COL" and newline separators, one field per row. pasteCol
     * splits on "\n" to match.
     */
    private String copyCol(boolean returnClipInsteadOfSendToClipboard)
    {
        int row = getFocusedRowIdx();
        mClipboardRowIdx = row;
        int col = getFocusedColIdx();
        mClipboardColIdx = col;

        String clip = "COL" + "\n" + mClipboardRowIdx + "\n" + mClipboardColIdx + "\n";
        for (int i=0; i<mTable.getNumRows(); i++)
        {
            Cell cell = getCell(i, col, false);
            String cellStr;
            if (cell != null)
                cellStr = cell.getClipSerialization();
            else
                cellStr = " ";
            if (cellStr.equals(""))
                cellStr = " ";
            clip += cellStr + '\n';
        }
        if (!returnClipInsteadOfSendToClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(clip); //Store the given string into the clipboard for future use
            clip = null;
        }
        return clip;
    }

    /**
     * A null clip means paste from the system clipboard into the focused cell and record an undo
     * item. A non-null clip is written back at the coordinates it carries, and focus moves there.
     * In smart mode, non-numeric coordinates make Integer.parseInt throw NumberFormatException.
     */
    public void pasteCell(String clip, boolean smartPaste)
    {
        boolean fromClipboard = false;
        if (clip == null)
            fromClipboard = true;

        String oldClip = null;
        // The target's current content is captured before it is overwritten, so the undo item can
        // restore it.
        if (fromClipboard)
            oldClip = copyCell(true, true);

        if (fromClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clip = clipboard.getText().toString(); //Harvest the contents of the system-wide 'clipboard' object into our own string
            clip = clip.trim();
        }

        int clipRow, clipCol;
        if (smartPaste)
        {
            clip = clip.substring(4);
            String clipWords[] = clip.split("\t");
            // Fewer than row, column and content fields means the text is not a smart cell clip,
            // so nothing is pasted.
            if (clipWords.length < 3)
                return;
            clipRow = Integer.parseInt(clipWords[0]);
            clipCol = Integer.parseInt(clipWords[1]);
            clip = clipWords[2];
        }
        else
        {
            clipRow = getFocusedRowIdx();
            clipCol = getFocusedColIdx();
        }
        mClipboardRowIdx = clipRow;
        mClipboardColIdx = clipCol;

        int readRow = mClipboardRowIdx;
        int readCol = mClipboardColIdx;
        if (fromClipboard)
        {
            readRow = getFocusedRowIdx();
            readCol = getFocusedColIdx();
        }
        else
            mView.setCellFocus(readRow, readCol, true);

        // The formula is shifted by the distance from the copy origin to the target. Copied at
        // (2,3) and pasted at (5,1) gives rowDelta 3 and colDelta -2. When a clip is passed in,
        // the target is the origin, so both deltas are 0.
        int rowDelta = readRow - mClipboardRowIdx;
        int colDelta = readCol - mClipboardColIdx;

        pauseDemon();

            Cell cell = getCell(readRow, readCol, true);

            if (cell != null)
            {
                if (cell.getLocked())
                {
                    showError("This cell is locked.");
                }
                else
                {
                    if (smartPaste)
                    {
                        cell.setFromSerializedClip(clip);
                        cell.shiftFormula(rowDelta, colDelta);
                        mCellEditor.setText(cell.getLiteralStr());
                    }
                    else
                    {
                        mCellEditor.setText(clip);
                    }
                    // Formula cells are flagged dirty so the following cleanFormulas pass
                    // recomputes them.
                    if (cell.getCellType() == Cell.CellType.FORMULA_GOOD || cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE)
                        cell.setNumDirty(false, true);
                    if (fromClipboard)
                        mUndoHistory.addNewUndoHistoryItem_PasteCell(oldClip, clip);

                    unpauseDemon();
                    cleanFormulas(false);

                    refreshTableContents();
                    resetFocus();

                }
             }
    }

    public void pasteRow(String clip)
    {
        boolean fromClipboard = false;
        if (clip == null)
            fromClipboard = true;

        // The row's current content is captured before pasting, for the undo item.
        String oldClip = copyRow(true);

        if (fromClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clip = clipboard.getText().toString(); //Harvest the contents of the system-wide 'clipboard' object into our own string
        }
        clip = clip.substring(4);
        String clipWords[] = clip.split("\t");
        if (clipWords.length >= 2)
        {
            mClipboardRowIdx = Integer.parseInt(clipWords[0]); //coordinates the row was copied from
            mClipboardColIdx = Integer.parseInt(clipWords[1]);

            int readRow = mClipboardRowIdx;
            int readCol = mClipboardColIdx;
            if (fromClipboard)
            {
                readRow = getFocusedRowIdx();
                readCol = getFocusedColIdx();
            }
            else
                mView.setCellFocus(readRow, readCol, true);

            int rowDelta = readRow - mClipboardRowIdx;

            // Pasted cells are capped at the table width. Two coordinate fields plus five cells in
            // a four-column table paste four. A shorter clip leaves the remaining columns
            // untouched.
            int numCellsToPaste = Math.min(clipWords.length-2, mTable.getNumCols());
            pauseDemon();
                boolean someCellsLocked = false;
                for (int i=0; i<numCellsToPaste; i++)
                {
                    String cellStr = clipWords[i+2].trim();
                    Cell cell = getCell(readRow, i, false);
                    if (cell == null)
                    {
                        if (cellStr.length() == 0) //clipboard entry for this cell is empty and cell does not exist
                            continue;
                        else
                            cell = getCell(readRow, i, true);
                    }
                    if (cell.getLocked())
                        someCellsLocked = true;
                    else
                    {
                        if (cellStr.length() == 0) //clipboard entry for this cell is empty and cell exists
                        {
                            // An empty entry clears an existing unlocked cell, so pasting a row
                            // also removes content.
                            mTable.removeCell(cell);
                        }
                        else
                        {
                            cell.setFromSerializedClip(cellStr);
                            // Source column i lands in target column i, so only row references
                            // need shifting.
                            cell.shiftFormula(rowDelta, 0); //shift row references only
                            if (i == readCol)
                                mCellEditor.setText(cell.getLiteralStr());
                            if (cell.getCellType() == Cell.CellType.FORMULA_GOOD || cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE)
                                cell.setNumDirty(false, true);
                        }
                    }
                }
                if (fromClipboard)
                    mUndoHistory.addNewUndoHistoryItem_PasteRow(oldClip, clip);
                if (someCellsLocked)
                    showWarning("Some of the cells you attempted to alter were locked. Their contents were not changed.");

                unpauseDemon();
                cleanFormulas(false);

                refreshTableContents();
                resetFocus();
        }
    }

    public void pasteCol(String clip)
    {
        boolean fromClipboard = false;
        if (clip == null)
            fromClipboard = true;

        String oldClip = copyCol(true);

        if (fromClipboard)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clip = clipboard.getText().toString(); //Harvest the contents of the system-wide 'clipboard' object into our own string
        }
        clip = clip.substring(4);
        String clipWords[] = clip.split("\n");
        if (clipWords.length >= 2)
        {
            mClipboardRowIdx = Integer.parseInt(clipWords[0]); //coordinates the column was copied from
            mClipboardColIdx = Integer.parseInt(clipWords[1]);

            int readRow = mClipboardRowIdx;
            int readCol = mClipboardColIdx;
            if (fromClipboard)
            {
                readRow = getFocusedRowIdx();
                readCol = getFocusedColIdx();
            }
            else
                mView.setCellFocus(readRow, readCol, true);

            int colDelta = readCol - mClipboardColIdx;

            int numCellsToPaste = Math.min(clipWords.length-2, mTable.getNumRows());
            pauseDemon();
                boolean someCellsLocked = false;
                Cell.CellType cellType = Cell.CellType.TEXT;
                for (int i=0; i<numCellsToPaste; i++)
                {
                    String cellStr = clipWords[i+2].trim();
                    Cell cell = getCell(i, readCol, false);
                    if (cell == null)
                    {
                        if (cellStr.length() == 0) //clipboard entry for this cell is empty and cell does not exist
                            continue;
                        else
                            cell = getCell(i, readCol, true);
                    }
                    if (cell.getLocked())
                        someCellsLocked = true;
                    else
                    {
                        if (cellStr.length() == 0) //clipboard entry for this cell is empty and cell exists
                        {
                            mTable.removeCell(cell);
                        }
                        else
                        {
                            cell.setFromSerializedClip(clipWords[i+2].trim());
                            // Unlike pasteRow, formulas with an invalid function or a wrong
                            // argument count are also flagged dirty here.
                            cell.shiftFormula(0, colDelta); //shift column references only
                            if (i == readRow)
                                mCellEditor.setText(cell.getLiteralStr());
                            cellType = cell.getCellType();
                            if (cellType == Cell.CellType.FORMULA_GOOD || cellType == Cell.CellType.FORMULA_GOOD_CYCLE || cellType == Cell.CellType.FORMULA_INVALID_FUNCTION || cellType == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS)
                                cell.setNumDirty(false, true);
                        }
                    }
                }
                if (fromClipboard)
                    mUndoHistory.addNewUndoHistoryItem_PasteCol(oldClip, clip);
                if (someCellsLocked)
                    showWarning("Some of the cells you attempted to alter were locked. Their contents were not changed.");

                unpauseDemon();
                cleanFormulas(false);

                refreshTableContents();
                resetFocus();
        }
    }
}
