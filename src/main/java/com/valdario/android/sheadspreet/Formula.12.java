package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the cell this formula belongs to and the element sequence that is reduced to the cell's
 * value.
 */
public class Formula {
	private Cell mCell = null;
	private FormulaSequence mElms = null;

	/**
	 * A date or interval operand. Its value is fixed at construction, so evaluate has nothing left
	 * to do. The constructor stores the given calendar as is, and a clone is built on that same
	 * calendar object.
	 */
	private static class FormulaDate extends FormulaExpression {
		public FormulaDate(Cell cl, Formula frm, FormattedCalendar fc) {
			super(cl, frm);
			mFormCal = fc;
			mValue = mFormCal.getNumericalValue();
			mEvaluated = true;
		}
		public FormulaDate clone() {
			FormulaDate newDate = new FormulaDate(mCell, mFormula, mFormCal);
			return (FormulaDate)fillClone(newDate);
		}
		public void evaluate(Table table) {
			if(mEvaluated)
				return;
		}
		/**
		 * Moves the calendar by whole days but leaves mValue as computed at construction, so
		 * readers of the result must ask the calendar again, as the single-date case of the final
		 * reduction does.
		 */
		public void delta(int dayDelta) {
			mFormCal.mGC.add(GregorianCalendar.DAY_OF_YEAR, dayDelta);
		}
		public String getDebugDescription() {
			return "Date: "+toString();	
		}
		public String toString() {
			return mFormCal.toString();
		}
	}

