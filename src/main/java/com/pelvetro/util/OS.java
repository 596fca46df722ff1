/*
 * Classifies the host OS, CPU architecture and Java VM by lowercasing system properties and
 * testing them for substrings, with compound checks such as isLinuxIntel pairing a name test with
 * an architecture test. getExeType and platform try these tests in a fixed order and return the
 * first match. getUnixProcessId asks getUnixShellName for a shell, runs it to echo $PPID and reads
 * one line of its output. A missing property reads as "Unknown", so the tests return false instead
 * of failing.
 */
package com.pelvetro.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Access to operating system and Java VM properties.
**/
public class OS
{

private OS() {}

/**
 * Returns the executable suffix for the platform: "" for Windows,
 * ".Solaris.x86", ".Solaris.sparc", ".Linux.x86", ".FreeBSD.x86", ".Mac.ppc"
 * or ".Mac.x86"; null if the platform is not supported.
**/
public static String getExeType()
{
	// Windows is tested first and maps to an empty suffix, so callers must tell "" apart from the
	// null returned when no platform matches.
	if            (isWindows())     { return ""               ; }
	else if ( isSolarisIntel())     { return ".Solaris.x86"   ; }
	else if (isSolarisSparc())      { return ".Solaris.sparc" ; }
	else if   ( isLinuxIntel())     { return ".Linux.x86"     ; }
	else if (  isFreeBSDIntel())    { return ".FreeBSD.x86"   ; }
	else if (           isMacPPC()) { return ".Mac.ppc"       ; }
	else if (         isMacIntel()) { return ".Mac.x86"       ; }
	else                            { return null             ; }
}

/**
 * Because Runtime.exec starts the shell directly, $PPID in that shell is this VM's process id.
 * Null comes back when there is no shell for the platform, when the command throws, or when the
 * output is empty.
 */
public static String getUnixProcessId()
{
	String s_shell = getUnixShellName();
	if (s_shell == null) return null;

	String[] s_exe = { s_shell, "-c", "echo $PPID" };
	String   s_ret = null;
	BufferedReader buff = null;

	try
	{
		buff = new BufferedReader
		(
			new InputStreamReader
			(
				Runtime.getRuntime().exec(s_exe).getInputStream()
			)
		);
		// Only the first output line is read.
		s_ret = buff.readLine();
	}
	catch (Exception ex) { /* no op */                       }
	finally              { try { buff.close(); } catch (Exception ex) {} }

	return s_ret;
}

/**
 * Only Solaris and Linux get a shell, so on FreeBSD or Mac getUnixProcessId returns null.
 */
public static String getUnixShellName()
{
	if      (       isSolaris()) return "/bin/ksh";
	else if (           isLinux()) return "/bin/bash";
	else                           return null;
}

private static String getMicrosoftBuild()
{
	if (isMicrosoftVM())
	{
		try
		{
			// The class is looked up by name through reflection so it is only needed at run time
			// on that VM; any Throwable on the way yields null.
			Class class_SystemVersionManager =
			Class.forName("com.ms.util.SystemVersionManager");
			if (class_SystemVersionManager == null) return null;

			Properties prop =
			(
				Properties)class_SystemVersionManager
				.getMethod("getVMVersion").invoke(null, null);
			// The VM version properties supply the build number that javaVersionBuild appends.
			return prop.getProperty("BuildIncrement");
		}
		catch (Throwable t) { return null; }
	}
	else
	{
		return null;
	}
}

/**
 * @return true if the platform is *NIX
**/
public static boolean       isAnyUnix()          { return isSolaris()
                                                   || isLinux()
                                                   || isFreeBSD()
                                                   || isMac();   }

public static boolean       isFreeBSD       () { return osNamel().indexOf("freebsd")  >= 0; }
public static boolean       isFreeBSDIntel  () { return isFreeBSD() && isIntel();           }
/**
 * Matches "86" anywhere in the architecture: "i386" and "x86_64" count as Intel, while "amd64"
 * does not.
 */
public static boolean       isIntel         () { return osArchl().indexOf("86"     )  >= 0; }
public static boolean       isLinux         () { return osNamel().indexOf("linux"  )  >= 0; }
public static boolean       isLinuxIntel    () { return isLinux() && isIntel();             }
public static boolean       isMac           () { return osNamel().indexOf("mac os x") >= 0; }
public static boolean       isMacPPC        () { return      isMac() && isPPC();            }
public static boolean       isMacIntel      () { return      isMac() && isIntel();          }
public static boolean       isMicrosoftVM   () { return javaVendor()
                                                    .toLowerCase()
                                                    .indexOf("microsoft") >= 0;             }
public static boolean       isPPC           () { return osArchl().indexOf("ppc"    ) >= 0; }
public static boolean       isSolaris       ()
{
	String s_osname = osNamel();
	return s_osname.indexOf("solaris") >= 0 || s_osname.indexOf("sunos") >= 0;
}
public static boolean       isSolarisIntel  () { return isSolaris() && isIntel();           }
public static boolean       isSolarisSparc  () { return isSolaris() && isSparc();           }
public static boolean       isSparc         () { return osArchl().indexOf("sparc"  ) >= 0;  }
public static boolean       isWindows       () { return osNamel().indexOf("windows") >= 0;  }
/**
 * "10.0" gives true and "5.1" gives false. A version that Float.parseFloat rejects, such as
 * "6.1.7601" or "Unknown", throws and falls through to true.
 */
public static boolean       isWindowsVistaOnwards() { try {return Float.parseFloat(osVersion()) >= 6.0f;} catch (Exception ignore) {} return true; }

public static String        javaVendor      () { return sysprop("java.vendor");             }
public static String        javaVersion     () { return sysprop("java.version");            }
public static String        javaVersionBuild()
{
	    String s_microsoftBuild = getMicrosoftBuild();
	// On a Microsoft VM with build "3188", version "1.1.4" becomes "1.1.4 3188"; otherwise the
	// plain version is returned.
	return javaVersion() + (s_microsoftBuild != null ? " " + s_microsoftBuild : "");
}
public static String        osArch          () { return sysprop("os.arch");                 }
/**
 * Lowercasing makes matching case-insensitive, so "PPC" and "ppc" both satisfy isPPC.
 */
private static String       osArchl         () { return osArch().toLowerCase();             }
public static String        osName          () { return sysprop("os.name");                 }
private static String       osNamel         () { return osName().toLowerCase();             }
public static String        osVersion       () { return sysprop("os.version");              }

/**
 * @return W for Windows. S for Solaris. L for Linux. F for FreeBSD. M for macOSX.
 *         Otherwise returns Z for Other.
**/
public static String        platform        ()
{
	// Solaris is tested before Linux and FreeBSD, so the first name test that passes decides the
	// letter.
	if      (isWindows()) { return "W"; }
	else if (isSolaris()) { return "S"; }
	else if (  isLinux()) { return "L"; }
	else if (isFreeBSD()) { return "F"; }
	else if (    isMac()) { return "M"; }
	else                  { return "Z"; }
}

/**
 * Return System Property.
**/
private static String       sysprop(String s) { return System.getProperty(s, "Unknown"); }

}
