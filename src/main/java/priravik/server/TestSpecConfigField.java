package priravik.server;

import java.util.StringTokenizer;

/**
 *  This class encapsulates a testspec configuration parameter.
 */
public class TestSpecConfigField {

    /** Data type for specific field.  */
    final static public int TYPE_INTEGER = 1;

    /** Data type for specific field.  */
    final static public int TYPE_STRING  = 2;

    /** Data type for specific field.  */
    final static public int TYPE_BOOLEAN = 3;

    /** Data type for specific field.  */
    final static public int TYPE_PORT    = 4;

    /** Data type for specific field.  */
    final static public int TYPE_DOUBLE  = 5;

    private String   m_name;
    private int      m_type;
    private String   m_def;
    private String   m_gdef;
    private IPlugin  m_plugin;

    /**
     *  Creates a new field for use in a testspec configuration.
     *
     *  <p>No global default is specified, so the default value is used
     *  as-is in case the user does not set the value.  The value
     *  for the field is taken from the test specification.
     *
     *  @param plugin  The plugin setting this
     *  @param name    Option name
     *  @param type    Option type (TYPE_xxx)
     *  @param def     Default value to display and use
     *
     */
    public TestSpecConfigField(IPlugin plugin, String name, int type, String def) {
        m_plugin = plugin;
        m_name   = name;
        m_type   = type;
        m_def    = def;
        m_gdef   = null;
    }

    /**
     *  Creates a new field for use in a testspec configuration.
     *
     *  <p>Parameter gdef allows a value from the INI settings to be used
     *  as default in case the specific value is not set in the field.
     *
     *  @param plugin  The plugin setting this
     *  @param name    Option name
     *  @param type    Option type (TYPE_xxx)
     *  @param def     Default value to display and use, if the field
     *                 is empty in the test specification
     *  @param gdef    Global default, taken from the INI settings
     */
    public TestSpecConfigField(IPlugin plugin, String name, int type, String def, String gdef) {
        m_plugin = plugin;
        m_name   = name;
        m_type   = type;
        m_def    = def;
        m_gdef   = gdef;
    }

    /**
     *  Gets the field's name.
     */
    public String getName() { return m_name; }

    /**
     *  Gets the field's type.
     */
    public int getType() { return m_type; }

    /**
     *  Gets the default value that will be used if there is no
     *  specific value set.
     */
    public String getDefaultValue() { return m_def; }

    /**
     *  Gets the specified field, taken from the specified test
     *  spec, or the default for that value if no value is set
     *  in the test specification.
     *  <p>
     *  If the value cannot be parsed for the field's type, the
     *  default value is returned.
     *
     *  @param spec  Test spec to get field value from
     *
     *  @param nocrc If <b>true</b>, strings are returned unchanged and
     *               booleans as "checked" or "".<br>
     *               If <b>false</b>, line breaks in strings are replaced
     *               by '+' and booleans are returned as "yes" or "no".<br>
     *               You should set nocrc=true if you intend the query
     *               result to be sent to a web page for editing.
     */
    public String getValue(TestSpec spec, boolean nocrc)
    {
        String ret = (spec==null) ? null : spec.getOption(m_plugin.getName(), getName(), m_def);
        if (m_gdef != null) {
            // format: <section>-<[dm]>-<mult>-<name>
            long val, res = 0;
            StringTokenizer st = new StringTokenizer(m_gdef, "-");
            String   ss  = st.nextToken();
            String   typ = st.nextToken();
            String   sval = st.nextToken();
            String   iname = st.nextToken();
            val = Long.parseLong(sval);
            String ival = INI.getValue(ss, iname);
            if (ival != null) {
                long mval = Long.parseLong(ival);
                if (typ.equals("d")) {
                    res = mval / val;
                } else {
                    res = mval * val;
                }
            }
            if (ret != null && ret.length()<1 && m_def!=null && m_def.length()<1) {
                return "" + res;
            }
        }
        ret = (ret==null) ? m_def : ret;
        String default_text = m_def;
        if (ret != null) {
            if (m_type == TYPE_INTEGER) {
                try { default_text = "" + Integer.parseInt(ret.trim()); } catch (Exception e) {}
            } else if (m_type == TYPE_DOUBLE) {
                try { default_text = "" + Double.parseDouble(ret.trim()); } catch (Exception e) {}
            } else if (m_type == TYPE_PORT) {
                int port = -1;
                try { port = Integer.parseInt(ret.trim()); } catch (Exception e) {}
                if (port < 0 || port>65535) port = -1;
                if (port>=0) {
                    default_text = "" + port;
                }
            } else if (m_type == TYPE_STRING) {
                default_text = nocrc ? ret : mapToWebString(ret);
            } else if (m_type == TYPE_BOOLEAN) {
                if (nocrc) {
                    default_text = "yes".equals(ret) ? "checked" : "";
                } else {
                    default_text = "yes".equals(ret) ? "yes" : "no";
                }
            }
        }
        return default_text;
    }

    //------------------------------------------------------------------------
    /**
     *  Replaces line breaks in the value by '+'.
     */
    static private String mapToWebString(String str)
    {
        String s;
        s = Util.replace(str, "\r\n", "+");
        s =  Util.replace(s, "\n", "+");
        s =  Util.replace(s, "\r", "+");
        return s;
    }

    //------------------------------------------------------------------------
    /**
     *  Sets the specified field, in the specified testspec, to  the  newly
     *  specified value.  The change is <b>not</b> written out to disk.
     *  You must do that yourself if you want to.
     *
     *  @return  <b>true</b> if the value is <i>syntactically</i> correct for
     *           the specified data type, or <b>false</b> if the value is not
     *           syntactically correct (like an integer value that is not an
     *           integer).
     *
     *  @param spec  Test spec to set field value in
     *  @param value New value for field.
     */
    public boolean setValue(TestSpec spec, String value)
    {
        if (m_type == TYPE_INTEGER) {
            value = value.trim();
            try {
                Integer.parseInt(value);
            } catch (Exception e) {
                return false;
            }
        } else if (m_type == TYPE_DOUBLE) {
            value = value.trim();
            try {
                Double.parseDouble(value);
            } catch (Exception e) {
                return false;
            }
        } else if (m_type == TYPE_PORT ) {
            value = value.trim();
            int port = -1;
            try {
                port = Integer.parseInt(value);
            } catch (Exception e) {
                return false;
            }
            if (port < 0 || port>65535) {
                return false;
            }
        } else if (m_type == TYPE_BOOLEAN) {
            value = value.trim().equals("yes") ? "yes" : "no";
        }

        spec.setOption(m_plugin.getName(), getName(), value);
        return true;
    }
}
