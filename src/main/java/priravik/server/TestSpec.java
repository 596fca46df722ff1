package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This class represents a test specification.
 */
public class TestSpec
{
    private int       m_nTestSpecId;    /* Id of this test spec (immutable)     */
    private boolean   m_bTemporary;     /* Is this test spec temporary?         */
    private boolean   m_bTransient;     /* Does this testspec exist in memory only? */
    private boolean   m_bDeleted;       /* Tells us whether this is a 'deleted' spec */
    private String    m_friendlyName;   /* Name of this test spec               */
    private String[]  m_pluginNames;    /* Array w/names of the various plugins */
    private Hashtable m_options[];      /* Options for various plugins          */

    private String    m_appletTicket;   /* Applet ticket, if any */

    //----------------------------------------------------------------
    /**
     *  Returns a test specifier object from the representation given by
     *  "toString".
     */
    static public TestSpec fromString(String str)
    {
        int    id  = 0;
        String nam = null;
        boolean del = false, trans = false, temp = false;
        String appletTicket = null;
        Vector plugins = new Vector(), opts = new Vector();
        StringTokenizer st = new StringTokenizer(str, "|");
        while (st.hasMoreTokens()) {
            String ts = st.nextToken();
            int iseq = ts.indexOf('=');
            String var = (iseq>0) ? ts.substring(0, iseq) : null;
            String val = (iseq>0) ? ts.substring(iseq+1) : null;
            if ("name".equals(var)) {
                nam = Util.dec(val);
            } else if ("id".equals(var)) {
                id = Util.parseInt(val, 0);
            } else if ("del".equals(var)) {
                del = "y".equals(val);
            } else if ("trans".equals(var)) {
                trans = "y".equals(val);
            } else if ("temp".equals(var)) {
                temp = "y".equals(val);
            } else if ("appticket".equals(var)) {
                appletTicket = (val==null || val.length()<=0) ? "" : val;
            } else if ("plugin".equals(var)) {
                iseq = val.indexOf('=');
                if (iseq>0) {
                    String p = val.substring(0, iseq);
                    Hashtable h = stringToHash(val.substring(iseq+1));
                    plugins.addElement(p);
                    opts.addElement(h);
                }
            }
        }
        if (nam != null) {
            return new TestSpec(id, nam, temp, trans, del,
                    (String[]) Util.renderVector(plugins, String.class),
                    (Hashtable[]) Util.renderVector(opts, Hashtable.class),
                    appletTicket);
        } else {
            return null;
        }
    }

    //-----------------------------------------------------------------
    /**
     *  Returns a string representation of the specified options.
     *  This format cannot be used in HTML pages because the  values
     *  are encoded in a way that would make them appear as a  single
     *  line of text.
     */
    static private String hashToString(Hashtable hash)
    {
        StringBuffer sb = new StringBuffer();
        Enumeration e = hash.keys();
        while (e.hasMoreElements()) {
            String nam = (String) e.nextElement();
            String val = Util.enc((String)hash.get(nam));
            sb.append(nam + "=" + val + ",");
        }
        return sb.toString();
    }

    //-----------------------------------------------------------------
    /**
     *  Returns a hashtable rendered from its string reporesentation.
     */
    static private Hashtable stringToHash(String str)
    {
        Hashtable hash = new Hashtable();
        StringTokenizer st = new StringTokenizer(str, ",");
        while (st.hasMoreTokens()) {
            String ts = st.nextToken();
            int iseq = ts.indexOf('=');
            if (iseq>0) {
                hash.put(ts.substring(0, iseq), Util.dec(ts.substring(iseq+1)));
            }
        }
        return hash;
    }

    /**
     *  Initalizes this object.
     *
     *  @param testSpecId Id of test spec (immutable)
     *  @param friendlyName  Name of this testspec
     *  @param pluginNames  Names of plugins to use in this spec
     *  @param options  Plugin options for various plugins
     */
    public TestSpec(int testSpecId, String friendlyName, boolean temp, boolean nodisk, boolean deleted, String[] pluginNames, Hashtable[] options) {
        this(testSpecId, friendlyName, temp, nodisk, deleted, pluginNames, options, null);
    }

