package com.talveno.fntmace;

import android.widget.Toast;

final class Audio466830$19 implements Runnable {
    final Audio466830 outer;

    Audio466830$19(Audio466830 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so the failure toast is not hidden behind it.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
