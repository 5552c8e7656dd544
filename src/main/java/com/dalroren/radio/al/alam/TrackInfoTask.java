package com.dalroren.radio.al.alam;

import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog: StreamInfoTask for a live stream,
 * AssetInfoTask and RemoteInfoTask for the tags of a file. A screen keeps the running lookup
 * under this type so that it can cancel it; a cancelled lookup calls back no more.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
