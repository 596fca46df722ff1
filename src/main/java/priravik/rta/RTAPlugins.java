/*
 * Keeps the set of loaded plugins in step with a name=hash list sent by the server. For each entry
 * whose plugin is missing or has a different hash, it drops the loaded plugin and deletes its
 * cached jars. It then downloads the jar, accepts it only when its SHA matches the hash, and loads
 * the plugin class from it. The plugin array is replaced on every change, never edited in place,
 * so a reader holding the array from getPlugins keeps a consistent snapshot.
 */
package priravik.rta;

import com.pelvetro.crypt.SHA;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class RTAPlugins {

	// This structure is accessed by multiple threads:
	// - callback thread on which we are notified by new plugin specs
	// - plugin execution thread
	// Synchronization is done on the structure itself.
	// Elements are never modified, only the array is modified when adding
	// and removing plugins to the set
	private RTAPlugin[] m_plugins;

	public RTAPlugins() {
		m_plugins = new RTAPlugin[0];
	}

	// -----------------------------------------------------------------------------------
	// |
	// Functionality |
	// -----------------------------------------------------------------------------------

	public void setPlugins(String plugins) {
		// plugin1=hash1,plugin2=hash2,..
		StringTokenizer st = new StringTokenizer(plugins, "\t,");
		// Both arrays are sized by the token count before any token is taken; entries with no '='
		// or with '=' first leave a null name and are skipped below.
		String[] names = new String[st.countTokens()], hashes = new String[st
				.countTokens()];
		for (int i = 0; i < names.length; i++) {
			String nameHash = st.nextToken();
			int n = nameHash.indexOf('=');
			if (n > 0) {
				names[i] = nameHash.substring(0, n);
				hashes[i] = nameHash.substring(n + 1);
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || "".equals(names[i]))
				continue;
			RTAPlugin oldPlugin = getPlugin(names[i]);
			// A plugin already loaded with the same hash is kept untouched; otherwise it is
			// replaced, and because the cache for that name is cleared first, addPlugin then
			// downloads the jar again.
			if (oldPlugin == null || !hashes[i].equals(oldPlugin.getHash())) {
				removePlugin(names[i]);
				deleteCachedPlugins(names[i]);
				addPlugin(names[i], hashes[i]);
				oldPlugin = getPlugin(names[i]);
				if (oldPlugin == null)
					Boot.appLog("Refreshed plugin: failure, plugin="
							+ names[i]);
				else
					Boot.appLog("Refreshed plugin: success, plugin="
							+ oldPlugin.getName() + ", hash="
							+ oldPlugin.getHash());
			}
		}
	}

	public RTAPlugin getPlugin(String name) {
		for (int i = 0; i < m_plugins.length; i++)
			if (m_plugins[i].getName().equals(name))
				return m_plugins[i];
		return null;
	}

	public RTAPlugin[] getPlugins() {
		return m_plugins;
	}

	private void deleteCachedPlugins(String name) {
		File dir = Boot.cacheDir();
		String[] list = dir.list();
		for (int i = 0; list != null && i < list.length; i++) {
			// Matches jars cached as name-<hash>.jar, whichever hash they carry.
			if (list[i].startsWith(name + "-") && list[i].endsWith(".jar")) {
				new File(dir, list[i]).delete();
			}
		}
	}

	private void addPlugin(String name, String hash) {
		File pluginJARFile = new File(Boot.cacheDir(), name + "-" + hash
				+ ".jar");
		if (!pluginJARFile.exists())
			downloadPlugin(name, hash, pluginJARFile);
		if (!pluginJARFile.exists()) {
			Boot.appLog("ERROR: Cannot add plugin: " + name + " (#" + hash
					+ ") - could not download the Jar file");
		} else {
			try {
				RTAPluginClassLoader ucl = new RTAPluginClassLoader(
						pluginJARFile, name);
				// For example, name "ping" and hash "ab12" load class rtaplugins.ping.ping from
				// ping-ab12.jar, using its public no-argument constructor.
				Class cls = ucl.loadClass("rtaplugins." + name + "." + name);
				RTAPlugin plugin = (RTAPlugin) cls.getConstructor()
						.newInstance();
				plugin.setHash(hash);
				// A new array one longer is built and swapped in, so existing readers of the old
				// array are not disturbed.
				synchronized (m_plugins) {
					RTAPlugin[] arr = new RTAPlugin[m_plugins.length + 1];
					System.arraycopy(m_plugins, 0, arr, 0, m_plugins.length);
					arr[arr.length - 1] = plugin;
					m_plugins = arr;
				}
			} catch (Throwable e) {
				// Any failure, including a missing class or a constructor error, is logged and
				// leaves the plugin set unchanged.
				Boot.appLog("Could not load plugin " + name + ": "
						+ e.toString());
			}
		}
	}

	private void removePlugin(String name) {
		synchronized (m_plugins) {
			for (int i = 0; i < m_plugins.length; i++) {
				if (m_plugins[i].getName().equals(name)) {
					// Removing index 1 of three copies element 0, then element 2 into slot 1; a
					// name not present leaves the array as it was.
					RTAPlugin[] arr = new RTAPlugin[m_plugins.length - 1];
					if (i > 0)
						System.arraycopy(m_plugins, 0, arr, 0, i);
					if (m_plugins.length > i + 1)
						System.arraycopy(m_plugins, i + 1, arr, i,
								m_plugins.length - i - 1);
					m_plugins = arr;
					break;
				}
			}
		}
	}

	private void downloadPlugin(String name, String hash, File f) {
		URL url = null;
		try {
			url = new URL("http://" + Boot.getServerAddress()
					+ Boot.webDir() + "/rta/plugin?plugin=" + name);
		} catch (Exception e) {
		}
		// A malformed URL leaves url null, and then nothing is downloaded or written.
		byte[] download = url == null ? null : U.readUrl(url);
		if (download != null && hash.equals(SHA.compute(download))) { // only the jar whose hash the server named
			// An existing file is removed before writing; a write error is only logged, and
			// addPlugin then checks whether the file exists.
			f.delete();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				fos.write(download);
			} catch (Exception e) {
				Boot.appLog("Error writing plugin file: " + f + ": "
						+ e.toString());
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
