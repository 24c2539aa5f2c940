package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import java.io.File;

/**
 * The activity hosts the table editor and wires its context menu, the alternate command menu and
 * every dialog id used by showDialog.
 */
public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener
{
	private static Logger mLogger = new Logger("SSA", true);
		
	/**
	 * Kept so the anonymous dialog listeners below can pass the activity as an Intent context.
	 */
	private SpreadSheetActivity mSelf = this;
		
	private boolean mFatalOperationCancelation = false;

	
	private TipsManager mTipsManager = new TipsManager(this);
	
	
	protected Table mTable = new Table(this);
	protected String mFilename = "";
	protected Dialog mActiveDialog = null;
	protected Intent mPrefsIntent = null;
	private boolean mContentsChangedSinceLastSave = false;
	

	/**
	 * Item ids 1 to 7 must stay in step with the ids handed to menu.add in onCreateContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		mLogger.v(1, "onContextItemSelected", item.getTitle().toString() + " ");
		boolean result;
		switch(item.getItemId())
		{
		case 1:
			copyCell(false, true);
			result = true;
			break;
		case 2:
			copyRow(false);
			result = true;
			break;
		case 3:
			copyCol(false);
			result = true;
			break;
		case 4:
			pasteCell(null, true);
			result = true;
			break;
		case 5:
			pasteRow(null);
			result = true;
			break;
		case 6:
			pasteCol(null);
			result = true;
			break;
		case 7:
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
		
		menu.add(0, 1, 0, "Smart Copy Cell"); //add(int groupId, int itemId, int order, CharSequence title)
		menu.add(0, 2, 0, "Smart Copy Row"); //add(int groupId, int itemId, int order, CharSequence title)
		menu.add(0, 3, 0, "Smart Copy Column"); //add(int groupId, int itemId, int order, CharSequence title)
		
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// At most one paste item is offered, chosen by the clipboard's type prefix. A column clip
		// uses a newline after its tag, whereas cell and row clips use a tab. Clips with any other
		// prefix offer no paste.
		if(clipboardManager.hasText())
		{
		    String clip = clipboardManager.getText().toString();
			if(clip.startsWith("CEL\t"))
				menu.add(0, 4, 0, "Smart Paste Cell"); //add(int groupId, int itemId, int order, CharSequence title)
			else if(clip.startsWith("ROW\t"))
				menu.add(0, 5, 0, "Smart Paste Row"); //add(int groupId, int itemId, int order, CharSequence title)
			else if(clip.startsWith("COL\n"))
				menu.add(0, 6, 0, "Smart Paste Column"); //add(int groupId, int itemId, int order, CharSequence title)
		}
		
		int focusedRow = getFocusedRowIdx();
        int focusedCol = getFocusedColIdx();
		Cell cell = getCell(focusedRow, focusedCol, true);
		// Dial is offered only when the focused cell exists and has content.
		if(cell != null && !cell.isContentBlank())
		{
			menu.add(0, 7, 0, "Dial"); //add(int groupId, int itemId, int order, CharSequence title)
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
			 case 1:
				 // Id 1 is a spinner with no known length. Id 2 is a horizontal bar whose progress
				 // is set elsewhere.
				 dlog = new ProgressDialog(this);
				 ((ProgressDialog)dlog).setIndeterminate(true);
	    		 dlog.setOnCancelListener(this);
	    		 break;
			 case 2:
				 dlog = new ProgressDialog(this);
	    		 ((ProgressDialog)dlog).setIndeterminate(false);
	    		 ((ProgressDialog)dlog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		 dlog.setOnCancelListener(this);
	    		 dlog.setTitle("Progress");
	    		 break;
			 case 10:
				 dlog = new Dialog(this);
				 dlog.setTitle("Please specify file-type:");
				 break;
			 case 11:
				 dlog = new Dialog(this);
				 dlog.setTitle(Read.mPublicPath + "contains...");
				 break;
			 case 12:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Choose a sheet...");
				 break;
			 case 13:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Choose a color method...");
				 break;
			 case 14:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a method...");
				 break;
			 case 20:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a timestamp format...");
				 break;
			 case 21:
				 dlog = new Dialog(this);
				 dlog.setTitle("Barcode scan result...");
				 break;
			 case 22:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a product name...");
				 break;
			 case 23:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a location provider...");
				 break;
			 case 24:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a location format...");
				 break;
			 case 40:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a family...");
				 break;
			 case 41:
				 dlog = new Dialog(this);
				 dlog.setTitle("Choose a function...");
				 break;
			 case 45:
				 dlog = new Dialog(this);
				 dlog.setTitle("Sort...");
				 break;
			 case 46:
				 dlog = new Dialog(this);
				 dlog.setTitle("Freeze row/col headers...");
				 break;
			 case 47:
				 dlog = new Dialog(this);
				 dlog.setTitle("Alt contextual menu...");
				 break;
			 case 50:
				 dlog = new Dialog(this);
				 dlog.setTitle("Fill setup...");
				 break;
			 case 55:
				 dlog = new Dialog(this);
				 dlog.setTitle("Plot setup...");
				 break;
			 case 60:
				 dlog = new Dialog(this);
				 dlog.setTitle("Format...");
				 break;
			 case 65:
				 dlog = new Dialog(this);
				 dlog.setTitle("Lock...");
				 break;
			 case 70:
				 dlog = new Dialog(this);
				 dlog.setTitle("Insert/Delete Rows/Columns...");
				 break;
			 case 80:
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
			 case 81:
		    	 dlog = new AlertDialog.Builder(this).setCancelable(false)
		    	 .setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	 {
		    		 public void onClick(DialogInterface dialog, int whichButton)
		    		 {
		    			 setResult(RESULT_OK);
		    	 		 // On OK, this opens the plot setup dialog (id 55).
		    	 		 showDialogOnMainThread(55);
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
			 case 82:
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
			 case 90:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setPositiveButton("Exit and Save", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 setResult(RESULT_OK);
						 dismissDialog(90);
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
						 dismissDialog(90);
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
			 case 91:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setNegativeButton("OK", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 // The table was never built, so nothing can be saved; OK only leaves the
						 // activity.
						 dismissDialog(91);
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
			 case 92:
				 dlog = new AlertDialog.Builder(this).setCancelable(false)
				 .setPositiveButton("Exit and Save", new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						 setResult(RESULT_OK);
						 dismissDialog(92);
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
						 dismissDialog(92);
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
			 case 100:
				 dlog = new Dialog(this);
				 dlog.setTitle("Help...");
				 break;
			 case 101:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Help...");
				 break;
			 case 110:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Version History...");
				 break;
			 case 111:
				 dlog = new Dialog(this);
				 dlog.setOnCancelListener(this);
				 dlog.setTitle("Version History...");
				 break;
			 case 399:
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
	}
}
