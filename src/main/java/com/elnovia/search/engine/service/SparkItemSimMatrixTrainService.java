/*
 * Builds an item-to-item cosine similarity matrix from one day of user ratings and writes it to
 * HDFS. train reads the dated input directory and parses each line into a (user, item, rating)
 * entry, with ratings capped at 10. It then computes similarities between item columns, keeps
 * those above minimumDataGreatThan, removes any earlier output for that date and saves the entries
 * as text. The Spark session is obtained and closed within the call, so no Spark state remains
 * between runs.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.distributed.CoordinateMatrix;
import org.apache.spark.mllib.linalg.distributed.MatrixEntry;
import org.apache.spark.sql.SparkSession;

import scala.Function1;
import scala.Some;
import scala.math.Ordering;

public class SparkItemSimMatrixTrainService extends BaseService {
	private static SparkItemSimMatrixTrainService simService;
	public static String appName = Config.get().get("spark.name");
	public static String master = Config.get().get("spark.master");

	public static final SparkItemSimMatrixTrainService get() throws FileNotFoundException, IOException {
		if (simService == null) {
			synchronized (SparkItemSimMatrixTrainService.class) {
				if (simService == null) {
					simService = new SparkItemSimMatrixTrainService();
				}
			}
		}
		return simService;
	}

	/**
	 * 训练 item 相似度矩阵并保存到 HDFS
	 */
	public static SparkItemSimMatrixTrainService train(Date endDate, String input_path, float minimumDataGreatThan,
			String output_path) {
		System.out
				.println("====================itemSimMatrix load starting ...... time=  " + sdf2.format(new Date()));

		// 1 spark init
		SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
		SparkSession spark = SparkSession.builder().config(conf).getOrCreate();
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

		// 2 get Date input_path
		String YYYY_MM_DD = sdf.format(endDate);
		String input_path_date = input_path + YYYY_MM_DD + "/*";
		System.out.println("== Train_DatePath = " + input_path_date);

		// 3 Train start ...
		JavaRDD<String> lines = sc.textFile(input_path_date);
		// 01 transform data stucture
		JavaRDD<MatrixEntry> ratingRDD = lines.map(new Function<String, MatrixEntry>() {
			@Override
			public MatrixEntry call(String s) throws Exception {
				// Removing the parentheses and turning the underscore into a comma means a line
				// such as (311_100761,4.5) yields user 311, item 100761 and rating 4.5. Ids
				// outside int range, or lines in another layout, throw once the job runs.
				String[] arr = s.replace("(", "").replace(")", "").replace("_", ",").split(",");
				int user = Integer.parseInt(arr[0]);
				int product = Integer.parseInt(arr[1]);
				double rating = Double.parseDouble(arr[2]);
				// Caps the weight of any single rating in the cosine norms, so a rating of 37 is
				// stored as 10.
				if (rating > 10) {
					rating = 10;
				}
				return new MatrixEntry(user, product, rating);
			}
		});
		// 02 Train by CoordinateMatrix
		CoordinateMatrix matrix = new CoordinateMatrix(ratingRDD.rdd().repartition(100, new myComparator()));
		System.out.println(
				"====================itemSimMatrix start similarity calculate matrix ......time=  " + sdf2.format(new Date()));
		// Users are rows and items are columns, so columnSimilarities compares items through the
		// ratings that users gave them; toRowMatrix discards the user indices, which serve only to
		// group the entries into rows.
		CoordinateMatrix itemSimMatrix = matrix.toRowMatrix().columnSimilarities();
		System.out.println("====================itemSimMatrix calculate finish ......time=  " + sdf2.format(new Date()));
		System.out.println("==model trian ok== ");

		// 03 adjust calculation .filter
		JavaRDD<MatrixEntry> javaRDD = itemSimMatrix.entries().toJavaRDD()
				.filter(new Function<MatrixEntry, Boolean>() {
					@Override
					public Boolean call(MatrixEntry xy_value) throws Exception {
						boolean ret = false;
						// The comparison is strict, and the float is widened to double, so an
						// entry equal to the threshold is dropped.
						if (xy_value.value() > minimumDataGreatThan) {
							ret = true;
						}
						return ret;
					}
				});
		System.out.println("==model adjusting ok== ");
		// 4 save to hdfs
		String out_path_with_date = output_path + "/" + YYYY_MM_DD;
		// Clears the previous output for this date because saveAsTextFile fails on an existing
		// directory. Errors are only printed, so if the directory survives, the save below fails
		// instead.
		try {
			FileSystem.get(sc.hadoopConfiguration()).delete(new Path(out_path_with_date));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("==============  ok save itemSimMatrix to Hdfs  path  = " + out_path_with_date + "time = "
				+ sdf2.format(new Date()));
		// Writes each entry as MatrixEntry(i,j,value), one per line, which is the format
		// SparkItemSimMatrixService.load parses. That loader appends the date directly to its base
		// path, so it needs this output_path with a trailing slash.
		javaRDD.saveAsTextFile(out_path_with_date);

		// 5 close
		sc.close();
		// The session came from getOrCreate, so closing it also stops a context that another
		// service in this JVM shares.
		spark.close();
		System.out.println("==============save ok! and trains itemSimMatrix finish,and time = " + sdf2.format(new Date()));
		// Returns the instance stored by get(), which is null if get() was never called.
		return simService;
	}

	// 按 MatrixEntry 中的相似性 value 比较，供 repartition 使用
	static class myComparator implements Comparator<MatrixEntry>, Ordering<MatrixEntry> {
		/**
		 * Only compare carries an order: it compares similarities in thousandths, so 0.0654 and
		 * 0.0659 both give 65, and it prints every pair. The other Ordering methods return a
		 * constant false or null.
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

		@Override
		public boolean equiv(MatrixEntry arg0, MatrixEntry arg1) {
			return false;
		}

		@Override
		public boolean gt(MatrixEntry arg0, MatrixEntry arg1) {
			return false;
		}

		@Override
		public boolean gteq(MatrixEntry arg0, MatrixEntry arg1) {
			return false;
		}

		@Override
		public boolean lt(MatrixEntry arg0, MatrixEntry arg1) {
			return false;
		}

		@Override
		public boolean lteq(MatrixEntry arg0, MatrixEntry arg1) {
			return false;
		}

		@Override
		public MatrixEntry max(MatrixEntry arg0, MatrixEntry arg1) {
			return null;
		}

		@Override
		public MatrixEntry min(MatrixEntry arg0, MatrixEntry arg1) {
			return null;
		}

		public <U> Ordering<U> on(Function1<U, MatrixEntry> arg0) {
			return null;
		}

		@Override
		public Ordering.Ops mkOrderingOps(MatrixEntry matrixEntry) {
			return null;
		}

		@Override
		public Ordering<MatrixEntry> reverse() {
			return null;
		}

		@Override
		public Some<Object> tryCompare(MatrixEntry arg0, MatrixEntry arg1) {
			return null;
		}
	}

}
