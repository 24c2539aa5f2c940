package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class SpreadSheetActivity extends Activity
	implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener,
	           View.OnCreateContextMenuListener
{
	/**
	 * This refers to the activity from inside anonymous listener and runnable classes, where
	 * "this" would mean the inner object.
	 */
	private SpreadSheetActivity mSelf = this;

	  private boolean mFatalOperationCancelation = false;

	private SpreadSheetView       mView                  = null;
	private CellEditor            mCellEditor            = null;
	private TipsManager           mTipsManager           = new TipsManager(this);
	private int                   mTextHeight            = 0;
	private int[]                 mRowHeightsWithPadding = null;
	protected Table               mTable                 = new Table(this);
	protected UndoHistory         mUndoHistory           = null;
	protected int                 mOriFlipScrollPosX     = -1;
	  protected int mOriFlipScrollPosY = -1;
	protected int                 mLaunchMethod          = -1;
	protected boolean             mExitAfterSaving       = false;
	protected List<String>        mTipMsgs               = new LinkedList<String>();
	protected List<String>        mWarningMsgs           = new LinkedList<String>();
	protected List<String>        mErrorMsgs             = new LinkedList<String>();
	protected List<String>        mExceptionErrorMsgs    = new LinkedList<String>();
	protected List<String>        mFatalErrorMsgs        = new LinkedList<String>();
	protected List<String>        mFatalExceptionErrorMsgs        = new LinkedList<String>();
	protected String              mToastMsg              = "";
	public    boolean             mPermissionToUpdateUI  = true;
	  private boolean             mContentsChangedSinceLastSave = false;

	public void addTipToQueueAndShow (String msg) {
		mTipMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					// Each call enqueues one message and posts one runnable that takes the head of
					// the queue, so dialogs appear in the order the messages arrived. The message
					// is removed before the dialog is built, so if building or showing fails it is
					// dropped without notice.
					String nextTip = mTipMsgs.remove(0);
					if (nextTip != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									setResult(Activity.RESULT_OK);
								}
							})
							.setTitle("Tip")
							.setMessage(nextTip + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception e) {}
			}
		});
	}

	public void showWarning (String msg) {
		mWarningMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					String nextWarning = mWarningMsgs.remove(0);
					if (nextWarning != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									setResult(Activity.RESULT_OK);
								}
							})
							.setTitle("Warning")
							.setMessage(nextWarning + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception e) {}
			}
		});
	}

	public void showError (String msg) {
		mErrorMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					String nextError = mErrorMsgs.remove(0);
					if (nextError != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									setResult(Activity.RESULT_OK);
								}
							})
							.setTitle("Error")
							.setMessage(nextError + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception e) {}
			}
		});
	}

	public void showExceptionError (String msg, final Exception e) {
		// e must be non-null, because e.toString() is evaluated before the message is enqueued.
		msg = msg + "\n\n" +
			"A small error log file has been written to /sdcard/SheadSpreet_files/, " +
			"which contains none of your personal data, except possibly your chosen filename. " +
			"If you would email this file to me (feel free to change your table's filename in the log first) " +
			"or at least email me the following message, I would greatly appreciate it. Sorry.\n\n" +
			e.toString() + "\n";
		mExceptionErrorMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					String nextError = mExceptionErrorMsgs.remove(0);
					if (nextError != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									setResult(Activity.RESULT_OK);
								}
							})
							.setTitle("Exception Error")
							.setMessage(nextError + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception innerE) {}
			}
		});
	}

	public void showFatalError (String msg) {
		mFatalErrorMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					final String nextError = mFatalErrorMsgs.remove(0);
					if (nextError != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									// The out-of-memory message is matched by exact string
									// equality with the resource text. It ends with
									// RESULT_FIRST_USER + 1, and every other fatal message ends
									// with RESULT_FIRST_USER, so the caller can tell them apart.
									if (nextError.equals(SpreadSheetActivity.this.getString(R.string.outOfMemoryError)))
										  SpreadSheetActivity.this.setResult(Activity.RESULT_FIRST_USER + 1);
									else
										  SpreadSheetActivity.this.setResult(Activity.RESULT_FIRST_USER);
									SpreadSheetActivity.this.finish();
								}
							})
							.setTitle("Error")
							.setMessage(nextError + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception e) {}
			}
		});
		// This runs right after the runnable is posted, before the dialog appears, so no
		// save-then-exit happens once a fatal error is reported.
		mExitAfterSaving = false;
	}

	public void showFatalExceptionError (String msg, final Exception e) {
		msg = msg + "\n\n" +
			"A small error log file has been written to /sdcard/SheadSpreet_files/, " +
			"which contains none of your personal data, except possibly your chosen filename. " +
			"If you would email this file to me (feel free to change your table's filename in the log first) " +
			"or at least email me the following message, I would greatly appreciate it. Sorry.\n\n" +
			e.toString() + "\n";
		mFatalExceptionErrorMsgs.add(msg);
		runOnUiThread(new Runnable () {
			public void run () {
				try {
					String nextError = mFatalExceptionErrorMsgs.remove(0);
					if (nextError != null) {
						Dialog dlog = (new AlertDialog.Builder(mSelf))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick (DialogInterface dialog, int whichBtn) {
									// Fatal exceptions end with RESULT_FIRST_USER + 2, separate
									// from the two codes used by showFatalError.
									SpreadSheetActivity.this.setResult(Activity.RESULT_FIRST_USER + 2);
									SpreadSheetActivity.this.finish();
								}
							})
							.setTitle("Exception Error")
							.setMessage(nextError + "\n")
							.create();
						if (dlog != null)
							dlog.show();
					}
				}
				catch (Exception innerE) {}
			}
		});
		mExitAfterSaving = false;
	}

	public void showToast (String msg, boolean longDuration) {
		// The posted runnable reads mToastMsg when it runs, not when it is posted. A later call
		// made before an earlier runnable runs changes the text the earlier toast shows.
		mToastMsg = msg;
		try {
			if (!longDuration) {
				runOnUiThread(new Runnable () {
					public void run () {
						try {
							Toast.makeText(mSelf, mToastMsg, Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {}
					}
				});
			}
			else {
				runOnUiThread(new Runnable () {
					public void run () {
						try {
							Toast.makeText(mSelf, mToastMsg, Toast.LENGTH_LONG).show();
						}
						catch (Exception e) {}
					}
				});
			}
		}
		catch (Exception e) {}
	}

	public boolean getFatalOperationCancelation () {
		return mFatalOperationCancelation;
	}

	  public int getLaunchMethod () {
		return mLaunchMethod;
	}

	public Table getTable () {
		return mTable;
	}

	public String getTableName () {
		EditText tableNameET = (EditText)findViewById(R.id.tableName);
		String tablename = tableNameET.getText().toString().trim();
		// The name is trimmed first, so a name that is empty or only whitespace becomes
		// "Untitled".
		if (tablename.length() == 0)
			tablename = "Untitled";
		return tablename;
	}

	  public SpreadSheetView getSpreadSheetView () {
		return mView;
	}

	public CellEditor getCellEditor () {
		return mCellEditor;
	}

	public TipsManager getTipsManager () {
		return mTipsManager;
	}

	  public boolean getExitAfterSaving () {
		return mExitAfterSaving;
	}

	  public UndoHistory getUndoHistory () {
		return mUndoHistory;
	}

	private int getScreenWidth () {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}

	  public int getDisplayedTableWidth (int rowHeaderWidth) {
		    // The width is in pixels. For example, a 480 px screen with a 40 px row header leaves
		    // 440.
		    return getScreenWidth() - rowHeaderWidth;
	}

	public int getTextHeight () {
		return mTextHeight;
	}

	public TreeMap<Integer, Integer> getColWidths () {
		return mTable.getColWidths();
	}

	public int getColWidth (int col, boolean forceTrueColWidth) {
		int colWidth = PreferencesActivity.mInitialColWidth;
		TreeMap<Integer, Integer> colWidths = mTable.getColWidths();
		TreeMap<Integer, Integer> scaleOneColWidths = mTable.getScaleOneColWidths();
		try {
			// A forced lookup uses the scale-one widths, and a column missing from that map gets
			// the initial width. If the scale-one map is null, the lookup falls through to the
			// scaled widths.
			if (forceTrueColWidth && scaleOneColWidths != null) {
				if (scaleOneColWidths.containsKey(col))
					colWidth = scaleOneColWidths.get(col).intValue();
			}
			else if (colWidths == null)
				colWidth = PreferencesActivity.mInitialColWidth;
			else {
				Integer cw = (colWidths.containsKey(col)) ? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
				// A column absent from the map, or mapped to null, gets the initial width.
				colWidth = (cw != null) ? cw.intValue() : PreferencesActivity.mInitialColWidth;
			}
		}
		catch (Exception e) {
			  Write.writeErrLog("Exception while getting column width", e);
			showExceptionError("Exception error occurred while getting column width.", e);
			// Writing the initial width into the map makes later lookups for this column return
			// that value.
			if (colWidths != null)
				colWidths.put(col, PreferencesActivity.mInitialColWidth);
			colWidth = PreferencesActivity.mInitialColWidth;
		}
		return colWidth;
	}

	public int getTableWidth (boolean forceTrueColWidth) {
		int numCols = mTable.getNumCols();
		int tableWidth = 0;
		// This sums getColWidth over columns 0 to getNumCols() - 1, so each missing width adds the
		// initial width.
		for (int col = 0; col < numCols; ++col) {
			tableWidth += getColWidth(col, forceTrueColWidth);
		}
		return tableWidth;
	}

	public int getMinCellHeightWithPadding () {
		// The minimum height is text height plus padding above and below. A text height of 20 with
		// padding 3 gives 26.
		return (mTextHeight + 2 * PreferencesActivity.mCellPadding);
	}

	/**
	 * Columns at or beyond getNumCols() count as the initial width. For example, widths 50, 60 and
	 * 70 with lastCol 2 give 180, and lastCol -1 gives 0.
	 */
	public int getAccumColWidth (int lastCol, boolean forceTrueColWidth) { // Last column is included (inclusive)!
		int numCols     = mTable.getNumCols();
		int accumWidth  = 0;
		for (int col = 0; col <= lastCol; ++col) {
			if (col < numCols)
				accumWidth += getColWidth(col, forceTrueColWidth);
			else
				accumWidth += PreferencesActivity.mInitialColWidth;
		}
		return accumWidth;
	}

	/**
	 * Rows past the stored heights count as the minimum height. With a text height of 20 and
	 * padding 3, each such row adds 26.
	 */
	public int getAccumRowHeightWithPadding (int lastRow) { // Last row is included (inclusive)!!
		int accumHeight = 0;
		for (int row = 0; row <= lastRow; ++row) {
			if (row < mRowHeightsWithPadding.length)
				accumHeight += mRowHeightsWithPadding[row];
			else
				accumHeight += getMinCellHeightWithPadding();
		}
		return accumHeight;
	}

	public int getTableHeightWithPadding () {
		// Only rows in mRowHeightsWithPadding are summed here. Unlike
		// getAccumRowHeightWithPadding, no default-height rows are added.
		int tableHeight = 0;
		for (int rowHeight : mRowHeightsWithPadding)
			  tableHeight += rowHeight;
		return tableHeight;
	}

	public int[] getRowHeightsWithPadding () {
		return mRowHeightsWithPadding;
	}

	public int getRowHeight (int row) {
		// row must be non-negative, because a negative index passes this test and then indexes the
		// array.
		if (row < mRowHeightsWithPadding.length)
			return mRowHeightsWithPadding[row];
		else
			return getMinCellHeightWithPadding();
	}

	  public int getNumRows () {
		return mTable.getNumRows();
	}

	  public int getNumCols () {
		return mTable.getNumCols();
	}

	  public int getFocusedRowIdx () {
		return mView.getFocusedRowIdx();
	}

	  public int getFocusedColIdx () {
		return mView.getFocusedColIdx();
	}

	  public int[] getScrollPxUL () {
		return mView.getScrollPxUL();
	}

	  public boolean getFreezeRows () {
		  return mView.getFreezeRows();
	  }

	  public boolean getFreezeCols () {
		  return mView.getFreezeCols();
	  }

	public boolean permissionToUpdateUI () {
		return mPermissionToUpdateUI;
	}

	  public String getCellCoordStr (Cell cell) {
		int[] cellCoord = cell.getCoord();
		// coord[0] is the row and coord[1] the column. The row is shown 1-based, so row index 4
		// appears as 5.
		return Table.columnToAlpha(cellCoord[1]) + (cellCoord[0] + 1);
	}

	public Cell getCell (int row, int col, boolean createCellIfDoesntExist) {
		return mTable.getCell(row, col, createCellIfDoesntExist);
	}

	public void setTable (Table table) {
		// The view's createCellBMCVGrabBag is called before mTable is replaced, so mView must
		// already be set.
		mView.createCellBMCVGrabBag();
		mTable = table;
	}

	public void setScrollPxUL (Integer[] scrollPxUL) {
		  // The array is ordered Y first, X second: index 0 is the vertical position and index 1
		  // the horizontal one.
		  mOriFlipScrollPosX = scrollPxUL[1];
		  mOriFlipScrollPosY = scrollPxUL[0];
	}

	public void freezeRowsCols (boolean freezeRows, boolean freezeCols) {
		mView.freezeRowsCols(freezeRows, freezeCols);
	}

	public void notifyOfFFV8Change () {
		  // Setting this flag is what enables the Save menu item in onPrepareOptionsMenu.
		  mContentsChangedSinceLastSave = true;
	}

	/**
	 * These ids must stay unique, since onPrepareOptionsMenu finds each item by id.
	 */
	protected static final int MENU_SAVE = 1;
	protected static final int MENU_UNDO = 2;
	protected static final int MENU_REDO = 3;
	protected static final int MENU_FORMAT_CELLS = 4;
	protected static final int MENU_LOCK_UNLOCK = 5;
	protected static final int MENU_EDIT_INSERT_DELETE_ROW_COLUMN = 6;
	protected static final int MENU_SORT_ROWS_COLUMNS = 7;
	protected static final int MENU_FREEZE_ROWS_COLUMNS = 8;
	protected static final int MENU_CONTEXTUAL_MENU = 9;
	protected static final int MENU_CONTEXTUAL_MENU_ALT = 10;
	protected static final int MENU_FILL_UPDATE = 11;
	protected static final int MENU_FUNCTIONS = 12;
	protected static final int MENU_TIMESTAMP = 13;
	protected static final int MENU_SCAN_BARCODE = 14;
	protected static final int MENU_GET_LOCATION = 15;
	protected static final int MENU_EXPORT = 17;
	protected static final int MENU_PLOT = 18;
	protected static final int MENU_NAVIGATOR = 91;
	protected static final int MENU_TOGGLE_TITLEBAR = 92;
	protected static final int MENU_PREFS = 93;
	protected static final int MENU_ACTIONS_CHEATSHEET = 94;
	protected static final int MENU_RESET_TIPS = 95;
	protected static final int MENU_HELP = 96;

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item;
		menu.add(0, MENU_SAVE,   0, R.string.menu_save);
		menu.add(0, MENU_UNDO,   0, R.string.menu_undo);
		menu.add(0, MENU_REDO,   0, R.string.menu_redo);
		item = menu.add(0, MENU_FORMAT_CELLS, 0, R.string.menu_format);
		item.setAlphabeticShortcut('m');
		item = menu.add(0, MENU_LOCK_UNLOCK, 0, R.string.menu_lock);
		item.setAlphabeticShortcut('k');
		menu.add(0, MENU_EDIT_INSERT_DELETE_ROW_COLUMN, 0, R.string.menu_insertDeleteRowsColumns);
		item = menu.add(0, MENU_SORT_ROWS_COLUMNS, 0, R.string.menu_sort);
		item.setAlphabeticShortcut('s');
		item = menu.add(0, MENU_FREEZE_ROWS_COLUMNS, 0, R.string.menu_freeze);
		item.setAlphabeticShortcut('z');
		item = menu.add(0, MENU_CONTEXTUAL_MENU, 0, R.string.menu_contextualMenu);
		item.setAlphabeticShortcut('x');
		menu.add(0, MENU_CONTEXTUAL_MENU_ALT, 0, R.string.menu_contextualMenuAlt);
		item = menu.add(0, MENU_FILL_UPDATE, 0, R.string.menu_fill);
		item.setAlphabeticShortcut('i');
		item = menu.add(0, MENU_FUNCTIONS, 0, R.string.menu_function);
		item.setAlphabeticShortcut('f');
		item = menu.add(0, MENU_TIMESTAMP, 0, R.string.menu_timestamp);
		item.setAlphabeticShortcut('t');
		item = menu.add(0, MENU_SCAN_BARCODE, 0, R.string.menu_barcode);
		item.setAlphabeticShortcut('b');
		item = menu.add(0, MENU_GET_LOCATION, 0, R.string.menu_location);
		item.setAlphabeticShortcut('l');
		menu.add(0, MENU_EXPORT, 0, R.string.menu_export);
		item = menu.add(0, MENU_PLOT, 0, R.string.menu_plot);
		item.setAlphabeticShortcut('p');
		item = menu.add(0, MENU_NAVIGATOR, 0, R.string.menu_navigator);
		item.setAlphabeticShortcut('n');
		menu.add(0, MENU_TOGGLE_TITLEBAR, 0, R.string.menu_toggleTitlebar);
		menu.add(0, MENU_PREFS, 0, R.string.menu_prefs);
		menu.add(0, MENU_ACTIONS_CHEATSHEET, 0, R.string.menu_action_cheatsheet);
		menu.add(0, MENU_RESET_TIPS, 0, R.string.menu_reset_tips);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);

		int focusedRowIdx = getFocusedRowIdx();
		int focusedColIdx = getFocusedColIdx();
		// Only the row index decides whether there is a focus. The column index is not checked.
		boolean rowColFocused = (focusedRowIdx >= 0);
		// The cell at the focus is created if absent. A null cell is treated as modifiable.
		Cell cell = getCell(focusedRowIdx, focusedColIdx, true);
		// A locked cell disables the items that change its content (format, function, timestamp,
		// barcode, location), but not lock/unlock, so it can still be unlocked.
		boolean canModifyCell = (cell != null) ? !cell.getLocked() : true;

		menu.findItem(MENU_SAVE).setEnabled(mContentsChangedSinceLastSave);
		menu.findItem(MENU_UNDO).setEnabled(mUndoHistory.undoable());
		menu.findItem(MENU_REDO).setEnabled(mUndoHistory.redoable());
		menu.findItem(MENU_FORMAT_CELLS).setVisible(rowColFocused);
		menu.findItem(MENU_FORMAT_CELLS).setEnabled(rowColFocused && canModifyCell);
		menu.findItem(MENU_LOCK_UNLOCK).setVisible(rowColFocused);
		menu.findItem(MENU_LOCK_UNLOCK).setEnabled(rowColFocused);
		menu.findItem(MENU_EDIT_INSERT_DELETE_ROW_COLUMN).setVisible(rowColFocused);
		menu.findItem(MENU_EDIT_INSERT_DELETE_ROW_COLUMN).setEnabled(rowColFocused);
		menu.findItem(MENU_SORT_ROWS_COLUMNS).setVisible(rowColFocused);
		menu.findItem(MENU_SORT_ROWS_COLUMNS).setEnabled(rowColFocused);
		menu.findItem(MENU_CONTEXTUAL_MENU).setVisible(rowColFocused);
		menu.findItem(MENU_CONTEXTUAL_MENU).setEnabled(rowColFocused);
		menu.findItem(MENU_CONTEXTUAL_MENU_ALT).setVisible(rowColFocused);
		menu.findItem(MENU_CONTEXTUAL_MENU_ALT).setEnabled(rowColFocused);
		menu.findItem(MENU_FILL_UPDATE).setVisible(rowColFocused);
		menu.findItem(MENU_FILL_UPDATE).setEnabled(rowColFocused);
		menu.findItem(MENU_FUNCTIONS).setVisible(rowColFocused);
		menu.findItem(MENU_FUNCTIONS).setEnabled(rowColFocused && canModifyCell);
		menu.findItem(MENU_TIMESTAMP).setVisible(rowColFocused);
		menu.findItem(MENU_TIMESTAMP).setEnabled(rowColFocused && canModifyCell);
		menu.findItem(MENU_SCAN_BARCODE).setVisible(rowColFocused);
		menu.findItem(MENU_SCAN_BARCODE).setEnabled(rowColFocused && canModifyCell);
		menu.findItem(MENU_GET_LOCATION).setVisible(rowColFocused);
		menu.findItem(MENU_GET_LOCATION).setEnabled(rowColFocused && canModifyCell);
		// The navigator item is offered only while the navigator scalar is below 4.
		menu.findItem(MENU_NAVIGATOR).setVisible(PreferencesActivity.mNavigatorScalar < 4);
		menu.findItem(MENU_NAVIGATOR).setEnabled(PreferencesActivity.mNavigatorScalar < 4);

		return true;
	}

}
