package com.valdario.android.sheadspreet;

import android.util.Pair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Each function name belongs to one argument-count set, and evaluate dispatches on the first set
 * that contains it.
 */
public class Formula {
	public static final HashSet<String> mZeroArgFunctions = new HashSet<String>(Arrays.asList("PI", "TODAY", "NOW", "TRUE", "FALSE", "RAND"));
	public static final HashSet<String> mArbitraryArgFunctions = new HashSet<String>(Arrays.asList("COUNT", "COUNTA", "COUNTBLANK", "MIN", "MAX", "SUM", "SUMSQ", "PRODUCT", "AVERAGE", "VAR", "STDEV"));
	public static final HashSet<String> mDoubleArgFunctions = new HashSet<String>(Arrays.asList("LOG", "MOD", "ROUND", "ROUNDDOWN", "ROUNDUP", "POWER", "ATAN2", "AND", "OR"));
	public static final HashSet<String> mTripleArgFunctions = new HashSet<String>(Arrays.asList("IF", "PMT", "DATE", "TIME"));
	public static final HashSet<String> mHextupleArgFunctions = new HashSet<String>(Arrays.asList("DATETIME"));

	private static Logger mLogger = new Logger("Frm", true);

	private Cell mCell = null;

	private HashSet<int[]> mDependeeCoords = null;

	private abstract static class FormulaElement {
		public Cell mCell = null;
		public Formula mFormula = null;

		public FormulaElement(Cell cell, Formula formula) {
			mCell = cell;
			mFormula = formula;
		}
		public FormulaElement fillClone(FormulaElement clone) {
			return clone;
		}
		@Override public abstract FormulaElement clone();
		public abstract String getDebugDescription();
		@Override public abstract String toString();
	}

	public enum PreferredDisplayType {
		UNKNOWN,
		NUMBER,
		BOOLEAN,
		TEXT
	}

	private static class FormulaFunction extends FormulaExpression {
		private String mFunctionName = "";
		private boolean mUnknownFunctionName = false;
		
		private HashSet<int[]> mDependeeCoords = null;
		
		private ArrayList<FormulaSequence> mSequences = new ArrayList<FormulaSequence>();
		
