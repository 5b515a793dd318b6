/*
 * Logs into a web portal with a phone number and password, fetches the account status page, logs
 * out, and stores the page's table rows in the local database. DownloadInfo is the only entry
 * point. The public fields, including context, must be set before calling it: context is used both
 * for the connectivity check and for DBAdapter. One HTTP client carries the session cookie from
 * the login POST to the status and logout GETs. The parsed rows replace the previous overview list
 * inside a single database transaction.
 */
package rs.in.zoltanf.info01.lib.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rs.in.zoltanf.info01.lib.DBAdapter;

public class TelenorPortalInfoPooler {
	public String authPhoneNumber = "";
	public String authPassword = "";
	public Boolean enableDebugMessages = false;
	public Boolean enableInfoMessages = true;
	public Boolean useSSL = true;
	/**
	 * Must be non-null before DownloadInfo, because the connectivity check and the database both
	 * need it.
	 */
	public Context context;
	
	private final String tag       = "Info 01";
	private final String lp        = "PortalInfoPooler::";
	
    /**
     * Returns false when there is no active network (netInfo is null) or when the active one is
     * not connected.
     */
    private boolean deviceIsOnline(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
	
	public void DownloadInfo() throws Exception {
		
		if (enableInfoMessages) Log.i(tag, lp+"Begin of DownloadInfo()");
		// Trimming happens before the empty checks, so a value of only spaces counts as missing.
		authPhoneNumber = authPhoneNumber.trim();
		authPassword = authPassword.trim();
		
		// Check if any internet connection is active
		if (!deviceIsOnline()) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]");
		}
		
		// Parameters check
		if (authPhoneNumber.equalsIgnoreCase("")) throw new TPIPE_MissingParams_Exception("[TPIPE1001]");
		if (authPassword.equalsIgnoreCase("")) throw new TPIPE_MissingParams_Exception("[TPIPE1002]");
		
		// The chosen scheme applies to the status and logout requests; the login URL is fixed.
		String urlProtocol = "";
   		if (useSSL) {
   			urlProtocol = "https://";
   		} else {
   			urlProtocol = "http://";
   		}
		
		if (!useSSL) { if (enableInfoMessages) Log.i(tag, lp+"UseSSL is false."); }
		
		// This single client's cookie store holds the login session, so every later request must
		// go through it.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		// Send login form
		HttpPost httpost = new HttpPost("https://www.telenor.rs/portal/");
		
