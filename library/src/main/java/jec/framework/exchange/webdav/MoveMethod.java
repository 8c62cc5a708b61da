package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import jec.framework.support.XmlUtils;
import jec.httpclient.HttpConnection;
import jec.httpclient.HttpException;
import jec.httpclient.HttpState;
import jec.utils.AppLogger;
import jec.utils.LicenseFileReader;
import jec.utils.TextUtils;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
<?xml version='1.0'?>
	<D:move xmlns:D="DAV:">
		<D:target><D:href>/dest</D:href></D:target>
	</D:move>
*/

public class MoveMethod extends XMLResponseMethodBase {

    /**
     * targetUrl is the source URL, placed in the body's D:href. destinationUrl travels in the
     * destination header.
     */
    private String targetUrl, destinationUrl, refererUrl;
    int _response;
    /**
     * With the defaults, readResponse stops waiting after 42 sleeps of 50 ms, about 2.1 s, and
     * then reads the body.
     */
    private int _timeoutSeconds = 2;  //in seconds 
    private int _pollInterval = 50; //in milliseconds
    
	public MoveMethod(String host, String sourceUrl, String destinationUrl) {
		super(sourceUrl);
		this.targetUrl = sourceUrl;
		this.destinationUrl = destinationUrl;
		refererUrl = host + "/?cmd=contents";
		_response = -1;
	}
	
	public String getName() {
        return "BMOVE";
    }
	
    public String generateRequestBody() {

    	// The URL is inserted without XML escaping, so any & or < in it must already be escaped.
    	String xml = "<?xml version='1.0'?><D:move xmlns:D='DAV:'><D:target><D:href>" + targetUrl + "</D:href></D:target></D:move>";
    	
    	
    	AppLogger.getLogger().debug("xmlString: " + xml);
    	
        return  xml;
    }

    public void addRequestHeaders(HttpState state, HttpConnection conn)
    throws IOException, HttpException {
        //add headers to this request
        if (getRequestHeader("Content-Type") == null) {
            super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        }
        AppLogger.getLogger().debug("destination: " + destinationUrl);
    	super.setRequestHeader("destination", destinationUrl);

    	AppLogger.getLogger().debug("Referer: " + refererUrl);
    	super.addRequestHeader("Referer", refererUrl);
    	
        // Overwrite "f" asks the server not to replace an existing destination, per the WebDAV
        // Overwrite header.
        super.addRequestHeader("overwrite", "f");
		super.addRequestHeader("translate", "f");
		super.addRequestHeader("allow-rename", "t");
       
        super.addRequestHeaders(state, conn);
    }

    public void parseResponse(InputStream is, HttpState state,
            HttpConnection conn) throws IOException, HttpException {

    	try {
	    	_response = this.getStatusLine().getStatusCode();

	    	// Only 409, 207 and 403 have their body read. Then _response becomes the code in the
	    	// body's a:status, and every other code, or a body without a status, keeps the HTTP status.
	    	if (_response == 409 || _response == 207 || _response == 403) {
	    		readResponse(is);
	    	} 
    	} catch (IOException e) {
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    
    private void readResponse(InputStream is) throws IOException {		
		int respSize = -1;
		int totalTimeWaited = 0;
		
		//wait for the response body to become available
		while (is.available() == 0) {
			try {
				Thread.sleep(_pollInterval);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			// On timeout, the whole body is read all the same, to its end.
			if (totalTimeWaited > (_timeoutSeconds * 1000)) {
				readStatus(LicenseFileReader.readStream(is).trim());
				return;
			}
			totalTimeWaited += _pollInterval;
			AppLogger.getLogger().debug("sleeping " + _pollInterval +"ms wating for response input to be availible.");
		}				
		
		// The whole body is read, to its end, whatever is available at this moment.
		respSize = is.available();					
		AppLogger.getLogger().debug("=========== response size: " + respSize + "================");
		
		readStatus(LicenseFileReader.readStream(is));
    }

	/**
	 * The a:status of the body, when there is one, becomes the status; otherwise the HTTP status stays.
	 */
	private void readStatus(String responseXML) {
		AppLogger.getLogger().debug("responseXML: " + responseXML);
	
		String nodeTxt = null;
		try {
			Element responseBodyDoc = XmlUtils.parseXml(responseXML);
			Node statusNode = XmlUtils.findNode(responseBodyDoc, "a:status");
			AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
			nodeTxt = statusNode.getTextContent();
		} catch (Throwable ex){
			AppLogger.getLogger().warn(ex.getMessage());
			AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
			int indxS = responseXML.lastIndexOf("<a:status>");
			int indxE = responseXML.lastIndexOf("</a:status>");
			if (indxS >= 0 && indxE > indxS) nodeTxt = responseXML.substring(indxS,indxE);
		}

		AppLogger.getLogger().debug("node:" + nodeTxt);
		int responseCode = TextUtils.parseStatusCode(nodeTxt);
		if (responseCode != -1) _response = responseCode;
		AppLogger.getLogger().debug("code:" + responseCode);
    }
 
	public int getStatusCode() {
		return _response;
	}
    
	/**
	 * The value is in seconds, and it is multiplied by 1000 against the milliseconds waited.
	 */
	public void setTimeoutSeconds(int timeoutSeconds) {
		 _timeoutSeconds = timeoutSeconds;
	}

	/**
	 * The value is in milliseconds per sleep, and it is also the step added to the total wait.
	 */
	public void setPollInterval(int pollInterval) {
		_pollInterval = pollInterval;
	}


	/**
	 * This runs the substring fallback on a sample multistatus body; nodeTxt becomes
	 * "<a:status>HTTP/1.1 201 Created".
	 */
	public static void main(String[] args) {
    	String responseXML = "<?xml version=\"1.0\"?><a:multistatus xmlns:b=\"http://schemas.microsoft.com/repl/\" xmlns:a=\"DAV:\"><a:response><a:href>http://mail.example/Exchange/sampleuser/INBOX/2893065.eml</a:href><a:location>http://mail.example/Exchange/sampleuser/Deleted%20Items/2893065.eml</a:location><a:status>HTTP/1.1 201 Created</a:status><b:resourcetag>rt:f5acb00a38b5064f90af0f3892249396000000034904f5acb00a38b5064f90af0f3892249396000000034b06</b:resourcetag><b:repl-uid>rid:f5acb00a38b5064f90af0f3892249396000000034904</b:repl-uid></a:response></a:multistatus>";
    	
		int responseCode = -1;
		int indxS = responseXML.lastIndexOf("<a:status>");
		int indxE = responseXML.lastIndexOf("</a:status>");
		String nodeTxt = responseXML.substring(indxS,indxE);

		responseCode = TextUtils.parseStatusCode(nodeTxt);
		
		System.out.println("_responseCode: " + responseCode);
    }

}
