/*
 * Drives the local player through a per-tick state machine. It digs a one-block staircase down to
 * a fixed Y level, then tunnels horizontally at that level, breaking nearby preferred ores and
 * walking onto their wanted drops. Each tick, tick() checks hazards and the pickaxe, then hands
 * control to one step method for the current phase; that method presses movement keys, sets the
 * view angles and drives block breaking through the game mode. clear() is the shared break loop,
 * and it only makes progress when it is called again on later ticks for the same position. Fluid
 * or bedrock ahead turns the heading toward the direction with the longest safe lookahead. Other
 * unsafe cells and hazards park the run in PAUSED, and falling below the target level starts a
 * climb back up.
 */
package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.MiningGuard;
import com.cyvitro.argusbot.config.ArgusBotConfig;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * tick() returns false once the run has finished or the mining option is off, and true otherwise.
 * onStart() resets every piece of per-run state below, so one instance can be started again after
 * a pause or failure.
 */
public final class SurvivalMinerTask implements Task {

    /**
     * DESCEND digs the next stair. DROP keeps walking until the player's Y falls. ADVANCE tunnels
     * at the target level. RECOVER_HEIGHT climbs back after ending up below it. PAUSED does
     * nothing further until onStart runs again.
     */
    private enum Phase {
        DESCEND,
        DROP,
        ADVANCE,
        RECOVER_HEIGHT,
        PAUSED
    }

    private final ArgusBotConfig config;

    /**
     * Tunnel level. Cells below it are never chosen as ore targets, and standing below it starts
     * height recovery.
     */
    private static final int TARGET_Y = -59;
    /**
     * ADVANCE tolerates feet up to TARGET_Y + 2 = -57; at -56 or higher it switches back to
     * DESCEND.
     */
    private static final int DEPTH_SLACK = 2;
    /**
     * Consecutive no-work ticks allowed before the run fails; at the game's 20 ticks per second
     * this is 20 seconds.
     */
    private static final int STALL_LIMIT = 400;
    /**
     * Upper bound on the stairs or tunnel cells that safeRouteLength simulates in one direction.
     */
    private static final int REROUTE_LOOKAHEAD_STEPS = 12;
    private static final int HOTBAR_SIZE = 9;
    /**
     * Inventory indices 0-8 are the hotbar and 9-35 the main storage; armour and offhand slots lie
     * outside this range.
     */
    private static final int PLAYER_ITEM_SLOTS = 36;
    /**
     * Example: a pickaxe with 1561 maximum durability gives a threshold of 1561 * 10 / 100 = 156,
     * so 156 or fewer uses left counts as nearly broken.
     */
    private static final int PICKAXE_REPLACEMENT_PERCENT = 10;
    /**
     * Health strictly below 10 pauses the run; food at or below 6 pauses it.
     */
    private static final float HEALTH_FLOOR = 10F;
    private static final int FOOD_FLOOR = 6;
    private static final int PROGRESS_INTERVAL = 200;
    /**
     * Ticks that DROP will keep walking without a fall before it pauses.
     */
    private static final int DROP_TIMEOUT = 60;
    /**
     * The ore scan covers dx and dz from -2 to 2 and dy from -1 to 2, which is 100 cells; each
     * cell is then filtered by the 3.0 eye-distance reach.
     */
    private static final int ORE_SCAN_RADIUS = 2;
    /**
     * Item search box spans +-4 blocks horizontally and +-3 blocks vertically around the feet
     * block.
     */
    private static final int PICKUP_RADIUS = 4;
    /**
     * Ticks spent chasing one item entity before its UUID is put in exhaustedPickups.
     */
    private static final int PICKUP_BUDGET_TICKS = 40;
    /**
     * Caps for the two insertion-ordered skip sets; once a set grows past its cap, the oldest
     * entry is evicted.
     */
    private static final int MAX_EXHAUSTED_PICKUPS = 256;
    /**
     * Ticks of continued breaking on an ore before clear() gives up on it and records it in
     * skippedOreTargets.
     */
    private static final int ORE_BREAK_TIMEOUT_TICKS = 100;
    private static final int MAX_SKIPPED_ORE_TARGETS = 256;
    private static final int ITEM_LOG_INTERVAL = 20;

    /**
     * The array index is the rank used by oreRank, so a lower index wins. Diamond beats lapis,
     * then redstone, then gold, with iron last. Coal, copper and emerald are absent, so
     * findBestOre never targets them, although BlockKinds.isOre still counts them when they are
     * cleared along the path.
     */
    private static final Block[] PREFERRED_ORES = new Block[] {
        Blocks.DIAMOND_ORE,
        Blocks.DEEPSLATE_DIAMOND_ORE,
        Blocks.LAPIS_ORE,
        Blocks.DEEPSLATE_LAPIS_ORE,
        Blocks.REDSTONE_ORE,
        Blocks.DEEPSLATE_REDSTONE_ORE,
        Blocks.GOLD_ORE,
        Blocks.DEEPSLATE_GOLD_ORE,
        Blocks.IRON_ORE,
        Blocks.DEEPSLATE_IRON_ORE,
    };

    private Phase phase = Phase.DESCEND;
    /**
     * Current travel direction, used by descending, tunnelling and reroute preference; onStart
     * takes it from the player's yaw.
     */
    private Direction heading = Direction.NORTH;
    /**
     * Direction used for climbing or backtracking during height recovery; it is null outside that
     * phase.
     */
    private Direction recoveryHeading;
    /**
     * Counts consecutive ticks in which the step method reported no work and the progress
     * fingerprint did not change.
     */
    private int stallTicks;
    /**
     * Shared counter for progress logging in both the paused and active paths; recoverHeightStep
     * also reads it to space out its waiting log.
     */
    private int progressTicks;
    private int lastPlayerY = Integer.MIN_VALUE;
    private boolean finished;
    private boolean warnedSilkTouch;
    private String pauseReason;
    /**
     * Counts ticks spent with no safe reroute direction. It only throttles logging and is reset
     * once a route is found.
     */
    private int routeBlockedTicks;

    /**
     * Block currently being broken through the game mode. It is non-null from startBreak until
     * stopMining, and clear() continues breaking only while it equals its argument.
     */
    private BlockPos mining;
    private boolean miningOre;
    /**
     * Number of clear() calls that continued the current break; it is compared against
     * ORE_BREAK_TIMEOUT_TICKS.
     */
    private int miningTicks;
    private int pickupTicks;
    /**
     * Item entity being walked toward. findWantedItem keeps returning it while it is alive and
     * inside the search box.
     */
    private ItemEntity pickupTarget;

    public SurvivalMinerTask(ArgusBotConfig config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "SurvivalMiner";
    }

    public boolean isMining() {
        return mining != null;
    }

