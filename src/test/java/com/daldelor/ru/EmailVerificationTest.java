/*
 * Opens EmailVerificationActivity with a registration token through Robolectric and checks it
 * against the stub's mailed codes. It covers confirming with the right code and a wrong one, a
 * resend, a reply after the screen is destroyed, and a token the screen refuses. After each click,
 * waitFor lets the reply arrive before toasts, enabled states or finishing are read.
 */
package com.daldelor.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class EmailVerificationTest extends AppTestBase {

    private ActivityController<EmailVerificationActivity> open(String token) {
        return Robolectric.buildActivity(EmailVerificationActivity.class,
                new Intent().putExtra("registration_token", token)).setup();
    }

    @Test
    public void rightCodeConfirmsTheEmailAndClosesTheScreen() throws Exception {
        String token = register("device-mail", "nina", "pw12345").getString("registration_token");
        EmailVerificationActivity screen = open(token).get();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(screen.findViewById(android.R.id.content).getFilterTouchesWhenObscured());
        screen.codeInput.setText(stub.mailedCode(token));
        screen.confirmButton.performClick();
        // Before the reply arrives the screen is busy: input disabled and progress bar shown.
        assertFalse(screen.codeInput.isEnabled());
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());
        waitFor(screen::isFinishing);
        assertEquals("E-mail подтверждён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCodeResendAndMissingToken() throws Exception {
        String token = register("device-mail2", "oleg", "pw12345").getString("registration_token");
        EmailVerificationActivity screen = open(token).get();
        screen.codeInput.setText("000");
        screen.confirmButton.performClick();
        // The button being enabled again shows the reply has been handled.
        waitFor(() -> screen.confirmButton.isEnabled());
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        String first = stub.mailedCode(token);
        screen.resendButton.performClick();
        waitFor(() -> screen.resendButton.isEnabled());
        assertEquals("Новый код отправлен", ShadowToast.getTextOfLatestToast());
        assertNotEquals(first, stub.mailedCode(token));

        // a reply to a destroyed screen reaches it no more
        ActivityController<EmailVerificationActivity> gone = open(token);
        gone.get().confirmButton.performClick();
        gone.pause().stop().destroy();
        // ApiClient's executor is single-threaded and shared, so this resend runs after gone's
        // confirm. Once its reply is in, gone's reply was already delivered or dropped, and gone's
        // progress bar still showing means its callback never ran.
        screen.resendButton.performClick();
        waitFor(() -> screen.resendButton.isEnabled());
        assertEquals(View.VISIBLE, gone.get().progressBar.getVisibility());

        EmailVerificationActivity none = open("short").get();
        // A token like "short" is refused: the screen finishes without an ApiClient, yet its
        // window is already secure.
        assertTrue(none.isFinishing());
        assertNull(none.apiClient);
        assertTrue((none.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
