/*
 * Keeps a fixed catalogue of one-time help messages keyed by tag strings and remembers which tags
 * have already been displayed. That record is stored as a newline-separated file in the owning
 * activity's private storage. The constructor fills the tag-to-text map, readTipsHistory merges an
 * earlier record from a stream the caller supplies, showTip hands a message to the owner's queue
 * and rewrites the whole file, and eraseTipsHistory deletes the file and clears the record. All
 * file and display calls go through the activity given to the constructor or to setOwner.
 */
package com.valdario.android.sheadspreet;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TipsManager {

	/**
	 * Used as the file name both when the history is written with openFileOutput and when it is
	 * removed with deleteFile.
	 */
	public static final String mTipsHistoryFilename = "TipsHistory.txt";

	/**
	 * The tag values below are the keys into mTips and also the exact text written to the history
	 * file. Changing a value makes any history saved under the old value stop matching, so that
	 * tip counts as unshown again.
	 */
	public static final String TIP_COLUMN_RESIZE = "COLUMN_RESIZE";
	public static final String TIP_SHOW_HIDE_TABLE_NAME = "SHOW_HIDE_TABLE_NAME";
	public static final String TIP_HIDE_TABLE_NAME = "TIP_HIDE_TABLE_NAME";
	public static final String TIP_HIDDEN_TABLE_NAME = "TIP_HIDDEN_TABLE_NAME";
	public static final String TIP_PMT_FTN_NUM_ARGS = "PMT_FTN_NUM_ARGS";
	public static final String TIP_CELL_FORMAT_CHAR_RESTRICTION = "CELL_FORMAT_CHAR_RESTRICTION";
	public static final String TIP_CELL_FORMAT_CHAR_RESTRICTION2 = "CELL_FORMAT_CHAR_RESTRICTION2";
	public static final String TIP_CELL_FORMAT = "CELL_FORMAT";
	public static final String TIP_COPY_PASTE = "COPY_PASTE";
	public static final String TIP_EXCEL_TEXT_SIZE_SCALER = "EXCEL_TEXT_SIZE_SCALER";
	public static final String TIP_RAND = "RAND";
	public static final String TIP_AUTOPARSE_DATES_AND_TIMES = "AUTOPARSE_DATES_AND_TIMES";
	public static final String TIP_FORMULA_ARGUMENT_SEPARATOR = "FORMULA_ARGUMENT_SEPARATOR";
	public static final String TIP_FORMULA_ARGUMENT_SEPARATOR2 = "FORMULA_ARGUMENT_SEPARATOR2";
	public static final String TIP_PARTIAL_FORMATTING = "PARTIAL_FORMATTING";
	public static final String TIP_NEW_ACTION_UI = "NEW_ACTION_UI";
	public static final String TIP_NEW_ACTION_UI_REMINDER = "NEW_ACTION_UI_REMINDER";
	public static final String TIP_NEW_ALT_CONTEXTUAL_MENU = "NEW_ALT_CONTEXTUAL_MENU";
	public static final String TIP_ALT_CONTEXTUAL_MENU_ACTION = "ALT_CONTEXTUAL_MENU_ACTION";

	/**
	 * Tag-to-message map, filled once in the constructor and only read afterwards by showTip.
	 */
	private Map<String, String> mTips = new HashMap<String, String>();
	private SpreadSheetActivity mOwner = null;
	/**
	 * Tags already displayed; as a set, repeated tags from the file or from forced shows collapse
	 * to one entry. The order in which tags are written to the file is the set's iteration order.
	 */
	private Set<String> mTipsShown = new HashSet<String>();

	public TipsManager(SpreadSheetActivity owner){
		mOwner = owner;

		mTips.put(TIP_COLUMN_RESIZE, "Many commands may not be immediately obvious. For example, see the various 'Action' preference settings. The Help has lots of useful information.");
		mTips.put(TIP_CELL_FORMAT, "You can force a set of cells to default to the numerical soft-keypad by assigning them the 'number' format through the Format menu option and enabling the associated preference settings. HOWEVER, doing so will prevent entry of nonnumerical characters and will prevent multi-line text entry.");
		mTips.put(TIP_CELL_FORMAT_CHAR_RESTRICTION, "If you attempt to type in a cell but no text appears, check the cell's format (menu option). Some formats restrict the text to certain characters if the associated preference setting is enabled.");
		mTips.put(TIP_CELL_FORMAT_CHAR_RESTRICTION2, "Setting a cell's format to 'number' and enabling the associated preference setting will prevent you from typing nonnumerical characters.");
		mTips.put(TIP_SHOW_HIDE_TABLE_NAME, "Note that there is a preference setting which indicates whether or not a table's name should be shown when the table is first opened.");
		mTips.put(TIP_HIDDEN_TABLE_NAME, "You have disabled the preference setting that would show the table name at the top. This also hides the options-menu-button. If you need it back, there is a second options-menu-button in the upper-left corner of the table, but that can be difficult to use if the default text size is small.\n\nYou can also exit the table and reopen it to get the table name back, BUT ONLY if the corresponding preference setting is enabled (which you can always access from the table list if the button in the table's upper-left corner is difficult to access).");
		mTips.put(TIP_HIDE_TABLE_NAME, "Hiding the table name also hides the options-menu-button. If you need it back, there is a second options-menu-button in the upper-left corner of the table, but that can be difficult to use if the default text size is small.\n\nYou can also exit the table and reopen it to get the table name back, BUT ONLY if the corresponding preference setting is enabled (which you can always access from the table list if the button in the table's upper-left corner is difficult to access).");
		mTips.put(TIP_PMT_FTN_NUM_ARGS, "Please note that with regard to the PMT function, Shead Spreet only supports Excel's first three required arguments, not the fourth and fifth optional arguments.");
		mTips.put(TIP_COPY_PASTE, "The Copy/Paste commands do a simple text copy. To transfer relative cell references and formatting use the Smart Copy/Paste commands at the bottom of the contextual menu.");
		mTips.put(TIP_EXCEL_TEXT_SIZE_SCALER, "If you find that Excel files open with too small (or large) a text size, you can set a text size scaler in the preferences.");
		mTips.put(TIP_RAND, "I am still determining precisely when and under what circumstances the RAND function should generate a new value. If you observe a discrepancy in this behavior relative to Excel, please notify me. Thank you.");
		mTips.put(TIP_AUTOPARSE_DATES_AND_TIMES, "Date and time strings can be automatically converted to corresponding formulas by enabling the associated preference setting.");
		mTips.put(TIP_FORMULA_ARGUMENT_SEPARATOR, "It seems that your phone may use a locale which indicates decimal points with commas instead of periods. If this is correct, you should set the 'decimal_and_formula_separator' preference to 'comma_and_semicolon'.");
		mTips.put(TIP_FORMULA_ARGUMENT_SEPARATOR2, "It seems that you might be attempting to use formulas with the wrong locale (decimal and formula separator characters). Please verify the 'decimal_and_formula_separator' preference setting.");
		mTips.put(TIP_PARTIAL_FORMATTING, "Only formatting elements which you \"touch\" in the formatting dialog (and which then turn red) will take effect when you press 'OK'. This enables you to apply partial formatting to multiple cells at once.");
		mTips.put(TIP_NEW_ACTION_UI, "Note that as of v3.3, many commands are now efficiently accessible through a direct set of single, double, and triple taps instead of through the menus. This can be extremely useful, but its complexity might overwhelm new users. Therefore, this more powerful interface is disabled by default. When you get a chance, please open the preferences and read the 'help' information in the 'Actions' section.");
		mTips.put(TIP_NEW_ACTION_UI_REMINDER, "Please remember that as of v3.3, a new very-efficient touch-screen-based interface is available. It was one of the major points of the v3.3 upgrade, but is disabled by default in order to simplify the app for new users. Please consider exploring the 'Action' options in the preferences. This will be the last reminder on this issue. Thank you.");
		mTips.put(TIP_NEW_ALT_CONTEXTUAL_MENU, "There have been bug reports that the contextual menu doesn't show the Smart Copy/Paste or the Dial options on certain phones. If you have this problem, use the Alt Contextual Menu in the main menu instead. Hint: the Alt Contextual Menu can also be assigned as an 'action' in the preferences for more direct access.");
		mTips.put(TIP_ALT_CONTEXTUAL_MENU_ACTION, "If you need the Alt Contextual Menu -- perhaps because your phone does not properly create the default contextual menu -- you might consider assigning the Alt Contextual Menu to the Cell Editor Long Press 'action' in the preferences for more direct access.");
	}

	/**
	 * Replaces only the activity used for file access and tip display; the tip map and the shown
	 * set are kept.
	 */
	public void setOwner(SpreadSheetActivity owner){
		mOwner = owner;
	}

	/**
	 * The file is deleted before the set is replaced. If deleteFile throws, the exception skips
	 * the reset, so the in-memory record stays as it was and the error is discarded.
	 */
	public void eraseTipsHistory(){
		try{
			mOwner.deleteFile(mTipsHistoryFilename);
			mTipsShown = new HashSet<String>();
		}
		catch(Exception e){
			String error = e.getMessage();
		}
	}

	/**
	 * Merges the stream's tags into the current set rather than replacing it, so tags already
	 * marked shown this session are kept. It reads as many bytes as available() reports in a
	 * single read call, then closes the stream. The bytes are decoded with the platform default
	 * charset. Any exception is discarded and leaves whatever was added so far.
	 */
	public void readTipsHistory(FileInputStream fileInputStream){
		try{
			BufferedInputStream bis = new BufferedInputStream(fileInputStream);
			int fileLen = bis.available();
			byte[] fileBytes = new byte[fileLen];
			bis.read(fileBytes, 0, fileLen);
			bis.close();
			String fileStr = new String(fileBytes);

			// Each line is trimmed so a trailing carriage return or spaces do not stop it matching
			// a tag. An empty file splits into one empty string, which is added as a tag that
			// matches no constant.
			String[] fileLines = fileStr.split("\n");
			for(String line : fileLines){
				line = line.trim();
				mTipsShown.add(line);
			}
		}
		catch(Exception e){
			String error = e.getMessage();
		}
	}

	/**
	 * Opening with MODE_PRIVATE replaces the file, so every call writes out the entire current
	 * set, one tag per line. tag.length() is used as the byte count, which equals the encoded
	 * length for ASCII tags such as the constants above.
	 */
	public void writeTipsHistory(){
		try{
			BufferedOutputStream bos = new BufferedOutputStream(mOwner.openFileOutput(mTipsHistoryFilename, Context.MODE_PRIVATE));
			for(String tag : mTipsShown){
				bos.write(tag.getBytes(), 0, tag.length());
				bos.write('\n');
			}
			bos.flush();
			bos.close();
		}
		catch(Exception e){
			String error = e.getMessage();
		}
	}

	/**
	 * Checks only the in-memory set, so the history must have been read first for earlier sessions
	 * to count.
	 */
	public boolean hasTipBeenShown(String tag){
		return mTipsShown.contains(tag);
	}

	/**
	 * Shows the tip when force is true or the tag is not yet recorded, and returns whether it did.
	 * Example: the first showTip(TIP_RAND, false) displays, records and saves, then returns true.
	 * A second such call returns false. With force true it displays again and rewrites the file,
	 * though the set is unchanged. For a tag missing from mTips, get yields null and that null is
	 * what reaches the owner.
	 */
	public boolean showTip(String tag, boolean force){
		boolean displayed = false;
		if(force || !hasTipBeenShown(tag)){
			mOwner.addTipToQueueAndShow(mTips.get(tag));
			// The tag is added before writeTipsHistory runs, so the saved file already includes
			// this tip.
			mTipsShown.add(tag);
			writeTipsHistory();
			displayed = true;
		}
		return displayed;
	}
}
