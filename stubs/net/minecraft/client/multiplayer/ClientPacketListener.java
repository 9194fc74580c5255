// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The connection to the server: commands sent are only recorded, no server answers them. */
public class ClientPacketListener {
    public final List<String> sentCommands = new ArrayList<>();

    public void sendCommand(String command) {
        sentCommands.add(command);
    }
}
