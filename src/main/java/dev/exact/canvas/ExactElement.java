/*
 * A handle on one node read through a HatchReader, carrying the node's hatch, id, frame, data
 * words and new and live flags. Every action and the view lookup go back to the reader together
 * with this element. getView yields null once the reader no longer treats the element as current,
 * so a stale handle never reaches a view.
 */
package dev.exact.canvas;

import android.graphics.RectF;
import android.view.View;

import java.util.Map;

import unnamed.DiagnosticsCallback;
import unnamed.EmptyMaps;
import unnamed.ResultCallback;

public final class ExactElement {
    private final HatchReader reader;
    private final int node;
    private String hatch;
    private String id;
    private RectF frame;
    private Map<String, String> words;
    private boolean isNew;
    private boolean isLive;

    public final View getView() {
        View view;
        if (this.reader.current(this)) {
            view = this.reader.view(this.node);
        } else {
            view = null;
        }

        return view;
    }

    public final int getNode() {
        return this.node;
    }

    public final String getHatch() {
        return this.hatch;
    }

    public final void setHatch(String hatch) {
        this.hatch = hatch;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final RectF getFrame() {
        return this.frame;
    }

    public final void setFrame(RectF frame) {
        this.frame = frame;
    }

    public final Map<String, String> getWords() {
        return this.words;
    }

    public final void setWords(Map<String, String> words) {
        this.words = words;
    }

    public final boolean isNew() {
        return this.isNew;
    }

    public final void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public final boolean isLive() {
        return this.isLive;
    }

    public final void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public static boolean isCurrent(ExactElement element) {
        return element.reader.current(element);
    }

    public final ExactDiagnostics getDiagnostics() {
        return new ExactDiagnostics(this.node, new DiagnosticsCallback(this, (byte) 16));
    }

    /**
     * Reads from words, which starts as an empty map, so unknown keys, and any key on a fresh
     * element, return null.
     */
    public final String data(String key) {
        return this.words.get(key);
    }

    /**
     * click, focus, blur and input pass action codes 1 to 4 to the reader. Only input sends text,
     * and the reader's boolean is returned unchanged.
     */
    public final boolean click() {
        return this.reader.act(this, 1, null);
    }

    public final boolean focus() {
        return this.reader.act(this, 2, null);
    }

    public final boolean blur() {
        return this.reader.act(this, 3, null);
    }

    public final boolean input(String text) {
        return this.reader.act(this, 4, text);
    }

    public final boolean host(ResultCallback into) {
        return this.reader.host(this, into == null ? null : context -> (View) into.invoke(context));
    }

    /**
     * Starts with an empty hatch and id, a zero RectF and no words, with both isNew and isLive
     * set.
     */
    public ExactElement(int node, HatchReader reader) {
        this.node = node;
        this.reader = reader;
        this.hatch = "";
        this.id = "";
        this.frame = new RectF();
        this.words = (Map) EmptyMaps.INSTANCE;
        this.isNew = true;
        this.isLive = true;
    }
}
