/*
 * Trains a small two-layer network that separates target-population rows from background rows in a
 * normalised feature space, then turns its positive region into one 2D polygon gate for each pair
 * of features. prebuildGates drives the flow. It writes the binner's training rows to a temporary
 * CSV and reads them back as a DataSet. splitAndNormalize fits the normaliser on positive training
 * rows, and trimToCube picks a hypercube half-width and drops rows outside it. buildNetwork seeds
 * the weights as an axis-aligned box, and fitPolytope then runs in stages while the static
 * DimensionalityConstraint.maxNumDim is changed between them. Polygons are found by bisecting ray
 * lengths on 2D slices through the trained network, scaled back to raw units by the normaliser,
 * and screened with a GatingStrategy.
 */
package com.fensaza.plugins.hyperfinder.classifiers.polytope;

import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.datavec.api.records.reader.impl.csv.CSVRecordReader;
import org.datavec.api.split.FileSplit;
import org.deeplearning4j.datasets.datavec.RecordReaderDataSetIterator;
import org.deeplearning4j.nn.api.OptimizationAlgorithm;
import org.deeplearning4j.nn.api.layers.LayerConstraint;
import org.deeplearning4j.nn.conf.ComputationGraphConfiguration;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.layers.DenseLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.nn.weights.WeightInit;
import org.nd4j.common.primitives.AtomicDouble;
import org.nd4j.evaluation.classification.Evaluation;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.api.rng.distribution.impl.UniformDistribution;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.SplitTestAndTrain;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.learning.config.Adam;
import org.nd4j.linalg.learning.regularization.L1Regularization;
import org.nd4j.linalg.learning.regularization.Regularization;
import org.nd4j.linalg.lossfunctions.ILossFunction;
import org.nd4j.linalg.lossfunctions.impl.LossFMeasure;
import org.nd4j.linalg.schedule.FixedSchedule;
import org.nd4j.linalg.schedule.ISchedule;

/**
 * Holds only static methods. The only state the training stages write outside their own locals is
 * the static DimensionalityConstraint.maxNumDim, so two trainings running at the same time would
 * overwrite each other's stage setting.
 */
public class PolytopeTraining {
	
	/**
	 * Runs the whole pipeline and returns the candidate gates that pass the recall screen, best
	 * F-measure first. Progress text is sent to the controller before each phase, and the bar
	 * stays indeterminate until training switches it off.
	 */
	public static PolygonGateResult[] prebuildGates(Binner binner, ProgressControllerFX progressController) throws IllegalArgumentException, IOException, InterruptedException {

		progressController.setIndeterminate(true);


		progressController.setProgressText("Importing data");
		System.out.println("Importing data");
		
		// Only rows assigned to one of the two training populations reach this DataSet.
		DataSet ds = importDataset(binner);
		

		progressController.setProgressText("Training the polytope");
		System.out.println("Training the polytope");
		
		// The nested pair carries the trained network, the normaliser fitted on positive rows, and
		// the cube half-width chosen by trimToCube.
		Pair<Pair<ComputationGraph, UnityHypercubeNormalizer_Quantile2>, Double> network_normalizer_cubeSize = createAndTrainPolytopeModel(ds, progressController);

		Pair<ComputationGraph, UnityHypercubeNormalizer_Quantile2> network_normalizer = network_normalizer_cubeSize.getKey();
		UnityHypercubeNormalizer_Quantile2 norm = network_normalizer.getRight();

		progressController.setStatus("Creating polytope projections");
		progressController.setProgressText("");
		System.out.println("Creating projections");
		
		// Column 1 is the positive class. The cube half-width also caps how far the polygon rays
		// may reach.
		PolygonGateResult[] pgr = create2DPolygonProjectionsByExpandingRadii(ds, network_normalizer.getKey(), 1, network_normalizer_cubeSize.getValue(), progressController);

		progressController.setStatus("Scaling projections");
		System.out.println("Scaling projections");
		// The polygons are found in normalised coordinates, so the normaliser maps them back to
		// the binner's units before they are scored against binned data.
		norm.scalePolygonsToRaw(pgr, progressController);


		Evaluation eval = new Evaluation();
		System.out.println("------------------Evaluating Training set-------------------");
		// The network is scored on the whole imported set; only its precision and recall are kept,
		// for the gate screen below.
		INDArray output = network_normalizer.getKey().outputSingle(ds.getFeatures());
		eval.eval(ds.getLabels(), output);
		eval.f1();
		FStats polytopeFm = new FStats(eval.precision(), eval.recall());
		System.out.println("Network F-stats: "+eval.recall());

		// With no gates already in the strategy, tryAddGate scores each gate on its own rather
		// than in combination with others.
		GatingStrategy gsNull = new GatingStrategy(new PolygonGateResult[0], binner);

		// A gate is kept only if its recall exceeds 95% of the network's recall. For a network
		// recall of 0.80, a gate needs more than 0.76. The comparator returns the sign of the
		// F-measure difference, so survivors are ordered by descending FMeasure and equal scores
		// compare as 0.
		PolygonGateResult[] pgrSorted = Arrays.stream(pgr)
				.map(gate -> Pair.of(gate, gsNull.tryAddGate(gate)))
				.filter(p -> { if (p.getValue().recall > polytopeFm.recall * 0.95 ) { System.out.println("pre-selecting gate:"+p.getKey().paramName1+" vs  "+p.getKey().paramName2+" F-stats: "+p.getValue()); return true;} return false;})
				.sorted((o1, o2) -> (int) Math.signum(o2.getValue().FMeasure - o1.getValue().FMeasure)) 
				.map(p -> p.getKey())
				.toArray(PolygonGateResult[]::new);


		return pgrSorted;
	}
	
	
	/**
	 * Writes a header of the binner's column names plus "targetPop", then one line per training
	 * row with the assignment as the last value, and reads the file back through the File
	 * overload.
	 */
	private static DataSet importDataset(Binner binner) throws IOException, InterruptedException {
		File f = File.createTempFile("HyperFinder_", ".csv");
		System.out.println("Tempfile: "+f.getAbsolutePath());
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		// Indexed [column][row]: data[i][j] is feature i of event j, so data[0].length is the
		// event count.
		int[][] data = binner.getBinnedColumns();
		for(int i=0;i<binner.getColumnNames().length;i++)
		{
			bw.write(binner.getColumnNames()[i]);
			bw.write(",");
		}
		bw.write("targetPop");
		
		int[] assignments = binner.getPopulationAssignmentsCopy();
		// Four slots, so an assignment value outside 0..3 throws ArrayIndexOutOfBoundsException
		// here.
		int[] assignmentCount = new int[4];
		for(int m=0;m<assignments.length;m++)
		{
			assignmentCount[assignments[m]]++;
		}
		System.out.println("importDataset");
		System.out.println("Assignment counts: "+Arrays.toString(assignmentCount));

		int k=0;
		for(int j=0;j<data[0].length;j++)
		{
			// Rows in any other population are skipped, so k counts only the rows written.
			if(assignments[j]==HyperfinderConfig.getInstance().POP_INDEX_BG_TRAINING || assignments[j]==HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING)
			{
				{
						bw.write("\n");
						for(int i=0;i<binner.getColumnNames().length;i++)
						{
							bw.write(String.valueOf(data[i][j]));
							bw.write(",");
						}
						// The assignment is the label column. The reader below one-hot encodes it
						// into two classes, so written values must be 0 or 1.
						bw.write(String.valueOf(assignments[j]));
						if(k%data[0].length/100 == 0)
							System.out.println("Writing training set: "+k);
						k++;
				}
			}

		}
		bw.close();
		return importDataset(f);
	}
	
