package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpreadSheetActivity
    extends Activity
    implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener
{
    private static Logger mLogger = new Logger("SSA", true);

    private boolean mFatalOperationCancelationPermanent = false;

    private SpreadSheetView mView = null;

    protected Table mTable = new Table(this);
    protected UndoHistory mUndoHistory = null;

    protected int mOriFlipFocusRow = -1;
    protected int mOriFlipFocusCol = -1;

    protected int mLaunchMethod = -1;

    protected String mFilename = "";
    protected String mLaunchFilename = "";
    protected int mFileFormatVersion = -1;

    protected static enum CellType {ROW_HEADER, COL_HEADER, DATA}

    protected boolean mExitAfterSaving = false;

    protected boolean mViewLayoutDirty = true;

    protected List<String> mUnknownFunctionNames = new ArrayList<String>();
    protected boolean mTableContainsBadFormulas = false;

    protected Dialog mDeterminateProgressDialog = null;

    public boolean mPermissionToUpdateUI = true;

    protected CountDownTimer mAutosaveTimer = null;

    private boolean mContentsChangedSinceLastAutosave = false;
    private boolean mContentsChangedSinceLastSave = false;

    public boolean buildTableFromText(String[] rows, String filename, boolean liteLimitTrimmed)
    {
        mLogger.v(1, "buildTableFromText", "begin");
        String baseFilename = Read.removePath(filename);

        //Wait for any other determinate progress dialog to close
        while (true)
        {
            if (mDeterminateProgressDialog == null)
                break;
            try
            { Thread.sleep(100); }
            catch (Exception e)
            { }
        }

        showDeterminateProgressDialog("Building table...");

        showToast("This table will open much more quickly after it has been saved to Shead Spreet's "+PreferencesActivity.mDefaultFileFormatVersionTail+" file format.", true);

        String[] cellStrs = null;

        int row;
        int col;

        int numRows = rows.length;
        int numCols = 1;

        if (numRows < 1)
        {
            showError("File contains no rows");
            closeDeterminateProgressDialog();
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        setDeterminateProgressDialogMax(numRows);
        setDeterminateProgressDialogProgress(0);

        //Clean input
        setDeterminateProgressDialogTitle("Building table\n(Cleaning input)...");
        setDeterminateProgressDialogSecondaryProgress(0);
        for (row = 0; row < numRows; row++)
        {
            // Padding each tab with spaces keeps empty cells through split("\t"), which drops
            // trailing empty strings. For example "a\t\t" becomes "a \t  \t " and splits into
            // three cells instead of one. The trim() calls later remove the padding.
            rows[row] = rows[row].replace("\t", " \t ");
            if (rows[row].length() > 0 && rows[row].charAt(rows[row].length()-1) == '\n')
                rows[row] = rows[row].substring(0, rows[row].length()-1);
            setDeterminateProgressDialogSecondaryProgress(row);
        }
        // Integer division happens before Math.round. For example, numRows = 7 gives 7*1/6 = 1, so
        // progress values are truncated.
        setDeterminateProgressDialogProgress(Math.round(numRows*1/6));

        // Each phase ends with this check. Once the flag is set, the build returns false without
        // touching the table further.
        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        //Find desired size of table
        //(since these text files are exported from stuff like Excel, it's very common for them to have a bunch of noise that trails off into the distance; really annoying stuff)
        //(besides which, the lite version limits you to 10x10)

        //Find number of rows
        setDeterminateProgressDialogTitle("Building table\n(Trimming bottom/right)...");
        setDeterminateProgressDialogSecondaryProgress(0);
        boolean done = false;
        int by2Count = 0;
        // This scans upward for the last row with a cell that has non-blank text after its first
        // ']'. A cell without ']' is tested whole, since indexOf returns -1. If every row is
        // blank, numRows keeps its full length.
        for (row = numRows-1; row >= 0; row--)
        {
            cellStrs = rows[row].split("\t");
            for (col = 0; col < cellStrs.length; col++)
            {
                if (!cellStrs[col].substring(cellStrs[col].indexOf(']')+1).trim().equals(""))
                {
                    numRows = row + 1;
                    done = true;
                    break;
                }
            }
            if (done)
                break;
            if (row % 2 == 0)
                setDeterminateProgressDialogSecondaryProgress(++by2Count);
        }

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        //Find number of columns
        done = false;
        // Only the first row that has a cell beyond column 0 other than "[]" sets numCols, because
        // the outer loop stops there. A cell holding only a format, such as "[b]", counts as
        // occupied here, although the row scan treats it as blank.
        for (row = 0; row < numRows; row++)
        {
            cellStrs = rows[row].split("\t");
            for (col = cellStrs.length-1; col >= numCols; col--)
            {
                if (!cellStrs[col].trim().equals("[]") && col+1 > numCols)
                {
                    numCols = col+1;
                    done = true;
                    break;
                }
            }
            if (done)
                break;
            if (row % 2 == 0)
                setDeterminateProgressDialogSecondaryProgress(++by2Count);
        }

        setDeterminateProgressDialogProgress(Math.round(numRows*2/6));

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        // The warning is skipped when the caller has already trimmed. Only numRows is clamped
        // here. liteLimitTrimmed later triggers setLiteLimitTrimmed().
        if (numRows > 10 || numCols > 10)
        {
            //This is the lite-limit
            if (!liteLimitTrimmed)
                showWarning("The lite version is limited to tables of size 10. The table will be opened, but trimmed to that size. Please purchase the affordably-priced full version to create and edit larger tables.\n\n"
                            +"Thank you.\n");
            if (numRows > 10)
                numRows = 10;
            liteLimitTrimmed = true;
        }

        // Cleared so that nothing redraws the view while the table is being rebuilt.
        mPermissionToUpdateUI = false;

        setDeterminateProgressDialogTitle("Building table\n(Creating table)...");
        setDeterminateProgressDialogSecondaryProgress(0);
        mView.createCellBMCVGrabBag();

        mTable.clear();
        try
        { mTable.fillOutColWidths(); }
        catch (OutOfMemoryError e)
        {
            // The memory error aborts the build with false after a fatal error is shown.
            System.gc();
            showFatalError(getString(R.string.outOfMemoryError));
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }
        catch (Exception e)
        {
            Write.writeErrLog("Exception while building table", e);
            showFatalExceptionError("Exception error occurred while building table.", e);
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        setDeterminateProgressDialogProgress(Math.round(numRows*3/6));

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        //being filling literal strings into the table (don't connect dependencies yet!)
        setDeterminateProgressDialogTitle("Building table\n(Filling literal strings)...");
        setDeterminateProgressDialogSecondaryProgress(0);
        mUnknownFunctionNames.clear();
        mTableContainsBadFormulas = false;
        for (row = 0; row < numRows; row++)
        {
            try
            {
                cellStrs = rows[row].split("\t");

                for (col = 0; col < cellStrs.length; col++)
                {
                    try
                    {
                        String cellStr = cellStrs[col].trim();

                        int cellContentStart = cellStr.indexOf(']') + 1;
                        String cellContent = cellStr.substring(cellContentStart);

                        // A cell written as "[]" with no content creates no cell at all. This
                        // keeps blank padding from filling the table.
                        if (cellContent.length() <= 0 && cellStr.startsWith("[]"))
                            continue;

                        Cell cell = getCell(row, col, true);
                        if (cell != null)
                        {
                            // Only the literal text is stored in this pass. A formula may name a
                            // cell that later rows have not created yet, so dependencies are
                            // hooked up in the next pass, once every cell exists.
                            cell.setLiteralStr(cellContent, true);
                            cell.postAnalyzeText();

                            //Read the cell's format description from between the brackets
                            if (!cellStr.startsWith("[]"))
                            {
                                int contentFormatEnd = cellContentStart-1;
                                String cellFormatDesc = "";
                                try
                                {
                                    // The format sits between the leading '[' and the first ']'.
                                    // For example, "[b,i]text" gives the format "b,i" and the
                                    // content "text". If the format cannot be read, the literal is
                                    // kept and only an error is shown.
                                    cellFormatDesc = cellStr.substring(1, contentFormatEnd);
                                    cell.deserializeFormat(cellFormatDesc, ',');
                                }
                                catch (Exception e)
                                {
                                    Write.writeErrLog("Exception while building table", e);
                                    showExceptionError("Exception error occurred while building table. Cell "+Table.coordToString(row, col)+"'s format could not be read. I would appreciate it if you contact me.", e);
                                    mLogger.v(-1, "buildTableFromText", "abort");
                                }
                            }//if
                        }//if
                    }
                    catch (Exception e)
                    {
                        Write.writeErrLog("Exception while building table", e);
                        showExceptionError("Exception error occurred while building table at Cell "+Table.coordToString(row, col)+". I would appreciate it if you contact me.", e);
                        mLogger.v(-1, "buildTableFromText", "abort");
                    }
                }

                setDeterminateProgressDialogSecondaryProgress(row);
            }
            catch (OutOfMemoryError e)
            {
                mTable.clear();
                System.gc();
                showFatalError(getString(R.string.outOfMemoryError));
                mLogger.v(-1, "buildTableFromText", "abort");
                return false;
            }
            catch (Exception e)
            {
                mTable.clear();
                Write.writeErrLog("Exception while building table", e);
                showFatalExceptionError("Exception error occurred while building table.", e);
                mLogger.v(-1, "buildTableFromText", "abort");
                return false;
            }
        }//for

        setDeterminateProgressDialogProgress(Math.round(numRows*4/6));

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        //Physically hook up the graph based on formula contents
        //Also, determine actual cell type (cycle, bad, etc).
        setDeterminateProgressDialogTitle("Building table\n(Hooking formula dependencies)...");
        setDeterminateProgressDialogSecondaryProgress(0);
        by2Count = 0;
        int cellCount = mTable.getNumCells();
        // One secondary-progress tick per step of cells, so the bar advances about numRows times,
        // matching the maximum set earlier. For example, 250 cells over 10 rows gives a step of
        // 25. numRows is at least 1 here, so the division is safe.
        int progressBarStep = Math.max(cellCount/numRows, 1);
        int idx = 0;
        try
        {
            for (String key : mTable.getKeySet())
            {
                Cell cell = mTable.getCell(key);
                // Setting the literal again re-parses each formula now that all referenced cells
                // exist. Cells already typed FORMULA_GOOD_CYCLE skip the re-parse, but every cell
                // still gets determineCellType.
                if (cell.getCellType() != Cell.CellType.FORMULA_GOOD_CYCLE)
                {
                    cell.setLiteralStr(cell.getLiteralStr(), true);
                    if (cell.getCellType() == Cell.CellType.FORMULA_GOOD)
                        cell.initDependeesFromFormula(false);
                }
                cell.determineCellType(false);

                ++idx;
                if (idx % progressBarStep == 0)
                    setDeterminateProgressDialogSecondaryProgress(++by2Count);
            }
        }
        catch (OutOfMemoryError e)
        {
            mTable.clear();
            System.gc();
            showFatalError(getString(R.string.outOfMemoryError));
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }
        catch (Exception e)
        {
            mTable.clear();
            Write.writeErrLog("Exception while building table", e);
            showFatalExceptionError("Exception error occurred while building table.", e);
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        setDeterminateProgressDialogProgress(Math.round(numRows*5/6));

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        //Warnings
        showFormulaWarnings();

        //Cleanup!  All cells are already formatted and whatnot
        setDeterminateProgressDialogProgress(numRows);
        closeDeterminateProgressDialog();

        Profile profile = new Profile();
        profile.startProfile("PostTextBuild 1");

        showIndeterminateProgressDialog("Building Display\n(spinner will freeze)...", true);

        mFilename = baseFilename;
        if (liteLimitTrimmed)
            setLiteLimitTrimmed();
        mUndoHistory.clear();
        convertAutoToRestored();

        profile.profile("Set up dialog");

        profile.stopProfile();

        //Build the view-content of the table (cell sizes and whatnot)
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mLogger.v(1, "buildTableFromTextUpdateUI", "begin");

                Profile profile = new Profile();
                profile.startProfile("PostTextBuild 2");

                mView.clear(false);

                mPermissionToUpdateUI = true;
                mViewLayoutDirty = true;
                setup();

                //Bail if setup() flagged a fatal cancelation
                if (mFatalOperationCancelationPermanent)
                {
                    mLogger.v(-1, "buildTableFromTextUpdateUI", "abort");
                    return;
                }

                profile.profile("setup()");

                refreshTableContents();

                //Destroy empty cells, they are useless and will consume loads of memory!
                Cell.destroyEmptyCells();
                profile.profile("refreshTableContents()");

                EditText tableNameET = (EditText)findViewById(R.id.tableName);
                String filenameNoExt = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
                tableNameET.
                    setText(filenameNoExt);

                resetFocus();
                unpauseDemon();
                closeIndeterminateProgressDialog();

                profile.profile("Finish");

                profile.stopProfile();

                DEBUGverifyCellRowCols();

                mLogger.v(-1, "buildTableFromTextUpdateUI", "end");
            }
        });

        mLogger.v(-1, "buildTableFromText", "end");
        return true;
    }

