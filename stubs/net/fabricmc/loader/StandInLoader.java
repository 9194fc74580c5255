// Stand-in for the Fabric loader and Fabric API: only what ArgusBot calls, for build, tests and example.
package net.fabricmc.loader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/** The loader's part of a client start: reads fabric.mod.json, creates each client entrypoint and calls it. */
public final class StandInLoader {
    private StandInLoader() {}

    public static List<ClientModInitializer> startClient() throws Exception {
        ClientTickEvents.END_CLIENT_TICK.clear();
        HudRenderCallback.EVENT.clear();
        KeyBindingHelper.registered().clear();
        List<ClientModInitializer> started = new ArrayList<>();
        try (Reader in = new InputStreamReader(
                StandInLoader.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement name : JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                // Only plain class-name strings; Fabric also accepts entrypoint objects with an
                // adapter and a value.
                ClientModInitializer entrypoint = (ClientModInitializer) Class.forName(name.getAsString())
                        .getDeclaredConstructor().newInstance();
                entrypoint.onInitializeClient();
                started.add(entrypoint);
            }
        }
        return started;
    }
}
