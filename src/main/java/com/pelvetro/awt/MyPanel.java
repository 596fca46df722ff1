package com.pelvetro.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;

/**
*	MyPanel adds some functionality to Panel
*	<li> auto-hooks mouse click event at MyPanel level
*	<li> keeps track of the maximum mouse move distance during drag
*/

public class MyPanel extends Panel {

	private Insets 			m_useInsets = null;
	private Point 			_ptClick = new Point(0, 0);
	private boolean			_bMetaDown,
							_bShiftDown;
	private int				_count;

	private boolean 		_bMouseIn;
	private Point 			_dragOrg;
	private int				_nMaxDragX,
							_nMaxDragY;
	public HitRegions 		ht = new HitRegions();
	private Dimension 		_size = new Dimension();
	private DelayedReshape 	_dres;
	
	
	/**
	*	add a hit region
	*/
	public void add(HitRegion r) {
		ht.add(r);
	}
	
	
	/**
	*	add a hit region and set it offset
	*/
	public void add(HitRegion r, int xOff, int yOff) {
		r.setExtra( xOff, yOff);
		add(r);
	}
	
	
	/**
	*	cancel a delayed reshape
	*/
	public void cancelDelayedReshape() {
		try {
			_dres.cancel();
		}catch (Exception e) {
		}
	}
	
	
	/**
	*	clear all hit regions
	*/
	public void clearHitRegions() {
		ht.reset();
	}
	
	
	/**
	*	disable all of the components in the panel
	*/
	public void disable() {
		int nn = this.countComponents();
   		for (int ii = 0; ii < nn; ii++) {
       		Component comp = this.getComponent(ii);
			comp.disable();
		}
	}
	
	
	/**
	*	draws a rectangle at (x1, y1) with the given width and height
	*/
	public void drawRect(Graphics g, int x1, int y1, int width, int height) {
		g.drawLine(x1, y1, x1 + width, y1);
		g.drawLine(x1 + width, y1, x1 + width, y1 + height);
		g.drawLine(x1 + width, y1 + height, x1, y1 + height);
		g.drawLine(x1, y1 + height, x1, y1);
	}
	
	
	/**
	*	draws a tiled image into the area specified by bounding rectangle
	*/
	public void drawTiledImage(Graphics g, Image img, int x1, int y1, int x2, int y2, double dScale) {
		int 		nWidth = img.getWidth(this),
					nHeight = img.getHeight(this),
					nTileX = (int)(nWidth * dScale),
					nTileY = (int)(nHeight * dScale);
		Image		rImg = null,
					useImg;
		if (dScale != 1.0) {
			rImg = createImage(nTileX, nTileY);
			Graphics	resGrf = rImg.getGraphics();
			resGrf.setColor(this.getBackground());
			resGrf.fillRect(0, 0, nTileX, nTileY);
			resGrf.drawImage(img, 0, 0, nTileX, nTileY, this);
			resGrf.dispose();
		}
		Graphics	grf = g.create();
		grf.clipRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
		if (nWidth != -1 && nHeight != -1) {
			for (int x = x1; x < x2; x += nTileX) {
				for (int y = y1; y < y2; y += nTileY) {
					useImg = rImg != null ? rImg : img;
					grf.drawImage(useImg, x, y, this);
				}
			}
		}
		g.setColor(Color.red);
		g.drawLine(x1 - 1, y1 - 1, x1 - 1, y1 - 1);
		g.drawLine(x2 + 1, y2 + 1, x2 + 1, y2 + 1);

		if (rImg != null)
			rImg.flush();
		System.gc();
	}
	
	
	/**
	*	delayed resize
	*/
	public void dreshape(int x, int y, int w, int h) {
		cancelDelayedReshape();	// DEFECT: consider a queue
		_dres = new DelayedReshape(this, x, y, w, h);
	}
	
	
	/**
	*	enable all of the components in the panel
	*/
	public void enable() {
		int nn = this.countComponents();
   		for (int ii = 0; ii < nn; ii++) {
       		Component comp = this.getComponent(ii);
			comp.enable();
		}
	}
	
	
	/**
	*	enter user-wait mode
	*	<br>NOTE: of limited use in a frame only
	*/	
	public void enterUserWait() {
		try {
			((MyFrame)MyFrame.frameFor(this)).enterUserWait();
		} catch (Exception e) {
			;
		}
    }
    
    
    /**
	*	exit user-wait mode
	*	<br>NOTE: of limited use in a frame only
	*/	
	public void exitUserWait() {
		try {
			((MyFrame)MyFrame.frameFor(this)).exitUserWait();
		} catch (Exception e) {
			;
		}
    }

	
	/**
	*	add a component to MyPanel
	*	<li> minimized form
	*/
	public void gbAdd(Object c, int x, int y) {
		MyGridBagConstraints.gbAdd( this, c, x, y, null);
	}

	
	/**
	*	add a component to MyPanel
	*	<li> basic form
	*/
	public void gbAdd(Object c, int x, int y, String Align) {
		MyGridBagConstraints.gbAdd( this, c, x, y, Align);
	}

	
	/**
	*	add a component to MyPanel
	*	<li> advanced form
	*/
	public void gbAdd(Object c, int x, int y, String Align, String Wgt) {
		MyDialog.gbAdd( this, c, x, y, Align, Wgt);
	}

	
	/**
	*	return expanded app parameter
	*	<br> delegates to MyFrame.getAppParam
	*/
	public String getAppParam(String key) {
		return MyFrame.getAppParam( this, key);
	}
	
	
	/**
	 *	return the DIALOG that is an ancestor of this instance
	 */
	public Dialog getDialog() {
		Component c = this;
		while (c != null) {
        	if (c instanceof Dialog)
            	break;
        	c = c.getParent();
		}
		return (Dialog)c;
	}
		
		
	/**
	*	get the drag origin
	*/
	public Point getDragOrg() {
		return _dragOrg;
	}

	
	/**
	*	return an image
	*	<br> delegates to MyFrame.getImage
	*/
	public Image getImage(String imgName) {
		try {
			return ((MyFrame)MyFrame.frameFor( this)).getImage( imgName);
		}catch (Exception e) {
			System.out.println("MyPanel getImage :" + e);
            e.printStackTrace();
        }
		return null;
	}
	
	
	/**
	*	retrieve an image and make sure it is loaded before returning
	*/
	public Image getImageNow(String imgName) {
		Image img = getImage( imgName);
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		try {
    		mt.waitForAll();
		} catch (Exception e) {
		}

		return img;
	}
	
	
	/**
	*	Sees to finding mouse down, up, enter and exit events
	*/
	public boolean handleEvent( Event evt) {
		int eid = evt.id;
		
		switch (eid) {
		// obtain a MyPanel-level mouse down
		case 501:
			return trapMouseDown( evt);
		case 502:
			return trapMouseUp( evt);
		case 503:
			return trapMouseMove( evt);
		case 504:
			return trapMouseEnter( evt);
		case 505:
			return trapMouseExit( evt);
		case 506:
			return trapMouseDrag( evt);
		
		// events generated by components
		case Event.LIST_SELECT:
			return listSelect( evt);
		case Event.LIST_DESELECT:
			return listDeselect( evt);
		
			
		case Event.SCROLL_LINE_UP:
		case Event.SCROLL_LINE_DOWN:
		case Event.SCROLL_PAGE_UP:
		case Event.SCROLL_PAGE_DOWN:
		case Event.SCROLL_ABSOLUTE:
		return scrollEvent( evt);
		}
		return super.handleEvent( evt);
	}	
	
	
	/**
	*	return a the index of the component else return -1
	*/
	public int indexOf(Component c) {
		int nn = this.countComponents();
		for (int ii = 0; ii < nn; ii++) {
   			Component comp = this.getComponent(ii);
			if (c == comp)
				return ii;
		}
		return -1;
	}
	
	
	/**
	*	returns the insets for this MyPanel
	*/
	public Insets insets() {
		return (m_useInsets != null) ? m_useInsets : super.insets();
	}

	
	/**
	*	was the meta-key down at last mouse down?
	*/
	public boolean isMetaDown() {
		return _bMetaDown;
	}
	
	
	/**
	*	return true if there is a dragging operation in progress else false
	*/
	public boolean isMouseDrag() {
		return _dragOrg != null ? true : false;
	}
	
	
	/**
	 *	return true if the mouse is inside the MyPanel else false
	 */
	public boolean isMouseIn() {
		return _bMouseIn;
	}
	
	
	/**
	*	return true if the graphics passed in is a printer else false
	*/
	public boolean isPrinter(Graphics g) {
		return PrintFrame.isPrinter( g);
	}
	
	
	/**
	*	was the shift-key down at last mouse down?
	*/
	public boolean isShiftDown() {
		return _bShiftDown;
	}
	
	
	/**
	*	processes resized events
	*/
	public void layout() {
		Dimension	d = size();
		if (d.width != _size.width || d.height != _size.height) {
			_size = d;
			repaint();
			resized();
		}
		super.layout();
	}
	
	
	/**
	*	called when a list item gets DESELECTed
	*/
	public boolean listDeselect( Event event) {
		return false;
	}
	
	
	/**
	*	called when a list item gets SELECTed
	*/
	public boolean listSelect( Event event) {
		return false;
	}
	
	
	/**
	*	map a local point to another parent's
	*/
	public Point mapLoc(int x, int y, int up) {
		Point		pt = new Point(x, y);
		Component	parent = this;
		int			count = 0;
		while (parent != null && count < up) {
			pt.x += parent.location().x;
			pt.y += parent.location().y;
			parent = parent.getParent();
			count++;
		}
		return pt;
	}

	
	/**
	 * map a point on an ancestor to this component
	 */
	public Point mapLoc( Component oncomp, int x, int y) {
		Point		pt = new Point( x, y);
		Component	compParent = oncomp;
		while (compParent != null && compParent != this) {
			pt.x += compParent.location().x;
			pt.y += compParent.location().y;
			compParent = compParent.getParent();
		}
		return pt;
	}
	
	
	/**
	*	this static function maps component coordinates to screen coordinates
	*/
	public static Point mapToScreen( Component comp, int x, int y) {
		Point pt = new Point( x, y);
		Component parent = comp;
		while (parent != null) {
			Point loc = parent.location();
			pt.translate( loc.x, loc.y);
			parent = (parent instanceof Dialog) ? null : parent.getParent();
		}
		return pt;
		
	}
	
	
	/**
	*	return the maximum mouse drag distance or return zero for no dragging operation
	*/
	public int maxDrag() {
		return isMouseDrag() ? Math.max( _nMaxDragX, _nMaxDragY) : 0;
	}
	
	
	/**
	*	return the maximum horizontal mouse drag distance or return zero for no dragging operation
	*/
	public int maxDragX() {
		return isMouseDrag() ? _nMaxDragX : 0;
	}

	
	/**
	*	return the maximum vertical mouse drag distance or return zero for no dragging operation
	*/
	public int maxDragY() {
		return isMouseDrag() ? _nMaxDragY : 0;
	}
	
		
	/**
	*	move to the given point
	*/
	public void move( Point pt) {
		move( pt.x, pt.y);
	}
	
	
	/**
	*	create a new font based on the passed in font
	*	<li> same typeface name
	*	<li> same typeface size
	*	<li> new typeface style
	*/
	public Font newFont(Font fo, int style) {
		return fo != null ? new Font( fo.getName(), style, fo.getSize()) : null;
	}

	
	/**
	*	return true if no mouse drag distance has been recorded
	*/
	public boolean noMouseDrag() {
		return (maxDragX() == 0 && maxDragY() == 0) ? true : false;
	}

	
	/**
	*	post an action event to the parent
	*/
	public void postActionEvent( Object data) {
		postActionEvent( data, 0, 0, 0);
	}
	
	
	/**
	*	post an action event to the parent
	*/
	public void postActionEvent( Object data, int clk) {
		postActionEvent( data, clk, 0, 0);
	}
	
	
	/**
	*	post an action event to the parent
	*/
	public void postActionEvent( Object data, int clk, int x, int y) {
		Event evt = new Event( this, Event.ACTION_EVENT, data);
		evt.clickCount = clk;
		evt.x = x;
		evt.y = y;
		Component		parent = getParent();
		if (parent != null)
			parent.postEvent(evt);
	}
	
	
	/**
	*	post an action event to the parent
	*/
	public void postActionEvent(Object data, Point pt) {
		postActionEvent( data, 0, pt.x, pt.y);
	}

	
	/**
	*	remove components only if they are not null
	*/
	public void remove(Component c) {
		if (c != null) {
			super.remove(c);
		}
	}

	
	/**
	* 	Repaints the component, unless the component is hidden, in which case this call is ignored.
	*/
	public void repaint(long tm, int x, int y, int width, int height) {
		if (isShowing())
			super.repaint( tm, x, y, width, height);
	}
	
	
	/**
	* 	Resize
	*/
	public void resize(Dimension d) {
		resize( d.width, d.height);
	}
	
	
	/**
	*	override me for a callback
	*/
	public void resized() {
	}
	
	
	/**
	*	override me for a callback on a scroll event
	*/
	public boolean scrollEvent( Event event) {
		return false;
	}
	
	
	/**
	*	convenience
	*/
	public void setCursor(int type) {
		setCursor( new Cursor( type));
	}
	
	
	/**
	*	set the insets for this MyPanel
	*/
	public void setInsets( Insets ins ) {
		m_useInsets = ins;
	}
	
	
	/**
	*	obtain a MyPanel-level mouse down
	*	<li> provides click count clicks if both the clicks were within +/- 2 of each other
	*	<li> adjust the clickCount in shared for use later
	*/
	public boolean trapMouseDown( Event evt) {
		if (!isMouseDrag()) {
			// Initialize the drag for trapMouseDrag and track down state
			_dragOrg = new Point( evt.x, evt.y);
			_bMetaDown = evt.metaDown();
			_bShiftDown = evt.shiftDown();
			_nMaxDragX = _nMaxDragY = 0;
			// fixup the click count
			if (evt.clickCount == 1 || Math.abs(_ptClick.x - evt.x) > 2 || Math.abs(_ptClick.y - evt.y) > 2) {
				_ptClick = new Point( evt.x, evt.y);
				_count = evt.clickCount;
			}
			evt.clickCount = evt.clickCount - _count + 1;
			
		}
		return mouseDown( evt, evt.x, evt.y );
	}
	