    protected void setFileFormatVersion(int fileFormatVersion)
    {
        mFileFormatVersion = fileFormatVersion;
    }

    protected void readFile(String filePath)
    {
        mLogger.v(1, "readFile", "begin "+Thread.currentThread().toString());

        setFocusNone();
        pauseDemon();
        mPermissionToUpdateUI = false;

        //If file was launched for open by the system (mLaunchMethod == 5 or 7)
        //don't notify about bad formulas
        if (mLaunchMethod == 5 || mLaunchMethod == 7)
            ;
        else
            setNotifyOfFormulaWarnings(true);

        Read.readNativeFile(filePath);

        mLogger.v(-1, "readFile", "end "+Thread.currentThread().toString());
    }

    public void postReadFile()
    {
        // The saved focus is restored only if it still lies inside the table. It is then reset to
        // -1 so it applies once.
        if (mOriFlipFocusRow != -1
            && mOriFlipFocusRow < mTable.getNumRows()
            && mOriFlipFocusCol != -1
            && mOriFlipFocusCol < mTable.getNumCols())
        {
            mView.setCellFocus(mOriFlipFocusRow, mOriFlipFocusCol, true);
            mOriFlipFocusRow = -1;
            mOriFlipFocusCol = -1;
        }

        DEBUGverifyCellRowCols();
    }

