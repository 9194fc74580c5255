/*
 * Tests PunchyConfigMixin's handler by invoking it reflectively with a CallbackInfoReturnable
 * holding the target's original answer, then reading what the handler left there. The scene is a
 * stone block deep underground with a two-block air pocket for the player, an iron pickaxe in slot
 * 0, and survival mining chosen through the menu. The answer is checked before launch, while
 * survival mining in first and third person, and after the launch key stops the bot.
 */
package com.cyvitro.argusbot.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitro.argusbot.ArgusBotClient;
import com.cyvitro.argusbot.TestWorld;

import java.lang.reflect.Method;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class PunchyConfigMixinTest {
    /** What the target's isModEnabled returns once the handler has run at its RETURN, as Mixin calls it. */
    static boolean isModEnabled(boolean original) throws Exception {
        // Looked up by exact name and parameter type and invoked with a null receiver, so the
        // handler must stay static with this signature or the test throws.
        Method handler = PunchyConfigMixin.class.getDeclaredMethod(
                "argusbot$useVanillaFirstPersonSwing", CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // Cancellable, with the original value preset, just as the callback holds it at the
        // target's return.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isModEnabled", true, original);
        handler.invoke(null, cir);
        return cir.getReturnValue();
    }

    @Test
    void turnsTrueIntoFalseOnlyWhileSurvivalMiningInFirstPerson() throws Exception {
        Minecraft mc = TestWorld.fresh();
        TestWorld.fill(-5, -64, -5, 5, -50, 12, Blocks.STONE);
        // Clears a two-high pocket at (0, -56..-55, 0), so the player stands enclosed in stone
        // with something to mine right away.
        TestWorld.fill(0, -56, 0, 0, -55, 0, Blocks.AIR);
        mc.player.setPos(0.5, -56, 0.5);
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        TestWorld.startClient();
        TestWorld.openMenu();
        TestWorld.press("Mine: Survival");
        // The world button shows its current value and moves to the next one when pressed: AUTO
        // becomes SKYBLOCK, and pressing again moves past SKYBLOCK.
        TestWorld.press("World: AUTO");
        TestWorld.press("World: SKYBLOCK");
        TestWorld.press("Done");
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        assertTrue(isModEnabled(true), "bot not started: not mining");

        TestWorld.launchBehindLicence();
        // Gives the miner up to 40 ticks to start breaking its first block.
        for (int t = 0; t < 40 && !ArgusBotClient.isSurvivalMining(); t++) TestWorld.ticks(1);
        assertTrue(ArgusBotClient.isSurvivalMining(), "the survival miner breaks its first block");
        assertFalse(isModEnabled(true), "survival mining in first person");
        // An original false stays false.
        assertFalse(isModEnabled(false));
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        assertTrue(isModEnabled(true), "third person keeps the target's answer");

        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // The launch key toggles, so pressing it while running stops the bot.
        TestWorld.pressKey("key.argusbot.launch"); // stops the bot
        assertFalse(ArgusBotClient.isStarted());
        assertTrue(isModEnabled(true), "stopped: not mining");
    }
}
