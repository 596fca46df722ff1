/*
 * Collects bytes into a line buffer and, at each CR or LF, sends the finished line to the Console
 * and, while forwarding is on, also prints it to the stream given at construction.
 */
package priravik.rta;

import java.io.OutputStream;
import java.io.PrintStream;

public class ConsoleOutputStream extends OutputStream
{
	private StringBuffer	  m_sb;
	private Console			  m_console;
	private int				  m_prev;
	private PrintStream		  m_prevout;
	private boolean			  m_bForward;
	
	public ConsoleOutputStream(Console console, PrintStream prevStream)
	{
	    m_bForward	 = true;
        m_sb		 = new StringBuffer();
		m_console	 = console;
		m_prevout	 = prevStream;
	}
		
	public void prev(String s)
	{
		m_prevout.println(s);
	}
		
	public void setForward(boolean bForward)
	{
		m_bForward = bForward;
	}

	public synchronized void write(int ch)
	{
		ch &= 0xff;
			
		if (ch == 0x0d || ch == 0x0a)
		{
			// An LF whose preceding line-end character was a CR ends no line, so a CRLF pair
			// flushes the buffer only once.
			if (ch != 0x0d && m_prev == 0x0d)
			{}
			else
			{
				String s = m_sb.toString();
				if (m_bForward)											// copy to old
					m_prevout.println(s);
				m_console.println(this, s);				// print to console
				m_sb.setLength(0);
			}
            m_prev = ch;
		}
		else m_sb.append((char)ch);
	}		
}
