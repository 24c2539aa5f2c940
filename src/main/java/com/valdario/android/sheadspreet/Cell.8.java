package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Cell {
    private SpreadSheetActivity mOwner = null;
    private CellAppearance mAppearance = null;

    private int mRow = -1;
    private int mCol = -1;

    private boolean mLocked = false;

    private String mLiteralStr = ""; ///< The raw string stored in the cell (user formatting will alter the displayed string)
    private String mEvaluatedStr = ""; ///< The evaluated string of a formula
    private Formula mFormula = null; ///< The calculation engine of the formula (null if the cell isn't a formula)
    private Double mNum = null; ///< The double value of the evaluation, whether literal or formula derived and whether in the usual range or inf or NaN
    private Formula.FormattedCalendar mFormCal = null; ///< The calendar value of the cell together with its format

    private int mFormatPrecision = -1; ///< The number of decimal places used to render the number (-1 means show as many as needed)
    private int mImplicitPrecision = 0; ///< The number of decimal places implied by the literal or evaluated number

    private boolean mNumDateDirty = false;
    private boolean mBitmapDirty = true;

    private CellType mCellType = CellType.TEXT;

    private Formula.PreferredDisplayType mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
    private Format mFormat = Format.NONE;

    private HashSet<Cell> mFormulaDependees = new HashSet<Cell>(); ///< The cells that influence the formula
    private HashSet<Cell> mFormulaDependers = new HashSet<Cell>(); ///< The cells that are influenced by the formula

    private String mSerialization = "";


    // Reads one tab-separated cell record
    public void fromString_ffv_8(int ffv, String cellStr, Table table, int numRows, int numCols, int row, int col) {
        // Parses one cell record whose tab-separated fields come in this fixed order: locked,
        // literal, evaluated, format precision, implicit precision, serif, bold, italic, text
        // size, auto color, fg color, bg color, cell type, format, number, calendar format,
        // calendar, dependees, dependers. Each step computes the next field's index before reading
        // its own.
        String[] params = cellStr.split("\t");

        int lockedIdx = 0;
        List<int[]> dependeeCoords = new ArrayList<int[]>();
        // Any failure, such as a missing field or a non-integer, ends field reading. Fields
        // already read are kept and the rest keep their previous values, but the post-processing
        // below still runs.
        try {
            int literalIdx = lockedIdx + 1;
            // Any value other than "0" marks the cell locked.
            mLocked = !params[lockedIdx].equals("0");

            int evaluatedIdx = literalIdx + 1;
            mLiteralStr = params[literalIdx].trim();
            detectLeadingCurrencySign();

            int formatPrecisionIdx = evaluatedIdx + 1;
            mEvaluatedStr = params[evaluatedIdx].trim();
            if (mEvaluatedStr.length() == 0) {
                mEvaluatedStr = "";
            }

            int implicitPrecisionIdx = formatPrecisionIdx + 1;
            mFormatPrecision = Integer.parseInt(params[formatPrecisionIdx]);

            int serifIdx = implicitPrecisionIdx + 1;
            mImplicitPrecision = Integer.parseInt(params[implicitPrecisionIdx]);

            int boldIdx = serifIdx + 1;
            boolean serif = Integer.parseInt(params[serifIdx]) != 0 ? true : false;

            int italicIdx = boldIdx + 1;
            boolean bold = Integer.parseInt(params[boldIdx]) != 0 ? true : false;

            int textSizeIdx = italicIdx + 1;
            boolean italic = Integer.parseInt(params[italicIdx]) != 0 ? true : false;

            int autoColorIdx = textSizeIdx + 1;
            int textSize = Integer.parseInt(params[textSizeIdx]);

            int fgColorIdx = autoColorIdx + 1;
            boolean autoColor = Integer.parseInt(params[autoColorIdx]) != 0 ? true : false;

            int bgColorIdx = fgColorIdx + 1;
            Integer fgColor = Integer.parseInt(params[fgColorIdx]);

            int cellTypeIdx = bgColorIdx + 1;
            Integer bgColor = Integer.parseInt(params[bgColorIdx]);

            // With auto color set, the stored colors are still parsed but are replaced by null
            // before being applied.
            if (autoColor) {
                fgColor = null;
                bgColor = null;
            }
            mAppearance.setStyle(null, serif, bold, italic, textSize, fgColor, bgColor);

            int formatIdx = cellTypeIdx + 1;
            // Codes 0 to 6 map explicitly to cell types, so the file meaning does not depend on
            // enum order. An unknown code leaves mCellType unchanged.
            switch (Integer.parseInt(params[cellTypeIdx])) {
            case 0:
                mCellType = CellType.TEXT;
                break;
            case 1:
                mCellType = CellType.NUMBER;
                break;
            case 2:
                mCellType = CellType.FORMULA_GOOD;
                break;
            case 3:
                mCellType = CellType.FORMULA_INVALID_FUNCTION;
                break;
            case 4:
                mCellType = CellType.FORMULA_GOOD_CYCLE;
                break;
            case 5:
                mCellType = CellType.FORMULA_INVALID_NUM_FTN_ARGS;
                break;
            case 6:
                mCellType = CellType.FORMULA_BAD;
                break;
            }

            if (mCellType == CellType.TEXT) {
                mPreferredDisplayType = Formula.PreferredDisplayType.TEXT;
            } else if (mCellType == CellType.NUMBER) {
                mPreferredDisplayType = Formula.PreferredDisplayType.NUMBER;
            } else {
                mPreferredDisplayType = Formula.PreferredDisplayType.UNKNOWN;
            }

            int numIdx = formatIdx + 1;
            switch (Integer.parseInt(params[formatIdx])) {
            case 0:
                mFormat = Format.NONE;
                break;
            case 1:
                mFormat = Format.NUMCURR;
                break;
            case 2:
                mFormat = Format.UNIX_DATE;
                break;
            case 3:
                mFormat = Format.UNIX_TIME;
                break;
            case 4:
                mFormat = Format.UNIX_DATE_TIME;
                break;
            }

            int calFormatIdx;
            // The number field is read only for NUMBER and FORMULA_GOOD, but its slot is consumed
            // for every type.
            if (mCellType == CellType.NUMBER || mCellType == CellType.FORMULA_GOOD) {
                calFormatIdx = numIdx + 1;
                String numStr = params[numIdx].trim();
                if (numStr.length() > 0) {
                    // The number is stored as the raw bits of the double
                    long numDoubleVal = Long.parseLong(numStr);
                        // The field holds the double's raw bits, so NaN and infinities survive
                        // exactly. For example, "4607182418800017408" loads as 1.0.
                        mNum = Double.longBitsToDouble(numDoubleVal);
                } else {
                    mNum = null;
                }
            } else {
                // The number field is skipped for other cell types
                calFormatIdx = numIdx + 1;
            }

            // The calendar format is always read, but it is used only when the calendar string
            // that follows is non-empty.
            int calIdx = calFormatIdx + 1;
            String calFormatStr = params[calFormatIdx].trim();

            int dependeesIdx = calIdx + 1;
            String calStr = params[calIdx].trim();
            if (calStr.length() > 0) {
                mFormCal = new Formula.FormattedCalendar(calFormatStr, calStr);
            } else {
                mFormCal = null;
            }

            int dependersIdx = dependeesIdx + 1;
            String[] dependees = params[dependeesIdx].split(";");
            int commaPos;
            String rowStr;
            String colStr;
            Cell cell;
            // Entries look like "3,4;5,6", and a lone " " marks an empty list. Coordinates outside
            // the current row and column counts are dropped.
            for (String coord : dependees) {
                if (coord.equals(" "))
                    break;
                commaPos = coord.indexOf(',');
                rowStr = coord.substring(0, commaPos);
                colStr = coord.substring(commaPos + 1, coord.length());
                int otherCellRow = Integer.parseInt(rowStr);
                int otherCellCol = Integer.parseInt(colStr);
                if (otherCellRow < numRows && otherCellCol < numCols) { // Restrict formula links to the current number of rows and columns
                    if (otherCellRow != -1 && otherCellCol != -1) {
                        // A referenced cell that is not found without the create flag is
                        // registered with the table as a pending dependee of this cell.
                        if (table.getCell(otherCellRow, otherCellCol, false) == null) { // Cell doesn't exist yet
                            table.addDepender(otherCellRow, otherCellCol, this);
                        }
                    }
                    cell = table.getCell(otherCellRow, otherCellCol, true);
                    if (cell != null) {
                        mFormulaDependees.add(cell);
                        if (!cell.mFormulaDependers.contains(this))
                            cell.mFormulaDependers.add(this);
                    }
                }
                // Coordinates containing -1 skip the check above and are always registered here,
                // so each coordinate is registered at most once.
                if (otherCellRow == -1 || otherCellCol == -1) {
                    table.addDepender(otherCellRow, otherCellCol, this);
                }
            }
            // Coordinates come from the set, not the file, so duplicates are collapsed and the
            // order follows set iteration.
            for (Cell dependee : mFormulaDependees) {
                dependeeCoords.add(dependee.getCoord());
            }

            int nextIdx = dependersIdx + 1;
            String[] dependers = params[dependersIdx].split(";");
            // Depender links are made only for in-range cells. Both sides of each link are updated
            // so the two sets stay mirror images.
            for (String coord : dependers) {
                if (coord.equals(" "))
                    break;
                commaPos = coord.indexOf(',');
                rowStr = coord.substring(0, commaPos);
                colStr = coord.substring(commaPos + 1, coord.length());
                int otherCellRow = Integer.parseInt(rowStr);
                int otherCellCol = Integer.parseInt(colStr);
                if (otherCellRow < numRows && otherCellCol < numCols) { // Restrict formula links to the current number of rows and columns
                    cell = table.getCell(otherCellRow, otherCellCol, true);
                    if (cell != null) {
                        mFormulaDependers.add(cell);
                        if (!cell.mFormulaDependees.contains(this)) {
                            cell.mFormulaDependees.add(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        if (mCellType == CellType.TEXT) {
            postAnalyzeText();
        } else if (mCellType == CellType.NUMBER) {
            char currencySign = getCurrencySign();
            boolean isPercentage = getIsPercentage();
            try {
                double num;
                // A percentage literal loses its last character and is divided by 100, so "50%"
                // gives 0.5.
                if (currencySign != 0) {
                    num = parseDouble(mLiteralStr);
                } else if (isPercentage) {
                    num = parseDouble(mLiteralStr.substring(0, mLiteralStr.length() - 1)) / 100.0;
                } else {
                    num = parseDouble(mLiteralStr);
                }

                // For literal numbers the parsed literal replaces any stored number bits, and the
                // evaluated string is cleared.
                mFormula = null;
                mEvaluatedStr = null;
                mNum = new Double(num);
            } catch (NumberFormatException nfe) {
                Write.writeErrLog("Failed to parse literal string as number: '" + mLiteralStr + "'", nfe);
                mOwner.showExceptionError("File corruption detected while reading cell as literal number. The number will be converted to negative infinity so you can find it in the table. Please consider contacting or emailing the error log to the developer.", nfe);
                // Negative infinity is used so the unreadable cell can be found in the table.
                mNum = new Double(Double.NEGATIVE_INFINITY);
            }
        } else if (mCellType == CellType.FORMULA_GOOD || mCellType == CellType.FORMULA_INVALID_FUNCTION || mCellType == CellType.FORMULA_GOOD_CYCLE || mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD) {
            mFormula = new Formula(mOwner, this, mLiteralStr);
            mFormula.setDependeeCoords(dependeeCoords);
            if (mFormula.quickScanForUnknownFunctions()) {
                List<String> unknownfunctions = mFormula.getUnknownFunctions();
                mOwner.notifyOfUnknownFunctions(unknownfunctions);
            }
            if (mCellType == CellType.FORMULA_INVALID_NUM_FTN_ARGS || mCellType == CellType.FORMULA_BAD) {
                // In version 3 files, formulas with absolute cell refs are not reported
                if (ffv != 3 || !mFormula.containsAbsoluteCellRefs())
                    mOwner.notifyOfBadFormulas();
                // Warns when the literal holds ';' or '.' while the current preferences use a
                // different argument separator or decimal character.
                if ((PreferencesActivity.mFormulaArgumentSeparatorChar != ';' && mLiteralStr.contains(";")) ||
                        (PreferencesActivity.mDecimalChar != '.' && mLiteralStr.contains(".")))
                    mOwner.notifyOfWrongFormulaSeparators();
            }
            // A stored "Evaluating..." string means evaluation had not finished when the file was
            // saved, so the cell is queued for recalculation.
            if (mFormula.requiresUpdateOnOpen(ffv) || mEvaluatedStr.startsWith("Evaluating...")) {
                mNumDateDirty = true;
                mOwner.notifyOfDirtyCell(this);
            }
            if (mCellType != CellType.FORMULA_GOOD) {
                mNum = null;
            }
        }

        drawText();

        // The dirty flag is cleared only after the owner has been notified. The bitmap is always
        // marked for redraw.
        mNumDateDirty = false;
        mBitmapDirty = true;
        // Both capitalizations get an "f" appended, so "Evaluating..." becomes "Evaluating...f".
        // This happens after the dirty check above, which still matches the prefix.
        if (mEvaluatedStr != null && mEvaluatedStr.startsWith("Evaluating...")) {
            mEvaluatedStr = new StringBuilder(mEvaluatedStr).append("f").toString();
        } else if (mEvaluatedStr != null && mEvaluatedStr.startsWith("evaluating...")) {
            mEvaluatedStr = new StringBuilder(mEvaluatedStr).append("f").toString();
        }

        // For file format versions 3 and 4 the loaded string is reused as the serialization
        if (PreferencesActivity.mFileFormatVersion == 3 || PreferencesActivity.mFileFormatVersion == 4) {
            mSerialization = cellStr;
        } else {
            initSerialization();
        }
    }


    /**
     * Orders cells by content with cells whose literal is empty placed after all others. The
     * identical object compares as 0.
     */
    public static class CellContentIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i;

            if (o1 == o2) {
                i = 0;
            } else {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;
                // Empty cells sort last
                if (c1.getLiteralStr().equals("")) {
                    i = 1;
                } else if (c2.getLiteralStr().equals("")) {
                    i = -1;
                } else {
                    i = compareCells(c1, c2);
                }
            }

            return i;
        }
    }

    /**
     * Only non-empty cells are reversed, by swapping the arguments. Empty cells still sort last.
     */
    public static class CellContentDecComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i;

            if (o1 == o2) {
                i = 0;
            } else {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;
                // Empty cells sort last
                if (c1.getLiteralStr().equals("")) {
                    i = 1;
                } else if (c2.getLiteralStr().equals("")) {
                    i = -1;
                } else {
                    i = compareCells(c2, c1);
                }
            }

            return i;
        }
    }

    /**
     * Compares rows only, so cells in the same row compare equal and a stable sort keeps their
     * existing order.
     */
    public static class CellRowIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i = 0;

            if (o1 != o2) {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;

                if (c1.mRow != c2.mRow) {
                    i = c1.mRow < c2.mRow ? -1 : 1;
                }
            }
            return i;
        }
    }

    /**
     * Compares columns only, so cells in the same column compare equal.
     */
    public static class CellColIncComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int i = 0;

            if (o1 != o2) {
                Cell c1 = (Cell)o1;
                Cell c2 = (Cell)o2;

                if (c1.mCol != c2.mCol) {
                    i = c1.mCol < c2.mCol ? -1 : 1;
                }
            }
            return i;
        }
    }

    public enum CellType {
        TEXT, /// String value
        NUMBER, /// Literal double value, no formula
        FORMULA_GOOD, /// A formula
        FORMULA_INVALID_FUNCTION, /// A formula with a function that doesn't exist
        FORMULA_GOOD_CYCLE, /// A good formula that is part of a reference cycle
        FORMULA_INVALID_NUM_FTN_ARGS, /// A formula with a bad function argument count
        FORMULA_BAD, /// A bad formula
    }

    public enum Format {
        NONE,
        NUMCURR,
        UNIX_DATE,
        UNIX_TIME,
        UNIX_DATE_TIME,
    }

    public enum Frame {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        ALL,
    }

    public enum FrameType {
        DEPENDEE,
    }

    public enum FunctionParse {
        UNKNOWN,
        BAD,
        GOOD,
    }
}
