package com.velsalin.mop.stubs;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import com.google.gson.Gson;
import com.lorvedor.ussd.engine.util.UssdSessionTerminatorInterface;

/**
 * STAND-IN for the bank's account verifier, which cannot be had here; Utils.dynamicInvocator creates
 * it by the name in the settings. An account is verified ({"VCODE":"00"}) when
 * stubs/accounts.properties (account=msisdn) lists it as held by VPHONE, else {"VCODE":"01"}.
 */
public class BankVerifierStub extends UssdSessionTerminatorInterface {

	@Override
	public String processUssdRequest(String json) {
		Map<String, String> req = new Gson().fromJson(json, Map.class);
		Properties holders = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/accounts.properties")) {
			holders.load(in);
		} catch (Exception e) {
			getLogger("momo").error("stubs/accounts.properties cannot be read", e);
		}
		boolean held = req.get("VPHONE") != null && req.get("VPHONE").equals(holders.getProperty(req.get("VACCOUNT")));
		return held ? "{\"VCODE\":\"00\"}" : "{\"VCODE\":\"01\"}";
	}

	@Override
	public String processUssdResponse(String ani, String message) {
		return message;
	}
}
