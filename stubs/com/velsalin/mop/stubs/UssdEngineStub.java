package com.velsalin.mop.stubs;

import java.util.Map;
import java.util.TreeMap;

import com.lorvedor.ussd.engine.util.UssdActionClassInterface;
import com.lorvedor.ussd.engine.util.UssdSessionTerminatorInterface;

/**
 * STAND-IN for the USSD engine, the host that loads the plug-ins (not in this repo), for its part
 * alone: loads the plug-in class named by the first argument, hands it the request JSON of the
 * second, and prints what the engine would show the caller.
 */
public class UssdEngineStub {

	public static void main(String[] args) throws Exception {
		Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (plugin instanceof UssdActionClassInterface) {
			TreeMap<String, String> menu = ((UssdActionClassInterface) plugin).processIntermediateAction(args[1]);
			int option = 1;
			for (Map.Entry<String, String> entry : menu.entrySet()) {
				System.out.println(option++ + ". [" + entry.getKey() + "] " + entry.getValue());
			}
		} else {
			UssdSessionTerminatorInterface terminator = (UssdSessionTerminatorInterface) plugin;
			System.out.println(terminator.processUssdResponse("", terminator.processUssdRequest(args[1])));
		}
	}
}
