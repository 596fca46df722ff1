package priravik.server;

/**
 * A field of the applet config that a plugin lists (IPlugin.getAppletConfigFields).
 */
public class AppletConfigField
{
}
