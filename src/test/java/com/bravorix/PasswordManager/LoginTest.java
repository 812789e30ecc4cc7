/*
 * Tests of the master password flow. A first run stores one auth row and one sp row and keeps the
 * password in memory. A repeat that differs saves nothing. A later login reloads the key, opens
 * home and writes a non-empty backup file. Wrong attempts show a toast and count as failures while
 * the login screen stays open.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class LoginTest extends AppTest {

    @Test
    public void firstRunSetsMasterPasswordAndOpensHome() throws Exception {
        firstRun();
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(1, count("select * from auth"));
        assertEquals(1, count("select * from sp"));
        assertEquals(PASSWORD, app().code);
    }

    @Test
    public void firstRunRepeatDiffers() throws Exception {
        launch(LoginActivity.class);
        PasswordActivity setPassword = (PasswordActivity) next();
        type(setPassword, R.id.pwdEditText, PASSWORD);
        type(setPassword, R.id.repeatPwdEditText, "other");
        setPassword.onPasswordSet(null);
        assertEquals(string(R.string.pwd_is_differ), toast());
        assertEquals(0, count("select * from auth"));
    }

    @Test
    public void loginLoadsKeyBacksUpAndOpensHome() throws Exception {
        firstRun();
        nextIntent();
        // Clearing the in-memory key proves that login restores it from the stored rows.
        app().code = "";
        login();
        assertEquals(PASSWORD, app().code);
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(new File(app().getApplicationInfo().dataDir, "backup/db.backup").length() > 0);
    }

    @Test
    public void loginMistakesCountFailures() throws Exception {
        firstRun();
        nextIntent();
        LoginActivity login = launch(LoginActivity.class);
        // An empty field shows the wrong-password toast but is not counted. After one empty and
        // one wrong attempt, failTimes is 1.
        login.onLoginOk(null);
        assertEquals(string(R.string.wrong_password), toast());
        type(login, R.id.pwdEdittext, "wrong");
        login.onLoginOk(null);
        assertEquals(string(R.string.wrong_password), toast());
        assertEquals(1, app().failTimes);
        assertFalse(login.isFinishing());
    }
}
