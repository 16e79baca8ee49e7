/*
 * Follows the same serving flow as the dated loader, but it loads the model from the fixed
 * model.save.hadoop.path read when the class is initialised. load opens or reuses a Spark session
 * and keeps the session, the context and the model in static fields that the predict methods and
 * close share. It then marks the factor RDDs for storage and logs the rank, the format version and
 * the user and product counts.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.mllib.recommendation.MatrixFactorizationModel;
import org.apache.spark.mllib.recommendation.Rating;
import org.apache.spark.sql.SparkSession;

public class SparkAlsModelService2 extends BaseService {

	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	/**
	 * Fixed once when the class is initialised, so later config changes do not affect load.
	 */
	public static String modelPath = Config.get().get("model.save.hadoop.path");

	private static SparkAlsModelService2 modelService;
	public static MatrixFactorizationModel model;
	public static SparkContext sc;
	public static SparkSession spark;

	public final static SparkAlsModelService2 get()
			throws FileNotFoundException, IOException {
		if (modelService == null) {
			synchronized (SparkAlsModelService2.class) {
				if (modelService == null) {
					modelService = new SparkAlsModelService2();
				}
			}
		}
		return modelService;
	}

	/**
	 * Must run before either user2itemPredict. It returns the singleton field, which only get()
	 * assigns.
	 */
	public static SparkAlsModelService2 load() {

		System.out.println("==model ALS load starting ...... time=  "
				+ System.currentTimeMillis());

		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		spark = SparkSession.builder().config(conf).getOrCreate();
		sc = spark.sparkContext();
		sc.setLogLevel("WARN");

		logger.warn(sc.applicationId());

		model = MatrixFactorizationModel.load(sc, modelPath);

		System.out.println("==model ALS persist ...... time=  "
				+ System.currentTimeMillis());
		model.userFeatures().persist();
		model.productFeatures().persist();

		System.out.println("==model ALS cashed ...... time=  "
				+ System.currentTimeMillis());
		model.userFeatures().cache();
		model.productFeatures().cache();

		System.out.println("==model ALS load ok  , rank =  " + model.rank()
				+ ", modelversion = " + model.formatVersion() + ", usercount = "+model.userFeatures().count() + ", productercount = "+ model.productFeatures().count());

		return modelService;
	}

	/**
	 * Entries look like "7_4.25" for product 7 scored 4.25, with the highest score first.
	 */
	public static ArrayList<String> user2itemPredict(String userId, String size) {

		StringBuffer sbuffer = new StringBuffer();

		ArrayList<String> itemList = new ArrayList<String>();

		Rating[] recommendedProducts = model.recommendProducts(
				Integer.parseInt(userId), Integer.parseInt(size));
		for (Rating r : recommendedProducts) {
			itemList.add(r.product() + "_" + (float) r.rating());
		}
		return itemList;
	}

	/**
	 * Excluded ids are matched as ",id," substrings, so the list needs commas at both ends. ",5,"
	 * asks for size+2 products, because its split gives ["", "5"].
	 */
	public static ArrayList<String> user2itemPredict(String userId, String size,
			String excluedProgramIds) {

		StringBuffer sbuffer = new StringBuffer();

		ArrayList<String> itemList = new ArrayList<String>();

		String[] programIdlst = excluedProgramIds.split(",");
		int add = programIdlst.length;
		int top = Integer.parseInt(size);
		// ask for extra products so that excluded ones can be skipped
		Rating[] recommendedProducts = model.recommendProducts(
				Integer.parseInt(userId), top + add);
		int sum = 0;
		for (Rating r : recommendedProducts) {
			// The count check comes first, so after top items every further rating fails it.
			boolean flag = sum < top;
			flag &= !excluedProgramIds.contains("," + r.product() + ",");
			if (flag) {
				itemList.add(r.product() + "_" + (float) r.rating());
				sum++;
			}
		}

		return itemList;
	}

	public static void close() {
		spark.close();
	}
}
