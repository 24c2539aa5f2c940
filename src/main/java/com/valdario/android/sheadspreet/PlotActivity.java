/*
 * Plots the rows or columns of a spreadsheet as coloured line graphs in a full-screen activity,
 * with options to save the image as a PNG file or share it. The spreadsheet side calls
 * constructPlotData to turn a cell range into tab-separated text, which reaches onCreate as the
 * "PlotData" extra; onCreate parses it into float arrays and hands them to the nested PlotView.
 * PlotView must receive its points through processNewPoints, then buildPlot, before the view is
 * laid out, because onSizeChanged and onDraw read the arrays those two fill. Help and
 * version-history dialogs are chained through a shared mDialogMode value set whenever a dialog is
 * prepared.
 */
package com.valdario.android.sheadspreet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as both the item-click listener for list dialogs and the cancel listener for dialogs, so
 * dialog navigation is handled here rather than in separate listener objects.
 */
public class PlotActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener
{
    
    /**
     * Passing true resets the Logger's static indent, which all Logger instances share, when this
     * class is loaded.
     */
    private static Logger mLogger = new Logger("PLT", true);

    // ----------------------------------
    // Class: Custom view that draws the plot
    // ----------------------------------
    private static class PlotView extends View {

        /**
         * One Paint is shared by buildPlot (text measuring), onDraw and plotPoint, so each of them
         * sets the colour, style, stroke and text settings it needs before drawing rather than
         * relying on earlier state.
         */
        private Paint mPaint = new Paint();
        
        private int mPlotWidth = 0;
        private int mPlotHeight = 0;
        private boolean mUseFirstRowColAsXAxis = false;
        private boolean mPlotFullYAxis = true;
        /**
         * buildPlot overwrites the left and, in X-axis mode, the bottom entry to fit the axis
         * labels, so these starting values only last for the top and right sides.
         */
        private final int[] mBorder = {5,5,5,5}; //Left,Top, Right,Bottom
        
        /**
         * The plotted data range; buildPlot may pull the minimums down to zero, so they can differ
         * from the true data minimums.
         */
        private float mMinDataX = 0;
        private float mMaxDataX = 0;
        private float mMinDataY = 0;
        private float mMaxDataY = 0;
        
        /**
         * Six colours filled in the constructor; datasets beyond six reuse them in order.
         */
        private int[] mPlotColors = null;
        
        private final int mNumPlotStrokeStyles = 2;
        private final int mNumPlotShapes = 2;
        /**
         * Two fill styles times two shapes give four marker kinds, which plotPoint cycles through
         * by dataset index.
         */
        private final int mTotalNumPlotShapeStrokeStyles = mNumPlotStrokeStyles * mNumPlotShapes;
        
        //Pairs of floats for (x,y) alternately
        private float[][] mDataPoints = null;
        /**
         * Same layout as mDataPoints, but holding pixel coordinates inside the plot area, filled
         * by onSizeChanged.
         */
        private float[][] mPlotPoints = null;

        /**
         * Only sets options and colours; no points exist until processNewPoints is called.
         */
        public PlotView(Context context, boolean useFirstRowColAsXAxis, boolean plotFullYAxis) {
            super(context);
            mUseFirstRowColAsXAxis = useFirstRowColAsXAxis;
            mPlotFullYAxis = plotFullYAxis;
            
            mPlotColors = new int[6];
            for(int i = 0;i < mPlotColors.length;++i) {
                // Hues are spread evenly around the wheel: with six colours the step is 60, giving
                // hues 0, 60, 120, 180, 240 and 300, each at full saturation and 0.75 brightness.
                float[] hsv = {(int)(((float)i * (360./(float)mPlotColors.length))), 1.0f, 0.75f};
                mPlotColors[i] = Color.HSVToColor(hsv);
            }//for
        }//PlotView


