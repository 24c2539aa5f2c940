package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpreadSheetActivity extends Activity
	implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener
{
	private static Logger mLogger = new Logger("SSA", true);

	private SpreadSheetView mView = null;

	protected static enum CellType {
		ROW_HEADER,
		COL_HEADER,
		DATA
	}

	private CellEditor mCellEditor = null;

	private Thread mCleanFormulasThread = null;
	private TipsManager mTipsManager = new TipsManager(this);
	protected Table mTable = new Table(this);

	// Cells whose formulas still have to be cleaned
	protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell, Cell>();

	protected UndoHistory mUndoHistory = null;
	protected int mOriFlipScrollPosY = -1;

	protected String mFilename = "";
	protected boolean mViewLayoutDirty = true;

	protected boolean mNotifyOfFormulaWarnings = true;
	protected List<String> mUnknownFunctionNames = new ArrayList<String>();
	protected boolean mTableContainsBadFormulas = false;
	protected boolean mTableMightContainWrongFormulaSeparators = false;

	public boolean mPermissionToUpdateUI = true;

	protected boolean mFillDown = false;
	protected double mFillIncrement = 0.;
	protected int mFillIncrementPrecision = 0;
	protected int mNumFills = 0;

	/**
	 * With join, this loops until no clean thread is left and no dirty cells are queued. Without
	 * join, it only interrupts any running thread and returns at once.
	 */
	private void killCleanFormulasThread(boolean join) {
		mLogger.v(1, "killCleanFormulasThread", (join ? "join" : "!join"));
		if (join) {
			while (mCleanFormulasThread != null || !mDirtyCellsToCleanLater.isEmpty()) {
				// Start a clean pass, spin until mCleanFormulasThread is non-null, then interrupt
				// and join it. Repeat, because the pass may leave dirty cells behind.
				cleanFormulas(false);
				while (mCleanFormulasThread == null);
				try {
					mCleanFormulasThread.interrupt();
					mCleanFormulasThread.join();
				}
				catch (Exception e) {
				}
			}
		}
		else {
			if (mCleanFormulasThread != null) {
				try {
					mCleanFormulasThread.interrupt();
				}
				catch (Exception e) {
				}
			}
		}
		Logger.outdent();
	}

	public void navigator() {
		if (PreferencesActivity.setNavigatorMode(true)) {
			TreeMap<Integer, Integer> colWidths = mTable.getColWidths();
			TreeMap<Integer, Integer> scaleOneColWidths = mTable.getScaleOneColWidths();
			if (scaleOneColWidths == null)
				scaleOneColWidths = mTable.initScaleOneColumnWidths(colWidths);
			// Each navigator width is the scale-one width divided by mNavigatorScalar using
			// integer division. For example, 120 with a scalar of 4 gives 30.
			colWidths.clear();
			Iterator<Integer> iter = scaleOneColWidths.keySet().iterator();
			while (iter.hasNext()) {
				int col = iter.next();
				colWidths.put(col, scaleOneColWidths.get(col)/PreferencesActivity.mNavigatorScalar);
			}
			// Cell bitmaps from the old widths are dropped before the view is set up again.
			mView.deleteAllCellBMCVs();
			setup();
			mView.cleanScrollCoords();
			if (PreferencesActivity.mNavigatorScalar < 4)
				showToast("Scroll to navigate\nTap to focus\nMenu->Navigator to zoom out further", true);
			else
				showToast("Scroll to navigate\nTap to focus", false);
		}
		else {
			// If navigator mode is not entered, the stored scale-one widths are reset.
			if (mTable != null)
				mTable.resetScaleOneColumnWidths();
		}
	}

