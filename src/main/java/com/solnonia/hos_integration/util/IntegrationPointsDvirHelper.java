/*
 * Builds a DVIR for an incoming intent. It picks the vehicle asset, takes that asset's first DVIR
 * form as a template, copies it into a new form dated now, and wraps that form in a
 * driver-inspected DVIR. Every outcome is an IntegrationPointsDvir: either it carries the DVIR
 * with result code -1, or it carries null with an error code and message.
 */
package com.solnonia.hos_integration.util;

import android.content.Intent;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EnumParser;

import java.util.Collections;

import org.joda.time.DateTime;

/**
 * Turns a HOS_DVIR request into a new DVIR for the named vehicle (HOS_DVIR_VEHICLE_NAME, else the
 * current vehicle) and inspection type (HOS_DVIR_INSPECTION_TYPE, PRE_TRIP by default), or into a
 * result code when there is none to start.
 */
public class IntegrationPointsDvirHelper {

    private final DvirFormProvider formProvider;
    private final DvirManager dvirManager;
    private final AssetManager assetManager;

    public IntegrationPointsDvirHelper(DvirFormProvider formProvider, DvirManager dvirManager, AssetManager assetManager) {
        this.formProvider = formProvider;
        this.dvirManager = dvirManager;
        this.assetManager = assetManager;
    }

    public IntegrationPointsDvir resolveDvir(Intent intent) {
        String vehicleName = intent.getStringExtra("HOS_DVIR_VEHICLE_NAME");
        // With no name extra, this falls back to the primary asset of the foreground session; a
        // name that matches no Vehicle asset leads to the 62 result below.
        IAsset asset = vehicleName != null ? assetManager.getAssetByNameAndType(vehicleName, AssetType.Vehicle)
                : assetManager.getPrimaryAsset(VtApplication.getInstance().getAppComponent().getSessionManager().getForegroundSession());
        if (asset == null) {
            return new IntegrationPointsDvir(null, 62, "Unknown vehicle name");
        }
        DvirForm template = assetManager.getFirstDvirForm(asset);
        // A vehicle without any form ends here with code 52, before any form or DVIR is created.
        if (template == null) {
            return new IntegrationPointsDvir(null, 52, "No DVIR form for the vehicle");
        }
        InspectionType type = EnumParser.enumValueOrDefault(InspectionType.class,
                intent.getStringExtra("HOS_DVIR_INSPECTION_TYPE"), InspectionType.PRE_TRIP);
        DvirForm form = dvirManager.createDvirForm(template, asset.getLocalId(), DateTime.now());
        // -1 with a null message marks success, so callers can tell success from failure by
        // whether the code is -1 or getDvir is non-null.
        return new IntegrationPointsDvir(dvirManager.createDvir(Collections.singletonList(form), type, InspectorType.DRIVER), -1, null);
    }

    /**
     * Immutable result holder whose constructor is package-private, so results are created only
     * within this package.
     */
    public static class IntegrationPointsDvir {
        private final Dvir dvir;
        private final int resultCode;
        private final String resultMessage;

        IntegrationPointsDvir(Dvir dvir, int resultCode, String resultMessage) {
            this.dvir = dvir;
            this.resultCode = resultCode;
            this.resultMessage = resultMessage;
        }

        public Dvir getDvir() {
            return dvir;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultMessage() {
            return resultMessage;
        }
    }
}
