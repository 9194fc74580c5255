// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder = s -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
    }

    /**
     * Unlike Minecraft's EditBox, a longer current value is not cut to the new length.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }
}