	/**
	 *	get the maxumum drag X and maximum drag Y as the user drags the mouse
	 */
	public boolean trapMouseDrag( Event evt) {
		if (isMouseDrag()) {
			_nMaxDragX = Math.max( _nMaxDragX, Math.abs( evt.x - _dragOrg.x));
			_nMaxDragY = Math.max( _nMaxDragY, Math.abs( evt.y - _dragOrg.y));
		}
		return _nMaxDragX > 0 || _nMaxDragY > 0 ? mouseDrag( evt, evt.x, evt.y ) : false;
	}
	
	
	/**
	 *	obtain a MyPanel-level mouse enter
	 */
	public boolean trapMouseEnter( Event evt) {
		_bMouseIn = true;
		return mouseEnter( evt, evt.x, evt.y );
	}
	
	
	/**
	 * 	obtain a MyPanel-level mouse exit
	 */
	public boolean trapMouseExit( Event evt) {
		_bMouseIn = false;
		return mouseExit( evt, evt.x, evt.y );
	}
	
	
	/**
	*	obtain a MyPanel-level mouse move
	*/		
	public boolean trapMouseMove( Event evt) {
		return mouseMove( evt, evt.x, evt.y );
	}
	
	
	/**
	*	obtain a MyPanel-level mouse up
	*/
	public boolean trapMouseUp( Event evt) {
		boolean ret = mouseUp( evt, evt.x, evt.y );
		_dragOrg = null;
		_bMetaDown = _bShiftDown = false;
		return ret;
	}
	
	
	/**
	*	if there is a parent, then parent validate, otherwise only this validate
	*/
	public void validateParent() {
		Container parent = getParent();
		if (parent != null)
			parent.validate();
		else
			validate();
	}

}
