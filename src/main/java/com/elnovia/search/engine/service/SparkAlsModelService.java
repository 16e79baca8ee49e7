/*
 * Loads a saved ALS matrix factorization model for a given day and serves top-N product
 * recommendations from it. load starts or reuses a Spark session and stores the session, the
 * context and the model in static fields. It also marks the factor RDDs for storage. Both
 * user2itemPredict overloads read that static model, so load must run before them. close ends the
 * shared session.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.mllib.recommendation.MatrixFactorizationModel;
import org.apache.spark.mllib.recommendation.Rating;
import org.apache.spark.sql.SparkSession;

public class SparkAlsModelService extends BaseService {

	/**
	 * Spark application name and master URL, read from Config when the class is initialised.
	 */
	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	public static String modelPath = Config.get().get("model.save.hadoop.path");

	private static SparkAlsModelService modelService;
	public static MatrixFactorizationModel model;
	public static SparkContext sc;
	public static SparkSession spark;

	/**
	 * Double-checked lazy singleton. The instance carries only BaseService's config helpers,
	 * because the model state is static.
	 */
	public final static SparkAlsModelService get()
			throws FileNotFoundException, IOException {
		if (modelService == null) {
			synchronized (SparkAlsModelService.class) {
				if (modelService == null) {
					modelService = new SparkAlsModelService();
				}
			}
		}
		return modelService;
	}

	/**
	 * The model directory is input_path followed directly by the yyyy-MM-dd text of endDate, with
	 * no separator added. The method returns the singleton field, which load itself never assigns.
	 */
	public static SparkAlsModelService load(Date endDate, String input_path) {

		System.out.println("==model ALS load starting ...... time=  "
				+ System.currentTimeMillis());

		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		// getOrCreate reuses an already active session together with its existing settings.
		spark = SparkSession.builder().config(conf).getOrCreate();
		sc = spark.sparkContext();
		sc.setLogLevel("WARN");

		logger.warn(sc.applicationId());

		String YYYY_MM_DD = sdf.format(endDate);
		String input_path_with_date = input_path + YYYY_MM_DD;
		System.out.println("==model ALS input_path_with_date =  "
				+ input_path_with_date);

		model = MatrixFactorizationModel.load(sc, input_path_with_date);

		System.out.println("==model ALS persist ...... time=  "
				+ System.currentTimeMillis());
		model.userFeatures().persist();
		model.productFeatures().persist();

		System.out.println("==model ALS cashed ...... time=  "
				+ System.currentTimeMillis());
		model.userFeatures().cache();
		model.productFeatures().cache();

		System.out.println("==model ALS load ok ...... time=  "
				+ System.currentTimeMillis());

		return modelService;
	}

	/**
	 * Returns up to size entries in the form product_rating, highest score first; product 42
	 * scored 3.5 gives "42_3.5". Non-numeric ids throw NumberFormatException.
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
	 * An id is skipped only when ",id," occurs in excluedProgramIds, so the list must start and
	 * end with a comma. For ",12,34," the split yields three elements, so size+3 products are
	 * requested and at most size of the non-excluded ones are kept.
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
			// Once top items are kept, every later rating is rejected, although the loop still
			// visits them.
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
