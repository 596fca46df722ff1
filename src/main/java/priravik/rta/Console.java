/*
 * Captures everything written to System.out and System.err. The constructor swaps both for
 * buffered, auto-flushing streams over ConsoleOutputStream, which pass lines to println. println
 * appends each line to every StringBuffer registered through addLog and keeps the last 300 lines
 * in a ring buffer read by getLogLines. m_logs is the lock for both.
 */
package priravik.rta;

import java.io.BufferedOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class Console
{
    public static final int MAXLINES = 300;
    
    private Vector m_logs = new Vector();
    private ConsoleOutputStream m_cout, m_cerr;
    private String   m_lines[] = new String[MAXLINES];
    private int      m_lineOn = 0;

    public Console()
    {
        // The original streams are handed to ConsoleOutputStream before they are replaced.
        m_cout = new ConsoleOutputStream(this, System.out);
        m_cerr = new ConsoleOutputStream(this, System.err);
        setSystemOutErr(new PrintStream(new BufferedOutputStream(m_cout, 4096), true), new PrintStream(new BufferedOutputStream(m_cerr, 4096), true));
    }

    public void println(ConsoleOutputStream co, String str) {
        synchronized(m_logs) {
            StringBuffer sb;
            // Each registered buffer gets the line plus CRLF; the append sits in the loop's update
            // clause, after the element is fetched.
            for(Enumeration enumeration = m_logs.elements(); enumeration.hasMoreElements(); sb.append(str + "\r\n"))
                sb = (StringBuffer) enumeration.nextElement();

            m_lines[m_lineOn] = str;
            // Wraps at MAXLINES, overwriting the oldest line.
            m_lineOn = (m_lineOn + 1) % MAXLINES;
        }
    }

    public String[] getLogLines() {
        synchronized(m_logs) {
            // Once the ring buffer has wrapped, the oldest line is at m_lineOn
            int on = m_lineOn;
            String  lines[] = null;
            // A filled slot at m_lineOn means the buffer has wrapped: after 305 lines, m_lineOn is
            // 5 and the copy runs from slot 5 round to slot 4. Before wrapping, for example after
            // 5 lines, only slots 0 to 4 are returned.
            if(on < MAXLINES  &&  m_lines[on] != null) {
                lines = new String[MAXLINES];
                for(int i = 0; i < lines.length; i++)
                    lines[i] = m_lines[(on + i) % MAXLINES];
            } else {
                lines = new String[m_lineOn];
                for(int i = 0; i < lines.length; i++)
                    lines[i] = m_lines[i];
            }
            return(lines);
        }
    }

    public void addLog(StringBuffer sb) {
        synchronized(m_logs) {
            m_logs.add(sb);
        }
    }

    public void removeLog(StringBuffer sb) {
        synchronized(m_logs) {
            m_logs.remove(sb);
        }
    }

    private void setSystemOutErr(PrintStream ps, PrintStream ps1) {
        System.setOut(ps);
        System.setErr(ps1);
    }
}
