package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;


public class SpreadSheetActivity extends Activity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
	private static Logger mLogger = new Logger("SSA", true);

	protected enum CellType {ROW_HEADER, COL_HEADER, DATA};

	private SpreadSheetActivity mSelf = this;
	private SpreadSheetView mView = null;
	private CellEditor mCellEditor = null;
	private Thread mMainThread = null;
	private Thread mCleanFormulasThread = null;
	private TipsManager mTipsManager = new TipsManager(this);
	protected Table mTable = new Table(this);
	protected Map<Cell, Cell> mDirtyCellsToCleanLater = new HashMap<Cell,Cell>();
	protected Map<Cell, Cell> mDirtyCellsCurrentlyBeingCleaned = new HashMap<Cell,Cell>();
	protected UndoHistory mUndoHistory = null;
	protected int mOriFlipScrollPosX = -1;
	protected int mOriFlipScrollPosY = -1;
	protected int mOriFlipFocusRow = -1;
	protected int mOriFlipFocusCol = -1;
	protected char mOriFormulaSeparatorChar = 0;
	protected boolean mShowTitlebar = PreferencesActivity.mShowTableName!=0;
	protected boolean mFinishViaBackButton = false;
	protected boolean mExitAfterSaving = false;
	protected int mTempFocusedRowIdx = -1;
	protected int mTempFocusedColIdx = -1;
	protected Intent mPrefsIntent = null;
	protected boolean mFormulaCleaningEnabled = true;
	protected boolean mCleanAllFormulas = false;
	protected boolean mNextCleanAllFormulas = false;
	protected CountDownTimer mAutosaveTimer = null;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
	        case 1:
				saveFile(false, true);
				break;
	        case 2:
	        	mUndoHistory.undo(mLogger);
				break;
	        case 3:
	        	mUndoHistory.redo(mLogger);
				break;
	        case 4:
	        	showDialogOnMainThread(60);
	        	break;
	        case 5:
	        	showDialogOnMainThread(65);
	        	break;
	        case 6:
	        	showDialogOnMainThread(70);
	        	break;
	        case 7:
	        	showDialogOnMainThread(45);
	        	break;
	        case 8:
	        	showDialogOnMainThread(46);
	        	break;
	        case 9:
	        	mView.setExplicitlyShowContextMenu();
	        	openContextMenu(mCellEditor);
	        	break;
	        case 10:
	        	mTipsManager.showTip("ALT_CONTEXTUAL_MENU_ACTION", false);
	        	showDialogOnMainThread(47);
	            break;
	        case 11:
	        	showDialogOnMainThread(50);
	        	break;
	        case 12:
	        	showDialogOnMainThread(40);
	        	break;
	        case 13:
	        	insertTimestamp();
	            break;
	        case 14:
	        	insertBarcode();
	            break;
	        case 15:
	        	showDialogOnMainThread(23);
	        	break;
	        case 16:
				showError("Importing into an open table is no longer permitted. Simply select the desired importable file directly from the table list instead.\n\nThank you.");
				break;
	        case 17:
	        	showDialogOnMainThread(14);
	        	break;
	        case 18:
	        	// Tables of more than 256 cells get a different dialog. A 16 by 17 table has 272
	        	// cells and gets dialog 81.
	        	if (mTable.getNumRows()*mTable.getNumCols() > 256) {
	        		showDialogOnMainThread(81);
	        		break;
	        	}
	        	showDialogOnMainThread(55);
	        	break;
	        case 91:
	        	navigator();
	            break;
	        case 92:
	        	// Focus is captured before the titlebar toggle and before the cell editor is
	        	// removed.
	        	mTempFocusedRowIdx = getFocusedRowIdx();
	        	mTempFocusedColIdx = getFocusedColIdx();
	        	mShowTitlebar = !mShowTitlebar;
	        	if (!mShowTitlebar)
					mTipsManager.showTip("TIP_HIDE_TABLE_NAME", false);
	        	mTipsManager.showTip("SHOW_HIDE_TABLE_NAME", false);
		    	LinearLayout titlebar = (LinearLayout)findViewById(R.id.titlebar);
		    	titlebar.setVisibility(mShowTitlebar ? LinearLayout.VISIBLE : LinearLayout.GONE);
		    	removeCellEditor();
	        	break;
	        case 93:
	        	// Index 1 is stored as the X position and index 0 as Y. These values, the focus
	        	// and the separator char are saved before the size check, so they are kept even
	        	// when preferences do not open.
	        	int[] scrollPos = mView.getScrollPxUL();
	            mOriFlipScrollPosX = scrollPos[1];
	            mOriFlipScrollPosY = scrollPos[0];
	            mOriFlipFocusRow = mView.getFocusedRowIdx();
	            mOriFlipFocusCol = mView.getFocusedColIdx();
	            mOriFormulaSeparatorChar = PreferencesActivity.mFormulaArgumentSeparatorChar;

	            if (mTable.getNumRows()*mTable.getNumCols() > 256) {
	            	showDialogOnMainThread(80);
	            	break;
	            }
	            if (mTable != null)
	            	mTable.resetScaleOneColumnWidths();
	            mPrefsIntent = new Intent(mSelf, PreferencesActivity.class);
	            startActivityForResult(mPrefsIntent, 2);
	            break;
	        case 94:
	        	showCheatSheet();
	            break;
            case 95:
            	mTipsManager.eraseTipsHistory();
            	break;
	        case 96:
	        	showDialogOnMainThread(100);
	        	break;
	        case 1000:
	        	showDialogOnMainThread(399);
	        	break;
	        default:
	        	retVal = super.onOptionsItemSelected(item);
	        	break;
        }
        return retVal;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		switch (keyCode) {
		  case KeyEvent.KEYCODE_BACK:
			  // In navigator mode (scalar not 1), back leaves that mode and rebuilds the view
			  // instead of exiting.
			  if (PreferencesActivity.mNavigatorScalar != 1) {
					PreferencesActivity.setNavigatorMode(false);
					if (mTable != null)
						mTable.resetScaleOneColumnWidths();
					mView.deleteAllCellBMCVs();
					setup();
			  } else {
				  // The worker threads and the autosave timer are stopped before the final save,
				  // and mExitAfterSaving is set first so the save knows to exit.
				  killDemon();
				  killCleanFormulasThread(true);
				  mMainThread = null;
				  if (mAutosaveTimer!=null)
					  mAutosaveTimer.cancel();
				  mExitAfterSaving = true;
				  saveFile(false, true);
				  mFinishViaBackButton = true;
				  removeCellEditor();
			  }
		    break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Shifts formula references after rows or columns change at affectedRow and affectedCol by
	 * deltaV and deltaH. The table's dependency records are shifted first, then every cell's
	 * formula.
	 */
	protected void expandShrinkFormulas(int affectedRow, int affectedCol, int deltaV, int deltaH) {
		mTable.expandShrinkFormulaDependencies(affectedRow, affectedCol, deltaV, deltaH);
		String[] keys = mTable.getKeySet();
		for (String key : keys) {
			Cell cell = mTable.getCell(key);
			cell.expandShrinkFormula(affectedRow, affectedCol, deltaV, deltaH);
		}
	}

	/**
	 * Marks formulas for recomputation. If a worker is already running, this only records whether
	 * the next run should clean all formulas. Otherwise, if a clean-all was asked for or dirty
	 * cells are pending, it starts a launcher thread. The launcher waits out any old worker, moves
	 * pending cells into the being-cleaned map and starts a new worker. It does nothing while
	 * cleaning is disabled.
	 */
	public synchronized void cleanFormulas(boolean cleanAllFormulas) {
    	mLogger.v(0, "cleanFormulas", cleanAllFormulas ? "clean all" : "clean dirty only");

    	if (!mFormulaCleaningEnabled)
    		return;

		if (mCleanFormulasThread != null) {
			// OR-ed so that a clean-all request made during a run survives later dirty-only
			// requests until the restart at the end of the run uses it.
			mNextCleanAllFormulas = (mNextCleanAllFormulas || cleanAllFormulas == true);
		} else if (cleanAllFormulas || !mDirtyCellsToCleanLater.isEmpty()) {
			mCleanAllFormulas = cleanAllFormulas;

	    	mLogger.v(0, "cleanFormulas", "Running first thread.");
	    	new Thread(new Runnable() {
				@Override
		    	public void run() {
			    	mLogger.v(0, "cleanFormulas1", "Beginning first thread.");
					// The previous worker is interrupted and joined before the maps are touched,
					// so two workers never process the maps at the same time.
					if (mCleanFormulasThread != null) {
						try {
							mCleanFormulasThread.interrupt();
							mCleanFormulasThread.join();
						} catch (Exception e) {}
					}
					// With no pending cells nothing is started, even when a clean-all was
					// requested.
					if (mDirtyCellsToCleanLater.isEmpty())
						return;
					Cell[] dirtyCells = mDirtyCellsToCleanLater.keySet().toArray(new Cell[mDirtyCellsToCleanLater.keySet().size()]);
					for (Cell c : dirtyCells) {
						if (!mDirtyCellsCurrentlyBeingCleaned.containsKey(c)) {
							MyAssert.assrt(c!=null);
							if (c != null)
								mDirtyCellsCurrentlyBeingCleaned.put(c, c);
						}
					}
					// Cleared after the copy, so cells marked dirty from here on collect in the
					// pending map and trigger a restart when this run ends.
					mDirtyCellsToCleanLater.clear();
			    	mLogger.v(0, "cleanFormulas1", "Running second thread.");
					mCleanFormulasThread = new Thread(new Runnable() {
						@Override
				    	public void run() {
					    	mLogger.v(0, "cleanFormulas2", "Beginning second thread.");
							int numAttempts = 0;
							boolean finishedCleaning = false;

							while(true) {
						    	mLogger.v(0, "cleanFormulas2", "Beginning attempt " + numAttempts);

								if (Thread.interrupted())
									break;
								try {
									Profile profile = new Profile();
									profile.startProfile("cleanFormulas");
									mLogger.v(0, "cleanFormulas2", "A Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());

									Cell.CellType cellType = Cell.CellType.TEXT;
									final Cell.CellType INVALID_FUNCTION = Cell.CellType.FORMULA_INVALID_FUNCTION;
									final Cell.CellType INVALID_NUM_FTN_ARGS = Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS;
									final Cell.CellType GOOD_CYCLE = Cell.CellType.FORMULA_GOOD_CYCLE;
									final Cell.CellType FORMULA_BAD = Cell.CellType.FORMULA_BAD;
									final Cell.CellType FORMULA_GOOD = Cell.CellType.FORMULA_GOOD;

									//Drop dieing, inactive and non-formula cells
									int numDirtyCellsCurrentlyBeingCleaned = mDirtyCellsCurrentlyBeingCleaned.keySet().size();
									if (numDirtyCellsCurrentlyBeingCleaned > 0) {
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[numDirtyCellsCurrentlyBeingCleaned]);
										for (Cell dirtyCell : dirtyCells) {
											MyAssert.assrt(dirtyCell!=null);
											if (dirtyCell == null)
												continue;
											if (Thread.interrupted())
												break;
											// Cells that are dying, that belong to an inactive
											// table, or that hold no formula are dropped, because
											// only live formula values need recomputing.
											if (dirtyCell.getDieing() || !dirtyCell.getIsActiveTable())
												mDirtyCellsCurrentlyBeingCleaned.remove(dirtyCell);
											else {
												cellType = dirtyCell.getCellType();
												if (cellType == FORMULA_GOOD || cellType == INVALID_FUNCTION || cellType == INVALID_NUM_FTN_ARGS || cellType == GOOD_CYCLE || cellType == FORMULA_BAD) {
													//formula cell, keep it
												} else {
													mDirtyCellsCurrentlyBeingCleaned.remove(dirtyCell);
												}
											}
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Remove dieing and nonFormula cells");

									//Force another check on all formula cells in the table
									if (mCleanAllFormulas) {
										String[] tableKeys = mTable.getKeySet();
										for (String key : tableKeys) {
											if (Thread.interrupted())
												break;
											Cell cell = mTable.getCell(key);
											cellType = cell.getCellType();
											if (cellType == FORMULA_BAD
											 || cellType == INVALID_NUM_FTN_ARGS
											 || cellType == FORMULA_GOOD
											 || cellType == INVALID_FUNCTION
											 || cellType == GOOD_CYCLE) {
												// Resetting the parse to UNKNOWN makes
												// determineFormulaValidity reparse every formula in
												// the table against the current row and column
												// counts, not just the dirty ones.
												cell.setFormulaParse(Cell.FunctionParse.UNKNOWN);
												cell.determineFormulaValidity(mTable.getNumRows(), mTable.getNumCols(), true);
											}
										}
										if (Thread.interrupted())
											break;
									}
									profile.profile("Determine validity, set dirty");

									//Otherwise re-determine the validity of the dirty cells only
									if (!mCleanAllFormulas) {
										int numCurrentDirtyCells = mDirtyCellsCurrentlyBeingCleaned.size();
										int tableRows = mTable.getNumRows();
										int tableCols = mTable.getNumCols();
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
										for (Cell dirtyCell : dirtyCells) {
											if (Thread.interrupted())
												break;
											dirtyCell.determineFormulaValidity(tableRows, tableCols, true);
										}
										if (Thread.interrupted())
											break;
									}

									profile.profile("Reparse formulas");

									//Update the dependees of every dirty cell that is not a bad formula
									{
										int numCurrentDirtyCells = mDirtyCellsCurrentlyBeingCleaned.size();
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
										for (Cell dirtyCell : dirtyCells) {
											if (Thread.interrupted())
												break;
											// Bad formulas are skipped and keep their current
											// dependees.
											if (dirtyCell.getCellType() != FORMULA_BAD)
												dirtyCell.updateDependees(mTable);
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Clean dependencies");

									//Reset good formulas that are not part of a cycle, until no new cell is processed
									{
										// Each pass works on a fresh snapshot of the map and stops
										// when it handles no cell it has not seen before. Cells
										// added to the map during a pass are therefore handled
										// too, and each cell is reset at most once.
										Set<Cell> cellsProcessedAlready = new HashSet<Cell>();
										while (true) {
											if (Thread.interrupted())
												break;
											int cellProcessedAlreadySize = cellsProcessedAlready.size();
											Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
											for (Cell dirtyCell : dirtyCells) {
												if (Thread.interrupted())
													break;
												if (dirtyCell == null || cellsProcessedAlready.contains(dirtyCell))
													continue;
												// Only formulas that are not in a cycle have their
												// value cleared here, and cyclic ones are left
												// alone.
												if ((dirtyCell.getCellType() == Cell.CellType.FORMULA_GOOD || dirtyCell.getCellType() == GOOD_CYCLE) && dirtyCell.checkForCycle() == false) {
													dirtyCell.setNum(null,0,true,true);
													dirtyCell.setNumDirty(false,true);
												}
												cellsProcessedAlready.add(dirtyCell);
											}
											if (cellsProcessedAlready.size() == cellProcessedAlreadySize)
												break;
										}
									}
									if (Thread.interrupted())
										break;

									profile.profile("Detect cycles");

									//Evaluate queued cells once all their dependees are clean
									mLogger.v(0, "cleanFormulas2", "B Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());
									LinkedList<Cell> dirtyCellQueue = new LinkedList<Cell>();
									{
										Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.size()]);
										// After the copy, the map is empty and gathers only cells
										// dirtied by evaluate, which the block below moves into
										// the queue.
										mDirtyCellsCurrentlyBeingCleaned.clear();
										for (Cell dirtyCell : dirtyCells) dirtyCellQueue.addLast(dirtyCell);
									}
									profile.profile("Copy to queue");

									while (!dirtyCellQueue.isEmpty() && !Thread.interrupted()) {
										Cell dirtyCell = dirtyCellQueue.removeFirst();
										MyAssert.assrt(dirtyCell!=null);
										if (dirtyCell == null)
											continue;
										cellType = dirtyCell.getCellType();
										// Invalid formulas are never evaluated, and they leave the
										// queue for good.
										if (cellType == FORMULA_BAD || cellType == INVALID_NUM_FTN_ARGS || cellType == INVALID_FUNCTION)
											continue;
										// A cell still in a cycle is dropped. A former cycle
										// member whose cycle is gone is cleared and evaluated like
										// any other formula.
										if (cellType == GOOD_CYCLE && dirtyCell.checkForCycle() != false)
											continue;

										if (cellType == GOOD_CYCLE) {
											dirtyCell.setNum(null,0,true,true);
											dirtyCell.getCellType();
										}

										//Wait for dirty dependees before evaluating this cell
										Iterator<Cell> dependeesIter = dirtyCell.getDependeesIter();
										boolean allDependeesClean = true;
										boolean reinsert = true;
										// Stops at the first dirty dependee other than the cell
										// itself, so a self-reference never blocks evaluation. If
										// that dependee is not queued, nothing would ever clean
										// it. Its dirty flag is then cleared and this cell is not
										// requeued, so the queue cannot wait on it forever.
										while (dependeesIter.hasNext()) {
											try {
												Cell dependee = dependeesIter.next();
												if (dependee!=dirtyCell && dependee.getNumDirty()) {
													allDependeesClean = false;
													if (!dirtyCellQueue.contains(dependee)) {
														dependee.setNumDirty(false,true);
														reinsert = false;
													}
													break;
												}
											} catch (ConcurrentModificationException e) {
												Write.writeErrLog("ConcurrentModificationException",e);
												continue;
											}
										}
										if (allDependeesClean) {
											if (!Thread.interrupted()) {
												dirtyCell.evaluate(mTable);
												//Queue the cells that were marked dirty by the evaluation
												{
													// Cells dirtied by this evaluation go to the back of
													// the queue, each only once.
													Cell[] dirtyCells = mDirtyCellsCurrentlyBeingCleaned.keySet().toArray(new Cell[mDirtyCellsCurrentlyBeingCleaned.keySet().size()]);
													for (Cell dc : dirtyCells)
														if (!dirtyCellQueue.contains(dc))
															dirtyCellQueue.addLast(dc);
													mDirtyCellsCurrentlyBeingCleaned.clear();
												}
											} else {
												break;
											}
										} else if (reinsert) {
											// Requeued behind its dirty dependee. If A uses B and
											// the queue holds A then B, A moves behind B, B is
											// evaluated, and A then sees a clean dependee.
											dirtyCellQueue.addLast(dirtyCell);
										} else {
											dirtyCell.setNumDirty(false, true);
										}

									}
									profile.profile("Clean dirty cells");
									mLogger.v(0, "cleanFormulas2", "D Num dirty " + mDirtyCellsCurrentlyBeingCleaned.size() + "  " + mDirtyCellsToCleanLater.size());
									// The queue is empty only when every cell was processed. Cells
									// left by an interrupt are kept in the pending map for the
									// next run.
									finishedCleaning = dirtyCellQueue.isEmpty();
									//Keep the unfinished cells for a later run
									for (Cell dc : dirtyCellQueue)
										if (!mDirtyCellsToCleanLater.containsKey(dc)) {
											MyAssert.assrt(dc!=null);
											if (dc!=null)
												mDirtyCellsToCleanLater.put(dc, dc);
										}

									profile.stopProfile();
									profile.dump();

						    	} catch(Exception e) {
						    		Write.writeErrLog("cleanFormulas", e);
			 						if (numAttempts < 0) {
			 							try {
			 								Thread.sleep(100);
			 							} catch(Exception f) {}
			 						}
			 						if (Thread.interrupted())
			 							break;
				 					// numAttempts starts at 0, so ++numAttempts < 1 is false and
				 					// an exception ends the loop after a single attempt.
				 					if (++numAttempts < 1)
				 						continue;
						    	}
				            	break;
					    	}

							mLogger.v(0, "cleanFormulas2", "Done, finished: " + finishedCleaning);
							// The view is redrawn only after a full run, and invalidate is posted
							// to the UI thread.
							if (finishedCleaning) {
					            runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mView.invalidate(); //Redraw on the UI thread
									}
								});
							}

							// Cleared before the restart so the cleanFormulas call sees no running
							// worker and starts a new launcher.
							mCleanFormulasThread = null;
							if (!mDirtyCellsToCleanLater.isEmpty()) {
								mLogger.v(0, "cleanFormulas2", "Restarting");
								cleanFormulas(mNextCleanAllFormulas);
								mNextCleanAllFormulas = false;
							}
						}
					});
					mCleanFormulasThread.start();
				}

			}).start();
	    }
	}
}