    /**
     *  Initalizes this object.
     *
     *  @param testSpecId Id of test spec (immutable)
     *  @param friendlyName  Name of this testspec
     *  @param pluginNames  Names of plugins to use in this spec
     *  @param options  Plugin options for various plugins
     */
    public TestSpec(int testSpecId, String friendlyName, boolean temp, boolean nodisk, boolean deleted, String[] pluginNames, Hashtable[] options, String appletTicket) {
        m_nTestSpecId = testSpecId;
        m_friendlyName = friendlyName;
        m_bTemporary   = temp;
        m_bTransient   = nodisk;
        m_bDeleted    = deleted;
        m_pluginNames  = pluginNames;
        m_options      = options;
        m_appletTicket = appletTicket;
    }

    //--------------------------------------------------------------------
    /**
     *  Initalizes this object with a new, unique testspec ID.
     *
     *  @param friendlyName Name to give the new test spec
     *  @param temp Whether the testspec is temporary or not.
     *  @param trans If true, this testspec will be kept in memory
     *         exclusively.
     */
    public TestSpec(String friendlyName, boolean temp, boolean trans)
    {
        m_nTestSpecId = temp ? TestSpecs.getNextTemporaryId() : TestSpecs.getNextId();
        m_friendlyName = friendlyName;
        m_bTemporary   = temp;
        m_bTransient   = trans;
        setPluginNames(new String[0]);
    }

    //--------------------------------------------------------------------
    /**
     *  Get id of this testspec.
     */
    public int getTestSpecId() { return m_nTestSpecId; }

    //--------------------------------------------------------------------
    /**
     *  Get friendly name of this testspec.
     */
    public String getFriendlyName() { return m_friendlyName; }
    public void setFriendlyName(String name) { m_friendlyName = name; }

    //--------------------------------------------------------------------
    /**
     *  Returns the applet ticket associated with this testspec,
     *  or null if there is no applet ticket.
     */
    public String getAppletTicket() { return m_appletTicket; }
    public void   setAppletTicket(String ticket) { m_appletTicket = ticket; }

    //--------------------------------------------------------------------
    /**
     *  Return true if this testspec is temporary.
     */
    public boolean isTemporary() { return m_bTemporary; }

    //--------------------------------------------------------------------
    /**
     *  Return true if this testspec is transient (should not be saved to disk).
     */
    public boolean isTransient() { return m_bTransient; }

    //--------------------------------------------------------------------
    /**
     *  Returns the names of plugins that this testspec will use.
     */
    public String[] getPluginNames() { return m_pluginNames; }

