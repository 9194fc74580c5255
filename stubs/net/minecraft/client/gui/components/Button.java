// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button {
    public boolean visible = true;
    private Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A click on the button. */
    public void onPress() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Position and size are ignored here, so the button has no bounds.
         */
        public Builder pos(int x, int y) {
            return this;
        }

        public Builder size(int width, int height) {
            return this;
        }

        public Button build() {
            return new Button(message, onPress);
        }
    }
}
