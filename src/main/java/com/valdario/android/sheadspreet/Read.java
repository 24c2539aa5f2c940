/*
 * Loads tables into the spreadsheet activity from four sources: the app's native text format,
 * tab-delimited text, comma-delimited text, and .xls/.xlt workbooks read through the JXL library.
 * Also handles filename cleanup, the stored storage-location preference, the session file and the
 * error log. Text and workbook importers turn every source into lines of tab-separated cells, each
 * prefixed with a bracketed format such as "[]", and pass them to buildTableFromText; native files
 * of format version 2 and up are instead rebuilt cell by cell into a new Table. The work runs on
 * background threads that receive their inputs through static fields, so setSpreadSheetActivity
 * must be called first and each field must be set before the thread that reads it starts. Workbook
 * import has two phases: opening mWorkbook ends in a sheet chooser, and the chosen sheet is then
 * converted by finishImportingExcelFile.
 */
package com.valdario.android.sheadspreet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import jxl.CellType;
import jxl.CellView;
import jxl.DateCell;
import jxl.DateFormulaCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.NumberFormulaCell;
import jxl.Sheet;
import jxl.StringFormulaCell;
import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Font;
import jxl.format.RGB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import au.com.bytecode.opencsv.CSVReader;

public class Read {
	
	public static final String mQuicksaveFilename = "QUICKSAVE.txt";
	public static final String mSessionFilename = "SESSION.txt";
	public static final String mDefaultPublicFileDirectoryPath = "/sdcard";
	/**
	 * Replaced by the first line of the stored storage-location preference in readStorageLocation,
	 * and restored to its previous value when that location fails the writability tests.
	 */
	public static String mPublicFileDirectoryPath = mDefaultPublicFileDirectoryPath;	// The top level share dir
	public static final String mPublicDatabaseDirectory = "SheadSpreet_files/";
	/**
	 * Built once at class load from the default root, so every change to mPublicFileDirectoryPath
	 * must rebuild it, as readStorageLocation does. It ends in a slash, so filenames such as the
	 * error log name are appended directly.
	 */
	public static String mPublicPath = mPublicFileDirectoryPath + "/" + mPublicDatabaseDirectory;
	public static final String mStorageLocationFilename = "storageLocation.txt";
	/**
	 * These four type strings are compared with equals in importStream, so a caller must pass one
	 * of them exactly; any other string takes the native-format path there.
	 */
	public static final String mImportableTypeTab = "Tab text";
	public static final String mImportableTypeCSV = "CSV (comma text)";
	public static final String mImportableTypeExcel = "Excel .xls/.xlt";
	public static final String mImportableTypeSheadSpreet = "Shead Spreet";
	public static final String[] mImportableTypes = {mImportableTypeTab, mImportableTypeCSV, mImportableTypeExcel, mImportableTypeSheadSpreet};
	/**
	 * Index 0 keeps workbook colors and enables the low-contrast warning; index 1 makes
	 * finishImportingExcelFile use the preference text and background colors for every cell.
	 */
	public static final String[] mExcelImportColorMethods = {"Permit custom colors", "Force auto color"};
	/**
	 * isImportableExtension maps these to YES; "txt" is only MAYBE because such a file may hold
	 * either tab-delimited or native-format text.
	 */
	public static final String[] mImportableExtensions = {"csv", "xls", "xlt"};
	public static final String[] mPossiblyImportableExtensions = {"txt"};

	// Font names that are interpreted as Serif during Excel import.  All other fonts are interpreted as sans-Serif.
	public static final String[] mSerifFontnames = {"Adobe Jenson", "Albertus", "Aldus", "Alexandria", "Algerian", "American Typewriter", "Antiqua", "Arno", "Aster", "Aurora", "News 706", "Baskerville", "Bell", "Bembo", "Bembo Schoolbook", "Benguiat", "Berkeley Old Style", "Bernhard Modern", "Bodoni", "Bauer Bodoni", "Bookman", "Bordeaux Roman", "Californian FB", "Calisto", "Calvert", "Capitals", "Cambria", "Cartier", "Caslon", "Wyld", "Caslon Antique / Fifteenth Century", "Catull", "Centaur", "Century Old Style", "Century Schoolbook", "New Century Schoolbook", "Century Schoolbook Infant", "Chaparral", "Charis SIL", "Cheltenham", "Clarendon", "Clearface", "Cochin", "Colonna", "Computer Modern", "Concrete Roman", "Constantia", "Cooper Black", "Corona", "News 705", "DejaVu Serif", "Ecotype", "Elephant", "Espy Serif", "Excelsior", "News 702", "FF Scala", "Folkard", "Footlight", "FreeSerif", "Friz Quadrata", "Garamond", "Gentium", "Georgia", "Gloucester", "Goudy Old Style/Goudy", "Goudy Schoolbook", "Goudy Pro Font", "Granjon", "Heather", "Hercules", "High Tower Text", "Hiroshige", "Hoefler Text", "Humana Serif", "Ionic No. 5", "News 701", "Janson", "Jenson", "Joanna", "Korinna", "Legacy Serif", "Lexicon", "Liberation Serif", "Linux Libertine", "Literaturnaya", "Lucida Bright", "Memphis", "Minion", "Mona Lisa", "Mrs Eaves", "MS Serif", "New York", "Nimbus Roman", "NPS Rawlinson Roadway", "Palatino", "Book Antiqua", "Perpetua", "Plantin", "Plantin Schoolbook", "Playbill", "Poor Richard", "Rawlinson Roadway", "Renault", "Requiem", "Rockwell", "Roman", "Rotis Serif", "Sabon", "Scala", "Sistina", "Souvenir", "Stone Informal", "Stone Serif", "Sylfaen", "Times New Roman", "Times Roman", "Trajan", "Trinité", "Vale Type", "Vera Serif", "Versailles", "Wanted", "Weiss", "Wide Latin", "Windsor"};

	/**
	 * Every read and import method dereferences this, so setSpreadSheetActivity must run before
	 * any of them.
	 */
	private static SpreadSheetActivity mSSA = null;				// My parent activity (the spreadsheet)
	/**
	 * One permit. The readNativeFile worker acquires it before opening the file. readNativeStream
	 * releases it as soon as the bytes are in memory, or on failure, and the worker's catch
	 * releases it on a failure before the stream is read. If the acquire fails, the error is
	 * logged and reading continues.
	 */
	public static Semaphore mFileSem = new Semaphore(1);
	/**
	 * Set by readNativeFile before its worker starts; readNativeStream uses it in its error
	 * messages and as the table name for version 1 files.
	 */
	private static String mFilename = "";
	private static BufferedInputStream mInputStream = null;	// Used to pass the (maybe) large input stream to child threads
	private static String mImportExportFilename = "";			// Used to pass the filename to child threads
	private static char mCSVDelimiter = ',';							// Used to pass the delimiter to the CSV reader thread (really seems hacky, let's think of something else)
	/**
	 * Set when a workbook is opened, read by getExcelWorkbookSheetNames, getExcelWorkbookSheetDim
	 * and finishImportingExcelFile, then closed and set to null when the sheet import ends or
	 * fails.
	 */
	private static Workbook mWorkbook = null;							// Used to track the Excel workbook being read (throughout the process)
	private static int mImportSheetIdx = -1;							// Used to pass the sheet index to the child Excel-sheet import thread
	private static int mImportColorMethod = -1;						// Used to pass copy of UI member value (used in non-thread context) to child Excel-sheet import thread


	/**
	 * Must be called before any other method here, since they all report progress and errors
	 * through this activity.
	 */
	public static void setSpreadSheetActivity(SpreadSheetActivity ssa) {
		mSSA = ssa;
	}
	/**
	 * Result of isImportableExtension: YES for entries of mImportableExtensions, MAYBE for entries
	 * of mPossiblyImportableExtensions, NO otherwise.
	 */
	public static enum Importability {
		YES,
		MAYBE,
		NO
	}
	/**
	 * Takes the extension without its dot, compared case-insensitively: "XLS" gives YES, "TXT"
	 * gives MAYBE, "" gives NO. A null argument throws NullPointerException from toLowerCase.
	 */
	public static Importability isImportableExtension(String extension) {
		String s = extension.toLowerCase();	//Conservatively, I will just check importability of in lower case and not just drop case for general use
		for (String importableExtension : mImportableExtensions)
			if (s.equals(importableExtension))
				return Importability.YES;
		for (String possiblyImportableExtension : mPossiblyImportableExtensions)
			if (s.equals(possiblyImportableExtension))
				return Importability.MAYBE;
		return Importability.NO;
	}
	/**
	 * Returns the lowercased text after the last dot: "Report.Final.CSV" gives "csv". A name with
	 * no dot gives "", and a trailing dot also gives "".
	 */
	public static String getExtension(String filename) {
		int lastDecimalPos = filename.lastIndexOf('.');
		if (lastDecimalPos==-1)
			return "";
		return filename.substring(lastDecimalPos+1, filename.length()).toLowerCase();
	}

