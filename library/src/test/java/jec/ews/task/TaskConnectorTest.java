package jec.ews.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jec.ExchangeConstants;
import jec.ExchangeGeneralException;
import jec.WebDavTestBase;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeSearchFilter;
import jec.dto.ExchangeTaskDTO;
import jec.framework.exchange.exception.AuthenticationException;

import org.junit.Test;

/**
 * The task connector, built and set as ExchangeConnector builds it on alice's mailbox.
 */
public class TaskConnectorTest extends WebDavTestBase {

	private TaskConnector connector(String user, String password) {
		TaskConnector connector = new TaskConnector(url, PREFIX, "alice", "Tasks", "Deleted Items", user, password, null, false);
		connector.setIncludeDetails(false);
		connector.setForceAuth(false);
		connector.setAuthPath(AUTH_PATH);
		connector.setDomain(null);
		return connector;
	}

	private TaskConnector connector() {
		return connector("alice", "secret");
	}

	private ExchangeTaskDTO save(String id, String subject) throws Exception {
		ExchangeTaskDTO task = new ExchangeTaskDTO();
		task.setUniqueIdForUrl(id);
		task.setSubject(subject);
		connector().saveTask(task);
		return task;
	}

	private static List<String> taskSubjects(ArrayList tasks) {
		List<String> subjects = new ArrayList<String>();
		for (Object task : tasks) {
			subjects.add(((ExchangeTaskDTO) task).getSubject());
		}
		return subjects;
	}

	@Test
	public void savesReadsAndUpdatesTask() throws Exception {
		ExchangeTaskDTO task = save("t 1", "report");
		task.setDescription("write it");
		task.setStatus(ExchangeConstants.TASK_STATUS_IN_PROGRESS);
		task.setPercentComplete("50");
		task.setStartDate(day(1));
		task.setDueDate(day(3));
		task.setReminder(true);
		task.setReminderDate(day(2));
		connector().saveTask(task);
		ExchangeTaskDTO read = connector().getTaskById("t 1");
		assertEquals("report", read.getSubject());
		assertEquals("write it", read.getDescription());
		assertEquals(ExchangeConstants.TASK_STATUS_IN_PROGRESS, read.getStatus());
		assertEquals("50", read.getPercentComplete());
		assertEquals(day(1), read.getStartDate());
		assertEquals(day(3), read.getDueDate());
		assertEquals(day(2), read.getReminderDate());
		assertTrue(read.isReminder());
		assertFalse(read.isCompleted());
		task.setIsCompleted(true);
		connector().saveTask(task);
		ExchangeTaskDTO byUid = connector().getTaskByUid(read.getUid());
		assertEquals("t 1", byUid.getUniqueIdForUrl());
		assertTrue(byUid.isCompleted());
	}

	@Test
	public void listsTasksFilteredSinceSortedAndPaged() throws Exception {
		save("t1", "b");
		save("t2", "c");
		save("t3", "a");
		seed("Tasks", "note", "not a task", "a@example.com", "b@example.com", day(1));
		assertEquals(Arrays.asList("b", "c", "a"), taskSubjects(connector().getTasks(null, null, -1, -1, null)));
		EmailSortOrder bySubject = new EmailSortOrder(EmailSortOrder.SORT_FIELD_DESC, "urn:schemas:httpmail:subject");
		assertEquals(Arrays.asList("b", "a"), taskSubjects(connector().getTasks(null, day(-1), 1, 2, bySubject)));
		assertEquals(Arrays.asList("c"), taskSubjects(connector().getTasks(new ExchangeSearchFilter("urn:schemas:httpmail:subject", "c"), null, -1, -1, null)));
		assertEquals(0, connector().getTasks(null, new Date(System.currentTimeMillis() + 3600000), -1, -1, null).size());
	}

	@Test
	public void deletesForGoodInAnotherMailboxUnlessEnableCacheMovesToDeletedItems() throws Exception {
		save("t1", "a");
		save("t2", "b");
		connector("bob", "secret").deleteTask("t1");
		TaskConnector moving = connector("bob", "secret");
		moving.setEnableCache(true);
		moving.setDeletedItemsFolder("Deleted Items");
		moving.deleteTask("t2");
		assertEquals(0, connector().getTasks(null, null, -1, -1, null).size());
		assertEquals(Arrays.asList("b"), subjects(mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1)));
	}

	@Test
	public void failsOnUnknownIdAndWrongPasswordAndFindsNoUnknownUid() throws Exception {
		assertNull(connector().getTaskByUid("none"));
		try {
			connector().getTaskById("missing");
			throw new AssertionError("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		try {
			connector("alice", "wrong").saveTask(new ExchangeTaskDTO());
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
	}
}
