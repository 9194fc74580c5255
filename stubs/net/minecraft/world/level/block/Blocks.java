// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class Blocks {
    private static final Map<String, Block> BY_NAME = new HashMap<>();

    public static final Block AIR = register(new Block("air", false, 0, null, 0, null, null, null));
    /**
     * The game gives water and lava hardness 100; this stub gives them -1, the value bedrock has.
     */
    public static final Block WATER = fluid("water");
    public static final Block LAVA = fluid("lava");
    public static final Block BEDROCK = register(new Block("bedrock", true, -1, null, 0, null, null, null));
    public static final Block DIRT = plain("dirt", 0.5F);
    /**
     * The game drops dirt for farmland and for grass blocks mined without Silk Touch, while
     * plain() gives every block its own name as drop.
     */
    public static final Block GRASS_BLOCK = plain("grass_block", 0.6F);
    public static final Block FARMLAND = plain("farmland", 0.6F);
    public static final Block CHEST = plain("chest", 2.5F);
    public static final Block TRAPPED_CHEST = plain("trapped_chest", 2.5F);
    public static final Block BARREL = plain("barrel", 2.5F);
    public static final Block SHULKER_BOX = plain("shulker_box", 2.0F);

    public static final Block STONE = rock("stone", 1.5F, 1, "cobblestone");
    public static final Block COBBLESTONE = rock("cobblestone", 2.0F, 1, "cobblestone");
    public static final Block MOSSY_COBBLESTONE = rock("mossy_cobblestone", 2.0F, 1, "mossy_cobblestone");
    public static final Block ANDESITE = rock("andesite", 1.5F, 1, "andesite");
    public static final Block DIORITE = rock("diorite", 1.5F, 1, "diorite");
    public static final Block GRANITE = rock("granite", 1.5F, 1, "granite");
    public static final Block CALCITE = rock("calcite", 0.75F, 1, "calcite");
    public static final Block TUFF = rock("tuff", 1.5F, 1, "tuff");
    public static final Block DEEPSLATE = rock("deepslate", 3.0F, 1, "cobbled_deepslate");
    public static final Block COBBLED_DEEPSLATE = rock("cobbled_deepslate", 3.5F, 1, "cobbled_deepslate");
    public static final Block DRIPSTONE_BLOCK = rock("dripstone_block", 1.5F, 1, "dripstone_block");
    public static final Block NETHERRACK = rock("netherrack", 0.4F, 1, "netherrack");
    public static final Block BASALT = rock("basalt", 1.25F, 1, "basalt");
    public static final Block BLACKSTONE = rock("blackstone", 1.5F, 1, "blackstone");
    public static final Block END_STONE = rock("end_stone", 3.0F, 1, "end_stone");

    public static final Block COAL_ORE = rock("coal_ore", 3.0F, 1, "coal");
    public static final Block COPPER_ORE = rock("copper_ore", 3.0F, 2, "raw_copper");
    public static final Block IRON_ORE = rock("iron_ore", 3.0F, 2, "raw_iron");
    public static final Block GOLD_ORE = rock("gold_ore", 3.0F, 3, "raw_gold");
    public static final Block REDSTONE_ORE = rock("redstone_ore", 3.0F, 3, "redstone");
    public static final Block LAPIS_ORE = rock("lapis_ore", 3.0F, 2, "lapis_lazuli");
    public static final Block DIAMOND_ORE = rock("diamond_ore", 3.0F, 3, "diamond");
    public static final Block EMERALD_ORE = rock("emerald_ore", 3.0F, 3, "emerald");
    public static final Block NETHER_QUARTZ_ORE = rock("nether_quartz_ore", 3.0F, 1, "quartz");
    public static final Block NETHER_GOLD_ORE = rock("nether_gold_ore", 3.0F, 1, "gold_nugget");
    public static final Block ANCIENT_DEBRIS = rock("ancient_debris", 30.0F, 4, "ancient_debris");
    public static final Block DEEPSLATE_COAL_ORE = rock("deepslate_coal_ore", 4.5F, 1, "coal");
    public static final Block DEEPSLATE_COPPER_ORE = rock("deepslate_copper_ore", 4.5F, 2, "raw_copper");
    public static final Block DEEPSLATE_IRON_ORE = rock("deepslate_iron_ore", 4.5F, 2, "raw_iron");
    public static final Block DEEPSLATE_GOLD_ORE = rock("deepslate_gold_ore", 4.5F, 3, "raw_gold");
    public static final Block DEEPSLATE_REDSTONE_ORE = rock("deepslate_redstone_ore", 4.5F, 3, "redstone");
    public static final Block DEEPSLATE_LAPIS_ORE = rock("deepslate_lapis_ore", 4.5F, 2, "lapis_lazuli");
    public static final Block DEEPSLATE_DIAMOND_ORE = rock("deepslate_diamond_ore", 4.5F, 3, "diamond");
    public static final Block DEEPSLATE_EMERALD_ORE = rock("deepslate_emerald_ore", 4.5F, 3, "emerald");

    public static final Block WHEAT = crop("wheat", BlockStateProperties.AGE_7, "wheat_seeds", "wheat");
    public static final Block CARROTS = crop("carrots", BlockStateProperties.AGE_7, "carrot", "carrot");
    public static final Block POTATOES = crop("potatoes", BlockStateProperties.AGE_7, "potato", "potato");
    public static final Block BEETROOTS = crop("beetroots", BlockStateProperties.AGE_3, "beetroot_seeds", "beetroot");
    public static final Block NETHER_WART = crop("nether_wart", BlockStateProperties.AGE_3, "nether_wart", "nether_wart");

    private Blocks() {}

    private static Block register(Block block) {
        BY_NAME.put(block.id().getPath(), block);
        return block;
    }

    private static Block fluid(String name) {
        return register(new Block(name, false, -1, null, 0, null, null, null));
    }

    private static Block plain(String name, float hardness) {
        // Rock() passes the pickaxe tag here and plain() passes null, though in the game shovels
        // mine dirt, grass and farmland faster and axes mine chests and barrels.
        return register(new Block(name, true, hardness, null, 0, name, null, null));
    }

    private static Block rock(String name, float hardness, int tier, String drop) {
        return register(new Block(name, true, hardness, ItemTags.PICKAXES, tier, drop, null, null));
    }

    private static Block crop(String name, IntegerProperty age, String seed, String ripeDrop) {
        return register(new Block(name, false, 0, null, 0, seed, age, ripeDrop));
    }

    /** The block of that name, or null. */
    public static Block named(String name) {
        // The game finds blocks through its registry, not a method here; this map holds only the
        // blocks listed above, keyed by path alone.
        return BY_NAME.get(name);
    }
}
