package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
	// Snapshot of the activity's state, carried across a configuration change such as an orientation flip
	public static class AppState {
		int mLaunchMethod = -1;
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
	private HashSet<SpreadSheetView.BitmapCanvas> mCellBMCVs = null;
	private static enum DemonStatus {
		ALIVE,
		PAUSED,
		DEAD
	};

    protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell, Cell>();

	protected enum CellType {
		ROW_HEADER,
		COL_HEADER,
		DATA
	}
}
