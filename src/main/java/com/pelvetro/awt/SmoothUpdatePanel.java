/*
 * Double-buffers subclass drawing: update goes straight to paint, which either renders smoothPaint
 * into a reused offscreen image sized to the clip and copies it out, or draws directly. With
 * auto-smooth set, buffering needs the mouse inside, a drag, or the focus flag; printer graphics
 * are drawn directly on white.
 */
package com.pelvetro.awt;

import com.pelvetro.util.BugBug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public abstract class SmoothUpdatePanel extends MyPanel {

	private boolean			m_bFocused;
	private Image			m_img;
	private Dimension		m_dimImg = new Dimension();
	private boolean			m_bPainted = true;
	private boolean bAutoSmooth;
	private long m_lPaintOn = 0;
	
	
	public boolean isFocused() {
		return m_bFocused;
	}
	
	
	public void paint( Graphics g) {
		m_bPainted = true;
		try {
			boolean bOn = !bAutoSmooth || isMouseIn() || isMouseDrag();
			bOn = bOn ? bOn : m_bFocused;
			boolean bPrint = false;
			Dimension dim = size();
			if (bOn && !(bPrint = isPrinter(g))) {
				Rectangle clip = g.getClipRect();
				if (clip != null)
					clip = clip.intersection( new Rectangle(0, 0, dim.width, dim.height));
				int x = clip != null ? clip.x : 0;
				int y = clip != null ? clip.y : 0;
				int width = clip != null ? clip.width : dim.width;
				int height = clip != null ? clip.height : dim.height;
					Dimension dimSize = new Dimension( Math.max(width, 1), Math.max(height, 1));
				// The buffer only grows: it is recreated when the clip exceeds it in either
				// dimension, and smaller clips reuse the larger image.
				if (m_dimImg.width < dimSize.width || m_dimImg.height < dimSize.height) {
					if (m_img != null) {
						m_img.getGraphics().dispose();
						m_img.flush();
					}
					m_img = createImage( Math.max(width, 1), Math.max(height, 1));
					m_dimImg = dimSize;
				}
				Graphics gr = m_img.getGraphics();
				gr.setClip( 0, 0, width, height);
				// Shifting by the clip origin lets smoothPaint draw in panel coordinates while
				// landing at the image origin; a clip at (40,30) puts panel point (40,30) at image
				// (0,0).
				gr.translate( -x, -y);
				gr.setColor( getBackground());
				gr.fillRect( 0, 0, dim.width, dim.height);
				gr.setColor(getForeground());
				smoothPaint( gr);

				g.drawImage( m_img, x, y, width + x, height + y, 0, 0, width, height, null);
				gr.dispose();
				BugBug.imageWork( width, height);

			}else {
				g.setColor(bPrint ? Color.white : getBackground());
				g.fillRect( 0, 0, dim.width, dim.height);
				g.setColor(getForeground());
				smoothPaint( g);
			}

		}catch (Exception e) {
			g.setColor( Color.black);
			g.drawString("Exception: " + e, 0, 20);
			e.printStackTrace();
		}
		super.paint(g);
	}

	
	public void setAutoSmooth() {
		bAutoSmooth = true;
	}
	
	
	public void setFocused(boolean bFocused) {
		m_bFocused = bFocused;
	}

	
	public abstract void smoothPaint(Graphics g);
	
	
	/**
	 * Skipping the default clear avoids flicker, since paint fills the background itself.
	 */
	public void update(Graphics graphics) {
		paint( graphics );
	}

}
