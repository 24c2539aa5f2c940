/*
 * Checks the formula rules on their own and through a new table: functions typed into cells
 * against the text each cell shows, parse statuses, how references move on fills and on row or
 * column insertions, cycle marking, and how numbers are rounded and formatted. The evaluation and
 * cycle tests open a table through the shared set-up, so their cells are evaluated and drawn by a
 * live activity; the parse, shift and precision tests call the static and parse methods directly.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the spreadsheet's jobs rest on: formula parsing, evaluation, shifting, cycles, precision. */
public class FormulaRulesTest extends AppTest {

	/**
	 * Parses the text for a cell at row and col, in a 10 by 10 sheet with no table behind it, and
	 * returns only the status.
	 */
	static Formula.Status parse(String text, int row, int col) {
		return new Formula(null, new Cell(null, row, col), text).parse(null, 10, 10, row, col);
	}

	@Test
	public void functionsOfEachFamilyEvaluate() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		Table table = ssa.getTable();
		// These go into A1 to A4, so A5 stays empty for the blank-counting cases: three numbers
		// and one text.
		String[] inputs = {"4", "2.5", "-1", "hello"};
		for (int row = 0; row < inputs.length; row++)
			table.getCell(row, 0, true).setLiteralStr(inputs[row], true);
		// Worked values: AVERAGE is 5.5 / 3 = 1.8333…, SUMSQ is 16 + 6.25 = 22.25, COUNT sees
		// three numbers and COUNTA adds "hello". MOD takes the divisor's sign (-7 mod 3 = 2),
		// ROUNDDOWN goes toward zero and ROUNDUP away from it. The 40 cases fill columns B to E,
		// so the whole columns F and G are blank.
		String[][] cases = {
			// general
			{"=SQRT(A1)", "2"}, {"=ROUND(2.567,2)", "2.57"}, {"=MOD(7,3)", "1"}, {"=MOD(-7,3)", "2"}, {"=ROUNDDOWN(-2.5,0)", "-2"}, {"=ROUNDUP(-2.1,0)", "-3"}, {"=POWER(2,10)", "1024"}, {"=INT(A2)", "2"},
			// statistical; A5 is empty
			{"=SUM(A1:A3)", "5.5"}, {"=AVERAGE(A1:A3)", "1.8333333333333333"}, {"=COUNT(A1:A5)", "3"}, {"=COUNTA(A1:A5)", "4"},
			{"=COUNTBLANK(A1:A5)", "1"}, {"=COUNTA(A1)", "1"}, {"=COUNTBLANK(F:G)", "131072"}, {"=MAX(A1:A3)", "4"}, {"=SUMSQ(A1,A2)", "22.25"}, {"=ISBLANK(A4)", "FALSE"}, {"=ISBLANK(A5)", "TRUE"},
			// trigonometric
			{"=DEGREES(PI())", "180"}, {"=COS(0)", "1"}, {"=ATAN2(1,1)", "0.7853981633974483"},
			// date and time
			{"=YEAR(DATE(2010,12,25))", "2010"}, {"=TIME(22,35,16)", "10:35:16 PM"}, {"=DATE(2010,12,25)+1", "Dec 26, 2010"},
			{"=TIME(1,0,0)-TIME(0,0,59)", "0:59:01"},
			// logical
			{"=IF(A1>3,\"big\",\"small\")", "big"}, {"=AND(A1>3,A2<2)", "FALSE"}, {"=OR(A1>3,A2<2)", "TRUE"}, {"=NOT(A1>3)", "FALSE"},
			// engineering and financial
			{"=DEC2HEX(255)", "FF"}, {"=DEC2HEX(\"1.5x\")", "NaN"}, {"=BIN2DEC(1010)", "10"}, {"=PMT(0,12,1200)", "100"},
			// operators and comparisons
			{"=A1+A2", "6.5"}, {"=-A1+2^3", "4.0"}, {"=50%*A1", "2.0"}, {"=A1/0", "NaN"}, {"=\"a\"<\"b\"", "TRUE"}, {"=A1<>A2", "TRUE"},
		};
		// Case i goes to row i % 10 of column 1 + i / 10; for example case 12 lands in C3. All
		// cases are set before any is checked, so each is read from the evaluated table.
		for (int i = 0; i < cases.length; i++)
			table.getCell(i % 10, 1 + i / 10, true).setLiteralStr(cases[i][0], true);
		for (int i = 0; i < cases.length; i++)
			SpreadsheetTest.expectShown(ssa, i % 10, 1 + i / 10, cases[i][1]);
	}

	@Test
	public void parsingNamesTheProblemOfAFormula() {
		Object[][] cases = {
			{"=1+2*(3-1)", Formula.Status.GOOD}, {"1+2", Formula.Status.MISSING_START_SYMBOL},
			{"=(1+2", Formula.Status.INVALID_PARENS}, {"=\"abc", Formula.Status.UNCLOSED_STRING},
			{"=1+", Formula.Status.ILL_FORMED}, {"=1?2", Formula.Status.INVALID_SINGLE_CHAR},
			{"=FOO(1)", Formula.Status.INVALID_FUNCTION}, {"=SQRT(1,2)", Formula.Status.INVALID_NUM_FTN_ARGS},
			{"=MIN()", Formula.Status.INVALID_NUM_FTN_ARGS}, {"=A1+1", Formula.Status.CELL_CYCLE},
			{"=SUM(A1:C3)", Formula.Status.FUNCTION_CYCLE},
		};
		// Every case is parsed at A1, where "=A1+1" refers to its own cell, except the SUM case,
		// which is parsed at A2, a cell inside A1:C3.
		for (Object[] c : cases)
			assertEquals((String) c[0], c[1], parse((String) c[0], c[1] == Formula.Status.FUNCTION_CYCLE ? 1 : 0, 0));
		// Lowercase names and references are accepted, and the parsed formula prints in capitals
		// with each comparison in parentheses.
		Formula formula = new Formula(null, new Cell(null, 5, 5), "=if(a1>3,1,2)");
		formula.parse(null, 10, 10, 5, 5);
		assertEquals("=IF((A1>3),1,2)", formula.toString());
	}

	@Test
	public void referencesShiftWithFillsAndInsertions() {
		// fills and pastes: relative parts move, '$' parts stay; a reference off the sheet gives 0
		assertEquals("=B2+$B$2*D4", Formula.shiftFormula("=A1+$B$2*C3", 1, 1, 10, 10, 4, 4));
		// Two rows down and one column right: A1 becomes B3, B2 becomes C4, $A1 keeps its column
		// and becomes $A3, A$1 keeps its row and becomes B$1.
		assertEquals("=SUM(B3:C4)+$A3+B$1", Formula.shiftFormula("=SUM(A1:B2)+$A1+A$1", 2, 1, 10, 10, 9, 9));
		// Whole-row and whole-column ranges move as well: rows 2:3 become 3:4 and columns B:C
		// become C:D.
		assertEquals("=SUM(3:4)+SUM(C:D)", Formula.shiftFormula("=SUM(2:3)+SUM(B:C)", 1, 1, 10, 10, 9, 9));
		assertEquals("=A3*2", Formula.shiftFormula("=A2*2", 1, 0, 10, 10, 1, 0));	// filled onto A2 itself
		// A1 moved one row up would fall above row 1, so the whole formula becomes 0.
		assertEquals("0", Formula.shiftFormula("=A1", -1, 0, 10, 10, 9, 9));
		// row and column insertions and deletions move what lies at or past them
		assertEquals("=A1+A3+SUM(A1:A4)", Formula.expandShrinkFormula("=A1+A2+SUM(A1:A3)", 1, 0, 1, 0, 10, 10, 9, 9));
		// A count of -1 deletes that row again and gives back the first formula.
		assertEquals("=A1+A2+SUM(A1:A3)", Formula.expandShrinkFormula("=A1+A3+SUM(A1:A4)", 1, 0, -1, 0, 10, 10, 9, 9));
		// One column inserted at index 1 (column B): B1 and C1 move right, and A1:C1 grows to
		// A1:D1.
		assertEquals("=C1+D1+SUM(A1:D1)", Formula.expandShrinkFormula("=B1+C1+SUM(A1:C1)", 0, 1, 0, 1, 10, 10, 9, 9));
		// Two rows inserted at row 3 move even the absolute $A$3 to $A$5, and rows 2:4 become 2:6.
		assertEquals("=$A$5*2+SUM(2:6)", Formula.expandShrinkFormula("=$A$3*2+SUM(2:4)", 2, 0, 2, 0, 10, 10, 9, 9));
	}

	@Test
	public void cyclesAreFoundAlongChainsAndEndWhenBroken() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		Table table = ssa.getTable();
		// A1 needs B1, B1 needs C1 and C1 needs A1, so the three make one loop.
		String[] chain = {"=B1+1", "=C1+1", "=A1"};
		for (int col = 0; col < chain.length; col++)
			enter(ssa, 0, col, chain[col]);
		// Tapping a far cell ends editing, so the last entry is committed before the cells are
		// checked.
		tapCell(ssa, 5, 5);
		for (int col = 0; col < chain.length; col++) {
			// While in the loop, each cell shows its formula text in place of a value.
			SpreadsheetTest.expectShown(ssa, 0, col, chain[col]);
			assertEquals(Cell.CellType.FORMULA_GOOD_CYCLE, table.getCell(0, col, false).getCellType());
		}
		// A number in C1 breaks the loop: B1 becomes 5 + 1 = 6 and A1 becomes 6 + 1 = 7.
		enter(ssa, 0, 2, "5");
		tapCell(ssa, 5, 5);
		SpreadsheetTest.expectShown(ssa, 0, 1, "6");
		SpreadsheetTest.expectShown(ssa, 0, 0, "7");
	}

	@Test
	public void shownNumbersFollowThePrecisionRules() {
		// decimals counted from the typed text: trailing zeros dropped, exponent and '%' ignored
		assertEquals(2, Cell.numberStringPrecision("3.1400"));
		// In this case the mantissa's two written decimals are counted and the exponent plays no
		// part.
		assertEquals(2, Cell.numberStringPrecision("1.50e3"));
		assertEquals(1, Cell.numberStringPrecision("2.5%"));
		// Taken from the value rather than from text, 0.25 also has two decimals.
		assertEquals(2, Cell.numberPrecision(0.25));
		// fixed decimals round, -1 keeps every decimal, an exponent keeps one digit before the point
		assertEquals("4", Cell.doubleToDecimalFormattedStr(3.7, 0, false, true));
		assertEquals("3.50", Cell.doubleToDecimalFormattedStr(3.5, 2, false, true));
		// With -1 the sum keeps every digit of the double, including its rounding error.
		assertEquals("0.30000000000000004", Cell.doubleToDecimalFormattedStr(0.1 + 0.2, -1, false, true));
		assertEquals("1.23E3", Cell.doubleToDecimalFormattedStr(1234.5, 2, true, true));
		// The point is moved so that one nonzero digit comes before it, and the exponent changes
		// by as many places: 123.45e2 moves two places and 2 + 2 = 4.
		assertEquals("1.2345e4", Cell.cleanUpExponent("123.45e2"));
		// Here the point moves three places to the right, so the exponent drops from 5 to 2.
		assertEquals("1.23e2", Cell.cleanUpExponent("0.00123e5"));
	}
}
