package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.U;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class to represent a single publication.
 */
public class Publication {
        
    public static final int TYPE_RA = 1;
    public static final int TYPE_APPLET = 2;
    
    /**
     * simple incrementing counter, used to generate an id for publications loaded without one.
     */
    private static int g_nPubId = 0;
    
    private String m_pubId;
    private String m_fname;
    private String m_url;
    private int m_nType;
    private int m_nTestSpecId;
    private boolean m_bRASIDPrompt;
    private String m_raUserSIDPrompt;
    private String m_raFixedSID;
    private String m_raAgentId;
    private Vector m_appletTemplates;
    private String m_appletConfig;
    private boolean m_bCreateAppletConfig;

    public static Publication fromString(String ustring) {
        try {
            Publication pub = new Publication();
            StringTokenizer stComma = new StringTokenizer(ustring, ",");
            while (stComma.hasMoreTokens()) {
                String comma = stComma.nextToken();
                int equals = comma.indexOf('=');
                if (equals > 0) {
                    String key = comma.substring(0, equals);
                    String val = comma.substring(equals + 1);
                    if (key.equals("id")) {
                        pub.m_pubId = "-".equals(val) ? null : val;
                    }
                    else if (key.equals("friendlyname")) {
                        pub.m_fname = "-".equals(val) ? null : Util.dec(val);
                    }
                    else if (key.equals("url")) {
                        pub.m_url = "-".equals(val) ? null : Util.dec(val);
                    }
                    else if (key.equals("type")) {
                        pub.m_nType = Integer.parseInt(val);
                    }
                    else if (key.equals("testspecid")) {
                        pub.m_nTestSpecId = Integer.parseInt(val);
                    }
                    else if (key.equals("rasidprompt")) {
                        pub.m_bRASIDPrompt = "y".equals(val);
                    }
                    else if (key.equals("rausersidprompt")) {
                        pub.m_raUserSIDPrompt = "-".equals(val) ? null : Util.dec(val);
                    }
                    else if (key.equals("rafixedsid")) {
                        pub.m_raFixedSID = "-".equals(val) ? null : Util.dec(val);
                    }
                    else if (key.equals("raagentid")) {
                        pub.m_raAgentId = "-".equals(val) ? null : val;
                    }
                    else if (key.equals("appletconfig")) {
                        pub.m_appletConfig = "-".equals(val) ? null : Util.dec(val);
                    }
                    else if (key.equals("createappletconfig")) {
                        pub.m_bCreateAppletConfig = "y".equals(val);
                    }
                    else if (key.equals("applettemplates")) {
                        if (!"-".equals(val)) {
                            pub.m_appletTemplates = new Vector();
                            StringTokenizer st = new StringTokenizer(val, ";");
                            while (st.hasMoreTokens()) {
                                pub.m_appletTemplates.addElement(st.nextToken());
                            }
                        }
                        else {
                            pub.m_appletTemplates = null; 
                        }
                    }
                }
            }
            if (pub.m_fname == null || pub.m_nType == -1) {
                return null;
            }
            if (pub.m_pubId == null) {
                pub.m_pubId = Util.zfill(++g_nPubId, 10);
            }
            return pub;
        }
        catch (Exception e) {
            Boot.appLog("Publication.fromString line:" + ustring + " exception:" + e.getMessage());
            return null;
        }
    }
    
    private Publication() {
        m_nType = -1;
    }
    
    public Publication(String pubId, String url, String friendlyName, int nType) {
        m_pubId = pubId;
        m_url = url;
        m_fname = friendlyName;
        m_nType = nType;
    }
    
    /**
     * Retrieve unique publication id for this publication.
     * @return the publication id
     */
    public String getPublicationId() { return m_pubId; }
    
    /**
     * Retrieve url for this publication.
     * @return the url, null if not set
     */
    public String getUrl() { return m_url; }
    
    /**
     * Set the url for this publication.
     * @param url the url
     */
    public void setUrl(String url) { m_url = url; }
    
    /**
     * Retrieve friendly name for this publication.
     * @return the name
     */
    public String getName() { return m_fname; }

    /**
     * Set the friendly name for this pubication.
     * @param name the new name.
     */
    public void setName(String name) { m_fname = name; }
    
    /**
     * Retrieve the type of publication this is
     * @return TYPE_RA or TYPE_APPLET
     */
    public int getType() { return m_nType; }
    
    /**
     * Set the type of publication.
     * @param nType either TYPE_RA or TYPE_APPLET
     */
    public void setType(int nType) { m_nType = nType; }

