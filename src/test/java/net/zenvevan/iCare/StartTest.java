package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends BackendTest {
    @Test
    public void savedCredentialsReachHome() throws Exception {
        Intent home = logIn(DOCTOR, PASSWORD);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, home);
        System.out.println(texts(main.getWindow().getDecorView()));
    }
}
