/*
 * Checks that notifications reach each listener of a connection in the order sent, and that a
 * removed listener hears no more.
 */
package openlink.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import openlink.sql.AppEventListener;
import org.junit.Test;

public class EventTest extends AgentTest {

	@Test
	public void listenersHearNotificationsInOrder() throws Exception {
		try (OPLConnection a = (OPLConnection) connect(""); Connection b = connect("")) {
			List<String> first = new ArrayList<>();
			List<String> second = new ArrayList<>();
			AppEventListener one = (conn, name, text) -> first.add((conn == a) + " " + name + " " + text);
			a.addAppEventListener(one);
			a.addAppEventListener((conn, name, text) -> second.add(text));
			a.createStatement().execute("listen ch");
			b.createStatement().execute("notify ch, 'one'");
			b.createStatement().execute("notify ch, 'two'");
			// Events travel inside agent replies, so a only hears them once it makes another call;
			// conn == a shows that listeners get the OPLConnection itself.
			a.createStatement().execute("select 1");
			assertEquals(List.of("true ch one", "true ch two"), first);
			a.removeAppEventListener(one);
			b.createStatement().execute("notify ch, 'three'");
			a.createStatement().execute("select 1");
			// After the removal only the second listener gets three.
			assertEquals(2, first.size());
			assertEquals(List.of("one", "two", "three"), second);
		}
	}
}
