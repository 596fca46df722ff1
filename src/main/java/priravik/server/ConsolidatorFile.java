package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

/**
	Handles the consolidation file for a particular test parameters and a particular interval.
	Only contains the fields for one particular test spec... but for another interval for
	the same test contains overlapping data. However only one type of test spec is in here.
	<br>
	The consolidated file is broken up into multiple days. File name: 
	consolidated/test.<testSpecId>/<intervalMins>/<testSpecId>.yyyymmdd.<intervalMins>.db
	<br>
	The file just contains the numeric values for each type of field summed over the
	interval, together with the number of samples. Format of lines:
	<p>t=1239727859611	2=155.1/16000	8=129.9/16000	17=23/16000</p>
	<p>t=1239727920292	2=530.4/20000	12=7.41/20000	14=19.8/20000	17=23/20000	18=44/20000	21=19.2/20000</p>
	<p>Where 
	"t" is the time to interval since epoch, 
	field 2 summed over the interval is 155.1 and 530.4, 
	field 8 summed over the interval is 129.9, 
	and so forth</p><p>
	the second number in the field's value "16000" and "20000" is the number of samples used
	to obtain the first number.
	</p>
	@see ConsolidatedResults
*/
public class ConsolidatorFile {
	public static final char SEP = '\t';
	private static final int HEADERLEN = 12; //12 bytes at the beginning of the file - int maxlen, long lastdate

	private int m_nTestSpecId;
	private long m_lInterval; //in ms
	private Object m_writeLock = new Object();
	private DictionaryFile m_fields;//saves space to write key numbers in lines instead of full field names

	private long m_lLastDate = 0; //the last date in the consolidated file... up to and no including this date
	//we have data... specifically from the historical log files. Calculated in constructor and related functions

	public ConsolidatorFile(Database db, int nTestSpecId, int nIntervalMins) {
		m_nTestSpecId = nTestSpecId;
		m_lInterval = nIntervalMins * 60000L;
		File dir = getDirectory();
		dir.mkdirs();
		m_fields = new DictionaryFile(new File(dir, "fields.txt"));
		m_lLastDate = readLastDate();
	}


	public int getIntervalMins() {
		return (int)(m_lInterval / 60000);
	}
	public int getTestSpecId() {
		return m_nTestSpecId;
	}

	private void writeLastDate(long lFileDate, long lDate) {
		RandomAccessFile rafile = null;
		try {
			File f = getFileFor(lFileDate);
			rafile = new RandomAccessFile(f,"rw");
			if (rafile.length() < HEADERLEN)
				rafile.writeInt(0); //write max line length int
			else
				rafile.skipBytes(4);
			m_lLastDate = lDate;
			rafile.writeLong(lDate); //write the max date so far - used so we don't bother calculating history after that
		} catch (Exception e) {
			Boot.appLog("ConsolidatorFile writeLastDate exception:" + e.getMessage());
		} finally {
			try {rafile.close(); } catch (Exception e) {}
		}
	}

	private long readLastDate() {
		File dir = getDirectory();

		//Need to find the last date processed - based upon most recent YYYYMMDD file... not necessarily being the last one 
		//actually written to, presumably the last file date will be the last date processed anyway - but dont go with files
		//in between because the server could have just stopped in the middle of them
		String[] sFiles = dir.list();
		int nLatestDate = -1;
		File LatestDateFile = null;
		for (int i=0;sFiles != null && i<sFiles.length; i++) {
			int p1 = sFiles[i].indexOf('.');
			int p2 = (p1 > 0 && p1 < sFiles[i].length() - 1) ? sFiles[i].indexOf('.', p1+1)	: -1;
			if (p2 > p1) {
				int nDate = -1;
				try {
					nDate = Integer.parseInt(sFiles[i].substring(p1+1, p2));
				} catch (Exception e) {}
				if (nDate > nLatestDate) {
					nLatestDate = nDate;
					LatestDateFile = new File(dir, sFiles[i]);
				}
			}
		}
		
		//open the file and read the last date stored
		if (LatestDateFile != null) {
			long lDate = 0;
			RandomAccessFile rafile = null;
			try {
				rafile = new RandomAccessFile(LatestDateFile,"r");
				rafile.skipBytes(4);
				lDate = rafile.readLong();
				return lDate;
			} catch (Exception e) {
				Boot.appLog("ConsolidatorFile readLastDate exception:" + e.getMessage());
			} finally {
				try {rafile.close(); } catch (Exception e) {}
			}
		}
		return 0;
	}

