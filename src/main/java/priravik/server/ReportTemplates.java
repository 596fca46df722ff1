package priravik.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReportTemplates
	extends ISharedConfig
	{
	private static final int	g_timeout			= 10 * 60000;

	private static int	g_nNextId					= 1;
	private static int	g_nNextTempId				= -Short.MAX_VALUE;
	private static final File REPORTTEMPLATESFILE	= new File(
															Boot.storageDir(),
															"reporttemplates.db");
	private Hashtable	m_htTemplates				= new Hashtable();
															// Main template
															// list
	private Hashtable	m_htTempTemplates			= new Hashtable();
															// Temporary
															// template list
	private Hashtable	m_htPluginTemplates			= new Hashtable();
														// Plugin templates
	private Thread		g_cleanup					= null;
	private boolean		g_running					= true;

	/**
	 * Constructs a new ReportTemplates object
	 */
	public ReportTemplates()
		{
		// load report templates
		load();
		rebootPluginTemplates();
		}

	/**
	 * Returns the path to the Report Templates file
	 * 
	 * @return the path to the Report Templates file
	 */
	protected String getFileName()
		{
		return REPORTTEMPLATESFILE.toString();
		}

	/**
	 * Initialization of class Adds ReportTemplates as a shared config hook. Starts report template cleanup
	 * thread.
	 */
	public void init()
		{
		// Run report template CleanUp
		runTempCleanup();
		// Hook up ReportTemplates to the shared config
		Boot.getSharedConfig().addHook(REPORTTEMPLATESFILE, this, (byte)1);

		}

	/**
	 * Reloads the report templates.
	 * 
	 * @return true for success, false for failure
	 */
	public boolean updateConfig()
		{
		load();
		return true;
		}

	/**
	 * Load report templates
	 */
	public void load()
		{
		// Read in the contents of the file
		String sensorstr = null;
		int max = 0;
		DataInputStream in = null;
		Hashtable htLoad = new Hashtable();
		try
			{
			// read the templates
			in = new DataInputStream(new FileInputStream(REPORTTEMPLATESFILE));
			while((sensorstr = in.readLine()) != null)
				{
				// get the id and the template, seperated with an '='
				int eq = sensorstr.indexOf('=');
				int id = -1;
				try
					{
					id = Integer.parseInt(sensorstr.substring(0, eq));
					}
				catch(Exception e)
					{
					}
				ReportTemplate rep = ReportTemplate.fromString(sensorstr
						.substring(eq + 1));
				// if valid
				if(id > 0 && rep != null)
					{
					// Remember the maximum id
					max = Math.max(max, id);
					// Add the template to the hashtable
					htLoad.put(id + "", rep);
					}
				} // while
			}
		catch(Exception EX)
			{
			}
		finally
			{
			try
				{
				in.close();
				}
			catch(Exception EX)
				{
				}
			}
		m_htTemplates = htLoad;
		// note the next available ID
		g_nNextId = max + 1;
		}

	/**
	 * Saves all templates
	 */
	public String doSave()
		{
		StringBuffer updatedContent = new StringBuffer();

		// Reserialize all of the templates
		for(Enumeration en = m_htTemplates.keys(); en.hasMoreElements();)
			{
			String tempId = (String)en.nextElement();
			updatedContent.append(tempId).append('=').append(
					m_htTemplates.get(tempId).toString()).append('\n');
			}

		FileWriter out = null;
		try
			{
			String updatedString = updatedContent.toString();
			String err = Boot.getSharedConfig().postUpdate(REPORTTEMPLATESFILE,
					updatedString, FileChangeSpec.TYPE_ASCII);
			if(err == null)
				{
				// Attempt to save the changes
				out = new FileWriter(REPORTTEMPLATESFILE);
				out.write(updatedString);
				}
			else
				{
				return err;
				}
			}
		catch(Exception e)
			{
			Boot.appLog("ReportTemplates.doSave exception:" + e.getMessage());
			return "error:" + e;
			}
		finally
			{
			// Close connection
			try
				{
				out.close();
				}
			catch(Exception e)
				{
				}
			}
		return null;
		} // doSave

	/**
	 * Starts the background cleanup of ReportTemplates at a specific interval
	 */
	private synchronized void runTempCleanup()
		{
		if(g_cleanup != null)
			{
			return;
			}
		try
			{
			g_cleanup = new Thread(this, "MSS-RunTemplate-Cleanup-"
					+ this.hashCode());
			g_cleanup.start();
			}
		catch(Throwable terr)
			{
			g_cleanup = null;
			}
		}

	/**
	 * Function that cleans up old report templates. Temporary report templates that have not been accessed for
	 * ten minutes get deleted
	 */
	public void doRun()
		{
		try
			{
			while(g_running)
				{
				long l = System.currentTimeMillis();
				// For all temporary templates
				for(Enumeration en = m_htTempTemplates.keys(); en
						.hasMoreElements();)
					{
					// Get the id of the template
					String k = (String)en.nextElement();
					// get the associated template
					ReportTemplate r = (ReportTemplate)m_htTempTemplates.get(k);
					// if it has expired
					if((l - r.m_lAccessTempTime) > g_timeout)
						{
						// delete the template
						deleteTemplate(r.getTemplateId());
						}
					}
				// Sleep for one minutes
				try
					{
					Thread.sleep(1000 * 60); // One minute
					}
				catch(Exception e)
					{
					}
				}
			}
		catch(Throwable terr)
			{
			}
		finally
			{
			g_cleanup = null;
			}
		}

	/**
	 * Repopulates the plugin templates
	 */
	public void rebootPluginTemplates()
		{
		if(Boot.getPlugins() == null)
			{
			return;
			}
		IPlugin[] plugs = Boot.getPlugins().getPlugins();
		if(plugs == null)
			{
			return;
			}
		Hashtable htPTemplates = new Hashtable();
		ReportTemplate defTemp = createAllTemplate();
		htPTemplates.put("0", defTemp);
		plugs = Boot.getPlugins().getPlugins();
		// For each plugin
		for(int i = 0; i < plugs.length; i++)
			{
			try
				{
				// create a report template for the plugin
				ReportTemplate r = createPluginTemplate(plugs[i]);
				htPTemplates.put((-1 * plugs[i].getDatabaseMask()) + "", r);
				}
			catch(Exception e)
				{
				}
			}
		// Store the new hash
		m_htPluginTemplates = htPTemplates;
		}

	/**
	 * Returns an array containing all of the templates in m_htTemplates
	 * 
	 * @return All templates in m_htTemplates
	 */
	public ReportTemplate[] getTemplates()
		{
		ReportTemplate[] templates = new ReportTemplate[m_htTemplates.size()];
		Enumeration en = m_htTemplates.elements();
		for(int counter = 0; counter < templates.length; counter++)
			{
			templates[counter] = (ReportTemplate)en.nextElement();
			}
		return templates;
		}

	/**
	 * Returns an array containing all of the temp templates in m_htTempTemplates
	 * 
	 * @return All temp templates in m_htTempTemplates
	 */
	public ReportTemplate[] getTempTemplates()
		{
		runTempCleanup();
		ReportTemplate[] templates = new ReportTemplate[m_htTempTemplates
				.size()];
		Enumeration en = m_htTempTemplates.elements();
		for(int counter = 0; counter < templates.length; counter++)
			{
			templates[counter] = (ReportTemplate)en.nextElement();
			}
		return templates;
		}

	/**
	 * Add a new template to the pool of ReportTemplates. If a temp template is already in the list, it will
	 * not be re-added. A temp template is removed once it has not been accessed for ten minutes.
	 * 
	 * @param t
	 *            ReportTemplate to add to the list
	 */
	public void addTemplate(ReportTemplate t)
		{
		// if template is null
		if(t == null)
			return;
		runTempCleanup();
		// If the template goes into the main list (ID is zero or greater)
		if(t.getTemplateId() >= 0)
			{
			m_htTemplates.remove(t.getTemplateId() + "");
			m_htTemplates.put(t.getTemplateId() + "", t);
			// If the template goes into the temporary template list
			}
		else if(m_htTempTemplates.get(t.getTemplateId() + "") == null)
			{
			// Don't add the temporary unless it's currently not in the list
			m_htTempTemplates.put(t.getTemplateId() + "", t);
			}
		}

	/**
	 * Delete a template from the pool of ReportTemplates
	 * 
	 * @param id
	 *            Id of the template to delete
	 * @return true if a template was removed
	 */
	public boolean deleteTemplate(int id)
		{
		if(id >= 0)
			if(m_htTemplates.remove(id + "") != null)
				{
				return true;
				}
		if(m_htTempTemplates.remove(id + "") != null)
			{
			return true;
			}
		return false;
		}

	/**
	 * Get a template from the pool of templates
	 * 
	 * @param id
	 *            Id for the report template to be returned
	 * @return ReportTemplate with the given id (null if none are found)
	 */
	public ReportTemplate getTemplate(int id)
		{
		runTempCleanup(); // Make sure cleanup is running
		ReportTemplate ret;
		// Try to get the template from the main list of templates
		ret = (ReportTemplate)m_htTemplates.get(id + "");
		if(ret != null)
			{
			return ret;
			}
		// Try to get the template from the plugin template list
		ret = (ReportTemplate)m_htPluginTemplates.get(id + "");
		if(ret != null)
			{
			return ret;
			}
		// Try to get the template from the temporary templates list
		ret = (ReportTemplate)m_htTempTemplates.get(id + "");
		if(ret != null)
			{
			// reset the access time
			ret.m_lAccessTempTime = System.currentTimeMillis();
			}
		return ret;
		}

	/**
	 * Gets the next available id
	 * 
	 * @return Next available id
	 */
	public static synchronized int getNextId()
		{
		return g_nNextId++;
		}

	/**
	 * Get the next available temporary id
	 * 
	 * @return Next available temporary id
	 */
	public static synchronized int getNextTempId()
		{
		return g_nNextTempId--;
		}

	/**
	 * Creates a template that shows all fields for all plugins currently registered
	 * 
	 * @return Template that shows all fields for all plugins
	 */
	private static ReportTemplate createAllTemplate()
		{
		IPlugin[] plugs = Boot.getPlugins().getPlugins();
		ReportTemplate r = new ReportTemplate(0);
		r.setTest(ReportTemplate.NO_TEST);
		r.setFriendlyName("All plugins");
		r.setDescription("This template will show all fields for all plugins.");
		for(int i = 0; i < plugs.length; i++)
			{
			addPluginToTemplate(plugs[i], r);
			}
		return r;
		}

	/**
	 * Add all of the plugin fields to the template
	 * 
	 * @param plug
	 *            Plugin to fetch all fields from
	 * @param r
	 *            Template to add all pugin fields to
	 */
	private static void addPluginToTemplate(IPlugin plug, ReportTemplate r)
		{
		// Append all fields for the plugin to the plugin param
		String temp = "";
		DatabaseField[] fields = plug.getAllDatabaseFields();
		for(int j = 0; fields != null && j < fields.length; j++)
			temp = temp + ":" + fields[j].iname;
		temp += temp.length() == 0 ? "" : ":";
		r.addParam(plug.getName(), temp);
		}

	/**
	 * Create a template that shows all fields for the given plugin
	 * 
	 * @param plug
	 *            Plugin to create the template for
	 * @return Template for the plugin
	 */
	private static ReportTemplate createPluginTemplate(IPlugin plug)
		{
		short sMask = plug.getDatabaseMask();
		ReportTemplate r = new ReportTemplate(-1 * sMask);
		// Add values to template
		r.setTest(-1 * plug.getDatabaseMask());
		r.setFriendlyName(plug.getName());
		r.setDescription("This template will show all fields for the "
				+ plug.getName() + " plugin.");
		addPluginToTemplate(plug, r);
		return r;
		}

	} // ReportTemplates
