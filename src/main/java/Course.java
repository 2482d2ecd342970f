/*
 * The train on the loaded Road: a lead car and its wagons on the polyline, a fixed spacing apart
 * in x. Speeds are fixed point pixels per 20 ms, positions fixed point pixels. update moves it by
 * the throttle, the brake, gravity on slopes and drag, crashes it into a gap reached too slowly,
 * counts landings, checkpoints and the finish, and docks it at the station at the end.
 */
final class Course {
    /** Distance in x between two cars. */
    private static final int SPACING = 22 << 12;
    /** Top speed: shown as 330, level 9. */
    private static final int MAX_SPEED = 11 << 12;
    /** A gap reached below this speed (shown as 120) is a crash. */
    private static final int JUMP_SPEED = 4 << 12;
    /** Speed gained per ms of throttle and lost per ms of brake. */
    private static final int THROTTLE = 12;
    private static final int BRAKE = 30;
    /** Speed gained per ms on a vertical drop; a slope gives its sine of this. */
    private static final int GRAVITY = 16;
    /** Slowest speed at which the docking train creeps to its stop. */
    private static final int CREEP = 1 << 10;
    /** The last points of a course form the station where the train docks. */
    private static final int STATION_POINTS = 8;

    /** The scene that draws this train; setCourse sets it. */
    public TrackScene scene;
    /** Number of cars; a crash hides them all by setting it to 0. */
    public int carCount = 4;
    public int[] carAngles = new int[4];
    /** x of each car. */
    public int[] progress = new int[4];
    /** Index of the point each car is on. */
    public int[] segmentIndices = new int[4];
    /** Above 0 while a car's brakes spark. */
    public int[] sparkLevels = new int[4];
    public int velocityX;
    public int velocityY;
    public int speed;
    /** Position of the lead car; the camera follows it. */
    public int originX;
    public int originY;
    /** Set once the lead reaches the station; the train then brakes by itself. */
    public boolean docked;
    /** True while throttling: the cars smoke. */
    public boolean trailEnabled;
    /** 0 coast, 1 throttle, 2 brake; set from the keys before each update. */
    public int controlMode;
    public int score;
    /** Twice the number of cars whose ghosts are drawn. */
    public int ghostSlots = 8;
    /** Point past which the finish flag shows. */
    public int finishSegment = Road.finishPoint;
    private boolean crashed;
    private int collisions;
    private int recoveries;
    /** Milliseconds until the landing is recovered from. */
    private int recoveryTimer;

    /** Puts the lead car on point 8 and the wagons behind it. */
    Course() {
        for (int i = 0; i != carCount; i++) {
            progress[i] = Road.pointX(8) - i * SPACING;
        }
        place();
    }

    /** Moves the train by dt milliseconds. */
    public void update(int dt) {
        collisions = 0;
        recoveries = 0;
        if (crashed) {
            return;
        }
        if (recoveryTimer > 0) {
            recoveryTimer -= dt;
            if (recoveryTimer <= 0) {
                recoveries = 1;
            }
        }
        if (docked) {
            // At the station the train brakes by itself, slowing as the dock comes near.
            controlMode = 2;
            speed = Math.max(Math.min(speed, dockX(0) - progress[0] >> 3), CREEP);
        } else {
            if (controlMode == 1) {
                speed += THROTTLE * dt;
            } else if (controlMode == 2) {
                speed -= BRAKE * dt;
            }
            speed += GRAVITY * Angles.sin(carAngles[0]) * dt >> 12;
            speed -= speed * dt >> 14;
            speed = Math.max(0, Math.min(speed, MAX_SPEED));
        }
        trailEnabled = controlMode == 1;
        velocityX = Angles.cos(carAngles[0], speed);
        velocityY = Angles.sin(carAngles[0], speed);
        int step = Math.min(velocityX * dt / 20, dockX(0) - progress[0]);
        int from = segmentIndices[0];
        for (int i = 0; i != carCount; i++) {
            progress[i] += step;
        }
        place();
        for (int p = from + 1; p <= segmentIndices[0]; p++) {
            if (Road.isGap(p) && !Road.isGap(p - 1) && speed < JUMP_SPEED) {
                crash();
                return;
            }
            if (!Road.isGap(p) && Road.isGap(p - 1)) {
                collisions = 1;
                recoveryTimer = 1500;
            }
            for (int c = 0; c != Race.checkpoints.length; c++) {
                if (Race.checkpoints[c] == p) {
                    score += 100 * level();
                }
            }
        }
        if (segmentIndices[0] >= Road.pointCount - STATION_POINTS) {
            docked = true;
        }
        if (isFinished()) {
            speed = 0;
        }
        for (int i = 0; i != carCount; i++) {
            sparkLevels[i] = controlMode == 2 && speed > 0 ? 1 : 0;
        }
    }

    /** Finds each car's point and angle, and puts the origin on the lead car. */
    private void place() {
        for (int i = 0; i != carCount; i++) {
            while (segmentIndices[i] < Road.pointCount - 2 && Road.pointX(segmentIndices[i] + 1) <= progress[i]) {
                segmentIndices[i]++;
            }
            carAngles[i] = Road.angles[segmentIndices[i]];
        }
        originX = carX(0);
        originY = carY(0);
    }

    /** Throws every car off the track, the lead last, and stops the train. */
    private void crash() {
        for (int i = carCount - 1; i >= 0; i--) {
            scene.spawnDust(carX(i), carY(i), 2, true, i, false);
        }
        crashed = true;
        carCount = 0;
        speed = 0;
        velocityX = 0;
        velocityY = 0;
        trailEnabled = false;
    }

    /** Returns the x of car i. */
    public int carX(int i) {
        return progress[i];
    }

    /** Returns the y of car i on the track below it. */
    public int carY(int i) {
        int s = segmentIndices[i];
        int part = FixedMath.div(progress[i] - Road.pointX(s), Road.pointX(s + 1) - Road.pointX(s));
        return Road.pointY(s) + FixedMath.mul(Road.pointY(s + 1) - Road.pointY(s), part);
    }

    /** Returns 1 plus the shown speed over 40, at most 9. */
    public int level() {
        return Math.min(1 + (speed * 30 >> 12) / 40, 9);
    }

    /** Returns 1 in the step of a landing, else 0. */
    public int collisionCount() {
        return collisions;
    }

    /** Returns 1 in the step 1500 ms after a landing, else 0. */
    public int recoveryCount() {
        return recoveries;
    }

    /** Tells whether the train fell into a gap; it then stays stopped. */
    public boolean isCrashed() {
        return crashed;
    }

    /** Tells whether the train stands at its dock. */
    public boolean isFinished() {
        return docked && progress[0] == dockX(0);
    }

    /** Tells whether the lead car is past the finish point. */
    public boolean showFinishFlag() {
        return segmentIndices[0] >= finishSegment;
    }

    /** Returns the angle at the lead car's point plus k, kept inside the track. */
    public int slopeAt(int k) {
        return Road.angles[Math.max(0, Math.min(segmentIndices[0] + k, Road.pointCount - 1))];
    }

    /** Returns the x where car stops at the station. */
    public int dockX(int car) {
        return Road.pointX(Road.pointCount - 1) - car * SPACING;
    }

    /** Returns the y of the station. */
    public int dockY() {
        return Road.pointY(Road.pointCount - 1);
    }
}
