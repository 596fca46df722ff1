package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class PublishedConfigs
	extends ISharedConfig
	{
	/** File that holds the current published Configs */
	private static final File	PUBLISHFILE = new File(Boot.storageDir(),
											"publishedconfigs.db");
	/** All links and their associated configs */
	private Hashtable			m_configs;

	/**
	 * Constructs a new PublishedConfigs object
	 */
	public PublishedConfigs()
		{
		load();
		} // constructor

	/**
	 * Returns the path to the Published Configs file
	 * 
	 * @return the path to the Published Configs file
	 */
	protected String getFileName()
		{
		return PUBLISHFILE.toString();
		}

	/**
	 * Initialization of class Adds PublishedConfigs as a shared config hook. Turns on publishing of new
	 * publications.
	 */
	public void init()
		{
		Boot.getSharedConfig().addHook(PUBLISHFILE, this, (byte)1);

		// Turn on publishing of new publications
		if(!INI.isPublishNewPublications())
			INI.setPublishNewPublications(true);
		}

	/**
	 * Reloads the published configs.
	 * 
	 * @return true for success, false for failure
	 */
	public boolean updateConfig()
		{
		load();
		return true;
		}

	/**
	 * Load shared configuration information.
	 */
	private void load()
		{
		Hashtable configs = new Hashtable();
		String[] params = IO.readFileLines(PUBLISHFILE.toString());
		for(int i = 0; params != null && i < params.length; i++)
			{
			int index = params[i].indexOf('/');
			if(index <= 0 || index >= params[i].length() - 1)
				{
				continue;
				}
			configs.put(Util.dec(params[i].substring(0, index)),
					Util.dec(params[i].substring(index + 1)));
			}
		m_configs = configs;
		}

	/**
	 * Saves all URLs to their associated configs
	 */
	public String doSave()
		{
		StringBuffer updatedContent = new StringBuffer();

		for(Enumeration e = m_configs.keys(); e.hasMoreElements();)
			{
			String link = (String)e.nextElement();
			String config = (String)m_configs.get(link);
			updatedContent.append(Util.enc(link) + "/" + Util.enc(config)
					+ "\r\n");
			}

		FileWriter out = null;
		try
			{
			String updatedString = updatedContent.toString();
			String err = Boot.getSharedConfig().postUpdate(PUBLISHFILE,
					updatedString, FileChangeSpec.TYPE_ASCII);
			if(err == null)
				{
				out = new FileWriter(PUBLISHFILE);
				out.write(updatedString);
				}
			else
				{
				return err;
				}
			}
		catch(Exception e)
			{
			Boot.appLog("PublishedConfigs.doSave exception:" + e.getMessage());
			return "error:" + e;
			}
		finally
			{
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
	 * Sets the URL for a config. If the URL is already set, the config it points to is replaced with the new
	 * one.
	 * 
	 * @param sURL
	 *            Requested URL
	 * @param sConfig
	 *            Config for which the URL is being set
	 * @return True if successful, false otherwise
	 */
	public boolean setUrlForConfig(String sURL, String sConfig)
		{
		// Clean up link
		while(sURL.startsWith("/"))
			{
			sURL = sURL.substring(1);
			}

		if(sURL.length() <= 0 || sConfig.length() <= 0)
			return false;

		// Put new info into hash
		m_configs.put(sURL, sConfig);
		return true;
		}

	/**
	 * Removes a URL from the current list of URLs
	 * 
	 * @param sURL
	 *            URL to remove
	 * @return True if the remove succeeded, False if unsuccessful
	 */
	public boolean removeUrlForConfig(String sURL)
		{
		if(m_configs.remove(sURL) != null)
			return true;
		return false;
		}

	/**
	 * Get the config from a URL
	 * 
	 * @param sURL
	 *            URL to get the config from
	 * @return Config associated with given url, null if no config is associated with the url passed
	 */
	public String getConfigFromUrl(String sURL)
		{
		return (String)m_configs.get(sURL);
		}

	/**
	 * Find the url for a config
	 * 
	 * @param sConfig
	 *            Config to get the url from
	 * @return URL associated with given config, null if no url is associated with the passed config
	 */
	public String getUrlFromConfig(String sConfig)
		{
		for(Enumeration e = m_configs.keys(); e.hasMoreElements();)
			{
			String link = (String)e.nextElement();
			String conf = (String)m_configs.get(link);
			if(sConfig.equals(conf))
				{
				return link;
				}
			}
		return null;
		}

	} // PublishedConfigs
