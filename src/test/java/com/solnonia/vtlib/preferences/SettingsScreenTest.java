package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertNotNull;

import com.solnonia.vtlib.app.DriverLogin;
import com.solnonia.vtlib.model.IUserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void login() throws Exception {
        BackendServer server = DriverLogin.startBackend();
        try {
            IUserSession session = DriverLogin.logIn();
            assertNotNull(session);
            System.out.println("SESSION " + session.getPreferences().getUserServerId() + " " + session.getPreferences().getUsername());
        } finally {
            server.stop();
        }
    }
}
