/*
 * Hosts the preferences screen and also holds the app-wide settings as static fields, with static
 * helpers to load, save and rescale them. readPrefs parses a versioned file with one value per
 * line into these statics. onCreate calls it, snapshots the result into the *Ori fields, then
 * pushes the values into spinners, check boxes and seek bars through initUI. Seek bars, the color
 * picker and the preset buttons change statics as the user works, while the other widgets are
 * copied back only when OK runs writePrefsFromUI, which then calls writePrefs. Cancel sets a flag
 * that makes onStop copy the snapshot back, and setNavigatorMode rescales text size, padding and
 * column widths from the unscaled mActual* values.
 */
package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;

/**
 * Acts as its own listener for seek bars, clicks and the color picker. Each callback dispatches by
 * comparing the event's source with the stored view fields, or with mActiveColor for picker
 * results.
 */
public class PreferencesActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, UberColorPickerDialog.OnColorChangedListener {
	/**
	 * Cell-editor gesture actions. Each value is also a position in mCellEditorTapActions and in
	 * the cell-editor spinners, so initUI passes these codes straight to setSelection and
	 * writePrefsFromUI takes them back from getSelectedItemPosition. Reordering either list
	 * changes what saved numbers mean.
	 */
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE							= 0;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_SELECT_ALL					= 1;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU				= 2;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU			= 3;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NAVIGATOR					= 4;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FORMAT						= 5;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_TOGGLE_LOCK					= 6;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FILL							= 7;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FUNCTION						= 8;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_TIMESTAMP				= 9;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_BARCODE				= 10;
	public static final int ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_LOCATION				= 11;
	
	/**
	 * Table gesture actions, numbered to match positions in mTableTapActions in the same way. From
	 * FOCUS onward the numbering differs from the cell-editor set, so the two kinds of code cannot
	 * be mixed.
	 */
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_NONE								= 0;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS								= 1; // Valid for table taps, not cell-editor taps, since you already have a cell focused while in the cell editor.
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU					= 2;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU				= 3;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_NAVIGATOR							= 4;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_ADD_CELL_REF						= 5;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_FORMAT							= 6;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_TOGGLE_LOCK						= 7;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_FILL								= 8;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_FUNCTION							= 9;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_TIMESTAMP					= 10;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_BARCODE					= 11;
	public static final int ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_LOCATION					= 12;
	
	/**
	 * Drag actions, numbered to match positions in mDragActions and in the three drag spinners.
	 */
	public static final int ACTION_DRAG_NONE												= 0;
	public static final int ACTION_DRAG_ADD_REGION											= 1;
	public static final int ACTION_DRAG_SCROLL												= 2;
	public static final int ACTION_DRAG_RESIZE_COLUMN										= 3;
	
	/**
	 * Defaults used at class initialisation and as the starting value of every field readPrefs
	 * fills. A field that an older file does not store keeps these values.
	 */
	public static final int mDefaultAutosaveFreq									= 0;
	/**
	 * Newest file format version offered. initUI and writePrefsFromUI convert between a version
	 * and its spinner position by subtracting one from 8, so version 8 sits at position 0 and
	 * version 1 at position 7.
	 */
	public static final int mDefaultFileFormatVersion								= 8;
	public static final int mDefaultSendEmailAttachments							= 1;
	public static final int mDefaultSplashFreq										= 1;
	public static final int mDefaultShowStatusBar									= 1;
	public static final int mDefaultShowTableName									= 1;
	/**
	 * Evaluates to "ffv8" with the default version. readPrefs rebuilds mFileFormatVersionTail the
	 * same way from whatever version it loads.
	 */
	public static final String mDefaultFileFormatVersionTail						= "ffv" + Integer.toString(mDefaultFileFormatVersion);

	public static final int mDefaultTextSize										= 24;
	public static final int mDefaultExcelTextSizeScale								= 100;
	/**
	 * Lower end of every column-width seek bar, so progress 0 means width 30. The bars run to
	 * MAX_COL_WIDTH - MIN_COL_WIDTH = 370, which is width 400.
	 */
	private static int MIN_COL_WIDTH												= 30;
	public static final int mDefaultInitialColWidth									= 100;
	private static int MAX_COL_WIDTH												= 400;
	public static final int mDefaultCellPadding										= 2;
	public static final int mDefaultRightAlignNumbers								= 1;
	public static final int mDefaultNumberFormatUsesSoftKeypad						= 1;
	public static final int mDefaultShowFormatLabel									= 0;
	public static final int mDefaultDateFormat										= 0;
	/**
	 * Name of the private app file that onCreate opens with openFileInput and writePrefs recreates
	 * with openFileOutput.
	 */
	public static final String mPrefsFilename										= "Preferences.txt";
	/**
	 * writePrefs writes this first. readPrefs needs a case with this number that reads the fields
	 * in exactly the order writePrefs writes them.
	 */
	private static final int mPrefsFileVersion										= 12;
	/**
	 * Indices into mColors, mColorsOri and mDefaultColors. They run densely from 0, so loops up to
	 * COLOR_NUM_COLORS visit every entry, and the file stores colors in this same index order.
	 */
	public static final int COLOR_UNFOCUSED_BG								= 0;
	public static final int COLOR_FOCUSED_BG								= 1;
	public static final int COLOR_DEPENDER_BG								= 2;
	public static final int COLOR_DEPENDER_CYCLED_BG						= 3;
	public static final int COLOR_GRID										= 4;
	public static final int COLOR_FORMULA_RANGE_BORDER						= 5;
	public static final int COLOR_TEXT										= 6;
	public static final int COLOR_NUMBER									= 7;
	public static final int COLOR_FORMULA_GOOD								= 8;
	public static final int COLOR_FORMULA_UNKNOWN_FTN						= 9;
	public static final int COLOR_FORMULA_CYCLED							= 10;
	public static final int COLOR_FORMULA_INVALID_NUM_FTN_ARGS				= 11;
	public static final int COLOR_FORMULA_ILLFORMED							= 12;
	public static final int mDefaultSingleDragAction						= ACTION_DRAG_SCROLL;
	public static final int mDefaultDoubleDragAction						= ACTION_DRAG_RESIZE_COLUMN;
	public static final int mDefaultTripleDragAction						= ACTION_DRAG_NONE;
	/**
	 * Equals the number of COLOR_ indices and the length of mDefaultColors. It also fixes how many
	 * color lines writePrefs emits and how many readPrefs consumes in its newer layouts.
	 */
	public static final int COLOR_NUM_COLORS								= 13;
	public static final int COLOR_NONE										= 0xffffffff;
	/**
	 * Bounds for mInvFlingSensitivity. The seek bar maximum is their difference, 29, and progress
	 * p maps to 1 + p, so the default 20 sits at progress 19.
	 */
	public static final int MIN_INV_FLING_SENSITIVITY						= 1;
	public static final int MAX_INV_FLING_SENSITIVITY						= 30;
	public static final int mDefaultInvFlingSensitivity						= 20;
	/**
	 * Upper limit for mNavigatorScalar. setNavigatorMode only doubles it from 1, so the reachable
	 * scalars are 1, 2 and 4.
	 */
	public static final int MAX_NAVIGATOR_SCALAR							= 4;
	/**
	 * The gesture defaults form the minimal set. The first preset button in onClick and the
	 * flagged branch at the start of readPrefs assign exactly these values.
	 */
	public static final int mDefaultCellEditorSingleTapAction						= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultCellEditorDoubleTapAction						= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultCellEditorTripleTapAction						= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultCellEditorSingleLongPressAction					= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
	public static final int mDefaultCellEditorDoubleLongPressAction					= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultCellEditorTripleLongPressAction					= ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultTableSingleTapAction							= ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS;
	public static final int mDefaultTableDoubleTapAction							= ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultTableTripleTapAction							= ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultTableSingleLongPressAction						= ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
	public static final int mDefaultTableDoubleLongPressAction						= ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
	public static final int mDefaultTableTripleLongPressAction						= ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
	/**
	 * Only the formula separator is persisted. readPrefs derives mDecimalChar from the loaded
	 * separator, and writePrefsFromUI sets both from one spinner choice.
	 */
	public static final char mDefaultDecimalChar									= (char)(46);
	public static final char mDefaultThousandsSeparatorChar							= (char)(44);
	public static final char mDefaultFormulaArgumentSeparatorChar					= (char)(44);
	/**
	 * Thirteen default colors, one per COLOR_ index in index order. mColors, mColorsOri and the
	 * default-colors button copy from this array element by element.
	 */
	public static final int[] mDefaultColors =
											{	0xffffffff, 0xffdddddd, 0xffeeee88,
												0xffffff00, 0xff555555, 0xff22aa22,
												0xff000000, 0xff4444ff, 0xff00bb00,
												0xffff8800, 0xffff00ff, 0xff8800ff,
												0xffff0000			};
	public static final int mDefaultMinColWidth										= MIN_COL_WIDTH;
	public static final int mDefaultMaxColWidth										= MAX_COL_WIDTH;

	/**
	 * Labels for the autosave spinner. initUI and writePrefsFromUI translate between a position
	 * and the stored mAutosaveFreq with matching switches, for example position 1 with 60000 and
	 * position 7 with 1800000, so both switches have to change with this list.
	 */
	private static final String[] mAutosaveFreqs			= {	"Never",
																"1 minute",
																"2 minutes",
																"5 minutes",
																"10 minutes",
																"15 minutes",
																"20 minutes",
																"30 minutes"		};
	/**
	 * Newest first, so position p stands for version mDefaultFileFormatVersion - p. A new format
	 * goes at the top, and mDefaultFileFormatVersion is raised with it.
	 */
	private static final String[] mFileFormatVersions		= {	"ffv8 (app v3.0)",
																"ffv7 (app v2.8 - v2.9)",
																"ffv6 (app v2.7)",
																"ffv5 (app v2.6)",
																"ffv4 (app v2.4 - v2.5)",
																"ffv3 (app v2.3)",
																"ffv2 (app v2.2)",
																"ffv1 (app v1.0 - v2.1)"		};
	/**
	 * Only two choices for the cell-editor single long press. Position 0 is stored as
	 * ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU (2) and position 1 as the ALT variant
	 * (3), so initUI and writePrefsFromUI translate explicitly here.
	 */
	public static final String[] mCellEditorSingleLongPressActions			= {	"Show contextual menu",
																		"Show alt contextual menu"				};

	/**
	 * Ordered so that position equals the ACTION_CELLEDITOR_ code: 12 entries for codes 0 to 11.
	 */
	public static final String[] mCellEditorTapActions		= {	"None",
																"Select All",
																"Show contextual menu",
																"Show alt contextual menu",
																"Navigator",
																"Format",
																"Lock/Unlock",
																"Fill",
																"Function",
																"Insert timestamp",
																"Insert barcode",
																"Insert location"		};
	/**
	 * Ordered so that position equals the ACTION_TABLE_ code: 13 entries for codes 0 to 12.
	 */
	public static final String[] mTableTapActions			= {	"None",
																"Focus",
																"Show contextual menu",
																"Show alt contextual menu",
																"Navigator",
																"Add cell ref to formula",
																"Format",
																"Lock/Unlock",
																"Fill",
																"Function",
																"Insert timestamp",
																"Insert barcode",
																"Insert location"		};
	/**
	 * Ordered so that position equals the ACTION_DRAG_ code, 0 to 3.
	 */
	public static final String[] mDragActions				= {	"None",
																"Add cell-region ref to formula",
																"Scroll",
																"Resize column"			};

	public static final String[] mFormatTextSizes			= {	"",
																"8",
																"9",
																"10",
																"11",
																"12",
																"13",
																"14",
																"15",
																"16",
																"17",
																"18",
																"19",
																"20",
																"22",
																"24",
																"26",
																"28",
																"30",
																"32",
																"34",
																"36",
																"38",
																"40",
																"45",
																"50",
																"55",
																"60",
																"65",
																"70",
																"80",
																"90",
																"100",
																"120",
																"140",
																"160",
																"180",
																"200",
																"250",
																"300",
																"350",
																"400",
																"500",
																"600",
																"700",
																"800",
																"900",
																"1000"		};
	public static final String[] mFormatPercentTextSizes	= {	"",
																"5%",
																"10%",
																"25%",
																"50%",
																"75%",
																"100%",
																"125%",
																"150%",
																"200%",
																"300%",
																"400%",
																"500%",
																"600%",
																"800%",
																"1000%",
																"1500%",
																"2000%",
																"2500%",
																"3000%",
																"4000%",
																"5000%"		};
	/**
	 * Text sizes offered by the preferences. Each entry must parse with Integer.parseInt, because
	 * writePrefsFromUI stores the parsed label and initUI finds the stored size by parsing each
	 * entry. There are 47 entries, so position 46 holds 1000.
	 */
	public static final String[] mPrefTextSizes				= {	"8",
																"9",
																"10",
																"11",
																"12",
																"13",
																"14",
																"15",
																"16",
																"17",
																"18",
																"19",
																"20",
																"22",
																"24",
																"26",
																"28",
																"30",
																"32",
																"34",
																"36",
																"38",
																"40",
																"45",
																"50",
																"55",
																"60",
																"65",
																"70",
																"80",
																"90",
																"100",
																"120",
																"140",
																"160",
																"180",
																"200",
																"250",
																"300",
																"350",
																"400",
																"500",
																"600",
																"700",
																"800",
																"900",
																"1000"		};
	/**
	 * Scale labels. writePrefsFromUI drops the trailing percent sign and parses the rest, so
	 * "125%" becomes 125. initUI maps the stored number back through a switch that lists the same
	 * values in the same order.
	 */
	public static final String[] mPrefExcelTextSizeScales	= {	"5%",
																"10%",
																"25%",
																"50%",
																"75%",
																"100%",
																"125%",
																"150%",
																"200%",
																"300%",
																"400%",
																"500%",
																"600%",
																"800%",
																"1000%",
																"1500%",
																"2000%",
																"2500%",
																"3000%",
																"4000%",
																"5000%"		};
	/**
	 * Padding choices. writePrefsFromUI parses the label, and initUI maps the stored padding back
	 * through a switch, so a padding not listed, such as 3, is shown as position 0.
	 */
	private static final String[] mCellPaddings				= {	"0",
																"1",
																"2",
																"4",
																"6",
																"8",
																"10",
																"15",
																"20",
																"25",
																"30",
																"35",
																"40",
																"50"		};
	
	
	
