/*
 * Counts recent hits. hit stores each hit as whole seconds since class load, in an array that
 * grows by 10 slots. getHitsSince counts the stored times later than a given moment.
 */
package priravik.server;


public class HitLog
{
  private static final int INCREMENT = 10;
  private static final long START_TIME = System.currentTimeMillis();
  private int[] m_nHitTimes;
  private int m_nHits;


  public synchronized void hit()
  {
    if (m_nHitTimes == null || m_nHits >= m_nHitTimes.length)
    {
      int[] nNewHitTimes = new int[(m_nHitTimes==null?0:m_nHitTimes.length) + INCREMENT];

      if (m_nHitTimes != null)
        System.arraycopy(m_nHitTimes, 0, nNewHitTimes, 0, m_nHits);

      m_nHitTimes = nNewHitTimes;
    }

    m_nHitTimes[m_nHits] = (int)((System.currentTimeMillis() - START_TIME) / 1000);

    m_nHits++;
  }


  public int getHitsSince(long timeInMilliseconds)
  {
    timeInMilliseconds = (timeInMilliseconds>=START_TIME?(timeInMilliseconds-START_TIME)/1000:0);

    int hits = 0;

    // Stops at the first time not after the cutoff, so times must be in order. Hits at 5, 12 and
    // 30 s, queried from 12 s, give 1.
    for (int i=m_nHits-1; m_nHitTimes != null && i>=0 && m_nHitTimes[i]>timeInMilliseconds; i--, hits++)
      ;

    return hits;
  }
}