		List<NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("brtel", authPhoneNumber));
        nvps.add(new BasicNameValuePair("lozinka", authPassword));
        // Both fields are form-encoded as UTF-8 in the POST body.
        httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        
        HttpResponse response;
		// Network failures are turned into the same no-connection exception with code TPIPE1000.
		// ConnectException is a SocketException, and all of these are IOExceptions, so the
		// specific catches must come first or they would never be reached.
		try {
			response = httpclient.execute(httpost);
		} catch (ConnectException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: "+e.getMessage());
		} catch (ConnectTimeoutException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: Connection Timeout");
		} catch (SocketException e) {
			if (e.getMessage().contains("operation timed out")) {
				throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: "+e.getMessage());
			} else if (e.getMessage().contains("No route to host")) {
				throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: "+e.getMessage());
			} else {
				// A SocketException whose message is neither a timeout nor "No route to host" is
				// rethrown unchanged.
				throw e;
			}
		} catch (UnknownHostException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: Unknown Host Exception: "+e.getMessage());
		} catch (SSLException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: "+e.getMessage());
		} catch (IOException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: "+e.getMessage());
		}
        HttpEntity entity = response.getEntity();
        if (enableInfoMessages) Log.i(tag, lp+"Login form post: " + response.getStatusLine());
        // Consuming the body frees the connection so the client can reuse it for the next request.
        if (entity != null) entity.consumeContent();
        if (enableDebugMessages) {
	        Log.d(tag, lp+"Post logon cookies:");
	        // Only cookie names are logged.
	        List<Cookie> cookies = httpclient.getCookieStore().getCookies();
	        if (cookies.isEmpty()) {
	            Log.d(tag, lp+"None");
	        } else {
	            for (int i = 0; i < cookies.size(); i++) {
	                // Only the cookie name is logged, the value is a session secret
	                Log.d(tag, lp+"- " + cookies.get(i).getName());
	            }
	        }
        }
		
		// Actual data download
        HttpGet httpget_stanje = new HttpGet(urlProtocol+"www.telenor.rs/portal/racun/stanjeracuna.php");
		// Unlike the login, failures here are not mapped and propagate as they are.
		response = httpclient.execute(httpget_stanje);
		if (enableInfoMessages) Log.i(tag, lp+"Stanje get: " + response.getStatusLine());
		if (entity != null) entity.consumeContent();

		// The whole page is buffered, with the system line separator restored after each line.
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuffer sb = new StringBuffer("");
		String line = "";
		String NL = System.getProperty("line.separator");
		while ((line = in.readLine()) != null) {
			sb.append(line + NL);
			if (enableDebugMessages) Log.d(tag, lp+line);
		}
		in.close();
		String page = sb.toString();
		if (enableInfoMessages) Log.i(tag, lp+"Page length: "+page.length()+" bytes.");
		Document doc = Jsoup.parse(page);
		// If the body contains this fixed notice, the session was not accepted, so an
		// authentication error is thrown before anything is stored.
		if (doc.body().text().contains("Ovaj deo sajta je samo za registrovane korisnike.")) {
			throw new TPIPE_AuthenticationError_Exception("[TPIPE1003]");
		}
		
		// Logout
		try {
			// The data is already in memory, so a logout failure is only logged.
			HttpGet httpget_logout = new HttpGet(urlProtocol+"www.telenor.rs/portal/logout.php");
			HttpResponse response_logout = httpclient.execute(httpget_logout);
			HttpEntity entity_logout = response_logout.getEntity();
			if (enableInfoMessages) Log.i(tag, lp+"Logout get: " + response_logout.getStatusLine());
			if (entity_logout != null) entity_logout.consumeContent();
		} catch (Exception e) {
			Log.e(tag, lp+e.getMessage());
			Log.e(tag, lp+"Logout operation has failed, but we will continue anyway...");
		}
		
		// Shutdown
		httpclient.getConnectionManager().shutdown();
		
		// Data processing
		DBAdapter db = new DBAdapter(context);
		db.open();
		if (enableInfoMessages) Log.i(tag, lp+"Begin of actual data processing.");
		// If anything throws before setTransactionSuccessful, endTransaction rolls back, and the
		// delete and any inserts are undone, keeping the old list.
		db.db.beginTransaction();
		try {
			db.deleteOverviewInfoList();
			// Gives each stored row its display order. The user row gets 1 when found, and every
			// inserted table row takes the next number.
			Integer oi_seq = 1;
			
			// USER
			try {
				// If the element is missing, the exception is caught and printed, and no row or
				// sequence number is used.
				String userStr = doc.getElementById("_user").text();
				userStr = userStr.replace("Korisnik:", "");
				userStr = userStr.replace("[ Odjavi se ]", "").trim();
				db.insertOverviewInfo("USR", userStr, oi_seq++, "USR", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Elements trList = doc.getElementsByTag("tr");
			// These are declared outside the loop, so a row with no cells or more than three
			// reuses the previous row's texts.
			String td1text = "";
			String td2text = "";
			
			for (Element trItem : trList) {
				String type = "";
				Boolean doInsert = true;
				if (trItem.children().size() == 1) {
					td1text = trItem.child(0).text();
					td2text = "";
				}
				if (trItem.children().size() == 2) {
					td1text = trItem.child(0).text();
					td2text = trItem.child(1).text();
				}
				// With three cells, the second and third are joined with a space, e.g. "100" and
				// "din" become "100 din".
				if (trItem.children().size() == 3) {
					td1text = trItem.child(0).text();
					td2text = trItem.child(1).text();
					td2text += " "+trItem.child(2).text();
				}
				
				// Skip DETALJI
				if (trItem.children().html().contains("id=\"billDetails\"")) {
					doInsert = false;
				}
				if (trItem.children().html().contains("showDetails('billDetails')")) {
					doInsert = false;
				}
				
				// DETALJI processing
				if (trItem.parent().parent().attr("id").equalsIgnoreCase("billDetails")) {
					if (trItem.children().size() == 3) {
						if (trItem.child(1).hasAttr("width")) {
							type = "CAT";
							td1text = "Ra\ufffd?un - "+trItem.child(1).text();
							td2text = "";
						} else {
							td1text = trItem.child(1).text();
							td2text = trItem.child(2).text();
						}
					}
					if (trItem.children().size() == 1) {
						doInsert = false;
					}
				}
				
				if (doInsert) {
					
					td1text = td1text.replace("*", "").trim();
					td2text = td2text.replace("*", "").trim();
					
					// Later rules override earlier ones: for "Tarifni paket" with an empty value,
					// the first rule sets CAT and the third changes it to TAR.
					if ( (!td1text.contains(":")) && (td2text.equals("")) ) type = "CAT";
					if ( (td1text.contains("promocije:")) && (td2text.equals("")) ) type = "CAT";
					if (td1text.toUpperCase().contains("TARIFNI")) type = "TAR";
					
					// Colons are removed only after typing, because the rules above test for them.
					td1text = td1text.replace(":", "").trim();
					// For example, an internet row with the value "250" is stored as "250 MB".
					if (td1text.toUpperCase().contains("INTERNET")) td2text += " MB";
					
					if (enableDebugMessages) {
						Log.d(tag, lp+"-----------------------");
						Log.d(tag, lp+"TD1="+td1text);
						Log.d(tag, lp+"TD2="+td2text);
						Log.d(tag, lp+"TYPE="+type);
						Log.d(tag, lp+"SEQ="+oi_seq);
					}
					db.insertOverviewInfo(td1text, td2text, oi_seq++, type, "");
				}
				
			}
			if (enableInfoMessages) Log.i(tag, lp+"End of actual data processing, commiting data...");
			db.db.setTransactionSuccessful();
		} finally {
			db.db.endTransaction();
			db.close();
		}
		if (enableInfoMessages) Log.i(tag, lp+"End of DownloadInfo()");
	}

}
