package com.talveno.fntmace;

import android.os.AsyncTask;

/**
 * Common type of the screen's info fetches, so its infoTask field can hold and cancel whichever
 * one runs. A cancelled task never calls its callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
