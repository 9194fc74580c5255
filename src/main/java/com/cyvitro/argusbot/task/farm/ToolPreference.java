package com.cyvitro.argusbot.task.farm;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** The kind of tool to hold for a job. */
public enum ToolPreference {
    /**
     * The tag decides which hotbar items findToolSlot accepts for this job.
     */
    AXE(ItemTags.AXES);

    final TagKey<Item> tag;

    ToolPreference(TagKey<Item> tag) {
        this.tag = tag;
    }
}
