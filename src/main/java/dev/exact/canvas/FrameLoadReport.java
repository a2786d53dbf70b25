/*
 * Declares a load report that says whether it is current and sends itself.
 */
package dev.exact.canvas;

public interface FrameLoadReport {
    boolean current();
    
    void send();
}