	private static File testSampleFile = new File("C:\\Users\\user01\\OneDrive - Example Corp\\HyperFinder\\Datasets\\Sample Panel 27 Color\\export_samples_27 color FS26 mit CCR10_005_triang.csv");
	/***
	 * Imports the dataset from a file; obtain biological label from the file; returns the DataSet presented as
	 * a feature matrix and a two class 1-hot encoding of the target population.
	 * @param f file containing CSV data, last column has biological label encoded as an integer
	 */
	public static DataSet importDataset(File f) throws IOException, InterruptedException
	{
		// Two classes: the label column becomes a one-hot pair, and column 1 is the positive class
		// used elsewhere in this file.
		int num_populations = 2;
		int rows_to_skip = 1;
		
		System.out.println("Reading the header");
		
		BufferedReader br = new BufferedReader(new FileReader(f));
		// The header is split on commas; its last name is the label column, and the CSV reader
		// skips this row through rows_to_skip.
		String[] colNames = br.readLine().split(",");
		int lineCount = 0;
		
		// Counts the data rows so the iterator's batch size equals the row count and a single
		// next() returns the whole file.
		while(br.readLine()!=null)
		{
			lineCount++;
		}
		
		System.out.println("target pop name: "+colNames[colNames.length-1]);
		System.out.println("Reading data: ");
		CSVRecordReader recordReader = new CSVRecordReader(rows_to_skip);
		recordReader.initialize(new FileSplit(f));
		
		// The label index is the last column, so every earlier column is read as a feature.
		RecordReaderDataSetIterator iterator = new RecordReaderDataSetIterator(recordReader,lineCount,colNames.length-1,num_populations); //make batch = record count
		DataSet ds = iterator.next();
		// Names are given to the features only, dropping the label column's name so indices line
		// up with feature columns.
		ds.setColumnNames(Arrays.stream(Arrays.copyOf(colNames, colNames.length-1)).collect(Collectors.toList()));		
		
		recordReader.close();
		
		return ds;
	}
	
	/***
	 * Returns a subset of a dataset that has features within the specified range for all dimensions;
	 * note that labels are retained, do as appropriate.
	 * @param ds Dataset to sub-select
	 * @param cubeSize maximum radius in each direction
	 * @return dataset within the range
	 */
	public static DataSet selectDataInCube(DataSet ds, double cubeSize)
	{
		// A row passes only if its smallest and largest feature values both lie in [-cubeSize,
		// cubeSize]. For cubeSize 2, the row [-1.5, 0.3, 2.1] is dropped because its max exceeds
		// 2. The result is built without column names.
		double uBound = cubeSize;
		double lBound = -cubeSize;
		LinkedList<Integer> idx1 = new LinkedList<>();

		// Per-row extremes across all features (reduction over dimension 1), one value per
		// example.
		double[] max = ds.getFeatures().max(1).toDoubleVector();
		double[] min = ds.getFeatures().min(1).toDoubleVector();

		for(int i=0;i<ds.numExamples();i++)
		{
			boolean j = (min[i]>=lBound)  & (max[i]<=uBound);
			if(j)
				idx1.add(Integer.valueOf(i));
		}
		
		int[] indices = idx1.stream().mapToInt(Integer::intValue).toArray();
		
		return new DataSet(ds.getFeatures().getRows(indices),ds.getLabels().getRows(indices));
	}

