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
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import java.io.FileInputStream;
import java.io.InputStream;
import android.app.ProgressDialog;
import android.text.ClipboardManager;
import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import java.io.File;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationProvider;
import android.telephony.PhoneNumberUtils;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.widget.Toast;
import java.util.TreeMap;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.Date;
import java.util.SortedMap;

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
   	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mLogger.v(1, "onCreate", "begin");
    	super.onCreate(savedInstanceState);
        
        //Request window features
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        
        setContentView(R.layout.spreadsheet_activity);
        
        Read.setSpreadSheetActivity(this);
        Write.setSpreadSheetActivity(this);
        
        mView = new SpreadSheetView(getBaseContext(), this);
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The lock is only acquired through lockScreen(); onStop() releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Tag");
	    
	    mViewLayoutDirty = true;
	    
	    PreferencesActivity.setNavigatorMode(false);
	    if (mTable != null)
	    	mTable.resetScaleOneColumnWidths();
        
        //
        //Prefs
        //
	    readPrefs();
	    mShowTitlebar = (PreferencesActivity.mShowTableName != 0);
        
        
        //
        //Tips
        //
        try {
        	FileInputStream fis = openFileInput("TipsHistory.txt");
        	mTipsManager.readTipsHistory(fis);
    	} catch (Exception e) {
    	}
        
        
        //
        //Launch method
        //
        String externalLaunchFilePath = "";
        InputStream externalLaunchInputStream = null;
        String externalLaunchInputStreamType = "";
        AppState appState = (AppState)getLastNonConfigurationInstance();
        if (appState != null) {
        	mLaunchMethod = appState.mLaunchMethod;
        	mFilename = appState.mFilename;
        	mLaunchFilename = appState.mLaunchFilename;
        	mFileFormatVersion = appState.mFileFormatVersion;
        	mShowTitlebar = appState.mShowTitlebar;
        	mTable = appState.mTable;
        	mUndoHistory = appState.mUndoHistory;
        	mCellBMCVs = appState.mCellBMCVs;
        	mDirtyCellsToCleanLater = appState.mDirtyCellsToCleanLater;
        	mView.freezeRowsCols(appState.mFreezeRows, appState.mFreezeCols);
        	mOriFlipScrollPosX = appState.mOriFlipScrollPosX;
        	mOriFlipScrollPosY = appState.mOriFlipScrollPosY;
        	mOriFlipFocusRow = appState.mOriFlipFocusRow;
        	mOriFlipFocusCol = appState.mOriFlipFocusCol;
        	mContentsChangedSinceLastAutosave = appState.mOriFlipContentsChangedSinceLastAutosave;
        	mContentsChangedSinceLastSave = appState.mOriFlipContentsChangedSinceLastSave;
        	// The retained table, tips manager and undo history still point to the previous
        	// activity and must be rebound to this one.
        	mTable.setOwner(this);
        	if (mTipsManager != null)
        		mTipsManager.setOwner(this);
        	mUndoHistory.setOwner(this);
		    setNotifyOfFormulaWarnings(false);
            // After a configuration change, any cell still dirty or still showing "Evaluating..."
            // has its dirty flag cleared, so it does not stay in a half-evaluated state in the new
            // instance.
            Table.Iter iter = mTable.getIter();
            while (iter.hasNext()) {
            	Cell cell = iter.next();
            	if (cell != null) {
            		if (cell.getNumDirty()) {
            			cell.setNumDirty(false, true);
            		} else {
            			String evaluatedStr = cell.getEvaluatedStr();
            			if (evaluatedStr != null && evaluatedStr.equals("Evaluating...")) {
        					cell.setNumDirty(false, true);
        				}
            		}
            	}
            }
        	// Cells queued for cleaning by the previous instance are processed again here.
        	if (!mDirtyCellsToCleanLater.isEmpty())
        		cleanFormulas(false);
		    PreferencesActivity.setNavigatorMode(false);
		    if (mTable != null)
		    	mTable.resetScaleOneColumnWidths();
        	mLaunchedFromRetainedAppState = true;
        } else {
        	mUndoHistory = new UndoHistory(this);
        	mLaunchMethod = ACTIVITY_REQUEST_UNKNOWN;
        	if (savedInstanceState != null) {
        		// A bundle restore reopens mFilename from the public path in onResume, unless
        		// NoTableFile says there was never a file.
        		mLaunchMethod = ACTIVITY_REQUEST_RESUME_RESTORE;
                mFilename = savedInstanceState.getString("Filename");
                mLaunchFilename = mFilename;
                mShowTitlebar = savedInstanceState.getBoolean("ShowTitlebar");
                mOriFlipScrollPosX = savedInstanceState.getInt("ScrollPosX");
                mOriFlipScrollPosY = savedInstanceState.getInt("ScrollPosY");
            	mOriFlipFocusRow = savedInstanceState.getInt("FocusRow");
            	mOriFlipFocusCol = savedInstanceState.getInt("FocusCol");
            	if (savedInstanceState.getBoolean("NoTableFile"))
            		mLaunchMethod = ACTIVITY_REQUEST_CREATE;
            	setNotifyOfFormulaWarnings(false);
        	} else {	//Not restored from a bundle: first launch for this activity
        		Intent intent = getIntent();
        		Bundle extras = intent.getExtras();
        		if (extras != null && extras.containsKey("Method") && extras.containsKey("Filename")) {
        			mLaunchMethod = extras.getInt("Method");
        			mFilename = extras.getString("Filename");
        			mLaunchFilename = mFilename;
        		} else if (intent.getAction().equals("android.intent.action.EDIT") || intent.getAction().equals("android.intent.action.VIEW")) {
    				mFilename = Write.generateUniqueEmptySheadSpreetFilename();
        			String uriStr = intent.getDataString();
        			if (uriStr != null) {
        				Uri uri = Uri.parse(uriStr);
        				String scheme = uri.getScheme();
        				if (scheme.equals("file")) {
        					mLaunchMethod = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
        					externalLaunchFilePath = uri.getPath();
        				} else if (scheme.equals("content")) {	//Content URI: read it through the content resolver
        					String type = intent.getType();
        					mLaunchMethod = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
        					if (type != null) {
	        					if (type.equals("text/plain"))
	        						externalLaunchInputStreamType = "txt";
	        					else if (type.equals("application/vnd.ms-excel"))
	        						externalLaunchInputStreamType = "xls";
        					}
        					try {
        						externalLaunchInputStream = getContentResolver().openInputStream(intent.getData());
        					} catch (Exception e) {
        						mLaunchMethod = ACTIVITY_REQUEST_CREATE;
        					}
        				} else {	//Unknown URI scheme
        					mLaunchMethod = ACTIVITY_REQUEST_CREATE;
        				}
        			}
        		} else if (intent.getAction().equals("android.intent.action.SEND") && extras.containsKey(Intent.EXTRA_STREAM)) {
        			String type = intent.getType();
        			// A shared "text/plain" stream sets no launch method and leaves it at -1.
        			if (!type.equals("text/plain")) {
        				if (type.equals("*/*")) {	//Shared file: strip the file prefix from its path
            				externalLaunchFilePath = ((Uri) extras.get(Intent.EXTRA_STREAM)).getPath();
            				// The "/file//" test must come first, since such paths also start with
            				// "/file/". For example "/file//sdcard/a.csv" becomes "/sdcard/a.csv"
            				// via substring(6), and "/file/sdcard/a.csv" becomes the same via
            				// substring(5).
            				if (externalLaunchFilePath.startsWith("/file//"))
        						externalLaunchFilePath = externalLaunchFilePath.substring(6);
        					else if (externalLaunchFilePath.startsWith("/file/"))
        						externalLaunchFilePath = externalLaunchFilePath.substring(5);
        					mLaunchMethod = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
        				} else {
        					mLaunchMethod = ACTIVITY_REQUEST_CREATE;
        				}
        			}
        		}
        	}
        }
        Write.createSessionFile(this, mLaunchMethod, mFilename);
        mFinishViaBackButton = false;
        
        LinearLayout titlebar = (LinearLayout)findViewById(R.id.titlebar);
        titlebar.setVisibility(mShowTitlebar ? View.VISIBLE : View.GONE);
        
    	if (mShowTitlebar == false)
    		mTipsManager.showTip("TIP_HIDDEN_TABLE_NAME", false);
        
        if (mLaunchedFromRetainedAppState == false) {
        	// These launches start from a cleared table that is marked as unchanged before any
        	// content is loaded.
        	if (mLaunchMethod == ACTIVITY_REQUEST_CREATE || mLaunchMethod == ACTIVITY_REQUEST_IMPORT || mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY) {
        		setContentsChanged(false, true);
        		refreshTableContents();
        	}
        	
        	if (mLaunchMethod == ACTIVITY_REQUEST_IMPORT) {	//Import
        		// The import gets a fresh unique name, so the saved sheet never takes the source
        		// file's name.
        		String importFilename = mFilename;
        		mLaunchFilename = Write.generateUniqueEmptySheadSpreetFilename();
        		mFilename = mLaunchFilename;
        		importFile(Read.mPublicPath + importFilename);
        	} else if (mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY) {
        		if (externalLaunchFilePath.length() > 0) {
        			mLaunchFilename = externalLaunchFilePath;
        			// For example, "/sdcard/docs/a_shsp.txt" becomes "a_shsp.txt". Only names
        			// ending in "_shsp.txt" are read natively; anything else is imported.
        			if (externalLaunchFilePath.contains("/"))
        				mLaunchFilename = externalLaunchFilePath.substring(externalLaunchFilePath.lastIndexOf("/")+1, externalLaunchFilePath.length());
        			mFilename = mLaunchFilename;
        			if (externalLaunchFilePath.endsWith("_shsp.txt")) {
            			readFile(externalLaunchFilePath);
        			} else {
        				importFile(externalLaunchFilePath);
        			}
        		} else {
        			mLaunchFilename = Write.generateUniqueEmptySheadSpreetFilename();
            		mFilename = mLaunchFilename;
            		boolean success = true;
            		BufferedInputStream bis = new BufferedInputStream(externalLaunchInputStream);
        			// Only the xls path can report failure here; text streams are passed to dialog
        			// 10 through mImportStream, so success stays true for them.
        			if (externalLaunchInputStreamType.equals("xls")) {
        				success = Read.importXLSStream(bis);
        			} else {	//Default to text import
        				mImportStream = bis;
        				showDialogOnMainThread(DLOG_IMPORT_TYPE_CHOOSER_ID);
        			}
            		if (success == false) {
        	    		showFatalError("File read failed.  Sorry");
        	    	}
        		}
        	}
        }
        EditText tableNameET = (EditText)findViewById(R.id.tableName);
        // The table name shown is the filename without its extension and version tail.
        String filenameNoExt = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
        tableNameET.setText(filenameNoExt);
        
        // Shown only once the install is older than 14 days.
        if (SplashScreenActivity.mInstallAgeDays > 14.0)
        	mTipsManager.showTip("NEW_ACTION_UI_REMINDER", false);
        
        //A comma in a formatted decimal means the locale uses comma as decimal separator
        String testNum = Double.toString(1.1);
        if (testNum.contains(","))
        	mTipsManager.showTip("FORMULA_ARGUMENT_SEPARATOR", false);
        
        mLogger.v(-1, "onCreate", "end");
    }
    
    protected void readPrefs() {
        try {
        	// A missing or unreadable preferences file leaves the current static preference values
        	// in place.
        	FileInputStream fis = openFileInput("Preferences.txt");
            PreferencesActivity.readPrefs(fis);
    	} catch (Exception e) {
    		e.getMessage();
     	}
        // The opposite flag is cleared first so the two fullscreen flags are never set together.
        if (PreferencesActivity.mShowStatusBar != 0) {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        	getWindow().addFlags(   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        CellAppearance.setupDependeeFramePaint();
    }
    
    @Override
    protected void onPause() {
    	mLogger.v(1, "onPause", "begin");
    	closeAllDialogs();
        super.onPause();
        killDemon();
        killCleanFormulasThread(true);
        mMainThread = null;
        if (mAutosaveTimer != null)
        	mAutosaveTimer.cancel();
        removeCellEditor();
        
        Cell.destroyEmptyCells();
        AbsoluteLayout layout = (AbsoluteLayout)findViewById(R.id.fullTable);
        layout.removeAllViews();
    	// This removes the session file that onCreate created.
    	Write.deleteSessionFile(this);
    	
		mLogger.v(-1, "onPause", "end");
    }
    
    @Override
    protected void onStop() {
    	mLogger.v(1, "onStop", "begin");
        super.onStop();
        killDemon();
        killCleanFormulasThread(true);
        mMainThread = null;
        
        Cell.destroyEmptyCells();
        
        unlockScreen();
    	
		mLogger.v(-1, "onStop", "end");
    }
    
    @Override
    protected void onResume() {
        mLogger.v(1, "onResume", (mIndeterminateProgressDialog == null) +" "+Thread.currentThread().toString());
        super.onResume();
        setupDemon();
        cleanFormulas(false);
        
        PreferencesActivity.setNavigatorMode(false);
	    if (mTable != null)
	    	mTable.resetScaleOneColumnWidths();
        
        // Cached cell bitmaps are dropped on every resume, along with the reference to any
        // progress dialog.
        mView.deleteAllCellBMCVs();
        mIndeterminateProgressDialog = null;
        // Method 7 means onActivityResult already ran readPrefs() and setup() after the
        // preferences screen, so they are skipped here and the method then becomes 4.
        if (mLaunchMethod != ACTIVITY_REQUEST_RESUME_FROM_PREFS) {
        	readPrefs();
	        setup();
	        if (mLastKnownFocusedCoord != null)
	        	mView.setCellFocus(mLastKnownFocusedCoord[0], mLastKnownFocusedCoord[1], true);
        }
        // The autosave timer is armed at every resume, after onCreate and after onPause cancelled it.
        setupAutosaveTimer();
        
        // Only a fresh instance reloads from disk; a retained instance already holds its table in
        // memory.
        if (mLaunchedFromRetainedAppState == false)
			if (mFilename.length() > 0) {
				if (mLaunchMethod == ACTIVITY_REQUEST_EDIT || mLaunchMethod == ACTIVITY_REQUEST_RESUME_RESTORE) {
					readFile(Read.mPublicPath + mFilename);
				}
			}
        mFinishViaBackButton = false;
        if (mLaunchMethod == ACTIVITY_REQUEST_RESUME_FROM_PREFS) {
        	mLaunchMethod = ACTIVITY_REQUEST_RESUME_EDIT;
        }
        DEBUGverifyCellRowCols();
        
        mTipsManager.showTip("COLUMN_RESIZE", false);
        mLogger.v(-1, "onResume", "end");
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	mLogger.v(1, "onSaveInstanceState", mFilename);
    	// Once saved, the table no longer looks changed, so the flag written later must come from
    	// this copy.
    	boolean contentsChangedSinceLastSave = mContentsChangedSinceLastSave;	//keep this value valid through the saveFile() call
    	// Nothing is saved when leaving via the back button or when the table has no rows.
    	if (mFinishViaBackButton == false && mTable.getNumRows() > 0)
    		saveFile(false, false);
    	if (mCellEditor != null) {
    		rememberLastFocusedCell(mCellEditor.getCell());
    	}
    	EditText tableNameET = (EditText)findViewById(R.id.tableName);
    	String tablename = tableNameET.getText().toString().trim();
    	String filename = Read.tablenameToFilename(tablename, PreferencesActivity.mFileFormatVersionTail + "_shsp", "");
    	// An empty table name falls back to "Untitled", and the filename is rebuilt from that
    	// name.
    	if (tablename.length() == 0) {	//empty table name, fall back to "Untitled"
    		tablename = "Untitled";
    		filename = Read.tablenameToFilename(tablename, PreferencesActivity.mFileFormatVersionTail + "_shsp", "");
    		tableNameET.setText(tablename);
    	}
    	savedInstanceState.putString("Filename", filename);
    	savedInstanceState.putBoolean("ShowTitlebar", mShowTitlebar);
        int[] scrollPos = mView.getScrollPxUL();
    	// getScrollPxUL() returns {y, x}, so index 1 is X and index 0 is Y; the same order is used
    	// when building AppState.
    	savedInstanceState.putInt("ScrollPosX", mOriFlipScrollPosX = scrollPos[1]);
    	savedInstanceState.putInt("ScrollPosY", mOriFlipScrollPosY = scrollPos[0]);
    	savedInstanceState.putInt("FocusRow", mOriFlipFocusRow = mView.getFocusedRowIdx());
    	savedInstanceState.putInt("FocusCol", mOriFlipFocusCol = mView.getFocusedColIdx());
    	// True only for a blank launch that was never edited; onCreate turns this back into launch
    	// method 2 instead of reading a file.
    	savedInstanceState.putBoolean("NoTableFile", (mLaunchMethod == ACTIVITY_REQUEST_CREATE) && (contentsChangedSinceLastSave == false));
    	closeAllDialogs();
    	super.onSaveInstanceState(savedInstanceState);
    	mLogger.v(-1, "onSaveInstanceState", "end");
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	mLogger.v(1, "onRestoreInstanceState", "begin");
        mFilename = mLaunchFilename = savedInstanceState.getString("Filename");
        mShowTitlebar = savedInstanceState.getBoolean("ShowTitlebar");
        mOriFlipScrollPosX = savedInstanceState.getInt("ScrollPosX");
        mOriFlipScrollPosY = savedInstanceState.getInt("ScrollPosY");
    	mOriFlipFocusRow = savedInstanceState.getInt("FocusRow");
    	mOriFlipFocusCol = savedInstanceState.getInt("FocusCol");
    	super.onRestoreInstanceState(savedInstanceState);
    	mLogger.v(-1, "onRestoreInstanceState", "end, mFilename: "+mFilename);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	mLogger.v(1, "onRetainNonConfigurationInstance", "begin");
    	// When setNavigatorMode(false) returns true, column widths are reset and cached cell
    	// bitmaps are dropped before the state is handed over.
    	if (PreferencesActivity.setNavigatorMode(false)) {
	        if (mTable != null)
	    		mTable.resetScaleOneColumnWidths();
    		mView.deleteAllCellBMCVs();
    	}
        int[] scrollPos = mView.getScrollPxUL();
    	AppState appState = new AppState(
    			mLaunchMethod,
    			mFilename,
    			mLaunchFilename,
    	    	mFileFormatVersion,
    			mShowTitlebar,
    			mTable,
    			mUndoHistory,
    			mView.getCellBMCVs(),
    			mDirtyCellsToCleanLater,
    			mView.getFreezeRows(),
    			mView.getFreezeCols(),
		    	scrollPos[1],
		    	scrollPos[0],
		    	mView.getFocusedRowIdx(),
		    	mView.getFocusedColIdx(),
		    	mContentsChangedSinceLastAutosave,
		    	mContentsChangedSinceLastSave
		    	);
    	mLogger.v(-1, "onRetainNonConfigurationInstance", "end");
        // This object comes back in the next onCreate via getLastNonConfigurationInstance().
        return appState;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (resultCode) {
        case RESULT_CANCELED:
        	break;
        case RESULT_OK:
        	String changeStatus = intent.getStringExtra("PrefsChangedStatus");
        	//A "PrefsChangedStatus" extra means the result comes from the preferences activity
        	if (changeStatus != null) {
        		mPrefsIntent = null;
                readPrefs();
        		if (mFileFormatVersion != PreferencesActivity.mFileFormatVersion) {
	        		mFileFormatVersion = PreferencesActivity.mFileFormatVersion;
	        		// For example, a base name "Budget" becomes "Budget_" + tail + "_shsp.txt".
	        		// The contents are marked changed so the next save writes under the new name,
	        		// and every cell is set up again for serialization in the new format.
	        		mFilename = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
	        		mFilename += "_" + PreferencesActivity.mFileFormatVersionTail + "_" + "shsp.txt";
	        		mContentsChangedSinceLastSave = true;
	                Table.Iter iter = mTable.getIter();
	                while (iter.hasNext()) {
	                	Cell cell = iter.next();
	                	if (cell != null) {
	                		cell.initSerialization();
	                	}
	                }
        		}
        		// A changed argument separator means stored formulas must be rewritten.
        		if (mOriFormulaSeparatorChar != PreferencesActivity.mFormulaArgumentSeparatorChar)
        			cleanFormulas(true);
        		setup();
        		unpauseDemon();
        		// Toggling visibility forces the view to lay itself out again with the new
        		// preferences.
        		mView.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                Cell.destroyEmptyCells();
        		if (changeStatus.equals("refreshNeeded"))
        			refreshTableContents();
        		// Makes the following onResume skip a second readPrefs() and setup(). The break
        		// stays inside this block so a preferences result never reaches the barcode
        		// handling.
        		mLaunchMethod = ACTIVITY_REQUEST_RESUME_FROM_PREFS;
                break;
        	}
        	// Any other OK result is treated as a barcode scan; if it has no SCAN_RESULT, nothing
        	// happens.
        	mBarcodeContent = intent.getStringExtra("SCAN_RESULT");
        	if (mBarcodeContent != null) {
        		mBarcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
        		showDialogOnMainThread(DLOG_BARCODE_RESULT_CHOOSER_ID);
        	}
        	break;
        }
    }
    
    /**
     * Every dialog id that the activity shows must be listed here, or that dialog survives pause
     * and configuration changes.
     */
    private void closeAllDialogs() {
    	removeDialog(DLOG_NONE_ID);
        removeDialog(DLOG_INDETERMINATE_PROGRESS_ID);
        removeDialog(DLOG_DETERMINATE_PROGRESS_ID);
        removeDialog(DLOG_IMPORT_TYPE_CHOOSER_ID);
        removeDialog(DLOG_IMPORT_FILE_CHOOSER_ID);
        removeDialog(DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID);
        removeDialog(DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID);
        removeDialog(DLOG_EXPORT_SETUP_ID);
        removeDialog(DLOG_TIMESTAMP_FORMAT_CHOOSER_ID);
        removeDialog(DLOG_BARCODE_RESULT_CHOOSER_ID);
        removeDialog(DLOG_BARCODE_PRODUCT_NAMES_ID);
        removeDialog(DLOG_LOCATION_PROVIDER_CHOOSER_ID);
        removeDialog(DLOG_LOCATION_FORMAT_CHOOSER_ID);
        removeDialog(DLOG_FUNCTION_FAMILY_CHOOSER_ID);
        removeDialog(DLOG_FUNCTION_CHOOSER_ID);
        removeDialog(DLOG_SORT_SETUP_ID);
        removeDialog(DLOG_FREEZE_SETUP_ID);
        removeDialog(DLOG_ALT_CONTEXTUAL_MENU_ID);
        removeDialog(DLOG_FILL_SETUP_ID);
        removeDialog(DLOG_PLOT_SETUP_ID);
        removeDialog(DLOG_FORMAT_ID);
        removeDialog(DLOG_LOCK_ID);
        removeDialog(DLOG_INSERT_DELETE_SETUP_ID);
        removeDialog(DLOG_PREF_DELAY_WARNING_ID);
        removeDialog(DLOG_PLOT_DELAY_WARNING_ID);
        removeDialog(DLOG_FORMAT_HINT_ID);
        removeDialog(SplashScreenActivity.DLOG_HELP_ID);
        removeDialog(SplashScreenActivity.DLOG_HELP_SECTION_ID);
        removeDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_ID);
        removeDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID);
        removeDialog(DLOG_PROGRESS_CANCEL_SAVE_ID);
        removeDialog(DLOG_PROGRESS_CANCEL_NO_SAVE_ID);
        removeDialog(DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID);
        removeDialog(DLOG_SHOW_ERR_LOG_ID);
    }
    
    //Background thread that serializes cells while the demon is alive
    private void setupDemon() {
		mMainThread = Thread.currentThread();
    	if (mDemonThread == null) {
    		// The demon is marked alive before start(), so the first pass already serializes.
    		unpauseDemon();
    		mDemonThread = new Thread(new Runnable() {
    			public void run() {
    				while (true) {
	    				// The demon polls every 10 ms while alive and every 250 ms while paused.
	    				int sleepTime = 10;
	    				if (mDemonStatus != DemonStatus.ALIVE)
	    					sleepTime = 250;
		    			try {
		    				Thread.sleep(sleepTime);
		    			} catch (Exception e) {    				
		    			}
		    			try {
			    			// The demon also exits once the thread that started it is gone or has
			    			// been cleared by onPause/onStop.
			    			if (mDemonStatus == DemonStatus.DEAD ||
			    					mMainThread == null ||
			    					mMainThread.isAlive() == false)
			    				return;
			    			if (Thread.interrupted()) {
			    				return;
			    			}
		    			} catch (Exception e) {	//die along with the main thread
		    				return;
		    			}
	    				if (mDemonStatus == DemonStatus.ALIVE)
		    				try {
		    					Cell cell = getCellToSerialize();
		    					if (cell != null && cell.getDieing() == false && cell.getIsActiveTable())
		    						cell.serialize();
		    				} catch (Exception e) {
		    					
		    				}
    				}
    			}
    		});
    		mDemonThread.start();
    	}
    }
    
    public void unpauseDemon() {
    	mDemonStatus = DemonStatus.ALIVE;
    }
    
    public void pauseDemon() {
    	mDemonStatus = DemonStatus.PAUSED;
    }
    
    private void killDemon() {
    	// Status is set to DEAD before the interrupt because an interrupt that lands during
    	// sleep() is consumed by the caught InterruptedException, which clears the flag; the DEAD
    	// check is what reliably ends the loop.
    	mDemonStatus = DemonStatus.DEAD;
    	if (mDemonThread != null) {
    		mDemonThread.interrupt();
    		// The old thread is not joined; it may finish its current cell before noticing DEAD.
    		mDemonThread = null;
    	}
    }
    
    public void lockScreen() {
        // The isHeld() checks keep acquire and release balanced, so repeated calls never stack up
        // counts.
        if (mWakeLock != null && mWakeLock.isHeld() == false) {
        	mWakeLock.acquire();
        }
    }
    
    public void unlockScreen() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
        	mWakeLock.release();
        }
    }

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
        showDialogOnMainThread(DLOG_INDETERMINATE_PROGRESS_ID);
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
        showDialogOnMainThread(DLOG_DETERMINATE_PROGRESS_ID);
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
            ((ProgressDialog)mDeterminateProgressDialog).setProgress(progress);
        }
    }

    public void setDeterminateProgressDialogSecondaryProgress(int progress)
    {
        if (mDeterminateProgressDialog != null)
        {
            ((ProgressDialog)mDeterminateProgressDialog).setSecondaryProgress(progress);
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
                    dismissDialog(DLOG_INDETERMINATE_PROGRESS_ID);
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
                    dismissDialog(DLOG_DETERMINATE_PROGRESS_ID);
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
        if (!mFatalOperationCancelationPermanent || dlogId == DLOG_INDETERMINATE_PROGRESS_ID || dlogId == DLOG_DETERMINATE_PROGRESS_ID || dlogId == DLOG_PROGRESS_CANCEL_SAVE_ID || dlogId == DLOG_PROGRESS_CANCEL_NO_SAVE_ID || dlogId == DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID)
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
        // A block of cells leaves only its first piece in the editor, which is then shorter.
        mCellEditor.setSelection(Math.min(clip.length() + selStart, mCellEditor.getText().length()));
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
                    unpauseDemon();
                }
                else
                {
                    if (smartPaste)
                    {
                        cell.setFromSerializedClip(clip);
                        cell.shiftFormula(rowDelta, colDelta);
                        mCellEditor.setUndoRedoText(cell.getLiteralStr(), -1, -1);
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
                        mUndoHistory.addNewUndoHistoryItem_PasteCell(oldClip, copyCell(true, true));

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
                                mCellEditor.setUndoRedoText(cell.getLiteralStr(), -1, -1);
                            if (cell.getCellType() == Cell.CellType.FORMULA_GOOD || cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE)
                                cell.setNumDirty(false, true);
                        }
                    }
                }
                if (fromClipboard)
                    mUndoHistory.addNewUndoHistoryItem_PasteRow(oldClip, copyRow(true));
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
                                mCellEditor.setUndoRedoText(cell.getLiteralStr(), -1, -1);
                            cellType = cell.getCellType();
                            if (cellType == Cell.CellType.FORMULA_GOOD || cellType == Cell.CellType.FORMULA_GOOD_CYCLE || cellType == Cell.CellType.FORMULA_INVALID_FUNCTION || cellType == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS)
                                cell.setNumDirty(false, true);
                        }
                    }
                }
                if (fromClipboard)
                    mUndoHistory.addNewUndoHistoryItem_PasteCol(oldClip, copyCol(true));
                if (someCellsLocked)
                    showWarning("Some of the cells you attempted to alter were locked. Their contents were not changed.");

                unpauseDemon();
                cleanFormulas(false);

                refreshTableContents();
                resetFocus();
        }
    }
	

	/**
	 * Item ids 1 to 7 must stay in step with the ids handed to menu.add in onCreateContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		mLogger.v(1, "onContextItemSelected", item.getTitle().toString() + " ");
		boolean result;
		switch(item.getItemId())
		{
		case COPY_CELL_CONTEXT_ID:
			copyCell(false, true);
			result = true;
			break;
		case COPY_ROW_CONTEXT_ID:
			copyRow(false);
			result = true;
			break;
		case COPY_COL_CONTEXT_ID:
			copyCol(false);
			result = true;
			break;
		case PASTE_CELL_CONTEXT_ID:
			pasteCell(null, true);
			result = true;
			break;
		case PASTE_ROW_CONTEXT_ID:
			pasteRow(null);
			result = true;
			break;
		case PASTE_COL_CONTEXT_ID:
			pasteCol(null);
			result = true;
			break;
		case DIAL_PHONE_NUMBER_CONTEXT_ID:
			dialPhoneNumber();
			result = true;
			break;
		default:
			Logger.outdent();
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Commands are matched by exact title text; a string that matches none of them does nothing.
	 * The Smart entries run the same actions as context menu ids 1 to 7.
	 */
	private void performAltContextualMenuCmd(String cmd)
	{
		mLogger.v(1, "performAltContextualMenuCmd", cmd + " ");
    	if(cmd.equals("Select all"))
    		selectAll(false);
    	else if(cmd.equals("Select text"))
    		selectText(false);
    	else if(cmd.equals("Cut"))
    		cut(false, false);
    	else if(cmd.equals("Copy"))
    		copy(false, false);
    	else if(cmd.equals("Cut all"))
    		cut(true, false);
    	else if(cmd.equals("Copy all"))
    		copy(true, false);
    	else if(cmd.equals("Paste"))
    		paste();
    	else if(cmd.equals("Input Method"))
    		inputMethod(false);
    	else if(cmd.equals("Add to Dictionary"))
    		addToDictionary(false);
    	else if(cmd.equals("Smart Copy Cell"))
			copyCell(false, true);
    	else if(cmd.equals("Smart Copy Row"))
			copyRow(false);
    	else if(cmd.equals("Smart Copy Column"))
			copyCol(false);
    	else if(cmd.equals("Smart Paste Cell"))
			pasteCell(null, true);
    	else if(cmd.equals("Smart Paste Row"))
			pasteRow(null);
    	else if(cmd.equals("Smart Paste Column"))
			pasteCol(null);
        else if(cmd.equals("Dial"))
            dialPhoneNumber();
    	Logger.outdent();
    }
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		mLogger.v(1, "onCreateContextMenu", "begin");
		// Focus is taken first so the focused row and column read below belong to the long-pressed
		// view.
		v.requestFocus();
	
		mTipsManager.showTip("COPY_PASTE", false);
		mTipsManager.showTip("NEW_ALT_CONTEXTUAL_MENU", false);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, COPY_CELL_CONTEXT_ID, 0, "Smart Copy Cell"); //add(int groupId, int itemId, int order, CharSequence title)
		menu.add(0, COPY_ROW_CONTEXT_ID, 0, "Smart Copy Row"); //add(int groupId, int itemId, int order, CharSequence title)
		menu.add(0, COPY_COL_CONTEXT_ID, 0, "Smart Copy Column"); //add(int groupId, int itemId, int order, CharSequence title)
		
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// At most one paste item is offered, chosen by the clipboard's type prefix. A column clip
		// uses a newline after its tag, whereas cell and row clips use a tab. Clips with any other
		// prefix offer no paste.
		if(clipboardManager.hasText())
		{
		    String clip = clipboardManager.getText().toString();
			if(clip.startsWith("CEL\t"))
				menu.add(0, PASTE_CELL_CONTEXT_ID, 0, "Smart Paste Cell"); //add(int groupId, int itemId, int order, CharSequence title)
			else if(clip.startsWith("ROW\t"))
				menu.add(0, PASTE_ROW_CONTEXT_ID, 0, "Smart Paste Row"); //add(int groupId, int itemId, int order, CharSequence title)
			else if(clip.startsWith("COL\n"))
				menu.add(0, PASTE_COL_CONTEXT_ID, 0, "Smart Paste Column"); //add(int groupId, int itemId, int order, CharSequence title)
		}
		
		int focusedRow = getFocusedRowIdx();
        int focusedCol = getFocusedColIdx();
		Cell cell = getCell(focusedRow, focusedCol, true);
		// Dial is offered only when the focused cell exists and has content.
		if(cell != null && !cell.isContentBlank())
		{
			menu.add(0, DIAL_PHONE_NUMBER_CONTEXT_ID, 0, "Dial"); //add(int groupId, int itemId, int order, CharSequence title)
		}
		
		Logger.outdent();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// If building a dialog throws, the error is logged and shown, and null is returned. Ids
		// not listed here also return null.
		Dialog dlog = null;
		try
		{
			switch(id)
			{
			 case DLOG_INDETERMINATE_PROGRESS_ID:
				 // Id 1 is a spinner with no known length. Id 2 is a horizontal bar whose progress
				 // is set elsewhere.
				 dlog = new ProgressDialog(this);
				 ((ProgressDialog)dlog).setIndeterminate(true);
	    		 dlog.setOnCancelListener(this);
	    		 break;
			 case DLOG_DETERMINATE_PROGRESS_ID:
				 dlog = new ProgressDialog(this);
	    		 ((ProgressDialog)dlog).setIndeterminate(false);
	    		 ((ProgressDialog)dlog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		 dlog.setOnCancelListener(this);
	    		 dlog.setTitle("Progress");
	    		 break;
			 case DLOG_IMPORT_TYPE_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Please specify file-type:");
				 break;
			 case DLOG_IMPORT_FILE_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle(Read.mPublicPath + "contains...");
				 break;
			 case DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Choose a sheet...");
				 break;
			 case DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Choose a color method...");
				 break;
			 case DLOG_EXPORT_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a method...");
				 break;
			 case DLOG_TIMESTAMP_FORMAT_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a timestamp format...");
				 break;
			 case DLOG_BARCODE_RESULT_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Barcode scan result...");
				 break;
			 case DLOG_BARCODE_PRODUCT_NAMES_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a product name...");
				 break;
			 case DLOG_LOCATION_PROVIDER_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a location provider...");
				 break;
			 case DLOG_LOCATION_FORMAT_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a location format...");
				 break;
			 case DLOG_FUNCTION_FAMILY_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a family...");
				 break;
			 case DLOG_FUNCTION_CHOOSER_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a function...");
				 break;
			 case DLOG_SORT_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Sort...");
				 break;
			 case DLOG_FREEZE_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Freeze row/col headers...");
				 break;
			 case DLOG_ALT_CONTEXTUAL_MENU_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Alt contextual menu...");
				 break;
			 case DLOG_FILL_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Fill setup...");
				 break;
			 case DLOG_PLOT_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Plot setup...");
				 break;
			 case DLOG_FORMAT_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Format...");
				 break;
			 case DLOG_LOCK_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Lock...");
				 break;
			 case DLOG_INSERT_DELETE_SETUP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Insert/Delete Rows/Columns...");
				 break;
			 case DLOG_PREF_DELAY_WARNING_ID:
		    	 // The warning dialogs are not cancelable, so the user must pick a button.
		    	 dlog = new AlertDialog.Builder(this).setCancelable(false)
		    	 .setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 // On OK, scale-one column widths are reset before the preferences screen
		    			 // opens with request code 2.
		    			 setResult(RESULT_OK);
		    			 if(mTable != null)
		    				 mTable.resetScaleOneColumnWidths();
		    	 		 mPrefsIntent = new Intent(mSelf, PreferencesActivity.class);
		    	 		 startActivityForResult(mPrefsIntent, 2);
		    		 }
		    	 }
		    	 )
		    	 .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 setResult(RESULT_CANCELED);
		    		 }
		    	 }
		    	 )
		    	 .setTitle("Warning")
		    	 .setMessage("")
		    	 .create();
		    	 break;
			 case DLOG_PLOT_DELAY_WARNING_ID:
		    	 dlog = new AlertDialog.Builder(this).setCancelable(false)
		    	 .setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 setResult(RESULT_OK);
		    	 		 // On OK, this opens the plot setup dialog (id 55).
		    	 		 showDialogOnMainThread(DLOG_PLOT_SETUP_ID);
		    		 }
		    	 }
		    	 )
		    	 .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 setResult(RESULT_CANCELED);
		    		 }
		    	 }
		    	 )
		    	 .setTitle("Warning")
		    	 .setMessage("")
		    	 .create();
		    	 break;
			 case DLOG_FORMAT_HINT_ID:
		    	 dlog = new AlertDialog.Builder(this).setCancelable(false)
		    	 .setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 setResult(RESULT_OK);
		    		 }
		    	 }
		    	 )
		    	 .setTitle("Hint")
		    	 .setMessage("When targeting a row or column, formatting will apply to the MAX of EITHER" +
		    	 		" the furthest right/down nonempty cell OR the selected cell. So, to target" +
		    	 		" past the nonempty end of a row or column, first select the" +
		    	 		" furthest right/down intended (empty) cell. For example, if A9 and B9 are" +
		    	 		" nonempty, but you wish to format row 9 out to column E," +
		    	 		" first select E9, then format.")
		    	 .create();
		    	 break;
			 case DLOG_PROGRESS_CANCEL_SAVE_ID:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setPositiveButton("Exit and Save", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 setResult(RESULT_OK);
						 dismissDialog(DLOG_PROGRESS_CANCEL_SAVE_ID);
						 mActiveDialog = null;
						 // The new name is built from the table name field plus "_canceled". When
						 // that file exists, the number 2, then 3 and upward, is inserted. For
						 // table "T": T_canceled_X_shsp.txt, then T_canceled_2_X_shsp.txt, where X
						 // is the current format tail. The loop stops only when it finds a name
						 // that is free.
						 EditText tableNameET = (EditText)findViewById(R.id.tableName);
			    		 String tablename = tableNameET.getText().toString().trim();
			    		 tablename += "_canceled";
						 String filename = tablename + "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
						 int suffix = 2;
						 boolean fileExists;
						 do
						 {
							 String filepath = Read.mPublicPath + filename;
							 File file = new File(filepath);
							 fileExists = file.exists();
							 if(fileExists)
							 {
								 filename = tablename + "_" + Integer.toString(suffix++)+ "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
							 }
						 }
						 while(fileExists);
						 // The extension and format tail are stripped again, so the field holds
						 // only the table name, for example T_canceled_2.
						 tablename = Read.removeFileFormatVersionTail(Read.removeExtension(filename));
						 tableNameET.setText(tablename);
	    	    		 // The flag and the table name are set before the back press is simulated,
	    	    		 // because onKeyDown runs immediately and reads them.
	    	    		 mFatalOperationCancelation = false;
	    	    		 onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					 }
				 }
				 )
				 .setNegativeButton("Exit without Saving", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 dismissDialog(DLOG_PROGRESS_CANCEL_SAVE_ID);
						 mActiveDialog = null;
						 setResult(RESULT_OK);
						 SpreadSheetActivity.this.finish();
					 }
				 }
				 )
				 .setTitle("Operation Canceled...")
				 .setMessage("Canceling the current operation is permitted so as to enable escape from a frozen situation, but" +
				 		" doing so potentially leaves the internal table corrupted." +
						" Consequently, Shead Spreet must now exit to the table list." +
						" The current table, corrupt or not, may be saved to a filename suffixed with 'canceled' if you want." +
						" The last saved version will remain intact.\n")
				 .create();
		    	 break;
			 case DLOG_PROGRESS_CANCEL_NO_SAVE_ID:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setNegativeButton("OK", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 // The table was never built, so nothing can be saved; OK only leaves the
						 // activity.
						 dismissDialog(DLOG_PROGRESS_CANCEL_NO_SAVE_ID);
						 mActiveDialog = null;
						 setResult(RESULT_OK);
						 SpreadSheetActivity.this.finish();
					 }
				 }
				 )
				 .setTitle("Operation Canceled...")
				 .setMessage("Canceling the current operation is permitted so as to enable escape from a frozen situation, but" +
				 		" doing so has left the table unbuilt (completely empty, which can happen if you cancel a 'read' operation)." +
						" Consequently, Shead Spreet must now exit to the table list." +
						" The original file will remain intact.\n")
				 .create();
		    	 break;
			 case DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setPositiveButton("Exit and Save", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 setResult(RESULT_OK);
						 dismissDialog(DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID);
						 mActiveDialog = null;
						 // The tail is taken from the file already on disk, not from the current
						 // preference. It is used only for the numbered candidates; the first
						 // candidate uses the current tail.
						 String ffvTail = Read.getFileFormatVersionTail(mFilename);
			    		 String tablename = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
			    		 tablename += "_canceled";
						 String filename = tablename + "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
						 int suffix = 2;
						 boolean fileExists;
						 do
						 {
							 String filepath = Read.mPublicPath + filename;
							 File file = new File(filepath);
							 fileExists = file.exists();
							 if(fileExists)
							 {
								 filename = tablename + "_" + Integer.toString(suffix++) + ffvTail + "_shsp.txt";
							 }
						 }
						 while(fileExists);
						 // The partly written file is moved aside under the unique "_canceled"
						 // name, leaving mFilename free for a fresh save.
						 Write.renameFile(mFilename, filename);
	    	    		 mFatalOperationCancelation = false;
	    	    		 // The table is marked as changed so the simulated back press writes it
	    	    		 // again from scratch.
	    	    		 mContentsChangedSinceLastSave = true;
	    	    		 onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					 }
				 }
				 )
				 .setNegativeButton("Exit without Saving", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 dismissDialog(DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID);
						 mActiveDialog = null;
						 String ffvTail = Read.getFileFormatVersionTail(mFilename);
			    		 String tablename = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));
			    		 tablename += "_canceled";
						 String filename = tablename + "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
						 int suffix = 2;
						 boolean fileExists;
						 do
						 {
							 String filepath = Read.mPublicPath + filename;
							 File file = new File(filepath);
							 fileExists = file.exists();
							 if(fileExists)
							 {
								 filename = tablename + "_" + Integer.toString(suffix++) + ffvTail + "_shsp.txt";
							 }
						 }
						 while(fileExists);
						 // Even without a resave, the incomplete file is still renamed so its
						 // "_canceled" suffix marks it as suspect.
						 Write.renameFile(mFilename, filename);
	    	    		 setResult(RESULT_OK);
	    	    		 finish();
					 }
				 }
				 )
				 .setTitle("Operation Canceled...")
				 .setMessage("Canceling a save operation is permitted, but" +
				 		" doing so almost certainly corrupts (or leaves incomplete) the saved file." +
						" The filename will be altered with a 'canceled' suffix." +
						" Would you like to resave to another file from scratch?\n")
				 .create();
		    	 break;
			 case SplashScreenActivity.DLOG_HELP_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Help...");
				 break;
			 case SplashScreenActivity.DLOG_HELP_SECTION_ID:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Help...");
				 break;
			 case SplashScreenActivity.DLOG_VERSION_HISTORY_ID:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Version History...");
				 break;
			 case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Version History...");
				 break;
			 case DLOG_SHOW_ERR_LOG_ID:
				 dlog = new Dialog(this);
				 dlog.setTitle("Err log");
				 break;
			}
		}
		catch(Exception ex)
		{
			Write.writeErrLog("Exception while creating dialog id " + id, ex);
			showExceptionError("Exception error occurred while creating dialog.", ex);
		}
		return dlog;
	} // If the user sets text sizes in a table bigger than the default text size we will only show this warning once

	protected enum CellType {
		ROW_HEADER,
		COL_HEADER,
		DATA
	}
	
	/**
	 * This refills each dialog's content every time it is about to be shown, based on the current
	 * table, focus and saved fields. All list dialogs send their clicks to this activity's
	 * onItemClick.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			switch(id) {
				case DLOG_INDETERMINATE_PROGRESS_ID:
					// The progress dialog reference is kept for later updates. mProgressDialogMsg
					// must be set before showDialog, since it is read here.
					mIndeterminateProgressDialog = dialog;
					((ProgressDialog)mIndeterminateProgressDialog).setIndeterminate(true);
					((ProgressDialog)mIndeterminateProgressDialog).setMessage(mProgressDialogMsg);
					mDialogMode = id;
					break;
				case DLOG_DETERMINATE_PROGRESS_ID:
					// Each prepare resets the bar to 0 of 100, so a reused dialog never shows the
					// previous run's progress.
					mDeterminateProgressDialog = dialog;
					((ProgressDialog)mDeterminateProgressDialog).setIndeterminate(false);
					((ProgressDialog)mDeterminateProgressDialog).setMax(100);
					((ProgressDialog)mDeterminateProgressDialog).setProgress(0);
					((ProgressDialog)mDeterminateProgressDialog).setSecondaryProgress(0);
					((ProgressDialog)mDeterminateProgressDialog).setTitle(mProgressDialogMsg);
					((ProgressDialog)mDeterminateProgressDialog).setMessage(mProgressDialogMsg);
					mDialogMode = id;
					break;
				case DLOG_IMPORT_TYPE_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						for(String type : Read.mImportableTypes) {
							Map<String, String> datum = new HashMap<String, String>(1);
							datum.put("Type", type);
							data.add(datum);
						}
						String[] from = {"Type"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						mDialogMode = id;
					}
					break;
				case DLOG_IMPORT_FILE_CHOOSER_ID:
					{
						File[] files = TableListActivity.getFullDatabaseFileList();
						// Files are sorted by name before filtering, so the list is shown in
						// comparator order.
						Arrays.sort(files, new TableListActivity.FileNameComparator());
						List<String> fileList = new ArrayList<String>();
						for(File file : files) {
							String filename = file.getName();
							String fileExt = Read.getExtension(filename);
							// Entries with an empty name, a leading '.', or an extension that Read
							// reports as not importable are left out of the list.
							if(filename.length() > 0 && filename.charAt(0) != '.' && Read.isImportableExtension(fileExt) != Read.Importability.NO) { // Skip hidden files
								fileList.add(filename);
							}
						}
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						for(String filename : fileList) {
							Map<String, String> datum = new HashMap<String, String>(1);
							datum.put("FileName", filename);
							data.add(datum);
						}
						String[] from = {"FileName"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						mDialogMode = id;
					}
					break;
				case DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						String[] sheetnames = Read.getExcelWorkbookSheetNames();
						// Every sheet name gets exactly one row, including empty sheets, so list
						// positions stay in step with the order returned by
						// getExcelWorkbookSheetNames.
						for(String sheetname : sheetnames) {
							int[] dim = Read.getExcelWorkbookSheetDim(sheetname);
							if(dim != null && dim.length > 0 && dim[0] > 0 && dim[1] > 0) {
								// A blank sheet name is shown as "Unnamed sheet", followed by its
								// size as rows by columns, for example "(12R x 4C)".
								sheetname = sheetname.length() > 0 ? sheetname : "Unnamed sheet";
								sheetname = sheetname + " ("+dim[0]+"R x "+dim[1]+"C)";
								Map<String, String> datum = new HashMap<String, String>(1);
								datum.put("SheetName", sheetname);
								data.add(datum);
							}
							else {
								sheetname = sheetname.length() > 0 ? sheetname : "Unnamed sheet";
								sheetname = sheetname + " (empty sheet, cannot be opened)";
								Map<String, String> datum = new HashMap<String, String>(1);
								datum.put("SheetName", sheetname);
								data.add(datum);
							}
						}
						String[] from = {"SheetName"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						mDialogMode = id;
					}
					break;
				case DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						for(String colorMethod : Read.mExcelImportColorMethods) {
							Map<String, String> datum = new HashMap<String, String>(1);
							datum.put("ColorMethod", colorMethod);
							data.add(datum);
						}
						String[] from = {"ColorMethod"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						mDialogMode = id;
					}
					break;
				case DLOG_EXPORT_SETUP_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.export_setup);
						Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.exportMethod);

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Write.mExportMethods);
				        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        spinner.setAdapter(adapter);
				        spinner.setOnItemSelectedListener(
				        	new AdapterView.OnItemSelectedListener() {
				        		@Override
				        		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				        			TextView tv = (TextView)arg1;
				        			String str = tv.getText().toString();
				        			// Image exports always evaluate formulas
				        			if(str.equals("FILE: Image (.png)") || str.equals("EMAIL: Image or pic-msg")) {
				        				CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.evalFormulas);
				        				boolean evalFormulasChecked = checkBox.isChecked();
				        				if(!evalFormulasChecked) {
				        					showToast("When exporting a table as an image, formulas must be evaluated.", true);
				        					checkBox.setChecked(true);
				        					checkBox.invalidate();
				        				}
				        				// For image exports the box is forced on and disabled.
				        				// Other methods re-enable it but leave its checked state
				        				// as it was.
				        				checkBox.setEnabled(false);
				        			}
				        			else {
				        				CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.evalFormulas);
				        				checkBox.setEnabled(true);
				        			}
				        		}
				        		@Override
				        		public void onNothingSelected(AdapterView<?> arg0) {
				        			CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.evalFormulas);
				        			checkBox.setEnabled(true);
				        		}
				        	}
				        );
				        CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.evalFormulas);
				        checkBox.setOnCheckedChangeListener(
				    		new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// This is a second guard. Unchecking while an image method is
									// selected re-checks the box at once.
									if(!isChecked) {
										Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.exportMethod);
										TextView tv = (TextView)spinner.getSelectedView();
										String str = tv.getText().toString();
										if(str.equals("FILE: Image (.png)") || str.equals("EMAIL: Image or pic-msg")) {
											showToast("When exporting a table as an image, formulas must be evaluated.", true);
											CheckBox checkBox = (CheckBox)buttonView;
											checkBox.setChecked(true);
											checkBox.invalidate();
										}
									}
								}
				    		}
				        );
				        Button button = (Button)dialog.findViewById(R.id.Export);
						button.setOnClickListener(
							new View.OnClickListener() {
	            				public void onClick(View v) {
	            					// All values are read before dismissDialog and before
	            					// mActiveDialog is cleared, because the later findViewById
	            					// calls go through mActiveDialog. The other OK handlers follow
	            					// the same order.
	            					Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.exportMethod);
	            					TextView tv = (TextView)spinner.getSelectedView();
	            					String method = tv.getText().toString();
	            					CheckBox checkbox = (CheckBox)mActiveDialog.findViewById(R.id.evalFormulas);
	            					boolean doEval = checkbox.isChecked();
	            					dismissDialog(DLOG_EXPORT_SETUP_ID);
	        						mActiveDialog = null;
	            					
	            					exportFile(method, doEval);
	            				}
							}
						);
						mDialogMode = id;
					}
					break;
				case DLOG_TIMESTAMP_FORMAT_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						
						Map<String, String> datum;
						datum = new HashMap<String, String>(1);
						datum.put("TimestampFormat", "Same cell");
						data.add(datum);
						
						datum = new HashMap<String, String>(1);
						datum.put("TimestampFormat", "Two columns");
						data.add(datum);
						
						datum = new HashMap<String, String>(1);
						datum.put("TimestampFormat", "Two rows");
						data.add(datum);
						
						String[] from = {"TimestampFormat"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						
						// mCal must be set before this dialog is shown. The month is offset by one
						// because Calendar months count from 0. Only minutes and seconds are
						// zero-padded, so a time reads like "9:05:07".
						String title = ""+mCal.get(GregorianCalendar.YEAR)+"/"+(mCal.get(GregorianCalendar.MONTH)+1)+"/"+mCal.get(GregorianCalendar.DAY_OF_MONTH)+" "+
						mCal.get(GregorianCalendar.HOUR_OF_DAY)+":"+(mCal.get(GregorianCalendar.MINUTE) < 10 ? "0" : "")+mCal.get(GregorianCalendar.MINUTE)+":"+
						(mCal.get(GregorianCalendar.SECOND) < 10 ? "0" : "")+mCal.get(GregorianCalendar.SECOND);
						title += ". Choose format...";
						dialog.setTitle(title);

						mDialogMode = id;
					}
					break;
				case DLOG_BARCODE_RESULT_CHOOSER_ID:
					mActiveDialog = dialog;
					mActiveDialog.setContentView(R.layout.barcode_result_proc);
					// The content view is set before the chooser runs, so it can find its widgets
					// in this dialog.
					processBarcodeResultChooser(dialog);
					mDialogMode = id;
					break;
				case DLOG_BARCODE_PRODUCT_NAMES_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						// The product names come from mBarcodeProductNames, which must be filled
						// before this dialog is shown.
						for(String productName : mBarcodeProductNames) {
							Map<String, String> datum;
							datum = new HashMap<String, String>(1);
							datum.put("ProductName", productName);
							data.add(datum);
						}
						String[] from = {"ProductName"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						mDialogMode = id;
					}
					break;
				case DLOG_LOCATION_PROVIDER_CHOOSER_ID:
					try {
						LocationManager locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						// If the location service or its providers are missing, an error is shown
						// instead of content and mDialogMode is not updated.
						if(locMan != null) {
							List<String> providers = locMan.getAllProviders();
							if(!providers.isEmpty()) {
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								for(String providerName : providers) {
									Map<String, String> datum;
									datum = new HashMap<String, String>(1);
									datum.put("ProviderName", providerName);
									data.add(datum);
								}
								String[] from = {"ProviderName"};
								int[] to = {R.id.text1};
								ListView listView = new ListView(this);
								SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
								listView.setAdapter(listAdapter);
								listView.setOnItemClickListener(this);
								dialog.setContentView(listView);
								
								mDialogMode = id;
							}
							else
								showError("No location providers found (perhaps your device does not support location detection). If you believe this is an error, please contact the developer so it can be fixed. Thank you.");
						}
						else
							showError("No location service found (perhaps your device does not support services). If you believe this is an error, please contact the developer so it can be fixed. Thank you.");
					}
					catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				case DLOG_LOCATION_FORMAT_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						
						Map<String, String> datum;
						datum = new HashMap<String, String>(1);
						datum.put("LocationFormat", "Same cell");
						data.add(datum);
						
						datum = new HashMap<String, String>(1);
						datum.put("LocationFormat", "Two columns");
						data.add(datum);
						
						datum = new HashMap<String, String>(1);
						datum.put("LocationFormat", "Two rows");
						data.add(datum);
						
						String[] from = {"LocationFormat"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						
						// Integer division truncates: 150 minutes shows "2 hours", 1500 shows "1
						// day", 1 shows "1 minute", and 0 shows "0 minutes".
						int hours = mLocAgeMins/60;
						int days = mLocAgeMins/1440;
						String title = "Loc age: ";
						if(days > 0)
							title += days + " day" + (days > 1 ? "s" : "");
						else if(hours > 0)
							title += hours + " hour" + (hours > 1 ? "s" : "");
						else
							title += mLocAgeMins + " minute" + (mLocAgeMins != 1 ? "s" : "");
						title += ". Choose format...";
						dialog.setTitle(title);

						mDialogMode = id;
					}
					break;
				case DLOG_FUNCTION_FAMILY_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						
						Map<String, String> datum;
						for(String str : Formula.mFunctionFamilyNames) {
							datum = new HashMap<String, String>(1);
							datum.put("FunctionFamily", str);
							data.add(datum);
						}
						
						String[] from = {"FunctionFamily"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						
						mDialogMode = id;
					}
					break;
				case DLOG_FUNCTION_CHOOSER_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						
						Map<String, String> datum;
						
						// mFunctionFamily must be set before this dialog is shown, since it
						// selects which function names are listed.
						String[] funcNames = Formula.getFunctionNames(mFunctionFamily);
						for(String str : funcNames) {
							datum = new HashMap<String, String>(1);
							datum.put("Function", str);
							data.add(datum);
						}
						
						String[] from = {"Function"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						
						mDialogMode = id;
					}
					break;
				case DLOG_ALT_CONTEXTUAL_MENU_ID:
					{
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						Map<String, String> datum;
						
						ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						int selectionStart = mCellEditor.getSelectionStart();
						int selectionEnd = mCellEditor.getSelectionEnd();
						// 0: editor is empty, 1: text without selection, 2: text with a selection
						int selectionState = 0;
						// The editor's text and selection decide which edit items appear. An empty
						// editor offers only the smart items, plus Paste and Dial when the
						// clipboard has text.
						if(mCellEditor.getText().toString().length() > 0) {
							if(selectionEnd == selectionStart)
								selectionState = 1;
							else
								selectionState = 2;
						}
						
						String str;
						if(selectionState == 1 || selectionState == 2) {
							str = "Select all";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						
						if(selectionState == 1) {
							str = "Cut all";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						else if(selectionState == 2) {
							str = "Cut";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						
						if(selectionState == 1) {
							str = "Copy all";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						else if(selectionState == 2) {
							str = "Copy";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						
						if(cm.hasText()) {
							str = "Paste";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						
						str = "Smart Copy Cell";
						datum = new HashMap<String, String>(1);
						datum.put("AltContextMenuOpt", str);
						data.add(datum);
	
						str = "Smart Copy Row";
						datum = new HashMap<String, String>(1);
						datum.put("AltContextMenuOpt", str);
						data.add(datum);
	
						str = "Smart Copy Column";
						datum = new HashMap<String, String>(1);
						datum.put("AltContextMenuOpt", str);
						data.add(datum);
	
						if(cm.hasText()) {
							String txt = cm.getText().toString();
							// The clipboard prefix picks at most one smart-paste item. The row and
							// cell prefixes end in a tab, while the column prefix ends in a
							// newline.
							if(txt.startsWith("CEL\t")) {
								str = "Smart Paste Cell";
								datum = new HashMap<String, String>(1);
								datum.put("AltContextMenuOpt", str);
								data.add(datum);
							}
							else if(txt.startsWith("ROW\t")) {
								str = "Smart Paste Row";
								datum = new HashMap<String, String>(1);
								datum.put("AltContextMenuOpt", str);
								data.add(datum);
							}
							else if(txt.startsWith("COL\n")) {
								str = "Smart Paste Column";
								datum = new HashMap<String, String>(1);
								datum.put("AltContextMenuOpt", str);
								data.add(datum);
							}
							
							// Dial is offered whenever the clipboard holds any text, whatever its
							// prefix.
							str = "Dial";
							datum = new HashMap<String, String>(1);
							datum.put("AltContextMenuOpt", str);
							data.add(datum);
						}
						
						String[] from = {"AltContextMenuOpt"};
						int[] to = {R.id.text1};
						ListView listView = new ListView(this);
						SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);
						listView.setAdapter(listAdapter);
						listView.setOnItemClickListener(this);
						dialog.setContentView(listView);
						
						mDialogMode = id;
					}
					break;
				case DLOG_SORT_SETUP_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.sort_setup);
						Button button = (Button)dialog.findViewById(R.id.PerformSort);
						button.setOnClickListener(
							new View.OnClickListener() {
	        					public void onClick(View v) {
	    							RadioButton radioButton = (RadioButton)mActiveDialog.findViewById(R.id.sortRow);
	    							boolean sortRows = radioButton.isChecked();
	    							radioButton = (RadioButton)mActiveDialog.findViewById(R.id.increasing);
	    							boolean sortIncreasing = radioButton.isChecked();
	    							CheckBox checkbox = (CheckBox)mActiveDialog.findViewById(R.id.allRowsCols);
	    							boolean allRowsCols = checkbox.isChecked();

	    							dismissDialog(DLOG_SORT_SETUP_ID);
	    							mActiveDialog = null;
	    							
	    							sort(sortRows, sortIncreasing, allRowsCols);
	        					}
	    					}
						);
					}
					break;
				case DLOG_FREEZE_SETUP_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.freeze_setup);
						
						CheckBox checkbox = (CheckBox)mActiveDialog.findViewById(R.id.freezeRows);
						// The checkboxes start from the view's current freeze state, so pressing
						// OK without changes reapplies the same state.
						checkbox.setChecked(mView.getFreezeRows());
						checkbox = (CheckBox)mActiveDialog.findViewById(R.id.freezeCols);
						checkbox.setChecked(mView.getFreezeCols());
						
						Button button = (Button)dialog.findViewById(R.id.OK);
						button.setOnClickListener(
							new View.OnClickListener() {
	        					public void onClick(View v) {
	        						CheckBox checkbox = (CheckBox)mActiveDialog.findViewById(R.id.freezeRows);
	        						boolean freezeRowHeaders = checkbox.isChecked();
	        						checkbox = (CheckBox)mActiveDialog.findViewById(R.id.freezeCols);
	        						boolean freezeColHeaders = checkbox.isChecked();
	        						
	    							dismissDialog(DLOG_FREEZE_SETUP_ID);
	    							
	        						mActiveDialog = null;
	        						
	        						mView.freezeRowsCols(freezeRowHeaders, freezeColHeaders);
	        					}
	    					}
						);
					}
					break;
				case DLOG_PLOT_SETUP_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.plot_setup);
						Button button = (Button)dialog.findViewById(R.id.PerformPlot);
						button.setOnClickListener(
							new View.OnClickListener() {
	        					public void onClick(View v) {
	    							RadioButton radioButton = (RadioButton)mActiveDialog.findViewById(R.id.plotRows);
	    							boolean plotRows = radioButton.isChecked();
	    							// -1 is the sentinel for an invalid range. Any failed parse,
	    							// out-of-table index or reversed range leaves or sets
	    							// firstRowOrCol to -1, which reports an error instead of
	    							// plotting.
	    							int firstRowOrCol = -1;
	    							int lastRowOrCol = -1;
	    							if(plotRows) {
	    								EditText editText = (EditText)mActiveDialog.findViewById(R.id.firstRowOrCol);
	    								String txt = editText.getText().toString();
	    								try {
	    									// Rows are typed 1-based and stored 0-based, so "3"
	    									// becomes 2.
	    									firstRowOrCol = Integer.parseInt(txt) - 1;
	        							}
	        							catch(Exception e) {
	        							}
	    								editText = (EditText)mActiveDialog.findViewById(R.id.lastRowOrCol);
	    								txt = editText.getText().toString();
	    								try {
	    									lastRowOrCol = Integer.parseInt(txt) - 1;
	        							}
	        							catch(Exception e) {
	        							}
	    								if(firstRowOrCol < 0 || firstRowOrCol >= mTable.getNumRows() || lastRowOrCol < 0 || lastRowOrCol >= mTable.getNumRows())
	    									firstRowOrCol = -1;
	    								if(firstRowOrCol > lastRowOrCol)
	    									firstRowOrCol = -1;
	    							}
	    							else {
	    								EditText editText = (EditText)mActiveDialog.findViewById(R.id.firstRowOrCol);
	    								String colTag = editText.getText().toString();
	    								// Columns are typed as letter tags and converted with
	    								// alphaToColumn. The same bounds and order checks apply
	    								// against the column count.
	    								firstRowOrCol = Table.alphaToColumn(colTag);
	    								editText = (EditText)mActiveDialog.findViewById(R.id.lastRowOrCol);
	    								colTag = editText.getText().toString();
	    								lastRowOrCol = Table.alphaToColumn(colTag);
	    								if(firstRowOrCol < 0 || firstRowOrCol >= mTable.getNumCols() || lastRowOrCol < 0 || lastRowOrCol >= mTable.getNumCols())
	    									firstRowOrCol = -1;
	    								if(firstRowOrCol > lastRowOrCol)
	    									firstRowOrCol = -1;
	    							}
	        						CheckBox checkbox = (CheckBox)mActiveDialog.findViewById(R.id.firstDataXAxis);
	        						boolean firstRowColXAxis = checkbox.isChecked();
	    							checkbox = (CheckBox)mActiveDialog.findViewById(R.id.plotFullYAxis);
	    							boolean fullYAxis = checkbox.isChecked();
	    							
	    							dismissDialog(DLOG_PLOT_SETUP_ID);

	    							mActiveDialog = null;
	       						
		        					if(firstRowOrCol != -1)
		        						plot(plotRows, firstRowOrCol, lastRowOrCol, firstRowColXAxis, fullYAxis);
		        					else
		        						showError("Rows or columns out of bounds");
	        					}
	    					}
						);
						mDialogMode = id;
					}
					break;
				case DLOG_FORMAT_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.format);

						int focusedRow = getFocusedRowIdx();
						int focusedCol = getFocusedColIdx();
						// If the focused cell does not exist, the layout is set but no controls
						// are filled in or wired, including the OK button.
						Cell cell = mTable.getCell(focusedRow, focusedCol, false);
						if(cell != null) {
							// The counters are reset on every prepare of the format dialog, so
							// changes are tracked per opening and never carry over from a previous
							// one.
							for(int i=0; i<mFormatItemHitCount.length; i++)
								mFormatItemHitCount[i] = 0;
							// These items are changed once by their own setup, so start them one lower
							mFormatItemHitCount[6] = mFormatItemHitCount[2] = mFormatItemHitCount[0] = -1;
							
							Button button = (Button)dialog.findViewById(R.id.targetDescHint);
	        				button.setOnClickListener(
	    						new View.OnClickListener() {
               						public void onClick(View v) { // Target Desc Hint Button
               							showDialog(DLOG_FORMAT_HINT_ID);
	                				}
	    						}
	        				);
	        				
							CellAppearance cellAppearance = cell.getCellAppearance();
	
							Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.format);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Cell.CELL_FORMAT_STRS);
					        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        spinner.setAdapter(adapter);

					        spinner.setSelection(cell.getFormatIdx());
					        spinner.setOnItemSelectedListener(
					        	new AdapterView.OnItemSelectedListener() {
					        		@Override
					        		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { // Format Spinner
					        			TextView tv = (TextView)arg1;
					        			String format = tv.getText().toString();

					    				Cell.Format val = Cell.formatStrToFormat(format);
					        			
					        			CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.precisionUnconstrained);
					        			// The unconstrained box and the precision field belong to
					        			// the NUMCURR format only. For other formats, the
					        			// placeholder text is shown in their place.
					        			checkBox.setVisibility(val == Cell.Format.NUMCURR ? View.VISIBLE : View.GONE);

					        			EditText editText = (EditText)mActiveDialog.findViewById(R.id.precision);
					        			boolean visible = val == Cell.Format.NUMCURR ? true : false;
					        			
					        			if(val == Cell.Format.NUMCURR) {
	        								mTipsManager.showTip("CELL_FORMAT_CHAR_RESTRICTION2", false);
					        			}
					        			
					        			// A checked "unconstrained" box keeps the precision field
					        			// hidden even for NUMCURR.
					        			if(checkBox.isChecked())
					        				visible = false;
					        			editText.setVisibility(visible ? View.VISIBLE : View.GONE);
					        			TextView placeHolder = (TextView)mActiveDialog.findViewById(R.id.precisionPlaceholder);
					        			placeHolder.setVisibility(val == Cell.Format.NUMCURR ? View.GONE : View.VISIBLE);

					        			if(mActiveDialog != null) {
					        				// The counter starts at -1 so that the onItemSelected
					        				// fired for the initial selection only brings it to 0.
					        				// Only a later, user-made choice pushes it above 0,
					        				// turns the label red and marks the format as changed.
					        				++mFormatItemHitCount[0];
					        				if(mFormatItemHitCount[0] > 0) {
					        					TextView tv0 = (TextView)mActiveDialog.findViewById(R.id.formatDesc);
					        					tv0.setTextColor(Color.RED);
					    						mTipsManager.showTip("PARTIAL_FORMATTING", false);
					        				}
					        			}
					        		}
					        		@Override
					        		public void onNothingSelected(AdapterView<?> arg0) {
					        			CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.precisionUnconstrained);
					        			checkBox.setVisibility(View.GONE);
					        			EditText editText = (EditText)mActiveDialog.findViewById(R.id.precision);
					        			editText.setVisibility(View.GONE);
					        			
					        			TextView placeHolder = (TextView)mActiveDialog.findViewById(R.id.precisionPlaceholder);
					        			placeHolder.setVisibility(View.VISIBLE);
					        		}
					        	}
					        );
							Cell.Format format = cell.getFormat();
		
							EditText editText;
							editText = (EditText)mActiveDialog.findViewById(R.id.precision);
							// A precision of -1 is shown as an empty field and as a checked
							// "unconstrained" box. The field itself is visible only for NUMCURR
							// with a fixed precision.
							editText.setText(cell.getFormatPrecision() >= 0 ? Integer.toString(cell.getFormatPrecision()) : "");
							boolean visible = true;
							if(format != Cell.Format.NUMCURR)
								visible = false;
							if(cell.getFormatPrecision() == -1)
								visible = false;
							editText.setVisibility(visible ? View.VISIBLE : View.GONE);
							editText.setOnClickListener(
		        					new View.OnClickListener() {
			    						public void onClick(View v) {
											if(mActiveDialog != null) {
										    	++mFormatItemHitCount[1];
										    	if(mFormatItemHitCount[1] > 0) {
										    		TextView tv1 = (TextView)mActiveDialog.findViewById(R.id.precisionDesc);
										    		tv1.setTextColor(Color.RED);
										    		mTipsManager.showTip("PARTIAL_FORMATTING", false);
									    		}
									    	}
			        					}
									}
							);
							TextView placeHolder = (TextView)mActiveDialog.findViewById(R.id.precisionPlaceholder);
							placeHolder.setVisibility(format != Cell.Format.NUMCURR ? View.VISIBLE : View.GONE);

		
							CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.precisionUnconstrained);
        					checkBox.setChecked(cell.getFormatPrecision() == -1);
		        			checkBox.setVisibility(format == Cell.Format.NUMCURR ? View.VISIBLE : View.GONE);
			        		checkBox.setOnCheckedChangeListener(
		    		    		new CompoundButton.OnCheckedChangeListener() {
		    		    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    				EditText editText = (EditText)mActiveDialog.findViewById(R.id.precision);
		    		    				editText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		    		    				
		    		    				if(mActiveDialog != null) {
		    								++mFormatItemHitCount[1];
		    								if(mFormatItemHitCount[1] > 0) {
		    									TextView tv1 = (TextView)mActiveDialog.findViewById(R.id.precisionDesc);
		    									tv1.setTextColor(Color.RED);
		    									mTipsManager.showTip("PARTIAL_FORMATTING", false);
		    								}
		    							}
		    		    			}
		    		    		}
		    		        );
				        	
					        spinner = (Spinner)mActiveDialog.findViewById(R.id.currencySign);
					        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Cell.CURRENCY_SIGNS_STR);
					        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        spinner.setAdapter(adapter1);
					        spinner.setSelection(cell.getCurrencySignIdx());
					        spinner.setOnItemSelectedListener(
					        	new AdapterView.OnItemSelectedListener() {
					        		@Override
					        		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { // Currency Sign Spinner
					        			if(mActiveDialog != null) {
											++mFormatItemHitCount[2];
											if(mFormatItemHitCount[2] > 0) {
												TextView tv2 = (TextView)mActiveDialog.findViewById(R.id.currencySignDesc);
												tv2.setTextColor(Color.RED);
												mTipsManager.showTip("PARTIAL_FORMATTING", false);
											}
										}
					        		}
					        		@Override
					        		public void onNothingSelected(AdapterView<?> arg0) {
					        		}
					        	}
					        );
					        placeHolder = (TextView)mActiveDialog.findViewById(R.id.currencySignPlaceholder);
					        placeHolder.setVisibility(View.GONE);

		        			CheckBox checkBox1 = (CheckBox)mActiveDialog.findViewById(R.id.serif);
		        			checkBox1.setChecked(cellAppearance.getSerif());
		    		        checkBox1.setOnCheckedChangeListener(
		    		    		new CompoundButton.OnCheckedChangeListener() {
		    		    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    				if(mActiveDialog != null) {
											++mFormatItemHitCount[3];
											if(mFormatItemHitCount[3] > 0) {
												CheckBox tv3 = (CheckBox)mActiveDialog.findViewById(R.id.serif);
												tv3.setTextColor(Color.RED);
												mTipsManager.showTip("PARTIAL_FORMATTING", false);
											}
										}
		    		    			}
		    		    		}
		    		        );
		    		        
		        			CheckBox checkBox2 = (CheckBox)mActiveDialog.findViewById(R.id.bold);
		        			checkBox2.setChecked(cellAppearance.getBold());
		        			checkBox2.setOnCheckedChangeListener(
		    		    		new CompoundButton.OnCheckedChangeListener() {
		    		    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    				if(mActiveDialog != null) {
											++mFormatItemHitCount[4];
											if(mFormatItemHitCount[4] > 0) {
												CheckBox tv4 = (CheckBox)mActiveDialog.findViewById(R.id.bold);
												tv4.setTextColor(Color.RED);
												mTipsManager.showTip("PARTIAL_FORMATTING", false);
											}
										}
		    		    			}
		    		    		}
		    		        );
		    		        
		        			checkBox2 = (CheckBox)mActiveDialog.findViewById(R.id.italic);
		        			checkBox2.setChecked(cellAppearance.getItalic());
		        			checkBox2.setOnCheckedChangeListener(
		    		    		new CompoundButton.OnCheckedChangeListener() {
		    		    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    				if(mActiveDialog != null) {
											++mFormatItemHitCount[5];
											if(mFormatItemHitCount[5] > 0) {
												CheckBox tv5 = (CheckBox)mActiveDialog.findViewById(R.id.italic);
												tv5.setTextColor(Color.RED);
												mTipsManager.showTip("PARTIAL_FORMATTING", false);
											}
										}
		    		    			}
		    		    		}
		    		        );
	
					        spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizeFixed);
					        adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PreferencesActivity.mFormatTextSizes);
					        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        spinner.setAdapter(adapter1);
					        int textSize = cellAppearance.getTextSize();
							// The search starts at 1 because entry 0 is the blank choice. If no
							// entry equals the cell's size, the loop ends past the array and the
							// last entry is selected instead.
							int idx = 1;
							for(; idx<PreferencesActivity.mFormatTextSizes.length; ++idx) {
								int sz = Integer.parseInt(PreferencesActivity.mFormatTextSizes[idx]);
								if(sz == textSize)
									break;
							}
							if(idx > PreferencesActivity.mFormatTextSizes.length-1)
								idx = PreferencesActivity.mFormatTextSizes.length-1;
							spinner.setSelection(idx);
							// The fixed and percent text size spinners exclude each other: only one may have a non-blank selection
							spinner.setOnItemSelectedListener(
					        	new AdapterView.OnItemSelectedListener() {
					        		@Override
					        		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { // Text Size Spinner
					        			// Position 0 is the blank entry. If the percent spinner is
					        			// also blank, the fixed spinner is moved to its first real
					        			// size, so at least one of the two always holds a value.
					        			if(arg2 == 0) {
					        				if(mActiveDialog != null) {
					        					Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizePercent);
					        					if(spinner.getSelectedItemPosition() == 0) {
					        						spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizeFixed);
					        						spinner.setSelection(1);
					        						spinner.requestLayout();
					        					}
					        				}
					        			}
					        			else {
					        				// A real fixed size was picked, so the percent spinner
					        				// is reset to blank. This keeps the two spinners
					        				// exclusive.
					        				if(mActiveDialog != null) {
					        					Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizePercent);
												spinner.setSelection(0);
												spinner.requestLayout();
											}
					        			}
			        					if(arg2 > 0) {
			        						if(mActiveDialog != null) {
			        							// Both text size spinners share counter 6. Only
			        							// non-blank picks count. A -1 is first lifted to 0
			        							// by the initial selection, so one programmatic
			        							// firing never marks the size as changed.
			        							if(mFormatItemHitCount[6] != -1) {
			        				        		++mFormatItemHitCount[6];
			        				        	}
			        				        	else
			        				        		mFormatItemHitCount[6] = 0;
			        							if(mFormatItemHitCount[6] > 0) {
			        								TextView tv4 = (TextView)mActiveDialog.findViewById(R.id.textSizeDesc);
			        								tv4.setTextColor(Color.RED);
			        								mTipsManager.showTip("PARTIAL_FORMATTING", false);
			        							}
			        						}
					        			}
					        		}
					        		@Override
					        		public void onNothingSelected(AdapterView<?> arg0) {
					        		}
					        	}
					        );
					        
					        spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizePercent);
					        adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PreferencesActivity.mFormatPercentTextSizes);
					        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        spinner.setAdapter(adapter1);
							// The percent spinner starts blank. Its initial onItemSelected has
							// position 0 and so neither touches counter 6 nor clears the fixed
							// size.
							spinner.setSelection(0);
							spinner.setOnItemSelectedListener(
					        	new AdapterView.OnItemSelectedListener() {
					        		@Override
					        		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { // Text Size Spinner
					        			// This mirrors the fixed-size listener. A blank percent
					        			// pick with a blank fixed size forces percent position 1,
					        			// and a real percent pick blanks the fixed size.
					        			if(arg2 == 0) {
					        				if(mActiveDialog != null) {
					        					Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizeFixed);
					        					if(spinner.getSelectedItemPosition() == 0) {
					        						spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizePercent);
					        						spinner.setSelection(1);
					        						spinner.requestLayout();
					        					}
					        				}
					        			}
					        			else {
					        				if(mActiveDialog != null) {
					        					Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.textSizeFixed);
												spinner.setSelection(0);
												spinner.requestLayout();
											}
					        			}
			        					if(arg2 > 0) {
			        						if(mActiveDialog != null) {
			        							if(mFormatItemHitCount[6] != -1) {
			        				        		++mFormatItemHitCount[6];
			        				        	}
			        				        	else
			        				        		mFormatItemHitCount[6] = 0;
			        							if(mFormatItemHitCount[6] > 0) {
			        								TextView tv4 = (TextView)mActiveDialog.findViewById(R.id.textSizeDesc);
			        								tv4.setTextColor(Color.RED);
			        								mTipsManager.showTip("PARTIAL_FORMATTING", false);
			        							}
			        						}
					        			}
					        		}
					        		@Override
					        		public void onNothingSelected(AdapterView<?> arg0) {
					        		}
					        	}
					        );
		        			
		    				CheckBox checkBox3 = (CheckBox)mActiveDialog.findViewById(R.id.autoColor);
		    		        checkBox3.setChecked(cellAppearance.getAutoColorState());
		        			checkBox3.setOnCheckedChangeListener(
		        				new CompoundButton.OnCheckedChangeListener() {
		        		    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        		    			TextView colorFG = (TextView)mActiveDialog.findViewById(R.id.colorFG);
		        		    			// Auto colour hides both swatches. The picked colours are
		        		    			// kept but replaced by null when OK is pressed.
		        		    			colorFG.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		        		    			colorFG = (TextView)mActiveDialog.findViewById(R.id.colorBG);
		        		    			colorFG.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		        		    			
		    							if(mActiveDialog != null) {
		    								++mFormatItemHitCount[7];
		    								if(mFormatItemHitCount[7] > 0) {
		    									TextView tv5 = (TextView)mActiveDialog.findViewById(R.id.colorDesc);
		    									tv5.setTextColor(Color.RED);
		    									mTipsManager.showTip("PARTIAL_FORMATTING", false);
		    								}
		    							}
		        		    		}
		        		    	}
		        		        );
	    		        
		        			// A cell with no stored style colour starts from mColors[COLOR_TEXT] for text
		        			// and mColors[COLOR_UNFOCUSED_BG] for background. These seed both the swatches and the
		        			// colour pickers.
		        			mCellFormatFGcolor = cellAppearance.getStyleTextColor();
		        			if(mCellFormatFGcolor == null) {
		        				mCellFormatFGcolor = PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT];
		        			}
		        			mCellFormatBGcolor = cellAppearance.getStyleBackgroundColor();
		        			if(mCellFormatBGcolor == null) {
		        				mCellFormatBGcolor = PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG];
		        			}
		        			
					        final TextView tv = (TextView)mActiveDialog.findViewById(R.id.colorFG);
					        tv.setTextColor(mCellFormatFGcolor);
					        tv.setBackgroundColor(mCellFormatBGcolor);
							tv.setOnClickListener(
		        					new View.OnClickListener() {
			    						public void onClick(View v) {
			    							new UberColorPickerDialog(mSelf, new UberColorPickerDialog.OnColorChangedListener() {
			    								@Override
			    								public void colorChanged(int color) {
			    									mCellFormatFGcolor = color;
			    									++mFormatItemHitCount[7];
			    									
			    									TextView tvfg = (TextView)mActiveDialog.findViewById(R.id.colorFG);
			    									TextView tvbg = (TextView)mActiveDialog.findViewById(R.id.colorBG);
			    									// Both swatches take the text colour, and in the
			    									// background swatch's listener below both take the
			    									// background colour, so each swatch previews the pair.
			    									tvfg.setTextColor(mCellFormatFGcolor);
			    									tvbg.setTextColor(mCellFormatFGcolor);
			    								}
			    							}, mCellFormatFGcolor, true).show();
			    						}
									}
							);
					        
					        tv.setVisibility(cellAppearance.getAutoColorState() == true ? View.GONE : View.VISIBLE);
					        
					        final TextView tvbg = (TextView)mActiveDialog.findViewById(R.id.colorBG);
					        tvbg.setTextColor(mCellFormatFGcolor);
					        tvbg.setBackgroundColor(mCellFormatBGcolor);
							tvbg.setOnClickListener(
		        					new View.OnClickListener() {
			    						public void onClick(View v) {
			    							new UberColorPickerDialog(mSelf, new UberColorPickerDialog.OnColorChangedListener() {
			    								@Override
			    								public void colorChanged(int color) {
			    									mCellFormatBGcolor = color;
			    									++mFormatItemHitCount[7];
			    									
			    									TextView tvfg = (TextView)mActiveDialog.findViewById(R.id.colorFG);
			    									TextView tvbg = (TextView)mActiveDialog.findViewById(R.id.colorBG);
			    									tvfg.setBackgroundColor(mCellFormatBGcolor);
			    									tvbg.setBackgroundColor(mCellFormatBGcolor);
			    								}
			    							}, mCellFormatBGcolor, true).show();
			    						}
									}
							);
					        tvbg.setVisibility(cellAppearance.getAutoColorState() == true ? View.GONE : View.VISIBLE);

					        button = (Button)dialog.findViewById(R.id.OK);
					        button.setOnClickListener(
	            				new View.OnClickListener() {
	            					public void onClick(View v) {
	            						// 0: cell, 1: row, 2: column, 3: none
	            						RadioGroup radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.target);
	            						// Any id other than the three named buttons, including no
	            						// checked button (-1), maps to target 3.
	            						int id = radioGroup.getCheckedRadioButtonId();
	            						int formatTarget = 0;
	            						if(id == R.id.cell)
	            							formatTarget = 0;
	            						else if(id == R.id.row)
	            							formatTarget = 1;
	            						else if(id == R.id.column)
	            							formatTarget = 2;
	            						else
	            							formatTarget = 3;

	            						Spinner spinner = (Spinner)mActiveDialog.findViewById(R.id.format);
	        							TextView tv = (TextView)spinner.getSelectedView();
	        							String format = tv.getText().toString();
	        							
	        							Cell.Format val = Cell.formatStrToFormat(format);
            							
            							// Precision stays -1 when the format is not NUMCURR, when
            							// "unconstrained" is checked, or when the field does not
            							// parse as an integer.
            							int precision = -1;
		        						if(val.equals(Cell.Format.NUMCURR)) {
		        							CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.precisionUnconstrained);
		        							boolean unconstrained = false;
			        			        	if(checkBox.isChecked()) {
			        			        		unconstrained = true;
			        			        	}

				        					if(!unconstrained) {
				        						EditText editText = (EditText)mActiveDialog.findViewById(R.id.precision);
				        						try {
				        							precision = Integer.parseInt(editText.getText().toString());
				        						}
				        						catch(Exception e) {
				        						}
				        					}
		        						}

		        						Spinner currencySignSpinner = (Spinner)mActiveDialog.findViewById(R.id.currencySign);
		        						TextView currencySignSpinnerTV = (TextView)currencySignSpinner.getSelectedView();
		        						String currencySignStr = currencySignSpinnerTV.getText().toString();
		        						// Only a one-character entry is used as the sign. An empty
		        						// or longer entry gives the char 0.
		        						char currencySign = 0;
		        						if(currencySignStr.length() == 1)
		        							currencySign = currencySignStr.charAt(0);
		        						else
		        							currencySign = 0;
		        						
	        							CheckBox checkBox = (CheckBox)mActiveDialog.findViewById(R.id.serif);
	        							boolean serif = checkBox.isChecked();
	        							checkBox = (CheckBox)mActiveDialog.findViewById(R.id.bold);
	        							boolean bold = checkBox.isChecked();
	        							checkBox = (CheckBox)mActiveDialog.findViewById(R.id.italic);
	        							boolean italic = checkBox.isChecked();

	        							Spinner textSizeFixedSpinner = (Spinner)mActiveDialog.findViewById(R.id.textSizeFixed);
		        						TextView textSizeFixedSpinnerTV = (TextView)textSizeFixedSpinner.getSelectedView();
		        						// If parsing throws, the default text size stays in place
		        						// and the exception is shown, but formatting still
		        						// proceeds.
		        						int textSizeFixed = PreferencesActivity.mTextSize;
		        						try {
		        							String textSizeStr = textSizeFixedSpinnerTV.getText().toString();
		        							// A blank fixed entry becomes -1. Only a parsed size
		        							// is clamped, to the first and last entries of
		        							// mPrefTextSizes.
		        							if(textSizeStr.length() > 0)
		        								textSizeFixed = Integer.parseInt(textSizeStr);
		        							else
		        								textSizeFixed = -1;
		        							if(textSizeFixed != -1) {
			        							if(textSizeFixed < Integer.parseInt(PreferencesActivity.mPrefTextSizes[0]))
			        								textSizeFixed = Integer.parseInt(PreferencesActivity.mPrefTextSizes[0]);
		        								if(textSizeFixed > Integer.parseInt(PreferencesActivity.mPrefTextSizes[PreferencesActivity.mPrefTextSizes.length-1]))
			        								textSizeFixed = Integer.parseInt(PreferencesActivity.mPrefTextSizes[PreferencesActivity.mPrefTextSizes.length-1]);
		        							}
		        						}
		        						catch(Exception e) {
		        							mSelf.showExceptionError(e.getMessage(), e);
		        						}
		        						
	        							Spinner textSizePercentSpinner = (Spinner)mActiveDialog.findViewById(R.id.textSizePercent);
		        						TextView textSizePercentSpinnerTV = (TextView)textSizePercentSpinner.getSelectedView();
		        						// This yields the value passed as textSize below. For
		        						// example, fixed blank (-1) and percent "150%" give -150,
		        						// while fixed 12 gives 12 whatever the percent spinner
		        						// shows.
		        						int percentTextSize = 100;
		        						try {
		        							String textSizeStr = textSizePercentSpinnerTV.getText().toString();
		        							if(textSizeStr.length() > 0)
		        								percentTextSize = Integer.parseInt(textSizeStr.substring(0, textSizeStr.length()-1));
		        							else
		        								percentTextSize = -1;
		        						}
		        						catch(Exception e) {
		        							mSelf.showExceptionError(e.getMessage(), e);
		        						}

		        						// A negative text size is a percentage of the default size
	        							int textSize = textSizeFixed > 0 ? textSizeFixed : -percentTextSize;

	        							CheckBox autoColorCheckBox = (CheckBox)mActiveDialog.findViewById(R.id.autoColor);
	        							boolean autocolor = autoColorCheckBox.isChecked();
	        							
	        							if(autocolor) {
	        								// With auto colour checked, both colours are passed as
	        								// null instead of the picked ones.
	        								mCellFormatFGcolor = mCellFormatBGcolor = null;
	        							}
	        							
	            						// The hit counts go along with the values, so formatCells
	            						// receives which of the eight items the user changed
	            						// (count above 0) as well as their values.
	            						formatCells(formatTarget, mFormatItemHitCount, val, precision, currencySign, serif, bold, italic, textSize, mCellFormatFGcolor, mCellFormatBGcolor);
	            						
	            						dismissDialog(DLOG_FORMAT_ID);
	        							mActiveDialog = null;
	            					
	            						resetFocus();
	            						
	            						// The row-height warning is shown at most once per
	            						// activity instance, and only when a fixed size larger
	            						// than the default was chosen.
	            						if(textSizeFixed > PreferencesActivity.mTextSize && mTextSizeRowHeightWarningShown == false) {
	            							showWarning("Note that at the current time, row height is set automatically by the default text size (as set in the preferences). Setting an individual cell's text size bigger than the default may result in clipping. I am aware that this needs to be fixed.");
	    									mTextSizeRowHeightWarningShown = true;
	            						}
	            					}
	            				}
	            			);
						}
					}
					break;
				case DLOG_LOCK_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.lock_setup);
						
	    				int focusedRow = getFocusedRowIdx();
						int focusedCol = getFocusedColIdx();
						Cell cell = mTable.getCell(focusedRow, focusedCol, false);
						if(cell != null) {
							CheckBox checkbox1 = (CheckBox)mActiveDialog.findViewById(R.id.lock);

							checkbox1.setChecked(cell.getLocked());

							Button button = (Button)dialog.findViewById(R.id.OK);
		        			button.setOnClickListener(
			            		new View.OnClickListener() {
			            			public void onClick(View v) {
			            				// 0: cell, 1: row, 2: column, 3: none
			            				RadioGroup radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.target);
			            				int id = radioGroup.getCheckedRadioButtonId();
			            				int formatTarget = 0;
			            				if(id == R.id.cell)
			            					formatTarget = 0;
			            				else if(id == R.id.row)
			            					formatTarget = 1;
			            				else if(id == R.id.column)
			            					formatTarget = 2;
			            				else
			            					formatTarget = 3;
			            				
				        				CheckBox checkbox1 = (CheckBox)mActiveDialog.findViewById(R.id.lock);
				        				boolean toggle = checkbox1.isChecked();
		
				        				lockOrUnlockCells(formatTarget, toggle);
				        				
		    							dismissDialog(DLOG_LOCK_ID);
		        						mActiveDialog = null;
			            			}
			            		}
				        	);
						}
					}
					break;
				case DLOG_INSERT_DELETE_SETUP_ID:
					{
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.insert_delete_rows_columns_setup);
						Button button = (Button)dialog.findViewById(R.id.OK);
						button.setOnClickListener(
							new View.OnClickListener() {
	        					public void onClick(View v) {
	    							RadioButton radioButton = (RadioButton)mActiveDialog.findViewById(R.id.insert);
	    							boolean insert = radioButton.isChecked();
	    							radioButton = (RadioButton)mActiveDialog.findViewById(R.id.rows);
	    							boolean rows = radioButton.isChecked();
	    							EditText editText = (EditText)mActiveDialog.findViewById(R.id.quantity);
	    							
	    							// Quantity falls back to 0 when the field does not parse.
	    							int qty = 0;
	    	        				try {
	    	        					qty = Integer.parseInt(editText.getText().toString());
			        				}
			        				catch(Exception e) {
			        				}
		        				
	    							dismissDialog(DLOG_INSERT_DELETE_SETUP_ID);
	        						mActiveDialog = null;
		        				
		        					if(insert) {
		        						// The lite version limits tables to 10 rows and 10 columns
		        						if(rows) {
		        							// The total is capped at 10. For example, 8 rows plus
		        							// a request of 5 shows the error and inserts 2, and a
		        							// table already at 10 inserts nothing because qty
		        							// becomes 0.
		        							if(mTable.getNumRows()+qty > 10) {
		        								showError("The lite version is limited to tables of size 10. Please purchase the affordably-priced full version to create and edit larger tables.\n\nThank you.\n");
		        								qty = (10-mTable.getNumRows());
		        							}
		        							if(qty > 0)
		        								insertRows(qty, true);
		        						}
		        						else {
			        						if(mTable.getNumCols()+qty > 10) {
		        								showError("The lite version is limited to tables of size 10. Please purchase the affordably-priced full version to create and edit larger tables.\n\nThank you.\n");
		        								qty = 10-mTable.getNumCols();
		        							}
		        							if(qty > 0)
		        								insertCols(qty, true);
		        						}
		        					}
		        					else {
		        						// Deletion is not capped and receives the parsed quantity
		        						// unchanged.
		        						if(rows)
		        							deleteRows(qty);
		        						else
		        							deleteCols(qty);
		        					}
	        					}
	    					}
						);
						
						RadioGroup radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.insertDelete);
						radioGroup.setOnCheckedChangeListener(
	    		    		new RadioGroup.OnCheckedChangeListener() {
	    		    			public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		    			}
	    		    		}
				        );
						
						radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.rowsCols);
						radioGroup.setOnCheckedChangeListener(
	    		    		new RadioGroup.OnCheckedChangeListener() {
	    		    			public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		    			}
	    		    		}
				        );
						mDialogMode = id;
					}
					break;
				case DLOG_PREF_DELAY_WARNING_ID: {
					try {
						int expectedDelaySecs = 0;
		    			// The delay estimate is picked from the cell count. For example, 20 rows
		    			// by 30 columns is 600 cells, which falls in the "over 512" band and shows
		    			// 20 seconds, while 256 cells or fewer shows 0.
		    			int sz = mTable.getNumRows()*mTable.getNumCols();
		    			if(sz > 2048)
		    				expectedDelaySecs = 120;
		    			else if(sz > 1024)
		    				expectedDelaySecs = 40;
		    			else if(sz > 512)
		    				expectedDelaySecs = 20;
		    			else if(sz > 256)
		    				expectedDelaySecs = 10;
		    			AlertDialog aDlog = (AlertDialog)dialog;
		    			aDlog.setMessage("Closing a table of this size to present the preferences may take almost "+expectedDelaySecs+" seconds on a G1 and the screen may go completely black. This may also occur when returning. Would you like to continue?\n");
		    			// This dialog is shown from within its own prepare step, after its message
		    			// has been set.
		    			dialog.show();
		    			mDialogMode = id;
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case DLOG_PLOT_DELAY_WARNING_ID: {
					try {
						int expectedDelaySecs = 0;
		    			int sz = mTable.getNumRows()*mTable.getNumCols();
		    			if(sz > 2048)
		    				expectedDelaySecs = 120;
		    			else if(sz > 1024)
		    				expectedDelaySecs = 40;
		    			else if(sz > 512)
		    				expectedDelaySecs = 20;
		    			else if(sz > 256)
		    				expectedDelaySecs = 10;
		    			AlertDialog aDlog = (AlertDialog)dialog;
		    			aDlog.setMessage("Closing a table of this size to present the plot may take almost "+expectedDelaySecs+" seconds on a G1 and the screen may go completely black. This may also occur when returning. Would you like to continue?\n");
		    			dialog.show();
		    			mDialogMode = id;
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case DLOG_FORMAT_HINT_ID: {
					try {
						dialog.show();
						mDialogMode = id;
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case DLOG_PROGRESS_CANCEL_SAVE_ID:
				case DLOG_PROGRESS_CANCEL_NO_SAVE_ID:
				case DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID: {
					try {
						mDialogMode = id;
						dialog.show();
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case DLOG_FILL_SETUP_ID: {
					try {
						mActiveDialog = dialog;
						mActiveDialog.setContentView(R.layout.fill_setup);
						
						int focusedRow = getFocusedRowIdx();
						int focusedCol = getFocusedColIdx();
						Cell c = getCell(focusedRow, focusedCol, true);
						if(c != null) {
							if(c.getCellType() == Cell.CellType.NUMBER) {
								// Suggest the increment from the neighbouring cell above, or else to the left
								EditText et = (EditText)mActiveDialog.findViewById(R.id.increment);
								boolean attemptHorizontalIncrement = false;
								int precision = 0;
								// The cell above is tried first. The cell to the left is used only
								// when there is no row above or the cell above is not a number.
								if(focusedRow > 0) {
									double firstNum = c.getNum();
									precision = c.getPrecision();
									c = getCell(focusedRow-1, focusedCol, false);
									if(c != null && c.getCellType() == Cell.CellType.NUMBER) {
										// The suggested increment is the focused value minus its
										// neighbour's, shown at the larger of the two precisions.
										// For example, 2.25 below 1.5 suggests 0.75 and selects
										// "fill down".
										double increment = firstNum-c.getNum();
										precision = Math.max(precision, c.getPrecision());
										et.setText(Cell.doubleToDecimalFormattedStr(increment, precision, false, false));
										RadioGroup radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.fillDir);
										radioGroup.check(R.id.fillDown);
									}
									else {
										attemptHorizontalIncrement = true;
									}
								}
								else {
									attemptHorizontalIncrement = true;
								}
								if(attemptHorizontalIncrement) {
									if(focusedCol > 0) {
										// The focused cell is fetched again because c may already
										// hold the cell above it after the vertical attempt.
										c = getCell(focusedRow, focusedCol, false);
										double firstNum = c.getNum();
										precision = c.getPrecision();
										c = getCell(focusedRow, focusedCol-1, false);
										if(c != null && c.getCellType() == Cell.CellType.NUMBER) {
											double increment = firstNum-c.getNum();
											precision = Math.max(precision, c.getPrecision());
											et.setText(Cell.doubleToDecimalFormattedStr(increment, precision, false, false));
											RadioGroup radioGroup = (RadioGroup)mActiveDialog.findViewById(R.id.fillDir);
											radioGroup.check(R.id.fillAcross);
										}
										else {
											// A "0" is suggested when no numeric neighbour exists
											// in either direction.
											et.setText(Integer.toString(0));
										}
									}
									else {
										et.setText(Integer.toString(0));
									}
								}
								et = (EditText)mActiveDialog.findViewById(R.id.increment);
								et.requestFocus();
				            }
							else {
								// For non-numeric cells the increment is cleared and disabled, and
								// focus moves to the fill count.
								EditText et = (EditText)mActiveDialog.findViewById(R.id.increment);
								et.setText("");
								et.setEnabled(false);
								et = (EditText)mActiveDialog.findViewById(R.id.numFills);
								et.requestFocus();
							}
							Button button = (Button)dialog.findViewById(R.id.PerformFill);
							button.setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
			    						RadioButton radioButton = (RadioButton)mActiveDialog.findViewById(R.id.fillDown);
			    						boolean fillDown = radioButton.isChecked();
			    						EditText editText = (EditText)mActiveDialog.findViewById(R.id.increment);
			    						String increment = editText.getText().toString();
			    						// An unparsable increment becomes 0.0 and an unparsable
			    						// count becomes 1. The precision is taken from the typed
			    						// text, not from the cells.
			    						double incrementValue = 0.0;
			    						try {
			    							incrementValue = Cell.parseDouble(increment);
		    							}
		    							catch(Exception e) {
		    							}
			    						int precision = Cell.numberStringPrecision(increment);
			    						editText = (EditText)mActiveDialog.findViewById(R.id.numFills);
			    						String numFillsStr = editText.getText().toString();
			    						
			    						int numFills = 1;
			    						try {
			    							numFills = Integer.parseInt(numFillsStr);
		    							}
		    							catch(Exception e) {
		    							}
			    						
			    						dismissDialog(DLOG_FILL_SETUP_ID);
	        							mActiveDialog = null;
	        							
	        							fill(fillDown, incrementValue, precision, numFills);
			    					}
								}
							);
							mDialogMode = id;
						}
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case SplashScreenActivity.DLOG_HELP_ID: {
					try {
						// The help and version-history helpers return the mode to record, instead
						// of the dialog id being stored directly.
						mDialogMode = SplashScreenActivity.prepareHelpDialog(dialog, this, this);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case SplashScreenActivity.DLOG_HELP_SECTION_ID: {
					try {
						mDialogMode = SplashScreenActivity.prepareHelpSectionDialog(dialog, mHelpSection);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case SplashScreenActivity.DLOG_VERSION_HISTORY_ID: {
					try {
						mDialogMode = SplashScreenActivity.prepareVersionHistoryDialog(dialog, this, this);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID: {
					try {
						mDialogMode = SplashScreenActivity.prepareVersionHistorySectionDialog(dialog, mVersionHistorySection);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case DLOG_SHOW_ERR_LOG_ID: {
					try {
						mDialogMode = id;
						dialog.setContentView(R.layout.text_dlog);
						TextView v = (TextView)dialog.findViewById(R.id.text);
						// The error log text is read again on every prepare, so the dialog always
						// shows the current log.
						String errLog = Read.readErrLog();
						v.setText(errLog);
						dialog.show();
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
			}
		} catch(Exception e) {
			// Any exception while preparing is logged and shown, and is not thrown out of
			// onPrepareDialog. Several cases also catch locally with the same handling.
			Write.writeErrLog("Exception while preparing dialog id "+id, e);
			showExceptionError("Exception error occurred while preparing dialog.", e);
		}
	}
    
    public void onCancel(DialogInterface dialog) {
      try {
        switch (mDialogMode) {
        case DLOG_INDETERMINATE_PROGRESS_ID:
        case DLOG_DETERMINATE_PROGRESS_ID:
          PreferencesActivity.setNavigatorMode(false);
          if (mTable != null) {
            mTable.resetScaleOneColumnWidths();
          }
          // The chained assignment sets both flags to true in one step.
          mFatalOperationCancelationPermanent = mFatalOperationCancelation = true;
          // The follow-up dialog depends on whether a file write is still in progress and, if not,
          // on whether the table has any rows.
          if (Write.getCurrentlyWritingFile()) showDialogOnMainThread(DLOG_SAVE_PROGRESS_CANCEL_SAVE_ID);
          else showDialogOnMainThread((mTable.getNumRows() > 0) ? DLOG_PROGRESS_CANCEL_SAVE_ID : DLOG_PROGRESS_CANCEL_NO_SAVE_ID);
          break;
        case DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID:
        case DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID:
          // Cancelling these dialogs ends the activity with RESULT_CANCELED only when it was
          // launched by method 6.
          if (mLaunchMethod == ACTIVITY_REQUEST_IMPORT) {
            setResult(RESULT_CANCELED);
            finish();
          }
          break;
        // Cancel steps back one level in help navigation, mirroring onItemClick: 101 and 110
        // return to 100, and 111 returns to 110.
        case SplashScreenActivity.DLOG_HELP_SECTION_ID:
        case SplashScreenActivity.DLOG_VERSION_HISTORY_ID:
          showDialog(SplashScreenActivity.DLOG_HELP_ID);
          break;
        case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID:
          showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_ID);
          break;
        default:
          break;
        }
      }
      catch (Exception e) {
        Write.writeErrLog("Exception while canceling dialog id " + mDialogMode, e);
        showExceptionError("Exception error occurred while canceling dialog.", e);
      }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      switch (mDialogMode) {
        case DLOG_IMPORT_TYPE_CHOOSER_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          final String type = mp.get("Type");
          // Each choice dismisses its dialog and clears mActiveDialog before starting the
          // follow-up action or dialog.
          dismissDialog(DLOG_IMPORT_TYPE_CHOOSER_ID);
          mActiveDialog = null;
          importStream(mImportStream, type);
        } break;

        case DLOG_IMPORT_FILE_CHOOSER_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          final String filename = mp.get("FileName");
          dismissDialog(DLOG_IMPORT_FILE_CHOOSER_ID);
          mActiveDialog = null;
          importFile(Read.mPublicPath + filename);
        } break;
        
        case DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID:
          dismissDialog(DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID);
          mActiveDialog = null;
          // The sheet chosen here is kept so the next choice can be passed along with it.
          mImportExcelSheetIdx = position;
          showDialogOnMainThread(DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID);
          break;

        case DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID:
          dismissDialog(DLOG_IMPORT_EXCEL_COLOR_CHOOSER_ID);
          mActiveDialog = null;
          // Both the stored sheet index and this second choice are passed on.
          Read.finishImportingExcelFile(mImportExcelSheetIdx, position);
          break;

        case DLOG_TIMESTAMP_FORMAT_CHOOSER_ID: {
          processTimestampFormatChooser((ListView)parent, position);
        } break;
        
        case DLOG_BARCODE_PRODUCT_NAMES_ID: {
          processBarcodeInsertion((ListView)parent, position);
        } break;
        
        case DLOG_LOCATION_PROVIDER_CHOOSER_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String providerName = mp.get("ProviderName");
          dismissDialog(DLOG_LOCATION_PROVIDER_CHOOSER_ID);
          mActiveDialog = null;
          // Checks run in order: focused cell, manager, provider, last fix. Any failure shows an
          // error and breaks, leaving mLat, mLon and mLocAgeMins unchanged.
          if (getFocusedRowIdx() == -1) {
            showError("Focused cell not found");
            break;
          }

          LocationManager locMan = (LocationManager)getSystemService(LOCATION_SERVICE);
          if (locMan == null) {
            showError("'LocationManager' object null");
            break;
          }
  
          LocationProvider locPro = locMan.getProvider(providerName);
          if (locPro == null) {
            showError("'LocationProvider' object null");
            break;
          }
  
          // getLastKnownLocation returns null when the provider has no cached fix.
          Location loc = locMan.getLastKnownLocation(locPro.getName());
          if (loc == null) {
            showError("'Location' object null\n(This can occur when attempting to use the GPS while the GPS is disabled)");
            break;
          }

          mLat = loc.getLatitude();
          mLon = loc.getLongitude();
          long locTime = loc.getTime();
          long currTime = Calendar.getInstance().getTimeInMillis();
          // Both times are epoch milliseconds, and the integer division truncates to whole
          // minutes. A fix taken 150000 ms ago gives 2.
          mLocAgeMins = (int)((currTime - locTime) / ONE_MINUTE_MS);
          showDialogOnMainThread(DLOG_LOCATION_FORMAT_CHOOSER_ID);
        } break;
        
        case DLOG_LOCATION_FORMAT_CHOOSER_ID: {
          processLocationFormatChooser((ListView)parent, position);
        } break;
        
        case DLOG_FUNCTION_FAMILY_CHOOSER_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          mFunctionFamily = mp.get("FunctionFamily");
          dismissDialog(DLOG_FUNCTION_FAMILY_CHOOSER_ID);
          mActiveDialog = null;
          showDialog(DLOG_FUNCTION_CHOOSER_ID);
        } break;
        
        case DLOG_FUNCTION_CHOOSER_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String function = mp.get("Function");
          dismissDialog(DLOG_FUNCTION_CHOOSER_ID);
          mActiveDialog = null;
          insertFunction(function);
        } break;
        
        case DLOG_ALT_CONTEXTUAL_MENU_ID: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String cmd = mp.get("AltContextMenuOpt");
          dismissDialog(DLOG_ALT_CONTEXTUAL_MENU_ID);
          mActiveDialog = null;
          performAltContextualMenuCmd(cmd);
        } break;
        
        case SplashScreenActivity.DLOG_HELP_ID:
          mHelpSection = SplashScreenActivity.onHelpItemClick(this, parent, position);
          // Only the first help section leads to the version history list. Every other section
          // opens 101.
          if (mHelpSection.equals(SplashScreenActivity.mHelpSections[0])) showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_ID);
          else showDialog(SplashScreenActivity.DLOG_HELP_SECTION_ID);
          break;
        
        case SplashScreenActivity.DLOG_VERSION_HISTORY_ID:
          mVersionHistorySection = SplashScreenActivity.onVersionHistoryClick(this, parent, position);
          showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID);
          break;
        
        default:
          break;
      }
    }
    
    public void insertBarcode() {
    	Cell cell = mCellEditor.getCell();
    	// The lock check comes before the focused-row check, so a locked cell always reports an
    	// error.
    	if (cell != null && cell.getLocked()) {
    		showError("This cell is locked.");
    		return;
    	}

    	if (getFocusedRowIdx() == -1) return;
    	try {
    		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    		// Request code 0 identifies the scan result when it comes back.
    		startActivityForResult(intent, 0);
    	}
    	catch (ActivityNotFoundException e) {
    		Write.writeErrLog("Barcode Scanner app not found", e);
    		showError("Barcode Scanner app not found. Are you sure you have it installed? It is available on the Market. If you are certain you have this app installed, please report this as a bug to the developer.");
    	}
    	catch (Exception e) {
    		showExceptionError("Unknown error occurred while starting Barcode Scanner app.", e);
    	}
    }

    private void dialPhoneNumber() {
      try {
        if (SplashScreenActivity.isFeatureAvailable(SpreadSheetActivity.this, PackageManager.FEATURE_TELEPHONY)) {
          int focusedRow = getFocusedRowIdx();
          int focusedCol = getFocusedColIdx();
          Cell cell = getCell(focusedRow, focusedCol, true);
          if (cell == null) {
            return;
          }
          
          final String str1 = cell.getDisplayStr(true);
          // Each nested try reports its own stage: telephony check, number conversion, or dialer
          // launch.
          try {
            // Keypad letters become digits before formatting, so "1-800-FLOWERS" dials as
            // "1-800-3569377".
            final String telStr = PhoneNumberUtils.formatNumber(PhoneNumberUtils.convertKeypadLettersToDigits(str1));
            if (telStr.length() > 0) {
              try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + telStr));
                // This flag starts the dialer as a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
              }
              catch (ActivityNotFoundException e) {
                Write.writeErrLog("Dialer app not found", e);
                showError("Dialer app not found.");
              }
              catch (Exception e) {
                showExceptionError("Unknown error occurred while starting Dialer app.", e);
              }
            }
            else {
              showError("Phone number was blank.");
            }
          }
          catch (Exception e) {
            showExceptionError("Error occurred while converting text to a phone number.", e);
          }
        }
        else {
          showError("Your device does not appear to support telephony (it can't make phone calls). If you believe this is an error, please contact the developer so it can be fixed. Thank you.");
        }
      }
      catch (Exception e) {
        Write.writeErrLog("dialPhoneNumber()", e);
        showExceptionError("Error occurred while checking for telephony support for your device.", e);
      }
    }

    // Takes the text after the first '>' up to the closing tag and strips any inner tags.
    private String parseTitle(String oneLine) {
    	int titleStartIdx = oneLine.indexOf(62) + 1;
    	// The end index is inclusive, so copying stops four characters before the end of the line
    	// and drops a closing tag such as "</a>". For "<a x>Foo</a>" (length 12), the start is 5
    	// and the end is 7, which yields "Foo". If the line has no '>', copying starts at index 0.
    	int titleEndIdx = oneLine.length() - 5;
    	String title = "";
    	for (int i = titleStartIdx; i <= titleEndIdx; ++i) title += oneLine.charAt(i);
    	String titleClean = "";
    	boolean insideTag = false;
    	for (int i = 0; i < title.length(); ++i) {
    		final char c = title.charAt(i);
    		if (c == '<') insideTag = true;
    		else if (c == '>') insideTag = false;
    		else if (!insideTag) titleClean += c;
    	}
    	return titleClean;
    }
    public void lookupBarcodeData() {
    	showIndeterminateProgressDialog("Looking up barcode data online...", false);
    	// The network lookup runs off the main thread, and results are shown through the
    	// main-thread dialog helpers.
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				final String queryStr = "http://www.google.com/products?q=" + mBarcodeContent;
    				final URL url = new URL(queryStr);
    				final URLConnection conn = url.openConnection();
    				// The list is cleared before reading, so results from an earlier lookup never
    				// mix with this one.
    				mBarcodeProductNames.clear();
    				final String noneFoundErr = "Your search - <b>" + mBarcodeContent + "</b> - did not match any products.";
    				boolean noneFound = false;
    				final BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
    				try {
    				while (true) {
    					String oneLine = is.readLine();
    					if (oneLine == null) break;
    					// The exact "no match" line is compared before trimming, so it must match
    					// the page text including any leading whitespace.
    					if (oneLine.equals(noneFoundErr)) {
    						noneFound = true;
    						break;
    					}
    					oneLine = oneLine.trim();
    					if (oneLine.startsWith("<a class=\"prod-title\"")) {
    						String title = parseTitle(oneLine);
    						if (title != null && title.length() > 0) mBarcodeProductNames.add(title);
    					}
    					else if (oneLine.startsWith("<div class=\"result-title-description\">")) {
    						oneLine = is.readLine();
    						if (oneLine == null) break;
    						oneLine = oneLine.trim();
    						if (oneLine.startsWith("<h3 class=\"result-title\">")) {
    							if (oneLine.contains("<a href")) {
    								String title = parseTitle(oneLine);
    								if (title != null && title.length() > 0) mBarcodeProductNames.add(title);
    							}
    							else {
    								oneLine = is.readLine();
    								if (oneLine == null) break;
    								oneLine = oneLine.trim();
    								if (oneLine.startsWith("<a href")) {
    									String title = parseTitle(oneLine);
    									if (title != null && title.length() > 0) mBarcodeProductNames.add(title);
    								}
    							}
    						}
    					}
    				}
    				} finally {
    					is.close();
    				}
    				// An empty list with no "no match" line is reported differently from a
    				// confirmed empty search, since the page may have been cut off.
    				if (mBarcodeProductNames.isEmpty()) {
    					if (!noneFound) {
    						closeIndeterminateProgressDialog();
    						showError("No product names were found, but it appears the web search may have been corrupt. You might consider trying again. Sorry.");
    					}
    					else {
    						closeIndeterminateProgressDialog();
    						showError("The search appeared to work properly (the connection wasn't lost for example), but no product names were found. Sorry.");
    					}
    					return;
    				}
    				closeIndeterminateProgressDialog();
    				showDialogOnMainThread(DLOG_BARCODE_PRODUCT_NAMES_ID);
    			}
    			catch (Exception e) {
    				e.getMessage();
    				// Failures are reported only while mDialogMode is 1.
    				if (mDialogMode == DLOG_INDETERMINATE_PROGRESS_ID) {
    					closeIndeterminateProgressDialog();
    					showError("Failed to find barcode data. It is unclear whether the barcode was invalid, or not in a database, or whether the web connection failed. Sorry.");
    				}
    			}
    		}
    	}).start();
    }

    public void showCheatSheet() {
    	// Builds and shows the dialog on the UI thread, so this may be called from any thread.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			try {
    				String actionCheatSheet = "";
    				actionCheatSheet += "See the action preferences for a description of how to perform each of these actions.\n\n";
    				actionCheatSheet += "Note that the following settings can be customized in the preferences:\n";
    				actionCheatSheet += "______________________________\nCELL EDITOR TAPS\n\n";
    				String actionDesc = PreferencesActivity.getCellEditorActionCheatSheetStr(PreferencesActivity.mCellEditorDoubleTapAction);
    				// Only actions whose description is not "None" are listed. Section headers
    				// always appear, even when a section is empty.
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Double Tap:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getCellEditorActionCheatSheetStr(PreferencesActivity.mCellEditorTripleTapAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Triple Tap:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionCheatSheet += "______________________________\nCELL EDITOR LONG PRESSES\n\n";
    				actionDesc = PreferencesActivity.getCellEditorActionCheatSheetStr(PreferencesActivity.mCellEditorSingleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Single Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getCellEditorActionCheatSheetStr(PreferencesActivity.mCellEditorDoubleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Double Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getCellEditorActionCheatSheetStr(PreferencesActivity.mCellEditorTripleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Triple Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}


    				actionCheatSheet += "______________________________\nTABLE TAPS\n\n";
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableSingleTapAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Single Tap:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableDoubleTapAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Double Tap:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableTripleTapAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Triple Tap:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionCheatSheet += "______________________________\nTABLE LONG PRESSES\n\n";
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableSingleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Single Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableDoubleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Double Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getTableActionCheatSheetStr(PreferencesActivity.mTableTripleLongPressAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Triple Tap Longpress:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}

    				actionCheatSheet += "______________________________\nTABLE DRAGS\n\n";
    				actionDesc = PreferencesActivity.getDragActionCheatSheetStr(PreferencesActivity.mSingleDragAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Single Tap Drag:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getDragActionCheatSheetStr(PreferencesActivity.mDoubleDragAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Double Tap Drag:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}
    				actionDesc = PreferencesActivity.getDragActionCheatSheetStr(PreferencesActivity.mTripleDragAction);
    				if (!actionDesc.equals("None")) {
    					actionCheatSheet += "Triple Tap Drag:\n";
    					actionCheatSheet += "    " + actionDesc + "\n\n";
    				}

    				// mSelf is the dialog context, because `this` here is the Runnable.
    				AlertDialog dlog = new AlertDialog.Builder(mSelf).setPositiveButton("OK",
    						new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						setResult(RESULT_OK);
    					}
    				}).
    				setTitle("Action Cheat-sheet").
    				setMessage(actionCheatSheet).
    				create();
    				if (dlog != null) dlog.show();
    			}
    			catch (Exception e) {
    			}
    		}
    	});
    }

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
		menu.findItem(MENU_NAVIGATOR).setVisible(PreferencesActivity.mNavigatorScalar < PreferencesActivity.MAX_NAVIGATOR_SCALAR);
		menu.findItem(MENU_NAVIGATOR).setEnabled(PreferencesActivity.mNavigatorScalar < PreferencesActivity.MAX_NAVIGATOR_SCALAR);

		return true;
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
	        case MENU_SAVE:
				saveFile(false, true);
				break;
	        case MENU_UNDO:
	        	mUndoHistory.undo(mLogger);
				break;
	        case MENU_REDO:
	        	mUndoHistory.redo(mLogger);
				break;
	        case MENU_FORMAT_CELLS:
	        	showDialogOnMainThread(DLOG_FORMAT_ID);
	        	break;
	        case MENU_LOCK_UNLOCK:
	        	showDialogOnMainThread(DLOG_LOCK_ID);
	        	break;
	        case MENU_EDIT_INSERT_DELETE_ROW_COLUMN:
	        	showDialogOnMainThread(DLOG_INSERT_DELETE_SETUP_ID);
	        	break;
	        case MENU_SORT_ROWS_COLUMNS:
	        	showDialogOnMainThread(DLOG_SORT_SETUP_ID);
	        	break;
	        case MENU_FREEZE_ROWS_COLUMNS:
	        	showDialogOnMainThread(DLOG_FREEZE_SETUP_ID);
	        	break;
	        case MENU_CONTEXTUAL_MENU:
	        	mView.setExplicitlyShowContextMenu();
	        	openContextMenu(mCellEditor);
	        	break;
	        case MENU_CONTEXTUAL_MENU_ALT:
	        	mTipsManager.showTip("ALT_CONTEXTUAL_MENU_ACTION", false);
	        	showDialogOnMainThread(DLOG_ALT_CONTEXTUAL_MENU_ID);
	            break;
	        case MENU_FILL_UPDATE:
	        	showDialogOnMainThread(DLOG_FILL_SETUP_ID);
	        	break;
	        case MENU_FUNCTIONS:
	        	showDialogOnMainThread(DLOG_FUNCTION_FAMILY_CHOOSER_ID);
	        	break;
	        case MENU_TIMESTAMP:
	        	insertTimestamp();
	            break;
	        case MENU_SCAN_BARCODE:
	        	insertBarcode();
	            break;
	        case MENU_GET_LOCATION:
	        	showDialogOnMainThread(DLOG_LOCATION_PROVIDER_CHOOSER_ID);
	        	break;
	        case IMPORT_ID:
				showError("Importing into an open table is no longer permitted. Simply select the desired importable file directly from the table list instead.\n\nThank you.");
				break;
	        case MENU_EXPORT:
	        	showDialogOnMainThread(DLOG_EXPORT_SETUP_ID);
	        	break;
	        case MENU_PLOT:
	        	// Tables of more than 256 cells get a different dialog. A 16 by 17 table has 272
	        	// cells and gets dialog 81.
	        	if (mTable.getNumRows()*mTable.getNumCols() > 256) {
	        		showDialogOnMainThread(DLOG_PLOT_DELAY_WARNING_ID);
	        		break;
	        	}
	        	showDialogOnMainThread(DLOG_PLOT_SETUP_ID);
	        	break;
	        case MENU_NAVIGATOR:
	        	navigator();
	            break;
	        case MENU_TOGGLE_TITLEBAR:
	        	// Focus is captured before the titlebar toggle and before the cell editor is
	        	// removed.
	        	mTempFocusedRowIdx = getFocusedRowIdx();
	        	mTempFocusedColIdx = getFocusedColIdx();
	        	mShowTitlebar = !mShowTitlebar;
	        	if (!mShowTitlebar)
					mTipsManager.showTip("TIP_HIDE_TABLE_NAME", false);
	        	mTipsManager.showTip("SHOW_HIDE_TABLE_NAME", false);
		    	LinearLayout titlebar = (LinearLayout)findViewById(R.id.titlebar);
		    	titlebar.setVisibility(mShowTitlebar ? LinearLayout.VISIBLE : LinearLayout.GONE);
		    	removeCellEditor();
	        	break;
	        case MENU_PREFS:
	        	// Index 1 is stored as the X position and index 0 as Y. These values, the focus
	        	// and the separator char are saved before the size check, so they are kept even
	        	// when preferences do not open.
	        	int[] scrollPos = mView.getScrollPxUL();
	            mOriFlipScrollPosX = scrollPos[1];
	            mOriFlipScrollPosY = scrollPos[0];
	            mOriFlipFocusRow = mView.getFocusedRowIdx();
	            mOriFlipFocusCol = mView.getFocusedColIdx();
	            mOriFormulaSeparatorChar = PreferencesActivity.mFormulaArgumentSeparatorChar;

	            if (mTable.getNumRows()*mTable.getNumCols() > 256) {
	            	showDialogOnMainThread(DLOG_PREF_DELAY_WARNING_ID);
	            	break;
	            }
	            if (mTable != null)
	            	mTable.resetScaleOneColumnWidths();
	            mPrefsIntent = new Intent(mSelf, PreferencesActivity.class);
	            startActivityForResult(mPrefsIntent, 2);
	            break;
	        case MENU_ACTIONS_CHEATSHEET:
	        	showCheatSheet();
	            break;
            case MENU_RESET_TIPS:
            	mTipsManager.eraseTipsHistory();
            	break;
	        case MENU_HELP:
	        	showDialogOnMainThread(SplashScreenActivity.DLOG_HELP_ID);
	        	break;
	        case SHOW_ERR_LOG_ID:
	        	showDialogOnMainThread(DLOG_SHOW_ERR_LOG_ID);
	        	break;
	        default:
	        	retVal = super.onOptionsItemSelected(item);
	        	break;
        }
        return retVal;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		switch (keyCode) {
		  case KeyEvent.KEYCODE_BACK:
			  // In navigator mode (scalar not 1), back leaves that mode and rebuilds the view
			  // instead of exiting.
			  if (PreferencesActivity.mNavigatorScalar != 1) {
					PreferencesActivity.setNavigatorMode(false);
					if (mTable != null)
						mTable.resetScaleOneColumnWidths();
					mView.deleteAllCellBMCVs();
					setup();
			  } else {
				  // The worker threads and the autosave timer are stopped before the final save,
				  // and mExitAfterSaving is set first so the save knows to exit.
				  killDemon();
				  killCleanFormulasThread(true);
				  mMainThread = null;
				  if (mAutosaveTimer!=null)
					  mAutosaveTimer.cancel();
				  mExitAfterSaving = true;
				  saveFile(false, true);
				  mFinishViaBackButton = true;
				  removeCellEditor();
			  }
		    break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Shifts formula references after rows or columns change at affectedRow and affectedCol by
	 * deltaV and deltaH. The table's dependency records are shifted first, then every cell's
	 * formula.
	 */
	protected void expandShrinkFormulas(int affectedRow, int affectedCol, int deltaV, int deltaH) {
		mTable.expandShrinkFormulaDependencies(affectedRow, affectedCol, deltaV, deltaH);
		String[] keys = mTable.getKeySet();
		for (String key : keys) {
			Cell cell = mTable.getCell(key);
			cell.expandShrinkFormula(affectedRow, affectedCol, deltaV, deltaH);
		}
	}

	/**
	 * Marks formulas for recomputation. If a worker is already running, this only records whether
	 * the next run should clean all formulas. Otherwise, if a clean-all was asked for or dirty
	 * cells are pending, it starts a launcher thread. The launcher waits out any old worker, moves
	 * pending cells into the being-cleaned map and starts a new worker. It does nothing while
	 * cleaning is disabled.
	 */
	public synchronized void cleanFormulas(boolean cleanAllFormulas) {
    	mLogger.v(0, "cleanFormulas", cleanAllFormulas ? "clean all" : "clean dirty only");

    	if (!mFormulaCleaningEnabled)
    		return;

		if (mCleanFormulasThread != null) {
			// OR-ed so that a clean-all request made during a run survives later dirty-only
			// requests until the restart at the end of the run uses it.
			mNextCleanAllFormulas = (mNextCleanAllFormulas || cleanAllFormulas == true);
		} else if (cleanAllFormulas || !mDirtyCellsToCleanLater.isEmpty()) {
			mCleanAllFormulas = cleanAllFormulas;

	    	mLogger.v(0, "cleanFormulas", "Running first thread.");
	    	new Thread(new Runnable() {
				@Override
		    	public void run() {
			    	mLogger.v(0, "cleanFormulas1", "Beginning first thread.");
					// The previous worker is interrupted and joined before the maps are touched,
					// so two workers never process the maps at the same time.
					if (mCleanFormulasThread != null) {
						try {
							mCleanFormulasThread.interrupt();
							mCleanFormulasThread.join();
						} catch (Exception e) {}
					}
					synchronized (SpreadSheetActivity.this) {
					// With no pending cells nothing is started, unless a clean-all was
					// requested.
					if (mDirtyCellsToCleanLater.isEmpty() && !mCleanAllFormulas)
						return;
					Cell[] dirtyCells = mDirtyCellsToCleanLater.keySet().toArray(new Cell[mDirtyCellsToCleanLater.keySet().size()]);
					for (Cell c : dirtyCells) {
						if (!mDirtyCellsCurrentlyBeingCleaned.containsKey(c)) {
							MyAssert.assrt(c!=null);
							if (c != null)
								mDirtyCellsCurrentlyBeingCleaned.put(c, c);
						}
					}
					// Cleared after the copy, so cells marked dirty from here on collect in the
					// pending map and trigger a restart when this run ends.
					mDirtyCellsToCleanLater.clear();
					}
			    	mLogger.v(0, "cleanFormulas1", "Running second thread.");
					mCleanFormulasThread = new Thread(new Runnable() {
						@Override
				    	public void run() {
					    	mLogger.v(0, "cleanFormulas2", "Beginning second thread.");
							int numAttempts = 0;
							boolean finishedCleaning = false;

							while(true) {
						    	mLogger.v(0, "cleanFormulas2", "Beginning attempt " + numAttempts);

								if (Thread.interrupted())
									break;
								try {
									Profile profile = new Profile();
									profile.startProfile("cleanFormulas");
									mLogger.v(0, "cleanFormulas2", "A Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());

									Cell.CellType cellType = Cell.CellType.TEXT;
									final Cell.CellType INVALID_FUNCTION = Cell.CellType.FORMULA_INVALID_FUNCTION;
									final Cell.CellType INVALID_NUM_FTN_ARGS = Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS;
									final Cell.CellType GOOD_CYCLE = Cell.CellType.FORMULA_GOOD_CYCLE;
									final Cell.CellType FORMULA_BAD = Cell.CellType.FORMULA_BAD;
									final Cell.CellType FORMULA_GOOD = Cell.CellType.FORMULA_GOOD;

									//Drop dieing, inactive and non-formula cells
									int numDirtyCellsCurrentlyBeingCleaned = mDirtyCellsCurrentlyBeingCleaned.keySet().size();
									if (numDirtyCellsCurrentlyBeingCleaned > 0) {
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[numDirtyCellsCurrentlyBeingCleaned]);
										for (Cell dirtyCell : dirtyCells) {
											MyAssert.assrt(dirtyCell!=null);
											if (dirtyCell == null)
												continue;
											if (Thread.interrupted())
												break;
											// Cells that are dying, that belong to an inactive
											// table, or that hold no formula are dropped, because
											// only live formula values need recomputing.
											if (dirtyCell.getDieing() || !dirtyCell.getIsActiveTable())
												mDirtyCellsCurrentlyBeingCleaned.remove(dirtyCell);
											else {
												cellType = dirtyCell.getCellType();
												if (cellType == FORMULA_GOOD || cellType == INVALID_FUNCTION || cellType == INVALID_NUM_FTN_ARGS || cellType == GOOD_CYCLE || cellType == FORMULA_BAD) {
													//formula cell, keep it
												} else {
													mDirtyCellsCurrentlyBeingCleaned.remove(dirtyCell);
												}
											}
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Remove dieing and nonFormula cells");

									//Force another check on all formula cells in the table
									if (mCleanAllFormulas) {
										String[] tableKeys = mTable.getKeySet();
										for (String key : tableKeys) {
											if (Thread.interrupted())
												break;
											Cell cell = mTable.getCell(key);
											cellType = cell.getCellType();
											if (cellType == FORMULA_BAD
											 || cellType == INVALID_NUM_FTN_ARGS
											 || cellType == FORMULA_GOOD
											 || cellType == INVALID_FUNCTION
											 || cellType == GOOD_CYCLE) {
												// Resetting the parse to UNKNOWN makes
												// determineFormulaValidity reparse every formula in
												// the table against the current row and column
												// counts, not just the dirty ones.
												cell.setFormulaParse(Cell.FunctionParse.UNKNOWN);
												cell.determineFormulaValidity(mTable.getNumRows(), mTable.getNumCols(), true);
											}
										}
										if (Thread.interrupted())
											break;
									}
									profile.profile("Determine validity, set dirty");

									//Otherwise re-determine the validity of the dirty cells only
									if (!mCleanAllFormulas) {
										int numCurrentDirtyCells = mDirtyCellsCurrentlyBeingCleaned.size();
										int tableRows = mTable.getNumRows();
										int tableCols = mTable.getNumCols();
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
										for (Cell dirtyCell : dirtyCells) {
											if (Thread.interrupted())
												break;
											dirtyCell.determineFormulaValidity(tableRows, tableCols, true);
										}
										if (Thread.interrupted())
											break;
									}

									profile.profile("Reparse formulas");

									//Update the dependees of every dirty cell that is not a bad formula
									{
										int numCurrentDirtyCells = mDirtyCellsCurrentlyBeingCleaned.size();
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
										for (Cell dirtyCell : dirtyCells) {
											if (Thread.interrupted())
												break;
											// Bad formulas are skipped and keep their current
											// dependees.
											if (dirtyCell.getCellType() != FORMULA_BAD)
												dirtyCell.updateDependees(mTable);
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Clean dependencies");

									//Reset good formulas that are not part of a cycle, until no new cell is processed
									{
										// Each pass works on a fresh snapshot of the map and stops
										// when it handles no cell it has not seen before. Cells
										// added to the map during a pass are therefore handled
										// too, and each cell is reset at most once.
										Set<Cell> cellsProcessedAlready = new HashSet<Cell>();
										while (true) {
											if (Thread.interrupted())
												break;
											int cellProcessedAlreadySize = cellsProcessedAlready.size();
											Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
											for (Cell dirtyCell : dirtyCells) {
												if (Thread.interrupted())
													break;
												if (dirtyCell == null || cellsProcessedAlready.contains(dirtyCell))
													continue;
												// Only formulas that are not in a cycle have their
												// value cleared here, and cyclic ones are left
												// alone.
												if ((dirtyCell.getCellType() == Cell.CellType.FORMULA_GOOD || dirtyCell.getCellType() == GOOD_CYCLE) && dirtyCell.checkForCycle() == false) {
													dirtyCell.setNum(null,0,true,true);
													dirtyCell.setNumDirty(false,true);
												}
												cellsProcessedAlready.add(dirtyCell);
											}
											if (cellsProcessedAlready.size() == cellProcessedAlreadySize)
												break;
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Detect cycles");

									//Evaluate queued cells once all their dependees are clean
									mLogger.v(0, "cleanFormulas2", "B Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());
									LinkedList<Cell> dirtyCellQueue = new LinkedList<Cell>();
									{
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.size()]);
										// After the copy, the map is empty and gathers only cells
										// dirtied by evaluate, which the block below moves into
										// the queue.
										mDirtyCellsCurrentlyBeingCleaned.clear();
										for (Cell dirtyCell : dirtyCells) dirtyCellQueue.addLast(dirtyCell);
									}
									profile.profile("Copy to queue");

									while (!dirtyCellQueue.isEmpty() && !Thread.interrupted()) {
										Cell dirtyCell = dirtyCellQueue.removeFirst();
										MyAssert.assrt(dirtyCell!=null);
										if (dirtyCell == null)
											continue;
										cellType = dirtyCell.getCellType();
										// Invalid formulas are never evaluated, and they leave the
										// queue for good.
										if (cellType == FORMULA_BAD || cellType == INVALID_NUM_FTN_ARGS || cellType == INVALID_FUNCTION)
											continue;
										// A cell still in a cycle is dropped. A former cycle
										// member whose cycle is gone is cleared and evaluated like
										// any other formula.
										if (cellType == GOOD_CYCLE && dirtyCell.checkForCycle() != false)
											continue;

										if (cellType == GOOD_CYCLE) {
											dirtyCell.setNum(null,0,true,true);
											dirtyCell.getCellType();
										}

										//Wait for dirty dependees before evaluating this cell
										Iterator<Cell> dependeesIter = dirtyCell.getDependeesIter();
										boolean allDependeesClean = true;
										boolean reinsert = true;
										// Stops at the first dirty dependee other than the cell
										// itself, so a self-reference never blocks evaluation. If
										// that dependee is not queued, nothing would ever clean
										// it. Its dirty flag is then cleared and this cell is not
										// requeued, so the queue cannot wait on it forever.
										while (dependeesIter.hasNext()) {
											try {
												Cell dependee = dependeesIter.next();
												if (dependee!=dirtyCell && dependee.getNumDirty()) {
													allDependeesClean = false;
													if (!dirtyCellQueue.contains(dependee)) {
														dependee.setNumDirty(false,true);
														reinsert = false;
													}
													break;
												}
											} catch (ConcurrentModificationException e) {
												Write.writeErrLog("ConcurrentModificationException",e);
												continue;
											}
										}
										if (allDependeesClean) {
											if (!Thread.interrupted()) {
												dirtyCell.evaluate(mTable);
												//Queue the cells that were marked dirty by the evaluation
												{
													// Cells dirtied by this evaluation go to the back of
													// the queue, each only once.
													Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
													for (Cell dc : dirtyCells)
														if (!dirtyCellQueue.contains(dc))
															dirtyCellQueue.addLast(dc);
													mDirtyCellsCurrentlyBeingCleaned.clear();
												}
											} else {
												break;
											}
										} else if (reinsert) {
											// Requeued behind its dirty dependee. If A uses B and
											// the queue holds A then B, A moves behind B, B is
											// evaluated, and A then sees a clean dependee.
											dirtyCellQueue.addLast(dirtyCell);
										} else {
											dirtyCell.setNumDirty(false, true);
										}

									}
									profile.profile("Clean dirty cells");
									mLogger.v(0, "cleanFormulas2", "D Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());
									// The queue is empty only when every cell was processed. Cells
									// left by an interrupt are kept in the pending map for the
									// next run.
									finishedCleaning = dirtyCellQueue.isEmpty();
									//Keep the unfinished cells for a later run
									for (Cell dc : dirtyCellQueue)
										if (!mDirtyCellsToCleanLater.containsKey(dc)) {
											MyAssert.assrt(dc!=null);
											if (dc!=null)
												mDirtyCellsToCleanLater.put(dc, dc);
										}

									profile.stopProfile();
									profile.dump();

						    	} catch(Exception e) {
						    		Write.writeErrLog("cleanFormulas", e);
			 						if (numAttempts < 0) {
			 							try {
			 								Thread.sleep(100);
			 							} catch(Exception f) {}
			 						}
			 						if (Thread.interrupted())
			 							break;
				 					// numAttempts starts at 0, so ++numAttempts < 1 is false and
				 					// an exception ends the loop after a single attempt.
				 					if (++numAttempts < 1)
				 						continue;
						    	}
				            	break;
					    	}

							mLogger.v(0, "cleanFormulas2", "Done, finished: " + finishedCleaning);
							// The view is redrawn only after a full run, and invalidate is posted
							// to the UI thread.
							if (finishedCleaning) {
					            runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mView.invalidate(); //Redraw on the UI thread
									}
								});
							}

							// Cleared before the restart so the cleanFormulas call sees no running
							// worker and starts a new launcher. Cells marked dirty after the last
							// pass went to the map being cleaned; under the lock notifyOfDirtyCell
							// holds, they move to the pending map and wait for the restart.
							synchronized (SpreadSheetActivity.this) {
								mCleanFormulasThread = null;
								mDirtyCellsToCleanLater.putAll(mDirtyCellsCurrentlyBeingCleaned);
								mDirtyCellsCurrentlyBeingCleaned.clear();
							}
							if (finishedCleaning && !mDirtyCellsToCleanLater.isEmpty()) {
								mLogger.v(0, "cleanFormulas2", "Restarting");
								cleanFormulas(mNextCleanAllFormulas);
								mNextCleanAllFormulas = false;
							}
						}
					});
					mCleanFormulasThread.start();
				}

			}).start();
	    }
	}

	/**
	 * With join, this interrupts any running thread and waits for it to end; queued dirty cells
	 * stay for the next run. Without join, it only interrupts any running thread and returns at
	 * once.
	 */
	private void killCleanFormulasThread(boolean join) {
		mLogger.v(1, "killCleanFormulasThread", (join ? "join" : "!join"));
		if (join) {
			Thread cleanFormulasThread = mCleanFormulasThread;
			if (cleanFormulasThread != null) {
				try {
					cleanFormulasThread.interrupt();
					cleanFormulasThread.join();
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
			if (PreferencesActivity.mNavigatorScalar < PreferencesActivity.MAX_NAVIGATOR_SCALAR)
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
		// Only the ffv1 to ffv8 suffixes are handled. For example, "sales_auto_ffv3_shsp.txt"
		// becomes "sales_restored_ffv3_shsp.txt". Any other name is left unchanged, and the UI is
		// not touched.
		for (int i=1; i<=8 && !changed; ++i) {
			String autoTail = "_auto_ffv" + i + "_shsp.txt";
			if (mFilename.endsWith(autoTail)) {
				mFilename = mFilename.substring(0, mFilename.length() - autoTail.length());
				mFilename += "_restored_ffv" + i + "_shsp.txt";
				changed = true;
			}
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
        // Every row is scanned, so numCols is the widest row's last cell other than "[]". A cell
        // holding only a format, such as "[b]", counts as occupied here, although the row scan
        // treats it as blank.
        for (row = 0; row < numRows; row++)
        {
            cellStrs = rows[row].split("\t");
            for (col = cellStrs.length-1; col >= numCols; col--)
            {
                if (!cellStrs[col].trim().equals("[]") && col+1 > numCols)
                {
                    numCols = col+1;
                    break;
                }
            }
            if (row % 2 == 0)
                setDeterminateProgressDialogSecondaryProgress(++by2Count);
        }

        setDeterminateProgressDialogProgress(Math.round(numRows*2/6));

        if (mFatalOperationCancelationPermanent)
        {
            mLogger.v(-1, "buildTableFromText", "abort");
            return false;
        }

        // The warning is skipped when the caller has already trimmed. Both dimensions are clamped
        // here. liteLimitTrimmed later triggers setLiteLimitTrimmed().
        if (numRows > 10 || numCols > 10)
        {
            //This is the lite-limit
            if (!liteLimitTrimmed)
                showWarning("The lite version is limited to tables of size 10. The table will be opened, but trimmed to that size. Please purchase the affordably-priced full version to create and edit larger tables.\n\n"
                            +"Thank you.\n");
            if (numRows > 10)
                numRows = 10;
            if (numCols > 10)
                numCols = 10;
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

                for (col = 0; col < cellStrs.length && col < numCols; col++)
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
                // determineCellType clears a formula's value and dirty mark, so a good formula is
                // marked dirty again for the cleaner to evaluate it.
                if (cell.getCellType() == Cell.CellType.FORMULA_GOOD)
                    cell.setNumDirty(false, false);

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
        if (mLaunchMethod == ACTIVITY_REQUEST_RESUME_RESTORE || mLaunchMethod == ACTIVITY_REQUEST_RESUME_FROM_PREFS)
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
        // An autosave writes only the _auto_ file, so the table's own file stays unsaved.
        boolean unsaved = mContentsChangedSinceLastSave && mFilename.contains("_auto_ffv");
        setContentsChanged(false, true);
        mContentsChangedSinceLastSave = unsaved;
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

        if (mLaunchMethod != ACTIVITY_REQUEST_EXTERNAL_ENTRY)
        {
            // A manual save under a new name first moves aside any file already holding that name,
            // then adopts it as mLaunchFilename.
            if (autosave == false && mFilename.equals(mLaunchFilename) == false)
            {
                Write.moveCollidingSheadSpreetFilename(mFilename);
                mLaunchFilename = mFilename;
            }
        }
        else if (mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY)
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

        // The last-save flag is cleared here only for a manual save. autoSave() clears its own
        // flag after calling this.
        if (!autosave)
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
        Read.importStream(inputStream, type, (mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY || mLaunchMethod == ACTIVITY_REQUEST_IMPORT));
    }

    protected void importFile(String importFilePath)
    {
        setNotifyOfFormulaWarnings(true);
        setFocusNone();
        pauseDemon();
        mPermissionToUpdateUI = false;

        //If imported from the outside, launchMethod is 1 or 6
        Read.importFile(importFilePath, (mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY || mLaunchMethod == ACTIVITY_REQUEST_IMPORT));
    }

    public void showImportExcelSheetChooserDlog()
    {
        showDialogOnMainThread(DLOG_IMPORT_EXCEL_SHEET_CHOOSER_ID);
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
            mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_FOCUS_CELL_EDITOR), FOCUS_CELL_EDITOR_MSG_DELAY);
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
    }// Tells the GUI whether or not it is okay to update GUI elements directly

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
	final long diff = (d2.getTime()/ONE_SEC_MS)-(d1.getTime()/ONE_SEC_MS);
	final long days = diff/ONE_DAY_S;
	return days;
    }

    protected static long hoursBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/ONE_SEC_MS)-(d1.getTime()/ONE_SEC_MS);
	final long hours = diff/ONE_HOUR_S;
	return hours;
    }

    protected static long minutesBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/ONE_SEC_MS)-(d1.getTime()/ONE_SEC_MS);
	final long minutes = diff/ONE_MINUTE_S;
	return minutes;
    }

    protected static long secondsBetween(final Date d1, final Date d2) {
	final long diff = (d2.getTime()/ONE_SEC_MS)-(d1.getTime()/ONE_SEC_MS);
	final long seconds = diff/ONE_SEC_S;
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
	    showDialogOnMainThread(DLOG_TIMESTAMP_FORMAT_CHOOSER_ID);
	}
    }


	protected void processTimestampFormatChooser(ListView lv, int position) {
		// The chooser is closed first so that a locked-cell error dialog does not appear
		// underneath it.
		dismissDialog(DLOG_TIMESTAMP_FORMAT_CHOOSER_ID); // Dismiss the chooser before any error dialog is shown.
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
			} else if (cell == null) {
				showError("Shead Spreet lost track of the focused cell. I'm sorry. Repeating your last action might work.");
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
				dismissDialog(DLOG_BARCODE_RESULT_CHOOSER_ID);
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
				dismissDialog(DLOG_BARCODE_RESULT_CHOOSER_ID);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				// Description only does not insert the code itself. Only the looked-up product
				// name is inserted later.
				mBarcodeInsertionMethod = BARCODE_INSERTION_METHOD_SINGLE_CELL;
				lookupBarcodeData();
			}
		});

		Button button3 = (Button)dialog.findViewById(R.id.TwoCols);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DLOG_BARCODE_RESULT_CHOOSER_ID);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				// For the two-cell layouts the code goes into the focused cell now. The product
				// name goes into the neighbour once the lookup answers.
				insertTextIntoCellEditor(mBarcodeContent);

				mBarcodeInsertionMethod = BARCODE_INSERTION_METHOD_TWO_COLS;
				lookupBarcodeData();
			}
		});

		Button button4 = (Button)dialog.findViewById(R.id.TwoRows);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DLOG_BARCODE_RESULT_CHOOSER_ID);
				TextView textView = (TextView)mActiveDialog.findViewById(R.id.barcodeContent);
				mBarcodeContent = textView.getText().toString();

				mActiveDialog = null;

				insertTextIntoCellEditor(mBarcodeContent);

				mBarcodeInsertionMethod = BARCODE_INSERTION_METHOD_TWO_ROWS;
				lookupBarcodeData();
			}
		});

	}


	protected void processBarcodeInsertion(ListView lv, int position) {
		dismissDialog(DLOG_BARCODE_PRODUCT_NAMES_ID); // Dismiss the chooser before any error dialog is shown.
		mActiveDialog = null;

		// The snapshot is taken before any edit so that the table undo item at the end can restore
		// it. The early returns below skip that item.
		Table oldTable = mTable.cloneTable(mLogger);

		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();

		@SuppressWarnings("unchecked")
		Map<String, String> mp = (Map<String, String>)sa.getItem(position);

		String productName = mp.get("ProductName");

		if (mBarcodeInsertionMethod == BARCODE_INSERTION_METHOD_SINGLE_CELL) {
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
					if (cell == null) {
						showError("Shead Spreet lost track of the focused cell. I'm sorry. Repeating your last action might work.");
						return;
					}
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

		} else if (mBarcodeInsertionMethod == BARCODE_INSERTION_METHOD_TWO_COLS) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row, col+1, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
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
		} else if (mBarcodeInsertionMethod == BARCODE_INSERTION_METHOD_TWO_ROWS) {
			int row = getFocusedRowIdx();
			int col = getFocusedColIdx();
			Cell cell1 = getCell(row, col, true);
			Cell cell2 = getCell(row+1, col, true);
			if (	((cell1 != null) && cell1.getLocked()) ||
					((cell2 != null) && cell2.getLocked())) {
				showError("One of the cells is locked.");
				return;
			} else {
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
		dismissDialog(DLOG_LOCATION_FORMAT_CHOOSER_ID); // Dismiss the chooser before any error dialog is shown.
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
				if (cell == null) {
					showError("Shead Spreet lost track of the focused cell. I'm sorry. Repeating your last action might work.");
					return;
				}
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

		// The table is copied before any change so that the undo item can restore it, moved
		// rows or columns included.
		Table oldTable = mTable.cloneTable(mLogger);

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
								cell.shiftFormula(0, cell.getCoord()[1] - j);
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
								cell.shiftFormula(cell.getCoord()[0] - i, 0);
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

		mUndoHistory.addNewUndoHistoryItem_Table(oldTable, mLogger);

		// Must always run once pauseDemon has been called, so no return may appear between the two
		// calls.
		unpauseDemon(); // Make sure not to just return before this!!!

		mView.invalidate();
	}
	// Snapshot of the activity's state, carried across a configuration change such as an orientation flip
	public static class AppState {
		int mLaunchMethod = ACTIVITY_REQUEST_UNKNOWN;
		String mFilename = "";
		String mLaunchFilename = "";
		int mFileFormatVersion = -1;
		boolean mShowTitlebar = true;
		/**
		 * The constructor never sets either column-width map, so both start null in a new
		 * snapshot.
		 */
		TreeMap<Integer, Integer> mColWidths = null;
		TreeMap<Integer, Integer> mScaleOneColWidths = null;
		Table mTable = null; // the entire table data structure
		UndoHistory mUndoHistory = null;
		
		HashSet<SpreadSheetView.BitmapCanvas> mCellBMCVs = null; // Pool of reusable cells

		int mNavigatorScalar = 1;
		boolean mFreezeRows = false;
		boolean mFreezeCols = false;
		
		int mOriFlipScrollPosX = -1;
		int mOriFlipScrollPosY = -1;
		int mOriFlipFocusRow = -1;
		int mOriFlipFocusCol = -1;
		/**
		 * Autosave and explicit save are tracked separately, so both flags must be restored after
		 * the flip.
		 */
		boolean mOriFlipContentsChangedSinceLastAutosave = false;
		boolean mOriFlipContentsChangedSinceLastSave = false;

		Map<Cell, Cell> mDirtyCellsToCleanLater;
		public AppState(int launchMethod, String filename, String launchFilename, int fileFormatVersion, boolean showTitlebar, Table table, UndoHistory undoHistory, HashSet<SpreadSheetView.BitmapCanvas> cellBMCVs, Map<Cell, Cell> dirtyCellsToCleanLater, boolean freezeRows, boolean freezeCols, int scrollX, int scrollY, int focusR, int focusC, boolean contentsChangedAuto, boolean contentsChanged) {
			mLaunchMethod = launchMethod;
			mFilename = filename;
			mLaunchFilename = launchFilename;
			mFileFormatVersion = fileFormatVersion;
			mShowTitlebar = showTitlebar;
			// The table, undo history, cell pool and dirty-cell map are stored as references, not
			// copies, so the snapshot shares them with the caller.
			mTable = table;
			mUndoHistory = undoHistory;
			mCellBMCVs = cellBMCVs;
			mDirtyCellsToCleanLater = dirtyCellsToCleanLater;
			// Read from the static preference when the snapshot is built, not passed in, so it
			// records whatever value is current at that moment.
			mNavigatorScalar = PreferencesActivity.mNavigatorScalar;
			mFreezeRows = freezeRows;
			mFreezeCols = freezeCols;
			mOriFlipScrollPosX = scrollX;
			mOriFlipScrollPosY = scrollY;
			mOriFlipFocusRow = focusR;
			mOriFlipFocusCol = focusC;
			mOriFlipContentsChangedSinceLastAutosave = contentsChangedAuto;
			mOriFlipContentsChangedSinceLastSave = contentsChanged;
		}
	}
	public static final class BarcodeFormat {
		public static final String QR_CODE = "QR_CODE";
		public static final String CODE_39 = "CODE_39";
		public static final String CODE_128 = "CODE_128";
		public static final String EAN_8 = "EAN_8";
		public static final String EAN_13 = "EAN_13";
		public static final String UPC_A = "UPC_A";
		public static final String UPC_E = "UPC_E";

		/**
		 * The private constructor keeps this class a holder of format-name constants only.
		 */
		private BarcodeFormat() {}
	}
}
