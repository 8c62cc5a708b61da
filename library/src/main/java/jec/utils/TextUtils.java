package jec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import jec.framework.support.ExchangeHelper;
import jec.httpclient.URIException;

public class TextUtils {

	public static String extractBody(String str) {
		String returnStr = str;

		int startIndex = str.indexOf("<BODY");
		if (startIndex < 0) {
			startIndex = str.indexOf("<body");
		}
		if (startIndex < 0) {
			return returnStr;
		}
		startIndex = startIndex + 5;

		int endIndex = str.indexOf("</BODY>");
		if (endIndex < 0) {
			endIndex = str.indexOf("</body>");
		}

		if (endIndex < 0) {
			returnStr = str.substring(startIndex).trim();
		} else {
			returnStr = str.substring(startIndex, endIndex).trim();
		}

		// remove the body start tag:
		returnStr = returnStr.replaceFirst("[^>]*?>", "");

		// a lone line break counts as an empty body
		if (returnStr.equalsIgnoreCase("<br>")) {
			returnStr = "";
		}

		return returnStr;
	}

	/**
	 * The part of an HTML mail inside its body tag, its links opening a new window.
	 */
	public static String cleanHtml(String html) {
		return stripTargetAttributes(extractBody(html));
	}

	/**
	 * The subject as one header line: line breaks and other control characters become spaces.
	 * PropPatchMethod escapes it for XML.
	 */
	public static String encodeSubject(String subject) {
		return subject.replaceAll("\\p{Cntrl}", " ");
	}

	/**
	 * An item's bare, unescaped name from its id or URL: no folder path, no ".eml".
	 */
	public static String normalizeEmailId(String emailId) {
		String name = ExchangeHelper.getUniqueId(emailId);
		try {
			return ExchangeHelper.decodeUrl(name);
		} catch (URIException e) {
			return name;
		}
	}

	public static String stripTargetAttributes(String str) {
		return str.replaceAll("target=[\"'_a-zA-Z]*>", ">").replaceAll(
				"target=[\"'_a-zA-Z]* ", " ").replaceAll("<[aA] ",
				"<a target=\"_blank\" ");
	}

