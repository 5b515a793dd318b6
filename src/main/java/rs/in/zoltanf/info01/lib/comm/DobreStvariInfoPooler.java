/*
 * Logs in to a web account with form credentials, fetches the account status as JSON-wrapped HTML,
 * logs out and rebuilds the local overview table from the parsed page. A caller sets context and
 * the public fields, then calls DownloadInfo. That method checks connectivity and inputs and sends
 * all requests through one client, so the login session carries over to the status and logout
 * requests. It shuts the client down before any database work. Failures reach the caller as this
 * package's exceptions for no connection, missing parameters or a rejected login. Rows are
 * replaced inside one transaction, so an exception thrown there leaves the old rows.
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
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rs.in.zoltanf.info01.lib.DBAdapter;

public class DobreStvariInfoPooler
{
	/**
	 * Log tag, and a prefix put in front of most messages from this class.
	 */
	private final String tag = "Info 01";
	private final String lp = "DobreStvariInfoPooler::";
		
	/**
	 * Must be set before DownloadInfo; it is used for the connectivity check and to open the
	 * database.
	 */
	public Context context;
	public String authEmail = "";
	public String authPassword = "";
	/**
	 * Debug output prints every response line and the cleaned page, account values included.
	 */
	public Boolean enableInfoMessages = true;
	/**
	 * Chooses https or http for the status and logout requests; the login post uses its own fixed
	 * address.
	 */
	public Boolean useSSL = true;
	public Boolean enableDebugMessages = false;
	
			
	/**
	 * Returns true only when active network info exists and reports connected; null info counts as
	 * offline.
	 */
	private boolean deviceIsOnline() 
	{
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
				return true;
				}
		return false;
	}
	
	/**
	 * The connection manager is thread-safe, registers http on port 80 and https on 443 with
	 * hostname checking, and uses HTTP/1.1 with UTF-8 content. If any setup step throws, a default
	 * client is returned.
	 */
	public HttpClient getNewHttpClient() 
	{
		//Client that checks the site's certificate and host name
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
	

	/**
	 * Trimmed credentials are written back to the fields. The steps run in a fixed order: login,
	 * status fetch, logout, client shutdown, then database work.
	 */
	public void DownloadInfo() throws Exception 
	{
		
		if(enableInfoMessages) Log.i(tag, lp+"Begin of DownloadInfo()");
		
		
		//Clean up given strings
		authEmail = authEmail.trim();
		authPassword = authPassword.trim();
		
		//Check for online
		if (deviceIsOnline() == false)
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]");
		
		//Check input params
		if(authEmail.equalsIgnoreCase("")) {			
			// The bracketed codes let a caller tell a missing email (1001) from a missing password
			// (1002).
			throw new TPIPE_MissingParams_Exception("[TPIPE1001]");
		} 
		if(authPassword.equalsIgnoreCase("")) {	
			throw new TPIPE_MissingParams_Exception("[TPIPE1002]");
		}
		
		//Check for SSL
		String urlProtocol;
		if (useSSL) {
			urlProtocol = "https://";
		} else {
			urlProtocol = "http://";
		} 
		
		//Show notification
		if(useSSL == false && enableInfoMessages) Log.i(tag,lp+"UseSSL is false.");

        // One client serves every request, so cookies set by the login go with the later requests.
        HttpClient httpclient = getNewHttpClient(); 
		HttpPost httppost = new HttpPost("https://www.dobrestvari.rs/login.php");
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		
		
		// Form fields are sent URL-encoded as UTF-8.
		nvps.add(new BasicNameValuePair("login_attempt", "1"));
		nvps.add(new BasicNameValuePair("j_username", authEmail));		
		nvps.add(new BasicNameValuePair("j_password", authPassword));
		
		httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				
		//**********
		//Execute the httppost object
		//**********
		HttpResponse response = null;
		
		// Network failures of the login post become the no-connection exception with code 1000. A
		// SocketException is mapped only when its message mentions a timeout or no route to host;
		// otherwise it is rethrown unchanged. IOException comes last because the earlier types
		// extend it.
		try {
			response = httpclient.execute(httppost);
		} catch (ConnectException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: " + e.getMessage());
		} catch (ConnectTimeoutException te) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: Connection Timeout");
		} catch (SocketException e) {
		 	if (e.getMessage().contains("operation timed out"))
				throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: " + e.getMessage());
			else if (e.getMessage().contains("No route to host"))
				throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: " + e.getMessage());
			else
				throw e;
		} catch (UnknownHostException uhe) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: Unknown Host Exception: " + uhe.getMessage());
		} catch (SSLException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: " + e.getMessage());
		} catch (IOException e) {
			throw new TPIPE_NoActiveInternetConnection_Exception("[TPIPE1000]: " + e.getMessage());
		}
		
		//**********
		//Get the entity and content stream
		//**********
		HttpEntity entity = response.getEntity();
				
		if(enableInfoMessages) Log.i(tag, lp+"Login form post: " + response.getStatusLine());
		// Only the login's session effect is needed; consuming the body frees the connection for
		// the next request.
		if (entity != null) entity.consumeContent();
		
	//*********************************************************************************************************************************************************************************
	//Get stanje
	HttpPost httppost_stanje = new HttpPost(urlProtocol + "www.dobrestvari.rs/service.php?service=MY_ACCOUNT_TELBOX&method=getAccountInfo&params[test]=test&format=json");
	
	// Errors from this request are not remapped, so they reach the caller as thrown.
	response = httpclient.execute(httppost_stanje);
	
	if(enableInfoMessages) Log.i(tag, lp+"Stanje get: " + response.getStatusLine());
	if (entity != null) entity.consumeContent();

	//		*****************************************************
	//		Get the response entity
	//		*****************************************************
	//		Save stanje page
	
	
	BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	
	String line = "";
    StringBuffer sb = new StringBuffer("");
    String NL = System.getProperty("line.separator");
    while (true) {
        line = in.readLine();
        
        if (line == null) break;
        
        sb.append(line + NL);
        
        if(enableDebugMessages) Log.d(tag, lp+line);
    }
    
	in.close();


	String page = sb.toString();
	
	if(enableInfoMessages) Log.i(tag, lp+"Page length: " + page.length() + " bytes.");
	
	//A service fault response means the login has failed
	if (page.contains("\"status\":\"SERVICE_FAULT\"")) {
		throw new TPIPE_AuthenticationError_Exception("[TPIPE1003]");
		}

	
	//-- Unescape the JSON encoded HTML
	page = page.replace("\\t", "   ").replace("\\/", "/").replace("\\r", "");
	
	//-- Turn escaped \n into real line breaks, unescape quotes
	
	page = page.replace("\\n", "\n").replace("\\\"", "\"");
	
	page = page.replace("\\u0161", "š");
	page = page.replace("\\u010d", "č");
	page = page.replace("\\u017e", "ž");
	page = page.replace("\\u0107", "ć");
	
	//Cut out the HTML part of the response
	int startPos = page.indexOf(":{\"HTML\":\"");
	// Example: for …:{"HTML":"<b>x</b>"},"format"… the cut starts after the 10-character start
	// marker and ends before the end marker, leaving <b>x</b>. If either marker is missing, the
	// whole unescaped response is parsed.
	int endPos = page.indexOf("\"},\"format\"");
	
	if (startPos != -1 && endPos != -1)
		page = page.substring(startPos + ":{\"HTML\":\"".length(), endPos);
		
	
	if (enableDebugMessages) {
	Log.d(tag, "Start pos " + startPos);
	Log.d(tag, "End pos " + endPos);

	Log.d(tag, "Cleaned up page:");
	String[] lines = page.split("\\n");
	
	for (int i = 0; i < lines.length; i++) {
		Log.d(tag, lines[i]);
	}
	
	 
	}
	
	//***************************************************************************************************************************************	
	
	//Get the Jsoup document - this will be used for extracting the data
	Document doc = Jsoup.parse(page);
		

	
	//*******************
	//Logout
	//*******************

	try {
		
		// Logout failures are only logged, since the page is already parsed and the run can
		// finish.
		HttpGet httpget_logout = new HttpGet(urlProtocol + "www.dobrestvari.rs/index.php?action=logout");
		HttpResponse response1 = httpclient.execute(httpget_logout);
		HttpEntity entity1 = response1.getEntity();
		
		if(enableInfoMessages) Log.i(tag, lp+"Logout get: " + response1.getStatusLine());
		if (entity1 != null) entity1.consumeContent();
	}  catch (Exception e) {
		Log.e(tag, lp+e.getMessage());
		Log.e(tag, lp+"Logout operation has failed, but we will continue anyway...");
	}
	
	// When HttpClient instance is no longer needed, shut down the connection manager to ensure  
	// immediate deallocation of all system resources  
	httpclient.getConnectionManager().shutdown(); 

	
	//Open the database
	DBAdapter db = new DBAdapter(context);
	// The client is already shut down, so no network work overlaps the transaction.
	db.open();
	
	//Process information and save it to the db file within one SQL transaction
	if(enableInfoMessages) Log.i(tag, lp+"Begin of actual data processing.");
	// setTransactionSuccessful is reached only if every step below completes; endTransaction in
	// finally then commits, or rolls back after an exception, and the database is closed either
	// way.
	db.db.beginTransaction();
	
	try {
		
		// Old rows go first, so the table holds only this run's values.
		db.deleteOverviewInfoList();
		
		
		// oiSeq is the next free sort position and oiQSort the one given to the row being
		// inserted. Example: user row 1, tariff row 2 if found, charge row 3, category header 4;
		// without a tariff row, the charge row takes 2.
		Integer oiSeq = 1;
		Integer oiQSort = oiSeq;
		
		//Parse parameters
		String userStr;
		
		// Shows the part of the email before the first '@', or the whole value if it has none.
		if (authEmail.contains("@"))
			userStr = authEmail.substring(0, authEmail.indexOf("@"));
		else
			userStr = authEmail;
		
		oiSeq++;
		
		db.insertOverviewInfo("USR", userStr, oiQSort, "USR", "");	
		
		try {
			// Takes the first child of the first element whose own text holds the label. If the
			// label or child is absent, the exception is swallowed and no row or sort position is
			// used.
			String tarifniPaket = doc.getElementsContainingOwnText("Tarifni paket").first().child(0).text();
			oiQSort = oiSeq;
			oiSeq++;
			
			db.insertOverviewInfo("Tarifni paket", tarifniPaket, oiQSort, "Tarifni paket", "TAR", "", 1);					
			
		} catch (Exception e) {}
		
		
		try {
			// Same lookup as above, but it takes the second child and appends the currency suffix.
			Element trenZaduVal = doc.getElementsContainingOwnText("Trenutno zaduženje bez").first().child(1);
			String trenZadu = trenZaduVal.text() + " din.";
			oiQSort = oiSeq;
			oiSeq++;
			
			db.insertOverviewInfo("Trenutno zaduženje", trenZadu, oiQSort, "Trenutno zaduženje", "ZAD", "", 1);
		} catch (Exception e) {}
			
			
		
		oiQSort = oiSeq;
		oiSeq++;
	
		db.insertOverviewInfo("TRENUTNO STANJE NA VAŠEM BROJU", "", oiQSort, "CAT", "");
		
		// Only object elements whose type attribute is empty or absent are read; each is expected
		// to hold a flashvars param carrying an &-separated key=value list.
		for (Element obj : doc.getElementsByTag("object")) {
			
			if ("".equals(obj.attr("type"))) {
			
			String finalName = "";
			String finalValue = "";
			
			Elements counterVal = obj.getElementsByAttributeValue("Name", "flashvars");
			// '+' becomes a space and the escaped en dash a hyphen before splitting.
			String targetVal = counterVal.attr("value").replace("+", " ").replace("\\u2013", "-");
			
			//Parse the flashvars key=value pairs
			String[] targetValSplit  = targetVal.split("&");
			
			// Any pair containing "val" sets the value and any containing "tekst" sets the name,
			// taking the text after the first '=' (the whole pair if there is none); later matches
			// overwrite earlier ones. Example: tekst=SMS&val=50 gives name "SMS" and value "50".
			for (int i = 0; i < targetValSplit.length; i++) {
				if(targetValSplit[i].contains("val"))
					finalValue = targetValSplit[i].substring(targetValSplit[i].indexOf("=")+1);
				
				if(targetValSplit[i].contains("tekst"))
					finalName = targetValSplit[i].substring(targetValSplit[i].indexOf("=")+1);
			}
			
			
			// The trailing space lets the checks below match a unit such as "SMS " or "MIN " at
			// the end of the name; trim removes it later.
			finalName += " ";
			
			//Master Data surgery
			if (finalName.contains("SMS ")) {
				finalName = finalName.replace("MSG.", "");
				finalName = finalName.replace("SMS", "SMS poruke");
			}
			
			if (finalName.contains("MIN u Telenor")) {
				finalName =finalName.replace("MIN ", "MINUTI ");
				// A trailing two-digit decimal part is dropped from the minute count, e.g.
				// "120.00" becomes "120 min.".
				finalValue = finalValue.replaceAll("\\.\\d\\d$", "");
				finalValue += " min."; 
			}
			
			if (finalName.contains("MIN ")) {
				finalName =finalName.replace("MIN ", "MINUTI u nac. saobraćaju ");
				finalValue = finalValue.replaceAll("\\.\\d\\d$", "");
				finalValue += " min."; 
			}
			
			// Data counts get " MB" appended, and the unit label in the name becomes "Internet".
			if (finalName.contains("MB ")) {
				finalName =finalName.replace("MB ", "Internet ");
				finalName = finalName.replace("MBYTE.", "MB");
				finalValue += " MB";
			}
			
			if (finalName.contains("Internet saobraćaj")) {
					
				finalValue += " MB";
			}
			
			
			// Both spellings are lowered first so that the check below catches either one.
			finalName = finalName.replace("Preneto", "preneto").trim();
			
			//Name clean up for "preneto" entries
			if (finalName.contains("preneto")) {
				
				// Example: "SMS poruke - preneto 10.00" becomes "SMS poruke (preneto 10.00)", and
				// the regex below trims it to "SMS poruke (preneto 10)".
				finalName = finalName.replace(" - ", " ");
				finalName = finalName.replace("preneto", "(preneto");
				finalName += ")";
				finalName = finalName.replace("MIN.", "min.");
				
				
				finalName = finalName.replaceAll("\\.\\d\\d\\)$", ")");
			}
			
			
			// With the carried-over suffix removed, such a row shares its sequence name with its
			// base row, e.g. "SMS poruke".
			String finalSeqName = finalName.trim();
			
			//Cut the "(preneto...)" suffix from the sequence name
			if (finalSeqName.contains("(preneto"))
				finalSeqName = finalSeqName.substring(0, finalSeqName.indexOf("(preneto")).trim();
			
			// Rows with an empty name or value are skipped and use no sort position.
			if (finalName.length() > 0 && finalValue.length() > 0) {
				oiQSort = oiSeq;
				oiSeq++;
				
				db.insertOverviewInfo(finalName, finalValue, oiQSort, finalSeqName, "", "", 1);
			}
			
			}
		}
			
			
		if(enableInfoMessages) Log.i(tag, lp+"End of actual data processing, commiting data...");
		
		//Commit the transaction!
		db.db.setTransactionSuccessful();
		
	}
	finally {
		//Close the transaction
		db.db.endTransaction();	
		db.close();
	} 
	
	if(enableInfoMessages) Log.i(tag, lp+"End of DownloadInfo()");
}
	
}
