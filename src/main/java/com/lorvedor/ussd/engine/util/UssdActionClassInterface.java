/*
 * Subclasses turn an mno value into a sorted string map; getLogger returns NodeLogger's logger for
 * a name.
 */
package com.lorvedor.ussd.engine.util;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class UssdActionClassInterface {
	
	public abstract  TreeMap<String, String> processIntermediateAction(String mno);
	

	public Logger getLogger(String logName){
		return NodeLogger.logger(logName);
	}
}
