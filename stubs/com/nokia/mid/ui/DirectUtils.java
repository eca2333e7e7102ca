/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It hands out a DirectGraphics for a Graphics; the game calls no member of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics graphics) {
      return new DirectGraphics() {
      };
   }
}
