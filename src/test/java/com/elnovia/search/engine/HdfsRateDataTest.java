/*
 * Starts a one-node MiniDFSCluster, writes three day log files into it, and points Main at them
 * through the stubs/hdfs settings. Each setting from the stub site files is copied into a
 * spark.hadoop. system property, with the stub's localhost:8020 replaced by the cluster's real
 * name node port, so that the job reaches this cluster.
 */
package com.elnovia.search.engine;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

/** rateData through Main against a real HDFS, reached as nameservice1 by stubs/hdfs's settings. */
public class HdfsRateDataTest {

	@Test
	public void rateDataCountsTheLinesOfTheWindowsDayFiles() throws Exception {
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).numDataNodes(1).build();
		try {
			FileSystem fs = cluster.getFileSystem();
			write(fs, "/logs/2026-12-17.txt", "1,101,click,0\n2,101,buy,0\n3,102,click,0\n");
			write(fs, "/logs/2026-12-12.txt", "4,103,click,0\n");
			write(fs, "/logs/2026-12-01.txt", "5,104,click,0\n");

			System.setProperty("config", "../stubs/hdfs/config.properties");
			Configuration site = new Configuration(false);
			site.addResource(new Path("../stubs/hdfs/core-site.xml"));
			site.addResource(new Path("../stubs/hdfs/hdfs-site.xml"));
			for (Map.Entry<String, String> setting : site) {
				System.setProperty("spark.hadoop." + setting.getKey(),
						setting.getValue().replace("localhost:8020", "localhost:" + cluster.getNameNodePort()));
			}
			// The expected count of 4 is three lines from 2026-12-17 and one from 2026-12-12; the
			// 2026-12-01 file falls outside the window.
			assertEquals("===logs total amount  load by spark context count = 4",
					DatedPipelineTest.run("rateData", "2026-12-17"));
		} finally {
			// Shutting down in finally stops the cluster even when the assertion fails.
			cluster.shutdown();
		}
	}

	static void write(FileSystem fs, String file, String lines) throws Exception {
		try (OutputStream out = fs.create(new Path(file))) {
			out.write(lines.getBytes(StandardCharsets.UTF_8));
		}
	}
}
