package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Two servers: the second joins the first's mirror network, gets its users and database records, then leaves. */
public class MirrorTest
{
	private static String mirror(TestServer s, String cookie, String form) throws Exception
	{
		return s.post("/myspeed/admin/mirror", form, cookie).body();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception
	{
		for (long until = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(500))
			assertTrue(System.currentTimeMillis() < until, "timed out");
	}

	@Test
	void secondServerJoinsSharesAndLeaves() throws Exception
	{
		try (TestServer master = new TestServer(); TestServer slave = new TestServer())
		{
			master.start();
			slave.start();
			String ca = master.admin(), cb = slave.admin();
			String join = "address=127.0.0.1:" + master.port + "&type=3&action=join&password=";

			// nothing to join until the first server is made the master
			assertTrue(mirror(slave, cb, join + "secret").contains("E_NOTMASTER"));
			assertTrue(mirror(master, ca, "action=master&password=secret").contains("Master of a mirror network"));
			String page = mirror(slave, cb, join + "wrong");
			assertTrue(page.contains("E_ACCESSDENIED") && page.contains("Not in a mirror network"), page);
			page = mirror(slave, cb, join + "secret");
			assertTrue(page.contains("Mirror of the master at 127.0.0.1:" + master.port), page);
			assertTrue(mirror(master, ca, "").contains("127.0.0.1:" + slave.port));

			// a new user on the master can log on to the mirror
			master.post("/myspeed/admin/users", "action=save&username=mirroruser&password=mirrorpw1&auth1=yes", ca);
			waitFor(() -> slave.post("/myspeed/login", "username=mirroruser&password=mirrorpw1", null).code == 302);

			// a result saved on the master is read from the mirror's own database (after the mirror's update
			// thread is back waiting: a poke that comes while it runs is not seen until its next round)
			Thread.sleep(2000);
			master.post("/myspeed/PriraVik/report", "sid=rta.1&plugin=httpget&httpget.bytes=1000&httpget.ms=20&httpget.kbps=400", null);
			waitFor(() -> slave.get("/myspeed/mirror/getdbchanges?sincever=1").body().split("\r\n").length > 1);
			String[] change = slave.get("/myspeed/mirror/getdbchanges?sincever=1").body().split("\r\n")[1].split("\t");
			String record = slave.get("/myspeed/mirror/getdbrecord?recordid=" + change[1] + "&serverid=" + change[2]
				+ "&time=" + change[3]).body();
			assertTrue(record.matches("(?s)master=[1-9][0-9]*,plugin=[1-9][0-9]*,detail=[0-9]+\r\n.*"), record);

			// the mirror leaves; the master no longer lists it
			assertTrue(mirror(slave, cb, "action=leave").contains("Not in a mirror network"));
			assertFalse(mirror(master, ca, "").contains("127.0.0.1:" + slave.port));
			assertEquals("status=error\r\n", slave.get("/myspeed/mirror/pushdatabase").body());

			// the master leaves and is made master again: its files keep their versions (users.db is at 2 after the new user)
			String users = master.get("/myspeed/mirror/filelist").body().replaceAll("(?s).*(n=users.db\t[^\r]*).*", "$1");
			assertTrue(users.startsWith("n=users.db\tv=2\t"), users);
			assertTrue(mirror(master, ca, "action=leave").contains("Not in a mirror network"));
			assertTrue(mirror(master, ca, "action=master&password=secret").contains("Master of a mirror network"));
			assertTrue(master.get("/myspeed/mirror/filelist").body().contains(users + "\r\n"));
		}
	}
}
