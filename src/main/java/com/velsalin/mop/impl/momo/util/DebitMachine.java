package com.velsalin.mop.impl.momo.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.lorvedor.ussd.engine.util.NodeLogger;

/**
 * Moves the amount between the caller's wallet and the bank account through the telco's MoMo gateway.
 */
public class DebitMachine {
	static Logger logger = NodeLogger.logger("momo");

	/**
	 * Posts the transfer to the gateway of the setting MOMO_URL_<telco> and returns its answer, or the
	 * app's RM<app>_UNDETERMINE_ACTION text when the gateway cannot be reached. mgRcd may hold a PIN:
	 * it is never logged.
	 */
	public static String process(String app, String telco, String reference, String bankCode, String msisdn, String account, String amount, String momoType, String mgRcd) {
		// A LinkedHashMap keeps the JSON fields in the order they are put.
		Map<String, String> transfer = new LinkedHashMap<String, String>();
		transfer.put("app", app);
		transfer.put("telco", telco);
		transfer.put("reference", reference);
		transfer.put("bankCode", bankCode);
		transfer.put("msisdn", msisdn);
		transfer.put("account", account);
		transfer.put("amount", amount);
		transfer.put("momoType", momoType);
		transfer.put("mgRcd", mgRcd);
		try {
			// A missing MOMO_URL_<telco> and an error status from the gateway both throw here and
			// end in the catch below, not in a returned answer.
			String answer = Utils.post(Utils.prop.getProperty("MOMO_URL_" + telco), new Gson().toJson(transfer));
			logger.info("[" + reference + "] MoMo gateway: " + answer);
			return answer;
		} catch (Exception e) {
			logger.error("[" + reference + "] MoMo gateway of " + telco + " not reached: " + e, e);
			// Gives null when the app has no RM<app>_UNDETERMINE_ACTION setting.
			return Utils.prop.getProperty("RM" + app + "_UNDETERMINE_ACTION");
		}
	}
}
