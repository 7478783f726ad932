/*
 * On the first launch only, configures the Radaee library maps in the background and then records
 * in the default shared preferences that this was done.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.controller.PDFController;

/**
 * Task che al primo avvio configura le mappe della libreria Radaee
 */
public class CopyConfiguration extends AsyncTask<Void,Void,Void> implements Runnable{

    private Context context;

    public CopyConfiguration (Context ctx){
        this.context = ctx;
    }

    /**
     * Lets the task be posted as a Runnable; an AsyncTask instance can be executed only once, so
     * each run needs a new instance.
     */
    @Override
    public void run() {
        this.execute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstRun = mySharedPreferences.getBoolean("FIRSTRUN",true);

        if (isFirstRun){
            PDFController.getInstance().configureRadaeeLibraryMaps(context);

            // The flag is written only after configuration returns, so if it throws the next
            // launch tries again.
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putBoolean("FIRSTRUN",false);
            editor.commit();
        }

        return null;
    }
}