	/***
	 * Finds a minimal hyperbox padding that still accommodates a positive sample rate, within the specified
	 * padding range.
	 */
	public static double optimizeCubeSize(DataSet ds, double initCubeSize, int posClassCol, double targetRatio)
	{
		// Shrinks the cube half-width from initCubeSize in 100 equal steps until the fraction of
		// in-cube rows that are positive reaches targetRatio, or the size would drop to 1 or
		// below. Despite its name, posNegRatio is positives over all rows in the cube.
		double posNegRatio;
		double numSearchSteps = 100;
		// For initCubeSize 3 the step is 0.03, so the sizes tried are 3.00, 2.97, 2.94 and so on.
		double step = initCubeSize / numSearchSteps;
		double cubeSize = initCubeSize;
		do
		{
			double uBound = cubeSize;
			double lBound = -cubeSize;
			
			double[] max = ds.getFeatures().max(1).toDoubleVector();
			double[] min = ds.getFeatures().min(1).toDoubleVector();
			
			double countInCube = 0;
			double countInCubePos = 0;
			double countPosTotal = 0;
			for(int i=0;i<ds.numExamples();i++)
			{
				boolean j = (min[i]>=lBound)  & (max[i]<=uBound);
				boolean pos = ds.getLabels().getDouble(i, posClassCol)>0.5;
				if(j)
				{
					countInCube++;
					if(pos)
						countInCubePos++;
				}
				if(pos)
					countPosTotal++;
					
			}
			
			// With no rows in the cube this is 0/0 = NaN. NaN < targetRatio is false, so the loop
			// stops there.
			posNegRatio = countInCubePos/countInCube;
			System.out.println("Padding:"+cubeSize+", posNegRatio:"+posNegRatio+". ds size="+countInCube+", recall= "+(countInCubePos/countPosTotal));
			cubeSize-=step;
		}
		while(cubeSize>1 & posNegRatio < targetRatio);
		
		// Undoes the last decrement, so the returned value is the size evaluated in the final
		// pass. If 2.40 first reaches the target, the loop exits at 2.37 and 2.40 is returned.
		cubeSize+=step;
		return cubeSize;
		
	}

	/**
	 * Builds features → dense(2×features, rectified tanh) → softmax, then overwrites the initial
	 * weights so the untrained net already classifies a box around the origin as positive. The
	 * constraint object is attached to the hidden weights only, and the regulariser to the output
	 * layer only.
	 */
	private static ComputationGraph buildNetwork(DataSet ds, ILossFunction loss, Regularization outputLayerReg, ISchedule learningSchedule, LayerConstraint constraint)
	{
		int numFeatures = (int) ds.getFeatures().size(1);
		int numClasses  = (int) ds.getLabels().size(1);

		// Two hidden units per input feature, matching the +1/-1 pair that each feature receives
		// below.
		int hiddenLayerSize = numFeatures*2;
		
		// A new random seed on each call, so repeated builds start from different random
		// parameters before the overwrites.
		int seed = (int)(Math.random()*65536);
		
		System.out.println("Building network :" +
				" numFeatures: "+numFeatures+", numClasses: "+numClasses+", hiddenLayerSize: "+hiddenLayerSize);
		// create a multilayer network with 2 layers (including softmax output)
		ComputationGraphConfiguration.GraphBuilder graph = new NeuralNetConfiguration.Builder()
				.seed(seed)
				.optimizationAlgo(OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT)
				.updater(new Adam(learningSchedule))
				.miniBatch(true)
				.graphBuilder();
		
				// RECTIFIEDTANH is max(0, tanh). With bias -1, a unit fed +x_i is active only when
				// x_i > 1, and one fed -x_i only when x_i < -1. For x_i = 1.5 the first gives
				// tanh(0.5) ≈ 0.46 and the second 0.
				graph.addLayer("hidden1",
						new DenseLayer.Builder()
							.nIn(numFeatures)
							.nOut(hiddenLayerSize)
							.activation(Activation.RECTIFIEDTANH)
							.weightInit(WeightInit.NORMAL)
							.biasInit(-1)
							.constrainWeights(constraint)
							.build(),
						
						"input")
				.addLayer("output",
						new OutputLayer.Builder(loss)
							.nIn(hiddenLayerSize)
							.nOut(numClasses)
								.activation(Activation.SOFTMAX)
					.weightInit(WeightInit.ONES)
					.biasInit(1)
					.regularization(Arrays.asList(new Regularization[]{outputLayerReg}))

						.build(),
						"hidden1")
				.setOutputs("output")
				.addInputs("input")
				;
				ComputationGraphConfiguration conf = graph.build();
		
		ComputationGraph network = new ComputationGraph(conf);
		
		network.init();
		// Loops over every parameter array and replaces three of them by name; any other key is
		// only printed.
		Map<String, INDArray> paramTable = network.paramTable();
		{
			Set<String> keys = paramTable.keySet();
			Iterator<String> it = keys.iterator();
			
			while(it.hasNext())
			{
				String key = it.next();
				INDArray values = paramTable.get(key);
				System.out.print(key+" ");
				System.out.println(Arrays.toString(values.shape()));
				System.out.println(values);
				
				if(key.equals("hidden1_W"))
				{
					// each input dimension gets a +1/-1 pair of hidden units; the remaining units start random
					float[][] orthogonalWeights = new float[(int) values.shape()[0]][(int) values.shape()[1]];
					for(int i=0;i<values.shape()[0];i++)	
					{
						orthogonalWeights[i][(i)*2] = 1f;
						orthogonalWeights[i][(i)*2+1] = -1f;
					}
					Random rnd = new Random();
					for(int j=(int) (values.shape()[0]*2);j<values.shape()[1];j++)
						for(int i=0;i<values.shape()[0];i++)
							orthogonalWeights[i][j] = (float) rnd.nextGaussian(); 
					
					
					network.setParam(key, Nd4j.createFromArray(orthogonalWeights));
					System.out.println("Weights after modification:");
					values = paramTable.get(key);
					System.out.print(key+" ");
					System.out.println(Arrays.toString(values.shape()));
					System.out.println(values);
				}
				
				// Every hidden unit adds +20 to the logit of class 0 and -20 to that of class 1,
				// so any active boundary unit pushes the output towards the negative class.
				if(key.equals("output_W"))
				{
					float[][] orthogonalWeights = new float[(int) values.shape()[0]][(int) values.shape()[1]];
					for(int i=0;i<values.shape()[0];i++)	
					{
						orthogonalWeights[i][0] = 20f;
						orthogonalWeights[i][1] = -20f;
					}
					
					network.setParam(key, Nd4j.createFromArray(orthogonalWeights));
					System.out.println("Weights after modification:");
					values = paramTable.get(key);
					System.out.print(key+" ");
					System.out.println(Arrays.toString(values.shape()));
					System.out.println(values);
				}
				
				// With the output weights and the biases below, the logits are -5 + 20s and 5 -
				// 20s, where s is the summed hidden activation. They cross at s = 0.25. Along one
				// axis that means tanh(x - 1) = 0.25, so x ≈ 1.255, and the starting positive
				// region is roughly the box |x_i| < 1.255.
				if(key.equals("output_b"))
				{
					// the bias is a vector of rank 1 in this DL4J version; read as one row of two
					float[][] orthogonalWeights = new float[1][(int) values.length()];
						orthogonalWeights[0][0] = -5f;
						orthogonalWeights[0][1] = 5f;
					
					network.setParam(key, Nd4j.createFromArray(orthogonalWeights).reshape(values.shape()));
					System.out.println("Weights after modification:");
					values = paramTable.get(key);
					System.out.print(key+" ");
					System.out.println(Arrays.toString(values.shape()));
					System.out.println(values);
				}
			}
		}
		return network;
	}
	