	/**
	 * Strips one trailing "_<integer>" suffix: "table_3" gives "table" and "t_1_2" gives "t_1". A
	 * non-numeric tail, or an empty one as in "table_", makes parseInt throw, and the name comes
	 * back unchanged.
	 */
	public static String removeCountSuffix(String filename) {
		int filenameLen = filename.length();
		int lastUnderscorePos = filename.lastIndexOf('_');
		if (lastUnderscorePos!=-1) {
			try {
				Integer.parseInt(filename.substring(lastUnderscorePos+1, filenameLen));
				filename = filename.substring(0, lastUnderscorePos);
			} catch (Exception e) {}
		}
		return filename;
	}
	/**
	 * Removes the tail once, and only when the name ends with it exactly.
	 */
	public static String removeTail(String filename, String tail) {
		if (filename.endsWith(tail))
			filename = filename.substring(0, filename.length() - tail.length());
		return filename;
	}
	/**
	 * Returns the text after the last underscore, so "a_b_ffv3" gives "ffv3"; a name without an
	 * underscore is returned whole.
	 */
	public static String getTail(String filename) {
		String tail = filename;
		int lastUnderscorePos = filename.lastIndexOf('_');
		if (lastUnderscorePos!=-1)
			tail = filename.substring(lastUnderscorePos+1);
		return tail;
	}
	/**
	 * Repeatedly strips "_ffvN" tails for any integer N until a pass changes nothing:
	 * "t_ffv3_ffv12" becomes "t_ffv3" and then "t". The length check needs at least one character
	 * after "ffv", and a non-numeric tail such as "ffvx" ends the loop.
	 */
	public static String removeGenericFileFormatVersionTail(String filename) {
		int filenameLen;
		do {
			filenameLen = filename.length();
			String tail = getTail(filename);
			if (tail.startsWith("ffv") && tail.length()>=4) {
				try {
					Integer.parseInt(tail.substring(3));
					filename = removeTail(filename, "_"+tail);
				} catch (Exception e) {}
			}
		} while (filename.length()!=filenameLen);
		return filename;
	}
	/**
	 * Unlike the generic version, only the tails for versions 1 to 8 are removed. Passes repeat
	 * until the length is stable: "t_ffv2_ffv8" loses "_ffv8" when i reaches 8, and "_ffv2" in the
	 * next pass; "t_ffv9" is left unchanged.
	 */
	public static String removeFileFormatVersionTail(String filename) {
		int filenameLen;
		do {
			filenameLen = filename.length();
			for (int i=1; i<=8; ++i) {
				String tail = getFileFormatVersionTail(i);
				filename = removeTail(filename, tail);
			}
		} while (filename.length()!=filenameLen);
		return filename;
	}
	/**
	 * The extension is dropped only when the last dot falls within the final five characters,
	 * meaning at most four characters follow it. "a.xlsx" qualifies, because the dot index 1 is at
	 * least 6-5. "abc.defghi" does not, because 3 is less than 10-5. A "_shsp" tail is then
	 * removed only when an extension was removed.
	 */
	public static String removeExtension(String filename){
		int lastDecimalPos = filename.lastIndexOf('.');
		if (lastDecimalPos!=-1)
			if (lastDecimalPos >= filename.length()-5) {
				filename = filename.substring(0, lastDecimalPos);
				filename = removeTail(filename, "_shsp");
			}
		return filename;
	}
	/**
	 * Returns the part after the last slash. A path ending in a slash yields "_" so the result is
	 * never empty, and a path without a slash is returned unchanged.
	 */
	public static String removePath(String pathAndFilename) {
		String filenameOnly = pathAndFilename;
		int lastSlashPos = pathAndFilename.lastIndexOf('/');
		if (lastSlashPos!=-1) {
			if (lastSlashPos==pathAndFilename.length()-1)
				filenameOnly = "_";
			else
				filenameOnly = pathAndFilename.substring(lastSlashPos+1, pathAndFilename.length());
		}
		return filenameOnly;
	}
	/**
	 * Tabs and newlines would split cells and lines in the text formats, and slashes would create
	 * path segments, so all of them become underscores, as do spaces: "My data/v1.csv" becomes
	 * "My_data_v1".
	 */
	public static String cleanupTablename(String tablename) {
		return removeExtension(tablename).replace('\t', '_').replace('\n', '_').replace(' ', '_').replace('/', '_');
	}
	/**
	 * Builds "<cleaned name>[_<tail>].<extension>", with "txt" used when the extension is blank:
	 * ("My table", "ffv8", "") gives "My_table_ffv8.txt". A blank tail adds no underscore.
	 */
	public static String tablenameToFilename(String tablename, String tail, String extension) {
		tail = tail.trim();
		extension = extension.trim();
		if (extension.length()==0)
			extension = "txt";
		String baseName = cleanupTablename(tablename);
		if (tail.length()>0)
			baseName = baseName + "_" + tail;
		if (extension.length()>0)
			baseName = baseName + "." + extension;
		return baseName;
	}
	/**
	 * For example, 8 gives "_ffv8", the form matched by the removal and lookup helpers in this
	 * class.
	 */
	public static String getFileFormatVersionTail(int fileFormatVersion) {
		return "_ffv" + fileFormatVersion;
	}
	/**
	 * Looks only at the last underscore segment of the name after removeExtension, and accepts
	 * versions 1 to 8: "t_ffv3.txt" gives "_ffv3", while "t_ffv9.txt" and "t.txt" give "".
	 */
	public static String getFileFormatVersionTail(String filename) {
		String tail = ("_" + getTail(removeExtension(filename)));
		for (int i=1; i<=8; ++i)
			if (tail.equals(getFileFormatVersionTail(i)))
				return tail;
		tail = "";
		return tail;
	}
	
	// Accesses the internal worker filesystem to determine the enduser's storage location preference, if any is stored
	public static boolean readStorageLocation(Context context) {
		// Returns true only when the resulting location passes both the directory checks and the
		// write/read test. A missing preference file is not an error: the current path is kept and
		// still tested. Any other read failure returns false before either path field has changed.
		boolean result = false;
		
		//The /sdcard filepath depends on whether the enduser has set a storage location preference in the storage location activity
		String storageLocationOri = mPublicFileDirectoryPath;
		try {
		    BufferedInputStream bis = new BufferedInputStream(context.openFileInput(mStorageLocationFilename));
		    
		    // available() serves as the file length, and the whole preference is taken in one read
		    // call.
		    int fileLen = bis.available();
		    byte[] fileBytes = new byte[fileLen];
		    bis.read(fileBytes, 0, fileLen);
		    bis.close();
		    // Only the first line holds the path. Content made only of newlines splits to an empty
		    // array, which returns false and leaves the path unchanged.
		    String[] fileLines = (new String(fileBytes)).split("\n");
		    if (fileLines.length==0) {
		    	return result;
		    }
		    
		    mPublicFileDirectoryPath = fileLines[0];
		    mPublicPath = mPublicFileDirectoryPath + "/" + mPublicDatabaseDirectory;
		} catch (FileNotFoundException e) {
			// No worries if the storage location file is not found, as is the case if the enduser has yet to make a selection in the settings panel
		} catch (Exception e) {
			String msg = e.getMessage();
			return result;
		}
		// Test whether the new path is writable, if not, revert to the previous path
		File pubDir = Write.createPubDirNoErrs(false);
		if (pubDir==null || !pubDir.isDirectory() || !pubDir.canWrite() || pubDir.isHidden()) {
			mPublicFileDirectoryPath = storageLocationOri;
			mPublicPath = mPublicFileDirectoryPath + "/" + mPublicDatabaseDirectory;
		}
		else {
			//At this point, only the directory existence, writability and visibility has been tested
			//I need to actually write a test file
			if (!verifyStorageLocation(context)) {
				mPublicFileDirectoryPath = storageLocationOri;
				mPublicPath = mPublicFileDirectoryPath + "/" + mPublicDatabaseDirectory;
			}
			else
				result = true;
		}

		return result;
	}
	
