package com.lorvedor.ussd.engine.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Keeps one log4j logger per node name, each writing to its own daily-rolling file under
 * log/<node>/trace.log.
 */
public class NodeLogger {
	private static  Hashtable<String,Logger> loggers=new Hashtable<String,Logger>();


	
	public static void info(String node,String msg) {
		Logger logger=logger(node);
		logger.info(msg);
	}


	public static void error(String node, Exception e) {
		Logger logger=logger(node);
		logger.error(e.getMessage(),e);
	}

	/**
	 * Synchronized so two threads asking for a new node cannot both build appenders for it. If
	 * setup throws after the put, the cached logger keeps its earlier appenders; if it throws
	 * before, log4j's own logger for the name is returned without the file and the next call retries.
	 */
	public  static synchronized Logger logger(String nodeName) {
		Logger logger=loggers.get(nodeName);
		if(logger==null){
			try {
				FileInputStream   in = new FileInputStream("cfg/log4j.properties");
				Properties defaultProps = new Properties();
				try {
					defaultProps.load(in);
				} finally {
					in.close();
				}
				String filePath="log/"+nodeName+"/trace.log";
				System.out.println("Creating log file for:"+filePath);
				Layout layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n");
				logger= Logger.getLogger(nodeName);
				loggers.put(nodeName, logger);
				logger.setLevel(Level.INFO);

				File dir=new File("log/"+nodeName+"/");
				dir.mkdirs();
				File file=new File(filePath);
				DailyRollingFileAppender fa = new DailyRollingFileAppender(layout, file.getAbsolutePath(), "yyyy-MM-dd");
				// Clears appenders the log4j repository may already hold for this name, so
				// messages are not written twice.
				logger.removeAllAppenders();
				logger.addAppender(fa);
			}
			catch (FileNotFoundException fileNotFound) {
				fileNotFound.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		return logger != null ? logger : Logger.getLogger(nodeName);

	}


}
