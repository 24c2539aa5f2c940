package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Formula
{
	/**
	 * Base of every formula part. It carries the cell it belongs to and the owning formula.
	 */
	private abstract static class FormulaElement
	{
		public FormulaElement(Cell cell, Formula formula)
		{
			mCell = cell;
			mFormula = formula;
		}

		@Override
		public abstract FormulaElement clone();

		public abstract String getDebugDescription();

		@Override
		public abstract String toString();

		/**
		 * The base class copies no fields into the new object and returns it unchanged.
		 */
		public FormulaElement fillClone(FormulaElement newObj)
		{
			return newObj;
		}

		public Cell mCell = null;
		public Formula mFormula = null;
	}

	private static class FormulaFunction extends FormulaExpression
	{
		/**
		 * Branches on the exact function name. Names that match nothing leave every result field
		 * as it was.
		 */
		private void evaluateAsArbitraryInput(Table table)
		{
			if (mFunctionName.equals("COUNT"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						// Dispatch compares the simple class name, so a subclass or a renamed
						// class matches no branch and adds nothing to the count.
						if (input.getClass().getSimpleName().equals("FormulaSequence"))
						{
							input = (FormulaSequence) input;
							Double d = ((FormulaSequence) input).getValue(table);
							if (d != null)
								mValue += 1;
						}
						else if (input.getClass().getSimpleName().equals("FormulaAtom"))
						{
							FormulaAtom formAtom = (FormulaAtom) input;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
								mValue += 1.0;
						}
						else if (input.getClass().getSimpleName().equals("FormulaCell"))
						{
							if (table != null)
							{
								int[] coord = ((FormulaCell) input).getCoord();
								// A reference outside the table, or to an empty cell, is skipped
								// rather than treated as an error.
								if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
								{
									Cell cell = table.getCell(coord[0], coord[1], false);
									if (cell != null)
									{
										if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
											mValue += 1.0;
										else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE || cell.getCellType() == Cell.CellType.FORMULA_BAD)
										{
											// A referenced cell in a cycle or holding a bad
											// formula zeroes the whole count and stops at once,
											// even after earlier inputs were counted.
											mValue = 0.0;
											return;
										}
									}
								}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								int[] bounds = ((FormulaRegion) input).getBounds();
								// Bounds are [top, left, bottom, right]. Bottom and right are
								// clipped to the table, so a region reaching past the data only
								// scans cells that exist. For example, rows 0..10 in a 5-row table
								// scan rows 0..4.
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								for (int row = bounds[0]; row <= boundsBottom; ++row)
									for (int col = bounds[1]; col <= boundsRight; ++col)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
										{
											if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
												mValue += 1.0;
											else if (cell.getCellType() == Cell.CellType.FORMULA_GOOD_CYCLE || cell.getCellType() == Cell.CellType.FORMULA_BAD)
											{
												mValue = 0.0;
												return;
											}
										}
									}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaFunction"))
							mValue += 1.0;
					}
				}
			}
			else if (mFunctionName.equals("COUNTA"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						if (input.getClass().getSimpleName().equals("FormulaSequence"))
							mValue += 1;
						else if (input.getClass().getSimpleName().equals("FormulaAtom"))
						{
							FormulaAtom formAtom = (FormulaAtom) input;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER)
								mValue += 1.0;
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN)
								mValue += 1.0;
							// Text atoms count only when non-empty. Booleans count here, unlike in
							// COUNT.
							if (formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT && formAtom.getText().length() > 0)
								mValue += 1.0;
						}
						else if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								int[] bounds = ((FormulaRegion) input).getBounds();
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								for (int row = bounds[0]; row <= boundsBottom; ++row)
									for (int col = bounds[1]; col <= boundsRight; ++col)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
											if (cell.getDisplayStr(true).length() > 0)
												mValue += 1.0;
									}
							}
						}
						else if (input.getClass().getSimpleName().equals("FormulaFunction"))
							mValue += 1;
					}
				}
			}
			else if (mFunctionName.equals("COUNTBLANK"))
			{
				mValue = 0.0;
				mPrecision = 0;
				mUseExponent = false;
				for (FormulaSequence seq : mSequences)
				{
					for (FormulaElement input : seq.getElements())
					{
						if (input.getClass().getSimpleName().equals("FormulaRegion"))
						{
							if (table != null)
							{
								FormulaRegion formulaRegion = (FormulaRegion) input;
								int[] bounds = formulaRegion.getBounds();
								int boundsBottom = Math.min(bounds[2], table.getNumRows() - 1);
								int boundsRight = Math.min(bounds[3], table.getNumCols() - 1);
								// A whole row or column counts as 65536 blanks, minus its non-empty cells
								if (formulaRegion.isRowRegion())
								{
									mValue += 65536;
									{
										int row = boundsBottom;
										for (int col = 0; col <= boundsRight; ++col)
										{
											Cell cell = table.getCell(row, col, false);
											if (cell != null)
												if (cell.getDisplayStr(true).length() > 0)
													mValue -= 1.0;
										}
									}
								}
								else if (formulaRegion.isColumnRegion())
								{
									mValue += 65536;
									int col = boundsRight;
									for (int row = bounds[0]; row <= boundsBottom; ++row)
									{
										Cell cell = table.getCell(row, col, false);
										if (cell != null)
											if (cell.getDisplayStr(true).length() > 0)
												mValue -= 1.0;
									}
								}
								else
									for (int row = bounds[0]; row <= boundsBottom; ++row)
										for (int col = bounds[1]; col <= boundsRight; ++col)
										{
											// Inside a rectangular region, a missing cell or one
											// whose display string is empty counts as blank.
											// Because of the clipping above, positions beyond the
											// table edge are not counted.
											Cell cell = table.getCell(row, col, false);
											if (cell != null)
												if (cell.getDisplayStr(true).length() > 0)
													continue;
											mValue += 1.0;
										}
							}
						}
					}
				}
			}
			else if (mFunctionName.equals("MIN"))
			{
				// A NaN numeric result makes MIN fall back to the calendar inputs. Precision is
				// then left unchanged.
				mValue = ftnNumMin(gatherInputNums(table));
				if (mValue.isNaN())
					mFormCal = ftnCalMin(gatherInputFormCals(table));
				else
					mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("MAX"))
			{
				mValue = ftnNumMax(gatherInputNums(table));
				if (mValue.isNaN())
					mFormCal = ftnCalMax(gatherInputFormCals(table));
				else
					mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("SUM"))
			{
				mValue = ftnSum(gatherInputNums(table));
				mPrecision = gatherInputPrecisions(table);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("SUMSQ"))
			{
				mValue = ftnSumSq(gatherInputNums(table));
				mPrecision = gatherInputPrecisions(table);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("PRODUCT"))
			{
				mValue = ftnProduct(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("AVERAGE"))
			{
				mValue = ftnMean(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("VAR"))
			{
				mValue = ftnVar(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("STDEV"))
			{
				mValue = ftnStdDev(gatherInputNums(table));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
		}

		private void evaluateAsDoubleInput(Table table)
		{
			// Needs at least two sequences, or get throws. If any input resolves to null, the
			// method returns and leaves every result field untouched.
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1)};
			double[] inputVals = {0.0,0.0};
			int i;
			for (i=0; i<2; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("LOG"))
			{
				// The second input is the base. For example, LOG(8, 2) = ln 8 / ln 2 = 3.
				mValue = Math.log(inputVals[0]) / Math.log(inputVals[1]);
				mPrecision = Cell.numberPrecision(mValue);
				// The exponent flag comes from the first input only, not from all inputs.
				mUseExponent = ((FormulaExpression) inputs[0]).getUseExponent();
			}
			else if (mFunctionName.equals("MOD"))
			{
				// Java % keeps the sign of the dividend, so MOD(-7, 3) gives -1, not 2.
				mValue = inputVals[0] % inputVals[1];
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUND"))
			{
				// The digit count is itself rounded, so 1.6 digits means 2.
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					// For example, ROUND(3.14159, 2): 314.159 rounds to 314, then divides to 3.14.
					// Math.round breaks ties upward, so -2.5 becomes -2.
					mValue = Math.round(inputVals[0] * scalar) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					// Negative digits round to the left of the point. For example, ROUND(1234,
					// -2): 12.34 rounds to 12, then becomes 1200.
					mValue = Math.round(inputVals[0] / scalar) * scalar;
				}
				else
				{
					mValue = new Double(Math.round(inputVals[0]));
				}
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUNDDOWN"))
			{
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					// floor moves toward negative infinity, so ROUNDDOWN(-2.5, 0) is -3. ROUNDUP
					// with ceil mirrors this.
					mValue = Math.floor(inputVals[0] * scalar) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					mValue = Math.floor(inputVals[0] / scalar) * scalar;
				}
				else
					mValue = new Double(Math.floor(inputVals[0]));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ROUNDUP"))
			{
				int precision = (int) Math.round(inputVals[1]);
				if (precision > 0)
				{
					double scalar = Math.pow(10.0, precision);
					mValue = Math.ceil(inputVals[0] * scalar) / scalar;
				}
				else if (precision < 0)
				{
					double scalar = Math.pow(10.0, -precision);
					mValue = Math.ceil(inputVals[0] / scalar) * scalar;
				}
				else
					mValue = new Double(Math.ceil(inputVals[0]));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("POWER"))
			{
				mValue = Math.pow(inputVals[0], inputVals[1]);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("ATAN2"))
			{
				// The first input is x and the second is y, the reverse of Math.atan2's order.
				mValue = Math.atan2(inputVals[1], inputVals[0]);
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = gatherInputExponents(table);
			}
			else if (mFunctionName.equals("AND"))
			{
				// -2 is the same precision value used for date, time and boolean results.
				mPrecision = -2;
				mUseExponent = false;
				// Any non-zero input is true. The result is held both as 1.0/0.0 and as the text
				// TRUE/FALSE.
				mTruth = inputVals[0] != 0.0 && inputVals[1] != 0.0;
				mText = mTruth ? "TRUE" : "FALSE";
				mValue = mTruth ? 1.0 : 0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
			else if (mFunctionName.equals("OR"))
			{
				mPrecision = -2;
				mUseExponent = false;
				mTruth = inputVals[0] != 0.0 || inputVals[1] != 0.0;
				mText = mTruth ? "TRUE" : "FALSE";
				mValue = mTruth ? 1.0 : 0.0;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			}
		}

		private void evaluateAsTripleInput(Table table)
		{
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1),mSequences.get(2)};
			double[] inputVals = {0.0,0.0,0.0};
			int i;
			for (i=0; i<3; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("IF"))
			{
				FormulaElement output;
				// All three inputs were already resolved above. A null in the branch not taken
				// still returns early without a result.
				if (inputVals[0] != 0)
					output = inputs[1];
				else
					output = inputs[2];

				((FormulaExpression) output).evaluate(table);
				// Expression outputs copy every result field. Cell and region outputs are read
				// straight from the table.
				if (output.getClass().getSimpleName().equals("FormulaSequence") || output.getClass().getSimpleName().equals("FormulaAtom") || output.getClass().getSimpleName().equals("FormulaFunction"))
				{
					mValue = ((FormulaExpression) output).mValue;
					mTruth = ((FormulaExpression) output).mTruth;
					mText = ((FormulaExpression) output).mText;
					mPrecision = ((FormulaExpression) output).mPrecision;
					mUseExponent = ((FormulaExpression) output).mUseExponent;
					mPreferredDisplayType = ((FormulaExpression) output).mPreferredDisplayType;
				}
				else if (output.getClass().getSimpleName().equals("FormulaCell"))
				{
					if (table == null)
					{
						mValue = Double.NaN;
						mTruth = null;
						mPrecision = -2;
						mUseExponent = false;
					}
					else
					{
						int[] coord = ((FormulaCell) output).getCoord();
						if (coord[0] < table.getNumRows() && coord[1] < table.getNumCols())
						{
							Cell cell = table.getCell(coord[0], coord[1], false);
							if (cell != null)
							{
								if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
								{
									mValue = cell.getNum();
									mPrecision = ((FormulaExpression) output).mPrecision;
									mUseExponent = ((FormulaExpression) output).mUseExponent;
									if (cell.getCellType() == Cell.CellType.NUMBER)
										mPreferredDisplayType = PreferredDisplayType.NUMBER;
									else
										mPreferredDisplayType = cell.getPreferredDisplayType();
								}
								else if (cell.getCellType() == Cell.CellType.TEXT)
								{
									mText = cell.getDisplayStr(true);
									// Non-empty text gets an infinite value and empty text gets 0,
									// so numeric tests can still tell them apart.
									mValue = mText.length() == 0 ? 0 : Double.POSITIVE_INFINITY;
									mPrecision = 0;
									mUseExponent = false;
									if (mText.toLowerCase().equals("true") || mText.toLowerCase().equals("false"))
										mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
									else
										mPreferredDisplayType = PreferredDisplayType.TEXT;
								}
								else
								mValue = Double.NaN;
							}
						}
					}
				}
				else if (output.getClass().getSimpleName().equals("FormulaRegion"))
				{
					if (table == null)
					{
						mValue = Double.NaN;
						mTruth = null;
						mPrecision = -2;
						mUseExponent = false;
					}
					else
					{
						int[] bounds = ((FormulaRegion) output).getBounds();
						// A region output takes only its top-left cell.
						if (bounds[0] < table.getNumRows() && bounds[1] < table.getNumCols())
						{
							Cell cell = table.getCell(bounds[0], bounds[1], false);
							if (cell != null)
							{
								if (cell.getCellType() == Cell.CellType.NUMBER || cell.getCellType() == Cell.CellType.FORMULA_GOOD)
								{
									mValue = cell.getNum();
									mPrecision = ((FormulaExpression) output).mPrecision;
									mUseExponent = ((FormulaExpression) output).mUseExponent;
									if (cell.getCellType() == Cell.CellType.NUMBER)
										mPreferredDisplayType = PreferredDisplayType.NUMBER;
									else
										mPreferredDisplayType = cell.getPreferredDisplayType();
								}
								else if (cell.getCellType() == Cell.CellType.TEXT)
								{
									mText = cell.getDisplayStr(true);
									mValue = mText.length() == 0 ? 0 : Double.POSITIVE_INFINITY;
									mPrecision = 0;
									mUseExponent = false;
									if (mText.toLowerCase().equals("true") || mText.toLowerCase().equals("false"))
										mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
									else
										mPreferredDisplayType = PreferredDisplayType.TEXT;
								}
								else
								mValue = Double.NaN;
							}
						}
					}
				}
			}
			else if (mFunctionName.equals("PMT"))
			{
				// Inputs are rate, number of periods and present value. Zero periods gives NaN. A
				// zero rate splits the value evenly: 1200 over 12 gives 100. Otherwise the payment
				// is pv*r / (1 - (1+r)^-n). For example, r=0.01, n=12, pv=1200 gives 12 / 0.11255,
				// about 106.62.
				if (inputVals[1] == 0)
					mValue = Double.NaN;
				else if (inputVals[0] == 0)
					mValue = inputVals[2] / inputVals[1];
				else
					mValue = (inputVals[2] * inputVals[0]) * (1 / (1 - 1 / Math.pow(1+inputVals[0], inputVals[1])));
				mPrecision = Cell.numberPrecision(mValue);
				mUseExponent = false;
			}
			else if (mFunctionName.equals("DATE"))
			{
				// Only the year is range-checked. Month and day go straight to GregorianCalendar.
				if (inputVals[0] < 0 || inputVals[0] > 100000)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// The month input is 1-based, while GregorianCalendar's month is 0-based,
					// hence the -1.
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE, new GregorianCalendar((int) Math.round(inputVals[0]), (int) Math.round(inputVals[1])-1, (int) Math.round(inputVals[2])));
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
			else if (mFunctionName.equals("TIME"))
			{
				if (inputVals[0] < 0 || inputVals[1] < 0 || inputVals[2] < 0)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// A time-only value is anchored on 1970-01-01 so that only the clock fields
					// vary.
					GregorianCalendar cal = new GregorianCalendar(1970, 0, 1);
					// Inputs are rounded, then wrapped, so 25 hours becomes 1 and 61.4 minutes
					// becomes 1. Negative inputs are rejected above.
					cal.set(GregorianCalendar.HOUR_OF_DAY, (int) Math.round(inputVals[0]) % 24);
					cal.set(GregorianCalendar.MINUTE, (int) Math.round(inputVals[1]) % 60);
					cal.set(GregorianCalendar.SECOND, (int) Math.round(inputVals[2]) % 60);
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.TIME, cal);
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
		}

		private void evaluateAsHextupleInput(Table table)
		{
			FormulaElement[] inputs = {mSequences.get(0),mSequences.get(1),mSequences.get(2),mSequences.get(3),mSequences.get(4),mSequences.get(5)};
			double[] inputVals = {0.0,0.0,0.0,0.0,0.0,0.0};
			int i;
			for (i=0; i<6; ++i)
			{
				Double d = getOneInput(inputs[i], table);
				if (d == null)
					return;
				else
					inputVals[i] = d;
			}

			if (mFunctionName.equals("DATETIME"))
			{
				// Needs six sequences. The year must round into 0..100000 and the clock parts must
				// not be negative. Month and day are not checked.
				if ((int) Math.round(inputVals[0]) < 0 || (int) Math.round(inputVals[0]) > 100000 || (int) Math.round(inputVals[3]) < 0 || (int) Math.round(inputVals[4]) < 0 || (int) Math.round(inputVals[5]) < 0)
				{
					mValue = Double.NaN;
					mPrecision = -2;
					mUseExponent = false;
					mFormCal = null;
				}
				else
				{
					// The clock parts wrap as in TIME, and the month is shifted to 0-based.
					mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE_TIME, new GregorianCalendar((int) Math.round(inputVals[0]), (int) Math.round(inputVals[1])-1, (int) Math.round(inputVals[2]), (int) Math.round(inputVals[3]) % 24, (int) Math.round(inputVals[4]) % 60, (int) Math.round(inputVals[5]) % 60));
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
				}
			}
		}

		private String mFunctionName = "";
		private ArrayList<FormulaSequence> mSequences = new ArrayList<FormulaSequence>();
	}

	public enum PreferredDisplayType
	{
		UNKNOWN,
		NUMBER,
		BOOLEAN,
		TEXT
	};
}