    public void postWriteFile()
    {
        setContentsChanged(false, true);
    }

    /**
     * (true, any) marks both change flags, and (false, true) clears both. (false, false) does
     * nothing. The corner mark is refreshed whenever a flag is written.
     */
    public void setContentsChanged(boolean state, boolean forceFalse)
    {
        if (state || forceFalse)
        {
            mContentsChangedSinceLastAutosave = state;
            mContentsChangedSinceLastSave = state;
            mView.markCorner(true);
        }
    }

    private void saveFile(boolean autosave, boolean showProgressDialog)
    {
        mLogger.v(1, "save", "begin "+Thread.currentThread().toString());

        EditText tableNameET = (EditText)findViewById(R.id.tableName);
        String tablename = tableNameET.getText().toString().trim();
        // An autosave keeps an empty name. Only a manual save substitutes "Untitled" and shows it
        // in the name field.
        if (tablename.length() == 0 && !autosave)
        {
            tablename = "Untitled";
            tableNameET.setText(tablename);
        }

        String newFilename = "";
        // Autosaves use a filename with an "auto_" prefix ahead of the version tail, distinct from
        // the manual-save name.
        if (autosave == false)
            newFilename = Read.tablenameToFilename(tablename, PreferencesActivity.mFileFormatVersionTail+"_shsp", "");
        else
            newFilename = Read.tablenameToFilename(tablename, "auto_"+PreferencesActivity.mFileFormatVersionTail+"_shsp", "");

        // A manual save is skipped when nothing changed and the name is unchanged or the table has
        // no cells. A pending exit is still honored.
        if (autosave == false && mContentsChangedSinceLastSave == false && (newFilename.equals(mFilename) || mTable.getNumCells() == 0))
        {
            if (mExitAfterSaving)
            {
                setResult(RESULT_OK);
                finish();
            }
            mLogger.v(-1, "save", "abort "+Thread.currentThread().toString());
            return;
        }

        mFilename = newFilename;

        if (mLaunchMethod != 1)
        {
            // A manual save under a new name first moves aside any file already holding that name,
            // then adopts it as mLaunchFilename.
            if (autosave == false && mFilename.equals(mLaunchFilename) == false)
            {
                Write.moveCollidingSheadSpreetFilename(mFilename);
                mLaunchFilename = mFilename;
            }
        }
        else if (mLaunchMethod == 1)
        {
            // When launched with method 1, a manual save never overwrites an existing file other
            // than mLaunchFilename. An autosave does the same only when there is no launch
            // filename yet or the names differ.
            boolean avoidOver = false;
            if (autosave == false)
                avoidOver = true;
            else
            {
                if (mLaunchFilename.equals(""))
                    avoidOver = true;
                if (mFilename.equals(mLaunchFilename) == false)
                    avoidOver = true;
            }

            if (avoidOver == true)
            {
                String root = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
                String filename = root+"_"+PreferencesActivity.mFileFormatVersionTail+"_shsp.txt";

                //Increment a numeric suffix until the filename no longer collides with an existing file
                int n = 2;
                // The loop stops at the file being edited, which may be overwritten, or at the
                // first name not on disk. For example, budget_<tail>_shsp.txt is tried first, then
                // budget_2_<tail>_shsp.txt, budget_3_..., all built from the same root.
                while (filename.equals(mLaunchFilename) == false)
                {
                    String filepath = Read.mPublicPath + filename;
                    File file = new File(filepath);
                    if (!file.exists())
                        break;

                    filename = root + "_" + Integer.toString(n++) + "_"+PreferencesActivity.mFileFormatVersionTail+"_shsp.txt";
                }

                mFilename = filename;

                if (mLaunchFilename.equals(""))
                    mLaunchFilename = mFilename;

                tableNameET.setText(Read.removeFileFormatVersionTail(Read.removeExtension(filename)));
            }
        }

        //Protect against overwriting a table with 0 cells in it
        try
        {
            if (mTable.getNumRows() == 0)
            {
                String filenameBK =
                    Write.generateUniqueFilename(mFilename+"_bk");
                TableListActivity.duplicateFile(mFilename, filenameBK, false);
                mFilename =
                    Write.generateUniqueSheadSpreetFilename(mFilename, "probablyEmpty");
                showError("You appear to have run afoul of a known but rare bug wherein the table data is lost at the time of writing. To prevent corrupting the existing file, it will backed up to a second copy and this table will be saved with an altered filename; the previous saved version (and the backup) should remain intact. Please consider contacting me about this. I want to find and fix this bug!");
                // The exception is thrown only to reach the log. It is caught just below, and
                // saving continues under the altered filename.
                throw new Exception("Table appears to be empty in saveFile() when initiating file-save.  Continuing with attempt, but anticipating failure.  '"+mFilename+"'");
            }
        }
        catch (Exception e)
        { 
            Write.writeErrLog("saveFile()", e);
        }

        // Version 1 text is built here. Version 2 and above hand Write an empty string. Lower
        // versions write nothing.
        if (PreferencesActivity.mFileFormatVersion == 1)
        {
            String tableStr = Write.tableToSHSP_ffv1(mTable);
            Write.writeFile(mFilename, tableStr, false, showProgressDialog);
        }
        else if (PreferencesActivity.mFileFormatVersion >= 2)
        {
            Write.writeFile(mFilename, "", false, showProgressDialog);
        }
        if (autosave)
            showToast("Autosaved to " + mFilename, false);

        // Only the last-save flag is cleared here. autoSave() clears its own flag after calling
        // this.
        mContentsChangedSinceLastSave = false;

        mLogger.v(-1, "save", "end "+Thread.currentThread().toString());
    }

