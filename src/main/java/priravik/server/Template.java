package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 *  This class does template maintenance.  Templates are text files
 *  stored in the Emails directory.
 *  <p>
 *  Template files contain plain text with optional placeholders:
 *  the standard ones (RTANAME, ALERTNAME, DATETIME,
 *  MINSSINCELASTCONNECT) and those defined for database records.
 */
public class Template
{

    /**
     *  Reads and returns the content of the specified template, or
     *  null if the template is not found.
     *
     *  @param  name template name
     */
    public static String getTemplate(String name)
    {
        File file = templateFile(name);
        byte[] buf = (file == null) ? null : IO.readFile(file.toString());
        return (buf == null) ? null : new String(buf);
    }

    /**
     *  Returns the file holding the specified template, or null if the
     *  name does not denote a file directly inside the Emails directory.
     */
    private static File templateFile(String name)
    {
        File dir = Boot.emailsDir();
        File file = new File(dir, name + ".txt");
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return (parent != null && parent.equals(dir.getCanonicalFile())) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     *  Returns the content of the specified template, populated with
     *  values taken from the specified test, agent and plugins.
     *  <p>
     *  If no template is found with the specified name, try to get
     *  the 'default' template instead.  If no default is found either,
     *  return an error message (a string that starts with '[').
     *
     *  @param  name Name of the email template to retrieve
     *  @param  alert Alert whose name is reported in the template
     *  @param  inst Instance to report in this template
     *  @param  test Specific test to report in this template
     *
     *  @return Content of that email template
     */
    public static String getTemplate(String name, Alert alert, AgentInstance inst, PluginTest test)
    {
        String tmpl = getTemplate(name);

        // If the template cannot be found, try to load the "default" one instead
        if (tmpl == null)
        {
            tmpl = getTemplate("default");
        }

        // If we still dont have a template, issue an appropriate response
        if (tmpl == null)
        {
            return "[Email template '" + name + "' not found]";
        }

        // Initialize the standard variables to be replaced in the email
        Agent  agent =  (inst == null) ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
        String rtaName  =  (agent == null) ? "[Test from applet]" : agent.getFriendlyName() + " / " + inst.getFriendlyName();
        long lastConnectTime = (inst == null) ? 0 : inst.getLastConnectionTime();
        String [] names = { "RTANAME", "ALERTNAME", "DATETIME", "MINSSINCELASTCONNECT" };
        String [] values = {
            rtaName /* rta name and friendly instance name */,
            alert.getName(),
            (test != null) ? new java.util.Date(test.getTime()).toLocaleString() : new java.util.Date().toLocaleString(),
            (lastConnectTime > 0) ? ("" + ((System.currentTimeMillis() - inst.getLastConnectionTime())/(60*1000))) : "-"
        };

        // Add retrieved database fields
        IPlugin plugins[] = Boot.getPlugins().getPlugins();
        int curcount = names.length;
        for (int i = 0; plugins != null && i < plugins.length; i++)
        {
            DatabaseField flds[] = plugins[i].isEnabled() ? plugins[i].getAllDatabaseFields() : null;
            for (int n = 0; flds != null && n < flds.length; n++)
            {
                if (curcount >= names.length)
                {
                    names = U.resize(names, names.length + 5);
                    values = U.resize(values, names.length);
                }
                names[curcount] = flds[n].iname.toUpperCase();
                values[curcount] = flds[n].format( plugins[i].getDatabaseValueForField(flds[n], test) );
                curcount++;
            }
        }

        // Trim the arrays to the number of variables actually used
        if (names.length > curcount)
        {
            names = U.resize(names, curcount);
            values = U.resize(values, curcount);
        }

        // Finally replace variables in the template
        return HTML.replaceTemplate(tmpl, names, values, true);
    }

    /**
     *  Returns a list with the available email templates on disk.
     *
     *  @return An array of template names
     */
    public static String[] getTemplateNames()
    {
        File dir = Boot.emailsDir();
        MyVector ret = new MyVector();

        // List all files in the directory where we use templates
        String [] fnames = dir.list();
        for (int i = 0; fnames != null && i < fnames.length; i++)
        {
            if (fnames[i]!=null && !".".equals(fnames[i]) && !"..".equals(fnames[i]) && fnames[i].length()>4 && fnames[i].endsWith(".txt"))
            {
                ret.addElement( fnames[i].substring(0, fnames[i].length()-4) );
            }
        }

        return U.sort(ret.toStrings());
    }

    /**
     *  This method creates or modifies a template on disk.  Very simple.
     *
     *  @param name Name of the template to modify/create.  The name is
     *              converted into a valid name before  it is used (some
     *              characters are replaced by an underline).
     *              Since template names are valid, creating a template or
     *              modifying an existing one does not involve any
     *              significant difference, so the same method is used
     *              for both occasions.
     *
     *  @param content The content of the new template
     */
    public static void modifyTemplate(String name, String content)
    {
        IO.writeFileLine( new File(Boot.emailsDir(), toTemplateName(name) + ".txt").toString(), content );
    }

    /**
     *  Deletes the template with the specified name.
     *
     *  @param name The name of the template to delete
     */
    public static void deleteTemplate(String name)
    {
        File file = templateFile(name);
        if (file != null)
        {
            IO.delete( file.toString() );
        }
    }

    /**
     *  Turns the specified name into a valid template name (which is saved
     *  as a file on disk).  To be valid, a template name must consist of
     *  only letters, digits, spaces and hyphens.
     *
     *  @param name Name of the email template
     *
     *  @return The same name, but all invalid characters (if any) replaced
     *          by an underline.  Maximum allowed length is 36 characters
     *          (cropped).
     */
    public static String toTemplateName(String name)
    {
        char[] letters = ((name.length() > 36) ? name.substring(0,36) : name).toCharArray();
        for (int i = 0; i < letters.length; i++)
        {
            if (!Character.isLetterOrDigit(letters[i]) && (letters[i] != ' ') && (letters[i] != '-'))
            {
                letters[i] = '_';
            }
        }
        return new String(letters);
    }
}
