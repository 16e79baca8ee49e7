/*
 * Shared base of the ALS services in this package. It turns objects into JSON text with json-lib
 * and reads tuning values from Config, printing each raw value to standard output before trimming
 * and parsing it, so a malformed number throws NumberFormatException.
 * get_interst_factor_everday_from_endDay combines the window getter and the A, B and C getters
 * into a per-day weight table. The two date formats are static and shared by every subclass.
 */
package com.elnovia.search.engine.service;

import com.elnovia.search.conf.Config;
import com.elnovia.search.logging.ESLogger;
import com.elnovia.search.logging.Loggers;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public abstract class BaseService {

	/**
	 * Static, so the static load methods of subclasses can log through it.
	 */
	public final static ESLogger logger = Loggers
			.getLogger(BaseService.class);

	/**
	 * Produces the yyyy-MM-dd text that the load and train methods append to HDFS paths.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Millisecond timestamp format, used only in training progress messages.
	 */
	public static SimpleDateFormat sdf2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS");

	/**
	 * Serializes a collection or array to JSON array text.
	 */
	public String paserListJson(Object list){
		JSONArray json = JSONArray.fromObject(list);
		return json.toString();
	} 
	
	/**
	 * Serializes a bean or map to JSON object text.
	 */
	public String paserObject(Object obj){
		JSONObject json = JSONObject.fromObject(obj);
		return json.toString();
	} 

	
	public String get_log_event_hadoop_path() {
		System.out.println("+++log.event.hadoop.path="
				+ Config.get().get("log.event.hadoop.path"));
		return Config.get().get("log.event.hadoop.path");
	}

	public String get_user_movie_data_hadoop_path() {
		System.out.println("+++user.movie.data.hadoop.path="
				+ Config.get().get("user.movie.data.hadoop.path"));
		return Config.get().get("user.movie.data.hadoop.path");
	}

	/**
	 * Parses user.item.action.rate as name=weight pairs separated by '~', so "click=1 ~ play=3"
	 * gives {click=1.0, play=3.0}. Names and weights are trimmed, and a repeated name keeps its
	 * last weight. A pair without '=' throws ArrayIndexOutOfBoundsException at kv[1].
	 */
	public HashMap<String, Float> get_user_item_action_rate() {
		HashMap<String, Float> map = new HashMap<String, Float>();
		String st = Config.get().get("user.item.action.rate");
		System.out.println("+++user.item.action.rate="
				+ Config.get().get("user.item.action.rate"));

		String[] stlist = st.split("~");
		for (String kvString : stlist) {
			String[] kv = kvString.trim().split("=");
			map.put(kv[0].trim(), Float.parseFloat(kv[1].trim()));
			System.out.println("+++" + kv[0] + "=" + map.get(kv[0].trim()));
		}
		return map;
	}

	/**
	 * The window length is read from the key event.log.days.window.from.today.
	 */
	public int get_event_log_days_window_from_endDay() {
		System.out.println("+++event.log.days.window.from.today="
				+ Config.get().get("event.log.days.window.from.today"));
		return Integer.parseInt(Config.get().get("event.log.days.window.from.today").trim());
	}

	/**
	 * A, B and C are the constants of the daily interest curve built in
	 * get_interst_factor_everday_from_endDay.
	 */
	public float get_interest_function_factor_A() {
		System.out.println("+++interest.function.factor.A="
				+ Config.get().get("interest.function.factor.A"));
		return Float.parseFloat(Config.get().get("interest.function.factor.A").trim());
	}

	public float get_interest_function_factor_B() {
		System.out.println("+++interest.function.factor.B="
				+ Config.get().get("interest.function.factor.B"));
		return Float.parseFloat(Config.get().get("interest.function.factor.B").trim());
	}

	public float get_interest_function_factor_C() {
		System.out.println("+++interest.function.factor.C="
				+ Config.get().get("interest.function.factor.C"));
		return Float.parseFloat(Config.get().get("interest.function.factor.C").trim());
	}

	public String get_ALSmodel_save_hadoop_path() {
		System.out.println("+++ALSmodel.save.hadoop.path="
				+ Config.get().get("ALSmodel.save.hadoop.path"));
		return Config.get().get("ALSmodel.save.hadoop.path");
	}

	public int get_ALSmodel_matrix_rank() {
		System.out.println("+++ALSmodel.matrix.rank="
				+ Config.get().get("ALSmodel.matrix.rank"));
		return Integer.parseInt(Config.get().get("ALSmodel.matrix.rank").trim());
	}
	public int get_ALSmodel_matrix_iterations() {
		System.out.println("+++ALSmodel.matrix.iterations="
				+ Config.get().get("ALSmodel.matrix.iterations"));
		return Integer.parseInt(Config.get().get("ALSmodel.matrix.iterations").trim());
	}
	
	public double get_ALSmodel_matrix_lambda() {
		System.out.println("+++ALSmodel.matrix.lambda="
				+ Config.get().get("ALSmodel.matrix.lambda"));
		return Double.parseDouble(Config.get().get("ALSmodel.matrix.lambda").trim());
	}

	public String get_itemSimMatrix_save_hadoop_path() {
		System.out.println("+++itemSimMatrix.save.hadoop.path="
				+ Config.get().get("itemSimMatrix.save.hadoop.path"));
		// Unlike the other path getters, this one trims the value it returns.
		return Config.get().get("itemSimMatrix.save.hadoop.path").trim();
	}

	public float get_user2itemMatrix_value_minimum_should_great_than() {
		System.out
				.println("+++user2itemMatrix.value.minimum.should.great.than="
						+ Config.get().get(
								"user2itemMatrix.value.minimum.should.great.than"));
		return Float.parseFloat(Config.get().get(
				"user2itemMatrix.value.minimum.should.great.than").trim());
	}

	public float get_iitemSimMatrix_value_minimum_should_great_than() {
		System.out
				.println("+++item2itemSimMatrix.value.minimum.should.great.than="
						+ Config.get().get(
								"item2itemSimMatrix.value.minimum.should.great.than"));
		return Float.parseFloat(Config.get().get(
				"item2itemSimMatrix.value.minimum.should.great.than").trim());
	}

	/**
	 * Maps each day offset from 0 through the window inclusive to a weight, so a window of 7
	 * yields 8 entries. With a=0.5, b=1 and c=1, day 0 gets 1.5 and day 1 gets about 0.868,
	 * falling toward a.
	 */
	public HashMap<Integer, Double> get_interst_factor_everday_from_endDay() {

		HashMap<Integer, Double> map = new HashMap<Integer, Double>();
		int dayWindow = this.get_event_log_days_window_from_endDay();
		float a = this.get_interest_function_factor_A();
		float b = this.get_interest_function_factor_B();
		float c = this.get_interest_function_factor_C();
		// interest decays per day: a + b * e^(-c * day)
		for (int i = 0; i < dayWindow + 1; i++) {
			// 1/exp(c*i) equals e^(-c*i). With c=0, every day gets a+b.
			double s = a + b * (1 / Math.exp(c * i));
			map.put(i, s);
			System.out.println("+++days from today=" + i + ",factor =" + s);
		}
		return map;
	}
}
