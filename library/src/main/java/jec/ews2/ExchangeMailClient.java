/*
 * Reads, searches, creates, sends, moves and deletes mail messages in one folder of a mailbox on a
 * WebDAV mail server over HTTP. The constructor and setters store the server URL, mailbox path,
 * credentials and authentication options. Operations that talk to the server directly open their
 * own ExchangeSession through ExchangeHelper.openSession with these values and close it before
 * returning; testConnection, fetchEmailByUrl and the search-request branch of moveEmail hand the
 * work to EmailSearchRequest instead. Searches build an SQL query wrapped in XML from
 * getSearchQueryPrefix, run it as a SearchMethod, then fetch each hit's properties again with the
 * list from addRequestedProperties and turn them into an ExchangeEmailDTO in buildEmailDto. Writes
 * use PropPatch and PUT requests, sends use SendMailMethod, and moves go through the private move
 * helper, with status codes passed to ExchangeHelper.checkStatusCode.
 */
package jec.ews2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import jec.ExchangeConstants;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.framework.support.ExchangeHelper;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.framework.exchange.webdav.SendMailMethod;
import jec.httpclient.HttpClient;
import jec.httpclient.HttpException;
import jec.httpclient.HttpRecoverableException;
import jec.httpclient.URIException;
import jec.httpclient.methods.GetMethod;
import jec.httpclient.methods.PutMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.TextUtils;

import jec.framework.support.ExchangeSession;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.DeleteMethod;
import org.apache.webdav.lib.methods.SearchMethod;

public class ExchangeMailClient {

    /**
     * With these defaults a move waits up to 2 seconds for the reply and reads it every 50
     * milliseconds. Both values are copied onto each MoveMethod in move, so a change affects only
     * later deleteEmail and moveEmail calls.
     */
    private int moveTimeoutSeconds = 2;
    private int movePollInterval = 50;

    private String serverUrl;
    private String mailboxPrefix;
    private String mailboxName;
    private String inboxFolderName;
    private String userName;
    private String password;
    private boolean useSsl;

    /**
     * When true, each fetched message also gets its raw source from getFullEmailFromUrl stored as
     * the DTO's email string; when false that string is set to null.
     */
    private boolean fetchFullEmail = false;
    private String sessionKey;

    /**
     * domain, owaAuthPath, formAuth and trustedAuth are only passed on to
     * ExchangeHelper.openSession, apart from domain being logged as masked text; none of them
     * changes how URLs or queries are built here.
     */
    private String domain = null;
    private String owaAuthPath = "/exchweb/bin/auth/owaauth.dll";
    private boolean formAuth = false;
    /**
     * Only searchEmails reads unreadOnly, adding a read = False condition to its query;
     * getEmailByUid and the URL lookups ignore it.
     */
    private boolean unreadOnly = false;
    private boolean trustedAuth = false;

    /**
     * In deleteEmail, true always takes the move-to-deleted-folder path, even for another user's
     * mailbox, and stops a 401 from that move being retried as a DELETE.
     */
    protected boolean forceDelete = false;

    /**
     * Folder under the mailbox that deleteEmail moves messages into. It is passed through
     * TextUtils.encodeFolderName, so callers give the plain name, spaces included.
     */
    private String deletedFolderName = "Deleted Items";

    public String getDeletedFolderName() {
        return deletedFolderName;
    }

    public void setDeletedFolderName(String pDeletedFolderName) {

        deletedFolderName = pDeletedFolderName;
    }

