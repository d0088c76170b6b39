/*
 * Shows the player view owned by RCTPolyvManager full screen in its own activity, moving its
 * rl_polyv layout into this screen's container and forwarding resume and pause to it. A static
 * field holds the live instance so doFinish can close it from elsewhere, and finish always reports
 * RESULT_OK to the caller.
 */
package com.teltenia.polyv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.teltenia.polyv.managers.RCTPolyvManager;

public class PolyvActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, doFinish does nothing.
     */
    private static PolyvActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_polyv);
        RelativeLayout rl_container = (RelativeLayout) findViewById(R.id.rl_container);
        rl_container.addView(RCTPolyvManager.polyvView.rl_polyv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RCTPolyvManager.polyvView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RCTPolyvManager.polyvView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        // The player leaves with this instance, so a recreated one can take it.
        ((RelativeLayout) findViewById(R.id.rl_container)).removeAllViews();
    }

    @Override
    public void finish() {
        setResult(Activity.RESULT_OK, null);
        super.finish();
    }

    public static void intentTo(Activity activity) {
        Intent intent = new Intent(activity, PolyvActivity.class);
        // Request code 1 must match the value RCTPolyvManager.onActivityResult checks before
        // turning landscape mode off.
        activity.startActivityForResult(intent, 1);
    }

    public static void doFinish() {
        if (activity != null) {
            activity.finish();
        }
    }
}
