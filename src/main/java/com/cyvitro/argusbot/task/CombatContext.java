package com.cyvitro.argusbot.task;

/**
 * Shared combat heuristics — spacing, safe movement and the low-HP break-off decision.
 *
 * <p>These are pure decisions over a handful of primitive inputs: a movement intent, spacing
 * thresholds and terrain safety via a walkability sample. Nothing here touches Minecraft, so every
 * decision is a deterministic function of its arguments.
 */
public final class CombatContext {

    /** A discrete movement as a yaw offset relative to the direction of the combat target. */
    public enum Movement {
        /**
         * NONE shares FORWARD's zero offset, so separationComponent gives -1 for both. No
         * preference list below ever tries NONE.
         */
        FORWARD(0), LEFT(-90), RIGHT(90), BACK(180),
        DIAGONAL_FRONT_LEFT(-45), DIAGONAL_FRONT_RIGHT(45),
        DIAGONAL_BACK_LEFT(-135), DIAGONAL_BACK_RIGHT(135),
        NONE(0);

        public final float offset;
        Movement(float offset) { this.offset = offset; }
    }

    public static final int GROUND_BAND = 1;
    public static final int OPEN_CLEARANCE = 3;

    /** Number of rows in a vertical probe band. */
    public static final int BAND_SIZE = 3;
    /** Index of the centre row within {@link #BAND_SIZE}. */
    public static final int BAND_CENTRE = BAND_SIZE / 2;

    private CombatContext() {}

    // --- Movement plumbing & quantisation ------------------------------------------------------

    /** Index into the four cardinal yaws (0/90/180/270), normalised to 0..3. */
    public static int cardinalIndex(float yawOffset) {
        // Rounds to the nearest quarter turn. 44 gives 0, 46 gives 1, and an exact 45 rounds up to
        // 1 while -45 rounds to 0. Java's % keeps the sign, so -90 becomes -1 and is lifted to 3,
        // and -450 becomes -5, then -1, then 3.
        int q = Math.round(yawOffset / 90f);
        q %= 4;
        if (q < 0) q += 4;
        return q;
    }

    // --- Terrain / approach safety -------------------------------------------------------------

    /** The shape of a {@link Terrain} sample. */
    public enum Profile { OPEN, CONFINED, NATURAL }

    /**
     * Walkability of the four cardinal sides around the player, indexed by {@link #cardinalIndex}.
     * {@code true} means the side is walkable.
     */
    public static final class Terrain {
        /**
         * Always four entries, so every cardinalIndex result (0..3) is a valid index.
         */
        public final boolean[] walkable; // index 0..3 = north, east, south, west

        public Terrain(boolean north, boolean east, boolean south, boolean west) {
            this.walkable = new boolean[]{north, east, south, west};
        }

        public boolean boxedIn() {
            for (boolean w : walkable) if (w) return false;
            return true;
        }

        public int openCount() {
            int c = 0;
            for (boolean w : walkable) if (w) c++;
            return c;
        }

        public boolean allows(float yawToTarget) {
            int idx = cardinalIndex(yawToTarget);
            // cardinalIndex already returns 0..3, so the lookup stays inside the array.
            return idx >= 0 && walkable[idx];
        }
    }

    /** Classify a horizon into a {@link Profile}: all sides open, none open, or mixed. */
    public static Profile classify(Terrain terrain) {
        boolean any = false, all = true;
        // One to three open sides fall through to NATURAL.
        for (boolean w : terrain.walkable) { if (w) { any = true; } else all = false; }
        if (all) return Profile.OPEN;
        if (!any) return Profile.CONFINED;
        return Profile.NATURAL;
    }

    // --- Safe no-Baritone movement --------------------------------------------------------------

