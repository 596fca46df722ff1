package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.File;
import java.nio.file.Files;

/**
 * Test hook: runs the server (Boot.main), then stands in for the pages that are not joined yet. When
 * mirrorhook.user appears in its folder it adds the user "mirroruser" (password "mirrorpw1") as the admin
 * users page does (Users.addUser, then save); when mirrorhook.record appears it saves one httpget result
 * as the result receiver does (PluginTest.fromNetString(...).save). Each writes &lt;name&gt;.done.
 */
public class MirrorHook
{
	public static void main(String[] args) throws Exception
	{
		Boot.main(args);
		File user = new File("mirrorhook.user"), record = new File("mirrorhook.record");
		while (true)
		{
			if (user.delete())
			{
				Users users = Boot.getUsers(true);
				users.addUser("mirroruser", SHA.compute("mirrorpw1")).setAuthMask(User.AUTH_LOGIN);
				ISharedConfig.SaveStatus s = users.save(null, "/myspeed/admin", "/myspeed/admin");
				Files.writeString(new File("mirrorhook.user.done").toPath(), "" + s.status);
			}
			if (record.delete())
			{
				KeyValueLine kvl = new KeyValueLine("plugin=httpget&httpget.bytes=1000&httpget.ms=20&httpget.kbps=400", "&");
				long[] ids = PluginTest.fromNetString(System.currentTimeMillis(), "127.0.0.1", "127.0.0.1", kvl, null, false)
					.save(Boot.getDatabase(), 0, -1, "isp", "host", "127.0.0.1", "--");
				Files.writeString(new File("mirrorhook.record.done").toPath(), "" + ids[0]);
			}
			Thread.sleep(200);
		}
	}
}
