/*
 * Checks ExpandCompactEventSet's static state and methods against a live database reached through
 * the class's shared session connection, con. It covers the templates and temporary-table
 * statements built from the data dictionary, the table order for an event type, expanding compact
 * strings into the tm_ tables, the client connection and how errors are reported. Every test
 * shares con, and the rollback after each test keeps one test's inserted rows out of the next
 * test's counts.
 */
package com.oracle.brm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs against the stand-in database of stubs/mariadb.sh, through the class as the database loads it. */
class ExpandCompactEventSetTest {

	/**
	 * The columns come in the order the expansion reads them: poid id, type, revision, then the
	 * compact string.
	 */
	private static final String EVENTS = "select poid_id0, poid_type, poid_rev, compact_string from event_t";

	@AfterEach
	void rollback() throws SQLException {
		// Without this rollback, the expansion test's count of 3 rows would also include rows left
		// by other tests.
		ExpandCompactEventSet.con.rollback();
	}

	/** Reads a query's rows through the session connection, columns joined with ',' and rows with ';'. */
	private static String rows(String query) throws SQLException {
		StringBuilder out = new StringBuilder();
		// Only the statement and result set are closed here, because con stays open for the later
		// tests.
		try (Statement sm = ExpandCompactEventSet.con.createStatement(); ResultSet rs = sm.executeQuery(query)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int c = 1; c <= columns; c++)
					out.append(c > 1 ? "," : "").append(rs.getString(c));
				out.append(';');
			}
		}
		return out.toString();
	}

	private static List<String> tableNames(List<?> tables) {
		List<String> names = new ArrayList<>();
		for (Object table : tables)
			names.add(((List<?>) table).get(0).toString());
		return names;
	}

	@Test
	void buildsTemplatesFromTheDictionary() {
		assertEquals(Set.of("/event", "/event/session", "/event/session/telco"),
				ExpandCompactEventSet.templateList.keySet());
		// Each entry holds a table name, a number and a flat list that pairs each field name with
		// a number.
		assertEquals(List.of(List.of("event_essentials_t#2", 9, List.of()),
				List.of("event_totals_t", 9, List.of("Aamount", 14, "Iresource_id", 1))),
				ExpandCompactEventSet.templateList.get("/event"));
		assertEquals(Set.of("create global temporary table tm_event_totals_t as select * from event_totals_t where 1=2",
				"create global temporary table tm_event_session_info_t as select * from event_session_info_t where 1=2",
				"create global temporary table tm_event_telco_calls_t as select * from event_telco_calls_t where 1=2"),
				Set.copyOf(ExpandCompactEventSet.tmpTableList));
		// Set.copyOf drops duplicates, so this size check is also what shows that no statement
		// appears twice.
		assertEquals(3, ExpandCompactEventSet.tmpTableList.size());
	}

	@Test
	void givesAnEventTypesTablesBaseTypesFirst() {
		// Tables run from /event, through /event/session, to the type's own table, and
		// /event/session/gprs, which has no template of its own, gets the tables of its nearest
		// ancestor.
		assertEquals(List.of("event_essentials_t#2", "event_totals_t", "event_session_info_t", "event_telco_calls_t"),
				tableNames(ExpandCompactEventSet.TemplateOfEventType("/event/session/telco")));
		assertEquals(List.of("event_essentials_t#2", "event_totals_t", "event_session_info_t"),
				tableNames(ExpandCompactEventSet.TemplateOfEventType("/event/session/gprs")));
	}

	@Test
	void expandsMatchingEventsOnceIntoTheTmTables() throws Exception {
		assertEquals(4, ExpandCompactEventSet.expandMatchingEvents(EVENTS));
		assertEquals("101,0;102,1;103,2;", rows("select poid_id0, poid_rev from tm_event_t order by poid_id0"));
		assertEquals("101,0,12.500000,840;101,1,0.250000,null;102,0,3.000000,978;",
				rows("select * from tm_event_totals_t order by obj_id0, rec_id"));
		assertEquals("101,1,/account,55,0,Bob's call,abc;102,1,/account,56,2,roaming,xyz;103,1,/account,57,0,short,q;",
				rows("select * from tm_event_session_info_t order by obj_id0"));
		assertEquals("102,0,555-0100;102,1,555-0101;", rows("select * from tm_event_telco_calls_t order by rec_id"));

		// A second run inserts nothing and the counts stay at 3, so events already in tm_event_t
		// are skipped.
		assertEquals(0, ExpandCompactEventSet.expandMatchingEvents(EVENTS));
		assertEquals("3;", rows("select count(*) from tm_event_t"));
		assertEquals("3;", rows("select count(*) from tm_event_totals_t"));
	}

	@Test
	void opensAClientConnection() throws SQLException {
		try (Connection client = ExpandCompactEventSet.getConnection()) {
			// Work done on the client connection needs an explicit commit, because autocommit is
			// off.
			assertFalse(client.getAutoCommit());
			try (ResultSet rs = client.createStatement().executeQuery("select count(*) from dd_objects_t")) {
				assertTrue(rs.next());
				assertEquals(4, rs.getInt(1));
			}
		}
	}

	@Test
	void compactStringRules() throws Exception {
		// an empty block, a block with nested brackets, a null number, an empty number, an empty poid and a quote
		ExpandCompactEventSet.expandMatchingEvents(
				"select 900, '/event/session', 0, '<||><|0#1<2>.5#null|1##7><|#it''s#x>'");
		// A null number comes back as null and the doubled quote, which is SQL escaping, is stored
		// as a single quote.
		assertEquals("900,0,12.500000,null;900,1,null,7;", rows("select * from tm_event_totals_t order by rec_id"));
		assertEquals("900,null,,null,null,it's,x;", rows("select * from tm_event_session_info_t"));
	}

	@Test
	void failingQueryGivesTheDatabaseMessage() {
		Exception e = assertThrows(Exception.class,
				() -> ExpandCompactEventSet.expandMatchingEvents("select * from no_such_table"));
		// The check looks for the database's own wording, so the error must reach the caller with
		// that message intact.
		assertTrue(e.getMessage().contains("pin.no_such_table' doesn't exist"), e.getMessage());
	}
}
