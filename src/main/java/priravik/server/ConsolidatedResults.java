/*
 * Holds per-interval counts and sums for one field, over nIntervals buckets of length lInterval
 * starting at lFrom; only one of dSum or lSum is allocated, chosen by bDecimal.
 */
package priravik.server;

public class ConsolidatedResults
{
public String field;
public int[] nNum;
public double[] dSum;
public long[] lSum;
public long lFrom;
public long lInterval;
public int nIntervals;
public boolean bDecimal;


public ConsolidatedResults(long lFrom, long lInterval, int nIntervals, String field, boolean bDecimal)
{
 this.lFrom = lFrom;
 this.lInterval = lInterval;
 this.nIntervals = nIntervals;
 this.field = field;
 this.nNum = new int[nIntervals];
 this.bDecimal = bDecimal;
 if (bDecimal)
  this.dSum = new double[nIntervals];
 else
  this.lSum = new long[nIntervals];
}

}
