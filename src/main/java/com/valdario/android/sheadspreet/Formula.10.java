package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.List;

public class Formula {
    private Cell mCell = null;

	/**
	 * A function call whose inputs are held in mSequences. Each gather method walks those inputs
	 * in order and reads the referenced cells from the given table.
	 */
	private static class FormulaFunction extends FormulaExpression
    {
        private ArrayList<FormulaSequence> mSequences = new ArrayList<FormulaSequence>();
        /**
         * This returns one number per contributing input. Booleans become 1.0 or 0.0, and a region
         * adds one entry per qualifying cell.
         */
        private List<Double> gatherInputNums(Table table)
        {
            List<Double> inputNums = new ArrayList<Double>();
            // Sign applied to the next gathered input; flipped by each preceding negative sign
            int negSignParity = 1;
            for(FormulaElement input : mSequences)
            {
                // Matching is on the exact simple class name, so a subclass with a different name
                // matches no branch and is skipped without adding a value.
                if(input.getClass().getSimpleName().equals("FormulaSequence"))
                {
                    input = (FormulaSequence)input;
                    ArrayList<Double> values = ((FormulaSequence)input).getValues(table);
                    for(Double value : values)
                        inputNums.add(negSignParity*value);
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
                    {
                        inputNums.add(negSignParity*formAtom.getValue(table));
                        negSignParity = 1;
                    }
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN)
                    {
                        // The boolean is stored as 1.0 or 0.0, so a negative sign before it gives
                        // -1.0.
                        inputNums.add(negSignParity*(formAtom.getTruth(table) ? 1.0 : 0.0));
                        negSignParity = 1;
                    }
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT)
                    {
                        // Text has no numeric value, so it enters as plus or minus infinity. Any
                        // min, max or sum over it becomes infinite.
                        inputNums.add(negSignParity*Double.POSITIVE_INFINITY);
                        negSignParity = 1;
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    // With no table, a cell reference adds no value. It still consumes a pending
                    // negative sign.
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        // Only the upper bounds are checked against the table size. A coordinate
                        // past the last row or column adds nothing.
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                if(cell.getFormCal() == null)
                                {
                                    inputNums.add(negSignParity*cell.getNum());
                                }
                                else
                                {
                                    inputNums.add(negSignParity*cell.getNum());
                                }
                            }
                        }
                    }
                    // The sign is reset here whether or not the referenced cell added a value.
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        // The region is clipped to the table. For example, bounds {0,0,10,3} on a
                        // 5-row table scan rows 0 to 4 only.
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                // Only cells typed NUMBER or FORMULA_GOOD contribute. Empty, text
                                // or failed-formula cells are left out, so they do not count
                                // toward the mean's divisor.
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        inputNums.add(negSignParity*cell.getNum());
                                    }
                                    else
                                    {
                                        inputNums.add(negSignParity*cell.getNum());
                                    }
                                }
                            }
                        }
                    }
                    // The sign applies to every cell of the region, then resets.
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    // A nested function must be evaluated before its mValue is read. Each gather
                    // method triggers this evaluation again.
                    ftn.evaluate(table);
                    inputNums.add(negSignParity*((FormulaExpression)input).mValue.doubleValue());
                    negSignParity = 1;
                }
                else if(input.getClass().getSimpleName().equals("FormulaNegSign"))
                    negSignParity *= -1;
            }
            return inputNums;
        }
        /**
         * The result is the largest precision seen, except that an input of -1 sets it to -1.
         * Later inputs are then compared against -1. For example, inputs 2, -1, 1 give 2, then -1,
         * then 1. With no qualifying inputs, the result is -1.
         */
        private int gatherInputPrecisions(Table table)
        {
            int precision = -1;
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaSequence"))
                {
                    input = (FormulaSequence)input;
                    ArrayList<Integer> precisions = ((FormulaSequence)input).getPrecisions(table);
                    for(Integer inputPrecision : precisions)
                    {
                        if(inputPrecision > precision || inputPrecision == -1)
                            precision = inputPrecision;
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
                    {
                        if(formAtom.getPrecision() > precision || formAtom.getPrecision() == -1)
                            precision = formAtom.getPrecision();
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                // Only cells without a calendar format affect the precision.
                                // Date-valued cells are ignored here.
                                if(cell.getFormCal() == null)
                                {
                                    if(cell.getPrecision() > precision || cell.getPrecision() == -1)
                                        precision = cell.getPrecision();
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        if(cell.getPrecision() > precision || cell.getPrecision() == -1)
                                            precision = cell.getPrecision();
                                    }
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    if(((FormulaFunction)input).getPrecision() > precision || ((FormulaFunction)input).getPrecision() == -1)
                        precision = ((FormulaFunction)input).getPrecision();
                }
            }
            return precision;
        }
        /**
         * This returns true at the first qualifying input that uses exponent notation. Text and
         * boolean atoms never count.
         */
        private boolean gatherInputExponents(Table table)
        {
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    FormulaAtom formAtom = (FormulaAtom)input;
                    if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER && formAtom.getUseExponent())
                        return true;
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                if(cell.getFormCal() == null)
                                {
                                    if(((FormulaCell)input).getUseExponent())
                                        return true;
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    if(cell.getFormCal() == null)
                                    {
                                        // The exponent flag belongs to the region reference, not
                                        // to each cell. It counts once any cell in the region
                                        // qualifies.
                                        if(((FormulaRegion)input).getUseExponent())
                                            return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    if(((FormulaFunction)input).getUseExponent())
                        return true;
                }
            }
            // There are no inputs, or none uses exponent notation.
            return false;
        }
        /**
         * Atoms add a null placeholder so that ftnCalMin and ftnCalMax see a non-date input.
         * Sequences and signs add nothing, so this list need not line up with gatherInputNums.
         */
        private List<FormattedCalendar> gatherInputFormCals(Table table)
        {
            List<FormattedCalendar> inputs = new ArrayList<FormattedCalendar>();
            for(FormulaElement input : mSequences)
            {
                if(input.getClass().getSimpleName().equals("FormulaAtom"))
                {
                    inputs.add(null);
                }
                else if(input.getClass().getSimpleName().equals("FormulaCell"))
                {
                    if(table != null)
                    {
                        int[] coord = ((FormulaCell)input).getCoord();
                        if(coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
                        {
                            Cell cell = table.getCell(coord[0], coord[1], false);
                            if(cell != null &&
                               (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                            {
                                inputs.add(cell.getFormCal());
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaRegion"))
                {
                    if(table != null)
                    {
                        int[] bounds = ((FormulaRegion)input).getBounds();
                        int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);  
                        int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
                        for(int row = bounds[0]; row <= boundsBottom; ++row)
                        {
                            for(int col = bounds[1]; col <= boundsRight; ++col)
                            {
                                Cell cell = table.getCell(row, col, false);
                                if(cell != null &&
                                   (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD))
                                {
                                    inputs.add(cell.getFormCal());
                                }
                            }
                        }
                    }
                }
                else if(input.getClass().getSimpleName().equals("FormulaFunction"))
                {
                    FormulaFunction ftn = (FormulaFunction)input;
                    ftn.evaluate(table);
                    inputs.add(((FormulaExpression)input).mFormCal);
                }
            }
            return inputs;
        }
        private double ftnNumMin(List<Double> nums)
        {
            double min;
            // An empty input gives 0 rather than an error.
            if(nums.isEmpty())
                min = 0;
            else
            {
                min = nums.get(0);
                for(Double num : nums)
                {
                    // Once a NaN is taken, no later number compares below it. Any NaN input
                    // therefore makes the result NaN.
                    if(num < min || num.isNaN())
                        min = num;
                }
            }
            return min;
        }
        /**
         * If the first entry is null, the result is null. A null met later stops the scan and
         * returns the earliest date found so far.
         */
        private FormattedCalendar ftnCalMin(List<FormattedCalendar> cals)
        {
            FormattedCalendar min;
            if(cals.isEmpty())
                min = null;
            else
            {
                min = cals.get(0);
                if(min != null)
                {
                    for(FormattedCalendar cal : cals)
                    {
                        if(cal != null)
                        {
                            if(cal.mGC.before(min.mGC))
                                min = cal;
                        }
                        else
                            return min;
                    }
                }
            }
            return min;
        }
        
        private double ftnNumMax(List<Double> nums)
        {
            double max;
            if(nums.isEmpty())
                max = 0;
            else
            {
                max = nums.get(0);
                for(Double num : nums)
                {
                    // As in ftnNumMin, any NaN input makes the result NaN.
                    if(num > max || num.isNaN())
                        max = num;
                }
            }
            return max;
        }
        /**
         * The null handling mirrors ftnCalMin. A null first entry gives null, and a later null
         * ends the scan early with the latest date so far.
         */
        private FormattedCalendar ftnCalMax(List<FormattedCalendar> cals)
        {
            FormattedCalendar max;
            if(cals.isEmpty())
                max = null;
            else
            {
                max = cals.get(0);
                if(max != null)
                {
                    for(FormattedCalendar cal : cals)
                    {
                        if(cal != null)
                        {
                            if(cal.mGC.after(max.mGC))
                                max = cal;
                        }
                        else
                            return max;
                    }
                }
            }
            return max;
        }
        
        private double ftnSum(List<Double> nums)
        {
            double sum = 0;
            for(Double num : nums)
                sum += num;
            return sum;
        }
        private double ftnSumSq(List<Double> nums)
        {
            double sumsq = 0;
            for(Double num : nums)
                sumsq += num*num;
            return sumsq;
        }
        private double ftnProduct(List<Double> nums)
        {
            // An empty input gives 1, the identity for multiplication.
            double product = 1;
            for(Double num : nums)
                product *= num;
            return product;
        }
        private double ftnMean(List<Double> nums)
        {
            // An empty input gives 0 instead of 0/0 = NaN.
            return nums.isEmpty() ? 0 : ftnSum(nums)/nums.size();
        }
        /**
         * This is the sample variance, dividing by n - 1. For example, {1,2,3} has mean 2 and
         * squared deviations summing to 2, so 2/2 = 1. Fewer than two inputs give 0.
         */
        private double ftnVar(List<Double> nums)
        {
            if(nums.size() >= 2)
            {
                double mean = ftnMean(nums);
                double var = 0;
                for(Double num : nums)
                    var += Math.pow(num - mean, 2);
                return var/(nums.size() - 1);
            }
            else
                return 0;
        }
        private double ftnStdDev(List<Double> nums)
        {
            // This gives 0 for fewer than two inputs, following ftnVar.
            return Math.sqrt(ftnVar(nums)); 
        }
    }

    /**
     * This is the base of every formula token. Each element keeps references to its owning Cell
     * and Formula.
     */
    private abstract static class FormulaElement
    {
        public Cell mCell = null;
        public Formula mFormula = null;
        public FormulaElement(Cell cell, Formula formula) {mCell=cell; mFormula=formula;}
        /**
         * The base adds nothing to the clone. Subclasses carry their state through the constructor
         * call instead.
         */
        public FormulaElement fillClone(FormulaElement clone)
        {
            return clone;
        }
        @Override
        public abstract FormulaElement clone();
        public abstract String getDebugDescription();
        @Override
        public abstract String toString();
    }
	private static class FormulaNegSign extends FormulaElement
    {
		public FormulaNegSign(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaNegSign clone()
        {
        	// The clone shares the same Cell and Formula references; they are not copied.
        	FormulaNegSign clone = new FormulaNegSign(mCell, mFormula);
        	clone = (FormulaNegSign)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return "Neg sign";}
        @Override
        public String toString() {return "-";}
    }
	
    public enum PreferredDisplayType {UNKNOWN, NUMBER, BOOLEAN, TEXT}
    /**
     * This is a numeric literal whose value is fixed at construction, so it is always marked
     * evaluated.
     */
    private static class FormulaNumberZ extends FormulaExpression {
        public FormulaNumberZ(Cell cell, Formula formula, String text, double value, int precision, boolean useExponent, char currencySign)
        {
        	super(cell, formula);
        	// Truth is any non-zero value, so both 0.0 and -0.0 are false.
        	mValue = value; mTruth = (mValue != 0.0); mText = text; mPrecision = precision; mUseExponent = useExponent; mCurrencySign = currencySign;
        	mEvaluated = true;
        }
        @Override
        public FormulaNumberZ clone()
        {
        	FormulaNumberZ clone = new FormulaNumberZ(mCell, mFormula, mText, mValue, mPrecision, mUseExponent, mCurrencySign);
        	clone = (FormulaNumberZ)fillClone(clone);
        	return clone;
        }
        @Override
        public void evaluate(Table table)
        {
            // mEvaluated is set true in the constructor, so this always returns at once.
            if(mEvaluated) return;   //The value is set in the constructor; nothing to evaluate.
        }
        /**
         * Only the value changes. Truth stays correct because negating keeps zero as zero and
         * non-zero as non-zero.
         */
        public void negate() {mValue = -mValue;}
        @Override
        public String getDebugDescription() {return "Num: " + mValue;}
        @Override
        public String toString() {return Cell.doubleToDecimalFormattedStr(mValue, mPrecision, mUseExponent, true);}

    }
	private static class FormulaOperator extends FormulaElement
    {
        /**
         * This holds one of '^', '*', '/', '+', '-'. Any other character makes evaluate return
         * NaN.
         */
        private char mOperator = 0;
		public FormulaOperator(Cell cell, Formula formula, char operator)
        {
            super(cell, formula);
            mOperator = operator;
        }
        @Override
        public FormulaOperator clone()
        {
        	// The operator is passed through the constructor, so the clone matches the original.
        	FormulaOperator clone = new FormulaOperator(mCell, mFormula, mOperator);
        	clone = (FormulaOperator)super.fillClone(clone);
        	clone.mOperator = mOperator;
        	return clone;
        }
        public char getOperator() {return mOperator;}
        @Override
        public String getDebugDescription() {return "Op: " + toString();}
        @Override
        public String toString() {return "" + mOperator;}
        /**
         * A null operand or an unrecognised operator character gives NaN.
         */
        public Double evaluate(Double prevExpr, Double nextExpr)
        {
        	if(prevExpr != null && nextExpr != null)
        	{
	        	switch(mOperator)
	            {
	                case '^': return Math.pow(prevExpr, nextExpr);
	                case '*': return prevExpr*nextExpr;
	                // Division by zero gives NaN rather than infinity, so 1/0 evaluates to NaN.
	                case '/': return nextExpr.doubleValue() == 0.0 ? Double.NaN : prevExpr/nextExpr;
	                case '+': return prevExpr + nextExpr;
	                case '-': return prevExpr - nextExpr;
	            }
        	}
        	return Double.NaN;
        }
    }
	private static class FormulaParenClose extends FormulaElement
    {
		public FormulaParenClose(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaParenClose clone()
        {
        	FormulaParenClose clone = new FormulaParenClose(mCell, mFormula);
        	clone = (FormulaParenClose)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return toString();}
        @Override
        public String toString() {return ")";}
    }
    private static class FormulaParenOpen extends FormulaElement
    {
		public FormulaParenOpen(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaParenOpen clone()
        {
        	FormulaParenOpen clone = new FormulaParenOpen(mCell, mFormula);
        	clone = (FormulaParenOpen)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return toString();}
        @Override
        public String toString() {return "(";}
    }
	private static class FormulaPercent extends FormulaElement
    {
		public FormulaPercent(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaPercent clone()
        {
        	FormulaPercent clone = new FormulaPercent(mCell, mFormula);
        	clone = (FormulaPercent)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return "Percent";}
        @Override
        public String toString() {return "%";}
    }
	private static class FormulaPosSign extends FormulaElement
    {
		public FormulaPosSign(Cell cell, Formula formula) {super(cell, formula);}
        @Override
        public FormulaPosSign clone()
        {
        	FormulaPosSign clone = new FormulaPosSign(mCell, mFormula);
        	clone = (FormulaPosSign)super.fillClone(clone);
        	return clone;
        }
        @Override
        public String getDebugDescription() {return "Pos sign";}
        @Override
        public String toString() {return "+";}
    }
}
