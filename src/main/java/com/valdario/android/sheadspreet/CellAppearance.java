/*
 * Renders a cell's or a row/column header's text into a per-instance bitmap canvas and holds the
 * style that drives it: font flags, text size, and automatic colors that a style color can
 * override. setText fits the string to the column width and marks the bitmap dirty when the
 * visible text changes. getUpdatedBitmap redraws only while dirty, and drawBitmap paints the
 * layers in a fixed order. All instances share static state: the header colors set by the header
 * constructor, the dependee frame paint, and one temporary alpha bitmap used for skewed italics.
 * serialize and deserialize persist only the style fields, as a delimited string.
 */
package com.valdario.android.sheadspreet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;

import com.valdario.android.sheadspreet.Cell.CellType;
import com.valdario.android.sheadspreet.Cell.Format;

public class CellAppearance {
	private static Logger mLogger = new Logger("CA", true);

	/**
	 * Width of the dependee frame stroke; the half value insets the right and bottom lines so the
	 * whole stroke stays inside the bitmap.
	 */
	public static final float mFramePaintThickness = 3;
	public static final float mFramePaintHalfThickness = mFramePaintThickness / 2;
	
	private SpreadSheetActivity mSSA = null;
	private Cell mCell = null;
	public enum HeaderType {NONE, ROW, COL};
	private HeaderType mHeaderType = HeaderType.NONE;
	/**
	 * Target bitmap and canvas; while null, drawBitmap returns at once and the dirty flag stays as
	 * it was.
	 */
	private SpreadSheetView.BitmapCanvas mBMCV = null;
	/**
	 * Shared by every instance, so one sans-serif italic draw reuses the buffer left by the
	 * previous one; it is cleared to transparent before each use.
	 */
	private static SpreadSheetView.AlphaBitmapCanvas mBmcvTemp = null;
	/**
	 * Text actually shown, possibly truncated to fit; null until setText supplies a string.
	 */
	private String mStr = null;
	private boolean mTextTruncated = false;
	private boolean mBitmapDirty = false;
	private boolean mSerif = false;
	private boolean mBold = false;
	private boolean mItalic = false;
	private int mTextSize = PreferencesActivity.mTextSize;
	private int mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT];
	/**
	 * A null style color means the automatic color applies; getTextColor and getBackgroundColor
	 * pick the style value first.
	 */
	private Integer mStyleTextColor = null;
	private int mAutoBackgroundColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG];
	private Integer mStyleBackgroundColor = null;
	/**
	 * Static and shared: each header constructor overwrites these header colors for all instances.
	 */
	public static int mHeaderBackgroundColor = Color.WHITE;
	private static int mHilightHeaderBackgroundColor = Color.WHITE;
	private static int mHilightHeaderTextColor = Color.WHITE;
	private static Paint mDependeeFramePaint = null;		
	
	private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private int mGravity = Gravity.LEFT;
		
	/**
	 * Construct a blank CellAppearance with the given background color.
	 */
	public CellAppearance(SpreadSheetActivity ssa, int w, int h, int bgColor) {
		// Blank appearance: the empty string and null cell mean drawBitmap paints only the
		// background, using row 0's height.
		super();
		mSSA = ssa;
		mBMCV = new SpreadSheetView.BitmapCanvas(w, h);
		mStr = "";
		mAutoBackgroundColor = bgColor;
		drawBitmap(w, false, false);
	}
	
	/**
	 * Construct a CellAppearance to display the given cell.
	 */
	public CellAppearance(SpreadSheetActivity ssa, Cell cell) {
		super();
		mSSA = ssa;
		mCell = cell;
		// No canvas is created here, so nothing is drawn until setBitmapCanvas or resize supplies
		// one.
		setupDependeeFramePaint();
	}
	
	/**
	 * Construct a CellAppearance to display in a row or column header.
	 */
	public CellAppearance(SpreadSheetActivity ssa, HeaderType headerType, int w, int h, String text) {
		super();
		mSSA = ssa;
		mHeaderType = headerType;
		mBMCV = new SpreadSheetView.BitmapCanvas(w, h);
		// The highlight colors are bitwise inverses with alpha forced opaque, e.g. a header
		// background of 0xFFE0E0E0 gives 0xFF1F1F1F.
		mAutoBackgroundColor = mHeaderBackgroundColor = getHeaderBackgroundColor();
		mHilightHeaderBackgroundColor = (~mHeaderBackgroundColor | 0xff000000); 
		mHilightHeaderTextColor = (~PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT] | 0xff000000);
		// A null hit-count array applies every attribute, so headers get bold sans at the default
		// preference size.
		setStyle(null, false, true, false, PreferencesActivity.mTextSize, null, null);
		// Row headers are right-aligned and vertically centred; column headers have no vertical
		// gravity, so drawBitmap places their baseline from the row height.
		mGravity = mHeaderType == HeaderType.ROW ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
		mStr = text;
		mBitmapDirty = true;
		drawBitmap(w, false, false);
	}
	
	/**
	 * Copies only style and colors; the clone has no canvas, text, gravity or truncation state, so
	 * it draws nothing until a canvas is attached.
	 */
	public CellAppearance clone() {
		CellAppearance clone = new CellAppearance(mSSA, mCell);
		clone.mSerif = mSerif;
		clone.mBold = mBold;
		clone.mItalic = mItalic;
		clone.mTextSize = mTextSize;
		clone.mAutoBackgroundColor = mAutoBackgroundColor;
		clone.mStyleBackgroundColor = mStyleBackgroundColor != null ? new Integer(mStyleBackgroundColor.intValue()) : null;
		clone.mAutoTextColor = mAutoTextColor;
		clone.mStyleTextColor = mStyleTextColor != null ? new Integer(mStyleTextColor.intValue()) : null;
		return clone;
	}
	
	public void setOwner(SpreadSheetActivity owner) {
		mSSA = owner;
	}
	
	public void setCell(Cell cell) {
		mCell = cell;
	}
	

	/**
	 * Creates the shared paint once but re-reads its color on every call, so a changed preference
	 * takes effect the next time a cell appearance is constructed.
	 */
	public static void setupDependeeFramePaint() {
		if (mDependeeFramePaint == null) {
			mDependeeFramePaint = new Paint();
			mDependeeFramePaint.setStyle(Paint.Style.STROKE);
			mDependeeFramePaint.setStrokeWidth(mFramePaintThickness);
		}
		mDependeeFramePaint.setColor(PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_RANGE_BORDER]);
	}
	
	
	// Find a header background color related to the default background color.
	public static int getHeaderBackgroundColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG], hsv);
		if (UberColorPickerDialog.isGray(PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG])) // Handle B&W case specially
			hsv[1] = 0.0f; // Set to B&W !!! TODOTODO - ACTUALLY, THERE ARE MANY COLORS WITH NO HUE (NEAR COLORLESS), THEY NEED THIS TOO!
		if (hsv[2] < 0.5) {
			final float shift = (.5f - hsv[2]) * .2f + .1f;
			hsv[2] += shift;
		}
		else {
			final float shift = (hsv[2] - .5f) * .2f + .1f;
			hsv[2] -= shift;
		}
		return Color.HSVToColor(hsv);
	}


	// Find a header corner mark background color related to the header background color.
	public static int getHeaderCornerMarkBackgroundColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(getHeaderBackgroundColor(), hsv);
		if (UberColorPickerDialog.isGray(PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG])) // Handle B&W case specially
			hsv[1] = 0.0f; // Set to B&W !!! TODOTODO - ACTUALLY, THERE ARE MANY COLORS WITH NO HUE (NEAR COLORLESS), THEY NEED THIS TOO!
		hsv[0] += 180; // Massively rotate hue so that we know for sure it is a different color
		hsv[0] = hsv[0] % 360;
		hsv[1] = 1f;
		hsv[2] = 1f;
		return Color.HSVToColor(hsv);
	}


	/**
	 * Returns true whenever a string is given; a null string clears the shown text and returns
	 * false.
	 */
	public boolean setText(int width, String str) {
		boolean rval = false;
		if (str != null) {
			int len = 0;
			// Uses the same navigator-scaled size as drawBitmap, so measured widths match what is
			// drawn.
			mTextPaint.setTextSize(mTextSize / PreferencesActivity.mNavigatorScalar);
			// Stops at the first prefix length too wide for the width minus padding on both sides;
			// stepping back one gives the longest prefix that fits, or the full length when
			// nothing overflows.
			for (len = 0 ; len <= str.length(); ++len) {
				final int textWidth = Math.round(measureText(str, 0, len));
				if (textWidth > width - PreferencesActivity.mCellPadding * 2)
					break;
			}
			--len;

			final String oldStr = mStr;
			if (len == str.length()) {
				mStr = str.substring(0, len);
				mTextTruncated = false;
			}
			else {
				// !!!!!TODOTODO - Convert to "Auto precision ## digits" code that can be inserted into the AutoSize code !!!!!!!
				
				// Check to see if the string has exponent notation
				// If we don't test for this, we might chop off the E and Number, e.g. "1E-11" is roundable to two chars but we need to show "1...11" to be meaningful
				try {
					Cell.parseDouble(str);
					// Upper-casing lets a lower-case 'e' exponent be found too.
					str = str.toUpperCase();
					if (!str.contains("E")) {
						mStr = str.substring(0, len);
					}
					else {
						// The exponent suffix is kept and the mantissa is cut so the total stays
						// len: "1.2345678E-11" with len 8 gives expLen 4 and the result
						// "1.23E-11".
						final int expIdx = str.lastIndexOf('E');
						final int expLen = str.length() - expIdx;
						final String expStr = str.substring(expIdx, str.length());
						mStr = new StringBuilder(str.substring(0, len - expLen)).append(expStr).toString();
					}
				}
				catch (Exception exp) {
					// If it doesn't parse as a number, then it's not a number, and we can't check for exponent notation.
					// In other words, proceed to truncate the display of the ordinary number/string at hand
					mStr = str.substring(0, len);
				}
				
				mTextTruncated = true;
			}			
			// Color and gravity are recomputed on every call because the cell type may have
			// changed since the last one.
			setAutoTextColor();
			// Only a change in visible text marks the bitmap dirty; style changes do not set the
			// flag here.
			if (!mStr.equals(oldStr))
				mBitmapDirty = true;
			rval = true;
		}
		else {
			mStr = null;
		}
		return rval;
	}
	
	/**
	 * Maps the cell type to its preference text color and gravity; numbers and good formulas
	 * follow the right-align preference, and the other listed types are top-left. A null cell or
	 * an unlisted type leaves both values unchanged.
	 */
	private void setAutoTextColor() {
		if (mCell != null) {
			final CellType cellType = mCell.getCellType();
			if (cellType == CellType.TEXT) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT];
				mGravity = Gravity.TOP | Gravity.LEFT;
			}
			else if (cellType == CellType.NUMBER) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_NUMBER];
				mGravity = Gravity.TOP | (PreferencesActivity.mRightAlignNumbers == 0 ? Gravity.LEFT : Gravity.RIGHT);
			}
			else if (cellType == CellType.FORMULA_GOOD) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_GOOD];
				mGravity = Gravity.TOP | (PreferencesActivity.mRightAlignNumbers == 0 ? Gravity.LEFT : Gravity.RIGHT);
			}
			else if (cellType == CellType.FORMULA_GOOD_CYCLE) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_CYCLED];
				mGravity = Gravity.TOP | Gravity.LEFT;
			}
			else if (cellType == CellType.FORMULA_INVALID_FUNCTION) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_UNKNOWN_FTN];
				mGravity = Gravity.TOP | Gravity.LEFT;
			}
			else if (cellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_INVALID_NUM_FTN_ARGS];
				mGravity = Gravity.TOP | Gravity.LEFT;
			}
			else if (cellType == CellType.FORMULA_BAD) {
				mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_ILLFORMED];
				mGravity = Gravity.TOP | Gravity.LEFT;
			}
		}
	}
	
	/**
	 * A focused cell keeps its current automatic background.
	 */
	public void setAutoBackgroundColor(boolean focused, boolean dependerBG)  {
		if (!focused) {
			if (dependerBG) {
				mAutoBackgroundColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_DEPENDER_BG];
			}
			else {
				mAutoBackgroundColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_UNFOCUSED_BG];
			}
		}
	}
	
	/**
	 * Return true if some attribute has changed
	 */
	public boolean setStyle(int[] formatItemHitCount, boolean serif, boolean bold, boolean italic, int textSizeAssignment, Integer textColor, Integer bgColor) {
		boolean changed = false;
		
		if (formatItemHitCount == null)
			formatItemHitCount = new int[] {1,1,1,1,1,1,1,1};
		
		if (formatItemHitCount[3] > 0) {
			if (mSerif != serif) {
				mSerif = serif;
				changed = true;
			}
		}

		if (formatItemHitCount[4] > 0) {
			if (mBold != bold) {
				mBold = bold;
				changed = true;
			}
		}

		if (formatItemHitCount[5] > 0) {
			if (mItalic != italic) {
				mItalic = italic;
				changed = true;
			}
		}

		if (formatItemHitCount[6] > 0) {
			int newTextSize;
			// A positive value is an absolute size; otherwise its negation is a percentage of the
			// current size, e.g. 24 with -150 gives 36.
			if (textSizeAssignment > 0)
				newTextSize = textSizeAssignment;
			else
				newTextSize = (int)Math.round((double)mTextSize * (double)(-textSizeAssignment) / 100.0);
			int textSizeIdx;
			// Snaps up to the first listed size at index 1 or later that is at least the requested
			// size, clamped to the last entry.
			for (textSizeIdx = 1; textSizeIdx < PreferencesActivity.mFormatTextSizes.length; ++textSizeIdx) {
				final int itemTextSize = Integer.parseInt(PreferencesActivity.mFormatTextSizes[textSizeIdx]);
				if (itemTextSize >= newTextSize)
					break;
			}
			if (textSizeIdx > PreferencesActivity.mFormatTextSizes.length - 1)
				textSizeIdx = PreferencesActivity.mFormatTextSizes.length - 1;
			newTextSize = Integer.parseInt(PreferencesActivity.mFormatTextSizes[textSizeIdx]);
			
			if (mTextSize != newTextSize) {
				mTextSize = newTextSize;
				changed = true;
			}
		}

		if (formatItemHitCount[7] > 0) {
			// Text and background style colors are replaced together whenever either one differs.
			if (!sameColor(mStyleTextColor, textColor) || !sameColor(mStyleBackgroundColor, bgColor)) {
				mStyleTextColor = textColor;
				mStyleBackgroundColor = bgColor;
				changed = true;
			}
		}
		
		return changed;
	}
	
	private static boolean sameColor(Integer a, Integer b) {
		// Null-aware equality: two nulls count as the same color.
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * Swaps in the inverted header colors or restores the normal ones, then redraws immediately
	 * whatever the dirty flag says.
	 */
	public void hilightHeader(int width, boolean state) {
		if (state) {
			mAutoBackgroundColor = mHilightHeaderBackgroundColor;
			mAutoTextColor = mHilightHeaderTextColor;
			mTextPaint.setColor(mHilightHeaderTextColor);
		}
		else {
			mAutoBackgroundColor = mHeaderBackgroundColor;
			mAutoTextColor = PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT];
			mTextPaint.setColor(PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT]);
		}
		drawBitmap(width, false, false);
	}
	
	/**
	 * Attaching a canvas forces the next getUpdatedBitmap to redraw; detaching with null leaves
	 * the flag as it was.
	 */
	public void setBitmapCanvas(SpreadSheetView.BitmapCanvas bmcv) {
		mBMCV = bmcv;
		if (mBMCV != null)
			mBitmapDirty = true;
	}
	
	/**
	 * A negative dimension keeps the current size, or uses its absolute value when there is no
	 * canvas yet, e.g. resize(-120, 40) with no canvas gives 120x40. A new canvas is allocated
	 * only when the size differs.
	 */
	public void resize(int w, int h) {
		if (w < 0) {
			if (mBMCV != null)
				w = mBMCV.mCV.getWidth();
			else
				w = -w;
		}
		if (h < 0) {
			if (mBMCV != null)
				h = mBMCV.mCV.getHeight();
			else
				h = -h;
		}
		if (mBMCV == null || mBMCV.mCV.getWidth() != w || mBMCV.mCV.getHeight() != h)
			mBMCV = new SpreadSheetView.BitmapCanvas(w, h);
		mTextPaint.setTextSize(mTextSize);
		drawBitmap(w, false, false);
	}
	
	public boolean isBlank() {
		// Blank means plain sans at size 24 with no style text color.
		return !mSerif && !mBold && !mItalic && mTextSize == 24 && getAutoColorState();
	}
	
	public boolean getSerif() {
		return mSerif;
	}
	
	public boolean getBold() {
		return mBold;
	}
	
	public boolean getItalic() {
		return mItalic;
	}
	
	public int getTextSize() {
		return mTextSize;
	}
	
	public Integer getStyleTextColor() {
		return mStyleTextColor;
	}
	
	public int getTextColor() {
		return mStyleTextColor != null ? mStyleTextColor.intValue() : mAutoTextColor;
	}
	
	public boolean getAutoColorState() {
		return mStyleTextColor == null;
	}
	
	public Integer getStyleBackgroundColor() {
		return mStyleBackgroundColor;
	}
	
	public int getBackgroundColor() {
		return mStyleBackgroundColor != null ? mStyleBackgroundColor.intValue() : mAutoBackgroundColor;
	}
	
	public int getGravity() {
		return mGravity;
	}
	
	public float measureText(String str) {
		return mTextPaint.measureText(str);
	}
	
	/**
	 * Measures the first len characters of the string.
	 */
	public float measureText(String str, int pos, int len) {
		return mTextPaint.measureText(str, 0, len);
	}
	
	/**
	 * Seven tab-separated fields: serif, bold, italic, size, auto-color flag, text color,
	 * background color, with null colors written as 0; bold 24 with auto colors gives
	 * "0\t1\t0\t24\t1\t0\t0".
	 */
	public String serialize() {
		String serialization = "";
		serialization += (mSerif ? 1 : 0) + "\t";
		serialization += (mBold ? 1 : 0) + "\t";
		serialization += (mItalic ? 1 : 0) + "\t";
		serialization += mTextSize + "\t";
		serialization += (getAutoColorState() ? 1 : 0) + "\t";
		serialization += (mStyleTextColor != null ? Integer.toString(mStyleTextColor.intValue()) : 0) + "\t";
		serialization += (mStyleBackgroundColor != null ? Integer.toString(mStyleBackgroundColor.intValue()) : 0);
		return serialization;
	}
	
	/**
	 * Reads seven fields starting at firstElm; any value other than "0" counts as true. When the
	 * auto flag is set, both style colors are cleared and the two color fields are ignored. The
	 * bitmap is not marked dirty.
	 */
	public void deserialize(String serialization, int firstElm, char delimiter) {
		String[] styleComponents = serialization.split("" + delimiter);
		mSerif = !styleComponents[firstElm + 0].equals(""+0);
		mBold = !styleComponents[firstElm + 1].equals(""+0);
		mItalic = !styleComponents[firstElm + 2].equals(""+0);
		mTextSize = Integer.parseInt(styleComponents[firstElm + 3]);
		
		boolean autoColor = !styleComponents[firstElm + 4].equals(""+0);
		if (autoColor) {
			mStyleBackgroundColor = null;
			mStyleTextColor = null;
		}
		else {
			mStyleTextColor = Integer.parseInt(styleComponents[firstElm + 5]);
			mStyleBackgroundColor = Integer.parseInt(styleComponents[firstElm + 6]);
		}
	}
	
	public SpreadSheetView.BitmapCanvas getBitmapCanvas() {
		return mBMCV;
	}

	/**
	 * Returns null when there is no canvas, because drawBitmap then returns without clearing the
	 * dirty flag.
	 */
	public Bitmap getUpdatedBitmap(int width, boolean markFrozenTemp) {
		if (mBitmapDirty)
			drawBitmap(width, markFrozenTemp, false);
		return (!mBitmapDirty && mBMCV != null) ? mBMCV.mBM : null;
	}

	/**
	 * After detaching, drawBitmap does nothing until a canvas is set again.
	 */
	public SpreadSheetView.BitmapCanvas removeBitmapCanvas() {
		final SpreadSheetView.BitmapCanvas bmcv = mBMCV;
		mBMCV = null;
		return bmcv;
	}

	/**
	 * Layers in order: background, format label, background repaint under the text, fade strip,
	 * text, skewed italic composite, lock triangle, then dependee frame lines. markFrozenTemp
	 * paints the header background instead of the cell's.
	 */
	public void drawBitmap(int width, boolean markFrozenTemp, boolean markDebugTemp) {
		if (mBMCV == null)
			return;
		
		if (mStr == null && mCell != null) {
			mCell.drawText(); // Callers don't have to call drawText before calling us, we handle that ourselves
		}

		final Canvas cvFinal = mBMCV.mCV;
		Canvas cvTemp = null;
		
		// Sans-serif italic text is drawn upright into a temporary bitmap and then skewed into the final canvas
		if (!mSerif && mItalic) {
			// The buffer is rebuilt only when the height changes; its width is the maximum column
			// width, so any column fits.
			if (mBmcvTemp == null || mBmcvTemp.mCV.getHeight() != mBMCV.mCV.getHeight()) {
				mBmcvTemp = new SpreadSheetView.AlphaBitmapCanvas(PreferencesActivity.mMaxColWidth, mBMCV.mCV.getHeight());
			}
			cvTemp = mBmcvTemp.mCV;
		}
		else {
			cvTemp = mBMCV.mCV;
		}
		
		final int backgroundColor = (mStyleBackgroundColor != null) ? mStyleBackgroundColor : mAutoBackgroundColor;
		int bgColor = backgroundColor;
		if (markFrozenTemp)
			bgColor = mHeaderBackgroundColor;
		
		final int textColor = (mStyleTextColor != null) ? mStyleTextColor : mAutoTextColor;
		if (!markDebugTemp) {
			cvFinal.drawColor(bgColor);
			// SRC mode writes fully transparent pixels, wiping the previous draw's glyphs from the
			// shared buffer.
			if (cvTemp != cvFinal)
				cvTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		}
		else {
			cvFinal.drawColor(0xffccaaaa);
			if (cvTemp != cvFinal)
				cvTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		}
		mTextPaint.setColor(textColor);
		// Integer division: size 24 with scalar 2 draws at 12.
		final int textSize = mTextSize / PreferencesActivity.mNavigatorScalar;
		
		// The format label is a small marker at the top-left made of the currency sign plus "#"
		// and the precision, e.g. "$#2", or a Unix date/time code.
		if (mCell != null && PreferencesActivity.mShowFormatLabel != 0) {
			String formatStr = "";
			if (mCell.getCurrencySign() != Cell.CURRENCY_CHAR_NONE)
				formatStr += mCell.getCurrencySign();
			if (mCell.getFormat() == Format.NUMCURR) {
				formatStr += "#";
				if (mCell.getFormatPrecision() != -1)
					formatStr += (Integer.toString(mCell.getFormatPrecision()));
			}
			else if (mCell.getFormat() == Format.UNIX_DATE)
				formatStr += "Ud";
			else if (mCell.getFormat() == Format.UNIX_TIME)
				formatStr += "Ut";
			else if (mCell.getFormat() == Format.UNIX_DATE_TIME)
				formatStr += "Udt";
			if (formatStr.length() > 0) {
				mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
				// Drawn at two thirds of the text size, e.g. 24 becomes 16, with its baseline at
				// that same value.
				mTextPaint.setTextSize((int)Math.round((double)textSize * 0.667));
				cvFinal.drawText(formatStr, 2, (int)Math.round((double)textSize * 0.667), mTextPaint);
				mTextPaint.setTextSize(textSize);
			}
		}
		
		mTextPaint.setTypeface(Typeface.create(mSerif ? Typeface.SERIF : Typeface.SANS_SERIF, (mBold ? Typeface.BOLD : 0) | (mItalic ? Typeface.ITALIC : 0)));
		mTextPaint.setTextSize(textSize);
		
		// Right gravity ends the text one padding from the right edge, e.g. width 100, padding 4
		// and text width 30 start it at 66; centre uses half the width; any negative start is
		// clamped to 0.
		final int gravityOneAxis = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int offsetH;
		if (gravityOneAxis == Gravity.RIGHT) {
			offsetH = width - PreferencesActivity.mCellPadding - Math.round(measureText(mStr));
			if (offsetH < 0)
				offsetH = 0;
		}
		else if (gravityOneAxis == Gravity.CENTER_HORIZONTAL) {
			offsetH = width/2 - Math.round(measureText(mStr)/2f);
			if (offsetH < 0)
				offsetH = 0;
		}
		else {
			offsetH = PreferencesActivity.mCellPadding;
		}
		// Headers and blank appearances have no cell and use row 0's height.
		final int rowHeight = mSSA.getRowHeight(mCell != null ? mCell.getCoord()[0] : 0);
		
		final int gravityOneAxis2d = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		int offsetV;
		if (gravityOneAxis2d == Gravity.CENTER_VERTICAL) {
			// The baseline sits at the padding plus half the leftover space plus the ascent, e.g.
			// height 40, padding 4 and size 20 give 4 + 6 + ascent.
			final int cellHeightNoPadding = cvTemp.getHeight() - PreferencesActivity.mCellPadding * 2;
			final int vertOffsetNoPadding = (cellHeightNoPadding - textSize)/2;
			offsetV = PreferencesActivity.mCellPadding + vertOffsetNoPadding + Math.round(-mTextPaint.ascent());
			if (offsetV < 0)
				offsetV = 0;
		}
		else {
			// Otherwise the baseline sits one padding plus the descent above the row's bottom.
			offsetV = rowHeight - PreferencesActivity.mCellPadding - Math.round(mTextPaint.descent());
		}
		if (PreferencesActivity.mNavigatorScalar != 1)
			++offsetV; // Tiny (single pixel) correction
		
		if (PreferencesActivity.mShowFormatLabel != 0) {
			final Paint paint = new Paint();
			paint.setColor(bgColor);
			// Repaints from just left of the text to the right edge, so only the part of the
			// format label left of the text stays visible.
			cvFinal.drawRect(offsetH-1, 0, width, cvFinal.getHeight(), paint);
		}
		
		// The fade covers a right strip half the canvas height wide, e.g. height 40 and width 100
		// fade from x 80 to 100.
		if (mTextTruncated) {
			Shader grad;
			final Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			
			// Create color to fade toward
			final float[] hsv = new float[3];
			Color.colorToHSV(bgColor, hsv);
			// Brightness 0.2 rises by max(0.3, 0.15) to 0.5; brightness 0.9 falls by max(0.2,
			// 0.15) to 0.7.
			if (hsv[2] < 0.5) { // Lighter toward white, for dark colors
				hsv[2] += Math.max((0.5 - hsv[2]) * 1.00, 0.15);
			}
			else { // Darker toward black, for light colors
				hsv[2] -= Math.max((hsv[2] - 0.5) * 0.50, 0.15);
			}
			final int darkerBGC = Color.HSVToColor(hsv);
			
			// Fade covers a right strip of the cell, half the cell height wide
			final int cvHeight = cvFinal.getHeight();
			grad = new LinearGradient(width - cvHeight / 2, 0, (float)width, 0, bgColor, darkerBGC, Shader.TileMode.CLAMP);
			paint.setShader(grad);
			paint.setDither(true);
			cvFinal.drawRect(width - cvHeight / 2, 0, width, cvHeight, paint);
		}
		cvTemp.drawText(mStr, offsetH, offsetV, mTextPaint);
		
		if (cvTemp != cvFinal) {
			final float bmHeight = cvTemp.getHeight();
			// The skew factor is the scaled text size over the bitmap height times 0.4, e.g. 24/48
			// × 0.4 = 0.2.
			final float textAngle = (mTextSize / PreferencesActivity.mNavigatorScalar) / bmHeight * 0.4f;
			final Matrix matrix = new Matrix();
			matrix.setSkew(-textAngle, 0.0f, mBmcvTemp.mBM.getWidth()/2, mBmcvTemp.mBM.getHeight()/2);
			// The skew about the centre plus this shift keeps the bottom row in place and moves
			// the top right by factor × height, e.g. 0.2 × 48 = 9.6 pixels.
			matrix.postTranslate(textAngle*bmHeight*0.5f, 0);
			cvFinal.drawBitmap(mBmcvTemp.mBM, matrix, null);
		}
		
		if (mCell != null && mCell.getLocked()) {
			final Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			
			// Create lock triangle color contrasting with the background
			final float[] hsv = new float[3];
			// The triangle's brightness moves 0.35 away from the background's toward the opposite
			// end for contrast.
			Color.colorToHSV(bgColor, hsv);
			if (hsv[2] < 0.5) {
				hsv[2] += 0.35;
			}
			else {
				hsv[2] -= 0.35;
			}
			final int lockTriangleColor = Color.HSVToColor(hsv);
			paint.setColor(lockTriangleColor);

			final float cvHeight = cvFinal.getHeight();
			// The triangle's legs are a third of the canvas height, e.g. 45 gives 15.
			final int triangleSize = (int)Math.round(cvHeight * 0.333);
			
			
			final Path path = new Path();
			path.moveTo(0.0F, 0.0F);
			path.lineTo(triangleSize, 0.0F);
			path.lineTo(0.0F, triangleSize);
			path.close();
			cvFinal.drawPath(path, paint);
		}
		if (mCell != null) {
			// The four flags draw left, top, right and bottom lines; the vertical lines span the
			// minimum cell height rather than the canvas height.
			final boolean[] dependeeFrame = mCell.getDependeeFrame();
			if (dependeeFrame[0])
				cvFinal.drawLine(2.5f, 0, 2.5f, mSSA.getMinCellHeightWithPadding(), mDependeeFramePaint);
			if (dependeeFrame[1])
				cvFinal.drawLine(0, 2.5f, width, 2.5f, mDependeeFramePaint);
			if (dependeeFrame[2])
				cvFinal.drawLine(width - mFramePaintHalfThickness, 0, width - mFramePaintHalfThickness, mSSA.getMinCellHeightWithPadding(), mDependeeFramePaint);
			if (dependeeFrame[3])
				cvFinal.drawLine(0, mSSA.getMinCellHeightWithPadding() - mFramePaintHalfThickness, width, mSSA.getMinCellHeightWithPadding() - mFramePaintHalfThickness, mDependeeFramePaint);
		}
		
		// Cleared only after a full draw, so getUpdatedBitmap then returns the bitmap.
		mBitmapDirty = false;
	}
}
