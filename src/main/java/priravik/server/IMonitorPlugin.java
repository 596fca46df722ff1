/*
 * Base for monitor plugins. Subclasses supply names, descriptions, build and version numbers, test
 * spec fields and database fields. Final methods fix the server, HTTP, applet and substitution
 * hooks to null, false or no-op, so a monitor plugin serves no pages or applet tabs. HTML's
 * fragment loader checks for this type to route MONITOR and TESTING part keys.
 */
package priravik.server;

import java.util.Vector;


public abstract class IMonitorPlugin extends IPlugin
{
  public abstract String getName();

  protected abstract short databaseMask();
  /**
   * The 0x1000 bit is always set and ORed with the subclass mask: 0x0004 gives 0x1004.
   */
  public final short getDatabaseMask()
    { return (short)(0x1000 | databaseMask()); }

  public abstract String getDescription();
  public abstract String getDisplayName();
  public abstract String getShortDisplayName();

  public final String[][] getServerConfig() { return null; }
  public final void setServerConfig(KeyValueLine kvl) { }
  public final String[][] getServerSecurityConfig() { return null; }
  public final void setServerSecurityConfig(KeyValueLine kvl) { }

  /**
   * Default names of the host, interval and duration test config fields; subclasses may override
   * them.
   */
  public String getHostTestConfigName() { return "host"; }
  public String getIntervalTestConfigName() { return "interval"; }

  public String getDurationTestConfigName() { return "duration"; }

  public abstract int getBuildNumber();
  public abstract int getMinRequiredServerVersion();
  protected boolean startup() { return true; }
  protected boolean shutdown() { return true; }

  public final boolean startServer() { return true; }
  public final boolean stopServer() { return true; }
  public final void reconfigureServer() { }
  public final Object[][] getMSSOptions() { return null; }
  public final HttpResponse getHttpResponse(MySpeedClient client, String strSlashCommand,
    KeyValueLine kvlParams, Vector vecHeaderRequest, Vector vecHeaderResponse,
    boolean bIsPost)
  {
    return null;
  }

  public abstract TestSpecConfigField[] getTestSpecConfigFields();
  public abstract DatabaseField[] getDatabaseFields();
  public final String[][] getDatabaseResultSubstitutions(DetailFile df, boolean bAddHeader) { return null; }
  public final String[] getAppletTabs() { return null; }
  public final String[] getAppletTests() { return null; }
  public final AppletConfigField[] getAppletConfigFields() { return null; }
  public final boolean isAppletTestable() { return false; }
  public abstract String getAgentTestFriendlyName();
  public final boolean isPNumberRequired() { return true; }

  public static void main(String[] args)
  {
  }
}
