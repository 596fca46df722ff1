package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * When a file is changed, a file changespec describes how to 
 * turn the original file in to the changed file.
 *
 */
public class FileChangeSpec
{
	public static short TYPE_ASCII   = 0;	
	public static short TYPE_UNICODE = 1;
	
	public String	mirrorFilename;	// the mirror file this change applies to	
	public short 	nType;		// type, TYPE_ASCII or TYPE_UNICODE
	public String	changes;		// details of the change (applied using FileSynchroniser)
	public int		nNewVer;		// the new version of the file after applying the change
	public int		nNewCRC;		// the crc of the file after the change applied
	public boolean	bComplete;		// filespec describes a complete overwrite (i.e., not an update)	
	
	/**
	 * Converts a byte array to a FileChangeSpec object.
	 * 
	 */		
	public static FileChangeSpec toFileChangeSpec(byte[] abData)
	{
		DataInputStream dis = null;
	
		try
		{
			dis = new DataInputStream(new ByteArrayInputStream(abData));
			
			int 	nLen 	   = dis.readInt();									
			short	nHeaderLen = dis.readShort();									
			byte[] 	abHeader   = new byte[nHeaderLen];			
			
			Util.readFully(dis, abHeader);
			
			char[] acData = new char[(nLen-nHeaderLen-2) / 2];
			
			for (int n = 0; n < acData.length; n++)
				acData[n] = dis.readChar();			
					
			FileChangeSpec s = new FileChangeSpec();
			KeyValueLine kv = new KeyValueLine(new String(abHeader), ";"); 
			
			s.mirrorFilename= kv.get("f");
			s.nType			= (short)kv.get("type", TYPE_ASCII);
			s.changes		= new String(acData);
			s.nNewVer		= (int)kv.get("newver", 0L);
			s.nNewCRC		= (int)kv.get("newcrc", 0L);
			s.bComplete		= ("yes".equals(kv.get("full", "no")));
			
			return s;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{			
			}
		}
	}
	
	/**
	 * Converts a FileChangeSpec to a byte[].
	 * 
	 */		
	public static byte[] toBytes(FileChangeSpec s)
	{
		ByteArrayOutputStream baos = null;
		
		try
		{
			baos = new ByteArrayOutputStream();
			
			DataOutputStream dos = new DataOutputStream(baos);
			String sHeader = 
				"f=" + 		s.mirrorFilename +
				";type=" +  s.nType +
				";newver="+ s.nNewVer +
				";newcrc="+ s.nNewCRC +
				";full=" +	(s.bComplete ? "yes" : "no");
			
			short nHeaderLen = (short)sHeader.length();
			int   nLen 		 = 2 + nHeaderLen + s.changes.length() * 2;
			
			dos.writeInt(nLen);
			dos.writeShort(nHeaderLen);
			dos.writeBytes(sHeader);
			dos.writeChars(s.changes);
			dos.writeInt(nLen);
			
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{				
				baos.close();
			}
			catch (Exception e)
			{				
			}
		}
	}
}