    /**
     * Picks the first movement from the preference order whose resulting yaw lands on a walkable
     * side. Returns {@link Movement#NONE} when there is no terrain sample, the player is boxed in,
     * or no candidate is walkable.
     *
     * @param yawToTarget absolute yaw from the player to the target
     * @param terrain     walkability of the four cardinal sides, index matches {@link #cardinalIndex}
     * @param preferLeft  strafe to the left first
     * @param tooFar      the target is beyond the preferred range
     * @param tooClose    the target is inside the crowding range
     * @param profile     terrain classification from {@link #classify}
     */
    public static Movement chooseMovement(float yawToTarget, Terrain terrain,
                                          boolean preferLeft, boolean tooFar,
                                          boolean tooClose, Profile profile) {
        // A null sample or four blocked sides means no candidate can pass allows, so return NONE
        // before building the order. The profile argument is used as given and is not recomputed
        // from this terrain.
        if (terrain == null || terrain.boxedIn()) return Movement.NONE; // nothing safe — let the AI hold range

        Movement[] order = preferredOrder(preferLeft, tooFar, tooClose, profile);

        for (Movement m : order) {
            // The offset is relative to the target direction, so the absolute yaw is their sum. A
            // target at 10 with LEFT gives -80, which rounds to index 3.
            float yaw = yawToTarget + m.offset;
            if (terrain.allows(yaw)) return m;
        }
        return Movement.NONE; // every candidate unsafe — stand still
    }

    /**
     * Builds the preference order for {@link Movement}. The preferred strafe always comes first;
     * the rest depends on the terrain profile and on whether the target is too far or too close.
     */
    private static Movement[] preferredOrder(boolean preferLeft, boolean tooFar,
                                              boolean tooClose, Profile profile) {
        // The preferred strafe heads every list below, so it wins whenever its side is walkable.
        Movement strafe1 = preferLeft ? Movement.LEFT : Movement.RIGHT;
        Movement strafe2 = preferLeft ? Movement.RIGHT : Movement.LEFT;
        Movement diagFront1 = preferLeft ? Movement.DIAGONAL_FRONT_LEFT : Movement.DIAGONAL_FRONT_RIGHT;
        Movement diagBack1  = preferLeft ? Movement.DIAGONAL_BACK_LEFT  : Movement.DIAGONAL_BACK_RIGHT;

        if (profile == Profile.CONFINED) {
            // Confined: forward only when too far; otherwise lateral, then back and back-diagonal.
            if (tooFar) {
                // When too far in confined terrain, forward ranks third, behind both the strafe
                // and the front diagonal.
                return new Movement[]{
                        strafe1, diagFront1, Movement.FORWARD, strafe2, Movement.BACK, diagBack1
                };
            }
            // Neither distance case adds forward here, so only lateral and backward moves are
            // tried.
            return new Movement[]{
                    strafe1, diagFront1, strafe2, Movement.BACK, diagBack1
            };
        }

        // Open / natural: close in when too far, back away when too close, otherwise strafe.
        if (tooFar) {
            // Forward comes right after the strafe, and back is the last resort.
            return new Movement[]{
                    strafe1, Movement.FORWARD, diagFront1, strafe2, diagBack1, Movement.BACK
            };
        }
        if (tooClose) {
            // The mirror of the too-far order: back comes right after the strafe, and forward is
            // the last resort.
            return new Movement[]{
                    strafe1, Movement.BACK, diagBack1, strafe2, diagFront1, Movement.FORWARD
            };
        }
        // In range, both strafes go before any move that changes distance.
        return new Movement[]{
                strafe1, strafe2, diagFront1, diagBack1, Movement.FORWARD, Movement.BACK
        };
    }

    /** A position is standable when feet and head are clear and there is support below. */
    public static boolean standable(boolean feetClear, boolean headClear, boolean supported) {
        return feetClear && headClear && supported;
    }

    /** {@code true} if any row within one of {@code centre} in the band is standable. */
    public static boolean stepStandable(boolean[] band, int centre) {
        if (band == null) return false;
        // A centre outside the band cannot be checked, so it counts as not standable.
        if (centre < 0 || centre >= band.length) return false;
        // The window is clipped at the array ends. A centre of 0 checks only rows 0 and 1.
        int from = Math.max(0, centre - 1);
        int to = Math.min(band.length - 1, centre + 1);
        for (int i = from; i <= to; i++) {
            if (band[i]) return true;
        }
        return false;
    }