	/**
	 * Fits the whole DataSet maxIter times. Every printEach iterations it scores the training set,
	 * reports the class-1 F1 and may stop early. A printEach of 0 or less turns off both reporting
	 * and early stopping.
	 */
	private static void trainNetwork(ComputationGraph network, DataSet trainData, int maxIter, boolean earlyStopping, int printEach, Evaluation eval, ProgressControllerFX prog, boolean showIter)
	{
		{
			if(showIter)
			{
				prog.setProgressMax(maxIter);
				
			}
			else
			{
				prog.setProgressMax(HyperfinderConfig.getInstance().PROGRESS_COUNTER_CLASSIFIER_REPORT_MAX_VALUE);				
			}
		}
		ArrayList<Double> fHistory = new ArrayList<Double>(); 	//keep track of training progress

		for(int i = 0; i < maxIter; i++)
		{
			// trainData is passed whole, so each iteration is one update over all rows.
			network.fit(trainData);

			if(printEach>0)
			{
				if((i%printEach) == 0)
				{
					INDArray output = network.outputSingle(trainData.getFeatures());
					eval.reset();
					eval.eval(trainData.getLabels(), output);
					Double f1 = eval.f1(1);
					System.out.println("Training iter#"+i+" loss: " + network.score()+", F-score: "+f1);
					
					// Newest score first, so subList(0, bs) is always the most recent window.
					fHistory.add(0,f1);

					prog.setProgressText( String.format("Polytope F-score: %.4f",f1));
					if(showIter)
					{
						prog.setValue(i);
						
					}
					else
					{
						prog.setProgressMax(HyperfinderConfig.getInstance().PROGRESS_COUNTER_CLASSIFIER_REPORT_MAX_VALUE);				
					}
					// For example, with bs = 5 and printEach = 10 the check needs 11 scores, so
					// the earliest possible stop is iteration 100. It compares the mean of scores
					// 0–4 with the mean of scores 5–9.
					int bs = HyperfinderConfig.getInstance().FMEAS_HISTORY_BATCH_SIZE;
					// stop once the mean F-score of the latest window no longer improves on the previous one
					if(earlyStopping) 
						if(fHistory.size()>bs*2)
						{
							double b1 = fHistory.subList(0,bs).stream().reduce((a,b) -> a+b).orElseGet(() -> 0.) / bs;
							double b2 = fHistory.subList(bs,bs*2).stream().reduce((a,b) -> a+b).orElseGet( () -> 0.) / bs;
							if(b1-b2 < HyperfinderConfig.getInstance().FMEAS_MIN_DELTA)
							{
								System.out.println("fMeasure delta "+(b1-b2)+" is below cutoff, stopping early");
								return;
							}
						}
					
				}
				
			}
		}
	}
	
