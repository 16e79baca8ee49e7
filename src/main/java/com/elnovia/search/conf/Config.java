package com.elnovia.search.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings: config.properties from the classpath, or the file that the system property
 * "config" names.
 */
public class Config {

	private static Config config;

	private final Properties properties = new Properties();

	public static final Config get() {
		if (config == null) {
			synchronized (Config.class) {
				if (config == null) {
					config = new Config();
				}
			}
		}
		return config;
	}

	private Config() {
		String file = System.getProperty("config");
		try (InputStream in = file == null
				? Config.class.getClassLoader().getResourceAsStream("config.properties")
				: new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The value of key, or null where it is absent. */
	public String get(String key) {
		return properties.getProperty(key);
	}
}
