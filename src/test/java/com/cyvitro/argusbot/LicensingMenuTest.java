/*
 * Runs the client end to end against a local licence server that answers the saved key with an
 * INVALID "unknown key" refusal. The test saves a key through the menu, ticks until the gate holds
 * a denial, and checks the menu labels and the Discord authorize URL that was opened. It then
 * checks that the launch key starts nothing while the key is refused, and still starts nothing
 * after the key is cleared.
 */
package com.cyvitro.argusbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.license.LicenseGate;

import java.util.List;

import licenceserver.RefusingLicenceServer;
import net.minecraft.Util;
import org.junit.jupiter.api.Test;

class LicensingMenuTest {

    /**
     * Reads the live text of the first visible button with that prefix, so each assertion sees the
     * whole status line and not just the prefix it was found by.
     */
    private static String label(String prefix) {
        return TestWorld.button(prefix).getMessage().getString();
    }

    @Test
    void savedKeyIsRefusedByTheServerAndLaunchStaysOffUntilCleared() throws Exception {
        RefusingLicenceServer server = RefusingLicenceServer.start(0);
        try {
            TestWorld.fresh();
            TestWorld.startClient();
            // The config is changed and saved before the menu opens, so the client uses the test
            // server's URL rather than a default.
            ArgusBotConfig config = ArgusBotConfig.load();
            config.licenseServerUrl = server.url();
            config.idleMode = true; // a mode to run, so only the licence holds launch back
            config.save();
            TestWorld.openMenu();
            TestWorld.editBox().setValue("KEY-1");
            TestWorld.press("Save");
            LicenseGate gate = Licensing.get().gate();
            // Ticks the client every 20 ms until the gate records a denial reason or 5 s pass; a
            // timeout is not failed here, and the asserts below report it instead.
            for (long end = System.currentTimeMillis() + 5000; gate.denialReason() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                TestWorld.ticks(1);
            }
            TestWorld.press("Connect");
            TestWorld.ticks(1);

            assertTrue(gate.isDenied());
            assertEquals(LicenseGate.Status.INVALID, gate.status());
            assertEquals("Licence: INVALID: unknown key", label("Licence:"));
            assertEquals("Discord: refused: unknown key", label("Discord:"));
            List<String> opened = Util.getPlatform().opened;
            // Pressing Connect should leave the server's Discord authorize URL, with a state
            // parameter, as the newest entry in the platform's list of opened pages.
            assertTrue(opened.get(opened.size() - 1).startsWith(server.url() + "/v1/discord/authorize?state="));
            TestWorld.press("Open approval page");
            // Opening the approval page reopens exactly the same URL, state included, so the last
            // two entries are equal.
            assertEquals(opened.get(opened.size() - 2), opened.get(opened.size() - 1));
            TestWorld.pressKey("key.argusbot.launch");
            assertFalse(ArgusBotClient.isStarted());
            assertTrue(ArgusBotClient.startHint(config).startsWith("Waiting for an entitled licence"));

            // After Clear there is no key at all, and launch still stays off.
            TestWorld.press("Clear");
            assertEquals("", config.licenseKey);
            assertEquals("Licence: none", label("Licence:"));
            TestWorld.pressKey("key.argusbot.launch");
            assertFalse(ArgusBotClient.isStarted());
        } finally {
            // Closed in finally so the server stops even when an assertion fails.
            server.close();
        }
    }
}
