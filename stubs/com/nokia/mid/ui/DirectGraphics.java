/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * The game only asks for a DirectGraphics and calls none of its members.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
