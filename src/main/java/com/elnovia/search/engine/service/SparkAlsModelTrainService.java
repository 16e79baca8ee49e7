/*
 * Trains an ALS model from one day's rating files and saves it under a dated output directory.
 * train reads rank, iterations and lambda through the singleton's BaseService getters and parses
 * each text line into a Rating. It holds out a random 15% for testing, trains on the rest and
 * prints the root mean squared error on the held-out pairs. It then replaces that day's output
 * directory with the new model and closes the Spark session and context it opened.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.IOException;
import java.util.Date;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.recommendation.ALS;
import org.apache.spark.mllib.recommendation.MatrixFactorizationModel;
import org.apache.spark.mllib.recommendation.Rating;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

public class SparkAlsModelTrainService extends BaseService {

	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");

	private static SparkAlsModelTrainService modelTrainService;
	/**
	 * Holds the most recently trained model after train returns.
	 */
	public static MatrixFactorizationModel model;

	public final static SparkAlsModelTrainService get() {
		if (modelTrainService == null) {
			synchronized (SparkAlsModelTrainService.class) {
				if (modelTrainService == null) {
					modelTrainService = new SparkAlsModelTrainService();
				}
			}
		}
		return modelTrainService;
	}

	public static void train(Date endDate, String input_path, String output_path) {

		String YYYY_MM_DD = sdf.format(endDate);
		String input_path_date = input_path + YYYY_MM_DD + "/*";

		int rank = SparkAlsModelTrainService.get().get_ALSmodel_matrix_rank();
		int iterations = SparkAlsModelTrainService.get().get_ALSmodel_matrix_iterations();
		double lambda = SparkAlsModelTrainService.get().get_ALSmodel_matrix_lambda();
		System.out.println("== start ALS Model Training .... ++++++");
		System.out.println("== appName = " + appName);
		System.out.println("=== master = " + master);
		System.out.println("==============start training , and time = "
				+ sdf2.format(new Date()));

		System.out.println("== Train_DatePath = " + input_path_date);

		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		SparkSession spark = SparkSession.builder().config(conf)
				.getOrCreate();
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark
				.sparkContext());
		// With a checkpoint directory set, ALS periodically checkpoints its intermediate RDDs,
		// which cuts long lineage chains across iterations.
		sc.setCheckpointDir("checkpoint");

		// Spreads the lines over 100 partitions, however many input files there are.
		JavaRDD<String> lines = sc.textFile(input_path_date)
				.repartition(100);
				JavaRDD<Rating> ratingRDD = lines
						.map(new Function<String, Rating>() {
							public Rating call(String s) throws Exception {
		
								// Accepts lines like "(12_34,4.5)". Dropping the parentheses and
								// turning '_' into ',' gives ["12","34","4.5"], which means user
								// 12, product 34, rating 4.5. A line with fewer fields throws and
								// fails the job.
								String[] arr = s.replace("(", "").replace(")", "")
										.replace("_", ",").split(",");
		
								int user = Integer.parseInt(arr[0]);
								int product = Integer.parseInt(arr[1]);
								double rating = Double.parseDouble(arr[2]);
		
								return Rating.apply(user, product, rating);
							}
						}).repartition(100);

		// The seed is the current time, so each run draws a different 85/15 split.
		JavaRDD<Rating>[] rddArray = ratingRDD.randomSplit(new double[] { 0.85,
				0.15 }, System.currentTimeMillis());

		JavaRDD<Rating> trains = rddArray[0];
		JavaRDD<Rating> tests = rddArray[1];

		model = ALS.train(trains.rdd(), rank, iterations,  lambda);
		System.out.println("==============end  training , and time = "
				+ sdf2.format(new Date()));

		System.out
				.println("==========  start Model test for differ ===========================");
		// Only test pairs whose user and product both appeared in training get a prediction, so
		// the others drop out of the join below.
		JavaRDD<Rating> predict = model
				.predict(tests
						.mapToPair((r) -> {
							return new Tuple2<Integer, Integer>(r.user(), r
									.product());
						}));
		JavaPairRDD<String, Double> rawRating = tests
				.mapToPair((r) -> {
					return new Tuple2<String, Double>(r.user() + "_"
							+ r.product(), r.rating());
				});
		JavaPairRDD<String, Double> predictRating = predict
				.mapToPair((r) -> {
					return new Tuple2<String, Double>(r.user() + "_"
							+ r.product(), r.rating());
				});

		// The join on the "user_product" key pairs each held-out rating with its prediction. If no
		// pair remains, reduce throws on the empty RDD.
		JavaRDD<Tuple2<Double, Double>> values = rawRating.join(predictRating)
				.values();

		// root mean squared error of the predictions on the test split
		double result = Math
				.sqrt(values
						.map((t) -> {
							// An actual 4.0 against a predicted 3.5 adds 0.25 to the sum. Two
							// pairs with errors 0.25 and 1.0 give sqrt(0.625), about 0.79.
							return Math.pow(t._1 - t._2, 2.0);
						})
						.reduce(
								(a, b) -> {
									return a + b;
								})
						/ values.count());

		System.out
				.println("=======finish test model and get differenc percent as =======================");
		System.out.println("=======percent rate = " + result);
		System.out.println("=======sparkhome  path  ="
				+ sc.getSparkHome().toString());
		
		String out_path_with_date = output_path + YYYY_MM_DD;
		// Clears the dated directory so that a rerun for the same day can save again. Errors are
		// only printed, and the save is still attempted.
		try {
			FileSystem.get(sc.hadoopConfiguration()).delete(
					new Path(out_path_with_date));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("=======start save model to path  ="
				+ out_path_with_date);

		model.save(sc.sc(), out_path_with_date);

		System.out.println("==============  ok save all model to Hdfs  path  = "
				+ out_path_with_date);

		// Closing both the context and the session means every train call builds a fresh session.
		sc.close();
		spark.close();

		System.out
				.println("==============save ok! and trains finish,and time = "
						+ sdf2.format(new Date()));
	}

}
