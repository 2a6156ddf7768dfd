/*
 * Routing activity that never stays open: every path in onCreate ends in finish. A launch carrying
 * is_logout_app returns a logout result and, when FeatureToggle is enabled, reopens this package's
 * launcher screen. Any other launch that starts a new task goes on to StartMainActivity. A launch
 * that joins an existing task just closes, so that task's screen shows.
 */
package com.solnonia.hos_integration.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnonia.vtlib.app.FeatureToggle;
import com.solnonia.vtlib.authentication.StartMainActivity;

public class EntryActivity extends AppCompatActivity {
   private static final String TAG;
   public static final String EXTRA_IS_LOGOUT_APP = "is_logout_app";

   static {
      TAG = "EntryActivity";
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.getIntent().getBooleanExtra(EXTRA_IS_LOGOUT_APP, false)) {
         Intent resultBlock = new Intent("com.solnonia.intent.action.HOS_LOGOUT".concat("_RESULT"));
         resultBlock.putExtra("RESULT_CODE", Activity.RESULT_OK);
         resultBlock.putExtra("RESULT_DESC", "Logout Successful");
         this.setResult(Activity.RESULT_OK, resultBlock);
         if(FeatureToggle.isEnabled()) {
            try {
               // getLaunchIntentForPackage returns null when the package has no launcher entry;
               // the resulting failure is caught and logged, and the activity still finishes.
               this.startActivity(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()));
            } catch (Exception e) {
               Log.e(TAG, "Error launching main activity from this package:" + this.getPackageName(), e);
            }
         }

         this.finish();
      } else if(this.isTaskRoot()) {
         this.startActivity(new Intent(this, StartMainActivity.class));
         this.finish();
      } else {
         this.finish();
      }

   }
}