    protected void importStream(BufferedInputStream inputStream, String type)
    {
        setNotifyOfFormulaWarnings(true);
        setFocusNone();
        pauseDemon();
        mPermissionToUpdateUI = false;

        //If imported from the outside, launchMethod is 1 or 6
        Read.importStream(inputStream, type, (mLaunchMethod == 1 || mLaunchMethod == 6));
    }

    protected void importFile(String importFilePath)
    {
        setNotifyOfFormulaWarnings(true);
        setFocusNone();
        pauseDemon();
        mPermissionToUpdateUI = false;

        //If imported from the outside, launchMethod is 1 or 6
        Read.importFile(importFilePath, (mLaunchMethod == 1 || mLaunchMethod == 6));
    }

    public void showImportExcelSheetChooserDlog()
    {
        showDialogOnMainThread(12);
    }

    private void exportFile(String method, boolean evalFormulas)
    {
        // Method strings must match exactly. An unrecognized method does nothing.
        if (method.equals("FILE: Excel (.xls)"))
        {
            //Check for non-Excel funcitons before exporting to .xls
            if (!evalFormulas)
            {
                for (Table.Iter iter = mTable.getIter(); iter.hasNext();)
                {
                    Cell cell = iter.next();
                    if (cell != null)
                    {
                        if (cell.formulaContainsNonExcelFunctions())
                        {
                            showWarning("This table contains functions that Excel does not support. Excel will not be able to evaluate them.");
                            break;
                        }
                    }
                }
            }
            Write.exportExcelFile(evalFormulas, false);
        }
        else if (method.equals("FILE: Tab (.txt)"))
            Write.exportTabFile(evalFormulas, false);
        else if (method.equals("FILE: Comma (.csv)"))
            Write.exportCommaFile(evalFormulas, false);
        else if (method.equals("FILE: Html (.html)"))
            Write.exportHtmlFile(evalFormulas, false);
        else if (method.equals("EMAIL: Native"))
            Write.exportNativeEmail(evalFormulas);
        else if (method.equals("EMAIL: Excel"))
        {
            //Check for non-Excel functions before exporting to Excel
            if (!evalFormulas)
            {
                for (Table.Iter iter = mTable.getIter(); iter.hasNext();)
                {
                    Cell cell = iter.next();
                    if (cell != null)
                    {
                        if (cell.formulaContainsNonExcelFunctions())
                        {
                            showWarning("This table contains functions that Excel does not support. Excel will not be able to evaluate them.");
                            break;
                        }
                    }
                }
            }
            Write.exportExcelEmail(evalFormulas);
        }
        else if (method.equals("EMAIL: Tab"))
            Write.exportTabEmail(evalFormulas);
        else if (method.equals("EMAIL: Comma"))
            Write.exportCommaEmail(evalFormulas);
        else if (method.equals("EMAIL: Html"))
            Write.exportHtmlEmail(evalFormulas);
        else if (method.equals("NET: Tab Google Docs"))
            Write.exportTabGoogleDocs(evalFormulas);
        else if (method.equals("FILE: Image (.png)"))
            Write.exportPNGFile(evalFormulas, mView);
        else if (method.equals("EMAIL: Image or pic-msg"))
            Write.exportPNGEmail(evalFormulas, mView);
    }
    
