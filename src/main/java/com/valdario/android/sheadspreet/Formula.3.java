package com.valdario.android.sheadspreet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Formula
{
	/**
	 * Shared by every Formula instance.
	 */
	private static SpreadSheetActivity mOwner = null;
	private Cell mCell = null;
	private String mInputText = "";

	public enum Status {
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
		GOOD
	};
	private Status mStatus = Status.UNPARSED;
	private FormulaSequence mElms = null;
	private HashSet<int[]> mDependeeCoords = null;

	/**
	 * Each element keeps its owning cell and formula. clone() must return a new instance of the
	 * same subclass.
	 */
	private abstract static class FormulaElement
	{
		public Cell mCell = null;
		public Formula mFormula = null;
		public abstract String getDebugDescription();
		public abstract String toString();
		public abstract FormulaElement clone();

		public FormulaElement(Cell theCell, Formula theFormula)
		{
			mCell = theCell;
			mFormula = theFormula;
		}

		// Called from the clone() methods of the subclasses.  It takes the clone the subclass
		// built and returns it; there are no reference members here that need special cloning.
		public FormulaElement fillClone(FormulaElement x)
		{
			return x;
		}

	}

	private static class FormulaNegSign extends FormulaElement
	{
		public FormulaNegSign(Cell theCell, Formula theFormula)
	 	{
			super(theCell,theFormula);
		}
	
		@Override public FormulaNegSign clone()
		{
			FormulaNegSign clone = new FormulaNegSign(mCell,mFormula);
			return (FormulaNegSign)super.fillClone(clone);
		}
	
		@Override public String getDebugDescription()
		{
			return "Neg sign";
		}
	
		@Override public String toString()
		{
			return "-";
		}
	};
	
	private static class FormulaPosSign extends FormulaElement
	{
		public FormulaPosSign(Cell theCell, Formula theFormula)
		{
			super(theCell,theFormula);
		}
	
		@Override public FormulaPosSign clone()
		{
			FormulaPosSign clone = new FormulaPosSign(mCell,mFormula);
			return (FormulaPosSign)super.fillClone(clone);
		}
	
		@Override public String getDebugDescription()
		{
			return "Pos sign";
		}
	
		@Override public String toString()
		{
			return "+";
		}
	};

	private static class FormulaPercent extends FormulaElement
	{
		public FormulaPercent(Cell theCell, Formula theFormula)
		{
			super(theCell,theFormula);
		}

		@Override public FormulaPercent clone()
		{
			FormulaPercent clone = new FormulaPercent(mCell,mFormula);
			return (FormulaPercent)super.fillClone(clone);
		}

		@Override public String getDebugDescription()
		{
			return "Percent";
		}

		@Override public String toString()
		{
			return "%";
		}
	};

	/**
	 * Synchronized so that one Formula is not parsed by two threads at once. The first failure
	 * found becomes the status; GOOD is set only when every check passes.
	 */
	public synchronized Status parse(Table theTable, int theNumRows, int theNumCols, int theRow, int theCol)
	{
		// Every parse starts from an unparsed state with an empty dependee set.
		unparse(theTable);
		mDependeeCoords = new HashSet<int[]>();
		List<String> theTokens = tokenize(mInputText);
		if (theTokens.isEmpty())
		{
			mStatus = Status.MISSING_START_SYMBOL;
			return mStatus;
		}

		boolean invalidFtnPresent = false;
	
		// The first pass only catches lexical failures and self-reference, and it builds no
		// elements. The second pass below checks grammar and builds the element tree.
		int tokenType = 1;
		int prevTokenType = tokenType;
		String nextToken = "";
	
		for (int i = 0; i < theTokens.size(); i++)
		{
			final String token = theTokens.get(i);
			// The last token gets an empty lookahead.
			if (i < theTokens.size()-1)
				nextToken = theTokens.get(i+1);
			else
				nextToken = "";
	
			tokenType = getTokenType(this,token,prevTokenType,nextToken,theNumRows,theNumCols,theRow,theCol);
			
			if (tokenType == 5)//unclosed string
			{
				mStatus = Status.UNCLOSED_STRING;
				return mStatus;
			}
			if (tokenType == 16)//invalid single character
			{
				mStatus = Status.INVALID_SINGLE_CHAR;
				return mStatus;
			}
			if (tokenType == 18)//invalid number
			{
				mStatus = Status.INVALID_NUMBER;
				return mStatus;
			}

			if (tokenType == 22)//invalid cell coordinate
			{
				mStatus = Status.INVALID_CELL;
				return mStatus;
			}

			if (tokenType == 26)//possibly invalid function
				invalidFtnPresent = true;

			if (tokenType == 21)//cell references itself
			{
				// The cell's own coordinate is recorded before returning the cycle status, so the
				// self-dependency is visible in mDependeeCoords.
				mDependeeCoords.add(new int[]{theRow,theCol});
				mStatus = Status.CELL_CYCLE;
				return mStatus;
			}

			prevTokenType = tokenType;
		}
	
		// After the loop, tokenType is the last token's type. The formula must start with '=', '+'
		// or '-' and end with a bool, number, cell, row or column reference, percent, string or
		// ')'.
		if (theTokens.get(0).equals("=") || theTokens.get(0).equals("+") || theTokens.get(0).equals("-"))
		{
			if (tokenType != 6 && tokenType != 17 && tokenType != 19 && tokenType != 23 && tokenType != 24 && tokenType != 13 && tokenType != 4 && tokenType != 8)
			{
				mStatus = Status.ILL_FORMED;
				return mStatus;
			}
		}
		else
		{
			mStatus = Status.MISSING_START_SYMBOL;
			return mStatus;
		}
	
	    final int kStartSym = 2;
	    final int kLeadMinusSym = 3;
	    final int kStringSym = 4;
	    final int kBoolSym = 6;
	    final int kLParSym = 7;
	    final int kRParSym = 8;
	    final int kColonSym = 9;
	    final int kCommaSym = 10;
	    final int kMinusSym = 11;
	    final int kPlusSym = 12;
	    final int kPercentSym = 13;
	    final int kOperatorSym = 14;
	    final int kComparatorSym = 15;
	    final int kNumberSym = 17;
	    final int kCellSym = 19;
	    final int kRowRefSym = 23;
	    final int kColRefSym = 24;
	    final int kFtnSym = 25;
	    final int kUnkFtnSym = 26;

		// Indexed by token type, so every type getTokenType returns must be below 27. Only a start
		// symbol or a leading minus may come first.
		boolean[] isValidNextSym = new boolean[27];
		isValidNextSym[kStartSym] = true;
		isValidNextSym[kLeadMinusSym] = true;
		List<String> theFunctions = new ArrayList<String>();
		List<Boolean> functionNameUnknowns = new ArrayList<Boolean>();
		LinkedList<FormulaFunction> ftnStack = new LinkedList<FormulaFunction>();
		LinkedList<Boolean> isFtnParen = new LinkedList<Boolean>();
		int parenDepth = 0;
	    LinkedList<FormulaSequence> seqStack = new LinkedList<FormulaSequence>();
		// The Formula's own element sequence is the bottom of the stack and is never popped
		seqStack.add(mElms);
		// Reset so getTokenType sees the same context for each token as in the first pass.
		prevTokenType = 1;

		for (int i = 0; i < theTokens.size(); i++)
		{
			String token = theTokens.get(i);
			if (i < theTokens.size()-1)
				nextToken = theTokens.get(i+1);
			else
				nextToken = "";
			tokenType = getTokenType(this,token,prevTokenType,nextToken,theNumRows,theNumCols,theRow,theCol);
			

			if (!isValidNextSym[tokenType])
			{
				mStatus = Status.ILL_FORMED;
				return mStatus;
			}
			
			// The table is cleared on every token, and each case below enables only the types that
			// may follow it.
			for (int i2 = 0; i2 < 27; i2++)
				isValidNextSym[i2] = false;
			
			switch (tokenType)
			{
			case 2://start symbol
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case 3://leading minus
				seqStack.getLast().add(new FormulaNegSign(mCell,this));
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;

			case 4://String
				// The first and last characters, the quotes, are dropped from a string literal.
				seqStack.getLast().add(new FormulaAtom(mCell,this,null,token.substring(1,token.length()-1),null,-2,false,'\0',null));
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;

			case 6://Boolean
				// Any case of "true" gives true; every other boolean token gives false.
				seqStack.getLast().add(new FormulaAtom(mCell,this,token.toLowerCase().equals("true"),null,null,-2,false,'\0',null));
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;
	
			case 7://LPar
				{
					boolean isFtn = false;
					if (prevTokenType == kFtnSym || prevTokenType == kUnkFtnSym)
						isFtn = true;
					
					// A function's ')' must not pop a sequence it did not push. The function token
					// already pushed its first argument sequence, so only a plain '(' pushes a new
					// one. Either way, exactly one seqStack entry is waiting for the matching ')'.
					if (isFtn)
						//push on the ftn stack
						isFtnParen.add(true);
					else
					{
						//start another sub-expression
						FormulaSequence formSeq = new FormulaSequence(mCell,this,"");
						seqStack.getLast().add(formSeq);
						seqStack.add(formSeq);
						isFtnParen.add(false);
					}
	
					isValidNextSym[kStringSym] = true;
					isValidNextSym[kBoolSym] = true;
					isValidNextSym[kLParSym] = true;
					isValidNextSym[kRParSym] = true;
					if (!ftnStack.isEmpty())
						isValidNextSym[kCommaSym] = true;
					isValidNextSym[kMinusSym] = true;
					isValidNextSym[kPlusSym] = true;
					isValidNextSym[kNumberSym] = true;
					isValidNextSym[kCellSym] = true;
					isValidNextSym[kRowRefSym] = true;
					isValidNextSym[kColRefSym] = true;
					isValidNextSym[kFtnSym] = true;
					isValidNextSym[kUnkFtnSym] = true;
	
					parenDepth += 1;
				}
				break;				
	
			case 8://RPar
				// Going below zero means a ')' with no matching '('.
				if (--parenDepth < 0)
				{
					mElms.clear();
					mStatus = Status.INVALID_PARENS;
					return mStatus;
				}

				// Because the depth check above returns on an unmatched ')', isFtnParen is never
				// empty here. Its last entry says whether this ')' closes a function argument list
				// or a plain sub-expression.
				if (isFtnParen.getLast())//closes a function's argument list
				{
					//get sub-seqs and populate the ElmFtn element array
					ftnStack.getLast().finishCollectingSequences();
					List<FormulaSequence> funcSeqs = ftnStack.getLast().getSequences();

					// Unknown functions are not checked here; known ones must have a valid number of arguments
					if (!functionNameUnknowns.get(functionNameUnknowns.size()-1))
						if (!functionHasValidNumArgs(theFunctions.get(theFunctions.size()-1),funcSeqs.size()))
						{
							mElms.clear();
							mStatus = Status.INVALID_NUM_FTN_ARGS;
							return mStatus;
						}
	
					// Check to be sure that no arguments depend on self (the function-holding Cell)
					for (FormulaSequence formSeq : funcSeqs)
					{
						for (FormulaElement formElm : formSeq.getElements())
							if (formElm.getClass().getSimpleName().equals("FormulaSequence"))
							{
								FormulaSequence dependeeTestFormula = (FormulaSequence)formElm;
								for (int[] coord : dependeeTestFormula.getDependeeCoords(theTable))
									if (theRow == coord[0] && theCol == coord[1])
									{
										mElms.clear();	
										mDependeeCoords.add(new int[]{theRow,theCol});
										mStatus = Status.FUNCTION_CYCLE;
										return mStatus;
									}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaCell"))
							{
								FormulaCell cellElm = (FormulaCell)formElm;
								final int[] coord = cellElm.getCoord();
								if (theRow == coord[0] && theCol == coord[1])
								{
									mElms.clear();	
									mDependeeCoords.add(new int[]{theRow,theCol});
									mStatus = Status.FUNCTION_CYCLE;
									return mStatus;
								}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaRegion"))
							{
								FormulaRegion regionElm = (FormulaRegion)formElm;
								final int[] bounds = regionElm.getBounds();
								// Region bounds are read as [top row, left col, bottom row, right
								// col], inclusive on both ends.
								if (theRow >= bounds[0] && theRow <= bounds[2] &&
									theCol >= bounds[1] && theCol <= bounds[3])
								{
									mElms.clear();	
									mDependeeCoords.add(new int[]{theRow,theCol});
									mStatus = Status.FUNCTION_CYCLE;
									return mStatus;
								}
							}
							else if (formElm.getClass().getSimpleName().equals("FormulaFunction"))
							{
							}
					}
					
					// Pop the function name and unknown flag data
					theFunctions.remove(theFunctions.size()-1);
					functionNameUnknowns.remove(functionNameUnknowns.size()-1);

					ftnStack.removeLast();
				}
				isFtnParen.removeLast();
				seqStack.removeLast();
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;				
				
			case 9://Colon
				// A colon is allowed only inside a function or after a row or column reference.
				// Only the same kind of token as the one before it may follow, so ranges are never
				// mixed.
				if (ftnStack.isEmpty() && prevTokenType != kRowRefSym && prevTokenType != kColRefSym)
				{
					mElms.clear();
					mStatus = Status.ILL_FORMED;
					return mStatus;
				}
				if (prevTokenType == kCellSym)
					isValidNextSym[kCellSym] = true;
				if (prevTokenType == kRowRefSym)
					isValidNextSym[kRowRefSym] = true;
				if (prevTokenType == kColRefSym)
					isValidNextSym[kColRefSym] = true;
				break;
	
			case 10://Comma
				{
					if (ftnStack.isEmpty())
					{
						mElms.clear();
						mStatus = Status.ILL_FORMED;
						return mStatus;
					}

					// Each comma starts the next argument, so the sequence for the finished
					// argument is swapped out for the new one at the top of seqStack.
					FormulaSequence formSeq = ftnStack.getLast().addSequence();
					seqStack.removeLast();
					seqStack.add(formSeq);
				}
	
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kRParSym] = true;
				isValidNextSym[kCommaSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
	
				break;
	
			// Unlike a leading minus, a unary minus may not be followed by a string, boolean or
			// row or column reference.
			case 11://UnaryMinus
				seqStack.getLast().add(new FormulaNegSign(mCell,this));
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case 12://UnaryPlus
				seqStack.getLast().add(new FormulaPosSign(mCell,this));
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			// After a percent sign only ')' or an operator may follow.
			case 13://Percent
				seqStack.getLast().add(new FormulaPercent(mCell,this));
				isValidNextSym[kRParSym] = true;
				isValidNextSym[kOperatorSym] = true;
				break;
	
			case 14://Operator
				seqStack.getLast().add(new FormulaOperator(mCell,this,token.charAt(0)));
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;
	
			case 15://Comparator
				seqStack.getLast().add(new FormulaComparator(mCell,this,token));
				isValidNextSym[kStringSym] = true;
				isValidNextSym[kBoolSym] = true;
				isValidNextSym[kLParSym] = true;
				isValidNextSym[kMinusSym] = true;
				isValidNextSym[kPlusSym] = true;
				isValidNextSym[kNumberSym] = true;
				isValidNextSym[kCellSym] = true;
				isValidNextSym[kRowRefSym] = true;
				isValidNextSym[kColRefSym] = true;
				isValidNextSym[kFtnSym] = true;
				isValidNextSym[kUnkFtnSym] = true;
				break;

			case 17://Number
				try
				{
					// The locale decimal character is turned into '.' before parsing, and the
					// presence of an exponent is kept on the atom.
					token = token.replace(PreferencesActivity.mDecimalChar,'.');
					Double num = Cell.parseDouble(token);
					seqStack.getLast().add(new FormulaAtom(mCell,this,null,null,num,Cell.numberPrecision(num),Cell.extractExponent(token) != null,'\0',null));
				}
				catch (Exception e)
				{
				}
				isValidNextSym[kRParSym] = true;
				if (!ftnStack.isEmpty())
					isValidNextSym[kCommaSym] = true;
				isValidNextSym[kPercentSym] = true;
				isValidNextSym[kOperatorSym] = true;
				isValidNextSym[kComparatorSym] = true;
				break;

			case 19://Cell
				{
					final int[] coord = parseCellToken(token);
					final boolean[] absolute = parseCellTokenDollars(token);
					
					// Outside a function a cell cannot be followed by ':', so cell ranges only
					// parse as function arguments.
					if (ftnStack.isEmpty())
					{
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kPercentSym] = true;
						isValidNextSym[kOperatorSym] = true;
						seqStack.getLast().add(new FormulaCell(mCell,this,coord[0],coord[1],absolute[0],absolute[1]));
						break;
					}
		
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaCell(mCell,this,coord[0],coord[1],absolute[0],absolute[1]));
						isValidNextSym[kColonSym] = true;
						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kPercentSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
					else
					{
						// A cell after ':' replaces the FormulaCell just added for the range
						// start, so the pair becomes one FormulaRegion.
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaCell"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						FormulaCell formulaCell = (FormulaCell)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[4];
						coords[0] = formulaCell.getCoord()[0];
						coords[1] = formulaCell.getCoord()[1];
						coords[2] = coord[0];
						coords[3] = coord[1];

						boolean[] absolutes = new boolean[4];
						absolutes[0] = formulaCell.getAbs()[0];
						absolutes[1] = formulaCell.getAbs()[1];
						absolutes[2] = absolute[0];
						absolutes[3] = absolute[1];
						
						// Range corners are normalised so [0] <= [2] and [1] <= [3], and each
						// absolute flag moves with its coordinate. Example: (5,3):(2,1) becomes
						// (2,1):(5,3).
						if (coords[0] > coords[2])
						{
							Integer tmpi = coords[0];
							coords[0] = coords[2];
							coords[2] = tmpi;

							boolean tmpb = absolutes[0];
							absolutes[0] = absolutes[2];
							absolutes[2] = tmpb;
						}
						if (coords[1] > coords[3])
						{
							Integer tmpi = coords[1];
							coords[1] = coords[3];
							coords[3] = tmpi;

							boolean tmpb = absolutes[1];
							absolutes[1] = absolutes[3];
							absolutes[3] = tmpb;
						}

						FormulaRegion formulaRegion;
						// A cell range covering every row or every column is stored as a column or
						// row region instead.
						if (coords[0] == 0 && coords[2] == 65535)//spans every row: column region
							formulaRegion = new FormulaRegion(mCell,this,kColRefSym,coords[1],coords[3],absolutes[1],absolutes[3]);
						else if (coords[1] == 0 && coords[3] == 65535)//spans every column: row region
							formulaRegion = new FormulaRegion(mCell,this,kRowRefSym,coords[0],coords[2],absolutes[0],absolutes[2]);
						else
							formulaRegion = new FormulaRegion(mCell,this,coords[0],coords[1],coords[2],coords[3],absolutes[0],absolutes[1],absolutes[2],absolutes[3]);

						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;
	
			case 23://RowRef
				{
					final int row = parseRowToken(token);
					final boolean val = parseRowTokenDollar(token);
					
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaRow(mCell,this,row,val));
						isValidNextSym[kColonSym] = true;
					}
					else
					{
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaRow"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						
						FormulaRow formulaRow = (FormulaRow)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[2];
						coords[0] = formulaRow.getRow();
						coords[1] = row;

						boolean[] absolutes = new boolean[2];
						absolutes[0] = formulaRow.getAbs();
						absolutes[1] = val;

						
						FormulaRegion formulaRegion = new FormulaRegion(mCell,this,kRowRefSym,coords[0],coords[1],absolutes[0],absolutes[1]);
						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;

			case 24://ColRef
				{
					final int col = parseColumnToken(token);
					final boolean val = parseColumnTokenDollar(token);
					
					if (prevTokenType != kColonSym)
					{
						seqStack.getLast().add(new FormulaColumn(mCell,this,col,val));
						isValidNextSym[kColonSym] = true;
					}
					else
					{
						ArrayList<FormulaElement> formulas = seqStack.getLast().getElements();
						FormulaExpression formulaElm = (FormulaExpression)formulas.get(formulas.size()-1);
						if (!formulaElm.getClass().getSimpleName().equals("FormulaColumn"))
						{
							mElms.clear();
							mStatus = Status.ILL_FORMED;
							return mStatus;
						}
						
						FormulaColumn formulaCol = (FormulaColumn)formulaElm;
						formulas.remove(formulas.size()-1);
						Integer[] coords = new Integer[2];
						coords[0] = formulaCol.getCol();
						coords[1] = col;

						boolean[] absolutes = new boolean[2];
						absolutes[0] = formulaCol.getAbs();
						absolutes[1] = val;

						
						FormulaRegion formulaRegion = new FormulaRegion(mCell,this,kColRefSym,coords[0],coords[1],absolutes[0],absolutes[1]);
						seqStack.getLast().add(formulaRegion);

						isValidNextSym[kCommaSym] = true;
						isValidNextSym[kComparatorSym] = true;
						isValidNextSym[kRParSym] = true;
						isValidNextSym[kOperatorSym] = true;
					}
				}
				break;


			case 25://Function
			case 26://Unknown function
				{
					FormulaFunction formFtn = new FormulaFunction(mCell,this,token.toUpperCase(),tokenType == kUnkFtnSym);
					ftnStack.add(formFtn);
					seqStack.getLast().add(formFtn);
					seqStack.add(formFtn.getLastSequence());

					String functionName = token.toUpperCase();
					theFunctions.add(functionName);
					// The unknown flag comes from the name lookup, separately from the token type
					// passed to the constructor.
					functionNameUnknowns.add(!isFunctionNameRecognized(token.toUpperCase()));

					// mOwner is static and must be set before a formula using RAND is parsed.
					if (functionName.equals("RAND"))
						mOwner.getTipsManager().showTip("RAND",false);
					
					// Only an opening parenthesis may follow a function name.
					isValidNextSym[kLParSym] = true;
				}
				break;
			
			default:
				break;
			}

			prevTokenType = tokenType;
		}
	
		// Checked after the loop because '(' tokens without a matching ')' only show up at the
		// end.
		if (parenDepth != 0)
		{
			mStatus = Status.INVALID_PARENS;
			return mStatus;
		}
	
		// A function still open here was never closed.
		if (!ftnStack.isEmpty())
		{
			mStatus = Status.ILL_FORMED;
			return mStatus;
		}
	
		if (prevTokenType != 6 && prevTokenType != 17 && prevTokenType != 19 && prevTokenType != 23 && prevTokenType != 24 && prevTokenType != 13 && prevTokenType != 4 && prevTokenType != 8)
		{
			mStatus = Status.ILL_FORMED;
			return mStatus;
		}

		// Dependees are recorded even when an unknown function makes the result INVALID_FUNCTION.
		findDependeeCoords(theTable,theNumRows,theNumCols);
		
		// The unknown-function flag from the first pass is reported only after the whole formula
		// has been checked, so structural errors take precedence.
		if (invalidFtnPresent)
		{
			mStatus = Status.INVALID_FUNCTION;
			return mStatus;
		}
	
		mStatus = Status.GOOD;
		return mStatus;
	}

}