    @Override
    public void onStart(Minecraft client) {
        // Resets all per-run state so that a restart after a pause or failure begins from a clean
        // DESCEND.
        phase = Phase.DESCEND;
        heading = Direction.NORTH;
        dropStartY = 0;
        dropTicks = 0;
        stallTicks = 0;
        progressTicks = 0;
        pauseReason = null;
        routeBlockedTicks = 0;
        finished = false;
        mining = null;
        miningOre = false;
        pickupTarget = null;
        pickupTicks = 0;
        exhaustedPickups.clear();
        skippedOreTargets.clear();
        lastPos = null;
        lastProgress = "";
        firstLogged = false;
        warnedSilkTouch = false;
        if (client != null && client.player != null) {
            lastPlayerY = client.player.blockPosition().getY();
            heading = headingFor(client);
            // A player already below the tunnel level starts in RECOVER_HEIGHT instead of DESCEND.
            if (lastPlayerY < TARGET_Y) beginHeightRecovery(client);
        }
        // Calling selectPickaxe inside the log message has a side effect: it selects the best
        // hotbar pickaxe or swaps one in from storage.
        DebugLogger.log("MINE survival start heading=" + heading.getName() + " targetY=" + TARGET_Y
            + " pick=" + selectPickaxe(client) + " needToDescend=" + (client.player.blockPosition().getY() - TARGET_Y) + " blocks"
            + " phase=" + phase);
        warnIfSilkTouch(client);
    }

    @Override
    public boolean tick(Minecraft client) {
        // Without a player, level or options the task does nothing this tick but still reports
        // that it is running.
        if (client == null || client.player == null || client.level == null || client.options == null) return true;
        if (!config.mineSurvival || finished) return false;
        // Hazards are checked before the PAUSED shortcut, so a paused run still re-evaluates them
        // each tick; pause() then only updates the reason.
        if (checkHazards(client)) return true;
        // This also catches falling past the target level during DROP or ADVANCE, before the phase
        // step runs.
        if (phase != Phase.PAUSED && phase != Phase.RECOVER_HEIGHT && client.player.blockPosition().getY() < TARGET_Y) {
            beginHeightRecovery(client);
        }
        // Nothing in this branch leaves PAUSED, so a paused run only logs its reason every 200
        // ticks.
        if (phase == Phase.PAUSED) {
            progressTicks++;
            if (progressTicks >= PROGRESS_INTERVAL) {
                progressTicks = 0;
                DebugLogger.log("MINE survival paused reason=" + pauseReason
                    + " pos=" + client.player.blockPosition().toShortString());
            }
            return true;
        }

        BlockPos now = client.player.blockPosition();
        // Progress fingerprint: a change in ore count, break target or pickup target, or a move of
        // the feet block, resets the stall counter even when the step reports no work.
        String progress = oreMined + "|" + mining + "|" + pickupTarget;
        if (lastPos == null || !now.equals(lastPos) || !progress.equals(lastProgress)) {
            stallTicks = 0;
            lastPos = now;
            lastProgress = progress;
        }

        // Step methods return false while clear() is still breaking a block or when they pause. A
        // single break that keeps returning false for 400 ticks, with nothing else in the
        // fingerprint changing, ends the run.
        boolean didWork;
        if (phase == Phase.RECOVER_HEIGHT) {
            didWork = recoverHeightStep(client);
        } else if (phase == Phase.DESCEND) {
            didWork = descendStep(client);
        } else if (phase == Phase.DROP) {
            didWork = dropStep(client);
        } else {
            didWork = advanceStep(client);
        }
        // After a pause the next tick returns early from the PAUSED branch, so stallTicks stops
        // growing there.
        if (!didWork) {
            stallTicks++;
            if (stallTicks >= STALL_LIMIT) {
                fail(client, "stalled for " + STALL_LIMIT + " ticks at Y " + now.getY());
                return true;
            }
        } else {
            stallTicks = 0;
        }

        progressTicks++;
        // The threshold is 1 until the first log, so the first active tick logs at once; after
        // that it logs every 200 ticks.
        if (progressTicks >= (firstLogged ? PROGRESS_INTERVAL : 1)) {
            firstLogged = true;
            progressTicks = 0;
            DebugLogger.log("MINE survival " + phase + " y=" + client.player.blockPosition().getY()
                + " pos=" + client.player.blockPosition().toShortString()
                + " mining=" + (mining != null ? mining.toShortString() + "(" + blockName(client, mining) + ")" : "none")
                + " ore_mined=" + oreMined);
        }
        return true;
    }

    @Override
    public void onFinish(Minecraft client, boolean completed) {
        finished = true;
        // Breaking is stopped before the keys are released so no destroy action is left in
        // progress on the game mode.
        if (mining != null && client != null && client.gameMode != null) stopMining(client);
        if (client != null && client.options != null) release(client);
        DebugLogger.log("MINE survival stop completed=" + completed
            + " y=" + (client != null && client.player != null ? client.player.blockPosition().getY() : "?")
            + " oreMined=" + oreMined);
    }

    /**
     * Returns immediately when already recovering, so repeated calls from tick(), descendStep,
     * dropStep or advanceStep do not reset the climb. The preferred retreat is the reverse of
     * heading, toward where the player came from.
     */
    private void beginHeightRecovery(Minecraft client) {
        if (phase == Phase.RECOVER_HEIGHT) return;
        if (mining != null) stopMining(client);
        pickupTarget = null;
        pickupTicks = 0;
        recoveryHeading = heading.getOpposite();
        release(client);
        phase = Phase.RECOVER_HEIGHT;
        // Stall tracking is reset so the recovery phase gets the full 400-tick budget.
        stallTicks = 0;
        lastPos = null;
        lastProgress = "";
        DebugLogger.log("MINE survival below targetY=" + TARGET_Y + " pos="
            + client.player.blockPosition().toShortString() + " returning to target height");
    }

