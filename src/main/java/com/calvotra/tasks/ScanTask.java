/*
 * Adapts a ScanListener to AsyncTask. AsyncTask calls onPreExecute on the UI thread,
 * doInBackground on a worker thread, then onPostExecute on the UI thread, and each step is passed
 * straight to the listener.
 */
package com.calvotra.tasks;

import android.os.AsyncTask;

/**
 * Runs a ScanListener's work in the background, between its UI-thread steps.
 */
public class ScanTask extends AsyncTask<Void, Void, Void> {

    private final ScanListener listener;

    public ScanTask(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        listener.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onPostExecute();
    }
}
