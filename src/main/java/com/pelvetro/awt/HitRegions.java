/*
 * Groups HitRegion objects into one composite region. find asks the members from the last added to
 * the first and returns the first hit. rect merges all member rectangles into one bounding box.
 */
package com.pelvetro.awt;

import java.awt.Rectangle;
import java.util.Vector;

public class HitRegions extends HitRegion {
  private Vector      m_vHits = new Vector();

  //===========================================================================

  public HitRegions() {
    super("unnamed",null);
  }
  
  public HitRegions(String name) {
    super(name,null);
  }

  //===========================================================================

  public void add(HitRegion hr) {
    m_vHits.addElement(hr);
  }

  public HitRegion find (int mx, int my) {
    HitRegion    hit = null;
    
    // Searching backwards makes later-added regions win where regions overlap; the loop stops at
    // the first non-null result.
    for (int i = m_vHits.size() - 1; hit == null && i >= 0; i--)
      hit = ((HitRegion)m_vHits.elementAt(i)).find(mx,my);
      
    return hit;
  }

  public Rectangle rect () {
    // Stays null for an empty group, so rect() then returns null.
    Rectangle               boundingBox = null;
    HitRegion    hit;
    
    for (int i = 0; i < m_vHits.size(); i++)
    {
      hit = (HitRegion)m_vHits.elementAt(i);
      
      if (boundingBox == null)
        boundingBox = hit.rect();
      else
        boundingBox.add (hit.rect());
    }
    
    return boundingBox;
  }

  public void reset() {
    m_vHits.removeAllElements();
  }
  
}