    /**
     * Retrieve test spec installed with a publication.
     * @return the ID or 0 if none set.
     */
    public int getTestSpecId() { return m_nTestSpecId; }
    
    /**
     * Set the test spec installed with a publication.
     * @param testSpecId the spec ID.
     */
    public void setTestSpecId(int testSpecId) { m_nTestSpecId = testSpecId; }
    
    /**
     * Check if publication includes a prompt for SID.
     * @return true if prompt set.
     */
    public boolean isRASIDPrompt() { return m_bRASIDPrompt; }

    /**
     * Retrieve the prompt for SID displayed for a publication.
     * @return the prompt or null if not set
     */
    public String getRAUserSIDPrompt() { return m_raUserSIDPrompt; }

    /**
     * Retrieve the precoded SID for a remote agent publication.
     * @return the value or null if not set
     */
    public String getRAFixedSID() { return m_raFixedSID; }
    
    /**
     * Set the RA SID prompt for the publication.
     * @param bSIDPrompt true to prompt the user at runtime for the SID
     * @param szUserPromptOrFixedSID user prompt or fixed SID.
     */
    public void setRASIDPrompt(boolean bSIDPrompt, String szUserPromptOrFixedSID) {
        m_bRASIDPrompt = bSIDPrompt;
        if (bSIDPrompt) {
            m_raUserSIDPrompt = szUserPromptOrFixedSID;
        }
        else {
            m_raFixedSID = szUserPromptOrFixedSID;
        }
    }

    /**
     * Retrieve the remote agent id associated with a publication.
     * @return the ID, might be null if not set
     */
    public String getRAAgentId() { return m_raAgentId; }
    
    /**
     * Set the remote agent id for this publication.
     * @param remoteAgentId the remote agent id, can be null.
     */
    public void setRAAgentId(String remoteAgentId) { m_raAgentId = remoteAgentId; }
    
    /**
     * Add an applet template to a publication.
     * @param appletTemplate the PublishTemplate name
     */
    public void addAppletTemplate(String appletTemplate) {
        if (m_appletTemplates == null) {
            m_appletTemplates = new Vector();
        }
        m_appletTemplates.addElement(appletTemplate);
    }
    
    /**
     * Remove an applet template from a publication.
     * @param appletTemplate the PublishTemplate name
     */
    public void removeAppletTemplate(String appletTemplate) {
        if (m_appletTemplates != null) {
            m_appletTemplates.removeElement(appletTemplate);
        }
    }
    
    /**
     * Remove all applet templates from a publication.
     */
    public void clearAppletTemplates() {
        if (m_appletTemplates != null) {
            m_appletTemplates.removeAllElements();
        }
    }
    
    /**
     * Get array with pubtemplate name items associated with a publication.
     * @return the list of items
     */
    public String[] getAppletTemplates() {
        return (m_appletTemplates == null ? new String[0] : (String[]) Util.renderVector(m_appletTemplates, String.class));
    }
    
    /**
     * Retrieve applet config associated with a publication.
     * @return the config name, null if config not set.
     */
    public String getAppletConfig() { return m_appletConfig; }
    
    /**
     * Set applet config associated with a publication
     * @param appletConfig the config name
     */
    public void setAppletConfig(String appletConfig) { m_appletConfig = appletConfig; }

    /**
     * Indicates if applet config file should be generated when the publication
     * page is created.
     * @return true if config file should be generated.
     */
    public boolean isCreateAppletConfig() { return m_bCreateAppletConfig; }
    
    /**
     * Set creation option for applet config file.
     * @param bState true if it should be generated.
     */
    public void setCreateAppletConfig(boolean bState) { m_bCreateAppletConfig = bState; }
    
    public File getPageFile() {
        if (m_url == null) return null;        
        
        String szUrl = new String(m_url);
        if ("".equals(szUrl) || szUrl.endsWith("/")) {
            szUrl += "index.html";
        }
        
        File base = Boot.publishDir();
        File f = base;
        StringTokenizer st = new StringTokenizer(szUrl, "/");
        while (st.hasMoreTokens()) {
            f = new File(f, st.nextToken());
        }
        
        if (f.getName().indexOf('.') < 0) {
            f = new File(f.getParentFile(), f.getName() + ".html");
        }
        if (!isInsideDir(base, f)) {
            return null;
        }
        return f;
    }
    
