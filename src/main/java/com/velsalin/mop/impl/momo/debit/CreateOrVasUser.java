/*
 * Completes a USSD mobile-money QR payment. It parses the dialled shortcode into an app key, bank
 * code, amount and debit/credit type, then takes either a returning account (OLDUSERACCT) or a new
 * one (NEWUSERACCT) and checks it against the daily and monthly running totals kept in qr_users.
 * If the limits allow it, the account may be verified through Utils.dynamicInvocator, is debited
 * through DebitMachine, and the attempt is logged to qr_trans; a successful debit also advances
 * the stored totals. storedLimitParams builds a pipe-delimited record that verifyLimits splits,
 * and the day and month flags that verifyLimits returns tell updateUserLimits whether to reset a
 * total or add to it.
 */
package com.velsalin.mop.impl.momo.debit;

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

    /**
     * Shared by storedLimitParams, which stamps fresh records with it, and by verifyLimits, which
     * compares dates by string prefix, so the pattern must keep yyyy-MM-dd at its start.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Built through a throwaway instance because getLogger is an inherited instance method; every
     * instance shares this one static "momo" logger.
     */
    static Logger logger = new CreateOrVasUser().doLog();
    private Logger doLog() {
        return getLogger("momo");
    }

    @Override
    public String processUssdRequest(String jsonReq) {
        logger.info("CreateOrVasUser:::Request>>>"+jsonReq);

        // These defaults stand whenever parsing of the shortcode fails further down.
        String amt = "0";
        String app = "000";
        String bankCode = "000";
        HashMap<String, String> reply = new HashMap<String, String>();
        try {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(jsonReq, Map.class);
            // Any text after a literal "***" in MSISDN is dropped, and the part before it is used
            // as the phone number.
            String msisdn = params.get("MSISDN").split(Pattern.quote("***"))[0];
            String shortcode = params.get("SHORTCODE");
            String newUserAcct = params.get("NEWUSERACCT");
            String oldUserAcct = params.get("OLDUSERACCT");
            String telco = Utils.prop.getProperty("PROVIDER_" + params.get("PROVIDER"));
            // Every "ussdx-" in the reference becomes "02", and this value is then passed on to
            // the debit, the SMS and the transaction log.
            String ref = params.get("REFERENCE").replaceAll("ussdx-", "02");
            String dialBankCode = "";
            String momoType = "";
            try {
                // An empty old account falls back to the projected input
                if (oldUserAcct != null && oldUserAcct.trim().equals("")) {
                    String projectedInput = params.get("PROJECTEDINPUT");
                    if(projectedInput != null && !projectedInput.trim().equals("")){
                        oldUserAcct = projectedInput;
                    }
                }
                // The amount is whatever follows the last star, with "#" and its URL-encoded form
                // "%23" removed; for example "*123*45*1*50#" gives "50".
                int lastStar = shortcode.lastIndexOf("*");
                amt = shortcode.substring(lastStar + 1).replaceAll("#", "").replaceAll("%23", "");
                // The leading character is dropped and the rest is split on stars, so
                // "*123*45*1*50#" gives [123, 45, 1, 50]. That makes app "*123*45", the dialled
                // bank code "45", and type "D" because the third part is "1"; any other third part
                // gives "C".
                String[] parts = params.get("SHORTCODE").substring(1).replaceAll("#", "").replaceAll("%23", "").split(Pattern.quote("*"));
                app = "*" + parts[0] + "*" + parts[1];
                dialBankCode = parts[1];
                momoType = parts[2].equals("1") ? "D" : "C";
                logger.info("["+ref+"] -> From Dial: " + dialBankCode);
                // A QR<app>_BANKCODE property can translate the dialled code; when that property
                // is missing or blank, the dialled code is used as it is.
                bankCode = Utils.prop.getProperty("QR"+app+"_BANKCODE");
                logger.info("["+ref+"] -> Translated Code: " + bankCode);
                if(bankCode == null || bankCode.trim().equals("")){
                    bankCode = dialBankCode;
                }
                logger.info("["+ref+"] APP: " + app + ", AMT: " + amt + ", BankCode: " + dialBankCode + ", MoMoType: " + momoType);
            } catch (Exception e) {
              // A shortcode with too few star-separated parts throws here, and processing goes on
              // with whatever values were set before the failure.
              logger.error(e, e);
            }
            // A non-blank old account that is not the "ADDNEWACCT" menu option is treated as a
            // returning user; anything else goes to the new-account branch.
            if (oldUserAcct != null && !oldUserAcct.trim().equals("") && !oldUserAcct.startsWith("ADDNEWACCT")) {
                String oldUserAcct2 = oldUserAcct;
                // A menu choice looks like "acct|bank|..."; the bank stored in that choice
                // replaces the one taken from the shortcode.
                if(oldUserAcct.indexOf("|") > -1){
                  String propAry[] = oldUserAcct.split("[|]");
                  oldUserAcct2 = propAry[0];
                  bankCode = propAry[1];
                }

               //Verify Limits
               String limitControls = verifyLimits(storedLimitParams(oldUserAcct2, bankCode, app), amt, app);
               // verifyLimits returns "status|firstDay|firstMonth|message", for example
               // "OK|0|1|NA". The two flags are passed on so the later limit update knows whether
               // to reset each total or add to it.
               String limitResults[] = limitControls.split("[|]");
               // error is "00" on every handled path; a limit refusal shows up only in msg.
               reply.put("error", "00");
                if (limitResults[0].equals("OK")) {
                  reply.put("msg", processOldUsersReq(msisdn, oldUserAcct2, amt, app, telco, ref, bankCode, jsonReq, momoType, limitResults[1], limitResults[2]));
                }else{
                  reply.put("msg", limitResults[3]);
                }

            } else {
              if (newUserAcct != null && !newUserAcct.trim().equals("")) {

                // An account with no stored row still gets a zero-total record, so a first payment
                // is checked against the thresholds as well.
                String newUserAcctParam = storedLimitParams(newUserAcct, bankCode, app);
                String limitControls = verifyLimits(newUserAcctParam, amt, app);
                String limitResults[] = limitControls.split("[|]");

                reply.put("error", "00");
                if (limitResults[0].equals("OK")) {
                    reply.put("msg", processNewUsersReq(msisdn, newUserAcct, amt, app, telco, ref, bankCode, jsonReq, momoType, limitResults[1], limitResults[2]));
                }else{
                  reply.put("msg", limitResults[3]);
                }
              } else {
                reply.put("error", "00");
                // When neither account is present, the reply is the app's configured
                // undetermined-action text.
                reply.put("msg", Utils.prop.getProperty("RM" + app + "_UNDETERMINE_ACTION"));
              }
            }

        } catch (Exception e) {
            // An exception here leaves reply with only the keys set so far, possibly none, and
            // that map is still serialised.
            logger.error(e, e);
        }
        return new Gson().toJson(reply, Map.class);
    }

    @Override
    public String processUssdResponse(String responseMessageFormatter, String messageToFormat) {
        Gson gson = new Gson();
        Map<String, String> params = gson.fromJson(messageToFormat, Map.class);
        // Only the msg value from the JSON built by processUssdRequest is shown to the user; if
        // msg is absent, this returns null.
        return params.get("msg");
    }

    /**
     * Returns the user-facing text. That is the debit machine's response after a debit, the
     * verify-failed text when verification fails, or the undetermined-action text when an
     * exception comes before the debit.
     */
    private String processOldUsersReq(String msisdn, String oldUserAcct, String amt, String app, String telco, String reference, String bankCode, String jsonReq, String momoType, String isNewDay, String isNewMonth) {
        String rsp = Utils.prop.getProperty("RM" + app + "_UNDETERMINE_ACTION");
        String debit = "-2";
        int rvsl = -2;
        String vas = "-2";
        Gson gson = new Gson();
        boolean processUser = false;
        try {
            // With QR<app>_VERIFY_NEW_N_OLD_USER_EVERYTIME set to "1", the request JSON gets V*
            // keys and goes to the bank-specific verifier. Only VCODE "0" or "00" passes, and a
            // null verifier reply leaves processUser false.
            if (Utils.prop.getProperty("QR" + app + "_VERIFY_NEW_N_OLD_USER_EVERYTIME").equals("1")) {
                logger.info("["+reference+"] Everytime Verification For App [" + app + "]");
                Map<String, String> temp = gson.fromJson(jsonReq, Map.class);
                temp.put("VACCOUNT", oldUserAcct);
                temp.put("VPHONE", msisdn);
                temp.put("VAPP", app);
                temp.put("VBANKCODE", bankCode);
                temp.put("VBANKREF", reference);
                String vr = Utils.dynamicInvocator(app, bankCode, gson.toJson(temp, Map.class));
                if (vr != null) {
                    Map<String, String> m = gson.fromJson(vr, Map.class);
                    if (!m.get("VCODE").equals("0") && !m.get("VCODE").equals("00")) {
                        logger.info("["+reference+"] VERIFICATION FAILED" );
                        processUser = false;
                    }else{
                        logger.info("["+reference+"] VERIFICATION SUCCEDED");
                        processUser = true;
                    }
                }
            }else{
              processUser = true;
            }

            if(processUser){
              //No real need to store for existing users
              debit = DebitMachine.process(app, telco, reference, bankCode, msisdn, oldUserAcct, amt, momoType,"");
              // The raw debit response is kept as the reply text and the SMS body before debit is
              // recoded below.
              rsp = debit;
              if (Utils.prop.getProperty("QR" + app + "_SEND_DEBIT_SMS").equals("1")) {
                  Utils.sendSMS(msisdn, rsp, Utils.prop.getProperty("RM" + app + "_SMS_HEADER"), reference);
              }

              // Success means the response contains the configured QR<app>_SX_MSG_<D or C> text.
              // debit is then recoded to "0" or "-1" so that it parses as an int for logTranx.
              if (debit.contains(Utils.prop.getProperty("QR" + app + "_SX_MSG_" + momoType))) {
                //Debit Successful-> Now update limits
                  debit = "0";
                  // Totals advance only after a successful debit, using the day and month flags
                  // that verifyLimits returned.
                  int limitRows = updateUserLimits(oldUserAcct, msisdn, app, amt, isNewDay, isNewMonth);
                  logger.info("["+reference+"] uLIMIT: " + limitRows);
              }else{
                  debit = "-1";//otherwise
              }

              // rvsl and vas keep their initial -2 because no reversal or VAS step runs in this
              // path.
              int statusCode = logTranx(reference, Utils.mask(msisdn, 1), amt, app, telco, Integer.parseInt(debit), rvsl, vas, rsp);
              logger.info("["+reference+"] SSTATUS: " + statusCode);
            }else{
              rsp = Utils.prop.getProperty("QR" + app + "_VERIFY_USER_FAILED");
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return rsp;
    }

    /**
     * Inserts one qr_trans row per debit attempt and returns the inserted row count, which is 0 if
     * anything fails. id is always bound as 0, and an amount that does not parse as a double skips
     * the insert.
     */
    private int logTranx(String reference, String mobile, String amt, String app, String telco, int debit, int rvsl, String vas, String rsp) {
        Connection con = null;
        PreparedStatement ps = null;
        int rows = 0;
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            DataSource ds = DataPipe.setupDataSource("QR");
            con = ds.getConnection();
            String sql = "insert into qr_trans (id, ref, mobile, amount, app, telco, debit_status, rvsl_status, vas_status, rsp_msg, created) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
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
        } catch (Exception e) {
          logger.error(e, e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
              logger.error(e, e);
            }
        }
        return rows;
    }

    /**
     * Unlike the returning path, processUser starts true: without QR<app>_VERIFY_NEW_USER set to
     * "1" no verification runs, and a null verifier reply counts as a failure.
     */
    private String processNewUsersReq(String msisdn, String newUserAcct, String amt, String app, String telco, String ref, String bankCode, String json, String momoType, String isNewDay, String isNewMonth) {
        String rsp = Utils.prop.getProperty("RM" + app + "_UNDETERMINE_ACTION");
        Gson gson = new Gson();
        boolean processUser = true;
        String debit = "-2";
        int rvsl = -2;
        String vas = "-2";
        try {
            //Verify Cust first
            if (Utils.prop.getProperty("QR" + app + "_VERIFY_NEW_USER").equals("1")) {
                Map<String, String> temp = gson.fromJson(json, Map.class);
                temp.put("VACCOUNT", newUserAcct);
                temp.put("VPHONE", msisdn);
                temp.put("VAPP", app);
                temp.put("VBANKCODE", bankCode);
                temp.put("VBANKREF", ref);
                String vr = Utils.dynamicInvocator(app, bankCode, gson.toJson(temp, Map.class));
                if (vr != null) {
                    Map<String, String> m = gson.fromJson(vr, Map.class);
                    if (!m.get("VCODE").equals("0") && !m.get("VCODE").equals("00")) {
                        logger.info("["+ref+"] VERIFICATION FAILED" );
                        processUser = false;
                    } else {
                        logger.info("["+ref+"] VERIFICATION SUCCEDED" );
                    }
                } else {
                    processUser = false;
                }
            }//End of verification

            if(processUser){
              debit = DebitMachine.process(app, telco, ref, bankCode, msisdn, newUserAcct, amt, momoType,"");
              // The user is saved whatever the debit outcome, and before updateUserLimits. That
              // order is needed because updateUserLimits only updates an existing qr_users row
              // matched by x_sid and app.
              int savedRows = saveNewUser(newUserAcct, msisdn, app, bankCode);
              logger.info("NEW USER SAVED ["+ref+"]:::" + savedRows);
              rsp = debit;
              if (Utils.prop.getProperty("QR" + app + "_SEND_DEBIT_SMS").equals("1")) {
                  Utils.sendSMS(msisdn, rsp,Utils.prop.getProperty("RM" + app + "_SMS_HEADER"), ref);
              }

              if (debit.contains(Utils.prop.getProperty("QR" + app + "_SX_MSG_" + momoType))) {
                  debit = "0";
                  //update user limits
                  int limitRows = updateUserLimits(newUserAcct, msisdn, app, amt, isNewDay, isNewMonth);
                  logger.info("["+ref+"] uLIMIT: " + limitRows);
              }else{
                  debit = "-1";//otherwise
              }

              int statusCode = logTranx(ref, Utils.mask(msisdn, 1), amt, app, telco, Integer.parseInt(debit), rvsl, vas, rsp);
              logger.info("["+ref+"] SSTATUS: " + statusCode);
            }else{
              rsp = Utils.prop.getProperty("QR" + app + "_VERIFY_USER_FAILED");
            }

        } catch (Exception e) {
            logger.error(e, e);
        }
        return rsp;
    }

    /**
     * Stores the Utils.mask forms of account and phone, and their Utils.secor forms in x_sid and
     * y_sid, which the lookups in this document match on. Totals start at 0.00, and created and
     * modified share one timestamp format.
     */
    private int saveNewUser(String newUserAcct, String msisdn, String app, String bankCode) {
        Connection con = null;
        PreparedStatement ps = null;
        int rows = 0;
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            DataSource ds = DataPipe.setupDataSource("QR");
            con = ds.getConnection();
            String sql = "insert into qr_users (id, acct, mobile, x_sid, y_sid, app, d_cumm, m_cumm, created, bank, modified) "
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = con.prepareStatement(sql);
            ps.setLong(1, 0);
            ps.setString(2, Utils.mask(newUserAcct, 2));
            ps.setString(3, Utils.mask(msisdn, 1));
            ps.setString(4, Utils.secor(newUserAcct, 1));
            ps.setString(5, Utils.secor(msisdn, 1));
            ps.setString(6, app);
            ps.setDouble(7, 0.00);
            ps.setDouble(8, 0.00);
            ps.setString(9, simpleDate.format(new Date()));
            ps.setString(10, bankCode);
            ps.setString(11, simpleDate.format(new Date()));
            rows = ps.executeUpdate();
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
              logger.error(e, e);
            }
            // The count is returned from finally, so it is 0 whenever the insert did not complete.
            return rows;
        }
    }

    /**
     * A flag of "1" replaces a total with the amount and any other value adds the amount to it.
     * For example, isNewDay "0" and isNewMonth "1" with amount 50 give d_cumm = d_cumm + 50 and
     * m_cumm = 50. modified is set to the database's now(), and verifyLimits reads it back.
     */
    private int updateUserLimits(String acct, String msisdn, String app, String amount, String isNewDay, String isNewMonth) {
        Connection con = null;
        PreparedStatement ps = null;
        int rows = 0;
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            DataSource ds = DataPipe.setupDataSource("QR");
            con = ds.getConnection();
            String sql = "update qr_users set d_cumm = " + (isNewDay.equals("1") ? "?" : "d_cumm + ?") + " ,"
                    + " m_cumm = " + (isNewMonth.equals("1") ? "?" : "m_cumm + ?") + " , "
                    + "modified = now() where x_sid = ? and app = ?";
            ps = con.prepareStatement(sql);
            ps.setDouble(1, Double.parseDouble(amount));
            ps.setDouble(2, Double.parseDouble(amount));
            ps.setString(3, Utils.secor(acct, 1));
            ps.setString(4, app);
            rows = ps.executeUpdate();
        } catch (Exception e) {
          logger.error(e, e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
              logger.error(e, e);
            }
            return rows;
        }
    }

    /**
     * Returns "acct|bank|d_cumm|m_cumm|modified" from the first qr_users row matching the
     * account's secor value and app. With no row, it returns a zero record using the given bank
     * code and the current time; if the query fails, it returns null.
     */
    private String storedLimitParams(String acct, String bankCode, String app) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String limitParams = null;
        try {
            DataSource ds = DataPipe.setupDataSource("QR");
            con = ds.getConnection();
            String sql = "select bank, d_cumm, m_cumm, modified from qr_users where x_sid = ? and app = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, Utils.secor(acct, 1));
            ps.setString(2, app);
            rs = ps.executeQuery();
            if (rs.next()) {
                limitParams = acct + "|" + rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4);
            } else {
                limitParams = acct + "|" + bankCode + "|" + "0|0" + "|" + dateFormat.format(new Date());
            }
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
              logger.error(e, e);
            }
        }
        return limitParams;
    }

    /**
     * Day and month are compared by string prefix: the first 10 characters give the date and the
     * first 7 give year and month. For example, a stored d_cumm of 400, an amount of 150 on the
     * same day and a daily threshold of 500 give 550 > 500, so the result is NOK with <DCUMM>
     * replaced by "400.0".
     */
    private String verifyLimits(String limitParams, String amt, String app){
      String lmtOk = "OK";
      String firstThisDay = "1",  firstThisMonth = "1";
      String lControl = "OK|1|1|NA", nokMsg = "NA";

      try{
        // Input without "|" skips every check and yields "OK|1|1|NA"; null input throws and ends
        // in the fixed refusal below.
        if(limitParams.indexOf("|") > -1){
          String propAry[] = limitParams.split("[|]");
          double dailyCumm = Double.parseDouble(propAry[2]);
          double monthlyCumm = Double.parseDouble(propAry[3]);
          double txnAmt = Double.parseDouble(amt);
          String lastDate = propAry[4];
          if(dateFormat.format(new Date()).substring(0, 10).equals(lastDate.substring(0, 10))){
            firstThisDay = "0";//Not first day
          }
          if(dateFormat.format(new Date()).substring(0, 7).equals(lastDate.substring(0, 7))){
            firstThisMonth = "0";//Not first Month
          }
          //Day
          double newDailyCumm = (firstThisDay.equals("0")?dailyCumm+txnAmt:txnAmt);
          double dThreshold = Double.parseDouble(Utils.prop.getProperty("QR"+app+"_DAILY_LIMIT_THRESHOLD"));
          if(newDailyCumm > dThreshold){
            lmtOk = "NOK";
            nokMsg = Utils.prop.getProperty("QR"+app+"_DAILY_LIMIT_FAILED_MSG").replaceAll("<DCUMM>", dailyCumm+"");
          }
          //Month
          double newMonthlyCumm = (firstThisMonth.equals("0")?monthlyCumm+txnAmt:txnAmt);
          double mThreshold = Double.parseDouble(Utils.prop.getProperty("QR"+app+"_MONTHLY_LIMIT_THRESHOLD"));
          // When both limits are exceeded, the monthly message is the one returned.
          if(newMonthlyCumm > mThreshold){
            lmtOk = "NOK";
            nokMsg = Utils.prop.getProperty("QR"+app+"_MONTHLY_LIMIT_FAILED_MSG").replaceAll("<MCUMM>", monthlyCumm+"");
          }
        }
        lControl = lmtOk + "|" + firstThisDay + "|" + firstThisMonth + "|" + nokMsg;
      }catch(Exception e){
        // Any failure refuses the payment, such as a missing threshold property, an unparsable
        // amount or a short stored date.
        lControl = "NOK|1|1|Limit cannot be verified.";
        logger.error(e, e);
      }
      return lControl;
    }
}
