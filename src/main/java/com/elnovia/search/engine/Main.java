/*
 * Parses a command and its arguments, checks the argument count for that command, then runs the
 * matching Spark job with paths, windows and rates read from one BaseService settings object.
 * Dated commands take DAY as their second argument and work on that day's data; commands ending in
 * 2 take no DAY and use paths fixed by the settings. Training and data commands return as soon as
 * their job ends, while the four predict commands load a model, ask it for a ranked list, close
 * it, and print that list as JSON. A false result from run makes main print the usage and exit
 * with status 1.
 */
package com.elnovia.search.engine;

import com.elnovia.search.engine.service.BaseService;
import com.elnovia.search.engine.service.SparkAlsModelService;
import com.elnovia.search.engine.service.SparkAlsModelService2;
import com.elnovia.search.engine.service.SparkAlsModelTrainService;
import com.elnovia.search.engine.service.SparkAlsModelTrainService2;
import com.elnovia.search.engine.service.SparkItemSimMatrixService;
import com.elnovia.search.engine.service.SparkItemSimMatrixService2;
import com.elnovia.search.engine.service.SparkItemSimMatrixTrainService;
import com.elnovia.search.engine.service.SparkItemSimMatrixTrainService2;
import com.elnovia.search.engine.service.SparkUserActionDataService;
import com.elnovia.search.engine.service.SparkUserItemRateDataService;

import java.util.Date;
import java.util.List;

/**
 * Runs one job: a command and its arguments. DAY is yyyy-MM-dd; every other value comes from the
 * settings.
 */
public class Main {

	static final String USAGE = "usage: Main COMMAND ARGS, one of\n"
			+ "  userAction DAY | rateData DAY | alsTrain DAY | simTrain DAY\n"
			+ "  alsPredict DAY USER SIZE [EXCLUDED] | simPredict DAY ITEM SIZE [EXCLUDED]\n"
			+ "  alsTrain2 | simTrain2 | alsPredict2 USER SIZE [EXCLUDED] | simPredict2 ITEM SIZE [EXCLUDED]\n"
			+ "EXCLUDED: ids wrapped in commas, e.g. ,12,34,";

	public static void main(String[] args) throws Exception {
		if (!run(args)) {
			System.err.println(USAGE);
			System.exit(1);
		}
	}

	/** Runs the command; false where it is unknown or lacks an argument. */
	static boolean run(String[] a) throws Exception {
		// An empty argument array becomes the empty command, which falls to default and is
		// refused.
		String command = a.length > 0 ? a[0] : "";
		int needed;
		switch (command) {
		case "userAction": case "rateData": case "alsTrain": case "simTrain":
			needed = 2;
			break;
		case "alsPredict": case "simPredict":
			needed = 4;
			break;
		case "alsPredict2": case "simPredict2":
			needed = 3;
			break;
		case "alsTrain2": case "simTrain2":
			needed = 1;
			break;
		default:
			return false;
		}
		// needed counts the command itself: alsPredict DAY 2 has three entries against four
		// needed, so it is refused before any job starts. Extra arguments past needed are allowed,
		// and only the predict commands read one, as EXCLUDED.
		if (a.length < needed) {
			return false;
		}
		// Commands ending in 2 carry no DAY, so for them a[1] is the user or item and nothing is
		// parsed.
		Date day = command.endsWith("2") ? null : BaseService.sdf.parse(a[1]);
		// Every command takes its paths and rates from this one object, the 2 generation included.
		BaseService settings = SparkAlsModelTrainService.get();
		List<String> list;
		switch (command) {
		case "userAction":
			SparkUserActionDataService.train(day, settings.get_event_log_days_window_from_endDay(),
					settings.get_log_event_hadoop_path(), settings.get_user_movie_data_hadoop_path(),
					settings.get_interst_factor_everday_from_endDay(), settings.get_user_item_action_rate());
			return true;
		case "rateData":
			SparkUserItemRateDataService.get();
			SparkUserItemRateDataService.getUserItemRateData(day, settings.get_event_log_days_window_from_endDay(),
					settings.get_log_event_hadoop_path(), settings.get_user_movie_data_hadoop_path(),
					settings.get_interst_factor_everday_from_endDay(), settings.get_user_item_action_rate());
			return true;
		case "alsTrain":
			SparkAlsModelTrainService.train(day, settings.get_user_movie_data_hadoop_path(),
					settings.get_ALSmodel_save_hadoop_path());
			return true;
		case "simTrain":
			SparkItemSimMatrixTrainService.get();
			SparkItemSimMatrixTrainService.train(day, settings.get_user_movie_data_hadoop_path(),
					settings.get_iitemSimMatrix_value_minimum_should_great_than(),
					settings.get_itemSimMatrix_save_hadoop_path());
			return true;
		case "alsTrain2":
			SparkAlsModelTrainService2.train();
			return true;
		case "simTrain2":
			SparkItemSimMatrixTrainService2.get();
			SparkItemSimMatrixTrainService2.load();
			return true;
		case "alsPredict":
			SparkAlsModelService.get();
			SparkAlsModelService.load(day, settings.get_ALSmodel_save_hadoop_path());
			// A fifth argument is passed on as the excluded ids. SIZE goes to the ALS model as
			// text but is parsed to int for the similarity matrix, so there a non-numeric SIZE
			// throws NumberFormatException.
			list = a.length > 4 ? SparkAlsModelService.user2itemPredict(a[2], a[3], a[4])
					: SparkAlsModelService.user2itemPredict(a[2], a[3]);
			SparkAlsModelService.close();
			break;
		case "simPredict":
			SparkItemSimMatrixService.get();
			SparkItemSimMatrixService.load(day, settings.get_itemSimMatrix_save_hadoop_path());
			list = a.length > 4 ? SparkItemSimMatrixService.item2itemPredict(a[2], Integer.parseInt(a[3]), a[4])
					: SparkItemSimMatrixService.item2itemPredict(a[2], Integer.parseInt(a[3]));
			SparkItemSimMatrixService.close();
			break;
		case "alsPredict2":
			SparkAlsModelService2.get();
			SparkAlsModelService2.load();
			// Without DAY the arguments shift down by one: USER is a[1], SIZE a[2] and EXCLUDED
			// a[3].
			list = a.length > 3 ? SparkAlsModelService2.user2itemPredict(a[1], a[2], a[3])
					: SparkAlsModelService2.user2itemPredict(a[1], a[2]);
			SparkAlsModelService2.close();
			break;
		case "simPredict2":
			SparkItemSimMatrixService2.get();
			SparkItemSimMatrixService2.load();
			list = a.length > 3 ? SparkItemSimMatrixService2.item2itemPredict(a[1], Integer.parseInt(a[2]), a[3])
					: SparkItemSimMatrixService2.item2itemPredict(a[1], Integer.parseInt(a[2]));
			SparkItemSimMatrixService2.close();
			break;
		default:
			return false;
		}
		// Only the predict cases break out to here. The JSON is printed as the last line of
		// output, which is the line the tests read back.
		System.out.println(settings.paserListJson(list));
		return true;
	}
}
