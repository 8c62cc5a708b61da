package jec.framework.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jec.httpclient3.Cookie;
import jec.httpclient3.HttpClient;
import jec.httpclient3.HttpException;
import jec.httpclient3.methods.GetMethod;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;

public class FormBasedAuth {

	/**
	 * This posts the logon form, fetches the mailbox page and returns the first BASE href. It
	 * returns null when logon does not answer 302 with a cookie or no href is found. The account is
	 * the system properties jec.fba.username (the user, after any domain and backslash, names the
	 * mailbox) and jec.fba.password.
	 */
	public static String fetchUserRootUrl() {
		// the server's base URL, ending with "/"
		String server = System.getProperty("jec.fba.server", "https://192.168.0.102/");
		String username = System.getProperty("jec.fba.username", "corp.example\\test1");
		String mailbox = username.substring(username.indexOf('\\') + 1);
		AppLogger.getLogger().debug("FBA Authentication start....");
		int response = 0;
		PostMethod postMethod = null;

		postMethod = new PostMethod(
				server + "exchweb/bin/auth/owaauth.dll"); 
		postMethod.addRequestHeader("Referer",
				server + "exchweb/bin/auth/owalogon.asp?url=" + server + "Exchange/" + mailbox + "&reason=0");
		postMethod.addRequestHeader("Keep-Alive", "300");
		postMethod.setRequestHeader("Content-type",
				"application/x-www-form-urlencoded");
		postMethod.addParameter("destination",
				server + "Exchange/" + mailbox);
		postMethod.addParameter("username", username);
		postMethod.addParameter("password", System.getProperty("jec.fba.password", "PASSWORD"));

		HttpClient client = null;

		try {
			client = new HttpClient();
			 // If execution throws, response stays 0 and the 302 check below returns null.
			 response = client.executeMethod(postMethod);
		} catch (HttpException e) {
			System.err.println("HttpException in doFbaAuth():" + e.getMessage());
		} catch (IOException e) {
			System.err.println("IO error in doFbaAuth():" + e.getMessage());
		}

		AppLogger.getLogger().debug("FBA Authentication finished.");

		// a successful logon redirects to the destination
		if (response != 302) {
			AppLogger.getLogger().error(
					"Form based authentication failed. Possibly wrong path");

			return null;
		}

		// retrieve sessionid from the cookie jar
		Cookie[] cookies = client.getState().getCookies();
		if (cookies.length == 0) return null;
		AppLogger.getLogger().debug(
				"cookie[0]: " + cookies[0].getName() + " cookies: " + cookies.length);

		String sessid = cookies[0].getValue();
		// The POST connection is released before the same client issues the GET.
		postMethod.releaseConnection();

		String url = server + "exchange/" + mailbox;

		AppLogger.getLogger().debug("cookies[0]:" + cookies[0].getName());
		String location = null;

		GetMethod getmethod = new GetMethod(url);
		getmethod.addRequestHeader("Referer",
				server + "exchweb/bin/auth/owalogon.asp?url=" + server + "Exchange/" + mailbox + "&reason=0");
		getmethod.addRequestHeader("Keep-Alive", "300");

		getmethod.addRequestHeader("Cookie", "sessionid=" + sessid);

		AppLogger.getLogger().debug("cookies[0]:" + cookies[0].getName());

		try {
			response = client.executeMethod(getmethod);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(getmethod.getResponseBodyAsStream()));
				String line;
				// Reading stops at the first line whose "<BASE" yields a non-empty quoted value.
				while ((line = reader.readLine()) != null) {
					if (line.indexOf("<BASE") >= 0) {
						if ((location = extractBaseUrl(line)) != null) break;
					}
				}
			} catch (IOException ex) {
				System.err.println("Exception in getRootPath");
				ex.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		AppLogger.getLogger().debug("status:" + response);

		getmethod.releaseConnection();
		postMethod.releaseConnection();
		
		return location;
	}

	//Format:
	//<BASE href="https://mail.example/exchange/user/Inbox/">
	//returns the first quoted value after the <BASE tag
	private static String extractBaseUrl(String line){
		String baseUrl = null;
		int startIndx = 0;
		int endIndx = 0;
		startIndx = line.indexOf("<BASE");
		
		if (startIndx >= 0) {
			startIndx = line.indexOf('"', startIndx) + 1;
			endIndx = line.indexOf('"', startIndx);
			if(startIndx < endIndx) {
				baseUrl = line.substring(startIndx,endIndx);
				}
		}	
		
		AppLogger.getLogger().debug("---User url:" + baseUrl);
		return baseUrl;
	}
}
