package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.AutoEat;
import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.HumanTiming;
import com.cyvitro.argusbot.config.ArgusBotConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick combat task. It picks the nearest hostile, preferring one that targets the player, and
 * drives the movement keys and rotation toward it. Each tick a fusing creeper is handled first,
 * then low health, then hunger, and only then the fight itself. tick returns false once the task
 * is over.
 */
public final class FightTask implements Task {

    private enum Stance { APPROACH, STRIKE }

    // Gap to the target's hitbox, in blocks, at which the player stops closing in.
    private static final double MELEE_RANGE = 2.6;
    /**
     * Added to MELEE_RANGE to give the stance threshold: a gap above 2.85 blocks means APPROACH,
     * anything else means STRIKE.
     */
    private static final double APPROACH_MARGIN = 0.25;
    private static final double SPRINT_DISTANCE = 5.0;
    // Closer than this to the target's hitbox while charging, the player backs off.
    private static final double CROWD_DIST = 2.1;
    // Beyond this, whatever was chased is treated as gone and the player disengages.
    private static final double CHASE_RANGE = 24.0;
    /**
     * 24 * 24 = 576, compared against distanceToSqr so no square root is taken.
     */
    private static final double CHASE_RANGE_SQR = CHASE_RANGE * CHASE_RANGE;
    // A different hostile must be this much closer (in squared distance) before the player
    // abandons the target it is already pursuing.
    private static final double TARGET_SWITCH_BIAS = 4.0;

    // Search radius for scanning for hostiles in the combat box.
    private static final double DETECT_RADIUS = 20.0;
    // Creeper danger zone — block distance below which a fusing creeper is fled from.
    private static final double CREEPER_SAFE_RANGE = 8.0;
    /**
     * Added to CREEPER_SAFE_RANGE for a powered or ignited creeper, so that one is fled out to 12
     * blocks instead of 8.
     */
    private static final double POWERED_CREEPER_MARGIN = 4.0;
    /**
     * Within 2 horizontal blocks of a fusing creeper the player also jumps while fleeing, as long
     * as some escape direction is open.
     */
    private static final double CREEPER_PANIC_RANGE = 2.0;
    // Terrain probe: distance in each cardinal direction and re-probe cadence.
    private static final int PROBE_DEPTH = 3;
    /**
     * Terrain is re-probed after 20 ticks or after 2 blocks of horizontal movement (the square
     * root of PROBE_MOVE_DISTANCE_SQR), whichever comes first.
     */
    private static final int PROBE_INTERVAL_TICKS = 20;
    private static final double PROBE_MOVE_DISTANCE_SQR = 4.0;
    // Ranged mob detection distance — if a ranged mob is within this plus line-of-sight,
    // movement is based on line of sight, not yaw-aligned terrain.
    private static final double RANGED_RANGE = 12.0;
    /**
     * A swing is made only once the attack strength scale reaches 0.98; below that the player
     * orbits instead.
     */
    private static final float ATTACK_CHARGE = 0.98F;
    // Default health at which the player backs off when no nearby mob hits hard.
    private static final float HEALTH_FLOOR = 5.0F;
    /**
     * Passed with HEALTH_RESUME and the retreat floor to CombatContext.breakOffHealth.
     */
    private static final float HEALTH_RECOVERY = 10.0F;
    /**
     * A retreat ends only at this health or at break-off plus one, whichever is higher, so
     * retreating does not flicker around a single threshold.
     */
    private static final float HEALTH_RESUME = 16.0F;
    // Ticks spent retreating or starving before the fight is given up.
    private static final int RETREAT_LIMIT = 6000;
    private static final int STARVING_FOOD = 20;
    // Food level at which the break to eat ends.
    private static final int RECOVERY_FOOD = 20;
    /**
     * Any hostile in the player's box inflated by this many blocks prevents eating from starting
     * and cuts an eating break short.
     */
    private static final double EAT_SAFE_RANGE = 4.6;
    // Radius within which hostiles are still fled from while retreating.
    private static final double RETREAT_CLEAR_RANGE = 10.0;
    /**
     * 80 ticks, which is four seconds at 20 ticks a second.
     */
    private static final int RANGED_STALL_LIMIT = 4 * 20;
    /**
     * Consecutive ticks with no hostile found before the area counts as clear and the task
     * finishes; any sighting resets the count.
     */
    private static final int CLEAR_TICKS = 60;
    private static final int UNREACHABLE_TICKS = 100;
    /**
     * Airborne ticks in STRIKE after which the jump key is let go without attacking.
     */
    private static final int ARC_LIMIT = 25;
    private static final int GROUND_LIMIT = 20;
    /**
     * Base and spread handed to HumanTiming.triangular when the strafe flip delay is resampled.
     * The base is also the first delay and the fallback when a sample is not positive.
     */
    private static final int STRAFE_FLIP_BASE_TICKS = 30;
    private static final int STRAFE_FLIP_SPREAD_TICKS = 24;
    /**
     * Wander leg length in ticks, sampled the same way; the base is also the fallback for a
     * nonpositive sample.
     */
    private static final int WANDER_LEG_BASE_TICKS = 20;
    private static final int WANDER_LEG_SPREAD_TICKS = 24;
    private static final int WANDER_TURN_SPREAD_TICKS = 20;
    private static final float WANDER_SPRINT_CHANCE = 0.30F;
    /**
     * Reach and margin handed to CombatContext.inAttackRange together with the eye-to-hitbox gap.
     */
    private static final double MAX_ATTACK_REACH = 3.0;
    private static final double ATTACK_MARGIN = 0.1;
    private static final double PREFERRED_ENGAGE = 2.6;

    private final ArgusBotConfig config;