	/**
	 * Writes a known line to a hidden test file in mPublicPath, reads it back, compares the first
	 * line and deletes the file. The result is true only when all of these steps succeed,
	 * including the delete. Any exception gives false, and a failed comparison leaves the test
	 * file in place.
	 */
	public static boolean verifyStorageLocation(Context context) {
		boolean result = false;
		
		String filename = ".testDirectoryWritability.txt";
		String testStr = "Testing database directory writability";
		File file = new File(mPublicPath + filename);
		try {
		    file.getParentFile().mkdirs();	// A newly chosen location has no database directory yet
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		    // The byte count is the string length, which matches the encoded length for this ASCII
		    // text.
		    bos.write(testStr.getBytes(), 0, testStr.length());
		    // A single newline byte ends the line, so splitting the read-back text yields testStr
		    // as its first element.
		    bos.write("\n".getBytes()[0]);
		    bos.flush();
		   	bos.close();
		   	
		    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		    int fileLen = bis.available();
		    if (fileLen==0) {
		    	bis.close();
		    	return result;
		    }
		    byte[] fileBytes = new byte[fileLen];
		    bis.read(fileBytes, 0, fileLen);
		    bis.close();
		    String[] fileLines = (new String(fileBytes)).split("\n");
		    if (fileLines.length==0)
		    	return result;
		    if (!fileLines[0].equals(testStr))
		    	return result;
		    
		    if (file.delete())
		    	result = true;	// Else here we can note that the test file will remain behind
		} catch (Exception e) {
			String msg = e.getMessage();
		}
		return result;
	}
	
	// Determine if it looks like the user had a session during which they crashed/aborted/destroyed the app without a paused session
	public static String[] readSessionFile(Context context) {
		// Returns the lines of the private session file, or null when the file is missing, empty
		// or unreadable. Trailing empty lines are dropped by split.
		try {
		    BufferedInputStream bis = new BufferedInputStream(context.openFileInput(mSessionFilename));
		    
		    int fileLen = bis.available();
		    if (fileLen==0) {
		    	bis.close();
		    	return null;
		    }
		    byte[] fileBytes = new byte[fileLen];
		    bis.read(fileBytes, 0, fileLen);
		    bis.close();
		    
		    return (new String(fileBytes)).split("\n");
		} catch (FileNotFoundException e) {
			// No worries if the session file is not found, as is the case if the user has yet to run the program
		} catch (Exception e) {
			String msg = e.getMessage();
		}
		return null;
	}
	
	// Returns the contents of the error log, or an error message if it can't be read
	public static String readErrLog() {
		// Returned unchanged when any step of the read fails, so callers always receive a non-null
		// string.
		String errLog = "Error occurred while reading error log.";
		try {
			// The log sits in the current mPublicPath, so it follows any storage location set by
			// readStorageLocation.
			File dataFile = new File(mPublicPath + "_ERR_LOG_.log");
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
			int fileLen = bis.available();
			byte[] fileBytes = new byte[fileLen];
			bis.read(fileBytes, 0, fileLen);
			bis.close();
			errLog = new String(fileBytes);
		} catch (Exception e) {}
		return errLog;
	}
	
	// Returns 0 on success or a negative error code.  Closes bis and releases mFileSem once the stream has been read.
	public static int readNativeStream(BufferedInputStream bis) {
		Profile profile = new Profile();
		profile.startProfile("readFile() thread");
		
		mSSA.showDeterminateProgressDialog("Reading file...");
		mSSA.setDeterminateProgressDialogMax(0);
		mSSA.setDeterminateProgressDialogProgress(0);
		boolean semReleased = false;
		try {
			
			int fileLen = bis.available();

			// An empty stream returns -1 before anything is read; the finally block still closes
			// the stream and releases mFileSem, because semReleased is false.
			if (fileLen==0) {
				mSSA.showFatalError("This file seems to be completely empty (or the wrong filename has been read: " + mFilename + "). It *might* be recoverable over USB. Is there an auto-saved or duplicated backup you can use instead?\n\nSorry.");
				return -1;
			}
			
		    byte[] fileBytes = new byte[fileLen];
			bis.read(fileBytes, 0, fileLen);
			bis.close();
			// The permit is returned once the bytes are in memory, so another read can open its
			// file while this one parses. semReleased stops the finally block from releasing a
			// second time, which would leave the semaphore with two permits.
			try {
				mFileSem.release();
			} catch (Exception e) {
				Write.writeErrLog("mFileSem.release();", e);
			}
			semReleased = true;
			
			// Converting CRLF to LF keeps a trailing '\r' out of each line, so numeric header
			// lines such as the version and the sizes still parse.
			String fileString = (new String(fileBytes)).replace("\r\n", "\n");	// Normalize line endings
		    String[] fileLines = fileString.split("\n");
		    // With fewer than three lines there is no full header, so a fatal error is shown and
		    // no table is built.
		    if (fileLines.length<3) {
				mSSA.showFatalError("This file does not contain a valid Shead Spreet file header (or the wrong filename has been read: " + mFilename + "). It may be recoverable over USB, but it seems to be virtually empty. Is there an auto-saved or duplicated backup you can use instead?\n\nSorry.");
		    }
		    else {
		    	// Parsing as a double and rounding accepts "8" and "8.0" alike, both giving 8.
		    	int fileFormatVersion = (int)Math.round(Cell.parseDouble(fileLines[0]));
		    	mSSA.setFileFormatVersion(fileFormatVersion);
		    	// Version 1 cells carry no formats, so "[]" is added before the first cell and
		    	// after each tab: "a\tb" becomes "[]a\t[]b", the format-prefixed form that
		    	// buildTableFromText takes.
		    	if (fileFormatVersion==1) {
				    mSSA.setDeterminateProgressDialogMax(fileLines.length-3);
			    	String[] fileLines2 = new String[fileLines.length-3];
					for (int i=3; i<fileLines.length; ++i) {
						fileLines2[i-3] = fileLines[i];
						fileLines2[i-3] = ("[]" + fileLines2[i-3].replaceAll("\t", "\t[]"));	// Prefix every cell with an empty format
						mSSA.setDeterminateProgressDialogProgress(i-2);
					}
				
					mSSA.closeDeterminateProgressDialog();
					mSSA.getTable().setOriginatedFromExcel(false);
					mSSA.buildTableFromText(fileLines2, mFilename, false);
					mSSA.setPostInitialLaunchEdit();
		    	}
		    	else if (fileFormatVersion >= 2) {
		    		// This call builds the table, sets it on the activity and schedules setup on
		    		// the UI thread; it may return early on cancelation, which is why the dialog
		    		// is closed here.
		    		readNativeFileFormatVersions2AndUp(fileFormatVersion, fileLines, profile);
					mSSA.closeDeterminateProgressDialog(); // In case we returned early
		    	}
		    	
			    mSSA.setNotifyOfFormulaWarnings(false);
			    mSSA.mPermissionToUpdateUI = true;
			    
				// Contents are flagged as changed whenever the file's version differs from
				// PreferencesActivity.mFileFormatVersion.
				mSSA.setContentsChanged(fileFormatVersion != PreferencesActivity.mFileFormatVersion, false);
				
				Cell.destroyEmptyCells();
				
				mSSA.unlockScreen();
	    		// postReadFile touches the activity's UI, so it is posted to the UI thread instead
	    		// of running on this worker.
	    		mSSA.runOnUiThread(new Runnable() {
	    			public void run() {
					    mSSA.postReadFile();
					    mSSA.DEBUGverifyCellRowCols();
	    			}
	    		});
	    		
			    profile.stopProfile();
		    }
		} catch (OutOfMemoryError e) {
			mSSA.showError(mSSA.getString(R.string.outOfMemoryError));
			mSSA.unlockScreen();
		    return -2;
		} catch (Exception e) {
			Write.writeErrLog("File stream failed", e);
			mSSA.unlockScreen();
			mSSA.showFatalExceptionError("Stream read failed.", e);
		    return -3;
		} finally {
			try {
				bis.close();
			} catch (Exception e) {}
			if (!semReleased)
				mFileSem.release();
		}
		return 0;
	}
	