    private void setupAutosaveTimer()
    {
        // Cancelling first ensures only one autosave timer runs. A frequency of 0 disables
        // autosave.
        if (mAutosaveTimer != null)
            mAutosaveTimer.cancel();
        if (PreferencesActivity.mAutosaveFreq == 0)
            return;
        // The interval equals the total, so the timer fires once. onFinish re-arms it through
        // autoSave(), making it repeat. mAutosaveFreq is in milliseconds, so 60000 saves at most
        // once a minute.
        mAutosaveTimer = new CountDownTimer(PreferencesActivity.mAutosaveFreq, PreferencesActivity.mAutosaveFreq)
        {
            @Override
            public void onTick(long millisUntilFinished) {return;}
            @Override
            public void onFinish() {autoSave();}
        };
        mAutosaveTimer.start();
    }
    
    private void autoSave()
    {
        // A save happens only if contents changed since the last autosave, but the timer is always
        // re-armed.
        if (mContentsChangedSinceLastAutosave)
        {
            saveFile(true, false);
            mContentsChangedSinceLastAutosave = false;
        }
        setupAutosaveTimer();
    }

    protected void plot(boolean plotRows, int firstRowCol, int lastRowCol, boolean useFirstRowColAsXAxis, boolean plotFullYAxis)
    {
        String plotData = PlotActivity.constructPlotData(this, plotRows, firstRowCol, lastRowCol);
        
        Intent i = new Intent(this, PlotActivity.class);
        i.putExtra("Filename", mFilename);
        i.putExtra("UseFirstDatasetAsXAxis", (useFirstRowColAsXAxis)?("yes"):("no"));
        i.putExtra("PlotFullYAxis", (plotFullYAxis)?("yes"):("no"));
        i.putExtra("PlotData", plotData);
        // Request code 2 identifies the plot result when it returns.
        startActivityForResult(i, 2);
    }

    protected void resetFocus()
    {
        mView.resetFocus(mTable.getNumRows(), mTable.getNumCols());
    }

    protected void setFocusNone()
    {
        mView.setFocusNone();
        // Dropping focus also closes any open cell editor.
        removeCellEditor();
    }

}
