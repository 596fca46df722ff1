/*
 * Wraps one component in a titled section: the component fills the panel inside the given insets,
 * and paint draws the name as a bold heading followed by an etched horizontal rule.
 */
package com.pelvetro.awt;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

public class SectionPanel extends Panel {

	private String 	m_name;
	int 			m_nX;

	
	public SectionPanel(String name, Container c) {
		this( name, c, new Insets( 20, 10, 10, 10));
	}
	
		
	public SectionPanel(String name, Container c, Insets ins) {
		m_name = name;
		setLayout( new GridBagLayout());
		GridBagConstraints 	gc = new GridBagConstraints();
		gc.insets = ins;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		// The heading starts 10 pixels left of the content's left inset, never below 0; the
		// default left inset of 10 gives x 0, and 25 gives 15.
		m_nX = Math.max(0, ins.left - 10);
		add(c, gc);
	}
	
	
	public void paint(Graphics g) {
		super.paint(g);
		
		Font fo = g.getFont();
		g.setFont( new Font(fo.getName(), Font.BOLD, fo.getSize()));
		int w = g.getFontMetrics().stringWidth( m_name);
		g.setColor( Color.black);
		g.drawString( m_name, m_nX, 12);
		g.setColor( Color.darkGray);
		g.drawLine( 5 + w + m_nX, 7, size().width - 2, 7);
		g.setColor( Color.white);
		g.drawLine( 5 + w + m_nX, 8, size().width - 2, 8);
	}
}
