/*
 * Turns raw action-log lines for a window of days ending at an end date into summed, time-decayed
 * user-item ratings on HDFS using Spark. train first builds the day file names through
 * getDayListFromToday and keeps only the paths that exist. It then maps each line to a
 * user_product key whose value is the action's rate times a day-distance factor, sums the values
 * per key and overwrites a dated output directory. The fallback decay factor comes from
 * SparkAlsModelTrainService before any Spark work starts. get hands out one lazily created
 * instance, though train and the day-list helper are static and need none.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;
import com.elnovia.search.logging.ESLogger;
import com.elnovia.search.logging.Loggers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

import util.DateUtil;

public class SparkUserActionDataService extends BaseService {
    public static ESLogger logger = Loggers.getLogger(SparkUserActionDataService.class);

    public static String appName = Config.get().get("spark.name");
    public static String master = Config.get().get("spark.master");


    private static SparkUserActionDataService modelTrainService;

    /**
     * Creates the single instance on first call; the second null check inside the class lock keeps
     * two racing threads from each building one.
     */
    public static final SparkUserActionDataService get()
            throws FileNotFoundException, IOException {
        if (modelTrainService == null) {
            synchronized (SparkUserActionDataService.class) {
                if (modelTrainService == null) {
                    modelTrainService = new SparkUserActionDataService();
                }
            }
        }

        return modelTrainService;
    }

    public static void train(Date endDate, int daysWindowsFromToday, String input_path, String output_path,
                             final HashMap<Integer, Double> interst_factor_everday_from_endDay,
                             final HashMap<String, Float> action2rateMap) {

        // Fallback factor for any day distance missing from interst_factor_everday_from_endDay,
        // read once here so the Spark closure below captures a plain double.
        double factorA = SparkAlsModelTrainService.get().get_interest_function_factor_A();

        System.out.println("+++++ start User Action Data .... ++++++");
        System.out.println("+++++ appName = " + appName);
        System.out.println("+++++ master = " + master);
        System.out.println("+++++ log-event-data Path = " + input_path);
        System.out.println("==============start training , and time = " + sdf2.format(new Date()));

        // appName and master come from the Config keys spark.name and spark.master, read once when
        // the class loads.
        SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);

        SparkSession spark = SparkSession.builder().config(conf).getOrCreate();

        JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

        List<String> dateList = getDayListFromToday(endDate, daysWindowsFromToday);

        List<String> hadoopPathList = new ArrayList<String>();
        // A missing day file is skipped with a printed message, and filesystem errors are printed
        // and skipped, so the job reads whatever subset of the window exists.
        for (String string : dateList) {
            try {
                String hadoopPath = input_path + string;
                if (FileSystem.get(sc.hadoopConfiguration())
                                .exists(new org.apache.hadoop.fs.Path(hadoopPath))) {
                    hadoopPathList.add(hadoopPath);
                } else {
                    System.out.println(hadoopPath + "目录不存在");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("===spark context load log event file= " + String.join(",", hadoopPathList)
                           + " load time=" + sdf2.format(new Date()));


        // textFile takes the comma-joined path list as several inputs; repartition(100) spreads
        // the lines over 100 partitions however many files were found.
        JavaRDD<String> lines = sc.textFile(String.join(",", hadoopPathList)).repartition(100);

            // each line: user,product,action,timestamp -> ("user_product", decayed action score)
            JavaPairRDD<String,Double> javaPariRDD = lines.mapToPair(new PairFunction<String, String, Double>() {
                @Override
                public Tuple2<String, Double> call(String s) throws Exception {
                    String[] arr = s.split(",");
                    int user = Integer.parseInt(arr[0]);
                    int product = Integer.parseInt(arr[1]);
                    // Unknown action names score 0, so such lines still emit a key, with rating 0.
                    // Example: line "12,34,click,t" with click rated 3.0, t two days before
                    // endDate and factor map {2: 0.5} gives 3.0 * 0.5 = 1.5 under key "12_34".
                    float score = null != action2rateMap.get(arr[2].trim())?action2rateMap.get(arr[2].trim()):0f;
                    long millionsecond = Long.parseLong(arr[3]);
                    int betweenDays = DateUtil.getDaysBetween(new Date(millionsecond), endDate);
                    Double factor =
                            interst_factor_everday_from_endDay.getOrDefault(betweenDays, factorA);
                    double rating = score * factor;
                    return new Tuple2<String, Double>(user + "_" + product, rating);
                }
            });

            // Sums every rating of one user-product pair, e.g. 1.5 and 2.0 for "12_34" become 3.5.
            javaPariRDD = javaPariRDD.reduceByKey(new Function2<Double, Double, Double>() {
                @Override
                public Double call(Double v1, Double v2) throws Exception {
                    return v1 + v2;
                }
            });


            String YYYY_MM_DD = sdf.format(endDate);
            String out_path_with_date = output_path + YYYY_MM_DD;
            try {
                // Removes an earlier run's output for the same end date first, since
                // saveAsTextFile fails when the target directory already exists.
                FileSystem.get(sc.hadoopConfiguration()).delete(new org.apache.hadoop.fs.Path(out_path_with_date));

            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }

            javaPariRDD.saveAsTextFile(out_path_with_date);

        // Closing the JavaSparkContext stops the context the session shares, so no Spark work can
        // run after these two calls.
        sc.close();
        spark.close();
            System.out.println("======user-item-rate reducebykey save ok path ="+out_path_with_date+", time="+sdf2.format(new Date()));

    }

    /**
     * Returns one file name per date that DateUtil.getDateList yields from beginDate to endDate,
     * each formatted with sdf plus ".txt". The start is endDate moved by -(daysWindowsFromToday +
     * 1) days through DateUtil.dsDay_Date; e.g. a window of 7 passes -8.
     */
    public static List<String> getDayListFromToday(Date endDate, int daysWindowsFromToday)
    {
        List<String> dateList = new ArrayList<String>();
        Date beginDate = DateUtil.dsDay_Date(endDate, (-1) * (daysWindowsFromToday + 1));

        List<Date> dtList = DateUtil.getDateList(beginDate, endDate);

        for (Date date : dtList) {
            System.out.println("===day window list=" + sdf.format(date)
                               + ", time=" + sdf2.format(new Date()));
            dateList.add(sdf.format(date) + ".txt");
        }
        return dateList;
    }



}
