package com.velsalin.mop.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velsalin.mop.impl.momo.util.Utils;

/**
 * STAND-IN for the telcos' MoMo gateway and the SMS gateway, which cannot be had here: a small HTTP
 * server on 127.0.0.1. POST /momo moves the amount of a transfer (type D takes it from the msisdn's
 * wallet, any other type adds it) and answers with the outcome; POST /sms keeps and prints the SMS.
 * Wallet balances are loaded from stubs/wallets.properties (msisdn=balance) and kept in memory.
 */
public class MomoGatewayStub {
	private final Map<String, Double> wallets = new HashMap<String, Double>();
	public final List<Map<String, String>> transfers = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> sms = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;

	public MomoGatewayStub(int port, String walletFile) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(walletFile)) {
			p.load(in);
		}
		for (String msisdn : p.stringPropertyNames()) wallets.put(msisdn, Double.valueOf(p.getProperty(msisdn)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/momo", ex -> answer(ex, transfer(read(ex))));
		server.createContext("/sms", ex -> {
			Map<String, String> m = read(ex);
			sms.add(m);
			System.out.println("SMS to " + m.get("to") + " from " + m.get("header") + ": " + m.get("text"));
			answer(ex, "SMS accepted for " + m.get("to"));
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public synchronized Double balance(String msisdn) {
		return wallets.get(msisdn);
	}

	synchronized String transfer(Map<String, String> t) {
		transfers.add(t);
		String msisdn = t.get("msisdn");
		double amount = Double.parseDouble(t.get("amount"));
		boolean debit = "D".equals(t.get("momoType"));
		Double balance = wallets.get(msisdn);
		if (balance == null) return "Transfer failed: no wallet for " + msisdn + ".";
		if (debit && balance < amount) return String.format("Transfer failed: balance GHS %.2f is below GHS %.2f.", balance, amount);
		balance = debit ? balance - amount : balance + amount;
		wallets.put(msisdn, balance);
		return String.format("Transfer successful: GHS %.2f %s %s. New balance GHS %.2f. Ref %s",
				amount, debit ? "debited from wallet" : "credited to wallet", msisdn, balance, t.get("reference"));
	}

	private static Map<String, String> read(HttpExchange ex) throws IOException {
		return new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Runs the stand-in on the port of the settings' SMS_URL until it is stopped. */
	public static void main(String[] args) throws Exception {
		int port = new URL(Utils.prop.getProperty("SMS_URL")).getPort();
		new MomoGatewayStub(port, "stubs/wallets.properties");
		System.out.println("MoMo and SMS gateway stand-in on 127.0.0.1:" + port);
	}
}
