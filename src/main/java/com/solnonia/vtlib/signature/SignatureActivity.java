/*
 * Hosts the signature screen by inflating a container layout and placing a SignatureFragment in
 * it, titled "Signature".
 */
package com.solnonia.vtlib.signature;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class SignatureActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        Fragment existingFragment = getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // After a recreation the FragmentManager restores the earlier fragment, so adding only
        // when none exists avoids stacking a second copy.
        if (existingFragment == null) {
            SignatureFragment signatureFragment = SignatureFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, signatureFragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Signature";
    }

}
