/*
 * Shows the files of the public database directory as a sortable list: tables, whose names end in
 * a file format version tail, come first, then importable files, then, when all files are shown,
 * every other file. On creation it first copies files out of the app's private storage into that
 * directory. It then renames each "_shsp.txt" file whose name lacks a valid version tail, using
 * the version read from its first line, and warns about a session that was not closed cleanly. A
 * row's context menu stores the row in the mSelected fields, which the managed dialogs read later
 * when their buttons call renameTable, renameFile or delete the file and rebuild the list.
 * mDialogMode records the last storage, help or version history dialog, so that cancels and list
 * clicks move between those dialogs, and opening a table or importable row starts
 * SpreadSheetActivity.
 */
package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 Lists the tables and other files found in the database directory and
 offers opening, importing, renaming, duplicating and deleting them.
 */
public class TableListActivity extends ListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener,
        GestureDetector.OnGestureListener {
    /*
     The dialog currently being prepared, so that its button listeners
     can reach its views.
     */
    private Dialog mActiveDialog = null;

    /*
     The most recently prepared dialog, so that a cancel knows which
     dialog to return to.
     */
    private int mDialogMode = DLOG_NONE_ID;

    /*
     The help and version history sections last chosen by the user.
     */
    private String mHelpSection = "";
    private String mVersionHistorySection = "";

    /*
     Reference to this activity for use inside listeners.
     */
    private TableListActivity mSelf = this;

    /*
     Receives touch gestures on the list screen.
     */
    private GestureDetector mGestureScanner = null;

    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; ids of
     * 100 and above belong to the help and version history dialogs, whose preparation lives in
     * SplashScreenActivity.
     */
    private static final int DLOG_NONE_ID = 0;
    private static final int DLOG_RENAME_TABLE_ID = 1;
    private static final int DLOG_RENAME_FILE_ID = 2;
    private static final int DLOG_VERIFY_OVERWRITE_ID = 3;
    private static final int DLOG_VERIFY_EXT_OR_OVERWRITE_ID = 4;
    private static final int DLOG_VERIFY_DELETE_ID = 5;
    private static final int DLOG_SET_STORAGE_LOC_ID = 6;

    private static final int DLOG_PUBLIC_STORAGE_NOT_READY_ID = 7;
    private static final int DLOG_HELP_ID = 100;
    private static final int DLOG_HELP_SECTION_ID = 101;
    private static final int DLOG_VERSION_HISTORY_ID = 110;
    private static final int DLOG_VERSION_HISTORY_SECTION_ID = 111;
    /**
     * Options menu and context menu ids share numbers, for example RENAME_TABLE_ID and
     * SORT_BY_NAME_ID are both Menu.FIRST, and DELETE_ID and SHOW_ALL_FILES_ID are both Menu.FIRST
     * + 3; they stay apart because onOptionsItemSelected and onContextItemSelected handle them
     * separately.
     */
    private static final int INSERT_TABLE_ID = Menu.FIRST + 5;
    private static final int DELETE_AUTOSAVES_ID = Menu.FIRST + 6;
    private static final int SET_STORAGE_LOC_ID = Menu.FIRST + 7;
    private static final int RENAME_TABLE_ID = Menu.FIRST;
    private static final int RENAME_FILE_ID = Menu.FIRST + 1;
    private static final int DUPLICATE_ID = Menu.FIRST + 2;
    private static final int DELETE_ID = Menu.FIRST + 3;
    private static final int PREFS_ID = Menu.FIRST + 97;
    private static final int HELP_ID = Menu.FIRST + 98;
    private static final int VERSION_HISTORY_ID = Menu.FIRST + 99;
    private static final int EMAIL_LOG_ID = Menu.FIRST + 100;

    // Highest table file format version
    private static final int MAX_VALID_SHSP_FFV_ID = 8;

    // Request codes for the started activities
    private static final int CREATE_TABLE_USER_ACTIVITY = 2;
    private static final int CREATE_TABLE_EDITOR_ACTIVITY = 3;
    private static final int CREATE_TABLE_IMPORTER_ACTIVITY = 6;

    // Result code reported when the started activity ran out of memory
    private static final int RESULT_OUT_OF_MEMORY = 2;

    /**
     * Directory paths offered in the storage location spinner, rebuilt each time that dialog is
     * prepared.
     */
    private String[] mDirectoryListing = null;

    /**
     * Set from the long-pressed row in onContextItemSelected and read afterwards by the rename,
     * delete and duplicate actions, which run from dialog buttons after that method has returned.
     */
    private String mSelectedTablename = "";
    private String mSelectedFilename = "";
    private String mSelectedTableFileFormatVersion = "";
    /**
     * Source and target names of a pending rename; a forced renameTable or renameFile call reuses
     * them rather than deriving new ones, so they must survive between the first attempt and the
     * overwrite confirmation, and addFileFormatVersionTails also fills them before its forced
     * renames.
     */
    private String mOldFilename = "";
    private String mNewFilename = "";

    private List<Integer> mV1_1_1_filePositions = new ArrayList<Integer>();

    /*
   The records used in the adapter for this activity's list.
   */
    private List<FileRecord> mFiles = new ArrayList<FileRecord>();

    /**
     * The list starts sorted by date, newest first, until the user chooses another order from the
     * options menu.
     */
    private int mListSortMethod = SORT_BY_DATE_ID;
    private static final int SORT_BY_NAME_ID = Menu.FIRST;
    private static final int SORT_BY_DATE_ID = Menu.FIRST + 2;

    /**
     * When true, updateList runs its third pass that lists non-importable files and also keeps
     * names beginning with '.'.
     */
    private boolean mShowAllFiles = true;
    private static final int SHOW_ALL_FILES_ID = Menu.FIRST + 3;
    private static final int HIDE_NONTABLES_ID = Menu.FIRST + 4;

    /*
      Whether the storage location hint has been shown yet.
   */
    private boolean mStorageLocationMessageShown = false;

    /**
     * Shows msg in a one-button alert; the text gets a trailing newline so it doesn't end flush
     * against the button.
     */
    private void showError(String msg) {
        Dialog dlog = (new AlertDialog.Builder(this)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Pressing OK only sets the activity result; the alert closes by itself.
                TableListActivity.this.setResult(RESULT_OK);
            }
        }).setTitle("Error").setMessage(msg + "\n").create();

        dlog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablelist_activity);

        /*
      Register for context menus.
         */
        registerForContextMenu(getListView());

        // onCreateContextMenu below builds the per-row menu, choosing the rename item by whether
        // the row is a table.
        getListView().setOnCreateContextMenuListener(mSelf);

        /*
      Initialize the gesture detection scanner.
         */
        mGestureScanner = new GestureDetector(this);

        ImageButton imgButton = (ImageButton) findViewById(R.id.optionsMenu);

        // Lets a tap on the on-screen button open the same options menu built in
        // onCreateOptionsMenu.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableListActivity.this.openOptionsMenu();
            }
        });

        // The order matters: files moved from private storage arrive with a "_ffv1" tail, and
        // addFileFormatVersionTails runs afterwards over the whole directory; passing true strips
        // existing generic tails first, so each "_shsp.txt" name without a valid tail is
        // re-derived from the version on its first line.
        moveFilesFromPrivateToPublicSpace();

        addFileFormatVersionTails(true);

      /*
      Warn if the previous session didn't close its table cleanly.
      */
        String[] session = Read.readSessionFile(this);

        // A non-null session means a table was opened and never closed cleanly; element 1 holds
        // the file name used in the warning.
        if (session != null) {
            String msg = "The table associated with file '" + session[1] + "' was not closed cleanly, due either to " +
                    "an out-of-memory error or a crash. Do no rotate the phone while the file is opening.  " +
                    "Please see the docs for potential solutions to memory problems.";

            showError(msg);

            // The session file is removed once warned about, so the same warning is not shown on
            // the next launch.
            Write.deleteSessionFile(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so changes made by SpreadSheetActivity or elsewhere
        // on storage show up when returning to this screen.
        updateList();

        // The hint appears once per instance of this activity; a recreated activity shows it again
        // because the flag starts false.
        if (!mStorageLocationMessageShown) {
            showToast("If you don't see your tables, check the database location (menu option).", true);
            mStorageLocationMessageShown = true;
        }

    }

    /**
     * longDuration picks Toast.LENGTH_LONG, otherwise Toast.LENGTH_SHORT.
     */
    public void showToast(String msg, boolean longDuration) {
        if (!longDuration)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates only the shell of each managed dialog, a title plus, for the alerts, their buttons;
     * the content views and listeners are set in onPrepareDialog, which runs on every showing, so
     * dialogs reused for a different row still show current data.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlog = null;

        switch (id) {
        case DLOG_RENAME_TABLE_ID:
            dlog = new Dialog(this);
            dlog.setTitle("Rename table...");

            break;
        case DLOG_RENAME_FILE_ID:
            dlog = new Dialog(this);
            dlog.setTitle("Rename file...");

            break;
        case DLOG_VERIFY_OVERWRITE_ID:
            dlog = (new AlertDialog.Builder(this)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_OK);
                    // Called with force set, renameTable skips re-deriving names and uses
                    // mOldFilename and mNewFilename saved by the attempt that raised this warning.
                    TableListActivity.this.renameTable("", true);
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_CANCELED);
                }
            }).setTitle("Warning").setMessage("A file already exists with that name.\n\nOverwrite?").create();

            break;
        case DLOG_VERIFY_EXT_OR_OVERWRITE_ID:
            dlog = (new AlertDialog.Builder(this)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_OK);
                    // As with the table rename, force makes renameFile reuse the names stored by
                    // the first attempt and skip the extension and existence checks.
                    TableListActivity.this.renameFile("", true);
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_CANCELED);
                }
            }).setTitle("Warning")
                    .setMessage("Either you have changed the file extension or a file already exists with that name.\n\nDefinitely proceed?")
                    .create();

            break;
        case DLOG_VERIFY_DELETE_ID:
            dlog = (new AlertDialog.Builder(this)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_OK);

                    // Deletes by mSelectedFilename, the on-disk name, while the prompt shows
                    // mSelectedTablename; for non-table rows the two are the same string.
                    File file = new File(Read.mPublicPath + mSelectedFilename);
                    file.delete();

                    TableListActivity.this.updateList();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TableListActivity.this.setResult(RESULT_CANCELED);
                }
            }).setTitle("Warning").setMessage("").create();

            break;
        case DLOG_SET_STORAGE_LOC_ID:
            dlog = new Dialog(this);
            // The cancel listener sends the back key through onCancel, which reopens a parent
            // dialog depending on mDialogMode.
            dlog.setOnCancelListener(this);

            dlog.setTitle("Set database location...");

            break;
        case DLOG_PUBLIC_STORAGE_NOT_READY_ID:
            dlog = new Dialog(this);
            dlog.setOnCancelListener(this);

            dlog.setTitle("Database location error...");

            break;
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
        default:
            break;
        }

        return dlog;
    }

    /*
      Fills in each dialog before it is shown.
      */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DLOG_RENAME_TABLE_ID: {
            // Saved so the Rename button's listener, created here, can find the EditText of this
            // dialog instance when it runs later.
            this.mActiveDialog = dialog;

            dialog.setContentView(R.layout.rename_table);

            EditText editText = (EditText) dialog.findViewById(R.id.tablename);

            editText.setText(mSelectedTablename);
            // Selecting the whole name lets the first keystroke replace it.
            editText.setSelection(0, mSelectedTablename.length());

            Button button = (Button) dialog.findViewById(R.id.Rename);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText editText = (EditText) TableListActivity.this.mActiveDialog.findViewById(R.id.tablename);
                    String newTablename = editText.getText().toString();
                    // The dialog is dismissed before renaming because renameTable may itself show
                    // the overwrite confirmation dialog.
                    TableListActivity.this.dismissDialog(DLOG_RENAME_TABLE_ID);

                    TableListActivity.this.mActiveDialog = null;

                    TableListActivity.this.renameTable(newTablename, false);
                }
            });

            break;
        }
        case DLOG_RENAME_FILE_ID: {
            this.mActiveDialog = dialog;

            dialog.setContentView(R.layout.rename_table);

            EditText editText = (EditText) dialog.findViewById(R.id.tablename);

            // The file rename reuses the table rename layout but starts from the full file name,
            // extension included.
            editText.setText(mSelectedFilename);
            editText.setSelection(0, mSelectedFilename.length());

            Button button = (Button) dialog.findViewById(R.id.Rename);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText editText = (EditText) TableListActivity.this.mActiveDialog.findViewById(R.id.tablename);
                    String newFilename = editText.getText().toString();
                    TableListActivity.this.dismissDialog(DLOG_RENAME_FILE_ID);

                    TableListActivity.this.mActiveDialog = null;

                    TableListActivity.this.renameFile(newFilename, false);
                }
            });

            break;
        }
        // The message is set here rather than at creation, so it names the currently selected row
        // each time.
        case DLOG_VERIFY_DELETE_ID:
            ((AlertDialog) dialog).setMessage("Are you sure you want to delete " + this.mSelectedTablename);

            break;
        case DLOG_SET_STORAGE_LOC_ID:
        case DLOG_PUBLIC_STORAGE_NOT_READY_ID: {
            this.mActiveDialog = dialog;

            dialog.setContentView(R.layout.sdcard_not_found);

            TextView tv = (TextView) dialog.findViewById(R.id.description);

            // Both ids share this layout and listeners; only the description differs, with [PATH]
            // replaced by the current directory path for the not-ready case.
            if (id == DLOG_SET_STORAGE_LOC_ID)
                tv.setText(getString(R.string.setStorageLocDesc));
            else {
                String msg = getString(R.string.storageLocNotFoundDesc).replace("[PATH]", Read.mPublicFileDirectoryPath + "/");
                tv.setText(msg);
            }

            Button button = (Button) dialog.findViewById(R.id.OK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Spinner spinner = (Spinner) TableListActivity.this.mActiveDialog.findViewById(R.id.directoryListing);
                    // getSelectedView returns null when the spinner has no items, for example when
                    // no writable directory was found, in which case the dialog just closes.
                    TextView selectedTextView = (TextView) spinner.getSelectedView();

                    if (selectedTextView != null) {
                        Read.mPublicFileDirectoryPath = selectedTextView.getText().toString();
                        // Example: choosing "/sdcard/docs" sets the public path to
                        // "/sdcard/docs/SheadSpreet_files/", where all list, rename and delete
                        // operations then work.
                        Read.mPublicPath = Read.mPublicFileDirectoryPath + "/" + "SheadSpreet_files/";
                        // mDialogMode holds this dialog's id because it is set at the end of this
                        // preparation, before the user can press OK.
                        TableListActivity.this.dismissDialog(mDialogMode);

                        TableListActivity.this.mActiveDialog = null;

                        // Only a verified location is saved and listed; otherwise the not-ready
                        // dialog opens, letting the user pick again.
                        if (Read.verifyStorageLocation(TableListActivity.this.mSelf)) {
                            Write.writeStorageLocation(TableListActivity.this.mSelf);

                            TableListActivity.this.updateList();
                        }
                        else
                            TableListActivity.this.showDialog(DLOG_PUBLIC_STORAGE_NOT_READY_ID);
                    }
                    else {
                        TableListActivity.this.dismissDialog(mDialogMode);

                        TableListActivity.this.mActiveDialog = null;
                    }
                }
            });

            // Cancel closes the dialog and leaves the storage path unchanged.
            Button button1 = (Button) dialog.findViewById(R.id.Cancel);
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TableListActivity.this.dismissDialog(mDialogMode);

                    TableListActivity.this.mActiveDialog = null;
                }
            });

            /*
         Only writable, visible directories are offered.  listFiles() returns
         null for directories that can't be read.
                   */
            List<String> acceptableDirs = new ArrayList<String>();

            File dir;

            // Candidates are the writable, non-hidden subdirectories of "/", "/sdcard/" and
            // "/mnt/", each stored as an absolute path without a trailing slash so it matches the
            // format of the stored directory path.
            dir = new File("/");
            if (dir.exists()) {
                File[] allFiles = dir.listFiles();

                if (allFiles != null)
                    for (File file : allFiles)
                        if (file.isDirectory() && file.canWrite() && !file.isHidden())
                            acceptableDirs.add("/" + file.getName());
            }

            dir = new File("/sdcard/");
            if (dir.exists()) {
                File[] allFiles = dir.listFiles();

                if (allFiles != null)
                    for (File file : allFiles)
                        if (file.isDirectory() && file.canWrite() && !file.isHidden())
                            acceptableDirs.add("/sdcard/" + file.getName());
            }

            dir = new File("/mnt/");
            if (dir.exists()) {
                File[] allFiles = dir.listFiles();

                if (allFiles != null)
                    for (File file : allFiles)
                        if (file.isDirectory() && file.canWrite() && !file.isHidden())
                            acceptableDirs.add("/mnt/" + file.getName());
            }

            // Copied into an array because ArrayAdapter gets it as the spinner's backing list.
            mDirectoryListing = new String[acceptableDirs.size()];

            int selectionIdx = 0;

            for (int i = 0; i < mDirectoryListing.length; ++i) {
                mDirectoryListing[i] = acceptableDirs.get(i);

                // Preselects the current location if it is among the candidates; otherwise the
                // first entry is selected.
                if (mDirectoryListing[i].equals(Read.mPublicFileDirectoryPath))
                    selectionIdx = i;
            }

            Spinner spinner = (Spinner) dialog.findViewById(R.id.directoryListing);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDirectoryListing);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            spinner.setSelection(selectionIdx);

            // Recorded so that the OK and Cancel listeners dismiss the right one of the two dialog
            // ids.
            mDialogMode = id;

            break;
        }
        case DLOG_HELP_ID:
            // The SplashScreenActivity helpers fill the dialog and return the mode to record,
            // which onCancel and onItemClick then act on.
            mDialogMode = SplashScreenActivity.prepareHelpDialog(dialog, this, this);
            break;

        case DLOG_HELP_SECTION_ID:
            mDialogMode = SplashScreenActivity.prepareHelpSectionDialog(dialog, mHelpSection);
            break;
        case DLOG_VERSION_HISTORY_ID:
            mDialogMode = SplashScreenActivity.prepareVersionHistoryDialog(dialog, this, this);
            break;
        case DLOG_VERSION_HISTORY_SECTION_ID:
            mDialogMode = SplashScreenActivity.prepareVersionHistorySectionDialog(dialog, mVersionHistorySection);
            break;
        }
    }

    /**
     * Implements back navigation among the help dialogs: a help section and the version history
     * return to the help list, and a version history section returns to the version history list;
     * other modes just close.
     */
    public void onCancel(DialogInterface dialog) {
        switch (mDialogMode) {
        case DLOG_HELP_SECTION_ID:
            showDialog(DLOG_HELP_ID);
            break;
        case DLOG_VERSION_HISTORY_ID:
            showDialog(DLOG_HELP_ID);
            break;
        case DLOG_VERSION_HISTORY_SECTION_ID:
            showDialog(DLOG_VERSION_HISTORY_ID);
            break;
        default:
            break;
        }
    }

    /**
     * Handles item clicks from the help and version history lists; mDialogMode says which list was
     * shown, and the chosen section name is kept for onPrepareDialog.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mDialogMode) {
        case DLOG_HELP_ID:
            mHelpSection = SplashScreenActivity.onHelpItemClick(this, parent, position);
            // The first help section entry opens the version history list instead of a text
            // section.
            if (mHelpSection.equals(SplashScreenActivity.mHelpSections[0]))
                showDialog(DLOG_VERSION_HISTORY_ID);
            else
                showDialog(DLOG_HELP_SECTION_ID);
            break;
        case DLOG_VERSION_HISTORY_ID:
            mVersionHistorySection = SplashScreenActivity.onVersionHistoryClick(this, parent, position);
            showDialog(DLOG_VERSION_HISTORY_SECTION_ID);
            break;
        default:
            break;
        }
    }

    /**
     * Both factors are long, so the product is computed in long; for example 4096-byte blocks
     * times 1,000,000 blocks gives 4,096,000,000 bytes, more than an int can hold.
     */
    public static long getTotalSpace() {
        StatFs stat = new StatFs(Read.mPublicFileDirectoryPath);
        long blockSz = stat.getBlockSize();
        long blockCt = stat.getBlockCount();
        long size = blockSz * blockCt;

        return size;
    }

    /**
     * Same as getTotalSpace but counts only the blocks available to the app.
     */
    public static long getFreeSpace() {
        StatFs stat = new StatFs(Read.mPublicFileDirectoryPath);
        long blockSz = stat.getBlockSize();
        long blockCt = stat.getAvailableBlocks();
        long size = blockSz * blockCt;

        return size;
    }

    /**
     * Returns an empty array when the directory doesn't exist; listFiles itself may still return
     * null, for example for an unreadable directory, so callers check for null too.
     */
    public static File[] getFullDatabaseFileList() {
        File[] allFiles = new File[0];
        File dir = new File(Read.mPublicPath);

        if (dir.exists())
            allFiles = dir.listFiles();

        return allFiles;
    }

    /**
     * Name-only variant of getFullDatabaseFileList with the same empty-array and null behaviour.
     */
    public static String[] getFullDatabaseFilenameList() {
        String[] allFiles = new String[0];
        File dir = new File(Read.mPublicPath);

        if (dir.exists())
            allFiles = dir.list();

        return allFiles;
    }

    /**
     * Rebuilds mFiles and the list adapter from the directory contents, so row positions in the
     * adapter equal indexes into mFiles, which the click and context menu handlers depend on.
     */
    private void updateList() {

        // The window title shows which directory is being listed.
        getWindow().setTitle(Read.mPublicPath + " contains...");

        File[] allFiles = getFullDatabaseFileList();

        // A null listing leaves the previous list on screen unchanged.
        if (allFiles == null)
            return;

        // A failure while sorting is ignored and the files are listed in the order the directory
        // returned.
        try {
            if (mListSortMethod == SORT_BY_NAME_ID)
                Arrays.sort(allFiles, new FileNameComparator());
            else if (mListSortMethod == SORT_BY_DATE_ID)
                Arrays.sort(allFiles, new FileDateComparator());
        }
        catch (Exception e) {
        }

        // Cleared before each rebuild so repeated calls don't accumulate rows.
        mFiles.clear();
        mV1_1_1_filePositions.clear();

        // Pass 0: tables, pass 1: importable files, pass 2: all other files
        int numPasses;
        // Each pass scans every file but adds only its own category, so tables are grouped first,
        // then importable files, then the rest, each group keeping the sort order.
        if (mShowAllFiles)
            numPasses = 3;
        else
            numPasses = 2;

        for (int i = 0; i < numPasses; ++i)
            for (File file : allFiles) {
                String filename = file.getName();
                String extension = Read.getExtension(filename);
                boolean endsWithValidFFV = false;
                // A name counts as a table only with a tail for versions 1 through
                // MAX_VALID_SHSP_FFV_ID; for example "x_ffv9_shsp.txt" fails this test and is
                // judged by its extension instead.
                for (int j = 1; j <= MAX_VALID_SHSP_FFV_ID; ++j)
                    if (filename.endsWith("_ffv" + j + "_shsp.txt")) {
                        endsWithValidFFV = true;
                        break;
                    }

                // Tables are added only in pass 0; the later branches require a name without a
                // valid tail, so a table never appears twice.
                if (endsWithValidFFV && i == 0) {
                    if (!mShowAllFiles && filename.startsWith("."))
                        continue; //hide files beginning with '.'

                    // The tail "_ffvN_shsp.txt" is 14 characters for a single-digit N; for
                    // "budget_ffv3_shsp.txt" the table name is "budget" and the version text
                    // "ffv3".
                    String tablename = filename.substring(0, filename.length() - 14);
                    String ffvDesc = filename.substring(filename.length() - 13, filename.length() - 9);

                    String size;
                    long fileLen = file.length();

                    // Sizes are whole units from integer division; 1536 bytes gives 1536 / 1024 =
                    // 1, shown as "1 KB", and 1023 bytes stays "1023 B".
                    if (fileLen < 1024)
                        size = fileLen + " B";
                    else if (fileLen < 1024 * 1024)
                        size = Math.round(fileLen / 1024) + " KB";
                    else
                        size = Math.round(fileLen / (1024 * 1024)) + " MB";

                    Date lastModDate = new Date(file.lastModified());
                    String lastModDateDesc = DateFormat.getInstance().format(lastModDate);

                    mFiles.add(new FileRecord(filename, tablename, ffvDesc, size, lastModDateDesc));
                } else if (filename.endsWith(".shsp") && i == 0) {
                    // ".shsp" files are skipped here, and the other branches exclude them as well,
                    // so they are never listed.
                    continue;
                } else if (!endsWithValidFFV && !filename.endsWith(".shsp") &&
                        Read.isImportableExtension(Read.getExtension(filename)) != Read.Importability.NO && i == 1) {
                    if (!mShowAllFiles && filename.startsWith("."))
                        continue; //hide files beginning with '.'

                    // For non-table files the version column shows the extension, which
                    // onListItemClick and getView later test for importability.
                    String ffvDesc = extension;

                    String size;
                    long fileLen = file.length();

                    if (fileLen < 1024)
                        size = fileLen + " B";
                    else if (fileLen < 1024 * 1024)
                        size = Math.round(fileLen / 1024) + " KB";
                    else
                        size = Math.round(fileLen / (1024 * 1024)) + " MB";

                    Date lastModDate = new Date(file.lastModified());
                    String lastModDateDesc = DateFormat.getInstance().format(lastModDate);

                    mFiles.add(new FileRecord(filename, filename, ffvDesc, size, lastModDateDesc));
                } else if (!endsWithValidFFV && !filename.endsWith(".shsp") &&
                        Read.isImportableExtension(Read.getExtension(filename)) == Read.Importability.NO && i == 2) {
                    if (!mShowAllFiles && filename.startsWith("."))
                        continue; //hide files beginning with '.'

                    // The "?!" suffix marks files that can't be imported; such rows appear only
                    // when all files are shown.
                    String ffvDesc = extension + "?!";

                    String size;
                    long fileLen = file.length();

                    if (fileLen < 1024)
                        size = fileLen + " B";
                    else if (fileLen < 1024 * 1024)
                        size = Math.round(fileLen / 1024) + " KB";
                    else
                        size = Math.round(fileLen / (1024 * 1024)) + " MB";

                    Date lastModDate = new Date(file.lastModified());
                    String lastModDateDesc = DateFormat.getInstance().format(lastModDate);

                    mFiles.add(new FileRecord(filename, filename, ffvDesc, size, lastModDateDesc));
                }
            }

        // The map keys must match those read in TableListAdapter.getView.
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

        for (FileRecord file : mFiles) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("tableName", file.mTablename);
            row.put("ffv", file.mFfv);
            row.put("size", file.mSize);
            row.put("date", file.mDate);

            list.add(row);
        }

        // A new adapter is set on every rebuild instead of updating the old one.
        TableListAdapter listAdapter = new TableListAdapter(this, list);
        setListAdapter(listAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // VERSION_HISTORY_ID is not added here; the version history is reached through the help
        // dialog.
        menu.add(0, SORT_BY_NAME_ID, 0, R.string.menu_sortByName);
        menu.add(0, SORT_BY_DATE_ID, 0, R.string.menu_sortByDate);
        menu.add(0, SHOW_ALL_FILES_ID, 0, R.string.menu_showAllFiles);
        menu.add(0, HIDE_NONTABLES_ID, 0, R.string.menu_hideNontables);
        menu.add(0, INSERT_TABLE_ID, 0, R.string.menu_insertTable);
        menu.add(0, DELETE_AUTOSAVES_ID, 0, R.string.menu_deleteAllAutosavedTable);
        menu.add(0, SET_STORAGE_LOC_ID, 0, R.string.menu_setStorageLoc);
        menu.add(0, PREFS_ID, 0, R.string.menu_prefs);
        menu.add(0, HELP_ID, 0, R.string.menu_help);
        menu.add(0, EMAIL_LOG_ID, 0, R.string.menu_emailErrorLog);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only one of the show and hide items is visible at a time, whichever switches to the
        // other mode.
        menu.findItem(SHOW_ALL_FILES_ID).setEnabled(!mShowAllFiles);
        menu.findItem(SHOW_ALL_FILES_ID).setVisible(!mShowAllFiles);
        menu.findItem(HIDE_NONTABLES_ID).setEnabled(mShowAllFiles);
        menu.findItem(HIDE_NONTABLES_ID).setVisible(mShowAllFiles);
        // The delete-autosaves item is hidden when the list is empty, though its handler scans the
        // directory itself.
        menu.findItem(DELETE_AUTOSAVES_ID).setVisible(mFiles.size() > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SORT_BY_NAME_ID:
            mListSortMethod = SORT_BY_NAME_ID;
            updateList();

            return true;
        case SORT_BY_DATE_ID:
            mListSortMethod = SORT_BY_DATE_ID;
            updateList();

            return true;
        case SHOW_ALL_FILES_ID:
            mShowAllFiles = true;
            updateList();

            return true;
        case HIDE_NONTABLES_ID:
            mShowAllFiles = false;
            updateList();

            return true;
        case INSERT_TABLE_ID:
            // Creates a new table in SpreadSheetActivity under a name from
            // Write.generateUniqueEmptySheadSpreetFilename; its return refreshes the list through
            // onActivityResult.
            Intent i = new Intent(this, SpreadSheetActivity.class);
            i.putExtra("Method", SpreadSheetActivity.ACTIVITY_REQUEST_CREATE);

            String filename = Write.generateUniqueEmptySheadSpreetFilename();
            i.putExtra("Filename", filename);
            startActivityForResult(i, CREATE_TABLE_USER_ACTIVITY);

            return true;
        case DELETE_AUTOSAVES_ID:
            // Works from the raw directory listing, so autosaves are deleted whether or not they
            // are shown.
            String[] allFiles = getFullDatabaseFilenameList();

            for (String filename2 : allFiles)
                for (int j = 1; j <= MAX_VALID_SHSP_FFV_ID; ++j)
                    if (filename2.endsWith("_auto_ffv" + j + "_shsp.txt")) {
                        // A file matches only with an "_auto" name part before a tail for versions
                        // 1 through MAX_VALID_SHSP_FFV_ID; the inner break stops after the first
                        // matching version.
                        File file = new File(Read.mPublicPath + filename2);
                        file.delete();

                        break;
                    }

            updateList();

            return true;
        case SET_STORAGE_LOC_ID:
            showDialog(TableListActivity.DLOG_SET_STORAGE_LOC_ID);

            return true;
        case PREFS_ID:
            // The preferences screen uses the user request code, so returning from it also
            // rebuilds the list.
            i = new Intent(this, PreferencesActivity.class);
            startActivityForResult(i, CREATE_TABLE_USER_ACTIVITY);

            return true;
        case HELP_ID:
            showDialog(DLOG_HELP_ID);

            return true;
        case VERSION_HISTORY_ID:
            showDialog(DLOG_VERSION_HISTORY_ID);

            return true;
        case EMAIL_LOG_ID:
            try {
                File dir = new File(Read.mPublicPath);
                // Creating the directory first; a missing log file then fails in FileInputStream
                // and ends in the general error message.
                dir.mkdirs();

                File dataFile = new File(Read.mPublicPath + "_ERR_LOG_.log");
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));

                // available() is used as the length of the whole log, which is then read in one
                // call.
                int fileLen = bis.available();

                // An empty log is reported instead of opening an empty mail.
                if (fileLen == 0) {
                    bis.close();
                    showError("The file appears to be empty. I appreciate you trying however. Thank you.");

                    return true;
                }

                byte[] fileBytes = new byte[fileLen];

                bis.read(fileBytes, 0, fileLen);
                bis.close();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String[] emailAddresses = { "support@developer.example" };
                sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Shead Spreet error log");
                // The log is sent as the message body, decoded with the platform default charset.
                sendIntent.putExtra(Intent.EXTRA_TEXT, new String(fileBytes));
                sendIntent.setType("text/plain");

                try {
                    startActivity(Intent.createChooser(sendIntent, "Email:"));
                } catch (ActivityNotFoundException ex) {
                    showError("Failed to find an email app that could process this message. " +
                            "Try the K-9 app on the Market. " +
                            "If you are certain you have this app installed, " +
                            "please report this as a bug to the developer.");
                }
            } catch (Exception e) {
                showError("Error occurred while reading error log file. I appreciate you trying however. Thank you.");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
      Handles the choice made in a list row's context menu.
      */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int selectedPos = info.position;

        // These fields are filled before any action, because the dialogs opened below read them
        // when their buttons are pressed.
        mSelectedTablename = mFiles.get(selectedPos).mTablename;
        mSelectedFilename = mFiles.get(selectedPos).mFilename;
        mSelectedTableFileFormatVersion = mFiles.get(selectedPos).mFfv;

        switch (item.getItemId()) {
        case RENAME_TABLE_ID:
            showDialog(DLOG_RENAME_TABLE_ID);

            return true;
        case RENAME_FILE_ID:
            showDialog(DLOG_RENAME_FILE_ID);

            return true;
        case DUPLICATE_ID:
            // Only table rows have a version text starting with "ffv"; they get a new "_N" number
            // before the version tail, other files a name from Write.generateUniqueFilename.
            if (mSelectedTableFileFormatVersion.startsWith("ffv"))
                duplicateTable(mSelectedFilename);
            else
                duplicateNontable(mSelectedFilename);

            // Refreshes at once because duplication runs synchronously, unlike rename and delete,
            // which refresh from their dialogs.
            updateList();

            return true;
        case DELETE_ID:
            /*
         Deletion is confirmed first.
                   */
            showDialog(DLOG_VERIFY_DELETE_ID);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A table row offers the table rename, which keeps the version tail; other rows offer the
        // raw file rename.
        int selectedPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        boolean isFFV; //is File Format Version

        if (mFiles.get(selectedPos).mFfv.startsWith("ffv"))
            isFFV = true;
        else
            isFFV = false;

        if (isFFV)
            menu.add(0, RENAME_TABLE_ID, 0, "Rename");
        else
            menu.add(0, RENAME_FILE_ID, 0, "Rename");

        menu.add(0, DUPLICATE_ID, 0, "Duplicate");
        menu.add(0, DELETE_ID, 0, "Delete");
    }

    /*
      Track finger actions on the screen.
      */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches on the activity go to the gesture detector, whose callbacks below all decline
        // the events.
        return mGestureScanner.onTouchEvent(me);
    }

    /*
      GestureDetector.OnGestureListener methods; none of them act.
      */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /*
      Create the directory for the spreadsheets.
      */
    public File createPubDir() {
        // Returns the existing or newly created directory, or null after showing an error when
        // mkdirs fails.
        File dir = new File(Read.mPublicPath);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                showError("Failed to create public directory at " + Read.mPublicPath +
                        ". Do you have an sdcard and is it actually named 'sdcard'?");

                dir = null;
            }
        }

        return dir;
    }

    /*
      Loops through possible duplicate filenames until it finds the first one
      that hasn't been taken.  Then writes the duplicate file with the not-yet-
      used filename.
      */
    private void duplicateTable(String filename) {
        // Keeps the last four characters of the name with its extension removed as the version
        // text placed in each candidate name.
        String fileFormatVersion = Read.removeExtension(filename);
        fileFormatVersion = fileFormatVersion.substring(fileFormatVersion.length() - 4, fileFormatVersion.length());

        // Tries numbers 2, 3 and upward and duplicates under the first name not present in the
        // directory, then stops.
        for (int i = 2;; ++i) {
            String dupFilename = Read.removeFileFormatVersionTail(Read.removeExtension(filename)) + "_" + Integer.toString(i) + "_" + fileFormatVersion + "_shsp.txt";
            File fileDup = new File(Read.mPublicPath + dupFilename);

            if (!fileDup.exists()) {
                if (!duplicateFile(filename, dupFilename, false))
                    showError("Failed to duplicate " + filename + ".");
                break;
            }
        }
    }

    /**
     * Non-table duplicates take their name from Write.generateUniqueFilename.
     */
    private void duplicateNontable(String filename) {
        String dupFilename;

        dupFilename = Write.generateUniqueFilename(filename);
        if (!duplicateFile(filename, dupFilename, false))
            showError("Failed to duplicate " + filename + ".");
    }

    /*
      Copies a file to a duplicate name, into the backup directory when backup is set.
      An existing file is never overwritten.
      */
    public static boolean duplicateFile(String filename, String dupFilename, boolean backup) {
        // The whole file is read into memory and written back out; with backup set, the copy goes
        // into the directory named by Write.getBackupDirectoryName.
        boolean result = false;

        try {
            File inputFile;

            inputFile = new File(Read.mPublicPath + filename);

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
            byte[] fileBytes;
            try {
                // available() stands in for the file length, so a single read call is expected to
                // fetch the whole file.
                int fileLen = bis.available();
                fileBytes = new byte[fileLen];
                bis.read(fileBytes, 0, fileLen);
            } finally {
                bis.close();
            }
            File dupFile;

            String writeDirPath = (!backup) ? Read.mPublicPath : Write.getBackupDirectoryName(Read.mPublicPath);
            dupFile = new File(writeDirPath + dupFilename);

            // An existing target gets a name from Write.generateUniqueFilename; the write below
            // happens only if that name is also free, so no existing file is overwritten.
            if (dupFile.exists()) {
                String fname = Write.generateUniqueFilename(dupFilename);
                dupFile = new File(writeDirPath + fname);
            }
                
            if (!dupFile.exists()) {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dupFile));
                try {
                    bos.write(fileBytes, 0, fileBytes.length);
                    bos.flush();
                } finally {
                    bos.close();
                }
            }
        } catch (IOException e) {
            e.getMessage();

            // IOException, for example a missing source or an unwritable target, returns false;
            // other exceptions fall through to the final return of true.
            return result;
        } catch (Exception e) {
            e.getMessage();
        }

        return true;
    }

    /**
     * Returns whether the target name already existed. Without force, it builds the old name from
     * the selected table and version and the new name from the typed table name, then stops and
     * asks before overwriting; with force it renames using the stored names.
     */
    private boolean renameTable(String newTablename, boolean force) {
        try {
            if (!force) {
                mOldFilename = mSelectedTablename + "_" + mSelectedTableFileFormatVersion + "_shsp.txt";
                mNewFilename = Read.tablenameToFilename(newTablename, mSelectedTableFileFormatVersion + "_shsp", "txt");
            }

            // Renaming to the same name does nothing and falls through to clear the selection and
            // return false.
            if (!mNewFilename.equals(mOldFilename)) {
                File fileOri = new File(Read.mPublicPath + mOldFilename);
                File fileMoved = new File(Read.mPublicPath + mNewFilename);
                boolean exists = fileMoved.exists();

                // Returning here leaves mOldFilename and mNewFilename set for the forced call from
                // the overwrite dialog.
                if (!force && exists) {
                    showDialog(DLOG_VERIFY_OVERWRITE_ID);

                    return exists;
                }
                else
                    fileOri.renameTo(fileMoved);

                updateList();

                // The list refresh has already run, so the return value only reports whether a
                // file was replaced.
                return exists;
            }
        } catch (Exception e) {
        }

        // Reached when the names match or an exception occurred; the selection is cleared.
        mSelectedTablename = "";

        return false;
    }

    /**
     * Like renameTable but on raw names: a changed extension or an existing target asks for
     * confirmation first. Example: "data.csv" to "data.txt" changes the extension and shows the
     * warning, and a second call with force performs the rename.
     */
    private boolean renameFile(String newFilename, boolean force) {
        try {
            if (!force) {
                mOldFilename = mSelectedFilename;
                mNewFilename = newFilename;
            }

            if (!mNewFilename.equals(mOldFilename)) {
                // Comparing extensions warns that a rename may move a file between the table,
                // importable and other groups of the list.
                final boolean extensionsChanged = !Read.getExtension(mNewFilename).equals(Read.getExtension(mOldFilename));
                boolean dstExists = new File(Read.mPublicPath + mNewFilename).exists();

                if (!force && (extensionsChanged || dstExists)) {
                    showDialog(DLOG_VERIFY_EXT_OR_OVERWRITE_ID);

                    return false;
                }

                // Write.renameFile does the move; this method only decides whether to ask first.
                Write.renameFile(mOldFilename, mNewFilename);

                updateList();

                return true;
            }
        } catch (Exception e) {
        }

        mSelectedFilename = "";

        return false;
    }

    /*
      Moves tables from the app's private storage into the public database directory,
      giving them the first file format version tail.
      */
    private void moveFilesFromPrivateToPublicSpace() {
        // The public directory is made first so the copies below have somewhere to go; if that
        // fails, each copy fails and its private file stays.
        createPubDir();

        String[] allFiles = fileList();

        for (String filename : allFiles) {
            try {
                // App bookkeeping files stay private; every other private file is treated as an
                // old table.
                if (!filename.equals("Preferences.txt") && !filename.equals("TipsHistory.txt") &&
                        !filename.equals("QUICKSAVE.txt") && !filename.equals("SESSION.txt") &&
                        !filename.equals("storageLocation.txt") && !filename.endsWith("_version.txt")) {
                    BufferedInputStream bis = new BufferedInputStream(openFileInput(filename));
                    int fileLen = bis.available();
                    byte[] fileBytes = new byte[fileLen];
                    bis.read(fileBytes, 0, fileLen);
                    bis.close();

                    String outputFilename;

                    String root = Read.removeExtension(filename);
                    int suffix = 2;

                    // Moved files get the version 1 tail; for a private file "sales.txt" the
                    // target is "sales_ffv1_shsp.txt", then "sales_2_ffv1_shsp.txt",
                    // "sales_3_ffv1_shsp.txt" and so on until a free name is found.
                    outputFilename = root + "_ffv1_shsp.txt";

                    //find a filename which is not currently used
                    while (true) {
                        File dataFile = new File(Read.mPublicPath + outputFilename);

                        if (!dataFile.exists()) {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile));
                            bos.write(fileBytes, 0, fileBytes.length);
                            bos.flush();
                            bos.close();

                            //verify the copy, then delete the private file
                            BufferedInputStream verifyIn = new BufferedInputStream(new FileInputStream(dataFile));
                            // The copy is read back and compared byte for byte; the private file
                            // is deleted only if they match, so a bad copy leaves the original in
                            // place.
                            int fileLenMoved = verifyIn.available();
                            byte[] fileBytesMoved = new byte[fileLenMoved];
                            verifyIn.read(fileBytesMoved, 0, fileLenMoved);
                            verifyIn.close();

                            if (Arrays.equals(fileBytesMoved, fileBytes))
                                getFileStreamPath(filename).delete();

                            break;
                        }

                        //the filename in use, try a new one
                        outputFilename = root + "_" + Integer.toString(suffix++)
                                + "_ffv1_shsp.txt";
                    }
                }
            } catch (Exception e) {
                // Exceptions are caught per file, so one unreadable file doesn't stop the others
                // from being moved.
                e.getMessage();
            }
        }
    }

    /**
     * Gives "_shsp.txt" files without a valid version tail a tail derived from the version number
     * on their first line, renaming each through the forced path of renameTable with the stored
     * old and new names.
     */
    private void addFileFormatVersionTails(boolean redoExistingTails) {
        File[] allFiles = getFullDatabaseFileList();

        if (allFiles == null || allFiles.length == 0)
            return;

        for (File file : allFiles) {
            String filename = file.getName();

            // Only names ending in the nine characters "_shsp.txt" are considered; shorter names
            // are skipped before the substring call.
            if (filename.length() < 9 ||
                    !filename.substring(filename.length() - 9, filename.length()).equals("_shsp.txt"))
                continue;

            filename = Read.removeExtension(filename);

            // With redoExistingTails, an existing generic tail is stripped first so the check
            // below runs on the bare name.
            if (redoExistingTails)
                filename = Read.removeGenericFileFormatVersionTail(filename);

            int i;
            // If the name already ends in a recognised tail, the loop breaks with i at most
            // MAX_VALID_SHSP_FFV_ID and the file is left alone.
            for (i = 1; i <= MAX_VALID_SHSP_FFV_ID; ++i) {
                String tail = Read.getFileFormatVersionTail(i);
                if (filename.endsWith(tail))
                    break;
            }

            if (i > MAX_VALID_SHSP_FFV_ID) {
                try { //the file may not have a valid version number at its head
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

                    //the file format version is on the first line
                    int maxDigits = 10;
                    // Up to ten bytes are read, enough for the version number and its line ending.
                    byte[] buffer = new byte[maxDigits];
                    bis.read(buffer, 0, buffer.length);
                    bis.close();

                    // Finds the first newline; if none occurs within the ten bytes, maxDigits
                    // stays 10 and the file is skipped.
                    for (int j = 0; j < buffer.length; ++j)
                        if (buffer[j] == (byte) '\n') {
                            maxDigits = j;

                            break;
                        }

                    if (maxDigits < buffer.length) {
                        // Example: a file beginning "5\n" gives maxDigits 1, the text "5" parses
                        // to 5.0 and rounds to version 5.
                        int fileFormatVersion = (int) Math.round(Cell.parseDouble(new String(buffer, 0, maxDigits)));
                        String fileFormatVersionTail = Read.getFileFormatVersionTail(fileFormatVersion);

                        //find a filename which is not currently used
                        mOldFilename = file.getName();
                        // The name search starts with the plain tailed name, then appends _2, _3
                        // and so on before the tail.
                        int suffix = 2;

                        //starting filename is the simple ffv-appended name
                        final String root = filename;
                        mNewFilename = root + fileFormatVersionTail + "_shsp.txt";

                        // Stops at the first free name, or when the candidate equals the current
                        // name, in which case no rename is needed.
                        while (!mNewFilename.equals(mOldFilename)) {
                            String filepath = Read.mPublicPath + mNewFilename;
                            File existingFile = new File(filepath);

                            if (!existingFile.exists())
                                break;

                            //Add the next unique suffix, then cycle for another check
                            mNewFilename = root + "_" + Integer.toString(suffix++)
                                    + fileFormatVersionTail + "_shsp.txt";
                        }

                        //rename the file to the tailed name
                        if (!mNewFilename.equals(mOldFilename))
                            renameTable("", true);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Cleared so a later forced rename can't reuse names left from this pass.
        mNewFilename = "";
        mOldFilename = "";
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FileRecord fileRecord = mFiles.get(position);
        // Padding to at least three characters keeps the substring(0, 3) below in range; an
        // extension "c" becomes "c  ".
        String ffv = fileRecord.mFfv;

        // pad to at least three characters for the substring below
        if (ffv.length() < 1)
            ffv += "   ";
        else if (ffv.length() < 2)
            ffv += "  ";
        else if (ffv.length() < 3)
            ffv += " ";

        // Table rows open for editing; importable rows open the importer; other rows do nothing on
        // a tap.
        if (ffv.startsWith("ffv")) {
            Intent i = new Intent(this, SpreadSheetActivity.class);
            i.putExtra("Method", SpreadSheetActivity.ACTIVITY_REQUEST_EDIT);
            String filename = mFiles.get(position).mFilename;
            i.putExtra("Filename", filename);
            startActivityForResult(i, CREATE_TABLE_EDITOR_ACTIVITY);
        } else if (Read.isImportableExtension(ffv.substring(0, 3)) != Read.Importability.NO) {
            // The importability check uses only the first three characters of the extension text.
            Intent i = new Intent(this, SpreadSheetActivity.class);
            i.putExtra("Method", SpreadSheetActivity.ACTIVITY_REQUEST_IMPORT);
            String filename = mFiles.get(position).mFilename;
            i.putExtra("Filename", filename);
            startActivityForResult(i, CREATE_TABLE_IMPORTER_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result of RESULT_OUT_OF_MEMORY from the started activity is reported before the list
        // is refreshed.
        switch (resultCode) {
        case RESULT_OUT_OF_MEMORY:
            showError(getString(R.string.outOfMemoryErrorTableList));

            break;
        }

        // Every request this activity starts uses one of these codes, so each return rebuilds the
        // list.
        switch (requestCode) {
        case CREATE_TABLE_USER_ACTIVITY:
            // Fall through into next case...
        case CREATE_TABLE_EDITOR_ACTIVITY:
            // Fall through into next case...
        case CREATE_TABLE_IMPORTER_ACTIVITY:
            updateList();

            break;
        }
    }

    /**
     * Orders directories before files and files by modification time, newest first; raw
     * Comparator, used only on File arrays.
     */
    static public class FileDateComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == o2)
                return 0;

            File f1 = (File) o1;
            File f2 = (File) o2;

            // A directory paired with a directory, or a file with a file, falls through to the
            // time comparison.
            if (f1.isDirectory() && f2.isFile())
                return -1;
            else if (f1.isFile() && f2.isDirectory())
                return 1;
            else if (f1.lastModified() > f2.lastModified())
                return -1;
            else if (f1.lastModified() == f2.lastModified())
                return 0;

            return 1;
        }
    }

    /**
     * Orders directories first, then by name; it returns 1 for equal names as well, so it never
     * reports two distinct files as equal.
     */
    static public class FileNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == o2)
                return 0;

            File f1 = (File) o1;
            File f2 = (File) o2;

            if (f1.isDirectory() && f2.isFile())
                return -1;
            else if (f1.isFile() && f2.isDirectory())
                return 1;
            else if (f1.getName().compareTo(f2.getName()) >= 0)
                return 1;

            return -1;
        }
    }

    /**
     * One list row: the on-disk name, the shown name, the version or extension text, and the
     * formatted size and date.
     */
    private static class FileRecord {
        public String mFilename;
        public String mTablename;
        public String mFfv;
        public String mSize;
        public String mDate;

        public FileRecord(String filename, String tablename, String ffv, String size, String date) {
            mFilename = filename;
            mTablename = tablename;
            mFfv = ffv;
            mSize = size;
            mDate = date;
        }
    }

    /**
     * Builds a new row view for each position from the maps made in updateList.
     */
    class TableListAdapter extends ArrayAdapter {
        private Activity mContext;

        /*
         The context is kept for inflating rows in getView.
         */
        public TableListAdapter(Activity context, ArrayList list) {
            // The list of maps is the adapter's data, so getItem returns one map per row.
            super(context, R.layout.tablelist_row, list);
            mContext = context;
        }

        /*
         Builds a row, colored by the file's type.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // The map keys were set in updateList.
            Map<String,String> tableDesc = (Map) getItem(position);

            String tableName = tableDesc.get("tableName");

            String ffv = tableDesc.get("ffv");

            // Same three-character padding as in onListItemClick, so substring(0, 3) below stays
            // in range.
            if (ffv.length() < 1)
                ffv += "   ";
            else if (ffv.length() < 2)
                ffv += "  ";
            else if (ffv.length() < 3)
                ffv += " ";

            String size = tableDesc.get("size");

            String dateModified = tableDesc.get("date");

            //inflate row
            View row = View.inflate(mContext, R.layout.tablelist_row, null);

            // A new row is inflated on every call; convertView is not reused.
            TextView tableNameTV = (TextView) row.findViewById(R.id.tableName);
            TextView ffvTV = (TextView) row.findViewById(R.id.ffv);
            TextView sizeTV = (TextView) row.findViewById(R.id.size);
            TextView dateModifiedTV = (TextView) row.findViewById(R.id.date);

            tableNameTV.setText(tableName);
            // A trailing space is added to each column's text before it is shown.
            ffvTV.setText(ffv + " ");
            sizeTV.setText(size + " ");
            dateModifiedTV.setText(dateModified + " ");

            // True for any tail from ffv1 to the highest version; the highest version itself is
            // excluded by the check below.
            boolean oldFFV = false;
            for (int i = 1; i <= MAX_VALID_SHSP_FFV_ID; ++i)
                if (ffv.equals("ffv" + i)) {
                    oldFFV = true;
                    break;
                }

            // Rows at the highest version keep the layout's colors; older versions and other files
            // get the colors below.
            if (!ffv.equals("ffv" + MAX_VALID_SHSP_FFV_ID)) {
                // Older table versions color only the version and size columns.
                if (oldFFV) {
                    ffvTV.setTextColor(0xffdd7700);
                    sizeTV.setTextColor(0xffdd7700);
                } else if (Read.isImportableExtension(ffv.substring(0, 3)) == Read.Importability.YES) {
                    // Importable rows, YES or MAYBE, get the same coloring: a grey name with the
                    // version and size columns in one color.
                    tableNameTV.setTextColor(0xff999999);
                    ffvTV.setTextColor(0xffdd0000);
                    sizeTV.setTextColor(0xffdd0000);
                } else if (Read.isImportableExtension(ffv.substring(0, 3)) == Read.Importability.MAYBE) {
                    tableNameTV.setTextColor(0xff999999);
                    ffvTV.setTextColor(0xffdd0000);
                    sizeTV.setTextColor(0xffdd0000);
                } else if (Read.isImportableExtension(ffv.substring(0, 3)) == Read.Importability.NO) {
                    // Non-importable rows have all four columns in one grey.
                    tableNameTV.setTextColor(0xff666666);
                    ffvTV.setTextColor(0xff666666);
                    sizeTV.setTextColor(0xff666666);
                    dateModifiedTV.setTextColor(0xff666666);
                }
            }

            return row;
        }
    }
}