	/**
		From the given tests, consolidate them in to the historical, consolidated file
		@param tests the tests to append
		@param lDefaultDateFrom if the first test does not have a date then use this for the default start date
		@param lDefaultDateTo if the last test does not have a date then use this for the default end date
		@return the number of tests added - probably not matching the number of tests given
	*/
	public int doAutoUpdate(PluginTest[] tests, long lDefaultDateFrom, long lDefaultDateTo) {
		synchronized (m_writeLock) {
			int nNumAdded = 0;
			if (tests != null && tests.length > 0) {
				//work out the range of tests we're going to add
				long lFrom = tests[0].getTime();
				if (lFrom == 0)
					lFrom = lDefaultDateFrom;
				long lTo = tests[tests.length-1].getTime();
				if (lTo == 0)
					lTo = lDefaultDateTo;
				lFrom = align(lFrom);
				lTo = align(lTo);
	
				int nIntervals = (int)((lTo - lFrom)/m_lInterval) + 1;

				DatabaseField[] fields = getTestFields();
				ConsolidatedResults[] results = new ConsolidatedResults[fields.length];
				
				//now for each test, extract the interval of the results and update the resulting field's averages
				for (int i=0; i<tests.length; i++) {
					try {
						MasterFileRecord master = tests[i]==null?null:tests[i].getMasterFileRecord();
						if (master==null)
							Boot.appLog("ConsolidatorFile: doAutoUpdate master is null loop=" + i);
						if (master != null && (m_nTestSpecId == 0 || (m_nTestSpecId>0 && master.nTestSpecId == m_nTestSpecId) || (m_nTestSpecId < 0 && master.nPluginId == -m_nTestSpecId))) {
							int nInterval = (int)((align(tests[i].getTime()) - lFrom)/m_lInterval);//set which interval this falls under: nInterval*m_lInterval is the milliseconds from the start
							if (nInterval >= 0 && results != null && results.length > 0 && nInterval < nIntervals) {
								nNumAdded++;
								for (int j=0; fields != null && j < fields.length; j++) {
									if (fields[j].plugin.getDatabaseMask() == master.nPluginId) {
										Object o = fields[j].plugin.getDatabaseValueForField(fields[j], tests[i]);
										if (o != null && o instanceof Number && !fields[j].isNullValue(o)) {
											boolean bDecimal = (o instanceof Double || o instanceof Float); //deal with decimals
											if (results[j] == null) {
												results[j] = new ConsolidatedResults(lFrom, m_lInterval, nIntervals, fields[j].plugin.getName() + "." + fields[j].iname, bDecimal);
											}
											if (bDecimal) {
												results[j].nNum[nInterval]++;
												results[j].dSum[nInterval] += ((Number)o).doubleValue();
											} else if (o instanceof Long || o instanceof Integer) {
												results[j].nNum[nInterval]++;
												results[j].lSum[nInterval] += ((Number)o).longValue();
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Boot.appLog("ConsolidatorFile.doAutoUpdate exception:" + e.getMessage());
					}
				}
				addConsolidatedResults(results, lFrom, lTo, lDefaultDateTo);
				writeLastDate(tests[tests.length-1].getTime(), lDefaultDateTo);
			}
			return nNumAdded;
		}
	}
	
	/**
		@return the test fields occurring within this test spec. May include all the fields if
		the test spec contains all
	*/
	private DatabaseField[] getTestFields() {
		//get fields in the test spec
		Vector v = new Vector();
		TestSpec tspec = Boot.getTestSpecs(false).getTestSpec(this.m_nTestSpecId);
		String[] sPluginNames = (tspec==null)?getAllPluginNames():tspec.getPluginNames();
		for (int i=0; sPluginNames != null && i<sPluginNames.length; i++) {
			IPlugin p = Boot.getPlugins().getPlugin(sPluginNames[i]);
			DatabaseField[] fields =(p==null)?null:p.getAllDatabaseFields();
			for (int j=0; fields != null && j<fields.length; j++) {
				if (fields[j].datatype != DatabaseField.DATATYPE_STRING)
					v.addElement(fields[j]);
			}
		}
		return (DatabaseField[])Util.renderVector(v, DatabaseField.class);
	}
	
	/**
		@return a list of all the currently installed plugin names
	*/
	private static String[] getAllPluginNames() {
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		String[] sNames = (plugins==null)?null:new String[plugins.length];
		for (int i=0; sNames != null && i<plugins.length; i++) {
			sNames[i] = plugins[i].getName();
		}
		return sNames;
	}

	/**
		Add the consolidation items from the given cache file - presumably to the existing historical file.
		Will scan through the given cache file, adding an average amount of each item in to the historical
		consolidated file.
	*/	
	public void addCacheFile(ConsolidatorCacheFile cache) {
		int nCacheMins = cache.getConsolidationMins();
		ConsolidatorCacheFile.CacheItem[] items = cache.getData();
		String[] fields = cache.getFields();
		//Find a sequence of records that all shares the same file, and from that calculate the average
		for (int i=0; items != null && fields != null && i<items.length; i++) {
			if (items[i].lDate < m_lLastDate) { //only go up to where we're in history currently
				File datefile = getFileFor(items[i].lDate);
				//find the next one that exceeds this date's file - or the last one if they're all for the same date!
				int j = i;
				for (j=i; j < items.length && getFileFor(items[j].lDate).equals(datefile); j++) {}
				j--;
				long lStart = items[i].lDate;
				long lEnd = items[j].lDate;
				int nIntervals = 1 + (int)( (lEnd - lStart) / (nCacheMins * 60000));
				//this is kind of a mini consolidation
				ConsolidatedResults[] results = new ConsolidatedResults[fields.length];
				for (int k=0; k<fields.length; k++) {
					DatabaseField dbf = Boot.getPlugins().getPluginField(fields[k]);
					results[k] = new ConsolidatedResults(items[i].lDate, nCacheMins * 60000L, nIntervals, fields[k], (dbf!=null && (dbf.datatype == DatabaseField.DATATYPE_DOUBLE || dbf.datatype == DatabaseField.DATATYPE_FLOAT)));
					for (int l=i;l<=j;l++) {
						int nInterval = (int)((items[l].lDate - lStart)/(nCacheMins * 60000));
						if (nInterval >= 0 && nInterval < nIntervals) {
							if (items[l].sums != null && items[l].sums[k] != null) {
								if (results[k].bDecimal)
									results[k].dSum[nInterval] += items[l].sums[k].doubleValue();
								else
									results[k].lSum[nInterval] += items[l].sums[k].longValue();
								results[k].nNum[nInterval] += items[l].nums[k];
							}
						} else {
							System.out.println("Consolidation interval out of bounds: date=" + items[l].lDate + ", start=" + lStart + ", end=" + lEnd + ", field=" + fields[k]);
						}
					}
				}
				//write in this consolidation... results[] must store the same fields as the original file... this is a duplicated of the main consolidator code
				addConsolidatedResults(results, items[i].lDate, items[j].lDate, 0);//can't set last date - this will not be the last date exactly
				
				i = j;//move to the next file
			}
		}
	}

	/**
		Write the given consolidated results in to the appropriate line in this historical, consolidated file.
		If there's existing data at that time interval take that existing lines and add it to the given consolidated results
		to make the final line. The given result sets need not be in order.
	*/	
	private void addConsolidatedResults(ConsolidatedResults[] allresults, long lFrom, long lTo, long lLastDate) {
		if (allresults == null)
			return;

		//remove duplicates in the passed in results - just in case - then add in the existing values
		Vector v = new Vector();
		ConsolidatedResults[] existing = getConsolidatedResults(lFrom, lTo);
		for (int i=0;i<allresults.length; i++) {
			String sField = (allresults[i]==null)?null:allresults[i].field;
			if (sField != null) {
				//search for existing and add it
				for (int j=0; existing != null && j<existing.length; j++) {
					if (sField.equals(existing[j].field)) {
						for (int t=0; t<allresults[i].nNum.length; t++) {
							allresults[i].nNum[t]+=existing[j].nNum[t];
							if (allresults[i].bDecimal)
								allresults[i].dSum[t]+=existing[j].dSum[t];
							else
								allresults[i].lSum[t]+=existing[j].lSum[t];
						}
					}
				}
				
				v.addElement(allresults[i]); //add only if not null field
			}
		}
		allresults = (ConsolidatedResults[])Util.renderVector(v, ConsolidatedResults.class);
		
		if (allresults == null || allresults.length <= 0)
			return;
		
		//break it up in to multiple days if applicable
		int nFrom = 0;
		while (nFrom<allresults[0].nIntervals) {
			int nTo = nFrom + 1;
			File datefile = getFileFor(lFrom+(nFrom*m_lInterval));
			while (nTo<allresults[0].nIntervals && datefile.equals(getFileFor(lFrom+(nTo*m_lInterval)))) {
				nTo++;
			}
			nTo--;
			addConsolidatedResults(datefile, allresults, nFrom, nTo - nFrom + 1, lLastDate);
			nFrom = nTo+1;
		}
	}
	
	/**
		Write the given consolidated results in to the appropriate line in this historical, consolidated file.
		The new lines are inserted at their date position and the lines already following that position
		are written back after them.
		<br>
		Not optimised for adding older data in between the start and end date.
		
		@param datefile the file name to write to
		@param allresults the results to write in ascending time
		@param nFrom the start offset in allresults[0] to write to - intervals are the same for all the allresults[x]
		@param nNumRecs the number of records from nFrom to write out
		@param lLastDate the last date in the consolidated data
	*/	
	private void addConsolidatedResults(File datefile, ConsolidatedResults[] allresults, int nFrom, int nNumRecs, long lLastDate) {
		String sLines = toFileString(allresults, nFrom, nNumRecs);
		int nMaxLineLen = getMaxLineLen(sLines);
		
		if (sLines == null || sLines.length() <= 0)
			return;
		
		//Now write the line in the correct place at the correct time
		RandomAccessFile rafile = null;
		try {
			rafile = new RandomAccessFile(datefile,"rw");
			if (rafile.length() >= HEADERLEN) {
				nMaxLineLen = Math.max(rafile.readInt(),nMaxLineLen);//get max line length header
				rafile.seek(0);
			}
			rafile.writeInt(nMaxLineLen); //write max line length int
			if (lLastDate <= 0 && rafile.length() >= HEADERLEN)
				rafile.skipBytes(8);
			else
				rafile.writeLong(lLastDate); //write the max date so far - used so we don't bother calcing history after that
			//since not optimised, we need to write to the existing EOF
			seekToDate(rafile, allresults[0].lFrom + ((nFrom + nNumRecs) * m_lInterval), false);
			byte[] existingbytes = new byte[(int)(rafile.length()-rafile.getFilePointer())];
			Util.readFully(rafile, existingbytes);
			seekToDate(rafile, allresults[0].lFrom + (nFrom * m_lInterval), false);
			rafile.write(sLines.getBytes());
			rafile.write(existingbytes); //orig position - write the rest of the lines
			rafile.setLength(rafile.getFilePointer());//set the EOF
		} catch (Exception e) {
			Boot.appLog("ConsolidatorFile addConsolidatedResults exception:" + e.getMessage());
		} finally {
			try {rafile.close(); } catch (Exception e) {}
		}
	}
	
	/**
		@return the length of the longest line
	*/
	private static int getMaxLineLen(String s) {
		int nMax = 0;
		int n = 0;
		while (n >= 0) {
			int n1 = s.indexOf('\n', n);
			nMax = Math.max((n1<0)?s.length()-n:n1-n, nMax);
			n = n1 + 1;
			if (n1 < 0)
				break;
		}
		return nMax;
	}
	
	/**
		@return the time interval in the file format:<br>
		t=1239727920292	2=530.4/20000	12=7.41/20000	14=19.8/20000	17=23/20000	18=44/20000	21=19.2/20000
		<br>
		where the format is fieldkey=SUM/NUM<br>
		Does not return fields with 0 values.<br>
		@param allresults List of consolidated results. nFrom to nFrom+nNumRecs is where is looked for a sequence of results.
		@param nFrom interval offset for each ConsolidatedResults item
		@param nNumRecs number of records from nFrom to convert
		@return the file generated or null if there are no results found whatsoever
	*/
	private String toFileString(ConsolidatedResults[] allresults, int nFrom, int nNumRecs) {
		if (allresults != null && allresults.length > 0) {
			long lFrom = allresults[0].lFrom; //all from dates must be the same
			StringBuffer sb = new StringBuffer();
			for (int i=nFrom; i<nFrom+nNumRecs; i++) {
				StringBuffer line = new StringBuffer();
				line.append("t=" + (lFrom + (i * m_lInterval)));
				
				boolean bgot = false; //got something for this interval?
				for (int j=0; j<allresults.length; j++) {
					if (allresults[j] != null && allresults[j].nNum[i] > 0) {
						line.append('\t');
						line.append(getKeyForField(allresults[j].field));
						line.append("=");
						line.append(allresults[j].bDecimal?(allresults[j].dSum[i] + "/" + allresults[j].nNum[i]):(allresults[j].lSum[i] + "/" + allresults[j].nNum[i]));
						bgot = true;
					}
				}
				if (bgot)
					sb.append(line).append('\n');
			}
			return sb.toString();
		}
		return null;
	}

	/**
		@return that many bytes read from rafile, null if none or end of file reached
	*/
	private static byte[] readBytes(RandomAccessFile rafile, long lFrom, long lTo) throws IOException {
		byte[] bytes = null;
		if (lTo - lFrom > 0) {
			rafile.seek(lFrom);
			byte[] buf = new byte[(int)(lTo - lFrom)];
			int nNumRead = Util.readFully(rafile, buf);
			if (nNumRead < buf.length) {
				bytes = new byte[nNumRead];
				System.arraycopy(buf, 0, bytes, 0, bytes.length);
			} else {
				bytes = buf;
			}
		}
		return bytes;
	}
	
	/**
		Read from the file any and all lines found between the two given dates
		@return some or all of the lines
	*/	
	private String readLines(long lFrom, long lTo) {
		File[] sources = getFilesFor(lFrom, lTo, true);
		StringBuffer sb = new StringBuffer();
		for (int f=0; f<sources.length;f++) {
			RandomAccessFile rafile = null;
			try {
				rafile = new RandomAccessFile(sources[f],"r");
				long lStart = HEADERLEN;
				long lEnd = rafile.length();
				if (f == 0) {
					//first file in range
					seekToDate(rafile, lFrom, false);
					lStart = rafile.getFilePointer();
				}
				if (f == sources.length-1) {
					//last file
					seekToDate(rafile, lTo, true); //ensure the line we're at is the end or just over
					lEnd = rafile.getFilePointer(); 
				}
				byte[] bytes = readBytes(rafile, lStart, lEnd);
				if (bytes != null && bytes.length > 0)
					sb.append(new String(bytes));
			} catch (Exception e) {
				Boot.appLog("ConsolidatorFile readLines exception:" + e.getMessage());
			} finally {
				try {rafile.close(); } catch (Exception e) {}
			}
		}
		return sb.toString();
	}
	
	/** 
		binary search for the date in this file - lines must be ordered by dates, no duplicates
		The seek'd position now will be the lines at or after the requested date - the date may actually not exist in the file.
		@param lDateExact true = end after the given line. false = end at the given line
	*/	
	private static void seekToDate(RandomAccessFile rafile, long lDate, boolean lDateExact) throws IOException {
		//get the ends of the search area - starts with first line and last line
		rafile.seek(0);
		if (rafile.length() < HEADERLEN)
			return; //no lines in file apart from the header
		int nMaxLen = rafile.readInt();
		long lPos1 = HEADERLEN; //starting at the beginning is OK since had to have written the max line len already when we first bothered to write the file which had more than 1 line
		long lPos2 = rafile.length();//at EOF - should be a newline

		while (lPos2 - lPos1 > 5 * nMaxLen) {
			//not narrowed down near enough yet
			rafile.seek((lPos2 + lPos1)/2);//go to the middle of the chunk
			//find a line start date in this chunk - seek to the next line
			if (!seekToNextLine(rafile)) {//go to the next line in the middle of the chunk if possible - will fail if right at the end of the chunk
				lPos1 = rafile.length();
				break;//found a line already at the end of the file - EOF
			}
			long lLineStart = rafile.getFilePointer();
			long lDate2 = readDate(rafile);
			if (lDate2 == 0) {
				break; //no more lines
			} else if (lDate2 > lDate || (lDate2 == lDate && !lDateExact)) {//use the half below this date
				lPos2 = lLineStart;
			} else {//use the half above this date
				lPos1 = lLineStart;
			}
		}
		//go back and forwards until it is on the start or next line after the requested date start. In fact go back to pos1, then forwards until pos2
		for (long lPos = lPos1; lPos1 < lPos2 && lPos <= lPos2; ) {
			rafile.seek(lPos);
			long lDate2 = readDate(rafile);
			if (lDate2 >= lDate) {
				if (lDate2 == lDate && lDateExact)
					seekToNextLine(rafile);
				else
					rafile.seek(lPos);//at the next line!
				return;
			}
			if (!seekToNextLine(rafile))
				break;
			lPos = rafile.getFilePointer();
		}
		//not found in the nearest chunk, skip to the end of the nearest chunk
		rafile.seek(lPos2);
	}

	/**
		@return true if the seek works
		@post the seeked position is after the newline forwards
	*/
	private static boolean seekToNextLine(RandomAccessFile rafile) throws IOException {
		int c = 0;
		while ((c = rafile.read()) != '\n' && c >= 0) {}
		if (c >= 0)
			return true;//seek to start of line OK
		else
			return false;//end of file
	}
	
	/**
		@return the date in the line that the file pointer is currently at - then reset the position.
		No dates means 0 is returned.
		@post reset position (seek back to original position)
	*/
	private static long readDate(RandomAccessFile rafile) throws IOException {
		long lPos1 = rafile.getFilePointer();
		StringBuffer sb = new StringBuffer();
		byte[] b = new byte[23];
		int n = 0;
		long l = 0;
		while ((n = rafile.read(b)) > 0) {
			sb.append(new String(b, 0, n));
			long lTime = getTimeFrom(sb.toString());
			if (lTime > 0) {
				l = lTime;
				break;
			}
		}
		rafile.seek(lPos1);
		return l;
	}
	
	/**
		@return the timestamp in the given line, 0 if none found
	*/
	private static long getTimeFrom(String sLine) {
		int n1 = sLine.indexOf("t=");
		int n2 = (n1>=0)?sLine.indexOf('\t', n1):-1;
		long lDate = (n2>n1+2 && n1>=0)?Long.parseLong(sLine.substring(n1+2,n2)):0;
		return lDate;
	}

	/**
		Read all the data for all the fields from the consolidated file
		@return the read data from the ConsolidatorFile. Results might not contain the same number of
		samples because of a lack of comprehensive data. Returned result sets do adhere to
		the same timestamps even if there are none found - they will be empty.
	*/	
	public ConsolidatedResults[] getConsolidatedResults(long lFrom, long lTo) {
		return getConsolidatedResults(lFrom, lTo, null);
	}
		
	/**
		Read all the data for the given field names only from the ConsolidatorFile
		@param fieldNames the full field names or database field names
		@return [field][interval] read data from the ConsolidatorFile. Results might not contain the same number of
		samples because of a lack of comprehensive data. Returned result sets do adhere to
		the same timestamps even if there are none found - they will be empty.
	*/	
	public ConsolidatedResults[] getConsolidatedResults(long lFrom, long lTo, String[] fieldNames) {
		lFrom = align(lFrom);
		lTo = align(lTo);
		String s = readLines(lFrom, lTo);
		return toConsolidatedResults(s, lFrom, (int)((lTo - lFrom)/m_lInterval) + 1, fieldNames);
	}
	
	/**
		Converts the consolidated lines into the formatted results sets
		@param sFileLines the lines read from the file
		@param lFrom time rounded to the interval from what was requested
		@param nIntervals the number of intervals to return
		@param fieldNames the field names to include in the output, or null for all fields found
		@return the list of fields and all the consolidated results for them (but may contain values for different intervals even if timestamps are in the same day)
	*/	
	private ConsolidatedResults[] toConsolidatedResults(String sFileLines, long lFrom, int nIntervals, String[] fieldNames) {
			Vector vfields = new Vector();
			//initialise the fields to return so that the same number of lines are returned each time even if no data
			for (int i=0; fieldNames != null && i<fieldNames.length; i++) {
				DatabaseField dbf = getDatabaseField(fieldNames[i]);
				vfields.addElement(new ConsolidatedResults(lFrom, m_lInterval, nIntervals, fieldNames[i], isFieldDecimal(dbf)));
			}
				
			//extract out data from the lines that is for the requested test and add it in
			StringTokenizer stline = new StringTokenizer(sFileLines, "\r\n");
			while (stline.hasMoreTokens()) {
				String sLine = stline.nextToken();
				long lDate = getTimeFrom(sLine);
				if (lDate >= lFrom && lDate <= lFrom + (nIntervals * m_lInterval)) {
					int nInterval = (int)((lDate - lFrom)/m_lInterval);
					StringTokenizer stData = new StringTokenizer(sLine, "\t");
					//extract field names and data, add to the relevant field if applicable
					while (stData.hasMoreTokens()) {
						String sData = stData.nextToken();
						int nEq = sData.indexOf('=');
						if (nEq > 0) {
							String sKey = sData.substring(0, nEq);
							String sValue = sData.substring(nEq+1);
							if (!"t".equals(sKey)) {
								String sField = m_fields.getValue(Util.parseInt(sKey, -1));
								//look for a result set for this field
								ConsolidatedResults results = null;
								for (int i=0; sField!= null && i<vfields.size(); i++) {
									if (((ConsolidatedResults)vfields.elementAt(i)).field.equals(sField)) {
										results = (ConsolidatedResults)vfields.elementAt(i);
										break;
									}
								}
								if (results==null && sField != null && fieldNames == null) {
									//not found in any of the initialised fields, but they were not provided, so create with new result item
									DatabaseField dbf = getDatabaseField(sField);
									if (dbf != null) {
										results = new ConsolidatedResults(lFrom, m_lInterval, nIntervals, sField, isFieldDecimal(dbf));
										vfields.addElement(results);
									}
								}
								//put in the decoded value
								if (results != null) { //otherwise not in the requested list, OR DID NOT FIND PLUGIN!! for this field, OR values explicitly requested and this field was not initialised
									int nSlash = sValue.indexOf('/');
									String sValue1 = (nSlash <= 0)?null:sValue.substring(0, nSlash);
									String sValue2 = (nSlash <= 0)?null:sValue.substring(nSlash+1);
									int nCount = Util.parseInt(sValue2, -1);//number of values ... dunno what type yet

									if (sValue1 != null && nCount >= 0) {
										try {
											if (results.bDecimal) {
												results.dSum[nInterval] = Double.valueOf(sValue1); //sum
											} else {
												results.lSum[nInterval] = Long.parseLong(sValue1); //sum
											}
											results.nNum[nInterval] = nCount; //num
										} catch (Exception e) {
											Boot.appLog("ConsolidatorFile toConsolidatedResults exception:" + e.getMessage());
										}
									}
								}
							}
						}
					}
				}
			}

			return (ConsolidatedResults[])Util.renderVector(vfields, ConsolidatedResults.class);
	}

	/**
		@return the database field from the fully qualified database field name (e.g. "PingThruput.URL")
	*/	
	private DatabaseField getDatabaseField(String sFullFieldName) {
		int n = sFullFieldName.indexOf('.');
		String sPlugin = (n <= 0)?null:sFullFieldName.substring(0, n);
		String sName = (n <= 0)?null:sFullFieldName.substring(n+1);
		IPlugin plugin = (sPlugin == null)?null:Boot.getPlugins().getPlugin(sPlugin);
		DatabaseField[] fields = (plugin==null)?null:plugin.getAllDatabaseFields();
		for (int i=0; fields != null && i<fields.length; i++) {
			if (fields[i].iname.equals(sName))
				return fields[i];
		}
		return null;
	}

	private boolean isFieldDecimal(DatabaseField dbf) {
		if (dbf == null || dbf.datatype == DatabaseField.DATATYPE_DOUBLE || dbf.datatype == DatabaseField.DATATYPE_FLOAT)
			return true;//decimal!
		else
			return false;
	}
	
	/**
		@return the last date processed in to the consolidated file
	*/
	public long getLastDate() {
		return m_lLastDate;
	}
	
	private long align(long lDate) {
		return lDate - (lDate % m_lInterval);
	}

	/**
		@return list of files that span the specified interval.
	*/
	private File[] getFilesFor(long lDateFrom, long lDateTo, boolean bMustExist) {
		Vector v = new Vector();
		File f = null;
		for (long d=lDateFrom; d <= lDateTo; d+= 86400000L) {
			f = getFileFor(d);
			if (!bMustExist || f.exists())
				v.addElement(f);
		}
		File fTo = getFileFor(lDateTo);
		if (!fTo.equals(f) && (!bMustExist || fTo.exists())) {
			v.addElement(fTo);
		}
		return (File[])Util.renderVector(v, File.class);
	}

	private File getFileFor(long lDate) {
		UTCDate date = new UTCDate(lDate);
		String sFileName = m_nTestSpecId + "." + (1900+date.getYear()) + Util.zfill(date.getMonth() + 1, 2) + Util.zfill(date.getDate(), 2) + "." + getIntervalMins() + ".db"; 
		return new File(getDirectory(), sFileName);
	}
	
	private File getDirectory() {
		return new File(new File(new File(Boot.dbDir(), "consolidated"), "test." + m_nTestSpecId), "" + getIntervalMins());
	}

	private int getKeyForField(String sField) {
		int nKey = m_fields.getKeyFor(sField);
		if (nKey < 0) {
			nKey = m_fields.addEntry(sField);
		}
		return nKey;
	}

	/**
		Deletes all files up to the given date
	*/	
	public void deleteTo(long lDeleteDate) {
		File dir = getDirectory();
		String[] sFiles = dir.list();
		UTCDate date = new UTCDate(lDeleteDate);
		int nDate = (1900+date.getYear())*10000 + (date.getMonth() + 1)*100 + date.getDate();
		for (int i=0;sFiles != null && i<sFiles.length; i++) {
			int p1 = sFiles[i].indexOf('.');
			int p2 = (p1 > 0 && p1 < sFiles[i].length() - 1) ? sFiles[i].indexOf('.', p1+1)	: -1;
			if (p2 > p1) {
				int nThisDate = -1;
				try {
					nThisDate = Integer.parseInt(sFiles[i].substring(p1+1, p2));
				} catch (Exception e) {
					Boot.appLog("ConsolidatorFile deleteTo exception:" + e.getMessage());
				}
				if (nThisDate < nDate) {
					File f = new File(dir, sFiles[i]);
					Boot.appLog("ConsolidatorFile.deleteTo " + i + " " + f.toString());
					f.delete();
				}
			}
		}
	}

}
