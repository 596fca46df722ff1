/*
 * Public-field holder: a PluginTest array with from and to longs.
 */
package priravik.server;

public class SearchResult
{
	public PluginTest[] 	tests;
	public long				from;
	public long				to;
}
