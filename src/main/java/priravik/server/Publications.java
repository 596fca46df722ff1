package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Publications is an object containing all the published pages

public class Publications extends ISharedConfig {

    private static final File    PUBLICATIONS_FILE = new File(Boot.storageDir(), "publications.db");
    private Hashtable            m_publications = new Hashtable();

    private Thread               m_tCreate;
    private boolean              m_bCreateComplete;
    private String               m_createError;
    private String               m_createPubId;
    private File                 m_createPageFile;
    private KeyValueLine         m_createKVL;
    private boolean              m_bAddRedirect;
    private String               m_createUrl;

    private static RepublishPublicationsThread g_republishThread;

    public Publications() {
        load();
    }

    protected String getFileName() { return PUBLICATIONS_FILE.toString(); }

    public void init() {


        if (!INI.isSuspendHtmlUpgrade() && !INI.isPublicationsUpgradedToSigned()) {
            int count = 0;
            count = upgradeToSignedApplet(Boot.publishDir());
            Boot.appLog("Signed jar updater: updated " + count + " published files");
            count = upgradeToSignedApplet(Boot.nqcWWWDir());
            Boot.appLog("Signed jar updater: updated " + count + " NQC files");
            count = upgradeToSignedApplet(Boot.hbssWWWDir());
            Boot.appLog("Signed jar updater: updated " + count + " HBSS files");
            INI.setPublicationsUpgradedToSigned(true);
        }

        if (!INI.isPublishNewPublications()) {
            Enumeration e = (m_publications == null ? null : m_publications.elements());
            while (e != null && e.hasMoreElements()) {
                INI.setPublicationPublished(((Publication)e.nextElement()).getPublicationId(), true);
            }
            INI.setPublishNewPublications(true);
        }
        Boot.getSharedConfig().addHook(PUBLICATIONS_FILE, this, (byte) 1);
    }

    private static int upgradeToSignedApplet(File subdir) {

        int count = 0;
        final String MYSPEED = "myspeed";
        final String PLUGINS = "plugins";
        String oldarchive = "";
        final String newarchive = "/myspeed/myspeed_s_8.jar,/myspeed/plugins_s_8.jar";
        String[] files = subdir.list();
        if (files == null) return count;
        for (String filename : files) {
            File f = new File(subdir, filename);
            if (filename.equals(".")) continue;
            if (filename.equals("..")) continue;
            if (f.isDirectory()) {
                count += upgradeToSignedApplet(f);
                continue;
            }
            if (!filename.endsWith(".htm") && !filename.endsWith(".html")) continue;
            boolean changed = false;
            boolean sandboxChanged = false;
            int ix = 0;
            Boot.appLog("upgradeToSignedApplet file=" + f.toString());
            byte[] b = Util.readFile(f.toString());
            String html = (b == null ? null : new String(b));
            while (ix >= 0 && html != null) {
                int ixStart = html.indexOf("<applet", ix);
                if (html.indexOf("boot.lib", ix) >= 0) {
                    Boot.appLog("boot lib present in " + f.toString() + " break");
                    break;
                }
                int ixEnd = -1;
                int ixFinal = -1;
                int tempStart = -1;
                int tempEnd = -1;
                if (ixStart < 0) break;
                int ixOrigEnd = html.indexOf(">", ixStart) + 1;
                int ixParams = ixOrigEnd;
                ixEnd = html.indexOf("</applet>", ixParams);
                // Search for archive attribute tag for applets
                tempStart = html.indexOf("archive=\"", ixStart);
                tempEnd = tempStart + 9;
                while (tempStart > 0 && html.charAt(tempEnd) != '\"') tempEnd++;
                oldarchive = (tempStart > 0 ? html.substring(tempStart+9, tempEnd) : null);
                if (oldarchive != null && oldarchive.contains(MYSPEED) && oldarchive.contains(PLUGINS)) {

                    // Now modify this archive string so that it points to the signed jars.
                    if (!newarchive.equals(oldarchive)) {
                        html = html.substring(0, tempStart + 9) + newarchive + html.substring(tempEnd);
                        ixParams = html.indexOf(">", ixStart) + 1;
                        ixEnd = html.indexOf("</applet>", ixParams);
                        changed = ixEnd > 0;
                    }
                    // Modify sandbox permissions if they are present.
                    String SANDBOX  = "<param name=\"permissions\" value=\"sandbox\"></param>";
                    String ALLPERMS = "<param name=\"permissions\" value=\"all-permissions\"></param>";
                    ixFinal = html.indexOf(SANDBOX, ixParams);
                    if (ixEnd > 0 && ixFinal > ixEnd) ixFinal = -1;
                    if (ixEnd != -1 && !html.substring(ixParams, ixEnd).contains(ALLPERMS)) {
                        if (ixFinal > 0) {
                            // Replace the sandbox param with the all-permissions param
                            html = html.substring(0, ixFinal) + ALLPERMS + html.substring(ixFinal + SANDBOX.length());
                        } else {
                            // Otherwise insert a sandbox param right after the <applet> tag
                            if (!html.substring(ixParams, ixEnd).contains(SANDBOX)) {
                                html = html.substring(0, ixParams) + SANDBOX + html.substring(ixParams);
                                ixEnd += SANDBOX.length();
                                sandboxChanged = true;
                            }
                        }
                    }
                }
                if (changed || sandboxChanged) {
                    Util.writeFile(f.toString(), html.getBytes());
                    count++;
                }
                Boot.appLog("Signed applet updater: " + f +
                        (changed ? ", updated <applet> archive" : "") + (sandboxChanged ? ", added sandbox param" : "") + ((!changed && !sandboxChanged) ? " (no change)" : ""));
                // continue searching after the end of this applet
                ix = ixEnd;
            }
        }
        return count;
    }

