/*
 * Places an EditText over the focused spreadsheet cell inside an AbsoluteLayout table, loads the
 * cell's literal text into it, and writes the text back to the cell when focus leaves. As text
 * changes, the editor widens and grows to fit it. Text watcher callbacks snapshot the text and
 * selection before each edit so the owner can record it, and they turn a typed tab or newline into
 * a move to a neighbouring cell. GestureDetector callbacks sort touches into single, double and
 * triple taps and long presses, then run the action configured for each on the spreadsheet view. A
 * double tap is confirmed through a delayed Handler message that later gestures can cancel. The
 * selection snapshots are static, so all instances share them.
 */
package com.valdario.android.sheadspreet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

/**
 * The editor is its own text watcher, key listener and gesture listener; the constructor registers
 * it for all three.
 */
public class CellEditor extends EditText
    implements TextWatcher, View.OnKeyListener,
               GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
    /**
     * The gesture callbacks set these tap and long-press flags, and onLongPress and
     * onSingleTapConfirmed read them to pick an action. dispatchTouchEvent clears all five on
     * ACTION_UP, and mDoubleTapReceived on ACTION_DOWN too, before the detector sees the event.
     */
    private boolean mDoubleTapLongPressReceived = false;
    private boolean mTripleTapLongPressReceived = false;
    private boolean mDoubleTapReceived          = false;
    private boolean mTripleTapReceived          = false;
    /**
     * True when the gap from the previous tap-up to this tap-down was under the platform
     * double-tap timeout. onDown sets it and onSingleTapConfirmed reads it.
     */
    private boolean mLastTapUpToTapDownWasShort = false;
    /**
     * Rounded position of the double tap, used as the location when a third tap is confirmed.
     */
    private int     mDoubleTapLocX              = 0;
    private int     mDoubleTapLocY              = 0;
    private boolean mLongPressReceived          = false;

    /**
     * Runs the double-tap confirmation that onDoubleTap posts, with arg1 and arg2 holding the
     * rounded x and y. onScroll, onFling, onShowPress, onLongPress, onSingleTapConfirmed, a new
     * onDoubleTap, and onDown on a third tap all remove that message. So the double-tap action
     * runs only if none of these happen before the delay ends.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
          switch (msg.what) {
              case HANDLER_MSG_DOUBLE_TAP:
                  processDoubleTapConfirmed(msg.arg1, msg.arg2);
                  break;
              default:
                  super.handleMessage(msg);
          }
        }
    };

    private GestureDetector mGestureDetector     = null;

    private static Logger   mLogger               = new Logger("ClEd", true);
    private SpreadSheetActivity mOwner            = null;
    private SpreadSheetView mView                = null;
    private FocusFinder     mFocusFinder          = null;
    private TipsManager    mTipsManager         = null;
    /**
     * Top-left of the editor in the table, stored as {y, x}: index 0 is the vertical offset and
     * index 1 the horizontal one. Every LayoutParams built here reads them in that order.
     */
    private int[]           mLoc                  = new int[2];
    private Cell            mCell                 = null;
    private CellAppearance  mAppearance           = null;
    /**
     * setCell sets this so the next onDraw applies the cell's font and colours once; onDraw then
     * clears it.
     */
    private boolean         mSetTextAppearanceBeforeDraw = false;
    /**
     * Held true while setCell loads a new cell's text, so afterTextChanged does not report that
     * load to the owner as an edit.
     */
    private boolean         mSettingUpNewCell     = false;
    /**
     * True only during setUndoRedoText. It is passed through to the owner's afterTextChanged for
     * the text change that call triggers.
     */
    private boolean         mUndoOrRedoing        = false;
    /**
     * Text before the current edit. beforeTextChanged captures it only when it has no newline or
     * tab, and afterTextChanged puts it back when a typed tab or newline becomes a focus move.
     */
    private String          mPrevText             = "";
    private char            mLastCharEntered      = 0;
    /**
     * Line count from the last height computation; -1 makes the next setHeight call recompute.
     */
    private int             mPrevNumLines         = -1;
    /**
     * Both sizes are -1 until first computed. setTextAppearance computes the height only while
     * mHeight is -1.
     */
    private int             mWidth                = -1;
    private int             mHeight               = -1;
    private boolean         mReallocatingLines    = false;
    /**
     * Focus direction from the last typed tab or newline, or 0. onTextChanged sets it and
     * afterTextChanged consumes it.
     */
    private int             mKeyCmd               = 0;
    /**
     * Shift state from the last key-down seen by onKey; it reverses the direction of tab and
     * newline moves.
     */
    private boolean         mShiftDown            = false;
    /**
     * Shared by all editors and created by the first constructor call. Its grid colour is read
     * from preferences only at that moment.
     */
    private static Paint    mGridFramePaint       = null;
    /**
     * A two-step selection history shared across instances. Each update shifts the previous pair
     * into the previous-previous pair before storing the new one.
     */
    private static int      mPrevSelectionStart   = 0;
    private static int      mPrevSelectionEnd     = 0;
    private static int      mPrevPrevSelectionStart = 0;
    private static int      mPrevPrevSelectionEnd   = 0;
    /**
     * The selection at the first down of a tap sequence, stored by onDown when the gap was not
     * short. The multi-tap handlers restore it, discarding selection changes made by the later
     * taps.
     */
    private static int      mSelectionAtFirstTapDownStart   = 0;
    private static int      mSelectionAtFirstTapDownEnd     = 0;

    private int             mFirstTapLocX = 0;
    private int             mFirstTapLocY = 0;

    /**
     * The owner's spreadsheet view is fetched here, so the owner must be able to supply it before
     * the editor is built.
     */
    public CellEditor (Context context, SpreadSheetActivity owner) {
      super(context);

      mOwner = owner;

      mTipsManager = new TipsManager(mOwner);

      mView = mOwner.getSpreadSheetView();

      // GestureDetector also takes this object as its double-tap listener, because it implements
      // OnDoubleTapListener.
      mGestureDetector = new GestureDetector(this);
      mGestureDetector.setIsLongpressEnabled(true);

      mFocusFinder = FocusFinder.getInstance();

      mLoc[1] = 0;
      mLoc[0] = 0;

      // Padding, text size and initial width come from PreferencesActivity static fields. The
      // width is one pixel less than the initial column width.
      setPadding(PreferencesActivity.mCellPadding, PreferencesActivity.mCellPadding,
                 PreferencesActivity.mCellPadding, PreferencesActivity.mCellPadding);
      setLineSpacing(0.0f, 1.0f);
      setTextSize(PreferencesActivity.mTextSize);
      setWidth(PreferencesActivity.mInitialColWidth - 1);
      fixScroll();
      addTextChangedListener(this);
      setOnKeyListener(this);

      // Only the first editor builds the paint; later constructors reuse it unchanged.
      if (mGridFramePaint == null) {
          mGridFramePaint = new Paint();
          mGridFramePaint.setStyle(Paint.Style.STROKE);
          mGridFramePaint.setColor(PreferencesActivity.mColors[PreferencesActivity.COLOR_GRID]);
          mGridFramePaint.setStrokeWidth(2);
      }

    }

    public Cell getCell() {
        return mCell;
    }

    public char getLastCharEntered() {
        return mLastCharEntered;
    }

    /**
     * Event time of the last touch event seen by dispatchTouchEvent, or 0 before any.
     */
    public long getLastEventTime() {
        return mLastEventTime;
    }

    /**
     * Only stores the position. The table layout is updated on the next reforceLayout or move.
     */
    public void setLoc (int x, int y) {
        mLoc[0] = y;
        mLoc[1] = x;
        fixScroll();
    }
    /**
     * Shifts the position by the deltas and pushes the new bounds to the table at once, using the
     * current mWidth and mHeight. Example: at x 100, y 40, move(-20, 30) gives x 80, y 70.
     */
    public void move (int distX, int distY) {
        mLoc[0] += distY;
        mLoc[1] += distX;
        fixScroll();
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mWidth, mHeight, mLoc[1], mLoc[0]);
        AbsoluteLayout table = (AbsoluteLayout)(mOwner.findViewById(R.id.fullTable));
        // Layout failures are reported through the owner's error display instead of being thrown.
        try {
            table.updateViewLayout(this, params);
        }
        catch (Exception ex) {
            mOwner.showExceptionError("Exception error while moving cell editor", ex);
        }
    }

    /**
     * Passing the cell already shown does nothing. Otherwise the old cell is recorded with the
     * owner, its selection is stored, and it is removed from the table if blank. Then the new
     * cell's text is loaded, all of it selected, and a keyboard type chosen. Passing null detaches
     * the editor.
     */
    public void setCell (Cell cell) {
        if (cell == mCell)
            return;

        mOwner.closeContextMenu();

        if (mOwner != null)
            mView = mOwner.getSpreadSheetView();

        // Stays true until the whole load is done, so the text watcher callbacks fired by
        // setDisplayText skip reporting.
        mSettingUpNewCell = true;
        if (mCell != null) {
            mOwner.rememberLastFocusedCell(mCell);
            updatePreviousSelection();
            if (mCell.isBlank())
                mOwner.getTable().removeCell(mCell);
        }
        mCell = cell;
        if (mCell != null) {
            // Resetting both forces the height to be recomputed for the new text.
            mPrevNumLines = -1;
            mHeight = -1;
            mAppearance = cell.getCellAppearance();

            // force is true so the appearance is applied even when the new text equals what is
            // already shown.
            setDisplayText(mCell.getLiteralStr(), true);
            selectAll();
            fixScroll();

            // A preference value of 0 always gives the text keyboard. Otherwise numeric or empty
            // cells get a signed decimal keypad in currency format, plain digits in the three date
            // and time formats, and text in any other format.
            if (PreferencesActivity.mNumberFormatUsesSoftKeypad == 0)
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            else {
                Cell.Format format = mCell.getFormat();
                Cell.CellType cellType = mCell.getCellType();
                if
                (
                    (
                        (
                         cellType == Cell.CellType.NUMBER ||
                         mCell.getLiteralStr().equals("")
                        ) &&
                        format.equals(Cell.Format.NUMCURR)
                    )
                )
                    setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                 | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                else if
                (
                    (
                        (
                            cellType == Cell.CellType.NUMBER ||
                            mCell.getLiteralStr().equals("")
                        ) &&
                        (
                            format.equals(Cell.Format.UNIX_DATE) ||
                            format.equals(Cell.Format.UNIX_TIME) ||
                            format.equals(Cell.Format.UNIX_DATE_TIME)
                        )
                    )
                )
                    setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                else
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // The appearance is applied again in the next onDraw.
            mSetTextAppearanceBeforeDraw = true;
        }
        else
            mAppearance = null;

        mReallocatingLines = false;
        mSettingUpNewCell = false;

        mLogger.v(1, "setCell", getSelectionStart() + ", " + getSelectionEnd());
        Logger.outdent();
    }

    /**
     * Moves the last selection into the older slot and zeroes the last one.
     */
    public void clearPreviousSelection()
    {
        mPrevPrevSelectionStart = mPrevSelectionStart;
        mPrevPrevSelectionEnd   = mPrevSelectionEnd;

        mPrevSelectionStart = 0;
        mPrevSelectionEnd   = 0;
        mLogger.v(1, "clearPreviousSelection", " ");
        Logger.outdent();
    }

    /**
     * Called from setCell, focus loss, every selection change and beforeTextChanged. So the older
     * slot usually holds the selection from just before the latest change.
     */
    public void updatePreviousSelection()
    {
        mPrevPrevSelectionStart = mPrevSelectionStart;
        mPrevPrevSelectionEnd   = mPrevSelectionEnd;

        mPrevSelectionStart = getSelectionStart();
        mPrevSelectionEnd   = getSelectionEnd();
        mLogger.v(1, "updatePreviousSelection", mPrevSelectionStart + ", " + mPrevSelectionEnd);
        Logger.outdent();
    }

    /**
     * setSelection throws when the stored offsets exceed the current text length, which can happen
     * because the snapshots are shared. The exception is only logged and the selection left as is.
     */
    public void restorePreviousPreviousSelection()
    {
       mLogger.v(1, "restorePreviousPreviousSelection", getSelectionStart() + ", " + getSelectionEnd() + ": " + mPrevPrevSelectionStart + ", " + mPrevPrevSelectionEnd);
       try {
           setSelection(mPrevPrevSelectionStart, mPrevPrevSelectionEnd);
       }
       catch (Exception e) {
           mLogger.v(1, "restorePreviousPreviousSelection", "Exception: " + e.getMessage());
       }
       Logger.outdent();
    }

    public void restorePreviousSelection()
    {
       mLogger.v(1, "restorePreviousSelection", getSelectionStart() + ", " + getSelectionEnd() + ": " + mPrevSelectionStart + ", " + mPrevSelectionEnd);
       try {
           setSelection(mPrevSelectionStart, mPrevSelectionEnd);
       }
       catch (Exception e) {
           mLogger.v(1, "restorePreviousSelection", "Exception: " + e.getMessage());
       }
       Logger.outdent();
    }

    /**
     * Puts back the selection saved at the first down of the current tap sequence; out-of-range
     * offsets are logged and ignored.
     */
    public void restoreFirstTapDownSelection()
    {
       mLogger.v(1, "restoreFirstTapDownSelection", getSelectionStart() + ", " + getSelectionEnd() + ": " + mSelectionAtFirstTapDownStart + ", " + mSelectionAtFirstTapDownEnd);
       try {
           setSelection(mSelectionAtFirstTapDownStart, mSelectionAtFirstTapDownEnd);
       }
       catch (Exception e) {
           mLogger.v(1, "restorePreviousSelection", "Exception: " + e.getMessage());
       }
       Logger.outdent();
    }

    /**
     * Applies the cell's typeface, size, text colour, background and gravity. With auto colour on,
     * the focused background colour replaces the cell's own. The height is computed only on first
     * use for a cell, then the editor is re-laid out, which also requests focus.
     */
    private void setTextAppearance() {
        boolean serif = mAppearance.getSerif();
        boolean bold = mAppearance.getBold();
        boolean italic = mAppearance.getItalic();
        // The style flags OR together, so bold plus italic gives the combined bold-italic style.
        setTypeface(Typeface.create(serif ? Typeface.SERIF : Typeface.SANS_SERIF, (italic ? Typeface.ITALIC : 0) | (bold ? Typeface.BOLD : 0)));
        int textSize = mAppearance.getTextSize();
        setTextSize(textSize);
        int textColor = mAppearance.getTextColor();
        int bgColor = mAppearance.getBackgroundColor();
        if (mAppearance.getAutoColorState())
            bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FOCUSED_BG];
        setTextColor(textColor);
        setBackgroundColor(bgColor);
        setGravity(mAppearance.getGravity());

        if (mHeight == -1)
            setHeight();

        reforceLayout();
    }

    /**
     * The width is the measured text width capped at eight times the text size, plus padding on
     * both sides, never narrower than the saved column width, plus 1. Example: text size 20, text
     * measuring 250, padding 4, column 100: min(250,160)+8 = 168, then max(100,168)+1 = 169.
     * Returns true only when the width changed.
     */
    private boolean setWidth() {
        boolean changeDetected = false;
        int textSize = mAppearance.getTextSize();
        int bestGuess = Math.round(mAppearance.measureText(getText().toString()));
        int colIdx = mOwner.getFocusedColIdx();
        int savedWidth = mOwner.getColWidth(colIdx, false);
        bestGuess = Math.min(bestGuess, 8*textSize) + PreferencesActivity.mCellPadding*2;
        bestGuess = Math.max(savedWidth, bestGuess) + 1;
        if (bestGuess != mWidth) {
            changeDetected = true;
            mWidth = bestGuess;
        }
        return changeDetected;
    }

    /**
     * Recomputes only when the line count (at least 1) differs from the last one. Returns true
     * when it recomputed.
     */
    private boolean setHeight() {
        boolean changeDetected = false;
        int lineCount = getLineCount();
        lineCount = Math.max(lineCount, 1);
        if (lineCount != mPrevNumLines) {
            changeDetected = true;
            mPrevNumLines = lineCount;
            int lineHeight = getLineHeight();
            mHeight = lineHeight*lineCount;
            // Round the height up to a multiple of the minimum cell height
            int minHeight = mOwner.getMinCellHeightWithPadding();
            int shortMult = 0;
            // Finds the smallest multiple of the minimum cell height that is at least the text
            // height, then adds 1. Example: 2 lines of 30 gives 60, and with a minimum of 25 the
            // loop ends at 3, for a height of 76.
            while (mHeight > minHeight*shortMult)
                shortMult++;
            mHeight = minHeight*shortMult+1;
            fixScroll();
        }
        return changeDetected;
    }

    /**
     * Returns any internal content scroll to the origin. It runs after every position or size
     * change so the text stays aligned with the frame.
     */
    private void fixScroll()
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        if (scrollX != 0 || scrollY != 0)
            scrollTo(0, 0);
    }

    /**
     * Asks the owner to keep the editor's rectangle on screen, then applies mWidth, mHeight and
     * mLoc to the table layout. It marks both views for layout and takes focus.
     */
    private void reforceLayout() {
        mOwner.keepCellEditorVisible(mLoc[1], mLoc[0], mWidth, mHeight);
        fixScroll();
        mReallocatingLines = true;
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mWidth, mHeight, mLoc[1], mLoc[0]);
        AbsoluteLayout table = (AbsoluteLayout)(mOwner.findViewById(R.id.fullTable));
        try {
            table.updateViewLayout(this, params);
        }
        catch (Exception ex) {
            mOwner.showExceptionError("Exception error while updating cell editor layout", ex);
        }
        forceLayout();
        table.forceLayout();
        requestFocus();
    }



    /**
     * Replaces the text while keeping the cursor and selection, and re-applies the appearance. It
     * does nothing unless the owner permits UI updates; without force it also skips text equal to
     * what is shown.
     */
    public void setDisplayText(String text, boolean force) {
        if (mOwner.permissionToUpdateUI() && (force || !getText().toString().equals(text))) {
            setTextKeepState(text);
            setTextAppearance();
        }
    }


    /**
     * A null cell, or one marked as dying, returns before the superclass call. On gain,
     * hilightDependees runs for formula types and hilightDependers for every cell, and the focus
     * background is chosen. On loss, loseFocus writes the text back and the selection is stored.
     */
    @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        mLogger.v(1, "onFocusChanged", gainFocus + " " + direction);
        if (mCell == null) {
            Logger.outdent();
            return;
        }
        // A dying cell is dropped without writing the text back.
        if (mCell.getDieing()) {
            mCell = null;
            Logger.outdent();
            return;
        }
        if (gainFocus) {
            if (mCell.getCellType() == Cell.CellType.FORMULA_GOOD || mCell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE ||
                mCell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION || mCell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS)
                mOwner.hilightDependees(mCell, true);
            mOwner.hilightDependers(mCell, true);

            int bgColor = mAppearance.getBackgroundColor();
            if (mAppearance.getAutoColorState()) {
                if (mCell.getDependerBG())
                    bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_DEPENDER_CYCLED_BG];
                else
                    bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FOCUSED_BG];
            }
            setBackgroundColor(bgColor);
            invalidate();
            postInvalidate();
            mLogger.v(0, "onFocusChanged", getSelectionStart() + ", " + getSelectionEnd());
            Logger.outdent();
        }
        else {
            loseFocus();
            mOwner.getSpreadSheetView().invalidate();
            mLogger.v(0, "onFocusChanged", getSelectionStart() + ", " + getSelectionEnd());

            // This runs after loseFocus has already set mCell to null.
            updatePreviousSelection();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        Logger.outdent();
    }
    /**
     * Every selection change shifts the history, so the previous-previous pair holds the selection
     * from before the latest change. onTouchEvent relies on this.
     */
    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        mLogger.v(0, "onSelectionChanged", selStart + ", " + selEnd);
        updatePreviousSelection();
        super.onSelectionChanged(selStart, selEnd);
    }
    @Override public void setSelection(int begin, int end) {
       mLogger.v(0, "setSelection", begin + ", " + end);
       super.setSelection(begin, end);
    }

    /**
     * Commits the text to the cell unless it is locked, reparsing it when its type is FORMULA_GOOD
     * or FORMULA_INVALID_FUNCTION. Then it clears highlighting and the cell's focus, and removes
     * the cell from the table if it is blank. mCell ends null, so a second call returns at once.
     */
    public void loseFocus() {
        if (mCell == null)
            return;
        if (mCell.getDieing()) {
            mCell = null;
            return;
        }
        if (!mCell.getLocked()) {
            mCell.setLiteralStr(getText().toString(), false);
            if (mCell.getCellType() == Cell.CellType.FORMULA_GOOD ||
                mCell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION)
                mCell.parseFormula();
        }
        if (mCell.getCellType() == Cell.CellType.FORMULA_GOOD || mCell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE ||
            mCell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION || mCell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS)
            mOwner.hilightDependees(mCell, false);
        mOwner.hilightDependers(mCell, false);
        mCell.setFocus(false);
        mCell.postAnalyzeText();

        if (mCell.isBlank())
            mOwner.getTable().removeCell(mCell);
        mCell = null;
    }

    /**
     * Fetches the appearance lazily and applies any pending appearance change. Then it checks the
     * width first, and the height only when the width did not change, before re-laying out. With
     * no cell, nothing at all is drawn.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (mCell != null) {
            if (mAppearance == null) {
                mAppearance = mCell.getCellAppearance();
                if (mAppearance == null)
                    return;
            }
            if (mSetTextAppearanceBeforeDraw) {
                setTextAppearance();
                mSetTextAppearanceBeforeDraw = false;
            }
            boolean reConfigure;
            reConfigure = setWidth();
            if (reConfigure == false)
                reConfigure = setHeight();
            if (reConfigure)
                reforceLayout();
            super.onDraw(canvas);

            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // Draws the left, right, bottom and top edges, inset by one pixel, with a 2-pixel
            // stroke. The lines are offset by the scroll so they stay on the view's edges.
            canvas.drawLine(1,scrollY,1,mHeight+scrollY,mGridFramePaint);
            canvas.drawLine(mWidth-1,scrollY,mWidth-1,mHeight+scrollY,mGridFramePaint);
            canvas.drawLine(0,mHeight-1+scrollY,mWidth,mHeight-1+scrollY,mGridFramePaint);
            canvas.drawLine(0,1+scrollY,mWidth,1+scrollY,mGridFramePaint);
        }
    }

    /**
     * If onTextChanged recorded a tab or newline, the text from before that character is restored
     * and the owner moves focus. Otherwise the edit is checked against the lock, reported to the
     * owner and restyled.
     */
    public void afterTextChanged(Editable s) {
        if (mCell == null)
            return;
        if (mKeyCmd != 0) {
            // Copied first because setTextKeepState re-enters the text watcher, and onTextChanged
            // there resets mKeyCmd to 0.
            int keyCmd = mKeyCmd;
            setTextKeepState(mPrevText);
            mOwner.moveCellEditorFocus(keyCmd, true);
            mKeyCmd = 0;
        }
        else {
            String text = getText().toString();
            // A locked cell's text is forced back to its literal string and an error shown. The
            // reset re-enters this method, where the two texts then match.
            if (mCell.getLocked()) {
                String cellLiteralStr = mCell.getLiteralStr();
                if (!text.equals(cellLiteralStr)) {
                    setTextKeepState(cellLiteralStr);
                    mOwner.showError("This cell is locked.");
                }
            }
            else {
                // Edits go to the owner with the text and selection captured in beforeTextChanged.
                // Nothing is reported during setCell or when the text did not change.
                if (!mSettingUpNewCell) {
                    if (!mPrevText.equals(text))
                        mOwner.afterTextChanged(mPrevText, text,
                                                mPrevSelectionStart, mPrevSelectionEnd,
                                                mUndoOrRedoing);
                }
                setTextAppearance();
                // For formula cells the display is resynced to the cell's literal string without
                // force, so nothing happens when it already matches. Dependee highlighting,
                // dropped in beforeTextChanged, is restored except for FORMULA_BAD.
                if (mCell.getCellType() == Cell.CellType.FORMULA_GOOD ||
                    mCell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE ||
                    mCell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION ||
                    mCell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS ||
                    mCell.getCellType() == Cell.CellType.FORMULA_BAD) {
                    setDisplayText(mCell.getLiteralStr(), false);
                    if (mCell.getCellType() != Cell.CellType.FORMULA_BAD)
                        mOwner.hilightDependees(mCell, true);
                }
        // The same auto-colour choice as on focus gain: the depender colour when the cell's
        // getDependerBG() is set, the focus colour otherwise.
        int bgColor = mAppearance.getBackgroundColor();
        if (mAppearance.getAutoColorState()) {
            if (mCell.getDependerBG())
                bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_DEPENDER_CYCLED_BG];
            else
                bgColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FOCUSED_BG];
        }
        setBackgroundColor(bgColor);
        mLogger.v(1, "afterTextChanged", getSelectionStart() + ", " + getSelectionEnd());
        Logger.outdent();
            }
        }
    }

    /**
     * Drops dependee highlighting for formula cells, then stores the text and selection. Text
     * containing a newline or tab is not stored, so such a text is never the one restored.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mCell == null)
            return;
        if (mCell.getCellType() == Cell.CellType.FORMULA_GOOD || mCell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE ||
            mCell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION || mCell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS)
            mOwner.hilightDependees(mCell, false);
        String curText = getText().toString();
        if (!curText.contains("\n") && !curText.contains("\t")) {
            mPrevText = curText;

            updatePreviousSelection();
        }
    }
    /**
     * Only a single inserted character is inspected; a multi-character paste or a deletion sets
     * mLastCharEntered to 0. Example: typing a tab with Shift held sets FOCUS_LEFT.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mCell == null)
            return;
        mKeyCmd = 0;
        // A typed tab or newline is turned into a focus move to a neighbouring cell
        if (count == 1) {
            // start is the offset of the inserted character in the new text s.
            mLastCharEntered = s.toString().charAt(start);
            if (mLastCharEntered == '\t')
                mKeyCmd = mShiftDown ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            else if (mLastCharEntered == '\n')
                mKeyCmd = mShiftDown ? View.FOCUS_UP : View.FOCUS_DOWN;
        }
        else
            mLastCharEntered = 0;
    }

    /**
     * A -1 for either bound selects all the text. The flag covers only the setText call, so the
     * afterTextChanged it triggers reports the change as an undo or redo. Always returns true.
     */
    public boolean setUndoRedoText(String str, int selStart, int selEnd) {
        mUndoOrRedoing = true;
        this.setText(str);
        if (selStart == -1 || selEnd == -1)
            selectAll();
        else
            setSelection(selStart, selEnd);
        mUndoOrRedoing = false;
        return true;
    }


    /**
     * Only records the Shift state on key-down and never consumes the key, so normal key handling
     * continues.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && mCell != null) {
            mShiftDown = event.isShiftPressed();
        }
        return false;
    }

    /**
     * With no selection, left or up at offset 0, or right or down at the end, moves focus to the
     * neighbouring cell. Other keys go to EditText first. If EditText did not handle up or down,
     * or the key is up, the cursor jumps to the start or end, and a second press leaves the cell.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int start = getSelectionStart();
        int end   = getSelectionEnd();
        int len   = getText().toString().length();


        if (start == 0 && end == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mOwner.moveCellEditorFocus(View.FOCUS_LEFT, false);
            return true;
        }
        else if (start == len && end == len && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mOwner.moveCellEditorFocus(View.FOCUS_RIGHT, false);
            return true;
        }
        else if (start == 0 && end == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mOwner.moveCellEditorFocus(View.FOCUS_UP, false);
            return true;
        }
        else if (start == len && end == len && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mOwner.moveCellEditorFocus(View.FOCUS_DOWN, false);
            return true;
        }
        else {
            boolean handled = super.onKeyDown(keyCode, event);
            // start and end were read before the superclass call. Example: text "abc" with the
            // cursor at 1, an unhandled DPAD_DOWN moves the cursor to 3, and the next DOWN sees 3
            // and moves focus down.
            if (!handled || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (start == 0 && end == 0) {
                        mOwner.moveCellEditorFocus(View.FOCUS_UP, false);
                        return true;
                    }
                    setSelection(0);
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (start == len && end == len) {
                        mOwner.moveCellEditorFocus(View.FOCUS_DOWN, false);
                        return true;
                    }
                    setSelection(len);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * After an up, if the whole text is selected (0..0 on empty text counts), the selection from
     * two changes back is restored. The select-all itself already shifted the history by one.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        String action = "";
        switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:   action = "down";   break;
           case MotionEvent.ACTION_UP:     action = "up";     break;
           case MotionEvent.ACTION_MOVE:   action = "move";   break;
           case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(0, "onTouchEvent", "" + event.getX() + ", " + event.getY() + ": " + action);
        boolean ret = super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int start = getSelectionStart();
            int end   = getSelectionEnd();
            if (start == 0 && end == getText().toString().length())
                restorePreviousPreviousSelection();
        }
        return ret;
    }

    private long mLastEventTime = 0;

    /**
     * Records the event time and clears the gesture flags before the detector sees the event. On
     * up it also clears the view's explicit context-menu request. The event then goes through
     * normal view dispatch and on to the gesture detector, whose result is the return value.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event)
    {
        String action = "";
        switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:   action = "down";   break;
           case MotionEvent.ACTION_UP:     action = "up";     break;
           case MotionEvent.ACTION_MOVE:   action = "move";   break;
           case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "dispatchTouchEvent", "" + event.getX() + ", " + event.getY() + ": " + action);
        mLogger.v(0, "dispatchTouchEvent", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));

        mLastEventTime = event.getEventTime();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDoubleTapReceived = false;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            mTripleTapReceived = false;
            mDoubleTapReceived = false;
            mTripleTapLongPressReceived = false;
            mDoubleTapLongPressReceived = false;
            mLongPressReceived = false;
            mView.disableExplicitlyShowContextMenu();
        }
        mLogger.v(0, "dispatchTouchEvent", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));

        super.dispatchTouchEvent(event);
        Logger.outdent();

        return mGestureDetector.onTouchEvent(event);

    }

    /**
     * Measures the time since the last tap-up; mTimeOfLastTapUp starts at 0, so the first down is
     * never short. A short gap with no double tap on record marks a third tap and cancels the
     * pending double-tap message. A long gap starts a new sequence and saves the tap position and
     * selection. Example with a 300 ms timeout: up at 1000, down at 1200 is short.
     */
    @Override public boolean onDown(MotionEvent event) {
        mLongPressReceived = false;
        long millisSinceLastTapUp = System.currentTimeMillis() - mTimeOfLastTapUp;
        mTapUpToTapDownTime = millisSinceLastTapUp;
        mLastTapUpToTapDownWasShort = millisSinceLastTapUp < ViewConfiguration.getDoubleTapTimeout();
        mTripleTapReceived = !mDoubleTapReceived && mLastTapUpToTapDownWasShort;
        if (!mLastTapUpToTapDownWasShort) {
            mFirstTapLocX = Math.round(event.getX());
            mFirstTapLocY = Math.round(event.getY());
            mSelectionAtFirstTapDownStart = getSelectionStart();
            mSelectionAtFirstTapDownEnd = getSelectionEnd();
        }
        String action = "";
        switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:   action = "down";   break;
           case MotionEvent.ACTION_UP:     action = "up";     break;
           case MotionEvent.ACTION_MOVE:   action = "move";   break;
           case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onDown", event.getX() + " " + event.getY() + ": " + action + ", " + (mLastTapUpToTapDownWasShort ? "short" : "!short"));
        mLogger.v(0, "onDown", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));

        if (mTripleTapReceived) {
            mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        }
        Logger.outdent();
        return true;
    }

    private final static long FLING_MSG_DELAY = 50;
    /**
     * What-code of the delayed double-tap confirmation message.
     */
    private final static int HANDLER_MSG_DOUBLE_TAP = 4;

    /**
     * Any scroll cancels a pending double-tap confirmation.
     */
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        return false;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        mLongPressReceived = false;
        return false;
    }

    @Override public void onShowPress(MotionEvent event) {
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onShowPress", "" + event.getX() + ", " + event.getY() + ": " + action);
        Logger.outdent();
    }

    /**
     * Stays true from a long press until the next up event, or until a down or fling clears the
     * single long-press flag.
     */
    public boolean getAnyLongPressReceived()
    {
        return mLongPressReceived || mDoubleTapLongPressReceived || mTripleTapLongPressReceived;
    }


    /**
     * Shows the menu only when the spreadsheet view has flagged an explicit request, and otherwise
     * returns true without showing anything. That flag is cleared on every up in
     * dispatchTouchEvent.
     */
    @Override public boolean showContextMenu() {
        mLogger.v(1, "showContextMenu", "Explicit: " + (mView.getExplicitlyShowContextMenu() ? "T" : "F"));
        boolean ret = true;
        if (mView.getExplicitlyShowContextMenu())
            ret = super.showContextMenu();
        Logger.outdent();
        return ret;
    }

    /**
     * After a double tap it runs the double-long-press action, and after a third tap the
     * triple-long-press action, each with the first-tap selection restored. Otherwise it runs the
     * single long-press action. The matching flag stays set until the next up.
     */
    @Override public void onLongPress(MotionEvent event) {
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        float x = event.getX();
        float y = event.getY();
        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onLongPress", "" + x + ", " + y + ": " + action);
        mLogger.v(0, "onLongPress", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));


        mOwner.closeContextMenu();

        mTripleTapLongPressReceived = false;
        mDoubleTapLongPressReceived = false;
        mLongPressReceived = false;
        if (mDoubleTapReceived) {
            mDoubleTapLongPressReceived = true;
            restoreFirstTapDownSelection();
            mView.performCellEditorAction(PreferencesActivity.mCellEditorDoubleLongPressAction, -999999.0f, -999999.0f);
        }
        else if (mTripleTapReceived) {
            mTripleTapLongPressReceived = true;
            restoreFirstTapDownSelection();
            mView.performCellEditorAction(PreferencesActivity.mCellEditorTripleLongPressAction, -999999.0f, -999999.0f);
        }
        else {
            mLongPressReceived = true;
            mView.performCellEditorAction(PreferencesActivity.mCellEditorSingleLongPressAction, -999999.0f, -999999.0f);
        }
        mLogger.v(0, "onLongPress", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));
        Logger.outdent();
    }

    private long mTimeOfLastTapUp = 0;
    private long mTapUpToTapDownTime = 0;

    /**
     * Stamps the tap-up time that onDown measures the next gap from, and clears the multi-tap
     * flags.
     */
    @Override public boolean onSingleTapUp(MotionEvent event)
    {
        mTripleTapReceived = false;
        mDoubleTapReceived = false;
        mTripleTapLongPressReceived = false;
        mDoubleTapLongPressReceived = false;
        mTimeOfLastTapUp = System.currentTimeMillis();

        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onSingleTapUp", "" + event.getX() + ", " + event.getY() + ": " + action);


        Logger.outdent();
        return true;
    }

    /**
     * Called once no second tap followed. If the down of this tap came shortly after the previous
     * tap-up, it is handled as the third tap of a sequence, at the stored double-tap position.
     * Otherwise it is a single tap.
     */
    @Override public boolean onSingleTapConfirmed(MotionEvent event)
    {
        mOwner.getTipsManager().showTip("NEW_ACTION_UI", false);
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);

        int locX = Math.round(event.getX());
        int locY = Math.round(event.getY());
        mDoubleTapReceived = false;
        mTripleTapReceived = mLastTapUpToTapDownWasShort;

        boolean returnVal = false;

        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onSingleTapConfirmed", "" + locX + ", " + locY + ": " + action + ", " + (mLastTapUpToTapDownWasShort ? "short" : "!short"));
        mLogger.v(0, "onSingleTapConfirmed", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));

        if (!mTripleTapReceived) {
            mLogger.v(0, "onSingleTapConfirmed", "!mTripleTapReceived");
            processSingleTapConfirmed(locX, locY);
            returnVal = false;
        }
        else if (mDoubleTapReceived) {
            MyAssert.assrt(false);
        }
        else {
            mLogger.v(0, "onSingleTapConfirmed", "mTripleTapReceived");
            mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
            processTripleTapConfirmed(mDoubleTapLocX, mDoubleTapLocY);
            returnVal = true;
        }
        Logger.outdent();
        return returnVal;
    }

    /**
     * Posts the confirmation delayed by 1.5 times the double-tap timeout, for example 450 ms when
     * the timeout is 300 ms. Any pending confirmation is removed first, so at most one is queued.
     */
    @Override public boolean onDoubleTap(MotionEvent event)
    {
        mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
        mDoubleTapReceived = true;
        mDoubleTapLocX = Math.round(event.getX());
        mDoubleTapLocY = Math.round(event.getY());
        mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_DOUBLE_TAP, mDoubleTapLocX, mDoubleTapLocY), (int)(1.5*ViewConfiguration.getDoubleTapTimeout()));

        mOwner.closeContextMenu();

        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(1, "onDoubleTap", action + "  " + mDoubleTapLocX + ", " + mDoubleTapLocY);
        mLogger.v(0, "onDoubleTap", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));


        Logger.outdent();
        return true;
    }

    /**
     * The up of the second tap also stamps the tap-up time, so a quick third tap is measured from
     * it in onDown.
     */
    @Override public boolean onDoubleTapEvent(MotionEvent event)
    {
        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   action = "down";   break;
            case MotionEvent.ACTION_UP:     action = "up";     break;
            case MotionEvent.ACTION_MOVE:   action = "move";   break;
            case MotionEvent.ACTION_CANCEL: action = "cancel"; break;
        }
        mLogger.v(0, "onDoubleTapEvent", action);
        mLogger.v(0, "onDoubleTapEvent", "taps/presses: " + (mDoubleTapReceived ? "1" : "0") + (mTripleTapReceived ? "1" : "0") + "  " + (mLongPressReceived ? "1" : "0") + (mDoubleTapLongPressReceived ? "1" : "0") + (mTripleTapLongPressReceived ? "1" : "0"));

        mOwner.closeContextMenu();

        if (event.getAction() == MotionEvent.ACTION_UP)
            mTimeOfLastTapUp = System.currentTimeMillis();

        Logger.outdent();
        return true;
    }

    /**
     * A single tap keeps the current selection; the coordinates are only logged.
     */
    private void processSingleTapConfirmed(int locX, int locY)
    {
        mLogger.v(0, "processSingleTapConfirmed", locX + ", " + locY);

        mOwner.closeContextMenu();
        mView.performCellEditorAction(PreferencesActivity.mCellEditorSingleTapAction, -999999.0f, -999999.0f);

        Logger.outdent();
    }

    /**
     * Restores the first-tap selection before running the double-tap action.
     */
    private void processDoubleTapConfirmed(int locX, int locY)
    {
        mLogger.v(0, "processDoubleTapConfirmed", locX + ", " + locY);
        mOwner.closeContextMenu();

        restoreFirstTapDownSelection();
        mView.performCellEditorAction(PreferencesActivity.mCellEditorDoubleTapAction, -999999.0f, -999999.0f);

        Logger.outdent();
    }

    /**
     * Restores the first-tap selection before running the triple-tap action; the coordinates are
     * only logged.
     */
    private void processTripleTapConfirmed(int locX, int locY)
    {
        mLogger.v(0, "processTripleTapConfirmed", locX + ", " + locY);
        mOwner.closeContextMenu();

        restoreFirstTapDownSelection();
        mView.performCellEditorAction(PreferencesActivity.mCellEditorTripleTapAction, -999999.0f, -999999.0f);

        Logger.outdent();
    }
}
