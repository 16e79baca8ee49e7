/*
 * Holds a pruned item similarity matrix in memory and answers item-to-item queries from it. load
 * reads every MatrixEntry(i,j,value) line under itemSimMatrixPath, which is where
 * SparkItemSimMatrixTrainService2 writes. It keeps only entries with similarity above 0.3, caches
 * them in the shared static ratingRDD and wraps them in itemSimMatrix. The item2itemPredict
 * overloads filter that cached RDD by row index and return the columns with the highest scores.
 * load must therefore run before them, and close ends the session that load obtained.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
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

public class SparkItemSimMatrixService2 extends BaseService {
	private static SparkItemSimMatrixService2 modelService;

	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	public static String modelPath = Config.get().get("model.save.hadoop.path");
	public static String itemSimMatrixPath = Config.get().get("itemSimMatrix.save.hadoop.path");
	public static JavaSparkContext sc;
	public static SparkSession spark;
	public static CoordinateMatrix itemSimMatrix;
	public static JavaRDD<MatrixEntry> ratingRDD = null;

	/**
	 * Creates the instance lazily; the outer null check lets every call after the first skip the
	 * lock.
	 */
	public static final SparkItemSimMatrixService2 get() throws FileNotFoundException, IOException {
		if (modelService == null) {
			synchronized (SparkItemSimMatrixService2.class) {
				if (modelService == null) {
					modelService = new SparkItemSimMatrixService2();

				}
			}
		}
		return modelService;
	}

	/**
	 * 加载训练好的model
	 */
	public static SparkItemSimMatrixService2 load() {

		long time = System.currentTimeMillis();
		System.out.println("==model Itemmatrix load starting ...... time=  " + time);
		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		spark = SparkSession.builder().config(conf).getOrCreate();
		// getOrCreate hands back any session already active in this JVM, and sc wraps that
		// session's context.
		sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

		// --转换--。
		JavaRDD<String> lines = sc.textFile(itemSimMatrixPath).repartition(120);
		// 整理数据格式
		ratingRDD = lines.map(new Function<String, MatrixEntry>() {
			@Override
			/*-
			-itemSimMatrixPath :
			MatrixEntry(0,0,1.0000000000012127)
			MatrixEntry(0,14,0.06578902456675474)

			 */
			public MatrixEntry call(String s) throws Exception {
				// Turning the parentheses into commas makes MatrixEntry(0,14,0.0657) split into
				// MatrixEntry, 0, 14 and 0.0657, with the trailing empty piece dropped; indices 1
				// to 3 are row, column and similarity.
				String[] arr = s.replace("(", ",").replace(")", ",").split(",");
				int item1 = Integer.parseInt(arr[1]);
				int item2 = Integer.parseInt(arr[2]);
				double rating = Double.parseDouble(arr[3]);
				return new MatrixEntry(item1, item2, rating);
			}
		});
		// count is an action, so the files are read and parsed here; nothing is cached yet, so the
		// second count below reads and parses them again.
		System.out.println("==model load ok ,Itemmatrix full size= " + ratingRDD.count());
		// 1 filter
		ratingRDD = ratingRDD.filter(new Function<MatrixEntry, Boolean>() {
			@Override
			public Boolean call(MatrixEntry row) throws Exception {
				boolean ret = false;
				// The threshold is strict: an entry of exactly 0.3 is dropped and a diagonal value
				// of 1.0000000000012127 is kept. Every score that predictions report is therefore
				// at least 30; for example, 0.305 times 100 truncates to 30.
				if (row.value() > 0.3) {
					ret = true;
				}
				return ret;
			}
		});

		System.out.println("==model load ok, Itemmatrix adjust size= " + ratingRDD.count());

		// 2 load it to the spark computing engine with Memory
		ratingRDD.cache();

		// The entries are marked for caching before this point, so the first action on them stores
		// the pruned entries in memory.
		itemSimMatrix = new CoordinateMatrix(ratingRDD.rdd());

		// The matrix is built without dimensions, so numCols and numRows come from a job over the
		// entries: the largest index plus one, so a largest column index of 14 gives 15. That job
		// also fills the cache, and getNumPartitions reports the 120 set by repartition.
		System.out.println("==model Itemmatrix load finish .... time=  " + (System.currentTimeMillis() - time)
				+ "numCols =  " + itemSimMatrix.numCols() + ", numRows = " + itemSimMatrix.numRows()
				+ "=====partitions num = " + ratingRDD.getNumPartitions());
		// Returns the instance stored by get(), which is null if get() was never called.
		return modelService;
	}

	/**
	 * Keeps the entries whose row equals item and keys each one by its similarity times 100,
	 * truncated. It sorts them in descending order, collects every match to the driver and returns
	 * the first size as column_score strings, for example 14_35 for (0,14,0.35). A size of zero or
	 * less gives an empty list, and an item that is not a number fails the job at collect.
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
				// The & evaluates both sides for every row; a row survives only when it belongs to
				// the queried item and its column is not excluded.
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
		 * Orders entries by similarity in thousandths, truncated, so 0.0654 and 0.0659 both become
		 * 65 and compare equal; each call prints both pairs of values.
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
	 * Requires load to have run, since sc and spark are null before that; the context is closed
	 * first and then the session.
	 */
	public static void close() {
		sc.close();
		spark.close();
	}

}
