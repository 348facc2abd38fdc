/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone itself supplies and no registry
 * serves. It only gives the game what it calls: a Canvas whose keypad keys 2, 4, 6, 8 and 5 are
 * the game actions UP, LEFT, RIGHT, DOWN and FIRE, as on a Nokia phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here doesn't throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    public int getGameAction(int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
