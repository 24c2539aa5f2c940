package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * This activity hosts the table and receives list clicks and cancels from its dialogs, routing
 * each by mDialogMode.
 */
public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
    /**
     * Anonymous classes use this field to reach the activity, because inside them `this` is the
     * inner object.
     */
    private SpreadSheetActivity mSelf = this;
    
    private boolean mFatalOperationCancelation = false;
    private boolean mFatalOperationCancelationPermanent = false;

    private CellEditor mCellEditor = null;
    
    protected Table mTable = new Table(this);

    protected int mLaunchMethod = -1;
    protected int mImportExcelSheetIdx = -1;

    protected String mBarcodeContent = "";
    protected List <String> mBarcodeProductNames = new ArrayList <String> ();

    protected double mLat = 0;
    protected double mLon = 0;
    /**
     * Age in whole minutes of the last location fix.
     */
    protected int mLocAgeMins = 0;

    protected String mHelpSection = "";
    protected String mVersionHistorySection = "";
    
    /**
     * Selects which dialog is current. onCancel and onItemClick both branch on it.
     */
    protected int mDialogMode = 0;
    protected Dialog mActiveDialog = null;
    protected String mFunctionFamily = "";
    protected BufferedInputStream mImportStream = null;
    
    public void onCancel(DialogInterface dialog) {
      try {
        switch (mDialogMode) {
        case 1:
        case 2:
          PreferencesActivity.setNavigatorMode(false);
          if (mTable != null) {
            mTable.resetScaleOneColumnWidths();
          }
          // The chained assignment sets both flags to true in one step.
          mFatalOperationCancelationPermanent = mFatalOperationCancelation = true;
          // The follow-up dialog depends on whether a file write is still in progress and, if not,
          // on whether the table has any rows.
          if (Write.getCurrentlyWritingFile()) showDialogOnMainThread(92);
          else showDialogOnMainThread((mTable.getNumRows() > 0) ? 90 : 91);
          break;
        case 12:
        case 13:
          // Cancelling these dialogs ends the activity with RESULT_CANCELED only when it was
          // launched by method 6.
          if (mLaunchMethod == 6) {
            setResult(RESULT_CANCELED);
            finish();
          }
          break;
        // Cancel steps back one level in help navigation, mirroring onItemClick: 101 and 110
        // return to 100, and 111 returns to 110.
        case 101:
        case 110:
          showDialog(100);
          break;
        case 111:
          showDialog(110);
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
        case 10: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          final String type = mp.get("Type");
          // Each choice dismisses its dialog and clears mActiveDialog before starting the
          // follow-up action or dialog.
          dismissDialog(10);
          mActiveDialog = null;
          importStream(mImportStream, type);
        } break;

        case 11: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          final String filename = mp.get("FileName");
          dismissDialog(11);
          mActiveDialog = null;
          importFile(Read.mPublicPath + filename);
        } break;
        
        case 12:
          dismissDialog(12);
          mActiveDialog = null;
          // The sheet chosen here is kept so the next choice can be passed along with it.
          mImportExcelSheetIdx = position;
          showDialogOnMainThread(13);
          break;

        case 13:
          dismissDialog(13);
          mActiveDialog = null;
          // Both the stored sheet index and this second choice are passed on.
          Read.finishImportingExcelFile(mImportExcelSheetIdx, position);
          break;

        case 20: {
          AdapterView<?> parent2 = (ListView)parent;
          processTimestampFormatChooser((ListView)parent2, position);
        } break;
        
        case 22: {
          AdapterView<?> parent2 = (ListView)parent;
          processBarcodeInsertion((ListView)parent2, position);
        } break;
        
        case 23: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String providerName = mp.get("ProviderName");
          dismissDialog(23);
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
          mLocAgeMins = (int)((currTime - locTime) / (1000 * 60));
          showDialogOnMainThread(24);
        } break;
        
        case 24: {
          AdapterView<?> parent2 = (ListView)parent;
          processLocationFormatChooser((ListView)parent2, position);
        } break;
        
        case 40: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          mFunctionFamily = mp.get("FunctionFamily");
          dismissDialog(40);
          mActiveDialog = null;
          showDialog(41);
        } break;
        
        case 41: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String function = mp.get("Function");
          dismissDialog(41);
          mActiveDialog = null;
          insertFunction(function);
        } break;
        
        case 47: {
          ListView lv = (ListView)parent;
          SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
          Map<String, String> mp = (Map<String, String>)sa.getItem(position);
          String cmd = mp.get("AltContextMenuOpt");
          dismissDialog(47);
          mActiveDialog = null;
          performAltContextualMenuCmd(cmd);
        } break;
        
        case 100:
          mHelpSection = SplashScreenActivity.onHelpItemClick(this, parent, position);
          // Only the first help section leads to the version history list. Every other section
          // opens 101.
          if (mHelpSection.equals(SplashScreenActivity.mHelpSections[0])) showDialog(110);
          else showDialog(101);
          break;
        
        case 110:
          mVersionHistorySection = SplashScreenActivity.onVersionHistoryClick(this, parent, position);
          showDialog(111);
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
    				showDialogOnMainThread(22);
    			}
    			catch (Exception e) {
    				e.getMessage();
    				// Failures are reported only while mDialogMode is 1.
    				if (mDialogMode == 1) {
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
}
