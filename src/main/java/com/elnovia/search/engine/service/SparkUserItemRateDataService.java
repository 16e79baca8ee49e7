/*
 * Collects the action-log day files of a window ending at an end date and loads them into Spark to
 * count their lines. getUserItemRateData builds the day names with getDayListFromToday and keeps
 * those whose path exists. It joins them into one comma-separated input string, each entry
 * prefixed with the cluster's HDFS URI, then reads and counts the lines. get lazily builds a
 * single shared instance, which getUserItemRateData returns as it stands.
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
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.recommendation.MatrixFactorizationModel;
import org.apache.spark.sql.SparkSession;

import util.DateUtil;

public class SparkUserItemRateDataService extends BaseService {
    public static ESLogger logger = Loggers.getLogger(SparkUserItemRateDataService.class);
    public static MatrixFactorizationModel model;

    public static String appName = Config.get().get("spark.name");
    public static String master = Config.get().get("spark.master");


    private static SparkUserItemRateDataService dataService;

    /**
     * Double-checked creation under the class lock, so only one instance is assigned even when the
     * first calls run concurrently.
     */
    public static final SparkUserItemRateDataService get()
            throws FileNotFoundException, IOException {
        if (dataService == null) {
            synchronized (SparkUserItemRateDataService.class) {
                if (dataService == null) {
                    dataService = new SparkUserItemRateDataService();
                }
            }
        }

        return dataService;
    }

    public static List<String> getDayListFromToday(Date endDate, int daysWindowsFromToday) {
        List<String> dateList = new ArrayList<String>();
        // Same window rule as the action-data service: endDate shifted by -(daysWindowsFromToday +
        // 1) days, e.g. 3 passes -4. Every date from DateUtil.getDateList up to endDate then
        // becomes its sdf format plus ".txt".
        Date beginDate = DateUtil.dsDay_Date(endDate, (-1) * (daysWindowsFromToday + 1));

        List<Date> dtList = DateUtil.getDateList(beginDate, endDate);
        for (Date date : dtList) {
            System.out.println("===day list=" + sdf.format(date));
            dateList.add(sdf.format(date) + ".txt");
        }
        return dateList;
    }

    public static SparkUserItemRateDataService getUserItemRateData(Date endDate, int daysWindowsFromToday,
            String input_path, String output_path,
            final HashMap<Integer, Double> interst_factor_everday_from_endDay,
            final HashMap<String, Float> action2rateMap) {
        System.out.println("+++++ start log-event data to "
                           + " user-item-rate matrix data running.... ++++++");
        System.out.println("+++++ appName = " + appName);
        System.out.println("+++++ master = " + master);
        System.out.println("+++++ log-event-data Path = " + input_path);
        System.out.println("==============start training , and time = " + System.currentTimeMillis());

        SparkConf conf = new SparkConf().setAppName(appName).setMaster(master);
        SparkSession spark = SparkSession.builder().config(conf).getOrCreate();
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark.sparkContext());

        List<String> dateList = getDayListFromToday(endDate, daysWindowsFromToday);

        StringBuffer sb = new StringBuffer();
        for (String string : dateList) {
            try {

                if (FileSystem.get(sc.hadoopConfiguration())
                                .exists(new org.apache.hadoop.fs.Path(input_path + "/" + string))) {
                    // Each existing file is appended with a trailing comma, so textFile later
                    // receives one comma-separated list of fully qualified paths.
                    sb.append("hdfs://nameservice1").append(input_path + string + ",");
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String filelistpath;
        // Strips the final trailing comma, which is present only when at least one path was
        // appended.
        if (sb.toString().endsWith(",")) {
            filelistpath = sb.substring(0, sb.length() - 1);
        } else {
            filelistpath = sb.toString();
        }
        System.out.println("===spark context load log event file= " + filelistpath + " load time="
                           + sdf.format(new Date()));
        JavaRDD<String> lines = sc.textFile(filelistpath);

        // count() is an action, so this line makes Spark actually read every listed file; the
        // context is left open afterwards.
        System.out.println("===logs total amount  load by spark context count = " + lines.count());

        // Returns the static instance field, which only get sets.
        return dataService;
    }


}