    public boolean updateConfig() {
        load();
        republishNewPlugins();
        return true;
    }

    private static void republishNewPlugins() {
        if (INI.isPublishNewPublications()) {
            if (g_republishThread == null) g_republishThread = new RepublishPublicationsThread();
            g_republishThread.poke();
        }
    }

    public Publication createPublication(String url, String name, int type) {
        Publication publication = new Publication(Util.makeNewId(), url, name, type);
        m_publications.put(publication.getPublicationId(), publication);
        return publication;
    }
    
    public boolean deletePublication(String publicationId) {
        Publication publication = (publicationId == null ? null : (Publication)m_publications.get(publicationId));
        boolean pageDeleted = false;
        if (publication != null) {
            pageDeleted = publication.deletePage();
            m_publications.remove(publicationId);
        }
        return pageDeleted;
    }
    
    public boolean deletePublicationAtURL(String url) {
        Enumeration e; 
        boolean ok = true;
        for (e = m_publications.keys(); e != null && e.hasMoreElements();) {
            String id = (String)e.nextElement();
            String pubUrl = ((Publication)m_publications.get(id)).getUrl();
            if (pubUrl != null && pubUrl.equals(url)) {
                ok &= deletePublication(id);
            }
        }
        return ok;
    }

    public Publication getPublicationAtURL(String url) {
        Publication [] p;
        Enumeration e = m_publications.elements();

        p = new Publication[m_publications.size()];
        for (int i=0; i<p.length; i++) {
            p[i] = (Publication)e.nextElement();
            String pubUrl = p[i].getUrl();
            if (pubUrl != null && pubUrl.toLowerCase().equals(url.toLowerCase())) return p[i];
        }
        return null;
    }

    public Publication getPublication(String publicationId) {
        return (Publication)m_publications.get(publicationId);
    }

    public Publication []getPublications() {
        Publication [] p;
        Enumeration e = m_publications.elements();

        p = new Publication[m_publications.size()];
        for (int i=0; i<p.length; i++) p[i] = (Publication)e.nextElement();
        return p;
    }

    public Publication []getPublicationsForRA(String raAgentId) {
        Vector v = new Vector();
        Enumeration e = m_publications.elements();
        while (e.hasMoreElements()) {
            Publication p = (Publication)e.nextElement();
            if (p == null || p.getType() != Publication.TYPE_RA) continue;
            if (raAgentId.equals(p.getRAAgentId())) v.addElement(p);
        }
        return (Publication [])Util.renderVector(v, Publication.class);
    }

