/*
 * Builds HTML pages from template files by reading a template, splicing in fragments contributed
 * by enabled plugins, then substituting $key$ placeholders with values escaped per their type
 * option. Callers reach the full-argument getTemplate through overloads that resolve a name to a
 * file and gather the enabled plugins. Plugin fragments are inserted before key substitution, so
 * placeholders inside fragments are also filled. The GLOBAL_LOGIN placeholder is filled last from
 * the client's login name. Any failure while reading or processing yields null after logging.
 */
package priravik.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class HTML
{
  public static String getTemplate(MySpeedClient client, String strFilename)
  {
    return getTemplate(client, strFilename, new String[0], new String[0]);
  }

  public static String getTemplate(MySpeedClient client, String strFilename,
    String[] strKey, String[] strValue)
  {
    return getTemplate(client, getTemplateFile(strFilename), strKey, strValue);
  }

  public static String getTemplate(MySpeedClient client, File file,
    String[] strKey, String[] strValue)
  {
    return getTemplate(client, file, strKey, strValue, null);
  }

  public static String getTemplate(MySpeedClient client, String strFilename,
    String[] strKey, String[] strValue, String[] strPartKey)
  {
    return getTemplate(client, getTemplateFile(strFilename), strKey, strValue, strPartKey);
  }

  public static String getTemplate(MySpeedClient client, File file,
    String[] strKey, String[] strValue, String[] strPartKey)
  {
    Vector vecPlugins = new Vector();
    // Only enabled plugins are forwarded, so disabled plugins never contribute fragments.
    IPlugin[] plugin = Boot.getPlugins().getPlugins();

    for (int i=0; plugin != null && i<plugin.length; i++)
      if (plugin[i].isEnabled())
        vecPlugins.addElement(plugin[i]);

    return getTemplate(client, file, strKey, strValue, strPartKey, (IPlugin[])(Util.renderVector(vecPlugins, IPlugin.class)));
  }

  public static String getTemplate(MySpeedClient client, String strFilename,
    String[] strKey, String[] strValue, String[] strPartKey, IPlugin[] plugin)
  {
    return getTemplate(client, getTemplateFile(strFilename), strKey, strValue, strPartKey, plugin);
  }

  public static String getTemplate(MySpeedClient client, File file,
    String[] strKey, String[] strValue, String[] strPartKey, IPlugin[] plugin)
  {
    RandomAccessFile raf = null;
    String str = null;

    try
    {
      raf = new RandomAccessFile(file, "r");

      // The whole file is read in one call and decoded with the platform default charset.
      byte[] b = new byte[(int)(raf.length())];
      raf.readFully(b);
      str = new String(b);

      // Without part keys no fragments are looked up, but key substitution below still runs.
      if (strPartKey != null)
        str = doHtmlPartFindReplace(str, file.getName(), strPartKey, plugin);


      // Keys are replaced with bUnsubst true, which strips every backtick afterwards; GLOBAL_LOGIN
      // is then replaced without stripping.
      str = replaceDefaults(client, replaceTemplate(str, strKey, strValue, true));
    }
    catch (Exception e)
    {
      Boot.appLog("HTML.getTemplate exception:" + e.getMessage());
      str = null;
    }
    finally
    {
      // raf is null when opening failed; the resulting exception from close is swallowed here.
      try { raf.close(); } catch (Exception e) { }
    }

    return str;
  }

  private static String replaceDefaults(MySpeedClient client, String strText)
  {
    // A null client or null login name both produce the logged-out text.
    String strLogin = (client==null)?null:client.getLoginName();

    return replaceTemplate(strText, new String[]{"GLOBAL_LOGIN"},
      new String[]{(strLogin==null)?"Not logged in | <a href=\"/myspeed/login\">Log In</a>":
        ("Logged in as <b>" + strLogin + "</b> | <a href=\"/myspeed/logoff\">Log Out</a>")
      }, false);
  }

  private static String readFile(File file)
  {
    InputStream is = null;
    String strWhole = null;

    try
    {
      is = new FileInputStream(file);
      // Reads 64 KiB chunks until read returns -1; any exception leaves strWhole null, which
      // callers treat as no file.
      int nBytes = 0;
      byte buf[]= new byte[65536];
      StringBuffer sb = new StringBuffer();

      while (nBytes >= 0)
      {
        nBytes = is.read(buf);

        if (nBytes > 0)
          sb.append(new String(buf,0,nBytes));
      }

      strWhole = sb.toString();
    }
    catch (Exception e)
    {
    }
    finally
    {
      try { is.close(); } catch (Exception e) {}
    }

    return strWhole;
  }

  private static String doHtmlPartFindReplace(String strText, String strTemplate, String[] strPartKey, IPlugin[] plugin)
  {
    // One vector per part key gathers matches across all plugins; hFiles caches each fragment
    // file's contents so a file shared by several keys is read once.
    Vector[] vecPartsToAdd = new Vector[strPartKey.length];
    Hashtable hFiles = new Hashtable();

    for (int i=0; plugin != null && i<plugin.length; i++)
    {
      boolean bMonitorPlugin = (plugin[i] instanceof IMonitorPlugin);

      for (int j=0; j<strPartKey.length; j++)
      {
        String strKey = strPartKey[j];
        // These flags are true when the key lacks the prefix; they are taken from the unstripped
        // key before the prefixes are cut.
        boolean bMonitor = !(strKey.startsWith("MONITOR"));
        boolean bTesting = !(strKey.startsWith("TESTING"));
        // Prefixes are stripped in this order, so MONITORPLUGINSHEAD(template=a.html) becomes HEAD
        // after the options are cut below.
        strKey = strKey.startsWith("MONITOR")?strKey.substring(7):strKey;
        strKey = strKey.startsWith("TESTING")?strKey.substring(7):strKey;
        strKey = strKey.startsWith("PLUGINS")?strKey.substring(7):strKey;

        int n = strKey.indexOf('(');
        strKey = (n>=0)?strKey.substring(0, n):strKey;

        if (vecPartsToAdd[j] == null)
          vecPartsToAdd[j] = new Vector();


        String strTemps = null;

        try
        {
          // A key without parentheses makes substring(0, -1) throw, which is caught so the
          // fragment file is looked up for the page's own template name.
          strTemps = parseHtmlPartOptions(strPartKey[j].substring(strPartKey[j].indexOf('(')+1, strPartKey[j].indexOf(')'))).
            get("template");
        }
        catch (Exception e) {}

        if (strTemps == null)
          strTemps = strTemplate;

        File file = getHtmlPartFilename(plugin[i], strTemps);
        String strFileContents = (file==null)?null:(String)(hFiles.get(file));

        if (strFileContents == null && file != null)
        {
          strFileContents = readFile(file);

          if (strFileContents != null)
            hFiles.put(file, strFileContents);
        }

        // Monitor plugins skip TESTING keys and other plugins skip MONITOR keys, so those prefixes
        // restrict which kind of plugin can fill a key.
        HtmlPart part = ((strFileContents == null) || (bMonitorPlugin && !bTesting) || (!bMonitorPlugin && !bMonitor))?
          null:getHtmlPart(strFileContents, strKey);

        if (part != null)
          vecPartsToAdd[j].addElement(part);
      }
    }

    String[] strPartTexts = new String[strPartKey.length];

    // With no plugins every vector stays null, its text stays null, and replaceTemplate turns it
    // into an empty string, so the part marker is removed.
    for (int i=0; i<vecPartsToAdd.length; i++)
    {
      if (vecPartsToAdd[i] == null)
        continue;

      HtmlPart[] part = (HtmlPart[])(Util.renderVector(vecPartsToAdd[i], HtmlPart.class));

      sortHtmlParts(part);

      strPartTexts[i] = new String();

      // Fragment texts are joined in priority order with no separator.
      for (int j=0; part != null && j<part.length; j++)
        strPartTexts[i] += part[j].text;
    }

    return replaceTemplate(strText, strPartKey, strPartTexts, false);
  }

  private static void sortHtmlParts(HtmlPart[] part)
  {
    // Ascending bubble sort by nPrio that swaps only on strictly greater values, so equal
    // priorities keep plugin order.
    for (int i=0; part != null && i<part.length; i++)
    {
      for (int j=0; j<part.length-1-i; j++)
      {
        if (part[j].nPrio > part[j+1].nPrio)
        {
          HtmlPart temp = part[j];
          part[j] = part[j+1];
          part[j+1] = temp;
        }
      }
    }
  }

  private static File getHtmlPartFilename(IPlugin plugin, String strFilename)
  {
    // For index.html and a plugin named P this yields the plugin's templates/index.P.htmlpart;
    // names not ending in .html give null and no fragment.
    if (strFilename.endsWith(".html"))
    {
      int i = strFilename.length() - 5;
      String strBase = strFilename.substring(0, i);
      File dir = new File(plugin.getDirectory(), "templates");

      return new File(dir, strBase + "." + plugin.getName() + ".htmlpart");
    }
    else
      return null;
  }

  // A part is enclosed in <!--++NAME(options)--> ... <!----NAME-->
  private static HtmlPart getHtmlPart(String strWholeFile, String strPartName)
  {
    // Part names are upper-cased, so markers in fragment files must be written in upper case.
    String strMarker = "<!--++" + strPartName.toUpperCase();
    int nMarkerLen = strMarker.length();
    String strEnd = "-->";
    int nEndLen = strEnd.length();
    String strMarkerEnd = "<!----" + strPartName.toUpperCase() + "-->";

    int nStart = strWholeFile.indexOf(strMarker);
    int nStartEnd = (nStart<0)?-1:strWholeFile.indexOf(strEnd, nStart);
    // The first start marker and the last end marker are used, so the span covers everything
    // between them.
    int nEnd = strWholeFile.lastIndexOf(strMarkerEnd);

    // Rejects a missing start marker, a "-->" ending before the marker is complete, or an end
    // marker not after the start.
    if (nStart < 0 || nStartEnd < nStart + nMarkerLen || nEnd <= nStart)
      return null;

    // The text between the name and "-->" is the option list; with
    // <!--++HEAD(prio=5)-->x<!----HEAD--> the part is "x" with priority 5, while 10000 is the
    // default given to Util.parseInt when prio is absent.
    KeyValueLine kvl = parseHtmlPartOptions(strWholeFile.substring(nStart + nMarkerLen, nStartEnd));
    return new HtmlPart(strWholeFile.substring(nStartEnd + nEndLen, nEnd),
      Util.parseInt((kvl==null)?null:kvl.get("prio"), 10000));
  }

  private static KeyValueLine parseHtmlPartOptions(String strOpt)
  {
    strOpt = strOpt.trim();
    // Surrounding parentheses are optional; the remaining text is split on commas.
    strOpt = strOpt.startsWith("(")?strOpt.substring(1):strOpt;
    strOpt = strOpt.endsWith(")")?strOpt.substring(0, strOpt.length()-1):strOpt;
    return new KeyValueLine(strOpt, ",");
  }

  public static File getTemplateFile(String strFilename)
  {
    File file = new File(Boot.templatesDir(), strFilename);

    // Falls back to the example directory without checking that file exists either.
    if (!file.exists())
      file = new File(Boot.exampleTemplatesDir(), strFilename);

    return file;
  }

  // Replaces $key$ or $key(t=type)$ with the value; occurrences wrapped in backticks are left as they are
  private static String replaceTemplate(String strBig, String key, String value)
  {
    int nPosition = 0;
    int nPosSubStart = 0;
    int nPosSubEnd = 0;
    String strEnd = "";
    char c = 0;
    String strDollarKey = "$" + key;
    String strDollar = "$";
    int nDollarKeyLen = strDollarKey.length();

    while ((nPosSubStart = strBig.indexOf(strDollarKey, nPosition)) >= 0)
    {
      // A key must be followed by '$' or '(', so key name does not match inside $names$; a key at
      // the very end reads as '-' and is skipped.
      c = strBig.length()>nPosSubStart + nDollarKeyLen ? strBig.charAt(nPosSubStart + nDollarKeyLen) : '-';

      if ((c == '$') || (c == '('))
        if ((nPosSubEnd = strBig.indexOf(strDollar, nPosSubStart + nDollarKeyLen)) >= 0)
        {
          // For "Hi $name(t=txt)$!" strEnd is "(t=txt)" and strType "txt"; for "$name$" strEnd is
          // null and the value goes in with no type.
          strEnd = (nPosSubEnd == (nPosSubStart + nDollarKeyLen)) ?
            null : strBig.substring(nPosSubStart + nDollarKeyLen, nPosSubEnd).trim();

          if ((strEnd == null) || (strEnd.startsWith("(") && strEnd.endsWith(")")))
          {
            String strType = null;

            if (strEnd != null)
            {
              KeyValueLine kvl = parseHtmlPartOptions(strEnd);
              strType = (kvl==null)?strType:kvl.get("t");
            }

            if (!((nPosSubStart > 0) && (strBig.charAt(nPosSubStart - 1) == '`') &&
              ((nPosSubEnd + 1 < strBig.length() - 1) && strBig.charAt(nPosSubEnd + 1) == '`')))
            {
              strBig = strBig.substring(0, nPosSubStart) + xsssafe(value, strType) + strBig.substring(nPosSubEnd + 1);
            }

            nPosition += nDollarKeyLen;
          }
          else
            nPosition = nPosSubStart + 1;
        }
        else
          nPosition = nPosSubStart + 1;
      else
        nPosition = nPosSubStart + 1;
    }

    return strBig;
  }

  public static String replaceTemplate(String strBig, String[] strKey, String[] strValue, boolean bUnsubst)
  {
    // Only as many pairs as the shorter array holds are used; a null array counts as empty.
    int nNumTokens = Math.min(strValue==null?0:strValue.length, strKey==null?0:strKey.length);

    for (int i=0; i<nNumTokens; i++)
    {
      String strKeyI = (strKey[i]==null)?"":strKey[i];
      int nLB = strKeyI.indexOf('(');
      // A key such as name(t=txt) is cut at '(' so it matches $name with any options; null keys
      // and values become empty strings.
      strBig = replaceTemplate(strBig, (nLB>0)?strKeyI.substring(0,nLB):strKeyI,
        (strValue[i]==null)?"":strValue[i]);
    }

    return bUnsubst?Util.replace(strBig, "`", ""):strBig;
  }

  public static String xsssafe(String str, String strType)
  {
    // Type names compare case-insensitively; null or unrecognised types insert the value
    // unchanged.
    if ((strType != null) && strType.toLowerCase().equals("fv"))
    {
      str = Util.replace(Util.replace(Util.replace(str, "\"", "&quot;"), ">", "&gt;"), "<", "&lt;");
    }
    else if ((strType != null) && strType.toLowerCase().equals("txt"))
    {
      str = Util.replace(Util.replace(str, ">", "&gt;"), "<", "&lt;");
    }
    else if ((strType != null) && strType.toLowerCase().equals("jscode"))
    {
      // inserted unchanged
    }
    else if ((strType != null) && strType.toLowerCase().equals("jsstr"))
    {
      // Backslashes are doubled first so the backslashes added by later escapes are not doubled
      // again; '<' becomes \x3C.
      str = Util.replace(Util.replace(Util.replace(Util.replace(Util.replace(Util.replace(str, "\\", "\\\\"),
        "\"", "\\\""), "'", "\\'"), "\n", "\\n"), "\r", "\\r"), "<", "\\x3C");
    }

    return str;
  }
}
