/*
 * Tests for the ArmorTapTap plugin. It keeps a policy record across plugin instances, and
 * authenticate signals auth_stage 10, 20 and 30 for init, login and certify, then access_result
 * with the compliance code. TapTapCompliance.answerWith sets that code, and later compliance
 * callbacks are forwarded only while the last code was 500. Results of an attempt superseded by
 * end_session or game destruction are dropped, and only end_session(true) logs the account out.
 * Every test starts from a new process, a logged-out account and code 1200, and signals() returns
 * only what arrived since its last call.
 */
package com.belronex.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvora.game.GameHost;
import com.syvora.game.GodotApp;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapTapTest {
    private static final String INIT = "ArmorTapTap.auth_stage[10]";
    private static final String LOGIN = "ArmorTapTap.auth_stage[20]";
    private static final String CERTIFY = "ArmorTapTap.auth_stage[30]";
    private ActivityController<? extends GodotApp> game;
    private ArmorTapTap tap;
    /**
     * Index into the game's signal list up to which signals() has already returned.
     */
    private int seen;

    @Before
    public void startGame() throws Exception {
        GameHost.newProcess();
        TapTapLogin.logout();
        TapTapCompliance.answerWith(1200);
        start();
    }

    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        var launcher = GameHost.start(GameHost.icon()).get();
        // The launcher's next started activity is the game; starting it directly gives a
        // controller the tests can destroy.
        game = (ActivityController<? extends GodotApp>) GameHost.start(shadowOf(launcher).getNextStartedActivity());
        tap = GameHost.plugin(game.get(), "ArmorTapTap");
    }

    private static String result(int code) {
        return "ArmorTapTap.access_result[" + code + "]";
    }

    /** The signals since the last call. */
    private List<String> signals() {
        var all = GameHost.signals(game.get());
        var news = List.copyOf(all.subList(seen, all.size()));
        seen = all.size();
        return news;
    }

    /** A first attempt that runs to the stand-in's answer. */
    private void signIn() {
        tap.authenticate(true);
        GameHost.idle();
        // INIT, LOGIN and CERTIFY and the result all arrive once the main looper is idle.
        assertEquals(List.of(INIT, LOGIN, CERTIFY, result(1200)), signals());
    }

    @Test
    public void policyRecordPersistsAcrossPluginInstances() throws Exception {
        assertEquals("", tap.read_policy_record());
        // The record is read again after start() makes a new game and plugin.
        assertTrue(tap.write_policy_record("accepted"));
        assertEquals("accepted", tap.read_policy_record());
        start();
        assertEquals("accepted", tap.read_policy_record());
    }

    @Test
    public void authenticateReportsStagesThenComplianceAnswer() {
        tap.authenticate(false);
        // Without the prior init, authenticate(false) answers 9002 at once.
        assertEquals(List.of(result(9002)), signals());
        tap.authenticate(true);
        tap.authenticate(true);
        tap.authenticate(false);
        // Repeated calls while an attempt is pending produce a single stage sequence and result.
        GameHost.idle();
        assertEquals(List.of(INIT, LOGIN, CERTIFY, result(1200)), signals());
        tap.authenticate(true);
        // Once initialised, login and certify run immediately and only the result waits for the
        // looper.
        assertEquals(List.of(LOGIN, CERTIFY), signals());
        GameHost.idle();
        assertEquals(List.of(result(1200)), signals());
    }

    @Test
    public void answersAfterFiveHundredArriveUntilAnotherCode() {
        TapTapCompliance.answerWith(500);
        tap.authenticate(true);
        GameHost.idle();
        assertEquals(result(500), signals().get(3));
        TapTapCompliance.answerWith(0);
        // After a 500, further compliance answers are forwarded; the 0 is delivered and the next
        // callback is dropped.
        TapTapCompliance.startup(game.get(), "later");
        GameHost.idle();
        assertEquals(List.of(result(0)), signals());
        TapTapCompliance.startup(game.get(), "later");
        GameHost.idle();
        assertEquals(List.of(), signals());
    }

    @Test
    public void resultsOfAnEarlierAttemptAreDropped() {
        signIn();
        tap.end_session(true);
        tap.authenticate(true);
        tap.end_session(true);
        tap.authenticate(true);
        GameHost.idle();
        // Each ended attempt still signalled LOGIN, but only the last attempt certifies and gets a
        // result.
        assertEquals(List.of(LOGIN, LOGIN, CERTIFY, result(1200)), signals());
    }

    @Test
    public void endSessionDropsPendingResultAndLogsOutOnlyOnRelease() {
        signIn();
        tap.authenticate(true);
        // end_session(false) drops the pending result but keeps the account.
        tap.end_session(false);
        GameHost.idle();
        assertNotNull(TapTapLogin.getCurrentTapAccount());
        assertEquals(List.of(LOGIN, CERTIFY), signals());
        tap.end_session(true);
        assertNull(TapTapLogin.getCurrentTapAccount());
        tap.authenticate(true);
        // After logout, login signals at once while certify waits for the looper.
        assertEquals(List.of(LOGIN), signals());
        GameHost.idle();
        assertEquals(List.of(CERTIFY, result(1200)), signals());
    }

    @Test
    public void destroyedGameKeepsAccountAndEndSessionBeforeInitTouchesNothing() throws Exception {
        signIn();
        tap.authenticate(true);
        game.destroy();
        GameHost.idle();
        // Destroying the game drops the pending result and keeps the account.
        assertEquals(List.of(LOGIN, CERTIFY), signals());
        assertNotNull(TapTapLogin.getCurrentTapAccount());
        GameHost.newProcess();
        start();
        // Resets the index because the new game's signal list starts empty.
        seen = 0;
        tap.authenticate(true);
        tap.end_session(true);
        GameHost.idle();
        // end_session(true) before init finishes only lets INIT through and does not log out.
        assertNotNull(TapTapLogin.getCurrentTapAccount());
        assertEquals(List.of(INIT), signals());
        tap.authenticate(true);
        // The next attempt logs in and certifies immediately.
        assertEquals(List.of(LOGIN, CERTIFY), signals());
    }
}