    private Stance stance = Stance.APPROACH;
    private Monster target;
    private int clearTicks;
    // Ticks spent out of reach of the current foe; past UNREACHABLE_TICKS the fight is dropped
    // rather than hunted forever.
    private int unreachableTicks;
    private int arcTicks;
    private boolean attackedThisJump;
    private boolean finished;
    // Consecutive ground ticks in STRIKE while trying to jump. Past GROUND_LIMIT we drop back
    // to APPROACH.
    private boolean retreating;
    private int groundTicks;
    private int retreatTicks;
    private boolean starving;
    private int starvingTicks;
    private float lastHealth;
    // Refreshed at the start of each tick.
    private double playerMaxHealth;
    // -1 until a new mob is engaged and its stats are logged.
    private int engagedId = -1;
    private float lastTargetHealth;
    private int lastTargetId = -1;
    private boolean strafeLeft = true;  // starts strafing left, flips side on a randomized timer
    private int strafeTicks;
    // Ticks until the next left/right flip; resampled from a triangular spread after each flip.
    private int strafeFlipIn = STRAFE_FLIP_BASE_TICKS;
    // Ticks spent dodging a ranged mob that has line of sight while out of melee range.
    // Past RANGED_STALL_LIMIT the player stops dodging for a moment and uses normal spacing.
    private int rangedStallTicks;
    // Hostile-free wander heading, in degrees (Minecraft yaw convention).
    private float searchYaw;
    private int searchTicks;
    // Recorded when the fight starts, for the debug log.
    private BlockPos startedAt;
    private ResourceKey<Level> startedDimension;
    private CombatContext.Profile profile = CombatContext.Profile.OPEN;
    private CombatContext.Terrain terrain;
    /**
     * Set far in the past so the first probe always counts as stale, whatever the player's
     * tickCount is.
     */
    private int lastProbeTick = -1_000_000;
    private double lastProbeX;
    private double lastProbeZ;
    // Ticks since the last swing, shown in the debug line.
    private int sinceSwing;

    public FightTask(ArgusBotConfig config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "Fight";
    }

    @Override
    public void onStart(Minecraft mc) {
        terrain = null;
        profile = CombatContext.Profile.OPEN;
        lastProbeTick = -1_000_000;
        strafeLeft = true;
        strafeTicks = 0;
        strafeFlipIn = STRAFE_FLIP_BASE_TICKS;
        searchTicks = 0;
        retreating = false;
        retreatTicks = 0;
        target = null;
        finished = false;

        engagedId = -1;
        if (mc != null && mc.player != null) {
            startedAt = mc.player.blockPosition();
            startedDimension = mc.level.dimension();
            // Initial probe so the first engaged tick already knows which way is open.
            probeTerrain(mc);
            DebugLogger.log("FIGHT start at " + startedAt.toShortString()
                    + " dim=" + startedDimension.identifier() + " profile=" + profile
                    + " open=" + (terrain != null ? terrain.openCount() : 0) + "/4");
        }
    }

    /**
     * Returns false when the task is over (no player or level, or finished) and true otherwise.
     * That includes paused ticks and the tick of a disengage; disengage sets finished, so the
     * following tick returns false.
     */
    @Override
    public boolean tick(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) {
            return false;
        }
        if (finished) {
            return false;
        }
        // Read before the early exits so debugLine shows current health even on paused ticks.
        lastHealth = mc.player.getHealth();
        AttributeInstance playerHealthAttr = mc.player.getAttribute(Attributes.MAX_HEALTH);
        playerMaxHealth = playerHealthAttr != null ? playerHealthAttr.getValue() : 0.0;
        // Dead, spectating, riding or in a screen: keys are released and the task waits rather
        // than ending.
        if (!mc.player.isAlive() || mc.player.isSpectator() || mc.player.isPassenger() || mc.gui.screen() != null) {
            release(mc);
            return true;
        }
        // At food level 1 or 0 the fight ends outright instead of pausing to eat.
        if (mc.player.getFoodData().getFoodLevel() <= 1) {
            disengage(mc, "food " + mc.player.getFoodData().getFoodLevel());
            return true;
        }
        // In water or lava the fight is abandoned.
        if (mc.player.isUnderWater() || mc.player.isInLava()) {
            disengage(mc, "fluid");
            return true;
        }

        // Worked example of the hysteresis: if breakOff comes out at 10, retreat starts below 10
        // and ends at max(16, 11) = 16. Between the two, retreating keeps its previous value and
        // retreatTicks neither grows nor resets.
        float floor = retreatFloor(mc);
        float breakOff = (float) CombatContext.breakOffHealth(floor, HEALTH_RECOVERY, HEALTH_RESUME);
        double resume = Math.max(HEALTH_RESUME, breakOff + 1.0D);
        if (mc.player.getHealth() < breakOff) {
            retreating = true;
            retreatTicks++;
            if (retreatTicks > RETREAT_LIMIT) {
                disengage(mc, "retreat exceeded " + retreatTicks + "t");
                return true;
            }
        } else if (mc.player.getHealth() >= resume) {
            retreating = false;
            retreatTicks = 0;
        }
        // Break off to eat only while it is safe to start or keep eating.
        int foodLevel = mc.player.getFoodData().getFoodLevel();
        final boolean safeToEat = canEatNow(mc);
        // In the start test below, starving is false, so this reduces to safeToEat; a break only
        // begins when no threat or close hostile is around.
        boolean canStartOrContinueEating = safeToEat && (!starving || starvingTicks <= 1 || AutoEat.isEating());
        if (!starving && foodLevel <= config.eatBelowHunger && canStartOrContinueEating) {
            starving = true;
            starvingTicks = 0;
        }
        if (starving) {
            starvingTicks++;
            if (starvingTicks > RETREAT_LIMIT) {
                disengage(mc, "starving exceeded " + starvingTicks + "t");
                return true;
            }
            // The break ends only with a full food bar and no eating in progress.
            if (foodLevel >= RECOVERY_FOOD && !AutoEat.isEating()) {
                starving = false;
                starvingTicks = 0;
            }
        }

        Monster found = findHostile(mc);

        // With no hostile, the held target is dropped and the player wanders; CLEAR_TICKS such
        // ticks in a row end the task.
        if (found == null) {
            target = null;

            engagedId = -1;
            searchWander(mc);
            clearTicks++;
            if (clearTicks >= CLEAR_TICKS) {
                DebugLogger.log("FIGHT area clear after " + clearTicks + "t");
                finished = true;
                return false;
            }
            return true;
        }
        clearTicks = 0;

