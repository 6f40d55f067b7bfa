// Stand-in for the handset maker's full-screen canvas class, which no registry serves.
package com.hellomoto.fullscreen;

public abstract class FullCn extends javax.microedition.lcdui.Canvas {}
