/*
 * Runs the app's start screen. On creation it loads stored preferences, records the installed
 * version name and install age, and uses private flag files to decide whether this is a new
 * install, an upgrade or a version already seen. It also wires buttons that open the store search
 * or the table list. On each resume it shows the matching welcome sequence; for an upgrade with
 * existing data it first offers a backup of the database, done on a worker thread. Every pop-up is
 * a managed dialog: onCreateDialog builds a shell per id, onPrepareDialog fills it and pushes a
 * (dialog, id) pair on mDialogs, and the button, cancel and list-click handlers read or pop that
 * stack to learn which dialog is current and where to go next. The help and version-history
 * helpers are static and take the dialog, context and listener as arguments, so they depend only
 * on the static tables.
 */
package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as the list-click listener for the help and version-history lists and as the cancel
 * listener for their dialogs, so both callbacks consult mDialogs to tell which dialog fired.
 */
public class
SplashScreenActivity extends Activity
									implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

	/**
	 * Names of the writable, visible top-level directories, rebuilt each time the storage-location
	 * dialog is prepared and bound to its spinner.
	 */
	private String mDirectoryListing[] = null;
	/**
	 * Lets anonymous listeners pass this activity where a Context is needed, since inside them
	 * this refers to the listener.
	 */
	private SplashScreenActivity mSelf = this;
	/**
	 * NEW_INSTALL means neither this version's flag file nor Preferences.txt exists. UPGRADE means
	 * preferences exist but the flag does not. OLD means the flag exists.
	 */
	private enum FirstTimeThisVersionStatus {NEW_INSTALL, UPGRADE, OLD};

    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and they are
     * also the integers stored with each dialog on mDialogs.
     */
    private static final int DLOG_NONE_ID = 0;
    private static final int DLOG_PROCESSING_ID = 2;
    private static final int DLOG_BUTTON_REMINDER_ID = 3;
    private static final int DLOG_NEW_INSTALLATION_ID = 10;
    private static final int DLOG_UPGRADE_ID = 11;
    private static final int DLOG_WELCOME_VERIFICATION_ID = 12;
    private static final int DLOG_UPGRADE_NEW_FFV_ID = 20;
    private static final int DLOG_PUBLIC_STORAGE_NOT_READY_ID = 30;
	private static final int DLOG_BACKUP_DATABASE_ID = 40;
    /**
     * The public help and version-history ids are the values returned by the static prepare
     * helpers, so callers can push them with the dialog.
     */
    public static final int DLOG_HELP_ID = 100;
    public static final int DLOG_HELP_SECTION_ID = 101;
    public static final int DLOG_VERSION_HISTORY_ID = 110;
    public static final int DLOG_VERSION_HISTORY_SECTION_ID = 111;
    /**
     * Options-menu item ids. They are a separate namespace from the dialog ids, so overlapping
     * values such as 100 and 101 do not collide.
     */
    private static final int HELP_ID = 99;
    private static final int PREFS_ID = 98;
    private static final int EMAIL_LOG_ID = 103;
    private static final int VERSION_HISTORY_ID = 100;
    private static final int WELCOME_NEW_ID = 101;
    private static final int WELCOME_UPGRADE_ID = 102;
    private static final boolean NEW_FFV_THIS_VSN = false;

	/**
	 * Help list titles; each index must line up with mHelpSectionTags. Entry 0 is not a text
	 * section: onItemClick routes a click on it to the version-history list.
	 */
	public static final String mHelpSections[] = new String[] {
		"Version History"
		,"Where to Find the Documentation"
		,"Lite vs. Pro Versions"
		,"Files and Filenames"
		,"Renaming, Duplicating, and Deleting Tables"
		,"Importing Tables"
		,"Exporting and Emailing Tables"
		,"Saving, Emailing, and Picture-Messaging Screen Captures"
		,"Interfacing with Other Apps"
		,"Transfer to/from Excel-Like Programs"
		,"Exporting Plots to Files or to Email/Picture-Messaging Apps"
		,"Dialing Phone Numbers"
		,"Cell Formatting"
		,"Cell Locks"
		,"Formulas"
		,"Row/Column Fills"
		,"Inserting Timestamps, Barcodes, and Locations"
		,"Resizing Columns"
		,"Freezing Row/Column Headers"
		,"Colors"
		,"Zooming"
		,"Menu Keyboard Shortcuts"
		,"Mitigating Memory Errors"
		,"Speed and Performance"
		,"Hints 'n Tricks"
		,"Future Work"
		,"Beta Testing"
		,"Plea for Donations"
		,"Contact"
	};

	/**
	 * String resource for each help title at the same index. Slot 0 holds 0 because the first
	 * title opens the version list instead of text.
	 */
	private static final int mHelpSectionTags[] = new int[] {
		0
		,R.string.helpWhereFindDocumentation
		,R.string.helpLiteVsProVersion
		,R.string.helpFilesAndFilenames
		,R.string.helpRenamingDuplicatingAndDeletingTables
		,R.string.helpImportingTables
		,R.string.helpExportingTables
		,R.string.helpSavingEmailingAndPictureMessagingScreenCaptures
		,R.string.helpExternalImport
		,R.string.helpTransferToFromExcelLikePrograms
		,R.string.helpExportedEmailedAndMessagedPlots
		,R.string.helpDialingPhoneNumbers
		,R.string.helpCellFormatting
		,R.string.helpCellLocks
		,R.string.helpFormulas
		,R.string.helpFills
		,R.string.helpInsertingTimestampsBarcodesAndLocations
		,R.string.helpResizingColumns
		,R.string.helpFreezingHeaders
		,R.string.helpColors
		,R.string.helpZooming
		,R.string.helpMenuKeyboardShortcuts
		,R.string.helpMitigatingMemoryErrors
		,R.string.helpSpeedAndPerformance
		,R.string.helpHintsNTricks
		,R.string.helpFutureWork
		,R.string.helpBetaTesting
		,R.string.helpPleaForDonations
		,R.string.helpContact
	};

	// Version History

	public static final String mVersionHistorySections[] = new String[] {
		"v3.5"
		,"v3.4.2"
		,"v3.4.1"
		,"v3.3.4 / v3.4"
		,"v3.3.3"
		,"v3.3.2"
		,"v3.3.1"
		,"v3.3"
		,"v3.2.1"
		,"v3.2"
		,"v3.1"
		,"v3.0"
		,"v2.9.3"
		,"v2.9.2"
		,"v2.9.1"
		,"v2.9"
		,"v2.8"
		,"v2.7.3"
		,"v2.7.2"
		,"v2.7.1"
		,"v2.7"
		,"v2.6.3"
		,"v2.6.2"
		,"v2.6.1"
		,"v2.6"
		,"v2.5"
		,"v2.4"
		,"v2.3.1"
		,"v2.3"
		,"v2.2.2"
		,"v2.2.1"
		,"v2.2"
		,"v2.1.1"
		,"v2.1"
		,"v2.0"
		,"v1.2.2"
		,"v1.2.1"
		,"v1.2"
		,"v1.1.2"
		,"v1.1.1"
		,"v1.1"
		,"v1.0"
	};

	/**
	 * Release-note resource for each version title at the same index. Entry 0 of the title list is
	 * also used to build mErrorLogAppVersionName, so the newest version must stay first.
	 */
	private static final int mVersionHistorySectionTags[] = new int[] {
		R.string.versionHistoryHistoryV3_5
		,R.string.versionHistoryHistoryV3_4_2
		,R.string.versionHistoryHistoryV3_4_1
		,R.string.versionHistoryHistoryV3_3_4
		,R.string.versionHistoryHistoryV3_3_3
		,R.string.versionHistoryHistoryV3_3_2
		,R.string.versionHistoryHistoryV3_3_1
		,R.string.versionHistoryHistoryV3_3
		,R.string.versionHistoryHistoryV3_2_1
		,R.string.versionHistoryHistoryV3_2
		,R.string.versionHistoryHistoryV3_1
		,R.string.versionHistoryHistoryV3_0
		,R.string.versionHistoryHistoryV2_9_3
		,R.string.versionHistoryHistoryV2_9_2
		,R.string.versionHistoryHistoryV2_9_1
		,R.string.versionHistoryHistoryV2_9
		,R.string.versionHistoryHistoryV2_8
		,R.string.versionHistoryHistoryV2_7_3
		,R.string.versionHistoryHistoryV2_7_2
		,R.string.versionHistoryHistoryV2_7_1
		,R.string.versionHistoryHistoryV2_7
		,R.string.versionHistoryHistoryV2_6_3
		,R.string.versionHistoryHistoryV2_6_2
		,R.string.versionHistoryHistoryV2_6_1
		,R.string.versionHistoryHistoryV2_6
		,R.string.versionHistoryHistoryV2_5
		,R.string.versionHistoryHistoryV2_4
		,R.string.versionHistoryHistoryV2_3_1
		,R.string.versionHistoryHistoryV2_3
		,R.string.versionHistoryHistoryV2_2_2
		,R.string.versionHistoryHistoryV2_2_1
		,R.string.versionHistoryHistoryV2_2
		,R.string.versionHistoryHistoryV2_1_1
		,R.string.versionHistoryHistoryV2_1
		,R.string.versionHistoryHistoryV2_0
		,R.string.versionHistoryHistoryV1_2_2
		,R.string.versionHistoryHistoryV1_2_1
		,R.string.versionHistoryHistoryV1_2
		,R.string.versionHistoryHistoryV1_1_2
		,R.string.versionHistoryHistoryV1_1_1
		,R.string.versionHistoryHistoryV1_1
		,R.string.versionHistoryHistoryV1_0
	};


	/**
	 * Set at the end of onCreate; being static, it stays true for the rest of the process.
	 */
	private static boolean mSplashScreenAlreadyShown = false;
	/**
	 * versionName from the package manager. It stays empty if the lookup fails, which turns the
	 * flag filename into '_version.txt'.
	 */
	public static String mSplashScreenAppVersionName = "";
	/**
	 * Takes entry 0 of the version list up to its first space, or the whole entry if there is
	 * none. 'v3.5' has no space, giving 'A: v3.5'. onCreate replaces this with the 'B: ' form once
	 * the package version is known.
	 */
	public static String mErrorLogAppVersionName = "A: " + mVersionHistorySections[0].substring(0, mVersionHistorySections[0].contains(" ")?mVersionHistorySections[0].indexOf(' '):mVersionHistorySections[0].length());
	/**
	 * Whole days since the installed package file was last modified. It is NaN until onCreate
	 * computes it, and stays NaN if that lookup throws.
	 */
	public static Double mInstallAgeDays = Double.NaN;
	private static Logger mLogger = new Logger("Spl", true);
	/**
	 * Set by the processing dialog's Cancel button and polled by the backup worker thread between
	 * file copies.
	 */
	private boolean mCancel = false;
	/**
	 * True when determineIfFirstTimeThisVersion sees a flag file from a 1.x, 2.x, 3.0, 3.1 or 3.2
	 * version.
	 */
	public static boolean mFoundPreV3_3VersionFile = false;
	/**
	 * Stack of shown dialogs with their ids. onPrepareDialog pushes, the button handlers and
	 * onCancel pop, and onItemClick and the storage OK handler peek at the top to find the current
	 * dialog.
	 */
	private Stack<Pair<Dialog, Integer>> mDialogs = new Stack<Pair<Dialog, Integer>>();
	/**
	 * Title chosen in the help list, read by onPrepareDialog when it fills the section dialog.
	 */
	private String mHelpSection = "";
	/**
	 * Version title chosen in the history list, likewise read when its section dialog is prepared.
	 */
	private String mVersionHistorySection = "";
	private FirstTimeThisVersionStatus mFirstTimeThisVersion = FirstTimeThisVersionStatus.OLD;
	/**
	 * Byte totals shown by the backup dialog; both are -1 until showFirstTimeDialog fills them for
	 * an upgrade.
	 */
	private long mTotalDatabaseSizeB = -1;
	private long mFreeStorageSizeB = -1;

    /**
     * Scans the device's reported features in order, skipping null entries and null names. Returns
     * true at the first exact name match, and false if none matches.
     */
    public static final  boolean
	isFeatureAvailable(Context context, String feature) {
		boolean result = false;
		PackageManager packageManager = context.getPackageManager();
		FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
		for(FeatureInfo info: featuresList) {
			if(info != null && info.name != null) {
				if(info.name.equals(feature)) {
					result = true;
					break;
				}
			}
		}
		return(result);
	}

    /**
     * Shows a one-button error alert. The message gets a trailing newline, and OK sets RESULT_OK
     * for whoever started this activity.
     */
    private void
	showError(String msg) {
		AlertDialog dlog = new AlertDialog.Builder(this)
			.setPositiveButton(
				"OK"
				,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_OK);
					}
				}
			)
			.setTitle("Error")
			.setMessage(msg + "\n")
			.create();
		dlog.show();
	}


	/**
	 * Order matters here: the version name must be set before determineIfFirstTimeThisVersion
	 * builds the flag filename from it. The welcome dialogs are shown later from onResume, not
	 * here.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);

		// Loads stored preferences so mSplashFreq is known below. A missing or unreadable file is
		// ignored and the in-memory values stay.
		try {
			PreferencesActivity.readPrefs(openFileInput("Preferences.txt"));
		} catch (Exception e) {
			String errMsg = e.getMessage();
		}

		// On success the log tag becomes, for example, 'B: 3.5 / v3.5'. On failure both version
		// names keep their defaults.
		try{
		    PackageManager pm = getPackageManager();
		    PackageInfo pi = pm.getPackageInfo(getApplication().getPackageName(), 0);
			mSplashScreenAppVersionName = pi.versionName;
			mErrorLogAppVersionName = "B: " + pi.versionName + " / " + mVersionHistorySections[0].substring(0, mVersionHistorySections[0].contains(" ")?mVersionHistorySections[0].indexOf(' '):mVersionHistorySections[0].length());
		} catch(Exception e) {
		}

		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(getApplication().getPackageName(), 0);
			String appFile = appInfo.sourceDir;
			// Uses the installed package file's modification time as the install moment.
			long installedMS = new File(appFile).lastModified(); //Epoch Time
			long todayMS = (new GregorianCalendar()).getTimeInMillis();
			long ageMS = todayMS - installedMS;
			// Long division truncates at each step, so the age is whole days: 36 hours is
			// 129600000 ms, which gives 1 day, stored as 1.0.
			mInstallAgeDays = new Double(ageMS / 1000 / 60 / 60 / 24);
		} catch (Exception e) {}

		// Sets mFirstTimeThisVersion, which onResume uses to choose the welcome dialog.
		determineIfFirstTimeThisVersion();

		// Both buttons share onButtonClick, which tells them apart by comparing the clicked view
		// with each button.
		Button button = (Button)findViewById(R.id.gotoMarket);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {onButtonClick(v);}
		});

		Button button2 = (Button)findViewById(R.id.startApp);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {onButtonClick(v);}
		});

		// The image button opens the same options menu as the menu key.
		ImageButton imgButton = (ImageButton)findViewById(R.id.optionsMenu);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		//add version info to splash screen
		try {
			// A failure while setting the version text is swallowed so the rest of the screen is
			// still set up.
			TextView textView = (TextView)findViewById(R.id.splashVersionText);
			textView.setText(mSplashScreenAppVersionName);
			textView.requestLayout();
		} catch (Exception e) {}

		//set titles and info texts
		TextView textView = (TextView)findViewById(R.id.splashTitleText);
		textView.setText(R.string.appNameLiteVersion);
		textView.requestLayout();

		TextView textView2;
		textView2 = (TextView)findViewById(R.id.splashInfoText);
		textView2.setText(R.string.splashInfoTextLiteVersion);
		textView2.requestLayout();
		textView2 = (TextView)findViewById(R.id.splashInfoText2);
		textView2.setText("Thank you.");
		textView2.requestLayout();

		RadioButton radioButton;
		// Checks the radio button matching the stored frequency (0 means less, anything else means
		// more), then hides it, its description, the other button and the group. The choice is
		// kept but not shown, and saveSplashScreenFrequency later reads the 'more' button's state.
		radioButton = PreferencesActivity.mSplashFreq==0?(RadioButton)findViewById(R.id.splashFrequencyLess):(RadioButton)findViewById(R.id.splashFrequencyMore);
		radioButton.setChecked(true);
		TextView radioButtonDesc = (TextView)findViewById(R.id.splashFrequencyDesc);
		radioButtonDesc.setVisibility(View.GONE);
		radioButton.setVisibility(View.GONE);

		radioButton = PreferencesActivity.mSplashFreq==0?(RadioButton)findViewById(R.id.splashFrequencyMore):(RadioButton)findViewById(R.id.splashFrequencyLess);
		radioButton.setVisibility(View.GONE);
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.splashFrequency);
		radioGroup.setVisibility(View.GONE);

		// Checks the stored database location now. If it cannot be read, the storage dialog opens
		// over the splash screen.
		readStorageLocation();

		//determine the reason we were called

		int launchMethod = 2;

		// launchMethod starts at 2 and is only logged. A restored state or a MAIN action gives 5;
		// EDIT, VIEW, or SEND with a stream extra gives 3; anything else keeps 2.
		if (savedInstanceState != null) {
			mLogger.v(0, "onCreate", "savedInstanceState != null");
			launchMethod = 5;
		}
		else {
			mLogger.v(0, "onCreate", "savedInstanceState == null");

			Intent intent = getIntent();
			if (intent != null) {
				final Bundle extras = intent.getExtras();

				String action = intent.getAction();
				if (action != null) {
					mLogger.v(0, "onCreate", "action != null");

					if (action.equals(Intent.ACTION_MAIN)) {
						mLogger.v(0, "onCreate", "action == MAIN");
						launchMethod = 5;
					}
					else if (action.equals(Intent.ACTION_EDIT) || action.equals(Intent.ACTION_VIEW)) {
						mLogger.v(0, "onCreate", "action == EDIT || VIEW");
						launchMethod = 3;
					}
					else if (action.equals(Intent.ACTION_SEND) && extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
						mLogger.v(0, "onCreate", "action == SEND, extras has stream");
						launchMethod = 3;
					}
				}
				else {
					mLogger.v(0, "onCreate", "action == null");
				}
			}
		}

		mLogger.v(0, "launchMethod", Integer.toString(launchMethod));

		mSplashScreenAlreadyShown = true;
    }


    @Override
    protected void
	onPause() {
		super.onPause();
    }


    /**
     * Runs on every resume, so the welcome sequence reappears each time until the verification
     * dialog writes the version flag and sets the status to OLD.
     */
    @Override
	protected void
	onResume() {
		super.onResume();

    	showFirstTimeDialog();
    }


    /**
     * The store button searches for the pro package and reports a missing store app or any other
     * failure through showError. The start button saves the splash frequency, then opens the table
     * list only when the storage location reads successfully; otherwise readStorageLocation has
     * already opened the storage dialog.
     */
    public void
	onButtonClick(View v) {
		Button button;
		button = (Button)findViewById(R.id.gotoMarket);
    	if(v == button) {
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse("market://search?q=pname:com.example.android.sheadspreetpro"));
    		try {
    			startActivity(i);
    		}
    		catch (android.content.ActivityNotFoundException anfe) {
    			showError("Android Market app not found. I would appreciate it if you contact me about this. Sorry.");
    		}
    		catch (Exception e) {
            	String es = e.getMessage();
            	if (es != null) showError("Unknown error occurred while starting Market app. Details:\n\n" + e.getMessage());
            	else showError("Unknown error occurred while starting Market app. Sorry.");
    		}
    	}
    	else {
			button = (Button)findViewById(R.id.startApp);
	    	if(v == button) {
	    		saveSplashScreenFrequency();
	    		boolean ready = readStorageLocation();
	    		if (ready) {
	    			Intent i = new Intent(this, TableListActivity.class);
					startActivity(i);
	    		}
	    	}
		}
    }


	/**
	 * The managed-dialog mechanism calls this once per id and reuses the result, so only the shell
	 * and title are built here. Content and listeners are set in onPrepareDialog, which runs on
	 * every showDialog. Welcome, upgrade, backup and storage dialogs are non-cancellable, so they
	 * close only through their buttons, which pop mDialogs. An unknown id returns null.
	 */
	protected Dialog
	onCreateDialog(int id){
		Dialog dlog = null;
		switch(id){
		case DLOG_PROCESSING_ID:
			dlog = new Dialog(this);
			dlog.setTitle("Processing...");
			break;
		case DLOG_BUTTON_REMINDER_ID:
			dlog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setPositiveButton(
					"OK"
					,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(mDialogs.pop().second);
							setResult(RESULT_OK);
						}
					}
				)
				.setTitle("Ambiguous response")
				.setMessage("Please close the dialog with the button(s) at the bottom (not the 'back' button) so Shead Spreet can be certain of your intent. You may need to scroll down to reach the bottom of the dialog.")
				.create();
			break;
		case DLOG_PUBLIC_STORAGE_NOT_READY_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("Database location error...");
			break;
		case DLOG_BACKUP_DATABASE_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("Backup");
			break;
		// The help list gets no cancel listener, so backing out of it does not touch mDialogs. The
		// section and version-history dialogs route back presses to onCancel for navigation.
		case DLOG_HELP_ID:
			dlog = new Dialog(this);
			dlog.setTitle("Help...");
			break;
		case DLOG_HELP_SECTION_ID:
			dlog = new Dialog(this);
			dlog.setOnCancelListener(this);
			dlog.setTitle("Help...");
			break;
		case DLOG_VERSION_HISTORY_ID:
			dlog = new Dialog(this);
			dlog.setOnCancelListener(this);
			dlog.setTitle("Version History...");
			break;
		case DLOG_VERSION_HISTORY_SECTION_ID:
			dlog = new Dialog(this);
			dlog.setOnCancelListener(this);
			dlog.setTitle("Version History...");
			break;
		case DLOG_UPGRADE_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("Welcome");
			break;
		case DLOG_UPGRADE_NEW_FFV_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("New File Format");
			break;
		case DLOG_NEW_INSTALLATION_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("Welcome");
			break;
		case DLOG_WELCOME_VERIFICATION_ID:
			dlog = new Dialog(this);
			dlog.setCancelable(false);
			dlog.setCanceledOnTouchOutside(false);
			dlog.setTitle("Are You Sure?");
			break;
		}
		return dlog;
	}//onCreateDialog


	/**
	 * Most branches push the dialog with its id before wiring buttons, so a handler's pop returns
	 * that entry while it is on top. The popped id is what gets passed to dismissDialog.
	 */
	protected void
	onPrepareDialog(final int id, final Dialog dialog) {
		Button button;

		switch (id) {
		// Progress shell for the backup. Cancel pops and dismisses it and raises mCancel, which is
		// reset to false each time the dialog is prepared.
		case DLOG_PROCESSING_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_PROCESSING_ID));
			dialog.setContentView(R.layout.text_dlog_with_button);
			TextView text = (TextView)dialog.findViewById(R.id.text);
			text.setText("          Please wait...          ");
			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("Cancel");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
					mCancel = true;
				}
			});
			mCancel = false;
			break;

		case DLOG_BUTTON_REMINDER_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, id));
			dialog.show();
			break;

		case DLOG_BACKUP_DATABASE_ID: {
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_BACKUP_DATABASE_ID));
			dialog.setContentView(R.layout.text_dlog_with_2buttons);

			TextView v = (TextView)dialog.findViewById(R.id.text);
			String totalDatabaseSize;
			// Integer division happens before rounding, so sizes truncate: 1536 bytes shows '1
			// KB', and 1023 shows '1023 B'.
			if (mTotalDatabaseSizeB < 1024) totalDatabaseSize = mTotalDatabaseSizeB + " B";
			else if (mTotalDatabaseSizeB < 1024 * 1024) totalDatabaseSize = Math.round(mTotalDatabaseSizeB / 1024) + " KB";
			else if (mTotalDatabaseSizeB < 1024 * 1024 * 1024) totalDatabaseSize = Math.round(mTotalDatabaseSizeB / (1024 * 1024)) + " MB";
			else totalDatabaseSize = Math.round(mTotalDatabaseSizeB / (1024 * 1024 * 1024)) + " GB";

			String freeStorageSize;
			if (mFreeStorageSizeB < 1024) freeStorageSize = mFreeStorageSizeB + " B";
			else if (mFreeStorageSizeB < 1024 * 1024) freeStorageSize = Math.round(mFreeStorageSizeB / 1024) + " KB";
			else if (mFreeStorageSizeB < 1024 * 1024 * 1024) freeStorageSize = Math.round(mFreeStorageSizeB / (1024 * 1024)) + " MB";
			else freeStorageSize = Math.round(mFreeStorageSizeB / (1024 * 1024 * 1024)) + " GB";

			StringBuilder sb = new StringBuilder();
			sb
			.append("Your Shead Spreet database takes up ~")
			.append(totalDatabaseSize)
			.append(". You currently have ~")
			.append(freeStorageSize)
			.append(" free on your sd-card.")
			.append(" Shead Spreet would like to back up the entire database before proceeding with the upgrade.")
			.append(" The backup will be a directory named ")
			.append("SheadSpreet_files_BK")
			.append(". Is this okay?");
			String msg = sb.toString();
			v.setText(msg);

			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("Yes, proceed");
			button.setOnClickListener(new View.OnClickListener() {
				// Pops this dialog, moves any existing backup directory aside, then shows the
				// progress dialog and copies the database on a worker thread.
				public void onClick(View v2) {
					dismissDialog(mDialogs.pop().second);
					String bkDirName = Write.getBackupDirectoryName(Read.mPublicPath);
					File bkDir = new File(bkDirName);
					if (bkDir.exists()) {
						// move the existing backup aside to the first free _BK<n> name
						int version = 2;
						// Numbering starts at 2 and is appended after the public path minus its
						// trailing slash. With '/sdcard/SheadSpreet_files/' and _BK2 already
						// taken, the old backup becomes '/sdcard/SheadSpreet_files_BK3/'.
						for (;;) {
							StringBuilder sb = new StringBuilder();
							sb.append(Read.mPublicPath.substring(0, Read.mPublicPath.length() - 1)).append("_BK").append(version).append("/");
							String newBkDirName = sb.toString();
							File newBkDir = new File(newBkDirName);
							if (!newBkDir.exists()) {
								boolean result = bkDir.renameTo(newBkDir);
								break;
							}
							++version;
						}
					}
					Write.createPubDirNoErrs(true);

					// Shown before the thread starts, so the worker's final pop finds the progress
					// dialog on top of mDialogs.
					showDialog(DLOG_PROCESSING_ID);
					mCancel = false;

					Thread workerThread = new Thread(new Runnable() {
						public void run() {
							// Copies each database file in turn, stopping at the first cancel or
							// failed copy. The progress dialog is dismissed here only when not
							// cancelled, because Cancel has already popped and dismissed it.
							String[] paths = TableListActivity.getFullDatabaseFilenameList();
							for (String path : paths) {
								if (mCancel) break;
								boolean copied = TableListActivity.duplicateFile(path, path, true);
								if (!copied) break;
							}
							if (!mCancel) {
								dismissDialog(mDialogs.pop().second);
							}
						}
					});
					workerThread.start();
				}
			});
			button = (Button)dialog.findViewById(R.id.Cancel);
			button.setText("Don't backup");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v2) {
					dismissDialog(mDialogs.pop().second);
				}
			});
			break;
		}
		case DLOG_PUBLIC_STORAGE_NOT_READY_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_PUBLIC_STORAGE_NOT_READY_ID));
			dialog.setContentView(R.layout.sdcard_not_found);
			TextView tv = (TextView)dialog.findViewById(R.id.description);
			// Substitutes the current directory, wrapped in slashes, for the [PATH] placeholder in
			// the description text.
			String msg = getString(R.string.storageLocNotFoundDesc).replace("[PATH]", "/" + Read.mPublicFileDirectoryPath + "/");
			tv.setText(msg);

			button = (Button)dialog.findViewById(R.id.OK);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the spinner from the top of mDialogs, so this dialog must still be the
					// current one. Choosing 'sdcard' sets the directory to '/sdcard' and the
					// public path to '/sdcard/SheadSpreet_files/'. If verification then fails, the
					// same dialog is shown again with a fresh listing.
					final Spinner spinner = (Spinner)mDialogs.lastElement().first.findViewById(R.id.directoryListing);
					final TextView selectedTextView = (TextView)spinner.getSelectedView();
					if (selectedTextView != null) {
						Read.mPublicFileDirectoryPath = "/" + selectedTextView.getText().toString();
						Read.mPublicPath = Read.mPublicFileDirectoryPath + "/SheadSpreet_files/";
						dismissDialog(mDialogs.pop().second);
						if(Read.verifyStorageLocation(mSelf)) {
							Write.writeStorageLocation(mSelf);
						}
						else {
							showDialog(DLOG_PUBLIC_STORAGE_NOT_READY_ID);
						}
					}
					else {
						dismissDialog(mDialogs.pop().second);
					}
				}
			});

			button = (Button)dialog.findViewById(R.id.Cancel);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
				}
			});

			// Offers every writable, non-hidden directory directly under the filesystem root.
			File directory = new File("/");

			List<String> acceptableDirs = new ArrayList<String>();
			if (directory.exists()) {
				File[] allFiles = directory.listFiles();
				for (File file : allFiles) {
					if (file.isDirectory() && file.canWrite() && !file.isHidden()) {
						final String path = file.getName();
						acceptableDirs.add(path);
					}
				}
			}

			mDirectoryListing = new String[acceptableDirs.size()];
			for (int i = 0; i < mDirectoryListing.length; ++i) {
				mDirectoryListing[i] = acceptableDirs.get(i);
			}

			Spinner spinner = (Spinner)dialog.findViewById(R.id.directoryListing);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDirectoryListing);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
			break;

		// The static helpers fill the dialog and return the id that is pushed with it.
		case DLOG_HELP_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, prepareHelpDialog(dialog, this, this)));
			break;

		case DLOG_HELP_SECTION_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, prepareHelpSectionDialog(dialog, mHelpSection)));
			break;

		case DLOG_VERSION_HISTORY_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, prepareVersionHistoryDialog(dialog, this, this)));
			break;

		case DLOG_VERSION_HISTORY_SECTION_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, prepareVersionHistorySectionDialog(dialog, mVersionHistorySection)));
			break;

		// The upgrade and new-install welcomes both lead to the verification dialog; only its
		// confirm button ends the sequence.
		case DLOG_UPGRADE_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_UPGRADE_ID));
			dialog.setContentView(R.layout.text_dlog_with_button);
			text = (TextView)dialog.findViewById(R.id.text);
			text.setText(R.string.upgradeWelcome);
			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("I Have Read This Document");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
					showDialog(DLOG_WELCOME_VERIFICATION_ID);
				}
			});
			break;

		case DLOG_UPGRADE_NEW_FFV_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_UPGRADE_NEW_FFV_ID));
			dialog.setContentView(R.layout.text_dlog_with_button);
			text = (TextView)dialog.findViewById(R.id.text);
			text.setText(R.string.upgradeNewFFV);
			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("OK");
			// OK re-reads stored preferences, sets the file format version to 8 and writes them
			// back.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);

					try {
						PreferencesActivity.readPrefs(openFileInput("Preferences.txt"));
					} catch (Exception e) {
						String errMsg = e.getMessage();
					}

					PreferencesActivity.mFileFormatVersion = 8;
					PreferencesActivity.writePrefs(getBaseContext());
				}
			});
			break;

		case DLOG_NEW_INSTALLATION_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_NEW_INSTALLATION_ID));
			dialog.setContentView(R.layout.text_dlog_with_button);
			text = (TextView)dialog.findViewById(R.id.text);
			text.setText(R.string.newInstallationWelcome);
			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("I Have Read This Document");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
					showDialog(DLOG_WELCOME_VERIFICATION_ID);
				}
			});
			break;

		case DLOG_WELCOME_VERIFICATION_ID:
			mDialogs.push(new Pair<Dialog, Integer>(dialog, DLOG_WELCOME_VERIFICATION_ID));
			dialog.setContentView(R.layout.text_dlog_with_2buttons);
			text = (TextView)dialog.findViewById(R.id.text);
			text.setText(R.string.welcomeVerification);
			button = (Button)dialog.findViewById(R.id.OK);
			button.setText("I promise I read it.");
			// Confirm writes the version flag file, which also sets the status to OLD.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
					writeFirstTimeThisVersionFlagFilename();
				}
			});
			button = (Button)dialog.findViewById(R.id.Cancel);
			button.setText("Go back and read it.");
			// Going back reopens the welcome that matches mFirstTimeThisVersion, and does nothing
			// if the status is OLD.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(mDialogs.pop().second);
					if (mFirstTimeThisVersion == FirstTimeThisVersionStatus.NEW_INSTALL) {
						showDialog(DLOG_NEW_INSTALLATION_ID);
					}
					else if (mFirstTimeThisVersion == FirstTimeThisVersionStatus.UPGRADE) {
						showDialog(DLOG_UPGRADE_ID);
					}
				}
			});
			break;
		}
	}//onPrepareDialog


	/**
	 * Builds a ListView of all help titles, one map per row under the key 'HelpSection', bound to
	 * text1. Clicks go to the given listener, and the method returns DLOG_HELP_ID for the caller's
	 * stack.
	 */
	public static int
	prepareHelpDialog(Dialog dialog, Context context, AdapterView.OnItemClickListener clickListener) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (String helpSection : mHelpSections) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("HelpSection", helpSection);
			data.add(item);
		}

		final String[] from = new String[] {"HelpSection"};
		final int[] to = new int[] {R.id.text1};

		ListView listView = new ListView(context);
		SimpleAdapter listAdapter = new SimpleAdapter(context, data, R.layout.list_row, from, to);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(clickListener);

		dialog.setContentView(listView);

		return DLOG_HELP_ID;
	}


	/**
	 * Fills the dialog with the section text looked up by title, and turns web, email, phone and
	 * map references in it into links.
	 */
	public static int
	prepareHelpSectionDialog(Dialog dialog, String helpSection) {
		dialog.setContentView(R.layout.text_dlog);
		dialog.setTitle(helpSection);
		TextView v = (TextView)dialog.findViewById(R.id.text);
		v.setText(getHelpSectionResourceName(helpSection));
		v.setAutoLinkMask(Linkify.ALL);
		Linkify.addLinks(v, Linkify.ALL);
		return DLOG_HELP_SECTION_ID;
	}


	/**
	 * Works like prepareHelpDialog but lists the version titles under the key
	 * 'VersionHistorySection'.
	 */
	public static int
	prepareVersionHistoryDialog(Dialog dialog, Context context, AdapterView.OnItemClickListener clickListener) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (String mVersionHistorySection : mVersionHistorySections) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("VersionHistorySection", mVersionHistorySection);
			data.add(item);
		}

		final String[] from = new String[] {"VersionHistorySection"};
		final int[] to = new int[] {R.id.text1};

		ListView listView = new ListView(context);
		SimpleAdapter listAdapter = new SimpleAdapter(context, data, R.layout.list_row, from, to);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(clickListener);

		dialog.setContentView(listView);

		return DLOG_VERSION_HISTORY_ID;
	}


	/**
	 * Shows the release notes for the given version title, using the resource found by
	 * getVersionHistorySectionResourceName.
	 */
	public static int
	prepareVersionHistorySectionDialog(Dialog dialog, String versionHistorySection) {
		dialog.setContentView(R.layout.text_dlog);
		dialog.setTitle(versionHistorySection);
		TextView v = (TextView)dialog.findViewById(R.id.text);
		v.setText(getVersionHistorySectionResourceName(versionHistorySection));
		return DLOG_VERSION_HISTORY_SECTION_ID;
	}


	/**
	 * Pops the cancelled dialog's entry and steps back one level: a help section returns to the
	 * help list, a version entry to the version list, and the version list to the help list. Other
	 * ids are only popped.
	 */
	public void //DialogInterface.OnCancelListener
	onCancel(DialogInterface dialog){
		Pair<Dialog, Integer> item = mDialogs.pop();
		switch (item.second) {
		case DLOG_HELP_SECTION_ID:
			showDialog(DLOG_HELP_ID);
			break;
		case DLOG_VERSION_HISTORY_SECTION_ID:
			showDialog(DLOG_VERSION_HISTORY_ID);
			break;
		case DLOG_VERSION_HISTORY_ID:
			showDialog(DLOG_HELP_ID);
			break;
		}
	}


    /**
     * Peeks at the top of mDialogs, without popping, to learn which list was clicked. Help row 0
     * opens the version list; any other help row opens its text. The helpers dismiss the list but
     * leave its entry on the stack.
     */
    public void //AdapterView.OnItemClickListener
	onItemClick(AdapterView<?> a, View v, int i, long l) {
		Pair<Dialog, Integer> item = mDialogs.lastElement();
		switch (item.second) {
		case DLOG_HELP_ID:
			mHelpSection = onHelpItemClick(this, a, i);
			if (mHelpSection.equals(mHelpSections[0])) {
				showDialog(DLOG_VERSION_HISTORY_ID);
			}
			else {
				showDialog(DLOG_HELP_SECTION_ID);
			}
			break;

		case DLOG_VERSION_HISTORY_ID:
			mVersionHistorySection = onVersionHistoryClick(this, a, i);
			showDialog(DLOG_VERSION_HISTORY_SECTION_ID);
			break;
		}
	}


	/**
	 * Reads the clicked row's title from the adapter's map at position i, then dismisses the help
	 * list.
	 */
	public static String
	onHelpItemClick(Activity owner, AdapterView<?> a, int i) {
		ListView lv = (ListView)a;
		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
		Map<String, String> mp = (Map<String, String>)sa.getItem(i);
		final String helpSection = mp.get("HelpSection");

		owner.dismissDialog(DLOG_HELP_ID);

		return helpSection;
	}


	/**
	 * Does the same for the version list. A null title falls back to entry 0, the newest version,
	 * after the assertion.
	 */
	public static String
	onVersionHistoryClick(Activity owner, AdapterView<?> a, int i) {
		ListView lv = (ListView)a;
		SimpleAdapter sa = (SimpleAdapter)lv.getAdapter();
		Map<String, String> mp = (Map<String, String>)sa.getItem(i);
		MyAssert.assrt(mp.containsKey("VersionHistorySection"));
		String versionHistorySection = mp.get("VersionHistorySection");

		MyAssert.assrt(versionHistorySection != null);
		if (versionHistorySection == null) versionHistorySection = mVersionHistorySections[0];

		owner.dismissDialog(DLOG_VERSION_HISTORY_ID);

		return versionHistorySection;
	}


	/**
	 * Pre-increment makes the scan start at index 1, so title 0 never matches. A match returns the
	 * tag at that index: 'Formulas' at 14 gives helpFormulas. No match runs to the end and gives
	 * helpContact.
	 */
	public static int
	getHelpSectionResourceName(String sectionTitle) {
		int sectionIdx = 0;
		do {++sectionIdx;} while (sectionIdx < mHelpSections.length && !sectionTitle.equals(mHelpSections[sectionIdx]));
		return sectionIdx < mHelpSections.length ? mHelpSectionTags[sectionIdx] : R.string.helpContact;
	}


	/**
	 * Starts at -1 so the first check is index 0. 'v3.4.2' matches at 1 and returns
	 * versionHistoryHistoryV3_4_2; a null or unlisted title returns 0.
	 */
	public static int
	getVersionHistorySectionResourceName(String sectionTitle) {
		int sectionIdx = -1;

		if (sectionTitle != null) {
			do {++sectionIdx;} while (sectionIdx < mVersionHistorySections.length && !sectionTitle.equals(mVersionHistorySections[sectionIdx]));
			return sectionIdx < mVersionHistorySections.length ? mVersionHistorySectionTags[sectionIdx] : 0;
		}
		else return 0;
	}


	/**
	 * The menu has no Version History entry; it is reached through the help list's first row.
	 */
	@Override public boolean
	onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

			menu.add(0,PREFS_ID,0,R.string.menu_prefs);
			menu.add(0,HELP_ID,0,R.string.menu_help);
			menu.add(0,WELCOME_NEW_ID,0,"New Install Welcome");
			menu.add(0,WELCOME_UPGRADE_ID,0,"Upgrade Welcome");
			menu.add(0,EMAIL_LOG_ID,0,R.string.menu_emailErrorLog);
		return true;
	}


    @Override public boolean
	onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

    	return true;
    }


    /**
     * Preferences opens with request code 2. The two welcome items set the status first, so the
     * verification dialog's back button returns to the welcome being replayed.
     */
    @Override public boolean
	onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case PREFS_ID:{
				Intent i = new Intent(this, PreferencesActivity.class);
				startActivityForResult(i, 2);
				return true;
			}
    		case HELP_ID: {
    			showDialog(DLOG_HELP_ID);
    				return true;
    		}
    		case VERSION_HISTORY_ID: {
    			showDialog(DLOG_VERSION_HISTORY_ID);
    				return true;
    		}
    		case WELCOME_NEW_ID: {
    			mFirstTimeThisVersion = FirstTimeThisVersionStatus.NEW_INSTALL;
    			showDialog(DLOG_NEW_INSTALLATION_ID);
    			return true;
    		}
    		case WELCOME_UPGRADE_ID: {
    			mFirstTimeThisVersion = FirstTimeThisVersionStatus.UPGRADE;
    			showDialog(DLOG_UPGRADE_ID);
    			return true;
    		}
    		case EMAIL_LOG_ID: {
				// Creates the public directory, then reads the error log in one read sized by
				// available() and sends it as the body of a plain-text send intent through a
				// chooser. A missing log file throws into the outer catch. An empty file and a
				// missing email app each get their own message.
				try {
					File dir = new File(Read.mPublicPath);
					dir.mkdirs();
					File dataFile = new File(Read.mPublicPath + "_ERR_LOG_" + ".log");
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
					int fileLen = bis.available();
					if (fileLen == 0) {
						showError("The file appears to be empty. I appreciate you trying however. Thank you.");
					}
					else {
						byte[] fileBytes = new byte[fileLen];
						bis.read(fileBytes, 0, fileLen);
						bis.close();
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						String[] emailAddresses = {"errorlog@app.example"};
						sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Shead Spreet error log");
						String fileStr = new String(fileBytes);
						sendIntent.putExtra(Intent.EXTRA_TEXT, fileStr);
						sendIntent.setType("text/plain");
						try {startActivity(Intent.createChooser(sendIntent, "Email:"));}
						catch (ActivityNotFoundException anfe) {showError("Failed to find an email app that could process this message. Try the K-9 app on the Market. If you are certain you have this app installed, please report this as a bug to the developer.");}
					}
				}
				catch (Exception e) {showError("Error occurred while reading error log file. I appreciate you trying however. Thank you.");}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the hidden 'more' radio button as the choice and re-reads stored preferences. It
     * writes only if mSplashFreq changes: stored 0 with 'more' checked becomes 1 and is written.
     */
    private void
	saveSplashScreenFrequency() {
		RadioButton radioButton = (RadioButton)findViewById(R.id.splashFrequencyMore);
		boolean showOften = radioButton.isChecked();

		try {
			PreferencesActivity.readPrefs(openFileInput("Preferences.txt"));
		} catch (Exception e) {
			String errMsg = e.getMessage();
		}

		if(PreferencesActivity.mSplashFreq != (showOften?1:0)) {
			PreferencesActivity.mSplashFreq = showOften?1:0;
			PreferencesActivity.writePrefs(getBaseContext());
		}
	}


	/**
	 * Returns Read.readStorageLocation's result. On false it also opens the storage-location
	 * dialog so the user can pick a directory.
	 */
	private boolean
	readStorageLocation() {
		boolean ready = true;
		boolean readResult = Read.readStorageLocation(this);
		if (!readResult) {
			showDialog(DLOG_PUBLIC_STORAGE_NOT_READY_ID);
			ready = false;
		}
		return ready;
	}


	/**
	 * For an upgrade with a non-empty database, the backup offer is shown before the upgrade
	 * welcome, so the welcome opens on top and its entry is pushed last on mDialogs. For OLD
	 * nothing is shown.
	 */
	private void
	showFirstTimeDialog() {
		if (mFirstTimeThisVersion == FirstTimeThisVersionStatus.NEW_INSTALL) {
			showDialog(DLOG_NEW_INSTALLATION_ID);
		}
		else if (mFirstTimeThisVersion == FirstTimeThisVersionStatus.UPGRADE) {
			mTotalDatabaseSizeB = calculateDatabaseSize();
			if (mTotalDatabaseSizeB > 0) {
				mFreeStorageSizeB = TableListActivity.getFreeSpace();
				showDialog(DLOG_BACKUP_DATABASE_ID);
			}
			showDialog(DLOG_UPGRADE_ID);
		}
	}


	/**
	 * Sums the lengths of every database file. An empty list gives 0, which makes
	 * showFirstTimeDialog skip the backup offer.
	 */
	private long
	calculateDatabaseSize() {
		File[] allFiles = TableListActivity.getFullDatabaseFileList();
		long totalSize = 0;
		for (File file : allFiles) {
			long size = file.length();
			totalSize += size;
		}

		return totalSize;
	}


	/**
	 * Scans the app's private file list. For version '3.5' it looks for '3_5_version.txt': absent
	 * with no Preferences.txt gives NEW_INSTALL, absent with preferences gives UPGRADE, and
	 * present gives OLD. Any exception leaves the status unchanged.
	 */
	private void
	determineIfFirstTimeThisVersion() {
		try {
			String allFiles[] = fileList();

			boolean foundPrefsFile = false;
			for (String file : allFiles) {
				if (file.equals("Preferences.txt")) {
					foundPrefsFile = true;
					break;
				}
			}

			String firstTimeThisVersionFlagFilename = mSplashScreenAppVersionName.replace(".", "_");
			firstTimeThisVersionFlagFilename+="_version.txt";

			boolean foundVersionFile = false;
			for (String file : allFiles) {
				if (file.equals(firstTimeThisVersionFlagFilename)) {
					foundVersionFile = true;
				}
				// version flag files are named like 3_2_1_version.txt
				if (file.endsWith("_version.txt") && (file.startsWith("1_") || file.startsWith("2_") || file.startsWith("3_0_") || file.startsWith("3_1_") || file.startsWith("3_2_"))) {
					mFoundPreV3_3VersionFile = true;
				}
			}

			if (!foundVersionFile) {
				if (!foundPrefsFile) mFirstTimeThisVersion = FirstTimeThisVersionStatus.NEW_INSTALL;
				else mFirstTimeThisVersion = FirstTimeThisVersionStatus.UPGRADE;
			}
			else mFirstTimeThisVersion = FirstTimeThisVersionStatus.OLD;
		} catch (Exception e) {
			String errMsg = e.getMessage();
		}
	}


	/**
	 * Creates this version's flag file in private storage, holding its own name and a newline;
	 * only its presence is checked later. The status becomes OLD only if the write succeeds, so a
	 * failure lets the welcome return on the next resume.
	 */
	private void
	writeFirstTimeThisVersionFlagFilename() {
		try {
			String firstTimeThisVersionFlagFilename = mSplashScreenAppVersionName.replace(".", "_");
			firstTimeThisVersionFlagFilename+="_version.txt";
			BufferedOutputStream bos = new BufferedOutputStream(openFileOutput(firstTimeThisVersionFlagFilename, Activity.MODE_PRIVATE));
			byte[] bytes = firstTimeThisVersionFlagFilename.getBytes();
			bos.write(bytes);
			bos.write('\n');
			bos.flush();
			bos.close();
			mFirstTimeThisVersion = FirstTimeThisVersionStatus.OLD;
		}
		catch (Exception e) {
		}
	}


    /**
     * Mutable two-field holder used for the mDialogs entries: the dialog first, its id second.
     */
    private static class
	Pair<F, S> {
		public F first = null;
		public S second = null;

        public
		Pair(F f, S s) {
			first = f;
			second = s;
		}
	}

}//SplashScreenActivity
