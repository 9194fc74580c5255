// Stand-in for the Fabric loader and Fabric API: only what ArgusBot calls, for build, tests and example.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
