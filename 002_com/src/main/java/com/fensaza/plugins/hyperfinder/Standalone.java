/*
 * Runs HyperFinder from the command line on a sample stored as three CSV files in one folder, and
 * writes the resulting gates as JSON in that same folder. main parses the arguments and sets
 * static settings on HyperfinderConfig and FStats. It reads the target population name from the
 * assignments header, loads a Binner with deserealizeFromCSVs, and hands it to
 * HyperFinderAlgorithm along with the progress and gating-strategy controllers that the UI frame
 * also holds. The output and error files share the sample-name prefix built by the static name
 * helpers, so an external caller can find either result.
 */
package com.fensaza.plugins.hyperfinder;

import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.HyperFinderAlgorithm;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.gui.HyperFinderUI_FX;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.options.OptionsModel;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.fensaza.plugins.hyperfinder.util.RecalculationInterlock;
import com.gilecode.reflection.ReflectionAccessUtils;
import com.gilecode.reflection.ReflectionAccessor;
import com.google.gson.Gson;

import javax.swing.WindowConstants;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * A standalone run of HyperFinder on binned data read from CSV files in a folder.
 *
 *          An array of PolygonGateResult objects is serialized to JSON and saved in ${sample_name}_HyperFinderGates.json
 */
public class Standalone
{


    /**
     * Error file for a sample prefix. main deletes it at start and writes it when an exception
     * escapes its try block, so a file present after a run marks that run as failed.
     */
    public static String getHyperFinderGatingErrFileName(  String s )
    {
        return s + "_HyperFinderGates_error.txt";
    }

    public static String getHyperFinderGatingOutFileName(  String s )
    {
        return s + "_HyperFinderGates.json";
    }

    public static String getBinnedDataFileName(  String s )
    {
        return s + "_binned.csv";
    }

    public static String getPopAssignmentsFileName(  String s )
    {
        return s + "_popAssignments.csv";
    }

    public static String getBinningScalesFileName(  String s )
    {
        return s + "_binningScales.csv";
    }


    public static void main(  String[] args ) throws Exception
    {
        // With fewer than five arguments the usage text is printed and the process exits with
        // status 0.
        if (args.length < 5) {
            System.out.println( "USAGE:\n"
                    + "Expected command line arguments: \n"
                    + "\t1)path to a folder  file that contains 3 files:\n"
                    + "\t\t" + getBinnedDataFileName( "%sample_name%" )
                    + " - a CSV file with the binned dataset. First column of the file is EventID, which is not imported/used\n"
                    + "\t\t" + getPopAssignmentsFileName( "%sample_name%" )
                    + " - a two-column CSV file whether the 1st column is EventID, 2nd column contains integers [0-3], corresponding to HyperFinderConfig.POP_INDEX... constants\n"
                    + "\t\t"+ getBinningScalesFileName( "%sample_name%" )
                    + " - a three-column CSV file whether the 1st column is EventID, while 2nd and 3rd columns contains scale min and max values respectively, for each channel, in raw (non-binned) values"
                    +"\t\n2)sample_name"
                    +"\t\n3)Initialization type: choice of POLYGON, POLYTOPE or HYPERBOX"
                    +"\t\n4)Show UI = [true|false]"
                    +"\t\n5)Do gate boundary optimization = [true|false]"
                    +"\t\n6)OPTIONAL: Maximum number of gates (default: 8)"
                    +"\t\n7)OPTIONAL: F-measure beta (default: 1.0)"

                    + "\tOUTPUT: "
                    + getHyperFinderGatingOutFileName( "%sample_name%" )
                    + " file is placed in the same folder and contains an array of PolygonGateResult objects serialized to JSON");
            System.exit( 0 );
        }
        final File dir = new File( args[0] );

        final String sampleName = args[1];
        // Needs the exact constant name, such as POLYGON. Any other text throws
        // IllegalArgumentException before any file is read.
        final OptionsModel.Initialization init = Enum.valueOf( OptionsModel.Initialization.class, args[2] );
        // Boolean.parseBoolean gives true only for "true"; any other text, such as "yes", means
        // false.
        final boolean showUI = Boolean.parseBoolean( args[3].toLowerCase() );
        final boolean doGBO = Boolean.parseBoolean( args[4].toLowerCase() );
        // This flag and FStats.beta below are static settings, so they are assigned before
        // HyperFinderAlgorithm is constructed.
        HyperfinderConfig.DO_BOUNDARY_OPTIMIZATION = doGBO;


        int maxNumGates = HyperfinderConfig.getInstance().DEFAULT_NUM_GATES;
        if (args.length >= 6)
            maxNumGates = Integer.parseInt( args[5] );

        if (args.length >= 7)
            FStats.beta = Double.parseDouble( args[6] );


        if (!dir.exists())
            throw new IllegalArgumentException( "Directiory does not exist: " + dir.getAbsolutePath() );


        // Only the number of entries is checked, not whether the three expected files are among
        // them.
        if (dir.listFiles().length < 3)
            throw new IllegalArgumentException( "The directory needs to contain at least 3 files: " + dir.getAbsolutePath() );

        final Path dirPath = dir.toPath();

        final File errFile = new File( dir, getHyperFinderGatingErrFileName(sampleName ));
        // A leftover error file is removed so that any error file found later belongs to this run.
        // The catch block writes with CREATE and no truncation.
        errFile.delete();



        final File mainData = dirPath.resolve( getBinnedDataFileName( sampleName ) ).toFile();
        final File popAssign = dirPath.resolve( getPopAssignmentsFileName( sampleName ) ).toFile();
        BufferedReader br = new BufferedReader( new FileReader( popAssign ) );
        // The target population name is the second field of the assignments header, e.g.
        // "EventID,CD4 T cells" gives "CD4 T cells". This read happens before the try block, so a
        // missing file throws out of main without writing the error file.
        final String targetPop = br.readLine().split( "," )[1];
        br.close();
        final File scales = dirPath.resolve( getBinningScalesFileName( sampleName ) ).toFile();


        GatingStrategyControllerFX gsController = new GatingStrategyControllerFX();
        ProgressControllerFX progressController = new ProgressControllerFX();


        HyperFinderUI_FX hyperFinderUI = new HyperFinderUI_FX( progressController, gsController, targetPop );
        // EXIT_ON_CLOSE means that closing the shown frame ends the whole process, even while the
        // algorithm is running.
        hyperFinderUI.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );

        try {

            // Without showUI the frame is built but never shown; the same controllers are still
            // passed to the algorithm.
            if (showUI)
                hyperFinderUI.sizeAndShowFrame();

            progressController.setIndeterminate( true );
            progressController.setProgressText( "Reading data..." );
            Binner binner = Binner.deserealizeFromCSVs( mainData, popAssign, scales );

            int[] assignments = binner.getPopulationAssignmentsCopy();
            // Tallies events per population code. A code outside 0..3 throws
            // ArrayIndexOutOfBoundsException, which ends in the error file.
            int[] assignmentCount = new int[4];
            for (int i = 0; i < assignments.length; i++) {
                assignmentCount[assignments[i]]++;
            }
            System.out.println( "Standalone::main" );
            System.out.println( "Assignment counts: " + Arrays.toString( assignmentCount ) );

            RecalculationInterlock.setReadyToRun( true );


            HyperFinderAlgorithm algorithm = new HyperFinderAlgorithm( progressController, gsController, binner, init, maxNumGates );

            System.out.println( "Invoking HyperFinder..." );
            // A null strategy writes neither the output file nor the error file.
            final GatingStrategy gatingStrategy = algorithm.invoke();
            if (gatingStrategy != null) {
                System.out.println( "Serializing gates to JSON" );
                PolygonGateResult[] gates = gatingStrategy.getGates();
                // Opens Polygon's bounds field to reflection, because Gson reads fields
                // reflectively and the gates may hold Polygon objects. If the field is missing,
                // the exception is only printed and serialization goes on.
                try {
                    ReflectionAccessor accessor = ReflectionAccessUtils.getReflectionAccessor();
                    Field target = Polygon.class.getDeclaredField( "bounds" );
                    accessor.makeAccessible( target );
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                Gson gson = new Gson();
                String gatesStr = gson.toJson( gates );
                // CREATE together with TRUNCATE_EXISTING replaces a previous result file
                // completely.
                Files.write( dirPath.resolve( getHyperFinderGatingOutFileName( sampleName ) ), gatesStr.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );
            } else {
                System.out.println( "Gating strategy is null - quitting" );
            }

        } catch (Exception e) {
            // When the exception has no message, its toString is written instead, e.g. for a bare
            // NullPointerException.
            Files.write( errFile.toPath(), ( e.getMessage() != null ? e.getMessage() : e.toString() ).getBytes(), StandardOpenOption.CREATE );

            // With the UI shown, the frame is disposed and the exception is rethrown. Without the
            // UI the exception is swallowed and main returns normally, leaving only the error
            // file.
            if (showUI) {
                hyperFinderUI.setVisible( false );
                hyperFinderUI.dispose();
                throw e;
            }
        }

    }

}