	public enum PreferredDisplayType {UNKNOWN, NUMBER, BOOLEAN, TEXT};
	/**
	 * Reduces the element list in place. A first pass turns cells, functions, nested sequences and
	 * regions into atoms or dates. Later passes apply operators level by level until one element
	 * is left or a pass removes nothing.
	 */
	private static class FormulaSequence extends FormulaExpression {
		public void evaluate(Table table) {
			if(mEvaluated)
				return;
			// An empty formula yields empty text with a zero value.
			if(mElms.isEmpty()) {
				mValue = 0.0;
				mTruth = false;
				mText = "";
				mPreferredDisplayType = PreferredDisplayType.TEXT;
				mEvaluated = true;
				return;
			}
			for(int idx = 0; idx < mElms.size(); ++idx) { 
				FormulaElement formElm = mElms.get(idx);
				String elmClassName = formElm.getClass().getSimpleName();
				// Elements are matched by simple class name, so renaming any Formula* class
				// silently changes which branch handles it.
				if(!(elmClassName.equals("FormulaSequence") ||
					 elmClassName.equals("FormulaCell") ||
					 elmClassName.equals("FormulaFunction") ||
					 elmClassName.equals("FormulaRegion")))
					continue;
				if(elmClassName.equals("FormulaRegion")) {
					FormulaElement prevElm = null;
					FormulaElement nextElm = null;
					if(idx > 0)
						prevElm = mElms.get(idx-1);
					if(idx < mElms.size()-1)
						nextElm = mElms.get(idx+1);
					String prevElmClassName = "";
					if(prevElm!=null)
						prevElmClassName = prevElm.getClass().getSimpleName();
					String nextElmClassName = "";
					if(nextElm!=null)
						nextElmClassName = nextElm.getClass().getSimpleName();
					//If the enclosing function takes any number of args and the region is not adjoined with at least one operator, leave the region as it is.
					if(!(Formula.getFunctionMaxNumArgs(mEnclosingFunctionName) != Integer.MAX_VALUE) &&
					   (!prevElmClassName.equals("FormulaOperator")) &&
					   (!nextElmClassName.equals("FormulaOperator")))
						continue;
					int[] coord = mCell.getCoord();
					if(((FormulaRegion)formElm).isRowRegion())
						coord[0] = ((FormulaRegion)formElm).getRow();
					else if(((FormulaRegion)formElm).isColumnRegion())
						coord[1] = ((FormulaRegion)formElm).getCol();
					formElm = new FormulaCell(mCell, mFormula, coord[0], coord[1], false, false);
					mElms.set(idx, formElm);
					// The class name is refreshed so the cast below handles the new cell, not the
					// region.
					formElm = mElms.get(idx);
					elmClassName = formElm.getClass().getSimpleName();
				}
				FormulaExpression formExpr = (FormulaExpression)formElm;
				// No calendar means a plain value. An interval becomes a number, and any other
				// calendar value becomes a FormulaDate.
				FormattedCalendar formCal = formExpr.getFormCal(table);
				if(formCal == null) {
					Double oldWeightMaybe = formExpr.getValue();
					Boolean oldTruth = formExpr.getTruth();
					String oldText = formExpr.getText();
					PreferredDisplayType oldPdt = formExpr.getPreferredDisplayType();
					formElm = new FormulaAtom(mCell, mFormula, oldTruth, oldText, oldWeightMaybe, formExpr.mPrecision, formExpr.mUseExponent, formExpr.mCurrencySign, oldPdt);
					mElms.set(idx, formElm);
				} else if(formCal.getFormat() == FormattedCalendar.Format.INTERVAL) {
					double numericalValue = formCal.getNumericalValue();
					formElm = new FormulaAtom(mCell, mFormula, null, null, numericalValue, formExpr.mPrecision, formExpr.mUseExponent, formExpr.mCurrencySign, PreferredDisplayType.NUMBER);

					mElms.set(idx, formElm);
				} else {
					formElm = new FormulaDate(mCell, mFormula, formCal);

					mElms.set(idx, formElm);
				}
			}
			// Each pass tries every precedence level once. Stopping when the size stays the same
			// is what ends formulas that cannot be reduced.
			boolean simplificationMade = true;
			while((mElms.size() > 1) && simplificationMade) {

				simplificationMade = false;

				int sequenceLengthForChangeDetection = mElms.size();
				for(int idx = 0; idx < mElms.size(); ++idx) {
					FormulaElement formElm = mElms.get(idx);
					String elmClassName = formElm.getClass().getSimpleName();
					// Locks set in the previous pass are cleared here, so an operand blocked by a
					// then-unresolved neighbour can be combined once that neighbour has become an
					// atom.
					if(elmClassName.equals("FormulaAtom") ||
						 elmClassName.equals("FormulaDate"))
						((FormulaExpression)formElm).unlock();
				}

				// Levels: 0 unary signs, 1 percent, 2 '^', 3 '*' and '/', 4 '+' and '-', 5
				// comparators.
				for(int precedence = 0; precedence < 6; ++precedence) {

					for(int idx = 0; idx < mElms.size(); ++idx) {

						FormulaElement formElm = mElms.get(idx);
						String elmClassName = formElm.getClass().getSimpleName();

						if(precedence == 0 && elmClassName.equals("FormulaNegSign")) {

							// A sign is expected never to be the last element.
							FormulaElement nextFormElm = mElms.get(idx+1);
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if(nextElmClassName.equals("FormulaAtom")) {
								FormulaAtom formAtom = (FormulaAtom)nextFormElm;
								if( (formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) ||
									(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) ) {
									formAtom.negate();
									mElms.remove(idx);
									// Stepping idx back makes the loop visit this index again,
									// since the list has shifted left.
									--idx;
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
									// The NaN number result is this method's error form. Negating
									// text or a date produces it.
									mValue = Double.NaN;
									mFormCal = null;
									mPreferredDisplayType = PreferredDisplayType.NUMBER;
									mEvaluated = true;
									return;
								}
							} else if(nextElmClassName.equals("FormulaDate")) {
								mValue = Double.NaN;
								mFormCal = null;
								mPreferredDisplayType = PreferredDisplayType.NUMBER;
								mEvaluated = true;
								return;
							}
						}

						if(precedence == 0 && elmClassName.equals("FormulaPosSign")) {

							FormulaElement nextFormElm = mElms.get(idx+1);
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if(nextElmClassName.equals("FormulaAtom") ||
								nextElmClassName.equals("FormulaDate")) {
								// A plus sign is dropped only once its operand is resolved; before
								// that it stays in place.
								mElms.remove(idx);
								--idx;
							}
						}

						// A percent divides the preceding number by 100, so 50% gives 0.5. True%
						// gives 0.01, false% gives 0, and text% gives NaN. The result takes the
						// percent's slot.
						if(precedence == 1 && elmClassName.equals("FormulaPercent")) {

							FormulaElement prevFormElm = mElms.get(idx-1);
							String prevElmClassName = prevFormElm.getClass().getSimpleName();
							if(prevElmClassName.equals("FormulaAtom")) {
								FormulaAtom formAtom = (FormulaAtom)prevFormElm;
								if(formAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
									if(!formAtom.getLocked()) {
										double prevResolvedVal = formAtom.getValue(table);
										int prevPrecision = formAtom.getPrecision();
										double newVal = prevResolvedVal/100.0;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, newVal, prevPrecision, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN) {
									if(!formAtom.getLocked()) {
										double val = formAtom.getTruth() ? .01 : 0.0;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, val, 2, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								} else if(formAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
									if(!formAtom.getLocked()) {
										double val = Double.NaN;
										formAtom = new FormulaAtom(mCell, mFormula, null, null, val, -2, formAtom.getUseExponent(), '\0', null);
										formAtom.setPrecision(-1);
										mElms.set(idx, formAtom);
										mElms.remove(idx-1);
										--idx;
									}
								}
							} else {
								if(prevElmClassName.equals("FormulaDate")) {
									mValue = Double.NaN;
									mFormCal = null;
									mPreferredDisplayType = PreferredDisplayType.NUMBER;
									mEvaluated = true;
									return;
								} else if( !prevElmClassName.equals("FormulaParenClose") ) {
									FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
									// Locking keeps operators later in this pass from consuming
									// the operand before the percent is applied.
									prevFormExpr.lock();
								}
							}
						}

						if(precedence > 1 && elmClassName.equals("FormulaOperator")) {

							FormulaOperator formOp = (FormulaOperator)formElm;

							// Each operator is applied only at its own level. Stepping idx back
							// after a merge makes each level left-associative: 8-3-2 gives 5-2 =
							// 3, and 2^3^2 gives 64.
							if( (precedence == 2 && formOp.getOperator() == '^') ||
								(precedence == 3 && (formOp.getOperator() == '*' || formOp.getOperator() == '/') ) ||
								(precedence == 4 && (formOp.getOperator() == '+' || formOp.getOperator() == '-') ) ) {

									FormulaElement prevFormElm = mElms.get(idx-1);
									FormulaElement nextFormElm = mElms.get(idx+1);
									String prevElmClassName = prevFormElm.getClass().getSimpleName();
									String nextElmClassName = nextFormElm.getClass().getSimpleName();

									if(prevElmClassName.equals("FormulaAtom") &&
										nextElmClassName.equals("FormulaAtom") ) {

											FormulaAtom prevFormAtom = (FormulaAtom)prevFormElm;
											FormulaAtom nextFormAtom = (FormulaAtom)nextFormElm;
											if( prevFormAtom.getLocked() ||
												nextFormAtom.getLocked() )
												continue;
											Double prevExprVal = prevFormAtom.getValue();
											Double nextExprVal = nextFormAtom.getValue();

											FormulaAtom newFormAtom = evaluateOperator(formOp, prevExprVal, nextExprVal, prevFormAtom, nextFormAtom);
											if(newFormAtom == null) {
												mValue = Double.NaN;
												mFormCal = null;
												mPreferredDisplayType = PreferredDisplayType.NUMBER;
												mEvaluated = true;
												return;
											}

											mElms.set(idx, newFormAtom);

											// The right operand is removed first so that removing
											// it does not shift idx-1.
											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaAtom") &&
										nextElmClassName.equals("FormulaDate") ) {

											FormulaDate nextFormDate = (FormulaDate)nextFormElm;
											if( nextFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL &&
												(formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/' || formOp.getOperator() == '-') ) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
											}
											FormulaExpression prevAtomOrExpr = (FormulaExpression)prevFormElm;
											Double prevExprVal = prevAtomOrExpr.getValue(table);
											if(prevExprVal == null)
												prevExprVal = 0.0;

											FormulaExpression newFormElm;
											if(nextFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL) {
												if(formOp.getOperator() == '+')
													nextFormDate.delta(prevExprVal.intValue());
												else if(formOp.getOperator() == '-')
													nextFormDate.delta(-prevExprVal.intValue());
												newFormElm = nextFormDate;
											} else {
												FormulaAtom newFormAtom = evaluateOperator(formOp, prevExprVal, nextFormDate.getFormCal().getNumericalValue(), prevAtomOrExpr, nextFormDate);
												if(newFormAtom == null) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
												}
												newFormElm = newFormAtom;
											}

											mElms.set(idx, newFormElm);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaDate") &&
										nextElmClassName.equals("FormulaAtom") ) {

											FormulaDate prevFormDate = (FormulaDate)prevFormElm;
											if( prevFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL &&
												(formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/') ) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
											}
											FormulaExpression nextAtomOrExpr = (FormulaExpression)nextFormElm;
											Double nextExprVal = nextAtomOrExpr.getValue(table);
											if(nextExprVal == null)
												nextExprVal = 0.0;

											FormulaExpression newFormElm;
											if(prevFormDate.getFormCal().getFormat() != FormattedCalendar.Format.INTERVAL) {
												if(formOp.getOperator() == '+')
													prevFormDate.delta(nextExprVal.intValue());
												else if(formOp.getOperator() == '-')
													prevFormDate.delta(-nextExprVal.intValue());
												newFormElm = prevFormDate;
											} else {
												FormulaAtom newFormAtom = evaluateOperator(formOp, prevFormDate.getFormCal().getNumericalValue(), nextExprVal, prevFormDate, nextAtomOrExpr);
												if(newFormAtom == null) {
													mValue = Double.NaN;
													mFormCal = null;
													mPreferredDisplayType = PreferredDisplayType.NUMBER;
													mEvaluated = true;
													return;
												}
												newFormElm = newFormAtom;
											}

											mElms.set(idx, newFormElm);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else if(prevElmClassName.equals("FormulaDate") &&
										nextElmClassName.equals("FormulaDate") ) {

											// Date op date: only subtraction is defined.
											if( (formOp.getOperator() == '^' || formOp.getOperator() == '*' || formOp.getOperator() == '/' || formOp.getOperator() == '+') ) {
												mValue = Double.NaN;
												mFormCal = null;
												mPreferredDisplayType = PreferredDisplayType.NUMBER;
												mEvaluated = true;
												return;
											}
											FormulaDate prevFormDate = (FormulaDate)prevFormElm;
											FormulaDate nextFormDate = (FormulaDate)nextFormElm;
											GregorianCalendar prevCal = prevFormDate.getFormCal().mGC;
											GregorianCalendar nextCal = nextFormDate.getFormCal().mGC;

											FormulaExpression newFormExpr = null;

											if( prevCal == null &&
												nextCal == null ) {
													newFormExpr = evaluateOperator(formOp, prevFormDate.getFormCal().getNumericalValue(), nextFormDate.getFormCal().getNumericalValue(), prevFormDate, nextFormDate);
													if(newFormExpr == null) {
														mValue = Double.NaN;
														mFormCal = null;
														mPreferredDisplayType = PreferredDisplayType.NUMBER;
														mEvaluated = true;
														return;
													}
											} else if( (prevCal != null &&
												nextCal != null) ) {
													if(prevCal.equals(nextCal)) {
														newFormExpr = prevFormDate;
														newFormExpr.getFormCal().setInterval(false, 0, 0, 0, 0);
													} else {
														// coeff is -1 when the left date is earlier, so the
														// result is negative. After the swap, prevDate
														// always holds the earlier time.
														int coeff = 1;
														Date prevDate;
														Date nextDate;
														if(prevCal.before(nextCal)) {
															//next after prev
															prevDate = prevCal.getTime();
															nextDate = nextCal.getTime();
															coeff = -1;	//prev before next
														} else {
															//prev after next
															nextDate = prevCal.getTime();
															prevDate = nextCal.getTime();
														}

														int newDay = 0;
														if( prevFormDate.mFormCal.mFormat == FormattedCalendar.Format.DATE &&
															nextFormDate.mFormCal.mFormat == FormattedCalendar.Format.DATE)
															newDay = SpreadSheetActivity.dateDiff(prevDate, nextDate) * coeff;
														// Two pure DATE values give a plain day count. A
														// zero count, or any time component, falls through
														// to an interval stored on the left operand.
														if(newDay != 0) {
															newFormExpr = new FormulaAtom(mCell, mFormula, null, null, (double)newDay, -2, false, '\0', null);
														} else {
															long newDayLong = SpreadSheetActivity.daysBetween(prevDate, nextDate);
															long newHourLong = SpreadSheetActivity.hoursBetween(prevDate, nextDate);
															long newMinuteLong = SpreadSheetActivity.minutesBetween(prevDate, nextDate);
															long newSecondLong = SpreadSheetActivity.secondsBetween(prevDate, nextDate);
															// Each total is reduced to its part of the interval,
															// so 26 total hours become 2.
															newHourLong %= 24;
															newMinuteLong %= 60;
															newSecondLong %= 60;
															newFormExpr = prevFormDate;
															FormattedCalendar formCal = newFormExpr.getFormCal();
															formCal.setInterval(coeff == -1, newDayLong, newHourLong, newMinuteLong, newSecondLong);
														}
													}
											}

											mElms.set(idx, newFormExpr);

											mElms.remove(idx+1);
											mElms.remove(idx-1);
											--idx;

									} else {
										// Neither side is resolved yet. The atom next to the
										// operator is locked so a lower-precedence operator in
										// this pass cannot take it. In 1+2*(x), '*' locks 2, and
										// '+' then leaves 1+2 alone.
										if(prevElmClassName.equals("FormulaParenClose") ||
											prevElmClassName.equals("FormulaPercent")) {
												if(nextElmClassName.equals("FormulaParenOpen"))
													continue;
												FormulaExpression nextFormExpr = (FormulaExpression)nextFormElm;
												nextFormExpr.lock();
										} else {
											FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
											prevFormExpr.lock();
										}
									}								
							}

						}
						// Two text atoms compare as text. Any other pair compares by numerical
						// value. The result is a boolean atom.
						if(precedence == 5 && elmClassName.equals("FormulaComparator")) {

							FormulaComparator formComp = (FormulaComparator)formElm;

							FormulaElement prevFormElm = mElms.get(idx-1);
							FormulaElement nextFormElm = mElms.get(idx+1);

							FormulaExpression prevFormExpr = (FormulaExpression)prevFormElm;
							FormulaExpression nextFormExpr = (FormulaExpression)nextFormElm;
							String prevElmClassName = prevFormElm.getClass().getSimpleName();
							String nextElmClassName = nextFormElm.getClass().getSimpleName();
							if( prevFormExpr.getLocked() ||
								nextFormExpr.getLocked() )
								continue;

							if( (prevElmClassName.equals("FormulaAtom") ||
								prevElmClassName.equals("FormulaDate")) &&
								(nextElmClassName.equals("FormulaAtom") ||
								nextElmClassName.equals("FormulaDate")) ) {
									boolean newWeightMaybe = false;
									if( (prevElmClassName.equals("FormulaAtom") && ((FormulaAtom)prevFormExpr).getPreferredDisplayType() == PreferredDisplayType.TEXT) &&
										(nextElmClassName.equals("FormulaAtom") && ((FormulaAtom)nextFormExpr).getPreferredDisplayType() == PreferredDisplayType.TEXT) )
										newWeightMaybe = formComp.evaluate(prevFormExpr.getText(), nextFormExpr.getText());
									else
										newWeightMaybe = formComp.evaluate(prevFormExpr.getNumericalValue().doubleValue(), nextFormExpr.getNumericalValue().doubleValue());
									FormulaAtom newFormAtom = new FormulaAtom(mCell, mFormula, newWeightMaybe, null, null, -1, false, '\0', null);
									mElms.set(idx, newFormAtom);
									mElms.remove(idx+1);
									mElms.remove(idx-1);
									--idx;
							} else {
								if(prevElmClassName.equals("FormulaParenClose") ||
									prevElmClassName.equals("FormulaPercent")) {
										if(nextElmClassName.equals("FormulaParenOpen"))
											continue;
										nextFormExpr.lock();
								} else
									prevFormExpr.lock();
							}

						}
						// Parentheses around a single resolved operand are removed at every level,
						// so (5) becomes 5 and can join the next operator in the same pass.
						if( (elmClassName.equals("FormulaAtom") ||
							elmClassName.equals("FormulaDate")) &&
							idx > 0 && idx < mElms.size()-1 ) {
								FormulaElement prevFormElm = mElms.get(idx-1);
								FormulaElement nextFormElm = mElms.get(idx+1);
								String prevElmClassName = prevFormElm.getClass().getSimpleName();
								String nextElmClassName = nextFormElm.getClass().getSimpleName();

								if(prevElmClassName.equals("FormulaParenOpen") &&
									nextElmClassName.equals("FormulaParenClose")) {
										mElms.remove(idx+1);
										mElms.remove(idx-1);
										--idx;
								}
						}
					}
				}

				if(mElms.size() != sequenceLengthForChangeDetection)
					simplificationMade = true;
			}

			// The list cannot be empty here: every removal above leaves the merged or surviving
			// element in place.
			if(mElms.size() <= 1) {
				FormulaElement formElm = mElms.get(0);
				String elmClassName = formElm.getClass().getSimpleName();
				if(elmClassName.equals("FormulaAtom")) {
					FormulaAtom formElmAtom = (FormulaAtom)formElm;
					if(formElmAtom.getPreferredDisplayType() == PreferredDisplayType.NUMBER) {
						mValue = formElmAtom.getValue();
						mTruth = formElmAtom.getTruth();
						mText = formElmAtom.getText();
						mFormCal = null;
						mPrecision = formElmAtom.getPrecision();
						mUseExponent = formElmAtom.getUseExponent();
						mCurrencySign = formElmAtom.getCurrencySign();
						mPreferredDisplayType = formElmAtom.getPreferredDisplayType();
						// For numeric results a precision of -2 becomes -1, and -2 is kept only
						// for NaN.
						if(mPrecision == -2)
							mPrecision = -1;
						if(mValue.isNaN()) {
							mPrecision = -2;
							mUseExponent = false;
						}
						mEvaluated = true;
						return;
					} else if(formElmAtom.getPreferredDisplayType() == PreferredDisplayType.BOOLEAN || formElmAtom.getPreferredDisplayType() == PreferredDisplayType.TEXT) {
						mValue = formElmAtom.getValue();
						mTruth = formElmAtom.getTruth();
						mText = formElmAtom.getText();
						mPreferredDisplayType = formElmAtom.getPreferredDisplayType();
						mFormCal = null;
						mPrecision = -2;
						mUseExponent = false;
						mCurrencySign = '\0';
						mEvaluated = true;
						return;
					}
				} else if(elmClassName.equals("FormulaDate")) {
					FormulaExpression formElmExpr = (FormulaExpression)formElm;
					mTruth = null;
					mText = null;
					// The value is read again from the calendar so that any delta applied during
					// reduction counts.
					mFormCal = formElmExpr.getFormCal(table);
					mValue = mFormCal.getNumericalValue();
					mPrecision = -2;
					mUseExponent = false;
					mCurrencySign = '\0';
					mEvaluated = true;
					return;
				}

				// A single leftover element of any other kind gives an UNKNOWN result.
				mEvaluated = true;
				mValue = null;
				mTruth = null;
				mText = null;
				mFormCal = null;
				mPreferredDisplayType = PreferredDisplayType.UNKNOWN;
				return;
			}

			//The sequence could not be reduced to a single element
			mValue = null;
			mTruth = null;
			mText = null;
			mFormCal = null;
			mPrecision = -2;
			mUseExponent = false;
			mCurrencySign = '\0';
			mPreferredDisplayType = PreferredDisplayType.UNKNOWN;
		}
		protected ArrayList<FormulaElement> mElms = null;

		protected String mEnclosingFunctionName = "";	//Decides whether a row or col region is turned into a single cell
	}

	/**
	 * Base of all formula parts. Each element records the cell and formula it was parsed for.
	 * fillClone returns its argument unchanged, and clones pass through it after construction.
	 */
	private abstract static class FormulaElement {
		public FormulaElement(Cell cl, Formula frm) {
			mCell = cl;
			mFormula = frm;
		}
		public abstract FormulaElement clone();
		public FormulaElement fillClone(FormulaElement fe) {
			return fe;
		}
		public Cell mCell = null;
		public Formula mFormula = null;
		public abstract String getDebugDescription();
		public abstract String toString();
	}

}
