/*
 * Draws message text word-wrapped at 400 pixels and reports the size of that wrapping to the
 * layout. paint and minimumSize run the same routine, one drawing and one only measuring, so the
 * reported size matches what is drawn.
 */
package priravik.rta;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.StringTokenizer;

class MessageBoxPanel extends Panel
{
	final MessageBox box;
	private String m_text;
	private Font m_font = new Font("Helvetica", Font.PLAIN, 11);
	
	MessageBoxPanel(MessageBox box, String text)
	{
		super();
		this.box = box;
		m_text = text;
	}

    public void paint(Graphics gfx)
	{
		drawWrappedText(gfx, m_text, 400);
	}

	//
	// Word-wraps the input string at wrapWidth. If g is non-null the text is drawn,
	// otherwise it is only measured. Returns the Dimension of the wrapped text.
	//
	private Dimension drawWrappedText(Graphics g, String in, int wrapWidth)
	{
		// Metrics come from the toolkit for m_font rather than from g, so measuring works before
		// the panel has any graphics.
		FontMetrics fm = getFontMetrics();

		if (g != null)
		{
			g.setFont(m_font);
		}
		int spaceWidth = fm.stringWidth(" ");
		int currWidth = 0;
		int top = fm.getAscent();
		int maxWidth = 0;
		int incrWidth;
		StringTokenizer st = new StringTokenizer(in, " ");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			incrWidth = fm.stringWidth(token);
			// A word never wraps at the start of a line, so one wider than wrapWidth overflows
			// instead; with a line at 390 pixels, a 4-pixel space and a 20-pixel word exceed 400
			// and move down. Only spaces split words.
			if (currWidth > 0)
			{
				if (currWidth + spaceWidth + incrWidth > wrapWidth)
				{
					top += fm.getHeight(); // CR
					currWidth = 0; // Start at left margin
				}
			}
			if (g != null)
				g.drawString(token, currWidth + (currWidth == 0 ? 0 : spaceWidth), top);
			currWidth += (currWidth == 0 ? 0 : spaceWidth) + incrWidth;
			maxWidth = Math.max(maxWidth, currWidth);
		}
		return new Dimension(maxWidth, top + fm.getDescent());
	}
	
	private FontMetrics getFontMetrics()
	{
		return getToolkit().getFontMetrics(m_font);
	}
	
	public Dimension minimumSize()
	{
		return drawWrappedText(null, m_text, 400);
	}
	
	public Dimension preferredSize()
	{
		return minimumSize();
	}
}
