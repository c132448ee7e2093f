/*
 * Simulates a fixed-step arcade shooter in which one or two players defend bases at the bottom of
 * a 1000 by 560 arena against enemies that come down from near the top. tick() moves everything
 * forward in a fixed order: level and spawning, then per-player timers, then missiles, shells in
 * the debris list, enemies and hits, and last the popups. Players act between ticks: rotateAim
 * turns a gun and fires two missiles per step, while tryFire spends a charge to launch a shell
 * that bursts over an area. All entities are float arrays in shared lists, with each slot's
 * meaning given beside its list.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class GameEngine {
    static final int MAX_PLAYERS = 2;
    static final int ARENA_WIDTH = 1000;
    static final int ARENA_HEIGHT = 560;
    static final int GROUND_Y = 388;
    static final int BASE_OFFSET_Y = 132;
    static final int EDGE_MARGIN = 36;
    static final int INITIAL_HEALTH = 120;
    static final int MAX_FIRE_CHARGES = 3;
    static final int ENEMY_TYPE_NORMAL = 0;
    static final int ENEMY_TYPE_FAST = 1;
    static final int ENEMY_TYPE_HEAVY = 2;
    static final int MAX_ENEMIES_ON_SCREEN = 22;
    static final int MAX_MISSILES = 90;
    static final int MAX_DEBRIS = 8;
    static final int MAX_SCORE_POPUPS = 14;
    static final int DEBRIS_LIFETIME = 36;
    static final float HALF = 0.5F;
    static final float LOW = 0.0F;
    static final float GUN_HALF_RANGE = 0.46F;
    static final int FIRE_COOLDOWN_TICKS = 18;
    static final int RELOAD_TICKS = 78;
    /**
     * Thirteen gun points per table, picked by getAimIndex and scaled by getGunPosition; each
     * SECOND point equals the FIRST point at the opposite index with x mirrored as 1 - x.
     */
    static final float[][] TRAJECTORY_FIRST = {
            {0.64442F, 0.23835F}, {0.60532F, 0.23594F}, {0.56604F, 0.23429F},
            {0.52665F, 0.2334F}, {0.48722F, 0.23327F}, {0.4478F, 0.23389F},
            {0.40848F, 0.23527F}, {0.36931F, 0.23741F}, {0.33037F, 0.24033F},
            {0.29175F, 0.24403F}, {0.25353F, 0.24854F}, {0.21581F, 0.25386F},
            {0.17871F, 0.26001F}
    };
    static final float[][] TRAJECTORY_SECOND = {
            {0.82129F, 0.26001F}, {0.78419F, 0.25386F}, {0.74647F, 0.24854F},
            {0.70825F, 0.24403F}, {0.66963F, 0.24033F}, {0.63069F, 0.23741F},
            {0.59152F, 0.23527F}, {0.5522F, 0.23389F}, {0.51278F, 0.23327F},
            {0.47335F, 0.2334F}, {0.43396F, 0.23429F}, {0.39468F, 0.23594F},
            {0.35558F, 0.23835F}
    };

    int playerCount = 1;
    int level;
    int levelEnemyTotal;
    int enemiesSpawned;
    int killCount;
    int waveTimer;
    int tick;
    int health = INITIAL_HEALTH;
    int bulletCooldown;
    boolean gameOver;
    long lifetimeKills;
    long score;
    final float[] aimAngles = new float[MAX_PLAYERS];
    final int[] scores = new int[MAX_PLAYERS];
    final int[] fireCooldowns = new int[MAX_PLAYERS];
    final int[] flashTimers = new int[MAX_PLAYERS];
    /**
     * Fire charges per player, from 0 to MAX_FIRE_CHARGES; tryFire spends them and tick refills
     * them one at a time through reloadTimers.
     */
    final int[] lives = new int[MAX_PLAYERS];
    final int[] reloadTimers = new int[MAX_PLAYERS];
    final float[] baseX = new float[MAX_PLAYERS];
    final float[] baseY = new float[MAX_PLAYERS];
    // Each entry: {x, y, dx, dy, hp, type, radius, hitFlash}
    final List<float[]> enemies = new ArrayList<>();
    // Each entry: {x, y, vx, vy, life, player}
    final List<float[]> missiles = new ArrayList<>();
    // Each entry: {x, y, vx, vy, 1, player, arcOffset, arcVelocity, spin, age}
    final List<float[]> debris = new ArrayList<>();
    // Each entry: {x, y, alpha, radius}
    final List<float[]> scorePopups = new ArrayList<>();

    /**
     * getGunPosition divides this by the same default value, so at the default the vertical factor
     * is exactly 1.
     */
    float scale = 1.7857143F;
    /**
     * The fixed seed gives every new engine the same random sequence; reset does not reseed, so a
     * restart carries on from where the sequence stood.
     */
    private final Random random = new Random(20260916L);

    GameEngine() {
        reset(1);
    }

    void reset(int players) {
        // A count of 1 or less gives one player and any larger count gives two.
        playerCount = players <= 1 ? 1 : MAX_PLAYERS;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            scores[i] = 0;
            fireCooldowns[i] = 0;
            flashTimers[i] = 0;
            lives[i] = MAX_FIRE_CHARGES;
            reloadTimers[i] = 0;
            baseY[i] = 498F;
            aimAngles[i] = getBaseOffset(i);
        }

        if (playerCount == 1) {
            baseX[0] = ARENA_WIDTH * 0.5F;
            baseX[1] = ARENA_WIDTH * 0.5F;
            aimAngles[0] = getBaseOffset(0);
        } else {
            baseX[0] = 214F;
            baseX[1] = 786F;
            aimAngles[0] = getBaseOffset(0);
            aimAngles[1] = getBaseOffset(1);
        }

        health = INITIAL_HEALTH;
        level = 1;
        levelEnemyTotal = levelEnemyCount(1);
        enemiesSpawned = 0;
        killCount = 0;
        waveTimer = 6;
        tick = 0;
        bulletCooldown = 0;
        gameOver = false;
        score = 0L;
        enemies.clear();
        missiles.clear();
        debris.clear();
        scorePopups.clear();
    }

    float getAim(int player) {
        player = clampIndex(player);
        // Aim relative to the player's base offset, scaled to -1..1 by the 0.46 half range; e.g.
        // two-player slot 1 resting at -0.22 reads 0.
        return (clampAim(player, aimAngles[player]) - getBaseOffset(player)) / GUN_HALF_RANGE;
    }

    void tick() {
        // The tick counter is reset only by reset, not per level, so spawnWave's tick / 1400 term
        // keeps growing through a whole game.
        tick++;

        if (!gameOver) {
            updateLevel();
        }
        for (int i = 0; i < playerCount; i++) {
            if (fireCooldowns[i] > 0) {
                fireCooldowns[i]--;
            }
            if (flashTimers[i] > 0) {
                flashTimers[i]--;
            }
            if (reloadTimers[i] > 0) {
                reloadTimers[i]--;
                // A finished reload adds one charge and restarts the timer while still below the
                // cap, so from empty the charges come back at 78, 156 and 234 ticks.
                if (reloadTimers[i] == 0 && lives[i] < MAX_FIRE_CHARGES) {
                    lives[i]++;
                    if (lives[i] < MAX_FIRE_CHARGES) {
                        reloadTimers[i] = RELOAD_TICKS;
                    }
                }
            }
        }
        if (!gameOver) {
            updateMissiles();
            updateDebris();
            updateEnemies();
            checkMissileHits();
        }
        updatePopups();

        if (bulletCooldown > 0) {
            bulletCooldown--;
        }
        // Game over latches once health reaches zero or below; health is clamped to 0, and later
        // ticks only run the player timers, popups and bulletCooldown.
        if (!gameOver && health <= 0) {
            health = 0;
            gameOver = true;
            bulletCooldown = 14;
        }
    }

    float[] getTrajectoryPoint(int player, int which) {
        int frame = getAimIndex(clampIndex(player));
        return which == 0 ? TRAJECTORY_FIRST[frame] : TRAJECTORY_SECOND[frame];
    }

    float getBaseX(int player) {
        return baseX[Math.max(0, Math.min(playerCount - 1, player))];
    }

    float getBaseY(int player) {
        return baseY[Math.max(0, Math.min(playerCount - 1, player))];
    }

    float[] getTrajectoryPosition(int player, int which) {
        float[] p = getTrajectoryPoint(player, which);
        return new float[]{p[0], p[1]};
    }

    float[] getGunPosition(int player, int which) {
        player = clampIndex(player);
        float[] p = getTrajectoryPoint(player, which);
        // Example with one player at the default scale: baseWidth 276 gives width 317.4, left =
        // 500 - 158.7 = 341.3, and top = 498 - (36.8184 + 270.4248) ≈ 190.76.
        float baseWidth = playerCount == 1 ? 276F : 214F;
        float width = 1.15F * baseWidth;
        float scaleFactor = scale / 1.7857143F;
        float left = baseX[player] - width * HALF;
        float top = baseY[player] - ((baseWidth * 0.46F) * 0.29F + 0.852F * width) * scaleFactor;
        return new float[]{left + p[0] * width, top + p[1] * width * scaleFactor};
    }

    int getRemainingEnemies() {
        return Math.max(0, levelEnemyTotal - killCount);
    }

    int getAimIndex(int player) {
        float aim = Math.max(-1F, Math.min(1F, getAim(player)));
        int last = TRAJECTORY_FIRST.length - 1;
        // Maps aim 1 to frame 0, aim 0 to frame round(6) = 6 and aim -1 to frame 12.
        return Math.max(0, Math.min(last, Math.round((1F - aim) * HALF * last)));
    }

    void rotateAim(int player, int steps) {
        if (gameOver || steps == 0) return;
        player = clampIndex(player);
        float dir = steps < 0 ? -1F : 1F;
        // Each unit of steps moves the aim 0.085 within the clamp and calls recalcAim, so steps =
        // 3 fires six missiles, even when the aim is already at its limit.
        int count = Math.max(1, Math.abs(steps));
        float step = 0.085F;
        for (int i = 0; i < count; i++) {
            aimAngles[player] = clampAim(player, aimAngles[player] + dir * step);
            recalcAim(player);
        }
    }

    float[] getShotTarget(int player, float distance) {
        float[] left = getGunPosition(player, 0);
        float[] right = getGunPosition(player, 1);
        float cx = (left[0] + right[0]) * HALF;
        float cy = (left[1] + right[1]) * HALF;
        if (distance <= 0F) {
            return new float[]{cx, cy};
        }

        float dx = cx - baseX[clampIndex(player)];
        float dy = cy - getBaseScreenY(player);
        float length = (float) Math.hypot(dx, dy);
        // When the muzzle midpoint almost sits on the base point, the direction comes from the aim
        // angle itself, where angle 0 points straight up.
        if (length < 1F) {
            return new float[]{
                    baseX[clampIndex(player)] + (float) Math.sin(aimAngles[clampIndex(player)]) * distance,
                    getBaseScreenY(player) - (float) Math.cos(aimAngles[clampIndex(player)]) * distance
            };
        }

        // Otherwise the line from the base screen point through the muzzle midpoint is stretched
        // to the requested distance.
        float scaleLen = distance / length;
        return new float[]{
                baseX[clampIndex(player)] + dx * scaleLen,
                getBaseScreenY(player) + dy * scaleLen
        };
    }

    float getBaseScreenY(int player) {
        // The pivot for aim directions sits 84 units above baseY with one player and 70 with two.
        return baseY[clampIndex(player)] - (playerCount == 1 ? 84F : 70F);
    }

    int getTotalScore() {
        return scores[0] + scores[1];
    }

    void restart() {
        // reset zeroes lifetimeKills, so it is saved and put back; all else restarts with the same
        // player count.
        long kills = lifetimeKills;
        reset(playerCount);
        lifetimeKills = kills;
    }

    float getBaseSpacing() {
        return playerCount == 1 ? 154F : BASE_OFFSET_Y;
    }

    float getBaseOffset(int player) {
        if (playerCount <= 1) return 0F;
        return player == 0 ? 0.22F : -0.22F;
    }

    void setScale(float value) {
        // Values outside the open range 0.2..8 are ignored and the old scale stays.
        if (value > 0.2F && value < 8F) {
            scale = value;
        }
    }

    boolean tryFire(int player) {
        if (gameOver) return false;

        player = clampIndex(player);
        if (fireCooldowns[player] > 0) {
            return false;
        }
        if (lives[player] <= 0) {
            return false;
        }
        lives[player]--;
        fireCooldowns[player] = FIRE_COOLDOWN_TICKS;
        flashTimers[player] = 8;
        // A reload starts only if none is already running, so quick shots share one countdown.
        if (lives[player] < MAX_FIRE_CHARGES && reloadTimers[player] <= 0) {
            reloadTimers[player] = RELOAD_TICKS;
        }

        float[] left = getGunPosition(player, 0);
        float[] right = getGunPosition(player, 1);
        float ox = (left[0] + right[0]) * HALF;
        float oy = (left[1] + right[1]) * HALF;

        // The shell's target x lies 360 units along the aim's sine from the base, kept 90 units
        // inside each arena edge.
        float headingX = baseX[player] + (float) Math.sin(aimAngles[player]) * 360F;
        headingX = Math.max(90F, Math.min(ARENA_WIDTH - 90F, headingX));
        // Dividing by 36 makes the shell travel from the muzzle to (headingX, 170) in exactly
        // DEBRIS_LIFETIME updates, where updateDebris makes it explode.
        float vx = (headingX - ox) / 36F;
        float vy = (170F - oy) / 36F;
        spawnDebris(ox, oy, vx, vy, player);
        return true;
    }

    private void updateLevel() {
        // Once a level's last enemy has spawned, waveTimer is held at 32 while any enemy lives and
        // counts down only when the screen is empty, so there is a 32-tick gap before the next
        // level, whose first spawn comes 8 ticks later.
        if (enemiesSpawned >= levelEnemyTotal) {
            if (enemies.isEmpty()) {
                waveTimer--;
                if (waveTimer <= 0) {
                    level++;
                    levelEnemyTotal = levelEnemyCount(level);
                    enemiesSpawned = 0;
                    killCount = 0;
                    waveTimer = 8;
                }
            } else {
                waveTimer = 32;
            }
            return;
        }

        waveTimer--;
        if (waveTimer <= 0) {
            spawnWave();
        }
    }

    private void spawnWave() {
        int spawnCount = 1;
        if (level > 3) spawnCount++;
        // E.g. at tick 3000 on level 5 the count is 1 + 1 + 2 = 4, then it is capped by the
        // enemies left in the level and by free slots under the screen limit.
        spawnCount += tick / 1400;
        int remaining = levelEnemyTotal - enemiesSpawned;
        if (spawnCount > remaining) spawnCount = remaining;
        if (enemies.size() + spawnCount > MAX_ENEMIES_ON_SCREEN) {
            spawnCount = MAX_ENEMIES_ON_SCREEN - enemies.size();
        }
        for (int i = 0; i < spawnCount; i++) {
            spawnEnemy();
        }
        // The gap between waves shrinks by 3 ticks per level, from 49 at level 1 to the floor of
        // 16 at level 12.
        waveTimer = Math.max(16, 52 - level * 3);
    }

    private void spawnEnemy() {
        // The roll grows by 3 per level; at level 1 it spans 3..102, giving heavy for 14 of 100
        // rolls, fast for 30 and normal for 56.
        int roll = random.nextInt(100) + level * 3;
        int type;
        if (roll > 88) type = ENEMY_TYPE_HEAVY;
        else if (roll > 58) type = ENEMY_TYPE_FAST;
        else type = ENEMY_TYPE_NORMAL;

        float x = 410F + random.nextFloat() * 180F;
        // Spawns at y 132..168, with normal enemies 6 units higher; they land at GROUND_Y - 6 =
        // 382.
        float y = BASE_OFFSET_Y + random.nextFloat() * 36F;
        if (type == ENEMY_TYPE_NORMAL) y -= 6F;
        float targetX = playerCount == 1 ? baseX[0] : (random.nextBoolean() ? baseX[0] : baseX[1]);
        // Downward speed per tick; the level bonus of 0.04 per level reaches its 0.7 cap from
        // level 18.
        float speed = (type == 0 ? 1.12F : type == 1 ? 1.28F : 0.78F) + Math.min(0.7F, level * 0.04F);
        // Drift toward a chosen base plus a random jitter of ±0.175 per tick.
        float dx = (targetX - x) * 0.0032F + (random.nextFloat() - HALF) * 0.35F;

        float hp = type == ENEMY_TYPE_NORMAL ? 1F : type == ENEMY_TYPE_FAST ? 3F : 5F;
        float points = type == ENEMY_TYPE_NORMAL ? 32F : type == ENEMY_TYPE_FAST ? 42F : 62F;
        // Slot 6 holds the type's point value (32, 42 or 62), which findNearestEnemy scales into
        // extra hit radius and addPopup uses as the popup size.
        enemies.add(new float[]{x, y, dx, speed, hp, type, points, 0F});
        enemiesSpawned++;
    }

    private void updateEnemies() {
        for (int i = enemies.size() - 1; i >= 0; i--) {
            float[] enemy = enemies.get(i);
            if (enemy[7] > 0F) enemy[7]--;
            enemy[0] += enemy[2];
            enemy[1] += enemy[3];

            // Enemies bounce off the side margins and stay within x 36..964.
            if (enemy[0] < EDGE_MARGIN) {
                enemy[0] = EDGE_MARGIN;
                enemy[2] = Math.abs(enemy[2]);
            }
            if (enemy[0] > ARENA_WIDTH - EDGE_MARGIN) {
                enemy[0] = ARENA_WIDTH - EDGE_MARGIN;
                enemy[2] = -Math.abs(enemy[2]);
            }

            // A landing enemy costs 18, 10 or 6 health by type and is removed without raising
            // killCount, so getRemainingEnemies does not count down for it.
            if (enemy[1] >= GROUND_Y - 6) {
                health -= enemy[5] == ENEMY_TYPE_HEAVY ? 18 : enemy[5] == ENEMY_TYPE_FAST ? 10 : 6;
                bulletCooldown = Math.max(bulletCooldown, 12);
                addPopup(enemy[0], GROUND_Y - 10F, enemy[6] * 1.4F);
                enemies.remove(i);
            }
        }
    }

    private void updateMissiles() {
        for (int i = missiles.size() - 1; i >= 0; i--) {
            float[] missile = missiles.get(i);
            missile[0] += missile[2];
            missile[1] += missile[3];
            // Starting life 1 drops by 0.018 per tick, so a missile lasts at most 56 updates.
            missile[4] -= 0.018F;
            if (missile[4] <= LOW || missile[1] < -48F || missile[0] < -48F || missile[0] > ARENA_WIDTH + 48F) {
                missiles.remove(i);
            }
        }
    }

    private void checkMissileHits() {
        for (int i = missiles.size() - 1; i >= 0; i--) {
            float[] missile = missiles.get(i);
            int hit = shootAt(missile[0], missile[1], 18F, 1, (int) missile[5]);
            // A second probe half a step back, with a wider radius, catches enemies that a fast
            // missile jumped past between ticks.
            if (hit < 0) hit = shootAt(missile[0] - missile[2] * HALF, missile[1] - missile[3] * HALF, 20F, 1, (int) missile[5]);
            // Each missile damages at most one enemy before it is removed.
            if (hit >= 0) missiles.remove(i);
        }
    }

    private int shootAt(float x, float y, float maxDistance, int damage, int player) {
        int best = findNearestEnemy(x, y, maxDistance);
        if (best < 0) return -1;
        damageEnemy(best, damage, player);
        return best;
    }

    /**
     * Returns the index of the closest enemy within maxDistance plus its per-type radius bonus, or
     * -1 if there is none. On equal
     * distance the later index wins.
     */
    private int findNearestEnemy(float x, float y, float maxDistance) {
        float bestDistance = Float.MAX_VALUE;
        int found = -1;
        for (int i = 0; i < enemies.size(); i++) {
            float[] enemy = enemies.get(i);
            float dx = enemy[0] - x;
            float dy = enemy[1] - y;
            float distance2 = dx * dx + dy * dy;
            // E.g. a heavy enemy (62) probed with 18 is hit within 18 + 26.04 = 44.04 units.
            float hitRadius = maxDistance + enemy[6] * 0.42F;
            if (distance2 <= hitRadius * hitRadius && distance2 <= bestDistance) {
                bestDistance = distance2;
                found = i;
            }
        }
        return found;
    }

    private void damageEnemy(int index, int damage, int player) {
        if (index < 0 || index >= enemies.size()) return;
        float[] enemy = enemies.get(index);
        enemy[4] -= damage;
        enemy[7] = 6F;
        // A survivor only gets its 6-tick hit flash; a missile deals 1 damage, so normal, fast and
        // heavy enemies need 1, 3 and 5 hits.
        if (enemy[4] > 0F) return;

        player = clampIndex(player);
        // The player earns 10, 25 or 50 by type, while score and lifetimeKills each count one
        // kill.
        int reward = enemy[5] == ENEMY_TYPE_HEAVY ? 50 : enemy[5] == ENEMY_TYPE_FAST ? 25 : 10;
        scores[player] += reward;
        score++;
        lifetimeKills++;
        killCount++;
        addPopup(enemy[0], enemy[1], enemy[6]);
        enemies.remove(index);
    }

    private void explode(float x, float y, int player, float radius, int maxHits) {
        addPopup(x, y, radius);
        // Goes backwards so removals inside damageEnemy do not skip entries; the 4 damage used by
        // shells kills normal and fast enemies outright and leaves a heavy one at 1.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            float[] enemy = enemies.get(i);
            float dx = enemy[0] - x;
            float dy = enemy[1] - y;
            if (dx * dx + dy * dy <= radius * radius) {
                damageEnemy(i, maxHits, player);
            }
        }
    }

    private void updateDebris() {
        for (int i = debris.size() - 1; i >= 0; i--) {
            float[] item = debris.get(i);
            item[0] += item[2];
            item[1] += item[3];
            item[6] += item[7];
            // The arc offset starts at 0 with velocity 8.75 and falls by 0.5 per tick, so after 36
            // ticks it is 8.75*36 - 0.25*36*35 = 0; the engine never adds it to x or y.
            item[7] -= 0.5F;
            item[8] += 24F;
            item[9] += 1F;
            // Only x is checked against the arena, so a shell that leaves sideways explodes right
            // there.
            if (item[9] >= DEBRIS_LIFETIME || item[0] < -20F || item[0] > ARENA_WIDTH + 20F) {
                explode(item[0], item[1], (int) item[5], 92F, 4);
                debris.remove(i);
            }
        }
    }

    private void spawnDebris(float x, float y, float velocityX, float velocityY, int player) {
        // At the cap the oldest shell is dropped without exploding.
        if (debris.size() >= MAX_DEBRIS) debris.remove(0);
        debris.add(new float[]{x, y, velocityX, velocityY, 1F, player, 0F, 8.75F, 0F, 0F});
    }

    private void updatePopups() {
        for (int i = scorePopups.size() - 1; i >= 0; i--) {
            float[] popup = scorePopups.get(i);
            // Alpha starts at 1 and falls by 0.045 per tick, so a popup lasts 23 ticks while its
            // size grows 3% per tick.
            popup[2] -= 0.045F;
            popup[3] *= 1.03F;
            if (popup[2] <= 0F) scorePopups.remove(i);
        }
    }

    private void addPopup(float x, float y, float points) {
        // At the cap of 14 the oldest popup is dropped to make room.
        if (scorePopups.size() >= MAX_SCORE_POPUPS) {
            scorePopups.remove(0);
        }
        scorePopups.add(new float[]{x, y, 1F, points});
    }

    private void addMissile(float x, float y, float vx, float vy, int player) {
        if (missiles.size() >= MAX_MISSILES) {
            // At the cap of 90 the oldest missile is dropped to make room.
            missiles.remove(0);
        }
        missiles.add(new float[]{x, y, vx, vy, 1F, player});
    }

    private static int levelEnemyCount(int currentLevel) {
        // Levels 1 to 5 need 8, 10, 12, 14 and 16 enemies, and every later level needs 16.
        return Math.min(16, 8 + Math.max(0, currentLevel - 1) * 2);
    }

    private float clampAim(int player, float aim) {
        float center = getBaseOffset(player);
        // E.g. two-player slot 0 (center 0.22) is held to -0.24..0.68.
        float min = center - GUN_HALF_RANGE;
        if (aim < min) return min;
        float max = center + GUN_HALF_RANGE;
        return aim > max ? max : aim;
    }

    private int clampIndex(int index) {
        if (index < 0) return 0;
        if (index >= playerCount) return playerCount - 1;
        return index;
    }

    private void recalcAim(int player) {
        flashTimers[player] = 8;
        // The loop index picks gun point 0 and gun point 1, so each call fires one missile from
        // each of the two points.
        for (int i = 0; i < MAX_PLAYERS; i++) {
            float[] g = getGunPosition(player, i);
            float dx = g[0] - baseX[player];
            float dy = g[1] - getBaseScreenY(player);
            float length = (float) Math.hypot(dx, dy);
            if (length < 1F) {
                dx = (float) Math.sin(aimAngles[player]);
                dy = (float) -Math.cos(aimAngles[player]);
                length = 1F;
            }
            float scaleLen = 1F / length;
            // The spread turns the unit direction by a small angle of up to ±0.035 through the (fx
            // - fy*s, fy + fx*s) terms below.
            float spread = (random.nextFloat() - HALF) * 0.07F;
            float fx = dx * scaleLen;
            float fy = dy * scaleLen;
            float speed = 22F + random.nextFloat() * 4F;
            // Missiles start 10 units ahead of the muzzle and move 22 to 26 units per tick.
            addMissile(g[0] + fx * 10F, g[1] + fy * 10F, (fx + (-fy) * spread) * speed, (fy + fx * spread) * speed, player);
        }
    }
}