	/**
	 * For each feature pair, casts 360 rays in the (x, y) plane with every other feature at 0. It
	 * bisects each ray's length to where the network's positive region ends, re-centres and
	 * re-measures, keeps the rays whose end points are corners, and returns those as a polygon per
	 * pair.
	 */
	private static PolygonGateResult[] create2DPolygonProjectionsByExpandingRadii(DataSet fullData, ComputationGraph network, int posClassColumn, double cubeSize, ProgressControllerFX prog)
	{
		ArrayList<PolygonGateResult> pgr = new ArrayList<>();
		
		// One polygon per unordered feature pair; for 10 features that is 45.
		int max = fullData.numInputs() * (fullData.numInputs()-1) / 2;
		// The half-diagonal of the square [-cubeSize, cubeSize]², the farthest any in-cube point
		// can be from the origin.
		float maxRadius = (float) Math.sqrt(Math.pow(cubeSize,2)*2);
		
		prog.setProgressMax(max);
		{
			int iter = 0;
		{
			// 360 rays give one-degree spacing, built by adding 2π/360 to the angle each step.
			int numRays = 360;
			double lenStep = 0.001f;
			for(int x=0;x<fullData.numInputs();x++)
			{	
				String markerX = fullData.getColumnNames().get(x);
				for(int y=x+1;y<fullData.numInputs();y++)
				{
					prog.setValue(iter++);
					prog.setProgressText(fullData.getColumnNames().get(x).split("::")[0]+" vs "+fullData.getColumnNames().get(y).split("::")[0]);
					
					String markerY = fullData.getColumnNames().get(y);
					float[] centroid = new float[]{0,0};
					float[] vecLenWeights = new float[numRays];
					
					float[][] unityLenVec = new float[numRays][2];

					double angleStep = Math.PI * 2 / unityLenVec.length;
					double angle = 0;
					int cnt = 0;
					while(cnt < unityLenVec.length)
					{
						float[] uLenVec = new float[] {(float) Math.cos(angle), (float) Math.sin(angle)} ;
						unityLenVec[cnt++] = uLenVec;
						angle += angleStep;
					}

					float[] minVecLenW = Arrays.copyOf(vecLenWeights, vecLenWeights.length);
					float[] maxVecLenW = Arrays.copyOf(vecLenWeights, vecLenWeights.length);

					Arrays.fill(maxVecLenW, maxRadius);
					
					Arrays.fill(minVecLenW, 0);
					// Each ray starts at half its allowed length, so the first test is the
					// bisection midpoint.
					Arrays.fill(vecLenWeights, maxRadius / 2);

					int searchRounds = 10000;
					
					// bisect each ray's length between the last point inside and the last point outside the polytope
					float maxGap = Float.MAX_VALUE;
					// The search stops once every ray's interval is at most 0.001. With cubeSize
					// 2, maxRadius ≈ 2.83 and the intervals halve each round, so about 12 rounds
					// suffice and the 10000 cap is rarely reached.
					for(int r=0;r<searchRounds && maxGap>lenStep;r++)
					{
						maxGap = 0;
						// All rays are tested in one network call. A true entry means the current
						// end point is inside, so that ray's lower bound rises; otherwise its
						// upper bound falls.
						boolean[] posMask = areRadialVectorsWithinPolytopeBounds(network, cubeSize, x, y, fullData.numInputs(), posClassColumn,centroid, unityLenVec,vecLenWeights);
						
						for(int i=0;i<posMask.length;i++)
						{
							if(posMask[i])
								minVecLenW[i] = vecLenWeights[i];
							else
								maxVecLenW[i] = vecLenWeights[i];
							
							maxGap = Math.max(maxGap, maxVecLenW[i] - minVecLenW[i]);
								
							vecLenWeights[i] = (maxVecLenW[i] + minVecLenW[i]) / 2;
						}
					}
					
					// The mean of the 360 boundary points becomes the new ray origin, moving it
					// towards the middle of the found region.
					float[] newCentroid = new float[] {0,0};
					for(int i=0;i<numRays;i++)	
					{
						newCentroid[0] += (centroid[0] + unityLenVec[i][0] * vecLenWeights[i]);
						newCentroid[1] += (centroid[0] + unityLenVec[i][1] * vecLenWeights[i]);
					}
					newCentroid[0] /= numRays;
					newCentroid[1] /= numRays;
					// Widens the search limit by the centroid shift so rays from the moved origin
					// can still reach the far side of the cube.
					float maxDist = maxRadius + (float) (new Point2D.Float(centroid[0], centroid[1]).distance(newCentroid[0], newCentroid[1]));
					{
						maxGap = Float.MAX_VALUE;								
						Arrays.fill(minVecLenW, 0);
						Arrays.fill(maxVecLenW, maxDist);								
						Arrays.fill(vecLenWeights, maxDist / 2);
						for(int r=0;r<searchRounds && maxGap>lenStep;r++)
						{		
							maxGap = 0;
							boolean[] posMask = areRadialVectorsWithinPolytopeBounds(network, cubeSize, x, y, fullData.numInputs(), posClassColumn,newCentroid, unityLenVec,vecLenWeights);
							
							for(int i=0;i<posMask.length;i++)
							{
								if(posMask[i])
									minVecLenW[i] = vecLenWeights[i];
								else
									maxVecLenW[i] = vecLenWeights[i];
								
								maxGap = Math.max(maxGap, maxVecLenW[i] - minVecLenW[i]);
									
								vecLenWeights[i] = (maxVecLenW[i] + minVecLenW[i]) / 2;
							}
						}
					}
					// The final centroid is also the one stored in the gate and used for the
					// corner tests.
					centroid = newCentroid;
					
					// keep the rays whose end point is a corner, i.e. not on a straight line with its neighbours
					List<Integer> vertexRays = new ArrayList<>();
					// A cosine of -1 means the point lies on a straight line between its
					// neighbours. The -0.99 cut keeps points whose angle is sharper than about
					// 172°.
					double cosThreshold = -0.99;
					for(int i=0;i<numRays;i++)
					{
						Point2D[] triplet = new Point2D[3];
						for(int j=-1;j<=1;j++)
						{
							int idx = i+j;
							if(idx == -1)
								idx = numRays-1;
							if(idx == numRays)
								idx = 0;
							double len = vecLenWeights[idx];
							double ptX =  ( (double)centroid[0] + ((double) unityLenVec[idx][0]) * len );
							double ptY =  ( (double)centroid[1] + ((double) unityLenVec[idx][1]) * len );

							triplet[j+1] = new Point2D.Double (ptX, ptY);
						}
						
						double dist1 = triplet[1].distance(triplet[0]), dist2 = triplet[1].distance(triplet[2]);
						double dotProd = ((triplet[0].getX() - triplet[1].getX()) * (triplet[2].getX() - triplet[1].getX())) 
								+ ((triplet[0].getY() - triplet[1].getY()) * (triplet[2].getY() - triplet[1].getY()));
						// If a neighbour coincides with the middle point, a distance is 0 and cos
						// becomes NaN. NaN > -0.99 is false, so that ray is not kept.
						double cos = dotProd / (dist1*dist2);
						

	
						if(cos > cosThreshold)
							vertexRays.add(i);
					}

					// Adjacent corner rays are merged: their directions are combined by
					// component-wise maximum and renormalised, the earlier ray takes the result,
					// and the later index is removed from the list.
					for(int i=0;i<vertexRays.size();i++)
					{
						if(i == 0)
						{
							// Rays 0 and numRays-1 are neighbours around the circle. When both are
							// corners, ray 0 is folded into the last ray.
							if(vertexRays.get(0)==0 & vertexRays.get(vertexRays.size()-1) == numRays - 1)
							{
								
								int last = vertexRays.get(vertexRays.size()-1);
								float[] uLenVec = new float[] { Math.max(unityLenVec[last][0], unityLenVec[0][0]) , Math.max(unityLenVec[last][1], unityLenVec[0][1]) };
								float uLen = (float) Math.hypot(uLenVec[0], uLenVec[1]);
								unityLenVec[last] = new float[] { uLenVec[0] / uLen, uLenVec[1] / uLen };
								vertexRays.remove(0);
							}
						}
						else if(vertexRays.get(i) - vertexRays.get(i-1) == 1)
						{
							int prev = vertexRays.get(i-1), cur = vertexRays.get(i);
							float[] uLenVec = new float[] { Math.max(unityLenVec[prev][0], unityLenVec[cur][0]) , Math.max(unityLenVec[prev][1], unityLenVec[cur][1]) };
							float uLen = (float) Math.hypot(uLenVec[0], uLenVec[1]);
							unityLenVec[prev] = new float[] { uLenVec[0] / uLen, uLenVec[1] / uLen };
							vertexRays.remove(i);
						}
					}
					
					{
						// Re-measures the boundary along the merged directions from the final
						// centroid, because the edited directions no longer match the lengths
						// found before.
						maxGap = Float.MAX_VALUE;								
						Arrays.fill(minVecLenW, 0);
						Arrays.fill(maxVecLenW, maxDist);								
						Arrays.fill(vecLenWeights, maxDist / 2);
						for(int r=0;r<searchRounds && maxGap>lenStep;r++)
						{		
							maxGap = 0;
							boolean[] posMask = areRadialVectorsWithinPolytopeBounds(network, cubeSize, x, y, fullData.numInputs(), posClassColumn, centroid, unityLenVec,vecLenWeights);
							
							for(int i=0;i<posMask.length;i++)
							{
								if(posMask[i])
									minVecLenW[i] = vecLenWeights[i];
								else
									maxVecLenW[i] = vecLenWeights[i];
								
								maxGap = Math.max(maxGap, maxVecLenW[i] - minVecLenW[i]);
									
								vecLenWeights[i] = (maxVecLenW[i] + minVecLenW[i]) / 2;
							}
						}
					}

					System.out.println("vertexRays size: "+vertexRays.size());
					
					System.out.println("vertexRays: "+vertexRays);
					// Only the corner rays survive: their directions and lengths are copied out in
					// vertexRays order alongside the centroid.
					PolygonGateResult pg = new PolygonGateResult(x,y,markerX,markerY,new double[] {centroid[0],centroid[1]}, floatToDouble(unityLenVec, vertexRays), floatToDouble(vecLenWeights,vertexRays));
					pgr.add(pg);
				}
		}
		}
		}
		return pgr.stream().toArray(PolygonGateResult[]::new);
	}
	
