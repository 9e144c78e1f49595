/*
 * Stand-in for the Flutter engine's FlutterActivity (the engine can't be had here). It is a plain
 * Activity whose onCreate makes a FlutterEngine; the activity's method channels live on that
 * engine's messenger, where the Flutter side (the start and the tests) reaches them.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
