/*
 * Loads key=value settings from satellite.ini in the executable's directory into a table and
 * answers lookups with a fallback default. isOK is true only when that file exists and defines
 * both ssid and host.
 */
package priravik.satellite;

import java.io.File;
import java.util.Hashtable;

import priravik.server.Boot;
import priravik.server.Util;

public class SatelliteServerOptions
{
  private final static File SATELLITE_OPTIONS_FILE=new File(Boot.exeDir(),"satellite.ini");
  
  private Hashtable m_options;
  
  public SatelliteServerOptions()
  {
    load();
  }
  
  public void load()
  {
    Hashtable ht = new Hashtable();
    String sLines[] = Util.readFileLines(SATELLITE_OPTIONS_FILE.toString());
    for(int i=0;sLines!=null&&i<sLines.length;i++)
    {
      // A line needs an '=' after at least one character, so "=x" and lines with no '=' are
      // skipped. A later duplicate key replaces the earlier one.
      int e = sLines[i]==null?-1:sLines[i].indexOf('=');
      if(e > 0)
        ht.put(sLines[i].substring(0,e).trim(),sLines[i].substring(e+1).trim());
    }
    m_options = ht;
  }
  
  public String getOption(String sKey,String sDefault)
  {
    String sValue = m_options==null?sDefault:(String)m_options.get(sKey);
    return sValue==null?sDefault:sValue;
  }
  
  public boolean isOK()
  {
    if(!SATELLITE_OPTIONS_FILE.exists())
      return false;
    if(getOption("ssid",null)==null||
       getOption("host",null)==null)
      return false;
    return true;
  }
}
