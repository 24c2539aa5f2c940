/*
 * Draws a scrollable spreadsheet grid with row and column headers, and turns touch gestures into
 * scrolling, flinging, cell focus, range selection, column resizing and configurable tap or
 * long-press actions. The owning activity supplies the table data, sizes and cell editor. This
 * view keeps the scroll offset in table pixels and derives the first and last visible cells from
 * it through cleanScrollCoords. Cells render into pooled bitmap canvases that go back to a grab
 * bag when they scroll out of view and are reused by draw. Touches pass through dispatchTouchEvent
 * before the gesture detector, whose callbacks share timing and tap-count flags to tell single,
 * double and triple taps apart, and a Handler delivers delayed fling steps and double-tap
 * confirmations.
 */
package com.valdario.android.sheadspreet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Acts as both gesture and double-tap listener for its own GestureDetector, so each recognized
 * gesture comes back to the callbacks below. dispatchTouchEvent updates the shared tap and drag
 * flags before it feeds the detector. Two-element arrays in this class hold the vertical value
 * (row or height) at index 0 and the horizontal value (column or width) at index 1.
 */
public class SpreadSheetView extends View
implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
  /**
   * Handler message codes. Fling messages carry the next X and Y velocities in arg1 and arg2;
   * double-tap messages carry the tap's view coordinates.
   */
  private static final int     HANDLER_MSG_FLING        =     1;
  private static final int     HANDLER_MSG_DOUBLE_TAP   =     4;
  /**
   * Width of one row-header digit as a fraction of the text size; setHeaderDim rounds the product
   * and multiplies it by the digit count.
   */
  private static final float   ROW_HEADER_SCALAR        =  0.7F;
  /**
   * Milliseconds between fling steps; each step scrolls, then reposts itself with the velocity cut
   * to 90 percent.
   */
  private static final long    FLING_MSG_DELAY          =    50;
  private static Logger        mLogger                  = new Logger("SSV", true);
  private SpreadSheetActivity  mOwner                   = null;
  /**
   * Runs delayed work on the thread that created the view. A fling message continues the decaying
   * scroll, and a double-tap message runs the double-tap action once no third tap has cancelled
   * it.
   */
  private Handler              mHandler                 = new Handler(){
    @Override
    public void handleMessage(Message msg){
      switch(msg.what){
      case HANDLER_MSG_FLING:
        fling(msg.arg1, msg.arg2);
        break;
      case HANDLER_MSG_DOUBLE_TAP:
        processDoubleTapConfirmed(msg.arg1, msg.arg2);
        break;
      default:
        super.handleMessage(msg);
        break;
      }
    }
  };
  private GestureDetector      mGestureDetector         = null;
  /**
   * Pool of spare cell bitmaps. In draw, a cell without a bitmap takes one from here, while
   * scroll, insert and delete return the bitmaps of cells that leave the view.
   * createCellBMCVGrabBag caps the pool at mFullCoverageNumCells.
   */
  private HashSet<BitmapCanvas>mCellBMCVs               = new HashSet<BitmapCanvas>();
  /**
   * One header appearance for all rows and one for all columns, created lazily in drawHeaders and
   * then resized and relabeled for each header drawn.
   */
  private CellAppearance       mRowHeader               = null;
  private CellAppearance       mColHeader               = null;
  /**
   * Upper bound on the cells that can be visible at once, computed in layoutHeadersAndTable from
   * the minimum cell height and column width.
   */
  private int                  mFullCoverageNumRows     = 0;
  private int                  mFullCoverageNumCols     = 0;
  private int                  mFullCoverageNumCells    = 0;
  /**
   * Cached table width in pixels; -1 marks it stale, so getTableWidth recomputes it through the
   * owner.
   */
  private int                  mTableWidth              = -1;
  /**
   * Index 0 is the height and index 1 the width.
   */
  private int[]                mViewDim                 = new int[2]; //< Entire view (pixels)
  private int[]                mHeaderDim               = new int[2]; //< Just the single headers (pixels)
  private int[]                mTableViewDim            = new int[2]; //< Entire minus a single header in both axes (pixels)
  /**
   * Scroll offset of the table area's upper-left corner in table pixels, vertical first;
   * confineULScrollPxInTableCoordUL keeps both parts non-negative.
   */
  private int[]                mScrollPxInTableCoordsUL = new int[2];
  /**
   * First and last cells touching the table area, recomputed by cleanScrollCoords after each
   * change to the scroll offset; draw, drawGrid and drawHeaders iterate between them.
   */
  private int[]                mScrollCellCoordUL       = new int[2];
  private int[]                mScrollCellCoordLR       = new int[2];
  private int[]                mBitmapCellCoordLR       = new int[2];
  
  /**
   * Row and column of the focused cell, or -1 for none. mPrevFocusedCellCoord keeps the last
   * focused cell after focus is cleared, so restorePreviousCellFocus can return to it.
   */
  private int[]                mFocusedCellCoord        = new int[]{-1, -1};
  private int[]                mPrevFocusedCellCoord    = new int[]{-1, -1};
  /**
   * Column whose right edge is being dragged, or -1. While it is set, the grid line at that edge
   * draws thicker. On touch up, the change becomes one undo item from mOriColWidth to
   * mMostRecentColWidth.
   */
  private int                  mCurrentlyResizingCol    = -1;
  private int                  mOriColWidth             = -1;
  private int                  mMostRecentColWidth      = -1;
  /**
   * Anchor and current cell of a drag selection, -1 when none. draw frames the rectangle between
   * them, and touch up inserts the range into the cell editor.
   */
  private int[]                mScrollCoordRangeDown    = new int[]{-1, -1};
  private int[]                mScrollCoordRangeUp      = new int[]{-1, -1};
  /**
   * View position of the first tap in a tap sequence; double and triple tap actions and the drag
   * handlers use it rather than the later taps' positions.
   */
  private int                  mFirstTapLocX            = 0;
  private int                  mFirstTapLocY            = 0;
  /**
   * Last MOVE position and the step from it, used by trackLongPressDrag. After each step the delta
   * is negated to current minus previous, the direction the finger moved, which touch up scales
   * into a fling.
   */
  private int                  mTrackDragLastX          = 0;
  private int                  mTrackDragLastY          = 0;
  private int                  mTrackDragLastDeltaX     = 0;
  private int                  mTrackDragLastDeltaY     = 0;
  /**
   * Set when the gesture detector reports a scroll; trackLongPressDrag then stays out.
   * mTrackingDrag plays the reverse role for onScroll, so only one of the two drag paths acts on a
   * gesture.
   */
  private boolean              mScrolling               = false;
  /**
   * Set by performActionScroll. Touch up then continues the drag as a fling, and onFling accepts a
   * fling whatever drag actions are configured.
   */
  private boolean              mLastUpReleasedAScroll   = false;
  private boolean              mTrackingDrag            = false;
  /**
   * Tap timing. onDown measures the gap since the last tap up, and a gap shorter than the system
   * double-tap timeout marks the press as part of a multi-tap sequence.
   */
  private long                 mTimeOfLastTapUp         = 0;
  private long                 mTapUpToTapDownTime      = 0;
  private boolean              mLastTapUpToTapDownWasShort   = false;
  /**
   * Whether the owner had a focused cell when the tap sequence began. Drags and add-cell-ref use
   * it to choose between region or reference actions and plain scrolling or focusing.
   */
  private boolean              mCellFocusedAtFirstTapDown    = false;
  /**
   * Tap-count and long-press flags shared by the gesture callbacks. A long-press flag blocks drag
   * tracking on MOVE and suppresses the delayed double or triple tap action; touch up clears them
   * all.
   */
  private boolean              mDoubleTapReceived            = false;
  private boolean              mTripleTapReceived            = false;
  private boolean              mLongPressReceived            = false;
  private boolean              mDoubleTapLongPressReceived   = false;
  private boolean              mTripleTapLongPressReceived   = false;
  /**
   * Set when an action opens the context menu itself; cleared on every touch up.
   */
  private boolean              mExplicitlyShowContextMenu    = false;
  private Paint                mGridPaint               = null;
  private Paint                mCornerPaint             = null;
  private Paint                mCornerMarkPaint         = null;
  private Bitmap               mCornerBM                = null;
  private boolean              mTableULCornerMarked     = false;
  /**
   * Counts focus attempts clamped at the size limit; the limit message shows on the first attempt
   * and then every third.
   */
  private int                  mNumLiteOutOfBoundsAccessAttempts = 0;
  /**
   * When set, row 0 or column 0 stays pinned beside the headers and is drawn in its own pass in
   * draw.
   */
  private boolean              mFreezeRows              = false;
  private boolean              mFreezeCols              = false;
  
  /**
   * Bitmap with an alpha channel (ARGB_4444) paired with a canvas that draws into it.
   */
  public static class AlphaBitmapCanvas{
    Bitmap mBM = null;
    Canvas mCV = null;

    public AlphaBitmapCanvas(int w, int h){
      mBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
      mCV = new Canvas(mBM);
    }
  }
  
  /**
   * Opaque RGB_565 bitmap plus its canvas. createOneCellBMCV sizes it to the widest column and the
   * minimum cell height. Instances move between cells and the pool, and a new one is made only
   * when the pool is empty.
   */
  public static class BitmapCanvas{
    Bitmap mBM = null;
    Canvas mCV = null;
    
    public BitmapCanvas(int w, int h){
      mBM = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      mCV = new Canvas(mBM);
    }
  }
  
  /**
   * Registers itself with a gesture detector, enables long press so onLongPress fires, and makes
   * the view focusable and clickable so it receives focus and touches. clear(true) comes after the
   * paints are set up; it zeroes the view size, so clearTable inside it does nothing until
   * onSizeChanged and setup provide a size and headers.
   */
  public SpreadSheetView(Context context, SpreadSheetActivity owner){
    super(context);
    mOwner = owner;
    mGestureDetector = new GestureDetector(this);
    mGestureDetector.setIsLongpressEnabled(true);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
    setLongClickable(true);
    mGridPaint = new Paint();
    mGridPaint.setStyle(Paint.Style.STROKE);
    mGridPaint.setStrokeWidth(1);
    mCornerPaint = new Paint();
    mCornerPaint.setStyle(Paint.Style.FILL);
    mCornerPaint.setColor(CellAppearance.getHeaderBackgroundColor());
    mCornerMarkPaint = new Paint();
    mCornerMarkPaint.setStyle(Paint.Style.FILL);
    mCornerMarkPaint.setTypeface(Typeface.DEFAULT_BOLD);
    // The corner mark text is twice the cell text size.
    mCornerMarkPaint.setTextSize(2 * PreferencesActivity.mTextSize);
    mCornerMarkPaint.setColor(CellAppearance.getHeaderCornerMarkBackgroundColor());
    mCornerBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.options_menu_64px);
    clear(true);
    setFocusNone();
  }
  
  /**
   * Resets the scroll offset, visible range and focus to the top-left state, then drops every cell
   * bitmap and the pool. Pass false to keep the measured view size, which clearTable needs in
   * order to lay the table out again.
   */
  public void clear(boolean clearViewDim){
    if (clearViewDim){
      mViewDim[0] = mViewDim[1] = 0;
    }
    mHeaderDim[0] = mHeaderDim[1] = 0;
    mScrollPxInTableCoordsUL[0] = mScrollPxInTableCoordsUL[1] = 0;
    mScrollCellCoordUL[0] = mScrollCellCoordUL[1] = 0;
    // -1 marks the visible range as not yet computed; setHeaderDim then counts zero rows and sizes
    // the row header for one digit.
    mScrollCellCoordLR[0] = mScrollCellCoordLR[1] = -1;
    mBitmapCellCoordLR[0] = mBitmapCellCoordLR[1] = -1;
    mFocusedCellCoord[0] = mFocusedCellCoord[1] = -1;
    clearTable();
    deleteAllCellBMCVs();
    if (mOwner != null && mOwner.mPermissionToUpdateUI){
      invalidate();
    }
  }
  
  public void clearHeaders(){
    mColHeader = mRowHeader = null;
  }
  
  /**
   * Rebuilds the layout for the current table once the view has a size. It sizes the headers,
   * adopts a handed-in bitmap pool, re-lays the table, creates empty cells and restores a saved
   * scroll offset. It returns false without acting when UI updates are not permitted. While the
   * view has no height yet, it only clears and returns false. A scrollX of -1 keeps the current
   * offset.
   */
  public boolean setup(HashSet<BitmapCanvas> cellBMCVs, int scrollX, int scrollY){
    boolean handled = false;
    if (mOwner.mPermissionToUpdateUI){
      if (mViewDim[0] == 0){
        clear(true);
      }
      else{
        int nRows = mOwner.getNumRows();
        int nCols = mOwner.getNumCols();
        setHeaderDim();
        // A null pool keeps the current one.
        if (cellBMCVs != null){
          mCellBMCVs = cellBMCVs;
        }
        clearTable();
        Cell.createEmptyCells(mOwner, true, true, true, true);
        // The saved offset goes into the height-first array, so scrollY lands at index 0 and
        // scrollX at index 1.
        if (scrollX != -1){
          mScrollPxInTableCoordsUL[0] = scrollY;
          mScrollPxInTableCoordsUL[1] = scrollX;
        }
        // Clamps the restored offset and recomputes the visible cells before the redraw.
        cleanScrollCoords();
        mCornerPaint.setColor(CellAppearance.getHeaderBackgroundColor());
        if (mOwner!=null && mOwner.mPermissionToUpdateUI){
          invalidate();
        }
        handled = true;
      }
    }
    return handled;
  }
  
  /**
   * Moves every bitmap canvas still attached to a cell into the pool; cells without one are
   * skipped.
   */
  public void retrieveAllCellBMCVs(){
    Table.Iter iter = mOwner.getTable().getIter();
    while (iter.hasNext()){
      Cell cell = iter.next();
      if (cell != null){
        BitmapCanvas bmcv = cell.removeBitmapCanvas();
        if (bmcv != null){
          mCellBMCVs.add(bmcv);
        }
      }
    }
  }
  
  /**
   * Unlike retrieveAllCellBMCVs, this does not pool the removed bitmaps, and it empties the pool
   * too, so each cell bitmap is made anew on the next draw.
   */
  public void deleteAllCellBMCVs(){
    Table.Iter iter = mOwner.getTable().getIter();
    while (iter.hasNext()){
      Cell cell = iter.next();
      if (cell != null){
        cell.removeBitmapCanvas(); //Deletes the bmcv, doesn't retrieve it
      }
    }
    mCellBMCVs.clear();
  }
  
  /**
   * Collects all cell bitmaps into the pool, then discards extras until it holds at most
   * mFullCoverageNumCells, the most the view can show at once. Example: coverage of 21 rows by 10
   * columns keeps at most 210.
   */
  public void createCellBMCVGrabBag(){
    retrieveAllCellBMCVs();
    // Each pass drops the first element the set's iterator yields, so which bitmaps survive is not
    // defined.
    while (mCellBMCVs.size() > mFullCoverageNumCells){
      Iterator<BitmapCanvas> iter = mCellBMCVs.iterator();
      BitmapCanvas bmcv = iter.next();
      mCellBMCVs.remove(bmcv);
    }
  }
  
  /**
   * Makes a fresh cell bitmap wide enough for any column and as tall as the minimum cell. On
   * OutOfMemoryError it reports a fatal error and returns null, which draw then assigns to the
   * cell.
   */
  private BitmapCanvas createOneCellBMCV(){
    BitmapCanvas bmcv;
    try{
      bmcv = new BitmapCanvas(PreferencesActivity.mMaxColWidth, mOwner.getMinCellHeightWithPadding());
    }
    catch (OutOfMemoryError err){
      mOwner.showFatalError(mOwner.getString(R.string.outOfMemoryError));
      bmcv = null;
    }
    return bmcv;
  }
  
  /**
   * Gathers all cell bitmaps into the pool and hands the pool out only at navigator scale 1. At
   * any other scale the bitmaps are destroyed and null is returned, and setup or setCellBMCVs
   * given that null keep the current pool.
   */
  public HashSet<BitmapCanvas> getCellBMCVs(){
    retrieveAllCellBMCVs();
    HashSet<BitmapCanvas> ret;
    if (PreferencesActivity.mNavigatorScalar == 1){
      ret = mCellBMCVs;
    }
    else{
      deleteAllCellBMCVs();
      ret = null;
    }
    return ret;
  }
  
  /**
   * Ignores null, so the existing pool stays in place.
   */
  public void setCellBMCVs(HashSet<BitmapCanvas> bmcvs){
    if (bmcvs != null){
      mCellBMCVs = bmcvs;
    }
  }
  
  public boolean getFreezeRows(){
    return mFreezeRows;
  }
  
  public boolean getFreezeCols(){
    return mFreezeCols;
  }
  
  /**
   * Clamps only the lower end; no upper bound on the scroll offset is applied here.
   */
  private void confineULScrollPxInTableCoordUL(){
    if (mScrollPxInTableCoordsUL[0] < 0){
      mScrollPxInTableCoordsUL[0] = 0;
    }
    if (mScrollPxInTableCoordsUL[1] < 0){
      mScrollPxInTableCoordsUL[1] = 0;
    }
  }
  
  /**
   * Recomputes the first and last visible cells from the scroll offset. Both corners are looked up
   * as the offset plus the header size, because getCellForPixel subtracts the header again. Frozen
   * rows and columns are ignored, so they cannot pin the range to row or column 0.
   */
  public void cleanScrollCoords(){
    confineULScrollPxInTableCoordUL();
    mScrollCellCoordUL = getCellForPixel(mScrollPxInTableCoordsUL[1] + mHeaderDim[1],
        mScrollPxInTableCoordsUL[0] + mHeaderDim[0],
        true, false);
    // Negative results from the header or corner checks are raised to cell 0.
    if (mScrollCellCoordUL[0] < 0){
      mScrollCellCoordUL[0] = 0;
    }
    if (mScrollCellCoordUL[1] < 0){
      mScrollCellCoordUL[1] = 0;
    }
    // The lower-right corner is the last pixel of the table area, hence the -1. Example: a table
    // area 760 high, no scroll and rows 40 high put pixel 759 in row 18.
    mScrollCellCoordLR = getCellForPixel(mScrollPxInTableCoordsUL[1] + mHeaderDim[1] + (mTableViewDim[1] - 1),
        mScrollPxInTableCoordsUL[0] + mHeaderDim[0] + (mTableViewDim[0] - 1),
        true, false);
    if (mScrollCellCoordLR[0] < 0){
      mScrollCellCoordLR[0] = 0;
    }
    if (mScrollCellCoordLR[1] < 0){
      mScrollCellCoordLR[1] = 0;
    }
  }
  
  /**
   * Splits the view into headers and table area, then estimates how many cells fit. Example: a
   * table area 760 high with a 40 pixel minimum cell gives 19 + 2 = 21 rows; 480 wide with a 60
   * pixel minimum column gives 8 + 2 = 10 columns, so 210 cells.
   */
  private void layoutHeadersAndTable(){
    mTableViewDim[0] = mViewDim[0] - mHeaderDim[0];
    mTableViewDim[1] = mViewDim[1] - mHeaderDim[1];
    
    //Calculates the maximum number of cells that can fit vertically at minimum height and horizontally at minimum width,
    //  plus two more cells in each dimension to cover partially visible cells on both sides.
    //From that estimate it is straightforward to derive the maximum count of cells that will ever exist in the view at one time.
    mFullCoverageNumRows  = mTableViewDim[0] / mOwner.getMinCellHeightWithPadding() + 2;
    mFullCoverageNumCols  = mTableViewDim[1] / PreferencesActivity.mMinColWidth + 2;
    // This product bounds the bitmap pool in createCellBMCVGrabBag.
    mFullCoverageNumCells = mFullCoverageNumCols * mFullCoverageNumRows;
  }
  
  /**
   * Re-lays the table, trims the bitmap pool to the new coverage and recomputes the visible cells.
   */
  public void clearTable(){
    if (mViewDim[0] != 0 && mHeaderDim[0] != 0){ //Don't crash if called too early. This comparison is also used as a proxy for complete initialization.
      layoutHeadersAndTable();
      createCellBMCVGrabBag();
      cleanScrollCoords();
      if (mOwner!=null && mOwner.mPermissionToUpdateUI){
        invalidate();
      }
    }
  }
  
  /**
   * Sizes the headers. The column header is one minimum cell tall, and the row header is wide
   * enough for the largest visible row number: one rounded, text-scaled width per digit, up to six
   * digits, plus padding on both sides. Example: a last visible row index of 149 counts 150 rows,
   * three digits; at text size 20 each digit is round(14.0) = 14, so 42 plus twice the padding. It
   * ends with layoutHeadersAndTable because the table area depends on the header size.
   */
  private void setHeaderDim(){
    int numRows = mScrollCellCoordLR[0] + 1; //The +1 is to make 0 base index into count
    int maxRowHeaderChars = 1;
    if (numRows >= 10)
      ++maxRowHeaderChars;
    if (numRows >= 100)
      ++maxRowHeaderChars;
    if (numRows >= 1000)
      ++maxRowHeaderChars;
    if (numRows >= 10000)
      ++maxRowHeaderChars;
    if (numRows >= 100000)
      ++maxRowHeaderChars;
    mHeaderDim[0] = mOwner.getMinCellHeightWithPadding();
    mHeaderDim[1] = Math.round(PreferencesActivity.mTextSize * ROW_HEADER_SCALAR) * maxRowHeaderChars +
    2*PreferencesActivity.mCellPadding;
    layoutHeadersAndTable();
  }
  
  /**
   * Stores the new size height first and re-lays headers and table, since the table area and cell
   * coverage depend on it, then lets the owner run its setup.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mViewDim[0] = h;
    mViewDim[1] = w;
    layoutHeadersAndTable();
    mOwner.setup();
  }
  
  /**
   * Accepts whatever size the parent offers in both directions, ignoring the measure mode.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(w, h);
  }
  
  @Override
  protected void onFocusChanged(boolean FocusGained,
    int direction, Rect PreviouslyFocusedRect){
    
  }
  
  /**
   * Clears the focused cell. The editor loses focus and this view requests focus only when the old
   * focus was a cell inside the current table and UI updates are allowed; the coordinates are
   * reset either way.
   */
  public void setFocusNone(){
    if (mFocusedCellCoord[0] != -1 && mFocusedCellCoord[0] < mOwner.getNumRows() && mFocusedCellCoord[1] < mOwner.getNumCols() &&
        mOwner.mPermissionToUpdateUI){
      requestFocus();
      mOwner.getCellEditor().loseFocus();
    }
    mFocusedCellCoord[0] = mFocusedCellCoord[1] = -1;
  }
  
  /**
   * Re-applies focus after the table size changes. A focused cell beyond the new bounds moves to
   * the last row or column. Focus is then cleared and set again, because setCellFocus skips a cell
   * that is already focused; this repositions the editor and scrolls it into view. Example: focus
   * at row 12 after shrinking to 10 rows moves to row 9.
   */
  public void resetFocus(int numRows, int numCols){
    if (mFocusedCellCoord[0] >= 0 && mFocusedCellCoord[1] >= 0){
      if (mFocusedCellCoord[0] >= numRows){
        mFocusedCellCoord[0] = numRows - 1;
      }
      if (mFocusedCellCoord[1] >= numCols){
        mFocusedCellCoord[1] = numCols - 1;
      }
      int row = mFocusedCellCoord[0];
      int col = mFocusedCellCoord[1];
      setFocusNone();
      setCellFocus(row, col, true);
    }
  }
  
  /**
   * Forgets the previous cell and the editor's saved selection, so restorePreviousCellFocus has
   * nothing to return to.
   */
  public void clearPreviousCellFocus(){
    mPrevFocusedCellCoord[0] = mPrevFocusedCellCoord[1] = -1;
    mOwner.getCellEditor().clearPreviousSelection();
  }
  
  /**
   * Refocuses the last focused cell, scrolling it onto the screen, and restores the editor's
   * selection; returns false when no previous cell is recorded.
   */
  public boolean restorePreviousCellFocus(){
    boolean handled;
    if (mPrevFocusedCellCoord[0] != -1 && mPrevFocusedCellCoord[1] != -1){
      setCellFocus(mPrevFocusedCellCoord[0], mPrevFocusedCellCoord[1], true);
      mOwner.getCellEditor().restorePreviousSelection();
      handled = true;
    }
    else{
      handled = false;
    }
    return handled;
  }

  /**
   * Moves focus to a cell and places the cell editor over it; a cell that is already focused is
   * left alone. The cell's upper-left corner is found in table-area pixels from its column and row
   * start offsets minus the scroll offset, but a frozen row 0 or column 0 sits at 0. When forced,
   * the view scrolls to show the cell and the editor follows. Otherwise, if the editor would not
   * fit fully in the table area, focus is dropped and the editor removed.
   */
  public void setCellFocus(int row, int col, boolean forceFocusedCellOntoScreen){
    if (mFreezeRows && row == 0 ||
        mFreezeCols && col == 0){
      forceFocusedCellOntoScreen = false; //Never scroll when a frozen header is focused
    }
    if (mFocusedCellCoord[0] != row || mFocusedCellCoord[1] != col){
      // Indexes from 10 up are clamped to 9. Because the counter is post-incremented, the message
      // shows on attempts 0, 3, 6 and so on.
      if (row >= 10 || col >= 10){
        if (mNumLiteOutOfBoundsAccessAttempts++%3 == 0){
          mOwner.showError("The lite version is limited to tables of size 10. Please purchase the affordably-priced full version to create and edit larger tables.\n\nThank you.\n");
        }
        if (row >= 10){
          row = 9;
        }
        if (col >= 10){
          col = 9;
        }
      }
      // Old focus is cleared first, so the previous cell and editor let go before the new
      // coordinates are written.
      setFocusNone();
      // The previous focus follows every new focus, so it remains valid after a later
      // setFocusNone.
      mPrevFocusedCellCoord[0] = mFocusedCellCoord[0] = row;
      mPrevFocusedCellCoord[1] = mFocusedCellCoord[1] = col;
      // If getCell returns null, focus stays recorded, but no editor is placed and no redraw is
      // requested.
      Cell cell = mOwner.getCell(mFocusedCellCoord[0], mFocusedCellCoord[1], true);
      if (cell != null){
        cell.setFocus(true);
        // getAccumColWidth(col - 1) serves as the column's left edge in table pixels; subtracting
        // the scroll offset gives its place in the table area. Example: columns 100 wide, column
        // 3, horizontal scroll 120: 300 - 120 = 180.
        int ulX = mOwner.getAccumColWidth(mFocusedCellCoord[1] - 1, false) - mScrollPxInTableCoordsUL[1];
        int ulY = mOwner.getAccumRowHeightWithPadding(mFocusedCellCoord[0] - 1) - mScrollPxInTableCoordsUL[0];
        if (mFreezeRows && mFocusedCellCoord[0] == 0){
          ulY = 0;
        }
        if (mFreezeCols && mFocusedCellCoord[1] == 0){
          ulX = 0;
        }
        if (forceFocusedCellOntoScreen){
          //TODO: The cell editor may not be forced onto screen by this operation,
          //  since scrollToKeepRectOnScreen only tracks the cell's dimensions,
          //  not those of the cell editor.
          int lrX = ulX + mOwner.getColWidth(col, false);
          int lrY = ulY + mOwner.getMinCellHeightWithPadding();
          // scrollToKeepRectOnScreen returns how far the table moved, height first, so the corner
          // is shifted by the same amount before the editor is placed. The header sizes convert
          // table-area pixels into view pixels.
          int[] scroll = scrollToKeepRectOnScreen(ulX, ulY, lrX, lrY);
          ulX -= scroll[1];
          ulY -= scroll[0];
          mOwner.setupCellEditor(mHeaderDim[1] + ulX, mHeaderDim[0] + ulY, cell);
        }
        else{
          // Each test checks one side of the table area; any cell edge outside it would clip the
          // editor.
          boolean editorNoLongerFullyVisible = false;
          int lrX = ulX + mOwner.getColWidth(col, false);
          int lrY = ulY + mOwner.getMinCellHeightWithPadding();
          if (lrX > mTableViewDim[1]){
            editorNoLongerFullyVisible = true;
          }
          else if (lrY > mTableViewDim[0]){
            editorNoLongerFullyVisible = true;
          }
          else if (ulX < 0){
            editorNoLongerFullyVisible = true;
          }
          else if (ulY < 0){
            editorNoLongerFullyVisible = true;
          }
          if (editorNoLongerFullyVisible){
            setFocusNone();
            mOwner.removeCellEditor();
          }
          else{
            mOwner.setupCellEditor(mHeaderDim[1] + ulX, mHeaderDim[0] + ulY, cell);
          }
        }
        if (mOwner != null && mOwner.mPermissionToUpdateUI){
          invalidate();
        }
      }
    }    
  }
  
  /**
   * Scrolls just enough to bring a rectangle, given in table-area pixels, inside the table area.
   * Overflow past the right or bottom edge is handled first and shifts the corner. Then a corner
   * left of or above the frozen column or row, or left of or above 0 without freezing, scrolls
   * back. Example: with an area 500 wide, a rectangle from 450 to 550 gives scrollX 100; a corner
   * at -20 instead gives -20.
   */
  private int[] scrollToKeepRectOnScreen(int ulX, int ulY, int lrX, int lrY){
    int scrollX = 0;
    int scrollY = 0;
    
    //Scroll right or down
    if (lrX > mTableViewDim[1]){
      scrollX = (lrX - mTableViewDim[1]);
      ulX -= scrollX;
    }
    if (lrY > mTableViewDim[0]){
      scrollY = (lrY - mTableViewDim[0]);
      ulY -= scrollY;
    }
    
    TreeMap<Integer, Integer> colWidths = mOwner.getColWidths();
    
    //Scroll left
    int leftEdge = 0;
    // The frozen column covers the left edge only when another column is focused; column 0 itself
    // is drawn frozen and needs no scroll.
    if (mFreezeCols && mFocusedCellCoord[1] != 0){
      if (colWidths.containsKey(0)){
        leftEdge = colWidths.get(0);
      }
      else{
        leftEdge = PreferencesActivity.mInitialColWidth;
      }
    }
    if (ulX < leftEdge){
      // Equivalent to adding ulX - leftEdge, a negative amount that scrolls left.
      scrollX -= -(ulX - leftEdge);
    }
    
    //Scroll up
    int[] rowHeights = mOwner.getRowHeightsWithPadding();
    int topEdge = 0;
    if (mFreezeRows && mFocusedCellCoord[0] != 0){
      if (rowHeights.length > 0){
        topEdge = rowHeights[0];
      }
      else{
        topEdge = mOwner.getMinCellHeightWithPadding();
      }
    }
    if (ulY < topEdge){
      scrollY -= -(ulY - topEdge);
    }
    
    //Finally
    scroll(-scrollX, -scrollY);
    
    // The offset has already moved by scrollX and scrollY, because scroll subtracts its negated
    // arguments. The pair is returned height first, and positive values mean the view moved right
    // or down into the table.
    return new int[]{scrollY, scrollX};
  }
  
  /**
   * Keeps an editor at the given view position and size on screen after it grows or moves. The
   * focused cell's upper-left is found in table-area pixels, without subtracting the scroll offset
   * for a frozen row 0 or column 0, and a rectangle of the editor's size from there is scrolled
   * into view. The editor's own offset from the cell, header removed, is added to the scroll
   * amount, and moving the editor back by the total leaves it aligned with the cell's scrolled
   * position. No move happens when the total is zero.
   */
  public void keepCellEditorVisible(int ulX, int ulY, int width, int height){
    int cellULX = mOwner.getAccumColWidth(mFocusedCellCoord[1] - 1, false);
    int cellULY = mOwner.getAccumRowHeightWithPadding(mFocusedCellCoord[0] - 1);
    if (!mFreezeRows || mFocusedCellCoord[0] != 0){
      cellULY -= mScrollPxInTableCoordsUL[0];
    }
    if (!mFreezeCols || mFocusedCellCoord[1] != 0){
      cellULX -= mScrollPxInTableCoordsUL[1];
    }
    int editorLRX = cellULX + width - 1;
    int editorLRY = cellULY + height - 1;
    int[] scroll = scrollToKeepRectOnScreen(cellULX, cellULY, editorLRX, editorLRY);
    scroll[0] += ulY - cellULY - mHeaderDim[0];
    scroll[1] += ulX - cellULX - mHeaderDim[1];
    if (scroll[0] != 0 || scroll[1] != 0){
      mOwner.moveCellEditor(-scroll[1], -scroll[0]);
    }
  }
  
  /**
   * Changes whether row 0 and column 0 stay pinned; a call with the current state does nothing.
   * The cells of a row or column whose state flips get dirty bitmaps so they re-render. The owner
   * is then notified, and the redraw goes through runOnUiThread, so it runs on the UI thread even
   * when this is called elsewhere.
   */
  public void freezeRowsCols(boolean freezeRows, boolean freezeCols){
    if (freezeRows != mFreezeRows ||
        freezeCols != mFreezeCols){
      if (freezeRows != mFreezeRows){
        Table.RowIter iter = mOwner.getTable().getRowIter(0);
        while (iter.hasNext()){
          Cell cell = iter.next();
          if (cell != null){
            cell.setBitmapDirty();
          }
        }
      }
      if (freezeCols != mFreezeCols){
        Table.ColIter iter = mOwner.getTable().getColIter(0);
        while (iter.hasNext()){
          Cell cell = iter.next();
          if (cell != null){
            cell.setBitmapDirty();
          }
        }
      }
      mFreezeRows = freezeRows;
      mFreezeCols = freezeCols;
      mOwner.notifyOfFFV8Change();
      mOwner.runOnUiThread(new Runnable(){
        @Override
        public void run(){
          invalidate();
        }});
    }
  }
  public void markCorner(boolean state){
    mTableULCornerMarked = state;
  }
  
  /**
   * Returns the grid color. At navigator scales other than 1, each HSV component is pulled toward
   * the unfocused cell background by 1 - 1/scalar of the gap. Example at scale 2: a grid value of
   * 0.2 and a cell value of 1.0 give a gap of -0.8, an approach of 0.4 and a value of 0.6.
   */
  private int getGridColor(){
    int gridColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_GRID];
    if (PreferencesActivity.mNavigatorScalar != 1){
      int cellColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG];
      float[] cellHSV = new float[3];
      Color.colorToHSV(cellColor, cellHSV);
      float[] gridHSV = new float[3];
      Color.colorToHSV(gridColor, gridHSV);
      // Hue is circular, so the gap is wrapped into -180..180 to move the short way round. Example
      // at scale 2: grid 350 and cell 10 give 340, wrapped to -20, an approach of 10, hue 360,
      // then 0 after the modulo.
      float dist = gridHSV[0] - cellHSV[0];
      if (dist > 180){
        dist = dist - 360;
      }
      else if (dist < -180){
        dist = dist + 360;
      }
      float approach = Math.abs(dist) - Math.abs(dist) / PreferencesActivity.mNavigatorScalar;
      gridHSV[0] += ((dist < 0)? approach : -approach);
      gridHSV[0] = (gridHSV[0] + 360) % 360;
      dist = gridHSV[1] - cellHSV[1];
      approach = Math.abs(dist) - Math.abs(dist) / PreferencesActivity.mNavigatorScalar;
      gridHSV[1] += ((dist < 0)? approach : -approach);
      dist = gridHSV[2] - cellHSV[2];
      approach = Math.abs(dist) - Math.abs(dist) / PreferencesActivity.mNavigatorScalar;
      gridHSV[2] += ((dist < 0)? approach : -approach);
      gridColor = Color.HSVToColor(gridHSV);
    }
    return gridColor;
  }
  
  /**
   * Draws a horizontal line at the top of each visible row and a vertical line at the left of each
   * visible column, spanning the whole view. The offsets from draw turn edges measured from the
   * first visible cell into view pixels. Example: with a header 30 high, row 0 40 high and a
   * vertical scroll of 50, row 1 comes first with offsetY 50 - 40 - 30 = -20, so its line is at
   * 20.
   */
  private void drawGrid(Canvas cv, int offsetX, int offsetY){
    Paint p = mGridPaint;
    int scrollULrow = mScrollCellCoordUL[0];
    int scrollULcol = mScrollCellCoordUL[1];
    int scrollLRrow = mScrollCellCoordLR[0];
    int scrollLRcol = mScrollCellCoordLR[1];
    
    p.setColor(getGridColor());
    p.setStrokeWidth(1);
    int viewWidth  = getMeasuredWidth();
    int viewHeight = getMeasuredHeight();
    int visibleCols = scrollLRcol - scrollULcol + 1;
    int linePos;
    int rowTopEdge;
    int colLeftEdge;
    
    TreeMap<Integer, Integer> colWidths = mOwner.getColWidths();
    int[] rowHeights = mOwner.getRowHeightsWithPadding();
    colLeftEdge = 0;
    rowTopEdge = 0;
    
    for (int row = scrollULrow; row <= scrollLRrow; ){
      linePos = rowTopEdge - offsetY;
      boolean skipRowLine = false;
      // With a frozen row, lines that would fall on the header or the frozen row are skipped, so
      // none crosses the pinned row painted there.
      if (mFreezeRows){
        int headerHeight = mHeaderDim[0];
        if (linePos < headerHeight + (rowHeights.length > 0? rowHeights[0] : mOwner.getMinCellHeightWithPadding())){
          skipRowLine = true;
        }
      }
      if (!skipRowLine){
        cv.drawLine(0, linePos, viewWidth, linePos, p);
      }
      rowTopEdge += ((row < rowHeights.length)? rowHeights[row] : mOwner.getMinCellHeightWithPadding());
      ++row;
    }
    colLeftEdge = 0;
    rowTopEdge = 0;
    for (int col = scrollULcol; col <= scrollLRcol; ++col){
      linePos = colLeftEdge - offsetX;
      int colWidth = colWidths.containsKey(col)? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
      boolean skipColLine = false;
      if (mFreezeCols){
        int headerWidth = mHeaderDim[1];
        if (linePos < headerWidth + (colWidths.containsKey(0)? colWidths.get(0) : PreferencesActivity.mInitialColWidth)){
          skipColLine = true;
        }
      }
      if (!skipColLine){
        // The line at the left of column col is the right edge of col - 1, the column being
        // resized, so it is drawn 5 pixels wide. The stroke is restored afterwards because the
        // paint is shared.
        if (mCurrentlyResizingCol >= 0 && mCurrentlyResizingCol == col - 1){
          p.setStrokeWidth(5);
        }
        cv.drawLine(linePos, 0, linePos, viewHeight, p);
        if (mCurrentlyResizingCol >= 0 && mCurrentlyResizingCol == col - 1){
          p.setStrokeWidth(1);
        }
      }
      colLeftEdge += colWidth;
    }
  }
  
  /**
   * Reuses one header appearance for every row: it is resized, labeled with the one-based row
   * number and highlighted when its row holds focus, then rendered to a bitmap the caller draws
   * straight away.
   */
  private Bitmap createTempRowHeader(CellAppearance header, int row, int headerWidth, int rowHeight,
      boolean hilight){
    header.resize(headerWidth, rowHeight);
    header.setText(mHeaderDim[1], Integer.toString(row + 1));
    header.hilightHeader(mHeaderDim[1], hilight);
    return header.getUpdatedBitmap(mHeaderDim[1], false);
  }
  
  /**
   * The column version, labeled with the letters from Table.columnToAlpha.
   */
  private Bitmap createTempColHeader(CellAppearance header, int col, int colWidth,
      int headerHeight, boolean hilight){
    header.resize(colWidth, headerHeight);
    header.setText(colWidth, Table.columnToAlpha(col));
    header.hilightHeader(colWidth, hilight);
    return header.getUpdatedBitmap(colWidth, false);
  }
  
  /**
   * Paints the headers for the visible range, their separator lines, the frozen row and column
   * headers, and the corner with its bitmap; headers outside the clip rectangle are skipped. The
   * inner handlers log and rethrow an OutOfMemoryError raised while a header is built, and the
   * outer handler reports it as fatal, which leaves the remaining headers undrawn.
   */
  private void drawHeaders(Canvas cv, int offsetX, int offsetY){
    try{
      //clipBounds is the entire simple rectangle of client space currently being drawn: left, top, right, bottom
      final Rect clipBounds = cv.getClipBounds();
      
      int scrollULrow = mScrollCellCoordUL[0];
      int scrollULcol = mScrollCellCoordUL[1];
      int scrollLRrow = mScrollCellCoordLR[0];
      int scrollLRcol = mScrollCellCoordLR[1];
      
      int rowTopEdge = 0;
      int colLeftEdge = 0;
      int visibleCols = scrollLRcol - scrollULcol + 1;
  
      TreeMap<Integer, Integer> colWidths = mOwner.getColWidths();
      int[] rowHeights = mOwner.getRowHeightsWithPadding();
      int colWidth;
      int minHeight = mOwner.getMinCellHeightWithPadding();
      for (int row = scrollULrow; row <= scrollLRrow; ++row){
        // Each row header is as tall as its row, or the minimum height for rows without a stored
        // height, and shifts by the same offset as the cells.
        Rect rect = new Rect(0, 0, mHeaderDim[1], ((row < rowHeights.length)? rowHeights[row] : minHeight));
        rect.offset(0, -offsetY + rowTopEdge);
        if (Rect.intersects(rect, clipBounds)){
          if (mRowHeader == null){
            try{
              mRowHeader= new CellAppearance(mOwner, CellAppearance.HeaderType.ROW, mHeaderDim[1], minHeight, "");
            }
            catch (OutOfMemoryError err){
              mOwner.dumpException(err);
              throw err;
            }
          }
          Bitmap bm;
          try{
            // Highlighted when the focused cell is in this row.
            bm = createTempRowHeader(mRowHeader, row, rect.width(), rect.height(), row == mFocusedCellCoord[0]);
          }
          catch (OutOfMemoryError err){
            mOwner.dumpException(err);
            throw err;
          }
          cv.drawBitmap(bm, 0, -offsetY + rowTopEdge, null);
        }
        rowTopEdge += ((row < rowHeights.length)? rowHeights[row] : minHeight);
      }
      
      for (int col = scrollULcol; col <= scrollLRcol; ++col){
        colWidth = colWidths.containsKey(col)? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
        Rect rect = new Rect(0, 0, colWidth, minHeight);
        rect.offset(-offsetX + colLeftEdge, 0);
        if (Rect.intersects(rect, clipBounds)){
          if (mColHeader == null){
            try{
              mColHeader = new CellAppearance(mOwner, CellAppearance.HeaderType.COL, PreferencesActivity.mInitialColWidth, mHeaderDim[0], "");
            }
            catch (OutOfMemoryError err){
              mOwner.dumpException(err);
              throw err;
            }
          }
          Bitmap bm;
          try{
            bm = createTempColHeader(mColHeader, col, colWidth, minHeight, col == mFocusedCellCoord[1]);
          }
          catch (OutOfMemoryError err){
            mOwner.dumpException(err);
            throw err;
          }
          cv.drawBitmap(bm, -offsetX + colLeftEdge, 0, null);
        }
        colLeftEdge += colWidth;
      }
      
      // Separator lines within the headers reuse the grid paint and the same thick line at the
      // resizing column as drawGrid.
      Paint p = mGridPaint;
      p.setColor(getGridColor());
      p.setStrokeWidth(1);
      int headerWidth   = mHeaderDim[1];
      int headerHeight  = mHeaderDim[0];
      rowTopEdge = 0;
      for (int row = scrollULrow; row <= scrollLRrow; ++row){
        cv.drawLine(0, rowTopEdge - offsetY, headerWidth, rowTopEdge - offsetY, p);
        rowTopEdge += ((row < rowHeights.length)? rowHeights[row] : mOwner.getMinCellHeightWithPadding());
      }
      colLeftEdge = colWidth = 0;
      for (int col = scrollULcol; col <= scrollLRcol; ++col){
        colWidth = colWidths.containsKey(col)? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
        if (mCurrentlyResizingCol >= 0 && mCurrentlyResizingCol == col - 1){
          p.setStrokeWidth(5);
        }
        cv.drawLine(colLeftEdge - offsetX, 0, colLeftEdge - offsetX, headerHeight, p);
        if (mCurrentlyResizingCol >= 0 && mCurrentlyResizingCol == col - 1){
          p.setStrokeWidth(1);
        }
        colLeftEdge += colWidth;
      }
      
      int firstColWidth;
      if (colWidths.containsKey(0)){
        firstColWidth = colWidths.get(0);
      }
      else{
        firstColWidth = PreferencesActivity.mInitialColWidth;
      }
      int firstRowHeight;
      if (rowHeights.length > 0){
        firstRowHeight = rowHeights[0];
      }
      else{
        firstRowHeight = mOwner.getMinCellHeightWithPadding();
      }
      Bitmap bm;
      // The frozen row's header is repainted at a fixed spot directly under the column header,
      // over whichever scrolled header was drawn there.
      if (mFreezeRows){
        final Rect rect = new Rect(0, 0, mHeaderDim[1], ((rowHeights.length > 0)? rowHeights[0] : minHeight));
        rect.offset(0, mHeaderDim[0]);
        if (Rect.intersects(rect, clipBounds)){
          if (mRowHeader == null){
            try{
              mRowHeader= new CellAppearance(mOwner, CellAppearance.HeaderType.ROW, mHeaderDim[1], minHeight, "");
            }
            catch (OutOfMemoryError err){
              mOwner.dumpException(err);
              throw err;
            }
          }
          try{
            bm = createTempRowHeader(mRowHeader, 0, rect.width(), rect.height(), mFocusedCellCoord[0] == 0);
          }
          catch (OutOfMemoryError err){
            mOwner.dumpException(err);
            throw err;
          }
          cv.drawBitmap(bm, 0, mHeaderDim[0], null);
        }
        int linePos = mHeaderDim[0] + firstRowHeight;
        int viewWidth  = getMeasuredWidth();
        p.setColor(getGridColor());
        // The boundary line under the frozen row is 3, 2 or 1 pixels wide at navigator scales 1, 2
        // and 4; other scales leave the width at 1.
        if (PreferencesActivity.mNavigatorScalar == 1){
          p.setStrokeWidth(3);
        }
        else if (PreferencesActivity.mNavigatorScalar == 2){
          p.setStrokeWidth(2);
        }
        else if (PreferencesActivity.mNavigatorScalar == 4){
          p.setStrokeWidth(1);
        }
        cv.drawLine(0, linePos, viewWidth, linePos, p);
        p.setStrokeWidth(1);
        p.setColor(getGridColor());
      }
      if (mFreezeCols){
        colWidth = colWidths.containsKey(0)? colWidths.get(0) : PreferencesActivity.mInitialColWidth;
        final Rect rect = new Rect(0, 0, colWidth, minHeight);
        rect.offset(mHeaderDim[1], 0);
        if (Rect.intersects(rect, clipBounds)){
          if (mColHeader == null){
            try{
              mColHeader = new CellAppearance(mOwner, CellAppearance.HeaderType.COL, PreferencesActivity.mInitialColWidth, mHeaderDim[0], "");
            }
            catch (OutOfMemoryError err){
              mOwner.dumpException(err);
              throw err;
            }
          }
          try{
            bm = createTempColHeader(mColHeader, 0, colWidth, minHeight, mFocusedCellCoord[1] == 0);
          }
          catch (OutOfMemoryError err){
            mOwner.dumpException(err);
            throw err;
          }
          cv.drawBitmap(bm, mHeaderDim[1], 0, null);
        }
        int linePos = mHeaderDim[1] + firstColWidth;
        int viewHeight = getMeasuredHeight();
        p.setColor(getGridColor());
        if (PreferencesActivity.mNavigatorScalar == 1){
          p.setStrokeWidth(3);
        }
        else if (PreferencesActivity.mNavigatorScalar == 2){
          p.setStrokeWidth(2);
        }
        else if (PreferencesActivity.mNavigatorScalar == 4){
          p.setStrokeWidth(1);
        }
        cv.drawLine(linePos, 0, linePos, viewHeight, p);
        p.setStrokeWidth(1);
        p.setColor(getGridColor());
      }
      
      // The corner is filled, then the bitmap is scaled by the smaller of the two fit ratios
      // inside the padding, which keeps its aspect, and centered. Example: a 60 by 40 corner,
      // padding 4 and a 64 pixel bitmap give ratios 0.8125 and 0.5, so it is drawn 32 by 32, 14
      // pixels in and 4 down.
      cv.drawRect(0, 0, mHeaderDim[1], mHeaderDim[0], mCornerPaint);
      Rect src = new Rect(0, 0, mCornerBM.getWidth(), mCornerBM.getHeight());
      float widthScalar = (float)(mHeaderDim[1] - 2 * PreferencesActivity.mCellPadding) / (float)mCornerBM.getWidth();
      float heightScalar = (float)(mHeaderDim[0] - 2 * PreferencesActivity.mCellPadding) / (float)mCornerBM.getHeight();
      float scalar = Math.min(widthScalar, heightScalar);
      int widthScaled = (int)(mCornerBM.getWidth() * scalar);
      int heightScaled = (int)(mCornerBM.getHeight() * scalar);
      int xShift = (mHeaderDim[1] - widthScaled) / 2;
      int yShift = (mHeaderDim[0] - heightScaled) / 2;
      Rect dst = new Rect(0, 0, widthScaled, heightScaled);
      dst.offset(xShift, yShift);
      cv.drawBitmap(mCornerBM, src, dst, null);
      
      if (PreferencesActivity.mNavigatorScalar == 1){
        p.setStrokeWidth(3);
      }
      else if (PreferencesActivity.mNavigatorScalar == 2){
        p.setStrokeWidth(2);
      }
      else if (PreferencesActivity.mNavigatorScalar == 4){
        p.setStrokeWidth(1);
      }
      
      // The header borders are drawn last, across the full view, at the same scale-dependent
      // width.
      cv.drawLine(0, mHeaderDim[0], getMeasuredWidth(), mHeaderDim[0], p);
      cv.drawLine(mHeaderDim[1], 0, mHeaderDim[1], getMeasuredHeight(), p);
      
    }
    catch (OutOfMemoryError err){
      mOwner.showFatalError(mOwner.getString(R.string.outOfMemoryError));
    }
  }
  
  /**
   * Renders cells in up to three passes, then the frozen corner cell, the grid, the headers and
   * any drag-selection frame. The header size is recomputed first, since the row header width
   * depends on the last visible row. The scroll offsets give the distance from the view origin to
   * the first visible cell's corner, so an edge e measured from that cell is drawn at e minus the
   * offset. Example: horizontal scroll 130, columns 100 wide, row header 40: column 1 comes first
   * with offset 130 - 100 - 40 = -10, so it starts at 10.
   */
  @Override
  public void draw(Canvas canvas){
    final Rect clipBounds = canvas.getClipBounds();
    
      setHeaderDim();
      
      int scrollOffsetX = (mScrollPxInTableCoordsUL[1] - mOwner.getAccumColWidth(mScrollCellCoordUL[1] - 1, false)) - mHeaderDim[1];
      int scrollOffsetY = (mScrollPxInTableCoordsUL[0] - mOwner.getAccumRowHeightWithPadding(mScrollCellCoordUL[0] - 1)) - mHeaderDim[0];
      int scrollOffsetXOri = scrollOffsetX;
      int scrollOffsetYOri = scrollOffsetY;
      int scrollULrow = mScrollCellCoordUL[0];
      int scrollULcol = mScrollCellCoordUL[1];
      int scrollLRrow = mScrollCellCoordLR[0];
      int scrollLRcol = mScrollCellCoordLR[1];
      int scrollULcolStart = scrollULcol;
      int visibleCols = scrollLRcol - scrollULcol + 1;
      
      Table table = mOwner.getTable();
      boolean forceWhiteBG = table.getOriginatedFromExcel();
      
      TreeMap<Integer, Integer> colWidths = mOwner.getColWidths();
      
      Rect cellSrc = new Rect();
      Rect cellDst = new Rect();
      
      //Pass 0 draws the scrolling cells, pass 1 the frozen row, pass 2 the frozen column
      boolean[] countScan = new boolean[3];
      // Pass 0 always runs; passes 1 and 2 run only when their freeze flag is set.
      countScan[0] = true;
      countScan[1] = mFreezeRows;
      countScan[2] = mFreezeCols;
      // Pass 1 still runs only when countScan[1] is set, so freezing only columns gives three
      // iterations with the frozen-row pass skipped.
      int numPasses;
      if (mFreezeCols){
        numPasses = countScan.length;
      }
      else if (mFreezeRows){
        numPasses = countScan.length - 1;
      }
      else{
        numPasses = countScan.length - 2;
      }
      
      // Stays at -1 unless the anchor cell is met in the scrolling pass.
      Rect scrollCoordRangeFrame = new Rect(-1, -1, -1, -1);
      // Copies the drag anchor and current cell, then swaps each axis so A holds the smaller row
      // and column and B the larger, whichever way the drag went.
      int[] scrollCoordRangeA = new int[]{mScrollCoordRangeDown[0], mScrollCoordRangeDown[1]};
      int[] scrollCoordRangeB = new int[]{mScrollCoordRangeUp[0], mScrollCoordRangeUp[1]};
      if (scrollCoordRangeB[0] < scrollCoordRangeA[0]){
        int temp = scrollCoordRangeA[0];
        scrollCoordRangeA[0] = scrollCoordRangeB[0];
        scrollCoordRangeB[0] = temp;
      }
      if (scrollCoordRangeB[1] < scrollCoordRangeA[1]){
        int temp = scrollCoordRangeA[1];
        scrollCoordRangeA[1] = scrollCoordRangeB[1];
        scrollCoordRangeB[1] = temp;
      }
      for (int countScanIdx = 0; countScanIdx < numPasses; ++countScanIdx){
        if (countScan[countScanIdx]){
          int rowTopEdge = 0;
          int colLeftEdgeStart = 0;
          if (countScanIdx == 0){
            // In the scrolling pass, a frozen row 0 is left to pass 1. Starting at row 1 with the
            // top edge advanced by row 0's height keeps the later rows where they belong; column 0
            // is handled the same way.
            if (mFreezeRows && scrollULrow == 0){
              scrollULrow = 1;
              rowTopEdge += mOwner.getRowHeight(0);
            }
            if (mFreezeCols && scrollULcolStart == 0){
              scrollULcol = 1;
              if (colWidths.containsKey(0)){
                colLeftEdgeStart = colWidths.get(0);
              }
              else{
                colLeftEdgeStart = PreferencesActivity.mInitialColWidth;
              }
            }
          }
          else if (countScanIdx == 1){
            // Pass 1 pins row 0 under the column header whatever the vertical scroll, but keeps
            // the horizontal offset so the row scrolls sideways with the table.
            scrollOffsetY = -mOwner.getAccumRowHeightWithPadding(-1) - mHeaderDim[0];
            scrollLRrow = scrollULrow = 0;
            if (mFreezeCols && scrollULcolStart == 0){
              scrollULcol = 1;
              if (colWidths.containsKey(0)){
                colLeftEdgeStart = colWidths.get(0);
              }
              else{
                colLeftEdgeStart = PreferencesActivity.mInitialColWidth;
              }
            }
          }
          else if (countScanIdx == 2){
            // Pass 2 pins column 0 beside the row header, restoring the vertical offset and the
            // full visible row range so the column scrolls vertically. When rows are frozen too,
            // its row 0 cell is painted over by the corner block after the loop.
            scrollOffsetX = -mOwner.getAccumColWidth(-1, false) - mHeaderDim[1];
            scrollOffsetY = scrollOffsetYOri;
            scrollULrow = mScrollCellCoordUL[0];
            scrollLRrow = mScrollCellCoordLR[0];
            scrollLRcol = scrollULcol = 0;
          }
          for (int row = scrollULrow; row <= scrollLRrow; ++row){
            // Rows inside the table draw their cells; rows past the table's end get empty-cell
            // bitmaps at the minimum height.
            if (row < table.getNumRows()){
              int colLeftEdge = colLeftEdgeStart;
              int rowHeight = mOwner.getRowHeight(row);
              for (int col = scrollULcol; col <= scrollLRcol; ++col){
                int colWidth = colWidths.containsKey(col)? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
                // The frame's upper-left comes from the anchor cell. Its lower-right is updated by
                // each cell up to B, and when B is visible it ends at B's corner, since B is the
                // last such cell in row-then-column order.
                if (countScanIdx == 0 && row == scrollCoordRangeA[0] && col == scrollCoordRangeA[1]){
                  scrollCoordRangeFrame.top  = rowTopEdge - scrollOffsetY;
                  scrollCoordRangeFrame.left = colLeftEdge - scrollOffsetX;
                }
                if (countScanIdx == 0 && row <= scrollCoordRangeB[0] && col <= scrollCoordRangeB[1]){
                  scrollCoordRangeFrame.bottom = rowTopEdge - scrollOffsetY + rowHeight;
                  scrollCoordRangeFrame.right  = colLeftEdge - scrollOffsetX + colWidth;
                }
                cellSrc.set(0, 0, colWidth, rowHeight);
                cellDst.set(cellSrc);
                cellDst.offsetTo(colLeftEdge - scrollOffsetX, rowTopEdge - scrollOffsetY);
                // Only cells that intersect the clip rectangle are drawn or given bitmaps.
                if (Rect.intersects(cellDst, clipBounds)){
                  Cell cell = mOwner.getCell(row, col, false);
                  if (cell != null){
                    // The frozen passes mark the bitmap dirty, so it re-renders on every frame.
                    if (countScanIdx != 0){
                      cell.setBitmapDirty();
                    }
                    boolean markDebug = false;
                    if (cell.getBitmapCanvas() == null){ //Bitmap not yet allocated
                      BitmapCanvas bmcv;
                      // Takes any pooled bitmap, or allocates one when the pool is empty.
                      if (mCellBMCVs.iterator().hasNext()){
                        bmcv = mCellBMCVs.iterator().next();
                        mCellBMCVs.remove(bmcv);
                      }
                      else{
                        bmcv = createOneCellBMCV();
                      }
                      cell.setBitmapCanvas(bmcv);
                    }
                    Bitmap bitmap = cell.getUpdatedBitmap(countScanIdx != 0, markDebug);
                    // A null bitmap, such as after a failed allocation, is simply not drawn.
                    if (bitmap != null){
                      canvas.drawBitmap(bitmap, cellSrc, cellDst, null);
                    }
                  }
                  else{
                    //Draw cross-hatches
                    int bgColorCode;
                    // An empty spot gets a filler bitmap chosen by a code: 1 from column 10
                    // onward, 2 in the frozen passes, and in the scrolling pass 3 when
                    // forceWhiteBG is set, else 0.
                    if (col < 10){
                      if (countScanIdx != 0){
                        bgColorCode = 2;
                      }
                      else{
                        bgColorCode = (forceWhiteBG)? 3 : 0;
                      }
                    }
                    else{
                      bgColorCode = 1;
                    }
                    // The filler's source is one initial column wide and is stretched to the
                    // cell's actual width; cellSrc is reset at the next cell, so the change stays
                    // local.
                    cellSrc.right = PreferencesActivity.mInitialColWidth;
                    canvas.drawBitmap(Cell.getEmptyCellBitmap(mOwner, col, bgColorCode), cellSrc, cellDst, null);
                  }
                }
                colLeftEdge += colWidth;
              }
              rowTopEdge += rowHeight;
            }
            else{
              int colLeftEdge = colLeftEdgeStart;
              int rowHeight = mOwner.getMinCellHeightWithPadding();
              for (int col = scrollULcol; col <= scrollLRcol; ++col){
                int colWidth = colWidths.containsKey(col)? colWidths.get(col) : PreferencesActivity.mInitialColWidth;
                if (countScanIdx == 0 && row == scrollCoordRangeA[0] && col == scrollCoordRangeA[1]){
                  scrollCoordRangeFrame.top  = rowTopEdge - scrollOffsetY;
                  scrollCoordRangeFrame.left = colLeftEdge - scrollOffsetX;
                }
                if (countScanIdx == 0 && row <= scrollCoordRangeB[0] && col <= scrollCoordRangeB[1]){
                  scrollCoordRangeFrame.bottom = rowTopEdge - scrollOffsetY + rowHeight;
                  scrollCoordRangeFrame.right  = colLeftEdge - scrollOffsetX + colWidth;
                }
                cellSrc.set(0, 0, colWidth, rowHeight);
                cellDst.set(cellSrc);
                cellDst.offsetTo(colLeftEdge - scrollOffsetX, rowTopEdge - scrollOffsetY);
                if (Rect.intersects(cellDst, clipBounds)){
                  int bgColorCode;
                  // Past the table's rows, the code is 1 once either the row or the column index
                  // reaches 10.
                  if (row < 10 && col < 10){
                    if (countScanIdx != 0){
                      bgColorCode = 2;
                    }
                    else{
                      bgColorCode = (forceWhiteBG)? 3 : 0;
                    }
                  }
                  else{
                    bgColorCode = 1;
                  }
                  cellSrc.right = PreferencesActivity.mInitialColWidth;
                  canvas.drawBitmap(Cell.getEmptyCellBitmap(mOwner, col, bgColorCode), cellSrc, cellDst, null);
                  
                }
                colLeftEdge += colWidth;
              }
              rowTopEdge += mOwner.getMinCellHeightWithPadding();
            }
          }
        }
      }
      // With both row and column frozen, cell 0,0 is drawn last at the corner under both headers,
      // covering whatever the frozen passes put there.
      if (countScan[1] && countScan[2]){
        int colWidth;
        if (colWidths.containsKey(0)){
          colWidth = colWidths.get(0);
        }
        else{
          colWidth = PreferencesActivity.mInitialColWidth;
        }
        int rowHeight = mOwner.getRowHeight(0);
        cellSrc.set(0, 0, colWidth, rowHeight);
        cellDst.set(cellSrc);
        cellDst.offsetTo(mHeaderDim[1], mHeaderDim[0]);
        Cell cell = mOwner.getCell(0, 0, false);
        if (cell != null){
          if (cell.getBitmapCanvas() == null){ //Bitmap not yet allocated
            BitmapCanvas bmcv;
            // Same pooled allocation as in the passes above.
            if (mCellBMCVs.iterator().hasNext()){
              bmcv = mCellBMCVs.iterator().next();
              mCellBMCVs.remove(bmcv);
            }
            else{
              bmcv = createOneCellBMCV();
            }
            cell.setBitmapCanvas(bmcv);
          }
          Bitmap bitmap = cell.getUpdatedBitmap(true, false);
          if (bitmap != null){
            canvas.drawBitmap(bitmap, cellSrc, cellDst, null);
          }
        }
      }
    
    // The grid and headers use the scrolling offsets, undoing the changes made for the frozen
    // passes.
    scrollOffsetX = scrollOffsetXOri;
    scrollOffsetY = scrollOffsetYOri;
    drawGrid(canvas, scrollOffsetX, scrollOffsetY);
    drawHeaders(canvas, scrollOffsetX, scrollOffsetY);
    
    // Outlines the selection in red, 3 pixels wide.
    if (scrollCoordRangeFrame.left != -1){
      Paint p = new Paint();
      p.setStrokeWidth(3);
      p.setStyle(Paint.Style.STROKE);
      p.setColor(Color.RED);
      canvas.drawRect(scrollCoordRangeFrame, p);
    }
  }
    
  /**
   * Draws, then has the owner clean formulas with false after each frame.
   */
  @Override
  protected void onDraw(Canvas canvas){
    draw(canvas);
    mOwner.cleanFormulas(false);
  }

  /**
   * Positive distances move the content right or down, because they are subtracted from the pixel
   * offset. The return value is true when this call changed the offset, and fling uses that to
   * decide whether to keep going.
   */
  private boolean scroll(int distX, int distY){
    // Saved to detect whether clamping in cleanScrollCoords left the offset where it was.
    int[] oriScrollPx = new int[]{mScrollPxInTableCoordsUL[0], mScrollPxInTableCoordsUL[1]};
    mScrollPxInTableCoordsUL[0] -= distY;
    mScrollPxInTableCoordsUL[1] -= distX;
    int[] oriScrollCellCoordUL = new int[2];
    int[] oriScrollCellCoordLR = new int[2];
    oriScrollCellCoordUL[0] = mScrollCellCoordUL[0];
    oriScrollCellCoordUL[1] = mScrollCellCoordUL[1];
    oriScrollCellCoordLR[0] = mScrollCellCoordLR[0];
    oriScrollCellCoordLR[1] = mScrollCellCoordLR[1];
    // After clamping, the visible cell range is recomputed; comparing it with the saved range
    // shows which cells left the view.
    cleanScrollCoords();
    // Measured after clamping, so a scroll that pushes past the top or left edge reports no
    // change.
    boolean changed = ((mScrollPxInTableCoordsUL[0] != oriScrollPx[0]) || (mScrollPxInTableCoordsUL[1] != oriScrollPx[1]));
    //Return the bitmaps of cells that scrolled out of view to the grab bag
    if (mScrollCellCoordUL[0] > oriScrollCellCoordUL[0]){
      for (int row = oriScrollCellCoordUL[0]; row < mScrollCellCoordUL[0]; ++row){
        for (int col = oriScrollCellCoordUL[1]; col <= mScrollCellCoordLR[1]; ++col){
          Cell cell = mOwner.getCell(row, col, false);
          if (cell != null){
            BitmapCanvas bc = cell.removeBitmapCanvas();
            if (bc != null){
              mCellBMCVs.add(bc);
            }
          }
        }
      }
    }
    // Columns between the old and new first column scrolled off the left, over the old row range.
    if (mScrollCellCoordUL[1] > oriScrollCellCoordUL[1]){
      for (int row = oriScrollCellCoordUL[0]; row <= oriScrollCellCoordLR[0]; ++row){
        for (int col = oriScrollCellCoordUL[1]; col < mScrollCellCoordUL[1]; ++col){
          Cell cell = mOwner.getCell(row, col, false);
          if (cell != null){
            BitmapCanvas bc = cell.removeBitmapCanvas();
            if (bc != null){
              mCellBMCVs.add(bc);
            }
          }
        }
      }
    }
    // Rows past the new last row scrolled off the bottom.
    if (mScrollCellCoordLR[0] < oriScrollCellCoordLR[0]){
      for (int row = oriScrollCellCoordLR[0]; row > mScrollCellCoordLR[0]; --row){
        for (int col = oriScrollCellCoordUL[1]; col <= oriScrollCellCoordLR[1]; ++col){
          Cell cell = mOwner.getCell(row, col, false);
          if (cell != null){
            BitmapCanvas bc = cell.removeBitmapCanvas();
            if (bc != null){
              mCellBMCVs.add(bc);
            }
          }
        }
      }
    }
    // Columns past the new last column scrolled off the right.
    if (mScrollCellCoordLR[1] < oriScrollCellCoordLR[1]){
      for (int row = oriScrollCellCoordUL[0]; row <= oriScrollCellCoordLR[0]; ++row){
        for (int col = oriScrollCellCoordLR[1]; col > mScrollCellCoordLR[1]; --col){
          Cell cell = mOwner.getCell(row, col, false);
          if (cell != null){
            BitmapCanvas bc = cell.removeBitmapCanvas();
            if (bc != null){
              mCellBMCVs.add(bc);
            }
          }
        }
      }
    }
    
    // The owner is notified of every scroll along with the redraw.
    if (mOwner!=null && mOwner.mPermissionToUpdateUI){
      mOwner.notifyOfFFV8Change();
      invalidate();
    }
    return changed;
  }
  
  /**
   * One fling step. It removes the editor and scrolls by velocity divided by a sensitivity built
   * from the inverse-sensitivity preference and its bounds, so a higher preference value gives a
   * smaller divisor. While the scroll moved and either speed exceeds the divisor, the next step is
   * posted after FLING_MSG_DELAY at 90 percent speed; otherwise the owner is unpaused. Example: a
   * divisor of 10 and a velocity of 300 scroll 30 pixels, then 270, 243 and so on.
   */
  private void fling(int velX, int velY){
    mLogger.v(1, "fling", velX+" "+velX);
    mOwner.removeCellEditor();
    final float flingSensitivity = PreferencesActivity.MAX_INV_FLING_SENSITIVITY - PreferencesActivity.mInvFlingSensitivity + PreferencesActivity.MIN_INV_FLING_SENSITIVITY;
    boolean changed = scroll(Math.round(velX/flingSensitivity), Math.round(velY/flingSensitivity));
    // Hitting the top or left edge leaves the offset unchanged, so changed turns false and the
    // fling ends early.
    if (changed && (Math.abs(velX) > flingSensitivity || Math.abs(velY) > flingSensitivity)){
      int nextVelX = (int)(velX*0.9), nextVelY = (int)(velY*0.9);
      mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_FLING, nextVelX, nextVelY), FLING_MSG_DELAY);
    }
    else{
      mOwner.unpauseDemon();
    }
    if (mOwner!=null && mOwner.mPermissionToUpdateUI){
      invalidate();
    }
    Logger.outdent();
  }
  
  /**
   * Takes back into the pool the bitmaps of each cell in the last visible row, found through
   * mScrollCellCoordLR.
   */
  public void insertRow(int row){
    int numCols = mOwner.getNumCols();
    for (int col = 0; col < numCols; ++col){
      Cell cell = mOwner.getCell(mScrollCellCoordLR[0], col, false);
      if (cell != null){
        BitmapCanvas bc = cell.removeBitmapCanvas();
        if (bc != null){
          mCellBMCVs.add(bc);
        }
      }
    }
  }
  
  /**
   * Takes back the bitmaps of each cell in the last visible column and marks the cached table
   * width stale.
   */
  public void insertCol(int col){
    int numRows = mOwner.getNumRows();
    for (int row = 0; row < numRows; ++row){
      Cell cell = mOwner.getCell(row, mScrollCellCoordLR[1], false);
      if (cell != null){
        BitmapCanvas bc = cell.removeBitmapCanvas();
        if (bc != null){
          mCellBMCVs.add(bc);
        }
      }
    }
    mTableWidth = -1;    
  }
  
  /**
   * Pools the bitmaps of each cell in the given row, then scrolls by zero. This recomputes the
   * visible range, returns the bitmaps of cells that left it and redraws.
   */
  public void deleteRow(int row){
    int numCols = mOwner.getNumCols();
    for (int col = 0; col < numCols; ++col){
      Cell cell = mOwner.getCell(row, col, false);
      if (cell != null){
        BitmapCanvas bc = cell.removeBitmapCanvas();
        if (bc != null){
          mCellBMCVs.add(bc);
        }
      }
    }
    scroll(0, 0);
  }
  
  /**
   * Same for a column, which also marks the cached table width stale.
   */
  public void deleteCol(int col){
    int numRows = mOwner.getNumRows();
    for (int row = 0; row < numRows; ++row){
      Cell cell = mOwner.getCell(row, col, false);
      if (cell != null){
        BitmapCanvas bc = cell.removeBitmapCanvas();
        if (bc != null){
          mCellBMCVs.add(bc);
        }
      }
    }
    mTableWidth = -1;
    scroll(0, 0);
  }
  
  /**
   * Entry point for every touch. An event whose time matches the cell editor's last event was
   * already handled there and is refused. Otherwise pending fling steps stop, tap and drag state
   * is updated for the action, and the event goes on to the gesture detector, whose result is
   * returned.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent e){
    CellEditor cellEditor = mOwner.getCellEditor();
    boolean handled;
    if (cellEditor != null && cellEditor.getLastEventTime() == e.getEventTime()){
      handled = false;
    }
    else{
      mHandler.removeMessages(HANDLER_MSG_FLING);
      
      String action = "";
      switch (e.getAction()){
      case MotionEvent.ACTION_DOWN:
        action = "down";
        break;
      case MotionEvent.ACTION_UP:
        action = "up";
        break;
      case MotionEvent.ACTION_MOVE:
        action = "move";
        break;
      case MotionEvent.ACTION_CANCEL:
        action = "cancel";
        break;
      }
      
      mLogger.v(1, "dispatchTouchEvent",
          e.getX() + ", " +
              e.getY() + ": " + 
              action);
      mLogger.v(0, "dispatchTouchEvent",
          "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
              "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
      
      // A new press clears the double-tap flag before the detector runs, so onDoubleTap must set
      // it again for this press.
      if (e.getAction() == MotionEvent.ACTION_DOWN){
        mDoubleTapReceived = false;
        mLastUpReleasedAScroll = false;
      }
      else if (e.getAction() == MotionEvent.ACTION_UP){
        // Touch up ends every drag mode. A finished column resize shows the file-format width
        // warning once when the format preference is below 4, and records one undo item if the
        // width changed.
        if (mCurrentlyResizingCol != -1 && PreferencesActivity.mFileFormatVersion < 4 && !mOwner.mColWidthFFVReminderShown){
          mOwner.showWarning("Be aware that column widths will not be saved unless you specify ffv4 or higher in the preferences.");
          mOwner.mColWidthFFVReminderShown = true;
        }
        // A drag selection in progress is handed to the cell editor as a range before the range is
        // cleared.
        if (mScrollCoordRangeDown[0] != -1){
          mOwner.insertCellRangeIntoCellEditor(mScrollCoordRangeDown, mScrollCoordRangeUp);
        }
        mTripleTapReceived = false;
        mDoubleTapReceived = false;
        mTripleTapLongPressReceived = false;
        mDoubleTapLongPressReceived = false;
        mLongPressReceived = false;
        mScrollCoordRangeDown[0] = mScrollCoordRangeDown[1] = mScrollCoordRangeUp[0] = mScrollCoordRangeUp[1] = -1;
        mLogger.v(0, "dispatchTouchEvent", "mScrolling, mLastUpReleasedAScroll, mTrackingDrag: "+mScrolling+", "+mLastUpReleasedAScroll+", "+mTrackingDrag);
        mTrackingDrag = false;
        mScrolling = false;
        if (mCurrentlyResizingCol != -1){
          if (mMostRecentColWidth != -1 && mMostRecentColWidth != mOriColWidth){
            mOwner.getUndoHistory().addNewUndoHistoryItem_ResizeColumn(mCurrentlyResizingCol, mOriColWidth, mMostRecentColWidth);
          }
          mCurrentlyResizingCol = -1;
          mMostRecentColWidth = -1;
          mOriColWidth = -1;
        }
        disableExplicitlyShowContextMenu();
        invalidate();
        // A drag that scrolled continues as a fling from the last MOVE step scaled by 20, already
        // in the finger's direction. Example: a last step of 12 pixels to the right starts the
        // fling at 240.
        if (mLastUpReleasedAScroll){
          mOwner.removeCellEditor();
          fling(mTrackDragLastDeltaX*20, mTrackDragLastDeltaY*20);
        }
      }
      else if (e.getAction() == MotionEvent.ACTION_MOVE && !(mLongPressReceived||mDoubleTapLongPressReceived||mTripleTapLongPressReceived)){
        if (!mScrolling){
          trackLongPressDrag(e);
        }
      }
      mLogger.v(0, "dispatchTouchEvent",
          "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
              "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
      Logger.outdent();
      
      handled = mGestureDetector.onTouchEvent(e);
    }
    return handled;
  }
  
  /**
   * Follows MOVE events itself, apart from the detector's scroll. The step is previous minus
   * current, the same sign as the detector's scroll distances, so the drag handlers treat both
   * sources alike. Once a single step exceeds 5 pixels on either axis, the drag is tracked until
   * touch up. It is routed by the tap count of the sequence, with the first tap's location as the
   * origin.
   */
  private void trackLongPressDrag(MotionEvent e){
    int x = Math.round(e.getX());
    int y = Math.round(e.getY());
    
    mTrackDragLastDeltaX = mTrackDragLastX - x;
    mTrackDragLastDeltaY = mTrackDragLastY - y;
    mTrackDragLastX = x;
    mTrackDragLastY = y;
    
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "trackLongPressDrag",
        x + "," + y + "  " +
            -mTrackDragLastDeltaX + "," + -mTrackDragLastDeltaY + " : " +
            action);
    mLogger.v(0, "trackLongPressDrag",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    
    if (!mScrolling && (mTrackDragLastDeltaX != 0 || mTrackDragLastDeltaY != 0)){
      if (!mTrackingDrag && (Math.abs(mTrackDragLastDeltaX) > 5 || Math.abs(mTrackDragLastDeltaY) > 5)){
        mTrackingDrag = true;
      }
      if (mTrackingDrag){
        if (!(mDoubleTapReceived || mDoubleTapLongPressReceived)){
          if (!(mTripleTapReceived || mTripleTapLongPressReceived)){
            trackSingleTapDrag(mFirstTapLocX, mFirstTapLocY, x, y,
                mTrackDragLastDeltaX,
                mTrackDragLastDeltaY);
          }
          else{
            trackTripleTapDrag(mFirstTapLocX, mFirstTapLocY, x, y,
                mTrackDragLastDeltaX,
                mTrackDragLastDeltaY);
          }
        }
        else{
          trackDoubleTapDrag(mFirstTapLocX, mFirstTapLocY, x, y,
              mTrackDragLastDeltaX,
              mTrackDragLastDeltaY);
        }
      }
    }
    
    // Flipped to current minus previous for the fling started at touch up.
    mTrackDragLastDeltaX = -mTrackDragLastDeltaX;
    mTrackDragLastDeltaY = -mTrackDragLastDeltaY;
    
    Logger.outdent();
  }
  
  /**
   * Runs the configured single-tap drag action and returns true. A drag that began in the corner
   * where both headers meet does nothing and returns false. A region drag needs a cell focused at
   * the start of the sequence, otherwise it scrolls instead; scroll and resize run either way.
   */
  private boolean trackSingleTapDrag(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    boolean handled = false;
    boolean rowHeaderScroll = (downXInt < mHeaderDim[1])? true : false;
    boolean colHeaderScroll = (downYInt < mHeaderDim[0])? true : false;
    mLogger.v(1, "trackSingleTapDrag",
        downXInt + ", " + downYInt + "  " +
            moveXInt + ", " + moveYInt + "  " +
            rowHeaderScroll + ", " + colHeaderScroll);
    if (rowHeaderScroll && colHeaderScroll){
      Logger.outdent();
    }
    else{
      if (mCellFocusedAtFirstTapDown){
        switch(PreferencesActivity.mSingleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionAddCellRegion(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      else{
        switch(PreferencesActivity.mSingleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      Logger.outdent();
      handled = true;
    }
    return handled;
  }
  
  /**
   * The same routing, driven by the double-tap drag preference.
   */
  private boolean trackDoubleTapDrag(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    boolean handled = false;
    boolean rowHeaderScroll = (downXInt < mHeaderDim[1])? true : false;
    boolean colHeaderScroll = (downYInt < mHeaderDim[0])? true : false;
    mLogger.v(1, "trackDoubleTapDrag",
        downXInt + ", " + downYInt + "  " +
            moveXInt + ", " + moveYInt + "  " +
            rowHeaderScroll + ", " + colHeaderScroll);
    if (rowHeaderScroll && colHeaderScroll){
      Logger.outdent();
    }
    else{
      if (mCellFocusedAtFirstTapDown){
        switch(PreferencesActivity.mDoubleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionAddCellRegion(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      else{
        switch(PreferencesActivity.mDoubleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      Logger.outdent();
      handled = true;
    }
    return handled;
  }
  
  /**
   * The same routing, driven by the triple-tap drag preference.
   */
  private boolean trackTripleTapDrag(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    boolean handled = false;
    boolean rowHeaderScroll = (downXInt < mHeaderDim[1])? true : false;
    boolean colHeaderScroll = (downYInt < mHeaderDim[0])? true : false;
    mLogger.v(1, "trackTripleTapDrag",
        downXInt + ", " + downYInt + "  " +
            moveXInt + ", " + moveYInt + "  " +
            rowHeaderScroll + ", " + colHeaderScroll);
    if (rowHeaderScroll && colHeaderScroll){
      Logger.outdent();
    }
    else{
      if (mCellFocusedAtFirstTapDown){
        switch(PreferencesActivity.mTripleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionAddCellRegion(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      else{
        switch(PreferencesActivity.mTripleDragAction){
        case PreferencesActivity.ACTION_DRAG_ADD_REGION:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_SCROLL:
          performActionScroll(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        case PreferencesActivity.ACTION_DRAG_RESIZE_COLUMN:
          performActionResizeColumn(downXInt, downYInt,
              moveXInt, moveYInt,
              distanceX, distanceY);
          break;
        }
      }
      Logger.outdent();
      handled = true;
    }
    return handled;
  }
  
  /**
   * Extends a drag selection. On the first call the anchor is fixed at the cell under the first
   * tap, and the current end then follows the finger. Positions are view pixels plus the scroll
   * offset, the form getCellForPixel expects, and the frozen row and column are honored.
   */
  private void performActionAddCellRegion(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    if (mScrollCoordRangeDown[0] == -1){
      mScrollCoordRangeDown = getCellForPixel(
          mScrollPxInTableCoordsUL[1] + downXInt,
          mScrollPxInTableCoordsUL[0] + downYInt,
          false, true);
    }
    mScrollCoordRangeUp = getCellForPixel(
      mScrollPxInTableCoordsUL[1] + moveXInt,
      mScrollPxInTableCoordsUL[0] + moveYInt,
      false, true);
    mLogger.v(0, "trackSingleTapDrag", "mScrollPxInTableCoordsUL: "+mScrollCoordRangeUp[0]+", "+mScrollCoordRangeUp[1]);
    invalidate();
  }
  
  /**
   * Drops focus and the editor, then scrolls by the negated step. A drag that started over the row
   * header keeps the horizontal position fixed, and one over the column header the vertical.
   * Setting mLastUpReleasedAScroll makes touch up fling.
   */
  private void performActionScroll(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    requestFocus();
    setFocusNone();
    mOwner.removeCellEditor();
    boolean rowHeaderScroll = (downXInt < mHeaderDim[1])? true : false;
    boolean colHeaderScroll = (downYInt < mHeaderDim[0])? true : false;
    scroll(-((rowHeaderScroll)? 0 : distanceX),
        -((colHeaderScroll)? 0 : distanceY));
    mLastUpReleasedAScroll = true;
    mLogger.v(0, "performActionScroll", "mLastUpReleasedAScroll: "+mLastUpReleasedAScroll);
  }
  
  /**
   * On the first step, picks the column whose right edge is nearest the finger, drops focus and
   * the editor, and records the original width. Each step adds the horizontal movement, clamped to
   * the preference minimum and maximum, and resizes only when the width changes. Example: a width
   * of 100 and a step 15 pixels to the right (distance -15) make 115.
   */
  private void performActionResizeColumn(int downXInt, int downYInt,
      int moveXInt, int moveYInt,
      int distanceX, int distanceY){
    if (mCurrentlyResizingCol == -1){
      mCurrentlyResizingCol = getColRightEdgedForPixel(mScrollPxInTableCoordsUL[1] + mTrackDragLastX);
      requestFocus();
      setFocusNone();
      mOwner.removeCellEditor();
    }
    // A touch left of the middle of column 0 yields no column, so nothing is resized.
    if (mCurrentlyResizingCol != -1){
      int w = mOwner.getColWidth(mCurrentlyResizingCol, false);
      int headerHeight = mHeaderDim[0];
      if (mOriColWidth == -1){
        mOriColWidth = w;
      }
      
      mLogger.v(0, "trackTripleTapDrag", "triple "+mCurrentlyResizingCol+":  "+w+" + "+Math.round(-distanceX)+" = "+(Math.round(-distanceX)+w));
      
      int wOri = w;
      w += Math.round(-distanceX);
      if (w < PreferencesActivity.mMinColWidth){
        w = PreferencesActivity.mMinColWidth;
      }
      else if (w > PreferencesActivity.mMaxColWidth){
        w = PreferencesActivity.mMaxColWidth;
      }
      if (w != wOri){
        resizeColumn(mCurrentlyResizingCol, w);
        mMostRecentColWidth = w;
      }
    }
    invalidate();
  }
  
  /**
   * Stores the width in the table, marks the column dirty, recomputes the visible range because
   * column edges moved, and flags the document as changed.
   */
  public void resizeColumn(int col, int width){
    mOwner.getTable().setColumnWidth(col, width);
    mTableWidth = -1; //Mark the table for lazy width recalc when needed
    mOwner.setColumnDirty(col);
    cleanScrollCoords();
    if (mOwner!=null && mOwner.mPermissionToUpdateUI){
      invalidate();
    }
    mOwner.setContentsChanged(true, false);
  }
  
  /**
   * First callback of a press. The gap since the last tap up decides whether this press continues
   * a sequence: a short gap with no double tap flagged makes it a triple tap and cancels the
   * pending double-tap confirmation. A long gap starts a new sequence and records the first tap
   * location, the drag origin and whether the owner had a focused cell. Example: a 300 ms timeout
   * and a 120 ms gap count as short.
   */
  public boolean onDown(MotionEvent e){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mLongPressReceived = false;
    mLastUpReleasedAScroll = false;
    mTapUpToTapDownTime = System.currentTimeMillis() - mTimeOfLastTapUp;
    mLastTapUpToTapDownWasShort = (mTapUpToTapDownTime < ViewConfiguration.getDoubleTapTimeout())? true : false;
    mTripleTapReceived = !mDoubleTapReceived && mLastTapUpToTapDownWasShort;
    if (!mLastTapUpToTapDownWasShort){
      mFirstTapLocX = mTrackDragLastX = Math.round(e.getX());
      mFirstTapLocY = mTrackDragLastY = Math.round(e.getY());
      mCellFocusedAtFirstTapDown = (mOwner.getFocusedRowIdx() != -1 && mOwner.getFocusedColIdx() != -1)? true : false;
    }
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onDown",
        e.getX() + " " + e.getY() +
            ": " + action + 
            ", " + ((mLastTapUpToTapDownWasShort)? "short" : "!short"));
    mLogger.v(0, "onDown",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    if (mTripleTapReceived){
      //Discard any pending double-tap messages as it is a triple tap now
      mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
    }
    Logger.outdent();
    return true;
  }

  /**
   * The detector's scroll callback. It cancels fling steps and the pending double-tap
   * confirmation. Unless trackLongPressDrag already owns the drag, it marks the gesture as
   * scrolling and routes the step to the single or triple tap drag handler, returning true when
   * one ran.
   */
  public boolean onScroll(MotionEvent eventDown, MotionEvent eventMove,
      float distanceX, float distanceY){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_DOUBLE_TAP);
    int downXInt = Math.round(eventDown.getX());
    int downYInt = Math.round(eventDown.getY());
    int moveXInt = Math.round(eventMove.getX());
    int moveYInt = Math.round(eventMove.getY());
    int distanceXInt = Math.round(distanceX);
    int distanceYInt = Math.round(distanceY);
    
    mLogger.v(0, "onScroll",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    mLogger.v(0, "onScroll", "mTrackingDrag, dist: "+mTrackingDrag+" ("+distanceXInt+","+distanceYInt+")");
    
    if (!mTrackingDrag && (distanceXInt != 0 || distanceYInt != 0)){
      mScrolling = true;
      if (!mTripleTapReceived){
        if (trackSingleTapDrag(downXInt, downYInt,
            moveXInt, moveYInt,
            distanceXInt, distanceYInt)){
          return true;
        }
      }
      else{
        if (trackTripleTapDrag(downXInt, downYInt,
            moveXInt, moveYInt,
            distanceXInt, distanceYInt)){
          return true;
        }
      }
      invalidate();
    }
    
    Logger.outdent();
    return false;
  }
  
  /**
   * Cancels pending steps. A fling that starts in the corner is ignored, one that starts over the
   * column header only pauses the owner, and one over the row header loses its horizontal speed.
   * The fling runs only when the last drag scrolled or the drag action for the current tap count
   * is scroll. It returns false.
   */
  public boolean onFling(MotionEvent e1,
      MotionEvent e2,
      float velocityX,
      float velocityY){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_DOUBLE_TAP);
    float x = e1.getX();
    float y = e1.getY();
    mLongPressReceived = false;
    boolean rowHeaderFling = (x < mHeaderDim[1])? true : false;
    boolean colHeaderFling = (y < mHeaderDim[0])? true : false;
    String action = "";
    switch (e1.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onFling",
        x + ", " + y + ": " + velocityX + ", " + velocityY +
            ": " + action + ", " +
            mLastUpReleasedAScroll);
    if (!(rowHeaderFling && colHeaderFling)){
      mOwner.pauseDemon();
      if (!colHeaderFling){
        if (rowHeaderFling){
          velocityX = 0;
        }
        if (mLastUpReleasedAScroll ||
            (!mDoubleTapReceived && !mTripleTapReceived && PreferencesActivity.mSingleDragAction == PreferencesActivity.ACTION_DRAG_SCROLL) ||
            (mDoubleTapReceived && PreferencesActivity.mDoubleDragAction == PreferencesActivity.ACTION_DRAG_SCROLL) ||
            (mTripleTapReceived && PreferencesActivity.mTripleDragAction == PreferencesActivity.ACTION_DRAG_SCROLL)){
          fling(Math.round(velocityX), Math.round(velocityY));
        }
      }
      Logger.outdent();
    }
    return false;
  }
  
  /**
   * Only stops a pending fling and logs the event.
   */
  public void onShowPress(MotionEvent e){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onShowPress", e.getX() + ", " + e.getY() + ": " + action);
    Logger.outdent();
  }
  
  /**
   * True once any long press has been recognized in the current gesture.
   */
  public boolean getAnyLongPressReceived(){
    return mLongPressReceived || mDoubleTapLongPressReceived || mTripleTapLongPressReceived;
  }
  
  public boolean getExplicitlyShowContextMenu(){
    return mExplicitlyShowContextMenu;
  }
  
  public void setExplicitlyShowContextMenu(){
    mExplicitlyShowContextMenu = true;
  }
  
  public void disableExplicitlyShowContextMenu(){
    mExplicitlyShowContextMenu = false;
  }
  
  /**
   * Closes any context menu and clears the long-press flags. Unless the gesture is already
   * scrolling or dragging, it then records the long press for the current tap count and runs its
   * configured action at the press position. The flag then blocks drag tracking on MOVE and, after
   * a double or triple tap, the delayed tap action.
   */
  public void onLongPress(MotionEvent e){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_DOUBLE_TAP);
    float x = e.getX();
    float y = e.getY();
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onLongPress", x + ", " + y + ": " + action);
    mLogger.v(0, "onLongPress",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    mOwner.closeContextMenu();
    mTripleTapLongPressReceived = mDoubleTapLongPressReceived = mLongPressReceived = false;
    if (!(mScrolling || mTrackingDrag)){
      if (mDoubleTapReceived){
        mDoubleTapLongPressReceived = true;
        performTableAction(PreferencesActivity.mTableDoubleLongPressAction, x, y);
      }
      else if (mTripleTapReceived){
        mTripleTapLongPressReceived = true;
        performTableAction(PreferencesActivity.mTableTripleLongPressAction, x, y);
      }
      else{
        mLongPressReceived = true;
        performTableAction(PreferencesActivity.mTableSingleLongPressAction, x, y);
      }
    }
    mLogger.v(0, "onLongPress",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    Logger.outdent();
  }
  
  /**
   * Ends a tap: clears the tap-count and multi-tap long-press flags and stamps the time onDown
   * measures the next gap from.
   */
  public boolean onSingleTapUp(MotionEvent e){
    mTripleTapReceived = mDoubleTapReceived = mTripleTapLongPressReceived = mDoubleTapLongPressReceived = false;
    mTimeOfLastTapUp = System.currentTimeMillis();
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onSingleTapUp",
        e.getX() + ", " + e.getY() +
            ": " + action);
    Logger.outdent();
    return false;
  }
  
  /**
   * Called once no second tap followed. A short gap before this press means onDown treated it as a
   * third tap, so the triple action runs at the first tap's location; otherwise the single-tap
   * action runs at this tap's location.
   */
  public boolean onSingleTapConfirmed(MotionEvent e){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_DOUBLE_TAP);
    int x = Math.round(e.getX());
    int y = Math.round(e.getY());
    
    mDoubleTapReceived = false;
    mTripleTapReceived = (mLastTapUpToTapDownWasShort)? true : false;
    
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onSingleTapConfirmed", x + ", " + y + ": " + action +
        ", " + ((mLastTapUpToTapDownWasShort)? "short" : "!short"));
    mLogger.v(0, "onSingleTapConfirmed",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));

    mOwner.unpauseDemon();
    if (!mOwner.getCellEditor().hasFocus()){
      requestFocus();
    }
    if (!mTripleTapReceived){
      mLogger.v(0, "onSingleTapConfirmed", "!mTripleTapReceived");
      processSingleTapConfirmed(x, y);
    }
    else if (mDoubleTapReceived){
      MyAssert.assrt(false); //Multiple tap processing occurred out of order
    }
    else{
      mLogger.v(0, "onSingleTapConfirmed", "mTripleTapReceived");
      mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
      processTripleTapConfirmed(mFirstTapLocX, mFirstTapLocY);
    }
    Logger.outdent();
    return false;
  }
  
  /**
   * Flags the double tap, stores its position as the sequence origin, and posts the double-tap
   * action 1.5 times the system timeout later so a third tap can cancel it in onDown. Example: a
   * 300 ms timeout delays it by 450 ms.
   */
  public boolean onDoubleTap(MotionEvent e){
    mHandler.removeMessages(SpreadSheetView.HANDLER_MSG_FLING);
    mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP); //Destroy pending double taps/presses
    mDoubleTapReceived = true;
    int x = mFirstTapLocX = Math.round(e.getX());
    int y = mFirstTapLocY = Math.round(e.getY());
    int tapDelay = (int)(ViewConfiguration.getDoubleTapTimeout() * 1.5);
    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_DOUBLE_TAP, x, y), tapDelay);
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(1, "onDoubleTap",
        action + "  " +
            mFirstTapLocX + ", " + mFirstTapLocY +
            ", " + mCurrentlyResizingCol);
    mLogger.v(0, "onDoubleTap",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    invalidate();
    Logger.outdent();
    return false;
  }
  
  /**
   * Stamps the release time of the second tap, so onDown measures a quick third press from it, and
   * unpauses the owner.
   */
  public boolean onDoubleTapEvent(MotionEvent e){
    String action = "";
    switch (e.getAction()){
    case MotionEvent.ACTION_DOWN:
      action = "down";
      break;
    case MotionEvent.ACTION_UP:
      action = "up";
      break;
    case MotionEvent.ACTION_MOVE:
      action = "move";
      break;
    case MotionEvent.ACTION_CANCEL:
      action = "cancel";
      break;
    }
    mLogger.v(0, "onDoubleTapEvent", action);
    mLogger.v(0, "onDoubleTapEvent",
        "taps/presses: " + ((mDoubleTapReceived)? "1":"0") + ((mTripleTapReceived)? "1":"0") + 
            "  " + ((mLongPressReceived)? "1":"0") + ((mDoubleTapLongPressReceived)? "1":"0") + ((mTripleTapLongPressReceived)? "1":"0"));
    
    if (e.getAction() == MotionEvent.ACTION_UP){
      mTimeOfLastTapUp = System.currentTimeMillis();
    }
    
    mOwner.unpauseDemon();
    Logger.outdent();
    return false;
  }
  
  /**
   * Handles a confirmed single tap. In navigator mode, unless the applicable single-tap action is
   * the navigator itself, the tap returns to full scale: the cell under it is found before the
   * change, bitmaps are dropped and the owner set up again, then the view centers on that cell and
   * focuses it. Otherwise the configured single-tap action runs. A location of -999999 selects the
   * cell-editor preference instead of the table one.
   */
  private void processSingleTapConfirmed(int x, int y){
    mLogger.v(0, "processSingleTapConfirmed", x+", "+y);
    mOwner.getTipsManager().showTip("NEW_ACTION_UI", false);
    if (PreferencesActivity.mNavigatorScalar != 1 &&
          ((x == -999999 && PreferencesActivity.mCellEditorSingleTapAction != PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NAVIGATOR) ||
           (x != -999999 && PreferencesActivity.mTableSingleTapAction != PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_NAVIGATOR))){
      //In navigator mode, a tap zooms back in centered on the tapped cell
      int[] cellCoord = getCellForPixel(mScrollPxInTableCoordsUL[1] + x,
          mScrollPxInTableCoordsUL[0] + y,
          false, false);
      
      PreferencesActivity.setNavigatorMode(false);
      mOwner.getTable().resetScaleOneColumnWidths();
      // Bitmaps are dropped before setup rebuilds the layout, so every cell renders afresh at the
      // new scale.
      deleteAllCellBMCVs();
      mOwner.setup();
      
      if (cellCoord[0] >= 0){
        int centerX = mOwner.getAccumColWidth(cellCoord[1] - 1, false) + mOwner.getColWidth(cellCoord[1], false)/2;
        int centerY = mOwner.getAccumRowHeightWithPadding(cellCoord[0] - 1) + mOwner.getRowHeight(cellCoord[0])/2;
        // Example: column 3 of columns 100 wide has its center at 350, so a table area 600 wide
        // puts the horizontal offset at 50.
        mScrollPxInTableCoordsUL[0] = centerY - mTableViewDim[0]/2;
        mScrollPxInTableCoordsUL[1] = centerX - mTableViewDim[1]/2;
        
        if (getFocusedRowIdx() != cellCoord[0] || getFocusedColIdx() != cellCoord[1]){
          setCellFocus(cellCoord[0], cellCoord[1], true);
        }
        
        invalidate();
      }
      Logger.outdent();
    }
    else{
      performTableAction(PreferencesActivity.mTableSingleTapAction, x, y);
      mOwner.unpauseDemon();
      Logger.outdent();
    }
  }
  
  /**
   * Runs the double-tap action unless a long press in the double-tap sequence already claimed it,
   * then unpauses the owner.
   */
  private void processDoubleTapConfirmed(int x, int y){
    mLogger.v(0, "processDoubleTapConfirmed",
        x + ", " + y);
    if (!mDoubleTapLongPressReceived){
      performTableAction(PreferencesActivity.mTableDoubleTapAction, x, y);
    }
    mOwner.unpauseDemon();
    Logger.outdent();
  }
  
  /**
   * Runs the triple-tap action unless a long press in the triple-tap sequence already claimed it,
   * then unpauses the owner.
   */
  private void processTripleTapConfirmed(int x, int y){
    mLogger.v(0, "processTripleTapConfirmed",
        x + ", " + y);
    if (!mTripleTapLongPressReceived){
      performTableAction(PreferencesActivity.mTableTripleTapAction, x, y);
    }
    mOwner.unpauseDemon();
    Logger.outdent();
  }
  
  /**
   * Maps a cell-editor tap or long-press preference to its action, rounding the position to whole
   * pixels, and passes on the action's return value; unknown values return 0.
   */
  public int performCellEditorAction(int action, float x, float y){
    int ret = 0;
    switch(action){
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_SELECT_ALL:
      ret = performActionFocusAndOrSelectAll(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_CONTEXTUAL_MENU:
      ret = performActionContextualMenu(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU:
      ret = performActionAltContextualMenu(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_NAVIGATOR:
      ret = performActionNavigator(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FORMAT:
      ret = performActionFormat(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_TOGGLE_LOCK:
      ret = performActionToggleLock(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FILL:
      ret = performActionFill(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_FUNCTION:
      ret = performActionFunction(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_TIMESTAMP:
      ret = performActionInsertTimestamp(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_BARCODE:
      ret = performActionInsertBarcode(true, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_CELLEDITOR_TAP_OR_LONGPRESS_INSERT_LOCATION:
      ret = performActionInsertLocation(true, Math.round(x), Math.round(y));
      break;
    default:
      break;
    }
    return ret;
  }
  
  /**
   * The same mapping for actions on the table itself, which also offers adding a cell reference.
   */
  public int performTableAction(int action, float x, float y){
    int ret = 0;
    switch(action){
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_FOCUS:
      ret = performActionFocusAndOrSelectAll(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_CONTEXTUAL_MENU:
      ret = performActionContextualMenu(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_ALT_CONTEXTUAL_MENU:
      ret = performActionAltContextualMenu(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_NAVIGATOR:
      ret = performActionNavigator(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_ADD_CELL_REF:
      ret = performActionAddCellRef(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_FORMAT:
      ret = performActionFormat(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_TOGGLE_LOCK:
      ret = performActionToggleLock(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_FILL:
      ret = performActionFill(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_FUNCTION:
      ret = performActionFunction(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_TIMESTAMP:
      ret = performActionInsertTimestamp(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_BARCODE:
      ret = performActionInsertBarcode(false, Math.round(x), Math.round(y));
      break;
    case PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_LOCATION:
      ret = performActionInsertLocation(false, Math.round(x), Math.round(y));
      break;
    default:
      break;
    }
    return ret;
  }
  
  /**
   * At full scale, focuses the tapped cell and selects all of the editor's text, returning 1; in
   * navigator mode it does nothing and returns 0. A tap in the corner menu area, reported as cell
   * -2,-2, opens the options menu. Without a location, only the select-all runs.
   */
  public int performActionFocusAndOrSelectAll(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        if (!mOwner.getCellEditor().hasFocus()){
          requestFocus();
        }
        int[] cellCoord = getCellForPixel(mScrollPxInTableCoordsUL[1] + x,
            mScrollPxInTableCoordsUL[0] + y,
            false, false);
        if (cellCoord[0] == -2 && cellCoord[1] == -2){ //Tap landed in the options menu area
          mOwner.openOptionsMenu();
        }
        // Focus changes only when the tapped cell differs, so a repeated tap leaves the editor in
        // place.
        if (getFocusedRowIdx() != cellCoord[0] || getFocusedColIdx() != cellCoord[1]){
          setCellFocus(cellCoord[0], cellCoord[1], true);
        }
      }
      mOwner.getCellEditor().selectAll();
      ret = 1;
    }
    return ret;
  }
  
  /**
   * At full scale, focuses the tapped cell when a location is given, sets the explicit flag and
   * reopens the context menu on the cell editor, returning 2. In navigator mode it returns 0.
   */
  public int performActionContextualMenu(boolean cellEditor, int x, int y){
    int ret = 0;
    mLogger.v(0, "performActionContextualMenu", x+", "+y);
    if (PreferencesActivity.mNavigatorScalar != 1){
      Logger.outdent();
    }
    else{
      if (x != -999999){
        ret = performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.closeContextMenu();
      mExplicitlyShowContextMenu = true;
      mOwner.openContextMenu(mOwner.getCellEditor());
      Logger.outdent();
      ret = 2;
    }
    return ret;
  }
  
  /**
   * At full scale, focuses the tapped cell when a location is given, then shows the alternative
   * contextual menu dialog and returns 2; in navigator mode it returns 0.
   */
  public int performActionAltContextualMenu(boolean cellEditor, int x, int y){
    int ret = 0;
    mLogger.v(0, "performActionAltContextualMenu", x+", "+y);
    if (PreferencesActivity.mNavigatorScalar != 1){
      Logger.outdent();
    }
    else{
      if (x != -999999){
        ret = performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialog(SpreadSheetActivity.DLOG_ALT_CONTEXTUAL_MENU_ID);
      Logger.outdent();
      ret = 2;
    }
    return ret;
  }
  
  /**
   * At MAX_NAVIGATOR_SCALAR, a tap returns to full scale centered on the tapped cell, as
   * processSingleTapConfirmed does; at other scales the owner's navigator step runs. It returns 4
   * in every case.
   */
  public int performActionNavigator(boolean cellEditor, int x, int y){
    if (!mOwner.getCellEditor().hasFocus()){
      requestFocus();
    }
    if (PreferencesActivity.mNavigatorScalar == PreferencesActivity.MAX_NAVIGATOR_SCALAR){
      MyAssert.assrt(x != -999999);
      int[] cellCoord = getCellForPixel(mScrollPxInTableCoordsUL[1] + x,
          mScrollPxInTableCoordsUL[0] + y,
          false, false);
      
      PreferencesActivity.setNavigatorMode(false);
      mOwner.getTable().resetScaleOneColumnWidths();
      deleteAllCellBMCVs();
      mOwner.setup();
      
      if (cellCoord[0] >= 0){
        int centerX = mOwner.getAccumColWidth(cellCoord[1] - 1, false) + mOwner.getColWidth(cellCoord[1], false)/2;
        int centerY = mOwner.getAccumRowHeightWithPadding(cellCoord[0] - 1) + mOwner.getRowHeight(cellCoord[0])/2;
        mScrollPxInTableCoordsUL[0] = centerY - mTableViewDim[0]/2;
        mScrollPxInTableCoordsUL[1] = centerX - mTableViewDim[1]/2;
        
        if (getFocusedRowIdx() != cellCoord[0] || getFocusedColIdx() != cellCoord[1]){
          setCellFocus(cellCoord[0], cellCoord[1], true);
        }
        
        invalidate();
      }
    }
    else{
      mOwner.navigator();
    }
    return 4;
  }
  
  /**
   * At full scale, when a cell was focused at the start of the sequence, the tapped cell's
   * coordinate text is inserted into the editor and formulas are cleaned. With no cell focused
   * then, it acts as focus and select-all. If the owner has no focused cell by now, the tapped
   * cell is focused instead. It returns 5, or 0 in navigator mode.
   */
  public int performActionAddCellRef(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      MyAssert.assrt(x != -999999);
      if (x != -999999){
        if (!mCellFocusedAtFirstTapDown){
          return performActionFocusAndOrSelectAll(cellEditor, x, y);
        }
        else{
          int[] cellCoord = getCellForPixel(mScrollPxInTableCoordsUL[1] + x,
              mScrollPxInTableCoordsUL[0] + y,
              false, false);
          if (cellCoord[0] >= 0){
            if (mOwner.getFocusedRowIdx() == -1 && mOwner.getFocusedColIdx() == -1){
              if (getFocusedRowIdx() != cellCoord[0] || getFocusedColIdx() != cellCoord[1]){
                setCellFocus(cellCoord[0], cellCoord[1], true);
              }
              mOwner.getCellEditor().selectAll();
            }
            else{
              String cellCoordStr = Table.coordToString(cellCoord[0], cellCoord[1]);
              mOwner.insertTextIntoCellEditor(cellCoordStr);
              mOwner.cleanFormulas(false);
            }
            invalidate();
          }
        }
      }
      ret = 5;
    }
    return ret;
  }
  
  /**
   * At full scale, focuses the tapped cell when located and opens the format dialog, returning 5
   * from the editor or 6 from the table; 0 in navigator mode.
   */
  public int performActionFormat(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialog(SpreadSheetActivity.DLOG_FORMAT_ID);
      ret = (cellEditor)? 5 : 6;
    }
    return ret;
  }
  
  /**
   * Same pattern for the lock dialog, shown on the main thread; returns 6 or 7.
   */
  public int performActionToggleLock(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialogOnMainThread(SpreadSheetActivity.DLOG_LOCK_ID);
      ret = (cellEditor)? 6 : 7;
    }
    return ret;
  }
  
  /**
   * Same pattern for the fill setup dialog; returns 7 or 8.
   */
  public int performActionFill(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialogOnMainThread(SpreadSheetActivity.DLOG_FILL_SETUP_ID);
      ret = (cellEditor)? 7 : 8;
    }
    return ret;
  }
  
  /**
   * Same pattern for the function family chooser; returns 8 or 9.
   */
  public int performActionFunction(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialogOnMainThread(SpreadSheetActivity.DLOG_FUNCTION_FAMILY_CHOOSER_ID);
      ret = (cellEditor)? 8 : 9;
    }
    return ret;
  }
  
  /**
   * Same pattern, but the owner inserts a timestamp directly; returns 9 or 10.
   */
  public int performActionInsertTimestamp(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.insertTimestamp();
      ret = (cellEditor)? 9 : 10;
    }
    return ret;
  }
  
  /**
   * Same pattern, with the owner's barcode insertion; returns 10 or 11.
   */
  public int performActionInsertBarcode(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.insertBarcode();
      ret = (cellEditor)? 10 : 11;
    }
    return ret;
  }
  
  /**
   * Same pattern for the location provider chooser; returns 11 or 12.
   */
  public int performActionInsertLocation(boolean cellEditor, int x, int y){
    int ret = 0;
    if (PreferencesActivity.mNavigatorScalar == 1){
      if (x != -999999){
        performActionFocusAndOrSelectAll(cellEditor, x, y);
      }
      mOwner.showDialog(SpreadSheetActivity.DLOG_LOCATION_PROVIDER_CHOOSER_ID);
      ret = (cellEditor)? 11 : 12;
    }
    return ret;
  }
  
  public int[] getViewDim(){
    return mViewDim;
  }
  
  public int getFocusedRowIdx(){
    return mFocusedCellCoord[0];
  }
  
  public int getFocusedColIdx(){
    return mFocusedCellCoord[1];
  }
  
  /**
   * Returns a copy, so callers cannot move the scroll offset through it.
   */
  public int[] getScrollPxUL(){
    return new int[]{mScrollPxInTableCoordsUL[0], mScrollPxInTableCoordsUL[1]};
  }
  
  /**
   * Returns the cached table width, computing it through the owner when -1 marks it stale; the
   * flag affects only a recompute.
   */
  public int getTableWidth(boolean forceTrueColWidth){
    int ret;
    if (mTableWidth != -1){
      ret = mTableWidth;
    }
    else{
      mTableWidth = 0;
      mTableWidth = mOwner.getTableWidth(forceTrueColWidth);
      ret = mTableWidth;
    }
    return ret;
  }
  
  /**
   * Maps a pixel, given as a view position plus the scroll offset, to a row and column. Points in
   * the header corner, or within three header sizes of it along either header, return -2,-2; other
   * points over the headers return -1,-1. Otherwise heights and then widths are added, with
   * missing sizes at their defaults, until the point is passed. When freezing is honored, a point
   * inside the frozen row or column maps to 0. Example: header 30, rows 30 high, no scroll, y 75:
   * offset 45 passes rows 0 and 1, giving row 1.
   */
  private int[] getCellForPixel(int x, int y, boolean ignoreFrozenRowCols, boolean includeCoordsPastLR){
    int[] cellCoord; //Freshly allocated so mScrollCellCoordUL and mScrollCellCoordLR stay separate
    if (((x - mScrollPxInTableCoordsUL[1] < mHeaderDim[1]) && (y - mScrollPxInTableCoordsUL[0] < mHeaderDim[0])) ||
          ((x - mScrollPxInTableCoordsUL[1] < mHeaderDim[1]) && (y - mScrollPxInTableCoordsUL[0] < 3*mHeaderDim[0])) ||
          ((x - mScrollPxInTableCoordsUL[1] < 3*mHeaderDim[1]) && (y - mScrollPxInTableCoordsUL[0] < mHeaderDim[0]))){
      cellCoord = new int[]{-2, -2}; //Point not in a cell (but in the options menu select area)
    }
    else if (x < mHeaderDim[1] || y < mHeaderDim[0]){
      cellCoord = new int[]{-1, -1}; //Point not in a cell
    }
    else{
      int xOffset = x - mHeaderDim[1];
      int yOffset = y - mHeaderDim[0];
      int maxRow  = mOwner.getNumRows();
      int maxCol  = mOwner.getNumCols();
  
      cellCoord = new int[2];
      cellCoord[0] = -1;
      int[] rowHeights = mOwner.getRowHeightsWithPadding();
      if (!ignoreFrozenRowCols && mFreezeRows &&
          yOffset - mScrollPxInTableCoordsUL[0] < ((rowHeights.length > 0)? rowHeights[0] : mOwner.getMinCellHeightWithPadding())){
        cellCoord[0] = 0;
      }
      else{
        for (int cellHeightAccum = 0;
            cellHeightAccum <= yOffset;
            cellHeightAccum += (cellCoord[0] < rowHeights.length)? rowHeights[cellCoord[0]] : mOwner.getMinCellHeightWithPadding()){
          ++cellCoord[0];
        }
      }
      
      TreeMap<Integer, Integer> colWidths = mOwner.getColWidths(); 
      cellCoord[1] = -1;
      if (!ignoreFrozenRowCols && mFreezeCols &&
          xOffset - mScrollPxInTableCoordsUL[1] < ((colWidths.containsKey(0)? colWidths.get(0) : PreferencesActivity.mInitialColWidth))){
        cellCoord[1] = 0;
      }
      else{
        for (int cellWidthAccum = 0;
            cellWidthAccum <= xOffset;
            cellWidthAccum += colWidths.containsKey(cellCoord[1])? colWidths.get(cellCoord[1]) : PreferencesActivity.mInitialColWidth){
          ++cellCoord[1];
        }
      }
    }
    return cellCoord;
  }
  
  /**
   * Returns the column whose right edge is nearest the pixel by walking boundaries placed at
   * column midpoints, or -1 over the row header or left of the middle of column 0. Example: with
   * columns 100 wide and an offset of 120 past the header, the boundary at 50 is passed and the
   * one at 150 is not, giving column 0.
   */
  public int getColRightEdgedForPixel(int x){
    int ret;
    if (x < mHeaderDim[1]){
      ret = -1;
    }
    else{
      int xOffset = x - mHeaderDim[1];
    
      ret = -1;
      TreeMap<Integer, Integer> colWidths = mOwner.getColWidths(); 
      
      for (int cellWidthAccum = colWidths.containsKey(0)? colWidths.get(0)/2 : PreferencesActivity.mInitialColWidth/2;
          cellWidthAccum <= xOffset;
          cellWidthAccum += (colWidths.containsKey(ret)? colWidths.get(ret) : PreferencesActivity.mInitialColWidth)/2,
          cellWidthAccum += (colWidths.containsKey(ret + 1)? colWidths.get(ret + 1) : PreferencesActivity.mInitialColWidth)/2){
        ++ret;
      }
    }
    return ret;
  }
}
