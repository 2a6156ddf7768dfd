/*
 * Hosts the driver logs list as a full screen and passes on the log time the caller asked to view.
 */
package com.solnonia.hos_integration.driverlogs;

import android.os.Bundle;

import com.solnonia.drivertraq.driverlogs.DriverLogsFragment;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class DriverLogsCardActivity extends VtActivity {
   @Override
   protected void onCreate(Bundle savedInstance) {
      super.onCreate(savedInstance);
      this.setRequestedOrientation(14);
      this.setContentView(AppResources.Layout.sub_activity_content);
      // The fragment is added only when the container is empty, so recreation does not stack a
      // second copy, and only when a user session exists; otherwise the screen stays blank.
      if(this.getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null && this.getUserSession() != null) {
         DriverLogsFragment dutyStatusesFragment = DriverLogsFragment.newInstance();
         Bundle arguments = new Bundle();
         if(this.getIntent() != null) {
            // A missing view_log_time extra becomes 0.
            arguments.putLong("view_log_time", this.getIntent().getLongExtra("view_log_time", 0L));
         }

         dutyStatusesFragment.setArguments(arguments);
         this.getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, dutyStatusesFragment).commit();
      }

   }

   @Override
   public String getTitleText() {
      return "Logs";
   }
}
