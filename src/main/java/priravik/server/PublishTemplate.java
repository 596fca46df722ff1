/*
 * Represents one publishing template stored as a zip named id plus ".template" in the publish
 * templates directory. The constructor unpacks the zip into a subdirectory named by the id, reads
 * options from template.txt there and works out a plugin id from them. The getters read those
 * options and fall back to defaults, and getFile resolves names inside the unpacked directory.
 */
package priravik.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PublishTemplate {

    /**
     * The id is both the name of the subdirectory and the base name of the zip.
     */
    private String     m_id;        // also used as the subdirectory
    private KeyValueLine m_options; // template options
    /**
     * The zip's last-modified time, which PublishTemplates compares to decide whether to build the
     * object again.
     */
    private long       m_lLastMod;  // last-modified
    private int        m_nPluginId; // plugin id

    /**
     * Unpacks before reading options, because template.txt comes out of the zip. The plugin id is
     * 0 when there are no options or the type is "page". Otherwise it is the named plugin's
     * database mask, or 999 when no such plugin is found.
     */
    public PublishTemplate(String id, long lastMod) {
        m_id = id;
        m_lLastMod = lastMod;

        extractTemplate();
        KeyValueLine options = readOptions();
        String type = (options == null ? "page"
                : options.get("type", "page").toLowerCase());
        if (options == null || "page".equals(type)) {
            m_nPluginId = 0; // default to 0
        } else { // check the plugin that this applet requires
            Plugins plugins = Boot.getPlugins();
            IPlugin p = (plugins == null ? null : plugins.getPlugin(options.get("plugin")));
            m_nPluginId = (p == null ? 999 : (int)p.getDatabaseMask());
        }
        m_options = options;
    }

    public String getPublishTemplateId() { return m_id; }
    /**
     * Both name and description fall back to the template id.
     */
    public String getName() { return getOption("name", getPublishTemplateId()); }
    public String getDescription() { return getOption("description", getPublishTemplateId()); }
    private File getDir() { return new File(Boot.publishTemplatesDir(),m_id); }
    public File getFile(String fileName) { return new File(getDir(), fileName); }
    public int getPluginId() { return m_nPluginId; }

    public String getOption(String name, String defValue) {
        return (m_options == null ? defValue : m_options.get(name, defValue));
    }

    public long getLastModified() { return m_lLastMod; }

    /**
     * Reads all of template.txt and parses it as key-value lines split on CRLF. Returns null when
     * fewer bytes than the file size arrive or any exception occurs.
     */
    private KeyValueLine readOptions() {
        FileInputStream file = null;
        int totread = 0;
        try {
            File f = new File(getDir(), "template.txt");
            file = new FileInputStream(f);
            long sz = f.length();
            byte[] bb = new byte[(int)sz];

            for (int nread; totread < sz; ) {
                nread = file.read(bb);
                if (nread < 0) break;
                totread += nread;
            }
            if (totread < sz) return null;

            return new KeyValueLine(new String(bb), "\r\n");
        } catch (Exception e) {
            Boot.appLog("PublishTemplate.readOptions template " + m_id + ": could not read options file 'template.txt'"
                    + " e:" + e.getMessage());
            return null;
        } finally {
            try { file.close(); } catch (Exception e) { }
        }
    }
    // extract the template files from the zip
    private boolean extractTemplate() {
        // Extracts each zip entry into the template directory. Returns true only when every entry
        // succeeds, and false on any exception.
        File f;
        boolean allok = true;
        ZipFile zip = null;
        try {
            File dTemplateDir = getDir();
            dTemplateDir.mkdirs();

            f = new File(Boot.publishTemplatesDir(), m_id + ".template");
            zip = new ZipFile(f);
            dTemplateDir.mkdirs();

            for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                allok &= Util.extractZip(zip, entry, dTemplateDir);
            }
            return allok;

        } catch (Exception e) {
            Boot.appLog("PublishTemplate.extractTemplate exception:" + e.getMessage());
        } finally {
            try { zip.close(); } catch (Exception e) { }
        }
        return false;
    }


}
