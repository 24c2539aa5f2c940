package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpreadSheetActivity
extends Activity
implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
  public void dumpException(Throwable e) {
    if (e.getMessage() != null)
      mLogger.v(0, "Exception", e.getMessage());
    final StackTraceElement[] stElms = e.getStackTrace();
    for (StackTraceElement stElm : stElms) {
      final String str = stElm.toString();
      mLogger.v(0, "Exception stack", str+" ");
    }
  }

  public void setup() {
    try {
      final Profile profile = new Profile();
      profile.startProfile("setup()");

      final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      tp.setTextSize(PreferencesActivity.mTextSize);
      // Ascent is negative in Android text metrics, so negating it gives the height above the
      // baseline. For example, an ascent of -11.1 and a descent of 2.9 give ceil(14.0) = 14.
      mTextHeight = (int) Math.ceil(-tp.ascent()+tp.descent());
      mRowHeightsWithPadding = new int[mTable.getNumRows()];
      final int cellHeight = getMinCellHeightWithPadding();
      // Every row starts at the same minimum padded height, sized for the current text size.
      Arrays.fill(mRowHeightsWithPadding, cellHeight);
      profile.profile("Set up row heights");

      if (mTable != null)
        mTable.fillOutColWidths();

      // Without permission to touch the UI, the view and layout are left alone and only the cell
      // editor is taken down. The cleanup after this block still runs either way.
      if (!mPermissionToUpdateUI)
        removeCellEditor();
      else {
        final boolean viewSetupSuccess = mView.setup(mCellBMCVs, mOriFlipScrollPosX, mOriFlipScrollPosY);
        profile.profile("Set up view");
        final AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.fullTable);
        layout.setClickable(true);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        // The view is removed before it is added so that running setup again does not add it to
        // the layout twice. A child that already has a parent cannot be added again.
        layout.removeView(mView);
        layout.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setFocusNone();
  
        mCellEditor = new CellEditor(getBaseContext(), this);
        mCellEditor.setOnFocusChangeListener(this);
        mCellEditor.setOnCreateContextMenuListener(this);
        // A fresh editor replaces any earlier one, so the old one is removed from the layout
        // first.
        layout.removeView(mCellEditor);
        // The editor starts parked at (-1000, -1000), off screen. It is one minimum row high and
        // one initial column wide until a cell takes focus.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(PreferencesActivity.mInitialColWidth, getMinCellHeightWithPadding()*1, -1000, -1000);
        layout.addView(mCellEditor, params);
  
        // Focus is only restored when the view set up cleanly and the activity came back from
        // retained state. Every other path drops the editor.
        if (viewSetupSuccess && mLaunchedFromRetainedAppState) {
          // The saved focus must be a real cell. -1 means nothing was saved, and indices past the
          // current row or column count are ignored.
          if (mOriFlipFocusRow != -1 && mOriFlipFocusRow < mTable.getNumRows() && mOriFlipFocusCol != -1 && mOriFlipFocusCol < mTable.getNumCols()) {
            //restore the focus shortly after, on the UI thread
            final Thread t = new Thread(new Runnable() {
              public void run() {
                try {
                  Thread.sleep(10);
                }
                catch (Exception e) {}
                runOnUiThread(new Runnable() { public void run() {
                  // The bounds are checked again because the table may have changed during the
                  // delay.
                  if (mOriFlipFocusRow != -1 && mOriFlipFocusRow < mTable.getNumRows() && mOriFlipFocusCol != -1 && mOriFlipFocusCol < mTable.getNumCols())
                    mView.setCellFocus(mOriFlipFocusRow, mOriFlipFocusCol, true);
                  // The saved focus is cleared whether or not it was used, so it is applied at
                  // most once.
                  mOriFlipFocusRow = mOriFlipFocusCol = -1;
                } });
              }
            });
            t.start();
          } else
            removeCellEditor();
        } else
          removeCellEditor();
        final EditText tableName = (EditText) findViewById(R.id.tableName);
        tableName.setOnFocusChangeListener(this);
        final ImageButton imgButton = (ImageButton) findViewById(R.id.optionsMenu);
        imgButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            openOptionsMenu();
          }
        });
      }
      profile.profile("Set up Cell Editor and layout");
      profile.stopProfile();
      // These steps run whether or not the UI was updated above.
      Cell.destroyEmptyCells();
      mView.retrieveAllCellBMCVs();
      mView.clearHeaders();
      mView.invalidate();
      DEBUGverifyCellRowCols();
    }
    catch (OutOfMemoryError e) {
      dumpException(e);
      mTable.clear();
      System.gc();
      showFatalError(getString(R.string.outOfMemoryError));
    }
    catch (Exception e) {
      // On any other failure, the partly built table is discarded and the error is written to the
      // log before the fatal dialog is shown.
      mTable.clear();
      Write.writeErrLog("Exception during main activity setup", e);
      showFatalExceptionError("Exception error occurred while building table.", e);
    }
  }
  /**
   * Any later relaunch of this activity is treated as resuming an edit rather than repeating the
   * first launch.
   */
  public void setPostInitialLaunchEdit() {
    mLaunchMethod = ACTIVITY_REQUEST_RESUME_EDIT;
    DEBUGverifyCellRowCols();
  }


                               public static final int ACCESS_BETA            = 0;
                               public static final int ACCESS_LITE            = 1;
                               public static final int ACCESS_PRO             = 2;


                               /**
                                * The access level is fixed when the app is built, so checks
                                * against it cannot change at run time.
                                */
                               public static final int mAccess                  = ACCESS_LITE;


                               public static final int LITE_ACCESS_MAX_ROWS_COLS = 10;


                               public static final boolean DEBUG = false;


                                public static final int     ACTIVITY_REQUEST_UNKNOWN            = -1;
                                public static final int     ACTIVITY_REQUEST_EXTERNAL_ENTRY     = 1;
                                public static final int     ACTIVITY_REQUEST_CREATE             = 2;
                                public static final int     ACTIVITY_REQUEST_EDIT               = 3;
                                public static final int     ACTIVITY_REQUEST_RESUME_EDIT        = 4;
                                public static final int     ACTIVITY_REQUEST_RESUME_RESTORE     = 5;
                                public static final int     ACTIVITY_REQUEST_IMPORT             = 6;
                                public static final int     ACTIVITY_REQUEST_RESUME_FROM_PREFS  = 7;


                                public static final int     ACTIVITY_RESULT_ERR                 = 1;
                                public static final int     ACTIVITY_RESULT_MEM_ERR             = 2;
                                public static final int     ACTIVITY_RESULT_EXCEPTION           = 3;


  //Options menu item ids
  protected static final int SAVE_ID = 1;
  protected static final int UNDO_ID = 2;
  protected static final int REDO_ID = 3;
  protected static final int FORMAT_ID = 4;
  protected static final int LOCK_ID = 5;
  protected static final int INSERT_DELETE_ROWS_COLUMNS_ID = 6;
  protected static final int SORT_ID = 7;
  protected static final int FREEZE_ID = 8;
  protected static final int CONTEXT_MENU_ID = 9;
  protected static final int CONTEXT_MENU_ALT_ID = 10;
  protected static final int FILL_ID = 11;
  protected static final int FUNCTION_FAMILY_ID = 12;
  protected static final int TIMESTAMP_ID = 13;
  protected static final int BARCODE_ID = 14;
  protected static final int LOCATION_ID = 15;
  protected static final int IMPORT_ID = 16;
  protected static final int EXPORT_ID = 17;
  protected static final int PLOT_ID = 18;
  protected static final int NAVIGATOR_ID = 91;
  protected static final int TOGGLE_TITLEBAR_ID = 92;
  protected static final int PREFS_ID = 93;
  protected static final int ACTION_CHEATSHEET_ID = 94;
  protected static final int RESET_ALL_HELP_TIPS_ID = 95;
  protected static final int HELP_ID = 96;
  protected static final int SHOW_ERR_LOG_ID = 1000;

  //Context menu item ids
  protected static final int COPY_CELL_CONTEXT_ID = 1;
  protected static final int COPY_ROW_CONTEXT_ID = 2;
  protected static final int COPY_COL_CONTEXT_ID = 3;
  protected static final int PASTE_CELL_CONTEXT_ID = 4;
  protected static final int PASTE_ROW_CONTEXT_ID = 5;
  protected static final int PASTE_COL_CONTEXT_ID = 6;
  protected static final int DIAL_PHONE_NUMBER_CONTEXT_ID = 7;

  //Dialog ids
  protected static final int DLOG_NONE_ID = 0;
  protected static final int DLOG_INDETERMINATE_PROGRESS_ID = 1;
  protected static final int DLOG_DETERMINATE_PROGRESS_ID = 2;
  protected static final int DLOG_IMPORT_TYPE_CHOOSER_ID = 10;
  protected static final int DLOG_IMPORT_FILE_CHOOSER_ID = 11;
  protected static final int DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID = 12;
  protected static final int DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID = 13;
  protected static final int DLOG_EXPORT_SETUP_ID = 14;
  protected static final int DLOG_TIMESTAMP_FORMAT_CHOOSER_ID = 20;
  protected static final int DLOG_BARCODE_RESULT_CHOOSER_ID = 21;
  protected static final int DLOG_BARCODE_PRODUCT_NAMES_ID = 22;
  protected static final int DLOG_LOCATION_PROVIDER_CHOOSER_ID = 23;
  protected static final int DLOG_LOCATION_FORMAT_CHOOSER_ID = 24;
  protected static final int DLOG_FUNCTION_FAMILY_CHOOSER_ID = 40;
  protected static final int DLOG_FUNCTION_CHOOSER_ID = 41;
  protected static final int DLOG_SORT_SETUP_ID = 45;
  protected static final int DLOG_FREEZE_SETUP_ID = 46;
  protected static final int DLOG_ALT_CONTEXTUAL_MENU_ID = 47;
  protected static final int DLOG_FILL_SETUP_ID = 50;
  protected static final int DLOG_PLOT_SETUP_ID = 55;
  protected static final int DLOG_FORMAT_ID = 60;
  protected static final int DLOG_LOCK_ID = 65;
  protected static final int DLOG_INSERT_DELETE_SETUP_ID = 70;
  protected static final int DLOG_PREF_DELAY_WARNING_ID = 80;
  protected static final int DLOG_PLOT_DELAY_WARNING_ID = 81;
  protected static final int DLOG_FORMAT_HINT_ID = 82;
  protected static final int DLOG_PROGRESS_CANCEL_SAVE_ID = 90;
  protected static final int DLOG_PROGRESS_CANCEL_NO_SAVE_ID = 91;
  protected static final int DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID = 92;
  protected static final int DLOG_SHOW_ERR_LOG_ID = 399;


  /**
   * Durations in seconds. For example, ONE_DAY_S = 86,400.
   */
  static final long ONE_SEC_S     = 1;
  static final long ONE_MINUTE_S  = ONE_SEC_S    * 60;
  static final long ONE_HOUR_S    = ONE_MINUTE_S * 60;
  static final long ONE_DAY_S     = ONE_HOUR_S   * 24;

  /**
   * Durations in milliseconds. For example, ONE_DAY_MS = 86,400,000, which is why these are longs.
   */
  static final long ONE_SEC_MS      = 1000;
  static final long ONE_MINUTE_MS   = ONE_SEC_MS    * 60;
  static final long ONE_HOUR_MS     = ONE_MINUTE_MS * 60;
  static final long ONE_DAY_MS      = ONE_HOUR_MS   * 24;


  private static Logger mLogger = new Logger("SSA", true);

  /**
   * Delay in milliseconds, one second, before focus is moved to the cell editor.
   */
  private static final long FOCUS_CELL_EDITOR_MSG_DELAY = 1000;

  private static final int HANDLER_MSG_FOCUS_CELL_EDITOR = 1;
  /**
   * The Handler is built during construction, so it is bound to the UI thread's looper and
   * handleMessage runs there.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case HANDLER_MSG_FOCUS_CELL_EDITOR: {
          mCellEditor.requestFocus();
        } break;
        default: {
          // Unknown message codes fall through to the default handling.
          super.handleMessage(msg);
        }
      }
    }
  };
  private SpreadSheetActivity mSelf = this;

  private PowerManager.WakeLock mWakeLock = null;
  private boolean mFatalOperationCancelation = false;
  private boolean mFatalOperationCancelationPermanent = false;

  private SpreadSheetView mView = null;

  private CellEditor mCellEditor = null;
  private int[] mLastKnownFocusedCoord = null;

  private Thread mMainThread = null;
  private Thread mDemonThread = null;
  private Thread mCleanFormulasThread = null;
  private HashSet<SpreadSheetView.BitmapCanvas> mCellBMCVs = null;

  private static enum DemonStatus {ALIVE, PAUSED, DEAD}
  /**
   * Starts DEAD, meaning no background thread is running yet.
   */
  private DemonStatus mDemonStatus = DemonStatus.DEAD;
  private TipsManager mTipsManager = new TipsManager(this);

  private int mTextHeight = 0;
  private int[] mRowHeightsWithPadding = null;

  protected Table mTable = new Table(this);
  protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell, Cell>();
  protected Map<Cell, Cell> mDirtyCellsCurrentlyBeingCleaned = new HashMap<Cell, Cell>();
  protected ArrayList<Cell> mHilightedDependees = new ArrayList<Cell>();
  protected ArrayList<Cell> mHilightedDependers = new ArrayList<Cell>();
  protected HashSet<Cell> mCellsToSerialize = new HashSet<Cell>();
  protected UndoHistory mUndoHistory = null;
  /**
   * -1 means no scroll position or focus was saved across an orientation flip.
   */
  protected int mOriFlipScrollPosX = -1;
  protected int mOriFlipScrollPosY = -1;
  protected int mOriFlipFocusRow = -1;
  protected int mOriFlipFocusCol = -1;
  /**
   * '\0' means no separator was recorded.
   */
  protected char mOriFormulaSeparatorChar = '\0';


  protected static final float COLUMN_PAGE_SCROLL_THRESHOLD = 1200f;


  protected int mLaunchMethod = ACTIVITY_REQUEST_UNKNOWN;
  protected boolean mLaunchedFromRetainedAppState = false;
  protected String mFilename = "";
  protected String mLaunchFilename = "";
  protected int mFileFormatVersion = -1;
  protected boolean mShowTitlebar = (PreferencesActivity.mShowTableName != 0);
  protected boolean mFinishViaBackButton = false;
  protected boolean mExitAfterSaving = false;
  protected int mImportExcelSheetIdx = -1;
  protected int mTempFocusedRowIdx = -1;
  protected int mTempFocusedColIdx = -1;
  protected int mNumRowColInsertionDeletions = -1;
  protected boolean mInsertBeforeFocusedCell = true; //true to insert row or column before focus, false to insert row or column after focus


  protected boolean mViewLayoutDirty = true;


  protected String mBarcodeFormat = "";
  protected String mBarcodeContent = "";
  protected List<String> mBarcodeProductNames = new ArrayList<String>();
  /**
   * This field may refer to the constants declared below it because they are compile-time
   * constants.
   */
  protected int mBarcodeInsertionMethod = BARCODE_INSERTION_METHOD_SINGLE_CELL;
  protected static final int BARCODE_INSERTION_METHOD_SINGLE_CELL = 0;
  protected static final int BARCODE_INSERTION_METHOD_TWO_COLS = 1;
  protected static final int BARCODE_INSERTION_METHOD_TWO_ROWS = 2;


  protected double mLat = 0.0d;
  protected double mLon = 0.0d;
  protected int mLocAgeMins = 0;
  protected GregorianCalendar mCal = null;


  protected String mHelpSection = "";
  protected String mVersionHistorySection = "";


  protected boolean mNotifyOfFormulaWarnings = true;
  protected List<String> mUnknownFunctionNames = new ArrayList<String>();
  protected boolean mTableContainsBadFormulas = false;
  protected boolean mTableMightContainWrongFormulaSeparators = false;


  protected int mDialogMode = DLOG_NONE_ID;
  protected int mProgressDialogMax = 0;
  protected String mProgressDialogMsg = "";
  protected String mProgressDialogTitle = "";
  protected int mProgressDialogProgress = 0;
  protected int mProgressDialogSecondaryProgress = 0;
  protected Dialog mActiveDialog = null;
  protected Dialog mIndeterminateProgressDialog = null;
  protected Dialog mDeterminateProgressDialog = null;
  protected int mShowDialogId = 0;
  protected Intent mPrefsIntent = null;


  protected List<String> mTipMsgs = new LinkedList<String>();
  protected List<String> mWarningMsgs = new LinkedList<String>();
  protected List<String> mErrorMsgs = new LinkedList<String>();
  protected List<String> mExceptionErrorMsgs = new LinkedList<String>();
  protected List<String> mFatalErrorMsgs = new LinkedList<String>();
  protected List<String> mFatalExceptionErrorMsgs = new LinkedList<String>();
  protected String mToastMsg = "";
  protected String mExceptionErrStr = "";


  protected Integer mCellFormatFGcolor = null;
  protected Integer mCellFormatBGcolor = null;


  public boolean mPermissionToUpdateUI = true;


  protected String mFunctionFamily = "";


  protected BufferedInputStream mImportStream = null;



  protected int mClipboardRowIdx = -1;
  protected int mClipboardColIdx = -1;


  protected boolean mFormulaCleaningEnabled = true;
  protected boolean mCleanAllFormulas = false;
  protected boolean mNextCleanAllFormulas = false;


  protected boolean mFillDown = false;
  protected double mFillIncrement = 0d;
  protected int mFillIncrementPrecision = 0;
  protected int mNumFills = 0;


  /**
   * Eight slots, one counter per format item.
   */
  protected int[] mFormatItemHitCount = new int[8];


  protected CountDownTimer mAutosaveTimer = null;
  /**
   * The two flags are tracked separately, so an autosave can clear the first while the second
   * still reports unsaved changes.
   */
  private boolean mContentsChangedSinceLastAutosave = false;
  private boolean mContentsChangedSinceLastSave = false;


  public boolean mColWidthFFVReminderShown = false;
  public boolean mTextSizeRowHeightWarningShown = false;
}