	// Reads a native file on a worker thread.  mFileSem is held while the file is read.
	public static void readNativeFile(String filePath) {
		// Stored before the worker starts, because both the worker and readNativeStream read it
		// from this static field.
		mFilename = filePath;
		
		mSSA.showDeterminateProgressDialog("Reading file...");
		mSSA.setDeterminateProgressDialogMax(0);
		mSSA.setDeterminateProgressDialogProgress(0);
		
		new Thread(new Runnable() {
			public void run() {
				// Once readNativeStream has the stream, it owns releasing the permit. The catch
				// releases the permit only for failures that happen before that point, such as a
				// missing directory or a file that cannot be opened.
				boolean streamHandedOff = false;
				try {
					Profile profile = new Profile();
					profile.startProfile("readFile() thread");
					
					mSSA.lockScreen();
					try {
						mFileSem.acquire();
					} catch (Exception e) {
						Write.writeErrLog("mFileSem.acquire();", e);
					}
					// The public directory must exist before reading; a null result aborts through
					// the catch below, which also releases the permit.
					File pubDir = Write.createPubDir(mSSA, false);
					if (pubDir==null) {
						throw new Exception("Failed to create dir " + mPublicPath);
					}
					if (mFilename==null) {
						throw new Exception("mFilename was null.  Note, this error would also be caught/thrown by the File ctor.");					
					}
					File dataFile = new File(mFilename);
				    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
					streamHandedOff = true;
					int status = readNativeStream(bis);
					// readNativeStream has already shown its own error. Throwing here makes the
					// catch log the failure, close the dialog, unlock the screen and show the
					// fatal error.
					if (status != 0) {
						throw new Exception("File read failed with err code: " + status);
					}
					
					mSSA.closeDeterminateProgressDialog();
				} catch (Exception e) {
					Write.writeErrLog("File read failed", e);
					if (!streamHandedOff) {
						try {
							mFileSem.release();
						} catch (Exception e2) {
							Write.writeErrLog("mFileSem.release();", e2);
						}
					}
					
					mSSA.closeDeterminateProgressDialog();
					mSSA.unlockScreen();
					mSSA.showFatalExceptionError("File read failed. The file can probably be recovered over USB.", e);
				}
			}
		}).start();
	}
	
