/*
 * A track's row, built as a two-child ViewFlipper: child 0 is a text view with the title and
 * status, and child 1 is a row of buttons in ItemAction order. Tapping the front flips to the
 * buttons. Any button flips back first, then reports its action to the Listener. RENAME instead
 * opens a text dialog, which reports onInput for either button and onAction only on OK. show()
 * fills the front and remembers the title that the dialog starts with.
 */
package com.cytenix.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * One track's row. The front shows its title and cache status; a tap flips to one button per
 * ItemAction, and a button flips back after telling the listener. RENAME first asks for the new
 * title.
 */
public class FlipperItem extends ViewFlipper {

    /**
     * Given by the owner at construction; its methods are called from click handlers, so on the UI
     * thread.
     */
    interface Listener {
        void onAction(ItemAction action);

        /**
         * result is the dialog button that closed the rename dialog,
         * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
         */
        void onInput(String text, int result);
    }

    private final Listener listener;
    private final TextView front;
    /**
     * Starts empty; show() replaces it, and the rename dialog is prefilled with it.
     */
    private String title = "";

    FlipperItem(final Context context, final Listener listener) {
        super(context);
        this.listener = listener;
        this.front = new TextView(context);
        this.front.setPadding(24, 24, 24, 24);
        this.front.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlipperItem.this.showNext();
            }
        });
        this.addView(this.front);
        final LinearLayout actions = new LinearLayout(context);
        // Buttons are added in values() order, so a button's index in the row equals its action's
        // ordinal.
        for (final ItemAction action : ItemAction.values()) {
            final Button button = new Button(context);
            button.setText(action.labelId);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The row flips back before the listener runs, so the front is already showing
                    // whatever the listener does next, a dialog included.
                    FlipperItem.this.showPrevious();
                    if (action == ItemAction.RENAME) {
                        FlipperItem.this.askForTitle();
                    }
                    else {
                        FlipperItem.this.listener.onAction(action);
                    }
                }
            });
            actions.addView(button);
        }
        this.addView(actions);
    }

    void show(final String title, final String status) {
        this.title = title;
        // Two lines on the front, e.g. "Alpha\nREADY".
        this.front.setText(title + "\n" + status);
    }

    /**
     * OK hands the text on and renames; Cancel hands the text on only.
     */
    private void askForTitle() {
        final EditText input = new EditText(this.getContext());
        input.setText(this.title);
        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The text is handed on for both buttons and before RENAME, so the listener
                // already holds the new title when the rename arrives.
                FlipperItem.this.listener.onInput(input.getText().toString(), which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FlipperItem.this.listener.onAction(ItemAction.RENAME);
                }
            }
        };
        new AlertDialog.Builder(this.getContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .show();
    }
}
