/*
 * Classifies the host platform by substring tests on the lowercased os.name, os.arch and
 * java.vendor system properties, each read with "Unknown" as default. The is* predicates feed
 * getExeType's file suffix and platform's one-letter code, both testing in a fixed order so the
 * first match wins. getUnixProcessId runs the shell named by getUnixShellName and reads that
 * shell's parent id, which is the Java process that started it.
 */
package priravik.rta;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class OS
{
	private OS()
	{
	}

	// Returns the correct exe extension for the platform we're running on.
	// ""  (Windows)
	// ".Linux.x86"
	// ".Mac.x86"
	// ".Mac.ppc"
	// ".Solaris.x86"
	// ".Solaris.sparc"
	// ".FreeBSD.x86"
	public static String getExeType()
	{
		// Stays null for any platform not listed, such as Linux on non-x86 hardware or an unknown
		// OS name.
		String s = null;
		if (OS.isWindows())
			s = "";
		else if (OS.isSolarisIntel())
			s = ".Solaris.x86";
		else if (OS.isSolarisSparc())
			s = ".Solaris.sparc";
		else if (OS.isLinuxIntel())
			s = ".Linux.x86";
		else if (OS.isFreeBSDIntel())
			s = ".FreeBSD.x86";
		else if (OS.isMacPPC())
			s = ".Mac.ppc";
		else if (OS.isMacIntel())
			s = ".Mac.x86";
		return s;
	}

	//
	// Returns the parent process id as reported by the shell, or null on failure
	//
	public static String getUnixProcessId()
	{
		BufferedReader r = null;
		String id = null;
		String sh = getUnixShellName();
		if (sh == null)
			return null;
		// $PPID is expanded by the shell itself; only the first output line is kept, and any
		// failure leaves null.
		String[] scmd = new String[] { sh, "-c", "echo $PPID" };
		try
		{
			Process p = Runtime.getRuntime().exec(scmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = r.readLine();
			id = line;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				r.close();
			}
			catch (Exception e)
			{
			}
		}
		return id;
	}
	
	public static String getUnixShellName()
	{
		String shellCmd = null;
		// Only Solaris and Linux get a shell, so getUnixProcessId returns null everywhere else.
		if (OS.isSolaris()) shellCmd = "/bin/ksh";
		else if (OS.isLinux()) shellCmd = "/bin/bash";
		return shellCmd;
	}

	private static String getMicrosoftBuild()
	{
		if (OS.isMicrosoftVM())
		{
			try
			{
				// The build is read reflectively so this class still loads on any VM; any failure,
				// including the class being absent, yields null.
				Class c = Class.forName("com.ms.util.SystemVersionManager");
				if (c == null) return null;
				Properties p = (Properties)c.getMethod("getVMVersion", new Class[0]).invoke(null, new Object[0]);
				String build = p.getProperty("BuildIncrement");
				return build;
			} catch (Throwable t) { /* ignore */ }
		}
		return null;
	}
	
	public static boolean isAnyUnix()
	{
		// Mac OS X is counted as Unix here, though getUnixShellName gives it no shell.
		return (OS.isSolaris()) || (OS.isLinux()) || (OS.isFreeBSD()) || (OS.isMac());
	}
	
	public static boolean isFreeBSD()
	{
		return (OS.osNamel().indexOf("freebsd") >= 0);
	}

	public static boolean isFreeBSDIntel()
	{
		return (OS.isFreeBSD() && OS.isIntel());
	}
	
	public static boolean isIntel()
	{
		// Matches any arch name containing "86": "x86", "i386" and "x86_64" match, "amd64" does
		// not.
		return (OS.osArchl().indexOf("86") >= 0);
	}
	
	public static boolean isLinux()
	{
		return (OS.osNamel().indexOf("linux") >= 0);
	}

	public static boolean isLinuxIntel()
	{
		return (OS.isLinux() && OS.isIntel());
	}

	public static boolean isMac()
	{
		return (OS.osNamel().indexOf("mac os x") >= 0);
	}

	public static boolean isMacPPC()
	{
		return (OS.isMac() && OS.isPPC());
	}

	public static boolean isMacIntel()
	{
		return (OS.isMac() && OS.isIntel());
	}
	
	public static boolean isMicrosoftVM()
	{
		String vendor = OS.javaVendor();
		return (vendor.toLowerCase().indexOf("microsoft") >= 0);
	}
	
	public static boolean isPPC()
	{
		return (OS.osArchl().indexOf("ppc") >= 0);
	}
	
	public static boolean isSolaris()
	{
		String osName = OS.osNamel();
		// Older Solaris systems report "SunOS", so both names are tested.
		return (osName.indexOf("solaris") >= 0 || osName.indexOf("sunos") >= 0);
	}

	public static boolean isSolarisIntel()
	{
		return (OS.isSolaris() && OS.isIntel());
	}

	public static boolean isSolarisSparc()
	{
		return (OS.isSolaris() && OS.isSparc());
	}

	public static boolean isSparc()
	{
		return (OS.osArchl().indexOf("sparc") >= 0);
	}

	public static boolean isWindows()
	{
		return (OS.osNamel().indexOf("windows") >= 0);
	}

	public static String javaVendor()
	{
		return OS.sysprop("java.vendor");
	}

	public static String javaVersion()
	{
		return OS.sysprop("java.version");
	}

	public static String javaVersionBuild()
	{
		String build = OS.getMicrosoftBuild();
		// The build, when one is found, is appended after a single space.
		return OS.javaVersion() + ((build != null) ? (" " + build) : "");
	}
	
	public static String osArch()
	{
		return OS.sysprop("os.arch");
	}

	private static String osArchl()
	{
		return OS.osArch().toLowerCase();
	}

	public static String osName()
	{
		return OS.sysprop("os.name");
	}

	private static String osNamel()
	{
		return OS.osName().toLowerCase();
	}

	public static String osVersion()
	{
		return OS.sysprop("os.version");
	}

	public static String platform()
	{
		// Windows is tested first, so the order only matters if a name could match several tests.
		if (OS.isWindows())
			return "W";
		else if (OS.isSolaris())
			return "S";
		else if (OS.isLinux())
			return "L";
		else if (OS.isFreeBSD())
			return "F";
		else if (OS.isMac())
			return "M";
		else
			return "Z";
	}
	
	private static String sysprop(String key)
	{
		return System.getProperty(key, "Unknown");
	}
}