	@SuppressWarnings("boxing")
	private static void readNativeFileFormatVersions2AndUp(int ffv, String[] fileLines, Profile profile) {
		// lineIdx always points at the line just consumed; each field advances it before reading.
		int lineIdx = 0;
		int numRows = 0;
		int numCols = 0;
		//read row dim
		lineIdx++;
		try {
			numRows = Integer.parseInt(fileLines[lineIdx]);
			lineIdx++;
			numCols = Integer.parseInt(fileLines[lineIdx]);
			// Zero or negative sizes, or header lines that do not parse, show a fatal error.
			if (numRows <= 0 || numCols <= 0)
				mSSA.showFatalError("This file seems to be completely empty (or the wrong filename has been read: " + mFilename + "). It *might* be recoverable over USB. Is there an auto-saved or duplicated backup you can use instead?\n\nSorry.");
		} catch (Exception e) {				
			mSSA.showFatalError("This file does not contain a valid Shead Spreet file header (or the wrong filename has been read: " + mFilename + "). It may be recoverable over USB. Is there an auto-saved or duplicated backup you can use instead?\n\nSorry.");
		}
		//Reading of colWidths array for ffv4+
		TreeMap<Integer, Integer> colWidths = null;
		if (ffv >= 4) {
			lineIdx++;
			String colWidthLine = fileLines[lineIdx];
			String[] colWidthStrs = colWidthLine.split("\t");
			colWidths = new TreeMap<Integer, Integer>();
			// Reads one width per stored column, clamped to [mMinColWidth, mMaxColWidth]. This
			// happens before the size limit below, so the map may hold more columns than the final
			// table; the extra keys are removed after the cells are read.
			for (int col = 0; col < numCols; col++) {
				int colWidth = Integer.parseInt(colWidthStrs[col]);
				if (colWidth < PreferencesActivity.mMinColWidth)
					colWidth = PreferencesActivity.mMinColWidth;
				if (colWidth > PreferencesActivity.mMaxColWidth)
					colWidth = PreferencesActivity.mMaxColWidth;
				colWidths.put(col, colWidth);
			}
		}
		//Recover and set scroll UL and freeze rows/cols status for ffv8+
		if (ffv >= 8) {
			// Scroll position in pixels of the table's upper-left corner, followed by the two
			// freeze flags, where any nonzero value means true.
			Integer scrollPxUL[] = new Integer[2];
			lineIdx++;
			scrollPxUL[0] = Integer.parseInt(fileLines[lineIdx]);
			lineIdx++;
			scrollPxUL[1] = Integer.parseInt(fileLines[lineIdx]);
			lineIdx++;
			boolean freezeRows;
			if (Integer.parseInt(fileLines[lineIdx])!=0)
				freezeRows = true;
			else
				freezeRows = false;
			lineIdx++;
			boolean freezeCols;
			if (Integer.parseInt(fileLines[lineIdx])!=0)
				freezeCols = true;
			else
				freezeCols = false;
			mSSA.setScrollPxUL(scrollPxUL);
			mSSA.freezeRowsCols(freezeRows, freezeCols);
		}

		//LITE LIMIT CONSTRAINT
		boolean liteLimitTrimmed = false;
		// Both sizes are capped at 10: a 25 by 4 file is opened as 10 by 4, with a warning. Cells
		// outside the cap are skipped in the cell loop.
		if (numRows > 10 || numCols > 10) {
			String msg = "The lite version is limited to tables of size " + 10 + "." +
						" The table will be opened, but trimmed to that size." +
						" Please purchase the affordably-priced full version to create and edit larger tables.\n\nThank you.\n";
			mSSA.showWarning(msg);
			liteLimitTrimmed = true;
			if (numRows > 10)
				numRows = 10;
			if (numCols > 10)
				numCols = 10;
		}

		// Uses the capped sizes, for example 10*4 = 40.
		mSSA.allocateCellsToSerialize(numRows*numCols);
		
		// There are three progress steps: building, updating formulas and cleaning. curStep
		// advances only when a title uses it, so the build title is numbered only for
		// ACTIVITY_REQUEST_EDIT launches.
		final int numSteps = 3;
		int curStep = 1;
		// Read the remaining rows and populate the table
		if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_EDIT) {
			mSSA.setDeterminateProgressDialogTitle("Building table\n(step " + (curStep++) + " of " + numSteps + ")...");
		}
		else {
			mSSA.setDeterminateProgressDialogTitle("Building table...");
		}
		mSSA.setDeterminateProgressDialogMax(numRows);
		mSSA.setDeterminateProgressDialogProgress(0);
		Table table = new Table(mSSA);
		table.initColWidths(numCols, colWidths);	// Bright mind this call, since it is used in the following processing sequence
		double appVersion = 0;
		// Takes the app version from versionName without its first character, so "v2.15" gives
		// 2.15. It stays 0 on any failure and is passed to formulaRequiresUpdateOnOpen for each
		// cell.
		try {
			PackageManager pm = mSSA.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mSSA.getApplication().getPackageName(), 0);
			String versionName = pi.versionName;
			appVersion = Cell.parseDouble(versionName.substring(1));
		} catch (Exception e) {
		}
		int numLines = fileLines.length;
		int prevRow = -1;
		int maxRow = 0;
		int maxCol = 0;
		List<Cell> cellsThatRequireUpdate = new ArrayList<Cell>();
		boolean textSizeWarningShown = false;	// Show the text size warning only once
		// Each cell occupies three lines: row, col, and the serialized cell
		lineIdx++;
		while (lineIdx < numLines) {
			int row = Integer.parseInt(fileLines[lineIdx]);
			++lineIdx;
			// Because rows are ordered, the first row beyond the cap means every later cell is
			// also out of range.
			if (row >= numRows)
				break;
			// Progress moves once per new row rather than once per cell.
			if (row != prevRow) {
				if (row > maxRow)
					maxRow = row;
				prevRow = row;
				mSSA.setDeterminateProgressDialogProgress(row+1);
			}
			int col = Integer.parseInt(fileLines[lineIdx]);
			++lineIdx;
			// A column beyond the cap still consumes its serialized line in the else branch, so
			// the next read lands on a row line.
			if (col < numCols) {
				Cell cell = table.getCell(row, col, true);
				if (cell != null) {
					cell.fromString(ffv, fileLines[lineIdx], table, numRows, numCols, row, col);
					
					++lineIdx;
					// Only cells with non-blank literal text raise maxCol or are queued for
					// formula re-evaluation.
					if (!cell.getLiteralStr().trim().equals("")) {
						if (col > maxCol)
							maxCol = col;
						if (cell.formulaRequiresUpdateOnOpen(appVersion, ffv))
							cellsThatRequireUpdate.add(cell);
					}
					// The first cell whose text size exceeds the preference size triggers the
					// warning; textSizeWarningShown suppresses it for every later cell.
					if (!textSizeWarningShown)
						if (cell.getCellAppearance().getTextSize() > PreferencesActivity.mTextSize) {
							mSSA.showWarning("This table contains text larger than the default text size (as set in the preferences). Since the row height is set by the default, larger text might appear clipped. I am aware that this needs to be fixed.");
							textSizeWarningShown = true;
						}
				}
			}
			else {
				// Discard cells of a row that exceed the limited domain
				++lineIdx;
			}
			// On cancelation this returns before the table is set on the activity;
			// readNativeStream then closes the progress dialog.
			if (mSSA.getFatalOperationCancelation())
				return;
		}
		
		mSSA.setNotifyOfFormulaWarnings(false);
		mSSA.showFormulaWarnings();
		// Iterates the key array captured before any removal, so removing blank cells does not
		// disturb the loop.
		String[] keys = table.getKeySet();
		for (String key : keys) {
			Cell cell = table.getCell(key);
			if (cell.isBlank())
				table.removeCell(cell);
		}
		profile.profile("Built table");

		if (mSSA.getFatalOperationCancelation())
			return;
		
		if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_EDIT)
			mSSA.setPostInitialLaunchEdit();
		// Drops widths whose keys are at or past the capped column count: with 25 stored widths
		// and numCols capped to 10, keys 24 down to 10 are removed before the widths are applied
		// again.
		if (colWidths != null) {
			// Throw away any columns that exceed the table dim
			while (colWidths.lastKey() >= numCols)
				colWidths.remove(colWidths.lastKey());
			table.initColWidths(numCols, colWidths);
		}
		// The table is set on the activity before queued formulas are evaluated, and set again
		// after cleaning and setOwner.
		mSSA.setTable(table);
		
		mSSA.setDeterminateProgressDialogTitle("Updating formulas\n(step " + (curStep++) + " of " + numSteps + ")...");
		mSSA.setDeterminateProgressDialogMax(cellsThatRequireUpdate.size());
		mSSA.setDeterminateProgressDialogProgress(0);
		// Each queued cell is evaluated and then its dependees are updated, in the order the cells
		// were read; progress counts cells.
		if (!cellsThatRequireUpdate.isEmpty()) {
			final int cellsThatRequireUpdateSize = cellsThatRequireUpdate.size();
			for (int cellsIdx = 0; cellsIdx < cellsThatRequireUpdateSize; ++cellsIdx) {
				cellsThatRequireUpdate.get(cellsIdx).evaluate(table);
				cellsThatRequireUpdate.get(cellsIdx).updateDependees(table);
				mSSA.setDeterminateProgressDialogProgress(cellsIdx+1);
			}
		}
		profile.profile("Updated formulas");
		
		mSSA.setDeterminateProgressDialogTitle("Cleaning table\n(step " + (curStep++) + " of " + numSteps + ")...");
		mSSA.setDeterminateProgressDialogMax(numRows);
		mSSA.setDeterminateProgressDialogProgress(0);
		
		{
			// Files of version 6 or lower have every formula cleaned; newer files pass false to
			// cleanFormulas.
			boolean cleanAllFormulas = false;
			
			if (ffv<=6)
				cleanAllFormulas = true;
			
			mSSA.cleanFormulas(cleanAllFormulas);
		}
		profile.profile("Cleaned table");
		
		if (liteLimitTrimmed)				mSSA.setLiteLimitTrimmed();
		mSSA.convertAutoToRestored();

		// A table trimmed to the size cap is not flagged here via setContentsChanged; it is marked
		// through setLiteLimitTrimmed above.
		if (!liteLimitTrimmed) {
			mSSA.setContentsChanged(ffv != PreferencesActivity.mFileFormatVersion, true);
		}
		table.setOwner(mSSA);
		mSSA.setTable(table);
		
		// Allow the UI to draw for the first time
		mSSA.runOnUiThread(new Runnable() {
			public void run() {
				mSSA.mPermissionToUpdateUI = true;
				mSSA.setup();
				mSSA.unpauseDemon();
			}
		});
		profile.profile("called setup() on UI thread");

	}
	
	
	/**
	 * Reads every row with opencsv, then joins the fields of each row with tabs, prefixing each
	 * field with "[]". Short rows are padded to the widest row: rows ["a","b"] and ["c"] give
	 * "[]a\t[]b" and "[]c\t[]". Returns null on out-of-memory, on any exception or on cancelation,
	 * and always closes bis in the finally block.
	 */
	private static String[] readCSVStream(BufferedInputStream bis, char delimiter) {
		try {
		    // InputStreamReader without a charset decodes with the platform default.
		    CSVReader reader = new CSVReader(new InputStreamReader(bis), delimiter);
		    java.util.List<String[]> rows = reader.readAll();
		    int numRows = rows.size();
		    
			mSSA.setDeterminateProgressDialogMax(100);
			mSSA.setDeterminateProgressDialogProgress(0);
		    int prevProgress = 0;
		    
		    int maxCols = 0;
		    for (int row=0; row<numRows; ++row) {
		    	if (rows.get(row).length>maxCols)
		    		maxCols = rows.get(row).length;
		    }
			String[] lines = new String[rows.size()];
		    for (int row=0; row<numRows; ++row) {
		    	lines[row] = "";
		    	String[] readerRow = rows.get(row);
		    	int thisRowNumCols = readerRow.length;
		    		
		    	for (int col=0; col<thisRowNumCols; ++col) {
		    		String cellStr = readerRow[col];
		    		// A tab or newline inside a quoted field would break the cell or line
		    		// structure, so "x\ty" becomes "x_y".
		    		cellStr = cellStr.replace('\t', '_');
		    		cellStr = cellStr.replace('\n', '_');
		    		cellStr = "[]" + cellStr;
		    		lines[row] += cellStr;
		    		
		    		if (col < thisRowNumCols - 1) {
			    		lines[row] += '\t';
		    		}
		    	}
				// This message is matched in the catch, so a cancelation is not written to the
				// error log.
				if (mSSA.getFatalOperationCancelation())
					throw new Exception("Operation canceled");
		    	for (int col=thisRowNumCols; col<maxCols; ++col) {
		    		lines[row] += "\t[]";
		    	}
			    // Progress is a percentage: the first of three rows gives round(33.3) = 33, and
			    // the dialog is updated only when the rounded value changes.
			    int progress = (int) Math.round(((double)(row+1))/(double)numRows*100);
			    if (progress!=prevProgress) {
			    	mSSA.setDeterminateProgressDialogProgress(progress);
			    	prevProgress = progress;
			    }
		    }
			mSSA.closeDeterminateProgressDialog();			
			return lines;
		} catch (OutOfMemoryError e) {
			mSSA.closeDeterminateProgressDialog();
			mSSA.showError(mSSA.getString(R.string.outOfMemoryError));
		} catch (Exception e) {
			mSSA.closeDeterminateProgressDialog();	
			if (e.getMessage()==null || !e.getMessage().equals("Operation canceled")) {
				Write.writeErrLog("readCSVStream() with " + ((delimiter==',') ? ("comma") : ("tab")), e);
			}
		} finally {
			try {
				bis.close();
			} catch (Exception e) {}
		}
		
		return null;
	}

	
	/**
	 * Hands the stream and delimiter to the worker through static fields, so a second import
	 * started before this worker reads them would replace them. The table is named after
	 * mImportExportFilename, or a generated unique name when that field is empty, as it is for
	 * stream imports.
	 */
	private static void importCSVStream(BufferedInputStream bis, char delimiter) {
		mSSA.showDeterminateProgressDialog("Importing stream...");
		mSSA.setDeterminateProgressDialogMax(0);
		mSSA.setDeterminateProgressDialogProgress(0);
		mInputStream = bis;
		mCSVDelimiter = delimiter;
		new Thread(new Runnable() {
			public void run() {
				try {
					mSSA.lockScreen();
					String[] lines = readCSVStream(mInputStream, mCSVDelimiter);
					if (lines != null) {
						mSSA.getTable().setOriginatedFromExcel(false);
						String filename = mImportExportFilename.equals("") ? Write.generateUniqueEmptySheadSpreetFilename() : mImportExportFilename;
						mSSA.buildTableFromText(lines, filename, false);
					}
					// The screen is unlocked even when readCSVStream returned null, which leaves
					// the current table unchanged.
					mSSA.unlockScreen();
					mSSA.DEBUGverifyCellRowCols();
				} catch (Exception e) {
					Write.writeErrLog("importCSVStream() with " + ((mCSVDelimiter==',') ? ("comma") : ("tab")), e);
				}
			}
		}).start();
	}
	/**
	 * Opens the file named by mImportExportFilename, which importFile sets; a failure to open is
	 * only written to the error log.
	 */
	private static void importCSVFile(char delimiter) {
		try {
		    File dataFile = new File(mImportExportFilename);
		    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
			importCSVStream(bis, delimiter);
		} catch (Exception e) {
			Write.writeErrLog("importCSVFile() with " + ((delimiter==',') ? ("comma") : ("tab")), e);
		}
	}
	
	/**
	 * Requires a workbook opened by importExcelFile or importXLSStream. If mWorkbook is null or
	 * cannot be read, the exception is caught, an error is shown and an empty array is returned.
	 */
	public static String[] getExcelWorkbookSheetNames() {
		String[] sheetnames;
		try {
			sheetnames = mWorkbook.getSheetNames();
		} catch (Exception e) {
			mSSA.showError("Error occurred while accessing Excel file's sheet list.  Trying again might work.  Rebooting the phone might help (perhaps memory is low)).");
			sheetnames = new String[0];
		}
		return sheetnames;
	}
	//OUTPUT: array of size 2 containing numRows and numCols or an empty array on error
	public static int[] getExcelWorkbookSheetDim(String sheetname) {
		int[] dim;
		try {
			Sheet sheet = mWorkbook.getSheet(sheetname);
			dim = new int[2];
			dim[0] = sheet.getRows();
			dim[1] = sheet.getColumns();
		} catch (Exception e) {
			mSSA.showError("Error occurred while accessing Excel file's sheet list.  Trying again might work.  Rebooting the phone might help (perhaps memory is low)).");
			dim = new int[0];
		}
		return dim;
	}
	/**
	 * First phase of a workbook import: opens the file named by mImportExportFilename on a worker
	 * and shows the sheet chooser, whose choice leads to finishImportingExcelFile. Password
	 * protection is recognized from the exception text; on other failures mWorkbook is cleared,
	 * and the activity finishes if it was launched for import.
	 */
	private static void importExcelFile() {
		mSSA.getTipsManager().showTip("EXCEL_TEXT_SIZE_SCALER", false);
		mSSA.showIndeterminateProgressDialog("Finding sheets...", false);
		new Thread(new Runnable() {
			public void run() {
				File pubDir = Write.createPubDir(mSSA, false);		//Eliminate this somehow
				try {
					mWorkbook = Workbook.getWorkbook(new File(mImportExportFilename));
					mSSA.closeIndeterminateProgressDialog();
					mSSA.showImportExcelSheetChooserDlog();
				} catch (Exception e) {
					Write.writeErrLog("importExcelFile()", e);
					mSSA.closeIndeterminateProgressDialog();
					if (e.toString().contains("The workbook is password protected"))
						mSSA.showError("Shead Spreet does not support password-protected Excel files.  Sorry.");
					else
						mSSA.showExceptionError("Excel import failed. Sometimes it works if you simply try again.", e);
					mWorkbook = null;
					if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT)
						mSSA.finish();
				} catch (OutOfMemoryError e) {
					mSSA.closeIndeterminateProgressDialog();
					mSSA.showFatalError(mSSA.getString(R.string.outOfMemoryError));
					mWorkbook = null;
				}
			}
		}).start();
	}
	/**
	 * Second phase: the chosen sheet index and color method are copied into static fields for the
	 * worker. Each sheet row becomes one line of tab-separated "[format]text" cells, capped at 10
	 * by 10, with column widths taken from the sheet. The workbook is closed before the table is
	 * built.
	 */
	public static void finishImportingExcelFile(int sheetIdx, int colorMethod) {
		mImportSheetIdx = sheetIdx;
		mImportColorMethod = colorMethod;
		mSSA.showDeterminateProgressDialog("Importing sheet...");
		mSSA.setDeterminateProgressDialogMax(1);
		mSSA.setDeterminateProgressDialogProgress(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					System.gc();
					mSSA.lockScreen();
					Sheet sheet = mWorkbook.getSheet(mImportSheetIdx);
					String sheetname = sheet.getName();
					// Names the table from the cleaned file name plus the sheet name:
					// "/sdcard/Budget.xls" with sheet "Sheet1" gives "Budget_Sheet1". Stream
					// imports have an empty file name and give "_Sheet1", and an unnamed sheet
					// uses "UnnamedSheet".
					mImportExportFilename = cleanupTablename(removePath(mImportExportFilename)) + "_" + (sheetname.length()>0 ? (sheetname) : ("UnnamedSheet"));
					int numRows = sheet.getRows();
					int numCols = sheet.getColumns();
					mSSA.setDeterminateProgressDialogMax(numRows);
					mSSA.setDeterminateProgressDialogProgress(0);
					
					//LITE LIMIT CONSTRAINT
					boolean liteLimitTrimmed = false;
					if (numRows > 10 || numCols > 10) {
						String msg = "The lite version is limited to tables of size " + 10 + "." +
									" The table will be opened, but trimmed to that size." + 
									" Please purchase the affordably-priced full version to create and edit larger tables.\n\nThank you.\n";
						mSSA.showWarning(msg);
						liteLimitTrimmed = true;
						if (numRows > 10)
							numRows = 10;
						if (numCols > 10)
							numCols = 10;
					}

					mSSA.allocateCellsToSerialize(numRows*numCols);
					
					TreeMap<Integer, Integer> colWidths = new TreeMap<Integer, Integer>();
					for (int col = 0; col < numCols; col++) {
						CellView colView = sheet.getColumnView(col);
						// JXL column sizes are in 1/256ths of a character, and integer division
						// truncates: a size of 2560 gives 10 characters, and with a text size of
						// 16 the width is 10*8 = 80 before clamping.
						int colWidth = (colView.getSize() / 256) * (PreferencesActivity.mTextSize / 2);
						if (colWidth < PreferencesActivity.mMinColWidth)
							colWidth = PreferencesActivity.mMinColWidth;
						if (colWidth > PreferencesActivity.mMaxColWidth)
							colWidth = PreferencesActivity.mMaxColWidth;
						colWidths.put(col, colWidth);
					}
					String[] rows = new String[numRows];
					boolean textSizeWarningShown = false;
					boolean colorWarningShown = false;
					
					double excelTextSizeScaler = ((double)PreferencesActivity.mExcelTextSizeScale) / 100.0;
					// Cache the serif/sans-serif classification of font names already seen
					ArrayList<String> serifFonts = new ArrayList<String>();
					ArrayList<String> sansSerifFonts = new ArrayList<String>();
					for (int row = 0; row < numRows; row++) {
						jxl.Cell[] excelRow = sheet.getRow(row);
						int numCellsThisRow = excelRow.length;
						rows[row] = "";
						
						// getRow can skip columns, so gaps between cells are filled with "[]"
						// cells. Cells at columns 0 and 3 give the first cell, a tab, then
						// "[]\t[]\t" before the column 3 cell.
						int nextCol = 0;
						int col = -1;
						for (int cellIdx = 0; cellIdx < numCellsThisRow; cellIdx++) {
							jxl.Cell cell = excelRow[cellIdx];
							// Cells come in column order, so the first cell past the column cap
							// ends the row.
							if (cell.getColumn() >= numCols)
								break;
							col = cell.getColumn();
							for (int gapCol = nextCol; gapCol < col; gapCol++) {
								rows[row] += "[]";
								if (gapCol < numCols - 1) {
									rows[row] += '\t';
								}
							}
							nextCol = col + 1;
							String cellStr = "";
							if (cell.getType() == CellType.EMPTY) {
								cellStr = "";
							} else if (cell.getType() == CellType.LABEL) {
								LabelCell lc = (LabelCell) cell;
								cellStr = lc.getString();
							} else if (cell.getType() == CellType.NUMBER) {
								NumberCell nc = (NumberCell) cell;
								// The displayed text is used only to detect a currency sign,
								// either as the first character or after a leading quote, or a
								// trailing percent sign. The value itself is rebuilt from
								// getValue.
								cellStr = nc.getContents().trim();
								try {
									nc.getNumberFormat().getCurrency().getSymbol();
								} catch (Exception e) {}
								char currencySign = 0;
								boolean isPercentage = false;
								if (cellStr.length()>0) {
									if (Cell.charIsCurrencySign(cellStr.charAt(0)))
										currencySign = cellStr.charAt(0);
									else if (cellStr.charAt(0)=='"' && cellStr.length()>1 && Cell.charIsCurrencySign(cellStr.charAt(1)))
										currencySign = cellStr.charAt(1);
									else if (cellStr.charAt(cellStr.length()-1)=='%')
										isPercentage = true;
								}
								// The JXL library reformats all cells, so I have to interpret the data, rather than the formatting to obtain values
								double num = nc.getValue();
							    // Whole values drop the decimal: 12.0 shown as "$12.00" becomes
							    // "$12", and 2.5 stays "2.5". For percentages the value is scaled
							    // by 100: 0.25 gives "25.0%", and 1.0 gives "100%".
							    if(((int)num)==num)
							    	cellStr = (currencySign!=0 ? ("" + currencySign) : "") + Integer.toString((int) num);
							    else
							    	cellStr = (currencySign!=0 ? ("" + currencySign) : "") + Double.toString(num);
								if (isPercentage) {
									if (!cellStr.contains("."))
										cellStr = Integer.toString((int)(100.0*num));
									else
										cellStr = Double.toString(100.0*num);
									cellStr = cellStr + "%";
								}
							} else if (cell.getType() == CellType.NUMBER_FORMULA) {
								NumberFormulaCell nfc = (NumberFormulaCell) cell;
								try {
									// Formulas get a leading "=" and pass through
									// Cell.cleanupTrailingDecimals; if reading the formula throws,
									// the cell holds "=error".
									cellStr = Cell.cleanupTrailingDecimals("=" + nfc.getFormula());
								} catch (Exception e) {
									Write.writeErrLog("Formula error during Excel import", e);
									cellStr = "=error";
								}
							} else if (cell.getType() == CellType.STRING_FORMULA) {
								StringFormulaCell sfc = (StringFormulaCell) cell;
								try {
									cellStr = Cell.cleanupTrailingDecimals("=" + sfc.getFormula());
								} catch (Exception e) {
									Write.writeErrLog("Formula error during Excel import", e);
									cellStr = "=error";
								}
							} else if (cell.getType() == CellType.FORMULA_ERROR) {
								// Error cells keep their displayed text; if reading it fails, the
								// cell stays empty.
								try {
									cellStr = cell.getContents().trim();
								} catch (Exception e) {
									Write.writeErrLog("Formula error during Excel import", e);
								}
							} else if (cell.getType() == CellType.DATE) {
								DateCell dc = (DateCell) cell;
								// Dates are written using the cell's own date format.
								cellStr = dc.getDateFormat().format(dc.getDate());
							} else if (cell.getType() == CellType.DATE_FORMULA) {
								DateFormulaCell dfc = (DateFormulaCell) cell;
								try {
									cellStr = Cell.cleanupTrailingDecimals("=" + dfc.getFormula());
								} catch (Exception e) {
									Write.writeErrLog("Formula error during Excel import", e);
									cellStr = "=error";
								}
							} else {
								cellStr = cell.getContents().trim();
							}
							// Tabs and newlines are replaced with underscores for the same reason
							// as in readCSVStream.
							cellStr = cellStr.replace('\t', '_');
							cellStr = cellStr.replace('\n', '_');
							CellFormat format = cell.getCellFormat();
							if (format != null) {
								Font font = format.getFont();
							    
								String fontName = font.getName();
								boolean serif = false;
								if (serifFonts.contains(fontName))
									serif = true;
								else if (sansSerifFonts.contains(fontName))
									serif = false;
								else {
									serif = Arrays.asList(mSerifFontnames).contains(fontName);
									if (serif)
										serifFonts.add(fontName);
									else
										sansSerifFonts.add(fontName);
								}
							    
								// Weights above 500 count as bold.
								boolean bold = (font.getBoldWeight()>500);
								boolean italic = font.isItalic();
								// The scaled point size is raised to the smallest preference size
								// at least as large, or capped at the last entry. For example, 11
								// pt at a scale of 150 gives round(16.5) = 17, which becomes the
								// first listed size of 17 or more.
								int textSize = (int)Math.round(font.getPointSize() * excelTextSizeScaler);	//Scale Excel text size by user's suggested text scale percentage
								int textSizeIdx;
								for (textSizeIdx = 0; textSizeIdx < PreferencesActivity.mPrefTextSizes.length; textSizeIdx++) {
									int itemTextSize = Integer.parseInt(PreferencesActivity.mPrefTextSizes[textSizeIdx]); 
									if (itemTextSize >= textSize)
										break;
								}
								if (textSizeIdx > PreferencesActivity.mPrefTextSizes.length - 1)
									textSizeIdx = PreferencesActivity.mPrefTextSizes.length - 1;
								textSize = Integer.parseInt(PreferencesActivity.mPrefTextSizes[textSizeIdx]);
								if (textSize < Integer.parseInt(PreferencesActivity.mPrefTextSizes[0]))
									textSize = Integer.parseInt(PreferencesActivity.mPrefTextSizes[0]);
								if (textSize > Integer.parseInt(PreferencesActivity.mPrefTextSizes[PreferencesActivity.mPrefTextSizes.length-1]))
									textSize = Integer.parseInt(PreferencesActivity.mPrefTextSizes[PreferencesActivity.mPrefTextSizes.length-1]);
								boolean autoColor = true;
								Colour colour = font.getColour();
								int textColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT]; // Default text color
								int textR, textG, textB;
								// Force-auto mode, automatic colour and black all use the
								// preference text color. Any other colour uses its palette default
								// RGB and clears autoColor.
								if (mImportColorMethod==1 || colour==Colour.AUTOMATIC || colour==Colour.BLACK) {
									textR = Color.red(textColor);
									textG = Color.green(textColor);
									textB = Color.blue(textColor);
								}
								else {
									autoColor = false;
									RGB rgb = colour.getDefaultRGB();
									textR = rgb.getRed();
									textG = rgb.getGreen();
									textB = rgb.getBlue();
									textColor = Color.rgb(textR, textG, textB);
								}
								
								colour = format.getBackgroundColour();
								int bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG]; // Default background color
								int bgR, bgG, bgB;
								// The background follows the same rule, with the default
								// background colours treated as automatic.
								if (mImportColorMethod==1 || colour==Colour.AUTOMATIC || colour==Colour.DEFAULT_BACKGROUND || colour==Colour.DEFAULT_BACKGROUND1) {
									bgR = Color.red(bgColor);
									bgG = Color.green(bgColor);
									bgB = Color.blue(bgColor);
								}
								else {
									autoColor = false;
									RGB rgb = colour.getDefaultRGB();
									bgR = rgb.getRed();
									bgG = rgb.getGreen();
									bgB = rgb.getBlue();
									bgColor = Color.rgb(bgR, bgG, bgB);
								}
								if (!textSizeWarningShown)
									if (textSize > PreferencesActivity.mTextSize) {
										mSSA.showWarning("This table contains text larger than the default text size (as set in the preferences). Since the row height is set by the default, larger text might appear clipped. I am aware that this needs to be fixed.");
										textSizeWarningShown = true;
									}
								// Checked only in permit-custom-colors mode, and shown at most
								// once per import, when the text and background colors are too
								// close.
								if (mImportColorMethod==0 && !colorWarningShown) {
									int diff = Write.determineColorDifference(textR, textG, textB, bgR, bgG, bgB);
									if (diff < 0.1) {
										mSSA.showWarning("Possible color problems have been detected.  Shead Spreet is somewhat limited when importing Excel files with custom colors.  Consider selecting the FORCE AUTO COLOR option during import if you have trouble.");
										colorWarningShown = true;
									}
								}
								// Format prefix layout:
								// [serif,bold,italic,textSize,autoColor,textColor,bgColor]. Colors
								// are signed ints from Color.rgb, so opaque black is -16777216 and
								// white is -1: "[0,1,0,16,1,-16777216,-1]".
								String formatStr = "";
								formatStr += "[";
								formatStr += (serif ? "1" : "0");
								formatStr += ",";
								formatStr += (bold ? "1" : "0");
								formatStr += ",";
								formatStr += (italic ? "1" : "0");
								formatStr += ",";
								formatStr += Integer.toString(textSize);
								formatStr += ",";
								formatStr += (autoColor ? "1" : "0");
								formatStr += ",";
								formatStr += Integer.toString(textColor);
								formatStr += ",";
								formatStr += Integer.toString(bgColor);
								formatStr += "]";
								cellStr = formatStr + cellStr;
							}
							else {
								// A cell without a CellFormat gets the empty format, like text
								// imports.
								cellStr = "[]" + cellStr;
							}
							rows[row] += cellStr;
							// Tabs go only between columns, so no line ends with a tab.
							if (col < numCols - 1) {
								rows[row] += '\t';
							}
						}
						// col is the column of the last cell written, or -1 for an empty row, so
						// the loop pads the row out to numCols. With numCols 3, an empty row
						// becomes "[]\t[]\t[]".
						col++;
						while (col < numCols) {
							rows[row] += "[]";
							if (col < numCols - 1) {
								rows[row] += '\t';
							}
							col++;
						}
						mSSA.setDeterminateProgressDialogProgress(row+1);
						if (mSSA.getFatalOperationCancelation())
							throw new Exception("Operation canceled");
					}
					// The workbook is closed and cleared before the table is built; the failure
					// paths below also close it.
					if (mWorkbook!=null)
						mWorkbook.close();
					mWorkbook = null;
					mSSA.closeDeterminateProgressDialog();
					mSSA.getTable().setOriginatedFromExcel(true);
					Cell.destroyEmptyCells();
					// Column widths are applied only after a successful build; if
					// buildTableFromText returns false, the activity finishes.
					boolean imported = mSSA.buildTableFromText(rows, mImportExportFilename, liteLimitTrimmed);
					if (imported) {
						mSSA.getTable().initColWidths(numCols, colWidths);
						mSSA.unlockScreen();
						mSSA.DEBUGverifyCellRowCols();
					}
					else
						mSSA.finish();
				} catch (Exception e) {
					mSSA.dumpException(e);
					mSSA.closeDeterminateProgressDialog();
					mSSA.unlockScreen();
					// A cancelation closes the dialog and workbook without logging or showing an
					// error.
					if (e.getMessage()==null || !e.getMessage().equals("Operation canceled")) {
						Write.writeErrLog("finishImportingExcelFile()", e);
						mSSA.showExceptionError("Excel import failed. Sometimes it works if you simply try again.", e);
					}
					if (mWorkbook!=null)
						mWorkbook.close();
					mWorkbook = null;
					if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT)
						mSSA.finish();
				} catch (OutOfMemoryError e) {
					mSSA.closeDeterminateProgressDialog();
					mSSA.showFatalError(mSSA.getString(R.string.outOfMemoryError));
					if (mWorkbook!=null)
						mWorkbook.close();
				    mWorkbook = null;
				}
			}
		}).start();
	}
	/**
	 * Same as importExcelFile but reads the workbook from a stream. mImportExportFilename is
	 * cleared, so the table is named from the sheet alone. It returns true as soon as the worker
	 * starts, before the workbook has been read.
	 */
	public static boolean importXLSStream(final BufferedInputStream bis) {
		mImportExportFilename = "";
		mSSA.showIndeterminateProgressDialog("Finding sheets...", false);
		new Thread(new Runnable() {
			public void run() {
				File pubDir = Write.createPubDir(mSSA, false);		//Eliminate this somehow
				try {
					mWorkbook = Workbook.getWorkbook(bis);
					mSSA.closeIndeterminateProgressDialog();
					mSSA.showImportExcelSheetChooserDlog();
				} catch (Exception e) {
					Write.writeErrLog("importXLSStream()", e);
					mSSA.closeIndeterminateProgressDialog();
					if (e.toString().contains("The workbook is password protected"))
						mSSA.showError("Shead Spreet does not support password-protected Excel files.  Sorry.");
					else
						mSSA.showExceptionError("Excel import failed. Sometimes it works if you simply try again.", e);
					mWorkbook = null;
					if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT)
						mSSA.finish();
				} catch (OutOfMemoryError e) {
					mSSA.closeIndeterminateProgressDialog();
					mSSA.showFatalError(mSSA.getString(R.string.outOfMemoryError));
					mWorkbook = null;
				}
			}
		}).start();
	    return true;
	}
	/**
	 * Dispatches on the type string: tab and CSV types start background imports, and the workbook
	 * type starts importXLSStream. Any other type is read as a native stream on the calling
	 * thread, after taking mFileSem, which readNativeStream releases. Errors are shown as fatal
	 * when dieOnErr is set, and the activity finishes when it was launched for import.
	 */
	public static void importStream(BufferedInputStream bis, String type, boolean dieOnErr) {
		mImportExportFilename = "";
		try {
			if (type.equals(mImportableTypeTab))
				importCSVStream(bis, '\t');
			else if (type.equals(mImportableTypeCSV))
				importCSVStream(bis, ',');
			else if (type.equals(mImportableTypeExcel))
				importXLSStream(bis);
			else {
				try {
					mFileSem.acquire();
				} catch (Exception e) {
					Write.writeErrLog("mFileSem.acquire();", e);
				}
				int status = readNativeStream(bis);
				if (status!=0)
					throw new Exception("File read failed with err code: " + status);
			}
		} catch (Exception e) {
			if (e.getMessage()==null || !e.getMessage().equals("Operation canceled")) {
				Write.writeErrLog("importStream()", e);
				String es = e.getMessage();
				mSSA.setNotifyOfFormulaWarnings(false);
				if (dieOnErr)
					mSSA.showFatalError(es);
				else
					mSSA.showError(es);
			}
			if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT)
				mSSA.finish();
		} catch (OutOfMemoryError e) {
			mSSA.showFatalError(mSSA.getString(R.string.outOfMemoryError));
		}
	}
	/**
	 * Chooses the importer from the lowercased extension: "txt" or no extension means
	 * tab-delimited, "csv" means comma-delimited, and "xls" or "xlt" means workbook. Anything else
	 * shows an error listing these extensions, fatal when dieOnErr is set.
	 */
	public static void importFile(String filePath, boolean dieOnErr) {
		mImportExportFilename = filePath;
		try {
			String extension = getExtension(mImportExportFilename);
			if (extension.equals("txt") || extension.equals("")) {
				importCSVFile('\t');
			}
			else if (extension.equals("csv")) {
				importCSVFile(',');
			}
			else if (extension.equals("xls") || extension.equals("xlt")) {
				importExcelFile();
			}
			else {
				if (dieOnErr)
					mSSA.showFatalError("Unknown file extension:\n  ." + extension +
										"\n\nLegal extensions:\n  <no-ext>/.txt: tab-delimited\n  .csv: comma-delimited\n  .xls/.xlt: Excel");
				else
					mSSA.showError("Unknown file extension:\n  ." + extension +
									"\n\nLegal extensions:\n  <no-ext>/.txt: tab-delimited\n  .csv: comma-delimited\n  .xls/.xlt: Excel");
			}
		} catch (Exception e) {
			if (e.getMessage()==null || !e.getMessage().equals("Operation canceled")) {
				Write.writeErrLog("importFile()", e);
				String es = e.getMessage();
				mSSA.setNotifyOfFormulaWarnings(false);
				if (dieOnErr)
					mSSA.showFatalError(es);
				else
					mSSA.showError(es);
			}
			if (mSSA.getLaunchMethod()==SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT)
				mSSA.finish();
		} catch (OutOfMemoryError e) {
			mSSA.showFatalError(mSSA.getString(R.string.outOfMemoryError));
		}
	}
}
