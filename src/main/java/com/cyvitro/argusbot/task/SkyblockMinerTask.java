package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.HumanTiming;
import com.cyvitro.argusbot.IntervalStats;
import com.cyvitro.argusbot.MiningGuard;
import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.farm.FarmStateMachine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Skyblock miner. The player stands still and mines the block in front,
 * locking onto the cell the generator refills and waiting there for the next
 * block.
 *
 * <p>Every 5 minutes of mining, the bot stops and rests for 1 minute. If
 * repositioning is enabled, it steps backwards early in the rest, but only
 * onto ground that is there.
 */
public final class SkyblockMinerTask implements Task {

    /** Mine this long, in ticks, then rest. 5 minutes. */
    private static final int SESSION_MINE_TICKS = 5 * 60 * 20;

    /** Then stop and wait this long before mining again. 1 minute. */
    private static final int SESSION_REST_TICKS = 60 * 20;

    /** How many ticks of the rest are spent stepping back. */
    private static final int REPOSITION_MIN_TICKS = 20;
    private static final int REPOSITION_SPREAD_TICKS = 40;

    private enum Phase {
        /** Looks for a target on this pass. */
        ACQUIRING, AIMING, BREAKING, WAITING,
        /** Brief pause after a block breaks. */
        COLLECTING,
        HALTED,
        /** Stopped and standing idle as part of the 5m/1m duty cycle. */
        RESTING
    }

    /** The stone family. */
    private static final Block[] STONE_FAMILY = {
        Blocks.STONE, Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE,
        Blocks.CALCITE, Blocks.TUFF, Blocks.DEEPSLATE, Blocks.DRIPSTONE_BLOCK,
        Blocks.NETHERRACK, Blocks.BASALT, Blocks.BLACKSTONE, Blocks.END_STONE
    };

    /** Ore blocks. */
    private static final Block[] ORES = {
        Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.GOLD_ORE,
        Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE,
        Blocks.EMERALD_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.DEEPSLATE_COAL_ORE,
        Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_GOLD_ORE,
        Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
        Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_EMERALD_ORE
    };

    /** Blocks that are never mined. */
    private static final Block[] NEVER_MINE = {
        Blocks.AIR, Blocks.WATER, Blocks.LAVA, Blocks.CHEST, Blocks.TRAPPED_CHEST,
        Blocks.BARREL, Blocks.SHULKER_BOX, Blocks.BEDROCK,
        Blocks.COBBLESTONE, Blocks.COBBLED_DEEPSLATE, Blocks.MOSSY_COBBLESTONE
    };

    /** How far out along the view a target is probed. */
    private static final double PROBE_DISTANCE = 2.5D;

    /**
     * The cell the bot is locked onto, where the generator refills. The block
     * directly in front being air does not mean the generator is dry.
     */
    private BlockPos generatorCell;

    /** Consecutive passes with nothing minable at the cell or anywhere near it. */
    private int cellIdleTicks;

    /**
     * How many ticks to pause after a break before the next target.
     * Randomized per block so the cadence does not repeat.
     */
    private static final int COLLECT_BASE_TICKS = 8;
    private static final int COLLECT_SPREAD_TICKS = 14;

    /** Chance of skipping the collect pause. */
    private static final int COLLECT_SKIP_PERCENT = 18;

    private final ArgusBotConfig config;
    private Phase phase = Phase.ACQUIRING;
    private BlockPos target;

    /** How many ticks to aim at the block before the first swing. */
    private static final int AIM_BASE_TICKS = 5;
    private static final int AIM_SPREAD_TICKS = 8;

    /** How many ticks to spend on one block before giving it up. */
    private static final int BREAK_TIMEOUT_BASE_TICKS = 70;
    private static final int BREAK_TIMEOUT_SPREAD_TICKS = 40;

    private static final int WAIT_MIN_TICKS = 20;
    private static final int WAIT_MAX_TICKS = 60;

    private int aimTicks;
    private int collectTicks;
    private int breakTimeoutTicks;

    private int phaseTicks;
    private int breakTicks;
    private int waitTicks;
    private int blocksMined;

