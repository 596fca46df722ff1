package priravik.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PublishTemplates {

    private Hashtable    m_templates;
    private long         m_lNextReload;

    public PublishTemplates() {
        reload();
    }

    private void reload() {
        Hashtable templates = new Hashtable();
        File dbDir = Boot.publishTemplatesDir(); // the dir where the template package directories will be
        String [] list = dbDir.list();
        Vector dirs = new Vector();

        for (int i = 0; list != null && i<list.length; i++) {
            if (list[i].endsWith(".template")) {
                File f = new File(dbDir, list[i]); // the zip file
                String id = list[i].substring(0, list[i].length()-9);
                long lLastMod = f.lastModified();
                PublishTemplate current = (m_templates == null ? null : (PublishTemplate)m_templates.get(id));
                if (current == null || current.getLastModified() != lLastMod) { // reload
                    // Make sure any previous extracted versions of this zip file are removed.
                    Util.deleteDir(new File(dbDir, id));
                    current = new PublishTemplate(id, lLastMod);
                }
                templates.put(id, current);
            } else if (new File(dbDir,list[i]).isDirectory()) { // collect the dirs
                dirs.addElement(list[i]);
            }
        }
        // Delete orphaned dirs
        for (Enumeration e = dirs.elements(); e.hasMoreElements();) {
            String id = (String)e.nextElement();
            if (templates.get(id) == null) Util.deleteDir(new File(dbDir, id));
        }
        m_templates = templates;
        m_lNextReload = System.currentTimeMillis() + 300000L;
    }

    public PublishTemplate[] getPublishTemplates(int nPluginId) {
        Vector v = new Vector();
        if (System.currentTimeMillis() > m_lNextReload) reload();
        if (m_templates == null) return null;

        for (Enumeration e = m_templates.elements(); e != null && e.hasMoreElements();) {
            PublishTemplate p = (PublishTemplate)e.nextElement();
            if (nPluginId >= 0 && p.getPluginId() != nPluginId) continue;
            v.addElement(p);
        }
        return (PublishTemplate [])Util.renderVector(v, PublishTemplate.class);
    }

    public PublishTemplate getPublishTemplate(String id) {
        if (System.currentTimeMillis() > m_lNextReload) reload();
        return (PublishTemplate)m_templates.get(id);
    }
}
