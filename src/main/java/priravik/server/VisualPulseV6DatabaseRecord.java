/*
 * Parses one tab-separated text line into the public fields of a reusable record. The fields are
 * type, ip, begin time, duration and three counters, then, for type 5, six metric values and an
 * optional trailing name and alias. Any failure is logged, and parse returns false, leaving the
 * fields partly updated.
 */
package priravik.server;

import com.pelvetro.plot.MetricTime;

import java.util.StringTokenizer;

public class VisualPulseV6DatabaseRecord {
	
	// Tab separated record: rectype, ip, begin time, seconds, ms, num, err,
	// then for rectype 5 six metric values, optionally followed by ...=name=alias
	public long mBT;
	public long mET;
	public int ms;
	public int num;
	public int err;
	public String ip, name, alias;
	public int rectype;
	private static char sep='\t';
	public String line;
	public float[] m_snmpmetrics = new float[6];
	
	public boolean parse(String iLine) {
		try {
			if (iLine== null || iLine.length() < 2) return false;
			// Guarantee a record type field at the beginning
			line = iLine;
			int tabpos = line.indexOf(sep);
			if (tabpos > 3) {
				line = "0\t" + line;
				tabpos = 1;
			}
				
			rectype = Integer.parseInt(line.substring(0, tabpos));
			int tabpos2 = line.indexOf(sep, tabpos+1);
			ip = line.substring(tabpos+1, tabpos2);
			int tabpos3 = line.indexOf(sep, tabpos2+1);
			mBT = new MetricTime(line.substring(tabpos2+1, tabpos3)).getTime();
			int tabpos4 = line.indexOf(sep, tabpos3+1);
			int secs = Integer.parseInt(line.substring(tabpos3+1, tabpos4));
			// The end time is the begin time plus the seconds field in milliseconds; for example,
			// 30 seconds adds 30000.
			mET = mBT+(long)secs*1000L;
			int tabpos5 = line.indexOf(sep, tabpos4+1);
			ms = Integer.parseInt(line.substring(tabpos4+1, tabpos5));
			int tabpos6 = line.indexOf(sep, tabpos5+1);
			num = Integer.parseInt(line.substring(tabpos5+1, tabpos6));
			int tabpos7 = line.indexOf(sep, tabpos6+1);
			// The error count may be the final field with no tab after it.
			if (tabpos7 == -1) err = Integer.parseInt(line.substring(tabpos6+1));
			else err = Integer.parseInt(line.substring(tabpos6+1, tabpos7));
			// data appears on the end of "line", at position "tabpos7".
			if (rectype == 5) {
				StringTokenizer st = new StringTokenizer(line.substring(tabpos7+1), "" + sep);
				for (int i = 0; i < m_snmpmetrics.length; i++) {
					// Fewer than six tokens makes nextToken throw, so parse returns false.
					m_snmpmetrics[i] = Float.valueOf(st.nextToken());
				}
			}

			// The first '=' anywhere in the line starts the name, and the next '=' splits it from
			// the alias: "...=srv1=web" gives name "srv1" and alias "web". A lone '=' gives index
			// -1, the substring throws, and parse fails.
			int equals = line.indexOf("=");
			if (equals > -1) {
				String rest = line.substring(equals + 1);
				equals = rest.indexOf("=");
				name = rest.substring(0, equals);
				alias = rest.substring(equals + 1, rest.length());
			}
			
			return true;
		}
		catch (Exception e) {
			Boot.appLog("VisualPulseV6DatabaseRecord.parse() iLine le="+(iLine==null ? "null" : String.valueOf(iLine.length()))+" exception:" + e.getMessage());
			return false;
		}
	}
	
}