        /**
         * Converts every data point into pixels for the new size. Example: w 200, h 110, borders
         * L30 T5 R5 B5 give a 165 by 100 plot; X from 0 to 10 gives a scale of 16.5, Y from 0 to
         * 50 gives 2, so the point (4, 20) becomes x 66 and y (50 - 20) * 2 = 60.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mLogger.v(1, "onSizeChanged", "begin");
            
            // Reads mDataPoints without a null check, so processNewPoints must run before the view
            // is first sized.
            final int numDatasets = mDataPoints.length;
            final int numDataPerSet = (numDatasets > 0)? mDataPoints[0].length / 2 : 0;
            
            mPlotWidth = w - (mBorder[0] + mBorder[2]);
            mPlotHeight = h - (mBorder[1] + mBorder[3]);
            
            float xDataRange = mMaxDataX - mMinDataX;
            float yDataRange = mMaxDataY - mMinDataY;
            
            // A zero range, such as all X values equal, falls back to a divisor of 1 so the scale
            // stays finite; every point then shares one pixel column or row.
            float xPlotScale = mPlotWidth / ((xDataRange != 0.f)? xDataRange : 1.f);
            float yPlotScale = mPlotHeight / ((yDataRange != 0.f)? yDataRange : 1.f);
            
            mLogger.v(0, "DataRange", Float.toString(xDataRange) + ", " + Float.toString(yDataRange));
            mLogger.v(0, "PlotScale", Float.toString(xPlotScale) + ", " + Float.toString(yPlotScale));
            
            for(int dataset = 0;dataset < numDatasets;++dataset) {
                for(int point = 0;point < numDataPerSet;++point) {
                    float dataX = mDataPoints[dataset][2*point+0];
                    float shiftedX = dataX - mMinDataX;
                    float plotX = shiftedX * xPlotScale;
                    float dataY = mDataPoints[dataset][2*point+1];
                    float shiftedY = dataY - mMinDataY;
                    // Screen Y grows downward, so the value is measured down from the top of the
                    // range so that larger data values appear higher.
                    float flippedY = yDataRange - shiftedY;
                    float plotY = flippedY * yPlotScale;
                    
                    mLogger.v(0, "X", Float.toString(dataX) + ", " + Float.toString(shiftedX) + ", " + Float.toString(plotX));
                    mLogger.v(0, "Y", Float.toString(dataY) + ", " + Float.toString(shiftedY) + ",  " + Float.toString(flippedY) + ", " + Float.toString(plotY));
                    
                    mPlotPoints[dataset][2*point+0] = plotX;
                    mPlotPoints[dataset][2*point+1] = plotY;
                }//for
            }//for
            
            // The pixel points changed, so a redraw is requested to show them.
            invalidate();
            
            super.onSizeChanged(w, h, oldw, oldh);
            mLogger.outdent();
        }//onSizeChanged
        
        
        /**
         * Expects row 0 to hold the X values and each later row one dataset of Y values of the
         * same length; each dataset becomes interleaved x,y pairs, so 3 input rows of 4 values
         * yield 2 datasets of 8 floats.
         */
        private void processNewPoints(float[][] points)
        {
            mLogger.v(1, "processNewPoints", "begin " + Integer.toString(points.length));
            final int numDatasets = points.length - 1;
            final int numDataPerSet = points[0].length;
            mDataPoints = new float[numDatasets][];
            mPlotPoints = new float[numDatasets][];
            for(int i = 0;i < numDatasets;++i) {
                final int dataIdx = i + 1;
                mDataPoints[i] = new float[numDataPerSet*2];
                mPlotPoints[i] = new float[numDataPerSet*2];
                for(int j = 0;j < numDataPerSet;++j) {
                    mDataPoints[i][2*j+0] = points[0][j];
                    mDataPoints[i][2*j+1] = points[dataIdx][j];
                    mLogger.v(0, "Data Point", Float.toString(mDataPoints[i][2*j+0]) + ", " + Float.toString(mDataPoints[i][2*j+1]));
                    // Pixel positions are zeroed here and only become real once onSizeChanged
                    // runs.
                    mPlotPoints[i][2*j+1] = mPlotPoints[i][2*j+0] = 0;
                }//for
            }//for
            Logger.outdent();
        }//processNewPoints
        
        
        /**
         * Finds the data extremes over all datasets to fix the plotted range, then sizes the label
         * borders. Returns early without touching any field when there are no datasets.
         */
        private void buildPlot()
        {
            mLogger.v(1, "buildPlot", "begin " + (mDataPoints == null? "mDataPoints == null" : ""));
            
            if(mDataPoints == null || mDataPoints.length == 0) {
                return;
            }//if
            
            final int numDatasets = mDataPoints.length;
            final int numDataPerSet = mDataPoints[0].length / 2;
    
            float minX = mDataPoints[0][0];
            float maxX = mDataPoints[0][0];
            float minY = mDataPoints[0][1];
            float maxY = mDataPoints[0][1];
            
            for(int dataset = 0;dataset < numDatasets;++dataset) {
                for(int point = 0;point < numDataPerSet;++point) {
                    if(mDataPoints[dataset][2*point+0] < minX) {
                        minX = mDataPoints[dataset][2*point+0];
                    }//if
                    if(mDataPoints[dataset][2*point+0] > maxX) {
                        maxX = mDataPoints[dataset][2*point+0];
                    }//if
                    if(mDataPoints[dataset][2*point+1] < minY) {
                        minY = mDataPoints[dataset][2*point+1];
                    }//if
                    if(mDataPoints[dataset][2*point+1] > maxY) {
                        maxY = mDataPoints[dataset][2*point+1];
                    }//if
                }//for
            }//for
            
            mLogger.v(0, "Min/Max data", "X: " + minX + ", " + maxX + "    Y: " + minY + ", " + maxY);
            
            mMinDataX = minX;
            // The X range always includes zero when all X values are positive; for example X from
            // 3 to 9 is plotted from 0 to 9.
            if(mMinDataX > 0) {
                mMinDataX = 0;
            }//if
            mMinDataY = minY;
            // The same zero anchoring for Y applies only when the full Y axis was requested;
            // otherwise Y from 20 to 50 is plotted from 20 to 50.
            if(mPlotFullYAxis && mMinDataY > 0) {
                mMinDataY = 0;
            }//if
            mMaxDataX = maxX;
            mMaxDataY = maxY;
            
            mLogger.v(0, "Min/Max Plot", Float.toString(mMinDataX) + "," + Float.toString(mMaxDataX) + "    " + Float.toString(mMinDataY) + ", " + Float.toString(mMaxDataY));
            
            mPaint.setTextSize(12);
            mPaint.setTypeface(Typeface.SERIF);
            Rect bounds = new Rect();
            String text;
            
            // X labels appear only in X-axis mode, so only then is the bottom border resized to
            // the taller of the two label heights plus 4 pixels of padding.
            if(mUseFirstRowColAsXAxis) {
                text = Float.toString(minX);
                mPaint.getTextBounds(text, 0, text.length(), bounds);
                mBorder[3] = bounds.height() + 4;
                
                text = Float.toString(maxX);
                mPaint.getTextBounds(text, 0, text.length(), bounds);
                if(bounds.height() + 4 > mBorder[3]) {
                    mBorder[3] = bounds.height() + 4;
                }//if
            }//if
            
            // The left border becomes the wider of the min and max Y label widths plus 4, leaving
            // room for the right-aligned Y labels drawn left of the axis.
            text = Float.toString(minY);
            mPaint.getTextBounds(text, 0, text.length(), bounds);
            mBorder[0] = bounds.width() + 4;
            
            text = Float.toString(maxY);
            mPaint.getTextBounds(text, 0, text.length(), bounds);
            if(bounds.width() + 4 > mBorder[0]) {
                mBorder[0] = bounds.width() + 4;
            }//if
            
            mLogger.v(0, "Border LTRB", Integer.toString(mBorder[0]) + ", " + Integer.toString(mBorder[1]) + ", " + Integer.toString(mBorder[2]) + ", " + Integer.toString(mBorder[3]));
            Logger.outdent();
        }//buildPlot
    

