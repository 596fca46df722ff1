package priravik.server;

public class ConsolidatorCacheFile
{
// Variables
private ConsolidatorCache m_cache;
private int m_nConsolidationMins;
private CacheItem[] m_data;

public ConsolidatorCacheFile(ConsolidatorCache cache, int nConsolidationMins)
{
 m_cache = cache;
 m_nConsolidationMins = nConsolidationMins;
}

public synchronized void addRecord(PluginTest test)
{
 long lDate = test.getTime();
 long lItemDate = lDate - (lDate % (m_nConsolidationMins * 60000L));
 int nItemPos = getCacheItemPos(lItemDate);
 String[] fields;
 Plugins plugins;

 if (nItemPos < 0) return; // Error

 // Add in data
 fields = m_cache.getFields();
 plugins = Boot.getPlugins();
 for (int a = 0 ; fields != null && plugins != null && a < fields.length ; a++)
 {
  DatabaseField dbfield = plugins.getPluginField(fields[a]);

  // Add record (if a number)
  if (dbfield != null)
  {
   String s = test.getField(fields[a]);
   Object parsed = (s == null ? null : dbfield.parse(s));

   if (parsed != null && parsed instanceof Number)
   {
    m_data[nItemPos].nums[a]++; // Count number of tests included

    // Initialise sum (datatypes 4 and 5 are decimal)
    if (m_data[nItemPos].sums[a] == null)
     m_data[nItemPos].sums[a] = (dbfield.datatype != DatabaseField.DATATYPE_DOUBLE && dbfield.datatype != DatabaseField.DATATYPE_FLOAT ? (Number)(new Long(0L)) : (Number)(new Double(0.0)));
    if (m_data[nItemPos].sums[a] instanceof Double)
     m_data[nItemPos].sums[a] = new Double(((Number)parsed).doubleValue() + m_data[nItemPos].sums[a].doubleValue());
    else
     m_data[nItemPos].sums[a] = new Long(((Number)parsed).longValue() + m_data[nItemPos].sums[a].longValue());
   }
  }
 }
}

public int getConsolidationMins() { return(m_nConsolidationMins); }

public CacheItem[] getData() { return(m_data); }

public String[] getFields() { return(m_cache.getFields()); }


private int getCacheItemPos(long lDate)
{

 // Initiate array
 if (m_data == null) m_data = new CacheItem[0];

 // Find position
 int nPos = 0;
 while (nPos < m_data.length && m_data[nPos].lDate <= lDate)
 {
  if (m_data[nPos].lDate == lDate) return nPos;
  nPos++;
 }

 // Add new item
 CacheItem[] items = new CacheItem[m_data.length + 1];
 if (nPos > 0) // Copy old items before insertion point
  System.arraycopy(m_data, 0, items, 0, nPos);
 if (nPos < m_data.length) // Copy old items after insertion point
  System.arraycopy(m_data, nPos, items, nPos + 1, m_data.length - nPos);
 items[nPos] = new CacheItem();
 int nNumFields = m_cache.getNumFields();
 items[nPos].lDate = lDate;
 items[nPos].nums = new int[nNumFields];
 items[nPos].sums = new Number[nNumFields];
 m_data = items;
 return(nPos);
}


public class CacheItem
{
public long lDate;
public Number[] sums;
public int[] nums;
}

}
