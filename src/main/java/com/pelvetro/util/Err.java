package com.pelvetro.util;

import java.awt.Event;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
	Window that shows the stack trace of an exception.
*/
public class Err extends Frame
{
	public Err(Exception e) {
		super("Exception report");
		System.out.println("Exception: " + e);
		ByteArrayOutputStream stack = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(stack));
		TextArea ta = new TextArea(stack.toString());
		ta.setEditable(false);
		add("Center", ta);
		pack();
		show();
	}
	/**
		Handle events
		@param evt The event to process.
	*/
	public boolean handleEvent(Event evt)
	{
		switch (evt.id)
		{
		case Event.WINDOW_DESTROY:
			dispose();
			break;
		}
        return true;
	}	
}
