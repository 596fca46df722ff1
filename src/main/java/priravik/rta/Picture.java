/*
 * Loads an image file from the resource directory and paints it at its natural size. The
 * constructor blocks on a MediaTracker until loading ends, so the size is known before layout; an
 * unknown width or height is reported as 1.
 */
package priravik.rta;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;

public class Picture extends Component
{
	private Image m_img;
	
	
    public Picture(String name)
    {
    	m_img = getToolkit().getImage(new File(Boot.resDir(), name).toString());
    	MediaTracker mt = new MediaTracker(this);
    	mt.addImage(m_img, 1);
    	try
    	{
    		mt.waitForAll();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    public void paint(Graphics g)
    {
    	g.drawImage(m_img, 0, 0, null);
    }
    
    public Dimension minimumSize()
    {
    	int imw = m_img.getWidth(null);
    	int imh = m_img.getHeight(null);
		return new Dimension((imw == -1) ? 1 : imw, (imh == -1) ? 1 : imh);
    }

    public Dimension preferredSize()
    {
    	return minimumSize();
    }
}