    /**
     * Climbing needs four clear cells: the two above the current feet, and the raised feet and
     * head cells one step up. Each clear() that is still breaking returns true here, so an ongoing
     * break counts as work. Once all four are clear, the player jumps forward; reaching TARGET_Y
     * returns to ADVANCE, not DESCEND.
     */
    private boolean recoverHeightStep(Minecraft client) {
        BlockPos feet = client.player.blockPosition();
        if (feet.getY() >= TARGET_Y) {
            release(client);
            phase = Phase.ADVANCE;
            recoveryHeading = null;
            stallTicks = 0;
            lastPos = null;
            lastProgress = "";
            DebugLogger.log("MINE survival returned to targetY=" + TARGET_Y + " pos=" + feet.toShortString());
            return true;
        }

        Direction climb = chooseRecoveryStep(client, feet);
        if (climb != null) {
            recoveryHeading = climb;
            BlockPos currentHead = feet.above();
            BlockPos currentUpper = currentHead.above();
            // The two cells above the current feet are cleared first, giving headroom for the
            // jump.
            if (hasCollision(client, currentHead) && !clear(client, currentHead)) return true;
            if (hasCollision(client, currentUpper) && !clear(client, currentUpper)) return true;
            BlockPos raisedFeet = feet.relative(climb).above();
            BlockPos raisedHead = raisedFeet.above();
            if (hasCollision(client, raisedHead) && !clear(client, raisedHead)) return true;
            if (hasCollision(client, raisedFeet) && !clear(client, raisedFeet)) return true;
            faceAndJumpForward(client, climb);
            return true;
        }

        // With no climbable side, the player walks level along the retreat direction when both
        // cells are passable and the floor there is solid.
        Direction back = recoveryHeading != null ? recoveryHeading : heading.getOpposite();
        BlockPos next = feet.relative(back);
        if (isPassableLoaded(client, next) && isPassableLoaded(client, next.above())
            && safeToOccupy(client, next)) {
            faceAndWalkForward(client, back);
            return true;
        }

        release(client);
        // progressTicks is reset by the progress log in tick(), so this waiting message appears
        // roughly once every 200 ticks.
        if (progressTicks % PROGRESS_INTERVAL == 0) {
            DebugLogger.log("MINE survival waiting for safe step back to targetY=" + TARGET_Y
                + " pos=" + feet.toShortString() + " backtrack=" + back.getName());
        }
        return true;
    }

