/*
 * Drives the dated commands through Main.run against local files. writeLogs builds day log files
 * under data/logs, and then the tests named a to h run userAction, alsTrain, alsPredict, simTrain
 * and simPredict in name order, each checking the part files or the JSON list that the job leaves.
 * The order matters because prediction reads the model and the matrix that the training tests
 * wrote for DAY. run captures standard output and returns its last line, list splits that JSON
 * into id_score strings, and readParts gathers a job's part files. The remaining test only checks
 * that bad arguments are refused.
 */
package com.elnovia.search.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.fs.FileSystem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dated pipeline through Main, on config.properties (its paths land under target/). Each job
 * reads what the one before it wrote, hence the order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatedPipelineTest {

	static final String DAY = "2026-12-17";

	/** Every user clicks items 101 to 108 on DAY, and buys where (user + item) % 3 == 0; 102 copies 101. */
	@BeforeClass
	public static void writeLogs() throws IOException {
		// Clearing data first keeps files from an earlier run, or from the fixed-path tests, out
		// of this run's inputs and outputs.
		deleteTree(Paths.get("data"));
		Files.createDirectories(Paths.get("data/logs"));
		List<String> day = new ArrayList<String>();
		for (int user = 1; user <= 12; user++) {
			for (int item = 101; item <= 108; item++) {
				// Item 102 is tested with 101's number, so for every user its action matches 101's
				// and the two items end up with the same column of ratings.
				String action = (user + (item == 102 ? 101 : item)) % 3 == 0 ? "buy" : "click";
				day.add(user + "," + item + "," + action + "," + at(0));
			}
		}
		// An action with no rate adds a line but no score: the expected value for 1_103 below has
		// no term for it.
		day.add("1,103,unknown," + at(0));
		Files.write(Paths.get("data/logs/2026-12-17.txt"), day);
		Files.write(Paths.get("data/logs/2026-12-16.txt"), Arrays.asList("1,103,buy," + at(-1)));
		// day 8 is in the window but past the factor table; day 9 is outside the window
		Files.write(Paths.get("data/logs/2026-12-09.txt"), Arrays.asList("1,103,click," + at(-8)));
		Files.write(Paths.get("data/logs/2026-12-08.txt"), Arrays.asList("1,103,buy," + at(-9)));
	}

	static long at(int days) {
		Calendar c = Calendar.getInstance();
		// Every event is at 20:30 local time on the given day, so offsets stay whole calendar
		// days; 17 - 9 gives the 8th.
		c.set(2026, Calendar.DECEMBER, 17 + days, 20, 30);
		return c.getTimeInMillis();
	}

	@Test
	public void a_userActionWritesDecayedSummedRatings() throws Exception {
		run("userAction", DAY);
		List<String> lines = readParts("data/user-item/" + DAY);
		// 12 users times 8 items give 96 keys. The extra lines for user 1 and item 103 add into
		// that key instead of making new ones.
		assertEquals(96, lines.size());
		// click on DAY 1 * 1.5, buy the day before 5 * (0.5 + e^-0.1), click 8 days before 1 * A
		double expected = 1.5 + 5 * (0.5 + Math.exp(-0.1)) + 0.5;
		String user1item103 = lines.stream().filter(l -> l.startsWith("(1_103,")).findFirst().get();
		// The regex drops everything up to the last comma, and the closing parenthesis, so
		// (1_103,9.02) leaves 9.02.
		assertEquals(expected, Double.parseDouble(user1item103.replaceAll(".*,|\\)", "")), 1e-6);
		// User 1 and item 101 sum to 102, a multiple of 3, so this is one buy on DAY: 5 * 1.5 =
		// 7.5.
		assertTrue(lines.contains("(1_101,7.5)"));
	}

	@Test
	public void b_alsTrainSavesTheDaysModel() throws Exception {
		run("alsTrain", DAY);
		assertTrue(new File("data/als/" + DAY + "/metadata").isDirectory());
	}

	@Test
	public void c_alsPredictRanksItemsForTheUser() throws Exception {
		List<String> top = list(run("alsPredict", DAY, "2", "3"));
		assertEquals(3, top.size());
		assertRanked(top);
	}

	@Test
	public void d_alsPredictLeavesOutTheExcludedItems() throws Exception {
		List<String> top = list(run("alsPredict", DAY, "2", "3"));
		String first = top.get(0).split("_")[0];
		// Excluding the top item and asking for two should give the second and third items in the
		// same order.
		assertEquals(top.subList(1, 3), list(run("alsPredict", DAY, "2", "2", "," + first + ",")));
	}

	@Test
	public void e_simTrainSavesSimilaritiesAboveTheMinimum() throws Exception {
		run("simTrain", DAY);
		List<String> entries = readParts("data/itemsim/" + DAY);
		assertFalse(entries.isEmpty());
		for (String entry : entries) {
			assertTrue(entry, Double.parseDouble(entry.replaceAll(".*,|\\)", "")) > 0.1);
		}
	}

	@Test
	public void f_simPredictRanksTheMostSimilarItemsFirst() throws Exception {
		List<String> similar = list(run("simPredict", DAY, "101", "3"));
		assertEquals(3, similar.size());
		// 102 has the same ratings as 101, so it ranks first, with a score of 99 or 100 to allow
		// for rounding of a similarity near 1.
		assertTrue(similar.toString(), similar.get(0).matches("102_(99|100)"));
		assertRanked(similar);
	}

	@Test
	public void g_simPredictLeavesOutTheExcludedItems() throws Exception {
		List<String> all = list(run("simPredict", DAY, "101", "10"));
		// The first entry is 102, as the previous test found. After dropping it, both lists are
		// compared sorted, so ties may come back in either order.
		all.remove(0);
		List<String> excluded = list(run("simPredict", DAY, "101", "10", ",102,"));
		assertEquals(all.stream().sorted().collect(Collectors.toList()),
				excluded.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void h_rerunsKeepTheirOutput() throws Exception {
		run("userAction", DAY);
		run("alsTrain", DAY);
		run("simTrain", DAY);
		// the file system closes at JVM exit, and with it any path marked to delete on exit
		FileSystem.closeAll();
		assertEquals(96, readParts("data/user-item/" + DAY).size());
		assertTrue(new File("data/als/" + DAY + "/metadata").isDirectory());
		assertFalse(readParts("data/itemsim/" + DAY).isEmpty());
	}

	@Test
	public void missingArgumentOrUnknownCommandIsRefused() throws Exception {
		// Too few arguments for alsPredict, an unknown command, and no arguments at all.
		assertFalse(Main.run(new String[] { "alsPredict", DAY, "2" }));
		assertFalse(Main.run(new String[] { "train", DAY }));
		assertFalse(Main.run(new String[0]));
	}

	/** Runs Main and returns what it printed last. */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Main prints to System.out, so its output is captured in a buffer. The finally block
		// restores the real stream even when run fails.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			assertTrue(Main.run(args));
		} finally {
			System.setOut(out);
		}
		System.out.print(buffer.toString("UTF-8"));
		// split drops the trailing empty string left by println's newline, so the last element is
		// the JSON line itself.
		String[] lines = buffer.toString("UTF-8").split("\n");
		return lines[lines.length - 1];
	}

	static List<String> list(String json) {
		// Strips brackets and quotes, so ["3_4.5","7_4.1"] becomes 3_4.5 and 7_4.1. The copy into
		// an ArrayList lets callers remove entries.
		return new ArrayList<String>(Arrays.asList(json.replaceAll("[\\[\\]\"]", "").split(",")));
	}

	static void assertRanked(List<String> list) {
		for (int i = 1; i < list.size(); i++) {
			// Scores, the part after the underscore, must not rise from one entry to the next.
			assertTrue(list.toString(), Double.parseDouble(list.get(i - 1).split("_")[1])
					>= Double.parseDouble(list.get(i).split("_")[1]));
		}
	}

	static List<String> readParts(String dir) throws IOException {
		try (Stream<Path> parts = Files.list(Paths.get(dir))) {
			List<String> lines = new ArrayList<String>();
			// Only part- files are read, so any other files that the job leaves in the directory
			// are skipped.
			for (Path part : parts.filter(p -> p.getFileName().toString().startsWith("part-")).collect(Collectors.toList())) {
				lines.addAll(Files.readAllLines(part, StandardCharsets.UTF_8));
			}
			return lines;
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse order puts each path after its children, so files are deleted before the
				// directories that hold them. Failed deletes are ignored.
				paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
