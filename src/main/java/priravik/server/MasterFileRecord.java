package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterFileRecord
{
	public long lTime;
	public int nServerId;
	public long lRecordId;
	public long lTestId;
	public long lHighIP;
	public long lLowIP;
	public long lIndex;
	public int nHostName;
	public int nIsp;
	public int nSid;
	public int nTestSpecId;
	public int nReserved;
	public short nTestTo;
	public short nPluginId;
	public byte[] cc;		//two bytes

	public MasterFileRecord()
	{
	}

	public static MasterFileRecord fromBytes(byte [] buf, int nOffset, int nVersion)
	{
		DataInputStream dis = null;

		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buf, nOffset, buf.length - nOffset);

			dis = new DataInputStream(bis);

			MasterFileRecord mfr = new MasterFileRecord();
			long lData;
			mfr.lTime = dis.readLong();

			lData = dis.readLong();
			mfr.lRecordId = lData & 0xffffffffffffL;
			mfr.nServerId = (int)((lData & 0xffff000000000000L) >>> 48);		//server id is packed into the top 16 bits

			if(nVersion >= 2)
			{
				mfr.lTestId = dis.readLong();
			}
			
			mfr.lHighIP = dis.readLong();
			mfr.lLowIP = dis.readLong();
			mfr.lIndex = dis.readLong();
			mfr.nHostName = dis.readInt();
			mfr.nIsp = dis.readInt();
			mfr.nSid = dis.readInt();
			mfr.nTestSpecId = dis.readInt();
			mfr.nReserved = dis.readInt();
			mfr.nTestTo = dis.readShort();
			mfr.nPluginId = dis.readShort();
			mfr.cc = new byte [2];
			mfr.cc[0] = dis.readByte();
			mfr.cc[1] = dis.readByte();

			return mfr;
		}
		catch(Exception e)
		{
			Boot.appLog("MasterFileRecord.fromBytes exception:" + e.getMessage());
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch(Exception e)
			{
			}
		}

		return null;
	}

	public static byte [] toBytes(MasterFileRecord mfr)
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		try
		{
			bos = new ByteArrayOutputStream();
			
			dos = new DataOutputStream(bos);

			long lData = ((long)mfr.nServerId & 0x0000ffffL) << 48 | 0xffffffffffffL & mfr.lRecordId;
			
			dos.writeLong(mfr.lTime);
			dos.writeLong(lData);	//record id in the low 48 bits, server id in the high 16 bits
			dos.writeLong(mfr.lTestId);
			dos.writeLong(mfr.lHighIP);
			dos.writeLong(mfr.lLowIP);
			dos.writeLong(mfr.lIndex);
			dos.writeInt(mfr.nHostName);
			dos.writeInt(mfr.nIsp);
			dos.writeInt(mfr.nSid);
			dos.writeInt(mfr.nTestSpecId);
			dos.writeInt(mfr.nReserved);
			dos.writeShort(mfr.nTestTo);
			dos.writeShort(mfr.nPluginId);
			dos.writeByte(mfr.cc[0]);
			dos.writeByte(mfr.cc[1]);

			return bos.toByteArray();
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch(Exception e)
			{
			}
		}

		return null;
	}
}
