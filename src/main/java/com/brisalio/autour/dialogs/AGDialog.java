/*
 * Holds what a dialog shows and how it behaves: title, message, footer, an arbitrary context
 * object, presentation style, outside-touch cancelling and background transparency. It also
 * reports changes and dismissal to registered listeners. Each setter except
 * setTransparentBackground stores its value and then calls onDialogChanged on every listener.
 * dismiss works only once: it marks the dialog, reports onDialogDismissed to each listener and
 * then drops them. After that, addListener answers new listeners with an immediate dismissal
 * callback instead of registering them. Key events passed to onKeyEvent go to a separate set of
 * key listeners.
 */
package com.brisalio.autour.dialogs;

import android.view.KeyEvent;

import com.brisalio.util.Debug;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public class AGDialog {

    public interface Listener {
        void onDialogChanged(final AGDialog dialog);
        void onDialogDismissed(final AGDialog dialog);
    }

    public enum PresentationStyle {
        SHEET,
        ALERT;

        public static final PresentationStyle DEFAULT = SHEET;
    }

    public interface KeyEventListener {
        void onKeyEvent(KeyEvent event);
    }

    @Nullable
    private Object context;
    @Nullable
    private String title;
    @Nullable
    private String message;
    @Nullable
    private String footer;
    private boolean dismissed;
    /**
     * Copy-on-write sets let a listener add or remove listeners from inside a callback without
     * disturbing the loop that is notifying it. Adding the same listener twice registers it only
     * once.
     */
    private final Set<AGDialog.Listener> listeners;
    private final Set<KeyEventListener> keyEventListeners;

    private boolean transparentBackground;
    private PresentationStyle presentationStyle;
    private boolean canceledOnTouchOutside;

    public AGDialog(@Nullable final String title, @Nullable final String message, @Nullable final Object context) {
        this.listeners = new CopyOnWriteArraySet<>();
        this.keyEventListeners = new CopyOnWriteArraySet<>();

        // A new dialog is a sheet, can be cancelled by touching outside it, and has no transparent
        // background until a setter changes these.
        this.presentationStyle = PresentationStyle.DEFAULT;
        this.canceledOnTouchOutside = true;
        this.transparentBackground = false;

        this.title = title;
        this.message = message;
        this.context = context;
    }

    @SuppressWarnings("unused")
    protected AGDialog() {
        // Chains through the one-argument constructor, so title, message and context all start as
        // null.
        this(null);
    }

    public AGDialog(@Nullable final String title) {
        this(title, null);
    }

    public AGDialog(@Nullable final String title, @Nullable final String message) {
        this(title, message, null);
    }

    public void setTitle(@Nullable final String title) {
        this.title = title;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setMessage(@Nullable final String message) {
        this.message = message;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setFooter(@Nullable final String footer) {
        this.footer = footer;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    @Nullable
    public String getFooter() {
        return footer;
    }

    public void setContext(@Nullable final Object context) {
        this.context = context;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    @Nullable
    public Object getContext() {
        return context;
    }

    public void setPresentationStyle(final PresentationStyle presentationStyle) {
        this.presentationStyle = presentationStyle;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    public PresentationStyle getPresentationStyle() {
        return presentationStyle;
    }

    public void setCanceledOnTouchOutside(final boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        for (final Listener l : listeners) {
            l.onDialogChanged(this);
        }
    }

    public boolean getCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    /**
     * Unlike the other setters, this one does not notify listeners, so they are not told when the
     * flag changes.
     */
    public void setTransparentBackground(final boolean tf) {
        transparentBackground = tf;
    }

    public boolean hasTransparentBackground() {
        return transparentBackground;
    }

    /**
     * The dismissed check runs under the lock, so concurrent calls notify listeners at most once;
     * any later call returns at once.
     */
    public synchronized void dismiss() {
        if (dismissed) { return; }

        Debug.print("AGDIALOG - Dismissing dialog: " + this);

        dismissed = true;
        for (final Listener l : listeners) {
            l.onDialogDismissed(this);
        }
        // Listeners are dropped after notification so that none receives further callbacks. Key
        // event listeners are not cleared here.
        listeners.clear();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Each registered key listener receives the event in turn, in the set's iteration order.
     */
    protected void onKeyEvent(final KeyEvent event) {
        for (final KeyEventListener listener : keyEventListeners) {
            listener.onKeyEvent(event);
        }
    }

    public boolean addListener(final AGDialog.Listener listener) {
        // A listener added after dismissal gets the dismissal callback at once and is not stored,
        // so a late subscriber still learns the outcome. Here false means "not registered", just
        // as it does for a duplicate.
        if (isDismissed()) {
            listener.onDialogDismissed(this);
            return false;
        }

        return listeners.add(listener);
    }

    public boolean removeListener(final AGDialog.Listener listener) {
        return listeners.remove(listener);
    }

    public boolean addKeyEventListener(final KeyEventListener listener) {
        // After dismissal, key listeners are refused without any callback, unlike dialog
        // listeners.
        if (isDismissed()) { return false; }
        return keyEventListeners.add(listener);
    }

    public boolean removeKeyEventListener(final KeyEventListener listener) {
        return keyEventListeners.remove(listener);
    }
}
