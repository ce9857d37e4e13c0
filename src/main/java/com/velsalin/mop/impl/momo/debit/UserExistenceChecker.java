/*
 * Builds the USSD menu that lets a caller pick a saved account to pay from. It parses the dialled
 * shortcode into app and bank code, loads every qr_users row registered to the caller's phone for
 * that app, and maps each record to a confirmation line. Each key is the pipe-delimited record
 * "acct|bank|d_cumm|m_cumm|modified", the same shape CreateOrVasUser splits from OLDUSERACCT. A
 * fixed "ADDNEWACCT_FIDJ_2" entry offers adding a new account.
 */
package com.velsalin.mop.impl.momo.debit;

import com.velsalin.mop.impl.momo.util.DataPipe;
import com.velsalin.mop.impl.momo.util.Utils;
import com.lorvedor.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class UserExistenceChecker extends UssdActionClassInterface {

	static Logger logger = new UserExistenceChecker().doLog();
	private Logger doLog() {
		return getLogger("momo");
	}

    @Override
    public TreeMap<String, String> processIntermediateAction(String jsonData) {

        logger.info("UserExistenceChecker:::Request>>>"+jsonData);
        TreeMap<String, String> result = new TreeMap<String, String>();
        try {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(jsonData, Map.class);
            // Only the part of MSISDN before a literal "***" is used as the phone number.
            String msisdn = params.get("MSISDN").split(Pattern.quote("***"))[0];
            String shortcode = params.get("SHORTCODE");
            int lastStar = shortcode.lastIndexOf("*");
            String amt = shortcode.substring(lastStar+1).replaceAll("#", "").replaceAll("%23", "");
            // Same shortcode split as the debit step: "*123*45*1*50#" gives app "*123*45", bank
            // code "45" and amount "50".
            String[] parts = params.get("SHORTCODE").substring(1).replaceAll("#", "").replaceAll("%23", "").split(Pattern.quote("*"));
            String app = "*"+parts[0] + "*"+parts[1];
            String dialBankCode = parts[1];
            logger.info("-> App:"+app + " - BankCode:"+dialBankCode);

            ArrayList<String> users = checkCustExist(msisdn, app);
            // The template is filled with the amount, the unmasked phone and the bank name from
            // BCODE_<dialled code>; <ACCT> is filled per account below.
            String info = Utils.prop.getProperty("QR"+app+"_MOMOD_CONFIRM_MSG").replaceAll("<AMT>", amt).
            replaceAll("<MOBILE>", msisdn).replaceAll("<BANKCODE>", Utils.prop.getProperty("BCODE_"+dialBankCode));
            if(users != null && users.size() > 0){
              for(int i = 0; i < users.size(); i++){
                String acct = users.get(i);
                logger.info("-> User Standing ---------------> "+acct);
                String custDetails[] = acct.split("[|]");
                String act2 = custDetails[0];
                // A TreeMap orders its keys as strings, so the menu follows the record text rather
                // than the database order.
                result.put(acct, info.replaceAll("<ACCT>", Utils.mask(act2, 2)));
              }
            }
            //Add the new account option
            result.put("ADDNEWACCT_FIDJ_"+2, "Type Option No To Add A New Account");
        } catch (Exception e) {
            logger.error(e, e);
        }

        return result;
    }

    /**
     * Matches rows by the phone's Utils.secor value in mode 1 and passes x_sid through Utils.secor
     * in mode 0 as the first field. Returns an empty list, never null, when nothing matches or the
     * query fails.
     */
    private ArrayList<String> checkCustExist(String phoneNo, String app){
      Connection con = null;
  		PreparedStatement ps = null;
  		ResultSet rs = null;
  		ArrayList<String> rcds = new ArrayList<String>();
  		try {
        DataSource ds = DataPipe.setupDataSource("QR");
  			con = ds.getConnection();
        String sql =  "select x_sid, bank, d_cumm, m_cumm, modified from qr_users where y_sid = ? and app = ?";
  			ps = con.prepareStatement(sql);
  			ps.setString(1, Utils.secor(phoneNo, 1));
  			ps.setString(2, app);
  			rs = ps.executeQuery();
  			while (rs.next()) {
  				rcds.add(Utils.secor(rs.getString(1), 0)+"|"+rs.getString(2)+"|"+rs.getString(3)+"|"+rs.getString(4)+"|" +rs.getString(5));
          logger.info("checkCustExist::Record "+ Utils.mask(phoneNo,1) + " on app "+app+" Exist");
  			}
  		}catch (Exception e){
        logger.error(e, e);
      }finally {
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
  		return rcds;
    }
}
