package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SpreadSheetActivity extends Activity implements
		AdapterView.OnItemClickListener,
		View.OnFocusChangeListener,
		DialogInterface.OnCancelListener,
		View.OnCreateContextMenuListener {
	
	//
	//Member data
	//
	private static Logger mLogger = new Logger("SSA", true);
	private enum DemonStatus {ALIVE, PAUSED, DEAD};
	private PowerManager.WakeLock mWakeLock = null;
	private SpreadSheetView mView = null;
	private CellEditor mCellEditor = null;
	private int[] mLastKnownFocusedCoord = null;
	private Thread mMainThread = null;
	private Thread mDemonThread = null;
	private HashSet<SpreadSheetView.BitmapCanvas> mCellBMCVs = null;
	private DemonStatus mDemonStatus = DemonStatus.DEAD;
	private TipsManager mTipsManager = new TipsManager(this);
	protected Table mTable = new Table(this);
	protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell, Cell>();
	protected UndoHistory mUndoHistory = null;
	protected int mOriFlipScrollPosX = -1;
	protected int mOriFlipScrollPosY = -1;
   	protected int mOriFlipFocusRow = -1;
   	protected int mOriFlipFocusCol = -1;
   	protected char mOriFormulaSeparatorChar = 0;
   	/**
   	 * Values set here: 1 opens an external path or stream, 2 is used for a blank table or a failed
   	 * open, 5 restores from a bundle, 6 imports, and 7 marks a return from preferences. Methods 3
   	 * and 5 read mFilename from the public path in onResume.
   	 */
   	protected int mLaunchMethod = -1;
   	protected boolean mLaunchedFromRetainedAppState = false;
   	protected String mFilename = "";
   	protected String mLaunchFilename = "";
   	protected int mFileFormatVersion = -1;
   	/**
   	 * This starts from the static preference value; it is recomputed after readPrefs() and may be
   	 * overridden by the restored state.
   	 */
   	protected boolean mShowTitlebar = (PreferencesActivity.mShowTableName != 0);
   	protected boolean mFinishViaBackButton = false;
   	protected boolean mViewLayoutDirty = true;
   	protected String mBarcodeFormat = "";
   	protected String mBarcodeContent = "";
   	protected Dialog mIndeterminateProgressDialog = null;
   	protected Intent mPrefsIntent = null;
   	protected BufferedInputStream mImportStream = null;
   	protected CountDownTimer mAutosaveTimer = null;
   	private boolean mContentsChangedSinceLastAutosave = false;
   	private boolean mContentsChangedSinceLastSave = false;
   	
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
        	mLaunchMethod = -1;
        	if (savedInstanceState != null) {
        		// A bundle restore reopens mFilename from the public path in onResume, unless
        		// NoTableFile says there was never a file.
        		mLaunchMethod = 5;
                mFilename = savedInstanceState.getString("Filename");
                mLaunchFilename = mFilename;
                mShowTitlebar = savedInstanceState.getBoolean("ShowTitlebar");
                mOriFlipScrollPosX = savedInstanceState.getInt("ScrollPosX");
                mOriFlipScrollPosY = savedInstanceState.getInt("ScrollPosY");
            	mOriFlipFocusRow = savedInstanceState.getInt("FocusRow");
            	mOriFlipFocusCol = savedInstanceState.getInt("FocusCol");
            	if (savedInstanceState.getBoolean("NoTableFile"))
            		mLaunchMethod = 2;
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
        					mLaunchMethod = 1;
        					externalLaunchFilePath = uri.getPath();
        				} else if (scheme.equals("content")) {	//Content URI: read it through the content resolver
        					String type = intent.getType();
        					mLaunchMethod = 1;
        					if (type != null) {
	        					if (type.equals("text/plain"))
	        						externalLaunchInputStreamType = "txt";
	        					else if (type.equals("application/vnd.ms-excel"))
	        						externalLaunchInputStreamType = "xls";
        					}
        					try {
        						externalLaunchInputStream = getContentResolver().openInputStream(intent.getData());
        					} catch (Exception e) {
        						mLaunchMethod = 2;
        					}
        				} else {	//Unknown URI scheme
        					mLaunchMethod = 2;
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
        					mLaunchMethod = 1;
        				} else {
        					mLaunchMethod = 2;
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
        	if (mLaunchMethod == 2 || mLaunchMethod == 6 || mLaunchMethod == 1) {
        		setContentsChanged(false, true);
        		refreshTableContents();
        	}
        	
        	if (mLaunchMethod == 6) {	//Import
        		// The import gets a fresh unique name, so the saved sheet never takes the source
        		// file's name.
        		String importFilename = mFilename;
        		mLaunchFilename = Write.generateUniqueEmptySheadSpreetFilename();
        		mFilename = mLaunchFilename;
        		importFile(Read.mPublicPath + importFilename);
        	} else if (mLaunchMethod == 1) {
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
        				showDialogOnMainThread(10);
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
        
        setupAutosaveTimer();
        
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
        
        PreferencesActivity.setNavigatorMode(false);
	    if (mTable != null)
	    	mTable.resetScaleOneColumnWidths();
        
        // Cached cell bitmaps are dropped on every resume, along with the reference to any
        // progress dialog.
        mView.deleteAllCellBMCVs();
        mIndeterminateProgressDialog = null;
        // Method 7 means onActivityResult already ran readPrefs() and setup() after the
        // preferences screen, so they are skipped here and the method then becomes 4.
        if (mLaunchMethod != 7) {
        	readPrefs();
	        setup();
	        if (mLastKnownFocusedCoord != null)
	        	mView.setCellFocus(mLastKnownFocusedCoord[0], mLastKnownFocusedCoord[1], true);
        }
        
        // Only a fresh instance reloads from disk; a retained instance already holds its table in
        // memory.
        if (mLaunchedFromRetainedAppState == false)
			if (mFilename.length() > 0) {
				if (mLaunchMethod == 3 || mLaunchMethod == 5) {
					readFile(Read.mPublicPath + mFilename);
				}
			}
        mFinishViaBackButton = false;
        if (mLaunchMethod == 7) {
        	mLaunchMethod = 4;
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
    	savedInstanceState.putBoolean("NoTableFile", (mLaunchMethod == 2) && (contentsChangedSinceLastSave == false));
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
        		mLaunchMethod = 7;
                break;
        	}
        	// Any other OK result is treated as a barcode scan; if it has no SCAN_RESULT, nothing
        	// happens.
        	mBarcodeContent = intent.getStringExtra("SCAN_RESULT");
        	if (mBarcodeContent != null) {
        		mBarcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
        		showDialogOnMainThread(21);
        	}
        	break;
        }
    }
    
    /**
     * Every dialog id that the activity shows must be listed here, or that dialog survives pause
     * and configuration changes.
     */
    private void closeAllDialogs() {
    	removeDialog(0);
        removeDialog(1);
        removeDialog(2);
        removeDialog(10);
        removeDialog(11);
        removeDialog(12);
        removeDialog(13);
        removeDialog(14);
        removeDialog(20);
        removeDialog(21);
        removeDialog(22);
        removeDialog(23);
        removeDialog(24);
        removeDialog(40);
        removeDialog(41);
        removeDialog(45);
        removeDialog(46);
        removeDialog(47);
        removeDialog(50);
        removeDialog(55);
        removeDialog(60);
        removeDialog(65);
        removeDialog(70);
        removeDialog(80);
        removeDialog(81);
        removeDialog(82);
        removeDialog(100);
        removeDialog(101);
        removeDialog(110);
        removeDialog(111);
        removeDialog(90);
        removeDialog(91);
        removeDialog(92);
        removeDialog(399);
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
}
