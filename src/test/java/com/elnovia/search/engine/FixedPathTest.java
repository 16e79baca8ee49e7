/*
 * Runs the 2 generation of commands through Main on a ratings file of user, item and score
 * triples. The static block points Config at config2.properties before any test runs. Config loads
 * its file only once per JVM, so this takes effect only when nothing has called Config.get()
 * before. The tests run in name order because prediction reads the model and the matrix that the
 * training tests save, and each training command runs twice to check that a second save replaces
 * the first.
 */
package com.elnovia.search.engine;

import static com.elnovia.search.engine.DatedPipelineTest.assertRanked;
import static com.elnovia.search.engine.DatedPipelineTest.list;
import static com.elnovia.search.engine.DatedPipelineTest.readParts;
import static com.elnovia.search.engine.DatedPipelineTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fixed-path generation through Main, on config2.properties. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FixedPathTest {

	static {
		System.setProperty("config", FixedPathTest.class.getResource("/config2.properties").getPath());
	}

	/** 102 copies 101 (cosine 1), 103 shares half its users (0.71), 104 one of twelve (0.29). */
	@BeforeClass
	public static void writeRatings() throws IOException {
		DatedPipelineTest.deleteTree(Paths.get("data"));
		Files.createDirectories(Paths.get("data"));
		// Only user 1 rates 104, so its cosine with 101, which all twelve users rate 5, is 25 / (5
		// * sqrt(12) * 5) = 0.289. The six users of 103 give 6 / sqrt(72) = 0.707.
		List<String> ratings = new ArrayList<String>(Arrays.asList("1 104 5"));
		for (int user = 1; user <= 12; user++) {
			ratings.add(user + " 101 5");
			ratings.add(user + " 102 5");
			if (user <= 6) {
				ratings.add(user + " 103 5");
			}
			for (int item = 105; item <= 108; item++) {
				// Items 105 to 108 get scores from 1 to 5 by user * item % 5 + 1; user 2 and item
				// 105 give 210 % 5 + 1 = 1.
				ratings.add(user + " " + item + " " + (user * item % 5 + 1));
			}
		}
		Files.write(Paths.get("data/ratings.txt"), ratings);
	}

	@Test
	public void a_alsTrain2SavesTheModelAndReplacesItWhenRunAgain() throws Exception {
		run("alsTrain2");
		run("alsTrain2");
		assertTrue(new File("data/als-model/metadata").isDirectory());
	}

	@Test
	public void b_alsPredict2RanksItemsAndLeavesOutTheExcluded() throws Exception {
		List<String> top = list(run("alsPredict2", "2", "3"));
		assertEquals(3, top.size());
		assertRanked(top);
		assertEquals(top.subList(1, 3), list(run("alsPredict2", "2", "2", "," + top.get(0).split("_")[0] + ",")));
	}

	@Test
	public void c_simTrain2SavesAllSimilaritiesAndReplacesThemWhenRunAgain() throws Exception {
		run("simTrain2");
		run("simTrain2");
		assertTrue(readParts("data/itemsim-matrix").stream().anyMatch(e -> e.startsWith("MatrixEntry(101,104,0.28")));
	}

	@Test
	public void d_simPredict2KeepsOnlyPairsAbove03() throws Exception {
		// With 102 and 105 to 108 excluded, only 103 and 104 remain, and 104's 0.29 falls below
		// 0.3, which leaves 103 alone.
		assertEquals(Arrays.asList("103_70"), list(run("simPredict2", "101", "10", ",102,105,106,107,108,")));
		List<String> similar = list(run("simPredict2", "101", "2"));
		assertTrue(similar.toString(), similar.get(0).matches("102_(99|100)"));
		assertEquals(2, similar.size());
	}
}
