/*
 * Abstract base for map screens: subclasses must implement setResult and share a public MapHelper.
 */
package ir.telritec.badpa.activity;

import android.support.v7.app.AppCompatActivity;

import ir.telritec.badpa.util.MapHelper;

public abstract  class MapBaseActivity extends AppCompatActivity {

    public abstract void setResult();
    public MapHelper mapHelper;

}
