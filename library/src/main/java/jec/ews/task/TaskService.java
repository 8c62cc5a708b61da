/*
 * Talks to an Exchange Web Services endpoint to create, update, search and fetch tasks, using the
 * connection settings held by ExchangeClient and the folder given at construction. Each public
 * method follows the same path: build the endpoint URI from serverUrl, get an HttpClient from
 * ExchangeRequestHelper, POST a SOAP body built by EwsRequestBuilder, reject any status other than
 * 200, then read the XML reply. Create and update return what parseItemId extracts from the reply.
 * Find and get turn each returned item into a task DTO through parseTaskItems and
 * buildTaskShallowDTO. An IOException inside any request becomes an ExchangeConnectionException
 * naming exchangeHost.
 */
package jec.ews.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.EWSSorter;
import jec.dto.EWSTaskDTO;
import jec.dto.EWSTaskShallowDTO;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeClient;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.XmlUtils;
import jec.httpclient3.HttpClient;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskService extends ExchangeClient {

    /**
     * Passed to createHttpClient on every request. In createTask and findTasks it also goes to the
     * request builder, either as a folder name or, when exceedsLimit says so, as an Id.
     */
    private String folderName;



    /**
     * Hands the connection and credential settings to ExchangeClient unchanged and keeps only the
     * folder here. No request is sent until a method is called.
     */
    public TaskService(String serverUrl,  String exchangeHost, String userName,
                              String password, String domain,
                              boolean useSsl, String mailboxName,
                              String folderName) {

        super( serverUrl,  exchangeHost,  userName,
                password, domain,
                useSsl,
                mailboxName);

        this.folderName = folderName;
    }


    /**
     * Creates the task in folderName and returns the array parsed from the reply. A null from
     * parseItemId is raised as InternalException rather than returned.
     */
    public String[] createTask(EWSTaskDTO taskDTO) throws ExchangeGeneralException {

        HttpClient c = null;
        PostMethod pm = null;

        try {

            String uri = new StringBuffer().append(serverUrl).append("ews/Exchange.asmx").toString();
            c = ExchangeRequestHelper.createHttpClient(uri, exchangeHost, domain, mailboxName, folderName, userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

            pm = new PostMethod(uri);

            pm.addRequestHeader("Content-Type","text/xml; charset=utf-8");

            String req = null;

            // exceedsLimit decides how folderName is read. When it returns false, the value is
            // sent as a folder name. When it returns true, the value is logged as an Id and the
            // builder is told to reference the folder by Id.
            if (!ExchangeRequestHelper.exceedsLimit(folderName)) {

                req = EwsRequestBuilder.getInstance().buildCreateTaskRequest(taskDTO, folderName, false);
            } else {

                AppLogger.getLogger().debug(new StringBuffer().append("The folder name: ").append(folderName).append(" is Id").toString());

                req = EwsRequestBuilder.getInstance().buildCreateTaskRequest(taskDTO, folderName, true);
            }

            pm.setRequestBody(req);

            c.executeMethod(pm);


            int status = pm.getStatusCode();
            // Any status other than 200, including other 2xx codes, is logged together with the
            // response body and raised as ExchangeGeneralException. The reply is not parsed in
            // that case.
            if (status != 200) {

                AppLogger.getLogger().error(new StringBuffer().append("status: ").append(status).toString());

                String response = pm.getResponseBodyAsString();
                AppLogger.getLogger().error(response);

                throw new ExchangeGeneralException(new StringBuffer().append("status: ").append(status).toString());
            }

            String response = pm.getResponseBodyAsString();
            AppLogger.getLogger().debug(response);

            String[] itemId = parseItemId(response);

            if (itemId == null) {

                throw new InternalException("task creation failed");
            }

            return itemId;
        }
        catch (IOException e) {
            throw new ExchangeConnectionException(new StringBuffer().append("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            // Runs on success and on every exception, so the connection is released even when a
            // status or parse check throws. pm is null only if the failure happened before it was
            // built.
            if (pm != null) pm.releaseConnection();
        }

    }

    /**
     * Builds the update request from the DTO alone, so folderName reaches only the HttpClient
     * here. Status and id handling match createTask.
     */
    public String[] updateTask(EWSTaskDTO taskDTO) throws ExchangeGeneralException {

        HttpClient c = null;
        PostMethod pm = null;

        try {

            String uri = new StringBuffer().append(serverUrl).append("ews/Exchange.asmx").toString();
            c = ExchangeRequestHelper.createHttpClient(uri, exchangeHost, domain, mailboxName, folderName, userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

            pm = new PostMethod(uri);

            pm.addRequestHeader("Content-Type","text/xml; charset=utf-8");

            String req = null;

            req = EwsRequestBuilder.getInstance().buildUpdateTaskRequest(taskDTO);


            pm.setRequestBody(req);

            c.executeMethod(pm);


            int status = pm.getStatusCode();
            if (status != 200) {

                AppLogger.getLogger().error(new StringBuffer().append("status: ").append(status).toString());

                String response = pm.getResponseBodyAsString();
                AppLogger.getLogger().error(response);

                throw new ExchangeGeneralException(new StringBuffer().append("status: ").append(status).toString());
            }

            String response = pm.getResponseBodyAsString();
            AppLogger.getLogger().debug(response);

            String[] itemId = parseItemId(response);

            if (itemId == null) {

                throw new InternalException("update task failed");
            }

            return itemId;
        }
        catch (IOException e) {
            throw new ExchangeConnectionException(new StringBuffer().append("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (pm != null) pm.releaseConnection();
        }

    }


    /**
     * Searches folderName with the given expression and sorter and returns the list from
     * parseTaskItems. Each entry is an EWSTaskShallowDTO or an EWSTaskDTO, depending on whether a
     * body or categories came back. An empty list is returned as is; only a reply without an Items
     * element fails.
     */
    public ArrayList findTasks(EWSSearchExpression expression, EWSSorter sorter) throws ExchangeGeneralException {

        ArrayList ret = null;

        HttpClient c = null;
        PostMethod pm = null;

        try {

            String uri = new StringBuffer().append(serverUrl).append("ews/Exchange.asmx").toString();
            c = ExchangeRequestHelper.createHttpClient(uri, exchangeHost, domain, mailboxName, folderName, userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

            pm = new PostMethod(uri);

            pm.addRequestHeader("Content-Type","text/xml; charset=utf-8");

            String req = null;

            if (!ExchangeRequestHelper.exceedsLimit(folderName)) {


                req = EwsRequestBuilder.getInstance().buildFindMessagesRequest(folderName, false, expression, sorter);


            } else {

                AppLogger.getLogger().debug(new StringBuffer().append("_calendarFolderName: ").append(folderName).append(" is Id").toString());

                req = EwsRequestBuilder.getInstance().buildFindMessagesRequest(folderName, true, expression, sorter);

            }

            pm.setRequestBody(req);

            c.executeMethod(pm);


            int status = pm.getStatusCode();
            if (status != 200) {
                String response = pm.getResponseBodyAsString();
                AppLogger.getLogger().error(response);
                throw new ExchangeGeneralException(new StringBuffer().append("status: ").append(status).toString());
            }

            String response = pm.getResponseBodyAsString();
            AppLogger.getLogger().debug(response);

            ret = parseTaskItems(response);
            if (ret == null) {
                throw new ExchangeGeneralException("response parse failed");
            }

            return ret;

        }
        catch (IOException e) {
            throw new ExchangeConnectionException(new StringBuffer().append("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (pm != null) pm.releaseConnection();
        }
    }


    /**
     * Fetches one item by its id and change key. The folder is not part of the request body.
     */
    public EWSTaskDTO getTask(String itemId, String changeKey) throws  ExchangeGeneralException {


        ArrayList dtos = null;


        HttpClient c = null;
        PostMethod pm = null;

        try {

            String uri = new StringBuffer().append(serverUrl).append("ews/Exchange.asmx").toString();
            c = ExchangeRequestHelper.createHttpClient(uri, exchangeHost, domain, mailboxName, folderName, userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

            pm = new PostMethod(uri);

            pm.addRequestHeader("Content-Type","text/xml; charset=utf-8");

            String req = null;

            req = EwsRequestBuilder.getInstance().buildGetItemWithChangeKeyRequest(itemId, changeKey);

            pm.setRequestBody(req);

            c.executeMethod(pm);


            int status = pm.getStatusCode();
            if (status != 200) {
                String response = pm.getResponseBodyAsString();
                AppLogger.getLogger().error(response);
                throw new ExchangeGeneralException(new StringBuffer().append("status: ").append(status).toString());
            }

            String response = pm.getResponseBodyAsString();
            AppLogger.getLogger().debug(response);

            dtos = parseTaskItems(response);
            // Unlike findTasks, an empty list also fails here, because one item is expected. If
            // several come back, only the first is used.
            if (dtos == null || dtos.isEmpty()) {
                throw new ExchangeGeneralException("response parse failed");
            }

            // buildTaskShallowDTO returns an EWSTaskDTO only when the item carried a body or
            // categories; a shallow DTO is copied into a full one.
            Object dto = dtos.get(0);
            return dto instanceof EWSTaskDTO ? (EWSTaskDTO) dto : new EWSTaskDTO((EWSTaskShallowDTO) dto);

        }
        catch (IOException e) {
            throw new ExchangeConnectionException(new StringBuffer().append("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (pm != null) pm.releaseConnection();
        }

    }




    /**
     * Looks for t:Items first and then m:Items. It returns null when neither exists, and every
     * caller turns that null into an exception.
     */
    private ArrayList parseTaskItems(String response) {
        ArrayList results = null;

        Element docElement = XmlUtils.parseXml(response);

        Node items = XmlUtils.findNode(docElement, "t:Items");

        if (items == null) items = XmlUtils.findNode(docElement, "m:Items");

        if (items != null) {
            results = new ArrayList();

            NodeList nl = items.getChildNodes();

            AppLogger.getLogger().debug(new StringBuffer().append("number of tasks: ").append(nl.getLength()).toString());

            // Every child element yields one DTO; the text between elements is skipped. A child
            // with no element children gives a DTO with no fields set.
            for (int i = 0; i < nl.getLength(); i++) {
                Node itemNode = nl.item(i);
                if (itemNode.getNodeType() != Node.ELEMENT_NODE) continue;

                NodeList props = itemNode.getChildNodes();
                HashMap itemProps = new HashMap();

                // Every child node, text nodes included, is also stored under its own node name at
                // the end of this loop. Whitespace therefore adds "#text" keys that
                // buildTaskShallowDTO never reads. A later element with the same name overwrites
                // an earlier one.
                for (int j = 0; j < props.getLength(); j++) {

                    Node prop = props.item(j);

                    if(prop.getNodeName().equals("t:ItemId")){

                        // The id and change key are read from the attribute list by position,
                        // index 1 for the id and index 0 for the change key, and their string
                        // forms are then trimmed. For a string form like Id="abc", substring(4,
                        // len-1) yields abc. For ChangeKey="xyz", substring(11, len-1) yields xyz.
                        String itemId = prop.getAttributes().item(1).toString();
                        String changeKey = prop.getAttributes().item(0).toString();

                        AppLogger.getLogger().debug(itemId);
                        AppLogger.getLogger().debug(changeKey);

                        itemId = itemId.substring(4, itemId.length() -1);
                        changeKey = changeKey.substring(11, changeKey.length() -1);

                        itemProps.put("Id", itemId);

                        itemProps.put("ChangeKey", changeKey);
                    }

                    // getTextContent flattens the body to its text, so any markup inside the
                    // element is dropped.
                    if(prop.getNodeName().equals("t:Body")){

                        itemProps.put("t:Body", prop.getTextContent());
                    }

                    if(prop.getNodeName().equals("t:Categories")){

                        // Categories kept as a single string
                        itemProps.put("t:CategoriesStr", XmlUtils.getTextContent(prop));

                    }
                    // Runs for every child, so t:Categories ends up stored twice: here under its
                    // own name and above under t:CategoriesStr.
                    itemProps.put(prop.getNodeName(), prop.getTextContent());



                }

                results.add(buildTaskShallowDTO(itemProps));
            }
        }

        return results;
    }


    /**
     * Copies each known key from the property map into the matching setter and skips keys that are
     * absent, leaving those fields unset. The four date keys go through parseExchangeDate; the
     * other values are set as strings. It reads no instance state.
     */
    EWSTaskShallowDTO buildTaskShallowDTO(HashMap itemProps) {
        Object val = null;

        Object body = null;

        Object categories = null;

        EWSTaskShallowDTO taskShallowDTO = new EWSTaskShallowDTO();

        val = itemProps.get("Id");
        if (val != null) {
            taskShallowDTO.setId(val.toString());
        }

        val = itemProps.get("ChangeKey");
        if (val != null) {
            taskShallowDTO.setChangeKey(val.toString());
        }

        val = itemProps.get("t:Sensitivity");
        if (val != null) {
            taskShallowDTO.setSensitivity(val.toString());
        }

        val = itemProps.get("t:DueDate");
        if (val != null) {
            taskShallowDTO.setDueDate(ExchangeRequestHelper.parseExchangeDate(val.toString()));
        }

        val = itemProps.get("t:StartDate");
        if (val != null) {
            taskShallowDTO.setStartDate(ExchangeRequestHelper.parseExchangeDate(val.toString()));
        }

        val = itemProps.get("t:DateTimeCreated");
        if (val != null) {
            taskShallowDTO.setCreationDate(ExchangeRequestHelper.parseExchangeDate(val.toString()));
        }

        val = itemProps.get("t:ReminderDueBy");
        if (val != null) {
            taskShallowDTO.setReminderDueBy(ExchangeRequestHelper.parseExchangeDate(val.toString()));
        }


        val = itemProps.get("t:Subject");
        if (val != null) {
            taskShallowDTO.setSubject(val.toString());
        }
        val = itemProps.get("t:Importance");
        if (val != null) {
            taskShallowDTO.setImportance(val.toString());
        }

        val = itemProps.get("t:Status");
        if (val != null) {
            taskShallowDTO.setStatus(val.toString());
        }

        val = itemProps.get("t:PercentComplete");
        if (val != null) {
            taskShallowDTO.setPercentComplete(val.toString());
        }

        val = null;

        body = itemProps.get("t:Body");
        categories = itemProps.get("t:CategoriesStr");

        // A full task DTO only when a body or categories were returned
        if(body != null || categories != null){

            // The full DTO is built from the shallow one through its constructor. Body and
            // categories are then set only when present, so one can exist without the other.
            EWSTaskDTO taskDTO = new EWSTaskDTO(taskShallowDTO);

            if(body != null){
                taskDTO.setBody(body.toString());
            }

            if(categories != null) {
                taskDTO.setCategoriesStr(categories.toString());
            }
            return taskDTO;
        }
        else {

            // With neither body nor categories the shallow DTO itself is returned. Callers that
            // need an EWSTaskDTO must check the type, as getTask does.
            return taskShallowDTO;
        }

    }
}
