package priravik.server;

import com.pelvetro.io.RandomAccessByteArray;
import com.pelvetro.util.U;

import java.util.StringTokenizer;

/**
 * Represents an object that has geo-location properties 
 * (e.g., city, region, country) within the system.
 *  
 */
public class GeoObject 
{
	public static final GeoObject NULLGEO = new GeoObject((String)null, (String)null, (String)null);

	private double[] m_latLon 		= null;
	private boolean m_bHaveGotLatLon= false;
	private boolean m_bAuthoritative = false;

	private String m_description	= null;
	private String m_placeKey		= null;
	private String m_redirect		= null;
	

	public GeoObject(String sPlaceKey, String sRedirect, String sDescription)
	{
		m_placeKey 	  = sPlaceKey;
		m_redirect 	  = sRedirect;
		m_description = sDescription;
		m_bAuthoritative = (m_description != null && (!m_description.endsWith(")") || !m_description.startsWith("(")));
	}
	
	public GeoObject(String sPlaceKey, String sDescription, double[] nLatLon)
	{
		m_placeKey 	  = sPlaceKey;
		m_description = sDescription;
		m_latLon		  = nLatLon;
		m_bAuthoritative = true;
	}
	
	public synchronized double[] getLatLon()
	{
		if (!m_bHaveGotLatLon)
		{
			byte[] a = VDB.getG();
			RandomAccessByteArray raf = (a == null ? null : new RandomAccessByteArray(a));
			
			m_latLon = findInFile(VDB.getFilename(), raf, (m_redirect == null ? m_placeKey : m_redirect));
			m_bHaveGotLatLon = true;
		}
			
		return m_latLon;
	}	
	
	public String getPlaceKey()
	{
		return m_placeKey;
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public String getShortName()
	{
		int nShort = (m_description == null ? -1 : m_description.indexOf(","));
		
		return (nShort < 0 ? m_description : m_description.substring(0, nShort).trim());
	}
	
	public boolean isAuthoritative()
	{
		return m_bAuthoritative;
	}
	
	public boolean setAuthoritative(boolean b)
	{
		return (m_bAuthoritative = b);
	}
	
	private static double[] findInFile(String sFile, RandomAccessByteArray raf, String sKey)
	{	
		try
		{
			int nMin = 0;
			int nMax = raf.length();
						
			while (nMax - nMin > 200)
			{
				raf.seek((nMin+nMax) / 2);
				raf.readLine();
				
				int nOffset = raf.getFilePointer();
				String sLine = U.dec(raf.readLine().trim());
				int nCompare = sKey.compareTo((new StringTokenizer(sLine, ",")).nextToken());
						
				if (nCompare == 0)
				{
					raf.seek(nOffset);
					return toLatLon(sLine);
				}
				if (nCompare < 0)
					nMax = nOffset;
				else
					nMin = nOffset;				
			}
			
			raf.seek(nMin);
									
			while (nMin < nMax)
			{
				String sLine = U.dec(raf.readLine().trim());				
				int nCompare = sKey.compareTo((new StringTokenizer(sLine, ",")).nextToken());
								
				if (nCompare <= 0)
				{
					raf.seek(nMin);
					
					return (nCompare != 0 ? null : toLatLon(sLine));
				}
								
				nMin = raf.getFilePointer();
			}					
		}		
		catch (Exception e)
		{
			System.out.println(sFile + ":" + e);
		}
		
		return null;
	}
	
	private static double[] toLatLon(String s)
	{
		StringTokenizer st = new StringTokenizer(s, ",");
		double			anLatLon[] = null;
		
		if (st.countTokens() < 3)
			return null;			
		
		st.nextToken();
		
		anLatLon = new double[2];
		
		anLatLon[0] = toLatLonNumber(st.nextToken());
		anLatLon[1] = toLatLonNumber(st.nextToken());
		
		return anLatLon; 
	}
	
	private static final double RETURN_GEO_360 = -360D;
	private static double toLatLonNumber(String s)
	{
		String sP = null;
		
		if (s.endsWith("n") || s.endsWith("s") ||
			s.endsWith("e") || s.endsWith("w"))
		{
			sP = s.substring(0, s.length()-1);
		}
		else
		{
			sP = s.replace('n', '.').replace('s', '.').replace('e', '.').replace('w', '.');
		}		
		
		double dMaxG = RETURN_GEO_360;
		
		try
		{
			dMaxG = Double.valueOf(sP).doubleValue();
		}
		catch (Exception e)
		{
		}
		
		if ((dMaxG < -180d) || (dMaxG > 180d))
		{
			System.out.println("RETURN_GEO_360:\ts=" + s);
			return RETURN_GEO_360;
		}
		else
		{
			// values marked 'n' or 'w' are negated
			if (s.indexOf("n") >= 0 || s.indexOf("w") >= 0)
				dMaxG = -dMaxG;
			
			return dMaxG;
		}		
	}		
}
