package com.ixsaza.common.view.interfacing;

/**
 * Minimal OK/Cancel UI contract: validate input, clear it, and stop.
 */
public interface IOkCancelUI {
    public boolean checkInputValid();
    public void clearInput();
    public void stop();
}