        /**
         * Draws into a canvas shifted by the left and top borders, so the plot area starts at
         * (0,0) and the pixel points from onSizeChanged can be used unchanged.
         */
        @Override protected void onDraw(Canvas canvas) {
            mLogger.v(1, "onDraw", "begin");
            
            Paint paint = mPaint;
            
            final int numDatasets = mPlotPoints.length;
            final int numDataPerSet = (numDatasets > 0)? mPlotPoints[0].length / 2 : 0;
            
            // make the entire canvas white
            canvas.translate(mBorder[0], mBorder[1]);
            // drawColor fills the whole clip, so the translation does not leave the border strips
            // unpainted.
            canvas.drawColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(false);
    
            // Draw axes lines
            paint.setStrokeWidth(0);
            // The Y axis runs down the left edge and the X axis along the bottom edge of the plot
            // area.
            canvas.drawLine(0, 0, 0, mPlotHeight, paint);
            canvas.drawLine(0, mPlotHeight, mPlotWidth, mPlotHeight, paint);
    
            //Draw axes labels
            paint.setAntiAlias(true);
            paint.setTextSize(12);
            paint.setTypeface(Typeface.SERIF);
            
            //Draw axes labels for Y: Min, Max
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment at x = -2 puts the Y labels in the left border, ending just before
            // the axis line.
            canvas.drawText(Float.toString(mMinDataY), -2, mPlotHeight + mBorder[1], paint);
            canvas.drawText(Float.toString(mMaxDataY), -2, 10 + mBorder[1], paint);
            
            if(mUseFirstRowColAsXAxis) {
                //Draw axes labels for X: Min, Max
                paint.setTextAlign(Paint.Align.LEFT);
                // X labels are baselined 2 pixels above the bottom of the bottom border, below the
                // X axis.
                canvas.drawText(Float.toString(mMinDataX), 0, mPlotHeight + mBorder[3] - 2, paint);
                canvas.drawText(Float.toString(mMaxDataX), mPlotWidth - mBorder[3] - 10, mPlotHeight + mBorder[3] - 2, paint);
            }//if
            
            // Draw a line through the points of each dataset
            for(int dataset = 0;dataset < numDatasets;++dataset) {
                // Each dataset's line starts at its first point and joins the rest in order, so a
                // dataset with one point draws no visible segment.
                Path p = new Path();
                p.moveTo(mPlotPoints[dataset][0], mPlotPoints[dataset][1]);
                mLogger.v(0, "Lines A", Float.toString(mPlotPoints[dataset][0]) + ", " + Float.toString(mPlotPoints[dataset][1]));
                for(int point = 1;point < numDataPerSet;++point) {
                    p.lineTo(mPlotPoints[dataset][2*point+0], mPlotPoints[dataset][2*point+1]);
                    mLogger.v(0, "Lines B", Float.toString(mPlotPoints[dataset][2*point+0]) + ", " + Float.toString(mPlotPoints[dataset][2*point+1]));
                }//for
                // Colours repeat by dataset index modulo six, matching the colour used for that
                // dataset's markers below.
                paint.setColor(mPlotColors[dataset % mPlotColors.length]);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(p, paint);
            }//for
            
            // Markers are drawn after all lines so they stay on top; the width of 2 affects the
            // outlined marker kinds.
            paint.setStrokeWidth(2);
            for(int dataset = 0;dataset < numDatasets;++dataset) {
                paint.setColor(mPlotColors[dataset % mPlotColors.length]);
                for(int point = 0;point < numDataPerSet;++point) {
                    plotPoint(mPlotPoints[dataset][2*point+0], mPlotPoints[dataset][2*point+1], dataset, canvas);
                    mLogger.v(0, "Points", Float.toString(mPlotPoints[dataset][2*point+0]) + ", " + Float.toString(mPlotPoints[dataset][2*point+1]));
                }//for
            }//for
            
            Logger.outdent();
        }//onDraw
        

