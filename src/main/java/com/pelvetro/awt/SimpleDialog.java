package com.pelvetro.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;

/**
*	SimpleDialog just makes a dialog stuck to the main program's frame window
*/

public class SimpleDialog extends Dialog {
	
	/**
	*	default instance variables
	*/
	public Button		iOK;
	
	
	private Object		m_ret;
			
	
	/**
	*	SimpleDialog constructor
	*/
	public SimpleDialog (Frame parent, String heading) {
		super( parent, heading, true);
		
		/* button defaults */
		iOK = new Button("OK");
		m_ret = null;
		
		/* defaults */
		setBackground(new Color(224, 224, 224));
		setForeground(Color.black);
	}
	
	
	/**
	*	react the button events
	*/
	public boolean action( Event evt, Object arg) {
		if (evt.target == iOK) {
			 doOK();
		}
		return super.action( evt, arg);
	}
	
	
	/**
	*	center the dialog based on the passed in location
	*/
	public void center( Point pt) {
		if (pt != null)
			center( pt, new Point( 50, 50));
	}
	
	
	/**
	*	center the dialog based on the passed in location
	*/
	public void center( Point pt, Point percent) {
		Dimension		dim = getToolkit().getScreenSize();
		Dimension		dim2 = size();
		move( Math.max(0, Math.min( dim.width - dim2.width, pt.x - (dim2.width * (percent.x)) / 100)),
				Math.max(0, Math.min( dim.height - dim2.height, pt.y - (dim2.height * (percent.y)) / 100)));
	}
	
	
	/**
	*	center this dialog over the whole screen
	*/
	public void centerOnScreen() {
		Dimension		dim = getToolkit().getScreenSize();
		move( (dim.width - size().width) / 2, (dim.height - size().height) / 2);
	}
	
	
	/**
	*	center this dialog over the parent
	*/
	public void centerOverParent() {
		Frame			parent = (Frame)getParent();
		Dimension		dim = parent.getSize();
		Point			pt = parent.getLocation();
		Point			org = new Point( pt.x + dim.width / 2, pt.y + dim.height / 2);
		center( org);
	}
	
	
	/**
	*	we got a kill event, now destroy the window 
	*	return true
	*/
	public boolean destroyWindow() {
		dispose();
		return true;		// destroy
	}
	
	
	/**
	*	developers override me
	*	
	*/
	public boolean doOK() {
		return true;		// OK to kill the dialog
	}
	
	
	/**
	*	go ahead and show the dialog
	*	return the object set via setReturn or null
	*/ 
	public Object go() {
		show();
		return m_ret;
	}
	
	
	/**
	*	destroy the window on a window destroy event
	*/
	public boolean handleEvent( Event evt) {
		int eid = evt.id;
		switch (eid) {
			case Event.WINDOW_DESTROY:
				return destroyWindow();
		}
		return super.handleEvent( evt);
	}
	
	
	/**
	*	key up event
	*	- escape closes the window
	*/
	public boolean keyUp( Event evt, int ch) {
		if (ch == Event.ESCAPE)
			destroyWindow();
		return super.keyUp( evt, ch);
	}

	
	/**
	*	set the object returned by go
	*/
	public void setReturn(Object ret) {
		m_ret = ret;
	}
}