    public boolean getForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean pForce){
        this.forceDelete = pForce;
    }

    /**
     * Seconds a move waits for the server's reply.
     */
    public void setMoveTimeoutSeconds(int timeoutSeconds) {
        this.moveTimeoutSeconds = timeoutSeconds;
    }

    /**
     * Milliseconds between a move's reads of the server's reply.
     */
    public void setMovePollInterval(int pollInterval) {
        this.movePollInterval = pollInterval;
    }

    /**
     * Stores the values unchecked. URLs are built as serverUrl + prefix + "/" + mailbox, so
     * serverUrl must end where the prefix path begins; server-relative paths are "/" + prefix +
     * "/" + mailbox, so the prefix carries no leading slash. p_folderName is the folder searched
     * and written to, and p_useSSL is passed to openSession and picks the scheme in moveEmail.
     */
    public ExchangeMailClient(String p_url, String p_prefix,String p_mailboxName,String p_folderName,String p_userName,String p_password,boolean p_useSSL) {

        this.serverUrl = p_url;
        this.mailboxPrefix = p_prefix;
        this.mailboxName = p_mailboxName;
        this.inboxFolderName = p_folderName;
        this.userName = p_userName;
        this.password = p_password;
        this.useSsl = p_useSSL;
    }

    /**
     * Leaves every server, mailbox and credential field null; none of this class's setters fills
     * them in.
     */
    public ExchangeMailClient(){

    }

    /**
     * Delegates to searchEmails with only a lower date bound, the sender and recipient filters and
     * a row count. Messages must be received strictly after since, and set entries are compared
     * with lowercased addresses, so they must be lowercase. With range 50 the search sends Range
     * rows=0-49; with range 0 or less no Range header is sent, because fromIndex is -1.
     */
    public ArrayList getEmailsForAddresses(Date since,HashSet senders,HashSet recipients,int range) throws ExchangeGeneralException {

        return searchEmails(since,null,senders,recipients,null,-1,-1,range,null,null);
    }

    /**
     * Builds an EmailSearchRequest from the given host, domain, form-auth path, count and unread
     * flag plus this client's prefix, mailbox, credentials, folder and SSL flag. It logs the
     * settings with the password masked and returns whatever EmailSearchRequest.testConnection
     * returns; no ExchangeSession is opened here.
     */
    public ArrayList testConnection(String p_exchangeHost, String p_domain, String p_fbaPath, int p_count, boolean p_unreadOnly) throws ExchangeGeneralException {

        EmailSearchRequest emailSearchRequest = new EmailSearchRequest(p_exchangeHost,p_domain,this.mailboxPrefix,this.mailboxName,this.userName,this.password,this.inboxFolderName,this.useSsl,p_fbaPath,p_count,p_unreadOnly);

        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("exchangeHost: " + p_exchangeHost);
        AppLogger.getLogger().debug("userName: " + this.userName);
        AppLogger.getLogger().debug("domain: " + p_domain);
        AppLogger.getLogger().debug("password: XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + this.mailboxPrefix);
        AppLogger.getLogger().debug("mailbox: " + this.mailboxName);
        AppLogger.getLogger().debug("inboxFolderName: " + this.inboxFolderName);
        AppLogger.getLogger().debug("fbaPath: " + p_fbaPath);
        AppLogger.getLogger().debug("useSSL: " + this.useSsl );
        AppLogger.getLogger().debug("===========================================================");

        return emailSearchRequest.testConnection();
    }

    /**
     * Hands the URL to an EmailSearchRequest built from it alone; none of this client's fields are
     * used.
     */
    public ExchangeEmailDTO fetchEmailByUrl(String emailUrl) throws ExchangeGeneralException {

        EmailSearchRequest emailSearchRequest = new EmailSearchRequest(emailUrl);


        return emailSearchRequest.fetchEmail();


    }

    /**
     * Removes one message from the configured folder, either by moving it to deletedFolderName or
     * by sending a DELETE, as chosen below. p_sEmailUrlId is the message id without the .EML
     * suffix and is URL-encoded here.
     */
    public void deleteEmail( String p_sEmailUrlId) throws ExchangeGeneralException {


        String sMailboxName = this.mailboxName;

        ExchangeSession session=null;
        try {
            // If the session cannot be opened, the error is logged and rethrown before the try
            // below, so session is never null when the finally block closes it.
            session = ExchangeHelper.openSession(serverUrl, mailboxPrefix, sMailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth, owaAuthPath, domain);
        } catch (ExchangeGeneralException e) {

            AppLogger.getLogger().error(e.getMessage(),e);
            throw e;
        }

        try {

            // Full message URL: the encoded id plus .EML inside the encoded inbox folder. Both the
            // DELETE and the move use it.
            String sEmailUri = this.serverUrl +
                               this.mailboxPrefix + "/" +
                               sMailboxName +
                               "/" + TextUtils.encodeFolderName(this.inboxFolderName) +
                               "/" + ExchangeHelper.encodeUrl(p_sEmailUrlId) +
                               ".EML";

            // The move destination ends with "/", marking it as a folder URL.
            String sUriDstFolder = this.serverUrl +
                                   this.mailboxPrefix + "/" +
                                   sMailboxName + "/" +
                                   TextUtils.encodeFolderName(this.deletedFolderName) + "/";

            // Server-relative source folder path, starting with "/" and holding no server URL; it
            // is MoveMethod's first argument.
            String sSrcFolderPath = "/" + this.mailboxPrefix + "/" +
                                    sMailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName);


            int iStatusCode=-1;


            // another user's mailbox: delete instead of moving to deleted items
            if (!userName.equals(sMailboxName) && !this.forceDelete){
                AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");
                DeleteMethod method = new DeleteMethod(sEmailUri);
                session.getHttpClient().executeMethod(method);
                iStatusCode=method.getStatusCode();
            }
            else{
                // Reached for the user's own mailbox or when forceDelete is set. Example: userName
                // equal to the mailbox name with forceDelete false gives a move first.
                iStatusCode = move(session, sSrcFolderPath, sEmailUri, sUriDstFolder);

                // A 401 from the move is retried as a DELETE of the same message unless
                // forceDelete is set. Any other status, or a 401 with forceDelete, goes straight
                // to checkStatusCode.
                if (iStatusCode == 401 && !this.forceDelete){
                    AppLogger.getLogger().warn("failed move trying delete");
                    AppLogger.getLogger().warn("trying delete");

                    DeleteMethod method = new DeleteMethod(sEmailUri);
                    session.getHttpClient().executeMethod(method);
                    iStatusCode=method.getStatusCode();
                }
            }

            AppLogger.getLogger().debug("getStatusCode finished");
            AppLogger.getLogger().debug("Delete Status code: " + iStatusCode);

            // Checks whichever status the last request produced: the DELETE, the move, or the
            // DELETE that replaced a failed move.
            ExchangeHelper.checkStatusCode(iStatusCode, null);
        } catch (IOException e) {
            // I/O errors from either request go to ExchangeHelper.handleMoveFailure rather than
            // being rethrown here.
            ExchangeHelper.handleMoveFailure(e);
        } finally {
            session.close();
        }


    }



    /**
     * Moves the message with this client's move wait and poll interval; returns the move's status.
     */
    private int move(ExchangeSession session, String srcFolderPath, String emailUri, String dstFolder) throws IOException {
        // Source folder, message URL and destination folder are passed in the order the callers
        // build them. The poll interval and timeout are set before executeMethod so this client's
        // values apply to the request.
        MoveMethod query = new MoveMethod(srcFolderPath, emailUri, dstFolder);
        query.setPollInterval(this.movePollInterval);
        query.setTimeoutSeconds(this.moveTimeoutSeconds);
        AppLogger.getLogger().debug("BMoveMethod constructor finished");
        session.getHttpClient().executeMethod(query);
        AppLogger.getLogger().debug("BMoveMethod execute finished");
        return query.getStatusCode();
    }

    /**
     * p_exchangeHost is a bare host: the scheme is added according to useSsl. The non-search
     * branch still builds its folder paths from this.serverUrl, so both values must point at the
     * same server.
     */
    public void moveEmail(String p_sEmailUrlId, String p_exchangeHost, String p_domain, String p_fbaPath, String destFolderName, boolean viaEmailSearchRequest) throws ExchangeGeneralException {

        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("exchangeHost: " + p_exchangeHost);
        AppLogger.getLogger().debug("userName: " + this.userName);
        AppLogger.getLogger().debug("domain: " + p_domain);
        AppLogger.getLogger().debug("password: XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + this.mailboxPrefix);
        AppLogger.getLogger().debug("mailbox: " + this.mailboxName);
        AppLogger.getLogger().debug("inboxFolderName: " + this.inboxFolderName);
        AppLogger.getLogger().debug("fbaPath: " + p_fbaPath);
        AppLogger.getLogger().debug("useSSL: " + this.useSsl);
        AppLogger.getLogger().debug("===========================================================");

        String sEmailUri = null;
        // The id passes through TextUtils.normalizeEmailId before encoding and gets .eml appended
        // in the URL below.
        String sEmailId = TextUtils.normalizeEmailId(p_sEmailUrlId);

        try {
            // The two branches differ only in scheme. A "/" is inserted after the host, so
            // p_exchangeHost takes no trailing slash.
            if (this.useSsl) {
                sEmailUri = "https://" + p_exchangeHost + "/" + this.mailboxPrefix + "/" + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName) + "/" + ExchangeHelper.encodeUrl(sEmailId) + ".eml";
            } else {
                sEmailUri = "http://" + p_exchangeHost + "/" + this.mailboxPrefix + "/" + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName) + "/" + ExchangeHelper.encodeUrl(sEmailId) + ".eml";

            }

        } catch (URIException e) {

            AppLogger.getLogger().error(e.getMessage(), e);
        }
        //by Search request.
        if (viaEmailSearchRequest) {
            // The last two arguments fix count to 1 and unreadOnly to
            // false for this request.
            EmailSearchRequest emailSearchRequest = new EmailSearchRequest(p_exchangeHost, p_domain, this.mailboxPrefix, this.mailboxName, this.userName, this.password, this.inboxFolderName, this.useSsl, p_fbaPath, 1 ,false );
            emailSearchRequest.moveEmail(sEmailUri, destFolderName);
        } else {

            String sMailboxName = this.mailboxName;
            String InboxFolderName =  this.inboxFolderName;

            ExchangeSession session=null;
            try {
                session = ExchangeHelper.openSession(serverUrl, mailboxPrefix, sMailboxName, InboxFolderName, userName, password, useSsl, formAuth, trustedAuth, owaAuthPath, domain);
            } catch (ExchangeGeneralException e) {

                throw e;
            }

            // Destination folder URL ends in "/" and uses destFolderName encoded the same way as
            // the inbox name.
            String sDstFolder = new StringBuffer(300).append(serverUrl).append(mailboxPrefix).append("/").append(sMailboxName).append("/").append(TextUtils.encodeFolderName(destFolderName)).append("/").toString();

            // Source path is server-relative, as in deleteEmail.
            String sSrcFolderPath = new StringBuffer(300).append("/").append(mailboxPrefix).append("/").append(sMailboxName).append("/").append(TextUtils.encodeFolderName(InboxFolderName)).toString();

            try {
                int iStatusCode= -1;

                // The message is moved in any mailbox; a failed move, a 401 included, reaches
                // checkStatusCode and is never turned into a delete.
                iStatusCode = move(session, sSrcFolderPath, sEmailUri, sDstFolder);

                AppLogger.getLogger().debug("getStatusCode finished");
                AppLogger.getLogger().debug("Delete Status code: " + iStatusCode);

                ExchangeHelper.checkStatusCode(iStatusCode, null);

            } catch (IOException e) {
                ExchangeHelper.handleMoveFailure(e);
            } finally {
                session.close();
            }
        }
    }

    // creates the email with a PropPatch request and uploads its attachments
    @SuppressWarnings("unchecked")
    public void createOrUpdateEmail(ExchangeEmailDTO pExchangeEmailDTO) throws ExchangeGeneralException {

        // Writes the message with one PROPPATCH to folder/id.EML and then PUTs each attachment
        // below it. Null fields are left out of the request, while the read flag and importance
        // are always sent. The finally block closes the session whether or not any request
        // succeeds.
        String METHOD_NAME = "createOrUpdateEmail";
        ExchangeSession session = null;
        try {

            AppLogger.getLogger().info("======== createOrUpdateEmail info start =========");
            AppLogger.getLogger().info("_url: "  + this.serverUrl);
            AppLogger.getLogger().info("_prefix: " + this.mailboxPrefix);
            AppLogger.getLogger().info("_mailbox: " + this.mailboxName);
            AppLogger.getLogger().info("_folder: " + this.inboxFolderName);
            AppLogger.getLogger().info("_username: " + this.userName);
            AppLogger.getLogger().info("_useSSL: " + this.useSsl);
            AppLogger.getLogger().info("email uniqueIdForUrl: " + pExchangeEmailDTO.getUniqueIdForUrl());
            AppLogger.getLogger().info("======== createOrUpdateEmail info end   =========");

            session = ExchangeHelper.openSession(serverUrl, mailboxPrefix, mailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth,owaAuthPath, domain);

            HttpClient httpClient = session.getHttpClient();

            // The slash after the prefix is added only when a prefix is set, so an empty or null
            // prefix yields serverUrl + mailbox + "/" + folder.
            String sToHref = "";
            if ((this.mailboxPrefix != null) && (this.mailboxPrefix.length() > 0))
                sToHref = this.mailboxPrefix + "/";

            sToHref = this.serverUrl + sToHref + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName);

            // This unencoded URL is only logged; it is replaced a few lines below.
            String sEmailUrl = sToHref + "/" + pExchangeEmailDTO.getUniqueIdForUrl() + ".EML";
            AppLogger.getLogger().debug("sEmailUrl before encoding: " + sEmailUrl);

            // Decoding first lets an id that arrives already encoded end up encoded once. Any "/"
            // left after encoding becomes %2F so the id stays one path segment; for example an id
            // a/b is sent as a%2Fb.EML.
            String sEncodedUniqueIdForUrl = ExchangeHelper.decodeUrl(pExchangeEmailDTO.getUniqueIdForUrl());
            AppLogger.getLogger().debug("sEmailUrl may be encoded, un-encode: " + sEncodedUniqueIdForUrl);
            sEncodedUniqueIdForUrl = ExchangeHelper.encodeUrl(sEncodedUniqueIdForUrl).replaceAll("/", "%2F");
            sEmailUrl = sToHref + "/" + sEncodedUniqueIdForUrl + ".EML";
            AppLogger.getLogger().debug("emailUrlEnc: " + sEmailUrl);

            // Text properties go in the httpmail namespace with prefix m, addresses in the
            // mailheader namespace with prefix d, and importance in the mailheader namespace with
            // prefix e.
            PropPatchMethod propPatchMethod =  new PropPatchMethod(sEmailUrl);

            if (pExchangeEmailDTO.getSubject()!=null){
                // Only the subject goes through TextUtils.encodeSubject; bodies and addresses are
                // sent as given.
                propPatchMethod.addProperty("subject",TextUtils.encodeSubject(pExchangeEmailDTO.getSubject()),"m", "urn:schemas:httpmail:");
            }

            if (pExchangeEmailDTO.getBody()!=null){
                propPatchMethod.addProperty("textdescription",pExchangeEmailDTO.getBody(),"m", "urn:schemas:httpmail:");
            }

            if (pExchangeEmailDTO.getHtmlBody()!=null){
                propPatchMethod.addProperty("htmldescription",pExchangeEmailDTO.getHtmlBody(),"m", "urn:schemas:httpmail:");
            }

            if (pExchangeEmailDTO.getTo()!=null){
                propPatchMethod.addProperty("to",pExchangeEmailDTO.getTo(),"d", "urn:schemas:mailheader:");
            }

            if (pExchangeEmailDTO.getFrom()!=null){
                propPatchMethod.addProperty("from",pExchangeEmailDTO.getFrom(),"d", "urn:schemas:mailheader:");
            }

            if (pExchangeEmailDTO.getCc()!=null){
                propPatchMethod.addProperty("cc",pExchangeEmailDTO.getCc(),"d", "urn:schemas:mailheader:");
            }

            if (pExchangeEmailDTO.getBcc()!=null){
                propPatchMethod.addProperty("bcc",pExchangeEmailDTO.getBcc(),"d", "urn:schemas:mailheader:");
            }

            // The read flag has no null state in the DTO, so one of the two raw elements is always
            // added: 1 when read, 0 otherwise.
            if (pExchangeEmailDTO.isRead()){
                propPatchMethod.addRawProperty("<m:read m:flags=\"1\">1</m:read>");
            } else {
                propPatchMethod.addRawProperty("<m:read m:flags=\"1\">0</m:read>");
            }

            // A null importance is written as Normal; any other value is sent as given, with no
            // check against Low, Normal or High.
            if (pExchangeEmailDTO.getImportance()==null) {
                propPatchMethod.addProperty("importance","Normal","e", "urn:schemas:mailheader:");
            } else {
                propPatchMethod.addProperty("importance",pExchangeEmailDTO.getImportance() ,"e", "urn:schemas:mailheader:");
            }

            // The PROPPATCH status goes through checkStatusCode before the attachment loop starts.
            ExchangeHelper.checkStatusCode(httpClient.executeMethod(propPatchMethod), null);



            // The list getter is called again on every pass, and attachments are sent in list
            // order.
            if (pExchangeEmailDTO.getAttachmentsAsAttachmentDTOArrayList() != null) {

                for (int a=0; a < pExchangeEmailDTO.getAttachmentsAsAttachmentDTOArrayList().size(); a++){

                    AttachmentDTO attachmentDTO = (AttachmentDTO) pExchangeEmailDTO.getAttachmentsAsAttachmentDTOArrayList().get(a);


                    InputStream fileIS = null;
                    try {

                        // A stream set on the DTO wins over its path; the file at getPath() is
                        // opened only when the stream is null.
                        if (attachmentDTO.getInputStreamContent() != null) {
                            fileIS = attachmentDTO.getInputStreamContent();
                        } else {
                            fileIS = new FileInputStream(attachmentDTO.getPath());
                        }
                        // Each attachment is stored as a child resource of the message URL, under
                        // its own name, encoded like the id. The PUT status is not checked.
                        PutMethod putMethod = new PutMethod(sEmailUrl + "/" + ExchangeHelper.encodeUrl(attachmentDTO.getName()).replaceAll("/", "%2F"));
                        putMethod.setRequestBody(fileIS);

                        httpClient.executeMethod(putMethod);

                    } catch (FileNotFoundException e) {
                        // A missing file skips only that attachment: it is logged and the loop
                        // goes on with the next one, after the message itself has already been
                        // written.
                        AppLogger.getLogger().error("failed to find path: " + attachmentDTO.getPath());
                        AppLogger.getLogger().error(e.getMessage(), e);
                    } finally {
                        // The stream is closed after the PUT whether it came from the DTO or from
                        // the file, so a caller's stream cannot be read again after this call.
                        if (fileIS != null)
                            fileIS.close();
                    }
                }
            }

        }catch (URIException e) {
            // URI errors go to ExchangeHelper.handleUriException. Other I/O errors, including a
            // failed attachment PUT or close, become an ExchangeGeneralException whose message
            // starts with the method name.
            ExchangeHelper.handleUriException(e, null);

        } catch (IOException e) {
            throw new ExchangeGeneralException(METHOD_NAME + e.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

    // submits a stored email for sending through the mailbox submission URI
    public void sendEmail(String p_email) throws ExchangeGeneralException {

        // p_email is the message id without .EML. The request names the message inside the encoded
        // inbox folder and targets the submission folder under the mailbox root.
        String METHOD_NAME = "sendEmail";

        int iStatusCode = 0;
        try {


            ExchangeSession session=null;
            // If openSession throws, the exception leaves the method before the inner try, so the
            // finally block that closes the session runs only once a session exists.
            session = ExchangeHelper.openSession(serverUrl, mailboxPrefix, mailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth,owaAuthPath, domain);


            String sPrefixedSrcFolderPath = "";

            if ((this.mailboxPrefix != null) && (this.mailboxPrefix.length() > 0))
                sPrefixedSrcFolderPath = this.mailboxPrefix + "/";

            // Mailbox root URL; the slash after the prefix is added only when a prefix is set, as
            // in createOrUpdateEmail.
            String sUriSrcFolder = new StringBuffer(300).append(this.serverUrl).append(sPrefixedSrcFolderPath).append(this.mailboxName).toString();

            // Submission destination under the mailbox root. The segment is already
            // percent-encoded and is passed on unchanged.
            String sDstFolder = sUriSrcFolder + "/%23%23DavMailSubmissionURI%23%23/";

            // p_email is decoded and encoded as in createOrUpdateEmail, so the URL names the
            // message stored under that id.
            String sEmailUrl = sUriSrcFolder + "/" + TextUtils.encodeFolderName(this.inboxFolderName) + "/" + ExchangeHelper.unescapeUrl(p_email).replaceAll("/", "%2F")  + ".EML";

            try {
                // SendMailMethod takes the mailbox root, the message URL and the submission
                // destination, in that order.
                SendMailMethod query = new SendMailMethod(sUriSrcFolder, sEmailUrl, sDstFolder);
                session.getHttpClient().executeMethod(query);
                iStatusCode = query.getStatusCode();

                ExchangeHelper.checkStatusCode(iStatusCode, null);
            } catch (HttpRecoverableException e) {

                // Each HTTP or I/O error is wrapped in an ExchangeGeneralException prefixed with
                // the method name, and the finally block still closes the session.
                throw new ExchangeGeneralException(METHOD_NAME + e.getMessage());

            } catch (HttpException e) {

                throw new ExchangeGeneralException(METHOD_NAME + e.getMessage());

            } catch (IOException e) {
                throw new ExchangeGeneralException(METHOD_NAME + e.getMessage());
            } finally {
                session.close();
            }

        } catch (URIException e) {
            ExchangeHelper.handleUriException(e, null);
        }

    }

    /**
     * Creates the message first and then submits it by the same unique id, so the send finds the
     * message createOrUpdateEmail just wrote. If the create throws, nothing is sent.
     */
    public void saveEmail(ExchangeEmailDTO pExchangeEmailDTO) throws ExchangeGeneralException {
        createOrUpdateEmail(pExchangeEmailDTO);
        sendEmail(pExchangeEmailDTO.getUniqueIdForUrl());
    }

    // "Translate: F" asks the server for the raw message source
    private String getFullEmailFromUrl(String emailUrl, HttpClient httpClient) {
        // Returns the raw source only on status 200. Any other status, HttpException or
        // IOException is logged and yields null, so callers get null rather than an exception in
        // these cases.
        GetMethod getMethod = new GetMethod(emailUrl);
        getMethod.setRequestHeader("Translate", "F");
        String sFullEmail = null;
        try {
            int iStatusCode = httpClient.executeMethod(getMethod);
            if (iStatusCode != 200) {
                AppLogger.getLogger().error("Getting message: " + emailUrl + " failed status=" + iStatusCode);
            } else {
                sFullEmail = getMethod.getResponseBodyAsString();
            }
        } catch (HttpException e) {
            AppLogger.getLogger().error("HttpException in getFullEmailFromURL()):" + e.getMessage());
        } catch (IOException e) {
            AppLogger.getLogger().error("IO error in getFullEmailFromURL():" + e.getMessage());
        }
        return sFullEmail;
    }

    public void setFetchFullEmail(boolean pFetchFullEmail) {
        fetchFullEmail = pFetchFullEmail;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * The value is stored in domain, which each openSession call here receives as its last
     * argument and which the logs show only as masked text.
     */
    public void setAuthToken(String domain) {
        this.domain = domain;
    }

    public void setOwaAuthPath(String owaAuthPath) {
        this.owaAuthPath = owaAuthPath;
    }

    public void setFormAuth(boolean formAuth) {
        this.formAuth = formAuth;
    }

    public void setUnreadOnly(boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
    }

    public void setTrustedAuth(boolean trustedAuth) {
        this.trustedAuth = trustedAuth;
    }

    /**
     * Finds messages in the configured folder whose DAV:uid equals uid, then fetches each one's
     * full property set and returns the built DTOs. The list holds every match.
     */
    public ArrayList getEmailByUid(String uid) throws ExchangeGeneralException {

        final String METHOD_NAME = "getEmailByUid";

        ArrayList resultVector = new ArrayList();

        int iResultCount=0;

        AppLogger.getLogger().debug("====getEmails: " + this.serverUrl + this.mailboxPrefix + this.mailboxName + this.inboxFolderName + this.userName + "XXXXXXX"
                + this.useSsl + this.formAuth + this.trustedAuth + this.owaAuthPath + (this.domain != null ? "XXXXXXX" : null));

        ExchangeSession openedExchangeSession = null;
        try {

            openedExchangeSession = ExchangeHelper.openSession(serverUrl, mailboxPrefix, mailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth, owaAuthPath , domain);
            HttpClient httpClient = openedExchangeSession.getHttpClient();
            String sFolderUrl = "";

            // Same folder URL form as searchEmails: serverUrl + prefix + "/" + mailbox + "/" +
            // encoded folder.
            sFolderUrl =  this.serverUrl +this.mailboxPrefix +   "/" + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName);

            AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);

            // The uid goes through escapeQueryValue before being put between single quotes, so a
            // quote in it is doubled and angle brackets become entities.
            String searchQuery = getSearchQueryPrefix() + "FROM \"" + sFolderUrl + "\" " +
                                "WHERE " +
                                " \"DAV:uid\"" +
                                "=" +
                                "'" + escapeQueryValue(uid) + "'" +
                                "</D:sql>" +
                                "</D:searchrequest>";

            SearchMethod searchMethod = new SearchMethod(sFolderUrl, searchQuery);

            int iSearchMethodStatus = httpClient.executeMethod(searchMethod);

            ExchangeHelper.checkStatusCode(iSearchMethodStatus, null);

            // Each response URL is one match, and its first set of properties comes from the
            // search response itself.
            Enumeration allResponseURLs = searchMethod.getAllResponseURLs();

            String sMessageUrl = null;

            String emailUid=null;
            String emailFrom=null;
            String emailTo=null;
            String sFullEmail = null;


            // prop name, prop value
            HashMap mHashMapEmailInfo = null;
            while (allResponseURLs.hasMoreElements()) {

                iResultCount++;

                sMessageUrl = (String) allResponseURLs.nextElement();

                Enumeration responseProperties = searchMethod.getResponseProperties(sMessageUrl);
                // prop name, prop value
                mHashMapEmailInfo = new HashMap();
                while (responseProperties.hasMoreElements()) {
                    Property prop = (Property) responseProperties.nextElement();
                    // Keys are the property names as the response returns them, such as a:uid and
                    // d:from; a repeated name keeps the last value.
                    mHashMapEmailInfo.put(prop.getName(), prop.getPropertyAsString());

                    AppLogger.getLogger().debug("prop.getName() "  + prop.getName());
                    AppLogger.getLogger().debug("prop.getPropertyAsString() " + prop.getPropertyAsString());

                }

                if (responseProperties != null) {

                    // These three keys must be in the search response: toString on a missing one
                    // throws a NullPointerException, which none of the catch blocks here handles.
                    emailUid = mHashMapEmailInfo.get("a:uid").toString();
                    emailFrom = mHashMapEmailInfo.get("d:from").toString();
                    emailTo = mHashMapEmailInfo.get("d:to").toString();

                    sFullEmail = null;

                    // getFullEmailFromUrl already returns null on its own errors; this catch
                    // covers any other exception, so one message's source failure does not end the
                    // lookup.
                    if (fetchFullEmail) {
                        try {
                            sFullEmail = getFullEmailFromUrl(sMessageUrl, httpClient);
                        } catch (Exception e) {
                            AppLogger.getLogger().warn("failed to get FullEmail", e);
                        }

                    }

                    Vector requestProperties = new Vector();
                    this.addRequestedProperties(requestProperties);

                    // A second request per match fetches the full property list from
                    // addRequestedProperties for the message URL as the search returned it,
                    // without unescaping it first.
                    HashMap mPropVersion = ExchangeHelper.getProperties(httpClient, sMessageUrl, requestProperties);

                    ExchangeEmailDTO exchangeEmailDTO = this.buildEmailDto(mPropVersion);

                    exchangeEmailDTO.setEmailStr(sFullEmail);
                    // The unique id taken from the message URL and the URL itself are both stored
                    // decoded.
                    String sEmailIdForEncode = ExchangeHelper.getUniqueId(sMessageUrl);
                    exchangeEmailDTO.setUniqueIdForUrl(ExchangeHelper.decodeUrl(sEmailIdForEncode));
                    exchangeEmailDTO.setUrl(ExchangeHelper.decodeUrl(sMessageUrl));

                    resultVector.add(exchangeEmailDTO);
                }

            }

            AppLogger.getLogger().debug("iResultCount: " + iResultCount);

        } catch (URIException e) {
            ExchangeHelper.handleUriException(e, null);
        } catch (IOException e) {
            throw new ExchangeGeneralException( this.getClass() + "." + METHOD_NAME + e.getMessage());
        } finally {
            if (openedExchangeSession != null)
                openedExchangeSession.close();
        }

        // More or fewer than one match is only logged; the caller receives the list as it is,
        // possibly empty.
        if ((resultVector == null) || (resultVector.size() != 1)) {
            AppLogger.getLogger().debug("Arraylist size is not one, probebly email duplication.");
        }
        return resultVector;

    }


    /**
     * Runs one search over the configured folder with optional date, last-modified and
     * exact-subject conditions, then filters hits by sender and To recipient in memory, drops
     * folders, and builds a DTO for each remaining message. range takes precedence over fromIndex
     * and toIndex for the Range header, and sorting, when given, replaces the whole ORDER BY
     * clause.
     */
    public ArrayList searchEmails(Date sendOnOrAfter, Date sendBefore, HashSet from, HashSet recipients, String subject, int fromIndex, int toIndex, int range, EmailSortOrder sorting, Date sinceLastModified) throws ExchangeGeneralException {

        final String METHOD_NAME = "getEmails";

        ArrayList resultVector = new ArrayList();

        boolean finished = false;

        AppLogger.getLogger().debug("====" + METHOD_NAME + ": " + this.serverUrl + this.mailboxPrefix + this.mailboxName + this.inboxFolderName + this.userName + "XXXXXXX"
                + this.useSsl + this.formAuth + this.trustedAuth + this.owaAuthPath + (this.domain != null ? "XXXXXXX" : null));

        ExchangeSession openedExchangeSession = null;
        try {

            openedExchangeSession = ExchangeHelper.openSession(serverUrl, mailboxPrefix, mailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth, owaAuthPath, domain);
            HttpClient httpClient = openedExchangeSession.getHttpClient();
            String sFolderUrl = "";

            sFolderUrl =  this.serverUrl +this.mailboxPrefix +  "/" + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName);

            AppLogger.getLogger().debug("sFolderUrl: "  + sFolderUrl);


            // Dates pass through DateUtils.convertDate before ExchangeHelper.formatDate renders
            // them for the query.
            if (sendOnOrAfter != null)  {
                sendOnOrAfter = DateUtils.convertDate(sendOnOrAfter,null);
            }

            if (sendBefore != null){
                sendBefore = DateUtils.convertDate(sendBefore,null);
            }

            // offset is never advanced, so with range set the rows always start at 0.
            int offset = 0;

            // The loop body runs once, because finished is set to true at its end.
            while (!finished) {

                String unreadCondition ="";
                if (unreadOnly){
                    unreadCondition = " AND \"urn:schemas:httpmail:read\"= False ";
                }

                // The default order is by received date with no direction given;
                // sorting.buildOrderBy() must return a complete ORDER BY clause.
                String orderCondition = "ORDER BY \"urn:schemas:httpmail:datereceived\" ";
                if (sorting !=null) {
                    orderCondition = sorting.buildOrderBy();
                }

                if (sinceLastModified != null) {
                    sinceLastModified = DateUtils.convertDate(sinceLastModified,null);
                }

                // "&gt;" and "&lt;" stand for > and < because the SQL sits inside XML. All date
                // bounds are exclusive.
                String searchQuery = getSearchQueryPrefix() + "FROM \"" + sFolderUrl + "\" " +
                                "WHERE \"DAV:ishidden\"" +
                                "=False " +
                                unreadCondition +
                                (sendOnOrAfter != null ? "AND \"urn:schemas:httpmail:datereceived\" &gt; CAST(\"" +  ExchangeHelper.formatDate(sendOnOrAfter.getTime()) +  "\" as 'dateTime') " : "") +
                                (sendBefore != null ? "AND \"urn:schemas:httpmail:datereceived\" &lt; CAST(\"" +  ExchangeHelper.formatDate(sendBefore.getTime()) +  "\" as 'dateTime') " : "") +
                                (sinceLastModified != null ? "AND \"DAV:getlastmodified\" &gt; CAST(\"" +  ExchangeHelper.formatDate(sinceLastModified.getTime()) +  "\" as 'dateTime') " : "") +
                                (subject != null ? "AND \"urn:schemas:httpmail:subject\"='" + escapeQueryValue(subject) + "'" + " " : "") +
                                orderCondition +
                                "</D:sql>" +
                                "</D:searchrequest>";

                SearchMethod searchMethod = new SearchMethod(sFolderUrl, searchQuery);
                // With range 25 the header is rows=0-24. With range 0 or less, fromIndex 10 and
                // toIndex 19 it is rows=10-19, with toIndex taken as given. With both unset, no
                // Range header is sent and this code puts no row limit on the query.
                if ((range > 0)) {
                    searchMethod.addRequestHeader("Range", "rows=" +  offset + "-" + (offset + (range-1)) );

                } else if (fromIndex >= 0 ) {
                    searchMethod.addRequestHeader("Range", "rows=" +  fromIndex + "-" + toIndex );
                } else {
                    AppLogger.getLogger().debug("not using range header");
                }

                int iResponseCount = 0;
                int iSearchMethodStatus = httpClient.executeMethod(searchMethod);

                ExchangeHelper.checkStatusCode(iSearchMethodStatus, null);

                Enumeration allResponseURLs = searchMethod.getAllResponseURLs();

                String sMessageUrl = null;

                String emailUid=null;
                String emailFrom=null;
                String emailTo=null;
                String sFullEmail = null;


                // prop name, prop value
                HashMap mHashMapEmailInfo = null;
                // Each hit is checked against the sender, recipient and content-class rules. skip
                // marks it to be dropped; the recipient check is passed over once skip is set, but
                // the content-class check always runs.
                while (allResponseURLs.hasMoreElements()) {

                    iResponseCount++;

                    sMessageUrl = (String) allResponseURLs.nextElement();

                    Enumeration responseProperties = searchMethod.getResponseProperties(sMessageUrl);
                    // prop name, prop value
                    mHashMapEmailInfo = new HashMap();
                    while (responseProperties.hasMoreElements()) {
                        Property prop = (Property) responseProperties.nextElement();
                        mHashMapEmailInfo.put(prop.getName(), prop.getPropertyAsString());

                        AppLogger.getLogger().debug("prop.getName() "  + prop.getName());
                        AppLogger.getLogger().debug("prop.getPropertyAsString() " + prop.getPropertyAsString());

                    }

                    if (responseProperties != null) {

                        // The uid, from and to keys must be present in each response; a missing
                        // one throws a NullPointerException from toString.
                        emailUid = mHashMapEmailInfo.get("a:uid").toString();
                        emailFrom = mHashMapEmailInfo.get("d:from").toString();
                        emailTo = mHashMapEmailInfo.get("d:to").toString();
                        boolean skip = false;

                        // filter by from addresses (sender == from)
                        if (from != null) {
                            // Only the first parsed sender is compared, lowercased, against from,
                            // and a null or empty parse drops the message. Example: a sender
                            // parsed as Ab@c matches a from entry ab@c but not Ab@c.
                            EmailAddressDTO[] sendersResult = ExchangeEmailDTO.parseExchangeEmailField(emailFrom);
                            if ( sendersResult == null || sendersResult.length == 0 || !from.contains(sendersResult[0].getEmailAddress().toLowerCase()) ){
                                skip = true;
                            }
                        }

                        // filter by recipients: one of the "To" addresses must be a wanted recipient
                        if ( !skip && recipients != null) {

                            //"To" recipients filter
                            EmailAddressDTO[] recipientsResult = ExchangeEmailDTO.parseExchangeEmailField(emailTo);
                            // A null parse drops the message, and an empty array finds no match
                            // and drops it too. One lowercased To address found in recipients is
                            // enough; Cc and Bcc are not checked.
                            if ( recipientsResult == null ) {
                                skip = true;
                            } else {
                                boolean found = false;
                                for (int a = 0; a < recipientsResult.length; a++) {
                                    if ( recipients.contains(recipientsResult[a].getEmailAddress().toLowerCase()) ) {
                                            found = true;
                                            break;
                                    }
                                }
                                if ( !found ) {
                                    skip = true;
                                }
                            }
                        }

                        // folders are not emails
                        if (mHashMapEmailInfo.get("a:contentclass").toString().equals("urn:content-classes:mailfolder")){
                            skip = true;
                        }

                        sFullEmail = null;

                        if (!skip) {

                            ExchangeEmailDTO exchangeEmailDTO = new ExchangeEmailDTO();

                            // The unescaped form of the search URL is used for the GET, the
                            // property fetch and the unique id.
                            String sMessageunEncodedUrl = ExchangeHelper.unescapeUrl(sMessageUrl);

                            if (fetchFullEmail) {
                                try {
                                    sFullEmail = getFullEmailFromUrl(sMessageunEncodedUrl, httpClient);
                                } catch (Exception e) {
                                    AppLogger.getLogger().warn("failed to get FullEmail", e);
                                }

                            }

                            Vector requestProperties = new Vector();
                            this.addRequestedProperties(requestProperties);

                                HashMap mPropVersion = ExchangeHelper.getProperties(httpClient, sMessageunEncodedUrl, requestProperties);

                                exchangeEmailDTO = this.buildEmailDto(mPropVersion);


                                exchangeEmailDTO.setEmailStr(sFullEmail);
                                String sMessageUniqueId = ExchangeHelper.getUniqueId(sMessageunEncodedUrl);
                                // The unique id is set only when one can be taken from the URL;
                                // the URL is always stored decoded.
                                if (sMessageUniqueId != null) {
                                    exchangeEmailDTO.setUniqueIdForUrl(ExchangeHelper.decodeUrl(sMessageUniqueId));
                                }
                                exchangeEmailDTO.setUrl(ExchangeHelper.decodeUrl(sMessageunEncodedUrl));

                                resultVector.add(exchangeEmailDTO);

                        }
                    }

                }

                // a single search request is made
                finished = true;
            }

        } catch (URIException e) {
            ExchangeHelper.handleUriException(e, null);
        } catch (IOException e) {
            throw new ExchangeGeneralException( this.getClass() + "." + METHOD_NAME + e.getMessage());
        } finally {
            if (openedExchangeSession != null)
                openedExchangeSession.close();
        }

        return resultVector;

    }

    /**
     * Delegates with both date bounds and the row indexes. range is -1, so the Range header is
     * rows=fromIndex-toIndex when p_fromIndex is 0 or more; both date bounds are exclusive.
     */
    public ArrayList getEmailsInRange(Date p_fromDate,Date p_toDate,int p_fromIndex,int p_toIndex) throws ExchangeGeneralException {

        return searchEmails(p_fromDate,p_toDate,null,null,null,p_fromIndex,p_toIndex,-1,null,null);
    }

    /**
     * Opens the searchrequest and sql elements and writes the SELECT list; callers append FROM,
     * WHERE, ORDER BY and the closing tags. The list must keep DAV:uid, from, to and
     * DAV:contentclass, which the result handling reads from each response.
     */
    private String getSearchQueryPrefix() {
        return "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>"+
        "SELECT \"DAV:uid\", \"urn:schemas:httpmail:from\", "+
        "\"urn:schemas:httpmail:to\", "+
        "\"urn:schemas:httpmail:cc\", "+
        "\"urn:schemas:httpmail:bcc\", "+
        "\"urn:schemas:httpmail:datereceived\", "+
        "\"urn:schemas:httpmail:subject\", "+
        "\"urn:schemas:httpmail:textdescription\", "+
        "\"urn:schemas:httpmail:htmldescription\", "+
        "\"urn:schemas:httpmail:read\", "+
        "\"urn:schemas:httpmail:hasattachment\"," +
        "\"urn:schemas:httpmail:importance\"," +
        "\"DAV:getlastmodified\"," +
        "\"DAV:contentclass\" ";
    }

    // escapes a value placed in a quoted literal of the XML-embedded search query
    public static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added afterwards are not escaped again. The quote
        // is doubled for the SQL literal. Example: "R&D's" becomes "R&amp;D''s". Null passes
        // through, and the caller then writes the text "null".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
    }


    /**
     * Loads one message by full URL with a single property request and no search. The properties
     * are read from the unescaped URL, while the unique id, the stored URL and the GET for the raw
     * source use pEmailUrlStr as given.
     */
    public ExchangeEmailDTO getEmailByUrl(String pEmailUrlStr) throws ExchangeGeneralException {

        final String METHOD_NAME = "getEmailByURL";


        ExchangeEmailDTO exchangeEmailDTO = new ExchangeEmailDTO();

        AppLogger.getLogger().debug("====getEmails: " + this.serverUrl + this.mailboxPrefix + this.mailboxName + this.inboxFolderName + this.userName + "XXXXXXX"
                + this.useSsl + this.formAuth + this.trustedAuth + this.owaAuthPath + (this.domain != null ? "XXXXXXX" : null));

        int iResultCount=0;

        ExchangeSession openedExchangeSession = null;
        try {

            openedExchangeSession = ExchangeHelper.openSession(serverUrl, mailboxPrefix, mailboxName, inboxFolderName, userName, password, useSsl, formAuth, trustedAuth, owaAuthPath, domain);
            HttpClient httpClient = openedExchangeSession.getHttpClient();

            String sFullEmail = null;

            Vector requestProperties = new Vector();
            this.addRequestedProperties(requestProperties);

            HashMap mPropVersion = ExchangeHelper.getProperties(httpClient, ExchangeHelper.unescapeUrl(pEmailUrlStr), requestProperties);

            exchangeEmailDTO = this.buildEmailDto(mPropVersion);

            exchangeEmailDTO.setUniqueIdForUrl(ExchangeHelper.getUniqueId(pEmailUrlStr));
            exchangeEmailDTO.setUrl(pEmailUrlStr);

            if (fetchFullEmail) {
                try {
                    sFullEmail = getFullEmailFromUrl(pEmailUrlStr, httpClient);
                } catch (Exception e) {
                    AppLogger.getLogger().warn("failed to get FullEmail", e);
                }

            }

            exchangeEmailDTO.setEmailStr(sFullEmail);

            AppLogger.getLogger().debug("iResultCount: " + iResultCount);

        } catch (URIException e) {
            ExchangeHelper.handleUriException(e, null);
        } catch (IOException e) {
            throw new ExchangeGeneralException( this.getClass() + "." + METHOD_NAME + e.getMessage());
        } finally {
            if (openedExchangeSession != null)
                openedExchangeSession.close();
        }

        return exchangeEmailDTO;

    }





    /**
     * Builds the message URL from the configured folder and an id without .EML, then delegates to
     * getEmailByUrl.
     */
    public ExchangeEmailDTO getEmailByEncodedUrl(String p_sEmailUrlId) throws ExchangeGeneralException
    {

        String sEmailUrl = "";
        String sMessagesFromFolder = this.serverUrl + this.mailboxPrefix +
                "/" + this.mailboxName + "/" + TextUtils.encodeFolderName(this.inboxFolderName);

        try {
            // Decoding before encoding keeps an id that already arrives encoded from being encoded
            // twice. If either step throws, the error is logged and the id is used as it stood
            // after the last step that succeeded.
            p_sEmailUrlId = ExchangeHelper.decodeUrl(p_sEmailUrlId);
            p_sEmailUrlId = ExchangeHelper.encodeUrl(p_sEmailUrlId);

        } catch (URIException e) {
            AppLogger.getLogger().error(e.getMessage(), e);
        }
        sEmailUrl =  sMessagesFromFolder  + "/" + p_sEmailUrlId +".EML";

        return getEmailByUrl(sEmailUrl);
    }



    /**
     * Adds the 16 property names fetched for each message. buildEmailDto reads the results back,
     * so a property it requires must stay in this list.
     */
    private void addRequestedProperties(Vector requestProperties) {

        requestProperties.add("urn:schemas:httpmail:subject");
        requestProperties.add("urn:schemas:httpmail:from");
        requestProperties.add("DAV:creationdate");
        requestProperties.add("DAV:getlastmodified");
        requestProperties.add("urn:schemas:httpmail:datereceived");
        requestProperties.add("urn:schemas:httpmail:textdescription");
        requestProperties.add("urn:schemas:httpmail:importance");
        requestProperties.add("urn:schemas:httpmail:to");
        requestProperties.add("urn:schemas:httpmail:cc");
        requestProperties.add("urn:schemas:httpmail:bcc");
        requestProperties.add("urn:schemas:httpmail:htmldescription");
        requestProperties.add("urn:schemas:httpmail:read");
        requestProperties.add("urn:schemas:httpmail:hasattachment");
        requestProperties.add("DAV:contentclass");
        requestProperties.add("http://schemas.microsoft.com/mapi/proptag/x10950003");
        requestProperties.add("DAV:uid");

    }

    /**
     * Maps the property map from ExchangeHelper.getProperties onto a new DTO. Text and HTML bodies
     * longer than ExchangeConstants.k_iEmailFieldCharLimit characters are cut to that length and
     * get " ..." appended.
     */
    private ExchangeEmailDTO buildEmailDto(HashMap mPropVersion) {

        ExchangeEmailDTO exchangeEmailDTO = new ExchangeEmailDTO();

        // d:datereceived, a:getlastmodified, d:read, d:hasattachment and a:contentclass are read
        // without a null check, so each must be in the map or a NullPointerException results.
        exchangeEmailDTO.setDateReceivedStr(mPropVersion.get("d:datereceived").toString());
        exchangeEmailDTO.setLastModifiedDateStr(mPropVersion.get("a:getlastmodified").toString());
        exchangeEmailDTO.setSubject(ExchangeHelper.getPropertyValue(mPropVersion, "d:subject"));

        if ((mPropVersion.get("a:uid") != null)) {
            String uid = mPropVersion.get("a:uid").toString();
            if (uid != null) {
                exchangeEmailDTO.setUid(uid);
            }
        }

        // Importance maps 0 to Low, 1 to Normal and 2 to High. Any other value is logged and
        // stored unchanged, so createOrUpdateEmail would later send it as given.
        if ((mPropVersion.get("d:importance") != null)) {
            String importance = mPropVersion.get("d:importance").toString();
            if (importance.equals("0")) {
                exchangeEmailDTO.setImportance("Low");
            } else if (importance.equals("1")){
                exchangeEmailDTO.setImportance("Normal");
            } else if (importance.equals("2")){
                exchangeEmailDTO.setImportance("High");
            } else {
                AppLogger.getLogger().warn("email importance is not in range:" + importance);
                exchangeEmailDTO.setImportance(importance);
            }
        }

        // The flag is parsed as an int only when non-empty; text that is not a number is logged
        // and the follow-up flag is not set.
        if ( (mPropVersion.get("e:x10950003") != null) ) {
            String followupFlag = mPropVersion.get("e:x10950003").toString();
            try {
                if (!followupFlag.equals("")) {
                    exchangeEmailDTO.setFollowUpFlag(Integer.parseInt(followupFlag));
                }
            } catch (NumberFormatException e) {
                AppLogger.getLogger().warn("failed to parse followUp Flag");
            }
        }

        if ((mPropVersion.get("d:to") != null)) {
            exchangeEmailDTO.setTo(mPropVersion.get("d:to").toString());
        }

        if ((mPropVersion.get("d:from") != null)) {
            exchangeEmailDTO.setFrom(mPropVersion.get("d:from").toString());
        }

        if ((mPropVersion.get("d:cc") != null)) {
            exchangeEmailDTO.setCc(mPropVersion.get("d:cc").toString());
        }

        String emailTxtBody = "";
        String emailHtmlBody = "";

        if ((mPropVersion.get("d:textdescription") != null)) {
            emailTxtBody = mPropVersion.get("d:textdescription").toString();
        }

        if ((mPropVersion.get("d:htmldescription") != null) ) {
            emailHtmlBody = mPropVersion.get("d:htmldescription").toString();
        }

        // Only "1" sets the read flag; any other value leaves the DTO's default in place.
        if (mPropVersion.get("d:read").toString().equals("1")) {
            exchangeEmailDTO.setIsRead(true);
        }

        // Unlike read, hasAttachment is set explicitly both ways.
        if (mPropVersion.get("d:hasattachment").toString().equals("1")) {
            exchangeEmailDTO.setHasAttachment(true);
        } else {
            exchangeEmailDTO.setHasAttachment(false);
        }
        // A calendar message is recognised only by its content class.
        exchangeEmailDTO.setIsCalendarMessage(mPropVersion.get("a:contentclass").toString().equals("urn:content-classes:calendarmessage"));

        // Example: a body of limit + 10 characters keeps its first limit characters and gets "
        // ..." added, for limit + 4 characters in all.
        if (( emailTxtBody != null ) && (emailTxtBody.length() > ExchangeConstants.k_iEmailFieldCharLimit)) {
            emailTxtBody = emailTxtBody.substring(0, ExchangeConstants.k_iEmailFieldCharLimit);
            emailTxtBody += " ...";
        }

        // The HTML body is cleaned by TextUtils.cleanHtml before truncation, so the limit counts
        // characters of the cleaned text; an empty body is cleaned too.
        String emailCleanHtmlBody = TextUtils.cleanHtml(emailHtmlBody);

        if (( emailCleanHtmlBody != null ) && (emailCleanHtmlBody.length() > ExchangeConstants.k_iEmailFieldCharLimit)) {
            emailCleanHtmlBody = emailCleanHtmlBody.substring(0, ExchangeConstants.k_iEmailFieldCharLimit);
            emailCleanHtmlBody += " ...";
        }

        exchangeEmailDTO.setBody(emailTxtBody);
        exchangeEmailDTO.setHtmlBody(emailCleanHtmlBody);


        String emailBcc = null;
        // Bcc is set only when the map has it; otherwise the DTO keeps its default.
        Object bcc = mPropVersion.get("d:bcc");
        if (bcc != null) {
            emailBcc = bcc.toString();
            exchangeEmailDTO.setBcc(emailBcc);
        }
        return exchangeEmailDTO;
    }

}
