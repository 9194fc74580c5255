// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Records the text drawn instead of drawing it. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }
}
