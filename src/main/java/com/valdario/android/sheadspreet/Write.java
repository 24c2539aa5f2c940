/*
 * Saves, exports and emails the table held by a SpreadSheetActivity, and manages the public
 * storage directory, session, storage-location and error-log files. Native saves go through
 * writeFile, which stores the request in static fields and runs writeFileNow either inline or on a
 * worker thread. writeFileNow then writes either a prepared string or a header followed by chunked
 * row/column/value records of the live table. Exports turn the table into tab, CSV, HTML, Excel
 * (via jxl) or PNG output, and the email paths first write a temp file and then hand it to an
 * ACTION_SEND chooser. All state is static, including the activity set by setSpreadSheetActivity,
 * and every filename is resolved against Read.mPublicPath, which createPubDirNoErrs may redirect
 * to a fallback directory.
 */
package com.valdario.android.sheadspreet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.format.RGB;
import jxl.write.DateFormat;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no instance state; every field and method is static, so all callers share the same
 * activity reference and the same in-progress write or export.
 */
public class Write {
	public static final String EXPORT_TAB_FILE = "FILE: Tab (.txt)";
	public static final String EXPORT_COMMA_FILE = "FILE: Comma (.csv)";
	public static final String EXPORT_HTML_FILE = "FILE: Html (.html)";
	public static final String EXPORT_EXCEL_FILE = "FILE: Excel (.xls)";
	public static final String EXPORT_NATIVE_EMAIL = "EMAIL: Native";
	public static final String EXPORT_EXCEL_EMAIL = "EMAIL: Excel";
	public static final String EXPORT_TAB_EMAIL = "EMAIL: Tab";
	public static final String EXPORT_COMMA_EMAIL = "EMAIL: Comma";
	public static final String EXPORT_HTML_EMAIL = "EMAIL: Html";
	public static final String EXPORT_TAB_GOOGLEDOCS = "NET: Tab Google Docs";
	public static final String EXPORT_PNG_FILE = "FILE: Image (.png)";
	public static final String EXPORT_PNG_EMAIL = "EMAIL: Image or pic-msg";
	/**
	 * Fixes the order of eleven of the twelve labels declared above; EXPORT_TAB_GOOGLEDOCS is not
	 * among them.
	 */
	public static final String[] mExportMethods = { EXPORT_EXCEL_FILE, EXPORT_TAB_FILE, EXPORT_COMMA_FILE, EXPORT_HTML_FILE,
			EXPORT_NATIVE_EMAIL, EXPORT_EXCEL_EMAIL, EXPORT_TAB_EMAIL, EXPORT_COMMA_EMAIL, EXPORT_HTML_EMAIL,
			EXPORT_PNG_FILE, EXPORT_PNG_EMAIL };
	/**
	 * Name of the error log inside the public directory; writeErrLog appends records to it.
	 */
	public static final String mErrLogFilename = "_ERR_LOG_.log";
	/**
	 * Size cap in bytes for the error log; once an append pushes the file past it, writeErrLog
	 * rewrites the file with only its last 16384 bytes.
	 */
	private static final int MAX_ERR_LOG_FILE_LEN = 16384;

    /**
     * When false, writeErrLog returns without touching the disk.
     */
    private static boolean mErrLoggingEnabled = true; // toggle error logging here if necessary for debugging

	/**
	 * Activity used for table access, dialogs, toasts and error messages.
	 */
	private static SpreadSheetActivity mSSA = null;
	/**
	 * Filename of the most recent export; exportNativeOrExcelEmail reads it, so the matching
	 * export has to run first.
	 */
	private static String mImportExportFilename = "";
	/**
	 * Copied from the evalFormulas argument so the Excel worker thread can read it; when true,
	 * formula cells are written as computed values instead of formula text.
	 */
	private static boolean mEvalFormulas = false; // For Excel writing only
	/**
	 * Request state shared between writeFile and writeFileNow, which may run on another thread; a
	 * second writeFile call before the first finishes replaces these values.
	 */
	private static String mWritingFilename = "";
	/**
	 * Non-empty contents are written verbatim, while empty contents make writeFileNow serialize
	 * the live table in format 2 and up.
	 */
	private static String mWritingContents = "";
	/**
	 * When true, the written file is marked deleteOnExit.
	 */
	private static boolean mWritingTempFile = false;
	/**
	 * Chooses between a worker thread with a determinate progress dialog and a direct, blocking
	 * call.
	 */
	private static boolean mShowProgressDialog = false;
	/**
	 * Kept in a static field so the worker's final cleanup can close a workbook left open after an
	 * exception.
	 */
	private static WritableWorkbook mWritableWorkbook = null;
	/**
	 * Set by writeFile and cleared at the end of writeFileNow.
	 */
	private static boolean mCurrentlyWritingFile = false;

	/**
	 * Flush threshold, in characters, for the builder in writeFileFormatVersion2andUp; halved on
	 * each OutOfMemoryError.
	 */
	private static final int FILE_WRITE_MIN_CHUNK_SIZE = 65536;  // initial write chunk size
	/**
	 * Floor for that threshold: from 65536 it can halve eight times down to 256 and still retry,
	 * while a ninth halving to 128 ends the save.
	 */
	private static final int FILE_WRITE_MIN_MIN_CHUNK_SIZE = 256;  // smallest chunk size before giving up

	/**
	 * Must be called before any method here that uses mSSA, since none of them check it for null.
	 */
	public static void setSpreadSheetActivity( SpreadSheetActivity ssa ) { mSSA = ssa; }

	/**
	 * Lets callers see whether a save started by writeFile, possibly on the worker thread, has not
	 * yet reached its end.
	 */
	public static boolean getCurrentlyWritingFile() {
		return mCurrentlyWritingFile;
	}

	/** Rename a file. This simply renames the file, but operates only in the public directory ('Read.mPublicPath').
	 * @param oldFilename The name of the file, currently.
	 * @param newFilename The requested new name for the file.
	 */
	public static void renameFile( String oldFilename, String newFilename ) {
		// Both names are joined to Read.mPublicPath; when the old file is missing, nothing
		// happens.
		File fileOld = new File( Read.mPublicPath + oldFilename );
		if ( fileOld.exists() ) {
			File fileNew = new File( Read.mPublicPath + newFilename );
			fileOld.renameTo( fileNew );
		}
	}

	public static String generateUniqueFilename( String filename ) { // Ensure a filename doesn't collide by incrementing a tag, as necessary
		// The counter starts at 2 and the original name is never returned, even when it is free:
		// with removeExtension giving the stem and getExtension the extension, "t.csv" yields
		// "t_2.csv", then "t_3.csv", and so on until one is absent.
		String extension = Read.getExtension( filename );
		int counter = 2;
		while ( true ) {
			String newFilename = Read.removeExtension( filename ) + "_" + Integer.toString( counter++ );
			// An empty extension adds no dot, so "notes" yields "notes_2".
			if ( extension.length() > 0 )
				newFilename += "." + extension;
			// Loops until a free name appears; the counter has no upper bound.
			File fileDup = new File( Read.mPublicPath + newFilename );
			if ( fileDup.exists() )
				continue;
			return newFilename;
		}
	}

	/** Generate a filename unique in the public directory and following the SheadSpreet naming convention (ending in "_shsp.txt").
	 * Uniqueness is checked by filename only, not by content.
	 * @param filename Potentially colliding filename to be replaced.
	 * @param suffix A short description of why this rename occurred, like "moved".
	 * @return Returns the original filename if there is no filename collision, otherwise a new filename that does not exist yet.
	 */
	public static String generateUniqueSheadSpreetFilename( String filename, String suffix ) {
		// Runs first so Read.mPublicPath points at a usable directory, possibly the fallback,
		// before any existence check.
		createPubDir( mSSA, false );
		File fileOri = new File( Read.mPublicPath + filename );
		// Without a collision the input comes back unchanged, which
		// moveCollidingSheadSpreetFilename relies on to skip the rename.
		if ( fileOri.exists() ) {
			String root = Read.removeExtension( filename );
			String s;
			// The last five characters of the extension-less name are kept in s and re-appended
			// after the suffix; names shorter than five characters keep nothing.
			if ( root.length() >= 5 )
				s = root.substring( root.length() - 5 );
			else
				s = "";
			// The new name is root, with Read.removeFileFormatVersionTail applied, then "_", the
			// suffix, s and "_shsp.txt".
			root = Read.removeFileFormatVersionTail( root );
			filename = root + "_" + suffix + s + "_shsp.txt";
			{
				int counter = 2;
				// The first candidate has no counter; later ones insert "_2", "_3" and so on
				// between the suffix and s until a name is free.
				while ( true ) {
					String filepath = Read.mPublicPath + filename;
					File file = new File( filepath );
					if ( !file.exists() )
						return filename;
					filename = root + "_" + suffix + "_" + Integer.toString( counter++ ) + s + "_shsp.txt";
				}
			}
		}

		return filename;
	}

	/** Generate a short, legal filename which is not in use (yet).  This is for newly created and un-named table filenames.
	 * @return The unique, suitable filename for this new table.
	 */
	public static String generateUniqueEmptySheadSpreetFilename() {
		// Unlike the other generators this does not call createPubDir, so it checks whatever
		// Read.mPublicPath holds at the moment.
		String root = "Untitled";
		// The first candidate is "Untitled_" plus the current version tail plus "_shsp.txt"; on a
		// collision the counter goes right after "Untitled", giving "Untitled_2_" + tail +
		// "_shsp.txt", then "_3", and so on.
		String filename = root + "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
		{
			int counter = 2;
			while ( true ) {
				String filepath = Read.mPublicPath + filename;
				File file = new File( filepath );
				if ( !file.exists() )
					return filename;
				filename = root + "_" + Integer.toString( counter++ ) + "_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt";
			}
		}
	}

