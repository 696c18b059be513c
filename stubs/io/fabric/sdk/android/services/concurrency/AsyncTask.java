// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency.AsyncTask), which no registry serves.
// It hands on to android.os.AsyncTask: doInBackground runs on a background thread, the results on the main thread.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