        /**
         * Picks the marker from the dataset index modulo four: filled circle, filled square,
         * outlined circle, outlined square. Dataset 5, for instance, gives 5 % 4 = 1, a filled
         * square 8 pixels wide centred on the point.
         */
        private void plotPoint(float dataX, float dataY, int datasetId, Canvas canvas)
        {	
            float delta = 4;
            switch((datasetId) % mTotalNumPlotShapeStrokeStyles)
            {
            case 0:{
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(dataX, dataY, delta, mPaint);
                break;}
            case 1:{
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(dataX-delta, dataY-delta, dataX+delta, dataY+delta, mPaint);
                break;}
            case 2:{
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(dataX, dataY, delta, mPaint);
                break;}
            case 3:{
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(dataX-delta, dataY-delta, dataX+delta, dataY+delta, mPaint);
                break;}
            }//switch
        }//plotPoint
        
    }//class PlotView
    
    

    /**
     * Created in onCreate and used by the save and share actions to get its drawn image.
     */
    private PlotView mPlotView = null;
    /**
     * Name of the source spreadsheet, passed in as the "Filename" extra and used to name the saved
     * or shared image.
     */
    private String mFilename = "";

    
    /**
     * Builds the text that onCreate parses: a line with the number of rows or columns in the
     * inclusive range, a line with the number of values per row or column, then one line per row
     * or column of tab-terminated values. For rows 2 to 4 of a 3-column sheet this starts
     * "3\n3\n".
     */
    public static String constructPlotData(SpreadSheetActivity ssa,
            boolean plot_rows,
            final int first_row_col, final int last_row_col)
    {
        final int numRows = ssa.getNumRows();
        final int numCols = ssa.getNumCols();
        
        String plotData = "";
        // The range is inclusive at both ends, hence the plus one.
        plotData += Integer.toString(last_row_col - first_row_col + 1) + "\n";
        
        // In row mode each line lists one row across all columns; in column mode each lists one
        // column down all rows.
        if(plot_rows) {
            plotData += numCols + "\n";
            
            for(int i = first_row_col;i <= last_row_col;++i) {
                for(int j = 0;j < numCols;++j) {
                    // Passing false to getCell and then checking for null treats an absent cell
                    // like a non-numeric one.
                    Cell cell = ssa.getCell(i, j, false);
                    String text;
                    if(cell != null) {
                        if(cell.getCellType() == Cell.CellType.NUMBER) {
                            text = Double.toString(cell.getNum());
                        } else {
                            if(cell.getCellType() == Cell.CellType.FORMULA_GOOD) {
                                text = cell.getEvaluatedStr();
                                try {
                                    // A formula's result counts only if it is present, not "NaN"
                                    // and parses as a number; any failure, including the explicit
                                    // throw, leaves the placeholder "X".
                                    if((text == null) || (text.equals("NaN"))) {
                                        throw new Exception("NaN");
                                    }//if
                                    Cell.parseDouble(text);
                                } catch(Exception e) {
                                    text = "X";
                                }//try-catch
                            } else {
                            // For other cell types the displayed text is used if it parses as a
                            // number; a null text also ends in the catch, since calling equals on
                            // it throws.
                            text = cell.getDisplayStr(false);
                                try {
                                    if(text.equals("NaN")) {
                                        throw new Exception("NaN");
                                    }//if
                                    Cell.parseDouble(text);
                                } catch(Exception e) {
                                    text = "X";
                                }//try-catch
                            }//if-else
                        }//if-else
                    } else {
                        // "X" marks a missing or non-numeric value; onCreate turns it into 0.
                        text = "X";
                    }//if-else
                    
                    plotData += text + "\t";
                }//for
                plotData += "\n";
            }//for
            
        } else {
            
            plotData += numRows + "\n";
            
            for(int i = first_row_col;i <= last_row_col;++i) {
                for(int j = 0;j < numRows;++j) {
                    // Arguments are swapped from the row branch: row j, column i walks down column
                    // i.
                    Cell cell = ssa.getCell(j, i, false);
                    String text;
                    if(cell != null) {
                        if(cell.getCellType() == Cell.CellType.NUMBER) {
                            text = Double.toString(cell.getNum());
                        } else {
                            if(cell.getCellType() == Cell.CellType.FORMULA_GOOD) {
                                text = cell.getEvaluatedStr();
                                try {
                                    if((text == null) || (text.equals("NaN"))) {
                                        throw new Exception("NaN");
                                    }//if
                                    Cell.parseDouble(text);
                                } catch(Exception e) {
                                    text = "X";
                                }//try-catch
                            } else {
                                text = cell.getDisplayStr(false);
                                try {
                                    if(text.equals("NaN")) {
                                        throw new Exception("NaN");
                                    }//if
                                    Cell.parseDouble(text);
                                } catch(Exception e) {
                                    text = "X";
                                }//try-catch
                            }//if-else
                        }//if-else
                    } else {
                        text = "X";
                    }//if-else

                    plotData += text + "\t";
                }//for
                plotData += "\n";
            }//for
            
        }//if-else
        
        // Balances the indent level shared by all Loggers.
        Logger.outdent();
        return plotData;
    }//constructPlotData
    
    
    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = getIntent().getExtras();
        