	/**
	 * The selected position is stored directly as mDateFormat, so 0 means no date parsing and the
	 * order of this list is part of the saved format.
	 */
	private static final String[] mDateFormats				= {	"Don't autoparse dates & times",
																"Month/Day/Year",
																"Day/Month/Year",
																"Year/Month/Day"		};
	/**
	 * Position 0 pairs '.' decimals with ',' formula separators, and position 1 pairs ',' decimals
	 * with ';' separators. writePrefsFromUI sets both characters from this one choice.
	 */
	private static final String[] mCharOptions				= {	"period & comma",
																"comma & semicolon"		};
	
	/**
	 * Current settings, shared by every instance as statics. readPrefs replaces them wholesale,
	 * the seek bars and color picker change some of them at once, writePrefsFromUI copies the rest
	 * from the widgets, and setNavigatorMode overwrites text size, padding and column widths with
	 * scaled values.
	 */
	public static String mFileFormatVersionTail		= mDefaultFileFormatVersionTail;
	public static int mAutosaveFreq						= mDefaultAutosaveFreq;
	public static int mFileFormatVersion					= mDefaultFileFormatVersion;
	public static int mSendEmailAttachments			= mDefaultSendEmailAttachments;
	public static int mSplashFreq					= mDefaultSplashFreq;
	public static int mShowStatusBar					= mDefaultShowStatusBar;
	public static int mShowTableName					= mDefaultShowTableName;
	public static int mInvFlingSensitivity					= mDefaultInvFlingSensitivity;
	public static int mCellEditorSingleTapAction		= mDefaultCellEditorSingleTapAction;
	public static int mCellEditorDoubleTapAction			= mDefaultCellEditorDoubleTapAction;
	public static int mCellEditorTripleTapAction		= mDefaultCellEditorTripleTapAction;
	public static int mCellEditorSingleLongPressAction	= mDefaultCellEditorSingleLongPressAction;
	public static int mCellEditorDoubleLongPressAction		= mDefaultCellEditorDoubleLongPressAction;
	public static int mCellEditorTripleLongPressAction	= mDefaultCellEditorTripleLongPressAction;
	public static int mTableSingleTapAction			= mDefaultTableSingleTapAction;
	public static int mTableDoubleTapAction				= mDefaultTableDoubleTapAction;
	public static int mTableTripleTapAction				= mDefaultTableTripleTapAction;
	public static int mTableSingleLongPressAction			= mDefaultTableSingleLongPressAction;
	public static int mTableDoubleLongPressAction			= mDefaultTableDoubleLongPressAction;
	public static int mTableTripleLongPressAction		= mDefaultTableTripleLongPressAction;
	public static int mSingleDragAction					= mDefaultSingleDragAction;
	public static int mDoubleDragAction					= mDefaultDoubleDragAction;
	public static int mTripleDragAction					= mDefaultTripleDragAction;
	public static int mTextSize									= mDefaultTextSize;
	public static int mExcelTextSizeScale					= mDefaultExcelTextSizeScale;
	public static int mCellPadding								= mDefaultCellPadding;
	public static int mRightAlignNumbers						= mDefaultRightAlignNumbers;
	public static int mNumberFormatUsesSoftKeypad				= mDefaultNumberFormatUsesSoftKeypad;
	public static int mShowFormatLabel							= mDefaultShowFormatLabel;
	public static int mDateFormat								= mDefaultDateFormat;
	/**
	 * Not written to the file. readPrefs recomputes it from mFormulaArgumentSeparatorChar, and
	 * writePrefsFromUI sets it from the separator spinner.
	 */
	public static char mDecimalChar								= mDefaultDecimalChar;
	public static char mThousandsSeparatorChar					= mDefaultThousandsSeparatorChar;
	public static char mFormulaArgumentSeparatorChar			= mDefaultFormulaArgumentSeparatorChar;
	/**
	 * A separate array filled from the defaults, so picker edits to mColors leave mDefaultColors
	 * untouched.
	 */
	public static int[] mColors									= {	mDefaultColors[COLOR_UNFOCUSED_BG],
																		mDefaultColors[COLOR_FOCUSED_BG],
																		mDefaultColors[COLOR_DEPENDER_BG],
																		mDefaultColors[COLOR_DEPENDER_CYCLED_BG],
																		mDefaultColors[COLOR_GRID],
																		mDefaultColors[COLOR_FORMULA_RANGE_BORDER],
																		mDefaultColors[COLOR_TEXT],
																		mDefaultColors[COLOR_NUMBER],
																		mDefaultColors[COLOR_FORMULA_GOOD],
																		mDefaultColors[COLOR_FORMULA_UNKNOWN_FTN],
																		mDefaultColors[COLOR_FORMULA_CYCLED],
																		mDefaultColors[COLOR_FORMULA_INVALID_NUM_FTN_ARGS],
																		mDefaultColors[COLOR_FORMULA_ILLFORMED]		};
	public static int mMinColWidth								= mDefaultMinColWidth;
	public static int mInitialColWidth							= mDefaultInitialColWidth;
	public static int mMaxColWidth								= mDefaultMaxColWidth;
	/**
	 * 1 means unscaled. setNavigatorMode doubles it to 2 and 4 and resets it to 1.
	 */
	public static int mNavigatorScalar							= 1;
	
	/**
	 * Unscaled values that setNavigatorMode scales from and restores. readPrefs sets the text
	 * size, scale, padding and initial width. The min, initial and max widths are recaptured from
	 * the live fields each time the scalar leaves 1.
	 */
	private static int mActualTextSize						= mTextSize;
	private static int mActualExcelTextSizeScale			= mExcelTextSizeScale;
	private static int mActualCellPadding						= mCellPadding;
	private static int mActualMinColWidth						= mMinColWidth;
	private static int mActualInitialColWidth					= mInitialColWidth;
	private static int mActualMaxColWidth						= mMaxColWidth;
	
	/**
	 * Snapshot of the settings taken in onCreate right after the file is read. Cancel makes onStop
	 * copy these back over the live statics, and OK compares the layout-related ones with the new
	 * values to choose the extra it returns.
	 */
	public static int mAutosaveFreqOri					= mDefaultAutosaveFreq;
	public static int mFileFormatVersionOri				= mDefaultFileFormatVersion;
	public static int mSendEmailAttachmentsOri			= mDefaultSendEmailAttachments;
	public static int mSplashFreqOri				= mDefaultSplashFreq;
	public static int mShowStatusBarOri					= mDefaultShowStatusBar;
	public static int mShowTableNameOri					= mDefaultShowTableName;
	public static int mInvFlingSensitivityOri						= mDefaultInvFlingSensitivity;
	public static int mCellEditorSingleTapActionOri		= mDefaultCellEditorSingleTapAction;
	public static int mCellEditorDoubleTapActionOri			= mDefaultCellEditorDoubleTapAction;
	public static int mCellEditorTripleTapActionOri		= mDefaultCellEditorTripleTapAction;
	public static int mCellEditorSingleLongPressActionOri	= mDefaultCellEditorSingleLongPressAction;
	public static int mCellEditorDoubleLongPressActionOri		= mDefaultCellEditorDoubleLongPressAction;
	public static int mCellEditorTripleLongPressActionOri	= mDefaultCellEditorTripleLongPressAction;
	public static int mTableSingleTapActionOri			= mDefaultTableSingleTapAction;
	public static int mTableDoubleTapActionOri				= mDefaultTableDoubleTapAction;
	public static int mTableTripleTapActionOri				= mDefaultTableTripleTapAction;
	public static int mTableSingleLongPressActionOri			= mDefaultTableSingleLongPressAction;
	public static int mTableDoubleLongPressActionOri			= mDefaultTableDoubleLongPressAction;
	public static int mTableTripleLongPressActionOri		= mDefaultTableTripleLongPressAction;
	public static int mSingleDragActionOri				= mDefaultSingleDragAction;
	public static int mDoubleDragActionOri					= mDefaultDoubleDragAction;
	public static int mTripleDragActionOri				= mDefaultTripleDragAction;
	public static int mTextSizeOri								= mDefaultTextSize;
	public static int mExcelTextSizeScaleOri				= mDefaultExcelTextSizeScale;
	public static int mCellPaddingOri							= mDefaultCellPadding;
	public static int mRightAlignNumbersOri						= mDefaultRightAlignNumbers;
	public static int mNumberFormatUsesSoftKeypadOri			= mDefaultNumberFormatUsesSoftKeypad;
	public static int mShowFormatLabelOri						= mDefaultShowFormatLabel;
	public static int mDateFormatOri							= mDefaultDateFormat;
	public static char mFormulaArgumentSeparatorCharOri			= mDefaultFormulaArgumentSeparatorChar;
	public static int[] mColorsOri								= {	mDefaultColors[COLOR_UNFOCUSED_BG],
																		mDefaultColors[COLOR_FOCUSED_BG],
																		mDefaultColors[COLOR_DEPENDER_BG],
																		mDefaultColors[COLOR_DEPENDER_CYCLED_BG],
																		mDefaultColors[COLOR_GRID],
																		mDefaultColors[COLOR_FORMULA_RANGE_BORDER],
																		mDefaultColors[COLOR_TEXT],
																		mDefaultColors[COLOR_NUMBER],
																		mDefaultColors[COLOR_FORMULA_GOOD],
																		mDefaultColors[COLOR_FORMULA_UNKNOWN_FTN],
																		mDefaultColors[COLOR_FORMULA_CYCLED],
																		mDefaultColors[COLOR_FORMULA_INVALID_NUM_FTN_ARGS],
																		mDefaultColors[COLOR_FORMULA_ILLFORMED]		};
	public static int mMinColWidthOri							= mDefaultMinColWidth;
	public static int mInitialColWidthOri						= mDefaultInitialColWidth;
	public static int mMaxColWidthOri							= mDefaultMaxColWidth;

	
	/**
	 * Set only by Cancel and cleared by OK. onStop reads it to decide whether to undo the edits
	 * made while the screen was open.
	 */
	private boolean mRestoreOriginalValuesOnExit = false;
	/**
	 * Which COLOR_ index the open picker edits. It is -1 until a sample is tapped, and
	 * colorChanged does nothing while no case matches.
	 */
	private int mActiveColor = -1;
	
	/**
	 * View references looked up in onCreate, except the table-name check box, which initUI looks
	 * up. onClick identifies the tapped view by reference against these fields.
	 */
	Button mSysDefaultColorsButton = null;
	TextView mUnfocusedBGSample = null;
	TextView mFocusedBGSample = null;
	TextView mDependerBGSample = null;
	TextView mDependerCycledBGSample = null;
	TextView mGridBGSample = null;
	TextView mGrid1Sample = null;
	TextView mGrid2Sample = null;
	TextView mGrid3Sample = null;
	TextView mGrid4Sample = null;
	TextView mFormulaRangeBorderSampleBG = null;
	TextView mFormulaRangeBorderSampleFG = null;
	TextView mTextSample = null;
	TextView mNumberSample = null;
	TextView mFormulaGoodSample = null;
	TextView mFormulaUnknownFtnSample = null;
	TextView mFormulaCycledSample = null;
	TextView mFormulaInvalidNumFtnArgsSample = null;
	TextView mFormulaIllformedSample = null;
	SeekBar mInvFlingSensitivitySeekBar = null;
	SeekBar mMinColWidthSeekBar = null;
	SeekBar mInitialColWidthSeekBar = null;
	SeekBar mMaxColWidthSeekBar = null;
	CheckBox mShowTableNameCheckbox = null;
	Button mShowHideGeneralButton = null;
	Button mHideGeneralButton = null;
	Button mShowHideActionsButton = null;
	Button mHideActionsButton = null;
	Button mShowHideFormatButton = null;
	Button mHideFormatButton = null;
	Button mShowHideColWidthsButton = null;
	Button mHideColWidthsButton = null;
	Button mShowHideColorsButton = null;
	Button mHideColorsButton = null;
	Button mShowActionsHelp = null;
	Button mActionDefaults32 = null;
	Button mActionDefaults33 = null;
	Button mCancelButton = null;
	Button mOKButton = null;
	
