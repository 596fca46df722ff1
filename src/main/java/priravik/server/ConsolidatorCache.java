/*
 * Keeps ConsolidatorCacheFile objects for one test spec, one per user and consolidation interval,
 * in a Hashtable keyed by the string "userId/minutes". The constructor builds the field list once,
 * as "pluginName.iname" for each plugin of the spec. addRecord then feeds a test into one file for
 * each entry of DatabaseConsolidator.CONSOLIDATION_INTERVALS, creating each file on first use.
 */
package priravik.server;

import java.util.Hashtable;
import java.util.Vector;

public class ConsolidatorCache
{
private int m_nTestSpecId;
private String[] m_fields;
private Hashtable m_files;

public ConsolidatorCache(int nTestSpecId)
{
 m_nTestSpecId = nTestSpecId;
 m_files = new Hashtable();

 // Find out fields
 TestSpec testspec = Boot.getTestSpecs(false).getTestSpec(m_nTestSpecId);
 Vector v = new Vector();
 String[] plugins = (testspec == null ? null : testspec.getPluginNames());
 Plugins plugs = Boot.getPlugins();
 // A missing test spec, plugin registry or plugin leaves the field vector shorter or empty rather
 // than throwing.
 for (int a = 0 ; (plugs != null) && (plugins != null) && a < plugins.length ; a++)
 {
  IPlugin plugin = plugs.getPlugin(plugins[a]);
  DatabaseField[] fields = (plugin == null ? null : plugin.getAllDatabaseFields());
  for (int b = 0 ; fields != null && b < fields.length ; b++)
   v.addElement(plugin.getName() + "." + fields[b].iname);
 }

 // Render array
 m_fields = (String[])Util.renderVector(v, String.class);
}

public int getTestSpecId() { return(m_nTestSpecId); }

public String[] getFields() { return(m_fields); }

public int getNumFields() { return(m_fields == null ? 0 : m_fields.length); }

public ConsolidatorCacheFile getAddCacheFile(int nUserId, int nConsolidationMins)
{
 // Example: user 7 with 60 minutes uses the key "7/60"; clearCacheFile removes that same key and
 // returns the dropped file, or null if there was none.
 ConsolidatorCacheFile ccf = (ConsolidatorCacheFile)m_files.get(nUserId + "/" + nConsolidationMins);

 if (ccf == null)
 {
  ccf = new ConsolidatorCacheFile(this, nConsolidationMins);
  m_files.put(nUserId + "/" + nConsolidationMins, ccf);
 }
 return(ccf);
}

public ConsolidatorCacheFile clearCacheFile(int nUserId, int nConsolidationMins)
{
 return((ConsolidatorCacheFile)m_files.remove(nUserId + "/" + nConsolidationMins));
}

public void addRecord(int nUserId, PluginTest test)
{
 int[] nMinutes = DatabaseConsolidator.CONSOLIDATION_INTERVALS; // One cache file per consolidation interval

 for (int a = 0 ; a < nMinutes.length ; a++)
  getAddCacheFile(nUserId, nMinutes[a]).addRecord(test);
}

}