        // The extras are read without null checks, so the launching intent has to supply
        // "Filename", "UseFirstDatasetAsXAxis", "PlotFullYAxis" and "PlotData".
        mFilename = extras.getString("Filename");
        
        // Both options are true only for the exact string "yes".
        final boolean use_first_row_col_as_x_axis = extras.getString("UseFirstDatasetAsXAxis").equals("yes");
        final boolean plot_full_y_axis = extras.getString("PlotFullYAxis").equals("yes");
        final String plotData = extras.getString("PlotData");
        // The first two lines carry the dataset count and values per dataset, and data lines start
        // at index 2.
        final String[] plotDatas = plotData.split("\n");
        final int numDatas = Integer.parseInt(plotDatas[0]);
        final int numDataPerData = Integer.parseInt(plotDatas[1]);
        
        // Without an X dataset one extra row is added for generated X values. Example: 2 data
        // lines of 3 values give a 3 by 3 array whose row 0 is 0, 1, 2 and whose rows 1 and 2 hold
        // the parsed values.
        final int datasetSize = use_first_row_col_as_x_axis? numDatas : numDatas + 1;
        float[][] points = new float[datasetSize][numDataPerData];
        int pointSetIdx = 0;
        if(!use_first_row_col_as_x_axis) {
            // Without an X dataset, the point index serves as the X value
            for(int i = 0;i < numDataPerData;++i) {
                points[pointSetIdx][i] = i;
            }//for
            ++pointSetIdx;
        }//if

