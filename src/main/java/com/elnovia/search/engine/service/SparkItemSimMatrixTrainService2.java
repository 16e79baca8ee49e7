/*
 * Computes item-to-item cosine similarities from the whole rating file at
 * user.movie.data.hadoop.path and saves every entry, with no threshold, to itemSimMatrixPath. load
 * parses space-separated user, item and rating lines, caches them and builds the similarity
 * matrix. It prints up to 100 of the matrix rows grouped by item, then replaces the output
 * directory and closes its Spark session. SparkItemSimMatrixService2.load reads that directory and
 * applies its own 0.3 cutoff.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.distributed.CoordinateMatrix;
import org.apache.spark.mllib.linalg.distributed.IndexedRow;
import org.apache.spark.mllib.linalg.distributed.IndexedRowMatrix;
import org.apache.spark.mllib.linalg.distributed.MatrixEntry;
import org.apache.spark.sql.SparkSession;

public class SparkItemSimMatrixTrainService2 extends BaseService {
	private static SparkItemSimMatrixTrainService2 simService;
	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");
	public static String datePath = Config.get().get("user.movie.data.hadoop.path");
	public static String itemSimMatrixPath = Config.get().get("itemSimMatrix.save.hadoop.path");

	public static final SparkItemSimMatrixTrainService2 get() throws FileNotFoundException, IOException {
		if (simService == null) {
			synchronized (SparkItemSimMatrixTrainService2.class) {
				if (simService == null) {
					simService = new SparkItemSimMatrixTrainService2();
				}
			}
		}
		return simService;
	}

	/**
	 * 训练 item 相似度矩阵并保存到 HDFS
	 */
	public static SparkItemSimMatrixTrainService2 load() {
		System.out.println(
				"====================itemSimMatrix load starting ...... time=  " + System.currentTimeMillis());
		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		SparkSession spark = SparkSession.builder().config(conf).getOrCreate();
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

		// --转换--。
		JavaRDD<String> lines = sc.textFile(datePath).repartition(100);
		// 整理数据格式
		JavaRDD<MatrixEntry> ratingRDD = lines.map(new Function<String, MatrixEntry>() {
			@Override
			/*-
			数据格式 ： 
			311 100761 4.5
			973 100758 4.0
			
			 */
			public MatrixEntry call(String s) throws Exception {
				// Lines are split on single spaces, so 311 100761 4.5 gives user 311, item 100761
				// and rating 4.5; a doubled space creates an empty field that makes parseInt throw
				// when the job runs.
				String[] arr = s.split(" ");
				int user = Integer.parseInt(arr[0]);
				int product = Integer.parseInt(arr[1]);
				double rating = Double.parseDouble(arr[2]);
				return new MatrixEntry(user, product, rating);
			}
		});
		// columnSimilarities passes over the ratings more than once, so caching avoids reading the
		// files again for each pass.
		ratingRDD.cache();// rating(userid,movieid,score)
		System.out.println("=====partitions num = " + ratingRDD.getNumPartitions());

		// 模型训练
		CoordinateMatrix matrix = new CoordinateMatrix(ratingRDD.rdd());
		System.out.println(
				"====================CoordinateMatrix start Simlary culcute maxtirx...... time=  " + System.currentTimeMillis());
		CoordinateMatrix itemSimMatrix = matrix.toRowMatrix().columnSimilarities();

		// 数据整理 IndexedRow(0,(14,0.065789024566))
		// 把matrix转为(index,vector)格式
		IndexedRowMatrix indexmatrix = itemSimMatrix.toIndexedRowMatrix();
		// Groups the entries by row index into rows such as IndexedRow(0,(14,0.0657...)); these
		// rows only feed the printout below.
		JavaRDD<IndexedRow> rows = indexmatrix.rows().toJavaRDD().cache();

		// for test
		long time = System.currentTimeMillis();
		System.out.println("++++++++start take 1000 rows ----,time =" + time);
		// take runs a job over only as many partitions as it needs to return 100 rows.
		for (IndexedRow row : rows.take(100)) {
			System.out.println(String.format("++++++++JavaRDD<IndexedRow>:%s", row.toString()));
		}
		System.out.println("==============  ok save itemSimMatrix to Hdfs  path  = " + itemSimMatrixPath + "time = "
				+ (System.currentTimeMillis() - time));

		try {
			// Removes the matrix of an earlier run, since saveAsTextFile refuses an existing directory.
			FileSystem.get(sc.hadoopConfiguration()).delete(new Path(itemSimMatrixPath), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// SparkItemSimMatrixService2.load parses these MatrixEntry lines.
		itemSimMatrix.entries().saveAsTextFile(itemSimMatrixPath);

		// The session came from getOrCreate, so a session that another service in this JVM shares
		// stops here as well.
		sc.close();
		spark.close();

		System.out.println("==============save ok! and trains itemSimMatrix finish,and time = " + System.currentTimeMillis());
		// Returns the instance stored by get(), which is null if get() was never called.
		return simService;
	}

}
