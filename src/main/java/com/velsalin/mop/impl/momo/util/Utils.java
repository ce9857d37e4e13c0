package com.velsalin.mop.impl.momo.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.lorvedor.ussd.engine.util.NodeLogger;
import com.lorvedor.ussd.engine.util.UssdSessionTerminatorInterface;

/**
 * The settings and the helpers that the plug-ins share.
 */
public class Utils {
	static Logger logger = NodeLogger.logger("momo");

	/** cfg/momo.properties, read once from the working directory. */
	public static Properties prop = load();

	/**
	 * A missing or unreadable file is only logged; prop is then empty and every setting reads as
	 * null.
	 */
	private static Properties load() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("cfg/momo.properties")) {
			p.load(in);
		} catch (IOException e) {
			logger.error("cfg/momo.properties cannot be read", e);
		}
		return p;
	}

	/** Masks the middle of a mobile number (kind 1) or an account number (kind 2); the ends stay readable. */
	public static String mask(String value, int kind) {
		// Any kind other than 1 is masked as an account. Example: "233200000001" with kind 1 gives
		// "233******001", and "9900000001" with kind 2 gives "99****0001".
		int head = kind == 1 ? 3 : 2, tail = kind == 1 ? 3 : 4;
		// Null, and values too short to hide anything, come back unchanged.
		if (value == null || value.length() <= head + tail) return value;
		return value.substring(0, head) + "*".repeat(value.length() - head - tail) + value.substring(value.length() - tail);
	}

	/** Encodes (way 1) or decodes (way 0) a stored account or phone id; the same id always gives the same code. */
	public static String secor(String value, int way) throws Exception {
		// SECOR_KEY's UTF-8 bytes, cut or zero-padded to 16, give a 128-bit AES key. Without
		// SECOR_KEY this throws a NullPointerException.
		byte[] key = Arrays.copyOf(prop.getProperty("SECOR_KEY").getBytes(StandardCharsets.UTF_8), 16);
		// ECB uses no IV, so equal ids give equal codes. Stored codes are matched in SQL by that,
		// so another mode would stop those lookups finding rows.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Any way other than 1 decodes.
		cipher.init(way == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		if (way == 1) return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	/** Hands the SMS to the SMS gateway of the settings. */
	public static void sendSMS(String to, String text, String header, String reference) {
		Map<String, String> sms = new HashMap<String, String>();
		sms.put("to", to);
		sms.put("text", text);
		sms.put("header", header);
		sms.put("reference", reference);
		try {
			// A failed SMS is only logged; the caller is never told.
			logger.info("[" + reference + "] SMS gateway: " + post(prop.getProperty("SMS_URL"), new Gson().toJson(sms)));
		} catch (Exception e) {
			logger.error("[" + reference + "] SMS not sent: " + e, e);
		}
	}

	/**
	 * Creates the bank's verifier named by QR<app>_<bankCode>_VERIFIER and returns its answer to the
	 * request; null when no verifier is set or it fails.
	 */
	public static String dynamicInvocator(String app, String bankCode, String json) {
		String className = prop.getProperty("QR" + app + "_" + bankCode + "_VERIFIER");
		// A blank name counts as no verifier.
		if (className == null || className.trim().equals("")) return null;
		try {
			// A new verifier is made on each call and needs an accessible no-argument constructor.
			// A missing class, a failing constructor or a class of another type all end in null.
			UssdSessionTerminatorInterface verifier = (UssdSessionTerminatorInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			return verifier.processUssdRequest(json);
		} catch (Exception e) {
			logger.error("Verifier " + className + " failed: " + e, e);
			return null;
		}
	}

	/** Posts the JSON to the URL and returns the answer's body. */
	static String post(String url, String json) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// For an HTTP status of 400 or above, getInputStream throws, so the caller gets an
		// IOException and never the error body.
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