    // --- Spacing mechanics ----------------------------------------------------------------------

    /** How the distance to the target compares with the preferred range. */
    public enum Spacing {
        /** Farther than the preferred distance: close the gap. */
        APPROACH,
        /** Between the crowding and preferred distances: keep the range. */
        HOLD,
        /** Closer than the crowding distance: push the gap back open. */
        BACK_OFF
    }

    public static Spacing spacingFor(double gap, double targetDistance, double minDistance) {
        // Checked first, so if targetDistance is below minDistance an overlapping gap gives
        // APPROACH. A gap exactly on either threshold gives HOLD.
        if (gap > targetDistance) return Spacing.APPROACH;
        if (gap < minDistance) return Spacing.BACK_OFF;
        return Spacing.HOLD;
    }

    /**
     * Whether the target is close enough to swing at: {@code gap <= maxReach - attackSafetyMargin},
     * and never when {@code maxReach} is not positive.
     */
    public static boolean inAttackRange(double gap, double maxReach, double attackSafetyMargin) {
        // With reach 3.0 and margin 0.5, gaps up to 2.5 qualify. A negative margin would allow
        // gaps past maxReach.
        if (maxReach <= 0.0) return false;
        return gap <= maxReach - attackSafetyMargin;
    }

    // --- Break-off decision ---------------------------------------------------------------------

    /**
     * How much a movement carries us away from the target, derived from its yaw offset
     * (1 for {@link Movement#BACK}, -1 for {@link Movement#FORWARD}).
     */
    public static double separationComponent(Movement mv) {
        // Negate: we want to push AWAY from the target, so use the opposite cosine
        return -Math.cos(Math.toRadians(mv.offset));
    }

    /**
     * Chooses a movement that takes us away from the threat while respecting terrain safety.
     *
     * @param threatYawToAttack yaw from us to the threat; candidate offsets are added to it
     * @param terrain           walkability of the four cardinal sides — never step into a wall
     * @param preferLeft        tiebreak between left and right variants
     * @return the first terrain-safe candidate, or {@link Movement#NONE} if none is
     */
    public static Movement separationMovement(float threatYawToAttack, Terrain terrain, boolean preferLeft) {
        // Same guard as chooseMovement: with no sample or no open side, nothing is tried.
        if (terrain == null || terrain.boxedIn()) return Movement.NONE;
        // Candidates: straight back, then the back diagonals, then the strafes.
        Movement[] candidates = {
                Movement.BACK,
                preferLeft ? Movement.DIAGONAL_BACK_LEFT  : Movement.DIAGONAL_BACK_RIGHT,
                preferLeft ? Movement.DIAGONAL_BACK_RIGHT : Movement.DIAGONAL_BACK_LEFT,
                preferLeft ? Movement.LEFT  : Movement.RIGHT,
                preferLeft ? Movement.RIGHT : Movement.LEFT
        };
        // The candidate list has no FORWARD or front diagonal, so this never moves toward the
        // threat.
        for (Movement mv : candidates) {
            float yaw = threatYawToAttack + mv.offset;
            if (terrain.allows(yaw)) {
                return mv;
            }
        }
        return Movement.NONE;
    }

    /**
     * Break-off health threshold: the higher of the emergency floor and the recovery level, but
     * kept at least one point below the resume level.
     */
    public static double breakOffHealth(double emergencyFloor, double recovery, double resume) {
        // The cap wins over both inputs. Floor 4, recovery 6 and resume 10 give min(6, 9) = 6.
        // With resume 6 the result is 5, even when that is below the emergency floor.
        double safetyGap = 1.0;
        double target = Math.max(emergencyFloor, recovery);
        return Math.min(target, resume - safetyGap);
    }

    /** The yaw to face for a given target yaw. */
    public static float facingYaw(float yawToTarget) {
        // Face the target directly.
        return yawToTarget;
    }
}