    private static boolean isInsideDir(File base, File f) {
        try {
            String szBase = base.getCanonicalPath();
            String szFile = f.getCanonicalPath();
            String szPrefix = szBase.endsWith(File.separator) ? szBase : szBase + File.separator;
            return szFile.startsWith(szPrefix);
        }
        catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Convert applet parameters so they can be injected into a properly coded javascript
     * string.
     * @param s the parameters string
     * @return the updated parameters string.
     */
    private String sAppletChange(String s) {
        s = U.replace(s, "\\", "\\\\");
        s = U.replace(s, "'", "\\'");
        s = U.replace(s, "\r\n", "\n");
        s = U.replace(s, "\n", "\\\n");
        s = U.replace(s, "\r", "\\\r");
        
        return "<script type=\"text/javascript\">var m_applet_params = '" + s + "'</script>";
    }
    
    private String getHTMLText(String szHost, String szType) {
        String szCodebase = "";
        if (szHost != null) {
            int a = szHost.indexOf("://");
            int b = szHost.indexOf('/', a < 0 ? 0 : a + 3);
            if (b >= 0) {
                szHost = szHost.substring(0, b);
            }
            if (a < 0) {
                szHost = "http://" + szHost;
            }
            szCodebase = szHost;
        }
        
        if (m_nType == TYPE_RA) {

            return HTML.getTemplate(null, "template_ra.html",
                new String[] {"PROMPT", "PROMPTCOMMENTSTART", "PROMPTCOMMENTEND", "RTAID", "FRIENDLYNAME", "CODEBASE"},
                new String[] {m_bRASIDPrompt ? m_raUserSIDPrompt : "", m_bRASIDPrompt ? "" : "<!--", m_bRASIDPrompt ? "" : "-->", m_raAgentId, m_raFixedSID == null ? "" : m_raFixedSID, szCodebase});
        }
        else if (m_nType == TYPE_APPLET) {
            File fileTemplate = null;
            for (int i = 0; m_appletTemplates != null && i < m_appletTemplates.size(); i++) {
                String appletTemplateId = (String) m_appletTemplates.elementAt(i);
                PublishTemplate template = appletTemplateId == null ? null : Boot.getPublishTemplates().getPublishTemplate(appletTemplateId);
                String szHTMLName = template == null ? null : template.getOption("page", null);
                if (szHTMLName != null) {
                    fileTemplate = template.getFile(szHTMLName);
                }
            }
            if (fileTemplate != null) {
                boolean bHTML5 = szType != null && szType.equals("html5");
                
                String body = (bHTML5 ? "<body onunload=\"unloadFunction()\" style=\"background-color:white\">" : "<body>");
                String canvas = (bHTML5 ? "<div id=\"canvas-container\"><canvas id=\"canvs3\" style=\"background-color:#F0F0F0;\">Your browser does not support the HTML5 canvas tag.</canvas><br><br></div>" : "");
                String boot = (bHTML5 ? "<script src=\"boot.lib\"></script>" : "");
                String style = (bHTML5 ? "<style type=\"text/css\"> #canvas-container { text-align:center; } </style>" : "");
                
                String page = HTML.getTemplate(null, fileTemplate,
                        new String[] {"APPLETCONFIG", "TESTSPECID", "CODEBASE", "BODY", "CANVAS", "BOOT", "STYLE"}, new String[] {m_appletConfig, "" + m_nTestSpecId, szCodebase, body, canvas, boot, style});
                
                if (bHTML5) {
                    int a = page.indexOf("<applet");
                    int b = page.indexOf("</applet>");
                    
                    if (a > 0 && b > 0) {
                        // replace the applet element with a script holding its parameters
                        String applet = page.substring(a, b);
                        
                        applet = sAppletChange(applet);
                        page = page.substring(0, a) + applet + page.substring(b + 9);
                    }
                }
                
                return page;
            }
            else {
                return null;
            }
        }
        return null;
    }

    /**
     * Create a publication page.
     * @return true on success.
     */
    public boolean createPage(boolean bWriteFile, String szType) {
        File fPage = getPageFile();
        if (fPage == null && bWriteFile) {
            return false;
        }

        if (m_nType == TYPE_RA) {
            String html = getHTMLText(null, null);
            
            if (bWriteFile) {
                if (html != null) {
                    try {
                        new File(fPage.getParent()).mkdirs();
                    }
                    catch (Exception e) {}
                    return IO.writeFileLine(fPage.toString(), html);
                }
                else {
                    return false;
                }
            }
            else {
                return true;
            }
        }
        else if (m_nType == TYPE_APPLET) {
            AppletConfig ac = null;
            if (m_bCreateAppletConfig || m_appletConfig == null) {
                m_appletConfig = makeSafe(m_fname);
                AppletConfig.addConfig(m_appletConfig, null);
                ac = new AppletConfig(new File(Boot.wwwDir(), m_appletConfig + ".bin"));
                ac.load(true);
            }
            
            for (int i = 0; m_appletTemplates != null && i < m_appletTemplates.size(); i++) {
                String appletTemplateId = (String) m_appletTemplates.elementAt(i);
                PublishTemplate template = appletTemplateId == null ? null : Boot.getPublishTemplates().getPublishTemplate(appletTemplateId);
                if (ac != null) {
                    String szBinName = template == null ? null : template.getOption("binfile", null);
                    File file = szBinName == null ? null : template.getFile(szBinName);
                    if (file != null) {
                        AppletConfig acTemplate = new AppletConfig(file);
                        acTemplate.load(false);
                        ac.copyInto(acTemplate);
                    }
                }
            }
            
            if (ac != null) {
                if (!ac.save()) {
                    return false;
                }
            }
            
            if (bWriteFile) {
                String html = getHTMLText(null, szType);
                if (html != null) {
                    try {
                        new File(fPage.getParent()).mkdirs();
                    }
                    catch (Exception e) {}
                    renameExistingConflicting(fPage);
                    return IO.writeFileLine(fPage.toString(), html);
                }
                else {
                    return false;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }
    
    
    public byte[] getZipData(String szHost) {
        ByteArrayOutputStream baos = null;
        ZipOutputStream zaos = null;
        try {
            baos = new ByteArrayOutputStream(65536);
            zaos = new ZipOutputStream(baos);
            zaos.putNextEntry(new ZipEntry("mcs.html"));
            zaos.write(getHTMLText(szHost, null).getBytes());
            zaos.closeEntry();
            zaos.close();
            
            return baos.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try { if (baos != null) baos.close(); } catch (Exception e) {}
        }
    }

    private static String makeSafe(String ustring) {
        char[] cs = ustring.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            if (!Character.isLetterOrDigit(cs[i]) && cs[i] != '-' && cs[i] != '_') {
                cs[i] = '_';
            }
        }
        return new String(cs);
    }
    
    private void renameExistingConflicting(File fPage) {
        String szPublish = Boot.publishDir().toString();
        String szPage = fPage.toString();
        
        if (szPage.toLowerCase().startsWith(szPublish.toLowerCase())) {
            String s = szPage.substring(szPublish.length());
            szPage = Boot.wwwDir().toString() + s;
        }
        File file = new File(szPage);
        if (file.exists()) {
            int i = 1;
            File rename = null;
            do {
                rename = new File(file.getParent(), file.getName() + "." + i);
                if (rename.exists()) {
                    i++;
                }
                else {
                    file.renameTo(rename);
                    return;
                }
            } while (true);
        }
    }

    public boolean deletePage() {
        if (m_bCreateAppletConfig) {
            new File(Boot.wwwDir(), m_appletConfig + ".bin").delete();
        }
        if (getPageFile() != null && !getPageFile().delete()) {
            return false;
        }
        return true;
    }
    
    /**
     * Used when persisting publications.
     */
    @Override
    public String toString() {
        StringBuffer sbApplet = new StringBuffer();
        for (int i = 0; m_appletTemplates != null && i < m_appletTemplates.size(); i++) {
            sbApplet.append((sbApplet.length() == 0 ? "" : ";") + m_appletTemplates.elementAt(i));
        }
        if (sbApplet.length() == 0) {
            sbApplet.append("-");
        }

        return
            "id=" + m_pubId + ","  +
            "friendlyname=" + Util.enc(m_fname) + "," +
            "url=" + (m_url == null ? "-" : Util.enc(m_url)) + "," +
            "type=" + m_nType + "," +
            "testspecid=" + m_nTestSpecId + "," +
            "rasidprompt=" + (m_bRASIDPrompt ? "y" : "n") + "," +
            "rausersidprompt=" + (m_raUserSIDPrompt == null ? "-" : Util.enc(m_raUserSIDPrompt)) + "," +
            "rafixedsid=" + (m_raFixedSID == null ? "-" : Util.enc(m_raFixedSID)) + "," +
            "raagentid=" + (m_raAgentId == null ? "-" : m_raAgentId) + "," +
            "applettemplates=" + sbApplet.toString() + "," +
            "appletconfig=" + (m_appletConfig == null ? "-" : Util.enc(m_appletConfig)) + "," +
            "createappletconfig=" + (m_bCreateAppletConfig ? "y" : "n") + ","
        ;
    }
}