    /** Ticks since the previous block broke, recorded into the cadence stats. */
    private int blockGapTicks;
    private final IntervalStats blockGaps = new IntervalStats("mine-gap", 40);

    /** Blocks that were ore when broken. */
    private int oresMined;

    /** Whether the block being broken is an ore. */
    private boolean targetIsOre;

    /** Ticks into the current 5-minute mining stretch. */
    private int ticksInSession;

    /** How many ticks at the start of the rest are spent stepping back. */
    private int restRepositionTicks;

    /** Why the bot is halted, shown in the status. Null while not halted. */
    private String haltedReason;

    /** Hotbar slot range, used when looking for a usable pickaxe. */
    private static final int HOTBAR_SIZE = 9;

    /** Halted because no hotbar slot holds a usable pickaxe. */
    private static final String NO_PICKAXE = "no pickaxe";

    /** Ticks at the start of a break during which the arm keeps swinging. */
    private static final int SWING_LEAD_BASE_TICKS = 2;
    private static final int SWING_LEAD_SPREAD_TICKS = 3;

    private int swingLeadTicks;

    public SkyblockMinerTask(ArgusBotConfig config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "SkyblockMiner";
    }

    @Override
    public String statusLine() {
        if (phase == Phase.HALTED) {
            return (haltedReason == null || haltedReason.isBlank()) ? "HALTED" : "HALTED " + haltedReason;
        }
        if (phase == Phase.RESTING) {
            return "RESTING " + Math.max(0, (SESSION_REST_TICKS - phaseTicks) / 20) + "s";
        }

        return "MINING " + Math.max(0, (SESSION_MINE_TICKS - ticksInSession) / 20) + "s";
    }

    @Override
    public void onStart(Minecraft mc) {
        this.ticksInSession = 0;
        this.restRepositionTicks = 0;
        DebugLogger.log("MINE skyblock start (stands still, mines the block in front)");
        DebugLogger.log("MINE duty cycle: " + (SESSION_MINE_TICKS / 20) + "s mining, then "
            + (SESSION_REST_TICKS / 20) + "s rest, then repeat"
            + (config.mineAfkReposition ? ", repositioning 1-3 blocks during the rest" : ""));
    }

    @Override
    public boolean tick(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) {
            return true;
        }

        if (!config.mineSkyblock) {
            return false;
        }

        // Release the movement keys every tick so none stays held.
        releaseMovement(mc);

        phaseTicks++;
        blockGapTicks++;
        ticksInSession++;

        if (phase != Phase.RESTING && ticksInSession >= SESSION_MINE_TICKS) {
            enterRest(mc);
            return true;
        }

        tickLookAround(mc);

        if (!mc.player.onGround()) {
            logOnce("MINE-GUARD airborne, pausing");
            haltedReason = "airborne";
            phase = Phase.HALTED;
            return true;
        }