	/**
	 * Picks the entries named by indicesToKeep, in that order, and widens them to double; the
	 * output length equals the index list's length.
	 */
	private static double[] floatToDouble(float[] arr, List<Integer> indicesToKeep)
	{
		double[] out = new double[indicesToKeep.size()];
		for(int i=0;i<indicesToKeep.size();i++)
			out[i] = arr[indicesToKeep.get(i)];
		
		return out;
	}
	
	/**
	 * Same selection for rows of a 2D array; each kept row is copied element by element into a new
	 * double array.
	 */
	private static double[][] floatToDouble(float[][] arr, List<Integer> indicesToKeep)
	{
		double[][] out = new double[indicesToKeep.size()][];
		for(int i=0;i<indicesToKeep.size();i++)
		{
			float[] subArr = arr[indicesToKeep.get(i)];
			out[i] = new double[subArr.length];
			for(int j=0;j<subArr.length;j++)
				out[i][j]=subArr[j];
			
		}
		
		return out;
	}
	
	/**
	 * Single-ray form of the batch test below: it builds one synthetic row from ray i and applies
	 * the same cube and class rules.
	 */
	private static boolean isRadialVectorWithinPolytopeBounds(ComputationGraph network, double cubeSize,
			int dim1, int dim2, int numDimensions, int posClassColumn, 
			float[] centroid, float[][] unityLenVec, float[] vecLenWeights, int i)
	{
		INDArray synth = createSynthFromRadii(centroid, Arrays.copyOfRange(unityLenVec, i, i + 1), Arrays.copyOfRange(vecLenWeights, i, i + 1), dim1, dim2, numDimensions);
		INDArray out = network.outputSingle(synth);
		boolean isPos = Math.abs(synth.getDouble(0, dim1)) < cubeSize;
		isPos &= Math.abs(synth.getDouble(0, dim2)) < cubeSize;
		if(isPos)
			isPos &= out.getDouble(0, posClassColumn) > 0.5;
		return isPos;
	}
	
