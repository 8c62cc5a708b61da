/*
 * Exercises ExchangeConnector's task calls against the local test server: create, update and read
 * back by URL id and by uid, list with filtering, sorting and paging, delete through a connector
 * signed in as another user, and look up an unknown uid. WebDavTestBase starts a new server before
 * each test, so no task carries over.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jec.dto.EmailSortOrder;
import jec.dto.ExchangeSearchFilter;
import jec.dto.ExchangeTaskDTO;

import org.junit.Test;

/**
 * The task jobs of ExchangeConnector on alice's tasks folder.
 */
public class ExchangeConnectorTaskTest extends WebDavTestBase {

	/**
	 * Sets only the URL id and subject; the id is what getTaskById and deleteEmailById later look
	 * the task up by.
	 */
	private static ExchangeTaskDTO task(String id, String subject) {
		ExchangeTaskDTO task = new ExchangeTaskDTO();
		task.setUniqueIdForUrl(id);
		task.setSubject(subject);
		return task;
	}

	/**
	 * The connector hands back a raw list; any element that is not an ExchangeTaskDTO ends the
	 * test with a ClassCastException.
	 */
	private static List<String> taskSubjects(ArrayList tasks) {
		List<String> subjects = new ArrayList<String>();
		for (Object task : tasks) {
			subjects.add(((ExchangeTaskDTO) task).getSubject());
		}
		return subjects;
	}

	@Test
	public void createsUpdatesAndReadsTaskByIdAndUid() throws Exception {
		ExchangeConnector alice = facade("alice");
		ExchangeTaskDTO task = task("t 1", "report");
		alice.createTask(task);
		task.setDescription("write it");
		task.setStatus(ExchangeConstants.TASK_STATUS_IN_PROGRESS);
		task.setPercentComplete("50");
		task.setStartDate(day(1));
		task.setDueDate(day(3));
		task.setReminder(true);
		task.setReminderDate(day(2));
		// The fields set after creation reach the server only through this update, and each one is
		// checked after reading back.
		alice.updateTask(task);
		ExchangeTaskDTO read = alice.getTaskById("t 1");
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
		alice.updateTask(task);
		assertTrue(alice.getTaskByUid(read.getUid()).isCompleted());
		assertEquals("t 1", alice.getTask(read.getUid()).getUniqueIdForUrl());
	}

	@Test
	public void listsTasksFilteredSinceSortedAndPaged() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.createTask(task("t1", "b"));
		alice.createTask(task("t2", "c"));
		alice.createTask(task("t3", "a"));
		seed("Tasks", "note", "not a task", "a@example.com", "b@example.com", day(1));
		assertEquals(Arrays.asList("b", "c", "a"), taskSubjects(alice.getTasks()));
		EmailSortOrder bySubject = new EmailSortOrder(EmailSortOrder.SORT_FIELD_DESC, "urn:schemas:httpmail:subject");
		// Expected b, a: the three tasks by subject descending are c, b, a, and the page starting
		// at index 1 with two entries is b, a, so the seeded note is not among the results.
		assertEquals(Arrays.asList("b", "a"), taskSubjects(alice.getEventsPagedSorted(day(-1), 1, 2, bySubject)));
		ExchangeSearchFilter tasks = new ExchangeSearchFilter("DAV:contentclass", "urn:content-classes:task");
		// Indexes 0 and 1 are expected to give two entries, c then b, of the tasks sorted c, b, a.
		assertEquals(Arrays.asList("c", "b"), taskSubjects(alice.getEmailsFiltered(tasks, 0, 1, bySubject)));
		assertEquals(3, alice.getEventsFrom(day(-1)).size());
		assertEquals(0, alice.getEventsFrom(new Date(System.currentTimeMillis() + 3600000)).size());
	}

	@Test
	public void deletesInAnotherMailboxToDeletedItemsWithAutoSave() throws Exception {
		facade("alice").createTask(task("t1", "a"));
		// Signs in as bob, while the extra last argument points the connector at alice's mailbox,
		// where the checks below look.
		ExchangeConnector bob = new ExchangeConnector(url, "127.0.0.1", "bob", "secret", false, PREFIX, false, "alice");
		bob.setAutoSave(true);
		bob.deleteEmailById("t1");
		assertEquals(0, facade("alice").getTasks().size());
		assertEquals(Arrays.asList("a"), subjects(mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1)));
	}

	@Test
	public void findsNoTaskOfUnknownUid() throws Exception {
		ExchangeConnector alice = facade("alice");
		assertNull(alice.getTaskByUid("none"));
		try {
			alice.getTask("none");
			fail("no task");
		} catch (ExchangeWrappedException expected) {
			assertEquals("Task not found", expected.getMessage());
		}
	}
}