        // A held target stays valid while it is alive, present and within 576 squared blocks (24
        // blocks) of the player.
        final boolean heldIsValid = target != null && target.isAlive() && !target.isRemoved()
                && mc.player.distanceToSqr(target) <= CHASE_RANGE_SQR;
        if (!heldIsValid) {
            if (target != null && found != null && target.getId() != found.getId() && DebugLogger.isEnabled()) {
                DebugLogger.log("FIGHT target-switch oldId=" + target.getId()
                        + " oldType=" + describeTarget(target)
                        + " newId=" + found.getId()
                        + " newType=" + describeTarget(found)
                        + " oldDistSq=" + String.format("%.2f", mc.player.distanceToSqr(target))
                        + " newDistSq=" + String.format("%.2f", mc.player.distanceToSqr(found))
                        + " bias=" + TARGET_SWITCH_BIAS
                        + " reason=invalid-held");
            }
            releaseTarget(mc, target, found);
            target = found;

            unreachableTicks = 0;
            stance = Stance.APPROACH;
            engagedId = -1;
        } else if (found.getId() != target.getId()
                && mc.player.distanceToSqr(found) + TARGET_SWITCH_BIAS < mc.player.distanceToSqr(target)) {
            if (DebugLogger.isEnabled()) {
                DebugLogger.log("FIGHT target-switch oldId=" + target.getId()
                        + " oldType=" + describeTarget(target)
                        + " newId=" + found.getId()
                        + " newType=" + describeTarget(found)
                        + " oldDistSq=" + String.format("%.2f", mc.player.distanceToSqr(target))
                        + " newDistSq=" + String.format("%.2f", mc.player.distanceToSqr(found))
                        + " bias=" + TARGET_SWITCH_BIAS
                        + " reason=distance-bias");
            }
            releaseTarget(mc, target, found);
            target = found;

            unreachableTicks = 0;
            stance = Stance.APPROACH;
            engagedId = -1;
        }

        // target is non-null at this point, because the invalid-held branch above always assigns
        // found.
        Monster foe = target != null ? target : found;
        double distance = mc.player.distanceTo(foe);
        // Gap from the eyes to the nearest point on the mob's hitbox, which is what melee
        // reach measures; a tall or wide mob can be in reach at a larger centre distance.
        double eyeToTarget = eyeToHitbox(mc, foe);

        // A foe that stays out of reach for UNREACHABLE_TICKS ends the fight.
        Monster threat = nearestThreat(mc);
        // Both the out-of-range and the unreachable checks run only when no fusing creeper is
        // near. The range check uses centre-to-centre distance, while reach uses the eye-to-hitbox
        // gap.
        if (threat == null) {
            if (distance > CHASE_RANGE) {
                disengage(mc, "target out of range " + String.format("%.1f", distance));
                target = null;
                return true;
            }
            if (eyeToTarget > MELEE_RANGE) {
                unreachableTicks++;
            } else {
                unreachableTicks = 0;
            }
            if (unreachableTicks > UNREACHABLE_TICKS) {
                disengage(mc, "target unreachable " + String.format("%.1f", eyeToTarget)
                        + " (pos " + String.format("%.1f", distance) + ")");
                target = null;
                unreachableTicks = 0;
                return true;
            }
        } else {
            // Fleeing a creeper is not a failure to reach the target.
            unreachableTicks = 0;
        }

        // Refresh terrain knowledge before steering.
        probeTerrain(mc);

        // A fusing creeper takes priority over everything else.
        if (threat != null) {
            avoidDanger(mc, threat);
            return true;
        }
        // Order matters: retreat outranks the eating break, and both outrank attacking.
        if (retreating) {
            retreat(mc, foe);
            return true;
        }
        if (starving) {
            recoverFromHunger(mc, foe);
            return true;
        }

