package com.velsalin.mop.impl.momo.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * One connection pool per database name, made on first use from the settings
 * <name>_DB_URL, <name>_DB_USER and <name>_DB_PASSWORD.
 */
public class DataPipe {
	private static final Map<String, DataSource> sources = new ConcurrentHashMap<String, DataSource>();

	public static DataSource setupDataSource(String name) {
		// computeIfAbsent builds at most one pool per name, even when callers race. The settings
		// are read only then, so later changes to them never reach an existing pool.
		return sources.computeIfAbsent(name, n -> {
			BasicDataSource ds = new BasicDataSource();
			ds.setUrl(Utils.prop.getProperty(n + "_DB_URL"));
			ds.setUsername(Utils.prop.getProperty(n + "_DB_USER"));
			ds.setPassword(Utils.prop.getProperty(n + "_DB_PASSWORD"));
			return ds;
		});
	}
}
