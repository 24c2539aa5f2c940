package com.valdario.android.sheadspreet;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Formula {
    
	private Cell           mCell = null;

    public enum PreferredDisplayType {
        UNKNOWN,
        NUMBER,
        BOOLEAN,
        TEXT,
    }
    
    public static class FormattedCalendar {
    	public enum Format {
    		DATE,
    		TIME,
    		DATE_TIME,
    		INTERVAL,
    	}
    	
    	/**
    	 * These formatters are shared by every instance and use the default locale fixed at class
    	 * load. DateFormat is not synchronized, so formatting must stay on one thread.
    	 */
    	private static DateFormat mFormattedDate     =  DateFormat.getDateInstance();
        private static DateFormat mFormattedTime     =  DateFormat.getTimeInstance();
        private static DateFormat mFormattedDateTime =  DateFormat.getDateTimeInstance();
    	
    	private Format            mFormat            = Format.DATE;
    	private GregorianCalendar mGC                =  null;
    	
    	private int mIntervalDays    = 0;
    	private int mIntervalHours   = 0;
    	private int mIntervalMinutes = 0;
    	private int mIntervalSeconds = 0;
    	private boolean mNegativeTime = false;
    	
    	public FormattedCalendar(){
    		// With no arguments, the calendar is 1904-01-01, the same anchor getTime() uses for
    		// intervals.
    		mGC = new GregorianCalendar(1904, 0, 1);
    	}
    	
    	public FormattedCalendar(Format format, GregorianCalendar gc)  {
    		mFormat = format;
    		// The caller's calendar is cloned, so later changes on either side do not leak across.
    		mGC     = (GregorianCalendar)gc.clone();
    	}
    	
    	public FormattedCalendar(FormattedCalendar fc)  {
    		mFormat = fc.mFormat;
    		// The calendar is cloned so that later changes to this copy, such as
    		// FormulaDate.delta(), leave the source untouched.
    		if (fc.mGC != null)
    			mGC = (GregorianCalendar)fc.mGC.clone();
    		mIntervalDays = fc.mIntervalDays;
    		mIntervalHours = fc.mIntervalHours;
    		mIntervalMinutes = fc.mIntervalMinutes;
    		mIntervalSeconds = fc.mIntervalSeconds;
    		mNegativeTime = fc.mNegativeTime;
    	}
    	
    	// Format codes match those written by serialize().
    	public FormattedCalendar(String calFormatStr, String calStr) {
    		
    		// An unrecognized code leaves mFormat at its DATE default, so calStr is then parsed as
    		// epoch milliseconds.
    		if (calFormatStr.equals("0"))
    			mFormat = Format.DATE;
    		else if (calFormatStr.equals("1"))
    			mFormat = Format.TIME;
    		else if (calFormatStr.equals("2"))
    			mFormat = Format.DATE_TIME;
    		else if (calFormatStr.equals("3"))
    			mFormat = Format.INTERVAL;
    		
    		if (mFormat == Format.DATE || mFormat == Format.TIME || mFormat == Format.DATE_TIME) {
    			mGC = new GregorianCalendar();
    			mGC.setTimeInMillis(Long.parseLong(calStr));
    		}
    		else if (mFormat == Format.INTERVAL) {
    			// The interval text is split on every colon, so it must hold at least four fields
    			// (days, hours, minutes, seconds) or indexing throws. trim() absorbs the spaces
    			// around the "  :  " days separator. For example, "-2  :  3:05:07" gives days 2,
    			// hours 3, minutes 5, seconds 7, negative.
    			String[] daysHoursMinutesSeconds = calStr.split(":");
        		// Days and hours are taken as absolute values because the sign is carried only by
        		// the leading "-" and stored in mNegativeTime. Minutes and seconds are used as
        		// parsed.
        		mIntervalDays    = Math.abs(Integer.parseInt(daysHoursMinutesSeconds[0].trim()));
        		mIntervalHours   = Math.abs(Integer.parseInt(daysHoursMinutesSeconds[1].trim()));
        		mIntervalMinutes = Integer.parseInt(daysHoursMinutesSeconds[2].trim());
        		mIntervalSeconds = Integer.parseInt(daysHoursMinutesSeconds[3].trim());
        		mNegativeTime = calStr.startsWith("-");
    		}
    	}
    	
    	/**
    	 * Date, time and date-time return epoch milliseconds. An interval returns seconds built
    	 * from hours, minutes and seconds only; days and mNegativeTime are not included. For
    	 * example, 3:05:07 gives 3*3600 + 5*60 + 7 = 11107.
    	 */
    	public Double getNumericalValue() { return (mFormat == Format.DATE ?      new Double((double)mGC.getTimeInMillis()) :
    		                                ((mFormat == Format.TIME ?      new Double((double)mGC.getTimeInMillis()) :
    		                                ((mFormat == Format.DATE_TIME ? new Double((double)mGC.getTimeInMillis()) :
    		                                Double.valueOf((double)mIntervalHours*3600.0 +
    		                                               (double)mIntervalMinutes*60.0 + (double)mIntervalSeconds))))));
    	                                
    	}
        public Format   getFormat() { return mFormat; }
        public Date     getTime(){
            Date dat;
        	if (mGC != null)
                dat = mGC.getTime();
            else {
            	// Intervals are anchored at 1904-01-01 and shifted by the day count. Hours,
            	// minutes and seconds are set rather than added, and the lenient calendar rolls
            	// overflow (for example, hour 25) into the next day. The sign is not applied.
            	GregorianCalendar cal = new GregorianCalendar(1904, 0, 1);
            	cal.add(Calendar.DATE, mIntervalDays);
            	cal.set(Calendar.HOUR_OF_DAY, mIntervalHours);
            	cal.set(Calendar.MINUTE, mIntervalMinutes);
            	cal.set(Calendar.SECOND, mIntervalSeconds);
            	dat = cal.getTime();
            }
            return dat;
        }
    	public void setInterval(final boolean negativeTime, final long days, final long hours, final long minutes, final long seconds) {
    		// Clearing mGC routes getTime() to the interval branch. The long arguments are
    		// narrowed to int, so values outside int range wrap.
    		mGC = null;
    		mIntervalDays = (int)days;
    		mIntervalHours = (int)hours;
    		mIntervalMinutes = (int)minutes;
    		mIntervalSeconds = (int)seconds;
    		mNegativeTime = negativeTime;
    		mFormat = Format.INTERVAL;
    	}
    	
    	@Override
    	public String toString() {
    		// An interval prints as "D  :  H:MM:SS", with the days part omitted when zero. Minutes
    		// and seconds are zero-padded to two digits; hours are not. For example, 0 days, 3 h,
    		// 5 min, 7 s gives "3:05:07". The "-" prefix is applied to every format whenever
    		// mNegativeTime is set.
    		return (mFormat == Format.DATE      ? ((mNegativeTime ? "-" : "") +  mFormattedDate.format(mGC.getTime())) :
                                                  (mFormat == Format.TIME ?      ((mNegativeTime ? "-" : "") +  mFormattedTime.format(mGC.getTime())) :
                                                  (mFormat == Format.DATE_TIME ? ((mNegativeTime ? "-" : "") + mFormattedDateTime.format(mGC.getTime())) :
                                                   (mFormat == Format.INTERVAL ? ((mNegativeTime ? "-" : "") +
                                                                                 (mIntervalDays != 0 ? ("" + mIntervalDays + "  :  ") : "") + mIntervalHours + ":" +
                                                                                 (mIntervalMinutes < 10 ? "0" : "") + mIntervalMinutes + ":" +
                                                                                 (mIntervalSeconds < 10 ? "0" : "") + mIntervalSeconds) :
                                                   ""))));
    	}

        public String serialize() {
            // Writes "<code>\t<payload>", with codes 0 to 3 matching the String constructor. Dates
            // carry epoch milliseconds; intervals carry the toString() text.
            return (mFormat == Format.DATE      ? (   "0\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.TIME ?      (   "1\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.DATE_TIME ? (   "2\t" + Long.toString(mGC.getTimeInMillis())) :
                                                  (mFormat == Format.INTERVAL ?  (   "3\t" + toString()) :
                                                   " \t "))));
    	}
    }

