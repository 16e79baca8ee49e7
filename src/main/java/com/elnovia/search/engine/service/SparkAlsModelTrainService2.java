/*
 * Trains an ALS model from one configured data path and saves it to one configured model path. The
 * paths and the rank are read and trimmed when the class is initialised, while iterations and
 * lambda are fixed. train parses space-separated user, product and rating lines and trains on a
 * random 85% share. It prints the root mean squared error of predictions on the remaining 15%,
 * then deletes and rewrites the model directory before closing the Spark session.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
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

public class SparkAlsModelTrainService2 extends BaseService {

	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	/**
	 * Trimmed once at class initialisation, so later config changes are not seen by train.
	 */
	public static String user_movie_data_hadoop_path = Config.get().get(
			"user.movie.data.hadoop.path").trim();
	public static String ALSmodel_save_hadoop_path = Config.get().get(
			"ALSmodel.save.hadoop.path").trim();
	/**
	 * Kept as text and parsed only inside train, so a non-numeric rank fails when train runs, not
	 * when the class loads.
	 */
	public static String ALSmodel_matrix_rank = Config.get().get(
			"ALSmodel.matrix.rank").trim();

	private static SparkAlsModelTrainService2 modelTrainService;
	public static MatrixFactorizationModel model;

	public final static SparkAlsModelTrainService2 get()
			throws FileNotFoundException, IOException {
		if (modelTrainService == null) {
			synchronized (SparkAlsModelTrainService2.class) {
				if (modelTrainService == null) {
					modelTrainService = new SparkAlsModelTrainService2();
				}
			}
		}
		return modelTrainService;
	}

	/**
	 * Unlike the dated trainer, it sets no checkpoint directory and does not repartition the
	 * input.
	 */
	public static void train() {

		System.out.println("+++++ start ALS Model Training .... ++++++");
		System.out.println("+++++ appName = " + appName);
		System.out.println("+++++ master = " + master);
		System.out.println("+++++ Train_DatePath = " + user_movie_data_hadoop_path);
		System.out.println("==============start training , and time = "
				+ System.currentTimeMillis());

		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		SparkSession spark = SparkSession.builder().config(conf)
				.getOrCreate();
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark
				.sparkContext());

		JavaRDD<String> lines = sc.textFile(user_movie_data_hadoop_path);
		JavaRDD<Rating> ratingRDD = lines
				.map(new Function<String, Rating>() {
					public Rating call(String s) throws Exception {

						// Fields are separated by exactly one space, so "12 34 4.5" gives user 12,
						// product 34, rating 4.5. A double space yields an empty field, and
						// parsing it throws NumberFormatException.
						String[] arr = s.split(" ");

						int user = Integer.parseInt(arr[0]);
						int product = Integer.parseInt(arr[1]);
						double rating = Double.parseDouble(arr[2]);

						return Rating.apply(user, product, rating);
					}
				});

		// Seeded with the current time, so the held-out pairs change on every run.
		JavaRDD<Rating>[] rddArray = ratingRDD.randomSplit(new double[] { 0.85,
				0.15 }, System.currentTimeMillis());

		JavaRDD<Rating> trains = rddArray[0];
		JavaRDD<Rating> tests = rddArray[1];

		// Only the rank comes from config. Training always runs 20 iterations with regularization
		// 0.01.
		model = ALS.train(trains.rdd(), Integer.parseInt(ALSmodel_matrix_rank), 20, 0.01);
		System.out.println("==============end  training , and time = "
				+ System.currentTimeMillis());

		System.out
				.println("==========  start Model test for differ ===========================");
		// Test pairs with a user or product unseen in training get no prediction and are left out
		// of the error.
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

		// Pairs each held-out rating with its prediction by the "user_product" key. An empty
		// result makes the reduce below throw.
		JavaRDD<Tuple2<Double, Double>> values = rawRating.join(predictRating)
				.values();

		// root mean squared error of the predictions on the test split
		double result = Math
				.sqrt(values
						.map((t) -> {
							// For squared errors of 0.25 and 1.0 over two pairs, the printed value
							// is sqrt(0.625), about 0.79.
							return Math.pow(t._1 - t._2, 2.0);
						})
						.reduce(
								(a, b) -> {
									return a + b;
								})
						/ values.count());

		System.out
				.println("==============finish test model and get differenc percent as =======================");
		System.out.println("============== percent rate = " + result);
		System.out.println("============== sparkhome  path  ="
				+ sc.getSparkHome().toString());
		

		System.out.println("============== start save model to path  ="
				+ ALSmodel_save_hadoop_path);

		try {
			// Removes the model of an earlier run, since save refuses an existing directory.
			FileSystem.get(sc.hadoopConfiguration()).delete(
					new org.apache.hadoop.fs.Path(ALSmodel_save_hadoop_path), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Once the recursive delete succeeds, the directory holds only this run's model.
		model.save(sc.sc(), ALSmodel_save_hadoop_path);

		System.out.println("==============  ok save all model to Hdfs  path  = "
				+ ALSmodel_save_hadoop_path);

		// Ends the context and session opened at the start of this call.
		sc.close();
		spark.close();

		System.out
				.println("==============save ok! and trains finish,and time = "
						+ System.currentTimeMillis());
	}

}
