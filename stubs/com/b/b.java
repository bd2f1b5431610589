// Stand-in for the colour picker library: a dialog with a hex colour field; OK passes the colour
// to the listener.
package com.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

public class b extends AlertDialog {

    public interface a_2 {
        void a(int colour);
    }

    /**
     * The field starts with startColour as #AARRGGBB. A text that is not a colour (see
     * Color.parseColor) chooses nothing.
     */
    public b(Context context, int startColour, final a_2 listener) {
        super(context);
        final EditText colourField = new EditText(context);
        colourField.setSingleLine();
        colourField.setHint("#AARRGGBB");
        colourField.setText(String.format("#%08X", startColour));
        setView(colourField);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    listener.a(Color.parseColor(colourField.getText().toString().trim()));
                } catch (IllegalArgumentException e) {
                    // not a colour: nothing chosen
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
