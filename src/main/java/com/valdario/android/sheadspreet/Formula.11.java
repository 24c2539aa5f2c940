package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.HashSet;

public class Formula {
    private abstract static class FormulaElement {
        public FormulaElement(Cell cell, Formula form) {
            mCell = cell;
            mFormula = form;
        }

        @Override
        public abstract FormulaElement clone();

        public abstract String getDebugDescription();

        @Override
        public abstract String toString();

        public FormulaElement fillClone(FormulaElement clone) {
            return clone;
        }

        public Cell       mCell    = null;
        public Formula    mFormula = null;
    }
    private static class FormulaRegion extends FormulaExpression {
        /**
         * When rowOrCol is 23 the region spans whole rows and the columns run from 0 to
         * Integer.MAX_VALUE; any other value makes it span whole columns. The open side is marked
         * absolute, and isRowRegion and isColumnRegion rely on that MAX_VALUE marker.
         */
        public FormulaRegion(Cell cell, Formula form, int rowOrCol, int rowCol1, int rowCol2, boolean relAbs1, boolean relAbs2) {
            super(cell, form);
            if (rowOrCol == 23) { //Row region
                // Bounds are stored low-to-high, and each absolute flag moves with its own bound
                // when swapped, so "$5:3" keeps the dollar on row 5.
                if (rowCol1<=rowCol2) {
                    mLowRow      = rowCol1;
                    mHighRow     = rowCol2;
                    mLowRowAbs   = relAbs1;
                    mHighRowAbs  = relAbs2;
                } else {
                    mLowRow      = rowCol2;
                    mHighRow     = rowCol1;
                    mLowRowAbs   = relAbs2;
                    mHighRowAbs  = relAbs1;
                }
                mLowCol      = 0;
                mHighCol     = Integer.MAX_VALUE;
                mHighColAbs  = true;
                mLowColAbs   = true;
            } else {
                if (rowCol1<=rowCol2) {
                    mLowCol      = rowCol1;
                    mHighCol     = rowCol2;
                    mLowColAbs   = relAbs1;
                    mHighColAbs  = relAbs2;
                } else {
                    mLowCol      = rowCol2;
                    mHighCol     = rowCol1;
                    mLowColAbs   = relAbs2;
                    mHighColAbs  = relAbs1;
                }
                mLowRow      = 0;
                mHighRow     = Integer.MAX_VALUE;
                mHighRowAbs  = true;
                mLowRowAbs   = true;
            }
        }
        public FormulaRegion(Cell cell, Formula form, int row1, int col1, int row2, int col2, boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2) {
            super(cell, form);
            // Rows and columns are ordered independently, so the corners B5 and D2 become the
            // region B2:D5.
            if (row1<=row2) {
                mLowRow      = row1;
                mHighRow     = row2;
                mLowRowAbs   = relRow1;
                mHighRowAbs  = relRow2;
            } else {
                mLowRow      = row2;
                mHighRow     = row1;
                mLowRowAbs   = relRow2;
                mHighRowAbs  = relRow1;
            }
            if (col1<=col2) {
                mLowCol      = col1;
                mHighCol     = col2;
                mLowColAbs   = relCol1;
                mHighColAbs  = relCol2;
            } else {
                mLowCol      = col2;
                mHighCol     = col1;
                mLowColAbs   = relCol2;
                mHighColAbs  = relCol1;
            }
        }
        @Override
        public FormulaRegion clone() {
            // Bounds are already ordered here. They are set again after fillClone so nothing the
            // base copy does can change them.
            FormulaRegion clone = new FormulaRegion(mCell, mFormula, mLowRow, mLowCol, mHighRow, mHighCol, mLowRowAbs, mLowColAbs, mHighRowAbs, mHighColAbs);
            clone = (FormulaRegion)fillClone(clone);
            clone.mLowRow      = mLowRow;
            clone.mLowCol      = mLowCol;
            clone.mHighRow     = mHighRow;
            clone.mHighCol     = mHighCol;
            clone.mLowRowAbs   = mLowRowAbs;
            clone.mLowColAbs   = mLowColAbs;
            clone.mHighRowAbs  = mHighRowAbs;
            clone.mHighColAbs  = mHighColAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Region: "+(mLowRowAbs?"$":"")+mLowRow+" "+(mLowColAbs?"$":"")+mLowCol+" "+(mHighRowAbs?"$":"")+mHighRow+" "+(mHighColAbs?"$":"")+mHighCol;
        }
        @Override
        public String toString() {
            // Only a region with both high bounds below MAX_VALUE prints as a cell range. Stored
            // indices are 0-based, so row 0 prints as 1.
            if (mHighRow != Integer.MAX_VALUE && mHighCol != Integer.MAX_VALUE) //Known region
                return (mLowColAbs?"$":"")+Table.columnToAlpha(mLowCol)+(mLowRowAbs?"$":"")+(mLowRow+1)+":"+(mHighColAbs?"$":"")+Table.columnToAlpha(mHighCol)+(mHighRowAbs?"$":"")+(mHighRow+1);
            else if (isRowRegion())
                return (mLowRowAbs?"$":"")+(mLowRow+1)+":"+(mHighRowAbs?"$":"")+(mHighRow+1);
            return (mLowColAbs?"$":"")+Table.columnToAlpha(mLowCol)+":"+(mHighColAbs?"$":"")+Table.columnToAlpha(mHighCol);
        }
        /**
         * The order is {lowRow, lowCol, highRow, highCol}; getValues, getPrecisions and
         * getDependeeCoords index into it in that order.
         */
        public int[] getBounds() {
            return new int[] {mLowRow, mLowCol, mHighRow, mHighCol};
        }
        public int getRow() {
            return mLowRow;
        }
        public int getCol() {
            return mLowCol;
        }
        public boolean isSingleCellRegion() {
            return !isRowRegion()&&!isColumnRegion()&&mLowRow==mHighRow&&mLowCol==mHighCol;
        }
        public boolean isNonRowNonColumnRegion() {
            return !isRowRegion()&&!isColumnRegion();
        }
        public boolean isRowRegion() {
            return mHighCol == Integer.MAX_VALUE;
        }
        public boolean isColumnRegion() {
            return mHighRow == Integer.MAX_VALUE;
        }
        @Override
        public void evaluate(Table table) {
            if (mEvaluated)
                return;
            //Reset to an invalid result before evaluating
            mValue     = Double.NaN;
            mTruth     = null;
            mText      = null;
            mPrecision = -2;
            mUseExponent = false;
            // Without a table, mEvaluated stays false, so a later call with a table evaluates
            // again.
            if (table != null) {
                int[] coord = mCell.getCoord();
                int lowRow = mLowRow;
                int highRow = mHighRow;
                int lowCol = mLowCol;
                int highCol = mHighCol;
                if (lowRow == -1) { //Column
                    lowRow = 0;
                    highRow = table.getNumRows()-1;
                } else if (lowCol == -1) { //Row
                    lowCol = 0;
                    highCol = table.getNumCols()-1;
                }
                Cell cell;
                // The formula's own cell lies within the region's rows, so a one-column region
                // gives the cell in that row. A wider region gives NaN.
                if (coord[0] >= lowRow && coord[0] <= highRow) {//Cell within same row
                    if (lowCol==highCol) { //Single column region
                        cell = table.getCell(coord[0], lowCol, false);
                        if (cell != null) {
                            evaluateAsACell(cell);
                            mEvaluated = true;
                        }
                    } else{
                        mValue = Double.NaN;
                        mPrecision = -2;
                        mUseExponent = false;
                    }
                } else if (coord[1] >= lowCol && coord[1] <= highCol) { //Cell within same column
                    if (lowRow==highRow) { //Single row region
                        cell = table.getCell(lowRow, coord[1], false);
                        if (cell != null) {
                            evaluateAsACell(cell);
                            mEvaluated = true;
                        }    
                    } else {
                        mValue = Double.NaN;
                        mPrecision = -2;
                        mUseExponent = false;
                    }
                } else if (isSingleCellRegion()) {
                    cell = table.getCell(lowRow, lowCol, false);
                    if (cell != null) {
                        evaluateAsACell(cell);
                        mEvaluated = true;
                    }
                } else {
                    mValue = Double.NaN;
                    mPrecision = -2;
                    mUseExponent = false;
                }
                // This is set even when no cell was found, so a NaN result is kept until
                // mEvaluated is cleared.
                mEvaluated = true;
            }
        }
        private int mLowRow    = -1;
        private int mLowCol    = -1;
        private int mHighRow   = -1;
        private int mHighCol   = -1;
        private boolean mLowRowAbs  = false;
        private boolean mLowColAbs  = false;
        private boolean mHighRowAbs = false;
        private boolean mHighColAbs = false;
    }
    private static class FormulaRow extends FormulaExpression {
        public FormulaRow(Cell cell, Formula form, int row, boolean abs) {
            super(cell, form);
            mRow = row;
            mAbs = abs;
        }
        @Override
        public FormulaRow clone() {
            FormulaRow clone = new FormulaRow(mCell, mFormula, mRow, mAbs);
            clone = (FormulaRow)fillClone(clone);
            clone.mRow = mRow;
            clone.mAbs = mAbs;
            return clone;
        }
        @Override
        public String getDebugDescription() {
            return "Row: "+(mAbs?"$":"")+mRow;
        }
        @Override
        public String toString() {
            return (mAbs?"$":"")+Integer.toString(mRow+1);
        }
        public int getRow() {
            return mRow;
        }
        public boolean getAbs() {
            return mAbs;
        }
        @Override
        public void evaluate(Table table) {
            if (mEvaluated)
                return;
        }
        private int mRow = -1;
        private boolean mAbs   = false;
    }
    /**
     * An ordered list of elements. Values, precisions and dependees are derived from it and partly
     * cached.
     */
    private static class FormulaSequence extends FormulaExpression {
        public FormulaSequence(Cell cell, Formula form, String encFuncName) {
            super(cell, form);
            mEnclosingFunctionName = encFuncName;
            mElms = new ArrayList<FormulaElement>();
        }
        public FormulaSequence(Cell cell, Formula form, String encFuncName, ArrayList<FormulaElement> elms) {
            super(cell, form);
            mEnclosingFunctionName = encFuncName;
            mElms = elms;
        }
        @Override
        public FormulaSequence clone() {
            FormulaSequence clone = new FormulaSequence(mCell, mFormula, mEnclosingFunctionName);
            clone = (FormulaSequence)fillClone(clone);
            clone.mEnclosingFunctionName = mEnclosingFunctionName;
            // Elements are deep-cloned. The dependee set is new, but it holds the same int[]
            // objects as the source.
            for (FormulaElement elm : mElms) {
                FormulaElement clul = elm.clone();
                clone.mElms.add(clul);
            }
            if (mDependeeCoords != null) {
                clone.mDependeeCoords = new HashSet<int[]>();
                for (int[] coord : mDependeeCoords)
                    clone.mDependeeCoords.add(coord);
            }
            return clone;
        }
        @Override
        public String getDebugDescription() {
            String desc = "Seq: ";
            for (FormulaElement elm : mElms)
                desc += elm.toString();
            return desc;
        }
        public ArrayList<Double> getValues(Table table) {
            if (!mEvaluated)
                evaluate(table);
            ArrayList<Double> values = new ArrayList<Double>();
            // A computed scalar or truth value takes priority. Region cells are read only when the
            // sequence has neither.
            if (mValue != null)
                values.add(mValue);
            else if (mTruth != null)
                values.add(mTruth?1.:0.);
            else {
                for (FormulaElement elm : mElms) {
                    // This matches the exact class name, so a subclass of FormulaRegion would be
                    // skipped.
                    if (!elm.getClass().getSimpleName().equals("FormulaRegion"))
                        continue;
                    // Without a table, each region contributes a single NaN.
                    if (table == null) {
                        values.add(Double.NaN);
                        continue;
                    }
                    int[] bounds = ((FormulaRegion)elm).getBounds();
                    // High bounds are clipped to the table size, so a whole-row or whole-column
                    // region with MAX_VALUE loops only over existing cells.
                    int bottrow = Math.min(bounds[2], table.getNumRows()-1);
                    int endcol  = Math.min(bounds[3], table.getNumCols()-1);
                    for (int ii=bounds[0]; ii<=bottrow; ++ii)
                        for (int jj=bounds[1]; jj<=endcol; ++jj) {
                            final Cell cell = table.getCell(ii, jj, false);
                            // Only NUMBER and FORMULA_GOOD cells contribute. Missing or other
                            // cells are skipped, so the list can be shorter than the region.
                            if (cell != null && (cell.getCellType()==Cell.CellType.NUMBER || cell.getCellType()==Cell.CellType.FORMULA_GOOD)) {
                                // A cell with a calendar contributes its numerical value instead
                                // of getNum.
                                FormattedCalendar formCal = cell.getFormCal();
                                if (formCal == null)
                                    values.add(cell.getNum());
                                else
                                    values.add(formCal.getNumericalValue());
                            }
                        }
                }
            }
            return values;
        }
        public ArrayList<Integer> getPrecisions(Table table) {
            if (!mEvaluated)
                evaluate(table);
            ArrayList<Integer> precisions = new ArrayList<Integer>();
            // -2 means no precision. A truth value counts as precision 0.
            if (mPrecision != -2)
                precisions.add(mPrecision);
            else if (mTruth != null)
                precisions.add(0);
            else {
                for (FormulaElement elm : mElms) {
                    if (!elm.getClass().getSimpleName().equals("FormulaRegion"))
                        continue;
                    if (table == null) {
                        precisions.add(-2);
                        continue;
                    }
                    int[] bounds = ((FormulaRegion)elm).getBounds();
                    int bottrow  = Math.min(bounds[2], table.getNumRows()-1);
                    int endcol   = Math.min(bounds[3], table.getNumCols()-1);
                    for (int ii=bounds[0]; ii<=bottrow; ++ii)
                        for (int jj=bounds[1]; jj<=endcol; ++jj) {
                            final Cell cell = table.getCell(ii, jj, false);
                            if (cell != null && (cell.getCellType()==Cell.CellType.NUMBER || cell.getCellType()==Cell.CellType.FORMULA_GOOD)) {
                                // Calendar cells report -2, which keeps this list the same length
                                // as the one from getValues.
                                if (cell.getFormCal() == null)
                                    precisions.add(cell.getPrecision());
                                else
                                    precisions.add(-2);
                            }
                        }
                }
            }
            return precisions;
        }
        @Override
        public String toString() {
            String str = "";
            // Parentheses are added only around two or more elements, so a single element prints
            // bare.
            if (mElms.size()>1)
                str += "(";
            for (FormulaElement elm : mElms)
                str += elm.toString();
            if (mElms.size()>1)
                str += ")";
            return str;
        }
        public ArrayList<FormulaElement> getElements() {
            return mElms;
        }
        /**
         * The result is computed once and then returned as the same set object on later calls, so
         * callers share it.
         */
        public HashSet<int[]> getDependeeCoords(Table table) {
            if (mDependeeCoords != null)
                return mDependeeCoords;
            mDependeeCoords = new HashSet<int[]>();
            for (FormulaElement elm : mElms) {
                if (elm.getClass().getSimpleName().equals("FormulaSequence")) {
                    HashSet<int[]> dependeeCoords   = ((FormulaSequence)elm).getDependeeCoords(table);
                    for (int[] coord : dependeeCoords)
                        if (!mDependeeCoords.contains(coord))
                            mDependeeCoords.add(coord);
                } else if (elm.getClass().getSimpleName().equals("FormulaCell")) {
                    int[] coord = ((FormulaCell)elm).getCoord();
                    if (!mDependeeCoords.contains(coord))
                        mDependeeCoords.add(coord);
                } else if (elm.getClass().getSimpleName().equals("FormulaRegion")) {
                    // Without a table, a region yields an empty set. This set is returned instead
                    // of the cached one.
                    if (table == null)
                        return new HashSet<int[]>();
                    FormulaRegion formulaRegion = (FormulaRegion) elm;
                    int[] bounds = formulaRegion.getBounds();
                    // A whole-row region is recorded as {lowRow, -1}, and a whole-column region as
                    // {-1, lowCol}, instead of listing every cell.
                    if (formulaRegion.isRowRegion()) {
                        int[] rowCoord = {bounds[0], -1};
                        if (!mDependeeCoords.contains(rowCoord)) {
                            mDependeeCoords.add(rowCoord);
                        }
                    } else if (formulaRegion.isColumnRegion()) {
                        int[] colCoord = {-1, bounds[1]};
                        if (!mDependeeCoords.contains(colCoord)) {
                            mDependeeCoords.add(colCoord);
                        }
                    } else {
                        // Only bounded regions are expanded cell by cell. For example, A1:B2 adds
                        // four coordinates.
                        for (int ii=bounds[0]; ii<=bounds[2]; ++ii)
                            for (int jj=bounds[1]; jj<=bounds[3]; ++jj) {
                                int[] regionCoord = {ii, jj};
                                if (!mDependeeCoords.contains(regionCoord))
                                    mDependeeCoords.add(regionCoord);
                            }
                    }
                } else if (elm.getClass().getSimpleName().equals("FormulaFunction")) {
                    FormulaFunction formulaFunction = (FormulaFunction)elm;
                    HashSet<int[]> funcDependees = formulaFunction.getDependees(table);
                    for (int[] coord : funcDependees)
                        if (!mDependeeCoords.contains(coord))
                            mDependeeCoords.add(coord);
                }
            }
            return mDependeeCoords;
        }
        public void add(FormulaElement elm) {
            mElms.add(elm);
        }
        /**
         * Also clears the cached evaluation results, so the next read evaluates again. The
         * dependee cache is left as it is.
         */
        public void clear() {
            mElms.clear();
            mEvaluated = false;
            mValue     = null;
            mTruth     = null;
            mText      = null;
            mPrecision = -2;
            mUseExponent = false;
            mFormCal   = null;
            mCurrencySign = '\0';
        }
        /**
         * Combines two evaluated operands into an atom. Returns null when the result is NaN and
         * sets mValue to NaN.
         */
        private FormulaAtom evaluateOperator(FormulaOperator formOp, Double prevVal, Double nextVal, FormulaExpression prevExpr, FormulaExpression nextExpr) {
            Double evaluatedOpD = formOp.evaluate(prevVal, nextVal);
            FormulaAtom formNum;
            if (evaluatedOpD.isNaN()) {
                mFormCal = null;
                mValue   = Double.NaN;
                formNum  = null;
            } else {
                //Take the currency sign from whichever operand has one
                char currencySign = prevExpr.getCurrencySign();
                if (currencySign=='\0' && nextExpr.getCurrencySign()!='\0')
                    currencySign = nextExpr.getCurrencySign();
                boolean useExponent = prevExpr.getUseExponent() || nextExpr.getUseExponent();
                formNum = new FormulaAtom(mCell, mFormula, null, null, evaluatedOpD.doubleValue(), Math.max(prevExpr.getPrecision(), nextExpr.getPrecision()), useExponent, currencySign, null);
                char operator = formOp.getOperator();
                // Multiplication, division and powers can produce any number of decimals, so the
                // precision is set to -1.
                if (operator=='^' || operator=='*' || operator=='/')
                    formNum.setPrecision(-1);
                else if (operator=='+' || operator=='-') {
                    // Addition and subtraction keep the larger precision. For example, 1.5
                    // (precision 1) + 2.25 (precision 2) gives 3.75 with precision 2. If either
                    // side is -1, the result is -1. Other operators keep the maximum set in the
                    // constructor.
                    if (prevExpr.getPrecision()!=-1 && nextExpr.getPrecision()!=-1)
                        formNum.setPrecision(Math.max(prevExpr.getPrecision(), nextExpr.getPrecision()));
                    else
                        formNum.setPrecision(-1);
                }
            }
            return formNum;
        }
        protected String                mEnclosingFunctionName = "";
        protected ArrayList<FormulaElement> mElms = null;
        private HashSet<int[]> mDependeeCoords = null;
    }
    private Cell            mCell           = null;
    private FormulaSequence mElms           = null;
    private HashSet<int[]>  mDependeeCoords = null;
}
