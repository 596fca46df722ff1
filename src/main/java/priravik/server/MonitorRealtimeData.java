package priravik.server;

import com.pelvetro.util.U;

import java.text.NumberFormat;

public class MonitorRealtimeData 
{
    private static final int GROW = 30;
    private long m_time[] = new long[GROW];
    private int m_type[] = new int[GROW];
    private long m_ttime[] = new long[GROW]; // lTime
    private long m_tip[] = new long[GROW]; // lIP
    private float m_floatnums[][] = new float[GROW][MAXFLOAT];
    private int m_num = 0;
    private String m_name = null;
    public static final int MAXFLOAT = 50;
    private String m_instance = null;
    private int m_testspec = 0;
    private NumberFormat nf = NumberFormat.getInstance();

    // number of metrics output per data type
    private int nMetrics[] =
    {
        2,
        2,
        7,
        2,
        2,
        8,
        6,
        2,
        8,
        7,
        9
    };

    public MonitorRealtimeData()
	{
        ClearIPtable(0);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);
	}
	
    public MonitorRealtimeData(String name, String spec)
    {
        ClearIPtable(0);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);
        m_name = name+"-"+spec;
        m_instance = name;
        try
        {
            int test = Integer.parseInt(spec);
            m_testspec = test;
        }
        catch(Exception ex)
        { // swallow
        }
    }

    public String getName()
    {
        return m_name;
    }
    

    public String getInstance()
    {
        return m_instance;
    }

    public int getTestspec()
    {
        return m_testspec;
    }

    public synchronized void add(long time, int type, String name, float[] nums)
    {
        m_name = name;
        if(m_time.length != m_type.length)
        {
            Boot.appLog("RD.add array size inbalence for "+name+" m_time.length="+m_time.length+" m_type.length="+m_type.length, false);
            m_time = new long[GROW]; 
            m_type = new int[GROW]; 
            m_floatnums = new float[GROW][MAXFLOAT];
            m_num = 0;
        }
        int nMax = m_time.length;
        if((m_num >= nMax) && (nMax > INI.getValue("nDisplayEntries", 100)))
        { // delete those over 5 minutes old
            trim();
        }
        if(m_num >= nMax)
        {       // expand arrays by GROW
            nMax += GROW;
            m_time = U.resize(m_time, nMax);
            m_type = U.resize(m_type, nMax);
            m_floatnums = U.resize(m_floatnums, nMax, MAXFLOAT);
        }
        // enter the data
        int nPos = findAddLoc(time, type); 
        int nMove = m_num - nPos; // move the rest up
        if(nMove > 0)
        {
            System.arraycopy(m_time, nPos,  m_time, nPos+1, nMove);
            System.arraycopy(m_type, nPos,  m_type, nPos+1, nMove);
            System.arraycopy(m_floatnums, nPos,  m_floatnums, nPos+1, nMove);
        }
        m_time[nPos] = time;
        m_type[nPos] = type;
        if(m_floatnums.length < m_time.length)
            m_floatnums = U.resize(m_floatnums, m_time.length, MAXFLOAT);
        m_floatnums[nPos] = (nums == null) ? new float[MAXFLOAT] : nums;
        m_num ++;
    }

    public void ClearIPtable(int nOffset)
    { // clears the IP Lookup for traceroutes
        for(int i=nOffset; i< m_tip.length; i++)
            m_ttime[i] = m_tip[i] = 0;
    }

    private synchronized int findAddLoc(long time, int type)
    {
        int nLast = m_num;
        while((nLast >= 1) && (time < m_time[nLast-1]))
            nLast --;
        return nLast;
    }

    public synchronized String[] getDataSince(long lLookFor)
    {
        StringBuffer sb = new StringBuffer();
        int nHits = 0;
        for(int i=0; i< m_num; i++)
        {
            if(m_time[i] > lLookFor)
                nHits ++;
        }
        if(nHits > 0)
        {
            String list[] = new String[nHits];
            // now output it
            nHits = 0;
            for(int i=0; i< m_num; i++)
            {
                if(m_time[i] > lLookFor)
                {
                    int type = m_type[i];
                    sb.append(m_time[i]+","+getName()+","+type);
                    for(int z=0; z< nMetrics[type]; z++)
                        sb.append(","+nf.format(m_floatnums[i][z]));
                    sb.append("\r\n");
                    list[nHits ++] = sb.toString();
                    sb.setLength(0);
                }
            }
            return list;
        }
        return null;
    }

    public synchronized float[] getTotals(long time0, long time1)
    {
        int cnt = 0;
        float totals[] = new float[MAXFLOAT];
        float avg[] = new float[MAXFLOAT];
        for(int i=0; i< m_num; i++)
        {
            long iTime = m_time[i];
            if((iTime >= time0) && (iTime < time1))
            {
                int nValue = (int) m_floatnums[i][0];
                if(nValue != -1)
                { // exclude all timeouts
                    cnt ++;
                    for(int z=0; z< nMetrics[m_type[i]]; z++)
                        totals[z] += m_floatnums[i][z];
                }
            }
        }
        // now average them
        if(cnt > 0)
        {
            for(int i=0; i< MAXFLOAT; i++)
                avg[i] = totals[i] / cnt;
        }
        return cnt > 0 ? avg : null;
    }

    public int getGoodEntries()
    {
    	int nMax = 0;
        for(int i=0; i< m_num; i++)
        {
            long iTime = m_time[i];
            if(iTime != 0)
            { // good bytes only - may contain timeouts
                nMax ++;
            }
        }
        return nMax;
    }

    public float[] getRouter(int nMax, int nMetric)
    {
        float nums[] = new float[nMax];
        int cnt = 0;
        for(int i=0; i< m_num; i++)
        {
            long iTime = m_time[i];
            if(iTime != 0)
            { // good bytes only
                nums[(cnt < nMax) ? cnt : (nMax-1)] = m_floatnums[i][nMetric];
                cnt ++;
            }
        }
        return nums;
    }

    public long[] getTime(int nMax)
    {
        long times[] = new long[nMax];
        int cnt = 0;
        for(int i=0; i< m_num; i++)
        {
            long iTime = m_time[i];
            if(iTime != 0)
            { // good bytes only
                times[(cnt < nMax) ? cnt : (nMax-1)] = m_time[i];
                cnt ++;
            }
        }
        return times;
    }

    public int[] getType(int nMax)
    {
        int types[] = new int[nMax];
        int cnt = 0;
        for(int i=0; i< m_num; i++)
        {
            long iTime = m_time[i];
            if(iTime != 0)
            { // good bytes only
                types[(cnt < nMax) ? cnt : (nMax-1)] = m_type[i];
                cnt ++;
            }
        }
        return types;
    }

    public synchronized int size()
    {
        return m_num;
    }

    private int sizeArrays()
    { // used for debugging only to confirm the trimming
    	int nSize = 0;
    	for(int i=0; i< m_floatnums.length; i++)
    		nSize = m_floatnums[i].length;
       	return (m_time.length + m_type.length + m_ttime.length + m_tip.length + nSize);
    }
    
    private synchronized void trim()
    { // called from add() when array size exceeds
        long lTop = System.currentTimeMillis() - (((long)INI.getValue("nArchiveMin", 5)) * 60 * 1000);
        int nPos = m_num-1;
        int nFrom = sizeArrays();
        while((nPos > 0) && (lTop <= m_time[nPos]))
            nPos --;
        // now trim it
        if((nPos > GROW)  && (nPos < m_num))
        { // drop the oldest GROW entries
            System.arraycopy(m_time, GROW,  m_time, 0, m_num-GROW);
            System.arraycopy(m_type, GROW,  m_type, 0, m_num-GROW);
            System.arraycopy(m_floatnums, GROW,  m_floatnums, 0, m_num-GROW);
            m_num -= GROW;
        }
        Boot.appLog("MonitorRealtimeData.trim for "+getName()+" nPos="+nPos+" size was="+nFrom+" now="+sizeArrays(), false);
    }
}