    //--------------------------------------------------------------------
    /**
     *  Marks this as "deleted".
     */
    public void markAsDeleted()
    {
        if (m_bTransient) {
            TestSpecs specs = Boot.getTestSpecs(true);
            specs.removeTestSpec(m_nTestSpecId);
            specs.save(null, null, null);
        } else {
            m_bDeleted = true;
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Has this testspec been marked as "deleted"?
     */
    public boolean isDeleted() { return m_bDeleted; }

    //--------------------------------------------------------------------
    // Options management

    //--------------------------------------------------------------------
    /**
     *  Returns configuration options for the specific plugin.
     *
     *  @param  plugin_name Name of plugin to ask options for.
     *
     *  @return The configuration options for that plugin (as a hashtable),
     *          or null if the specified plugin is not used by this testspec.
     */
    public Hashtable getOptionsFor(String plugin_name)
    {
        for (int k = 0; (m_pluginNames != null) && (k < m_pluginNames.length); k++) {
            if (m_pluginNames[k].equals(plugin_name)) return m_options[k];
        }
        return null;
    }

    //--------------------------------------------------------------------
    /**
     *  Gets the specified option for a plugin.
     *
     *  @param plugin_name The plugin whose options you want
     *  @param nam The option to query
     *  @param dflt A default value to return if the specified option is not found
     *
     *  @return The value of the selected option for the specified plugin,
     *          or the specified default if it cannot be determined.
     */
    public String getOption(String plugin_name, String nam, String dflt) {
        Hashtable options = getOptionsFor(plugin_name);
        String val = (options == null) ? null : (String)options.get(nam);
        return (val == null) ? dflt : val;
    }

    //--------------------------------------------------------------------
    /**
     *  Sets the specified option for a plugin.
     *
     *  @param plugin_name Name of plugin that will receive the new option
     *  @param nam Name of the option to set
     *  @param val Value of the option to set
     *
     *  If the specified plugin is not found in the list of plugins
     *  that this testspec uses, no update is performed.
     */
    public void setOption(String plugin_name, String nam, String val) {
        Hashtable options = getOptionsFor(plugin_name);
        if (options != null) {
            options.put(nam, val);
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Updates the options for the specified plugin with the new values.
     *
     *  @param plugin_name Name of the plugin to update options for
     *  @param newOptions Options to set for this plugin
     */
    public void setOptions(String plugin_name, Hashtable newOptions)
    {
        for (int k = 0; k < m_pluginNames.length; k++) {
            if (m_pluginNames[k].equals(plugin_name)) {
                m_options[k] = newOptions;
                break;
            }
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Sets the list of plugins for this test spec.
     *  <p>
     *  Note that any previous options assigned to these plugins
     *  will be retained.
     *
     *  @param pluginNames New plugin names to set for this testspec.
     */
    public void setPluginNames(String[] pluginNames) {
        Hashtable[] new_opts = new Hashtable[pluginNames.length];
        for (int k = 0; k < pluginNames.length; k++) {
            new_opts[k] = getOptionsFor(pluginNames[k]);
            if (new_opts[k] == null) new_opts[k] = new Hashtable();
        }
        m_pluginNames = pluginNames;
        m_options     = new_opts;
    }

    //----------------------------------------------------------------
    /**
     *  Returns the value of this object (including all plugins  usage
     *  and all plugins options) as a string that can be used to feed
     *  the object ("fromString").
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("name=" + Util.enc(m_friendlyName)).append('|');
        sb.append("id=" + m_nTestSpecId).append('|');
        sb.append("del=" + (m_bDeleted?"y":"n")).append('|');
        sb.append("trans=" + (m_bTransient?"y":"n")).append('|');
        sb.append("temp=" + (m_bTemporary?"y":"n")).append('|');
        sb.append("appticket=" + (m_appletTicket==null?"":m_appletTicket)).append('|');
        for (int i = 0; i < m_pluginNames.length; i++) {
            if (i>0) sb.append("|");
            sb.append("plugin=" + m_pluginNames[i]);
            sb.append('=');
            sb.append(hashToString(m_options[i]));
        }
        return sb.toString();
    }

    //----------------------------------------------------------------
    /**
     *  Returns the value of this object as a string that can be passed
     *  to web pages.
     */
    public String toWebString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Util.enc(m_friendlyName)).append('|');
        sb.append(m_nTestSpecId).append('|');
        boolean firstplugin = true;
        for (int i = 0; i < m_pluginNames.length; i++) {
            // Only report enabled plugins
            if (Boot.getPlugins().getPlugin(m_pluginNames[i]) != null && Boot.getPlugins().getPlugin(m_pluginNames[i]).isEnabled()) {
                if (!firstplugin) sb.append("|");
                firstplugin = false;
                sb.append(m_pluginNames[i]);
                sb.append('=');
                IPlugin pi = Boot.getPlugins().getPlugin(m_pluginNames[i]);
                TestSpecConfigField[] fields = (pi==null) ? null : pi.getTestSpecConfigFields();
                for (int k = 0; fields != null && k < fields.length; k++) {
                    String value  = fields[k].getValue(this, false);
                    String safevalue = (value==null) ? null : value.replaceAll("\\|", "-");
                    sb.append(fields[k].getName() + "=" + safevalue + ",");
                }
                if (m_appletTicket != null) {
                    sb.append("appletticket=" + m_appletTicket + ",");
                }
            }
        }
        return sb.toString();
    }
}