        for(int i = 0;i < numDatas;++i) {
            // Each data line must have at least numDataPerData tab-separated entries; a trailing
            // tab adds no extra entry because split drops trailing empty strings.
            final String[] pointsRow = plotDatas[i+2].split("\t");
            for(int j = 0;j < numDataPerData;++j) {
                // The "X" placeholder is plotted as 0, so missing values pull the line to zero
                // rather than breaking it.
                if(!pointsRow[j].equals("X")) {
                    points[pointSetIdx][j] = Float.parseFloat(pointsRow[j]);
                } else {
                    points[pointSetIdx][j] = 0f;
                }//if-else
            }//for
            ++pointSetIdx;
        }//for

        // The drawing cache is enabled so savePNG can read the rendered bitmap; points must be
        // loaded and the range built before setContentView triggers layout, which calls
        // onSizeChanged.
        mPlotView = new PlotView(this, use_first_row_col_as_x_axis, plot_full_y_axis);
        mPlotView.setDrawingCacheEnabled(true);
        mPlotView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mPlotView.processNewPoints(points);
        mPlotView.buildPlot();
        setContentView(mPlotView);
    }//onCreate
    
    
    /**
     * Chosen to differ from the menu item ids so the same value can serve as both a menu id and a
     * dialog id.
     */
    private static final int HELP_ID = 100;
    private static final int DLOG_NONE_ID = 0;
    /**
     * Holds whatever the SplashScreenActivity prepare helpers last returned; onCancel and
     * onItemClick branch on it to decide which dialog comes next.
     */
    private int mDialogMode = DLOG_NONE_ID;
    
    /**
     * Creates bare dialogs with only a title; their content is filled in each time they are shown
     * by onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dlog = null;
        switch(id) {
        case HELP_ID:
            dlog = new Dialog(this);
            dlog.setTitle("Help...");
            break;
        // Child dialogs get this activity as cancel listener so cancelling them can reopen the
        // parent list.
        case SplashScreenActivity.DLOG_HELP_SECTION_ID:{ // help section
            dlog = new Dialog(this);
            dlog.setOnCancelListener(this);
            dlog.setTitle("Help...");
            break;}
        case SplashScreenActivity.DLOG_VERSION_HISTORY_ID:{ // version history
            dlog = new Dialog(this);
            dlog.setOnCancelListener(this);
            dlog.setTitle("Version History...");
            break;}
        case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID:{ // version history section
            dlog = new Dialog(this);
            dlog.setOnCancelListener(this);
            dlog.setTitle("Version History...");
            break;}
        default:
            dlog = null;
        }//switch
        return dlog;
    }//onCreateDialog
    
    
    
    /**
     * Fills the dialog and records its mode; the section dialogs show mHelpSection or
     * mVersionHistorySection, set by onItemClick before the showDialog call.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case HELP_ID:
            mDialogMode = SplashScreenActivity.prepareHelpDialog(dialog, this, this);
            break;
        case SplashScreenActivity.DLOG_HELP_SECTION_ID: // help section
            mDialogMode = SplashScreenActivity.prepareHelpSectionDialog(dialog, mHelpSection);
            break;
        case SplashScreenActivity.DLOG_VERSION_HISTORY_ID: // version history
            mDialogMode = SplashScreenActivity.prepareVersionHistoryDialog(dialog, this, this);
            break;
        case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID: // version history section
            mDialogMode = SplashScreenActivity.prepareVersionHistorySectionDialog(dialog, mVersionHistorySection);
            break;
        default:
            break;
        }//switch
    }//onPrepareDialog
    

    /**
     * Set by onItemClick before the matching section dialog is shown.
     */
    private String mHelpSection = "";
    private String mVersionHistorySection = "";

    
    /**
     * Walks back one level: cancelling a help section or the version-history list reopens the help
     * list, and cancelling a version-history section reopens the version-history list.
     */
    public void onCancel(DialogInterface dialog)
    {
        try {
            // Cancelling the top help list, or any other mode, does nothing further.
            switch(mDialogMode) {
            case SplashScreenActivity.DLOG_HELP_SECTION_ID: // help section
            case SplashScreenActivity.DLOG_VERSION_HISTORY_ID: // version history
                showDialog(HELP_ID);
                break;
            case SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID: // version history section
                showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_ID);
                break;
            case HELP_ID:
            default:
                break;
            }//switch
        } catch(Exception e) {
            // A failure while reopening a dialog is written to the error log with the mode that
            // was active.
            Write.writeErrLog("Exception while canceling dialog id " + mDialogMode, e);
        }//try-catch
    }//onCancel
    

    /**
     * Handles list clicks inside the help and version-history dialogs; clicks arriving in any
     * other mode are ignored.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(mDialogMode) {
        case HELP_ID:
            mHelpSection = SplashScreenActivity.onHelpItemClick(this, parent, position);
            // The first help entry opens the version-history list instead of a text section.
            if(mHelpSection.equals(SplashScreenActivity.mHelpSections[0])) {
                showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_ID);
            } else {
                showDialog(SplashScreenActivity.DLOG_HELP_SECTION_ID);
            }//if-else
            break;
        case SplashScreenActivity.DLOG_VERSION_HISTORY_ID: // version history
            // The chosen entry is stored before the section dialog is shown because
            // onPrepareDialog reads it.
            mVersionHistorySection = SplashScreenActivity.onVersionHistoryClick(this, parent, position);
            showDialog(SplashScreenActivity.DLOG_VERSION_HISTORY_SECTION_ID);
            break;
        case DLOG_NONE_ID:
        default:
            break;
        }//switch
    }//onItemClick
    
    
    
    /**
     * Menu.FIRST and the next value, distinct from HELP_ID, so onOptionsItemSelected can tell all
     * three items apart.
     */
    private static final int SAVE_PNG_ID = Menu.FIRST;
    private static final int SEND_PNG_ID = Menu.FIRST + 1;
    
    
    /**
	 * Creates the application menu.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, SAVE_PNG_ID, Menu.NONE, R.string.menu_save_png);
		menu.add(Menu.NONE, SEND_PNG_ID, Menu.NONE, R.string.menu_send_png);
		menu.add(Menu.NONE, HELP_ID, Menu.NONE, R.string.menu_help);
		return true;
	}//onCreateOptionsMenu
	
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}//onPrepareOptionsMenu
	

	/**
	 * Handles item selections
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Items with other ids fall through to the superclass.
		switch (item.getItemId()) {
		case HELP_ID:
			showDialog(HELP_ID);
			return true;
			
		case SAVE_PNG_ID:
		    savePNG();
		    
		    return true;

		case SEND_PNG_ID:
			sendPNG();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}//onOptionsItemSelected

	
    /**
     * Saves the view's drawing cache as a PNG under Read.mPublicPath and returns its absolute
     * path, or an empty string when the derived name is empty or writing fails.
     */
    private String savePNG()
    {
        // The base name comes from mFilename with its extension and file-format version tail
        // removed by the Read helpers.
        String newFilename = Read.removeFileFormatVersionTail(Read.removeExtension(mFilename));

        String savedPath;
        if(newFilename.length() == 0) {
            savedPath = "";
        } else {
            // Whitespace is swapped for underscores, so a base name "My Sheet" is saved as
            // "My_Sheet.png".
            newFilename = newFilename.replace('\t', '_').replace('\n', '_').replace(' ', '_');
            newFilename += ".png";
            
            // Uses the bitmap cached from the last draw, which exists because the drawing cache
            // was enabled in onCreate.
            Bitmap bitmap = mPlotView.getDrawingCache();
            
            BufferedOutputStream bos = null;
            try
            {
                File dir = new File(Read.mPublicPath);
                // Creates the public folder if needed; an existing folder is left as it is.
                dir.mkdirs();
                File dataFile = new File(Read.mPublicPath + newFilename);
                bos = new BufferedOutputStream(new FileOutputStream(dataFile));
                savedPath = dataFile.getAbsolutePath();
    
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
    
                bos.flush();
                bos.close();
                
            } catch(Exception e) {
                // On any error the empty path is returned instead of a location.
                e.getMessage();
                savedPath = "";
            } finally {
                if(bos != null) {
                    try {
                        bos.close();
                    } catch(IOException ex) {
                        ex.getMessage();
                    }//try-catch
                }//if
            }//try-catch-finally
        }//if
        
        return savedPath;
    }//savePNG

	/**
	 * Renders the view afresh into a new bitmap, adds it to the device image store and offers it
	 * to any app that accepts an image through the share chooser.
	 */
	private void sendPNG()
	{
	    try {
            // Drawing into an offscreen canvas of the view's current size gives an image
            // independent of the drawing cache; RGB_565 stores no alpha, which the opaque white
            // background does not need.
            Bitmap image = Bitmap.createBitmap(mPlotView.getWidth(), mPlotView.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(image);
            mPlotView.draw(c);
            
            // insertImage returns a content URI string for the stored image, which is then
            // attached as the shared stream.
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), image, mFilename + ".png", null);
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Shead Spreet Plot");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Shead Spreet Table");

            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            sendIntent.setType("image/png");
            startActivity(Intent.createChooser(sendIntent, "Choose app..."));
        } catch(Exception e) {
            // Any failure ends the share without further action or a message.
            e.getMessage();
        }//try-catch
	}//sendPNG

	

}//class PlotActivity