	/**
	 * A ray end point counts as inside only if both of its plane coordinates lie strictly within
	 * ±cubeSize and the network gives the positive class more than 0.5. Points beyond the cube are
	 * outside whatever the network says.
	 */
	private static boolean[] areRadialVectorsWithinPolytopeBounds(ComputationGraph network, double cubeSize,
			int dim1, int dim2, int numDimensions, int posClassColumn, 
			float[] centroid, float[][] unityLenVec, float[] vecLenWeights)
	{
		INDArray synth = createSynthFromRadii(centroid, unityLenVec, vecLenWeights, dim1, dim2, numDimensions);
		INDArray out = network.outputSingle(synth);
		boolean[] posArr = new boolean[vecLenWeights.length];
		for(int i=0;i<posArr.length;i++)
		{
			// The strict bound keeps rays from ending on the cube face, which is why maxRadius can
			// safely exceed the cube.
			boolean isPos = Math.abs(synth.getDouble(i, dim1)) < cubeSize;
			isPos &= Math.abs(synth.getDouble(i, dim2)) < cubeSize;
			if(isPos)
				isPos &= out.getDouble(i, posClassColumn) > 0.5;
			posArr[i] = isPos;
		}
		return posArr;
	}
	
	/**
	 * One row per ray with every feature at 0 except colX and colY, which are set to the centroid
	 * plus length × direction. The slice therefore always passes through the origin in every other
	 * dimension.
	 */
	private static INDArray createSynthFromRadii(float[] centroid, float[][] unityLenVec, float[] vecLenWeights, int colX, int colY, int totalDim)
	{
		int rows = unityLenVec.length;
		float[][] mtx = new float[rows][totalDim];
		for(int i=0;i<rows;i++)
		{
			mtx[i][colX] = centroid[0];
			mtx[i][colX] += vecLenWeights[i] * unityLenVec[i][0];  
			mtx[i][colY] = centroid[1];
			mtx[i][colY] += vecLenWeights[i] * unityLenVec[i][1];  
		}
		INDArray out = Nd4j.createFromArray(mtx);
		out = Nd4j.createFromArray(mtx);
		return out;
	}

	/**
	 * Draws numSamples × totalDim values uniformly from [-range, range].
	 */
	private static INDArray createSynthUniformND(int totalDim, int numSamples, double range)
	{
		UniformDistribution ud = new UniformDistribution(-range, range);
		return ud.sample(new int[]{numSamples, totalDim});
	}
	
	/**
	 * Splits 95/5, normalises on positive training rows, trims to a cube, then trains one network
	 * in stages. Stage one uses 1500 iterations with maxNumDim 1, stage two uses 3000 with all
	 * dimensions, and then 500 iterations run for each limit from fullDim down to the configured
	 * maximum.
	 */
	public static Pair<Pair<ComputationGraph, UnityHypercubeNormalizer_Quantile2>, Double> createAndTrainPolytopeModel(DataSet fullData, ProgressControllerFX prog)
	{
		int posClassColumn = 1;

		Pair<Pair<DataSet, DataSet>, UnityHypercubeNormalizer_Quantile2> pair_trainVal_norm = splitAndNormalize(fullData, posClassColumn, 0.95);

		Pair<DataSet, DataSet> train_val = pair_trainVal_norm.getKey();

			Pair<Pair<DataSet, DataSet>, Double> train_val_trimmed_toCubeSize = trimToCube(train_val.getLeft(), train_val.getRight(), posClassColumn);
			Pair<DataSet, DataSet> train_val_trimmed = train_val_trimmed_toCubeSize.getKey();
			prog.setStatus("Trimming the data to the hypercube");

			double trimCubeSize = train_val_trimmed_toCubeSize.getValue();
			System.out.println("Building network for trimmed data:");
			// The schedule reads this holder on every call, so setting it changes L1 strength
			// during training. It stays 0 in this method.
			AtomicDouble regCoeff = new AtomicDouble(0);
			L1Regularization reg = new L1Regularization(
				new ISchedule()
				{

					@Override
					public double valueAt(int iteration, int epoch) {
						return regCoeff.get();
					}

					@Override
					public ISchedule clone() {
						// Returning the same instance means any clone made by the library keeps
						// reading the same coefficient holder.
						return this;
					}
				}
			);

			int fullDim = fullData.getFeatures().columns();
			int maxDim = HyperfinderConfig.getInstance().POLYTOPE_DIM_CONSTRAINT_MAX_NUM_DIMENSIONS;
			// maxNumDim is set on the class, not the instance, so each assignment below changes
			// the limit that this constraint object applies.
			DimensionalityConstraint constraint = new DimensionalityConstraint();
			ComputationGraph network;
			double f1;
			DimensionalityConstraint.maxNumDim = fullDim;
			// The hidden and output sizes come from the trimmed training set, which has the same
			// feature count as fullData.
			network = buildNetwork(train_val_trimmed.getLeft(), new LossFMeasure(1.0), reg, new FixedSchedule(0.02), constraint);
			prog.setStatus("Training the hyperbox");
			prog.setIndeterminate(false);
			
			// With a limit of 1, the first stage trains under a one-dimension setting before the
			// full set is allowed.
			DimensionalityConstraint.maxNumDim = 1;
			f1 = fitPolytope(train_val_trimmed.getLeft(), train_val_trimmed.getRight(), network, 1500, true, prog, true);
			
			
			prog.setStatus("Training the polytope");
			DimensionalityConstraint.maxNumDim = fullDim;
			f1 = fitPolytope(train_val_trimmed.getLeft(), train_val_trimmed.getRight(), network, 3000, true, prog, true);
			// Inclusive of maxDim: with fullDim 10 and a maximum of 3 it runs 8 stages (10, 9, …,
			// 3). If the maximum exceeds fullDim, no stage runs.
			for(int i=fullDim;i>=maxDim;i--)
			{
				DimensionalityConstraint.maxNumDim = i;
				prog.setStatus("Reducing polytope dimensionality: "+fullDim+"->"+i);
				f1 = fitPolytope(train_val_trimmed.getLeft(), train_val_trimmed.getRight(), network, 500, true, prog, true);
			}

			
			System.out.println("Parameters after training on trimmed data:");
			printParams(network);

			// The cube size returned is the trimming half-width, in normalised units.
			return Pair.of(Pair.of(network, pair_trainVal_norm.getValue()), trimCubeSize);
		}

