/*
 * Callback with a single refreshEPG method, returned by AppController.getRefreshEPGInterface.
 */
package com.zalvomex.application;

public interface RefreshEPGInterface {
    public void refreshEPG();
}
