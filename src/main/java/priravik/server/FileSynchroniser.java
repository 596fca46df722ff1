package priravik.server;

import java.util.Vector;

/**
 * Provides functionality for determining changes between
 * text files. 
 *
 */
public class FileSynchroniser
{
	/**
	 * Applies the changes supplied in the summary to the source text.
	 * 
	 */		
	public static String applyChanges(String sSrc, String[] asSummary)
	{
		if (asSummary == null || asSummary.length == 0)
			return sSrc;
									
		int 				nSrcPos		 = 0;
		int 				nSummaryPos	 = 0;
		int 				nCurrentLine = 0;
		FileSynchroniserChange change 		 = null;
		StringBuffer		sb			 = new StringBuffer();
		
		while (change == null && nSummaryPos < asSummary.length)
			change = getChange(asSummary[nSummaryPos++]);
					
		int[] anLine = null;										
		
		while ((anLine = nextLine(sSrc, nSrcPos)) != null)
		{
			boolean bAdd = false;
			
			while (change != null && change.nLineNumber == nCurrentLine)
			{
				if (change.bAdd)
					sb.append(change.newline).append("\r\n");
				else
				{
					bAdd = true;
				}
				
				change = null;
				
				while (change == null && nSummaryPos < asSummary.length)
					change = getChange(asSummary[nSummaryPos++]);
			}
							
			nSrcPos = anLine[1];
			
			if (!bAdd)
				sb.append(sSrc.substring(anLine[0], anLine[1])).append("\r\n");
				
			nCurrentLine++;
		}
		
		while (change != null)
		{
			if (change.bAdd && change.nLineNumber >= nCurrentLine && change.newline != null)
				sb.append(change.newline).append("\r\n");
			
			change = null;
			
			while (change == null && nSummaryPos < asSummary.length)
				change = getChange(asSummary[nSummaryPos++]);
		}
		
		return sb.toString();
	}
	
	/*
	 * Returns a representation of a summary line change.
	 */
	private static FileSynchroniserChange getChange(String sLine)
	{
		String s = (sLine == null ? null : sLine.trim());
				
		FileSynchroniserChange change = new FileSynchroniserChange();
		
		int    nPos  = (s == null ? -1 : s.indexOf(':'));
			
			change.bAdd = (s == null ? false : s.startsWith("+"));
			change.nLineNumber = (s == null ? -1 : Util.parseInt(s.substring(1, nPos > 1 ? nPos : s.length()), -1));
			change.newline = (nPos > 0 ? sLine.substring(sLine.indexOf(':')+1) : null);		
			
			return (change.nLineNumber < 0 ? null : change);		
	}
	
	/**
	 * Returns a summary of changes required to be
	 * applied to old in order to generate new.
	 * 
	 */		
	public static String[] getChanges(String old, String newTxt)
	{
		Vector v = new Vector();
				
		int  nOldPos = 0;
		int  nNewPos = 0;
		int  nLine   = 0;
		
		while (true)
		{
			int[]  nOld  = nextLine(old, nOldPos);
			int[]  nNew  = nextLine(newTxt, nNewPos);		
			String sOld  = (nOld == null ? null : old.substring(nOld[0], nOld[1]));
			String sNew  = (nNew == null ? null : newTxt.substring(nNew[0], nNew[1]));			
				
			if (sNew == null && sOld == null)
				break;
			else			
			if (sNew == null)
			{
				v.addElement("-" + nLine++);
				
				nOldPos		 = nOld[1];
			}
			else
			if (sOld == null)
			{
				v.addElement("+" + nLine + ":" + sNew);
				
				nNewPos		 = nNew[1];
			}
			else
			if (sNew.equals(sOld))
			{
				nOldPos		 = nOld[1];
				nNewPos		 = nNew[1];
				
				nLine++;
			}
			else
			if (findLine(old, nOldPos, sNew) >= 0)
			{
				while (!sNew.equals(sOld))
				{
					v.addElement("-" + nLine++);
					
					nOldPos		 = nOld[1];
					nOld		 = nextLine(old, nOldPos);
					sOld 		 = old.substring(nOld[0], nOld[1]);
				}
			}				
			else
			{
				v.addElement("+" + nLine + ":" + sNew);
				
				nNewPos		 = nNew[1];
			}				
		}
		
		return (String[])Util.renderVector(v, String.class);
	}
	
	/**
	 * Calculates a checksum of text data, treating any run of
	 * line breaks as a single '\n'.
	 * 
	 */		
	public static int calculateChecksum(char[] acData)
	{
		int     nLen       = acData.length;
		int 	nSum16_a   = 0xFFFF;
		int	  	nSum16_b   = 0xFFFF;
		final int nTLEN	   = 360;
		int 	nTLen		 = 0;
		int 	nPos  	     = 0;
		boolean bLastWasCR = false;
	
		while (nLen != 0)
		{		
			nTLen = (nLen > nTLEN ? nTLEN : nLen);
			nLen -= nTLen;
	
			do
			{
				while (nPos < acData.length && bLastWasCR && (acData[nPos] == '\r' || acData[nPos] == '\n'))
					nPos++;
				
				if (nPos < acData.length)
				{
					bLastWasCR = (acData[nPos] == '\r' || acData[nPos] == '\n');
								
					nSum16_a += (bLastWasCR ? '\n' : acData[nPos]);	
					nSum16_b += nSum16_a;
					nPos++;
				}
					
			} while (--nTLen != 0 && nPos < acData.length);
	
			nSum16_a = (nSum16_a & 0xFFFF) + (nSum16_a >> 16);
			nSum16_b = (nSum16_b & 0xFFFF) + (nSum16_b >> 16);
		}
		
		nSum16_b = (nSum16_b & 0xFFFF) + (nSum16_b >> 16);
		
		return (nSum16_b << 16) | ((nSum16_a & 0xFFFF) + (nSum16_a >> 16));
	}

	/**
	 * Gets the next line in the text data.
	 * 
	 */
	private static int[] nextLine(String sData, int nPos)
	{
		int 	  n  = nPos;	 
		int		  nLen = sData.length();
		int 	  nLineStart = -1;
		
		while (n < nLen)
		{
			char c = sData.charAt(n);
			boolean bBreak = (c == '\r' || c == '\n');
			
			if (nLineStart >= 0 && (bBreak || n == nLen-1))
			{
				return new int[]{nLineStart, n + (bBreak ? 0 : 1)};
			}
							
			if (nLineStart < 0 && !bBreak)
				nLineStart = n;		
			
			n++;
		}
			
		return (nLineStart >= 0 ? new int[]{nLineStart, nLen} : null);
	}
	
	/**
	 * Returns the position of a line within a body of text.
	 * 
	 */	
	private static int findLine(String sData, int nPos, String sLine)
	{		
		int n = 0;
		
		while ((n = sData.indexOf(sLine, nPos)) >= 0)
		{
			int nLen = sLine.length();
			char cPre  = (n == 0 ? 0 : sData.charAt(n-1));
			char cPost = (n+nLen >= sData.length() ? 0 : sData.charAt(n+nLen));
			
			if ((n == 0 || cPre == '\r' || cPre == '\n') && (n+nLen >= sData.length() || cPost == '\r' || cPost == '\n'))			
				return n;
			else
				nPos = n+sLine.length();
		}
		
		return -1;
	}	
	
	/**
	 * Represents a change to a line in a text file.
	 *
	 */
	static class FileSynchroniserChange
	{
		public boolean bAdd;		// true to insert newline, false to remove the line
		public int 	   nLineNumber;	// the line number of the (current) change
		public String  newline; 	// new line text (only if add is true)
	}
}
