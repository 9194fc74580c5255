/*
 * Builds a small world around the origin and then drives the client mod the way a player would,
 * printing what came of it. The world is a 17 by 17 ground layer at y 63 with a 3 by 3 plot of
 * ripe wheat, a zombie in one corner and a player holding a pickaxe, seeds and bread. After the
 * client entrypoint runs, the run opens the menu by key, presses the Autofarming button, saves a
 * licence key, sets home and presses launch, then runs 200 client ticks. The helpers find key
 * mappings and on-screen widgets by name, so each menu step depends on the screen the step before
 * it opened.
 */
package example;

import java.io.File;

import licenceserver.RefusingLicenceServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Does the loader's and the game's part on the stand-ins: a small world, the client entrypoint
 * from fabric.mod.json, the menu, the "G" and launch keys, then client ticks and the HUD.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        RefusingLicenceServer licenceServer = RefusingLicenceServer.start(0);
        File gameDir = new File("target/example-game");
        // Deleting the saved settings makes every run start from the defaults instead of what an
        // earlier run saved.
        new File(gameDir, "config/argusbot.json").delete();
        Minecraft mc = Minecraft.start(gameDir);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                // The plot spans x and z from 2 to 4, nine blocks in all; its centre (3, 64, 3) is
                // the block checked at the end.
                boolean plot = x >= 2 && x <= 4 && z >= 2 && z <= 4;
                mc.level.setBlockAndUpdate(new BlockPos(x, 63, z), (plot ? Blocks.FARMLAND : Blocks.GRASS_BLOCK).defaultBlockState());
                if (plot) mc.level.setBlockAndUpdate(new BlockPos(x, 64, z),
                        Blocks.WHEAT.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7));
            }
        }
        // At (-6.5, -6.5) the zombie starts about 9.9 blocks from the player at (0.5, 0.5), which
        // is beyond the bot's 8-block hostile range.
        Zombie zombie = new Zombie(mc.level);
        zombie.setPos(-6.5, 64, -6.5);
        mc.level.addEntity(zombie);
        mc.player.setPos(0.5, 64, 0.5);
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        mc.player.getInventory().setItem(1, new ItemStack(Items.WHEAT_SEEDS, 8));
        mc.player.getInventory().setItem(2, new ItemStack(Items.BREAD, 4));

        // This must run before the first press, because the key mappings that press looks up are
        // registered by the client entrypoint.
        StandInLoader.startClient();
        // The gate bound at startup read the server URL before this line, so only a later bind
        // uses it.
        com.cyvitro.argusbot.config.ArgusBotConfig.load().licenseServerUrl = licenceServer.url();
        press("key.argusbot.menu", mc);
        button(mc, "Autofarming").onPress();
        editBox(mc).setValue("DEMO-KEY-0000");
        button(mc, "Save").onPress();
        button(mc, "Done").onPress();
        // The home key stores the player's block, (0, 64, 0) here, in the config and saves it.
        press("key.argusbot.home", mc);
        Thread.sleep(1000); // the licence server's answer to the saved key
        // Launch starts the bot only if licensing is entitled by now; otherwise the refusal goes
        // to the debug log.
        press("key.argusbot.launch", mc);
        for (int i = 0; i < 200; i++) mc.tick();

        // The HUD draws text only while the bot is started and has a current task, so an empty
        // list means it is not running.
        java.util.List<String> hud = mc.render().texts;
        System.out.println("HUD: " + (hud.isEmpty() ? "(nothing: the bot is not running)" : hud));
        System.out.println("Bot started: " + com.cyvitro.argusbot.ArgusBotClient.isStarted());
        System.out.println("Launch says: " + com.cyvitro.argusbot.ArgusBotClient.startHint(
                com.cyvitro.argusbot.config.ArgusBotConfig.load()));
        System.out.println("Wheat still standing: " + mc.level.getBlockState(new BlockPos(3, 64, 3)).is(Blocks.WHEAT));
        System.out.println("Player at " + mc.player.blockPosition().toShortString()
                + ", home saved, debug log: " + new File(gameDir, "argusbot-debug.log").getPath());
        licenceServer.close();
    }

    /**
     * Clicks every mapping with that name and then runs one tick, because the click is consumed
     * inside the tick handler, which opens the screen that the next step needs.
     */
    private static void press(String key, Minecraft mc) {
        for (KeyMapping mapping : KeyBindingHelper.registered()) {
            if (mapping.getName().equals(key)) mapping.click();
        }
        mc.tick();
    }

    private static Button button(Minecraft mc, String prefix) {
        // A prefix match lets a button be found even when its label carries more text after the
        // prefix.
        for (Object widget : mc.gui.screen().children()) {
            if (widget instanceof Button b && b.visible && b.getMessage().getString().startsWith(prefix)) return b;
        }
        // Throwing stops the run at the step that failed, rather than letting it go on against the
        // wrong screen.
        throw new IllegalStateException("no button " + prefix);
    }

    private static EditBox editBox(Minecraft mc) {
        for (Object widget : mc.gui.screen().children()) {
            // Returns the first text box on the current screen.
            if (widget instanceof EditBox box) return box;
        }
        throw new IllegalStateException("no licence key box");
    }
}
