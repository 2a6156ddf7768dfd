package com.solnonia.vtlib.app;

import static org.junit.Assert.assertTrue;

import com.solnonia.vtlib.authentication.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.backend.BackendServer;

/**
 * The start: the backend stand-in, VtApplication (Robolectric creates it from the manifest), the launcher
 * activity and the chain to the first screen a new user fills in, the login screen. Prints its texts and
 * draws it into target/start-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void showsTheLoginScreenOfANewUser() throws Exception {
        BackendServer server = StartPath.startBackend();
        try {
            AuthenticatorActivity login = StartPath.launchToLogin();
            String texts = StartPath.texts(login.getWindow().getDecorView());
            System.out.println("Login screen:\n" + texts);
            StartPath.png(login, new File("target/start-login.png"));
            assertTrue(texts, login.findViewById(com.solnonia.vtlib.R.id.accountNameEt).isShown());
        } finally {
            server.stop();
        }
    }
}