	/** Moves an existing file out of the way by renaming it with the word 'moved' in the filename.
	 * This method has no effect if there is no filename collision.
	 * @param filename Potentially colliding filename to be replaced.
	 */
	public static void moveCollidingSheadSpreetFilename( String filename ) {
		// generateUniqueSheadSpreetFilename calls createPubDir again, so a failing directory can
		// raise its error message twice.
		createPubDir( mSSA, false );
		String movedFilename = generateUniqueSheadSpreetFilename( filename, "moved" );
		// The generator returns the same string only when the name is free, so equality means
		// there is nothing to move.
		if ( !movedFilename.equals( filename ) ) {
			Write.renameFile( filename, movedFilename );
			mSSA.showToast( "Renamed " + filename + " to " + movedFilename + " to avoid overwrite", true );
		}
	}

	/** Renames an existing file to a name carrying the given file format version tail, so that saving in another
	 * file format version does not overwrite it.  If that name is already taken, a counter is added until an unused
	 * name is found.  Nothing is renamed if the original file does not exist.
	 * @param filename Filename of the original file.
	 * @param fileFormatVersion File format version whose tail is used in the new filename.
	 */
	public static void moveCollidingSheadSpreetFileFormatVersion( String filename, int fileFormatVersion ) {
		createPubDir( mSSA, false );
		String filenameOri = filename;
		String root = Read.removeExtension( filename );
		root = Read.removeFileFormatVersionTail( root );
		// The search for a free target runs even when the original is missing; only the rename
		// below depends on the original existing.
		String s = root + Read.getFileFormatVersionTail( fileFormatVersion ) + "_shsp.txt";
		{
			int counter = 2;
			// The counter goes between root and the version tail: root + "_2" + tail +
			// "_shsp.txt", then "_3", until an unused name is found.
			while ( true ) {
				String filepath = Read.mPublicPath + s;
				File file = new File( filepath );
				if ( !file.exists() )
					break;
				s = root + "_" + Integer.toString( counter++ ) + Read.getFileFormatVersionTail( fileFormatVersion ) + "_shsp.txt";
			}
		}
		{
			File fileOri = new File( Read.mPublicPath + filenameOri );
			if ( fileOri.exists() ) {
				File file = new File( Read.mPublicPath + s );
				fileOri.renameTo( file );
				mSSA.showToast( "Renamed " + filenameOri + " to " + s + " to avoid file format version overwrite", true );
			}
		}
	}

	/** Rename a table file to a backup filename.
	 * @param filename Name of table file to back up.
	 */
	private static void moveBackup( String filename ) {
		// Both the old and the new name live in the public directory, so this is a rename in
		// place, not a copy.
		createPubDir( mSSA, false );
		String oldFilepath = Read.mPublicPath + filename;
		{
			File currFile = new File( oldFilepath );
			// When the table file does not exist, nothing happens.
			if ( currFile.exists() ) {
				// Uses the "bk_shsp" tag and an empty extension; if that gives an empty string,
				// the file is renamed to plain "Untitled".
				String newFilename = Read.tablenameToFilename( filename, "bk_shsp", "" ); // generate an appropriate backup filename
				if ( newFilename.length() == 0 )
					newFilename = "Untitled";
				String newFilepath = Read.mPublicPath + newFilename;
				{
					File newFile = new File( newFilepath );
					currFile.renameTo( newFile );
				}
			}
		} // if table file exists...
	}

	/**
	 * Converts each frame with StackTraceElement.toString(), keeping the throwable's order with
	 * the innermost call first.
	 */
	public static String[] getStackTrace( Throwable t ) {
		StackTraceElement[] stElms = t.getStackTrace();
		String[] stStrs = new String[stElms.length];
		for ( int s=0; s<stElms.length; s++ )
			stStrs[s] = stElms[s].toString();
		return stStrs;
	}

	/**
	 * Sends the trace to the given Logger rather than to the error-log file, at level 0 with each
	 * frame prefixed by "__".
	 */
	public static void dumpStackTrace( Throwable e, Logger logger, String label ) {
		String[] stElms = getStackTrace( e );
		logger.v( 0, label, "Exception stack trace:" );
    	for ( String stElm : stElms ) {
    		logger.v( 0, label, "__" + stElm );
    	}
		Logger.outdent();
	}