        aimAt(mc, foe);
        // engagedId is reset to -1 on every target change, so stats are logged once per engaged
        // mob.
        if (engagedId != foe.getId()) {
            engagedId = foe.getId();
            logStats(foe, floor);
        }
        stepFight(mc, foe, eyeToTarget);
        // attack() zeroes sinceSwing inside stepFight, so the debug line reads 1 on the tick of a
        // swing.
        sinceSwing++;
        return true;
    }

    /** Whether the fight is paused to eat. */
    public boolean isStarving() {
        return starving;
    }

    /** True when no fusing creeper is near and no hostile is within EAT_SAFE_RANGE. */
    public boolean canEatNow(Minecraft mc) {
        // After the task has finished, it never reports that eating is safe.
        if (finished) return false;
        if (mc == null || mc.player == null || mc.level == null) return false;
        if (nearestThreat(mc) != null) return false;
        return nearestHostileWithin(mc, EAT_SAFE_RANGE) == null;
    }

    /** Closest living hostile within a radius, or {@code null}. */
    private Monster nearestHostileWithin(Minecraft mc, double range) {
        double best = Double.MAX_VALUE;
        Monster closest = null;
        // The search covers the player's box inflated by range, which is a cube, so its corners
        // reach farther than range. Unlike findHostile, invulnerable or spectator mobs are not
        // skipped here.
        AABB box = mc.player.getBoundingBox().inflate(range);
        for (Entity e : mc.level.getEntities(mc.player, box, e -> e instanceof Monster)) {
            Monster m = (Monster) e;
            if (!m.isAlive() || m.isRemoved() || m.isNoAi()) continue;
            double d = mc.player.distanceToSqr(m);
            if (d < best) {
                best = d;
                closest = m;
            }
        }
        return closest;
    }

    /** While starving, eating stops as soon as a threat or a hostile within EAT_SAFE_RANGE appears. */
    private void recoverFromHunger(Minecraft mc, Monster ignored) {
        // Eating is stopped and the break is left, not just paused. A new break can start on a
        // later tick only once eating is safe again.
        if (nearestThreat(mc) != null || nearestHostileWithin(mc, EAT_SAFE_RANGE) != null) {
            AutoEat.stop(mc);
            starving = false;
            starvingTicks = 0;
            return;
        }
        if (AutoEat.isEating()) {
            // Stand still while eating.
            release(mc);
            return;
        }
        // Reuse the retreat mover to keep away from nearby hostiles until eating starts.
        retreat(mc, ignored);
    }

    @Override
    public void onFinish(Minecraft mc, boolean completed) {
        release(mc);
        target = null;
        engagedId = -1;
        retreating = false;
        retreatTicks = 0;
        starving = false;
        starvingTicks = 0;
        stance = Stance.APPROACH;
        strafeTicks = 0;
        strafeLeft = true;
        strafeFlipIn = STRAFE_FLIP_BASE_TICKS;
        searchTicks = 0;

        groundTicks = 0;
        arcTicks = 0;

        rangedStallTicks = 0;

        terrain = null;
        profile = CombatContext.Profile.OPEN;
        startedAt = null;
        startedDimension = null;
        lastProbeTick = -1_000_000;
    }

    @Override
    public String statusLine() {
        // Checked in this order, so an eating break is reported ahead of a retreat.
        if (finished) {
            return "area clear";
        }
        if (target == null) {
            return "searching";
        }
        if (starving) {
            return "breaking off to eat";
        }
        if (retreating) {
            return "backing off from " + describeTarget(target);
        }
        return stance == Stance.APPROACH
                ? "chasing " + describeTarget(target)
                : "fighting " + describeTarget(target);
    }

    @Override
    public String debugLine() {
        if (target == null) {
            return "clear=" + clearTicks;
        }
        return "target=" + target.getId()
                + " stance=" + stance
                + " retreating=" + retreating
                + " health=" + String.format("%.1f", lastHealth)
                + " arc=" + arcTicks
                + " ground=" + groundTicks
                + " sinceSwing=" + sinceSwing
                + " unreach=" + unreachableTicks;
    }

    /** Nearest living hostile inside the combat box, or {@code null} when the area is clear. */
    private Monster findHostile(Minecraft mc) {
        // Every living Monster counts as hostile.
        AABB box = mc.player.getBoundingBox().inflate(DETECT_RADIUS);
        List<Entity> nearby = mc.level.getEntities(mc.player, box, e -> e instanceof Monster);
        if (nearby.isEmpty()) {
            return null;
        }
        // Prefer the closest mob already targeting us, otherwise the closest one.
        Monster aggressive = null;
        double aggressiveDist = Double.MAX_VALUE;
        Monster any = null;
        double anyDist = Double.MAX_VALUE;
        for (Entity e : nearby) {
            Monster m = (Monster) e;
            if (!m.isAlive() || m.isRemoved() || m.isNoAi() || m.isInvulnerable() || m.isSpectator()) {
                continue;
            }
            double d = mc.player.distanceToSqr(m);
            // The query box is a cube inflated by DETECT_RADIUS, so its corners reach well beyond
            // 20 blocks. This test cuts the search down to a true 20-block sphere.
            if (d > DETECT_RADIUS * DETECT_RADIUS) {
                continue;
            }
            // A mob targeting the player wins even when another mob is closer.
            if (d < aggressiveDist && mc.player.equals(m.getTarget())) {
                aggressiveDist = d;
                aggressive = m;
            }
            if (d < anyDist) {
                anyDist = d;
                any = m;
            }
        }
        return aggressive != null ? aggressive : any;
    }

    private static String describeTarget(Monster m) {
        if (m == null) {
            return "none";
        }
        return m.getType().toString();
    }

    /**
     * Non-finite or non-positive values read as 0, so they never raise the retreat floor.
     */
    private static double attackDamage(Monster m) {
        AttributeInstance a = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a == null) return 0.0D;
        double v = a.getValue();
        return Double.isFinite(v) && v > 0.0D ? v : 0.0D;
    }

    /**
     * Falls back to current health when the attribute is missing or unusable; the result is only
     * logged.
     */
    private static double maxHealth(Monster m) {
        AttributeInstance a = m.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) {
            double v = a.getValue();
            if (Double.isFinite(v) && v > 0.0D) return v;
        }
        return m.getHealth();
    }

    private static double moveSpeed(Monster m) {
        AttributeInstance a = m.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return 0.0D;
        double v = a.getValue();
        return Double.isFinite(v) && v > 0.0D ? v : 0.0D;
    }

    /**
     * Health the player should keep: based on the hardest single hit among nearby mobs,
     * or HEALTH_FLOOR if none hits hard or none is known.
     */
    private float retreatFloor(Minecraft mc) {
        if (playerMaxHealth <= 0) {
            return HEALTH_FLOOR;
        }
        double best = 0.0;
        // Only mobs within 5.2 blocks of the player's box affect the floor.
        AABB box = mc.player.getBoundingBox().inflate(5.2);
        for (Entity e : mc.level.getEntities(mc.player, box, e -> e instanceof Monster)) {
            Monster m = (Monster) e;
            if (!m.isAlive() || m.isRemoved() || m.isNoAi() || m.isInvulnerable() || m.isSpectator()) {
                continue;
            }
            double dmg = attackDamage(m);
            if (dmg > best) {
                best = dmg;
            }
        }
        if (best <= 0.0) {
            return HEALTH_FLOOR;
        }
        // Hits below a quarter of max health keep the default floor. Otherwise keep room for the
        // hardest hit plus a heart, but never more than half of max health.
        if (best / playerMaxHealth < 0.25) {
            return HEALTH_FLOOR;
        }
        double dynamic = Math.max(HEALTH_FLOOR, best + 2.0);
        return (float) Math.min(playerMaxHealth * 0.5, dynamic);
    }

    private void aimAt(Minecraft mc, Monster target) {
        if (mc.options == null) return;

        double dx = target.getX() - mc.player.getX();
        // Aims at the target's mid-height, not its feet.
        double dy = (target.getY() + target.getBbHeight() * 0.5) - mc.player.getEyeY();
        double dz = target.getZ() - mc.player.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // When the target is directly above or below, the heading is undefined, so rotation is
        // left as it is.
        if (flat < 0.0001) return;

        // Minecraft yaw 0 faces +Z: a target straight along +Z gives atan2(1, 0) = 90°, minus 90 =
        // 0. Pitch is negative when looking up, hence the sign flip.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, flat));

        mc.player.setYRot(yaw);
        mc.player.setXRot(Math.max(-90.0F, Math.min(90.0F, pitch)));
    }

    private void stepFight(Minecraft mc, Monster target, double range) {
        if (mc.options == null) return;
        // Stance is recomputed from the gap every tick rather than kept. STRIKE falls back to
        // APPROACH only through GROUND_LIMIT, and that lasts until the next tick.
        stance = range > MELEE_RANGE + APPROACH_MARGIN ? Stance.APPROACH : Stance.STRIKE;
        switch (stance) {
            case APPROACH -> approach(mc, target, range);
            case STRIKE -> strike(mc, target, range);
        }
    }

    private void approach(Minecraft mc, Monster target, double range) {
        // approach is also called from strike when out of attack reach. The gap may then already
        // be inside MELEE_RANGE, and the player just stands.
        if (range <= MELEE_RANGE) {
            release(mc);
            return;
        }
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyDown.setDown(false);
        // Inside the strike threshold: stop instead of walking further in.
        if (range < MELEE_RANGE + APPROACH_MARGIN) {
            release(mc);
            return;
        }

        mc.options.keyUp.setDown(true);
        // Sprints only beyond a 7.6-block gap.
        mc.options.keySprint.setDown(range > 7.6);
    }

    private void strike(Minecraft mc, Monster target, double range) {
        // Keep facing the target.
        aimAt(mc, target);

        // Swing only in reach and at full charge; otherwise keep spacing or close in.
        final boolean canReach = CombatContext.inAttackRange(
                range, MAX_ATTACK_REACH, ATTACK_MARGIN);
        if (!canReach || mc.player.getAttackStrengthScale(1.0F) < ATTACK_CHARGE) {
            if (canReach) {
                // In reach but still charging: circle the target.
                orbitWhileCharging(mc, target);
            } else {
                // Out of reach: keep closing in.
                approach(mc, target, range);
            }
            attackedThisJump = false;
            return;
        }

        // Critical-hit cycle. On the ground, stop forward and sprint, wait for sprinting to end,
        // then hold jump. In the air, let go of jump once falling and hit once.
        if (mc.player.onGround()) {
            attackedThisJump = false;
            mc.options.keyUp.setDown(false);
            mc.options.keySprint.setDown(false);
            if (mc.player.isSprinting()) {
                // Wait until sprinting has ended; a sprinting hit is no critical.
                return;
            }
            // More than GROUND_LIMIT ground ticks with jump held means the jump is not happening,
            // so the player goes back to closing in.
            if (groundTicks > GROUND_LIMIT) {
                mc.options.keyJump.setDown(false);
                stance = Stance.APPROACH;
                groundTicks = 0;
                return;
            }
            groundTicks++;
            mc.options.keyJump.setDown(true);
            // Reset here so the airborne count starts at each take-off.
            arcTicks = 0;
        } else {
            groundTicks = 0;
            arcTicks++;
            if (arcTicks > ARC_LIMIT) {
                // Jump has lasted too long: let go of jump.
                mc.options.keyJump.setDown(false);
                return;
            }
            // Falling after the apex: one hit per jump.
            if (!mc.player.onGround() && mc.player.fallDistance > 0.0f) {
                mc.options.keyJump.setDown(false);
                // attackedThisJump resets on landing and whenever the strike is out of reach or
                // uncharged, so at most one hit lands per airborne arc.
                if (!attackedThisJump) {
                    attack(mc, target, range);
                    attackedThisJump = true;
                }
            }
        }
    }

    /** Keeps spacing around the target while the attack charges, strafing to a side that
     *  flips on a randomized timer. */
    private void orbitWhileCharging(Minecraft mc, Monster target) {
        if (mc.options == null || mc.player == null || target == null) {
            return;
        }
        // Recomputed here rather than taken from the caller; it is the same eye-to-hitbox gap.
        double range = eyeToHitbox(mc, target);
        // All keys are released first so a key held for approach does not stay down; applyMovement
        // then presses only the chosen direction.
        release(mc);
        mc.options.keySprint.setDown(false);
        CombatContext.Spacing spacing = CombatContext.spacingFor(range, MELEE_RANGE, CROWD_DIST);
        boolean tooFar = spacing == CombatContext.Spacing.APPROACH;
        boolean tooClose = spacing == CombatContext.Spacing.BACK_OFF;
        // A ranged mob with line of sight gets dodged sideways instead of the usual spacing.
        boolean underFire = rangedAndAiming(mc, target);
        // Past RANGED_STALL_LIMIT of dodging, fall back to normal spacing once.
        if (underFire && range > MELEE_RANGE) {
            rangedStallTicks++;
            // The counter restarts at 0, so normal spacing lasts one tick and dodging resumes on
            // the next.
            if (rangedStallTicks > RANGED_STALL_LIMIT) {
                rangedStallTicks = 0;
                underFire = false;
            }
        } else {
            rangedStallTicks = 0;
        }
        CombatContext.Movement movement = underFire
                ? lineOfSightMovement(mc, profile, target)
                : CombatContext.chooseMovement(mc.player.getYRot(), terrain, strafeLeft, tooFar, tooClose, profile);

        // Periodically change side so circling is not mechanical.
        strafeTicks++;
        // The timer advances even on ticks with no movement, so the preferred side keeps changing
        // while the player stands still.
        if (strafeTicks >= strafeFlipIn) {
            strafeLeft = !strafeLeft;
            strafeTicks = 0;
            strafeFlipIn = HumanTiming.triangular(mc.player.getRandom(),
                    STRAFE_FLIP_BASE_TICKS, STRAFE_FLIP_SPREAD_TICKS);
            if (strafeFlipIn <= 0) {
                strafeFlipIn = STRAFE_FLIP_BASE_TICKS;
            }
        }

        if (movement == CombatContext.Movement.NONE) {
            // No walkable direction: stay put.
            return;
        }

        applyMovement(mc, movement);
    }

    /** Distance from the player's eyes to the nearest point of the target's bounding box. */
    private double eyeToHitbox(Minecraft mc, Monster target) {
        AABB box = target.getBoundingBox();
        Vec3 eye = mc.player.getEyePosition();
        double sq = box.distanceToSqr(eye);
        // Returns 0 when the eyes are inside the target's box.
        return sq > 0.0 ? Math.sqrt(sq) : 0.0;
    }

    /**
     * Movement while a ranged mob has line of sight: out of melee range prefer a diagonal
     * forward strafe, then straight forward; otherwise strafe sideways, falling back to the
     * terrain-based choice.
     */
    private CombatContext.Movement lineOfSightMovement(Minecraft mc, CombatContext.Profile profile, Monster target) {
        float yaw = mc.player.getYRot();
        if (terrain == null) {
            // No terrain known yet: just strafe.
            return strafeLeft ? CombatContext.Movement.LEFT : CombatContext.Movement.RIGHT;
        }
        CombatContext.Movement prefer = strafeLeft ? CombatContext.Movement.LEFT : CombatContext.Movement.RIGHT;
        CombatContext.Movement other = strafeLeft ? CombatContext.Movement.RIGHT : CombatContext.Movement.LEFT;
        double range = eyeToHitbox(mc, target);

        if (range > MELEE_RANGE) {
            // Out of melee range: a diagonal front strafe closes in while dodging.
            CombatContext.Movement diag = strafeLeft
                    ? CombatContext.Movement.DIAGONAL_FRONT_LEFT
                    : CombatContext.Movement.DIAGONAL_FRONT_RIGHT;
            CombatContext.Movement diagOther = strafeLeft
                    ? CombatContext.Movement.DIAGONAL_FRONT_RIGHT
                    : CombatContext.Movement.DIAGONAL_FRONT_LEFT;
            // Offsets are added to the current yaw, so directions are relative to the facing that
            // aimAt points at the target.
            if (terrain.allows(yaw + diag.offset)) {
                return diag;
            }
            if (terrain.allows(yaw + diagOther.offset)) {
                return diagOther;
            }
            // Neither diagonal is open; try straight forward.
            if (terrain.allows(yaw + CombatContext.Movement.FORWARD.offset)) {
                return CombatContext.Movement.FORWARD;
            }
        }

        // Strafe sideways, preferred side first.
        if (terrain.allows(yaw + prefer.offset)) {
            return prefer;
        }
        if (terrain.allows(yaw + other.offset)) {
            return other;
        }
        // Both sides are closed: use the terrain-based fallback.
        return CombatContext.chooseMovement(yaw, terrain, strafeLeft, false, false, profile);
    }

    /**
     * True when the target is a ranged attacker within RANGED_RANGE that has line of sight
     * to the player.
     */
    private boolean rangedAndAiming(Minecraft mc, Monster target) {
        if (!(target instanceof RangedAttackMob)) {
            return false;
        }
        // Uses centre distance, not the eye-to-hitbox gap.
        if (mc.player.distanceTo(target) > RANGED_RANGE) {
            return false;
        }
        return hasLineOfSight(mc, target);
    }

    /** Holds the movement keys for the given direction; yaw is left unchanged. */
    private void applyMovement(Minecraft mc, CombatContext.Movement movement) {
        if (mc == null || mc.options == null) return;
        // Clear all movement keys, then press the ones for this direction.
        mc.options.keyUp.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        switch (movement) {
            case FORWARD -> mc.options.keyUp.setDown(true);
            case BACK -> mc.options.keyDown.setDown(true);
            case LEFT -> mc.options.keyLeft.setDown(true);
            case RIGHT -> mc.options.keyRight.setDown(true);
            case DIAGONAL_FRONT_LEFT -> {
                mc.options.keyUp.setDown(true);
                mc.options.keyLeft.setDown(true);
            }
            case DIAGONAL_FRONT_RIGHT -> {
                mc.options.keyUp.setDown(true);
                mc.options.keyRight.setDown(true);
            }
            case DIAGONAL_BACK_LEFT -> {
                mc.options.keyDown.setDown(true);
                mc.options.keyLeft.setDown(true);
            }
            case DIAGONAL_BACK_RIGHT -> {
                mc.options.keyDown.setDown(true);
                mc.options.keyRight.setDown(true);
            }
            case NONE -> { /* keep everything at rest */ }
        }
    }

    private void attack(Minecraft mc, Monster target, double distance) {
        if (mc.gameMode == null) {
            DebugLogger.log("FIGHT attack skipped gameMode=null target=" + (target == null ? -1 : target.getId()));
            return;
        }
        // The hit is sent before the swing animation, so the pre-swing log captures charge and
        // fall state at the moment of the hit.
        mc.gameMode.attack(mc.player, target);
        DebugLogger.log("FIGHT swing-pre target=" + (target == null ? -1 : target.getId())
                + " hp=" + (target == null ? "n/a" : String.format("%.1f", target.getHealth()))
                + " isSwinging=" + mc.player.swinging
                + " swingTime=" + mc.player.swingTime
                + " charge=" + String.format("%.3f", mc.player.getAttackStrengthScale(1.0F))
                + " fall=" + String.format("%.3f", mc.player.fallDistance)
                + " sprinting=" + mc.player.isSprinting());
        mc.player.swing(InteractionHand.MAIN_HAND);
        sinceSwing = 0;
        // crit in the log mirrors the conditions strike waits for: falling and not sprinting.
        DebugLogger.log("FIGHT swing target=" + target.getId()
                + " hp=" + String.format("%.1f", target.getHealth())
                + " dist=" + String.format("%.1f", distance)
                + " crit=" + (mc.player.fallDistance > 0.0f && !mc.player.isSprinting()));
    }

    /** Moves away from the nearest hostile within RETREAT_CLEAR_RANGE while facing it. */
    private void retreat(Minecraft mc, Monster ignored) {
        if (mc.options == null || mc.player == null) return;
        // Flee the closest hostile in range; with none around, stand still.
        Monster nearest = nearestHostileWithin(mc, RETREAT_CLEAR_RANGE);
        if (nearest == null) {
            release(mc);
            return;
        }
        // aimAt must come before separationMovement, which reads the yaw it just set, so escape
        // directions are relative to facing the hostile.
        aimAt(mc, nearest);
        CombatContext.Movement escape = CombatContext.separationMovement(mc.player.getYRot(), terrain, strafeLeft);
        applyMovement(mc, escape);
        // Sprint while there is a way to move.
        mc.options.keySprint.setDown(escape != CombatContext.Movement.NONE);
    }

    /** Logs a target change; nothing else needs cleaning up. */
    private void releaseTarget(Minecraft mc, Monster oldTarget, Monster newTarget) {
        if (oldTarget == null) return;
        DebugLogger.log("FIGHT retarget " + describeTarget(oldTarget) + " -> " + describeTarget(newTarget));
    }

    /** Re-probes the walkable cardinal directions after moving or every PROBE_INTERVAL_TICKS,
     *  and updates the terrain profile. */
    private void probeTerrain(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) return;
        // Uses the player's own tickCount, so the interval follows the player's ticks.
        int now = mc.player.tickCount;
        double dx = mc.player.getX() - lastProbeX;
        double dz = mc.player.getZ() - lastProbeZ;
        // Horizontal only; 4 squared blocks is 2 blocks.
        boolean moved = dx * dx + dz * dz >= PROBE_MOVE_DISTANCE_SQR;
        boolean stale = now - lastProbeTick >= PROBE_INTERVAL_TICKS;
        if (!moved && !stale && terrain != null) {
            return;
        }
        lastProbeTick = now;
        lastProbeX = mc.player.getX();
        lastProbeZ = mc.player.getZ();
        terrain = probe(mc);
        CombatContext.Profile fresh = CombatContext.classify(terrain);
        // Logged only on a change so the log is not flooded on every probe.
        if (fresh != profile) {
            DebugLogger.log("FIGHT profile=" + fresh + " open=" + terrain.openCount() + "/4");
        }
        profile = fresh;
    }

    /** Probes each of the four cardinal directions at distance 1..PROBE_DEPTH; a direction is
     *  open if every step has a standable cell within one block of the ground level. */
    private CombatContext.Terrain probe(Minecraft mc) {
        double fx = mc.player.getX();
        double fz = mc.player.getZ();
        int py = mc.player.blockPosition().getY();
        int groundY = groundLevel(mc, py);

        boolean[] walkable = new boolean[4];
        for (int c = 0; c < 4; c++) {
            // c = 0 gives +Z (yaw 0), 1 gives −X (yaw 90), 2 gives −Z and 3 gives +X, matching the
            // yaw convention of aimAt. The Terrain is built in that order.
            double rad = Math.toRadians(c * 90.0);
            double dx = -Math.sin(rad);
            double dz = Math.cos(rad);
            walkable[c] = walkableOutTo(mc, fx, fz, groundY, dx, dz);
        }
        return new CombatContext.Terrain(walkable[0], walkable[1], walkable[2], walkable[3]);
    }

    /** First standable level up to {@link #GROUND_SEARCH} blocks below the feet; falls back to {@code feetY}. */
    private int groundLevel(Minecraft mc, int feetY) {
        int px = mc.player.blockPosition().getX();
        int pz = mc.player.blockPosition().getZ();
        // drop runs from 0 to 4 inclusive, so five levels are checked, starting at the feet.
        for (int drop = 0; drop <= GROUND_SEARCH; drop++) {
            int y = feetY - drop;
            if (standableAt(mc, px, pz, y)) {
                return y;
            }
        }
        return feetY;
    }

    /** Air at feet and head height with a non-air block underneath. */
    private boolean standableAt(Minecraft mc, int bx, int bz, int y) {
        BlockPos feet = new BlockPos(bx, y, bz);
        return CombatContext.standable(
                mc.level.getBlockState(feet).isAir(),
                mc.level.getBlockState(feet.above()).isAir(),
                !mc.level.getBlockState(feet.below()).isAir());
    }

    /** Steps out PROBE_DEPTH blocks along (dx, dz) and checks each column for a standable cell. */
    private boolean walkableOutTo(Minecraft mc, double fx, double fz, int groundY, double dx, double dz) {
        for (int step = 1; step <= PROBE_DEPTH; step++) {
            // Offsets start from the exact player position, not the block centre, so which column
            // is checked depends on where in the block the player stands.
            int tx = (int) Math.floor(fx + dx * step);
            int tz = (int) Math.floor(fz + dz * step);
            if (!stepStandableAt(mc, tx, groundY, tz)) {
                return false;
            }
        }
        return true;
    }

    /** Checks standability one below, at, and one above the ground level in this column. */
    private boolean stepStandableAt(Minecraft mc, int bx, int groundY, int bz) {
        boolean[] band = new boolean[CombatContext.BAND_SIZE];
        int offset = -1;
        // band holds groundY - 1, groundY and groundY + 1 in that order; BAND_CENTRE is the index
        // of groundY.
        for (int i = 0; i < band.length; i++, offset++) {
            band[i] = standableAt(mc, bx, bz, groundY + offset);
        }
        return CombatContext.stepStandable(band, CombatContext.BAND_CENTRE);
    }

    /** How far below the feet the ground is searched for. */
    private static final int GROUND_SEARCH = 4;

    /** Samples points along the line from the player's eyes to the target's middle and
     *  reports whether all of them are air; the player's own block is skipped. */
    private boolean hasLineOfSight(Minecraft mc, Entity target) {
        double ex = mc.player.getX();
        double ey = mc.player.getEyeY();
        double ez = mc.player.getZ();
        double tx = target.getX();
        double ty = target.getY() + target.getBbHeight() * 0.5;
        double tz = target.getZ();
        // About two samples per block and at least four. At 10 blocks this gives 20 samples at t =
        // 0.05 to 0.95; neither end point is tested.
        int samples = Math.max(4, (int) (mc.player.distanceTo(target) * 2.0));
        int ppx = mc.player.blockPosition().getX();
        int ppy = mc.player.blockPosition().getY();
        int ppz = mc.player.blockPosition().getZ();
        for (int i = 1; i < samples; i++) {
            double t = (double) i / samples;
            int sx = (int) Math.floor(ex + (tx - ex) * t);
            int sy = (int) Math.floor(ey + (ty - ey) * t);
            int sz = (int) Math.floor(ez + (tz - ez) * t);
            if (sx == ppx && sy == ppy && sz == ppz) {
                continue;
            }
            // Only air passes, so any non-air block on the line counts as blocking, even one the
            // player could see through.
            if (!mc.level.getBlockState(new BlockPos(sx, sy, sz)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Closest fusing creeper within DETECT_RADIUS, or {@code null}. */
    private Monster nearestThreat(Minecraft mc) {
        double best = Double.MAX_VALUE;
        Monster closest = null;
        AABB box = mc.player.getBoundingBox().inflate(DETECT_RADIUS);
        for (Entity e : mc.level.getEntities(mc.player, box, e -> e instanceof Creeper)) {
            Creeper threat = (Creeper) e;
            if (!threat.isAlive() || threat.isRemoved() || threat.isNoAi()
                    || threat.isInvulnerable() || threat.isSpectator()) {
                continue;
            }
            if (!creeperFusing(threat)) {
                continue;
            }
            double d = mc.player.distanceToSqr(threat);
            if (d < best) {
                best = d;
                closest = threat;
            }
        }
        return closest;
    }

    /** A creeper is fusing while its swell direction is positive. */
    private boolean creeperFusing(Creeper creeper) {
        return creeper.getSwellDir() > 0;
    }

    /** Safe distance from a creeper: a powered or ignited one gets a wider margin. */
    private double creeperDangerRange(Creeper creeper) {
        return creeper.isPowered() || creeper.isIgnited()
                ? CREEPER_SAFE_RANGE + POWERED_CREEPER_MARGIN
                : CREEPER_SAFE_RANGE;
    }

    /** Backs away from a fusing creeper while facing it, sprinting, and jumping when it is
     *  very close; drops it as the target. */
    private void avoidDanger(Minecraft mc, Monster creeper) {
        if (mc.options == null || mc.player == null) return;

        double dx = mc.player.getX() - creeper.getX();
        double dz = mc.player.getZ() - creeper.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 0.0001) {
            release(mc);
            return;
        }

        // Keep facing the creeper while moving away from it.
        aimAt(mc, creeper);
        // Anything that is not a creeper gets the plain range.
        double safe = creeper instanceof Creeper threat ? creeperDangerRange(threat) : CREEPER_SAFE_RANGE;
        // flat ignores height, so a creeper above or below counts by horizontal gap only.
        if (flat > safe) {
            // Outside the danger range the player stands still facing the creeper instead of
            // moving.
            release(mc);
        } else {
            mc.options.keyUp.setDown(false);
            CombatContext.Movement escape = CombatContext.separationMovement(
                    mc.player.getYRot(), terrain, strafeLeft);
            applyMovement(mc, escape);
            mc.options.keySprint.setDown(escape != CombatContext.Movement.NONE);
            mc.options.keyJump.setDown(flat < CREEPER_PANIC_RANGE && escape != CombatContext.Movement.NONE);
            strafeTicks++;
            if (strafeTicks >= strafeFlipIn) {
                strafeLeft = !strafeLeft;
                strafeTicks = 0;
                strafeFlipIn = HumanTiming.triangular(mc.player.getRandom(),
                        STRAFE_FLIP_BASE_TICKS, STRAFE_FLIP_SPREAD_TICKS);
            }
            if (strafeFlipIn <= 0) strafeFlipIn = STRAFE_FLIP_BASE_TICKS;
        }

        // The creeper is dropped as target, so the fight reselects once the threat is gone.
        if (target != null && target.equals(creeper)) {
            target = null;
            stance = Stance.APPROACH;
        }
        DebugLogger.log("FIGHT avoid creeper id=" + creeper.getId()
                + " dist=" + String.format("%.1f", flat)
                + " facing=" + String.format("%.1f", mc.player.getYRot()));
    }

    /** Wanders while no hostile is around: walks legs of random length on a slightly varied
     *  heading, turning by right angles when the way ahead is not solid ground. */
    private void searchWander(Minecraft mc) {
        if (mc == null || mc.player == null || mc.options == null) return;
        if (!mc.player.isAlive() || mc.player.isSpectator() || mc.player.isPassenger() || mc.gui.screen() != null) {
            release(mc);
            return;
        }
        // searchTicks counts down; a new leg with a fresh heading and pitch starts at zero or
        // below.
        searchTicks--;
        if (searchTicks <= 0) {
            // The triangular sample is treated as radians and scaled: a sample of 4 gives 229.2° ×
            // 0.15 ≈ 34.4° of turn. The result is wrapped to [-180, 180).
            searchYaw = mc.player.getYRot()
                    + (float) Math.toDegrees(HumanTiming.triangular(mc.player.getRandom(),
                    0, WANDER_TURN_SPREAD_TICKS)) * 0.15F;
            while (searchYaw >= 180.0F) searchYaw -= 360.0F;
            while (searchYaw < -180.0F) searchYaw += 360.0F;
            searchTicks = HumanTiming.triangular(mc.player.getRandom(),
                    WANDER_LEG_BASE_TICKS, WANDER_LEG_SPREAD_TICKS);
            if (searchTicks <= 0) searchTicks = WANDER_LEG_BASE_TICKS;
            // Look slightly downward with some random variation.
            mc.player.setXRot(Math.max(-90.0F, Math.min(90.0F,
                    -5.0F - HumanTiming.triangular(mc.player.getRandom(), 0, 12))));
        }
        mc.player.setYRot(searchYaw);
        release(mc);
        // Ahead is a drop or a wall: try the other right-angle headings.
        if (!solidAt(mc, searchYaw)) {
            float turned = searchYaw;
            boolean found = false;
            // Tries 90, 180, 270 and 360 degrees from the current heading, in that order, and
            // keeps the first with solid ground.
            for (int step = 1; step <= 4 && !found; step++) {
                turned = searchYaw + step * 90.0F;
                while (turned >= 180.0F) turned -= 360.0F;
                while (turned < -180.0F) turned += 360.0F;
                if (solidAt(mc, turned)) found = true;
            }
            if (!found) {
                // No heading is safe: stand still for a while.
                release(mc);
                searchTicks = HumanTiming.triangular(mc.player.getRandom(), WANDER_LEG_BASE_TICKS, WANDER_TURN_SPREAD_TICKS);
                if (searchTicks <= 0) searchTicks = WANDER_LEG_BASE_TICKS;
                return;
            }
            searchYaw = turned;
            searchTicks = HumanTiming.triangular(mc.player.getRandom(),
                    WANDER_LEG_BASE_TICKS, WANDER_LEG_SPREAD_TICKS);
            if (searchTicks <= 0) searchTicks = WANDER_LEG_BASE_TICKS;
            mc.player.setYRot(searchYaw);
            // The turn uses up this tick; walking starts on a later tick once the new heading
            // passes solidAt.
            release(mc);
            return;
        }
        mc.options.keyUp.setDown(true);
        // Sprint is re-rolled every walking tick, so it is held on about 30% of ticks.
        mc.options.keySprint.setDown(mc.player.getRandom().nextFloat() < WANDER_SPRINT_CHANCE);
    }

    /** Air with solid floor one and two blocks ahead along the given yaw. */
    private boolean solidAt(Minecraft mc, float yaw) {
        if (mc.player == null || mc.level == null) return false;
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad);
        double dz = Math.cos(rad);
        int py = mc.player.blockPosition().getY();
        // Only the feet level is checked, so a one-block step up or down counts as blocked.
        for (double step : new double[] { 1.0, 2.0 }) {
            int tx = (int) Math.floor(mc.player.getX() + dx * step);
            int tz = (int) Math.floor(mc.player.getZ() + dz * step);
            BlockPos foot = new BlockPos(tx, py, tz);
            if (!mc.level.getBlockState(foot).isAir()) return false;
            if (mc.level.getBlockState(foot.below()).isAir()) return false;
        }
        return true;
    }

    /** Logs the engaged target's stats for diagnosis. */
    private void logStats(Monster target, float floor) {
        DebugLogger.log("FIGHT stats " + describeTarget(target)
                + " id=" + target.getId()
                + " maxHealth=" + String.format("%.1f", maxHealth(target))
                + " damage=" + String.format("%.1f", attackDamage(target))
                + " speed=" + String.format("%.3f", moveSpeed(target))
                + " playerMaxHealth=" + String.format("%.1f", playerMaxHealth)
                + " floor=" + String.format("%.1f", floor));
    }

    /**
     * Releases every movement key as well as sprint and jump.
     */
    private void release(Minecraft mc) {
        if (mc == null || mc.options == null) return;
        mc.options.keyUp.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
    }

    private void disengage(Minecraft mc, String reason) {
        release(mc);
        if (target != null) {
            DebugLogger.log("FIGHT disengage reason=" + reason
                    + " target=" + target.getId()
                    + " health=" + String.format("%.1f", mc.player.getHealth()));
        } else {
            DebugLogger.log("FIGHT disengage reason=" + reason
                    + " health=" + String.format("%.1f", mc.player.getHealth()));
        }
        // finished makes the next tick return false, which ends the task.
        finished = true;
    }
}
