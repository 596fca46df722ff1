package com.pelvetro.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Properties;

/**
*	PrintFrame remembers the PrintJob for every PrintGraphics allocated.
*	<li> you can obtain the PrintJob for the PrintGraphics
*	<li> also, provides static convenience routines to print the children of a component to the printer
*	<li> <i>TODO</i> need to provide some way of printing just a small section of the component
*	@see java.awt.Component 
*/
public class PrintFrame {
	
	/**
	*	the print job information
	*/
	static private Hashtable g_pj = new Hashtable();

	
	/**
	*	cache canPrint
	*/
	private static boolean g_bInitialized = false,
						   g_bCanPrint = false;

	
	/**
	*	none of this
	*/
	private PrintFrame() {
	}
	
	
	/**
	*	validate this JDK supports PrintGraphics
	*/
	public static boolean canPrint() {
		if (!g_bInitialized) {
			try {
				g_bCanPrint = Class.forName("java.awt.PrintGraphics") != null;
			} catch (Throwable e) {
			}
			g_bInitialized = true;
		}
		return g_bCanPrint;
	}
	
	
	/**
	*	get the PrintJob for the PrintGraphics passed in
	*/
	private static PrintJob getPrintJob( Graphics g) {
		return (PrintJob)g_pj.get( g);
	}
	
	
	/**
	*	returns if the graphic passed in represents a PrintGraphics device
	*/
	public static boolean isPrinter( Graphics g) {
		try {
			return canPrint() && g instanceof PrintGraphics;
		} catch (Throwable T) {
			System.out.println("isPrinter:" + T);
			return false;
		}

	}
	
	
	private static final int MARGIN = 5;
	
	
	/**
	*	paint heading
	*	@param String text to plot as heading
	*/
	public static int paintHeading( Graphics g, String heading) {
		PrintJob		pj = PrintFrame.getPrintJob( g);
		if (pj != null) {
			Dimension		dim = pj.getPageDimension();
			FontMetrics		fm = g.getFontMetrics();
			int				w = fm.stringWidth( heading),
							x = Math.max( 0, (dim.width - w) / 2),
							y = fm.getAscent();
			if (x > MARGIN) {
				g.setColor( Color.lightGray);
				g.fillRect( 0, y / 2, x - MARGIN, 2);
				g.fillRect( x + w + MARGIN, y / 2, x - MARGIN, 2);
			}
			g.setColor( Color.black);
			g.drawString( heading, x, y);
			return fm.getHeight();
		}
		return 0;
	}
	
	
	/**
	*	print the components of requested component
	*	@param Frame parent
	*	@param Component comp to print
	*	@param String heading to print as title of the print job
	*/
	public static void print( Frame f, Component comp, String heading) {
		Toolkit			tk = f.getToolkit();
		PrintJob		pj = tk.getPrintJob( f, heading, new Properties());
		if (pj == null)
			// Clicking the CANCEL button of the Print Dialog ends up here.
			return;
		Graphics		g = pj.getGraphics();
		g_pj.put( g, pj);
		try {
			comp.printAll( g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		g_pj.remove( g);
		g.dispose();
		pj.end();
	}
}
