package priravik.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TestSpecs extends ISharedConfig
{
	private static Object g_keylock = new Object();
	private static int g_nNextKey;
	private File m_file = new File( Boot.storageDir(), "tests.db" );
	private Hashtable m_entries;

	/** Get the next unused unique Test Specification ID. */
	public static int getNextId()
	{	
		synchronized( g_keylock )
		{
			return g_nNextKey++;
		}
	}

	/** Get the next unused Temporary ID. */
	public static synchronized int getNextTemporaryId()
	{
		synchronized( g_keylock )
		{
			return -( (Short.MAX_VALUE) + g_nNextKey++ );
		}
	}
	
	public TestSpecs()
	{
		load();
	}

	protected String getFileName()
	{
		return m_file.toString();
	}
	
	public void init()
	{
		Boot.getSharedConfig().addHook( m_file, this, (byte)1 );
	}		
	
	private void load()
	{
		m_entries = new Hashtable();
			
		if ( m_file.exists() )
		{
			int nMaxId = 0;
			int nMinId = 0;
			DataInputStream in = null;
			try 
			{
				in = new DataInputStream( new FileInputStream( m_file ) );
				String s;
				while ( ( s = in.readLine() ) != null )
				{
					int nEq = s.indexOf( '=' );
	
					int nId = -1;
					boolean bErr = false;
					try
					{
						nId = Integer.parseInt( s.substring( 0, nEq ) );
					}
					catch ( Exception e )
					{
						bErr = true;
					}
	
					if ( bErr != true )
					{
						TestSpec spec = TestSpec.fromString( s.substring( nEq + 1 ) );
						if ( spec != null )
						{
							nMaxId = Math.max( nMaxId, nId );
							nMinId = Math.min( nMinId, nId );
						
							m_entries.put( nId + "", spec );
						}
					}
				}
			}
			catch ( Exception e )
			{
				Boot.appLog( "TestSpecs.load exception:" + e.getMessage() );
			} 
			finally
			{
				try { in.close(); } catch (Exception ignore ) {}
			}
			
			g_nNextKey = Math.max(
				nMaxId + 1, 
				( nMinId <= ( 0 - Short.MAX_VALUE ) ? ( -1 * nMinId - Short.MAX_VALUE + 1 ) : 0 )
			);
		}
		else
		{
			addExamples();
		}
	}

	private void addExamples()
	{
		TestSpec spec1 = new TestSpec(
			1,
			"Speed and Route Test",
			false,
			false,
			false,
			new String[] { "speed", "route" },
			new Hashtable[] { new Hashtable(), new Hashtable() } );
		
		TestSpec spec2 = new TestSpec(
			2,
			"VoIP and Speed Test",
			false,
			false,
			false,
			new String[] { "voip", "speed" },
			new Hashtable[] { new Hashtable(), new Hashtable() } );
		
		TestSpec spec3 = new TestSpec(
			3,
			"VoIP, Speed and Route Test",
			false,
			false,
			false,
			new String[] { "voip", "speed", "route" },
			new Hashtable[] { new Hashtable(), new Hashtable(), new Hashtable() } );
		
		m_entries.put( "1", spec1 ); 
		m_entries.put( "2", spec2 ); 
		m_entries.put( "3", spec3 ); 
		
		g_nNextKey = 4;
	}	

	/////////////////////////////////////////////////////////////////////////

	public TestSpec getTestSpec( String sFriendlyName, boolean bRefresh )
	{
		Enumeration e = m_entries.elements();
		sFriendlyName = ( sFriendlyName == null ? "" : sFriendlyName ).toLowerCase();
		
		while ( e.hasMoreElements() )
		{
			TestSpec ts = (TestSpec)e.nextElement();

			if ( ts.getFriendlyName().toLowerCase().equals( sFriendlyName ) == true ) 
			{
				return ts;			
			}
		}
		
		return null;
	}
	
	public TestSpec getTestSpec( int nTestSpecId )
	{
		// Real Test Specification.
		if ( nTestSpecId > 0 || nTestSpecId <= (0 - Short.MAX_VALUE) )
		{
			return (TestSpec)m_entries.get( nTestSpecId + "" );
		}
		// Plugin Tests.
		else if ( nTestSpecId != 0 )
		{
			IPlugin p = Boot.getPlugins().getPlugin( (short)( 0 - nTestSpecId ) );
			if ( p != null && p.isEnabled() )
			{
				String pluginName = p.getName();
				Hashtable configFields = new Hashtable();
				TestSpecConfigField fields[] = p.getTestSpecConfigFields();
				
				for ( int i = 0 ; fields != null && i < fields.length ; i++ )
				{
					String key = fields[i].getName();
					String value = fields[i].getDefaultValue();
					if ( key != null && value != null )
					{
						configFields.put( key, value );
					}
				}
				
				return new TestSpec(
					nTestSpecId,
					p.getShortDisplayName(),
					true,
					false,
					false,
					new String[] { pluginName },
					new Hashtable[] { configFields } );
			}
		}
		
		return null;
	}
	
	public TestSpec[] getTestSpecs( boolean bInDB, boolean bIncludeTemporary )
	{
		return getTestSpecs( bInDB, bIncludeTemporary, false );
	}
	
	public TestSpec[] getTestSpecs( boolean bInDB, boolean bIncludeTemporary, boolean bIncludePlugins )
	{
		Vector vec = new Vector();
		Enumeration e = m_entries.elements();
		
		while ( e.hasMoreElements() )
		{
			TestSpec ts = (TestSpec)e.nextElement();
			
			if( 
				( ( bInDB != true ) && ts.isDeleted() ) ||
				( ( bIncludeTemporary != true ) && 
				  ( ts.isTemporary() == true || ts.isTransient() == true ) ) )
			{
				//DO NOT ADD 
			}
			else
			{
				vec.addElement( ts );
			}
		}
		
		// Now add all the plugin tests.
		if ( bIncludePlugins )
		{
			IPlugin pl[] = Boot.getPlugins().getPlugins();
			int n = ( pl != null ? pl.length : 0 );
			for ( int i = 0 ; i < n ; i++ )
			{
				IPlugin p = pl[i];
				if ( p != null && p.isEnabled() )
				{
					if ( p instanceof IMonitorPlugin ) { continue; }
					String pluginName = p.getName();
					Hashtable configFields = new Hashtable();
					TestSpecConfigField fields[] = p.getTestSpecConfigFields();
					
					for ( int j = 0 ; fields != null && j < fields.length ; j++ )
					{
						String key = fields[j].getName();
						String value = fields[j].getDefaultValue();
						if ( key != null && value != null )
						{
							configFields.put( key, value );
						}
					}
					
					vec.add(
						new TestSpec(
							-p.getDatabaseMask(),
							p.getShortDisplayName(),
							true,
							false,
							false,
							new String[] { pluginName },
							new Hashtable[] { configFields } ) );
				}
			}
		}
		
		TestSpec[] aTestSpec = (TestSpec[])Util.renderVector( vec, TestSpec.class );
		sort( aTestSpec, 0, aTestSpec.length - 1 );
		return aTestSpec;
	}

	private static void sort( TestSpec[] spec, int left, int right )
	{
		int i = left;
		int j = right;
		Object swap;
		String pivot;

		if ( right > left )
		{
			pivot = spec[ (left + right ) / 2 ].getFriendlyName().toLowerCase();

			while ( i <= j )
			{
				while ( i < right && ( ( "" + spec[i].getFriendlyName() ).toLowerCase().compareTo( pivot ) < 0 ) ) { i++; }
				while ( j > left && ( ( "" + spec[j].getFriendlyName() ).toLowerCase().compareTo( pivot ) > 0 ) ) { j--; }

				if ( i <= j )
				{
					swap = spec[j];
					spec[j] = spec[i];
					spec[i] = (TestSpec)swap;

					i++;
					j--;
				}
			}

			if ( left < j ) { sort( spec, left, j ); }
			if ( i < right ) { sort( spec, i, right ); }
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public boolean isValidTestSpecId( int nId )
	{
		return ( getTestSpec( nId ) != null );
	}

	public int getIdFor( TestSpec ts )
	{
		Enumeration e = m_entries.keys();
		while ( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			TestSpec tts = (TestSpec)m_entries.get( key );
			if ( tts.equals( ts ) )
			{
				try 
				{ 
					return Integer.parseInt( key ); 
				} 
				catch ( Exception e2 ) 
				{
					return -1;
				}
			}			
		}
		return -1;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	public void addEntry( TestSpec spec )
	{
		m_entries.put( spec.getTestSpecId() + "", spec );
	}

	/////////////////////////////////////////////////////////////////////////
	
	public boolean removeTestSpec( int nTestSpecId )
	{
		TestSpec spec = getTestSpec( nTestSpecId );
		if ( spec != null )
		{
			if ( spec.isTransient() || spec.isTemporary() )
			{
				m_entries.remove( spec.getTestSpecId() + "" );
			}
			else
			{
				spec.markAsDeleted();
			}
		}
		return ( spec != null );
	}

	protected String doSave()
	{
		StringBuffer sb = new StringBuffer();
		Enumeration e = m_entries.keys();
		while ( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			TestSpec spec = (TestSpec)m_entries.get( key );
			sb.append( key ).append( '=' ).append( spec.toString() ).append( '\n' );			
		}
				
		FileWriter f = null;
		try 
		{ 
			String sContent = sb.toString();
			String sError = Boot.getSharedConfig().postUpdate( m_file, sContent, FileChangeSpec.TYPE_ASCII );
			
			if ( sError == null )
			{
				f = new FileWriter( m_file ); 
				f.write( sContent );				
			}
			
			return sError;
		}
		catch ( Exception ex )
		{ 
			Boot.appLog( "TestSpecs.doSave exception:" + ex.getMessage() );
			return "error:" + ex; 
		}
		finally
		{
			try { f.close(); } catch ( Exception ignore ) {}			
		}
	}

	/** Re-load the Test Specifications. */
	public boolean updateConfig()
	{
		load();
		return true;
	}
}