        // Full means no empty slot and no part-filled stack anywhere.
        if (isInventoryFull(mc)) {
            if (phase != Phase.HALTED) {
                int partial = 0;
                for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
                    ItemStack st = mc.player.getInventory().getItem(i);
                    if (!st.isEmpty() && st.getCount() < st.getMaxStackSize()) {
                        partial++;
                    }
                }
                DebugLogger.log("MINE inventory full, halting mined=" + blocksMined + " ores=" + oresMined
                        + " - no empty slot and " + partial + " partly filled (a part-filled stack will"
                        + " be used before halting)");
                haltedReason = "inventory full";
                phase = Phase.HALTED;
            }
            return true;
        }

        // No amount of waiting fixes a hotbar with no usable tool in it.
        if (phase == Phase.HALTED) {
            if (NO_PICKAXE.equals(haltedReason) && findPickaxeSlot(mc) < 0) {
                logOnce("MINE halted: no usable pickaxe in the hotbar");
                return true;
            }
            DebugLogger.log("MINE resuming mined=" + blocksMined + " ores=" + oresMined
                + " - " + emptySlotCount(mc) + " empty slot(s) again");
            haltedReason = null;
            phase = Phase.ACQUIRING;
            phaseTicks = 0;
        }

        return switch (phase) {
            case ACQUIRING -> acquiring(mc);
            case AIMING -> aiming(mc);
            case BREAKING -> breaking(mc);
            case WAITING -> waiting(mc);
            case COLLECTING -> collecting(mc);
            case HALTED -> true;
            case RESTING -> resting(mc);
        };
    }

    private void enterRest(Minecraft mc) {
        DebugLogger.log("MINE rest for " + (SESSION_REST_TICKS / 20) + "s after " + (SESSION_MINE_TICKS / 20)
            + "s mining mined=" + blocksMined + " ores=" + oresMined);
        mc.gameMode.stopDestroyBlock();
        releaseMovement(mc);
        phase = Phase.RESTING;
        phaseTicks = 0;
        restRepositionTicks = config.mineAfkReposition
            ? HumanTiming.atLeast(mc.player.getRandom(), REPOSITION_MIN_TICKS, REPOSITION_SPREAD_TICKS)
            : 0;
    }

    /**
     * Stand idle for the rest. Early on, if repositioning is on, step
     * backwards and then hold still at the new spot.
     */
    private boolean resting(Minecraft mc) {
        releaseMovement(mc);

        if (restRepositionTicks > 0 && phaseTicks < restRepositionTicks) {
            stepBackwards(mc);
        } else if (restRepositionTicks > 0 && phaseTicks == restRepositionTicks) {
            releaseMovement(mc);
            DebugLogger.log("MINE repositioned, still resting");
        }

        if (phaseTicks >= SESSION_REST_TICKS) {
            DebugLogger.log("MINE rest over, mining again");
            ticksInSession = 0;
            phase = Phase.ACQUIRING;
            phaseTicks = 0;
            return true;
        }

        return true;
    }

    /** Back step with the back key held. Never off an edge. */
    private void stepBackwards(Minecraft mc) {
        if (mc == null || mc.player == null || mc.options == null) {
            return;
        }

        if (!mc.player.onGround()) {
            return;
        }

        Direction back = mc.player.getDirection().getOpposite();
        BlockPos behind = mc.player.blockPosition().relative(back);
        if (!FarmStateMachine.hasGroundAt(mc, behind.getX() + 0.5D, behind.getY(), behind.getZ() + 0.5D)) {
            logOnce("MINE no ground behind, not stepping back");
            restRepositionTicks = 0;
            return;
        }

        DebugLogger.log("MINE stepping back " + back.getName());
        mc.options.keyDown.setDown(true);
        mc.options.keyUp.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
    }

    private boolean acquiring(Minecraft mc) {
        BlockPos found = pickTarget(mc);
        if (found == null) {
            // Nothing to break right now. Stay in ACQUIRING and check again.
            return true;
        }

        target = found;
        targetIsOre = isOre(mc.level.getBlockState(found));

        aimTicks = HumanTiming.triangular(
            mc.player.getRandom(), AIM_BASE_TICKS, AIM_SPREAD_TICKS);
        breakTimeoutTicks = HumanTiming.atLeast(
            mc.player.getRandom(), BREAK_TIMEOUT_BASE_TICKS, BREAK_TIMEOUT_SPREAD_TICKS);
        // Some blocks go straight on to the next, the rest get a short pause.
        collectTicks = HumanTiming.skipped(mc.player.getRandom(), COLLECT_SKIP_PERCENT)
            ? 0
            : HumanTiming.triangular(mc.player.getRandom(), COLLECT_BASE_TICKS, COLLECT_SPREAD_TICKS);
        phase = Phase.AIMING;
        phaseTicks = 0;
        breakTicks = 0;
        DebugLogger.log("MINE target=" + target.toShortString() + " block=" + describe(mc, target));
        return true;
    }

    /**
     * Move the view onto the target and hold it there before the first
     * swing. Nothing else happens on this tick.
     */
    private boolean aiming(Minecraft mc) {
        if (target == null || !isWorthMining(mc, target)) {
            // The block changed under the crosshair during the pause.
            target = null;
            phase = Phase.ACQUIRING;
            return true;
        }

        aimAt(mc, target);

        if (phaseTicks >= aimTicks) {
            phase = Phase.BREAKING;
            phaseTicks = 0;
            breakTicks = 0;
        }
        return true;
    }

    private boolean breaking(Minecraft mc) {
        if (target == null) {
            phase = Phase.ACQUIRING;
            return true;
        }

        if (!MiningGuard.inReach(mc, target, "skyblock-mine-break")) {
            target = null;
            enterWait(mc, "rejected out of reach");
            return true;
        }

        if (breakTicks == 0) {
            // Never start a break with whatever happens to sit in the hand.
            // Put a usable pickaxe in hand, and halt when there is none.
            if (!ensurePickaxe(mc)) {
                mc.gameMode.stopDestroyBlock();
                target = null;
                haltedReason = NO_PICKAXE;
                phase = Phase.HALTED;
                DebugLogger.log("MINE no usable pickaxe in the hotbar, halting");
                return true;
            }

            mc.gameMode.startDestroyBlock(target, Direction.UP);

            swingLeadTicks = HumanTiming.triangular(
                mc.player.getRandom(), SWING_LEAD_BASE_TICKS, SWING_LEAD_SPREAD_TICKS);
            mc.player.swing(InteractionHand.MAIN_HAND);
        } else if (swingLeadTicks == 0 || breakTicks <= swingLeadTicks) {
            // Keep swinging for the first few ticks of the break.
            mc.player.swing(InteractionHand.MAIN_HAND);
        }
        mc.gameMode.continueDestroyBlock(target, Direction.UP);

        BlockState current = mc.level.getBlockState(target);
        if (current.isAir()) {
            blocksMined++;
            if (targetIsOre) {
                oresMined++;
            }
            blockGaps.record(blockGapTicks);
            if (blockGaps.full()) {
                DebugLogger.log("[Mine cadence] " + blockGaps.summary());
                blockGaps.reset();
            }
            blockGapTicks = 0;
            DebugLogger.log("MINE broken=" + blocksMined + " ore=" + targetIsOre + " at=" + target.toShortString());
            target = null;
            phase = Phase.COLLECTING;
            phaseTicks = 0;
            return true;
        }

        breakTicks++;
        if (breakTicks > breakTimeoutTicks) {
            DebugLogger.log("MINE give up on " + target.toShortString() + " after " + breakTicks + " ticks");
            mc.gameMode.stopDestroyBlock();
            target = null;
            enterWait(mc, "break timed out");
        }
        return true;
    }

    private boolean collecting(Minecraft mc) {
        if (phaseTicks < collectTicks) {
            return true;
        }
        phase = Phase.ACQUIRING;
        phaseTicks = 0;
        return true;
    }

    /**
     * Nothing to mine within reach. Wait for the generator to refill the
     * cell, or for a block to appear in front of the view, without swinging.
     */
    private boolean waiting(Minecraft mc) {
        // The locked cell refilled.
        if (generatorCell != null && mc.level.isLoaded(generatorCell) && isWorthMining(mc, generatorCell)) {
            cellIdleTicks = 0;
            if (target != null && target.equals(generatorCell)) {
                breakTicks = 0;
                phase = Phase.BREAKING;
                phaseTicks = 0;
                waitTicks = 0;
                return true;
            }
            // Not the current target: pick it up through acquiring.
            phase = Phase.ACQUIRING;
            phaseTicks = 0;
            waitTicks = 0;
            return true;
        }

        if (generatorCell == null && findBlockInFront(mc) != null) {
            // No cell locked, and something is in front again.
            phase = Phase.ACQUIRING;
            phaseTicks = 0;
            waitTicks = 0;
            return true;
        }

        // The locked cell stays empty: once the patience is spent, acquiring drops the lock.
        if (generatorCell != null && ++cellIdleTicks >= CELL_PATIENCE_TICKS) {
            phase = Phase.ACQUIRING;
            phaseTicks = 0;
            waitTicks = 0;
            return true;
        }

        if (phaseTicks >= waitTicks) {
            waitTicks = HumanTiming.triangular(mc.player.getRandom(), 40, 40);
            phaseTicks = 0;
        }

        phaseTicks++;
        return true;
    }

    private void enterWait(Minecraft mc, String reason) {
        phase = Phase.WAITING;
        phaseTicks = 0;
        waitTicks = HumanTiming.triangular(mc.player.getRandom(), 40, 60);
        logOnce("MINE wait " + reason);
    }

    // --- idle look-around -------------------------------------------------

    /** Ticks until the next aimless glance around. */
    private static int lookAroundTicks;

    private static final int LOOK_MIN_TICKS = 50;
    private static final int LOOK_SPREAD_TICKS = 90;

    /**
     * How many ticks the locked cell and its pocket can stay empty before
     * the bot looks elsewhere.
     */
    private static final int CELL_PATIENCE_TICKS = 8 * 20;

    /** Camera easing rates, per tick. */
    private static final float TURN_EASE = 0.18F;
    private static final float PITCH_EASE = 0.09F;

    private float lookYaw;
    private float lookPitch = 0.0F;
    private boolean viewPrimed;

    /**
     * Ease the camera toward the wanted view each tick instead of setting the
     * rotation at once. While a cell is locked, the view follows it; otherwise
     * it makes small aimless turns now and then.
     */
    private void tickLookAround(Minecraft mc) {
        if (!viewPrimed) {
            viewPrimed = true;
            lookYaw = mc.player.getYRot();
            lookPitch = mc.player.getXRot();
        }

        boolean halted = phase == Phase.HALTED;
        boolean watchingCell = generatorCell != null
            && (phase == Phase.WAITING || phase == Phase.COLLECTING || phase == Phase.AIMING
                || phase == Phase.BREAKING || halted);

        if (watchingCell) {
            lookYaw = bearingYaw(generatorCell, mc);
            lookPitch = clampPitch(pitchToward(generatorCell, mc));
        } else if (lookAroundTicks <= 0) {
            lookAroundTicks = HumanTiming.triangular(
                mc.player.getRandom(), 95, LOOK_SPREAD_TICKS);
            // A small aimless turn.
            lookYaw = mc.player.getYRot()
                + (mc.player.getRandom().nextBoolean() ? 1 : -1) * (12 + mc.player.getRandom().nextInt(28));
            lookPitch = clampPitch(mc.player.getXRot()
                + (mc.player.getRandom().nextBoolean() ? 1 : -1) * (4 + mc.player.getRandom().nextInt(9)));
        } else {
            lookAroundTicks--;
        }

        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();
        mc.player.setYRot(wrapYaw(yaw + shortestAngle(yaw, lookYaw) * TURN_EASE));
        mc.player.setXRot(clampPitch(pitch + (lookPitch - pitch) * PITCH_EASE));
    }

    /** Pitch that looks from the player's eyes at the centre of the block. */
    private static float pitchToward(BlockPos pos, Minecraft mc) {
        double dy = pos.getY() + 0.5D - mc.player.getEyeY();
        double dx = pos.getX() + 0.5D - mc.player.getX();
        double dz = pos.getZ() + 0.5D - mc.player.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(dy, horiz));
    }

    /**
     * Choose what to mine on this pass.
     *
     * <ol>
     *   <li>The locked cell, if it holds a minable block.</li>
     *   <li>Another minable block near the cell, which becomes the new cell.
     *       If there is none, wait at the cell until the patience runs out.</li>
     *   <li>The first minable block along the view.</li>
     *   <li>The nearest minable block beside the view.</li>
     * </ol>
     */
    private BlockPos pickTarget(Minecraft mc) {
        if (generatorCell != null) {
            BlockPos cell = generatorCell;
            if (mc.level.isLoaded(cell) && isWorthMining(mc, cell)) {
                cellIdleTicks = 0;
                if (!MiningGuard.inReach(mc, cell, "skyblock-cell")) {
                    enterWait(mc, "cell out of reach");
                    return null;
                }
                return cell;
            }

            // The locked cell is empty; move the lock onto a minable block
            // nearby if there is one.
            BlockPos nearby = findMinableNear(mc, cell);
            if (nearby != null) {
                if (!nearby.equals(cell)) {
                    DebugLogger.log("MINE cell " + cell.toShortString()
                        + " empty, next spawn already waiting at " + nearby.toShortString());
                    generatorCell = nearby;
                    cellIdleTicks = 0;
                    if (!MiningGuard.inReach(mc, nearby, "skyblock-mine")) {
                        enterWait(mc, "spawn out of reach");
                        return null;
                    }
                    return nearby;
                }
            } else {
                cellIdleTicks++;
                if (cellIdleTicks < CELL_PATIENCE_TICKS) {
                    // Keep the lock and wait for the generator to refill.
                    String what = mc.level.isLoaded(cell) && !mc.level.getBlockState(cell).isAir()
                        ? describe(mc, cell)
                        : "empty";
                    logOnce("MINE waiting on cell " + cell.toShortString() + " (currently " + what + ")");
                    enterWait(mc, "waiting for the generator to refill");
                    return null;
                }

                // Nothing showed up here or near it for too long; drop the lock.
                DebugLogger.log("MINE cell " + cell.toShortString()
                    + " and the whole pocket stayed empty for " + (CELL_PATIENCE_TICKS / 20) + "s, looking elsewhere");
                generatorCell = null;
                cellIdleTicks = 0;
            }
        }

        BlockPos found = findBlockInFront(mc);
        if (found == null) {
            // Nothing along the view; take the nearest minable block beside it.
            BlockPos pocket = findMinableNear(mc, null);
            if (pocket != null) {
                if (!MiningGuard.inReach(mc, pocket, "skyblock-mine")) {
                    enterWait(mc, "spawn out of reach");
                    return null;
                }
                generatorCell = pocket;
                cellIdleTicks = 0;
                DebugLogger.log("MINE locked onto spawn " + pocket.toShortString() + " (beside the view, not on it)");
                return pocket;
            }
            return null;
        }

        if (!MiningGuard.inReach(mc, found, "skyblock-mine")) {
            enterWait(mc, "out of reach");
            return null;
        }

        generatorCell = found;
        cellIdleTicks = 0;
        DebugLogger.log("MINE locked onto cell " + found.toShortString());
        return found;
    }

    /**
     * The nearest minable block within reach and in line of sight, other than
     * {@code avoid}. Blocks behind the player are skipped.
     */
    private BlockPos findMinableNear(Minecraft mc, BlockPos avoid) {
        if (mc == null || mc.player == null || mc.level == null) {
            return null;
        }

        BlockPos feet = mc.player.blockPosition();
        BlockPos best = null;
        double bestD2 = Double.MAX_VALUE;
        int r = 3;

        // Forward as a horizontal unit, so the gate does not depend on pitch.
        double yawRad = Math.toRadians(mc.player.getYRot());
        double fwdX = -Math.sin(yawRad);
        double fwdZ = Math.cos(yawRad);
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = feet.offset(dx, dy, dz);
                    if (pos.equals(avoid) || !mc.level.isLoaded(pos) || !isWorthMining(mc, pos)
                        || !MiningGuard.inReach(mc, pos, "skyblock-spawn")) {
                        continue;
                    }
                    // Skip blocks behind the player.
                    double toX = pos.getX() + 0.5D - eyeX;
                    double toZ = pos.getZ() + 0.5D - eyeZ;
                    if (toX * fwdX + toZ * fwdZ < 0.0D) {
                        continue;
                    }
                    // Skip blocks with something solid between them and the eye.
                    if (!hasLineOfSight(mc, eyeX, eyeY, eyeZ, pos)) {
                        continue;
                    }
                    double d2 = pos.distSqr(feet);
                    if (d2 < bestD2) {
                        bestD2 = d2;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Whether a straight line from the eye to the block centre passes no solid
     * cell first. Probes every half block.
     */
    private static boolean hasLineOfSight(Minecraft mc, double eyeX, double eyeY, double eyeZ, BlockPos target) {
        if (mc == null || mc.level == null || target == null) {
            return false;
        }

        double tx = target.getX() + 0.5D;
        double ty = target.getY() + 0.5D;
        double tz = target.getZ() + 0.5D;
        double dx = tx - eyeX;
        double dy = ty - eyeY;
        double dz = tz - eyeZ;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.1D) {
            return true;
        }

        double step = 0.5D;
        int steps = (int) Math.ceil(dist / step);
        double incX = dx / steps;
        double incY = dy / steps;
        double incZ = dz / steps;

        double cx = eyeX;
        double cy = eyeY;
        double cz = eyeZ;
        for (int i = 1; i < steps; i++) {
            cx += incX;
            cy += incY;
            cz += incZ;
            BlockPos cell = BlockPos.containing(cx, cy, cz);
            if (cell.equals(target)) {
                return true;
            }
            if (!mc.level.isLoaded(cell)) {
                continue;
            }
            BlockState st = mc.level.getBlockState(cell);
            if (!st.isAir() && !st.getCollisionShape(mc.level, cell).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Step out along the view and return the first worthwhile block. */
    private BlockPos findBlockInFront(Minecraft mc) {
        View v = view(mc);
        // Consecutive samples can land in the same block; check each one once.
        BlockPos previous = null;
        for (double d = 0.5D; d <= PROBE_DISTANCE; d += 0.5D) {
            BlockPos pos = BlockPos.containing(mc.player.getX() + v.dx * d,
                mc.player.getEyeY() + v.dy * d,
                mc.player.getZ() + v.dz * d);
            if (pos.equals(previous)) {
                continue;
            }
            previous = pos;
            if (!mc.level.isLoaded(pos) || !isWorthMining(mc, pos)) {
                continue;
            }
            return pos;
        }
        return null;
    }

    /** A minable block, not air, not a liquid, not one we must never touch. */
    private boolean isWorthMining(Minecraft mc, BlockPos pos) {
        if (pos == null || !mc.level.isLoaded(pos)) {
            return false;
        }

        BlockState st = mc.level.getBlockState(pos);
        for (Block deny : NEVER_MINE) {
            if (st.is(deny)) {
                return false;
            }
        }
        // Only ores and the stone family.
        if (!isMineableTarget(st)) {
            return false;
        }

        VoxelShape shape = st.getCollisionShape(mc.level, pos);
        if (shape.isEmpty()) {
            return false;
        }

        // Neither the block at the player's feet nor the one stood on is a target.
        if (pos.equals(mc.player.blockPosition())) {
            return false;
        }
        if (pos.equals(mc.player.blockPosition().below())) {
            return false;
        }

        return true;
    }

    private static boolean isMineableTarget(BlockState st) {
        if (st == null) {
            return false;
        }
        for (Block block : ORES) {
            if (st.is(block)) {
                return true;
            }
        }
        for (Block block : STONE_FAMILY) {
            if (st.is(block)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOre(BlockState st) {
        if (st == null) {
            return false;
        }
        for (Block block : ORES) {
            if (st.is(block)) {
                return true;
            }
        }
        return false;
    }

    private static View view(Minecraft mc) {
        double yaw = Math.toRadians(mc.player.getYRot());
        double pitch = Math.toRadians(mc.player.getXRot());
        double cp = Math.cos(pitch);
        return new View(-Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    /** Yaw that looks from the player at the centre of the block. */
    private static float bearingYaw(BlockPos pos, Minecraft mc) {
        double dx = pos.getX() + 0.5D - mc.player.getX();
        double dz = pos.getZ() + 0.5D - mc.player.getZ();
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
    }

    private void aimAt(Minecraft mc, BlockPos pos) {
        double dy = pos.getY() + 0.5D - mc.player.getEyeY();
        double dx = pos.getX() + 0.5D - mc.player.getX();
        double dz = pos.getZ() + 0.5D - mc.player.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        lookYaw = bearingYaw(pos, mc);
        lookPitch = clampPitch((float) -Math.toDegrees(Math.atan2(dy, horiz)));
    }

    private static float shortestAngle(float from, float to) {
        float delta = (to - from) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return delta;
    }

    private static float wrapYaw(float yaw) {
        float y = yaw % 360.0F;
        if (y >= 180.0F) {
            y -= 360.0F;
        }
        if (y < -180.0F) {
            y += 360.0F;
        }
        return y;
    }

    private static float clampPitch(float pitch) {
        return Math.max(-90.0F, Math.min(90.0F, pitch));
    }

    /**
     * True when the bot can no longer pick anything up: no empty slot and no
     * part-filled stack.
     */
    private static boolean isInventoryFull(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        if (inv.getFreeSlot() != -1) {
            return false;
        }

        return !hasPartFilledStack(mc);
    }

    /** Whether any slot holds a stack with room for more. */
    private static boolean hasPartFilledStack(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.getCount() < st.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    private static int emptySlotCount(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        int empty = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isEmpty()) {
                empty++;
            }
        }
        return empty;
    }

    /** Put a usable pickaxe in hand, or report that no hotbar slot holds one. */
    private boolean ensurePickaxe(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        if (isUsablePickaxe(inv.getSelectedItem())) {
            return true;
        }

        int slot = findPickaxeSlot(mc);
        if (slot < 0) {
            return false;
        }

        inv.setSelectedSlot(slot);
        DebugLogger.log("MINE hand held no usable pickaxe, switched to slot " + slot
            + " (" + inv.getItem(slot).getItem().getDescriptionId() + ")");
        return true;
    }

    /** The hotbar slot with the usable pickaxe that has the most durability left, or -1. */
    private static int findPickaxeSlot(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        int best = -1;
        int bestUses = 0;
        for (int i = 0; i < HOTBAR_SIZE; i++) {
            ItemStack stack = inv.getItem(i);
            if (!isUsablePickaxe(stack)) {
                continue;
            }
            int uses = stack.getMaxDamage() - stack.getDamageValue();
            if (uses > bestUses) {
                bestUses = uses;
                best = i;
            }
        }
        return best;
    }

    /** Whether the item is an unbroken pickaxe. */
    private static boolean isUsablePickaxe(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.isBroken()) {
            return false;
        }
        return stack.is(ItemTags.PICKAXES);
    }

    /** Release every movement key the bot might have left down. */
    private static void releaseMovement(Minecraft mc) {
        if (mc == null || mc.options == null) {
            return;
        }
        mc.options.keyUp.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keySprint.setDown(false);
    }

    private static String describe(Minecraft mc, BlockPos pos) {
        BlockState st = mc.level.getBlockState(pos);
        return st.getBlock().getDescriptionId() + " ore=" + isOre(st);
    }

    private static final long LOG_REPEAT_MILLIS = 5000L;

    /** Log a message when it changed, or when the same one has been quiet for a while. */
    private void logOnce(String message) {
        long now = System.currentTimeMillis();
        boolean changed = !message.equals(lastLog);
        boolean goneQuiet = (now - lastLoggedAt) > LOG_REPEAT_MILLIS;
        if (changed || goneQuiet) {
            DebugLogger.log(message);
            lastLog = message;
            lastLoggedAt = now;
        }
    }

    private String lastLog = "";
    private long lastLoggedAt;

    private static final class View {
        final double dx;
        final double dy;
        final double dz;

        View(double dx, double dy, double dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }
    }

    @Override
    public void onFinish(Minecraft mc, boolean completed) {
        if (mc == null || mc.player == null) {
            return;
        }
        mc.gameMode.stopDestroyBlock();
        releaseMovement(mc);
        DebugLogger.log("MINE skyblock stop mined=" + blocksMined + " ores=" + oresMined
            + " after " + (ticksInSession / 20) + "s (rest would have come at " + (SESSION_MINE_TICKS / 20) + "s)");
    }

    /** Ticks until the next rest starts. Zero while already resting. */
    public int ticksUntilRest() {
        if (phase == Phase.RESTING) {
            return 0;
        }
        return Math.max(0, SESSION_MINE_TICKS - ticksInSession);
    }

    public boolean isResting() {
        return phase == Phase.RESTING;
    }

    public int blocksMined() {
        return blocksMined;
    }

    public int oresMined() {
        return oresMined;
    }
}
