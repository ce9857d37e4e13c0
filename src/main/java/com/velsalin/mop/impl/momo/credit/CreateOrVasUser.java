/*
 * Handles a USSD payment request from start to finish. It parses the JSON request and derives the
 * app code, bank code, amount and debit/credit type from the dialled shortcode. It then checks the
 * account's daily and monthly totals and runs the debit for either a returning account or a new
 * one. processUssdRequest picks the branch. verifyLimits reads the stored totals through
 * loadUserLimits and returns pipe-delimited flags, which the chosen process method passes to
 * updateUserLimits after a successful debit. Debit attempts are recorded by logTranx, and a new
 * account is inserted by saveNewUser before its totals are updated. Behaviour for each app comes
 * from properties keyed with the app code.
 */
package com.velsalin.mop.impl.momo.credit;

import com.velsalin.mop.impl.momo.util.DataPipe;
import com.velsalin.mop.impl.momo.util.DebitMachine;
import com.velsalin.mop.impl.momo.util.Utils;
import com.lorvedor.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CreateOrVasUser extends UssdSessionTerminatorInterface {
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * doLog is an instance method, so a throwaway instance is built once when the class loads to
	 * fetch the "momo" logger that all instances share.
	 */
	static Logger log = new CreateOrVasUser().doLog();
	
	private Logger doLog() { return getLogger("momo"); }

	@Override
	public String processUssdRequest(String jsonReq) {
		// the PIN is masked before the request is written to the log
		String loggedReq = jsonReq == null ? null : jsonReq.replaceAll("\"PIN\"\\s*:\\s*\"[^\"]*\"", "\"PIN\":\"****\"");
		log.info("CreateOrVasUser:::Request>>>" + loggedReq);
		String amt = "0";
		String app = "000";
		String bankCode = "000";
		HashMap<String, String> reply = new HashMap<String, String>();
		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			// Only the part of the MSISDN before any "***" is kept as the phone number.
			String msisdn = map.get("MSISDN").split(Pattern.quote("***"))[0];
			String shortcode = map.get("SHORTCODE");
			String newUserAcct = map.get("NEWUSERACCT");
			String oldUserAcct = map.get("OLDUSERACCT");
			String pin = map.get("PIN");
			// The telco name is looked up from the property PROVIDER_ followed by the request's
			// PROVIDER value.
			String telco = Utils.prop.getProperty("PROVIDER_" + map.get("PROVIDER"));
			// The reference tags every log line and the stored transaction, e.g. "ussdx-123"
			// becomes "02123".
			String ref = map.get("REFERENCE").replaceAll("ussdx-", "02");
			String dialBankCode = "";
			String momoType = "";
			
			// Failures while parsing the shortcode are only logged. The branches below then run
			// with the defaults above (amount "0", app "000", bank code "000") or with whatever
			// was assigned before the failure.
			try {
				// An account that is present but blank is replaced by PROJECTEDINPUT when that has
				// a value. A null account stays null and falls through to the new-user check.
				if (oldUserAcct != null && oldUserAcct.trim().equals("")) {
					String projectedInput = map.get("PROJECTEDINPUT");
					if (projectedInput != null && !projectedInput.trim().equals("")) {
						oldUserAcct = projectedInput;
					}
				}
				
				int lastStar = shortcode.lastIndexOf("*");
				amt = shortcode.substring(lastStar + 1).replaceAll("#", "").replaceAll("%23", "");
				// Example: "*123*45*1*50#" becomes "123*45*1*50", which splits into 123, 45, 1 and
				// 50. This gives app "*123*45", dialled bank code "45", type D and amount "50".
				String parts[] = map.get("SHORTCODE").substring(1).replaceAll("#", "").replaceAll("%23", "").split(Pattern.quote("*"));
				app = "*" + parts[0] + "*" + parts[1];
				dialBankCode = parts[1];
				// The type selects the success marker property QR<app>_SX_MSG_<type> used after
				// the debit.
				momoType = parts[2].equals("1") ? "D" : "C";
				log.info("["+ref+"] -> From Dial: " + dialBankCode);
				
				// A per-app property can translate the dialled bank code; if it is absent or
				// blank, the dialled code is used.
				bankCode = Utils.prop.getProperty("QR" + app + "_BANKCODE");
				log.info("["+ref+"] -> Translated Code: " + bankCode);
				if (bankCode == null || bankCode.trim().equals("")) { bankCode = dialBankCode; }
				log.info("[" + ref + "] APP: " + app + ", AMT: " + amt + ", BankCode: "+ dialBankCode + ", MoMoType: " + momoType);
			} catch (Exception e) { log.error(e, e); }
			
			// A value starting with "ADDNEWACCT" is not treated as an existing account, so the
			// request goes to the new-user branch when NEWUSERACCT is set.
			if (oldUserAcct != null && !oldUserAcct.trim().equals("") && !oldUserAcct.startsWith("ADDNEWACCT")) {//Old Users
				String mgRcd = "NOMGRCD==NOMGRCD==NOMGRCD";
				// An account of the form "acct;;;extra" is cut to "acct", and the record becomes
				// "extra==<pin>". Otherwise the fixed placeholder is handed to DebitMachine.
				if (oldUserAcct.contains(";;;")) {
					String[] oldUserPlusMG = oldUserAcct.split(";;;");
					oldUserAcct = oldUserPlusMG[0];
					mgRcd = oldUserPlusMG[1] + "==" + pin;
				}

				//re-align if its combine bank code
				String oldUserAcct2 = oldUserAcct;
				// An account of the form "12345|07" gives account 12345 and bank code 07,
				// replacing both the translated and the dialled codes.
				if (oldUserAcct.indexOf("|") > -1) {
					String[] propAry = oldUserAcct.split("[|]");
					oldUserAcct2 = propAry[0];
					bankCode = propAry[1];
				}
				
				//Verify limits
				String limitControls = verifyLimits(oldUserAcct2 + "|" + bankCode, amt, app);
				// The fields are status, new-day flag, new-month flag and refusal message, in that
				// order.
				String lParams[] = limitControls.split("[|]");
				// Both branches set error to "00"; success or refusal is carried only in msg.
				reply.put("error", "00");
				if (lParams[0].equals("OK"))
					reply.put("msg", processOldUsersReq(msisdn, oldUserAcct2, amt, app, telco, ref, bankCode, jsonReq, momoType, lParams[1], lParams[2], mgRcd));
				else
					reply.put("msg", lParams[3]);
			} else if (newUserAcct != null && !newUserAcct.trim().equals("")) {//New Users
				String mgRcd = "NOMGRCD==NOMGRCD==NOMGRCD";
				if (newUserAcct.contains(";;;")) {
					String[] newUserPlusMG = newUserAcct.split(";;;");
					newUserAcct = newUserPlusMG[0];
					mgRcd = newUserPlusMG[1] + "==" + pin;
				}
				//Verify limits
				String newUserAcctParam = newUserAcct + "|" + bankCode + "|0|0|" + dateFormat.format(new Date());
				String limitControls = verifyLimits(newUserAcctParam, amt, app);
				String lParams[] = limitControls.split("[|]");
				reply.put("error", "00");
				if (lParams[0].equals("OK"))
					reply.put("msg", processNewUsersReq(msisdn, newUserAcct, amt, app, telco, ref, bankCode, jsonReq, momoType, lParams[1], lParams[2], mgRcd));
				else
					reply.put("msg", lParams[3]);
			} else {
				reply.put("error", "00");
				reply.put("msg", Utils.prop.getProperty("RM" + app + "_UNDETERMINE_ACTION"));
			}
		} catch(Exception e) { log.error(e, e); }
		
		// If an exception escapes before msg is set, the reply is "{}", and processUssdResponse
		// then returns null.
		return new Gson().toJson(reply, Map.class);
	}

	/**
	 * Returns only the msg field of the JSON built by processUssdRequest.
	 */
	@Override
	public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
		Gson gson = new Gson();
		Map<String, String> map = gson.fromJson(messageToFormat, Map.class);
		return map.get("msg");
	}

	/**
	 * Runs optional verification, the debit, an optional SMS, the limit update and the transaction
	 * log for an existing account. It returns the debit text, the verification-failure message, or
	 * the undetermined-action message if an exception occurs first.
	 */
	private String processOldUsersReq(String msisdn, String oldUserAcct,String amt, String app, String telco, String reference, String bankCode, String jsonReq, String momoType, String isNewDay, String isNewMonth, String mgRcd) {
		String rsp = Utils.prop.getProperty("RM"+app+"_UNDETERMINE_ACTION");
		String debit = "-2", vas = "-2";
		int rvsl = -2;
		Gson gson = new Gson();
		boolean processUser = false;
		try {
			// If this property is missing, equals throws, and the catch returns the default
			// message.
			if(Utils.prop.getProperty("QR"+app+"_VERIFY_NEW_N_OLD_USER_EVERYTIME").equals("1")) {
				log.info("[" + reference + "] Everytime Verification For App [" + app + "]");
				Map<String, String> temp = gson.fromJson(jsonReq, Map.class);
				temp.put("VACCOUNT", oldUserAcct);
				temp.put("VPHONE", msisdn);
				temp.put("VAPP", app);
				temp.put("VBANKCODE", bankCode);
				temp.put("VBANKREF", reference);
				
				String vr = Utils.dynamicInvocator(app, bankCode, gson.toJson(temp, Map.class));
				// A null verification reply leaves processUser false, so the user gets the
				// verify-failed message.
				if (vr != null) {
					Map<String, String> map = gson.fromJson(vr, Map.class);
					if(map.get("VCODE").equals("0") || map.get("VCODE").equals("00")) {
						log.info("[" + reference + "] VERIFICATION SUCCEDED");
						processUser = true;
					} else {
						log.info("[" + reference + "] VERIFICATION FAILED");
						processUser = false;
					}
				}
			} else
				processUser = true;
			
			if (processUser) {
				// The text DebitMachine returns is also the reply shown to the user and sent by
				// SMS.
				debit = DebitMachine.process(app, telco, reference, bankCode, msisdn, oldUserAcct, amt, momoType, mgRcd);
				rsp = debit;
				
				if(Utils.prop.getProperty("QR"+app+"_SEND_DEBIT_SMS").equals("1"))
					Utils.sendSMS(msisdn, rsp, Utils.prop.getProperty("RM"+app+"_SMS_HEADER"), reference);
				
				// Success is detected by the marker text appearing in the debit reply. Only then
				// are the totals updated, so refused debits do not count toward the limits.
				if (debit.contains(Utils.prop.getProperty("QR"+app+"_SX_MSG_" + momoType))) {
					debit = "0";
					int limitRows = updateUserLimits(oldUserAcct, msisdn, app, amt, isNewDay, isNewMonth);
					log.info("[" + reference + "] uLIMIT: " + limitRows);
				} else
					debit = "-1";

				// By now debit holds "0" or "-1", so the parse succeeds; reversal and VAS statuses
				// stay at -2.
				int status = logTranx(reference, Utils.mask(msisdn, 1), amt, app, telco, Integer.parseInt(debit), rvsl, vas, rsp);
				log.info("[" + reference + "] SSTATUS: " + status);
			} else {
				rsp = Utils.prop.getProperty("QR"+app+"_VERIFY_USER_FAILED");
			}
		} catch (Exception e) { log.error(e, e); }
		return rsp;
	}
	
	/**
	 * Inserts one qr_trans row and returns the number of rows written. That number is 0 when the
	 * amount does not parse or the database call fails, since errors are only logged.
	 */
	private int logTranx(String reference, String mobile, String amt, String app, String telco, int debit, int rvsl, String vas, String rsp) {
		Connection con = null;
		PreparedStatement ps = null;
		int rows = 0;
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			DataSource ds = DataPipe.setupDataSource("QR");
			con = ds.getConnection();
			String sql = "insert into qr_trans (id, ref, mobile, amount, app, telco, debit_status, rvsl_status, vas_status, rsp_msg, created) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = con.prepareStatement(sql);
			
			ps.setLong(1, 0);
			ps.setString(2, reference);
			ps.setString(3, mobile);
			ps.setDouble(4, Double.parseDouble(amt));
			ps.setString(5, app);
			ps.setString(6, telco);
			ps.setString(7, debit + "");
			ps.setString(8, rvsl + "");
			ps.setString(9, vas);
			ps.setString(10, rsp);
			ps.setString(11, simpleDate.format(new Date()));
			
			rows = ps.executeUpdate();
		} catch (Exception e) { log.error(e, e); } 
		finally {
			try {
				if (ps != null) ps.close();
				if (con != null) con.close();
			} catch (Exception e) { log.error(e, e); }
		}
		return rows;
	}
	
	/**
	 * Follows the same flow as processOldUsersReq, but verification is controlled by
	 * QR<app>_VERIFY_NEW_USER, is skipped when that is not "1", and fails on a null reply. The
	 * account row is also saved.
	 */
	private String processNewUsersReq(String msisdn, String newUserAcct, String amt, String app, String telco, String ref, String bankCode, String json, String momoType, String isNewDay, String isNewMonth, String mgRcd) {
		String rsp = Utils.prop.getProperty("RM"+app+"_UNDETERMINE_ACTION");
		Gson gson = new Gson();
		boolean processUser = true;
		String debit = "-2", vas = "-2";
		int rvsl = -2;
		try {
			if(Utils.prop.getProperty("QR"+app+"_VERIFY_NEW_USER").equals("1")) {
				Map<String, String> temp = gson.fromJson(json, Map.class);
				temp.put("VACCOUNT", newUserAcct);
				temp.put("VPHONE", msisdn);
				temp.put("VAPP", app);
				temp.put("VBANKCODE", bankCode);
				temp.put("VBANKREF", ref);
				
				String vr = Utils.dynamicInvocator(app, bankCode, gson.toJson(temp, Map.class));
				if (vr != null) {
					Map<String, String> map = gson.fromJson(vr, Map.class);
					if(map.get("VCODE").equals("0") || map.get("VCODE").equals("00"))
						log.info("[" + ref + "] VERIFICATION SUCCEDED");
					else {
						log.info("[" + ref + "] VERIFICATION FAILED");
						processUser = false;
					}
				} else
					processUser = false;
			}
			
			if (processUser) {
				debit = DebitMachine.process(app, telco, ref, bankCode, msisdn, newUserAcct, amt, momoType, mgRcd);
				
				// The row is saved before the success check, whatever the debit outcome, so
				// updateUserLimits can find it by x_sid.
				int savedCount = saveNewUser(newUserAcct, msisdn, app, bankCode);
				log.info("NEW USER SAVED [" + ref + "]:::" + savedCount);
				
				rsp = debit;
				
				if(Utils.prop.getProperty("QR"+app+"_SEND_DEBIT_SMS").equals("1"))
					Utils.sendSMS(msisdn, rsp, Utils.prop.getProperty("RM"+app+"_SMS_HEADER"), ref);
				
				if (debit.contains(Utils.prop.getProperty("QR"+app+"_SX_MSG_" + momoType))) {
					debit = "0";
					int limitRows = updateUserLimits(newUserAcct, msisdn, app, amt, isNewDay, isNewMonth);
					log.info("[" + ref + "] uLIMIT: " + limitRows);
				} else
					debit = "-1";

				int status = logTranx(ref, Utils.mask(msisdn, 1), amt, app, telco, Integer.parseInt(debit), rvsl, vas, rsp);
				log.info("[" + ref + "] SSTATUS: " + status);
			} else {
				rsp = Utils.prop.getProperty("QR"+app+"_VERIFY_USER_FAILED");
			}
		} catch (Exception e) { log.error(e, e); }
		return rsp;
	}
	
	/**
	 * Stores the masked account and phone for display, and stores secor values as x_sid and y_sid.
	 * x_sid is the key that loadUserLimits and updateUserLimits match on.
	 */
	private int saveNewUser(String newUserAcct, String msisdn, String app, String bankCode) {
		Connection con = null;
		PreparedStatement ps = null;
		int rows = 0;
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		try {
			DataSource ds = DataPipe.setupDataSource("QR");
			con = ds.getConnection();
			String sql = "insert into qr_users (id, acct, mobile, x_sid, y_sid, app, d_cumm, m_cumm, created, bank, modified) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = con.prepareStatement(sql);
			
			ps.setLong(1, 0);
			ps.setString(2, Utils.mask(newUserAcct, 2));
			ps.setString(3, Utils.mask(msisdn, 1));
			ps.setString(4, Utils.secor(newUserAcct, 1));
			ps.setString(5, Utils.secor(msisdn, 1));
			ps.setString(6, app);
			// Daily and monthly totals start at zero and are raised by updateUserLimits after a
			// successful debit.
			ps.setDouble(7, 0);
			ps.setDouble(8, 0);
			ps.setString(9, simpleDate.format(new Date()));
			ps.setString(10, bankCode);
			ps.setString(11, simpleDate.format(new Date()));
			
			rows = ps.executeUpdate();
		} catch (Exception e) { log.error(e, e); } 
		finally {
			try {
				if (ps != null) ps.close();
				if (con != null) con.close();
			} catch (Exception e) { log.error(e, e); }
			// Returning from finally yields rows in every case, including 0 after a failed insert.
			return rows;
		}
	}
	
	/**
	 * Adds the amount to the daily and monthly totals, or overwrites them when verifyLimits
	 * flagged a new day or month. It returns the number of rows updated, 0 if none match or an
	 * error occurs.
	 */
	private int updateUserLimits(String acct, String msisdn, String app, String amount, String isNewDay, String isNewMonth) {
		Connection con = null;
		PreparedStatement ps = null;
		int rows = 0;
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			DataSource ds = DataPipe.setupDataSource("QR");
			con = ds.getConnection();
			// Example: with isNewDay "1" and isNewMonth "0", the SQL is "d_cumm = ?" and "m_cumm =
			// m_cumm + ?", both bound to the same amount.
			String sql = "update qr_users set d_cumm = "+(isNewDay.equals("1") ? "?" : "d_cumm + ?")+" ,"
					+ " m_cumm ="+(isNewMonth.equals("1") ? " ?" : " m_cumm + ?")+" , "
					+ "modified = now() where x_sid = ? and app = ?";
			ps = con.prepareStatement(sql);
			
			ps.setDouble(1, Double.parseDouble(amount));
			ps.setDouble(2, Double.parseDouble(amount));
			ps.setString(3, Utils.secor(acct, 1));
			ps.setString(4, app);
			
			rows = ps.executeUpdate();
		} catch (Exception e) { log.error(e, e); } 
		finally {
			try {
				if (ps != null) ps.close();
				if (con != null) con.close();
			} catch (Exception e) { log.error(e, e); }
			return rows;
		}
	}
	
	/**
	 * Returns "status|newDay|newMonth|message", where a flag of "1" tells updateUserLimits to
	 * reset that total. Limits are checked only for the account in the first pipe field.
	 */
	private String verifyLimits(String limitParams, String amt, String app) {
		String lmtOk = "OK";
		String firstThisDay = "1";
		String firstThisMonth = "1";
		String lControl = "OK|1|1|NA";
		String nokMsg = "NA";
		
		try {
			// Both callers always include a pipe; without one, the result is "OK|1|1|NA".
			if (limitParams.indexOf("|") > -1) {
				String[] propAry = limitParams.split("[|]");
				String[] stored = loadUserLimits(propAry[0], app);
				// With no stored row, the totals count as zero and both flags stay "1".
				double dailyCumm = stored == null ? 0 : Double.parseDouble(stored[0]);
				double monthlyCumm = stored == null ? 0 : Double.parseDouble(stored[1]);
				double txnAmt = Double.parseDouble(amt);
				String lastDate = stored == null ? null : stored[2];
				
				// Same day means the first ten characters (yyyy-MM-dd) of now and of the stored
				// modified value match; same month compares the first seven.
				if (lastDate != null && lastDate.length() >= 10 && dateFormat.format(new Date()).substring(0, 10).equals(lastDate.substring(0, 10))) firstThisDay = "0";
				if (lastDate != null && lastDate.length() >= 7 && dateFormat.format(new Date()).substring(0, 7).equals(lastDate.substring(0, 7))) firstThisMonth = "0";

				// Example: daily limit 1000, same day, stored 800, amount 300 gives 1100 > 1000,
				// so the request is refused. On a new day only the 300 is compared. An amount
				// exactly at the limit passes.
				if ((firstThisDay.equals("0") ? (dailyCumm + txnAmt) : txnAmt) > Double.parseDouble(Utils.prop.getProperty("QR"+app+"_DAILY_LIMIT_THRESHOLD"))) {
					lmtOk = "NOK";
					nokMsg = Utils.prop.getProperty("QR"+app+"_DAILY_LIMIT_FAILED_MSG").replaceAll("<DCUMM>", (dailyCumm + ""));
				}
				
				// When both limits fail, the monthly message replaces the daily one.
				if ((firstThisMonth.equals("0") ? (monthlyCumm + txnAmt) : txnAmt) > Double.parseDouble(Utils.prop.getProperty("QR"+app+"_MONTHLY_LIMIT_THRESHOLD"))) {
					lmtOk = "NOK";
					nokMsg = Utils.prop.getProperty("QR"+app+"_MONTHLY_LIMIT_FAILED_MSG").replaceAll("<MCUMM>", (monthlyCumm + ""));
				}
			}
			lControl = lmtOk + "|"+ firstThisDay + "|" + firstThisMonth + "|" + nokMsg;
		} catch (Exception e) { 
			// A missing threshold, an unparsable amount or a database error refuses the request.
			lControl = "NOK|1|1|Limit cannot be verified.";
			log.error(e, e); 
		}
		return lControl;
	}
	
	/**
	 * Returns the daily total, monthly total and modified value for the account and app, or null
	 * when there is no row. Errors propagate to verifyLimits, which turns them into a refusal.
	 */
	private String[] loadUserLimits(String acct, String app) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			DataSource ds = DataPipe.setupDataSource("QR");
			con = ds.getConnection();
			ps = con.prepareStatement("select d_cumm, m_cumm, modified from qr_users where x_sid = ? and app = ?");
			ps.setString(1, Utils.secor(acct, 1));
			ps.setString(2, app);
			rs = ps.executeQuery();
			if (rs.next()) {
				// Totals come back as double text such as "800.0", which verifyLimits parses
				// again.
				return new String[] { String.valueOf(rs.getDouble(1)), String.valueOf(rs.getDouble(2)), rs.getString(3) };
			}
			return null;
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (con != null) con.close();
			} catch (Exception e) { log.error(e, e); }
		}
	}
}
