package priravik.server;

/**
 * The tickets of applet results (Boot.getAppletResultTickets).
 */
public class AppletResultTickets
{
}
