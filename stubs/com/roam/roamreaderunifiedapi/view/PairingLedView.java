// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.roam.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

/** Shows the LED pattern the reader flashes while pairing, one line a step ("o" lit, "." dark). */
public class PairingLedView extends TextView {
    public PairingLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(List<LedSequence> ledSequenceList) {
        StringBuilder text = new StringBuilder();
        for (LedSequence sequence : ledSequenceList) {
            for (boolean led : sequence.getLeds()) {
                text.append(led ? 'o' : '.');
            }
            text.append('\n');
        }
        setText(text.toString().trim());
    }
}