    /**
     * Tries the retreat direction first, then the current heading, then the four horizontal
     * directions in fixed order; duplicates are simply checked twice. safeToOccupy on the raised
     * feet cell tests the block adjacent to the player at foot level, so a candidate needs an
     * actual step to stand on. The first candidate that passes wins.
     */
    private Direction chooseRecoveryStep(Minecraft client, BlockPos feet) {
        Direction preferred = recoveryHeading != null ? recoveryHeading : heading.getOpposite();
        Direction[] candidates = new Direction[] {
            preferred,
            heading,
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST,
        };
        for (Direction candidate : candidates) {
            BlockPos raisedFeet = feet.relative(candidate).above();
            BlockPos raisedHead = raisedFeet.above();
            if (safeToOccupy(client, raisedFeet)
                && recoveryCellClearable(client, raisedFeet)
                && recoveryCellClearable(client, raisedHead)
                && recoveryCellClearable(client, feet.above())
                && recoveryCellClearable(client, feet.above().above())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Unloaded or fluid-adjacent cells are never clearable. An empty cell always is; a solid one
     * must not be bedrock and must be within 3.0 of the eyes.
     */
    private boolean recoveryCellClearable(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos) || fluidRisk(client, pos)) return false;
        if (!hasCollision(client, pos)) return true;
        return !isBedrock(client, pos) && MiningGuard.eyeDistanceTo(client, pos) <= 3.0;
    }

    private static boolean hasCollision(Minecraft client, BlockPos pos) {
        // Unloaded cells count as solid.
        if (!client.level.isLoaded(pos)) return true;
        BlockState state = client.level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(client.level, pos).isEmpty();
    }

    /**
     * A cell is passable only when it is loaded, free of water or lava, and has no collision
     * shape.
     */
    private static boolean isPassableLoaded(Minecraft client, BlockPos pos) {
        return client.level.isLoaded(pos) && !isFluid(client, pos) && !hasCollision(client, pos);
    }

    /**
     * The keys stay held until release() or another key-setting call. release() also lifts jump,
     * but walkForward does not.
     */
    private static void faceAndJumpForward(Minecraft client, Direction direction) {
        client.player.setYRot(yawFor(direction));
        client.options.keyUp.setDown(true);
        client.options.keyDown.setDown(false);
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keySprint.setDown(false);
        client.options.keyJump.setDown(true);
    }

    private static void faceAndWalkForward(Minecraft client, Direction direction) {
        client.player.setYRot(yawFor(direction));
        client.options.keyUp.setDown(true);
        client.options.keyDown.setDown(false);
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keySprint.setDown(false);
        client.options.keyJump.setDown(false);
    }

    /**
     * Digs a one-block staircase: clear the cells ahead at head and feet level, then the cell below
     * them, then walk forward and let DROP detect the fall. Fluid and bedrock trigger a reroute; any other
     * unsafe cell pauses.
     */
    private boolean descendStep(Minecraft client) {
        BlockPos feet = client.player.blockPosition();
        // Recovery is entered here as well as in tick(), so a call from any path below the target
        // level never keeps digging down.
        if (feet.getY() < TARGET_Y) {
            beginHeightRecovery(client);
            return true;
        }
        // Only an exact match moves to ADVANCE; a Y between the target and the slack band keeps
        // descending.
        if (feet.getY() == TARGET_Y) {
            phase = Phase.ADVANCE;
            DebugLogger.log("MINE survival reached targetY=" + TARGET_Y
                + " pos=" + feet.toShortString());
            return true;
        }

        Direction dir = heading;
        BlockPos aheadDown = feet.relative(dir).below();
        BlockPos aheadFeet = feet.relative(dir);
        // fluidRisk also reports true for unloaded cells and for cells next to fluid, so an
        // unloaded stair cell triggers a reroute.
        if (fluidRisk(client, aheadDown) || fluidRisk(client, aheadFeet)
            || fluidRisk(client, aheadFeet.above())) {
            return rerouteFromFluid(client, Phase.DESCEND, aheadDown);
        }
        if (isBedrock(client, aheadFeet) || isBedrock(client, aheadDown)) {
            BlockPos blocked = isBedrock(client, aheadFeet) ? aheadFeet : aheadDown;
            return rerouteFromBedrock(client, Phase.DESCEND, blocked);
        }
        // The floor cell ahead must be breakable in reach and must itself have a solid block
        // beneath it to land on.
        if (!safeToExcavate(client, aheadDown) || !safeToOccupy(client, aheadDown)) {
            pause(client, "unsafe step down at " + aheadDown.toShortString());
            return false;
        }
        if (!safeNoFluid(client, aheadFeet)) {
            if (fluidRisk(client, aheadFeet) || fluidRisk(client, aheadFeet.above())) {
                return rerouteFromFluid(client, Phase.DESCEND, aheadFeet);
            }
            pause(client, "unsafe step in at " + aheadFeet.toShortString()
                + " block=" + blockName(client, aheadFeet));
            return false;
        }
        // Head, feet and floor cells ahead are cleared top to bottom. Each clear() returns false
        // until its block is gone, and the whole check runs again from the top on the next tick.
        if (!clear(client, aheadFeet.above())) return false;
        if (!clear(client, aheadFeet)) return false;
        if (!clear(client, aheadDown)) return false;

        // dropStep compares later Y values against this to detect the fall.
        dropStartY = feet.getY();
        dropTicks = 0;
        phase = Phase.DROP;
        walkForward(client);
        DebugLogger.log("MINE survival drop from y=" + dropStartY + " pos=" + feet.toShortString());
        return true;
    }

    /**
     * Any Y below the starting level counts as landing, including falls of several blocks; DESCEND
     * then re-checks the next stair from scratch.
     */
    private boolean dropStep(Minecraft client) {
        dropTicks++;
        int y = client.player.blockPosition().getY();
        if (y < dropStartY) {
            if (y < TARGET_Y) {
                beginHeightRecovery(client);
                return true;
            }
            DebugLogger.log("MINE survival landed y=" + y + " (dropped " + (dropStartY - y) + ")");
            release(client);
            phase = Phase.DESCEND;
            return true;
        }
        if (dropTicks >= DROP_TIMEOUT) {
            pause(client, "drop did not happen after " + DROP_TIMEOUT + " ticks at y=" + y);
            return false;
        }
        walkForward(client);
        return true;
    }

    /**
     * Priority order each tick: height bounds, then item pickup, then ore breaking, then
     * tunnelling forward.
     */
    private boolean advanceStep(Minecraft client) {
        BlockPos feet = client.player.blockPosition();
        Direction dir = heading;

        if (feet.getY() < TARGET_Y) {
            beginHeightRecovery(client);
            return true;
        }
        if (feet.getY() > TARGET_Y + DEPTH_SLACK) {
            phase = Phase.DESCEND;
            return true;
        }

        // Gives up on the current drop after 40 chase ticks; pickupTicks restarts whenever the
        // chosen target changes.
        if (pickupTicks >= PICKUP_BUDGET_TICKS && pickupTarget != null) {
            exhaustedPickups.add(pickupTarget.getUUID());
            // LinkedHashSet iterates in insertion order, so removing the first element evicts the
            // oldest UUID.
            if (exhaustedPickups.size() > MAX_EXHAUSTED_PICKUPS) {
                Iterator<UUID> iterator = exhaustedPickups.iterator();
                iterator.next();
                iterator.remove();
            }
            DebugLogger.log("MINE survival pickup budget exhausted; skipping target=" + pickupTarget.getId());
            pickupTarget = null;
            pickupTicks = 0;
        }

        // Chasing a drop takes priority over ore and tunnel work and counts as work for the stall
        // check.
        ItemEntity drop = findWantedItem(client);
        if (drop != null) {
            pickupTicks++;
            logNearestItem(client, drop);
            chaseItem(client, drop);
            return true;
        }
        pickupTicks = 0;

        BlockPos ore = findBestOre(client);
        // Keeps the block already being broken when it is still within 3.0 and is either an ore or
        // visible. This avoids dropping partial progress when the scan's best choice changes, and
        // it also lets a tunnel block in progress finish through the branch below when no ore is
        // found.
        if (mining != null && !mining.equals(ore)
            && MiningGuard.eyeDistanceTo(client, mining) <= 3.0
            && (miningOre || hasLineOfSight(client, client.player.getX(), client.player.getEyeY(),
                client.player.getZ(), mining))) {
            ore = mining;
        }
        if (ore != null) {
            // Movement keys are released while breaking so the player stays in reach of the
            // target.
            release(client);
            client.options.keySprint.setDown(false);
            if (mining == null || !mining.equals(ore)) {
                if (mining != null) stopMining(client);
                startBreak(client, ore);
            }
            // clear() returns false until the block is gone, so the tunnel does not move on while
            // an ore is being broken.
            return clear(client, ore);
        }

        BlockPos aheadFeet = feet.relative(dir);
        BlockPos aheadHead = feet.relative(dir).above();
        // The cell above the head is also checked, because fluid there could flow into the cleared
        // tunnel.
        if (fluidRisk(client, aheadFeet) || fluidRisk(client, aheadHead) || fluidRisk(client, aheadHead.above())) {
            return rerouteFromFluid(client, Phase.ADVANCE, aheadFeet);
        }
        if (isBedrock(client, aheadFeet) || isBedrock(client, aheadHead)) {
            BlockPos blocked = isBedrock(client, aheadFeet) ? aheadFeet : aheadHead;
            return rerouteFromBedrock(client, Phase.ADVANCE, blocked);
        }
        if (!safeToExcavate(client, aheadFeet) || !safeToOccupy(client, aheadFeet)
            || !safeToExcavate(client, aheadHead)) {
            pause(client, "unsafe advance at " + aheadFeet.toShortString());
            return false;
        }
        // The head cell is cleared before the feet cell, and each returns false while its break is
        // in progress.
        if (!clear(client, aheadHead)) return false;
        if (!clear(client, aheadFeet)) return false;
        // Holds position while some other block is still recorded as being broken.
        if (mining != null) return true;
        walkForward(client);
        return true;
    }

    private void logNearestItem(Minecraft client, ItemEntity drop) {
        // pickupTicks is incremented before this call. With the 40-tick budget, logging happens on
        // chase ticks 1 and 21.
        if (pickupTicks % ITEM_LOG_INTERVAL != 1) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(drop.getItem().getItem());
        // Line breaks in an item's display name are replaced so each log entry stays on one line.
        String displayName = drop.getItem().getHoverName().getString()
            .replace('\n', ' ')
            .replace('\r', ' ');
        DebugLogger.log("MINE survival pickup name=" + (id == null ? "?" : id.getPath())
            + " ns=" + (id == null ? "?" : id.getNamespace())
            + " display=" + displayName
            + " pos=" + drop.blockPosition().toShortString()
            + " dist=" + String.format("%.2f", Math.sqrt(drop.distanceToSqr(client.player))));
    }

    /**
     * Item UUIDs whose pickup budget ran out; findWantedItem never selects them again.
     */
    private final Set<UUID> exhaustedPickups = new LinkedHashSet<UUID>();
    /**
     * Ore positions that timed out in clear(); findBestOre skips them.
     */
    private final Set<BlockPos> skippedOreTargets = new LinkedHashSet<BlockPos>();
    /**
     * Last feet block and fingerprint string compared by tick() to decide whether to reset the
     * stall counter.
     */
    private BlockPos lastPos;
    private String lastProgress = "";
    private boolean firstLogged;
    private int dropStartY;
    private int dropTicks;

    /**
     * Incremented only when a block that BlockKinds.isOre recognised at break start becomes air,
     * so coal or copper cleared in the tunnel counts too.
     */
    private int oreMined;

    private boolean safeNoFluid(Minecraft client, BlockPos pos) {
        if (isFluid(client, pos)) return false;
        if (isFluid(client, pos.above())) return false;
        return true;
    }

    // Walks the ray from the eye to the block centre in quarter-block steps and fails on the first solid cell in between.
    private static boolean hasLineOfSight(Minecraft client, double eyeX, double eyeY, double eyeZ, BlockPos target) {
        double tx = target.getX() + 0.5;
        double ty = target.getY() + 0.5;
        double tz = target.getZ() + 0.5;
        double dx = tx - eyeX;
        double dy = ty - eyeY;
        double dz = tz - eyeZ;
        // A target centre within 0.1 blocks of the eye is treated as visible.
        if (dx * dx + dy * dy + dz * dz < 0.01) return true;
        // The ray is split into quarter-block steps. Example: a 2.0-block ray gives 8 steps, and
        // samples 1 to 7 are tested, leaving the endpoint out. Reaching the target cell ends the
        // walk early, and unloaded cells never block the ray.
        double steps = Math.max(1.0, Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.25));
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
            if (cell.equals(target)) return true;
            if (client.level.isLoaded(cell) && !client.level.getBlockState(cell).isAir()
                && !client.level.getBlockState(cell).getCollisionShape(client.level, cell).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the block's index in PREFERRED_ORES, or -1 when it is not listed.
     */
    private int oreRank(Minecraft client, BlockPos pos) {
        BlockState st = client.level.getBlockState(pos);
        for (int i = 0; i < PREFERRED_ORES.length; i++) {
            if (st.is(PREFERRED_ORES[i])) return i;
        }
        return -1;
    }

    /**
     * Lowest rank wins, and ties go to the smaller squared distance from the player's position to
     * the block centre. The block under the feet and the floor of the next step are excluded,
     * because breaking either would remove the floor the player stands or is about to step on.
     */
    private BlockPos findBestOre(Minecraft client) {
        BlockPos origin = client.player.blockPosition();
        BlockPos best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -ORE_SCAN_RADIUS; dx <= ORE_SCAN_RADIUS; dx++) {
            for (int dy = -1; dy <= ORE_SCAN_RADIUS; dy++) {
                for (int dz = -ORE_SCAN_RADIUS; dz <= ORE_SCAN_RADIUS; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (skippedOreTargets.contains(pos)) continue;
                    if (pos.getY() < TARGET_Y) continue;
                    if (MiningGuard.eyeDistanceTo(client, pos) > 3.0) continue;
                    if (fluidRisk(client, pos)) continue;
                    if (pos.equals(origin.below())) continue;
                    if (pos.equals(origin.relative(heading).below())) continue;
                    if (!hasLineOfSight(client, client.player.getX(), client.player.getEyeY(),
                        client.player.getZ(), pos)) continue;
                    int rank = oreRank(client, pos);
                    if (rank < 0) continue;
                    double dist = client.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    if (rank < bestRank || (rank == bestRank && dist < bestDist)) {
                        best = pos;
                        bestRank = rank;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A still-alive target inside the box is returned as it is, without re-checking the allowlist
     * or the exhausted set. Otherwise the nearest wanted, non-exhausted item wins, and a change of
     * target resets pickupTicks.
     */
    private ItemEntity findWantedItem(Minecraft client) {
        BlockPos origin = client.player.blockPosition();
        AABB box = new AABB(
            origin.getX() - PICKUP_RADIUS, origin.getY() - 3, origin.getZ() - PICKUP_RADIUS,
            origin.getX() + PICKUP_RADIUS, origin.getY() + 3, origin.getZ() + PICKUP_RADIUS);
        List<Entity> entities = client.level.getEntities(client.player, box,
            entity -> entity instanceof ItemEntity && !entity.isRemoved());

        if (pickupTarget != null && !pickupTarget.isRemoved() && box.contains(pickupTarget.position())) {
            return pickupTarget;
        }

        ItemEntity previous = pickupTarget;
        pickupTarget = null;
        ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : entities) {
            ItemEntity itemEntity = (ItemEntity) entity;
            if (exhaustedPickups.contains(itemEntity.getUUID())) continue;
            if (!isPickupWanted(client, itemEntity.getItem())) continue;
            double dist = itemEntity.distanceToSqr(client.player);
            if (dist < bestDist) {
                best = itemEntity;
                bestDist = dist;
            }
        }
        pickupTarget = best;
        if (previous != best) pickupTicks = 0;
        return best;
    }

    /**
     * With no allowlist, an empty list, or one containing "*", only DEFAULT_PICKUP_ITEMS match, so
     * "*" does not mean every item. Otherwise an entry matches case-insensitively on the registry
     * path, the full namespaced id or the trimmed display name. Example: "diamond",
     * "minecraft:diamond" and the displayed name "Diamond" all match a diamond.
     */
    private boolean isPickupWanted(Minecraft client, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String idName = id.getPath().toLowerCase(Locale.ROOT);
        if (config == null || config.pickupAllowlist == null || config.pickupAllowlist.isEmpty()
            || config.pickupAllowlist.contains("*")) {
            return DEFAULT_PICKUP_ITEMS.contains(idName);
        }
        String fullId = id.toString().toLowerCase(Locale.ROOT);
        String displayName = stack.getHoverName().getString().trim().toLowerCase(Locale.ROOT);
        for (String allowed : config.pickupAllowlist) {
            if (allowed == null) continue;
            String normalized = allowed.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals(idName) || normalized.equals(fullId) || normalized.equals(displayName)) {
                return true;
            }
        }
        return false;
    }

    private static final Set<String> DEFAULT_PICKUP_ITEMS =
        Set.of("diamond", "raw_iron", "raw_gold", "lapis_lazuli", "redstone");

    /**
     * Yaw is atan2(dz, dx) in degrees minus 90, which gives 0 when facing +Z, as in yawFor. Within
     * 0.15 blocks of Manhattan distance the yaw is left alone so it does not spin over the item.
     */
    private void chaseItem(Minecraft client, ItemEntity drop) {
        double dx = drop.getX() - client.player.getX();
        double dz = drop.getZ() - client.player.getZ();
        if (Math.abs(dx) + Math.abs(dz) > 0.15) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            client.player.setYRot(yaw);
        }
        client.options.keyUp.setDown(true);
        client.options.keySprint.setDown(false);
    }

    /**
     * The cell must pass the reach check and must have no water or lava in it or directly above
     * it. Air is always accepted. Otherwise the block needs a collision shape or must be one of
     * the listed crops; any other non-colliding block is rejected, which makes descendStep and
     * advanceStep pause.
     */
    private boolean safeToExcavate(Minecraft client, BlockPos pos) {
        if (!MiningGuard.inReach(client, pos, "survival-mine")) return false;
        if (isFluid(client, pos)) return false;
        if (isFluid(client, pos.above())) return false;
        BlockState state = client.level.getBlockState(pos);
        if (state.isAir()) return true;
        return !state.getCollisionShape(client.level, pos).isEmpty()
            || BlockKinds.isCrop(client, pos);
    }

    /**
     * Only the cell's fluid state and the block beneath it are checked. The cell itself may still
     * be solid, because callers clear it separately.
     */
    private boolean safeToOccupy(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos)) return false;
        if (isFluid(client, pos) || isFluid(client, pos.above())) return false;
        BlockState below = client.level.getBlockState(pos.below());
        if (below.isAir()) return false;
        return !below.getCollisionShape(client.level, pos.below()).isEmpty();
    }

    /**
     * Multi-tick break loop. The first call on a position only starts the break. Later calls on
     * the same position continue it and return true once the cell is air. A different position
     * stops the old break and starts the new one. Returns false while breaking is in progress or
     * when the block is out of reach.
     */
    private boolean clear(Minecraft client, BlockPos pos) {
        if (client.level.getBlockState(pos).isAir()) {
            if (mining != null && mining.equals(pos)) stopMining(client);
            return true;
        }
        if (!MiningGuard.inReach(client, pos, "survival-mine")) return false;

        if (mining == null) {
            startBreak(client, pos);
        } else if (!mining.equals(pos)) {
            stopMining(client);
            startBreak(client, pos);
        } else {
            aimAt(client, pos);
            // The arm swing is shown only when the game mode accepts the continued break.
            if (client.gameMode.continueDestroyBlock(pos, Direction.UP)) {
                client.player.swing(InteractionHand.MAIN_HAND);
            }
            miningTicks++;
            if (client.level.getBlockState(pos).isAir()) {
                DebugLogger.log("MINE survival break DONE target=" + pos.toShortString()
                    + " block=" + blockName(client, pos) + " ticks=" + miningTicks);
                if (miningOre) {
                    oreMined++;
                    DebugLogger.log("MINE survival ore " + pos.toShortString() + " total=" + oreMined);
                }
                stopMining(client);
                return true;
            }
            // After 100 continued ticks on an ore, the position is added to skippedOreTargets so
            // findBestOre ignores it, and true is returned.
            if (miningOre && miningTicks >= ORE_BREAK_TIMEOUT_TICKS) {
                skippedOreTargets.add(new BlockPos(pos.getX(), pos.getY(), pos.getZ()));
                if (skippedOreTargets.size() > MAX_SKIPPED_ORE_TARGETS) {
                    Iterator<BlockPos> iterator = skippedOreTargets.iterator();
                    iterator.next();
                    iterator.remove();
                }
                DebugLogger.log("MINE survival ore break timeout; skipping target="
                    + pos.toShortString() + " ticks=" + miningTicks);
                stopMining(client);
                return true;
            }
        }
        return false;
    }

    private boolean rerouteFromFluid(Minecraft client, Phase routePhase, BlockPos blocked) {
        return rerouteFromBlockedCell(client, routePhase, blocked, "fluid");
    }

    private boolean rerouteFromBedrock(Minecraft client, Phase routePhase, BlockPos blocked) {
        return rerouteFromBlockedCell(client, routePhase, blocked, "bedrock");
    }

    /**
     * Stops breaking and movement, then picks a new heading that keeps the same phase. When no
     * direction has a safe step, it returns true and waits, so the stall counter does not grow.
     * The waiting log appears on the first blocked tick and then every 200 ticks.
     */
    private boolean rerouteFromBlockedCell(Minecraft client, Phase routePhase,
                                           BlockPos blocked, String obstacle) {
        if (mining != null) stopMining(client);
        release(client);
        Direction previous = heading;
        Direction replacement = chooseRerouteHeading(client, routePhase);
        if (replacement == null) {
            routeBlockedTicks++;
            if (routeBlockedTicks == 1 || routeBlockedTicks % PROGRESS_INTERVAL == 0) {
                DebugLogger.log("MINE survival waiting for safe route around " + obstacle
                    + " at " + blocked.toShortString()
                    + " heading=" + previous.getName());
            }
            return true;
        }
        routeBlockedTicks = 0;
        heading = replacement;
        phase = routePhase;
        stallTicks = 0;
        lastPos = null;
        lastProgress = "";
        DebugLogger.log("MINE survival reroute " + obstacle + " at=" + blocked.toShortString()
            + " from=" + previous.getName()
            + " to=" + replacement.getName()
            + " safeSteps=" + safeRouteLength(client, routePhase, replacement));
        return true;
    }

    /**
     * A direction must beat the current best by at least one step, so ties go to the earlier entry
     * in the preference order, and a direction with zero safe steps is never chosen.
     */
    private Direction chooseRerouteHeading(Minecraft client, Phase routePhase) {
        Direction best = null;
        int bestLength = 0;
        for (Direction candidate : reroutePreference(heading)) {
            int length = safeRouteLength(client, routePhase, candidate);
            if (length <= bestLength) continue;
            best = candidate;
            bestLength = length;
        }
        return best;
    }

    /**
     * Order relative to the current heading is left, right, back, then straight on. Example:
     * facing north gives west, east, south, north.
     */
    private static Direction[] reroutePreference(Direction direction) {
        return switch (direction) {
            case NORTH -> new Direction[] {
                Direction.WEST, Direction.EAST, Direction.SOUTH, Direction.NORTH
            };
            case SOUTH -> new Direction[] {
                Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH
            };
            case EAST -> new Direction[] {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
            };
            case WEST -> new Direction[] {
                Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST
            };
            default -> new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
            };
        };
    }