	protected void fill(final boolean fillDown, final double increment, final int incrementPrecision, final int numFills) {
		showDeterminateProgressDialog("Filling...");
		// The fill loops report progress from 1 to numFills against this maximum of numFills + 1.
		setDeterminateProgressDialogMax(numFills + 1);
		setDeterminateProgressDialogProgress(0);
		mFillDown = fillDown;
		mFillIncrement = increment;
		mFillIncrementPrecision = incrementPrecision;
		mNumFills = numFills;
		Thread thread = new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The table is snapshotted before any cell changes so the whole fill can
						// be undone as one step.
						Table oldTable = mTable.cloneTable(mLogger);
						// UI updates stay off while cells are rewritten on this worker thread.
						// They are turned back on before the warning and the formula cleanup.
						mPermissionToUpdateUI = false;

						int focusedRow = getFocusedRowIdx();
						int focusedCol = getFocusedColIdx();

						double startFillVal = 0.;
						int precision = 0;
						boolean useExponent = false;
						boolean percentage = false;
						boolean fillNum = false;
						String fillStr = "";
						Cell cell = getCell(focusedRow, focusedCol, true);
						// The fill only runs when the focused cell exists.
						if (cell != null) { // the focused cell serves as the template for the fill
							if (cell.getCellType() == Cell.CellType.NUMBER) {
								fillNum = true;
								startFillVal = cell.getNum();
								// The larger of the two precisions is used. A cell with 1 decimal
								// and an increment with 2 decimals gives 2.
								precision = Math.max(cell.getPrecision(), mFillIncrementPrecision);
								if (Cell.extractExponent(cell.getLiteralStr()) != null)
									useExponent = true;
								else
									useExponent = false;
								percentage = cell.getIsPercentage();
								// Percentage cells are filled in percent units, so a stored 0.25
								// becomes 25 before the increments are added.
								if (percentage)
									startFillVal *= 100.;
							}
							else {
								fillStr = cell.getLiteralStr();
							}
							CellAppearance appearance = cell.getCellAppearance();
							Cell.Format formatType = cell.getFormat();
							int formatPrecision = cell.getFormatPrecision();
							char currencySign = cell.getCurrencySign();

							boolean serif = appearance.getSerif();
							boolean bold = appearance.getBold();
							boolean italic = appearance.getItalic();
							int textSize = appearance.getTextSize();
							boolean autoColor = appearance.getAutoColorState();
							Integer textColor = appearance.getTextColor();
							Integer backgroundColor = appearance.getBackgroundColor();
							// With auto color on, null colors are passed so filled cells do not
							// get fixed colors.
							if (autoColor) {
								textColor = null;
								backgroundColor = null;
							}
							boolean someCellsLocked = false;

							if (mFillDown) {
								if (fillNum) {
									for (int fill = 1; fill <= mNumFills; fill++) {
										// The value for step fill is start + increment * fill. A
										// start of 5 with increment 2 gives 7, 9, 11 for fills 1
										// to 3.
										double nextFillVal = startFillVal + mFillIncrement*fill;
										int row = focusedRow + fill;
										cell = getCell(row, focusedCol, true);
										// Missing or locked target cells are left untouched and
										// only flagged for the warning shown afterwards.
										if (cell != null && !cell.getLocked()) {
											cell.setNumAndLiteralStr(nextFillVal, precision, useExponent, percentage);
											cell.setFormat(null, formatType, formatPrecision, currencySign, serif, bold, italic, textSize, textColor, backgroundColor);
										}
										else
											someCellsLocked = true;
										setDeterminateProgressDialogProgress(fill);
									}
								}
								else if (!fillNum) { // str
									for (int fill = 1; fill <= mNumFills; fill++) {
										int row = focusedRow + fill;
										cell = getCell(row, focusedCol, true);
										if (cell != null && !cell.getLocked()) {
											cell.setLiteralStr(fillStr, true);
											cell.setFormat(null, formatType, formatPrecision, currencySign, serif, bold, italic, textSize, textColor, backgroundColor);
											// A copied formula's references are shifted by the
											// number of rows below the template cell.
											cell.shiftFormula(fill, 0);
										}
										else
											someCellsLocked = true;
										setDeterminateProgressDialogProgress(fill);
									}
								}
							}
							else { // fill right
								if (fillNum) {
									for (int fill = 1; fill <= mNumFills; fill++) {
										double nextFillVal = startFillVal + mFillIncrement*fill;
										int col = focusedCol + fill;
										cell = getCell(focusedRow, col, true);
										if (cell != null && !cell.getLocked()) {
											cell.setNumAndLiteralStr(nextFillVal, precision, useExponent, percentage);
											cell.setFormat(null, formatType, formatPrecision, currencySign, serif, bold, italic, textSize, textColor, backgroundColor);
										}
										else
											someCellsLocked = true;
										setDeterminateProgressDialogProgress(fill);
									}
								}
								else if (!fillNum) { // str
									for (int fill = 1; fill <= mNumFills; fill++) {
										int col = focusedCol + fill;
										cell = getCell(focusedRow, col, true);
										if (cell != null && !cell.getLocked()) {
											cell.setLiteralStr(fillStr, true);
											cell.setFormat(null, formatType, formatPrecision, currencySign, serif, bold, italic, textSize, textColor, backgroundColor);
											// A copied formula's references are shifted by the
											// number of columns right of the template cell.
											cell.shiftFormula(0, fill);
										}
										else
											someCellsLocked = true;
										setDeterminateProgressDialogProgress(fill);
									}
								}
							}
							mPermissionToUpdateUI = true;
							if (someCellsLocked)
								showWarning("Some of the cells you attempted to alter were locked. Their contents were not changed.");
							setDeterminateProgressDialogTitle("Filling\n(cleaning formulas)...");
							// Formulas are cleaned before the undo item is recorded and the view
							// is refreshed.
							cleanFormulas(false);
							mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);
							// The view and the progress dialog must be touched on the UI thread.
							runOnUiThread(
									new Runnable()
									{
										@Override
										public void run()
										{
											refreshTableContents();
											closeDeterminateProgressDialog();
											DEBUGverifyCellRowCols();
										}
									});
						}
					}
				});
		thread.start();
	}

	public void notifyOfUnknownFunctions(List<String> unknownFunctions) {
		// Names are collected without duplicates, and only while warnings are enabled.
		if (mNotifyOfFormulaWarnings) {
			for (String function : unknownFunctions) {
				if (!mUnknownFunctionNames.contains(function))
					mUnknownFunctionNames.add(function);
			}
		}
	}

	public void notifyOfBadFormulas() {
		if (mNotifyOfFormulaWarnings)
			mTableContainsBadFormulas = true;
	}

	public void notifyOfWrongFormulaSeparators() {
		// With warnings off, the tip is shown at once. Its flag is true when the last character
		// typed was '.' or ';'. Otherwise the problem is only recorded for showFormulaWarnings.
		if (!mNotifyOfFormulaWarnings) {
			char lastCharEntered = 0;
			if (mCellEditor != null) {
				lastCharEntered = mCellEditor.getLastCharEntered();
			}
			mTipsManager.showTip("FORMULA_ARGUMENT_SEPARATOR2", (lastCharEntered == '.' || lastCharEntered == ';'));
		}
		else {
			mTableMightContainWrongFormulaSeparators = true;
		}
	}

	public void setNotifyOfFormulaWarnings(boolean notifyOfFormulaWarnings) {
		mNotifyOfFormulaWarnings = notifyOfFormulaWarnings;
	}

	public void showFormulaWarnings() {
		// Each warning is shown once and its state is then cleared. Names are joined with ", " and
		// the list ends with a newline.
		if (!mUnknownFunctionNames.isEmpty()) {
			String msg = "Shead Spreet does not recognize the following functions. If you email me the function names I will be happy to add them.\n\nUnrecognized functions: ";
			for (int i = 0; i < mUnknownFunctionNames.size(); i++) {
				msg += mUnknownFunctionNames.get(i);
				if (i < mUnknownFunctionNames.size() - 1)
					msg += ", ";
				else
					msg += "\n";
			}
			showWarning(msg);
			mUnknownFunctionNames.clear();
		}
		if (mTableContainsBadFormulas) {
			String msg = "This table contains some 'problematic' formulas. They will be shown explicitly instead of evaluated to numbers. This is not a bug. It is either an indication of truly ill-formed formulas or of formulas whose complexity exceeds Shead Spreet's capability (Excel's formula engine is a little more powerful and handles some formulas that Shead Spreet does not. I'm working on it.).\n\nSorry.";
			showWarning(msg);
			mTableContainsBadFormulas = false;
		}
		if (mTableMightContainWrongFormulaSeparators) {
			String msg = "This table appears to use a set of decimal and formula-separator characters which differs from your preferences. If seemingly correct formulas won't evaluate properly, verify the preference setting. You may need to reimport the file if you change the preference setting.";
			showWarning(msg);
			mTableMightContainWrongFormulaSeparators = false;
		}
		// Later separator problems go straight to the tip instead of being queued.
		setNotifyOfFormulaWarnings(false);
	}

	protected void refreshTableContents() {
		mViewLayoutDirty = true;
		mPermissionToUpdateUI = true;
		try {
			Profile profile = new Profile();
			profile.startProfile("refreshTableContents_profile.txt");
			mView.clearTable();
			profile.profile("Cleared table");
			resetFocus();
			mViewLayoutDirty = false;
			mOriFlipScrollPosY = 0;
			mView.invalidate();
			profile.profile("Reset focus, invalidated view");
			profile.stopProfile();
		}
		catch (OutOfMemoryError e) {
			// On OutOfMemoryError the table contents are dropped before the fatal error is
			// reported.
			mTable.clear();
			System.gc();
			showFatalError(getString(R.string.outOfMemoryError));
		}
	}

	public void setLiteLimitTrimmed() {
		// The name becomes the base name + "_trimmed_" + mFileFormatVersionTail + "_shsp.txt".
		mFilename = Read.removeExtension(mFilename);
		mFilename = Read.removeFileFormatVersionTail(mFilename);
		mFilename += "_trimmed_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
		setContentsChanged(true, false);
		// The name field is an EditText, so it is updated on the UI thread.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						EditText tableNameET = (EditText)findViewById(R.id.tableName);
						String filenameNoExt = Read.removeExtension(mFilename);
						filenameNoExt = Read.removeFileFormatVersionTail(filenameNoExt);
						tableNameET.setText(filenameNoExt);
					}
				});
	}

	public void convertAutoToRestored() {
		boolean changed = false;
		// Only the ffv1 to ffv5 suffixes are handled. For example, "sales_auto_ffv3_shsp.txt"
		// becomes "sales_restored_ffv3_shsp.txt". Any other name is left unchanged, and the UI is
		// not touched.
		if (mFilename.endsWith("_auto_ffv1_shsp.txt")) {
			mFilename = mFilename.substring(0, mFilename.length() - "_auto_ffv1_shsp.txt".length());
			mFilename += "_restored_ffv1_shsp.txt";
			changed = true;
		}
		else if (mFilename.endsWith("_auto_ffv2_shsp.txt")) {
			mFilename = mFilename.substring(0, mFilename.length() - "_auto_ffv2_shsp.txt".length());
			mFilename += "_restored_ffv2_shsp.txt";
			changed = true;
		}
		else if (mFilename.endsWith("_auto_ffv3_shsp.txt")) {
			mFilename = mFilename.substring(0, mFilename.length() - "_auto_ffv3_shsp.txt".length());
			mFilename += "_restored_ffv3_shsp.txt";
			changed = true;
		}
		else if (mFilename.endsWith("_auto_ffv4_shsp.txt")) {
			mFilename = mFilename.substring(0, mFilename.length() - "_auto_ffv4_shsp.txt".length());
			mFilename += "_restored_ffv4_shsp.txt";
			changed = true;
		}
		else if (mFilename.endsWith("_auto_ffv5_shsp.txt")) {
			mFilename = mFilename.substring(0, mFilename.length() - "_auto_ffv5_shsp.txt".length());
			mFilename += "_restored_ffv5_shsp.txt";
			changed = true;
		}
		if (changed) {
			runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							EditText tableNameET = (EditText)findViewById(R.id.tableName);
							String filenameNoExt = Read.removeExtension(mFilename);
							filenameNoExt = Read.removeFileFormatVersionTail(filenameNoExt);
							tableNameET.setText(filenameNoExt);
						}
					});
		}
	}
}