		public FormulaFunction(Cell cell, Formula formula, String functionName, boolean unknownFunctionName) {
			super(cell, formula);
			// Names are upper-cased so that lookups in the argument-count sets ignore case.
			mFunctionName = functionName.toUpperCase();
			mUnknownFunctionName = unknownFunctionName;
			// Start with one empty sequence so the first argument has somewhere to collect;
			// finishCollectingSequences drops it again if nothing arrived, giving zero arguments
			// for calls like PI().
			mSequences.add(new FormulaSequence(mCell, mFormula, mFunctionName));
		}
		public FormulaFunction clone() {
			FormulaFunction clone = (FormulaFunction) fillClone(new FormulaFunction(mCell, mFormula, mFunctionName, mUnknownFunctionName));
			clone.mFunctionName = mFunctionName;
			clone.mUnknownFunctionName = mUnknownFunctionName;
			// ArrayList.clone is shallow, so the clone shares its FormulaSequence objects with
			// this function; it also replaces the sequence the constructor added.
			clone.mSequences = (ArrayList<FormulaSequence>) mSequences.clone();
			// The coordinate set is new, but the int[] entries in it are the same arrays as in the
			// original.
			if (mDependeeCoords != null) {
				clone.mDependeeCoords = new HashSet<int[]>();
				Iterator<int[]> iter = mDependeeCoords.iterator();
				while (iter.hasNext()) {
					clone.mDependeeCoords.add(iter.next());
				}
			}
			return clone;
		}
		public FormattedCalendar getFormCal() {
			return mFormCal;
		}
		public String getDebugDescription() {
			return "Func: " + mFunctionName;
		}
		public String toString() {
			String str = mFunctionName + "(";
			
			int i;
			FormulaElement input;
			for (i = 0; i < mSequences.size(); i++) {
				input = mSequences.get(i);
				str += input.toString();
					// The separator comes from the user preference at the time of the call, so the
					// same formula can print differently after that setting changes.
					if (i != mSequences.size() - 1 && !input.getClass().getSimpleName().equals("FormulaNegSign") && !input.getClass().getSimpleName().equals("FormulaPosSign"))
						str += PreferencesActivity.mFormulaArgumentSeparatorChar;
			}
			
			str += ")";
			// The string always holds the name plus "(" and ")", so these two characters are in
			// range; for "SUM((A1))" they are "((".
			String possibleDoubleParen = str.substring(mFunctionName.length(), mFunctionName.length() + 2);
			mLogger.v(0, "FrmFtn:toString", "possibleDoubleParen: '" + possibleDoubleParen + "'");
			//Look for redundant doubled parentheses around the arguments
			if (str.length() >= mFunctionName.length() + 2 && str.substring(mFunctionName.length(), mFunctionName.length() + 2).equals("((") && str.endsWith("))")) {
				while (true) {
					mLogger.v(0, "FrmFtn:toString", "Looking for (()) in: " + str);
					List<Pair<Integer, Integer>> parenLocs = new ArrayList<Pair<Integer, Integer>>();
					int len = str.length();
					for (i = 0; i < len; i++) {
						if (str.charAt(i) == '(') {
							parenLocs.add(new Pair<Integer, Integer>(i, -1));
						} else if (str.charAt(i) == ')') {
							for (int j = parenLocs.size() - 1; j >= 0; j--) {
								if (parenLocs.get(j).second == -1) {
									parenLocs.set(j, new Pair<Integer, Integer>(parenLocs.get(j).first, i));
									break;
								}
							}
						}
					}
					
					List<Integer> redundantParenIdxs = new ArrayList<Integer>();
					for (i = 0; i < parenLocs.size(); i++) {
						if (!parenLocs.contains(i)) {
							for (int j = i + 1; j < parenLocs.size(); j++) {
								if (!parenLocs.contains(j)) {
									if (parenLocs.get(i).first == parenLocs.get(i).first - 1 && parenLocs.get(i).second == parenLocs.get(i).second + 1) {
										redundantParenIdxs.add(j);
										break;
									}
								}
							}
						}
					}
					
					if (redundantParenIdxs.isEmpty()) {
						mLogger.v(0, "FrmFtn:toString", "No (()) found");
						break;
					} else {
						mLogger.v(0, "FrmFtn:toString", "(()) found");
						String str2 = "";
						for (i = 0; i < str.length(); i++) {
							char c = str.charAt(i);
							if (c == '(') {
								boolean skip = false;
								for (int j = 0; j < redundantParenIdxs.size(); j++) {
									if (parenLocs.get(redundantParenIdxs.get(j)).first == j) {
										skip = true;
										break;
									}
								}
								if (!skip) {
									str2 += c;
								}
							} else if (c == ')') {
								boolean skip = false;
								for (int j = 0; j < redundantParenIdxs.size(); j++) {
									if (parenLocs.get(redundantParenIdxs.get(j)).second == j) {
										skip = true;
										break;
									}
								}
								if (!skip) {
									str2 += c;
								}
							} else {
								str2 += c;
							}
						}
					}
				}
			}

			mLogger.v(0, "FrmFtn:toString", "Final str: " + str);
			
			return str;
		}
		public List<FormulaSequence> getSequences() {
			return mSequences;
		}
		/**
		 * Assumes at least one sequence; after finishCollectingSequences has removed the only one,
		 * this throws IndexOutOfBoundsException.
		 */
		public FormulaSequence getLastSequence() {
			return mSequences.get(mSequences.size() - 1);
		}
		public HashSet<int[]> getDependees(Table table) {
			//Collect the dependee coordinates of all inputs once, then reuse the memoized set
			if (mDependeeCoords == null) {
				mDependeeCoords = new HashSet<int[]>();
				
				for (FormulaElement input : mSequences) {
					if (input.getClass().getSimpleName().equals("FormulaSequence")) {
						HashSet<int[]> dependees = ((FormulaSequence) input).getDependeeCoords(table);
						Iterator<int[]> iter = dependees.iterator();
						while (iter.hasNext()) {
							int[] input2 = iter.next();
							if (!mDependeeCoords.contains(input2))
								mDependeeCoords.add(input2);
						}
					} else if (input.getClass().getSimpleName().equals("FormulaCell")) {
						int[] coords = ((FormulaCell) input).getCoord();
						if (!mDependeeCoords.contains(coords))
							mDependeeCoords.add(coords);
					} else if (input.getClass().getSimpleName().equals("FormulaRegion")) {
						// Without a table this call returns a fresh empty set, while
						// mDependeeCoords keeps whatever was collected so far and is returned by
						// later calls.
						if (table == null)
							return new HashSet<int[]>();
						FormulaRegion region = (FormulaRegion)input;
						int[] bounds = region.getBounds();
						if (region.isRowRegion()) {
							// A whole-row region is recorded as {row, -1} and a whole-column
							// region as {-1, col}, so -1 in either slot stands for every index
							// along that axis.
							int[] coords = new int[2];
							coords[0] = bounds[0];
							coords[1] = -1;
							if (!mDependeeCoords.contains(coords))
								mDependeeCoords.add(coords);
						} else if (region.isColumnRegion()) {
							int[] coords = new int[2];
							coords[0] = -1;
							coords[1] = bounds[1];
							if (!mDependeeCoords.contains(coords))
								mDependeeCoords.add(coords);
						} else {
							// Bounds are {top, left, bottom, right}, inclusive on both ends;
							// bounds {1, 2, 2, 3} yield the four coordinates (1,2), (1,3), (2,2),
							// (2,3).
							for (int r = bounds[0]; r <= bounds[2]; r++) {
								for (int c = bounds[1]; c <= bounds[3]; c++) {
									int[] coords = new int[2];
									coords[0] = r;
									coords[1] = c;
									if (!mDependeeCoords.contains(coords))
										mDependeeCoords.add(coords);
								}
							}
						}
					} else if (input.getClass().getSimpleName().equals("FormulaFunction")) {
						HashSet<int[]> dependees = ((FormulaFunction) input).getDependees(table);
						Iterator<int[]> iter = dependees.iterator();
						while (iter.hasNext()) {
							int[] input2 = iter.next();
							if (!mDependeeCoords.contains(input2))
								mDependeeCoords.add(input2);
						}
					}
				}
			}
			return mDependeeCoords;
		}
		public FormulaSequence addSequence() {
			mSequences.add(new FormulaSequence(mCell, mFormula, mFunctionName));
			return getLastSequence();
		}
		/**
		 * Only a single empty sequence is removed; an empty sequence among several arguments is
		 * kept.
		 */
		public void finishCollectingSequences() {
			if (mSequences.size() == 1 && mSequences.get(0).getElements().isEmpty())
				mSequences.remove(0);
		}
		@Override public void evaluate(Table table) {
			// Results are cached until mEvaluated is cleared; every field is reset first so
			// nothing from a previous evaluation leaks through.
			if (!mEvaluated) {
				mValue = null;
				mPrecision = -2;
				mUseExponent = false;

				if (!mUnknownFunctionName) {
					if (mZeroArgFunctions.contains(mFunctionName)) {
						evaluateAsZeroInput();
					} else if (mSingleArgFunctions.contains(mFunctionName)) {
						evaluateAsSingleInput(table);
					} else if (mArbitraryArgFunctions.contains(mFunctionName)) {
						evaluateAsArbitraryInput(table);
					} else if (mDoubleArgFunctions.contains(mFunctionName)) {
						evaluateAsDoubleInput(table);
					} else if (mTripleArgFunctions.contains(mFunctionName)) {
						evaluateAsTripleInput(table);
					} else if (mHextupleArgFunctions.contains(mFunctionName)) {
						evaluateAsHextupleInput(table);
					}
					//Take the first currency sign found among the direct cell and region inputs
					mCurrencySign = 0;
					for (FormulaElement input : mSequences) {
						if (input.getClass().getSimpleName().equals("FormulaCell") || input.getClass().getSimpleName().equals("FormulaRegion")) {
							((FormulaExpression)input).evaluate(table);
							char currencySign = ((FormulaExpression)input).mCurrencySign;
							if (currencySign != 0) {
								mCurrencySign = currencySign;
								break;
							}
						}
					}
				}
				
				// Set even for unknown function names, which keep the null value and are not
				// evaluated again.
				mEvaluated = true;
			}
		}
		/**
		 * Returns null for empty, out-of-range or non-numeric cells, NaN when there is no table,
		 * and positive infinity for text atoms, so callers must tell all three apart from numbers.
		 */
		private Double getOneInput(FormulaElement elm, Table table) {
			((FormulaExpression)elm).evaluate(table);
			Double toAdd = null;
			if (elm.getClass().getSimpleName().equals("FormulaSequence")) {
				toAdd = ((FormulaExpression)elm).getNumericalValue(table);
			} else if (elm.getClass().getSimpleName().equals("FormulaAtom")) {
				FormulaAtom formAtom = (FormulaAtom)elm;
				if (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
					toAdd = formAtom.getNumericalValue(table);
				} else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) {
					// Booleans count as numbers, with TRUE as 1.0 and FALSE as 0.0.
					toAdd = formAtom.getTruth(table) ? 1.0 : 0.0;
				} else if (formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
					//Text is marked with positive infinity
					toAdd = Double.POSITIVE_INFINITY;
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaCell")) {
				if (table == null) {
					toAdd = Double.NaN;
				} else {
					int[] coord = ((FormulaCell)elm).getCoord();
					// Only the upper bounds are checked against the table size.
					if (coord[0] >= table.getNumRows() || coord[1] >= table.getNumCols()) {
						toAdd = null; //Out of range, so treat as empty
					} else {
						Cell cell = table.getCell(coord[0], coord[1], false);
						if (cell != null) {
							if (cell.getCellType() != Cell.CellType.NUMBER && cell.getCellType() != Cell.CellType.FORMULA_GOOD) {//Blank, text and errors
								toAdd = null;
							} else {
								toAdd = cell.getNum();
							}
						}
					}
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaRegion")) {
				if (table == null) {
					toAdd = Double.NaN;
				} else {
					int[] bounds = ((FormulaRegion)elm).getBounds();
					// A region contributes only its top-left cell here, at bounds[0] and
					// bounds[1].
					if (bounds[0] >= table.getNumRows() || bounds[1] >= table.getNumCols()) {
						toAdd = null; //Out of range, so skip
					} else {
						Cell cell = table.getCell(bounds[0], bounds[1], false);
						if (cell != null) {
							if (cell.getCellType() != Cell.CellType.NUMBER && cell.getCellType() != Cell.CellType.FORMULA_GOOD) {//Blank, text and errors
								toAdd = null;
							} else {
								toAdd = cell.getNum();
							}
						}
					}
				}
			} else if (elm.getClass().getSimpleName().equals("FormulaFunction")) {
				return ((FormulaExpression)elm).getNumericalValue(table);
			}
			return toAdd;
		}

		
		private void evaluateAsZeroInput() {
			if (mFunctionName.equals("PI")) {
				mValue = Math.PI;
				mPrecision = -1;
				mUseExponent = false;
			} else if (mFunctionName.equals("TODAY")) {
				mPrecision = -2;
				mUseExponent = false;
				GregorianCalendar cal = new GregorianCalendar();
				// Rebuild the calendar from year, month and day alone so the time of day is zero;
				// MONTH is zero-based both when read and when passed back in.
				int year = cal.get(GregorianCalendar.YEAR);
				int month = cal.get(GregorianCalendar.MONTH);
				int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
				cal = new GregorianCalendar(year, month, day);
				mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE, cal);
				mValue = mFormCal.getNumericalValue();
			} else if (mFunctionName.equals("NOW")) {
				mPrecision = -2;
				mUseExponent = false;
				// Unlike TODAY, the current time of day is kept.
				mFormCal = new FormattedCalendar(FormattedCalendar.Format.DATE_TIME, new GregorianCalendar());
				mValue = mFormCal.getNumericalValue();
			} else if (mFunctionName.equals("TRUE")) {
				mValue = 1.0;
				mText = "TRUE";
				mPrecision = -2;
				mUseExponent = false;
				mTruth = true;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			} else if (mFunctionName.equals("FALSE")) {
				mValue = 0.0;
				mText = "FALSE";
				mPrecision = -2;
				mUseExponent = false;
				mTruth = false;
				mPreferredDisplayType = PreferredDisplayType.BOOLEAN;
			} else if (mFunctionName.equals("RAND")) {
				// A new random number is drawn only when the formula asks for it; otherwise mValue
				// stays at the null set in evaluate.
				if (mFormula.getRevaluateRand())
					mValue = Math.random();
				mPrecision = -1;
				mUseExponent = false;
			}
		}
	}
}
