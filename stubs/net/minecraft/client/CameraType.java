// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