    /**
     * Appends one record: a separator, the app version name, the message when non-empty, then the
     * exception text and one line per frame when e is non-null. Every failure inside is swallowed,
     * so it can be called from any catch block without raising a new exception.
     */
    public static void writeErrLog( String msg, Throwable e ) {
    	if ( mErrLoggingEnabled ) {
    		try {
    			// Uses the variant without dialogs, so logging shows no UI even when the directory
    			// check fails.
    			createPubDirNoErrs( false );
    			File dataFile = new File( Read.mPublicPath + mErrLogFilename );
    			// Opened in append mode, so earlier records stay until the size trim below.
    			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( dataFile, true ) );
				byte[] bytes;
				// Each string is encoded with the platform default charset by getBytes().
				bytes = "\n==========".getBytes();
				bos.write( bytes, 0, bytes.length );
				bytes = ("\n\n" + SplashScreenActivity.mErrorLogAppVersionName).getBytes();
				bos.write( bytes, 0, bytes.length );
				if ( msg != null && msg.length() > 0 ) {
					bytes = "\nMessage:\n".getBytes();
					bos.write( bytes, 0, bytes.length );
					bytes = msg.getBytes();
					bos.write( bytes, 0, bytes.length );
				}
				if ( e != null ) {
					bytes = "\n\nException message:\n".getBytes();
					bos.write( bytes, 0, bytes.length );
					bytes = e.toString().getBytes();
					bos.write( bytes, 0, bytes.length );
					bytes = "\n\nException backtrace:\n".getBytes();
					bos.write( bytes, 0, bytes.length );
					String[] stElms = getStackTrace( e );
					for ( String stElm : stElms) {
						bytes = (stElm + "\n").getBytes();
						bos.write( bytes, 0, bytes.length );
					}
				}
				bos.flush();
				bos.close();

				// Keep only the tail of the log once it grows too large
				if ( dataFile.length() > MAX_ERR_LOG_FILE_LEN ) {
        			// For example, a 20000-byte file skips 3616 bytes and keeps the final 16384,
        			// so the oldest records are dropped; the length comes from available() on the
        			// freshly opened stream.
        			BufferedInputStream bis = new BufferedInputStream( new FileInputStream( dataFile ) );
        			int fileLen = bis.available();
        			byte[] fileBytes = new byte[MAX_ERR_LOG_FILE_LEN];
        			bis.skip( fileLen - MAX_ERR_LOG_FILE_LEN );
        			bis.read( fileBytes, 0, MAX_ERR_LOG_FILE_LEN );
        			bis.close();

        			// Reopened without append, which truncates the file to the kept tail.
        			BufferedOutputStream bosTrim = new BufferedOutputStream( new FileOutputStream( dataFile ) );
        			bosTrim.write( fileBytes, 0, fileBytes.length );
        			bosTrim.flush();
        			bosTrim.close();
        		}
    		}
    		catch ( Exception e2 ) {
    		}
    	}
    }

	/**
	 * Drops the last character of the path, expected to be the trailing slash, and appends "_BK/":
	 * "/sdcard/SheadSpreet_files/" becomes "/sdcard/SheadSpreet_files_BK/".
	 */
	public static String getBackupDirectoryName( String publicPath ) {
		return publicPath.substring( 0, publicPath.length()-1 ) + "_BK/";
	}

	/** Verifies that the public directory exists (and creates it if it does not).
	 * @return Handle to newly created directory.
	 */
	public static File createPubDir( SpreadSheetActivity ssa, boolean backup ) {
		// The path is recorded before the check because createPubDirNoErrs may replace
		// Read.mPublicPath with a fallback; the comparison below detects that switch.
		String publicPathOri, publicPath2;
		if ( !backup ) {
			publicPathOri = Read.mPublicPath;
		}
		else {
			publicPathOri = getBackupDirectoryName( Read.mPublicPath );
		}
		File dir = createPubDirNoErrs( backup );
		if ( !backup ) {
			publicPath2 = Read.mPublicPath;
		}
		else {
			publicPath2 = getBackupDirectoryName( Read.mPublicPath );
		}
		// A null directory means both the configured and the fallback path failed; a changed path
		// means the fallback was used, and the user is told where files now go. Messages go
		// through mSSA, not the ssa argument.
		if ( dir == null )
			mSSA.showError( "Failed to create or verify public directory at '" + publicPath2 + "'. Do you have an sd card with that name and is that directory writable and visible?" );
		else if ( !publicPath2.equals(publicPathOri) )
			mSSA.showError( "Failed to create or verify public directory at '" + publicPathOri + "' BUT SUCCEEDED at the default path '" + publicPath2 + "'. Please look there for your files." );
		return dir;
	}

	/**
	 * Performs the same check as createPubDir but shows nothing, for callers such as writeErrLog
	 * and writeFileNoErrs.
	 */
	public static File createPubDirNoErrs( boolean backup ) {
		String publicPathOri;
		if ( !backup ) {
			publicPathOri = Read.mPublicPath;
		}
		else {
			publicPathOri = getBackupDirectoryName( Read.mPublicPath );
		}
		File dir = new File( publicPathOri );
		// Fails when the directory is missing and cannot be made, or when it exists but is not a
		// writable, visible directory.
		if ( (!dir.exists() && !dir.mkdirs()) || (!dir.isDirectory() || !dir.canWrite() || dir.isHidden()) ) { // If path not there, or if it is but unsuitable...
			// A fallback is tried only when the storage root is not "/sdcard":
			// "SheadSpreet_files/", or "SheadSpreet_files_BK/" for backups, under
			// Read.mPublicFileDirectoryPath.
			if ( !Read.mPublicFileDirectoryPath.equals( "/sdcard" ) ) { // Try to help in case of faulty sdcard designation
				String s;
				if ( !backup ) {
					s = Read.mPublicFileDirectoryPath + "/" + "SheadSpreet_files/";
				}
				else {
					s = Read.mPublicFileDirectoryPath + "/" + getBackupDirectoryName( "SheadSpreet_files/" );
				}
				dir = new File( s );
				// On success Read.mPublicPath is overwritten with the fallback, so every path
				// built from it later points there.
				if ( (dir.exists() || dir.mkdirs()) && (dir.isDirectory() && dir.canWrite() && !dir.isHidden()) ) {
					Read.mPublicPath = s;
					return dir;
				}
			}
			// Returns null when no usable directory was found by either attempt.
			return null;
		}
		else {
			return dir;
		}
	}

	/**
	 * A missing quicksave file is not an error.
	 */
	public static void deleteQuicksaveFile() {
		File file = new File( Read.mPublicPath + "QUICKSAVE.txt" );
		if ( file.exists() )
			file.delete();
	}

	/**
	 * The default root "/sdcard" is represented by the absence of storageLocation.txt in
	 * app-private storage; any other root is written there as a single line.
	 */
	public static void writeStorageLocation( Context context ) {
		if ( Read.mPublicFileDirectoryPath.equals("/sdcard") ) {
			context.deleteFile( "storageLocation.txt" );
		}
		else {
			try {
				BufferedOutputStream bos = new BufferedOutputStream( context.openFileOutput( "storageLocation.txt", Context.MODE_WORLD_READABLE ) );
				byte[] pathBytes = Read.mPublicFileDirectoryPath.getBytes();
				bos.write( pathBytes, 0, pathBytes.length );
				bos.write( '\n' );
				bos.flush();
				bos.close();
			}
			catch ( Exception e )                                           {
				e.getMessage();
			}
		}
	}

	/**
	 * SESSION.txt in app-private storage gets two lines: the launch method as a decimal number,
	 * then the filename. Exceptions are discarded.
	 */
	public static void createSessionFile( Context context, int launchMethod, String filename ) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream( context.openFileOutput( "SESSION.txt", Context.MODE_WORLD_READABLE ) );
			bos.write( Integer.toString(launchMethod).getBytes() );
			bos.write( '\n' );
			bos.write( filename.getBytes() );
			bos.write( '\n' );
			bos.flush();
			bos.close();
		}
		catch ( Exception e )                                           {
			e.getMessage();
		}
	}

	/**
	 * Removes the record written by createSessionFile; exceptions are discarded.
	 */
	public static void deleteSessionFile( Context context )                                         {
		try                                                     {
			context.deleteFile( "SESSION.txt" );
		}
		catch ( Exception e )                                           {
			e.getMessage();
		}
	}

	/**
	 * Synchronous write with no dialogs or progress. It returns false for an empty filename or on
	 * any exception, which goes to the error log rather than to the user.
	 */
	public static boolean writeFileNoErrs( String filename, String contents ) {
		if ( filename.length() == 0 )
			return false;
		try {
			createPubDirNoErrs( false );
			File dataFile = new File( Read.mPublicPath + filename );
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( dataFile ) );
			// Encoded with the default charset; any existing file is truncated and rewritten.
			byte bytes[] = contents.getBytes();
			bos.write( bytes, 0, bytes.length );
			bos.flush();
			bos.close();
			return true;
		}
		catch ( Exception e ) {
			writeErrLog( "writeFileNoErrs()", e );
			return false;
		}
	}

	/**
	 * Stores the request in static fields for writeFileNow. With showProgressDialog the write runs
	 * on a new thread and this returns at once, so true only means the write was started; without
	 * it the write has finished by the time this returns. An empty filename becomes "Untitled".
	 */
	public static boolean writeFile( String filename, String contents, boolean temp, boolean showProgressDialog ) {
		mWritingFilename = filename.length()==0 ? "Untitled" : filename;
		mWritingContents = contents;
		mWritingTempFile = temp;
		mShowProgressDialog = showProgressDialog;
		mCurrentlyWritingFile = true;

		try {
			// An empty table is only logged here; writeFileFormatVersion2andUp throws on it later
			// when it serializes the table.
			if ( mSSA.getTable().getNumRows() == 0 ) {
				Exception e = new Exception( "Table appears to be empty in writeFile().  Continuing with attempt, but anticipating failure.  '" + mWritingFilename + "'" );
				writeErrLog( "writeFile()", e );
			}
		}
		catch ( Exception e2 ) {
			writeErrLog( "writeFile()", e2 );
		}

		if ( mShowProgressDialog ) {
			if (!temp) {
				mSSA.showDeterminateProgressDialog("Writing file...");
			}
			else {
				mSSA.showDeterminateProgressDialog("Writing temp file for email attachment...");
			}
			// The progress maximum is the row count, matching the per-row updates in
			// writeFileFormatVersion2andUp.
			mSSA.setDeterminateProgressDialogMax(mSSA.getNumRows());
			mSSA.setDeterminateProgressDialogProgress(0);
			Thread t = new Thread( new Runnable() {
				@Override
				public void run() {
					Write.writeFileNow();
				}
			});
			t.start();
		}
		else {
			writeFileNow();
		}

		return true;
	}
	/**
	 * Worker body: locks the screen and holds Read.mFileSem during the write, then clears the
	 * request, closes the dialog, unlocks, calls postWriteFile and finishes the activity if it
	 * should exit after saving. The catch path also releases the semaphore and unlocks.
	 */
	private static void writeFileNow() {
		try {
			Profile profile = new Profile();
			profile.startProfile( "writeFile() thread" );

			mSSA.lockScreen();

				try {
					// A failed acquire is logged and the write goes ahead without the semaphore.
					Read.mFileSem.acquire();
				}
				catch ( Exception e ) {
					writeErrLog( "Read.mFileSem.acquire();", e );
				}

				// After the directory check, non-empty contents go to writeFileFromString and
				// empty ones to writeFileFormatVersion2andUp; both catch and report their own
				// exceptions, so the catch below mostly sees failures from the surrounding steps.
				createPubDir( mSSA, false );
				try {
					if ( mSSA.getTable().getNumRows() == 0 ) {
						Exception e = new Exception( "Table appears to be empty in writeFileNow().  Continuing with attempt, but anticipating failure.  '" + mWritingFilename + "'" );
						writeErrLog( "writeFileNow()", e );
					}
				}
				catch ( Exception e ) {
					writeErrLog( "writeFileNow()", e );
				}

				// Here: Write directly to the destination file

                if ( mWritingContents.length() != 0 )
                    writeFileFromString( Read.mPublicPath + mWritingFilename );
                else
                    writeFileFormatVersion2andUp( Read.mPublicPath + mWritingFilename );
			
				// Released before the cancellation check, so a cancelled save does not leave the
				// semaphore held.
				try {
					Read.mFileSem.release();
				}
				catch ( Exception e ) {
					writeErrLog( "Read.mFileSem.release();", e );
				}

				if ( mSSA.getFatalOperationCancelation() )
					return;
			
			mWritingFilename = "";
			mWritingContents = "";
			if ( mShowProgressDialog )
				mSSA.closeDeterminateProgressDialog();

			mSSA.unlockScreen();

			mSSA.postWriteFile();
			profile.profile( "Done" );
			profile.stopProfile();
			
			if ( mSSA.getExitAfterSaving() )
				mSSA.finish();
		}
		catch ( Exception e ) {
			writeErrLog( "writeFile()", e );
			if ( mShowProgressDialog )
				mSSA.closeDeterminateProgressDialog();
			boolean handled = false;
			// Only an exact IOException, not a subclass, whose text is exactly
			// "java.io.IOException: No space left on device" gets the storage-full message;
			// anything else gets the generic message that names the file.
			if ( e.getClass() == IOException.class ) {
				String str = e.toString();
				if ( str.equals("java.io.IOException: No space left on device") ) {
					mSSA.showError( "Your SD card (or other storage) appears to be full.  File-save failed." );
					handled = true;
				}
			}
			if ( !handled )
				mSSA.showError( "Error occurred while writing file: " + mWritingFilename );
			// Cleared only after the message above, which still needs the filename.
			mWritingFilename = "";
			mWritingContents = "";
			try {
				Read.mFileSem.release();
			}
			catch ( Exception e2 ) {
				writeErrLog( "Read.mFileSem.release();", e2 );
			}
			mSSA.unlockScreen();
			if ( mSSA.getExitAfterSaving() )
				mSSA.finish();
		}
		// Reached after both the normal path and the catch path.
		mCurrentlyWritingFile = false;
	}
	/**
	 * Writes mWritingContents with the default charset, replacing any existing file; temp files
	 * are marked for deletion when the VM exits.
	 */
	private static void writeFileFromString( String filePath ) {
		try 
		{
			byte bytes[] = mWritingContents.getBytes();
			File dataFile = new File( filePath );
			if ( mWritingTempFile )  {
				dataFile.deleteOnExit();
			}
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( dataFile ) );
			bos.write( bytes, 0, bytes.length );
			bos.flush();
			bos.close();
		}
		catch ( Exception e )                                           {
			// Closes the indeterminate dialog and compares the exception message without the class
			// prefix, unlike writeFileNow, to choose between the full-storage and the generic
			// message.
			Write.writeErrLog( "writeFileFormatVersion1()", e );
			mSSA.closeIndeterminateProgressDialog();
			if ( "No space left on device".equals( e.getMessage() ) ) {
				mSSA.showError( "Storage location appears to be full. If you believe this is incorrect, please contact the developer." );
			}
			else {
				mSSA.showError( "Error occurred while writing file: " + mWritingFilename );
			}
			mWritingFilename = "";
			mWritingContents = "";
		}
	}
		/**
		 * Writes the header for the current format version, then appends one record per non-empty
		 * cell: row, column and Cell.getString(), each followed by a newline, so row 0, column 2
		 * starts with "0\n2\n". Records collect in a StringBuilder and are flushed in append mode
		 * once it holds minChunkSize characters or the last cell is reached.
		 */
		private static void writeFileFormatVersion2andUp( String filePath ) {
		try {
			Table table = mSSA.getTable();
			int numRows = table.getNumRows();
			// Zero rows throws into the generic error path before any file is opened.
			if ( numRows == 0 )
				throw new Exception( "Table appears to be empty during writing.  An exception should have just occurred higher in call-stack too." );
			int numCols = table.getNumCols();
			// Here: Write directly to the destination file

			byte contentBytes[];
			String contents = "";
			contents += generateFileFormatVersion2AndUpHeader();
			File dataFile = new File( filePath );
			if ( mWritingTempFile ) {
				dataFile.deleteOnExit();
			}
	
			// Opened without append, so an existing file is replaced by the header and the chunks
			// below extend it.
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( dataFile ) );
			contentBytes = contents.getBytes();
			bos.write( contentBytes, 0, contentBytes.length );
			bos.flush();
			bos.close();
	
			int minChunkSize = FILE_WRITE_MIN_CHUNK_SIZE;
			StringBuilder contentsSB = new StringBuilder( minChunkSize ); 
			int lastSavedRow = -1, lastSavedCol = -1;
			for ( int row=0; row<numRows; row++ ) {
				for ( int col=0; col<numCols; col++ ) {
					try {
						Cell cell = table.getCell( row, col, false );
						if ( cell != null ) {
							String serialization = cell.getString();
							if ( serialization.length() > 0 ) {
								contentsSB.append( row );
								contentsSB.append( '\n' );
								contentsSB.append( col );
								contentsSB.append( '\n' );
								contentsSB.append( serialization );
								contentsSB.append( '\n' );
							}
						}
					}
					catch ( OutOfMemoryError e ) {
						// Each out-of-memory error halves the flush threshold so later chunks stay
						// smaller.
						minChunkSize /= 2;
						if ( minChunkSize < FILE_WRITE_MIN_MIN_CHUNK_SIZE ) {
							// Below the floor, whatever is still buffered is appended and the save
							// stops with a fatal error, leaving a file without the remaining
							// cells.
							mSSA.showFatalError( "Out of memory error prevented saving the entire file, although some or most of the rows may have been successfully saved. Please bear in mind that Android devices are generally much weaker than conventional computers and may not be able to process large tables." );
							contentBytes = contentsSB.toString().getBytes();
							bos = new BufferedOutputStream( new FileOutputStream( dataFile, true ) );
							bos.write( contentBytes, 0, contentBytes.length );
							bos.flush();
							bos.close();
							contentsSB.setLength(0);
							return;
						}

						// Discard the unsaved builder contents and retry with the smaller chunk size
						if ( lastSavedRow == -1 ) {
							// Nothing saved yet: start over at the first cell
							row = 0;
							// col is set one below its target because continue runs col++ next, so
							// -1 restarts at column 0 of row 0.
							col = -1;
						}
						else {
							// Resume right after the last saved cell
							row = lastSavedRow;
							// Resumes at the cell after the last flushed one; if that was the last
							// column, col++ ends the inner loop and the next row begins.
							col = lastSavedCol;
						}
						// Cells buffered since the last flush are dropped and rebuilt from the
						// resume point, so none is written twice or skipped.
						contentsSB.setLength(0);
						continue;
					}
		
					// The last-cell test flushes the tail even when it is shorter than
					// minChunkSize, and it also fires when that last cell is null or empty.
					if ( contentsSB.length() >= minChunkSize || ( row == numRows - 1 && col == numCols - 1 ) ) {
						contentBytes = contentsSB.toString().getBytes();
						// A fresh append-mode stream for each chunk; finally closes it even when
						// the write throws.
						bos = new BufferedOutputStream( new FileOutputStream( dataFile, true ) );
						try {
							bos.write( contentBytes, 0, contentBytes.length );
							bos.flush();
						}
						finally {
							bos.close();
						}
						contentsSB.setLength(0);
						// Resume point for the out-of-memory retry above.
						lastSavedRow = row;
						lastSavedCol = col;
					}
				}
				// Progress is per row and 1-based, matching the dialog maximum of numRows.
				if ( mShowProgressDialog )
					mSSA.setDeterminateProgressDialogProgress( row + 1 );
	
				// Cancellation is checked once per row and leaves a partly written file.
				if ( mSSA.getFatalOperationCancelation() )
					return;
			}
		}
		catch ( OutOfMemoryError e ) {
			// An OutOfMemoryError outside the per-cell catch, during the header or a flush, ends
			// up here.
			Write.writeErrLog( "writeFileFormatVersion2andUp()", e );
			mSSA.showError( mSSA.getString(R.string.outOfMemoryError) );
		}
		catch ( Exception e ) {
			Write.writeErrLog( "writeFileFormatVersion2andUp()", e );
			// Uses the same full-storage test as writeFileFromString; the file keeps whatever was
			// already written.
			if ( "No space left on device".equals( e.getMessage() ) ) {
				mSSA.showError( "Storage location appears to be full. If you believe this is incorrect, please contact the developer." );
			}
			else {
				mSSA.showError( "Error occurred while writing file: " + mWritingFilename );
			}
		}
	}

	/**
	 * Picks the header by PreferencesActivity.mFileFormatVersion: 2 and 3 share one, 4 to 7 add
	 * column widths, and any other value, including 1 or below and 8 or above, gets the version 8
	 * header with scroll and freeze state. Each larger header starts with the smaller one.
	 */
	private static String generateFileFormatVersion2AndUpHeader() throws Exception {
		if ( PreferencesActivity.mFileFormatVersion == 2 )
			return generateFileFormatVersion2and3Header();
		else if ( PreferencesActivity.mFileFormatVersion == 3 )
			return generateFileFormatVersion2and3Header();
		else if ( PreferencesActivity.mFileFormatVersion >= 4  && PreferencesActivity.mFileFormatVersion <= 7 )
			return generateFileFormatVersion4Through7Header();
		else
			return generateFileFormatVersion8AndUpHeader();
	}
		/**
		 * Three lines: format version, row count and column count; version 3 with 10 rows and 4
		 * columns gives "3\n10\n4\n".
		 */
		private static String generateFileFormatVersion2and3Header() throws Exception {
			Table table = mSSA.getTable();
			int numRows = table.getNumRows();
			if ( numRows == 0 )
				throw new Exception( "Table appears to be empty during writing." );
			String header = "";
			header += PreferencesActivity.mFileFormatVersion + "\n";
			header += numRows + "\n";
			int numCols = table.getNumCols();
			header += numCols + "\n";
			return header;
		}
		/**
		 * Adds one line of widths from getColWidth(col, true), separated by tabs with no trailing
		 * tab: widths 100 and 80 give "100\t80\n".
		 */
		private static String generateFileFormatVersion4Through7Header() throws Exception {
			String header = generateFileFormatVersion2and3Header();
			Table table = mSSA.getTable();
			int numCols = table.getNumCols();
			for ( int col=0; col<numCols; col++ ) {
				int colWidth = mSSA.getColWidth( col, true );
				header += colWidth;
				if ( col < numCols - 1 )
					header += "\t";
			}
			header += "\n";
			return header;
		}
		/**
		 * Adds four lines: the first two values from getScrollPxUL(), then freeze rows and freeze
		 * columns, each as "1" or "0".
		 */
		private static String generateFileFormatVersion8AndUpHeader() throws Exception {
			String header = generateFileFormatVersion4Through7Header();
			int scrollPos[] = mSSA.getScrollPxUL();
			header += scrollPos[0] + "\n";
			header += scrollPos[1] + "\n";
			header += mSSA.getFreezeRows() ? "1" : "0";
			header += "\n";
			header += mSSA.getFreezeCols() ? "1" : "0";
			header += "\n";
			return header;
		}

	/** Massages text in order to describe it as a CSV field.
	 * @param field String to be massaged for CSV file compatibility.
	 * @return Correctly formatted field.
	 */
	private static String generateCSVField( String field ) {
		// Trims the text, then wraps it in double quotes only when it holds a comma, newline or
		// double quote, doubling each inner quote: a"b becomes "a""b". Tabs do not trigger
		// quoting, even in the tab-delimited export that also uses this.
		String s = field.trim();
		if ( s.contains(",") || s.contains("\n") || s.contains("\"") )
			return "\"" + s.replace("\"", "\"\"") + "\"";
		else
			return s;
	}

	/**
	 * Builds the format 1 body: one line per row, cells joined by tabs and trimmed, with
	 * evalFormulas choosing the displayed string over the literal. A null cell adds nothing, so it
	 * shows as two adjacent tabs, while a present but empty cell becomes a single space.
	 */
	public static String tableToSHSP_ffv1_String( Table table, boolean evalFormulas ) {
		String tableStr = "";
		int numRows = table.getNumRows();
		// The column count is read only when there are rows; a zero-row table yields "".
		int numCols = numRows > 0 ? table.getNumCols() : 0;
		for ( int row=0; row<numRows; row++ ) {
			for ( int col=0; col<numCols; col++ ) {
				Cell cell = table.getCell( row, col, false );
				if ( cell != null ) {
					String cellStr;
					if ( evalFormulas )
						cellStr = cell.getDisplayStr(false).trim();
					else
						cellStr = cell.getLiteralStr().trim();
					if ( cellStr.length() > 0 ) {
						tableStr += cellStr;
					}
					else {
						// An empty in the middle of text will produce two tabs in row with nothing between them.
						// We'll represent an empty with a simple space so that it can be handled as its own non-empty string
						// when read back in.
						tableStr += ' ';
					}
				}

				if ( col < numCols - 1 )
					tableStr += '\t';
			}
			tableStr += '\n';
		}
		return tableStr;
	}

	/**
	 * Walks the table like the format 1 body, but every cell passes through generateCSVField and
	 * null or empty cells become "", so each row has exactly numCols fields: "a", an empty cell
	 * and a null cell with ',' give a,"","" and a newline. The tab export reuses this with '\t'.
	 */
	public static String tableToCSVString( Table table, boolean evalFormulas, char delimiter ) {
		String tableStr = "";
		int numRows = table.getNumRows();
		int numCols = numRows > 0 ? table.getNumCols() : 0;
		for ( int row=0; row<numRows; row++ ) {
			for ( int col=0; col<numCols; col++ ) {
				Cell cell = table.getCell( row, col, false );
				if ( cell != null ) {
					String cellStr;
					if ( evalFormulas )
						cellStr = cell.getDisplayStr(false).trim();
					else
						cellStr = cell.getLiteralStr().trim();
					if ( cellStr.length() > 0 ) {
						tableStr += generateCSVField( cellStr );
					}
					else {
						tableStr += "\"\"";
					}
				}
				else
					tableStr += "\"\"";

				if ( col < numCols - 1 )
					tableStr += delimiter;
			}
			tableStr += '\n';
		}
		return tableStr;
	}
	
	/**
	 * Wraps the table in a fixed HTML 4.01 page with one TR per row and one TD per column; null
	 * and empty cells become empty TDs so the columns stay aligned.
	 */
	public static String tableToHTMLString( Table table, boolean evalFormulas ) {
		String tableStr = "";
		tableStr += "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n";
		tableStr += "<HTML>\n<HEAD>\n<TITLE>Shead Spreet Table</TITLE>\n</HEAD>\n<BODY>\n";
		tableStr += "<TABLE BORDER=1 CELLSPACING=2 CELLPADDING=5>\n";
		int numRows = table.getNumRows();
		int numCols = numRows > 0 ? table.getNumCols() : 0;
		for ( int row=0; row<numRows; row++ ) {
			tableStr += "\t<TR>\n";
			for ( int col=0; col<numCols; col++ ) {
				Cell cell = table.getCell( row, col, false );
				if ( cell != null ) {
					String cellStr;
					if ( evalFormulas )
						cellStr = cell.getDisplayStr(false).trim();
					else
						cellStr = cell.getLiteralStr().trim();
					if ( cellStr.length() > 0 ) {
						// "&" is escaped first, so the "&" inside the later "&lt;" and "&gt;"
						// entities is not escaped again.
						cellStr = cellStr.replace( "&", "&amp;" );
						cellStr = cellStr.replace( "<", "&lt;" );
						cellStr = cellStr.replace( ">", "&gt;" );
						tableStr += "\t\t<TD>" + cellStr + "</TD>\n";
					}
					else {
						tableStr += "\t\t<TD></TD>\n";
					}
				}
				else
					tableStr += "\t\t<TD></TD>\n";
			}
			tableStr += "\t</TR>\n";
		}
		tableStr += "</TABLE>\n</BODY>\n</HTML>\n";
		return tableStr;
	}

	/**
	 * Builds a format 1 file: a "1.0" line, the row count, the column count, then the
	 * tab-separated body with literal, unevaluated cell text.
	 */
	public static String tableToSHSP_ffv1( Table table ) {
		int numRows = table.getNumRows();
		int numCols = (numRows > 0) ? table.getNumCols() : 0;
		String fileStr = "";
		fileStr += "1.0\n";
		fileStr += Integer.toString( numRows ) + "\n";
		fileStr += Integer.toString( numCols ) + "\n";
		fileStr += tableToSHSP_ffv1_String( table, false );
		return fileStr;
	}

	/**
	 * Non-temp exports get the "export" tag and a counter-suffixed unique name; temp exports use
	 * the "email" tag and overwrite an earlier temp file of the same name. The write is
	 * synchronous, so the toast follows a finished write attempt.
	 */
	public static void exportTabFile( boolean evalFormulas, boolean temp ) {
		String tablename = mSSA.getTableName();
		if ( !temp ) {
			mImportExportFilename = Read.tablenameToFilename( tablename, "export", "txt" );
			mImportExportFilename = generateUniqueFilename( mImportExportFilename );
		}
		else {
			mImportExportFilename = Read.tablenameToFilename( tablename, "email", "txt" );
		}
		String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, '\t' );
		writeFile( mImportExportFilename, tableStr, temp, false );
		mSSA.showToast( "Exported to " + mImportExportFilename, false );
	}
	
	/**
	 * Same flow as exportTabFile, with ',' as the delimiter and a .csv extension.
	 */
	public static void exportCommaFile( boolean evalFormulas, boolean temp ) {
		String tablename = mSSA.getTableName();
		if ( !temp ) {
			mImportExportFilename = Read.tablenameToFilename( tablename, "export", "csv" );
			mImportExportFilename = generateUniqueFilename( mImportExportFilename );
		}
		else {
			mImportExportFilename = Read.tablenameToFilename( tablename, "email", "csv" );
		}
		String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, ',' );
		writeFile( mImportExportFilename, tableStr, temp, false );
		mSSA.showToast( "Exported to " + mImportExportFilename, false );
	}
	
	/**
	 * Same flow as exportTabFile, with the HTML body and a .html extension.
	 */
	public static void exportHtmlFile( boolean evalFormulas, boolean temp ) {
		String tablename = mSSA.getTableName();
		if ( !temp ) {
			mImportExportFilename = Read.tablenameToFilename( tablename, "export", "html" );
			mImportExportFilename = generateUniqueFilename( mImportExportFilename );
		}
		else {
			mImportExportFilename = Read.tablenameToFilename( tablename, "email", "html" );
		}
		String tableStr = tableToHTMLString( mSSA.getTable(), evalFormulas );
		writeFile( mImportExportFilename, tableStr, temp, false );
		mSSA.showToast( "Exported to " + mImportExportFilename, false );
	}
	
	/**
	 * Squared Euclidean distance in RGB, with no square root because only comparisons matter:
	 * (10,20,30) against (13,24,30) gives 9 + 16 + 0 = 25.
	 */
	public static int determineColorDifference( int r1, int g1, int b1, int r2, int g2, int b2 ) {
		return (int) Math.round( Math.pow((r1-r2),2) + Math.pow((g1-g2),2) + Math.pow((b1-b2),2) );
	}
	
	public static Colour findNearestExcelColor( int color, Map<Integer,Colour> closestColours ) { // Picks the nearest of jxl's predefined Excel colours, caching results per color
		Colour closestColour;
		// Each distinct colour int is matched once per export; later cells with the same colour
		// read the cached Colour.
		if ( !closestColours.containsKey(color) ) {
			// Alpha is ignored; only the red, green and blue parts are compared.
			int r = Color.red( color );
			int g = Color.green( color );
			int b = Color.blue( color );
			Colour[] colours = Colour.getAllColours();
			int minDiff = -1;
			closestColour = Colour.UNKNOWN;
			for ( Colour colour : colours ) {
				RGB rgb = colour.getDefaultRGB();
				int diff = determineColorDifference( r, g, b, rgb.getRed(), rgb.getGreen(), rgb.getBlue() );
				// Strict less-than means that on a tie the earliest colour in
				// Colour.getAllColours() wins.
				if ( minDiff == -1 || diff < minDiff ) {
					minDiff = diff;
					closestColour = colour;
				}
			}
			closestColours.put( color, closestColour );
		}
		else {
			closestColour = closestColours.get( color );
		}
		return closestColour;
	}
	
	/**
	 * Builds an .xls file with jxl on a worker thread: one sheet, column widths scaled from the
	 * app's, and one jxl cell per written cell with font, colours and a hairline grey border.
	 * Non-temp exports show a determinate dialog updated per row; temp exports show an
	 * indeterminate one and block the caller until the thread ends, so the file exists before an
	 * email attaches it.
	 */
	public static void exportExcelFile( boolean evalFormulas, boolean temp ) {
		if ( !temp ) {
			mSSA.showDeterminateProgressDialog( "Exporting file..." );
			mSSA.setDeterminateProgressDialogMax( mSSA.getNumRows() );
			mSSA.setDeterminateProgressDialogProgress( 0 );
		}
		else {
			mSSA.showIndeterminateProgressDialog( "Exporting temp file for email attachment...", true );
		}
		String tablename = mSSA.getTableName();
		if ( !temp ) {
			mImportExportFilename = Read.tablenameToFilename( tablename, "export", "xls" );
			mImportExportFilename = generateUniqueFilename( mImportExportFilename );
		}
		else {
			mImportExportFilename = Read.tablenameToFilename( tablename, "email", "xls" );
		}
		// Stored in a static field because the worker thread reads it.
		mEvalFormulas = evalFormulas;

		Thread t = new Thread(new Runnable() {
            @Override
			public void run() {

				createPubDir( mSSA, false );
				// isEmail chooses which dialog to update and close, so it has to match the one
				// opened above; for temp exports that depends on the filename ending in
				// "email.xls".
				boolean isEmail = mImportExportFilename.endsWith( "email.xls" );
				
				try {
					// The workbook file goes into the public directory as it stands after
					// createPubDir, which may have switched to the fallback.
					mWritableWorkbook = Workbook.createWorkbook( new File(Read.mPublicPath + mImportExportFilename) );
					WritableSheet sheet = mWritableWorkbook.createSheet( "SheadSpreet", 0 );
					int numCols = mSSA.getNumCols();
					{
						for ( int c=0; c<numCols; c++ ) { // set up column widths according to those in SheadSpreet
							int colWidth = mSSA.getColWidth( c, true );
							// Widths are divided by half the text size in integer arithmetic:
							// width 120 with text size 20 gives 120 / 10 = 12 for setColumnView.
							colWidth /= (PreferencesActivity.mTextSize / 2);
							sheet.setColumnView( c, colWidth );
						}
					}
					
					Table table = mSSA.getTable();
					int r, cNative;
					Cell cell;
					Map<Integer,Colour> closestColours = new HashMap<Integer,Colour>();
					String str;
	
					// mExcelTextSizeScale is a percentage, and text sizes are divided by it as a
					// fraction: size 20 at scale 200 becomes 20 / 2.0 = 10 points, rounded to the
					// nearest integer.
					double excelTextSizeScaler = PreferencesActivity.mExcelTextSizeScale / 100.0;
	
					int numRows = mSSA.getNumRows();
					for ( r=0; r<numRows; r++ ) {
						for ( cNative=0; cNative<numCols; cNative++ ) {
							cell = table.getCell( r, cNative, false );
							if ( cell != null ) {
								CellAppearance appearance = cell.getCellAppearance();
								boolean autoColor = appearance.getAutoColorState();
								// Auto-coloured cells with empty text are left out of the sheet,
								// while empty cells with explicit colours are still written so
								// their background shows.
								if ( autoColor && cell.getLiteralStr().length()==0 ) // skip empty auto-colored cells
									continue;

	
								Colour bgColour;
								// Auto colour means the default background with no fill and
								// automatic text colour; otherwise both colours are matched to the
								// nearest Excel palette colour and the background is filled solid.
								if ( autoColor )
									bgColour = Colour.DEFAULT_BACKGROUND;
								else
									bgColour = findNearestExcelColor( appearance.getBackgroundColor(), closestColours );
								Pattern bgPattern;
								if ( autoColor )
									bgPattern = Pattern.NONE;
								else
									bgPattern = Pattern.SOLID;
								int textSize = (int)Math.round( (double)appearance.getTextSize() / excelTextSizeScaler );
								WritableFont.FontName fontname;
								// Serif text maps to Times and all other text to Arial.
								if ( appearance.getSerif() )
									fontname = WritableFont.TIMES;
								else
									fontname = WritableFont.ARIAL;
								boolean bold = appearance.getBold();
								boolean italic = appearance.getItalic();
								WritableFont font = new WritableFont( fontname, textSize, bold ? WritableFont.BOLD : WritableFont.NO_BOLD, italic );
								Colour textColour;
								if ( autoColor )
									textColour = Colour.AUTOMATIC;
								else
									textColour = findNearestExcelColor( appearance.getTextColor(), closestColours );
								font.setColour( textColour );
								WritableCellFormat cellFormat;
								Label label;
								jxl.write.Formula formula;
								jxl.write.Number number;
								DateTime dateTime;
								// The cell type decides the jxl cell: text becomes a Label,
								// numbers become Numbers with percent, plain or currency formats,
								// and good formulas become either evaluated values or jxl Formulas
								// depending on mEvalFormulas.
								if ( cell.getCellType() == Cell.CellType.TEXT ) {
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									str = cell.getLiteralStr().trim();
									label = new Label( cNative, r, str, cellFormat );
									sheet.addCell( label );
								}
								else if ( cell.getCellType() == Cell.CellType.NUMBER ) {
									double num = cell.getNum();
									char currencySign = cell.getCurrencySign();
									// Percentage is checked before currency, so a percentage cell
									// that also has a currency sign gets the percent format.
									if ( cell.getIsPercentage() ) {
										cellFormat = new WritableCellFormat( font, NumberFormats.PERCENT_FLOAT );
										cellFormat.setBackground( bgColour, bgPattern );
										cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
										number = new jxl.write.Number( cNative, r, num, cellFormat );
										sheet.addCell( number );
									}
									else if ( currencySign == Cell.CURRENCY_CHAR_NONE ) {
										cellFormat = new WritableCellFormat( font );
										cellFormat.setBackground( bgColour, bgPattern );
										cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
										number = new jxl.write.Number( cNative, r, num, cellFormat );
										sheet.addCell( number );
									}
									else {
										// One Excel number-format string for each supported
										// currency sign, with thousands grouping and two decimals.
										NumberFormat currencyFormat = null;
										if ( currencySign == '$' )
											currencyFormat = new NumberFormat( "[$$-409] #,###.00", NumberFormat.COMPLEX_FORMAT ); // US English
										else if ( currencySign == '¢' )
											currencyFormat = new NumberFormat( "¢ #,###.00", NumberFormat.COMPLEX_FORMAT );
										else if ( currencySign == '£' )
											currencyFormat = new NumberFormat( "£ #,###.00", NumberFormat.COMPLEX_FORMAT );
										else if ( currencySign == '€' )
											currencyFormat = new NumberFormat( "[$€-2] #,###.00", NumberFormat.COMPLEX_FORMAT );
										else if ( currencySign == '¥' )
											currencyFormat = new NumberFormat( "[$¥-411] #,###.00", NumberFormat.COMPLEX_FORMAT );
										cellFormat = new WritableCellFormat( font, currencyFormat );
										cellFormat.setBackground( bgColour, bgPattern );
										cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
										number = new jxl.write.Number( cNative, r, num, cellFormat );
										sheet.addCell( number );
									}
								}
								else if ( cell.getCellType() == Cell.CellType.FORMULA_GOOD ) {
									// A non-null formCal marks a formula result that carries a
									// calendar format.
									Formula.FormattedCalendar formCal = cell.getFormCal();
									if ( formCal == null ) {
										cellFormat = new WritableCellFormat( font );
										cellFormat.setBackground( bgColour, bgPattern );
										cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
										// With evaluation the cached number from getNum() is
										// written; otherwise the formula text goes to jxl.
										if ( mEvalFormulas ) {
											double num = cell.getNum();
											number = new jxl.write.Number( cNative, r, num, cellFormat );
											sheet.addCell( number );
										}
										else {
											str = cell.getLiteralStr().trim();
											// Drops the first character of the trimmed literal and
											// gives the rest to jxl as the formula expression.
											str = str.substring( 1, str.length() );
											formula = new jxl.write.Formula( cNative, r, str, cellFormat );
											sheet.addCell( formula );
										}
									}
									else {
										// Date, time and date-time results get matching Excel
										// formats; with evaluation the stored time is written as a
										// DateTime, otherwise the formula text is written with
										// that format.
										if ( formCal.getFormat() == Formula.FormattedCalendar.Format.DATE || formCal.getFormat() == Formula.FormattedCalendar.Format.TIME || formCal.getFormat() == Formula.FormattedCalendar.Format.DATE_TIME ) {
											if ( formCal.getFormat() == Formula.FormattedCalendar.Format.DATE )
												cellFormat = new WritableCellFormat( font, DateFormats.DEFAULT );
											else if ( formCal.getFormat() == Formula.FormattedCalendar.Format.TIME )
												cellFormat = new WritableCellFormat( font, DateFormats.FORMAT8 );
											else if ( formCal.getFormat() == Formula.FormattedCalendar.Format.DATE_TIME ) {
												// Date-time results use this custom pattern, since
												// none of the predefined DateFormats constants used
												// here covers both date and time with seconds.
												DateFormat customDateFormat = new DateFormat ("M/d/yy H:mm:ss");
												cellFormat = new WritableCellFormat( font, customDateFormat );
											}
											else
												cellFormat = new WritableCellFormat( font );
											cellFormat.setBackground( bgColour, bgPattern );
											cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
											if ( mEvalFormulas ) {
												dateTime = new DateTime( cNative, r, formCal.getTime(), cellFormat );
												sheet.addCell( dateTime );
											}
											else {
												str = cell.getLiteralStr().trim();
												str = str.substring( 1, str.length() );
												formula = new jxl.write.Formula( cNative, r, str, cellFormat );
												sheet.addCell( formula );
											}
										}
										else {
											// Other calendar formats: with evaluation the text
											// from formCal.toString() goes in as a Label; without
											// it the formula is written with the FORMAT8 time
											// format.
											if ( mEvalFormulas ) {
												cellFormat = new WritableCellFormat( font );
												cellFormat.setBackground( bgColour, bgPattern );
												cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
												label = new Label( cNative, r, formCal.toString(), cellFormat );
												sheet.addCell( label );
											}
											else {
												cellFormat = new WritableCellFormat( font, DateFormats.FORMAT8 );
												cellFormat.setBackground( bgColour, bgPattern );
												cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
												str = cell.getLiteralStr().trim();
												str = str.substring( 1, str.length() );
												formula = new jxl.write.Formula( cNative, r, str, cellFormat );
												sheet.addCell( formula );
											}
										}
									}
								}
								else if ( cell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION ) {
									// Formulas naming an unknown function are still written as jxl
									// Formulas from their text, and cycle formulas below are
									// treated the same; wrong argument counts and bad formulas
									// become Labels holding their full literal.
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									str = cell.getLiteralStr().trim();
									str = str.substring( 1, str.length() );
									formula = new jxl.write.Formula( cNative, r, str, cellFormat );
									sheet.addCell( formula );
								}
								else if ( cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE ) {
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									str = cell.getLiteralStr().trim();
									str = str.substring( 1, str.length() );
									formula = new jxl.write.Formula( cNative, r, str, cellFormat );
									sheet.addCell( formula );
								}
								else if ( cell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS ) {
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									str = cell.getLiteralStr().trim();
									label = new Label( cNative, r, str, cellFormat );
									sheet.addCell( label );
								}
								else if ( cell.getCellType() == Cell.CellType.FORMULA_BAD ) {
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									str = cell.getLiteralStr().trim();
									label = new Label( cNative, r, str, cellFormat );
									sheet.addCell( label );
								}
								else {
									// Any other cell type falls back to a Label with its literal
									// text.
									cellFormat = new WritableCellFormat( font );
									cellFormat.setBackground( bgColour, bgPattern );
									cellFormat.setBorder( Border.ALL, BorderLineStyle.HAIR, Colour.GRAY_50 );
									
									str = cell.getLiteralStr().trim();
									label = new Label( cNative, r, str, cellFormat );
									sheet.addCell( label );
								}
							} // if cell not empty
						} // for each column
						// Progress is updated only for non-temp exports, which own the determinate
						// dialog.
						if ( !isEmail )
							mSSA.setDeterminateProgressDialogProgress( r + 1 );
					} // for each row
	
					// write() and close() commit the workbook; the field is then nulled so the
					// cleanup below does not close it a second time.
					mWritableWorkbook.write();
					mWritableWorkbook.close();
					mWritableWorkbook = null;
					if ( !isEmail )
						mSSA.closeDeterminateProgressDialog();
					else
						mSSA.closeIndeterminateProgressDialog();
					mSSA.showToast( "Exported to " + mImportExportFilename, false );
				}
				catch ( OutOfMemoryError e ) {
					// Out of memory closes the dialog and shows the shared message without writing
					// to the error log.
					if ( !isEmail )
						mSSA.closeDeterminateProgressDialog();
					else
						mSSA.closeIndeterminateProgressDialog();
					mSSA.showError( mSSA.getString(R.string.outOfMemoryError) );
				}
				catch ( Exception e ) {
					writeErrLog( "exportExcelFile()", e );
					if ( !isEmail )
						mSSA.closeDeterminateProgressDialog();
					else
						mSSA.closeIndeterminateProgressDialog();
					boolean handled = false;
					// Uses the same exact-class and exact-text storage-full test as writeFileNow.
					if ( e.getClass() == IOException.class ) {
						String str = e.toString();
						if ( str.equals("java.io.IOException: No space left on device") ) {
							mSSA.showError( "Your SD card (or other storage) appears to be full.  File-save failed." );
							handled = true;
						}
					}
					if ( !handled ) {
						mSSA.showExceptionError( "Excel export failed. Sometimes when this happens, simply trying again solves the problem. Give it a shot.\n\nI am working on this problem and appreciate your patience.", e );
					}
				}
				// Runs after both success and failure and closes a workbook left open when an
				// exception struck before close().
				try {
					if ( mWritableWorkbook != null )
						mWritableWorkbook.close(); // In case it didn't get closed before
				}
				catch ( Exception e2 ) {
					writeErrLog( "exportExcelFile() close workbook after clean export", e2 );
				}
				mWritableWorkbook = null;
			}
		});
		t.start();
		// Only temp exports wait; join blocks the calling thread until the worker ends, including
		// its dialog and toast calls.
		if ( temp == true ) {
			try {
				t.join(); // blocks until thread t dies
			}
			catch ( Exception e ) {
				writeErrLog( "exportExcelFile() t.join()", e );
			}
		}
	}
	
	/**
	 * Sends the table as the message body through a chooser; mimeType tells the receiving apps how
	 * to treat the text. A missing handler is logged and reported to the user.
	 */
	public static void sendInlineEmail( String subject, String body, String mimeType ) {
		Intent sendIntent = new Intent( Intent.ACTION_SEND );
		sendIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
		sendIntent.putExtra( Intent.EXTRA_TEXT, body );
		sendIntent.setType( mimeType );
		try {
			mSSA.startActivity( Intent.createChooser(sendIntent, "Email:") );
		}
		catch ( ActivityNotFoundException e ) {
			writeErrLog( "sendInlineEmail()", e );
			mSSA.showError( "Failed to find an email app that could process this message. Try the K-9 app on the Market. If you are certain you have this app installed, please report this as a bug to the developer." );
		}
	}

	private static void sendAttachmentEmail( String subject, String body, String uri, String mimeType ) {
		Intent sendIntent = new Intent( Intent.ACTION_SEND );
		sendIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
		sendIntent.putExtra( Intent.EXTRA_TEXT, body );
		sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse(uri) );
		sendIntent.setType( mimeType );
		try {
			mSSA.startActivity( Intent.createChooser(sendIntent, "Email:") );
		}
		catch ( ActivityNotFoundException e ) {
			writeErrLog( "sendAttachmentEmail()", e );
			mSSA.showError( "Failed to find an email app that could process this message. Try the K-9 app on the Market. If you are certain you have this app installed, please report this as a bug to the developer." );
		}
	}
	/**
	 * Always writes a .txt temp file with the "email" tag and sends it as text/plain, whatever
	 * format the body has. The write is synchronous, so the existence check sees its result.
	 */
	private static void sendTabCommaOrHTMLAttachmentEmail( String subject, String body, String tableStr ) {
		String filename = Read.tablenameToFilename( mSSA.getTableName(), "email", "txt" );
		Write.writeFile( filename, tableStr, true, false );
		// Turned into a URI and back into a File so the check uses the same path the attachment
		// carries; a malformed URI goes to the catch and shows the same storage message.
		String uriDesc = "file://" + Read.mPublicPath + filename;
		try {
			URI uri = new URI( uriDesc );
			File file = new File( uri );
			if ( !file.exists() ) {
				mSSA.showError( "An error occurred while saving the file for export.  Are you sure your SD card isn't full?" );
			}
			else
				sendAttachmentEmail( subject, body, uriDesc, "text/plain" );
		}
		catch ( Exception e ) {
			mSSA.showError( "An error occurred while saving the file for export.  Are you sure your SD card isn't full?" );
		}
	}

	public static void exportTabEmail( boolean evalFormulas ) {
		// A setting of zero sends the table inline; any other value sends it as an attachment.
		if ( PreferencesActivity.mSendEmailAttachments == 0 ) {
			String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, '\t' );
			sendInlineEmail( "Shead Spreet Table", tableStr, "text/plain" );
		}
		else {
			String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, '\t' );
			sendTabCommaOrHTMLAttachmentEmail( "Shead Spreet Table", "Tab-delimited file is attached", tableStr );
		}
	}

	public static void exportCommaEmail( boolean evalFormulas ) {
		if ( PreferencesActivity.mSendEmailAttachments == 0 ) {
			String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, ',' );
			sendInlineEmail( "Shead Spreet Table", tableStr, "text/csv" );
		}
		else {
			String tableStr = tableToCSVString( mSSA.getTable(), evalFormulas, ',' );
			sendTabCommaOrHTMLAttachmentEmail( "Shead Spreet Table", "Comma-delimited (CSV) file is attached", tableStr );
		}
	}

	public static void exportHtmlEmail( boolean evalFormulas ) {
		if ( PreferencesActivity.mSendEmailAttachments == 0 ) {
			String tableStr = tableToHTMLString( mSSA.getTable(), evalFormulas );
			sendInlineEmail( "Shead Spreet Table", tableStr, "text/html" );
		}
		else {
			String tableStr = tableToHTMLString( mSSA.getTable(), evalFormulas );
			sendTabCommaOrHTMLAttachmentEmail( "Shead Spreet Table", "HTML file is attached", tableStr );
		}
	}

	/**
	 * Attaches whatever mImportExportFilename names, so exportNativeEmail or exportExcelFile must
	 * have set it just before. A missing file is reported as a possibly full card.
	 */
	private static void exportNativeOrExcelEmail( String body ) {
		String uriDesc = "file://" + Read.mPublicPath + mImportExportFilename;
		try {
			URI uri = new URI( uriDesc );
				File file = new File( uri );
				if ( !file.exists() ) {
					mSSA.showError( "An error occurred while saving the file for export.  Are you sure your SD card isn't full?" );
				}
				else
					sendAttachmentEmail( "Shead Spreet Table", body, uriDesc, "text/plain" );
		}
		catch ( Exception e ) {
			mSSA.showError( "An error occurred while saving the file for export.  Are you sure your SD card isn't full?" );
		}
	}

	/**
	 * The temp filename tag combines "email_", the current version tail and "_shsp", with no
	 * extension. Version 1 builds the whole file as a string, while versions 2 and up pass empty
	 * contents, which makes writeFileNow serialize the live table with its header.
	 */
	public static void exportNativeEmail( boolean evalFormulas )                                               {
		String tablename = mSSA.getTableName();
		mImportExportFilename = Read.tablenameToFilename( tablename, "email_" + PreferencesActivity.mFileFormatVersionTail + "_shsp", "" );
		if ( PreferencesActivity.mFileFormatVersion == 1 ) {
			Table table = mSSA.getTable();
			String tableStr = Write.tableToSHSP_ffv1( table );
			writeFile( mImportExportFilename, tableStr, true, false );
		}
		else if ( PreferencesActivity.mFileFormatVersion >= 2 )  {
			writeFile( mImportExportFilename, "", true, false );
		}
	
		exportNativeOrExcelEmail( "Shead Spreet file is attached" );
	}
	
	/**
	 * exportExcelFile with temp set joins its worker, so the .xls file is finished or has failed
	 * by the time the attachment step looks for it.
	 */
	public static void exportExcelEmail( boolean evalFormulas ) {
		exportExcelFile( evalFormulas, true );
		exportNativeOrExcelEmail( "Excel file is attached" );
	}
	
	/**
	 * Logs in with a form POST to the account login endpoint and reads the "Auth" value from the
	 * key=value lines of the reply. If a value is found, it posts a CSV body to the document feed
	 * with that value as the Authorization header. Only ClientProtocolException and IOException
	 * are caught.
	 */
	public static void exportTabGoogleDocs( boolean evalFormulas ) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost( "https://www.google.com/accounts/ClientLogin" );

		// Log in to obtain an auth token
        try {
			// Form fields for the login request; UrlEncodedFormEntity encodes them as the POST
			// body.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 2 );
			nameValuePairs.add( new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE") );
			nameValuePairs.add( new BasicNameValuePair("Email", "user@mail.example") );
			nameValuePairs.add( new BasicNameValuePair("Passwd", "PASSWORD_PLACEHOLDER") );
			nameValuePairs.add( new BasicNameValuePair("service", "wise") );
			nameValuePairs.add( new BasicNameValuePair("source", "AppMaker-SheadSpreet-" + SplashScreenActivity.mSplashScreenAppVersionName) );
			httppost.setEntity( new UrlEncodedFormEntity(nameValuePairs) );

    		int statuscode;
			HttpResponse response = httpclient.execute( httppost );
    		StatusLine statusline = response.getStatusLine();
    		// Each later step needs the one before it: a status line, then 200 OK, then a response
    		// entity.
    		if ( statusline != null ) {
    			statuscode = statusline.getStatusCode();
    		    if ( statuscode == HttpStatus.SC_OK ) {
    		        HttpEntity entity = response.getEntity();
    		        if ( entity != null ) {
    		        	InputStream is = entity.getContent();

    		        	String responseStr = "", auth = "";
    		        	byte[] buffer = new byte[4096];
    		        	int bytesRead;
    		        	// The reply is gathered in 4096-byte reads and decoded with the default
    		        	// charset.
    		        	while ( (bytesRead = is.read( buffer )) != -1 )
    		        		responseStr += new String(buffer, 0, bytesRead);

    		        	String[] keyVals = responseStr.split( "\n" );
    		        	for ( String keyVal : keyVals ) {
    		        		// Splits each line at "=" and takes the second piece from the first
    		        		// line whose key is "Auth".
    		        		String[] keyValPieces = keyVal.split( "=" );
    		        		if ( keyValPieces.length >= 2 && keyValPieces[0].equals("Auth") ) {
    		        			auth = keyValPieces[1];
    		        			break;
    		        		}
    		        	}

    		        	// An empty auth means no token line was found, and nothing is uploaded.
    		        	if ( auth.length() > 0 ) {
    		    			HttpClient httpClientUpload = new DefaultHttpClient();
    		    			HttpPost httpPostUpload = new HttpPost( "https://docs.google.com/feeds/default/private/full" );
    		    			// Headers required by the upload request, with the token from the
    		    			// login reply used for authorization.
    		    			httpPostUpload.addHeader( "Host", "docs.google.com" );
    		    			httpPostUpload.addHeader( "GData-Version", "3.0" );
    		    			httpPostUpload.addHeader( "Authorization", auth );
    		    			httpPostUpload.addHeader( "Content-Type", "text/csv" );
    		    			httpPostUpload.addHeader( "Slug", "Untitled" );

    		        		String tableStr = "hello\n";
    		    			httpPostUpload.setEntity( new StringEntity(tableStr) );
    		    			
    		    			response = httpClientUpload.execute( httpPostUpload );
    		    			statuscode = response.getStatusLine().getStatusCode();
    		    			is = response.getEntity().getContent();
    		    			responseStr = "";
    		    			while ( is.read( buffer ) != -1 )
            		        		responseStr += new String(buffer);
    		        	}
    		        } // if entity not null
    		    } // if status ok
    		} // if status line not null
		}
		catch ( ClientProtocolException e ) {
			String[] stack = Write.getStackTrace( e );
			for ( String s : stack ) {
			}
		}
		catch ( IOException e ) {
		}

		// Shown after the try block, both on normal completion and after either caught exception.
		mSSA.showToast( "Exported to Google Docs", false );
	}

	/**
	 * Renders the view into an off-screen bitmap of its current width and height, so the image
	 * holds what the view draws at that size, and saves it under a unique PNG name. The image
	 * shows the values the view displays, so the toast only warns that formulas appear evaluated.
	 */
	public static void exportPNGFile( boolean evalFormulas, SpreadSheetView ssv )                                               {
		if ( !evalFormulas )
			mSSA.showToast( "Sending a table as an image does not support unevaluated formulas. The formulas will be evaluated.", true );

		try {
			String filename = Read.tablenameToFilename( mSSA.getTableName(), "image", "png" );
			filename = generateUniqueFilename( filename );

			SpreadSheetView.BitmapCanvas bc = new SpreadSheetView.BitmapCanvas( ssv.getWidth(), ssv.getHeight() ); 
			ssv.draw( bc.mCV );

			File dir = new File( Read.mPublicPath );
			// Creates the public directory directly instead of through createPubDir, so no
			// fallback directory is tried.
			dir.mkdirs();
			File dataFile = new File( Read.mPublicPath + filename );
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( dataFile ) );
			// PNG is lossless, so the quality argument of 100 has no effect.
			bc.mBM.compress( Bitmap.CompressFormat.PNG, 100, bos );
			bos.flush();
			bos.close();

			mSSA.showToast( "Exported to " + filename, false );
		}
		catch ( Exception e ) {
			writeErrLog( "exportPNGFile()", e );
			mSSA.showError( "An error occurred while saving the PNG file." );
		}
	}

	/**
	 * Renders the view the same way, but stores the bitmap in the MediaStore images collection and
	 * shares the returned content URL through a chooser, so no file is written to the public
	 * directory.
	 */
	public static void exportPNGEmail( boolean evalFormulas, SpreadSheetView ssv )                                               {
		if ( !evalFormulas )
			mSSA.showToast( "Sending a table as an image does not support unevaluated formulas. The formulas will be evaluated.", true );

		try {
			String filename = Read.tablenameToFilename( mSSA.getTableName(), "image", "png" );

			SpreadSheetView.BitmapCanvas bc = new SpreadSheetView.BitmapCanvas( ssv.getWidth(), ssv.getHeight() ); 
			ssv.draw( bc.mCV );

			// insertImage returns the URL string of the new image entry, which becomes the
			// EXTRA_STREAM below.
			String url = MediaStore.Images.Media.insertImage( mSSA.getContentResolver(), bc.mBM, filename, null );
			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Shead Spreet Table" );
			sendIntent.putExtra( Intent.EXTRA_TEXT, "Shead Spreet Table" );
			sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse(url) );
			sendIntent.setType( "image/png" );
			mSSA.startActivity( Intent.createChooser(sendIntent, "Choose app...") );
		}
		catch ( Exception e ) {
			writeErrLog( "exportPNGEmail()", e );
			mSSA.showError( "An error occurred while sending the PNG file." );
		}
	}
}
