/*
 * Gives callers one method to close the open top submenu.
 */
package com.zalvomex.interfaces;

/**
 * Implemented by the activity: hides whichever top submenu is open.
 */
public interface AutoHideSubmenu {
    void autoHideSubMenu();
}
