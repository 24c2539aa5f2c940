package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.LocationManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows and edits a table and prepares the many numbered dialogs. Fields below carry state from
 * one dialog step to the next.
 */
public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
	/**
	 * Anonymous listeners use mSelf, because inside them "this" refers to the listener, not the
	 * activity.
	 */
	private SpreadSheetActivity mSelf = this; // Self reference
	private SpreadSheetView mView = null; // The view for rendering and navigation
	private CellEditor mCellEditor = null;
	private TipsManager mTipsManager = new TipsManager(this);
	protected Table mTable = new Table(this); // The actual table of cells
	protected List<String> mBarcodeProductNames = new ArrayList<String>(); // The list of barcode product names is saved between the result processing dialogs
	protected int mLocAgeMins = 0; // The age of the location fix is saved between result processing dialogs (in minutes)
	protected GregorianCalendar mCal = null; // The timestamp is saved between result processing dialogs
	protected String mHelpSection = ""; // Used to pass the desired help section to the help dialogs
	protected String mVersionHistorySection = ""; // Used to pass the desired version history section to the version history dialogs
	protected int mDialogMode = 0; // Id of the dialog most recently prepared
	protected String mProgressDialogMsg = ""; // Message shown by the progress dialogs when they are prepared
	protected Dialog mActiveDialog = null; // Generic global (outer class) access to the active dialog (so inner classes can do things), primarily used by the formatting dialog
	protected Dialog mIndeterminateProgressDialog = null; // A pointer to the indeterminate progress dialog
	protected Dialog mDeterminateProgressDialog = null; // A pointer to the determinate progress dialog
	protected Integer mCellFormatFGcolor = null; // Text color chosen in the format dialog
	protected Integer mCellFormatBGcolor = null; // Background color chosen in the format dialog
	protected String mFunctionFamily = ""; // Used to retain info between function selection activation phases
	/**
	 * Values above 0 mean the user changed that item in the current format dialog. A value of -1
	 * is the starting point for items whose setup fires their listener once.
	 */
	protected int[] mFormatItemHitCount = new int[8]; // 0: format, 1: precision, 2: currency sign, 3: serif, 4: bold, 5: italic, 6: text size, 7: colors
	public boolean mTextSizeRowHeightWarningShown = false; // If the user sets text sizes in a table bigger than the default text size we will only show this warning once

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
				case 1:
					// The progress dialog reference is kept for later updates. mProgressDialogMsg
					// must be set before showDialog, since it is read here.
					mIndeterminateProgressDialog = dialog;
					((ProgressDialog)mIndeterminateProgressDialog).setIndeterminate(true);
					((ProgressDialog)mIndeterminateProgressDialog).setMessage(mProgressDialogMsg);
					mDialogMode = id;
					break;
				case 2:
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
				case 10:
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
				case 11:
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
				case 12:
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
				case 13:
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
				case 14:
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
	            					dismissDialog(14);
	        						mActiveDialog = null;
	            					
	            					exportFile(method, doEval);
	            				}
							}
						);
						mDialogMode = id;
					}
					break;
				case 20:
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
				case 21:
					mActiveDialog = dialog;
					mActiveDialog.setContentView(R.layout.barcode_result_proc);
					// The content view is set before the chooser runs, so it can find its widgets
					// in this dialog.
					processBarcodeResultChooser(dialog);
					mDialogMode = id;
					break;
				case 22:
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
				case 23:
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
				case 24:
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
				case 40:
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
				case 41:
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
				case 47:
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
				case 45:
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

	    							dismissDialog(45);
	    							mActiveDialog = null;
	    							
	    							sort(sortRows, sortIncreasing, allRowsCols);
	        					}
	    					}
						);
					}
					break;
				case 46:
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
	        						
	    							dismissDialog(46);
	    							
	        						mActiveDialog = null;
	        						
	        						mView.freezeRowsCols(freezeRowHeaders, freezeColHeaders);
	        					}
	    					}
						);
					}
					break;
				case 55:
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
	    							
	    							dismissDialog(55);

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
				case 60:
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
               							showDialog(82);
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
	    		        
		        			// A cell with no stored style colour starts from mColors[6] for text
		        			// and mColors[0] for background. These seed both the swatches and the
		        			// colour pickers.
		        			mCellFormatFGcolor = cellAppearance.getStyleTextColor();
		        			if(mCellFormatFGcolor == null) {
		        				mCellFormatFGcolor = PreferencesActivity.mColors[6];
		        			}
		        			mCellFormatBGcolor = cellAppearance.getStyleBackgroundColor();
		        			if(mCellFormatBGcolor == null) {
		        				mCellFormatBGcolor = PreferencesActivity.mColors[0];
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
			    									
			    									TextView tvfg = (TextView)mActiveDialog.findViewById(R.id.colorFG);
			    									TextView tvbg = (TextView)mActiveDialog.findViewById(R.id.colorBG);
			    									// Both swatches take the text colour, and at 1034
			    									// both take the background colour, so each swatch
			    									// previews the chosen pair.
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

	        							CheckBox checkfg = (CheckBox)mActiveDialog.findViewById(R.id.autoColor);
	        							boolean autocolor = checkfg.isChecked();
	        							
	        							if(autocolor) {
	        								// With auto colour checked, both colours are passed as
	        								// null instead of the picked ones.
	        								mCellFormatFGcolor = mCellFormatBGcolor = null;
	        							}
	        							
	            						// The hit counts go along with the values, so formatCells
	            						// receives which of the eight items the user changed
	            						// (count above 0) as well as their values.
	            						formatCells(formatTarget, mFormatItemHitCount, val, precision, currencySign, serif, bold, italic, textSize, mCellFormatFGcolor, mCellFormatBGcolor);
	            						
	            						dismissDialog(60);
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
				case 65:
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
				        				
		    							dismissDialog(65);
		        						mActiveDialog = null;
			            			}
			            		}
				        	);
						}
					}
					break;
				case 70:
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
		        				
	    							dismissDialog(70);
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
				case 80: {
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
				case 81: {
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
				case 82: {
					try {
						dialog.show();
						mDialogMode = id;
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case 90:
				case 91:
				case 92: {
					try {
						mDialogMode = id;
						dialog.show();
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case 50: {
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
			    						
			    						dismissDialog(50);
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
				case 100: {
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
				case 101: {
					try {
						mDialogMode = SplashScreenActivity.prepareHelpSectionDialog(dialog, mHelpSection);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case 110: {
					try {
						mDialogMode = SplashScreenActivity.prepareVersionHistoryDialog(dialog, this, this);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case 111: {
					try {
						mDialogMode = SplashScreenActivity.prepareVersionHistorySectionDialog(dialog, mVersionHistorySection);
					} catch(Exception e) {
						Write.writeErrLog("Exception while preparing dialog id "+id, e);
						showExceptionError("Exception error occurred while preparing dialog.", e);
					}
					break;
				}
				case 399: {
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
}
