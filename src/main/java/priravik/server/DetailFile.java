package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.Base64VW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DetailFile
{
	private File m_dir;
	private long m_lRecordId;
	private int m_nServerId;
	private Hashtable m_data;

	public static DetailFile fromDatabase(File dir,long lRecordId,int nServerId)
	{
		return new DetailFile(dir,lRecordId,nServerId);
	}

	public static int deleteFiles(File dir,MasterFileRecord[] mfr)
	{
		int nDeleted = 0;
		Boot.appLog("DetailFile commencing deleteFiles for "+(dir==null?"null":dir.toString()));
		for (int i=0; mfr != null && i < mfr.length; ++i)
		{
			DetailFile df = fromDatabase(dir,mfr[i].lRecordId,mfr[i].nServerId);
			if (df != null) {
				++nDeleted;
				df.delete();
			}
		}
		return nDeleted;
	}

	public static int deleteFilesByDirList(File dir,int nLastDays)
	{
		long lLastMod;
		final long MSDAY = 24*3600*1000;
		long lNow = System.currentTimeMillis();
		String[] files = null;
		String sChild;
		File f2;
		int nDeleted = 0, nn;
		Boot.appLog("DetailFile.deleteFilesByDirList() dir="+dir+" cache days="+nLastDays);
		try {
			files = dir.list();
		}
		catch (SecurityException e) {}
		if (files != null)
		{
			for (int i=0; i < files.length; ++i)
			{
				sChild = files[i];
				sChild = dir + IO.sep + sChild; 
				f2 = new File(sChild);
				if (f2.isDirectory()) 
				{
					nn = deleteFilesByDirList(f2,nLastDays);
					Boot.appLog("DetailFile.deleteFilesByDirList() nested: delete " + nn + " in dir " + sChild);
					continue;
				}
				long lDiff=0;
				lLastMod = f2.lastModified();
				if (lLastMod > 0) {
					lDiff = (lNow-lLastMod) / MSDAY;
				}
				if (lDiff > nLastDays) {
					f2.delete();
					++nDeleted;
				}
			}			
			Boot.appLog("DetailFile.deleteFilesByDirList() deleted "+nDeleted + " from " + dir);
			return nDeleted;
		}
		return 0;
	}

	private DetailFile(File dir,long lRecordId,int nServerId)
	{
		m_dir = dir;
		m_lRecordId = lRecordId;
		m_nServerId = nServerId;
	}


	private void load()
	{
		Hashtable data = new Hashtable();
		BufferedReader reader;
		reader = null;
		try
		{
			if (exists()) {
				m_data = new Hashtable();
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(getFile())),"UTF-8"));
				String sLine;
				while ((sLine = reader.readLine()) != null) {
					int i = sLine.indexOf('=');
					if (i > 0)
						data.put(sLine.substring(0,i),new String(Base64VW.decode(sLine.substring(i+1))));
				}
			}
		}
		catch (Exception e)
		{
			Boot.appLog("DetailFile recordid="+m_lRecordId+" exception:"+e.getMessage());
		}
		finally
		{
			try {
				reader.close();
			}
			catch (Exception e) {}
		}
		m_data = data;
	}

	public void save()
	{
		StringBuffer buff = new StringBuffer();
		String sKey, sData;
		for (Enumeration e=m_data.keys(); e.hasMoreElements(); )
		{
			sKey = (String)e.nextElement();
			sData = (String)m_data.get(sKey);
			buff.append(sKey + "=" + Base64VW.encode(sData.getBytes()) + "\n");
		}
		File file = getFile();
		file.delete();
		OutputStream fos = null;
		try
		{
			new File(file.getParent()).mkdirs();
			fos = new GZIPOutputStream(new FileOutputStream(file));
			fos.write(buff.toString().getBytes());
		}
		catch (Exception e)
		{
			System.out.println("Error: Unable to write detail file "+file+": "+e);
		}
		finally
		{
			try {
				fos.close();
			}
			catch (Exception e) {}
		}
	}

	public void setBytes(byte[] bb) {
		File file = getFile();
		file.delete();
		OutputStream fos = null;
		try
		{
			new File(file.getParent()).mkdirs();
			fos = new FileOutputStream(file);
			fos.write(bb);
		}
		catch (Exception e)
		{
			System.out.println("Error: Unable to write detail file "+file+": "+e);
		}
		finally
		{
			try {
				fos.close();
			}
			catch (Exception e) {}
		}
	}
	
	public boolean delete()
	{
		return getFile().delete();
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	public long getDate()
	{
		return getKey("d",(long)0);
	}

	public void setDate(long l)
	{
		setKey("d",l);
	}

	public Enumeration keys()
	{
		return m_data == null ? null : m_data.keys();
	}
	
	public byte[] getFileBytes()
	{
		return Util.readFile(getFile().toString());
	}

	public String getKey(String sKey)
	{
		if (m_data == null) load();
		return (String)m_data.get(sKey);
	}

	public String getKey(String sKey,String sDefault)
	{
		String sVal = getKey(sKey);
		return sVal == null ? sDefault : sVal;
	}

	public long getKey(String sKey,long lDefault)
	{
		try {
			return Long.parseLong(getKey(sKey));
		}
		catch (Exception e)
		{
			return lDefault;
		}
	}

	public int getKey(String sKey,int nDefault)
	{
		try {
			return Integer.parseInt(getKey(sKey));
		}
		catch (Exception e)
		{
			return nDefault;
		}
	}

	public double getKey(String sKey,double nDefault)
	{
		try {
			return Double.valueOf(getKey(sKey)).doubleValue();
		}
		catch (Exception e)
		{
			return nDefault;
		}
	}

	public Hashtable getKeyAsHashtable(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		Hashtable hash = new Hashtable();
		StringTokenizer st = new StringTokenizer(sVal,"\r\n");
		while (st.hasMoreTokens())
		{
			String sTok = st.nextToken();
			int i = sTok.indexOf("=");
			if (i > 0) {
				hash.put(sTok.substring(0,i),sTok.substring(i+1));
			}  
		}
		return hash;
	}

	public int[] getKeyAsIntArray(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		if ("-".equals(sVal.trim())) return new int[0];
		return Util.toIntArray(sVal,",");
	}

	public long[] getKeyAsLongArray(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		if ("-".equals(sVal.trim())) return new long[0];
		return Util.toLongArray(sVal,",");
	}

	public float[] getKeyAsFloatArray(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		if ("-".equals(sVal.trim())) return new float[0];
		return Util.toFloatArray(sVal,",");
	}

	public boolean[] getKeyAsBooleanArray(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		if ("-".equals(sVal.trim())) return new boolean[0];
		return Util.toBooleanArray(sVal,",");
	}

	public String[] getKeyAsStringArray(String sKey)
	{
		String sVal = getKey(sKey);
		if (sVal == null) return null;
		StringTokenizer st = new StringTokenizer(sVal,",");
		String[] s = new String[st.countTokens()];
		for (int i=0; i < s.length; i++)
		{
			s[i] = st.nextToken();
		}
		return s;
	}

	public void setKey(String sKey,String sVal)
	{
		if (m_data == null) load();
		if (sKey != null && sVal != null) {
			m_data.put(sKey,sVal);
		}
	}
	
	public void setKey(String sKey, long lVal)
	{
		setKey(sKey,""+lVal);
	}

	public void setKey(String sKey,Hashtable hash)
	{
		if (hash == null) return;
		StringBuffer buff = new StringBuffer();
		String k;
		for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			k = (String)e.nextElement();
			buff.append(k).append('=').append(hash.get(k)).append('\n');
		}
		setKey(sKey,buff.toString());
	}

	private File getFile()
	{
		return new File(new File(new File(m_dir,m_lRecordId/1000000+""),m_lRecordId/1000+""),m_lRecordId + (m_nServerId > 0 ? "."+m_nServerId : ""));
	}
}