    public void load() {
        Hashtable h = new Hashtable();
        BufferedReader file = null;
        try {
            file = new BufferedReader(new FileReader(PUBLICATIONS_FILE));
            for (String  s; (s = file.readLine()) != null;) {
                if (s.startsWith("#")) continue;
                if (s.startsWith("a=")) {
                    Publication publication = Publication.fromString(s.substring(2));
                    if (publication != null) {
                        h.put(publication.getPublicationId(), publication);
                        if (INI.isPublishNewPublications() && !INI.isPublicationPublished(publication.getPublicationId())) {
                            publication.createPage((publication.getUrl() != null), null);
                            INI.setPublicationPublished(publication.getPublicationId(), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Boot.appLog("Publications.load exception:" + e.getMessage());
            if (PUBLICATIONS_FILE.exists() && !m_publications.isEmpty()) return;
        } finally {
            try { file.close(); } catch (Exception e) { }
        }
        m_publications = h;
    }
    
    public String doSave() {
        StringBuffer ret = new StringBuffer();
        Publication [] p = getPublications();

        if (p != null) {
            Util.sortMCSObject(p);
            for (int i=0; p != null && i<p.length; i++) { // save the publication line
                ret.append("a=" + p[i].toString());
                ret.append("\r\n");
            }
        }
        FileWriter file = null;
        try {
            String str = ret.toString();
            String err = Boot.getSharedConfig().postUpdate(PUBLICATIONS_FILE, str, FileChangeSpec.TYPE_ASCII);
            if (err == null) {
                file = new FileWriter(PUBLICATIONS_FILE);
                file.write(str);
            }
            return err;
        } catch (Exception e) {
            Boot.appLog("Publications.doSave exception:" + e.getMessage());
            return "error:" + e;
        } finally {
            try { file.close(); } catch (Exception e) { }
        }
    }

    public void doRun() {
        m_bCreateComplete = false;
        try {
            doCreatePublicationFromWeb(m_createKVL, m_createUrl);
        } finally {
            m_bCreateComplete = true;
            m_tCreate = null;
        }
    }

    public synchronized boolean createPublicationFromWeb(KeyValueLine kvl, String url, boolean bAddRedirect) {
        if (m_tCreate == null) {
            m_bCreateComplete = false;
            m_tCreate = new Thread(this, "MCS-CreatePublication[" + url + "]");
            m_createKVL = kvl;
            m_createUrl = url;
            m_bAddRedirect = bAddRedirect;
            m_tCreate.start();
            return true;
        }
        return false;
    }

    public boolean isCreateComplete() {
        return m_bCreateComplete;
    }

    public String getCreateError() {
        return m_createError;
    }

    public String getCreatePubId() {
        return m_createPubId;
    }

    public File getCreatePageFile() {
        return m_createPageFile;
    }
 
    private void doCreatePublicationFromWeb(KeyValueLine kvl, String url) {
        int testSpecId = (int)kvl.get("testspecid", -2L);
        String type = kvl.get("type", "-").toLowerCase();
        String technology = kvl.get("technology", "absent").toLowerCase();
        String pagename = kvl.get("pagename", null);
        String pubId;
        boolean bServeLocal = !"no".equals(kvl.get("servelocal", "").toLowerCase());
        File pageFile = null;
        
        // Remove the existing publication for this URL, if present
        if (bServeLocal) {
            deletePublicationAtURL(url);
        }
        
        if ("ra".equals(type)) { // RegisterAgent
            Agents a = Boot.getAgents(true);
            String doprompt = kvl.get("doprompt");
            String prompt = ("yes".equals(doprompt) ? kvl.get("prompt", "") : null);
            String fname =  ("yes".equals(doprompt) ? null :
                             ("machinename".equals(doprompt) ? "**machinename" :
                              kvl.get("fname")));
            int nCont = ("list".equals(kvl.get("testtype")) ? AgentTest.TEST_TYPE_FINITE_TEST : AgentTest.TEST_TYPE_CONTINUOUS_TEST);
            if (kvl.get("contaddpause") == null) nCont = AgentTest.TEST_TYPE_INFINITE_TEST;
            boolean bContinuous = (nCont != AgentTest.TEST_TYPE_FINITE_TEST);
            boolean bServiceMode = bContinuous && "yes".equals(kvl.get("installservice"));
            boolean bShutdown = (bContinuous ? false : "shutdown".equals(kvl.get("whenfinished")));
            int nTestCount = (int)kvl.get("numtests", 1);
            int nDelay = (bContinuous ? (int)kvl.get("contpause", 60) : (int)kvl.get("listpause", 60));
            String agentId = kvl.get("agentid");

            Agent ag = (agentId == null ? null : a.getAgent(agentId));
            if (ag == null) { // auto-create the agent
                if (pagename == null) pagename = "Agent-" + Util.makeNewId();
                ag = a.createAgent(pagename, null, false, bServiceMode, 15, bContinuous);
                AgentTest at = ag.createTest(nCont, testSpecId);
                at.setNumTests(nTestCount);
                at.setDelay(nDelay * 60000L);
                if (bShutdown) {
                    ag.createTest(AgentTest.TEST_TYPE_DISCONNECT, 0);
                }
                if (a.save(null, null, null, 0L).status == ISharedConfig.SaveStatus.STATUS_COMPLETE_ERROR) {
                    m_createError = "Could not create the agent on the mirror server";
                    return;
                }
            } else {
                testSpecId = 0;
                try { // get the test specid
                    AgentTest [] at = ag.getTests();
                    testSpecId = at[0].getTestSpecId();
                } catch (Exception e) { }
                pagename = ag.getFriendlyName(); // use the registered agent name
            }
            Publication p = createPublication((bServeLocal ? url : null), pagename, 1);
            p.setTestSpecId(testSpecId);
            p.setRAAgentId(ag.getAgentId());
            p.setRASIDPrompt("yes".equals(doprompt), ("yes".equals(doprompt) ? prompt : fname));
            SaveStatus ss = save(null, "", "");
            while (ss != null && ss.status == ISharedConfig.SaveStatus.STATUS_WAIT) {
                try { Thread.sleep(50); } catch (Exception e) { }
            }
            if (ss.status == ISharedConfig.SaveStatus.STATUS_COMPLETE_ERROR) {
                m_createError = "Could not save the publication to the mirror server";
                return;
            }
            pubId = p.getPublicationId();
            p.createPage(bServeLocal, technology);
            if (bServeLocal) pageFile = p.getPageFile();

        } else { // create applet
            String appletConfig = kvl.get("appletconfig");
            Publication p = createPublication((bServeLocal ? url : null), pagename, 2);
            p.setTestSpecId(testSpecId);
            pubId = p.getPublicationId();
            p.clearAppletTemplates();
            if (appletConfig == null) { // create the applet config
                p.setCreateAppletConfig(true);
                p.setAppletConfig(pagename);
                // add the templates
                for (Enumeration e = kvl.keys(); e.hasMoreElements();) {
                    String key = (String)e.nextElement();
                    if (key.startsWith("template")) {
                        int ix = -1;
                        try { ix = Integer.parseInt(key.substring(8)); } catch (Exception e2) { }
                        String templateId = kvl.get(key);
                        if (ix >= 0 && Boot.getPublishTemplates().getPublishTemplate(templateId) != null) {
                            p.addAppletTemplate(templateId);
                        }
                    }
                }
            } else { // existing applet config
                p.setAppletConfig(appletConfig);
                p.setCreateAppletConfig(false);
                String templateId = kvl.get("template0");
                if (templateId != null) p.addAppletTemplate(templateId);
            }
            SaveStatus ss = save(null, "", "");
            while (ss != null && ss.status == ISharedConfig.SaveStatus.STATUS_WAIT) {
                try { Thread.sleep(50); } catch (Exception e) { }
            }
            if (ss.status == ISharedConfig.SaveStatus.STATUS_COMPLETE_ERROR) {
                m_createError = "Could not save the publication to the mirror server";
                return;
            }
            p.createPage(bServeLocal, technology);
            if (bServeLocal) pageFile = p.getPageFile();
        }
        m_createPubId = pubId;
        m_createPageFile = pageFile;
        if (bServeLocal && m_bAddRedirect && url != null) {
            GlobalSettings gs = Boot.getGlobalSettings(true);
            gs.setRootPageRedirect(url);
            gs.save(null, null, null);
        }
    }

    public static class RepublishPublicationsThread implements Runnable {

        private Thread m_thread;
        private boolean m_bRun;

        public RepublishPublicationsThread() {
        }

        public synchronized void poke() {
            m_bRun = true;
            if (m_thread == null) {
                m_thread = new Thread(this, "MSS-RepublishPublications");
                m_thread.start();
            }
        }

        public void run() {
            try {
                for (;m_bRun;) {
                    m_bRun = false;
                    Publications publications = Boot.getPublications(false);
                    Publication [] p = (publications == null ? null : publications.getPublications());
                    for (int i=0; p != null && i<p.length; i++) {
                        if (!INI.isPublicationPublished(p[i].getPublicationId())) {
                            p[i].createPage((p[i].getUrl() != null), null);
                            INI.setPublicationPublished(p[i].getPublicationId(), true);
                        }
                    }
                }
            } finally {
                m_thread = null;
            }
        }

    }
}
