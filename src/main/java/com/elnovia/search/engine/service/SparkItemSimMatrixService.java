/*
 * Serves item-to-item recommendations from a similarity matrix stored as text lines of the form
 * MatrixEntry(i,j,value), with one directory per date. load reads the directory for one date into
 * the shared static ratingRDD, marks it for caching and wraps it in itemSimMatrix. Both
 * item2itemPredict overloads then filter that RDD for one source item, rank its neighbours by
 * truncated score and return the top entries as strings. load must run before any prediction, and
 * close ends the Spark session that load obtained.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.mllib.linalg.distributed.CoordinateMatrix;
import org.apache.spark.mllib.linalg.distributed.MatrixEntry;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

public class SparkItemSimMatrixService extends BaseService {
	private static SparkItemSimMatrixService modelService;

	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	public static String modelPath = Config.get().get("model.save.hadoop.path");
	public static String itemSimMatrixPath = Config.get().get("itemSimMatrix.save.hadoop.path");
	public static JavaSparkContext sc;
	public static SparkSession spark;
	public static CoordinateMatrix itemSimMatrix;
	public static JavaRDD<MatrixEntry> ratingRDD = null;

	/**
	 * Creates the single instance lazily under a class lock; the instance holds no state, since
	 * every field of this class is static.
	 */
	public static final SparkItemSimMatrixService get() throws FileNotFoundException, IOException {
		if (modelService == null) {
			synchronized (SparkItemSimMatrixService.class) {
				if (modelService == null) {
					modelService = new SparkItemSimMatrixService();

				}
			}
		}
		return modelService;
	}

	/**
	 * 加载训练好的model
	 */
	public static SparkItemSimMatrixService load(Date endDate, String input_path) {

		long time = System.currentTimeMillis();
		// 1 get Date input_path
		String YYYY_MM_DD = sdf.format(endDate);
		String input_path_date = input_path + YYYY_MM_DD + "/*";
		System.out.println("== Train_DatePath = " + input_path_date);

		// 2 load date
		System.out.println("==model Itemmatrix load starting ...... time=  " + time);
		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		// getOrCreate returns a session already active in this JVM if there is one, and sc wraps
		// that session's SparkContext.
		spark = SparkSession.builder().config(conf).getOrCreate();
		sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

		// --转换--。
		JavaRDD<String> lines = sc.textFile(input_path_date).repartition(100);
		// 整理数据格式
		ratingRDD = lines.map(new Function<String, MatrixEntry>() {
			@Override
			/*-
			-itemSimMatrixPath :
			MatrixEntry(0,0,1.0000000000012127)
			MatrixEntry(0,14,0.06578902456675474)

			 */
			public MatrixEntry call(String s) throws Exception {
				// The parentheses become commas, so MatrixEntry(0,14,0.0657) splits into
				// MatrixEntry, 0, 14 and 0.0657, with the trailing empty piece dropped by split;
				// indices 1 to 3 are row, column and similarity.
				String[] arr = s.replace("(", ",").replace(")", ",").split(",");
				int item1 = Integer.parseInt(arr[1]);
				int item2 = Integer.parseInt(arr[2]);
				double rating = Double.parseDouble(arr[3]);
				return new MatrixEntry(item1, item2, rating);
			}
		});
		// map is lazy, so no file has been read when this prints; reading and parsing happen at
		// the first action, the collect in item2itemPredict.
		System.out.println("==model load ok== ");

		// 3 load it to the spark computing engine with Memory
		ratingRDD.cache();
		// Because ratingRDD was marked for caching, the parsed entries stay in memory after the
		// first query and later queries skip the read.
		itemSimMatrix = new CoordinateMatrix(ratingRDD.rdd());

		System.out.println("==model Itemmatrix load finish .... time=  " + (System.currentTimeMillis() - time));
		return modelService;
	}

	/**
	 * Keeps the entries whose row index equals item and keys each one by its similarity times 100,
	 * truncated to int. It sorts them in descending order, collects every match to the driver and
	 * keeps the first size as column_score strings, so the entry (0,14,0.0657) for item 0 gives
	 * 14_6. A size of zero or less gives an empty list, and an item that is not a number makes the
	 * job fail at collect.
	 */
	public static ArrayList<String> item2itemPredict(final String item, int size) {
		ArrayList<String> resultList = new ArrayList<String>();
		StringBuffer ret = new StringBuffer();
		// 01 select items sim
		JavaRDD<MatrixEntry> resunltRDD = ratingRDD.filter(new Function<MatrixEntry, Boolean>() {
			@Override
			public Boolean call(MatrixEntry row) throws Exception {
				boolean ret = false;
				if (row.i() == Long.parseLong(item)) {
					ret = true;
				}
				return ret;
			}
		});
		// 02 sort rank
		JavaPairRDD<Integer, Long> javaPariRDD = resunltRDD
				.mapToPair(new PairFunction<MatrixEntry, Integer, Long>() {
					@Override
					public Tuple2<Integer, Long> call(MatrixEntry row) throws Exception {
						// Truncation merges close scores: 0.0657 and 0.0612 both become 6, and the
						// order among equal keys is not fixed.
						return new Tuple2<Integer, Long>((int) (row.value() * 100), row.j());
					}
				});
		// 03 get result
		List<Tuple2<Integer, Long>> list = javaPariRDD.sortByKey(false).collect();
		int count = list.size() > size ? size : list.size();
		for (int i = 0; i < count; i++) {
			resultList.add(list.get(i)._2 + "_" + list.get(i)._1);
		}

		return resultList;
	}

	/**
	 * 查询item ,与相关度大的topn的item作为推荐结果返回
	 */
	public static ArrayList<String> item2itemPredict(final String item, int size, final String excluedProgramIds) {
		ArrayList<String> resultList = new ArrayList<String>();
		StringBuffer ret = new StringBuffer();

		ArrayList<String> programIdlst = new ArrayList<String>();
		String[] programIdlst_ = excluedProgramIds.split(",");
		int add = programIdlst_.length;
		// 01 select items sim
		JavaRDD<MatrixEntry> resunltRDD = ratingRDD.filter(new Function<MatrixEntry, Boolean>() {
			@Override
			public Boolean call(MatrixEntry row) throws Exception {
				// The non-short-circuit & evaluates both tests on every row; a row survives only
				// if it is the queried item and its column is not listed.
				boolean ret = (row.i() == Long.parseLong(item)) & !excluedProgramIds.contains("," + row.j() + ",");
				if (ret == true) {
					return true;
				} else {
					return false;
				}
			}
		});
		// 02 sort rank
		JavaPairRDD<Integer, Long> javaPariRDD = resunltRDD
				.mapToPair(new PairFunction<MatrixEntry, Integer, Long>() {
					@Override
					public Tuple2<Integer, Long> call(MatrixEntry row) throws Exception {
						return new Tuple2<Integer, Long>((int) (row.value() * 100), row.j());
					}
				});
		// 03 get result
		List<Tuple2<Integer, Long>> list = javaPariRDD.sortByKey(false).collect();
		int count = list.size() > size ? size : list.size();
		for (int i = 0; i < count; i++) {
			resultList.add(list.get(i)._2 + "_" + list.get(i)._1);
		}
		return resultList;

	}

	// 按 MatrixEntry 中的相似性 value 排序
	static class myComparator implements Comparator<MatrixEntry> {
		/**
		 * Compares similarities in thousandths, truncated toward zero, so 0.0654 and 0.0659 both
		 * become 65 and compare equal; each call prints the raw and the scaled values.
		 */
		@Override
		public int compare(MatrixEntry o1, MatrixEntry o2) {
			int a1 = 0;
			int a2 = 0;
			try {
				System.out.println("+++01=" + o1.value() + " ,o2=" + o2.value());

				a1 = (int) (o1.value() * 1000);
				a2 = (int) (o2.value() * 1000);

				System.out.println("+++a1=" + a1 + " ,a2=" + a2);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return a1 - a2;
		}
	}

	/**
	 * Closes the context and then the session; both are null until load has run, so calling this
	 * first throws NullPointerException.
	 */
	public static void close() {
		sc.close();
		spark.close();
	}

}