    /**
     * DESCEND moves the cursor one block forward and one block down per step; it needs the feet
     * and lower cells to be diggable and a solid floor two blocks below the feet level. ADVANCE
     * moves it one block forward; it needs diggable feet and head cells and a solid floor under
     * the feet. The first failing step ends the count.
     */
    private int safeRouteLength(Minecraft client, Phase routePhase, Direction direction) {
        BlockPos cursor = client.player.blockPosition();
        int safeSteps = 0;
        for (int step = 0; step < REROUTE_LOOKAHEAD_STEPS; step++) {
            BlockPos aheadFeet = cursor.relative(direction);
            if (routePhase == Phase.DESCEND) {
                BlockPos aheadDown = aheadFeet.below();
                BlockPos floor = aheadDown.below();
                if (!routeExcavationCell(client, aheadFeet)
                    || !routeExcavationCell(client, aheadDown)
                    || !hasSolidFloor(client, floor)) {
                    break;
                }
                cursor = aheadDown;
            } else {
                BlockPos aheadHead = aheadFeet.above();
                if (!routeExcavationCell(client, aheadFeet)
                    || !routeExcavationCell(client, aheadHead)
                    || !hasSolidFloor(client, aheadFeet.below())) {
                    break;
                }
                cursor = aheadFeet;
            }
            safeSteps++;
        }
        return safeSteps;
    }

