/*
 * Drives the debit and credit CreateOrVasUser plug-ins the way the engine does, through dial, and
 * reads the caller's menu back through UserExistenceChecker. Outcomes are checked in three places:
 * the qr_users and qr_trans tables through the QR pool of DataPipe, and the transfers, SMS and
 * wallet balances that MomoGatewayStub records. All tests share Utils.prop, the database and one
 * gateway's wallets. Any test that changes a setting restores it in a finally block.
 */
package com.velsalin.mop.impl.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.lorvedor.ussd.engine.util.UssdSessionTerminatorInterface;
import com.velsalin.mop.impl.momo.debit.UserExistenceChecker;
import com.velsalin.mop.impl.momo.util.DataPipe;
import com.velsalin.mop.impl.momo.util.Utils;
import com.velsalin.mop.stubs.MomoGatewayStub;

/**
 * The plug-ins as the USSD engine calls them, on MariaDB (db/setup.sh), the settings of cfg/ and the
 * gateway stand-in on a port of its own.
 */
public class MomoPluginsTest {
	/**
	 * A fixed PIN lets the tests find it in the gateway's mgRcd and check that it never reaches
	 * the trace log.
	 */
	static final String PIN = "97531";
	/**
	 * The debit and credit plug-ins share a simple name, so both are written fully qualified.
	 */
	static final UssdSessionTerminatorInterface debit = new com.velsalin.mop.impl.momo.debit.CreateOrVasUser();
	static final UssdSessionTerminatorInterface credit = new com.velsalin.mop.impl.momo.credit.CreateOrVasUser();
	static MomoGatewayStub gateway;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which port() then reads back for the URLs
		// below.
		gateway = new MomoGatewayStub(0, "stubs/wallets.properties");
		Utils.prop.setProperty("MOMO_URL_MTN", "http://127.0.0.1:" + gateway.port() + "/momo");
		Utils.prop.setProperty("SMS_URL", "http://127.0.0.1:" + gateway.port() + "/sms");
		// secor with way 1 gives the same code for the same id, so this matches the stored y_sid
		// of 233200000001 to 233200000004 and clears rows left by earlier runs.
		for (int i = 1; i <= 4; i++) value("delete from qr_users where y_sid = ?", Utils.secor("23320000000" + i, 1));
	}

	@Test
	public void menuListsSavedAccountsAndTheAddOption() throws Exception {
		String phone = "233200000002";
		// A phone with no saved account is offered only the add option.
		assertEquals(Collections.singleton("ADDNEWACCT_FIDJ_2"), menu(phone).keySet());
		dial(debit, request(phone, "*713*4*1*50#", "ADDNEWACCT_FIDJ_2", "9900000002", ""));
		TreeMap<String, String> menu = menu(phone);
		assertEquals(2, menu.size());
		// TreeMap orders keys as strings, and digits sort before letters, so the saved account's
		// key comes before ADDNEWACCT_FIDJ_2.
		assertTrue(menu.firstKey(), menu.firstKey().startsWith("9900000002|4|50.00|50.00|"));
		// mask kind 2 keeps 2 leading and 4 trailing digits: 9900000002 becomes 99****0002.
		assertTrue(menu.firstEntry().getValue(), menu.firstEntry().getValue().endsWith("account 99****0002"));
	}

	@Test
	public void debitPackageMovesSavesLogsAndKeepsTheDailyLimit() throws Exception {
		String phone = "233200000001", acct = "9900000001";
		String msg = dial(debit, request(phone, "*713*4*1*200#", "ADDNEWACCT_FIDJ_2", acct, ""));
		assertTrue(msg, msg.contains(Utils.prop.getProperty("QR*713*4_SX_MSG_D")));
		assertEquals(800, gateway.balance(phone), 0.001);
		assertEquals(msg, gateway.sms.get(gateway.sms.size() - 1).get("text"));
		// Rows are found by the encoded ids, but the shown columns are masked: 233200000001 with
		// kind 1 keeps 3 and 3, giving 233******001.
		assertEquals("99****0001|233******001", value("select concat(acct, '|', mobile) from qr_users where x_sid = ? and y_sid = ?",
				Utils.secor(acct, 1), Utils.secor(phone, 1)));
		assertEquals("0", lastDebitStatus(phone));

		// The saved account is chosen by its menu key, so no new account is given.
		dial(debit, request(phone, "*713*4*1*100#", menu(phone).firstKey(), "", ""));
		// The daily total adds up: 200 + 100 = 300.00.
		assertEquals("300.00", value("select d_cumm from qr_users where x_sid = ?", Utils.secor(acct, 1)));

		msg = dial(debit, request(phone, "*713*4*1*250#", menu(phone).firstKey(), "", ""));
		assertEquals("Daily limit reached: GHS 300.0 already moved today.", msg);
		// 800 - 100 = 700 shows that the refused 250 never reached the gateway.
		assertEquals(700, gateway.balance(phone), 0.001);
	}

	@Test
	public void creditPackageMerchantRecordVerificationAndRefusal() throws Exception {
		String phone = "233200000003";
		dial(credit, request(phone, "*713*4*2*40#", "ADDNEWACCT_FIDJ_2", "9900000003", PIN));
		// The merchant record follows the menu key after ";;;"; the gateway receives it joined to
		// the PIN by "==".
		String msg = dial(credit, request(phone, "*713*4*2*60#", menu(phone).firstKey() + ";;;MERCHANT01==Corner Shop", "", PIN));
		assertTrue(msg, msg.contains(Utils.prop.getProperty("QR*713*4_SX_MSG_C")));
		assertEquals("MERCHANT01==Corner Shop==" + PIN, gateway.transfers.get(gateway.transfers.size() - 1).get("mgRcd"));
		assertEquals(1100, gateway.balance(phone), 0.001);
		// The PIN travels in mgRcd, yet the trace log must not contain it.
		assertFalse(new String(Files.readAllBytes(Paths.get("log/momo/trace.log"))).contains(PIN));

		// a saved account given without its bank code still counts against the daily limit
		assertEquals("Daily limit reached: GHS 100.0 already moved today.", dial(credit, request(phone, "*713*4*2*450#", "9900000003", "", PIN)));

		// an account the bank does not hold for this phone
		assertEquals(Utils.prop.getProperty("QR*713*4_VERIFY_USER_FAILED"), dial(credit, request(phone, "*713*4*2*10#", "", "9900000099", PIN)));

		// 233200000004 has no wallet: the gateway refuses
		msg = dial(credit, request("233200000004", "*713*4*2*30#", "", "9900000004", PIN));
		// The gateway answers "Transfer failed" for a msisdn with no wallet.
		assertTrue(msg, msg.startsWith("Transfer failed"));
		assertEquals("-1", lastDebitStatus("233200000004"));
		// A refused transfer adds nothing to the daily total.
		assertEquals("0.00", value("select d_cumm from qr_users where x_sid = ?", Utils.secor("9900000004", 1)));
	}

	@Test
	public void undeterminedRequestsAnswerTheAppsText() throws Exception {
		String undetermined = Utils.prop.getProperty("RM*713*4_UNDETERMINE_ACTION");
		// With neither an old nor a new account, both plug-ins answer the app's undetermined text.
		assertEquals(undetermined, dial(debit, request("233200000002", "*713*4*1*10#", "", "", "")));
		assertEquals(undetermined, dial(credit, request("233200000002", "*713*4*2*10#", "", "", PIN)));

		String url = Utils.prop.getProperty("MOMO_URL_MTN");
		// Nothing listens on port 1 of the loopback, so post throws and DebitMachine returns
		// RM*713*4_UNDETERMINE_ACTION.
		Utils.prop.setProperty("MOMO_URL_MTN", "http://127.0.0.1:1/momo");
		try {
			assertEquals(undetermined, dial(debit, request("233200000002", "*713*4*1*10#", "9900000099|4", "", "")));
		} finally {
			Utils.prop.setProperty("MOMO_URL_MTN", url);
		}
	}

	@Test
	public void newAccountsWithoutTheVerifiersAnswerAreRefused() throws Exception {
		String failed = Utils.prop.getProperty("QR*713*4_VERIFY_USER_FAILED");
		String verifier = Utils.prop.getProperty("QR*713*4_4_VERIFIER");
		// Class.forName fails on this name, so dynamicInvocator returns null and the new account
		// must be refused.
		Utils.prop.setProperty("QR*713*4_4_VERIFIER", "com.velsalin.mop.stubs.NoSuchVerifier");
		try {
			assertEquals(failed, dial(debit, request("233200000002", "*713*4*1*10#", "ADDNEWACCT_FIDJ_2", "9900000002", "")));
			assertEquals(failed, dial(credit, request("233200000002", "*713*4*2*10#", "ADDNEWACCT_FIDJ_2", "9900000002", PIN)));
		} finally {
			Utils.prop.setProperty("QR*713*4_4_VERIFIER", verifier);
		}
	}

	static String request(String phone, String dial, String oldAcct, String newAcct, String pin) {
		Map<String, String> r = new HashMap<String, String>();
		r.put("MSISDN", phone + "***s1");
		r.put("SHORTCODE", dial);
		r.put("OLDUSERACCT", oldAcct);
		r.put("NEWUSERACCT", newAcct);
		r.put("PROJECTEDINPUT", "");
		r.put("PIN", pin);
		r.put("PROVIDER", "1");
		r.put("REFERENCE", "ussdx-test");
		return new Gson().toJson(r);
	}

	/** What the engine does with a terminating plug-in. */
	static String dial(UssdSessionTerminatorInterface plugin, String json) {
		// The engine feeds the request's answer to processUssdResponse with an empty ani.
		return plugin.processUssdResponse("", plugin.processUssdRequest(json));
	}

	static TreeMap<String, String> menu(String phone) {
		return new UserExistenceChecker().processIntermediateAction(request(phone, "*713*4*1*50#", "", "", ""));
	}

	static String lastDebitStatus(String phone) throws Exception {
		// qr_trans holds the mobile masked with kind 1, and the highest id is the latest row.
		return value("select debit_status from qr_trans where mobile = ? order by id desc limit 1", Utils.mask(phone, 1));
	}

	/** Runs the statement; the first column of its first row, if it has one. */
	static String value(String sql, String... params) throws Exception {
		try (Connection con = DataPipe.setupDataSource("QR").getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
			// execute returns false for statements without a result set, such as the deletes in
			// start.
			if (!ps.execute()) return null;
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