private static class FormulaFunction extends FormulaExpression {
        private String                      mFunctionName = "";
        private boolean                     mUnknownFunctionName = false;
    }
    
    private static class FormulaAtom extends FormulaExpression {
        public FormulaAtom(Cell cell, Formula formula, Boolean truth, String text, Double val, int precision, boolean useExponent, char currencySign, PreferredDisplayType preferredDisplayType) {
            super(cell, formula);
            // The numeric value is taken from the first non-null of val, text, truth. If text
            // fails to parse, the value becomes +Infinity when non-empty and 0 when empty.
            if (val != null) {
                mValue = val;
                mPrecision = precision;
                mPreferredDisplayType = PreferredDisplayType.NUMBER;
            } else if (text != null) {
                try {
                    // The locale decimal character is replaced before parsing. The replaced string
                    // is also what ends up in mText.
                    text = text.replace(PreferencesActivity.mDecimalChar, '.');
                    mValue = Cell.parseDouble(text);
                    mPrecision = Cell.numberPrecision(mValue);
                } catch (Exception e) {
                    mValue = (text.length() > 0 ? Double.POSITIVE_INFINITY : Double.valueOf(0.0));
                    mPrecision = 0;
                }
            } else if (truth != null) {
                mValue = (truth ? 1.0 : 0.0);
                mPrecision = 0;
            } else {
                val = null;
                mPrecision = 0;
            }
            // Truth follows the same precedence: an explicit truth first, then a non-NaN number
            // (true when non-zero), then any text, which counts as true.
            if (truth != null) {
                mTruth = truth;
                mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
            } else if (val != null && !Double.isNaN(val)) {
                mTruth = (val != 0.0);
            } else if (text != null) {
                mTruth = true;
            } else {
                mTruth = null;
            }
            // Text assignment comes after the truth block, so a TEXT display type overrides
            // BOOLEAN and NUMBER. An explicit preferredDisplayType other than UNKNOWN overrides
            // all of them.
            if (text != null) {
                mText = text;
                mPreferredDisplayType = PreferredDisplayType.TEXT;
            } else if (val != null) {
                mText = val.toString();
            } else if (truth != null) {
                mText = (truth ? "TRUE" : "FALSE");
            } else {
                mText = null;
            }
            mUseExponent = useExponent;
            mCurrencySign = currencySign;
            if (preferredDisplayType != null && preferredDisplayType != PreferredDisplayType.UNKNOWN) {
                mPreferredDisplayType = preferredDisplayType;
            }
            // Atoms are constants and are always marked evaluated; evaluate() has nothing to do.
            mEvaluated = true;
        }
        @Override
        public FormulaAtom clone() {
            // fillClone() then copies every field, so whatever the constructor derives from these
            // arguments is overwritten with this atom's exact state.
            FormulaAtom clone = new FormulaAtom(mCell, mFormula, mTruth, mText, mValue, mPrecision, mUseExponent, mCurrencySign, mPreferredDisplayType);
            clone = (FormulaAtom)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Atom: " + mValue + " '" + mText + "'";
        }
        @Override
        public String toString() {
            return (mPreferredDisplayType == PreferredDisplayType.NUMBER ?
                    Cell.doubleToDecimalFormattedStr(mValue, mPrecision, mUseExponent, true) :
                        (mPreferredDisplayType == PreferredDisplayType.BOOLEAN ?
                            (mTruth ? "TRUE" : "FALSE") :
                            "\"" + mText + "\""));
        }
        public void negate() {
            if (mValue != null) {
                mValue = -mValue;
                // mText is regenerated from the negated number, so any original text of the atom
                // is replaced.
                mText = mValue.toString();
            }
        }
    }
    private static class FormulaBooleanZ extends FormulaExpression {
        public FormulaBooleanZ(Cell cell, Formula f, boolean truth) {
            super(cell, f);
            // Value, truth and text are all fixed here, and the expression is marked evaluated, so
            // evaluate() never recomputes it.
            mValue = (truth ? 1.0 : 0.0);
            mTruth = truth;
            mText = (truth ? "TRUE" : "FALSE");
            mEvaluated = true;
        }
        @Override
        public FormulaBooleanZ clone() {
            FormulaBooleanZ clone = new FormulaBooleanZ(mCell, mFormula, mTruth);
            clone = (FormulaBooleanZ)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Boolean: " + mTruth;
        }
        @Override
        public String toString() {
            return (mTruth ? "TRUE" : "FALSE");
        }
    }
    private static class FormulaCell extends FormulaExpression {
        private int         mRow = -1;
        private int         mCol = -1;
        private boolean     mRowAbs = false;
        private boolean     mColAbs = false;

        public FormulaCell(Cell cell, Formula f, int row, int col, boolean rowAbs, boolean colAbs) {
            super(cell, f);
            mRow = row;
            mCol = col;
            mRowAbs = rowAbs;
            mColAbs = colAbs;
        }
        @Override
        public FormulaCell clone() {
            FormulaCell clone = new FormulaCell(mCell, mFormula, mRow, mCol, mRowAbs, mColAbs);
            clone = (FormulaCell)fillClone(clone);
            clone.mRow = mRow;
            clone.mCol = mCol;
            clone.mRowAbs = mRowAbs;
            clone.mColAbs = mColAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Cell: row " + (mRowAbs ? "$" : "") + mRow + ", col " + (mColAbs ? "$" : "") + mCol;
        }
        @Override
        public String toString() {
            // Rows are zero-based internally and shown one-based; mRow 0 prints as row 1.
            return (mColAbs ? "$" : "") + Table.columnToAlpha(mCol) + (mRowAbs ? "$" : "") + (mRow+1);
        }

        public int[] getCoord() {
            return new int [] {mRow, mCol};
        }
        public boolean[] getAbs() {
            return new boolean [] {mRowAbs, mColAbs};
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            // Without a table, the result is NaN and mEvaluated is left false, so a later call
            // that supplies a table evaluates again.
            if (table == null) {
                mValue = Double.NaN;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = -2;
                mUseExponent = false;
                mCurrencySign = 0;
                return;
            }
            // References past the table's bounds evaluate like an empty cell: value 0 and no text
            // or truth.
            if (mRow >= table.getNumRows() || mCol >= table.getNumCols()) {
                mValue = 0.0;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = 0;
                mUseExponent = false;
                mCurrencySign = 0;
                mEvaluated = true;
                return;
            }
            Cell cell = table.getCell(mRow, mCol, true);
            if (cell != null) {
                evaluateAsACell(cell);
            } else {
                mValue = 0.0;
                mTruth = null;
                mText = null;
                mFormCal = null;
                mPrecision = 0;
                mUseExponent = false;
                mCurrencySign = 0;
            }
            mEvaluated = true;
        }
    }
    private static class FormulaColumn extends FormulaExpression {
        private int         mCol = -1;
        private boolean     mAbs = false;

        public FormulaColumn(Cell cell, Formula f, int col, boolean abs) {
            super(cell, f);
            mCol = col;
            mAbs = abs;
        }
        @Override
        public FormulaColumn clone() {
            FormulaColumn clone = new FormulaColumn(mCell, mFormula, mCol, mAbs);
            clone = (FormulaColumn)fillClone(clone);
            clone.mCol = mCol;
            clone.mAbs = mAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Column: " + (mAbs ? "$" : "") + mCol;
        }
        @Override
        public String toString() {
            return (mAbs ? "$" : "") + Table.columnToAlpha(mCol);
        }

        public int getCol() {
            return mCol;
        }
        public boolean getAbs() {
            return mAbs;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            return;
        }
    }
    private static class FormulaComparator extends FormulaElement {
        private String mComparator = "";

        public FormulaComparator(Cell cell, Formula f, String cmparator) {
            super(cell, f);
            mComparator = cmparator;
        }
        @Override
        public FormulaComparator clone() {
            FormulaComparator clone = new FormulaComparator(mCell, mFormula, mComparator);
            clone = (FormulaComparator)super.fillClone(clone);
            clone.mComparator = mComparator;
            return clone;
        }
        public String getOperator() {
            return mComparator;
        }
        @Override
        public String getDebugDescription() {
            return "Cp: " + toString();
        }
        @Override
        public String toString() {
            return mComparator;
        }
        /**
         * Every comparison involving NaN is false, except "<>", which is true. An unrecognized
         * operator always yields false.
         */
        public boolean evaluate(double prevExpr, double nextExpr) {
            boolean result = true;
            if       (mComparator.equals("<")) {
                if (!(prevExpr < nextExpr))
                    result = false;
            } else if(mComparator.equals(">")) {
                if (!(prevExpr > nextExpr))
                    result = false;
            } else if(mComparator.equals("<=")) {
                if (!(prevExpr <= nextExpr))
                    result = false;
            } else if(mComparator.equals(">=")) {
                if (!(prevExpr >= nextExpr))
                    result = false;
            } else if(mComparator.equals("<>")) {
                if (!(prevExpr != nextExpr))
                    result = false;
            } else if(mComparator.equals("=")) {
                if (!(prevExpr == nextExpr))
                    result = false;
            } else {
                result = false;
            }
            return result;
        }
        /**
         * Strings compare case-insensitively, so "abc" = "ABC" is true.
         */
        public boolean evaluate(String prevExpr, String nextExpr) {
            boolean result = true;
            int comparison = prevExpr.compareToIgnoreCase(nextExpr);
            if       (mComparator.equals("<")) {
                if (!(comparison < 0))
                    result = false;
            } else if(mComparator.equals(">")) {
                if (!(comparison > 0))
                    result = false;
            } else if(mComparator.equals("<=")) {
                if (!(comparison <= 0))
                    result = false;
            } else if(mComparator.equals(">=")) {
                if (!(comparison >= 0))
                    result = false;
            } else if(mComparator.equals("<>")) {
                if (!(comparison != 0))
                    result = false;
            } else if(mComparator.equals("=")) {
                if (!(comparison == 0))
                    result = false;
            } else {
                result = false;
            }
            return result;
        }
    }
    private static class FormulaDate extends FormulaExpression {
        /**
         * fc is stored without a copy, and fillClone() shares the same instance with clones.
         * delta() on one therefore moves the date seen by all of them.
         */
        public FormulaDate(Cell cell, Formula f, FormattedCalendar fc) {
        	super(cell, f);
            mFormCal = fc;
            mValue = mFormCal.getNumericalValue();
            mEvaluated = true;
        }
        @Override
        public FormulaDate clone() {
            FormulaDate clone = new FormulaDate(mCell, mFormula, mFormCal);
            clone = (FormulaDate)fillClone(clone);
            return clone;
        }
        @Override
        public void evaluate(Table table) {
            if(mEvaluated) {
                return;
            }
            //It is already a constant value.
        }
        @Override
        public String getDebugDescription() {
            return "Date: " + toString();
        }
        @Override
        public String toString() {
            return mFormCal.toString();
        }
        /**
         * Requires a calendar backed by mGC; it is null for intervals. mValue is not recomputed
         * here.
         */
        public void delta(int dInt) {
        	mFormCal.mGC.add(GregorianCalendar.DAY_OF_YEAR, dInt);
        }
    }

    private abstract static class FormulaElement {
        public Cell             mCell = null;
        public Formula          mFormula = null;

        public FormulaElement(Cell cell, Formula f) {
            mCell = cell;
            mFormula = f;
        }
        public FormulaElement fillClone(FormulaElement clone) {
            return clone;
        }
        @Override
        public abstract FormulaElement clone();
        public abstract String getDebugDescription();
        @Override
        public abstract String toString();
    }

    private abstract static class FormulaExpression extends FormulaElement {
        protected Double mValue = null;
        protected Boolean mTruth = null;
        protected String mText = null;
        protected FormattedCalendar mFormCal = null;
        protected int              mPrecision = -2;
        protected boolean          mUseExponent = false;
        protected char             mCurrencySign = 0;
        protected boolean mEvaluated = false;
        private boolean mLocked = false;
        protected PreferredDisplayType mPreferredDisplayType = PreferredDisplayType.UNKNOWN;

        public FormulaExpression(Cell cell, Formula f) {
            super(cell, f);
        }
        /**
         * Every field is copied by reference, including mFormCal, which clone and source then
         * share.
         */
        public FormulaExpression fillClone(FormulaExpression clone1) {
            FormulaExpression clone = (FormulaExpression)super.fillClone(clone1);
            clone.mValue = mValue;
            clone.mTruth = mTruth;
            clone.mText = mText;
            clone.mFormCal = mFormCal;
            clone.mPrecision = mPrecision;
            clone.mUseExponent = mUseExponent;
            clone.mCurrencySign = mCurrencySign;
            clone.mEvaluated = mEvaluated;
            clone.mLocked = mLocked;
            clone.mPreferredDisplayType = mPreferredDisplayType;
            return clone;
        }

        @Override
        public abstract FormulaExpression clone();
        
        public boolean getEvaluated() {
            return mEvaluated;
        }

        /**
         * Returns the first available form: the number, then truth as 1/0, then text (+Infinity if
         * non-empty, 0 if empty), then the calendar's numeric value, else NaN.
         */
        public Double getNumericalValue() {//NOTE: Does not invoke evaluate(); assumes it has already been called.
            return (mValue != null ? mValue :
                   ((mTruth != null ? (mTruth ? 1.0 : 0.0) :
                   ((mText != null ? (mText.length() > 0.0 ? Double.POSITIVE_INFINITY : 0.0) :
                   (mFormCal != null ? mFormCal.getNumericalValue():
                   Double.NaN)))))
                   );
        }

        public Double getNumericalValue(Table table) {//NOTE: Invokes evaluate() if not yet evaluated.
            if(!mEvaluated) {
                evaluate(table);
            }
            return getNumericalValue();
        }

        public Double getValue() {//NOTE: Does not invoke evaluate(); assumes it has already been called.
            return mValue;
        }

        public Double getValue(Table table) {//NOTE: Invokes evaluate() if not yet evaluated.
            if(!mEvaluated) {
                evaluate(table);
            }
            return mValue;
        }

        public Boolean getTruth() {
            return mTruth;
        }

        public Boolean getTruth(Table table) {
            if(!mEvaluated) {
                evaluate(table);
            }
            return mTruth;
        }

        public String getText() {
            return mText;
        }

        public String getText(Table table) {
            if(!mEvaluated) {
                evaluate(table);
            }
            return mText;
        }

        public FormattedCalendar getFormCal(){
        	return mFormCal;
        }
        
        public FormattedCalendar getFormCal(Table table){
        	if(!mEvaluated)
        		evaluate(table);
        	return mFormCal;
        }
        
        public int getPrecision() {
            return mPrecision;
        }

        public boolean getUseExponent() {
            return mUseExponent;
        }

        public char getCurrencySign() {
            return mCurrencySign;
        }

        public void lock() {
            mLocked = true;
        }

        public void unlock() {
            mLocked = false;
        }

        public boolean getLocked() {
            return mLocked;
        }

        public PreferredDisplayType getPreferredDisplayType() {
            return mPreferredDisplayType;
        }

        public void setPrecision(int precision) {
            mPrecision = precision;
        }

        // Copies the referenced cell's value into this expression.
        public void evaluateAsACell(Cell cell) {
            FormattedCalendar formCal = cell.getFormCal();
            if (formCal == null) {
                if (cell.isOrHasNum()) {
                    mValue = cell.getNum();
                    mTruth = null;
                    mText = null;
                    mFormCal = null;
                    mPrecision = cell.getPrecision();
                    mUseExponent = cell.getUseExponent();
                    mCurrencySign = cell.getCurrencySign();
                } else {
                    final String literal = cell.getLiteralStr();
                    if (literal.length() == 0){
                    }
                    // A NUMBER cell that does not report isOrHasNum() still has its number copied.
                    if (cell.getCellType() == Cell.CellType.NUMBER)
                        mValue = cell.getNum();
                    else if (cell.getCellType() == Cell.CellType.TEXT ||
                             cell.getCellType() == Cell.CellType.FORMULA_BAD ||
                             cell.getCellType() == Cell.CellType.FORMULA_INVALID_FUNCTION ||
                             cell.getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS) {
                        mText = cell.getDisplayStr(true);
                        if (mText == null)
                            mText = "";
                    } else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD) {
                        PreferredDisplayType preferredDisplayType = cell.getPreferredDisplayType();
                        if (preferredDisplayType == PreferredDisplayType.TEXT) {
                            mText = cell.getEvaluatedStr();
                            if (mText == null) {
                                mText = "";
                            }
                            mPrecision = -2;
                            mUseExponent = false;
                            mCurrencySign = 0;
                        } else if (preferredDisplayType == PreferredDisplayType.NUMBER) {
                            mValue = cell.getNum();
                            mPrecision = cell.getPrecision();
                            mUseExponent = cell.getUseExponent();
                            mCurrencySign = cell.getCurrencySign();
                        } else if (preferredDisplayType == PreferredDisplayType.BOOLEAN) {
                            // A boolean formula result is derived from its number: any non-zero
                            // value is true.
                            mTruth = (cell.getNum() == 0.0 ? false : true);
                            mPrecision = -2;
                            mUseExponent = false;
                            mCurrencySign = 0;
                        }
                    }
                    mFormCal = null;
                }
            } else {
                mTruth = null;
                mText = null;
                // The cell's calendar is copied so that changes through this expression cannot
                // alter the cell.
                mFormCal = new FormattedCalendar(formCal);
                mValue = mFormCal.getNumericalValue();
                mPrecision = -2;
                mUseExponent = false;
                mCurrencySign = 0;
            }
        }
        
        @Override
        public abstract String toString();
        public abstract void evaluate(Table table);
    }

}