	/**
	 * Identifiers passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	protected static final int DLOG_BACK_BUTTON_NOTICE_ID		= 0;
	protected static final int DLOG_ACTIONS_HELP_ID							= 1;
	protected static final int DLOG_ACTIONS_CHEAT_SHEET_REMINDER_ID			= 2;
	protected static final int DLOG_HIDE_TABLENAME_NOTE_ID						= 3;
	
	/**
	 * Builds the screen in a fixed order: navigator reset, spinner adapters, seek bar ranges and
	 * listeners, view lookups, reading the file and taking the snapshot, and finally initUI. The
	 * adapters and ranges have to exist before initUI selects positions and sets progress.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences_activity);
		// Leaves navigator scaling before anything is read or shown. mTextSize, mCellPadding and
		// the column widths then hold unscaled values when initUI selects them and when writePrefs
		// saves them.
		setNavigatorMode(false);
		
		// Each spinner gets an ArrayAdapter over one of the static label arrays. The saved value
		// is either the position in that array or derived from it, so the adapters are set before
		// initUI calls setSelection.
		Spinner autosaveFreqSpinner = (Spinner)findViewById(R.id.autosaveFreq);
		ArrayAdapter<String> autosaveFreqAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAutosaveFreqs);
		autosaveFreqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		autosaveFreqSpinner.setAdapter(autosaveFreqAdapter);
		
		Spinner fileFormatVersionSpinner = (Spinner)findViewById(R.id.fileFormatVersion);
		ArrayAdapter<String> fileFormatVersionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFileFormatVersions);
		fileFormatVersionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileFormatVersionSpinner.setAdapter(fileFormatVersionAdapter);
		
		// The bar runs from 0 to 29 and onProgressChanged adds MIN_INV_FLING_SENSITIVITY, so
		// values set through the bar fall between 1 and 30.
		mInvFlingSensitivitySeekBar = (SeekBar)findViewById(R.id.flingSensitivity);
		mInvFlingSensitivitySeekBar.setMax(MAX_INV_FLING_SENSITIVITY - MIN_INV_FLING_SENSITIVITY);
		mInvFlingSensitivitySeekBar.setOnSeekBarChangeListener(this);

		// No spinner is built for the cell-editor single tap. mCellEditorSingleTapAction changes
		// on this screen only through the two preset buttons, and writePrefs saves the static as
		// it stands.
		Spinner cellEditorDoubleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleTapAction);
		ArrayAdapter<String> cellEditorDoubleTapActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellEditorTapActions);
		cellEditorDoubleTapActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellEditorDoubleTapActionSpinner.setAdapter(cellEditorDoubleTapActionAdapter);
		
		Spinner cellEditorTripleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleTapAction);
		ArrayAdapter<String> cellEditorTripleTapActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellEditorTapActions);
		cellEditorTripleTapActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellEditorTripleTapActionSpinner.setAdapter(cellEditorTripleTapActionAdapter);

		// Uses the two-entry list, unlike the other cell-editor spinners, so its positions are not
		// action codes.
		Spinner cellEditorSingleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorSingleLongPressAction);
		ArrayAdapter<String> cellEditorSingleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellEditorSingleLongPressActions);
		cellEditorSingleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellEditorSingleLongPressActionSpinner.setAdapter(cellEditorSingleLongPressActionAdapter);
		
		Spinner cellEditorDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleLongPressAction);
		ArrayAdapter<String> cellEditorDoubleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellEditorTapActions);
		cellEditorDoubleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellEditorDoubleLongPressActionSpinner.setAdapter(cellEditorDoubleLongPressActionAdapter);
		
		Spinner cellEditorTripleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleLongPressAction);
		ArrayAdapter<String> cellEditorTripleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellEditorTapActions);
		cellEditorTripleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellEditorTripleLongPressActionSpinner.setAdapter(cellEditorTripleLongPressActionAdapter);
		
		// Table spinners use mTableTapActions, whose positions equal the ACTION_TABLE_ codes.
		Spinner tableSingleTapActionSpinner = (Spinner)findViewById(R.id.tableSingleTapAction);
		ArrayAdapter<String> tableSingleTapActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableSingleTapActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableSingleTapActionSpinner.setAdapter(tableSingleTapActionAdapter);

		Spinner tableDoubleTapActionSpinner = (Spinner)findViewById(R.id.tableDoubleTapAction);
		ArrayAdapter<String> tableDoubleTapActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableDoubleTapActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableDoubleTapActionSpinner.setAdapter(tableDoubleTapActionAdapter);
		
		Spinner tableTripleTapActionSpinner = (Spinner)findViewById(R.id.tableTripleTapAction);
		ArrayAdapter<String> tableTripleTapActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableTripleTapActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableTripleTapActionSpinner.setAdapter(tableTripleTapActionAdapter);

		Spinner tableSingleLongPressActionSpinner = (Spinner)findViewById(R.id.tableSingleLongPressAction);
		ArrayAdapter<String> tableSingleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableSingleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableSingleLongPressActionSpinner.setAdapter(tableSingleLongPressActionAdapter);
		
		Spinner tableDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.tableDoubleLongPressAction);
		ArrayAdapter<String> tableDoubleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableDoubleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableDoubleLongPressActionSpinner.setAdapter(tableDoubleLongPressActionAdapter);
		
		Spinner tableTripleLongPressActionSpinner = (Spinner)findViewById(R.id.tableTripleLongPressAction);
		ArrayAdapter<String> tableTripleLongPressActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableTapActions);
		tableTripleLongPressActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableTripleLongPressActionSpinner.setAdapter(tableTripleLongPressActionAdapter);
		
		// Drag spinners use mDragActions, whose positions equal the ACTION_DRAG_ codes.
		Spinner singleTapDragActionSpinner = (Spinner)findViewById(R.id.singleTapDragAction);
		ArrayAdapter<String> singleTapDragActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDragActions);
		singleTapDragActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		singleTapDragActionSpinner.setAdapter(singleTapDragActionAdapter);

		Spinner doubleTapDragActionSpinner = (Spinner)findViewById(R.id.doubleTapDragAction);
		ArrayAdapter<String> doubleTapDragActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDragActions);
		doubleTapDragActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		doubleTapDragActionSpinner.setAdapter(doubleTapDragActionAdapter);
		
		Spinner tripleTapDragActionSpinner = (Spinner)findViewById(R.id.tripleTapDragAction);
		ArrayAdapter<String> tripleTapDragActionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDragActions);
		tripleTapDragActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tripleTapDragActionSpinner.setAdapter(tripleTapDragActionAdapter);
		
		Spinner textSizeSpinner = (Spinner)findViewById(R.id.textSize);
		ArrayAdapter<String> textSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPrefTextSizes);
		textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textSizeSpinner.setAdapter(textSizeAdapter);

		Spinner excelTextSizeScaleSpinner = (Spinner)findViewById(R.id.excelTextSizeScale);
		ArrayAdapter<String> excelTextSizeScaleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPrefExcelTextSizeScales);
		excelTextSizeScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		excelTextSizeScaleSpinner.setAdapter(excelTextSizeScaleAdapter);
		
		Spinner cellPaddingSpinner = (Spinner)findViewById(R.id.cellPadding);
		ArrayAdapter<String> cellPaddingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCellPaddings);
		cellPaddingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cellPaddingSpinner.setAdapter(cellPaddingAdapter);
		
		Spinner dateFormatSpinner = (Spinner)findViewById(R.id.dateFormat);
		ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDateFormats);
		dateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateFormatSpinner.setAdapter(dateFormatAdapter);
		
		// One spinner chooses the decimal character and the formula separator together, as the
		// pairs listed in mCharOptions.
		Spinner decimalAndFormulaSeparatorSpinner = (Spinner)findViewById(R.id.decimalAndFormulaSeparator);
		ArrayAdapter<String> decimalAndFormulaSeparatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCharOptions);
		decimalAndFormulaSeparatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		decimalAndFormulaSeparatorSpinner.setAdapter(decimalAndFormulaSeparatorAdapter);
		
		// All three width bars share the range 0 to 370 and the offset MIN_COL_WIDTH, so progress
		// p means width 30 + p. The labels get their numbers once initUI or onProgressChanged
		// runs.
		mMinColWidthSeekBar = (SeekBar)findViewById(R.id.minColWidth);
		mMinColWidthSeekBar.setMax(MAX_COL_WIDTH - MIN_COL_WIDTH);
		mMinColWidthSeekBar.setOnSeekBarChangeListener(this);
		TextView minColWidthLabel = (TextView)findViewById(R.id.minColWidthText);
		minColWidthLabel.setText("Min column width:");
		
		mInitialColWidthSeekBar = (SeekBar)findViewById(R.id.initialColWidth);
		mInitialColWidthSeekBar.setMax(MAX_COL_WIDTH - MIN_COL_WIDTH);
		mInitialColWidthSeekBar.setOnSeekBarChangeListener(this);
		TextView initialColWidthLabel = (TextView)findViewById(R.id.initialColWidthText);
		initialColWidthLabel.setText("Initial column width:");
		
		mMaxColWidthSeekBar = (SeekBar)findViewById(R.id.maxColWidth);
		mMaxColWidthSeekBar.setMax(MAX_COL_WIDTH - MIN_COL_WIDTH);
		mMaxColWidthSeekBar.setOnSeekBarChangeListener(this);
		TextView maxColWidthLabel = (TextView)findViewById(R.id.maxColWidthText);
		maxColWidthLabel.setText("Max column width:");
		
		// Colors start from the defaults. If the file cannot be opened or fails to parse, the
		// samples therefore show defaults, while a successful readPrefs overwrites every entry.
		for(int i = 0; i < COLOR_NUM_COLORS; i++)
			mColors[i] = mDefaultColors[i];
		mUnfocusedBGSample = (TextView)findViewById(R.id.colorUnfocusedBG);
		mUnfocusedBGSample.setOnClickListener(this);
		mFocusedBGSample = (TextView)findViewById(R.id.colorFocusedBG);
		mFocusedBGSample.setOnClickListener(this);
		mDependerBGSample = (TextView)findViewById(R.id.colorDependerBG);
		mDependerBGSample.setOnClickListener(this);
		mDependerCycledBGSample = (TextView)findViewById(R.id.colorDependerCycledBG);
		mDependerCycledBGSample.setOnClickListener(this);
		mGridBGSample = (TextView)findViewById(R.id.colorGridBG);
		mGridBGSample.setOnClickListener(this);
		mGrid1Sample = (TextView)findViewById(R.id.colorGrid1);
		mGrid1Sample.setOnClickListener(this);
		mGrid2Sample = (TextView)findViewById(R.id.colorGrid2);
		mGrid2Sample.setOnClickListener(this);
		mGrid3Sample = (TextView)findViewById(R.id.colorGrid3);
		mGrid3Sample.setOnClickListener(this);
		mGrid4Sample = (TextView)findViewById(R.id.colorGrid4);
		mGrid4Sample.setOnClickListener(this);
		mFormulaRangeBorderSampleBG = (TextView)findViewById(R.id.colorFormulaInputBorderBG);
		mFormulaRangeBorderSampleBG.setOnClickListener(this);
		mFormulaRangeBorderSampleFG = (TextView)findViewById(R.id.colorFormulaInputBorderFG);
		mFormulaRangeBorderSampleFG.setOnClickListener(this);
		mTextSample = (TextView)findViewById(R.id.colorText);
		mTextSample.setOnClickListener(this);
		mNumberSample = (TextView)findViewById(R.id.colorNumber);
		mNumberSample.setOnClickListener(this);
		mFormulaGoodSample = (TextView)findViewById(R.id.colorFormulaGood);
		mFormulaGoodSample.setOnClickListener(this);
		mFormulaUnknownFtnSample = (TextView)findViewById(R.id.colorFormulaUnknownFunction);
		mFormulaUnknownFtnSample.setOnClickListener(this);
		mFormulaCycledSample = (TextView)findViewById(R.id.colorFormulaCycle);
		mFormulaCycledSample.setOnClickListener(this);
		mFormulaInvalidNumFtnArgsSample = (TextView)findViewById(R.id.colorFormulaInvalidNumFtnArgs);
		mFormulaInvalidNumFtnArgsSample.setOnClickListener(this);
		mFormulaIllformedSample = (TextView)findViewById(R.id.colorFormulaIllformed);
		mFormulaIllformedSample.setOnClickListener(this);
		
		mSysDefaultColorsButton = (Button)findViewById(R.id.sysDefaultColors);
		mSysDefaultColorsButton.setOnClickListener(this);

		mShowHideGeneralButton = (Button)findViewById(R.id.showHideGeneral);
		mShowHideGeneralButton.setOnClickListener(this);
		mHideGeneralButton = (Button)findViewById(R.id.hideGeneral);
		mHideGeneralButton.setOnClickListener(this);
		mShowHideActionsButton = (Button)findViewById(R.id.showHideActions);
		mShowHideActionsButton.setOnClickListener(this);
		mHideActionsButton = (Button)findViewById(R.id.hideActions);
		mHideActionsButton.setOnClickListener(this);
		mShowHideFormatButton = (Button)findViewById(R.id.showHideFormat);
		mShowHideFormatButton.setOnClickListener(this);
		mHideFormatButton = (Button)findViewById(R.id.hideFormat);
		mHideFormatButton.setOnClickListener(this);
		mShowHideColWidthsButton = (Button)findViewById(R.id.showHideColWidths);
		mShowHideColWidthsButton.setOnClickListener(this);
		mHideColWidthsButton = (Button)findViewById(R.id.hideColWidths);
		mHideColWidthsButton.setOnClickListener(this);
		mShowHideColorsButton = (Button)findViewById(R.id.showHideColors);
		mShowHideColorsButton.setOnClickListener(this);
		mHideColorsButton = (Button)findViewById(R.id.hideColors);
		mHideColorsButton.setOnClickListener(this);
		mShowActionsHelp = (Button)findViewById(R.id.actionsHelp);
		mShowActionsHelp.setOnClickListener(this);
		mActionDefaults32 = (Button)findViewById(R.id.v32Defaults);
		mActionDefaults32.setOnClickListener(this);
		mActionDefaults33 = (Button)findViewById(R.id.v33Defaults);
		mActionDefaults33.setOnClickListener(this);
		
		mCancelButton = (Button)findViewById(R.id.Cancel);
		mCancelButton.setOnClickListener(this);

		mOKButton = (Button)findViewById(R.id.OK);
		mOKButton.setOnClickListener(this);
		
		try {
			// readPrefs catches its own parse errors, so this call returns normally even for a
			// damaged file. Only a failing openFileInput, as when no file exists yet, reaches the
			// catch below.
			readPrefs(openFileInput(mPrefsFilename));
			
			// Records the values just loaded, so Cancel can roll them back in onStop and OK can
			// tell whether anything affecting layout changed. The fields captured here match the
			// list onStop restores, field for field.
			mAutosaveFreqOri					= mAutosaveFreq;
			mFileFormatVersionOri				= mFileFormatVersion;
			mSendEmailAttachmentsOri			= mSendEmailAttachments;
			mSplashFreqOri				= mSplashFreq;
			mShowStatusBarOri					= mShowStatusBar;
			mShowTableNameOri					= mShowTableName;
			mInvFlingSensitivityOri						= mInvFlingSensitivity;
			mCellEditorSingleTapActionOri		= mCellEditorSingleTapAction;
			mCellEditorDoubleTapActionOri				= mCellEditorDoubleTapAction;
			mCellEditorTripleTapActionOri		= mCellEditorTripleTapAction;
			mCellEditorSingleLongPressActionOri	= mCellEditorSingleLongPressAction;
			mCellEditorDoubleLongPressActionOri			= mCellEditorDoubleLongPressAction;
			mCellEditorTripleLongPressActionOri	= mCellEditorTripleLongPressAction;
			mTableSingleTapActionOri			= mTableSingleTapAction;
			mTableDoubleTapActionOri					= mTableDoubleTapAction;
			mTableTripleTapActionOri				= mTableTripleTapAction;
			mTableSingleLongPressActionOri				= mTableSingleLongPressAction;
			mTableDoubleLongPressActionOri				= mTableDoubleLongPressAction;
			mTableTripleLongPressActionOri			= mTableTripleLongPressAction;
			mSingleDragActionOri				= mSingleDragAction;
			mDoubleDragActionOri					= mDoubleDragAction;
			mTripleDragActionOri				= mTripleDragAction;
			mTextSizeOri							= mTextSize;
			mExcelTextSizeScaleOri					= mExcelTextSizeScale;
			mCellPaddingOri							= mCellPadding;
			mRightAlignNumbersOri					= mRightAlignNumbers;
			mNumberFormatUsesSoftKeypadOri			= mNumberFormatUsesSoftKeypad;
			mShowFormatLabelOri						= mShowFormatLabel;
			mDateFormatOri							= mDateFormat;
			mFormulaArgumentSeparatorCharOri		= mFormulaArgumentSeparatorChar;
			// Copies elements rather than sharing the array, so later edits to mColors leave the
			// snapshot intact.
			for(int i = 0; i < COLOR_NUM_COLORS; i++)
				mColorsOri[i] = mColors[i];
			mMinColWidthOri							= mMinColWidth;
			mInitialColWidthOri						= mInitialColWidth;
			mMaxColWidthOri							= mMaxColWidth;
		}
		catch(Exception ex) {
			// Reached when the file cannot be opened. The snapshot is skipped, so the *Ori fields
			// keep whatever they held before (the defaults on first use), and the screen still
			// opens through initUI.
			ex.getMessage();
		}
		
		// Runs after every view and listener above exists. Its setProgress calls fire
		// onProgressChanged, which applies the column-width limits to the loaded values.
		initUI();
	}
	
	/**
	 * onStop runs when the activity leaves the screen, including after finish() from Cancel or OK.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only Cancel sets the flag, so leaving by OK keeps the edited statics. The restore is
		// needed because seek bars, the color picker and the preset buttons change the statics
		// before the user has chosen to keep them.
		if(mRestoreOriginalValuesOnExit) {
			mAutosaveFreq			= mAutosaveFreqOri;
			mFileFormatVersion		= mFileFormatVersionOri;
			mSendEmailAttachments	= mSendEmailAttachmentsOri;
			mSplashFreq				= mSplashFreqOri;
			mShowStatusBar			= mShowStatusBarOri;
			mShowTableName			= mShowTableNameOri;
			mInvFlingSensitivity					= mInvFlingSensitivityOri;
			mCellEditorSingleTapAction			= mCellEditorSingleTapActionOri;
			mCellEditorDoubleTapAction			= mCellEditorDoubleTapActionOri;
			mCellEditorTripleTapAction			= mCellEditorTripleTapActionOri;
			mCellEditorSingleLongPressAction			= mCellEditorSingleLongPressActionOri;
			mCellEditorDoubleLongPressAction			= mCellEditorDoubleLongPressActionOri;
			mCellEditorTripleLongPressAction			= mCellEditorTripleLongPressActionOri;
			mTableSingleTapAction				= mTableSingleTapActionOri;
			mTableDoubleTapAction				= mTableDoubleTapActionOri;
			mTableTripleTapAction				= mTableTripleTapActionOri;
			mTableSingleLongPressAction				= mTableSingleLongPressActionOri;
			mTableDoubleLongPressAction				= mTableDoubleLongPressActionOri;
			mTableTripleLongPressAction				= mTableTripleLongPressActionOri;
			mSingleDragAction					= mSingleDragActionOri;
			mDoubleDragAction					= mDoubleDragActionOri;
			mTripleDragAction					= mTripleDragActionOri;
			mTextSize								= mTextSizeOri;
			mExcelTextSizeScale						= mExcelTextSizeScaleOri;
			mCellPadding							= mCellPaddingOri;
			mRightAlignNumbers						= mRightAlignNumbersOri;
			mNumberFormatUsesSoftKeypad				= mNumberFormatUsesSoftKeypadOri;
			mShowFormatLabel						= mShowFormatLabelOri;
			mDateFormat								= mDateFormatOri;
			mFormulaArgumentSeparatorChar			= mFormulaArgumentSeparatorCharOri;
			// Copies back into the same mColors array object rather than replacing it, so any
			// reference to that array sees the restored colors.
			for(int i = 0; i < COLOR_NUM_COLORS; i++)
				mColors[i] = mColorsOri[i];
			mMinColWidth	= mMinColWidthOri;
			mInitialColWidth			= mInitialColWidthOri;
			mMaxColWidth	= mMaxColWidthOri;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once per id through the Activity managed-dialog mechanism. All four
		// cannot be cancelled, and their single OK button only sets RESULT_OK as the pending
		// result, leaving the activity open.
		Dialog dlog = null;
		switch(id) {
		// Shown when the back key is pressed, because onKeyDown consumes that key.
		case DLOG_BACK_BUTTON_NOTICE_ID:
			dlog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PreferencesActivity.this.setResult(RESULT_OK);
							}
						} )
				.setTitle("Ambiguous response")
				.setMessage("Please exit the preferences by using the buttons at the bottom (not the 'back' button) so Shead Spreet can be certain of your intent.")
				.create();
			break;
		// Opened by the actions help button.
		case DLOG_ACTIONS_HELP_ID:
			dlog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PreferencesActivity.this.setResult(RESULT_OK);
							}
						} )
				.setTitle("Actions Help")
				.setMessage("A new install or fresh upgrade from v3.2.1 or earlier starts out with a rather minimal user interface to avoid confusing new users or those who are used to the older interface. However, much more powerful actions are possible through a set of single, double, and triple taps, as made available in this section of the preferences.\n\nFor example, when you are focused on one cell and you tap once on another cell, the simpler action is to change focus to the new cell. Alternatively, Shead Spreet could maintain focus, and insert a cell-reference into the focused cell's text to modify a formula. In such a case, changing focus could perhaps be accomplished by double-tapping on another cell.\n\nAs another example, in a similar situation -- focused on one cell -- if you then drag across the table, the simpler action is to scroll the table. However, Shead Spreet could instead maintain the focus and insert a cell-region-reference into the focused cell's text to modify a formula. Scrolling could perhaps be accomplished by double-tap-dragging across the table (this interaction is described in green in the action preferences).\n\nOnce you are comfortable with Shead Spreet's simpler interface, I strongly urge you to experiment with its more powerful features. Start by simply tapping the 'powerful defaults' button.\n\nFinally, please note that there is a menu option which shows a quick cheat-sheet of the currently defined action settings so you don't have to reopen the preferences to remember what they are.")
				.create();
			break;
		// Shown after either preset button replaces the gesture settings.
		case DLOG_ACTIONS_CHEAT_SHEET_REMINDER_ID:
			dlog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PreferencesActivity.this.setResult(RESULT_OK);
						}
					} )
			.setTitle("Actions Cheat-Sheet")
			.setMessage("Please note that there is a menu option which shows a quick cheat-sheet of the currently defined action settings so you don't have to reopen the preferences to remember what they are.")
			.create();
			break;
		// Shown from onClick when the show-table-name check box is cleared. Checking it again
		// shows nothing.
		case DLOG_HIDE_TABLENAME_NOTE_ID:
			dlog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PreferencesActivity.this.setResult(RESULT_OK);
							}
						} )
				.setTitle("Hiding the Table Name")
				.setMessage("If you rely on the on-screen options-menu-button (not a hardware button on your phone, which some phones omit), then leave this preference enabled. If you hide the table name while viewing a table, you will hide the options-menu-button too. You can get the button back from a second options-menu-button in the top-left corner of the table, but that can be difficult to use since it is often small.\n\nYou can also get it back by exiting the table and reopening it from the table list, BUT ONLY if this preference setting is enabled.\n\nAlso, of course, you can always reenable this preference setting from the table list options menu.")
				.create();
			break;
		}
		// Null for an unknown id.
		return dlog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before each showing of a managed dialog. For the back-button notice it also calls
		// show() on the dialog, and the other ids pass through unchanged.
		switch(id) {
		case DLOG_BACK_BUTTON_NOTICE_ID:
			dialog.show();
			break;
		}
	}
	
	/**
	 * Handles both user drags and the setProgress calls made by initUI and by this method. The
	 * three width bars keep max at least min + 50 and initial between min and max, and each clamp
	 * writes the corrected progress back so the bar matches the stored width.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		if(seekBar == mMinColWidthSeekBar) {
			mMinColWidth = MIN_COL_WIDTH + progress;
			// Constrain the min col width to legal bounds
			boolean changed = false;
			// Leaves room for a max at least 50 wider. With MAX_COL_WIDTH 400 the min cannot pass
			// 350, so progress 370 (width 400) is stored as 350.
			if(mMinColWidth > (MAX_COL_WIDTH - 50)) {
				mMinColWidth = MAX_COL_WIDTH - 50;
				changed = true;
			}
			// Also keeps the gap against the current max: a max of 200 limits the min to 150.
			if(mMinColWidth > (mMaxColWidth - 50)) {
				mMinColWidth = mMaxColWidth - 50;
				changed = true;
			}
			// If setProgress calls back into this listener, the clamped width passes both checks
			// again. changed stays false, so the nested call makes no further setProgress.
			if(changed)
				mMinColWidthSeekBar.setProgress(mMinColWidth - MIN_COL_WIDTH);
			TextView minColWidthLabel = (TextView)findViewById(R.id.minColWidthText);
			minColWidthLabel.setText("Min column width: " + mMinColWidth);
			
			// Constrain initial col width to new min col width.
			if(mInitialColWidth < mMinColWidth) { // Cross constrain initial and min col widths if initial is now < new min
				// Pushes the initial width up to the new min, so a min of 150 moves an initial of
				// 100 to 150, and moves its bar and label to match.
				mInitialColWidth = mMinColWidth;
				mInitialColWidthSeekBar.setProgress(mInitialColWidth - MIN_COL_WIDTH);
				TextView initialColWidthLabel = (TextView)findViewById(R.id.initialColWidthText);
				initialColWidthLabel.setText("Initial column width: " + mInitialColWidth);
			}
		}
		else if(seekBar == mInitialColWidthSeekBar) {
			// Clamped to the current min and max rather than to fixed bounds. With min 60 and max
			// 300, a drag to 30 is stored as 60.
			mInitialColWidth = MIN_COL_WIDTH + progress;
			// Constrain the initial col width to the min and max col widths
			boolean changed = false;
			if(mInitialColWidth < mMinColWidth) {
				mInitialColWidth = mMinColWidth;
				changed = true;
			}
			if(mInitialColWidth > mMaxColWidth) {
				mInitialColWidth = mMaxColWidth;
				changed = true;
			}
			if(changed)
				mInitialColWidthSeekBar.setProgress(mInitialColWidth - MIN_COL_WIDTH);
			TextView initialColWidthLabel = (TextView)findViewById(R.id.initialColWidthText);
			initialColWidthLabel.setText("Initial column width: " + mInitialColWidth);
		}
		else if(seekBar == mMaxColWidthSeekBar) {
			// Progress 0 would give 30, which this check raises to 80, the smallest max that still
			// leaves a 50 gap above the smallest min.
			mMaxColWidth = MIN_COL_WIDTH + progress;
			// Constrain the max col width to legal bounds
			boolean changed = false;
			if(mMaxColWidth < (MIN_COL_WIDTH + 50)) {
				mMaxColWidth = MIN_COL_WIDTH + 50;
				changed = true;
			}
			// With a min of 150, any max below 200 is raised to 200.
			if(mMaxColWidth < (mMinColWidth + 50)) {
				mMaxColWidth = mMinColWidth + 50;
				changed = true;
			}
			if(changed)
				mMaxColWidthSeekBar.setProgress(mMaxColWidth - MIN_COL_WIDTH);
			TextView maxColWidthLabel = (TextView)findViewById(R.id.maxColWidthText);
			maxColWidthLabel.setText("Max column width: " + mMaxColWidth);
			
			// Pulls the initial width down to the new max, so a max of 200 moves an initial of 250
			// to 200.
			if(mInitialColWidth > mMaxColWidth) { // Cross constrain initial and max col widths if initial is now > new max
				mInitialColWidth = mMaxColWidth;
				mInitialColWidthSeekBar.setProgress(mInitialColWidth - MIN_COL_WIDTH);
				TextView initialColWidthLabel = (TextView)findViewById(R.id.initialColWidthText);
				initialColWidthLabel.setText("Initial column width: " + mInitialColWidth);
			}
		}
		else if(seekBar == mInvFlingSensitivitySeekBar)
			mInvFlingSensitivity = MIN_INV_FLING_SENSITIVITY + progress;
	}

	/**
	 * The listener interface requires the tracking callbacks. All the work happens in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	/**
	 * Dispatches on the tapped view. Section buttons only change visibility; the preset and
	 * default-color buttons change statics and refresh the widgets; sample views open the color
	 * picker; Cancel and OK end the activity with different results.
	 */
	public void onClick(View v) {
		boolean showColorPickerTitle = true;
		if(v == mShowHideGeneralButton) {
			View generalBox = findViewById(R.id.generalBox);
			int visibility = generalBox.getVisibility(); // Expecting the view's visibility to now be VISIBLE or GONE (and never INVISIBLE).
			if(visibility == View.VISIBLE) {
				generalBox.setVisibility(View.GONE);
				mShowHideGeneralButton.setText("Show general settings");
			}
			else {
				generalBox.setVisibility(View.VISIBLE);
				mShowHideGeneralButton.setText("Hide general settings");
			}
			// Asks for a new layout pass so the screen is measured again with the section added or
			// removed.
			generalBox.requestLayout();
		}
		else if(v == mHideGeneralButton) {
			View generalBox = findViewById(R.id.generalBox);
			// A hide button collapses its section unconditionally and resets the toggle button's
			// label, which keeps the two buttons' text consistent.
			generalBox.setVisibility(View.GONE);
			mShowHideGeneralButton.setText("Show general settings");
			generalBox.requestLayout();
		}
		else if(v == mShowHideActionsButton) {
			View actionsBox = findViewById(R.id.actionsBox);
			int visibility = actionsBox.getVisibility(); // Expecting the view's visibility to now be VISIBLE or GONE (and never INVISIBLE).
			if(visibility == View.VISIBLE) {
				actionsBox.setVisibility(View.GONE);
				mShowHideActionsButton.setText("Show action settings");
			}
			else {
				actionsBox.setVisibility(View.VISIBLE);
				mShowHideActionsButton.setText("Hide action settings");
			}
			actionsBox.requestLayout();
		}
		else if(v == mHideActionsButton) {
			View actionsBox = findViewById(R.id.actionsBox);
			actionsBox.setVisibility(View.GONE);
			mShowHideActionsButton.setText("Show action settings");
			actionsBox.requestLayout();
		}
		else if(v == mShowHideFormatButton) {
			View formatBox = findViewById(R.id.formatBox);
			int visibility = formatBox.getVisibility(); // Expecting the view's visibility to now be VISIBLE or GONE (and never INVISIBLE).
			if(visibility == View.VISIBLE) {
				formatBox.setVisibility(View.GONE);
				mShowHideFormatButton.setText("Show format settings");
			}
			else {
				formatBox.setVisibility(View.VISIBLE);
				mShowHideFormatButton.setText("Hide format settings");
			}
			formatBox.requestLayout();
		}
		else if(v == mHideFormatButton) {
			View formatBox = findViewById(R.id.formatBox);
			formatBox.setVisibility(View.GONE);
			mShowHideFormatButton.setText("Show format settings");
			formatBox.requestLayout();
		}
		else if(v == mShowHideColWidthsButton) {
			View colWidthsBox = findViewById(R.id.colWidthsBox);
			int visibility = colWidthsBox.getVisibility(); // Expecting the view's visibility to now be VISIBLE or GONE (and never INVISIBLE).
			if(visibility == View.VISIBLE) {
				colWidthsBox.setVisibility(View.GONE);
				mShowHideColWidthsButton.setText("Show column width settings");
			}
			else {
				colWidthsBox.setVisibility(View.VISIBLE);
				mShowHideColWidthsButton.setText("Hide column width settings");
			}
			colWidthsBox.requestLayout();
		}
		else if(v == mHideColWidthsButton) {
			View colWidthsBox = findViewById(R.id.colWidthsBox);
			colWidthsBox.setVisibility(View.GONE);
			mShowHideColWidthsButton.setText("Show column width settings");
			colWidthsBox.requestLayout();
		}
		else if(v == mShowHideColorsButton) {
			View colorsBox = findViewById(R.id.colorsBox);
			int visibility = colorsBox.getVisibility(); // Expecting the view's visibility to now be VISIBLE or GONE (and never INVISIBLE).
			if(visibility == View.VISIBLE) {
				colorsBox.setVisibility(View.GONE);
				mShowHideColorsButton.setText("Show color settings");
			}
			else {
				colorsBox.setVisibility(View.VISIBLE);
				mShowHideColorsButton.setText("Hide color settings");
			}
			colorsBox.requestLayout();
		}
		else if(v == mHideColorsButton) {
			View colorsBox = findViewById(R.id.colorsBox);
			colorsBox.setVisibility(View.GONE);
			mShowHideColorsButton.setText("Show color settings");
			colorsBox.requestLayout();
		}
		else if(v == mShowTableNameCheckbox) {
			// Warns only when the box is being cleared. The new state is stored only when OK runs
			// writePrefsFromUI.
			if(mShowTableNameCheckbox.isChecked() == false) {
				showDialog(DLOG_HIDE_TABLENAME_NOTE_ID);
			}
		}
		else if(v == mShowActionsHelp)
			showDialog(DLOG_ACTIONS_HELP_ID);
		else if(v == mActionDefaults32) {
			// Minimal gesture preset, the same values as the mDefault gesture fields. The statics
			// change at once and initUI moves the spinners to them. Because writePrefsFromUI later
			// reads the spinners, OK saves the preset and Cancel rolls it back in onStop.
			mCellEditorSingleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mCellEditorDoubleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mCellEditorTripleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mCellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			mCellEditorDoubleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mCellEditorTripleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mTableSingleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS;
			mTableDoubleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			mTableTripleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			mTableSingleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			mTableDoubleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			mTableTripleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			mSingleDragAction = ACTION_DRAG_SCROLL;
			mDoubleDragAction = ACTION_DRAG_RESIZE_COLUMN;
			mTripleDragAction = ACTION_DRAG_NONE;
			initUI();
			showDialog(DLOG_ACTIONS_CHEAT_SHEET_REMINDER_ID);
		}
		else if(v == mActionDefaults33) {
			// Richer preset. A single table tap adds a cell reference and a double tap focuses; a
			// single drag adds a region reference and a double drag scrolls. The same spinner
			// round trip applies.
			mCellEditorSingleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			mCellEditorDoubleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_SELECT_ALL;
			mCellEditorTripleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FUNCTION;
			mCellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			mCellEditorDoubleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FORMAT;
			mCellEditorTripleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_TOGGLE_LOCK;
			mTableSingleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_ADD_CELL_REF;
			mTableDoubleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS;
			mTableTripleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_FUNCTION;
			mTableSingleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			mTableDoubleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_FORMAT;
			mTableTripleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_TOGGLE_LOCK;
			mSingleDragAction = ACTION_DRAG_ADD_REGION;
			mDoubleDragAction = ACTION_DRAG_SCROLL;
			mTripleDragAction = ACTION_DRAG_RESIZE_COLUMN;
			initUI();
			showDialog(DLOG_ACTIONS_CHEAT_SHEET_REMINDER_ID);
		}
		else if(v == mUnfocusedBGSample) {
			// Records which color the picker edits before showing it, with the current value as
			// its starting color. colorChanged reads mActiveColor when the picker reports a
			// choice.
			mActiveColor = COLOR_UNFOCUSED_BG;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFocusedBGSample) {
			mActiveColor = COLOR_FOCUSED_BG;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mDependerBGSample) {
			mActiveColor = COLOR_DEPENDER_BG;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mDependerCycledBGSample) {
			mActiveColor = COLOR_DEPENDER_CYCLED_BG;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mGridBGSample || v == mGrid1Sample || v == mGrid2Sample || v == mGrid3Sample || v == mGrid4Sample) {
			// All five grid samples edit the single COLOR_GRID entry.
			mActiveColor = COLOR_GRID;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaRangeBorderSampleBG || v == mFormulaRangeBorderSampleFG) {
			// Both halves of the range-border sample edit the one border color.
			mActiveColor = COLOR_FORMULA_RANGE_BORDER;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mTextSample) {
			mActiveColor = COLOR_TEXT;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mNumberSample) {
			mActiveColor = COLOR_NUMBER;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaGoodSample) {
			mActiveColor = COLOR_FORMULA_GOOD;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaUnknownFtnSample) {
			mActiveColor = COLOR_FORMULA_UNKNOWN_FTN;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaCycledSample) {
			mActiveColor = COLOR_FORMULA_CYCLED;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaInvalidNumFtnArgsSample) {
			mActiveColor = COLOR_FORMULA_INVALID_NUM_FTN_ARGS;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mFormulaIllformedSample) {
			mActiveColor = COLOR_FORMULA_ILLFORMED;
			int initialColor = mColors[mActiveColor];
			new UberColorPickerDialog(this, this, initialColor, showColorPickerTitle).show();
		}
		else if(v == mSysDefaultColorsButton) {
			// Restores every color in place and repaints the samples. Like picker changes, this is
			// saved only by OK and undone by Cancel.
			for(int i = 0; i < COLOR_NUM_COLORS; i++)
				mColors[i] = mDefaultColors[i];
			setColors();
		}
		else if(v == mCancelButton) {
			// The flag makes onStop copy the snapshot back, and nothing is written to the file.
			mRestoreOriginalValuesOnExit = true;
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(v == mOKButton) {
			// Copies the widget states into the statics and saves the file first, so the
			// comparison below sees the final values.
			writePrefsFromUI();
			
			Intent i = new Intent();
			// Only the column widths, text size, scale, padding, format label, date format and
			// separator are compared. Changing colors, gestures or the general settings alone
			// still yields "refreshNotNeeded" under the extra key PrefsChangedStatus.
			if(mMinColWidth == mMinColWidthOri && mInitialColWidth == mInitialColWidthOri && mMaxColWidth == mMaxColWidthOri && mTextSize == mTextSizeOri && mExcelTextSizeScale == mExcelTextSizeScaleOri && mCellPadding == mCellPaddingOri && mShowFormatLabel == mShowFormatLabelOri && mDateFormat == mDateFormatOri && mFormulaArgumentSeparatorChar == mFormulaArgumentSeparatorCharOri)
				i.putExtra("PrefsChangedStatus", "refreshNotNeeded");
			else
				i.putExtra("PrefsChangedStatus", "refreshNeeded");
			// Cleared so onStop keeps the new values.
			mRestoreOriginalValuesOnExit = false;
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Intercepts only the back key; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The preferences can only be left through the buttons at the bottom; remind the user.
			showDialog(DLOG_BACK_BUTTON_NOTICE_ID);
			// Returning true consumes the key, so the default back handling, which would finish
			// the activity, does not run.
			handled = true;
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Callback from the color picker. mActiveColor selects the entry to store and the matching
	 * sample is repainted. For the unfocused background and the text color, every other sample
	 * that uses them is repainted too, matching the pairings in setColors. An unmatched
	 * mActiveColor such as -1 does nothing.
	 */
	public void colorChanged(int color) {
		TextView colorEle = null;
		switch(mActiveColor) {
		case COLOR_UNFOCUSED_BG:
			colorEle = (TextView)findViewById(R.id.colorUnfocusedBG);
			mColors[COLOR_UNFOCUSED_BG] = color;
			// Every sample that previews a cell against the unfocused background gets the new
			// color as its background.
			colorEle.setBackgroundColor(color);
			((TextView)findViewById(R.id.colorGrid1)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorGrid2)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorGrid3)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorGrid4)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaInputBorderFG)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorText)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorNumber)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaGood)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaUnknownFunction)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaCycle)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaInvalidNumFtnArgs)).setBackgroundColor(color);
			((TextView)findViewById(R.id.colorFormulaIllformed)).setBackgroundColor(color);
			break;
		case COLOR_FOCUSED_BG:
			colorEle = (TextView)findViewById(R.id.colorFocusedBG);
			mColors[COLOR_FOCUSED_BG] = color;
			colorEle.setBackgroundColor(color);
			break;
		case COLOR_DEPENDER_BG:
			colorEle = (TextView)findViewById(R.id.colorDependerBG);
			mColors[COLOR_DEPENDER_BG] = color;
			colorEle.setBackgroundColor(color);
			break;
		case COLOR_DEPENDER_CYCLED_BG:
			colorEle = (TextView)findViewById(R.id.colorDependerCycledBG);
			mColors[COLOR_DEPENDER_CYCLED_BG] = color;
			colorEle.setBackgroundColor(color);
			break;
		case COLOR_GRID:
			colorEle = (TextView)findViewById(R.id.colorGridBG);
			mColors[COLOR_GRID] = color;
			colorEle.setBackgroundColor(color);
			break;
		case COLOR_FORMULA_RANGE_BORDER:
			colorEle = (TextView)findViewById(R.id.colorFormulaInputBorderBG);
			mColors[COLOR_FORMULA_RANGE_BORDER] = color;
			colorEle.setBackgroundColor(color);
			break;
		case COLOR_TEXT:
			colorEle = (TextView)findViewById(R.id.colorText);
			mColors[COLOR_TEXT] = color;
			// Samples whose text is drawn in the text color get the new color. The number and
			// formula samples keep their own text colors.
			colorEle.setTextColor(color);
			((TextView)findViewById(R.id.colorUnfocusedBG)).setTextColor(color);
			((TextView)findViewById(R.id.colorFocusedBG)).setTextColor(color);
			((TextView)findViewById(R.id.colorDependerBG)).setTextColor(color);
			((TextView)findViewById(R.id.colorDependerCycledBG)).setTextColor(color);
			((TextView)findViewById(R.id.colorGrid1)).setTextColor(color);
			((TextView)findViewById(R.id.colorGrid2)).setTextColor(color);
			((TextView)findViewById(R.id.colorGrid3)).setTextColor(color);
			((TextView)findViewById(R.id.colorGrid4)).setTextColor(color);
			((TextView)findViewById(R.id.colorFormulaInputBorderFG)).setTextColor(color);
			break;
		case COLOR_NUMBER:
			colorEle = (TextView)findViewById(R.id.colorNumber);
			mColors[COLOR_NUMBER] = color;
			colorEle.setTextColor(color);
			break;
		case COLOR_FORMULA_GOOD:
			colorEle = (TextView)findViewById(R.id.colorFormulaGood);
			mColors[COLOR_FORMULA_GOOD] = color;
			colorEle.setTextColor(color);
			break;
		case COLOR_FORMULA_UNKNOWN_FTN:
			colorEle = (TextView)findViewById(R.id.colorFormulaUnknownFunction);
			mColors[COLOR_FORMULA_UNKNOWN_FTN] = color;
			colorEle.setTextColor(color);
			break;
		case COLOR_FORMULA_CYCLED:
			colorEle = (TextView)findViewById(R.id.colorFormulaCycle);
			mColors[COLOR_FORMULA_CYCLED] = color;
			colorEle.setTextColor(color);
			break;
		case COLOR_FORMULA_INVALID_NUM_FTN_ARGS:
			colorEle = (TextView)findViewById(R.id.colorFormulaInvalidNumFtnArgs);
			mColors[COLOR_FORMULA_INVALID_NUM_FTN_ARGS] = color;
			colorEle.setTextColor(color);
			break;
		case COLOR_FORMULA_ILLFORMED:
			colorEle = (TextView)findViewById(R.id.colorFormulaIllformed);
			mColors[COLOR_FORMULA_ILLFORMED] = color;
			colorEle.setTextColor(color);
			break;
		}
	}

	/**
	 * Paints all samples from mColors in one pass, both when the screen is built and after the
	 * default-color reset. Most samples draw their own color as text over the unfocused
	 * background; the background, grid and range-border samples show their color as a background
	 * instead.
	 */
	private void setColors() {
		mUnfocusedBGSample.setTextColor(mColors[COLOR_TEXT]);
		mUnfocusedBGSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFocusedBGSample.setTextColor(mColors[COLOR_TEXT]);
		mFocusedBGSample.setBackgroundColor(mColors[COLOR_FOCUSED_BG]);
		
		mDependerBGSample.setTextColor(mColors[COLOR_TEXT]);
		mDependerBGSample.setBackgroundColor(mColors[COLOR_DEPENDER_BG]);
		
		mDependerCycledBGSample.setTextColor(mColors[COLOR_TEXT]);
		mDependerCycledBGSample.setBackgroundColor(mColors[COLOR_DEPENDER_CYCLED_BG]);
		
		// Only the background is set, so this sample's text color stays as the layout gives it.
		mGridBGSample.setBackgroundColor(mColors[COLOR_GRID]);
		
		mGrid1Sample.setTextColor(mColors[COLOR_TEXT]);
		mGrid1Sample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mGrid2Sample.setTextColor(mColors[COLOR_TEXT]);
		mGrid2Sample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mGrid3Sample.setTextColor(mColors[COLOR_TEXT]);
		mGrid3Sample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mGrid4Sample.setTextColor(mColors[COLOR_TEXT]);
		mGrid4Sample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		// The border sample pairs one view painted in the border color with one painted like a
		// normal cell.
		mFormulaRangeBorderSampleBG.setBackgroundColor(mColors[COLOR_FORMULA_RANGE_BORDER]);
		mFormulaRangeBorderSampleFG.setTextColor(mColors[COLOR_TEXT]);
		mFormulaRangeBorderSampleFG.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mTextSample.setTextColor(mColors[COLOR_TEXT]);
		mTextSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mNumberSample.setTextColor(mColors[COLOR_NUMBER]);
		mNumberSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFormulaGoodSample.setTextColor(mColors[COLOR_FORMULA_GOOD]);
		mFormulaGoodSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFormulaUnknownFtnSample.setTextColor(mColors[COLOR_FORMULA_UNKNOWN_FTN]);
		mFormulaUnknownFtnSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFormulaCycledSample.setTextColor(mColors[COLOR_FORMULA_CYCLED]);
		mFormulaCycledSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFormulaIllformedSample.setTextColor(mColors[COLOR_FORMULA_ILLFORMED]);
		mFormulaIllformedSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
		
		mFormulaInvalidNumFtnArgsSample.setTextColor(mColors[COLOR_FORMULA_INVALID_NUM_FTN_ARGS]);
		mFormulaInvalidNumFtnArgsSample.setBackgroundColor(mColors[COLOR_UNFOCUSED_BG]);
	}

	/**
	 * Moves every widget to the current static values; onCreate calls it and the preset buttons
	 * call it again. Values become spinner positions through switches, direct index equality or a
	 * search, and each mapping's fallback is noted below.
	 */
	private void initUI() {
		int autosaveFreqIdx = 0;
		// An autosave value not in the switch, such as 45000, shows as position 0 ("Never").
		switch(mAutosaveFreq) {
		case 0:
			autosaveFreqIdx = 0;
			break;
		case 60000:
			autosaveFreqIdx = 1;
			break;
		case 120000:
			autosaveFreqIdx = 2;
			break;
		case 300000:
			autosaveFreqIdx = 3;
			break;
		case 600000:
			autosaveFreqIdx = 4;
			break;
		case 900000:
			autosaveFreqIdx = 5;
			break;
		case 1200000:
			autosaveFreqIdx = 6;
			break;
		case 1800000:
			autosaveFreqIdx = 7;
			break;
		}
		Spinner autosaveFreqSpinner = (Spinner)findViewById(R.id.autosaveFreq);
		autosaveFreqSpinner.setSelection(autosaveFreqIdx);
		
		// Version 8 gives position 0 and version 1 gives position 7.
		int fileFormatVersionIdx = mDefaultFileFormatVersion - mFileFormatVersion;
		Spinner fileFormatVersionSpinner = (Spinner)findViewById(R.id.fileFormatVersion);
		fileFormatVersionSpinner.setSelection(fileFormatVersionIdx);

		CheckBox sendEmailAttachmentsCheckbox = (CheckBox)findViewById(R.id.sendEmailAttachments);
		sendEmailAttachmentsCheckbox.setChecked(mSendEmailAttachments != 0);
		
		CheckBox showStatusBarCheckbox = (CheckBox)findViewById(R.id.showStatusBar);
		showStatusBarCheckbox.setChecked(mShowStatusBar != 0);
		
		// This check box is looked up and given its click listener here rather than in onCreate,
		// so onClick can match it only once initUI has run.
		mShowTableNameCheckbox = (CheckBox)findViewById(R.id.showTableName);
		mShowTableNameCheckbox.setChecked(mShowTableName != 0);
		mShowTableNameCheckbox.setOnClickListener(this);
		
		// The default sensitivity 20 gives progress 19.
		mInvFlingSensitivitySeekBar.setProgress(mInvFlingSensitivity - MIN_INV_FLING_SENSITIVITY);

		// Action codes serve as positions directly because the label arrays are ordered like the
		// codes.
		int actionIdx = mCellEditorDoubleTapAction;
		Spinner cellEditorDoubleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleTapAction);
		cellEditorDoubleTapActionSpinner.setSelection(actionIdx);
		actionIdx = mCellEditorTripleTapAction;
		Spinner cellEditorTripleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleTapAction);
		cellEditorTripleTapActionSpinner.setSelection(actionIdx);
		// Translates codes 2 and 3 to positions 0 and 1. Any other code, including NONE, is shown
		// as the contextual menu.
		actionIdx = mCellEditorSingleLongPressAction;
		if(actionIdx == ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU)
			actionIdx = 0;
		else if(actionIdx == ACTION_CELLEDITOR_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU)
			actionIdx = 1;
		else
			actionIdx = 0;
		Spinner cellEditorSingleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorSingleLongPressAction);
		cellEditorSingleLongPressActionSpinner.setSelection(actionIdx);
		actionIdx = mCellEditorDoubleLongPressAction;
		Spinner cellEditorDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleLongPressAction);
		cellEditorDoubleLongPressActionSpinner.setSelection(actionIdx);
		actionIdx = mCellEditorTripleLongPressAction;
		Spinner cellEditorTripleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleLongPressAction);
		cellEditorTripleLongPressActionSpinner.setSelection(actionIdx);
		
		actionIdx = mTableSingleTapAction;
		Spinner tableSingleTapActionSpinner = (Spinner)findViewById(R.id.tableSingleTapAction);
		tableSingleTapActionSpinner.setSelection(actionIdx);
		actionIdx = mTableDoubleTapAction;
		Spinner tableDoubleTapActionSpinner = (Spinner)findViewById(R.id.tableDoubleTapAction);
		tableDoubleTapActionSpinner.setSelection(actionIdx);
		actionIdx = mTableTripleTapAction;
		Spinner tableTripleTapActionSpinner = (Spinner)findViewById(R.id.tableTripleTapAction);
		tableTripleTapActionSpinner.setSelection(actionIdx);
		actionIdx = mTableSingleLongPressAction;
		Spinner tableSingleLongPressActionSpinner = (Spinner)findViewById(R.id.tableSingleLongPressAction);
		tableSingleLongPressActionSpinner.setSelection(actionIdx);
		actionIdx = mTableDoubleLongPressAction;
		Spinner tableDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.tableDoubleLongPressAction);
		tableDoubleLongPressActionSpinner.setSelection(actionIdx);
		actionIdx = mTableTripleLongPressAction;
		Spinner tableTripleLongPressActionSpinner = (Spinner)findViewById(R.id.tableTripleLongPressAction);
		tableTripleLongPressActionSpinner.setSelection(actionIdx);
		
		actionIdx = mSingleDragAction;
		Spinner singleTapDragActionSpinner = (Spinner)findViewById(R.id.singleTapDragAction);
		singleTapDragActionSpinner.setSelection(actionIdx);
		actionIdx = mDoubleDragAction;
		Spinner doubleTapDragActionSpinner = (Spinner)findViewById(R.id.doubleTapDragAction);
		doubleTapDragActionSpinner.setSelection(actionIdx);
		actionIdx = mTripleDragAction;
		Spinner tripleTapDragActionSpinner = (Spinner)findViewById(R.id.tripleTapDragAction);
		tripleTapDragActionSpinner.setSelection(actionIdx);
		
		int textSizeIdx;
		// Linear search for the stored size; the default 24 is found at position 14. If nothing
		// matches, the loop ends at 47 and the clamp below selects the last entry, 1000.
		for(textSizeIdx = 0; textSizeIdx < mPrefTextSizes.length; textSizeIdx++) {
			int itemTextSize = Integer.parseInt(mPrefTextSizes[textSizeIdx]);
			if(itemTextSize == mTextSize)
				break;
		}
		if(textSizeIdx > mPrefTextSizes.length-1)
			textSizeIdx = mPrefTextSizes.length-1;
		Spinner textSizeSpinner = (Spinner)findViewById(R.id.textSize);
		textSizeSpinner.setSelection(textSizeIdx);

		// A scale missing from the switch, such as 110, shows as position 0 (5%). The default 100
		// is position 5.
		int excelTextSizeScaleIdx = 0;
		switch(mExcelTextSizeScale) {
		case 5:
			excelTextSizeScaleIdx = 0;
			break;
		case 10:
			excelTextSizeScaleIdx = 1;
			break;
		case 25:
			excelTextSizeScaleIdx = 2;
			break;
		case 50:
			excelTextSizeScaleIdx = 3;
			break;
		case 75:
			excelTextSizeScaleIdx = 4;
			break;
		case 100:
			excelTextSizeScaleIdx = 5;
			break;
		case 125:
			excelTextSizeScaleIdx = 6;
			break;
		case 150:
			excelTextSizeScaleIdx = 7;
			break;
		case 200:
			excelTextSizeScaleIdx = 8;
			break;
		case 300:
			excelTextSizeScaleIdx = 9;
			break;
		case 400:
			excelTextSizeScaleIdx = 10;
			break;
		case 500:
			excelTextSizeScaleIdx = 11;
			break;
		case 600:
			excelTextSizeScaleIdx = 12;
			break;
		case 800:
			excelTextSizeScaleIdx = 13;
			break;
		case 1000:
			excelTextSizeScaleIdx = 14;
			break;
		case 1500:
			excelTextSizeScaleIdx = 15;
			break;
		case 2000:
			excelTextSizeScaleIdx = 16;
			break;
		case 2500:
			excelTextSizeScaleIdx = 17;
			break;
		case 3000:
			excelTextSizeScaleIdx = 18;
			break;
		case 4000:
			excelTextSizeScaleIdx = 19;
			break;
		case 5000:
			excelTextSizeScaleIdx = 20;
			break;
		}
		Spinner excelTextSizeScaleSpinner = (Spinner)findViewById(R.id.excelTextSizeScale);
		excelTextSizeScaleSpinner.setSelection(excelTextSizeScaleIdx);
		
		// The default padding 2 is position 2, and unlisted paddings show as position 0.
		int cellPaddingIdx = 0;
		switch(mCellPadding) {
		case 0:
			cellPaddingIdx = 0;
			break;
		case 1:
			cellPaddingIdx = 1;
			break;
		case 2:
			cellPaddingIdx = 2;
			break;
		case 4:
			cellPaddingIdx = 3;
			break;
		case 6:
			cellPaddingIdx = 4;
			break;
		case 8:
			cellPaddingIdx = 5;
			break;
		case 10:
			cellPaddingIdx = 6;
			break;
		case 15:
			cellPaddingIdx = 7;
			break;
		case 20:
			cellPaddingIdx = 8;
			break;
		case 25:
			cellPaddingIdx = 9;
			break;
		case 30:
			cellPaddingIdx = 10;
			break;
		case 35:
			cellPaddingIdx = 11;
			break;
		case 40:
			cellPaddingIdx = 12;
			break;
		case 50:
			cellPaddingIdx = 13;
			break;
		}
		Spinner cellPaddingSpinner = (Spinner)findViewById(R.id.cellPadding);
		cellPaddingSpinner.setSelection(cellPaddingIdx);
		
		CheckBox rightAlignNumbersCheckbox = (CheckBox)findViewById(R.id.rightAlignNumbers);
		rightAlignNumbersCheckbox.setChecked(mRightAlignNumbers != 0);
		
		CheckBox numberFormatUsesSoftKeypadCheckbox = (CheckBox)findViewById(R.id.numberFormatUsesSoftKeypad);
		numberFormatUsesSoftKeypadCheckbox.setChecked(mNumberFormatUsesSoftKeypad != 0);

		CheckBox showFormatLabelCheckbox = (CheckBox)findViewById(R.id.showFormatLabel);
		showFormatLabelCheckbox.setChecked(mShowFormatLabel != 0);
		
		// The stored date format is the position itself.
		int dateFormatIdx = mDateFormat;
		Spinner dateFormatSpinner = (Spinner)findViewById(R.id.dateFormat);
		dateFormatSpinner.setSelection(dateFormatIdx);
		
		int decimalAndFormulaSeparatorIdx;
		// Only mDecimalChar is consulted: '.' selects the period-and-comma pair, and any other
		// character selects the comma-and-semicolon pair.
		if(mDecimalChar == '.')
			decimalAndFormulaSeparatorIdx = 0;
		else
			decimalAndFormulaSeparatorIdx = 1;
		Spinner decimalAndFormulaSeparatorSpinner = (Spinner)findViewById(R.id.decimalAndFormulaSeparator);
		decimalAndFormulaSeparatorSpinner.setSelection(decimalAndFormulaSeparatorIdx);
		
		setColors();
		
		// Each setProgress can fire onProgressChanged, which clamps against the other widths as
		// they stand at that moment; min is set before initial and max. An initial width of 100
		// becomes progress 70.
		mMinColWidthSeekBar.setProgress(mMinColWidth - MIN_COL_WIDTH);
		TextView minColWidthLabel = (TextView)findViewById(R.id.minColWidthText);
		minColWidthLabel.setText("Min column width: " + mMinColWidth);
		
		mInitialColWidthSeekBar.setProgress(mInitialColWidth - MIN_COL_WIDTH);
		TextView initialColWidthLabel = (TextView)findViewById(R.id.initialColWidthText);
		initialColWidthLabel.setText("Initial column width: " + mInitialColWidth);
		
		mMaxColWidthSeekBar.setProgress(mMaxColWidth - MIN_COL_WIDTH);
		TextView maxColWidthLabel = (TextView)findViewById(R.id.maxColWidthText);
		maxColWidthLabel.setText("Max column width: " + mMaxColWidth);
	}
	
	/**
	 * Loads the preferences file into the statics; it is static, so it works with any open stream.
	 * Every field starts from its default and each version case overwrites only what that version
	 * stored. The statics are assigned only after the whole switch completes, so a file that fails
	 * partway leaves every static unchanged.
	 */
	public static void readPrefs(FileInputStream fileInputStream) {
		int autosaveFreq					= mDefaultAutosaveFreq;
		int fileFormatVersion					= mDefaultFileFormatVersion;
		int sendEmailAttachments			= mDefaultSendEmailAttachments;
		int splashFreq				= mDefaultSplashFreq;
		int showStatusBar					= mDefaultShowStatusBar;
		int showTableName					= mDefaultShowTableName;
		int flingSensitivity					= mDefaultInvFlingSensitivity;
		int cellEditorSingleTapAction		= mDefaultCellEditorSingleTapAction;
		int cellEditorDoubleTapAction		= mDefaultCellEditorDoubleTapAction;
		int cellEditorTripleTapAction		= mDefaultCellEditorTripleTapAction;
		int cellEditorSingleLongPressAction		= mDefaultCellEditorSingleLongPressAction;
		int cellEditorDoubleLongPressAction		= mDefaultCellEditorDoubleLongPressAction;
		int cellEditorTripleLongPressAction	= mDefaultCellEditorTripleLongPressAction;
		int tableSingleTapAction			= mDefaultTableSingleTapAction;
		int tableDoubleTapAction			= mDefaultTableDoubleTapAction;
		int tableTripleTapAction			= mDefaultTableTripleTapAction;
		int tableSingleLongPressAction			= mDefaultTableSingleLongPressAction;
		int tableDoubleLongPressAction			= mDefaultTableDoubleLongPressAction;
		int tableTripleLongPressAction		= mDefaultTableTripleLongPressAction;
		int singleDragAction				= mDefaultSingleDragAction;
		int doubleDragAction				= mDefaultDoubleDragAction;
		int tripleDragAction				= mDefaultTripleDragAction;
		int textSize						= mDefaultTextSize;
		int excelTextSizeScale				= mDefaultExcelTextSizeScale;
		int cellPadding						= mDefaultCellPadding;
		int rightAlignNumbers				= mDefaultRightAlignNumbers;
		int numberFormatUsesSoftKeypad		= mDefaultNumberFormatUsesSoftKeypad;
		int formatLabel						= mDefaultShowFormatLabel;
		int dateFormat						= mDefaultDateFormat;
		char formulaArgumentSeparatorChar	= mDefaultFormulaArgumentSeparatorChar;
		int minColWidth						= mDefaultMinColWidth;
		int initialColWidth					= mDefaultInitialColWidth;
		int maxColWidth						= mDefaultMaxColWidth;
		// Filled from the defaults below, so layouts with fewer color lines, or none, keep default
		// colors for the rest.
		int colors[] = new int[COLOR_NUM_COLORS];

		// When this flag is set, the gesture fields start from the minimal preset. Only a version
		// 12 file then overrides them.
		if(SplashScreenActivity.mFoundPreV3_3VersionFile) {
			cellEditorSingleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			cellEditorDoubleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			cellEditorTripleTapAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			cellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			cellEditorDoubleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			cellEditorTripleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
			tableSingleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS;
			tableDoubleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			tableTripleTapAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			tableSingleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
			tableDoubleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			tableTripleLongPressAction = ACTION_TABLE_TAP_OR_LONGPRESS_NONE;
			singleDragAction = ACTION_DRAG_SCROLL;
			doubleDragAction = ACTION_DRAG_RESIZE_COLUMN;
			tripleDragAction = ACTION_DRAG_NONE;
		}
		
		for(int i = 0; i < COLOR_NUM_COLORS; i++)
			colors[i] = mDefaultColors[i];
		
		try {
			// Reads the whole stream in one call sized by available(), then closes it. Closing the
			// buffered wrapper also closes the caller's stream.
			BufferedInputStream bis = new BufferedInputStream(fileInputStream);
			int fileLen = bis.available();
			byte[] fileBytes = new byte[fileLen];
			bis.read(fileBytes, 0, fileLen);
			bis.close();
			// Decoded with the platform default charset and split into one string per line, so the
			// file's field i is fileLines[i].
			String fileStr = new String(fileBytes);
			String[] fileLines = fileStr.split("\n"); 
			
			// fileLines[0] selects the layout. A non-numeric first line throws and is caught below
			// with no changes. A number with no case, such as 13 or 1, skips the switch, so every
			// static is reset to its default.
			int prefsFileVersion = Integer.parseInt(fileLines[0]);
			int idx = 0;
			
			switch(prefsFileVersion) {
			// Newest layout, 48 lines as writePrefs writes them: the version, a placeholder, seven
			// general settings, six cell-editor and six table gesture codes, three drag codes,
			// eight format values, three column widths and thirteen colors.
			case 12:
				// fileLines[1] holds the placeholder that writePrefs writes as 0. Parsing it moves
				// idx past that line so every later field lines up with the writer.
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				
				idx++; cellEditorSingleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; cellEditorDoubleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; cellEditorTripleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; cellEditorSingleLongPressAction = Integer.parseInt(fileLines[idx]);
				idx++; cellEditorDoubleLongPressAction = Integer.parseInt(fileLines[idx]);
				idx++; cellEditorTripleLongPressAction = Integer.parseInt(fileLines[idx]);
					
				idx++; tableSingleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; tableDoubleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; tableTripleTapAction = Integer.parseInt(fileLines[idx]);
				idx++; tableSingleLongPressAction = Integer.parseInt(fileLines[idx]);
				idx++; tableDoubleLongPressAction = Integer.parseInt(fileLines[idx]);
				idx++; tableTripleLongPressAction = Integer.parseInt(fileLines[idx]);
				
				idx++; singleDragAction = Integer.parseInt(fileLines[idx]);
				idx++; doubleDragAction = Integer.parseInt(fileLines[idx]);
				idx++; tripleDragAction = Integer.parseInt(fileLines[idx]);
				
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; excelTextSizeScale = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; numberFormatUsesSoftKeypad = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++;dateFormat = Integer.parseInt(fileLines[idx]);
				// The separator is the first character of its line. An empty line throws
				// StringIndexOutOfBoundsException, which the catch below absorbs with no statics
				// changed.
				idx++; formulaArgumentSeparatorChar = fileLines[idx].charAt(0);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 11 has no gesture lines, so the gesture fields keep their starting values
			// and the format fields start right after the fling sensitivity.
			case 11:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; excelTextSizeScale = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; numberFormatUsesSoftKeypad = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++;dateFormat = Integer.parseInt(fileLines[idx]);
				idx++; formulaArgumentSeparatorChar = fileLines[idx].charAt(0);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 10 has no separator line, so the default separator, and with it the default
			// decimal character, is kept.
			case 10:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; excelTextSizeScale = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; numberFormatUsesSoftKeypad = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++;dateFormat = Integer.parseInt(fileLines[idx]);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 9 also has no date format line.
			case 9:					
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; excelTextSizeScale = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; numberFormatUsesSoftKeypad = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 8 also has no soft-keypad line.
			case 8:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; excelTextSizeScale = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 7 also has no scale line.
			case 7:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; splashFreq = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; showTableName = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; formatLabel = Integer.parseInt(fileLines[idx]);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);
				
				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 6 has no splash, table-name or format-label lines, so those keep their
			// defaults.
			case 6:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; minColWidth = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				idx++; maxColWidth = Integer.parseInt(fileLines[idx]);

				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Version 5 stores only the initial column width, so the min and max widths keep their
			// defaults.
			case 5:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; fileFormatVersion = Integer.parseInt(fileLines[idx]);
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; flingSensitivity = Integer.parseInt(fileLines[idx]);
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);

				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			// Versions 4 and 3 have entries at fileLines[3] and fileLines[6] that are stepped over
			// without being parsed, so their content does not matter.
			case 4:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; // Unused line
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; // Unused line
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; rightAlignNumbers = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);

				for(int i = 0; i < COLOR_NUM_COLORS; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				break;
			case 3:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; // Unused line
				idx++; sendEmailAttachments = Integer.parseInt(fileLines[idx]);
				idx++; showStatusBar = Integer.parseInt(fileLines[idx]);
				idx++; // Unused line
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);

				// This version stores twelve colors; the last one maps to COLOR_FORMULA_ILLFORMED.
				for(int i = 0; i < COLOR_NUM_COLORS - 2; i++) {
					idx++; colors[i] = Integer.parseInt(fileLines[idx]);
				}
				// Index 11, COLOR_FORMULA_INVALID_NUM_FTN_ARGS, is never read in this layout and
				// keeps its default; the loop above fills indices 0 to 10.
				idx++; colors[12] = Integer.parseInt(fileLines[idx]);
				break;
			// Version 2 stores no colors, so all thirteen keep their defaults.
			case 2:
				idx++; prefsFileVersion = Integer.parseInt(fileLines[idx]); // Redundant
				idx++; autosaveFreq = Integer.parseInt(fileLines[idx]);
				idx++; // Unused line
				idx++; textSize = Integer.parseInt(fileLines[idx]);
				idx++; cellPadding = Integer.parseInt(fileLines[idx]);
				idx++; initialColWidth = Integer.parseInt(fileLines[idx]);
				break;
			}
			
			// Reached only when every parse above succeeded, so from here the statics are replaced
			// together.
			mAutosaveFreq						= autosaveFreq;
			mFileFormatVersion					= fileFormatVersion;
			mSendEmailAttachments				= sendEmailAttachments;
			mSplashFreq					= splashFreq;
			mShowStatusBar						= showStatusBar;
			mShowTableName						= showTableName;
			mInvFlingSensitivity									= flingSensitivity;
			mCellEditorSingleTapAction			= cellEditorSingleTapAction;
			mCellEditorDoubleTapAction			= cellEditorDoubleTapAction;
			mCellEditorTripleTapAction			= cellEditorTripleTapAction;
			mCellEditorSingleLongPressAction			= cellEditorSingleLongPressAction;
			mCellEditorDoubleLongPressAction			= cellEditorDoubleLongPressAction;
			mCellEditorTripleLongPressAction	= cellEditorTripleLongPressAction;
			mTableSingleTapAction				= tableSingleTapAction;
			mTableDoubleTapAction				= tableDoubleTapAction;
			mTableTripleTapAction				= tableTripleTapAction;
			mTableSingleLongPressAction				= tableSingleLongPressAction;
			mTableDoubleLongPressAction				= tableDoubleLongPressAction;
			mTableTripleLongPressAction			= tableTripleLongPressAction;
			mSingleDragAction					= singleDragAction;
			mDoubleDragAction					= doubleDragAction;
			mTripleDragAction					= tripleDragAction;
			// Both the unscaled and the live copies are set, so navigator scaling starts from the
			// loaded values.
			mActualTextSize								= textSize;
			mTextSize									= textSize;
			mActualExcelTextSizeScale					= excelTextSizeScale;
			mExcelTextSizeScale							= excelTextSizeScale;
			mActualCellPadding							= cellPadding;
			mCellPadding								= cellPadding;
			mRightAlignNumbers							= rightAlignNumbers;
			mNumberFormatUsesSoftKeypad					= numberFormatUsesSoftKeypad;
			// Normalised so any nonzero value becomes 1, which keeps the stored flag at 0 or 1.
			mShowFormatLabel							= formatLabel != 0 ? 1 : 0;
			mDateFormat									= dateFormat;
			mFormulaArgumentSeparatorChar				= formulaArgumentSeparatorChar;
			// A ',' separator implies '.' decimals, and any other separator, such as ';', implies
			// ',' decimals.
			mDecimalChar								= mFormulaArgumentSeparatorChar == ',' ? '.' : ',';
			mMinColWidth								= minColWidth;
			mActualInitialColWidth						= initialColWidth;
			mInitialColWidth							= initialColWidth;
			mMaxColWidth								= maxColWidth;
			for(int i = 0; i < COLOR_NUM_COLORS; i++)
				mColors[i] = colors[i];
			
			// A loaded version 5, for example, gives "ffv5".
			mFileFormatVersionTail = "ffv" + mFileFormatVersion;
		}
		catch(Exception ex) { // Keep calm and carry on. Smile and nod.
			// Any failure lands here: a short file (ArrayIndexOutOfBoundsException), a bad number
			// or a read error. The assignments above are skipped, so the statics keep their
			// previous values.
			ex.getMessage();
		}
	}
	
	/**
	 * Copies every widget state into the statics, turning positions back into stored values, and
	 * then saves all statics with writePrefs. Column widths, fling sensitivity and colors are not
	 * read here because the seek bars and picker already wrote them.
	 */
	private void writePrefsFromUI() {
		Spinner autosaveFreqSpinner = (Spinner)findViewById(R.id.autosaveFreq);
		int selectedItem = autosaveFreqSpinner.getSelectedItemPosition();
		// Reverse of initUI's switch. A position outside 0 to 7 leaves mAutosaveFreq unchanged.
		switch(selectedItem) {
		case 0:
			mAutosaveFreq = 0;
			break;
		case 1:
			mAutosaveFreq = 60000;
			break;
		case 2:
			mAutosaveFreq = 120000;
			break;
		case 3:
			mAutosaveFreq = 300000;
			break;
		case 4:
			mAutosaveFreq = 600000;
			break;
		case 5:
			mAutosaveFreq = 900000;
			break;
		case 6:
			mAutosaveFreq = 1200000;
			break;
		case 7:
			mAutosaveFreq = 1800000;
			break;
		}

		Spinner fileFormatVersionSpinner = (Spinner)findViewById(R.id.fileFormatVersion);
		selectedItem = fileFormatVersionSpinner.getSelectedItemPosition();
		// Position 0 saves version 8, and position 7 saves version 1.
		mFileFormatVersion = mDefaultFileFormatVersion - selectedItem;
		
		CheckBox sendEmailAttachmentsCheckbox = (CheckBox)findViewById(R.id.sendEmailAttachments);
		mSendEmailAttachments = sendEmailAttachmentsCheckbox.isChecked() ? 1 : 0;

		CheckBox showStatusBarCheckbox = (CheckBox)findViewById(R.id.showStatusBar);
		mShowStatusBar = showStatusBarCheckbox.isChecked() ? 1 : 0;
		
		// Uses the field captured in initUI rather than a fresh lookup.
		mShowTableName = mShowTableNameCheckbox.isChecked() ? 1 : 0;
		
		Spinner cellEditorDoubleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleTapAction);
		mCellEditorDoubleTapAction = cellEditorDoubleTapActionSpinner.getSelectedItemPosition();
		Spinner cellEditorTripleTapActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleTapAction);
		mCellEditorTripleTapAction = cellEditorTripleTapActionSpinner.getSelectedItemPosition();
		Spinner cellEditorSingleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorSingleLongPressAction);
		mCellEditorSingleLongPressAction = cellEditorSingleLongPressActionSpinner.getSelectedItemPosition();
		// Positions 0 and 1 become action codes 2 and 3, the reverse of initUI's translation.
		if(mCellEditorSingleLongPressAction == 0)
			mCellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU;
		else if(mCellEditorSingleLongPressAction == 1)
			mCellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU;
		else
			mCellEditorSingleLongPressAction = ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE;
		Spinner cellEditorDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorDoubleLongPressAction);
		mCellEditorDoubleLongPressAction = cellEditorDoubleLongPressActionSpinner.getSelectedItemPosition();
		Spinner cellEditorTripleLongPressActionSpinner = (Spinner)findViewById(R.id.cellEditorTripleLongPressAction);
		mCellEditorTripleLongPressAction = cellEditorTripleLongPressActionSpinner.getSelectedItemPosition();

		Spinner tableSingleTapActionSpinner = (Spinner)findViewById(R.id.tableSingleTapAction);
		mTableSingleTapAction = tableSingleTapActionSpinner.getSelectedItemPosition();
		Spinner tableDoubleTapActionSpinner = (Spinner)findViewById(R.id.tableDoubleTapAction);
		mTableDoubleTapAction = tableDoubleTapActionSpinner.getSelectedItemPosition();
		Spinner tableTripleTapActionSpinner = (Spinner)findViewById(R.id.tableTripleTapAction);
		mTableTripleTapAction = tableTripleTapActionSpinner.getSelectedItemPosition();
		Spinner tableSingleLongPressActionSpinner = (Spinner)findViewById(R.id.tableSingleLongPressAction);
		mTableSingleLongPressAction = tableSingleLongPressActionSpinner.getSelectedItemPosition();
		Spinner tableDoubleLongPressActionSpinner = (Spinner)findViewById(R.id.tableDoubleLongPressAction);
		mTableDoubleLongPressAction = tableDoubleLongPressActionSpinner.getSelectedItemPosition();
		Spinner tableTripleLongPressActionSpinner = (Spinner)findViewById(R.id.tableTripleLongPressAction);
		mTableTripleLongPressAction = tableTripleLongPressActionSpinner.getSelectedItemPosition();
		
		Spinner singleTapDragActionSpinner = (Spinner)findViewById(R.id.singleTapDragAction);
		mSingleDragAction = singleTapDragActionSpinner.getSelectedItemPosition();
		Spinner doubleTapDragActionSpinner = (Spinner)findViewById(R.id.doubleTapDragAction);
		mDoubleDragAction = doubleTapDragActionSpinner.getSelectedItemPosition();
		Spinner tripleTapDragActionSpinner = (Spinner)findViewById(R.id.tripleTapDragAction);
		mTripleDragAction = tripleTapDragActionSpinner.getSelectedItemPosition();
		
		Spinner textSizeSpinner = (Spinner)findViewById(R.id.textSize);
		selectedItem = textSizeSpinner.getSelectedItemPosition();
		// The label itself is the stored size, so position 14 saves 24.
		mTextSize = Integer.parseInt(mPrefTextSizes[selectedItem]);
		
		Spinner excelTextSizeScaleSpinner = (Spinner)findViewById(R.id.excelTextSizeScale);
		selectedItem = excelTextSizeScaleSpinner.getSelectedItemPosition();
		// Drops the last character, the percent sign, before parsing, so "125%" becomes 125.
		mExcelTextSizeScale = Integer.parseInt(mPrefExcelTextSizeScales[selectedItem].substring(0, mPrefExcelTextSizeScales[selectedItem].length()-1));
		
		Spinner cellPaddingSpinner = (Spinner)findViewById(R.id.cellPadding);
		selectedItem = cellPaddingSpinner.getSelectedItemPosition();
		mCellPadding = Integer.parseInt(mCellPaddings[selectedItem]);
		
		CheckBox rightAlignNumbersCheckbox = (CheckBox)findViewById(R.id.rightAlignNumbers);
		mRightAlignNumbers = rightAlignNumbersCheckbox.isChecked() ? 1 : 0;
		
		CheckBox numberFormatUsesSoftKeypadCheckbox = (CheckBox)findViewById(R.id.numberFormatUsesSoftKeypad);
		mNumberFormatUsesSoftKeypad = numberFormatUsesSoftKeypadCheckbox.isChecked() ? 1 : 0;

		CheckBox showFormatLabelCheckbox = (CheckBox)findViewById(R.id.showFormatLabel);
		mShowFormatLabel = showFormatLabelCheckbox.isChecked() ? 1 : 0;
		
		Spinner dateFormatSpinner = (Spinner)findViewById(R.id.dateFormat);
		mDateFormat = dateFormatSpinner.getSelectedItemPosition();
		
		Spinner decimalAndFormulaSeparatorSpinner = (Spinner)findViewById(R.id.decimalAndFormulaSeparator);
		// Sets the decimal character from the chosen pair and then derives the separator from it,
		// so the two differ: '.' gives ',' and ',' gives ';'.
		switch(decimalAndFormulaSeparatorSpinner.getSelectedItemPosition()) {
		case 0:
			mDecimalChar = '.';
			break;
		case 1:
			mDecimalChar = ',';
			break;
		}
		mFormulaArgumentSeparatorChar = mDecimalChar == '.' ? ',' : ';';
		
		// Saves every static, including the gesture setting that has no spinner and the column
		// widths and colors changed live.
		writePrefs(PreferencesActivity.this);
	}
	
	/**
	 * Writes all settings as one value per line, in exactly the order case 12 of readPrefs reads
	 * them, 48 lines in all. openFileOutput with MODE_PRIVATE replaces any earlier file. Errors
	 * are caught and dropped, so callers get no failure signal and the statics stay as they are.
	 */
	public static void writePrefs(Context context) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput(mPrefsFilename, MODE_PRIVATE));
			String str = Integer.toString(mPrefsFileVersion);
			// Each value is written as its string's bytes followed by a single terminator byte.
			// For the digit strings Integer.toString produces, str.length() equals the number of
			// bytes.
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			// The reader steps over this entry, so writing it keeps every later value at the
			// position readPrefs expects.
			str = Integer.toString(0); // Redundant/no longer used
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mAutosaveFreq);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));

			str = Integer.toString(mFileFormatVersion);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mSendEmailAttachments);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mSplashFreq);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mShowStatusBar);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mShowTableName);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mInvFlingSensitivity);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			// The gesture lines follow in the reader's order: six cell-editor codes, six table
			// codes, then three drag codes.
			str = Integer.toString(mCellEditorSingleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mCellEditorDoubleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mCellEditorTripleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mCellEditorSingleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mCellEditorDoubleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mCellEditorTripleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mTableSingleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTableDoubleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTableTripleTapAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTableSingleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTableDoubleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTableTripleLongPressAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mSingleDragAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mDoubleDragAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			str = Integer.toString(mTripleDragAction);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));

			str = Integer.toString(mTextSize);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mExcelTextSizeScale);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mCellPadding);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mRightAlignNumbers);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mNumberFormatUsesSoftKeypad);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mShowFormatLabel);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mDateFormat);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			// The separator is stored as its single character rather than as a number, and
			// readPrefs takes charAt(0) of that line.
			str = mFormulaArgumentSeparatorChar + "";
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			// When the save comes from this screen these widths are unscaled, because onCreate
			// left navigator mode.
			str = Integer.toString(mMinColWidth);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mInitialColWidth);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));
			
			str = Integer.toString(mMaxColWidth);
			bos.write(str.getBytes(), 0, str.length());
			bos.write((byte)(10));

			// Colors are written as signed decimal ints, so values with the top bit set appear as
			// negative numbers, which Integer.parseInt reads back to the same bits.
			for(int i = 0; i < COLOR_NUM_COLORS; i++) {
				str = Integer.toString(mColors[i]);
				bos.write(str.getBytes(), 0, str.length());
				bos.write((byte)(10));
			}

			bos.flush();
			bos.close();
		}
		catch(Exception ex) { // Keep calm and carry on. Smile and nod.
			ex.getMessage();
		}
	}
	
	public static boolean setNavigatorMode(boolean increaseNavScalar) { // Returns false if the navigator scalar is already at the boundary of the implemented range
		// Only the increase path rescales. The decrease path restores the unscaled values in one
		// step rather than halving.
		boolean reEvaluateLayout = true;
		if(increaseNavScalar) {
			if(mNavigatorScalar < MAX_NAVIGATOR_SCALAR) {
				// Captures the unscaled widths only when leaving scalar 1. Each later doubling
				// therefore scales from the same originals instead of compounding rounding.
				if(mNavigatorScalar == 1) {
					mActualMinColWidth = mMinColWidth;
					mActualInitialColWidth = mInitialColWidth;
					mActualMaxColWidth = mMaxColWidth;
				}
				mNavigatorScalar *= 2;
				// mTextSize is the actual size divided by the new scalar, as the column widths are.
				// From 24, the first step gives 24 / 2 = 12 and the second gives 24 / 4 = 6.
				mTextSize = mActualTextSize / mNavigatorScalar;
				// The ratio uses the integer-divided text size, so odd sizes shrink slightly more
				// than the scalar implies: 25 at scalar 2 gives 12, a ratio of 0.48, and an
				// initial width of 100 becomes 48.
				float scalar = ((float)mTextSize) / ((float)mActualTextSize);
				// Padding is rounded and kept at least 1. Padding 2 at scalar 4 gives round(0.5) =
				// 1, and padding 1 at scalar 4 gives round(0.25) = 0, which is raised to 1.
				mCellPadding = Math.round((float)mActualCellPadding * scalar);
				if(mCellPadding == 0)
					mCellPadding = 1;
				// With the defaults, widths 30, 100 and 400 become 15, 50 and 200 at scalar 2, and
				// 8, 25 and 100 at scalar 4.
				mMinColWidth = Math.round((float)mActualMinColWidth * scalar);
				mInitialColWidth = Math.round((float)mActualInitialColWidth * scalar);
				mMaxColWidth = Math.round((float)mActualMaxColWidth * scalar);
			}
			else
				reEvaluateLayout = false;
		}
		else {
			// Restores the unscaled copies directly rather than multiplying back, so no rounding
			// from the scaled values carries over.
			if(mNavigatorScalar != 1) {
				mNavigatorScalar = 1;
				mTextSize = mActualTextSize;
				mCellPadding = mActualCellPadding;
				mMinColWidth = mActualMinColWidth;
				mInitialColWidth = mActualInitialColWidth;
				mMaxColWidth = mActualMaxColWidth;
			}
			else
				reEvaluateLayout = false;
		}
		return reEvaluateLayout;
	}
	
	/**
	 * Reaches a scalar by doubling from the current one. A request of 2 from 1 stops at 2, and a
	 * request of 3 passes 2 and stops at 4. A request of 1 resets through the decrease path, and
	 * any other request not above the current scalar leaves it unchanged.
	 */
	public static void setNavigatorModeExplicitly(int navScalar) {
		if(navScalar != 1) {
			while(mNavigatorScalar < navScalar)
				setNavigatorMode(true); // Scale enlargement maximum is determined within setNavigatorMode.
		}
		else
			setNavigatorMode(false);
	}

	/**
	 * Short labels for the cheat sheet, one per ACTION_CELLEDITOR_ code. They differ slightly from
	 * the spinner labels, for example "Toggle lock" against "Lock/Unlock". An unknown code passes
	 * false to MyAssert.assrt and returns an empty string if execution continues.
	 */
	public static String getCellEditorActionCheatSheetStr(int action) {
		String str;
		switch(action) {
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NONE:
			str = "None";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_SELECT_ALL:
			str = "Select all";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU:
			str = "Contextual menu";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU:
			str = "Alt contextual menu";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NAVIGATOR:
			str = "Navigator";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FORMAT:
			str = "Format";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_TOGGLE_LOCK:
			str = "Toggle lock";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FILL:
			str = "Fill";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FUNCTION:
			str = "Insert function";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_TIMESTAMP:
			str = "Insert timestamp";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_BARCODE:
			str = "Insert barcode";
			break;
		case ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_LOCATION:
			str = "Insert location";
			break;
		default:
			MyAssert.assrt(false);
			str = "";
			break;
		}
		return str;
	}
	
	/**
	 * Table labels for the cheat sheet. Every label other than None, Focus, Navigator and Add cell
	 * ref starts with "Focus &". Unknown codes get the same fallback as the cell-editor labels.
	 */
	public static String getTableActionCheatSheetStr(int action) {
		String str;
		switch(action) {
		case ACTION_TABLE_TAP_OR_LONGPRESS_NONE:
			str = "None";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS:
			str = "Focus";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU:
			str = "Focus & Contextual menu";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU:
			str = "Focus & Alt contextual menu";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_NAVIGATOR:
			str = "Navigator";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_ADD_CELL_REF:
			str = "Add cell ref";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_FORMAT:
			str = "Focus & Format";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_TOGGLE_LOCK:
			str = "Focus & Toggle lock";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_FILL:
			str = "Focus & Fill";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_FUNCTION:
			str = "Focus & Insert function";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_TIMESTAMP:
			str = "Focus & Insert timestamp";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_BARCODE:
			str = "Focus & Insert barcode";
			break;
		case ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_LOCATION:
			str = "Focus & Insert location";
			break;
		default:
			MyAssert.assrt(false);
			str = "";
			break;
		}
		return str;
	}
	
	/**
	 * Drag labels for the cheat sheet, with the same fallback for unknown codes.
	 */
	public static String getDragActionCheatSheetStr(int action) {
		String str;
		switch(action) {
		case ACTION_DRAG_NONE:
			str = "None";
			break;
		case ACTION_DRAG_ADD_REGION:
			str = "Add region ref";
			break;
		case ACTION_DRAG_SCROLL:
			str = "Scroll";
			break;
		case ACTION_DRAG_RESIZE_COLUMN:
			str = "Resize column";
			break;
		default:
			MyAssert.assrt(false);
			str = "";
			break;
		}
		return str;
	}
}
