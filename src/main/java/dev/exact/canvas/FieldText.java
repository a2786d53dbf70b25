/*
 * An EditText that reports its edits, scrolling and selection to callbacks, lets an Access.Stand
 * act through and add to its accessibility node, and hands drags to the nearest Root that takes
 * them. A field with no key listener is treated as read-only: it has no set-text action, no
 * editing menu items and no autofill. The font weight adjustment is taken out at construction and
 * again on every configuration change.
 */
package dev.exact.canvas;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FieldText extends EditText {
  /**
   * Run after every edit the input method makes, once the edit has been applied.
   */
  private Function0<Unit> asked;
  /**
   * Given a text line naming each input-method call and its arguments.
   */
  private Function1<String, Unit> heard;
  private boolean inert;
  private int node;
  private boolean ownsDrops;
  /**
   * Given the new horizontal and vertical scroll offsets.
   */
  private Function2<Integer, Integer, Unit> scrolled;
  /**
   * Given the new selection start and end.
   */
  private Function2<Integer, Integer, Unit> selected;
  /**
   * Gets the first try at accessibility actions and adds to the node info.
   */
  private Access.Stand stand;

  public FieldText(Context context) {
    // The wrapped context has a zero font weight adjustment, so text is sized without it from the
    // start.
    super(FieldsKt.unadjusted(context));
  }

  public final Function0<Unit> getAsked() {
    return this.asked;
  }

  public final Function1<String, Unit> getHeard() {
    return this.heard;
  }

  public final int getNode() {
    return this.node;
  }

  public final boolean getInert() {
    return this.inert;
  }

  public final Function2<Integer, Integer, Unit> getScrolled() {
    return this.scrolled;
  }

  public final Function2<Integer, Integer, Unit> getSelected() {
    return this.selected;
  }

  public final boolean getOwnsDrops() {
    return this.ownsDrops;
  }

  public final Access.Stand getStand() {
    return this.stand;
  }

  public final void setAsked(Function0<Unit> asked) {
    this.asked = asked;
  }

  public final void setHeard(Function1<String, Unit> heard) {
    this.heard = heard;
  }

  public final void setNode(int node) {
    this.node = node;
  }

  public final void setInert(boolean inert) {
    this.inert = inert;
  }

  public final void setScrolled(Function2<Integer, Integer, Unit> scrolled) {
    this.scrolled = scrolled;
  }

  public final void setSelected(Function2<Integer, Integer, Unit> selected) {
    this.selected = selected;
  }

  public final void setOwnsDrops(boolean ownsDrops) {
    this.ownsDrops = ownsDrops;
  }

  public final void setStand(Access.Stand stand) {
    this.stand = stand;
  }

  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    Access.Node it;
    // Custom actions that the stand's node accepts count as handled; everything else goes on to
    // the default handling.
    if (stand == null || (it = stand.getNode()) == null || !it.performCustom(action)) {
      // A read-only field refuses ACTION_SET_TEXT.
      return (getKeyListener() != null || action != AccessibilityNodeInfo.ACTION_SET_TEXT) && super.performAccessibilityAction(action, arguments);
    }
    return true;
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (scrolled != null) {
      scrolled.invoke(l, t);
    }
  }

  @Override
  public void onSelectionChanged(int selStart, int selEnd) {
    // EditText can call this while it is still being built, before any callback is set, so the
    // null check matters.
    super.onSelectionChanged(selStart, selEnd);
    if (selected != null) {
      selected.invoke(selStart, selEnd);
    }
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    final InputConnection base = super.onCreateInputConnection(outAttrs);
    if (base == null) {
      // With no connection there is no wrapper, and the callbacks hear nothing from the input
      // method.
      return null;
    }
    // With an editor action set, clear IME_FLAG_NO_ENTER_ACTION so the action shows on the enter key.
    if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) > EditorInfo.IME_ACTION_NONE) {
      // An action of IME_ACTION_UNSPECIFIED or IME_ACTION_NONE leaves the flag in place.
      outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    }
    // Its return value is never used; it only forwards the text when heard is set.
    final Function1 say = s -> {
      Function1 heard = this.heard;
      if (heard != null) {
        heard.invoke(s);
        return Unit.INSTANCE;
      }
      return null;
    };
    // Runs asked after the edit and passes the edit's boolean through unchanged.
    final Function1 done = z -> {
      Function0 asked = this.asked;
      if (asked != null) {
        asked.invoke();
      }
      return z;
    };
    // Reports each edit from the input method, then tells that it was done.
    return new InputConnectionWrapper(base, false) {
      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        // The text is quoted, as in commitText "hi", and the report goes out before the edit is
        // applied.
        say.invoke("commitText \"" + text + '\"');
        return ((Boolean) done.invoke(Boolean.valueOf(super.commitText(text, newCursorPosition)))).booleanValue();
      }

      @Override
      public boolean setComposingText(CharSequence text, int newCursorPosition) {
        say.invoke("setComposingText \"" + text + '\"');
        return ((Boolean) done.invoke(Boolean.valueOf(super.setComposingText(text, newCursorPosition)))).booleanValue();
      }

      @Override
      public boolean setComposingRegion(int start, int end) {
        say.invoke("setComposingRegion " + start + ".." + end);
        return ((Boolean) done.invoke(Boolean.valueOf(super.setComposingRegion(start, end)))).booleanValue();
      }

      @Override
      public boolean finishComposingText() {
        say.invoke("finishComposingText");
        return ((Boolean) done.invoke(Boolean.valueOf(super.finishComposingText()))).booleanValue();
      }

      @Override
      public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        say.invoke("deleteSurroundingText " + beforeLength + ", " + afterLength);
        return ((Boolean) done.invoke(Boolean.valueOf(super.deleteSurroundingText(beforeLength, afterLength)))).booleanValue();
      }

      @Override
      public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        say.invoke("deleteSurroundingTextInCodePoints " + beforeLength + ", " + afterLength);
        return ((Boolean) done.invoke(Boolean.valueOf(super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)))).booleanValue();
      }
    };
  }

  @Override
  public boolean onTextContextMenuItem(int item) {
    // A read-only field offers no editing items.
    if (getKeyListener() == null && (item == android.R.id.cut || item == android.R.id.paste
        || item == android.R.id.pasteAsPlainText || item == android.R.id.replaceText || item == android.R.id.undo
        || item == android.R.id.redo)) {
      // Returning false leaves these items unhandled.
      return false;
    }
    return super.onTextContextMenuItem(item);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    if (getKeyListener() == null) {
      // Matches performAccessibilityAction, so services can neither see nor use set text.
      info.setEditable(false);
      info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT);
    }
    if (stand != null) {
      // The stand goes last, so what it places wins over the defaults.
      stand.place(info);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Ignore the system's font weight adjustment.
    Configuration unadjusted = new Configuration(newConfig);
    // A copy is changed so the caller's configuration stays as it was.
    unadjusted.fontWeightAdjustment = 0;
    super.onConfigurationChanged(unadjusted);
  }

  @Override
  public boolean onDragEvent(DragEvent event) {
    // Finds the nearest Root above this field that takes drags.
    DragIn drag = null;
    // A Root with no drags is passed over and the climb goes on.
    for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof Root) {
        drag = ((Root) parent).getDrags();
        if (drag != null) {
          break;
        }
      }
    }
    if (drag == null) {
      return super.onDragEvent(event);
    }
    Boolean handledByDrag = drag.field(this, event);
    // A non-null answer from the Root's drags decides the result; null falls back to the default
    // handling.
    if (handledByDrag != null) {
      return handledByDrag.booleanValue();
    }
    boolean handled = super.onDragEvent(event);
    // fieldDropped is told only after the default drop has run.
    if (event.getAction() == DragEvent.ACTION_DROP) {
      drag.fieldDropped();
    }
    return handled;
  }

  @Override
  public void autofill(AutofillValue value) {
    if (getKeyListener() != null) {
      super.autofill(value);
    }
  }

  @Override
  public int getAutofillType() {
    if (getKeyListener() != null) {
      return super.getAutofillType();
    }
    // A read-only field is not offered to autofill.
    return AUTOFILL_TYPE_NONE;
  }
}