    /**
     * Like safeToExcavate but without the reach check: it also rejects unloaded cells, bedrock and
     * cells that touch fluid.
     */
    private boolean routeExcavationCell(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos) || fluidRisk(client, pos)) return false;
        BlockState state = client.level.getBlockState(pos);
        if (state.is(Blocks.BEDROCK)) return false;
        return state.isAir()
            || !state.getCollisionShape(client.level, pos).isEmpty()
            || BlockKinds.isCrop(client, pos);
    }

    private static boolean isBedrock(Minecraft client, BlockPos pos) {
        return client.level.isLoaded(pos) && client.level.getBlockState(pos).is(Blocks.BEDROCK);
    }

    /**
     * True when the cell or any of its six neighbours is unloaded or holds water or lava.
     */
    private boolean fluidRisk(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos) || isFluid(client, pos)) return true;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (!client.level.isLoaded(neighbor) || isFluid(client, neighbor)) return true;
        }
        return false;
    }

    private static boolean hasSolidFloor(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos) || isFluid(client, pos)) return false;
        BlockState floor = client.level.getBlockState(pos);
        return !floor.isAir() && !floor.getCollisionShape(client.level, pos).isEmpty();
    }

    /**
     * Points the view at the block centre from the eyes; a positive dy gives a negative pitch,
     * which looks up.
     */
    private void aimAt(Minecraft client, BlockPos pos) {
        double dx = pos.getX() + 0.5 - client.player.getX();
        double dy = pos.getY() + 0.5 - client.player.getEyeY();
        double dz = pos.getZ() + 0.5 - client.player.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        client.player.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        client.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, flat)));
    }

    /**
     * Break state is recorded before the game mode call. vanillaStep is the per-tick progress
     * fraction from getDestroyProgress and is only logged.
     */
    private void startBreak(Minecraft client, BlockPos pos) {
        mining = pos;
        miningOre = BlockKinds.isOre(client, pos);
        miningTicks = 0;
        BlockState initialState = client.level.getBlockState(pos);
        float vanillaStep = initialState.getDestroyProgress(client.player, client.level, pos);
        String toolName = client.player.getMainHandItem().getHoverName().getString();
        client.gameMode.startDestroyBlock(pos, Direction.UP);
        aimAt(client, pos);
        client.player.swing(InteractionHand.MAIN_HAND);
        DebugLogger.log("MINE survival break START target=" + pos.toShortString()
            + " block=" + blockName(client, pos)
            + " ore=" + miningOre
            + " tool=" + toolName
            + " vanillaStep=" + String.format(Locale.ROOT, "%.4f", vanillaStep));
    }

    /**
     * Does nothing when no break is active, so it is safe to call repeatedly.
     */
    private void stopMining(Minecraft client) {
        if (mining != null) {
            client.gameMode.stopDestroyBlock();
            mining = null;
            miningOre = false;
            miningTicks = 0;
        }
    }

    /**
     * Only forward and sprint are set; jump and the strafe keys keep whatever state they had.
     */
    private void walkForward(Minecraft client) {
        float yaw = yawFor(heading);
        client.player.setYRot(yaw);
        client.options.keyUp.setDown(true);
        client.options.keySprint.setDown(false);
    }

    /**
     * Checks run in a fixed order and only the first failing one names the pause reason.
     * ensureDiamondPickaxe may change the selected slot or swap items as a side effect of this
     * check.
     */
    private boolean checkHazards(Minecraft client) {
        if (client.player.isOnFire()) {
            pause(client, "on fire");
            return true;
        }
        if (client.player.getHealth() < HEALTH_FLOOR) {
            pause(client, "health " + String.format("%.1f", client.player.getHealth()));
            return true;
        }
        if (client.player.getFoodData().getFoodLevel() <= FOOD_FLOOR) {
            pause(client, "food " + client.player.getFoodData().getFoodLevel());
            return true;
        }
        if (client.player.isUnderWater()) {
            pause(client, "underwater");
            return true;
        }
        if (!ensureDiamondPickaxe(client)) {
            pause(client, "no healthy replacement pickaxe in player inventory");
            return true;
        }
        int slots = PLAYER_ITEM_SLOTS;
        int occupied = 0;
        for (int i = 0; i < slots; i++) {
            if (!client.player.getInventory().getItem(i).isEmpty()) occupied++;
        }
        // Full means each of the 36 item slots (armour and offhand aside) holds something, so a
        // partly filled stack still counts as occupied.
        if (occupied >= slots) {
            pause(client, "inventory full " + occupied + "/" + slots);
            return true;
        }
        return false;
    }

    /**
     * Selects the healthiest hotbar pickaxe. Failing that, it swaps the healthiest storage pickaxe
     * into the currently selected hotbar slot. Returns the slot it ended up using, or -1.
     */
    private int selectPickaxe(Minecraft client) {
        Inventory inventory = client.player.getInventory();
        int hotbarSlot = findHealthyPickaxe(client, 0, HOTBAR_SIZE);
        if (hotbarSlot >= 0) {
            inventory.setSelectedSlot(hotbarSlot);
            return hotbarSlot;
        }
        int inventorySlot = findHealthyPickaxe(client, HOTBAR_SIZE, PLAYER_ITEM_SLOTS);
        int selectedSlot = inventory.getSelectedSlot();
        if (inventorySlot >= HOTBAR_SIZE && swapInventoryPickaxeIntoHotbar(client, inventorySlot, selectedSlot)) {
            return selectedSlot;
        }
        return -1;
    }

    /**
     * Returns true at once when the held item is usable. Otherwise it prefers a hotbar replacement
     * and falls back to storage. The held stack is checked again after switching; a false result
     * makes checkHazards pause.
     */
    private boolean ensureDiamondPickaxe(Minecraft client) {
        Inventory inventory = client.player.getInventory();
        ItemStack held = inventory.getSelectedItem();
        if (isDiamondCapablePickaxe(held) && !isNearlyBroken(held)) return true;

        int replacement = findHealthyPickaxe(client, 0, HOTBAR_SIZE);
        if (replacement < 0) replacement = findHealthyPickaxe(client, HOTBAR_SIZE, PLAYER_ITEM_SLOTS);
        if (replacement < 0) return false;

        // The current break is stopped before changing the held tool.
        if (mining != null) stopMining(client);
        if (replacement < HOTBAR_SIZE) {
            inventory.setSelectedSlot(replacement);
        } else {
            int selectedSlot = inventory.getSelectedSlot();
            if (!swapInventoryPickaxeIntoHotbar(client, replacement, selectedSlot)) return false;
            DebugLogger.log("MINE survival pickaxe swapped from inventory slot=" + replacement
                + " into hotbar slot=" + selectedSlot);
        }

        ItemStack selected = inventory.getSelectedItem();
        if (isDiamondCapablePickaxe(selected) && !isNearlyBroken(selected)) {
            DebugLogger.log("MINE survival pickaxe selected slot=" + inventory.getSelectedSlot()
                + " item=" + selected.getItem().getDescriptionId()
                + " remaining=" + durabilityRemaining(selected));
            return true;
        }
        return false;
    }

    /**
     * Scans the half-open range [startSlot, endSlot) for the usable pickaxe with the most
     * remaining durability; on a tie the lower slot is kept.
     */
    private int findHealthyPickaxe(Minecraft client, int startSlot, int endSlot) {
        Inventory inventory = client.player.getInventory();
        int bestSlot = -1;
        int bestRemaining = -1;
        for (int slot = startSlot; slot < endSlot; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!isDiamondCapablePickaxe(stack) || isNearlyBroken(stack)) continue;
            int remaining = durabilityRemaining(stack);
            if (remaining > bestRemaining) {
                bestRemaining = remaining;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Works only while the player's own inventory menu is the open container. Menu slot indices
     * differ from inventory indices, so the menu slot backed by the given inventory slot is looked
     * up first. A SWAP action using the hotbar index as the button then exchanges the two stacks.
     */
    private boolean swapInventoryPickaxeIntoHotbar(Minecraft client, int inventorySlot, int hotbarSlot) {
        if (inventorySlot < HOTBAR_SIZE || inventorySlot >= PLAYER_ITEM_SLOTS
            || hotbarSlot < 0 || hotbarSlot >= HOTBAR_SIZE) {
            return false;
        }
        if (client.player.containerMenu != client.player.inventoryMenu) return false;
        Inventory inventory = client.player.getInventory();
        InventoryMenu inventoryMenu = client.player.inventoryMenu;
        for (int menuSlot = 0; menuSlot < inventoryMenu.slots.size(); menuSlot++) {
            Slot slot = inventoryMenu.slots.get(menuSlot);
            if (slot.container != inventory || slot.getContainerSlot() != inventorySlot) continue;
            client.gameMode.handleContainerInput(
                inventoryMenu.containerId,
                menuSlot,
                hotbarSlot,
                ContainerInput.SWAP,
                client.player);
            return true;
        }
        return false;
    }

    /**
     * A pickaxe-tagged, unbroken stack that is the correct tool for deepslate diamond ore.
     */
    private static boolean isDiamondCapablePickaxe(ItemStack stack) {
        return stack != null
            && !stack.isEmpty()
            && !stack.isBroken()
            && stack.is(ItemTags.PICKAXES)
            && stack.isCorrectToolForDrops(Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState());
    }

    private static boolean isNearlyBroken(ItemStack stack) {
        int maximum = stack.getMaxDamage();
        if (maximum <= 0) return false;
        // The threshold is at least 1, so a low-durability tool still counts as nearly broken on
        // its last use.
        int threshold = Math.max(1, maximum * PICKAXE_REPLACEMENT_PERCENT / 100);
        return durabilityRemaining(stack) <= threshold;
    }

    /**
     * Items without maximum durability report Integer.MAX_VALUE, so findHealthyPickaxe ranks them
     * above any damageable pickaxe.
     */
    private static int durabilityRemaining(ItemStack stack) {
        int maximum = stack.getMaxDamage();
        return maximum <= 0 ? Integer.MAX_VALUE : Math.max(0, maximum - stack.getDamageValue());
    }

    private void warnIfSilkTouch(Minecraft client) {
        // Logs at most once per run; onStart clears the flag.
        if (warnedSilkTouch) return;
        warnedSilkTouch = true;
        DebugLogger.log("MINE survival NOTE mine with Fortune, not Silk Touch: PyroMining grants no drops for silk-touched ore");
    }

    /**
     * The reason is updated on every call, but breaking is stopped, keys are released and the log
     * is written only on entering PAUSED.
     */
    private void pause(Minecraft client, String reason) {
        pauseReason = reason;
        if (phase != Phase.PAUSED) {
            if (mining != null) stopMining(client);
            release(client);
            DebugLogger.log("MINE survival pause reason=" + reason);
        }
        phase = Phase.PAUSED;
    }

    /**
     * Leaves the phase unchanged; the finished flag makes tick() return false from the next call.
     */
    private void fail(Minecraft client, String reason) {
        DebugLogger.log("MINE survival fail reason=" + reason);
        finished = true;
        if (mining != null && client != null && client.gameMode != null) stopMining(client);
        release(client);
    }

    /**
     * Sprint is not released here; callers that need it off set it directly.
     */
    private void release(Minecraft client) {
        client.options.keyUp.setDown(false);
        client.options.keyDown.setDown(false);
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keyJump.setDown(false);
    }

    /**
     * Yaw in [-45, 45) maps to south, [45, 135) to west and [-135, -45) to east; every other
     * value, including unwrapped values outside -180 to 180, maps to north.
     */
    private static Direction headingFor(Minecraft client) {
        float yaw = client.player.getYRot();
        if (yaw >= 45 && yaw < 135) return Direction.WEST;
        if (yaw >= -135 && yaw < -45) return Direction.EAST;
        if (yaw >= -45 && yaw < 45) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /**
     * Inverse of headingFor for the four horizontal directions; vertical directions fall back to
     * 0.
     */
    private static float yawFor(Direction dir) {
        return switch (dir) {
            case NORTH -> 180f;
            case SOUTH -> 0f;
            case EAST -> -90f;
            case WEST -> 90f;
            default -> 0f;
        };
    }

    /**
     * Only water and lava blocks count, and unloaded cells read as non-fluid here, unlike
     * fluidRisk.
     */
    private static boolean isFluid(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos)) return false;
        BlockState st = client.level.getBlockState(pos);
        return st.is(Blocks.LAVA) || st.is(Blocks.WATER);
    }

    private static String blockName(Minecraft client, BlockPos pos) {
        if (!client.level.isLoaded(pos)) return "unloaded";
        Identifier id = BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock());
        return id == null ? "unknown" : id.getPath();
    }

    /**
     * isOre covers more ores than PREFERRED_ORES and decides whether a finished break adds to
     * oreMined. isCrop lists the non-colliding crop blocks that excavation checks still accept.
     */
    private static final class BlockKinds {
        static boolean isOre(Minecraft client, BlockPos pos) {
            BlockState st = client.level.getBlockState(pos);
            return st.is(Blocks.DIAMOND_ORE) || st.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || st.is(Blocks.IRON_ORE) || st.is(Blocks.DEEPSLATE_IRON_ORE)
                || st.is(Blocks.GOLD_ORE) || st.is(Blocks.DEEPSLATE_GOLD_ORE)
                || st.is(Blocks.REDSTONE_ORE) || st.is(Blocks.DEEPSLATE_REDSTONE_ORE)
                || st.is(Blocks.LAPIS_ORE) || st.is(Blocks.DEEPSLATE_LAPIS_ORE)
                || st.is(Blocks.COAL_ORE) || st.is(Blocks.DEEPSLATE_COAL_ORE)
                || st.is(Blocks.EMERALD_ORE) || st.is(Blocks.DEEPSLATE_EMERALD_ORE)
                || st.is(Blocks.COPPER_ORE) || st.is(Blocks.DEEPSLATE_COPPER_ORE)
                || st.is(Blocks.NETHER_GOLD_ORE) || st.is(Blocks.NETHER_QUARTZ_ORE)
                || st.is(Blocks.ANCIENT_DEBRIS);
        }

        static boolean isCrop(Minecraft client, BlockPos pos) {
            BlockState st = client.level.getBlockState(pos);
            return st.is(Blocks.WHEAT) || st.is(Blocks.CARROTS) || st.is(Blocks.POTATOES)
                || st.is(Blocks.BEETROOTS) || st.is(Blocks.NETHER_WART);
        }
    }
}
