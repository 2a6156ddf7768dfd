/*
 * Checks that UserPermissionAdapter reads a permission from the "name" field of a JSON object by
 * matching a UserPermission constant's name, and yields null for a name that has no constant.
 */
package com.solnonia.vtlib.json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnonia.model.impl.UserPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPermissionAdapterTest {

    /**
     * Gson with only this adapter registered.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(UserPermission.class, new UserPermissionAdapter()).create();

    @Test
    public void permissionIsReadFromItsName() {
        assertEquals(UserPermission.PERM_IS_DRIVER,
                gson.fromJson("{\"name\":\"PERM_IS_DRIVER\"}", UserPermission.class));
        assertNull(gson.fromJson("{\"name\":\"PERM_UNKNOWN\"}", UserPermission.class));
    }
}