	/**
	 * Prints every parameter array in full. For hidden1_W it prints only the columns after the
	 * first 2 × rows, skipping the fixed ±1 axis pairs set in buildNetwork.
	 */
	public static void printParams(ComputationGraph network)
	{
		Map<String, INDArray> paramTable = network.paramTable();
		Set<String> keys = paramTable.keySet();
		Iterator<String> it = keys.iterator();
		
		while(it.hasNext())
		{
			String key = it.next();
			INDArray values = paramTable.get(key);
			if(key.equals("hidden1_W"))
			{
				int[] columns = IntStream.range((int) values.shape()[0]*2, (int) values.shape()[1]).toArray();
				values = values.getColumns(columns);
			}
			System.out.print(key+", shape=");
			System.out.println(Arrays.toString(values.shape()));
			System.out.println(values.toStringFull());
		}		
	}

	/**
	 * Copies each of network1's parameter arrays into a new array and sets it on network2 under
	 * the same key, so both networks must have matching keys and shapes.
	 */
	public static void copyParameters(ComputationGraph network1, ComputationGraph network2)
	{
		Map<String, INDArray> paramTable = network1.paramTable();
		Set<String> keys = paramTable.keySet();
		Iterator<String> it = keys.iterator();
		
		while(it.hasNext())
		{
			String key = it.next();
			INDArray values = paramTable.get(key);
			INDArray values2 = Nd4j.zerosLike(values);
			Nd4j.copy(values, values2);
			network2.setParam(key, values2);
		}
	}

	/**
	 * The split keeps the ratio fraction for training. The normaliser is fitted only on training
	 * rows of the positive class, then applied to the full, training and validation features.
	 */
	public static Pair<Pair<DataSet, DataSet>, UnityHypercubeNormalizer_Quantile2> splitAndNormalize(DataSet fullData, int posClassColumn, double ratio)	
	{
		System.out.println("fullData shape: "+fullData.numExamples()+", "+fullData.numInputs()+", "+fullData.numOutcomes());
		SplitTestAndTrain tt = fullData.splitTestAndTrain(ratio);
		DataSet train = tt.getTrain().copy();
		System.out.println("train shape: "+train.numExamples()+", "+fullData.numInputs()+", "+fullData.numOutcomes());
		DataSet validation = tt.getTest().copy();
		DataSet positive = tt.getTrain().copy();
		
		// Keeps only rows labelled with posClassColumn, so the normaliser sees positive examples
		// only.
		positive.filterAndStrip(new int[] { posClassColumn });	
		System.out.println("Positive dataset size: "+positive.numExamples());
		UnityHypercubeNormalizer_Quantile2 norm = new UnityHypercubeNormalizer_Quantile2(positive);
			
		// The results are not assigned, so these calls are relied on to change the given arrays.
		// fullData needs its own call because train and validation are copies, and the caller
		// later feeds fullData's features to the network.
		norm.transform(fullData.getFeatures());			
		norm.transform(train.getFeatures());
		norm.transform(validation.getFeatures());
		
		System.out.println("train shape post normalization: "+train.numExamples()+", "+fullData.numInputs()+", "+fullData.numOutcomes());
		return Pair.of(Pair.of(train, validation), norm);
	}

	/**
	 * Picks the smallest cube, starting from half-width 3, whose in-cube rows are at least 20%
	 * positive, then cuts both training and validation sets with that same size.
	 */
	public static Pair<Pair<DataSet, DataSet>, Double> trimToCube(DataSet train, DataSet validation, int posClassColumn)
	{
		double targetRatio = 0.20;
		double initCubeSize = 3;
		double cubeSize = optimizeCubeSize(train, initCubeSize, posClassColumn, targetRatio);

		train = selectDataInCube(train, cubeSize);
		validation = selectDataInCube(validation, cubeSize);

		System.out.println("train shape post cube selection: "+train.numExamples()+", "+train.numInputs()+", "+train.numOutcomes());
		System.out.println("validation shape post cube selection: "+validation.numExamples()+", "+validation.numInputs()+", "+validation.numOutcomes());

		return Pair.of(Pair.of(train, validation), cubeSize);
	}

	/**
	 * Trains with a score every 10 iterations, then evaluates on both sets. Both evaluations are
	 * printed, but only the training F1 is returned.
	 */
	public static double fitPolytope(DataSet train, DataSet validation, ComputationGraph network, int maxIter, boolean earlyStopping, ProgressControllerFX prog, boolean showIter)
	{
    	Evaluation eval = new Evaluation();
		System.out.println("train shape pre-training selection: "+Arrays.toString(train.getFeatures().shape()));
		trainNetwork(network, train, maxIter, earlyStopping, 10, eval, prog, showIter);
		System.out.println("train shape pre-training selection: "+Arrays.toString(train.getFeatures().shape()));
		System.out.println("------------------Evaluating Training set-------------------");
		INDArray output = network.outputSingle(train.getFeatures());
		eval.reset();
		eval.eval(train.getLabels(), output);
		double f1 = eval.f1();
		System.out.println(eval);
		System.out.println("------------------Evaluating Validation set-------------------");
		// A fresh Evaluation keeps training counts out of the validation report.
		eval = new Evaluation();
		output = network.outputSingle(validation.getFeatures());
		eval.eval(validation.getLabels(), output);
		System.out.println(eval);
		return f1;
	}
}
