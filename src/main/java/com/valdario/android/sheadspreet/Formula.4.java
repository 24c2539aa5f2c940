package com.valdario.android.sheadspreet;
import java.util.List;

public class Formula
{
    private static Logger mLogger = new Logger("Frm", true);
    private String mInputText = "";
    private boolean mRevaluateRand = false;
    private FormulaSequence mElms = null;

    static public enum Status
    {
        UNPARSED,
        MISSING_START_SYMBOL,
        UNCLOSED_STRING,
        INVALID_PARENS,
        INVALID_SINGLE_CHAR,
        INVALID_NUMBER,
        INVALID_CELL,
        INVALID_FUNCTION,
        INVALID_NUM_FTN_ARGS,
        CELL_OUT_OF_BOUNDS,
        CELL_CYCLE,
        FUNCTION_CYCLE,
        ILL_FORMED,
        GOOD,
    }

    /**
     * True if any token names an unknown function. Nothing is parsed or evaluated here.
     */
    public synchronized boolean quickScanForUnknownFunctions()
    {
        List<String> tokens = tokenize(mInputText);
        boolean unknownFunctionFound = false;
        for (String token : tokens)
        {
            if (isUnknownFunctionNameToken(this, token))
                unknownFunctionFound = true;
        }
        return unknownFunctionFound;
    }

    @Override
    public synchronized String toString()
    {
        // The leading '=' lets the output parse again, which the round trip in oneTest relies on.
        String str = "=";
        str += mElms.toString();
        //Strip a single pair of enclosing parentheses
        if (str.startsWith("=(") && str.endsWith(")"))
            str = "=" + str.substring(2, str.length() - 1);
        return str;
    }

    public synchronized Double evaluate(Table table)
    {
        Double val = mElms.getValue(table);
        // The flag is cleared only after getValue returns, so it stays set during this whole
        // evaluation.
        mRevaluateRand = false;
        return val;
    }

    /**
     * Parses the text, round-trips it through toString and evaluates it without a table. A null
     * expected value means the result must also be null. Mismatches are logged, not thrown. The
     * calendar is checked but not returned.
     */
    static private Object[] oneTest(String text, int dim, int selfRow, int selfCol, Status correctStatus,
                                    Double correctValue, Boolean correctTruth, String correctText, FormattedCalendar correctFormCal)
    {
        // The log tag is at most the first 20 characters; shorter texts are used whole.
        String logTag = text.substring(0, Math.min(text.length(), 20));
        Cell cell = new Cell(null, selfRow, selfCol);
        Formula formula = new Formula(null, cell, text);
        // The same dim is used for both row and column bounds.
        Status status = formula.parse(null, dim, dim, selfRow, selfCol);
        Double value = null;
        Boolean truth = null;
        String textOut = null;
        FormattedCalendar formCalOut = null;
        if (status == Status.GOOD)
        {
            //Round-trip the formula through its text form before evaluating
            String textToFormulaToText = formula.toString();
            Formula formula1 = new Formula(null, cell, textToFormulaToText);
            // The status is replaced by the reparsed one, so ERROR 2 checks the round-tripped
            // formula, not the first parse.
            status = formula1.parse(null, dim, dim, selfRow, selfCol);
            if (!MyAssert.test(status == Status.GOOD))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 1  <>  <>  <>");
            value = formula1.evaluate(null);
            truth = formula1.getTruth();
            textOut = formula1.getText();
            formCalOut = formula1.getFormCal();
        }
        // "!" marks a null in the log line.
        mLogger.v(0, logTag,
                  new StringBuilder().append(status != null ? (Object)status : "!").append(" ")
                  .append(correctStatus != null ? (Object)correctStatus : "!").append("    ")
                  .append(value != null ? (Object)value : "!").append(" ")
                  .append(correctValue != null ? (Object)correctValue : "!").append("    ")
                  .append(truth != null ? (Object)truth : "!").append(" ")
                  .append(correctTruth != null ? (Object)correctTruth : "!").append("    ")
                  .append(textOut != null ? "'" + textOut + "'" : "!").append(" ")
                  .append(correctText != null ? "'" + correctText + "'" : "!").toString());
        Double proportionalError = Double.POSITIVE_INFINITY;
        if (correctValue != null && value != null)
        {
            // Relative error: 2.0 vs 2.001 gives 0.0005, which passes the 0.001 limit. An expected
            // 0.0 has no scale, so only an exact 0.0 passes.
            proportionalError = correctValue.doubleValue() != 0.0
                    ? Math.abs(correctValue.doubleValue() - value.doubleValue()) / Math.abs(correctValue.doubleValue())
                    : value.doubleValue() != 0.0 ? Double.POSITIVE_INFINITY : 0.0;
        }
        if (!MyAssert.test(status == correctStatus))
            mLogger.v(0, logTag, "<>  <>  <>  ERROR 2  <>  <>  <>");
        if (correctValue == null)
        {
            if (!MyAssert.test(value == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 3  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(value != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 4  <>  <>  <>");
            // NaN and infinity need their own checks because the relative error is NaN for them
            // and never falls below 0.001.
            if (correctValue.isNaN())
            {
                if (!MyAssert.test(value.isNaN()))
                    mLogger.v(0, logTag, "<>  <>  <>  ERROR 5  <>  <>  <>");
            }
            else
            if (correctValue.doubleValue() == Double.POSITIVE_INFINITY)
            {
                if (!MyAssert.test(value.doubleValue() == Double.POSITIVE_INFINITY))
                    mLogger.v(0, logTag, "<>  <>  <>  ERROR 6  <>  <>  <>");
            }
            else
            if (!MyAssert.test(proportionalError < 0.001))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 7  <>  <>  <>");
        }
        if (correctTruth == null)
        {
            if (!MyAssert.test(truth == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 10  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(truth != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 11  <>  <>  <>");
            if (!MyAssert.test(truth.equals(correctTruth)))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 12  <>  <>  <>");
        }
        if (correctText == null)
        {
            if (!MyAssert.test(textOut == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 13  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(textOut != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 14  <>  <>  <>");
            if (!MyAssert.test(textOut.equals(correctText)))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 15  <>  <>  <>");
        }
        if (correctFormCal == null)
        {
            if (!MyAssert.test(formCalOut == null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 16  <>  <>  <>");
        }
        else
        {
            if (!MyAssert.test(formCalOut != null))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 17  <>  <>  <>");
            // Calendars are equal when they give the same millisecond instant.
            long time1 = correctFormCal.getTime().getTime();
            long time2 = formCalOut.getTime().getTime();
            if (!MyAssert.test(time1 == time2))
                mLogger.v(0, logTag, "<>  <>  <>  ERROR 18  <>  <>  <>");
        }
        return new Object[]{status, value, truth, textOut};
    }
}
