/*
 * Checks the day window, the day difference, and the rates and interest factors read from the
 * settings, with Config pointed at rules.properties by the static block.
 */
package com.elnovia.search.engine;

import static org.junit.Assert.assertEquals;

import com.elnovia.search.engine.service.BaseService;
import com.elnovia.search.engine.service.SparkAlsModelTrainService;
import com.elnovia.search.engine.service.SparkUserActionDataService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import util.DateUtil;

/** The rules that the jobs rest on, on rules.properties. */
public class RulesTest {

	static {
		System.setProperty("config", RulesTest.class.getResource("/rules.properties").getPath());
	}

	@Test
	public void dayWindowRunsFromWindowPlusOneDaysBackToTheDayItself() throws Exception {
		// A window of 1 gives three file names, the day itself and two days back, with the time of
		// day ignored and the year boundary crossed.
		assertEquals(Arrays.asList("2026-12-30.txt", "2026-12-31.txt", "2027-01-01.txt"),
				SparkUserActionDataService.getDayListFromToday(BaseService.sdf2.parse("2027-01-01 23:59:00:000"), 1));
		// A window of 7 gives 7 + 2 = 9 names.
		assertEquals(9, SparkUserActionDataService.getDayListFromToday(BaseService.sdf.parse("2026-03-29"), 7).size());
	}

	@Test
	public void daysBetweenCountsCalendarDays() throws Exception {
		assertEquals(0, DateUtil.getDaysBetween(BaseService.sdf2.parse("2026-12-17 23:59:00:000"),
				BaseService.sdf.parse("2026-12-17")));
		// Two minutes apart but across midnight counts as one day, while 23:59 and the midnight of
		// the same day above count as zero.
		assertEquals(1, DateUtil.getDaysBetween(BaseService.sdf2.parse("2026-12-31 23:59:00:000"),
				BaseService.sdf2.parse("2027-01-01 00:01:00:000")));
		assertEquals(-2, DateUtil.getDaysBetween(BaseService.sdf.parse("2026-12-19"), BaseService.sdf.parse("2026-12-17")));
	}

	@Test
	public void actionRatesAndInterestFactorsComeFromTheSettings() {
		BaseService settings = SparkAlsModelTrainService.get();
		Map<String, Float> rates = new HashMap<String, Float>();
		rates.put("click", 2f);
		rates.put("buy", 5f);
		assertEquals(rates, settings.get_user_item_action_rate());

		HashMap<Integer, Double> factors = settings.get_interst_factor_everday_from_endDay();
		assertEquals(11, factors.size());
		assertEquals(1.5, factors.get(0), 1e-9);
		// Both ends fit 0.5 + e^(-d/10): day 0 gives 1.5 and day 10 gives 0.5 + e^-1, with one
		// entry for each day from 0 to 10.
		assertEquals(0.5 + Math.exp(-1), factors.get(10), 1e-9);
	}
}
