// Stand-in for the Fabric loader and Fabric API: only what ArgusBot calls, for build, tests and example.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (graphics, tickDelta) -> {
        for (HudRenderCallback listener : listeners) listener.onHudRender(graphics, tickDelta);
    });

    void onHudRender(GuiGraphicsExtractor graphics, float tickDelta);
}
