package priravik.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class GlobalSettings extends ISharedConfig {
    private static final java.io.File FILE = new java.io.File(Boot.storageDir(), "myspeed.ini");
    private static Properties m_props = new Properties();

    public GlobalSettings() {
        updateConfig();
    }

    @Override
    protected String getFileName() {
        return FILE.toString();
    }

    public void init() {
        SharedConfig sc;
        if ((sc=Boot.getSharedConfig())!=null) {
            sc.addHook(FILE, this, (byte) 1);
        }
    }

    private String createSaveString() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        m_props.store(baos, null);
        return baos.toString();
    }

    @Override
    protected String doSave() {
        String str = null;
        java.io.FileWriter fr = null;
        try {
            str = createSaveString();
            String ret = null;
            SharedConfig sc;
            if ((sc=Boot.getSharedConfig())!=null) {
                ret = sc.postUpdate(FILE, str, FileChangeSpec.TYPE_ASCII);
            }
            if (ret==null) {
                fr = new java.io.FileWriter(FILE);
                fr.write(str);
            }
            return ret;
        } catch (Exception e) {
            Boot.appLog("GlobalSettings.doSave exception:" + e.getMessage());
            return "error:" + e;
        } finally {
            try {
                fr.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean updateConfig() {
        Properties props = new Properties();
        if (!load(FILE, props)) {
            return false;
        }
        m_props = props;
        return true;
    }

    private static synchronized boolean load(File file, Properties props) {
        if (props==null || file==null) {
            return true;
        }
        if (!file.exists()) {
            Boot.appLog("INI file " + file.toString() + " not present");
            return true;
        }
        boolean ret=true;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            props.load(fis);
        } catch (Exception e) {
            Boot.appLog("GlobalSettings.load error loading " + file + " exception:" + e.getMessage());
            ret = false;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private String getValue(String in) {
        return m_props.getProperty(in);
    }

    private String getValue(String in, String defaultTo) {
        String f = getValue(in);
        return (f == null) ? defaultTo : f;
    }

    private int getValue(String in, int defaultTo) {
        return Util.parseInt(getValue(in), defaultTo);
    }

    private long getValue(String in, long defaultTo) {
        return Util.parseLong(getValue(in), defaultTo);
    }

    private double getValue(String in, double defaultTo) {
        return Util.parseDouble(getValue(in), defaultTo);
    }

    private boolean getValue(String in, boolean defaultTo) {
        String f = getValue(in);
        return (f == null) ? defaultTo : ("yes".equals(f));
    }

    private void remove(String in) {
        m_props.remove(in);
    }

    private void setValue(String var, String toVal) {
        if (toVal==null) {
            m_props.remove(var);
        } else {
            m_props.put(var, toVal);
        }
    }

    private void setValue(String var, int toVal) {
        setValue(var, toVal + "");
    }

    private void setValue(String var, long toVal) {
        setValue(var, toVal + "");
    }

    private void setValue(String var, double toVal) {
        setValue(var, toVal + "");
    }

    private void setValue(String var, boolean toVal) {
        setValue(var, toVal ? "yes" : "no");
    }


    public String getACTAutoPermitDeny() {
        return getValue("ACTAutoPermitDeny", "");
    }

    public void setACTAutoPermitDeny(String s) {
        setValue("ACTAutoPermitDeny", s);
    }

    public String getACTAutoPermitAgent() {
        return getValue("ACTAutoPermitAgent", "");
    }

    public void setACTAutoPermitAgent(String s) {
        setValue("ACTAutoPermitAgent", s);
    }

    public int getACTDenyMinutes() {
        return getValue("ACTDenyMinutes", 1);
    }

    public void setACTDenyMinutes(int i) {
        setValue("ACTDenyMinutes", i);
    }

    public int getATKMaxDataEntries() {
        return getValue("ATKMaxDataEntries", 2000);
    }

    public void setATKMaxDataEntries(int i) {
        setValue("ATKMaxDataEntries", i);
    }

    public String getATKDefaultView() {
        return getValue("ATKDefaultView", "table");
    }

    public void setATKDefaultView(String s) {
        setValue("ATKDefaultView", s);
    }

    public String getATKSavedQueryNames() {
        return getValue("ATKSavedQueries", null);
    }

    public void setATKSavedQueryNames(String s) {
        setValue("ATKSavedQueries", s);
    }

    public void removeATKSavedQuery(String s) {
        remove("ATKSavedQuery-" + s);
    }

    public String getATKSavedQuery(String queryName) {
        return getValue("ATKSavedQuery-" + queryName, null);
    }

    public void setATKSavedQuery(String name, String query) {
        setValue("ATKSavedQuery-" + name, query);
    }

    public long getATKDefaultTime() {
        return getValue("ATKDefaultTime", 3600000l);
    }

    public void setATKDefaultTime(long l) {
        setValue("ATKDefaultTime", l);
    }

    public long getATKWarnTime() {
        return getValue("ATKWarnTime", 3600000l * 24l * 3l);
    }

    public void setATKWarnTime(long l) {
        setValue("ATKWarnTime", l);
    }

    public int getDatabaseDays() {
        return getValue("DatabaseDays", -1);
    }

    public void setDatabaseDays(int i) {
        setValue("DatabaseDays", i);
    }

    public boolean isDatabaseShowAnalyserLink() {
        return getValue("DatabaseAnalyserLink", true);
    }

    public void setDatabaseShowAnalyserLink(boolean b) {
        setValue("DatabaseAnalyserLink", b);
    }

    public int getDatabaseDetailDays() {
        return getValue("DatabaseDetailDays", -1);
    }

    public void setDatabaseDetailDays(int i) {
        setValue("DatabaseDetailDays", i);
    }

    public int getDatabaseConsolidationDays() {
        return getValue("DatabaseConsolidationDays", -1);
    }

    public void setDatabaseConsolidationDays(int i) {
        setValue("DatabaseConsolidationDays", i);
    }

    public double getDatabaseThresholdCriticalD(String field) {
        return getValue("DatabaseThresholdCritical." + field, (double) INI.getValue(field + ".critical", getDefaultThreshold(field, true)));
    }

    public void setDatabaseThresholdCriticalD(String field, double f) {
        setValue("DatabaseThresholdCritical." + field, f);
    }

    public long getDatabaseThresholdCriticalL(String field) {
        return getValue("DatabaseThresholdCritical." + field, INI.getValue(field + ".critical", getDefaultThreshold(field, true)));
    }

    public void setDatabaseThresholdCriticalL(String field, long f) {
        setValue("DatabaseThresholdCritical." + field, f);
    }

    public double getDatabaseThresholdWarningD(String field) {
        return getValue("DatabaseThresholdWarning." + field, (double) INI.getValue(field + ".warning", getDefaultThreshold(field, false)));
    }

    public void setDatabaseThresholdWarningD(String field, double f) {
        setValue("DatabaseThresholdWarning." + field, f);
    }

    public long getDatabaseThresholdWarningL(String field) {
        return getValue("DatabaseThresholdWarning." + field, INI.getValue(field + ".warning", getDefaultThreshold(field, false)));
    }

    public void setDatabaseThresholdWarningL(String field, long f) {
        setValue("DatabaseThresholdWarning." + field, f);
    }

    private long getDefaultThreshold(String field, boolean bCritical) {
        Plugins pl = Boot.getPlugins();
        DatabaseField f = (pl == null) ? null : pl.getPluginField(field);
        return (f == null) ? -1 : (bCritical ? f.defaultCriticalValue : f.defaultWarnValue);
    }

    public boolean isRTAPermitAppletCreateInstance() {
        return getValue("RTAPermitAppletCreateInstance", true);
    }

    public void setRTAPermitAppletCreateInstance(boolean b) {
        setValue("RTAPermitAppletCreateInstance", b);
    }

    public boolean isRTAPermitAppletTesting() {
        return getValue("RTAPermitAppletTesting", true);
    }

    public void setRTAPermitAppletTesting(boolean b) {
        setValue("RTAPermitAppletTesting", b);
    }

    public String getDBTimeZone() {
        return getValue("DBTimeZone", "LOCAL_SERVER_TIME");
    }

    public void setDBTimeZone(String s) {
        setValue("DBTimeZone", s);
    }

    public int getMemoryLoggerInterval() {
        return getValue("MemoryLoggerInterval", 10);
    }

    public void setMemoryLoggerInterval(int i) {
        setValue("MemoryLoggerInterval", i);
    }

    public String getRootPageRedirect() {
        return getValue("ServerRootRedirect", null);
    }

    public void setRootPageRedirect(String s) {
        setValue("ServerRootRedirect", s);
    }

    public int getServerDelay() {
        return getValue("ServerDelay", 1000);
    }

    public void setServerDelay(int i) {
        setValue("ServerDelay", i);
    }

    public boolean isServerDelayEnabled() {
        return getValue("ServerDelayEnabled", false);
    }

    public void setServerDelayEnabled(boolean b) {
        setValue("ServerDelayEnabled", b);
    }

    public int getServerRADelay() {
        return getValue("ServerRADelay", 1000);
    }

    public void setServerRADelay(int i) {
        setValue("ServerRADelay", i);
    }

    public boolean isServerRADelayEnabled() {
        return getValue("ServerRADelayEnabled", false);
    }

    public void setServerRADelayEnabled(boolean b) {
        setValue("ServerRADelayEnabled", b);
    }

    public long getServerSessionIdleTime() {
        return getValue("ServerSessionIdleTime", 3600000l / 6l);
    }

    public void setServerSessionIdleTime(long l) {
        setValue("ServerSessionIdleTime", l);
    }

    public int getPasswordNumChars() {
        return getValue("PasswordNumChars", 6);
    }

    public void setPasswordNumChars(int i) {
        setValue("PasswordNumChars", i);
    }

    public int getPasswordNumUppercaseChars() {
        return getValue("PasswordNumUppercaseChars", 0);
    }

    public void setPasswordNumUppercaseChars(int i) {
        setValue("PasswordNumUppercaseChars", i);
    }

    public int getPasswordNumLowercaseChars() {
        return getValue("PasswordNumLowercaseChars", 0);
    }

    public void setPasswordNumLowercaseChars(int i) {
        setValue("PasswordNumLowercaseChars", i);
    }

    public int getPasswordNumDigits() {
        return getValue("PasswordNumDigits", 0);
    }

    public void setPasswordNumDigits(int i) {
        setValue("PasswordNumDigits", i);
    }

    public int getPasswordNumSymbols() {
        return getValue("PasswordNumSymbols", 0);
    }

    public void setPasswordNumSymbols(int i) {
        setValue("PasswordNumSymbols", i);
    }

    public boolean isCookieHttpOnly() {
        return getValue("CookieHttpOnly", false);
    }

    public void setCookieHttpOnly(boolean b) {
        setValue("CookieHttpOnly", b);
    }

    public boolean isCookieSetSecure() {
        return getValue("CookieSetSecure", false);
    }

    public void setCookieSetSecure(boolean b) {
        setValue("CookieSetSecure", b);
    }

    public boolean isXmlSecure() {
        return getValue("XmlSecure", false);
    }

    public void setXmlSecure(boolean b) {
        setValue("XmlSecure", b);
    }

    public boolean isServerUseXSRFProtection() {
        return getValue("ServerXSRFProtect", false);
    }

    public void setServerUseXSRFProtection(boolean b) {
        setValue("ServerXSRFProtect", b);
    }

    public String getReportingUsername() {
        return getValue("ReportingUsername", "");
    }

    public void setReportingUsername(String s) {
        setValue("ReportingUsername", s);
    }

    public String getReportingPassword() {
        return getValue("ReportingPassword", "");
    }

    public void setReportingPassword(String s) {
        setValue("ReportingPassword", s);
    }

    public boolean isWebShowWelcomeScreen() {
        return getValue("WebShowWelcomeScreen", true);
    }

    public void setWebShowWelcomeScreen(boolean b) {
        setValue("WebShowWelcomeScreen", b);
    }

    public String getIPViewPermissions() {
        return getValue("IPViewPermissions", "always");
    }

    public void setIPViewPermissions(String toWhat) {
        setValue("IPViewPermissions", toWhat);
    }

    public String getDatabasePermissions() {
        return getValue("DatabasePermissions", "always");
    }

    public void setDatabasePermissions(String toWhat) {
        setValue("DatabasePermissions", toWhat);
    }

    public String getAlertMailFrom() {
        return getValue("AlertMailFromAddress", "alert@alerts.example");
    }

    public void setAlertMailFrom(String s) {
        setValue("AlertMailFromAddress", s);
    }

    public String getAlertMailServer() {
        return getValue("AlertMailServer", "");
    }

    public void setAlertMailServer(String s) {
        setValue("AlertMailServer", s);
    }

    public boolean isAlertMailServerSecure() {
        return getValue("AlertMailServerSecure", false);
    }

    public void setAlertMailServerSecure(boolean b) {
        setValue("AlertMailServerSecure", b);
    }

    public String getAlertMailUser() {
        return getValue("AlertMailUser", "");
    }

    public void setAlertMailUser(String s) {
        setValue("AlertMailUser", s);
    }

    public String getAlertMailPassword() {
        return getValue("AlertMailPassword", "");
    }

    public void setAlertMailPassword(String s) {
        setValue("AlertMailPassword", s);
    }

    public String getNOCRTAPass() {
        return getValue("NOCRTAPass", "");
    }

    public void setNOCRTAPass(String s) {
        setValue("NOCRTAPass", s);
    }

    public String getNQCPass() {
        return getValue("NQCPass", "");
    }

    public void setNQCPass(String s) {
        setValue("NQCPass", s);
    }

    public String getDatabasePostPass() {
        return getValue("DatabasePostPass", "");
    }

    public void setDatabasePostPass(String pass) {
        setValue("DatabasePostPass", pass);
    }

    public boolean isRTAUseWizard() {
        return getValue("RTAUseWizard", true);
    }

    public void setRTAUseWizard(boolean b) {
        setValue("RTAUseWizard", b);
    }

    public String getProxyHeaders() {
        return getValue("ProxyHeaders", "");
    }

    public void setProxyHeaders(String s) {
        setValue("ProxyHeaders", s);
    }

    public boolean isDBSaveISPDetails() {
        return getValue("DatabaseSaveISP", true);
    }

    public void setDBSaveISPDetails(boolean b) {
        setValue("DatabaseSaveISP", b);
    }

    public int getTestLimitPeriod() {
        return getValue("TestLimitPeriod", 0);
    }

    public void setTestLimitPeriod(int period) {
        setValue("TestLimitPeriod", period);
    }

    public int getTestLimitNumber() {
        return getValue("TestLimitNumber", 0);
    }

    public void setTestLimitNumber(int number) {
        setValue("TestLimitNumber", number);
    }

    public String getDatabaseForwardServer() {
        return getValue("DatabaseForwardServer", null);
    }

    public void setDatabaseForwardServer(String server) {
        setValue("DatabaseForwardServer", server);
    }

    public String getDatabaseForwardServerPass() {
        return getValue("DatabaseForwardServerPass", null);
    }

    public void setDatabaseForwardServerPass(String pass) {
        setValue("DatabaseForwardServerPass", pass);
    }

    public int getDatabaseForwardCacheMaxMB() {
        return getValue("DatabaseForwardCacheMaxMB", 50);
    }

    public void setDatabaseForwardCacheMaxMB(int size) {
        setValue("DatabaseForwardCacheMaxMB", size);
    }

    public String getACTGroups() {
        return getValue("ACTGroups", "");
    }

    public String getValueBackwardCompatibility(String s) {
        return getValue(s);
    }

    public long getStatusReportInterval() {
        return getValue("StatusReportInterval", 3600000l / 12l);
    }

    public void setStatusReportInterval(long l) {
        setValue("StatusReportInterval", l);
    }

    public int[] getEnabledPlugins() {
        return Util.toIntArray(getValue("PluginsEnabled", ""), ",");
    }

    public void setEnabledPlugins(int[] ids) {
        setValue("PluginsEnabled", Util.intArrayToString(ids, ","));
    }

    public String getLocalAgentRTAId() {
        return getValue("LocalAgentRTAID", null);
    }

    public void setLocalAgentRTAId(String id) {
        setValue("LocalAgentRTAID", id);
    }

    public String getLocalAgentInstanceId() {
        return getValue("LocalAgentInstanceId", null);
    }

    public void setLocalAgentInstanceId(String id) {
        setValue("LocalAgentInstanceId", id);
    }

    public String getAdminPassword() {
        return getValue("AdminPassword", null);
    }

    public void setAdminPassword(String pass) {
        setValue("AdminPassword", pass);
    }

    public String getCodebaseDomains() {
        return getValue("CodebaseDomains", "");
    }

    public void setCodebaseDomains(String domains) {
        setValue("CodebaseDomains", domains);
    }

    public String getOldSearchFormatRedirect() {
        return getValue("OldSearchFormatRedirect", "/search.html?sid=%SID%&go=yes");
    }

    public void setOldSearchFormatRedirect(String pass) {
        setValue("OldSearchFormatRedirect", pass);
    }
}
