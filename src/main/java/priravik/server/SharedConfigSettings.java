/*
 * Holds a file name together with an integer version and a CRC value.
 */
package priravik.server;

class SharedConfigSettings {
	public String filename;
	public int    nVersion;
	public int    nCRC;
};
