/*
 * Holds one dataset's per-channel values as integer bins on a fixed grid, together with each
 * event's population code and the per-channel scale that maps raw values to bins. There are three
 * ways to build one. The DatasetStub constructors read raw columns and derive scales from
 * quantiles. createFromSample subsamples a Sample and randomly splits its events into training and
 * validation codes first. deserealizeFromCSVs loads bins, codes and scales directly. Binned
 * columns, row vectors and population masks are built on first request and cached, so repeated
 * calls return the same arrays.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.bd.fensaza.plugins.ns_plugins_common.SampleDatasetStub;
import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.gui.options.OptionsModel;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.treestar.fensaza.core.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import sandbox.dataIO.DatasetStub;

public class Binner
{

    /**
     * Per-channel raw values that map to bin 0 and to bin numPlotBins - 1.
     */
    private double[] scaleMin;
    private double[] scaleMax;

    private String[] columnNames = null;
    /**
     * Number of bin levels per channel; bins run from 0 to numPlotBins - 1.
     */
    private int numPlotBins;
    private boolean[] trainingSetMask;
    private boolean[] validationSetMask;


    /**
     * Row-major view built by getBinnedVectors. len is the event count that every per-event array
     * is sized to.
     */
    private double[][] binnedVec;
    private int len;


    /**
     * Returns a copy, so a caller can change it without touching the codes behind the cached
     * masks.
     */
    public int[] getPopulationAssignmentsCopy(){
        return Arrays.copyOf( populationAssignments,populationAssignments.length );
    }


    public boolean[] getTrainingSetMask()
    {
        // training target (1) or training inspection (0)
        if (trainingSetMask == null)
            trainingSetMask = Util.or( getDatapointClassification( HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING ), getDatapointClassification( HyperfinderConfig.getInstance().POP_INDEX_BG_TRAINING ) );

        return trainingSetMask;
    }

    public boolean[] getValidationSetMask()
    {
        if (this.validationSetMask == null) {

            // The training mask is copied first because Util.not changes the array it is given,
            // and the cached training mask must stay unchanged.
            boolean[] validationSetMask = Arrays.copyOf( getTrainingSetMask(), getTrainingSetMask().length );
            Util.not( validationSetMask );
            this.validationSetMask = validationSetMask;
        }
        // The rest of the dataset, minus training is validation

        return validationSetMask;
    }

    @Override
    public Binner clone()
    {
        // The same array references are passed, so the copy shares raw data, scales, names and
        // codes with this instance but builds its own caches on demand.
        return new Binner( scaleMin, scaleMax,
                columnNames, numPlotBins, len, rawColumns, populationAssignments );
    }

    public Binner(double[] scaleMin, double[] scaleMax,
                   String[] columnNames, int numPlotBins, int len, double[][] rawColumns, int[] populationAssignments)
    {

        this.scaleMin = scaleMin;
        this.scaleMax = scaleMax;
        this.columnNames = columnNames;
        this.numPlotBins = numPlotBins;
        this.len = len;
        this.rawColumns = rawColumns;
        this.populationAssignments = populationAssignments;
    }


    public int dim()
    {
        return columnNames.length;
    }


    private double[][] rawColumns = null;   // First index - dimension/parameter, second - row #
    private double[][] rawVec = null;   // First index - row #, second - dimension/parameter
    private int[][] binnedColumns = null;   // First index - dimension/parameter, second - row #
    private int[] populationAssignments;
    public double[] getScaleMax()
    {
        return scaleMax;
    }

    public double[] getScaleMin()
    {
        return scaleMin;
    }


    /**
     * Caches keyed by population code; setPopulationAssignments clears both.
     */
    private final HashMap<Integer, int[][]> hmBinnedDS = new HashMap<>();
    private final HashMap<Integer, boolean[]> hmClassification = new HashMap<>();

    public int convertRawToScaledBin(  double val, int dim )
    {
        // The value is clamped to the scale, then truncated. With scale 0..100 and 400 bins, 50
        // gives 399 * 0.5 = 199.5, which becomes bin 199. Values below 0 go to bin 0 and values
        // above 100 go to bin 399.
        return (int) ((numPlotBins - 1) * Math.max( 0, Math.min( 1, (val - scaleMin[dim]) / (scaleMax[dim] - scaleMin[dim]) ) ));
    }


    public double convertScaledBinToRaw(  double val, int dim )
    {
        // The reverse mapping, without clamping or truncation. Bin 199 on scale 0..100 with 400
        // bins gives 199 / 399 * 100 ≈ 49.87, so a raw value does not round-trip exactly.
        val /= (numPlotBins - 1);
        val *= (scaleMax[dim] - scaleMin[dim]);
        val += scaleMin[dim];
        return val;
    }


    public boolean[] getDatapointClassification(  int populationID)
    {
        // Each code's mask is built once, and the same array goes to every caller, so writing to
        // it changes the cached result.
        if (hmClassification.get( populationID ) == null) {
            boolean[] classif = new boolean[populationAssignments.length];
            for (int i = 0; i < classif.length; i++) {
                classif[i] = populationAssignments[i] == populationID;
            }
            hmClassification.put( populationID, classif );
        }
        return hmClassification.get( populationID );
    }


    public double[][] getBinnedVectors()
    {
        if (this.binnedVec == null) {
            // Fills binnedVec[row][channel] from binnedColumns[channel][row], turning the ints
            // into doubles.
            int[][] binnedDs = getBinnedColumns();

            double[][] binnedVec = new double[getRowCount()][dim()];

            for (int i = 0; i < getRowCount(); i++) {
                for (int j = 0; j < dim(); j++) {
                    binnedVec[i][j] = binnedDs[j][i];
                }
            }
            this.binnedVec = binnedVec;
        }
        return binnedVec;
    }

    public String[] getColumnNames()
    {
        return Arrays.copyOf( columnNames, columnNames.length );
    }

    public int[][] getBinnedColumns()
    {
        if (binnedColumns == null) {
            // Bins from rawColumns only when no bins exist yet; bins loaded by deserealizeFromCSVs
            // are returned unchanged.
            binnedColumns = new int[rawColumns.length][len];

            //  re-bin
            for (int j = 0; j < rawColumns.length; j++) {
                for (int i = 0; i < len; i++) {
                    binnedColumns[j][i] = convertRawToScaledBin( rawColumns[j][i], j );
                }
            }
        }
        return binnedColumns;
    }

    /**
     * Creates a Binner instance, given a dataset and the index of its population column (-1 if there is none).
     */
    public Binner(DatasetStub dss, int[] featureColumns, int populationColumnIDX)
    {
        // A populationColumnIDX of -1 leaves populationAssignments null, because
        // setPopulationAssignments ignores null.
        this( dss, featureColumns );

        int[] popIDs = null;
        if (populationColumnIDX != -1) {

            len = (int) dss.getRowCount();
            popIDs = new int[len];
            // Read population IDs from the population column
            for (int i = 0; i < len; i++) {
                // The stored value is cast to int, so 2.9 becomes code 2.
                popIDs[i] = (int) dss.getRow( i )[populationColumnIDX];
            }
        }
        setPopulationAssignments( popIDs );
    }



    public Binner(DatasetStub dss, int[] featureColumns, int[] popIDs)
    {
        this( dss, featureColumns );

        setPopulationAssignments( popIDs );
    }

    public int getNumPlotBins()
    {
        return numPlotBins;
    }


    /**
     * Creates a Binner instance without population assignments.
     *
     * @param dss, DatasetStub - it includes only the data to be binned, no extra metadata columns
     **/
    public Binner(DatasetStub dss, int[] featureColumns)
    {
        numPlotBins = HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE;
        // Each channel name below joins the long and short names, e.g. "CD4" and "FL1" give "CD4
        // (FL1)".
        len = (int) dss.getRowCount();



        //  setup channel limits

        columnNames = Arrays.stream( featureColumns ).mapToObj( col -> dss.getLongColumnNames()[col] + " (" + dss.getShortColumnNames()[col] + ")" ).toArray( String[]::new );


        // Row 0 only sizes these arrays; the quantile loop below overwrites every entry.
        scaleMax = Arrays.copyOf( dss.getRow( 0 ), columnNames.length );
        scaleMin = Arrays.copyOf( dss.getRow( 0 ), columnNames.length );

        // rawColumns[j] holds feature featureColumns[j], so channel order follows featureColumns,
        // not the stub's column order.
        rawColumns = new double[columnNames.length][len];

        for (int i = 0; i < len; i++) {
            final double[] row = dss.getRow( i );
            for (int j = 0; j < featureColumns.length; j++) {

                rawColumns[j][i] = row[featureColumns[j]];

            }
        }


        // We use 0.0001 and 0.9999 quantiles to ignore outliers when establishing the gating scale for each channel
        final double[][] sortedDS = Util.copy( rawColumns );

        // Sorting happens in parallel on a copy, so rawColumns keeps the event order.
        IntStream.range( 0, featureColumns.length ).parallel().forEach( col -> {
            Arrays.sort( sortedDS[col] );
        } );


        for (int j = 0; j < featureColumns.length; j++) {

            // With 10,000 events and quantiles 0.0001 and 0.9999, lqIdx is 1 and uqIdx is 9999.
            // The min() keeps an upper quantile of 1.0 from indexing past the end.
            final int lqIdx = Math.min( sortedDS[j].length - 1, (int) (sortedDS[j].length * HyperfinderConfig.getInstance().BIAXIAL_AUTOSCALE_LOWER_QUANTILE) );
            final int uqIdx = Math.min( sortedDS[j].length - 1, (int) (sortedDS[j].length * HyperfinderConfig.getInstance().BIAXIAL_AUTOSCALE_UPPER_QUANTILE) );

            // The margin scales the quantile values themselves. A margin of 0.05 turns a minimum
            // of 200 into 190 and a maximum of 1000 into 1050, while a negative minimum moves
            // toward zero.
            scaleMin[j] = sortedDS[j][lqIdx] * (1 - HyperfinderConfig.getInstance().BIAXIAL_AUTOSCALE_MARGIN);
            scaleMax[j] = sortedDS[j][uqIdx] * (1 + HyperfinderConfig.getInstance().BIAXIAL_AUTOSCALE_MARGIN);
        }


    }

    public void setPopulationAssignments( int[] populationAssignments )
    {
        // Null is ignored and the current codes are kept. Otherwise the array is copied and the
        // per-code caches are cleared, but trainingSetMask and validationSetMask stay as already
        // computed.
        if (populationAssignments != null) {
            hmBinnedDS.clear();
            hmClassification.clear();
            this.populationAssignments = Arrays.copyOf( populationAssignments, populationAssignments.length );


        }
    }

    public int getRowCount()
    {
        return len;
    }

    public static Binner createFromSample( final Sample sample,
                                                  final OptionsModel options)
    {
        // stub the parameters in a DatasetStub

        final List<String> selectedParams = options.getSelectedParameters();

        final int numEventsSubsample = options.getSubsamplingLimit();
        int[] targetPopAssignments = options.getTargetPopMembership();

        // Subsampling runs whenever the limit is below the sample's total or a parent population
        // is set, even if the parent holds fewer events than the limit.
        final boolean subsample = (numEventsSubsample < sample.getTotal() || options.getParentPopulation() != null);


        DatasetStub origDS = null;

        if (subsample) {
            System.out.println( "Subsampling to " + numEventsSubsample );
            // Candidates are all events of the parent; after the shuffle the first
            // numEventsSubsample of them are taken.
            IntStream indexStream = IntStream.range( 0, sample.getTotal() );

            int[] parentMem = options.getParentPopMembership();
            // Keeps only the events whose parent membership is positive.
            if (parentMem != null)
                indexStream = indexStream.filter( idx -> parentMem[idx] > 0 );

            List<Integer> integers = new ArrayList<Integer>( indexStream.boxed().collect( Collectors.toList() ) );
            Collections.shuffle( integers );
            // lookup[k] is the sample event index of subsample row k. If there are fewer
            // candidates than the limit, all of them are kept in shuffled order.
            final int[] lookup = integers.stream().limit( numEventsSubsample ).mapToInt( Integer::intValue ).toArray();
            try {
                origDS = new SampleDatasetStub( sample, lookup, selectedParams );
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                // Only an empty sample turns this into a user message; otherwise the exception is
                // printed and origDS stays null.
                if (sample.getTotal() == 0)
                    throw new IllegalArgumentException( "Error: Cannot read the sample from FensaZa. \nPlease verify that the computer is connected to the Internet and FensaZa license is authenticated." );
            }

            int[] remappedTargetPopAssignments = new int[lookup.length];
            for (int i = 0; i < lookup.length; i++) {
                // Reorders the target codes to follow the subsample, so code k belongs to event
                // lookup[k].
                remappedTargetPopAssignments[i] = targetPopAssignments[lookup[i]];
            }
            targetPopAssignments = remappedTargetPopAssignments;
            System.out.println( "end subsampling" );
        } else {
            try {
                origDS = new SampleDatasetStub( sample, options.getSelectedParameters() );
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                if (sample.getTotal() == 0)
                    throw new IllegalArgumentException( "Error: Cannot read the sample from FensaZa. \nPlease verify that the computer is connected to the Internet and FensaZa license is authenticated." );                    }
        }
final int[] trainingValidationAssignments = Arrays.copyOf( targetPopAssignments, targetPopAssignments.length );

        // Move 30% of target events (1) to validation target (2), and 30% of the others to validation inspection (3)
        for (int i = 0; i < trainingValidationAssignments.length; i++) {

            final int assignment = trainingValidationAssignments[i];
            // Each event moves independently with probability VALIDATION_SET_SIZE, so split sizes
            // vary between runs. Any code other than target training is treated as background.
            if (assignment == HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING){
                if (Math.random() < HyperfinderConfig.getInstance().VALIDATION_SET_SIZE) trainingValidationAssignments[i] = HyperfinderConfig.getInstance().POP_INDEX_TARGET_VALIDATION;
            }
            else{
                if (Math.random() < HyperfinderConfig.getInstance().VALIDATION_SET_SIZE) trainingValidationAssignments[i] = HyperfinderConfig.getInstance().POP_INDEX_BG_VALIDATION;

            }

        }


        DatasetStub dss = origDS;


        // The stub holds only the selected parameters, so every column is a feature, indexed
        // 0..n-1.
        int[] featureColumns = new int[dss.getShortColumnNames().length];

        for (int i = 0; i < featureColumns.length; i++) {
            featureColumns[i] = i;
        }

        return new Binner( origDS,
                featureColumns,
                trainingValidationAssignments );
    }



    /**
     * The result has precomputed bins (400 levels, as the binning constructor makes) but no raw
     * columns. getBinnedColumns returns the loaded bins, and nothing is re-binned.
     */
    public static Binner deserealizeFromCSVs( File mainData, File popAssignments, File scaleMinMax ) throws IOException
    {
        // Lines are trimmed and blank lines dropped; the first remaining line must be the header.
        String[] data = Files.readAllLines( mainData.toPath() ).stream().map( s->s.trim() ).filter( s-> !s.isEmpty() ).toArray( String[]::new );
        String[] colNames = data[0].split( "," );
        colNames = Arrays.copyOfRange( colNames, 1, colNames.length ); // skip column 0 (EventID)
        final int numCols = colNames.length;
        final int numRows = data.length - 1;
        int[][] binnedColumns = new int[numCols][numRows];
        for (int i = 0; i < numRows; i++) {
            String[] rowFields = data[i + 1].split( "," );
            for (int j = 0; j < numCols; j++) {
                // Each bin must be a plain integer; any other text throws NumberFormatException.
                binnedColumns[j][i] = Integer.parseInt(rowFields[j+1]); // skip column 0 -EventID
            }

        }

        // The header is skipped and the second field of each line becomes the code. The number of
        // codes comes from this file and is not compared with numRows.
        int[] trainingValidationSetAssignments = Files.readAllLines( popAssignments.toPath() ).stream().skip( 1 ).mapToInt( s->Integer.parseInt(s.split( "," )[1]) ).toArray();


        double[] scaleMin = new double[numCols];
        double[] scaleMax = new double[numCols];

        // Scale rows are matched to channels by position, not by name: the first row after the
        // header is channel 0, and at least numCols rows must follow the header.
        String[][] scaleStr =  Files.readAllLines( scaleMinMax.toPath() ).stream().skip( 1 ).map( s->s.split( "," ) ).toArray( String[][]::new);

        for (int i = 0; i < numCols; i++) {
            scaleMin[i] = Double.parseDouble( scaleStr[i][1] );  // skip the 1st column (EventID)
            scaleMax[i] = Double.parseDouble( scaleStr[i][2] );
        }

        final Binner binner = new Binner();
        binner.binnedColumns = binnedColumns;
        binner.columnNames = colNames;
        // No rawColumns are set here; numPlotBins and the scales serve only conversions between
        // bins and raw values.
        binner.numPlotBins = HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE;
        binner.scaleMin = scaleMin;
        binner.scaleMax = scaleMax;
        binner.len = numRows;
        binner.populationAssignments = trainingValidationSetAssignments;
        // Counts events per code for the console, printing lines such as "0, 5200".
        final Map<Long, Long> map = Arrays.stream( trainingValidationSetAssignments ).mapToObj( Long::new ).collect( Collectors.groupingBy( Function.identity(), Collectors.counting() ) );
        System.out.println( "deserealizeFromCSVs" );
        map.entrySet().forEach( e->System.out.println( e.getKey() + ", " + e.getValue() ) );
        return binner;
    }

    /**
     * Used by deserealizeFromCSVs, which then assigns the fields directly.
     */
    private Binner()
    {
    }
}
