/*
 * Subclasses answer a request by ani and a response by ani and message; getLogger returns
 * NodeLogger's logger for a name.
 */
package com.lorvedor.ussd.engine.util;

import org.apache.log4j.Logger;

public abstract class UssdSessionTerminatorInterface {

	public abstract String processUssdRequest(String ani);
	public abstract String processUssdResponse(String ani,String message);
	public Logger getLogger(String logName){
		return NodeLogger.logger(logName);
	}
}
