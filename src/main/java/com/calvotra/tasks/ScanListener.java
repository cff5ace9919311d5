package com.calvotra.tasks;

/**
 * The three steps of a ScanTask: onPreExecute and onPostExecute run on the UI thread,
 * doInBackground off it.
 */
public interface ScanListener {

    void onPreExecute();

    void doInBackground();

    void onPostExecute();
}