	/**
	 * 
	 * @param str
	 * @return Returns empty string if str is a null
	 */
	public static String nullToEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	/**
	 * Parse status code from HTTP status line.
	 * 
	 * @param statusLine
	 * @return -1 if parse error
	 */
	public static int parseStatusCode(String statusLine) {
		int statusCode = -1;
		if (statusLine != null) {
			String[] statusLineParts = statusLine.split(" ");
			try {
				statusCode = Integer.parseInt(statusLineParts[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				statusCode = -1;
			}
		}
		return statusCode;
	}

	public static String booleanToString(boolean b) {
		if (b) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Gets the substring before the first occurrence of a separator. The
	 * separator is not returned.
	 * 
	 * A null string input will return null. An empty ("") string input will
	 * return the empty string. A null separator will return the input string.
	 * If nothing is found, the string input is returned.
	 * 
	 * <pre>
	 * substringBefore(null, *)      = null
	 * substringBefore(&quot;&quot;, *)        = &quot;&quot;
	 * substringBefore(&quot;abc&quot;, &quot;a&quot;)   = &quot;&quot;
	 * substringBefore(&quot;abcba&quot;, &quot;b&quot;) = &quot;a&quot;
	 * substringBefore(&quot;abc&quot;, &quot;c&quot;)   = &quot;ab&quot;
	 * substringBefore(&quot;abc&quot;, &quot;d&quot;)   = &quot;abc&quot;
	 * substringBefore(&quot;abc&quot;, &quot;&quot;)    = &quot;&quot;
	 * substringBefore(&quot;abc&quot;, null)  = &quot;abc&quot;
	 * </pre>
	 * 
	 * @param str
	 *            the String to get a substring from, may be null
	 * @param separator
	 *            the String to search for, may be null
	 * @return the substring before the first occurrence of the separator, null
	 *         if null String input
	 */
	public static String substringBefore(String str, String separator) {
		if (str == null || separator == null || str.length() == 0) {
			return str;
		}
		if (separator.length() == 0) {
			return "";
		}
		int pos = str.indexOf(separator);
		if (pos == -1) {
			return str;
		}
		return str.substring(0, pos);
	}

	/**
	 * Gets the substring after the first occurrence of a separator. The
	 * separator is not returned.
	 * 
	 * A null string input will return null. An empty ("") string input will
	 * return the empty string. A null separator will return the empty string if
	 * the input string is not null.
	 * 
	 * If nothing is found, the empty string is returned.
	 * 
	 * <pre>
	 * substringAfter(null, *)      = null
	 * substringAfter(&quot;&quot;, *)        = &quot;&quot;
	 * substringAfter(*, null)      = &quot;&quot;
	 * substringAfter(&quot;abc&quot;, &quot;a&quot;)   = &quot;bc&quot;
	 * substringAfter(&quot;abcba&quot;, &quot;b&quot;) = &quot;cba&quot;
	 * substringAfter(&quot;abc&quot;, &quot;c&quot;)   = &quot;&quot;
	 * substringAfter(&quot;abc&quot;, &quot;d&quot;)   = &quot;&quot;
	 * substringAfter(&quot;abc&quot;, &quot;&quot;)    = &quot;abc&quot;
	 * </pre>
	 * 
	 * @param str
	 *            the String to get a substring from, may be null
	 * @param separator
	 *            the String to search for, may be null
	 * @return the substring after the first occurrence of the separator,
	 *         <code>null</code> if null String input
	 */
	public static String substringAfter(String str, String separator) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (separator == null) {
			return "";
		}
		int pos = str.indexOf(separator);
		if (pos == -1) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	/**
	 * Gets the substring before the last occurrence of a separator. The
	 * separator is not returned.
	 * 
	 * A null string input will return null. An empty ("") string input will
	 * return the empty string. An empty or null separator will return the input
	 * string.
	 * 
	 * If nothing is found, the string input is returned.
	 * 
	 * <pre>
	 * substringBeforeLast(null, *)      = null
	 * substringBeforeLast(&quot;&quot;, *)        = &quot;&quot;
	 * substringBeforeLast(&quot;abcba&quot;, &quot;b&quot;) = &quot;abc&quot;
	 * substringBeforeLast(&quot;abc&quot;, &quot;c&quot;)   = &quot;ab&quot;
	 * substringBeforeLast(&quot;a&quot;, &quot;a&quot;)     = &quot;&quot;
	 * substringBeforeLast(&quot;a&quot;, &quot;z&quot;)     = &quot;a&quot;
	 * substringBeforeLast(&quot;a&quot;, null)    = &quot;a&quot;
	 * substringBeforeLast(&quot;a&quot;, &quot;&quot;)      = &quot;a&quot;
	 * </pre>
	 * 
	 * @param str
	 *            the String to get a substring from, may be null
	 * @param separator
	 *            the String to search for, may be null
	 * @return the substring before the last occurrence of the separator, null
	 *         if null String input
	 */
	public static String substringBeforeLast(String str, String separator) {
		if (str == null || separator == null || str.length() == 0
				|| separator.length() == 0) {
			return str;
		}
		int pos = str.lastIndexOf(separator);
		if (pos == -1) {
			return str;
		}
		return str.substring(0, pos);
	}

	/**
	 * Gets the substring after the last occurrence of a separator. The
	 * separator is not returned.
	 * 
	 * A null string input will return null. An empty ("") string input will
	 * return the empty string. An empty or null separator will return the empty
	 * string if the input string is not null.
	 * 
	 * If nothing is found, the empty string is returned.
	 * 
	 * <pre>
	 * substringAfterLast(null, *)      = null
	 * substringAfterLast(&quot;&quot;, *)        = &quot;&quot;
	 * substringAfterLast(*, &quot;&quot;)       = &quot;&quot;
	 * substringAfterLast(*, null)      = &quot;&quot;
	 * substringAfterLast(&quot;abc&quot;, &quot;a&quot;)   = &quot;bc&quot;
	 * substringAfterLast(&quot;abcba&quot;, &quot;b&quot;) = &quot;a&quot;
	 * substringAfterLast(&quot;abc&quot;, &quot;c&quot;)   = &quot;&quot;
	 * substringAfterLast(&quot;a&quot;, &quot;a&quot;)     = &quot;&quot;
	 * substringAfterLast(&quot;a&quot;, &quot;z&quot;)     = &quot;&quot;
	 * </pre>
	 * 
	 * @param str
	 *            the String to get a substring from, may be null
	 * @param separator
	 *            the String to search for, may be null
	 * @return the substring after the last occurrence of the separator,
	 *         <code>null</code> if null String input
	 */
	public static String substringAfterLast(String str, String separator) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (separator == null || separator.length() == 0) {
			return "";
		}
		int pos = str.lastIndexOf(separator);
		if (pos == -1 || pos == (str.length() - separator.length())) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public String readFileToString(String filePath)
			throws FileNotFoundException, IOException {
		File file = new File(filePath);

		FileInputStream fis = new FileInputStream(file);

		InputStreamReader isr = new InputStreamReader(fis);
		char[] buffer = new char[(int) file.length()];
		int length = 0;
		try {
			int read;
			while (length < buffer.length && (read = isr.read(buffer, length, buffer.length - length)) >= 0) {
				length += read;
			}
		} finally {
		isr.close();
		fis.close();
		}

		return new String(buffer, 0, length);
	}

	/**
	 * Parse a string (such as "john doe" <jd@mail.example>), and return the DisplayName and
	 * EmailAddr parts separately.
	 * 
	 * In the case the string (such as jd@mail.example>), only that will be set in
	 * the
	 * EmailAddr field.
	 * 
	 * Note that two *and only two* results will be returned every time, so use:
	 * <br><code>
	 *  String[] results = parseNameAndEmail("<jd@mail.example>");
	 *  String displayName = results[1];
	 *  String emailAddress = results[0];
	 *  </code>
	 * 
	 * @param displayNameAndEmailStr
	 *            the string containing the DisplayName and EmailAddr of the
	 *            user, in format "John Doe <john.doe@mail.example>" or only
	 *            <john.doe@mail.example >
	 * 
	 * 
	 */
	public static String[] parseNameAndEmail(String displayNameAndEmailStr) {
		String[] results = new String[2];

		if (displayNameAndEmailStr.indexOf("<") < 0) {
			results[0] = displayNameAndEmailStr;
		} else if (displayNameAndEmailStr.startsWith("<")) {
			results[0] = displayNameAndEmailStr.replaceFirst("<", "")
					.replaceFirst(">", "");
		} else {
			String[] displayNameAndAddrStr = displayNameAndEmailStr
					.split("<");
			if (displayNameAndAddrStr.length > 1) {
				String trimmedName = displayNameAndAddrStr[0].trim();
				String nameStr = "";
				if (!trimmedName.equals("")) {
					nameStr = trimmedName.replaceAll("^\"|\"$", "");
				}
				if (trimmedName.startsWith("=?")) {
					try {
						nameStr = MimeUtility.decodeText(trimmedName);
						AppLogger.getLogger().debug("decoding dispaly name,");
						AppLogger.getLogger().debug("nameStr: " + nameStr);
					} catch (UnsupportedEncodingException e) {
						AppLogger.getLogger().warn(
								"can't parse encoded String", e);
					} catch (Throwable e) {
						AppLogger.getLogger().warn(
								"can't parse encoded String. "
										+ "MimeUtility missing, "
										+ "install optional package", e);
					}
				}
				String emailStr = displayNameAndAddrStr[1].substring(0,
						displayNameAndAddrStr[1].length() - 1);
				AppLogger.getLogger().debug("setting nameStr: " + nameStr);
				// TODO: verify name string
				results[1] = nameStr;

				AppLogger.getLogger().debug("setting emailStr: " + emailStr);
				// TODO: verify email address
				results[0] = emailStr;
			} else {
				AppLogger
						.getLogger()
						.warn(
								"could not parse displayNameAndEmailStr: "
										+ displayNameAndEmailStr
										+ " , "
										+ "not updating DisplayName and EmailAddr fields.");
				AppLogger
						.getLogger()
						.warn(
								"Use getDisplayNameAndEmailStr() "
										+ "to get the raw String.");
			}
		}

		return results;
	}

	/**
	 * Returns the part of a URL between "://" and the next slash.
	 * @param url should be http://server_name/other_stuff
	 */
	public static String extractHost(String url){
		int startIndex = url.indexOf("://") + 3;
		int endIndex = url.indexOf("/", startIndex+1);
		return endIndex < 0 ? url.substring(startIndex) : url.substring(startIndex, endIndex);
	}
	
	public static String removeTrailingNull(String originalString) {
		if (originalString.equals("")) {
			return originalString;
		}

		if (originalString.charAt(originalString.length() - 1) == '\u0000') {
			StringBuffer sb = new StringBuffer(originalString);
			sb.deleteCharAt(originalString.length() - 1);
			return sb.toString();
		} else {
			return originalString;
		}
	}
	
	public static String decodeUrlSpaces(String str){
		return str.replaceAll("%20", " ");
	}
	
	public static String encodeFolderName(String str){
		String encodedStr = str;
		if(str.indexOf("%20") > 0){
			AppLogger.getLogger().debug("url :" + str + " already space encoded, doing nothing");
		}else{
			encodedStr = str.replaceAll(" ", "%20");
		}
		
		return encodedStr;
	}
	
	public static String toHexString( byte[] b )
	{
	  final String[] hex = {"0", "1", "2", "3",
	                          "4", "5", "6", "7",
	                          "8", "9", "A", "B",
	                          "C", "D", "E", "F"};

	  String ret = null;
	  if ((b != null) && (b.length > 0))
	  {
	    StringBuffer sb = new StringBuffer(2 * b.length);
	    
	    for ( int i = 0 ; i < b.length ; i++)
	    {
	      // lookup high nibble
	      sb.append(hex[(byte)((byte)(b[i] & 0xf0) >>> 4) & 0x0f]);
	      // lookup low nibble
	      sb.append(hex[(byte)(b[i] & 0x0f)]);
	    }
	    ret = new String(sb);
	  }
	  return ret;
	}

	public static boolean isGuidLike(String key){
		if(key.startsWith("{") && key.endsWith("}") && key.indexOf("-") > 0){
			return true;
		}
		
		return false;
	}
	
	 public static String currentDirectory() {
	        return new File(".").getAbsolutePath();
	    }
	 
	   public static void printCurrentDirectory(String args[]) {        
	        currentDirectory();        
	    }
	  
}
