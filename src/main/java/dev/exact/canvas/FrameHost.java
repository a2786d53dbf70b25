/*
 * Declares what a host supplies per WebView: browser, load reporting, message and media-grant
 * targets, visibility, pooling, an assets directory and renderer-loss handling.
 */
package dev.exact.canvas;

import android.webkit.WebView;

import java.io.File;

import org.json.JSONException;

public interface FrameHost {
    FrameBrowser browser(WebView fallback);
    
    FrameLoadReport loadOf(WebView view);
    
    FrameMessageTarget messageTarget(WebView view) throws JSONException;
    
    FrameMediaGrantTarget mediaGrantTarget(WebView view);
    
    boolean shows(WebView view);
    
    boolean pooled(WebView view);
    
    File getAssets();
    
    void rendererGone(WebView view, boolean hasCrashed);
}
