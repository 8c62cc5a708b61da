package jec.ews.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jec.ExchangeGeneralException;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeSearchFilter;
import jec.dto.ExchangeTaskDTO;
import jec.exchange.calendar.EwsCalendarConnector;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeItemConnector;
import jec.framework.support.ExchangeRequestHelper;

/**
 * The tasks of a mailbox's tasks folder, over WebDAV. Status, percent complete, start, due date
 * and the complete flag are the task's named MAPI properties, the reminder those common to all
 * items; the percentage and status are kept as the text they are given.
 */
public class TaskConnector extends ExchangeItemConnector {
	private static final String MAIL = "urn:schemas:httpmail:";
	private static final String TASK = "http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/";
	private static final String COMMON = "http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/";
	/**
	 * The order is fixed: task() reads entries 0 to 12 by index and saveTask writes its values to
	 * entries 3 to 12, so adding or moving an entry shifts both. The uid and the creation and
	 * last-modified dates (0 to 2) are read but never written.
	 */
	private static final String[] PROPERTIES = { "DAV:uid", "DAV:creationdate", "DAV:getlastmodified", MAIL + "subject",
			MAIL + "textdescription", MAIL + "importance", TASK + "x00008101", TASK + "x00008102", TASK + "x00008104",
			TASK + "x00008105", TASK + "x0000811c", COMMON + "x00008503", COMMON + "x00008502" };

	/**
	 * Dates go to the server in UTC, so the time zone is not needed.
	 */
	public TaskConnector(String url, String prefix, String mailbox, String tasksFolder, String deletedItemsFolder,
			String user, String password, String timeZone, boolean useSSL) {
		super(url, prefix, mailbox, tasksFolder, deletedItemsFolder, user, password, useSSL);
	}

	/**
	 * The tasks meeting the filter (null: all not hidden) changed after modifiedSince (null: any
	 * time), rows fromIndex to toIndex when fromIndex is 0 or more, sorted when sort is given.
	 */
	public ArrayList getTasks(ExchangeSearchFilter filter, Date modifiedSince, int fromIndex, int toIndex, EmailSortOrder sort)
			throws ExchangeGeneralException {
		// Only the filter's clause is escaped. The added text already writes ">" as "&gt;" because
		// the query is sent inside XML. The AND parts need a WHERE clause before them, as the
		// default supplies.
		String query = (filter != null ? EwsCalendarConnector.escapeXml(filter.buildWhereClause()) : " WHERE \"DAV:ishidden\"=False")
				+ " AND \"DAV:contentclass\"='urn:content-classes:task'"
				+ (modifiedSince != null ? " AND \"DAV:getlastmodified\" &gt; " + dateTime(modifiedSince) : "")
				+ (sort != null ? " " + sort.buildOrderBy() : "");
		ArrayList tasks = new ArrayList();
		for (Iterator items = search(folderUrl(), false, PROPERTIES, query, fromIndex, toIndex).iterator(); items.hasNext();) {
			tasks.add(task((HashMap) items.next()));
		}
		return tasks;
	}

	/**
	 * The first task of that uid, or null.
	 */
	public ExchangeTaskDTO getTaskByUid(String uid) throws ExchangeGeneralException {
		// -1 for both indexes asks for no row range. When several tasks share the uid, all but the
		// first are dropped.
		ArrayList tasks = getTasks(new ExchangeSearchFilter("DAV:uid", uid), null, -1, -1, null);
		return tasks.isEmpty() ? null : (ExchangeTaskDTO) tasks.get(0);
	}

	public ExchangeTaskDTO getTaskById(String id) throws ExchangeGeneralException {
		return task(read(itemUrl(folderUrl(), id), PROPERTIES));
	}

	/**
	 * Creates the task under its uniqueIdForUrl, or updates it.
	 */
	public void saveTask(ExchangeTaskDTO task) throws ExchangeGeneralException {
		// Create and update use the same URL, so a DTO carrying an existing task's uniqueIdForUrl
		// overwrites that task's properties.
		PropPatchMethod patch = new PropPatchMethod(itemUrl(folderUrl(), task.getUniqueIdForUrl()));
		patch.addProperty("contentclass", "urn:content-classes:task", "D", "DAV:");
		patch.addProperty("outlookmessageclass", "IPM.Task", "ex", "http://schemas.microsoft.com/exchange/");
		// values[i] goes to PROPERTIES[i + 3]: the subject to entry 3, and so on through the
		// reminder date to entry 12. This list must keep that order and its ten entries. Flags go
		// as "1" or "0", which is what task() reads back.
		String[] values = { task.getSubject(), task.getDescription(), task.getImportance(), task.getStatus(),
				task.getPercentComplete(), date(task.getStartDate()), date(task.getDueDate()), task.isCompleted() ? "1" : "0",
				task.isReminder() ? "1" : "0", date(task.getReminderDate()) };
		for (int i = 0; i < values.length; i++) {
			set(patch, PROPERTIES[i + 3], values[i]);
		}
		store(patch);
	}

	/**
	 * Deletes the task as the mail client deletes mail (see ExchangeItemConnector.setForceDelete).
	 */
	public void deleteTask(String id) throws ExchangeGeneralException {
		delete(id);
	}

	/**
	 * A null date stays null rather than being formatted.
	 */
	private static String date(Date date) {
		return date == null ? null : ExchangeHelper.formatDate(date);
	}

	private static Date date(HashMap item, String name) {
		return ExchangeRequestHelper.parseExchangeDate((String) item.get(name));
	}

	private static ExchangeTaskDTO task(HashMap item) throws ExchangeGeneralException {
		ExchangeTaskDTO task = new ExchangeTaskDTO();
		task.setUniqueIdForUrl(id(item));
		task.setUid((String) item.get(PROPERTIES[0]));
		task.setCreationDate(date(item, PROPERTIES[1]));
		task.setLastModifiedDate(date(item, PROPERTIES[2]));
		task.setSubject((String) item.get(PROPERTIES[3]));
		task.setDescription((String) item.get(PROPERTIES[4]));
		task.setImportance((String) item.get(PROPERTIES[5]));
		task.setStatus((String) item.get(PROPERTIES[6]));
		task.setPercentComplete((String) item.get(PROPERTIES[7]));
		task.setStartDate(date(item, PROPERTIES[8]));
		task.setDueDate(date(item, PROPERTIES[9]));
		// Only the text "1" counts as set. A missing or other value reads as false.
		task.setIsCompleted("1".equals(item.get(PROPERTIES[10])));
		task.setReminder("1".equals(item.get(PROPERTIES[11])));
		task.setReminderDate(date(item, PROPERTIES[12]));
		return task;
	}
}
