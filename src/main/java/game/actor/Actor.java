/*
 * Pooled game object for every entity on screen. GameCanvas.actors holds reusable Actor slots:
 * bindSpawn loads a slot from level data, enterState sets it up by kind, update runs per-kind
 * logic once per tick, and draw paints the current frame and then advances the animation.
 * Positions, velocities and accelerations are fixed point with 256 units per pixel, and
 * applyMovement walks them through the tile map one pixel at a time. Attacks work by
 * spawnAttackActions creating projectile actors from attackTable rows; projectile and
 * findHitTarget then set hit and damage on overlapping targets, and each target consumes them in
 * its own next update. Static fields such as player, weaponAmmo, activeShots, edgeHolders and the
 * tmpBox scratch arrays are shared by all instances, so any call that fills tmpBox overwrites what
 * an earlier call left there.
 */
package game.actor;

import app.util.GfxUtil;
import app.util.SmsPurchaseScreen;
import app.util.SoundManager;
import app.effect.GameCanvas;
import app.effect.ScoreRainEffect;
import app.effect.TraceLog;
import animation.SpriteSheet;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	
	/**
	 * Slot in GameCanvas.actors. release sets it to -1, and bindSpawn returns false while this
	 * value is 0 or more, so release must run before an instance can be bound again.
	 */
	public int index;           // 在对象池中的索引
	/**
	 * Negative for actors made at runtime through create. Update and the kill paths test spawnId >
	 * 0 or >= 0 before touching GameCanvas.actorFlags[spawnId], and enterState only sets up the
	 * hero and the ground enemies when it is not negative.
	 */
	public int spawnId;          // 在GameCanvas.spawnData中的索引
	/**
	 * Sprite definition for kind, taken from GameCanvas.sprites. It is null for kinds 700 and
	 * above and after remove, and fillBox returns null in that case.
	 */
	public SpriteSheet def;
	public int action;       // 当前动作编号
	private int animFrame;           // 绘制图层（受击时0/1闪烁）
	/**
	 * Door side, used as the index into edgeHolders. applyEdgeState sets it from stateTable and
	 * remove resets it to -1.
	 */
	public int edge;
	/**
	 * Groups of four ints read by applyEdgeState. Doors use edgeStateTable and kind 8 shots get
	 * the empty table.
	 */
	private int[] stateTable;
	/**
	 * Per-spawn parameters, read as big-endian shorts by loadSpawnData. Their meaning depends on
	 * kind; for example, triggers read params[0] as the trigger type and ground enemies read
	 * params[1] as their reach in pixels.
	 */
	private short[] params;
	private boolean loaded;
	public boolean facingLeft;       // true=面向左
	/**
	 * Group index that applyEdgeState jumps to when it is called with entry 98 or 99.
	 */
	private int nextState;
	/**
	 * Shared scratch box holding left, top, right and bottom in world pixels. fillBox, blockedBy
	 * and onGround overwrite it, so a value read from it is only good until the next such call.
	 */
	public static short[] tmpBox = new short[4]; // 临时碰撞盒
	private static short[] tmpBox2 = new short[4]; // 第二个临时碰撞盒
	/**
	 * The hero instance. It is set in enterState for kind 0 with spawnId >= 0 and replaced when
	 * the hero leaves the vehicle. Most AI code reads it without a null check, so it must be set
	 * before enemies update.
	 */
	public static Actor player;  // 主角指针
	/**
	 * Door currently holding each side. It is filled by enterState, update and enterDoor and
	 * cleared by remove, which hands the side to another active kind 11 actor on the same edge
	 * when one exists.
	 */
	public static Actor[] edgeHolders = new Actor[4];
	private static boolean pending = false;
	/**
	 * Only slot 1 is used: a hidden actor of kind heroIndex whose sprite def draw uses to paint
	 * the hero.
	 */
	private static Actor[] helperActors = new Actor[6];
	public static boolean helperSpawned = false;
	
	// 位置和速度（子像素精度，<<8）
	public int posX, posY;
	/**
	 * Added to posX or posY by applyMovement or by the simpler movers; a speed of one pixel per
	 * tick is 256.
	 */
	public int velX;
	private int velY;
	private int accelX;
	private int accelY;
	public int depth;          // 深度（决定绘制顺序）
	public int kind;          // 角色类型编号
	/**
	 * Bit flags taken from stateTable. 0x4 holds the last animation frame instead of looping, 0x8
	 * and 0x10 keep the current horizontal and vertical velocity across setAction, and 0x80 makes
	 * applyMovement do nothing.
	 */
	private int actionFlags;
	/**
	 * Animation cursor state. frameCursor indexes the pair list of the current action, frameIndex
	 * is the sprite frame it names, frameTimer counts the ticks shown and frameDuration is how
	 * many ticks the frame lasts. frameEnded latches when the sequence wraps or reaches its end
	 * and is cleared by setAction (and by draw for kind 700).
	 */
	private int frameIndex;
	public int actionTime;
	private int frameTimer;
	private int frameDuration;
	private int frameCursor;
	private boolean frameEnded;
	private int statusFlags;
	
	/**
	 * Per-actor numbers. stats[0] is current health and stats[1] the maximum restored on revival
	 * or by health pickup 0; pickup action 3 refills stats[2] from stats[3].
	 */
	public int[] stats = new int[10]; // 角色属性数组
	
	/**
	 * Value 0 makes findHitTarget ignore the actor; enemies set 1 or 2. The hero's close attack,
	 * action 49, only reaches targets in mode 2 (or, from the vehicle, kinds 21 to 23).
	 */
	private byte mode = 0;
	private int tickCount = 0;          // 帧计时器
	private boolean needsInit = true;
	private boolean triggered = false;   // 是否被触发
	/**
	 * Spawn slot of the actor that holds the scroll lock. Killing or losing the actor with this
	 * spawnId sets GameCanvas.blockRightScroll back to false. Type 1 triggers set it.
	 */
	private static int focusSlot = 0;
	private int triggerType = 0;
	/**
	 * Text range for the scripted scene started by a type 3 trigger or a boss death; -1 until one
	 * is set.
	 */
	public static int sceneTextFirst = -1, sceneTextLast = -1;    
	
	/**
	 * Beam colours, cycled by actionTime % 3 while the kind 80 beam is drawn.
	 */
	private static int[] colors = { 0xffffff, 0xff0000, 0xff8000 };
	/**
	 * Endpoint offset pairs (dx, dy). draw uses linePoints[1], which holds 13 pairs, to fan extra
	 * lines around the beam's end point.
	 */
	private static int[][] linePoints = { { -2, 0, -1, 0, -1, 1, 0, 1, 0, 2, 1, 1, 1, 0, 2, 0 },
	{ -3, 0, -3, 1, -2, 1, -2, 2, -1, 2, -1, 3,
		0, 3, 1, 3, 1, 2, 2, 2, 2, 1, 3, 1, 3, 0 } };

	private int animTick = 0;
	/**
	 * Result bits of the last applyMovement: 0x4 blocked moving right, 0x8 blocked moving left,
	 * 0x10 plus 0x1 standing on ground, 0x20 head hit a ceiling. Hero code reads 0x10 as landed,
	 * and projectiles read 0x4, 0x8 and 0x10 as an impact.
	 */
	private int collisionFlags;          // 碰撞结果标志
	private int moveFlags;               // 位2：穿过可站立的平台
	private static boolean debugEnabled = false;
	/**
	 * applyMovement sets it to 1 when velY is negative or onGround fails, and back to 2 on
	 * landing; the walking branch also accepts the values 6 and 7.
	 */
	private int groundState = 2;         // 1=空中，2=地面
	private int baseY = 0;  
	
	/**
	 * Ticks since the hero last changed action. setAction resets it and advanceFrame raises it;
	 * draw reads it being 0.
	 */
	private static int playerTicks;
	/**
	 * Spawn slot the hero is moved to during setup. It holds a byte value, so a negative number is
	 * wrapped into 0 to 255; 0 leaves the hero at its spawn position.
	 */
	private static int pendingType;
	private static int[] helperTypes = {0, 0, 0, 0, 0, 0};
	
	private boolean visible = true;
	public int state = 0;
	private boolean hit = false; //是否被击中
	private int damage = 0; // 伤害值
	private int blinkTimer = 0;
	/**
	 * Shared hero counters. lives drops on each death and is checked for revival, ammo feeds the
	 * action 50 special attack, and tokens feeds the carrier bonus.
	 */
	public static int lives = 1, ammo = 10, tokens = 0;
	/**
	 * Pairs per weapon index w: [w*2] is ammo left and [w*2+1] the number of hero shots allowed in
	 * flight at once, which canAttack compares with activeShots. Ammo pickups cap each count at
	 * 120.
	 */
	public static int[] weaponAmmo = { 9999, 9999, 0, 1, 0, 1, 0, 2, 0, 9999 }; // 每种武器：弹药, 同时存在的最大数量
	public static boolean[] weaponUnlocked = { true, false, false, false, false }; // 武器是否解锁
	public static byte weaponIndex = 0; // 当前武器索引
	public static Actor lastTarget = null;
	public static Actor previousTarget = null; 
	public static boolean heroActive = true;
	/**
	 * Hits by hero shots within the combo window. projectile raises it and sets comboTimer to 20,
	 * and the hero's update clears it once comboTimer runs below 0.
	 */
	public static int comboCount = 0;
	public static int cooldownTicks = 0;
	private static int comboTimer = 0;
	private int spawnTick;	
	private boolean enemyInReach = false;
	private int attackId = 0; // attackTable中的攻击编号
	/**
	 * Each attack id maps to rows of {kind, action, velX, velY, accelX, accelY, optional sound}.
	 * spawnAttackActions creates one actor per row at the attack box corner and mirrors the x
	 * values when facing left. For example, id 0 fires kind 8 action 3 at 20 << 8, which is 20
	 * pixels per tick, and plays sound 1.
	 */
	private static int[][][] attackTable = { { { 8, 3, 20 * 256, 0, 0, 0, 1 } }, { { 8, 4, 14 * 256, -14 * 256, 0, 0, 1 } }, { { 8, 5, 0, -14 * 256, 0, 0, 1 } },
	{ { 26, 6, 8 * 256, 0, 0, 0, 3 } }, { { 26, 8, 6 * 256, 6 * 256, 0, 0, 3 } }, { { 26, 9, 0, 8 * 256, 0, 0, 3 } }, { { 26, 7, 6 * 256, -6 * 256, 0, 0, 3 } },
	{ { 8, 7, 10 * 256, -16 * 256, 0, 4 * 256 } }, { { 26, 2, 0, -9 * 256, 0, 1 * 256 } }, { { 26, 1, 0, 64 * 256, 0, 0 } },
	{ { 26, 12, 5 * 256, -8 * 256, 0, 1 * 256 } }, { { 26, 11, -4 * 256, -6 * 256, 0, 2 * 256 } }, { { 84, 4, 0, 0, 0, 128 } }, { { 26, 13, 6 * 256, 0, 0, 0 } },
	{ { 26, 14, 4 * 256, 4 * 256, 0, 0 } }, { { 26, 15, 0, 6 * 256, 0, 0 } }, { { 84, 3, 0, 0, 0, 0 } }, { { 84, 2, 0, -6 * 256, 0, 1 * 256 } },
	{ { 26, 18, 0, 3 * 256, 0, 1 * 256 } }, { { 26, 5, 4 * 256, 0, 0, 0 } }, { { 26, 2, 0, -9 * 256, 0, 1 * 256 } },
	{ { 26, 23, 4 * 256, 0, 0, 0 } }, { { 26, 5, 4 * 256, 0, 0, 0 } }, { { 26, 19, 4 * 256, -10 * 256, 0, 2 * 256 } },
	{ { 26, 20, 4 * 256, -12 * 256, 0, 1 * 256 } }, { { 8, 0, 0, 0, 0, 0, 4 } }, { { 8, 1, 4 * 256, 0, 2 * 256, 0, 3 } },
	{ { 8, 2, 7 * 256, 0, 0, 0, 2 } }, { { 8, 6, 0, 0, 0, 0 } }, { { 8, 12, 10 * 256, -16 * 256, 0, 4 * 256 } },
	{ { 8, 8, 0, 0, 0, 0, 4 } }, { { 8, 9, 0, -4 * 256, 0, -2 * 256, 3 } }, { { 8, 10, 0, -7 * 256, 0, 0, 2 } },
	{ { 8, 11, 0, 0, 0, 0 } }, { { 84, 4, -6 * 256, -9 * 256, 0, 1 * 256 } }, { { 84, 4, -6 * 256, -9 * 256, 0, 1 * 256 } }, { { 26, 6, 10 * 256, 0, 0, 0 } },
	{ { 84, 9, -8 * 256, 8 * 256, 0, 0 } }, { { 84, 7, -5 * 256, 0, 0, 0, 3 } }, { { 84, 4, 0, -9 * 256, 0, 1 * 256 } },
	{ { 8, 16, 17 * 256, -8 * 256, 0, 0, 1 } }, { { 8, 17, 8 * 256, -17 * 256, 0, 0, 1 } }, { { 8, 18, 17 * 256, -8 * 256, 0, 0, 1 } },
	{ { 8, 19, 8 * 256, -17 * 256, 0, 0, 1 } }
	};
	private int chargeTicks = 0;
	/**
	 * Raised for each shot that spends ammo (attack ids 25 to 28 and 30 to 33). projectile lowers
	 * it when a counted shot hits, expires or leaves the view, and canAttack compares it with the
	 * per-weapon limit.
	 */
	private static int activeShots = 0;    // 当前存在的主角投射物数量
	/**
	 * Cleared when a carrier bonus starts and set again by updateCarrier when the carrier's
	 * animation ends, so only one bonus runs at a time.
	 */
	private static boolean bonusReady = true;
	private byte subState = 0;
	private int stepCount = 0;
	// 每组4个值：边（0左 1上 2右 3下）, 动作, 下一组, 动作标志
	private static int[] edgeStateTable = { 0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0 };
	private byte aiState;
	private int lifeTicks;
	private int anchorX;
	private int waitCount;
	private byte idleCount;
	private byte tripodState;
	private int waitTicks;
	private boolean attacked;
	private byte eyeState;
	private byte robotPhase;
	private byte gunshipPhase;
	private int fireMode;
	private int shotCount;
	private int attackRange;
	/**
	 * Greatest distance in fixed point (60 pixels) that a tank moves away from anchorPosX while
	 * advancing or retreating.
	 */
	private int leashRange = 15360;
	private int anchorPosX;
	private byte tankState;
	private int pauseTicks;
	private int hitRecover;
	private byte partBossState;
	private byte partType;
	private byte nextMove;
	private int spawnedId;
	private int ownerId;
	/**
	 * Nine-step tables scaled by 1000, where 1000 is 1.0. They are indexed by frameCursor / 2 to
	 * aim the part boss's fan of shots.
	 */
	private static int[] sinTable = { -923, -707, -382, 0, 382, 707, 923, 1000, 923 };
	private static int[] cosTable = { -382, -707, -923, -1000, -923, -707, -382, 0, 382 };
	private int ageTicks;
	private int waveOffset;
	private int raySweep;
	/**
	 * Sign of raySweep's change per tick; -1 sweeps the beam by -5 each tick.
	 */
	private int aimDirection = -1;
	private int rangeSetting = 100;
	/**
	 * Beam segment in world pixels (start x, start y, end x, end y). updateBeamBoss writes it when
	 * the trace hits a tile, and draw shifts it to screen space.
	 */
	private int[] rayBox = { 0, 0, 0, 0 };
	private byte fallPhase;
	private int waitCounter;
	/**
	 * Stack boss chain. segmentType picks the attack set (0, 1 or 2), parentId is the segment this
	 * one rests on and childId the one resting on it; -1 means absent.
	 */
	private byte segmentType = -1;
	private int parentId = -1;
	private int childId = -1;
	private byte bossPhase;
	private byte bossType;
	private int pauseTimer;
	private int ticks;
	private int rayStartRoll;
	private boolean dialogShown;
	private static int[] emptyStateTable = new int[0];
	private int flightTicks;
	public int trackId = -1;
	public int trackCursor = 0;
	public int trackFlags;
	/**
	 * While true, draw doesn't advance the animation. updateFlyer clears it once lifeTicks reaches
	 * holdTicks.
	 */
	private boolean frameHeld;
	private int holdTicks;

	/**
	 * 以自身位置为基准创建新角色
	 * @param type 角色类型ID
	 * @param action 初始动作
	 * @param flip 是否左右翻转（同时决定X偏移方向）
	 * @param offsetX X偏移（<<8格式）
	 * @param offsetY Y偏移（<<8格式）
	 * @return 新创建的角色引用
	 */
	public final Actor spawnAt(int type, int action, boolean flip, int offsetX, int offsetY) {
		// The offset is mirrored by the flip flag. At posX 1000 << 8 with offsetX 10 << 8, flip
		// gives x 990 << 8 and no flip gives 1010 << 8.
		int newX = posX + (flip ? -offsetX : offsetX);
		int newY = posY + offsetY;
		
		return create(type, action, newX, newY, flip);
	}

	/**
	 * 在指定坐标创建新角色
	 * @param type 角色类型ID
	 * @param action 初始动作
	 * @param x 世界坐标X（<<8格式）
	 * @param y 世界坐标Y（<<8格式）
	 * @param flip 是否左右翻转
	 * @return 新创建的角色引用
	 */
	public static Actor create(int type, int action, int x, int y, boolean flip) {
		// 从对象池获取空闲角色（强制分配）
		Actor newActor = GameCanvas.activateActor(-1, true);
		
		// 设置位置
		newActor.posX = x;
		newActor.posY = y;
		
		// 初始化角色
		newActor.kind = type;
		// Kinds 700 and above have no sprite def, so they skip setAction and enterState; draw
		// shows kind 700 as a number.
		if (type >= 700) {
			newActor.def = null;
			newActor.facingLeft = flip;
			newActor.depth = 25;
		} else {
			newActor.def = GameCanvas.sprites[type];
			newActor.facingLeft = flip;
			newActor.depth = 16;
			
			// An action of -1 skips setAction, so the slot keeps the frame and motion it already
			// had.
			if (action != -1) {
				newActor.setAction(action);
			}
			
			// enterState runs after position and action are set because several kinds read posX,
			// posY or action there.
			newActor.enterState();
		}
		return newActor;		
	}
	
	/**
	 * 推进动画到下一帧
	 * @return 当前帧索引
	 */
	private int advanceFrame() {
		// A negative frameTimer stops the count, which freezes the frame. When the count reaches
		// frameDuration the cursor moves on. At the end of the sequence it wraps to 0, or stays on
		// the last frame when actionFlags has 0x4, and frameEnded latches true either way.
		// Example: with length 3, cursor 2 steps to 3 and wraps back to 0 with frameEnded true.
		if (frameTimer >= 0) {
			frameTimer++;
		}
		if (this == player) {
			playerTicks++;
		}
		if (frameTimer < frameDuration) {
			return frameIndex;
		}
		
		frameCursor++;
		if (frameCursor >= def.sequenceLengths[action]) {
			if ((actionFlags & 0x4) == 0)
				frameCursor = 0;
			else
				frameCursor--;
			frameEnded = true;
		}
		frameTimer = 0;
		loadFrame();
		return frameIndex;
	}
	
	// 私有方法：加载当前帧数据
	private void loadFrame() {
		try {		
			// sequenceData holds (frame, duration) byte pairs, so cursor c reads entries 2c and 2c
			// + 1.
			frameIndex = def.sequenceData[action][frameCursor << 1];
		} catch (Exception e) {
			System.out.println("m_actionIDNow 错误 ID:" + action);
		}		
		
		// Frame numbers are stored as signed bytes; adding 256 maps a stored -56 back to frame
		// 200.
		if (frameIndex < 0)
			frameIndex += 256;
		
		frameDuration = def.sequenceData[action][(frameCursor << 1) + 1];
	}
	
	/**
	 * 移除角色（清理资源）
	 * @return 是否成功移除
	 */
	public final boolean remove() {
		// A kind 11 door that leaves while holding its side hands the side to the first other
		// active door on the same edge, found by walking from GameCanvas.activeHead through
		// nextActor. This only happens in canvas state 15.
		if (kind == 11 && edge >= 0 && edge < 4 && GameCanvas.state == 15 && edgeHolders[edge] == this) {
			edgeHolders[edge] = null;
			// 遍历所有活跃角色寻找同一边的替代者
			for (int i = GameCanvas.activeHead; i >= 0; 
					 i = GameCanvas.nextActor[i]) {
				Actor candidate = GameCanvas.actors[i];
				if (candidate != this && 
					candidate.kind == 11 && candidate.edge == edge) {
					edgeHolders[edge] = candidate;
					break;
				}
			}
		}
				
		// 重置所有字段
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		// depth -1 and kind -1 mark the slot as empty. index is left alone; release is what clears
		// it.
		depth = -1;
		actionFlags = 0;
		statusFlags = 0;
		params = null;
		def = null;
		edge = -1;
		stateTable = null;
		nextState = 0;
		collisionFlags = 0;
		trackFlags = 0;
		actionTime = 0;
		kind = -1;
		animFrame = 0;
		return true;
	}
	
	// 设置角色动作
	public final void setAction(int action) {
		// Restarts the sequence at cursor 0, then loads motion entry sequenceMotions[action] from
		// def.motions, which holds four values per entry: velX, velY, accelX, accelY.
		frameEnded = false;
		this.action = action;
		frameCursor = 0;
		frameTimer = 0;
		
		if (this == player) {
			playerTicks = 0;
		}
		
		loadFrame();
		
		byte motionIndex = def.sequenceMotions[this.action];
		// 设置垂直速度
		if ((actionFlags & 0x10) == 0) {
			accelY = 0;
			velY = 0;
			// Without flag 0x10 the vertical motion is replaced. With it, a jump keeps its current
			// velY through the action change.
			velY = def.motions[(motionIndex << 2) + 1];            
			accelY = def.motions[(motionIndex << 2) + 3];
		}
		
		// 设置水平速度
		if ((actionFlags & 0x8) == 0) {
			velX = 0;
			accelX = 0;
			// Horizontal values are mirrored when facing left, so a table velX of 512 moves left
			// at 2 pixels per tick.
			velX = def.motions[motionIndex << 2];
			if (facingLeft)
				velX = -velX;
			accelX = def.motions[(motionIndex << 2) + 2];
			if (facingLeft)
				accelX = -accelX;
		} 
		else {
			// Flag 0x8 keeps velX but drops the acceleration, so the actor coasts at its current
			// speed.
			accelX = 0;
		}
		
		// actionTime counts ticks in the new action. update raises it, and hero attack code uses
		// it to choose early and late attack ids.
		actionTime = 0;
	}
	
	/**
	 * 角色进入状态（按类型初始化）
	 */
	public final void enterState() {
		// Sets up an actor once its kind and action are known. It first shares the kind's image,
		// mask or frame cache into def, then runs a kind-specific block that sets health, AI
		// state, the starting action and sometimes child actors.
		mode = 0;
		visible = true;
		
		// The mask image is looked up spriteCount entries after the kind's image; kinds without an
		// image use the frame cache instead.
		if (GameCanvas.images[this.kind] != null) {
			def.image = GameCanvas.images[this.kind];
			
			if (GameCanvas.images[this.kind + GameCanvas.spriteCount] != null) {
				def.mask = GameCanvas.images[this.kind + GameCanvas.spriteCount];
			}
		}
		else if (GameCanvas.frameCaches[this.kind] != null) {
			def.frameCache = GameCanvas.frameCaches[this.kind];			
		}
		
		needsInit = true;
		
		switch (this.kind) {
		case 0:  // 主角
			// Only a kind 0 actor with spawnId >= 0 becomes player here. Code that makes a runtime
			// hero assigns Actor.player itself.
			if (this.kind == 0 && spawnId >= 0) {
				player = this;
				stats[1] = stats[0] = 20;
				stats[4] = 5;
				def.scale = 0x100;
				statusFlags |= 0x2;
				collisionFlags |= 0x1;
				// pendingType holds a byte value, so -3 becomes 253. When it is above 0, the hero
				// is moved onto that spawn slot's actor, activating the actor if it isn't loaded,
				// and the camera is updated at once.
				if (pendingType < 0)
					pendingType = 0x100 + pendingType;
				if (pendingType > 0) {
					int targetSpawnId = pendingType;
					if (targetSpawnId < 0) {
						targetSpawnId += 0x100;
					}
					int targetSlot = GameCanvas.findActorSlot(targetSpawnId);
		
					Actor targetUnit;
					if (targetSlot == -1) {
						// 目标角色未加载，激活新角色
						targetUnit = GameCanvas.activateActor(targetSpawnId, true);
					} else {
						targetUnit = GameCanvas.actors[targetSlot];
					}
		
					player.posX = targetUnit.posX;
					player.posY = targetUnit.posY;
					GameCanvas.clearPending = true;
					GameCanvas.updateCamera(false);
				}
				
				// No hero shots exist after setup, so the shot counter restarts at 0.
				activeShots = 0;
				
				// The drawing helper is made only while helperSpawned is false. This setup also
				// resets the weapon, health and armour and puts the hero in standing state 0.
				if (!Actor.helperSpawned) {
					Actor.weaponIndex = 0;
					Actor.helperTypes[1] = 0 + GameCanvas.heroIndex;
					Actor.helperActors[1] = Actor.create(helperTypes[1], 0, player.posX, player.posY, player.facingLeft);
					Actor.helperActors[1].visible = false;
					Actor.helperSpawned = true;
					stats[1] = stats[0] = 20;
					stats[2] = 10;
					stats[3] = 10;
					this.state = 0;
					setAction(0);
				}
			}
			break;
		case 8: {
			stateTable = emptyStateTable;
			// 以零速度检测一次命中，再恢复速度
			int savedVelX = velX;
			int savedAccelX = accelX;
			int savedVelY = velY;
			int savedAccelY = accelY;
			accelY = 0;
			velY = 0;
			accelX = 0;
			velX = 0;
			projectile();
			velX = savedVelX;
			accelX = savedAccelX;
			velY = savedVelY;
			accelY = savedAccelY;
			break;
		}
		case 10:
			this.needsInit = false;
			break;
		case 11:
			// Door actions 2 to 5 load groups 0 to 3 of edgeStateTable, which set edges 0, 2, 1
			// and 3 and the same action again. A door stays only if the player is on its expected
			// side; for example, action 2 needs posX <= player.posX. Otherwise it is freed at
			// once. Actions 0 and 8 load groups 4 and 5.
			stateTable = edgeStateTable;
			if (action == 2) {
				applyEdgeState(0);
				if (player != null && posX <= player.posX) {
					edgeHolders[edge] = this;
					break;
				}
				GameCanvas.deactivateActor(index);
				remove();
				break;
			}
			if (action == 3) {
				applyEdgeState(1);
				if (player != null && posX >= player.posX) {
					edgeHolders[edge] = this;
					break;
				}
				GameCanvas.deactivateActor(index);
				remove();
				break;
			}
			if (action == 4) {
				applyEdgeState(2);
				if (player != null && posY <= player.posY) {
					edgeHolders[edge] = this;
					break;
				}
				GameCanvas.deactivateActor(index);
				remove();
				break;
			}
			if (action == 5) {
				applyEdgeState(3);
				if (player != null && posY >= player.posY) {
					edgeHolders[edge] = this;
					break;
				}
				GameCanvas.deactivateActor(index);
				remove();
				break;
			}
			if (action == 0) {
				applyEdgeState(4);
				break;
			}
			if (action == 8) {
				applyEdgeState(5);
			}
			break;
		case 12:
		case 13:
		case 14:
		case 15: 
		case 16:
		case 17:
			if (spawnId >= 0) {
				faceTarget(true);
				
				if (params[0] != 0) {
					// 从画面外进入
					if (this.posX <= player.posX) {
						// 240 is the view width used throughout this file, so these lines put the
						// enemy 10 pixels outside the view on the side it started on relative to
						// the player.
						this.posX = (GameCanvas.cameraX - 10) << 8;
					} else {
						this.posX = (GameCanvas.cameraX + 240 + 10) << 8;
					}
					aiState = 0;
					setAction(2);
				} else {
					aiState = 1;
					setAction(1);
				}
				
				// params[1] is the reach in pixels that the AI reads later, so the spawn data's
				// value is replaced with 80.
				params[1] = 80;
				mode = 2;
				
				// Kind 12 starts with 15 health; kinds 13 to 17 start with 1, so any hit of 1 or
				// more kills them.
				if (this.kind == 12) {
					stats[0] = 15;
					stats[1] = 15;
				} else {
					stats[0] = 1;
					stats[1] = 1;
				}
				
				anchorX = this.posX;  // 记录初始位置
				params[1] = 80;
			}
			break;
		case 18:
			faceActor(player);
			stats[0] = 15;
			stats[1] = 15;
			setAction(2);
			tripodState = 1;
			mode = 2;
			break;
		case 19:
			faceActor(player);
			stats[0] = 5;
			stats[1] = 5;
			setAction(3);
			eyeState = 0;
			mode = 2;
			break;
		case 20:
			if (spawnId > 0) {
				GameCanvas.actorFlags[spawnId] |= 0x10;
			}
			// The gunship enters from outside the view like the ground enemies. Its health comes
			// from params[1], and params[0] picks the fire mode that updateGunship reads.
			if (this.posX <= player.posX) {
				this.posX = (GameCanvas.cameraX - 10) << 8;
			} else {
				this.posX = (GameCanvas.cameraX + 240 + 10) << 8;
			}
			stats[1] = stats[0] = params[1];
			mode = 1;
			faceTarget(true);
			fireMode = params[0];
			gunshipPhase = -1;
			setAction(1);
			break;
		case 21:
		case 22:
		case 23:
			faceTarget(true);
			stats[1] = 20;
			stats[0] = 20;
			mode = 1;
			robotPhase = -1;
			break;
		case 24:
		case 25: 
			faceTarget(true);
			stats[0] = stats[1] = params[0];
			mode = 1;
			// params[1] == 1 makes the tank drive in from 30 pixels outside the view, starting in
			// tankState -1, which waits for 12 ended loops before fighting.
			if (params[1] == 1) {
				if (this.posX <= player.posX) {
					this.posX = (GameCanvas.cameraX - 30) << 8;
				} else {
					this.posX = (GameCanvas.cameraX + 240 + 30) << 8;
				}
				tankState = -1;
				setAction(2);
			}
			// attackRange is 100 pixels. updateTank advances while the player is beyond it and
			// backs off inside two thirds of it.
			attackRange = 100 << 8;
			anchorPosX = this.posX;
			break;
		case 60:
			baseY = posY;
			break;
		case 75:
			if (action == 3) {
				mode = 1;
				stats[0] = 7;
				
				// 计算tile坐标
				int tileX = (posX >> 8) / 16;
				// Cell coordinates: posX >> 8 is pixels and tiles are 16 pixels wide, so x 70 << 8
				// falls in column 4. Action 3 writes tile value 10 into the two cells above, which
				// tileBlock treats as solid (type 0x0A) until update writes -1 back.
				int tileY = (posY >> 8) / 16;
				
				// 占据上方两格
				int mapWidth = GameCanvas.planeWidth[0];
				tileY--;
				GameCanvas.planeData[0][mapWidth * tileY + tileX] = 10;
				tileY--;
				GameCanvas.planeData[0][mapWidth * tileY + tileX] = 10;
			}
			break;
		// The part boss keeps its start x as anchorPosX and creates one follower (kind 77 for
		// partType 0, kind 78 for partType 1), linked both ways by index. updateBossWithPart
		// copies its position and action onto that follower each tick.
		case 79: 
			anchorPosX = posX;
			stats[1] = stats[0] = params[1];
			mode = 1;
			partType = (byte) params[0];
			partBossState = 0;
			setAction(0);
			
			if (partType == 0) {
				Actor part = spawnAt(77, action, facingLeft, 0, 0);
				spawnedId = part.index;
				part.ownerId = this.index;
				part.stats[0] = 100;
				part.mode = 1;
			} else if (partType == 1) {
				Actor part = spawnAt(78, action, facingLeft, 0, 0);
				spawnedId = part.index;
				part.ownerId = this.index;
				part.mode = 1;
				part.stats[0] = 100;
			}
			nextMove = 1;
			break;
		case 80:
			stats[1] = stats[0] = params[1];
			mode = 1;
			bossPhase = 0;
			bossType = (byte) params[0];
			dialogShown = false;
			setAction(bossType == 0 ? 0 : 10);
			break;
		case 81:
			if (spawnId > 0) {
				int baseX = posX;
				// Builds the stack from this spawn. Each new segment is created with its origin at
				// the previous segment's box top (the first at this actor's box bottom), and then
				// this actor is shifted so its box bottom meets the last segment's box top. Level
				// 23 adds two more segments. parentId links each segment to the one created before
				// it.
				fillBox(0, tmpBox);
				
				// 最上层
				Actor top = create(81, 4, baseX, tmpBox[3] << 8, facingLeft);
				top.stats[0] = params[1];
				top.mode = 1;
				top.segmentType = 0;
				top.fallPhase = 1;
				top.parentId = -1;  
				
				top.fillBox(0, tmpBox);
				
				Actor middle = create(81, 8, baseX, tmpBox[1] << 8, facingLeft);
				middle.stats[0] = params[1];
				middle.mode = 1;
				middle.segmentType = 1;
				middle.fallPhase = 1;
				top.childId = middle.index;  
				middle.parentId = top.index;  
			
				if (GameCanvas.levelIndex == 23) {
					middle.fillBox(0, tmpBox);
					
					Actor bottom = create(81, 4, baseX, tmpBox[1] << 8, facingLeft);
					bottom.stats[0] = params[1];
					bottom.mode = 1;
					bottom.segmentType = 0;
					bottom.fallPhase = 1;
					middle.childId = bottom.index;  
					bottom.parentId = middle.index; 
					
					bottom.fillBox(0, tmpBox);

					middle = create(81, 8, baseX, tmpBox[1] << 8, facingLeft);
					middle.stats[0] = params[1];
					middle.mode = 1;
					middle.segmentType = 1;
					middle.fallPhase = 1;
					bottom.childId = middle.index; 
					middle.parentId = bottom.index; 
				}
				
				// 自身放在最下层
				middle.fillBox(0, tmpBox);
				fillBox(0, tmpBox2);
				// Shifts by the gap between the box bottom and the origin: if the box bottom is 4
				// pixels below posY and the target top is y 120, posY becomes 116 << 8.
				this.posY = (tmpBox[1] << 8) - ((tmpBox2[3] << 8) - this.posY);
				this.depth = middle.depth + 1;
				this.stats[0] = params[1];
				this.fallPhase = 1;
				this.mode = 1;
				this.segmentType = 2;
				
				// 完成链接
				middle.childId = this.index;
				this.parentId = middle.index;
			}
			break;
		case 82:  // 触发器
			// Triggers are invisible. params[0] selects what updateTrigger does once the player
			// touches the spawn area.
			this.visible = false;
			this.triggered = false;
			this.triggerType = params[0];
			this.tickCount = 0;
			break;
		case 94:
		case 95:
			depth = 1;
			needsInit = false;
			// Carriers sit at a fixed point on the view, 120 pixels across and 112 pixels down
			// from the camera.
			this.posX = (GameCanvas.cameraX + 120) << 8;
			this.posY = (GameCanvas.cameraY + 160 - 48) << 8;
			break;  
		case 999:
			stats[1] = stats[0] = params[1];
			mode = 1;
			setAction(0);
			break;
		default:		
			break;
		}		
		
		// Net effect: runtime actors start with animFrame 0, while level actors keep their current
		// value.
		if (kind != -1) {
			if (animFrame == 0 && spawnId >= 0) {
				animFrame = 0;
				return;
			}
			if (spawnId < 0)
				animFrame = 0;
		}
	}
	
	/**
	 * 绑定到对象池槽位并从出生数据加载
	 * @param index 对象池索引
	 * @param spawnID 出生数据ID（<0 表示动态角色）
	 * @return 是否成功绑定
	 */
	public final boolean bindSpawn(int index, int spawnID) {
		// Binds this instance to pool slot index. It fails if the instance is still bound.
		// Otherwise it clears old state with remove and, for spawnID >= 0, reads the level record
		// at actorOffsets[spawnID].
		if (this.index >= 0) {
			return false;
		}
	
		spawnId = spawnID;
		remove();
		
		if (spawnID >= 0) {
			System.out.println("Load a actor:" + spawnId);
			loadSpawnData(GameCanvas.levelData, GameCanvas.actorOffsets[spawnID]);
		}
		
		this.index = index;
		return true;
	}
		
	/**
	 * 从角色数据初始化角色
	 * @param actorData 角色原始数据
	 * @param offset 数据偏移
	 */
	private void loadSpawnData(byte[] actorData, int offset) {
		// 读取角色基本信息
		offset += 2;
		// Record layout after two skipped bytes: kind, action, a 4-byte big-endian flag word whose
		// bit 0 is facing left, depth, the parameter byte count, x and y as 2-byte pixel values, 8
		// skipped bytes, then the parameters as 2-byte values.
		kind = actorData[offset++];
		def = GameCanvas.sprites[kind];
		action = actorData[offset++];
		int flags = GameCanvas.readBigEndian(actorData, offset, 4);
		offset += 4;
		facingLeft = (flags & 1) != 0;
		loaded = false;
		depth = actorData[offset++];
		
		// 读取参数数量和数值
		int paramCount = actorData[offset++] >> 1;
		params = new short[paramCount];
		// Coordinates are stored in pixels and shifted to fixed point, so 100 becomes 25600.
		posX = GameCanvas.readBigEndian(actorData, offset, 2) << 8;
		offset += 2;
		posY = GameCanvas.readBigEndian(actorData, offset, 2) << 8;
		offset += 2;
		offset += 8;
		
		// 从数据中加载参数
		if (paramCount > 0) {
			for (int i = 0; i < paramCount; i++) {
				params[i] = (short) GameCanvas.readBigEndian(actorData, offset, 2);
				offset += 2;
			}
		}
		
		// Triggers (kind 82) skip setAction here.
		if (kind != 82) {
			setAction(action);
		}
	}
	
	/**
	 * 获取角色碰撞盒
	 * @param type 0=身体盒, 1=攻击盒, 2=出生区域
	 * @return 修改后的碰撞盒数组
	 */
	public final short[] fillBox(int type, short[] collisionBox) {
		// frameBoxes has 8 shorts per frame: the body box, then the attack box, each as left, top,
		// right, bottom relative to the origin. Type 2 instead copies the spawn area from
		// actorBoxes, without the flip or the offset. A zero-width attack box (left == right)
		// means the frame has no attack, and callers test for that.
		int frameOffset = frameIndex << 3;  // 每帧两个矩形
	
		try {
			if (type == 2) {
				System.arraycopy(GameCanvas.actorBoxes, spawnId << 2, collisionBox, 0, 4);
			} else {
				try {
					if (def == null) {
						return null;
					}
					
					int sourcePos = frameOffset + (type == 0 ? 0 : 4);
					System.arraycopy(def.frameBoxes, sourcePos, collisionBox, 0, 4);
				}
				catch (Exception ex) {
					TraceLog.traceException(ex);
				}
				
				// 如果面朝左，翻转碰撞盒
				if (facingLeft) {
					// Mirroring negates and swaps left and right, so (-4, -20, 6, 0) facing left
					// becomes (-6, -20, 4, 0).
					short temp = collisionBox[0];
					collisionBox[0] = (short) (-collisionBox[2]);
					collisionBox[2] = (short) (-temp);
				}
				
				// 移动到世界坐标
				GameCanvas.moveRect(collisionBox, posX >> 8, posY >> 8);
			}
		} catch (Exception ex) {
			TraceLog.traceException(ex);
		}

		return collisionBox;
	}
	
	/**
	 * 释放角色资源
	 * @return 是否成功释放
	 */
	public final boolean release() {
		// Drops the sprite reference and frees the slot; returns false when the slot was already
		// free.
		if (def != null) {
			def = null;
		}
		
		if (index < 0) {
			return false;
		}
		
		index = -1;
		return true;
	}
	
	
	/** 主更新 */
	public final void update() {
		// Nothing updates while a room change is pending. Each kind has its own branch. After the
		// branch, actionTime is raised, except for the hero once it reaches the length of its
		// current sequence.
		if (GameCanvas.clearPending) {
			return;
		} 
		
		updateSwitch:
		switch (kind) {
			case 0: { // 主角
				Actor hero = this;
				// 当前武器用完时切换到下一个可用武器
				if (weaponAmmo[weaponIndex << 1] == 0) {
					// An empty current weapon moves on to the next index that is unlocked and has
					// ammo, wrapping after 4. The loop needs at least one such weapon in order to
					// exit.
					if (++weaponIndex >= 5) {
						weaponIndex = 0;
					}
					while (!weaponUnlocked[weaponIndex] || weaponAmmo[weaponIndex << 1] <= 0) {
						if (++weaponIndex >= 5) {
							weaponIndex = 0;
						}
					}
				}
				
				// While cooldownTicks is above 0, canHitPlayer also refuses to hurt the hero.
				if (Actor.cooldownTicks > 0) {
					Actor.cooldownTicks--;
				}
				
				// Hero logic runs only while heroActive is set and for a hero from level data.
				// Enemy shots and contacts set hit and damage on it, and this block consumes them
				// first.
				if (Actor.heroActive && hero.spawnId >= 0) {
					hero.blinkTimer--;
					
					if (hero.kind == 999) {
						if (hero.blinkTimer > 0) {
							hero.animFrame = (hero.animFrame == 0) ? 1 : 0;
						} else {
							hero.animFrame = 0;
						}
					}
					
					// 处理受击
					if (hero.hit) {
						// Hits during actions 24, 25 and 28 are dropped, though the flag is still
						// cleared below.
						if (hero.action != 24 && hero.action != 28 && hero.action != 25) {
							if (hero.kind == 999) {
								if (hero.stats[2] > hero.damage) {
									hero.stats[2] -= hero.damage;
									hero.blinkTimer = 9;
								} else {
									// 载具被毁，主角脱出
									hero.stats[2] = 0;
									Actor wreck = hero.spawnAt(999, 0, hero.facingLeft, 0, 0);
									wreck.setAction(2);
									
									GameCanvas.deactivateActor(Actor.player.index);
									GameCanvas.actorFlags[0] |= 0x400;
									Actor.player = null;
									Actor.player = hero.spawnAt(0, 6, hero.facingLeft, 0, 0);
									Actor.player.state = 2;
									Actor.player.setAction(23);
									Actor.player.subState = 0;
								}
							} else {
								// blinkTimer 20 gives a window in which canHitPlayer ignores the
								// hero and draw skips even ticks. Example: a hero with 20 health
								// taking 1 damage goes to 19 and enters state 30.
								hero.blinkTimer = 20;
								if (hero.stats[0] > hero.damage) {
									hero.stats[0] -= hero.damage;
									hero.state = 30;  // 受击
									hero.setAction(24);
								} else {
									hero.stats[0] = 0;
									hero.state = 31;  // 死亡
									lives--;
									hero.setAction(25);
								}
							}
						}
						hero.hit = false;
					}
					
					// Hero states: 0 standing, 1 walking, 2 in the air, 10 crouching, 21 and 22
					// standing attacks, 23 air attack, 24 close attack or special, 25 crouching
					// fire, 30 hurt, 31 dead, and 32 and 33 as transitions into the air state 2.
					switch (hero.state) {
					// 站立
					case 0: {
						// Input is read only once standing action 0 plays, so a landing or turning
						// animation finishes first.
						if (hero.frameEnded) {
							hero.setAction(0);
						}
						
						if (hero.action == 0) {
							hero.handleWeaponSwitch();
							
							// Jump and crouch take priority; their handlers change state and
							// action themselves.
							if (!hero.handleJumpInput() && !hero.handleDownInput()) {
								boolean inputHandled;
								
								// Input masks 2048 and 8192 fire toward their side and turn the
								// hero to face it. Weapon 0 uses action 31 and other weapons
								// action 30; state 21 handles both.
								if ((GameCanvas.isPressed(2048) || GameCanvas.isPressed(8192)) && canAttack()) {
									if (GameCanvas.isPressed(2048)) {
										hero.facingLeft = true;
									} else {
										hero.facingLeft = false;
									}
									hero.state = 21; 
									
									if (weaponIndex == 0) {
										hero.setAction(31);
									} else {
										hero.setAction(30);
									}
									inputHandled = true;
								} else if (GameCanvas.isPressed(1048576) || 
										 GameCanvas.wasHeld(1048576)) {
									// Mask 1048576 enters state 24. It uses action 49 when an
									// enemy set enemyInReach, otherwise action 29 if a shot is
									// allowed; with neither, only the state changes.
									hero.state = 24;
									if (hero.enemyInReach) {
										SoundManager.playSfx(5);
										hero.setAction(49);
									} else if (canAttack()) {
										hero.setAction(29);
									}
									inputHandled = true;
								} else {
									inputHandled = false;
								}
								
								if (!inputHandled) {
									boolean bombUsed;
									// The bonus needs bonusReady and a token. It spawns both
									// carrier layers at the fixed view point used by enterState,
									// one drawn at depth 40 and one just behind the hero, and a
									// token is spent only when isPaid(3) reports true.
									if (Actor.bonusReady && GameCanvas.isPressed(32768) && Actor.tokens > 0) {
										Actor frontCarrier = create(94, 0, 
											(GameCanvas.cameraX + 120) << 8,  
											(GameCanvas.cameraY + 160 - 48) << 8,  
											false);
										Actor rearCarrier = create(95, 0, 
											(GameCanvas.cameraX + 120) << 8,   
											(GameCanvas.cameraY + 160 - 48) << 8,
											false);
										frontCarrier.depth = 40;
										rearCarrier.depth = Actor.player.depth - 5;

										// 支付 + 购买页面
										if (GameCanvas.state == 23 &&
											SmsPurchaseScreen.canPay(3)) {
											GameCanvas.engine.chooseLevel((byte) 3);
											GameCanvas.changeState(32);
										}

										if (!SmsPurchaseScreen.isPaid(3)) {
											Actor.tokens = Actor.tokens;
										} else {
											Actor.tokens--;
										}
										Actor.bonusReady = false;
										bombUsed = true;
									} else {
										bombUsed = false;
									}

									if (!bombUsed) {
										// Holding 4 or 8 walks that way. When that isn't the side
										// the hero faces, action 36 plays first and turns the hero
										// without entering state 1.
										if (!GameCanvas.isPressed(4) && !GameCanvas.wasHeld(4)) {
											if (GameCanvas.isPressed(8) || GameCanvas.wasHeld(8)) {
												if (8 != hero.facingKey()) {
													hero.setAction(36);  // 转向动作
													hero.facingLeft = false;
												} else {
													hero.state = 1;
													hero.setAction(1);
												}
											}
										} else if (4 != hero.facingKey()) {
											hero.setAction(36);  // 转向动作
											hero.facingLeft = true;
										} else {
											hero.state = 1;
											hero.setAction(1);
										}
										
										// Mask 16384 uses the special attack (action 50, handled
										// in state 24) while ammo is left, overriding any walk
										// chosen above.
										if (GameCanvas.isPressed(16384) && Actor.ammo > 0) {
											hero.state = 24; 
											hero.setAction(50);  
										}
									}
								}
							}
						}
						// checkFall switches to falling when the last move left the hero in the
						// air; applyMovement then moves using the action's velocities.
						hero.checkFall();
						hero.applyMovement();
						break;
					}
						
					// 移动
					case 1:
						if (!hero.handleJumpInput() && !hero.handleDownInput()) {
							if (hero.action == 33 && hero.frameEnded && !canAttack()) {
								hero.setAction(1);
							}
		
							// Walking continues while the facing key is held. Holding fire as well
							// switches to the walk-and-shoot action 33 and fires the weapon's
							// basic attack id.
							if (GameCanvas.wasHeld(hero.facingKey())) {
								if (GameCanvas.wasHeld(1048576)) {
									if (hero.action != 33 && canAttack()) {
										hero.setAction(33);
									}
								} else if (hero.action != 1) {
									hero.setAction(1);
								}
		
								switch (weaponIndex) {
								case 0: hero.attackId = 0;  break;
								case 1: hero.attackId = 25; break;
								case 2: hero.attackId = 27; break;
								case 3: hero.attackId = 26; break;
								case 4: hero.attackId = 28; break;
								default: break;
								}
		
								if (canAttack()) {
									hero.spawnAttackActions(0, 0);
								}
							} else {
								// 停止移动
								hero.state = 0;
								hero.setAction(0);
							}
						}
						hero.checkFall();
						hero.applyMovement();
						break;
		
					// 跳跃
					case 2: {
						// Holding 1 on the first air tick boosts the jump by half, so velY -2048
						// becomes -3072.
						if (GameCanvas.wasHeld(1) && hero.stepCount < 1) {
							hero.velY = hero.velY * 3 / 2;
						}
						hero.stepCount++;
						
						hero.applyMovement();
		
						// Air steering sets velX to 1024 (4 pixels per tick) toward the held side.
						// The saved values let an air attack restore the jump's original motion.
						int savedVelX = hero.velX;
						int savedVelY = hero.velY;
						int savedAccelY = hero.accelY;
						if (!GameCanvas.isPressed(4) && !GameCanvas.wasHeld(4)) {
							if (GameCanvas.isPressed(8) || GameCanvas.wasHeld(8)) {
								hero.velX = 1024;
							}
						} else {
							hero.velX = -1024;
						}
		
						// 开始下落
						if ((hero.velY >= 0 && hero.subState == 0) || (hero.subState == 1 && hero.frameEnded)) {
							// Starting the fall reuses action 4 but keeps the steered velX, and
							// applies one step of vertical motion at once.
							int keepVelX = hero.velX;
							hero.setAction(4);
							hero.velX = keepVelX;
							hero.subState = 10;
							hero.posY += hero.velY;
							hero.velY += hero.accelY;
						}
		
						// The facing-side mask starts an air attack. A jump with velX 0 uses
						// action 41 (weapon 0) or 39, a moving one 47 or 45. The saved vertical
						// motion is restored so setAction doesn't reset the arc.
						int mask = hero.facingLeft ? 2048 : 8192;
						// Fire mask 1048576 in the air starts action 37 in state 23 if a shot is
						// allowed.
						if (GameCanvas.isPressed(1048576) && canAttack()) {
							hero.setAction(37);
							hero.state = 23;
							hero.velY = savedVelY;
							hero.accelY = savedAccelY;
							hero.velX = savedVelX;
							hero.stepCount = 0;
							break;
						}
						if (GameCanvas.isPressed(mask)) {
							if (hero.velX == 0) {
								if (weaponIndex == 0) {
									hero.setAction(41);
								} else {
									hero.setAction(39);
								}
							} else if (weaponIndex == 0) {
								hero.setAction(47);
							} else {
								hero.setAction(45);
							}
							hero.state = 23;  // 空中攻击
							hero.velY = savedVelY;
							hero.accelY = savedAccelY;
							hero.stepCount = 0;
							break;
						}
						// groundState 2 means applyMovement found ground, which ends the jump.
						if (hero.groundState == 2) {
							if (hero.kind == 999) {
								hero.state = 0;
								hero.setAction(51);
							} else {
								hero.state = 0;
								hero.setAction(0);
							}
							hero.stepCount = 0;
						}
						break;
					}
		
					// 蹲下
					case 10:
						// After the crouch-down action ends, the hero holds crouch action 22 and
						// only then reads input.
						if (hero.frameEnded) {
							hero.setAction(22);
						}
		
						if (hero.action == 22) {
							hero.handleWeaponSwitch();
		
							// 1 stands up with action 21, 4 or 8 turn and crawl with action 19,
							// fire goes to state 25, and 2 tries to drop through the floor.
							if (GameCanvas.isPressed(1)) {
								hero.state = 0;
								hero.setAction(21);
							} else if (GameCanvas.wasHeld(4)) {
								if (4 != hero.facingKey()) {
									hero.facingLeft = true;
								}
								hero.setAction(19);
							} else if (GameCanvas.wasHeld(8)) {
								if (8 != hero.facingKey()) {
									hero.facingLeft = false;
								}
								hero.setAction(19);
							} else if ((GameCanvas.isPressed(1048576) || GameCanvas.wasHeld(1048576)) && canAttack()) {
								hero.state = 25;  
								hero.setAction(32);
							} else if (GameCanvas.isPressed(2)) {
								// 穿过脚下的平台
								hero.fillBox(0, tmpBox);
								// Drop-through scans the feet row inside the box edges. A platform
								// pixel (tileBlock 1) in the hero's own tile column moves the hero
								// down 2 pixels (512), so the next onGround misses the platform
								// and the hero falls. A platform in another column ends the scan
								// unless canStepTile says that tile joins smoothly.
								int sourceX = tmpBox[0] + 1;
								int endX = tmpBox[2] - 1;
								short y = tmpBox[3];
								
								for (int x = sourceX; x <= endX; x++) {
									int tile = GameCanvas.getTile(x / 16, y / 16);
									if (tileBlock(tile, x % 16, y % 16, (hero.moveFlags & 2) != 0) == 1) {
										if (x / 16 == (hero.posX >> 8) / 16) {
											hero.posY += 512;
											break;
										}
										if (!hero.canStepTile(x / 16, y / 16, x > hero.posX >> 8 ? -1 : 1)) {
											break;
										}
									}
								}
							}
						}
						hero.checkFall();
						hero.applyMovement();
						break;
		
					// 站立攻击
					case 21: {
						int direction = hero.facingLeft ? 2048 : 8192;
						attackCheck: {
							// Action 31 picks its attack id by time: ticks 0 to 4 use id 40, 5 to
							// 7 use id 1, and 8 and later use id 41. When it ends with the facing
							// mask still down it chains into action 30.
							if (hero.action == 31) {
								hero.attackId = 1;
								if (hero.actionTime <= 4) {
									hero.attackId = 40;
								} else if (hero.actionTime >= 8) {
									hero.attackId = 41;
								}
								if (hero.frameEnded && (GameCanvas.isPressed(direction) || GameCanvas.wasHeld(direction))) {
									hero.setAction(30);
									break attackCheck;
								}
								if (hero.frameEnded) {
									hero.setAction(0);
									hero.state = 0;
								}
							} else if (hero.action == 30) {
								hero.attackId = 2;
								// Action 30 repeats while the facing mask is held and a shot is
								// allowed; otherwise the hero returns to standing when the action
								// ends.
								if (hero.frameEnded && !(GameCanvas.wasHeld(direction) && canAttack())) {
									hero.setAction(0);
									hero.state = 0;
								}
							}
						
							// Weapons 1 to 3 replace the id with their own shot, so only weapon 0
							// uses the timed ids. spawnAttackActions does nothing on frames whose
							// attack box is empty.
							if (hero.kind != 999) {
								switch (weaponIndex) {
								case 1: 
									hero.attackId = 30; 
									break;
								case 2: 
									hero.attackId = 32; 
									break;
								case 3: 
									hero.attackId = 31; 
									break;
								default:
									break;
								}
							}
			
							hero.spawnAttackActions(0, 0);
						}
						hero.applyMovement();
						break;
					}
		
					// 站立攻击（第二组动作）
					case 22: {
						int direction = hero.facingLeft ? 2048 : 8192;
		
						// Same chain as state 21 using actions 35 and 34, with shorter windows: id
						// 40 up to tick 2 and id 41 from tick 4.
						if (hero.action == 35) {
							hero.attackId = 1;
							if (hero.actionTime <= 2) {
								hero.attackId = 40;
							} else if (hero.actionTime >= 4) {
								hero.attackId = 41;
							}
		
							if (hero.frameEnded && (GameCanvas.isPressed(direction) || GameCanvas.wasHeld(direction))) {
								hero.setAction(34);  
							} else if (hero.frameEnded) {
								hero.setAction(0);
								hero.state = 0;
							}
						} else if (hero.action == 34) {
							hero.attackId = 2;
							if (hero.frameEnded && !(GameCanvas.wasHeld(direction) && canAttack())) {
								hero.setAction(0);
								hero.state = 0;
							}
						}
		
						switch (weaponIndex) {
						case 1: 
							hero.attackId = 30; 
							break;
						case 2: 
							hero.attackId = 32; 
							break;
						case 3: 
							hero.attackId = 31; 
							break;
						default:
							break;
						}
		
						hero.spawnAttackActions(0, 0);
						hero.checkFall();
						hero.applyMovement();
						break;
					}
		
					// 空中攻击
					case 23: {
						int savedVelX = hero.velX;
						int savedVelY = hero.velY;
						int savedAccelY = hero.accelY;
		
						// The air fire action 37 falls back to action 4 once it ends and fire is
						// released or no shot is allowed; restoring the saved motion keeps the
						// arc.
						if (hero.action == 37) {
							hero.attackId = 0;
							if ((!GameCanvas.wasHeld(1048576) && !GameCanvas.isPressed(1048576) || !canAttack()) && hero.frameEnded) {
								hero.setAction(4);
								// 恢复速度
								hero.velX = savedVelX;
								hero.velY = savedVelY;
								hero.accelY = savedAccelY;
							}
						}
		
						int direction = hero.facingLeft ? 2048 : 8192;
		
						if (hero.action == 47 || hero.action == 41) {
							hero.attackId = 1;
							if (hero.frameEnded && GameCanvas.wasHeld(direction)) {
								if (hero.action == 47) {
									hero.setAction(45);
								} else {
									hero.setAction(39);
								}
								// 恢复速度
								hero.velX = savedVelX;
								hero.velY = savedVelY;
								hero.accelY = savedAccelY;
							}
						}
		
						// 着地
						if ((hero.collisionFlags & 0x10) != 0) {
							// Bit 0x10 in collisionFlags means the last move touched ground, which
							// ends the air attack.
							hero.state = 0;
							hero.setAction(0);
						} else {
							switch (weaponIndex) {
							case 0: 
								hero.attackId = 0; 
								break;
							case 1: 
								hero.attackId = 25; 
								break;
							case 2: 
								hero.attackId = 27; 
								break;
							case 3: 
								hero.attackId = 26; 
								break;
							case 4: 
								hero.attackId = 28; 
								break;
							default:
								break;
							}
		
							// Attack id by action: 41 and 47 use the timed close-attack ids as in
							// state 21, 39 and 45 use the weapon's second-stage id (2 for weapon
							// 0), and other actions keep the basic id set just above.
							if (hero.action != 41 && hero.action != 47) {
								if (hero.action == 39 || hero.action == 45) {
									switch (weaponIndex) {
									case 0: 
										hero.attackId = 2; 
										break;
									case 1: 
										hero.attackId = 30; 
										break;
									case 2: 
										hero.attackId = 32; 
										break;
									case 3: 
										hero.attackId = 31; 
										break;
									case 4: 
										hero.attackId = 33; 
										break;
									default:
										break;
									}
								}
							} else {
								hero.attackId = 1;
								if (hero.actionTime <= 4) {
									hero.attackId = 40;
								} else if (hero.actionTime >= 8) {
									hero.attackId = 41;
								}
							}
							if (canAttack()) {								
								hero.spawnAttackActions(0, 0);
							}
						}
						hero.applyMovement();
						break;
					}
		
					case 24:
						// State 24 ends when its action ends and fire is released, when action 49
						// or 50 ends, or when its action ends while no shot is allowed.
						if (hero.frameEnded && (!GameCanvas.isPressed(1048576) && !GameCanvas.wasHeld(1048576)
								|| hero.action == 49 || hero.action == 50 || !canAttack())) {
							hero.setAction(0);
							hero.state = 0;
						}
					
						// Action 49 is a close hit: findHitTarget(10) damages every target
						// overlapping the attack box. Action 50 fires id 7, which lowers ammo only
						// when isPaid(2) reports true.
						if (hero.action == 49) {
							hero.findHitTarget(10);
						} else if (hero.action == 50) {
							if (hero.kind == 999) {
								hero.attackId = 29;
							} else {
								hero.attackId = 7;
							}
							hero.spawnAttackActions(0, 0);
						} else {
							switch (weaponIndex) {
							case 0: 
								hero.attackId = 0; 
								break;
							case 1: 
								hero.attackId = 25; 
								break;
							case 2: 
								hero.attackId = 27; 
								break;
							case 3: 
								hero.attackId = 26; 
								break;
							case 4: 
								hero.attackId = 28; 
								break;
							default:
								break;
							}
							hero.spawnAttackActions(0, 0);
							
							// While firing, holding the facing key switches to walking fire (state
							// 1, action 33), and pressing 2 switches to crouching fire (state 25).
							if (!GameCanvas.isPressed(hero.facingKey()) && !GameCanvas.wasHeld(hero.facingKey())) {
								if (GameCanvas.isPressed(2)) {
									hero.setAction(32);
									hero.state = 25;
								}
							} else {
								hero.setAction(33);  
								hero.state = 1;
							}
						}
						
						hero.applyMovement();
						break;
		
					case 25:
						// Crouching fire returns to the crouch hold when its action ends and fire
						// is up or no shot is allowed. chargeTicks rises by 3 each tick in this
						// state.
						if (hero.frameEnded && (!GameCanvas.isPressed(1048576) && !GameCanvas.wasHeld(1048576) || !canAttack())) {
							hero.setAction(22);
							hero.state = 10;
						}
		
						switch (weaponIndex) {
						case 0: 
							hero.attackId = 0; 
							break;
						case 1: 
							hero.attackId = 25; 
							break;
						case 2: 
							hero.attackId = 27; 
							break;
						case 3: 
							hero.attackId = 26; 
							break;
						case 4: 
							hero.attackId = 28; 
							break;
						default:
							break;
						}
		
						if (canAttack()) {
							hero.spawnAttackActions(0, 0);
						}
		
						hero.chargeTicks += 3;
						hero.applyMovement();
						break;
		
					// 受伤
					case 30:
						if (hero.frameEnded) {
							hero.state = 0;
							hero.setAction(0);
						}
						hero.applyMovement();
						break;
		
					// 死亡
					case 31:
						// At the end of the death action, a remaining life revives the hero with
						// full health, action 26 and 30 ticks of blinking. With no lives left it
						// plays action 28, and when that ends the canvas switches to state 32 if
						// canPay(4) is true.
						if (hero.action == 25 && hero.frameEnded) {
							if (lives > 0) {
								// 复活
								hero.stats[0] = hero.stats[1];
								hero.setAction(26);
								hero.blinkTimer = 30;
								hero.state = 0;
								break;
							}
							hero.setAction(28);
							break;
						}
						if (hero.action == 28 && hero.frameEnded && SmsPurchaseScreen.canPay(4)) { 
							GameCanvas.engine.chooseLevel((byte) 4);
							GameCanvas.changeState(32); 
						}
						break;
		
					case 32:
						if (hero.frameEnded) {
							hero.setAction(6);
							hero.state = 2;
						}
						break;
		
					// 脱离载具
					case 33:
						// Leaving the vehicle frees the old hero's slot and sets 0x400 in
						// actorFlags[0]. The new kind 0 hero appears 10 pixels right of the old
						// one for either facing and 15 pixels higher, with velX 768 against the
						// old facing.
						if (hero.frameEnded) {
							hero.spawnAt(999, 0, hero.facingLeft, 0, 0);
							
							GameCanvas.deactivateActor(Actor.player.index);
							GameCanvas.actorFlags[0] |= 0x400;
							
							Actor.player = null;
							Actor.player = hero.spawnAt(0, 6, hero.facingLeft, (hero.facingLeft ? -1 : 1) * 2560, -3840);
							Actor.player.state = 2;
							Actor.player.setAction(23);
							Actor.player.subState = 0;
							Actor.player.velX = 768 * (hero.facingLeft ? 1 : -1);
						}
						break;
		
					default:
						break;
					}
		
					// 左边界：推回画面内
					if (hero.posX <= (GameCanvas.cameraX << 8)) {
						// At the view's left edge the hero is pushed back by running applyMovement
						// with velX equal to the overlap, so walls still stop the push; the real
						// velocities are restored afterwards.
						int deltaX = (GameCanvas.cameraX << 8) - hero.posX;
						int savedVelX = hero.velX;
						int savedVelY = hero.velY;
						hero.velX = deltaX;
						hero.velY = 0;
						hero.applyMovement();
						hero.velX = savedVelX;
						hero.velY = savedVelY;
					}
		
					// 右边界
					if (hero.posX >= (GameCanvas.cameraX + 240) << 8) {
						// At the right edge the hero is clamped one pixel (256) inside the view.
						hero.posX = ((GameCanvas.cameraX + 240) << 8) - 256;
					}
		
					// comboTimer counts down each tick; once it would drop below 0, the combo
					// count resets.
					if (--Actor.comboTimer < 0) {
						Actor.comboTimer = 0;
						Actor.comboCount = 0;
					}
				}
				// Cleared every tick. Enemies set it during their update when they are within 36
				// by 16 pixels in front of the hero, and the standing input reads it on the next
				// hero tick.
				hero.enemyInReach = false;
				break;
			}
			case 8:
			case 26:
			case 84:
				// Shots: kind 8 belongs to the hero and kinds 26 and 84 to enemies. projectile
				// moves them and applies hits.
				projectile();
				break;
			case 9:
			case 999:
				// Effects loaded from level data are freed and flagged 0x400 at once. Runtime
				// effects play their animation through and then free their slot.
				if (spawnId > 0) {
					GameCanvas.actorFlags[spawnId] |= 0x400;
					GameCanvas.deactivateActor(index);
					break;
				}
				if (this.frameEnded) {
					GameCanvas.deactivateActor(index);
				}
				break;
			case 10:
			case 94:
			case 95:
				updateCarrier();
				break;
			case 11:
				if (!GameCanvas.clearPending) {
					// A door sends the player through when the player has crossed its line while
					// within 128 pixels (0x8000) of it on the other axis; for example, edge 0
					// fires once player.posX < posX. Otherwise the door claims its side if the
					// side is free.
					switch (this.edge) {
					case 0:
						if (Actor.player.posX < posX && Math.abs(Actor.player.posY - posY) < 0x8000) {
							enterDoor();
							break;
						}
						if (Actor.edgeHolders[0] == null) {
							Actor.edgeHolders[0] = this;
						}
						break;
					case 1:
						if (Actor.player.posY < posY && Math.abs(Actor.player.posX - posX) < 0x8000) {
							enterDoor();
							break;
						}
						if (edgeHolders[1] == null) {
							edgeHolders[1] = this;
						}
						break;
					case 2:
						if (Actor.player.posX > posX && Math.abs(Actor.player.posY - posY) < 0x8000) {
							enterDoor();
							break;
						}
						if (edgeHolders[2] == null) {
							edgeHolders[2] = this;
						}
						break;
					case 3:
						if (Actor.player.posY > posY && Math.abs(Actor.player.posX - posX) < 0x8000) {
							enterDoor();
							break;
						}
						if (edgeHolders[3] == null) {
							edgeHolders[3] = this;
						}
						break;
					default:
						break;
					}
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				Actor monster = this;
				// Ground enemies: falling interrupts every state except death (aiState 20), and
				// state 7 keeps its state and only switches to the falling action 4.
				monster.lifeTicks++;
				if (monster.groundState == 1 && monster.aiState != 4 && monster.action != 3 && monster.action != 4 && monster.aiState != 20) {
					if (monster.aiState != 7) {
						monster.aiState = 4;
					}
					if (monster.action != 4) {
						monster.setAction(4);
					}
				}
							
				// Reach test in pixels (36 across, 16 up or down); it feeds the hero's close
				// attack through enemyInReach.
				if (GameCanvas.absValue(monster.posX - Actor.player.posX >> 8) <= 36 && 
					GameCanvas.absValue(monster.posY - Actor.player.posY >> 8) <= 16 && monster.aiState != 20
					&& Actor.player.isFacing(monster)) {
					Actor.player.enemyInReach = true;
				}
							
				// A hero in vehicle kind 999 deals 15 damage to an enemy it overlaps and faces.
				if (Actor.player.kind == 999) {
					monster.fillBox(0, tmpBox);
					Actor.player.fillBox(0, tmpBox2);
					
					if (GameCanvas.intersects(tmpBox, tmpBox2) && Actor.player.isFacing(monster)) {
						monster.hit = true;
						monster.damage = 15;
					}
				}
				
				if (monster.hit && monster.aiState != 20 && monster.aiState != 5) {
					// A hit from the front costs the damage value; a hit while the enemy faces
					// away costs 100. Each hit scores 100, plus 400 more when the damage is 100.
					if (monster.isFacing(Actor.player)) {
						monster.stats[0] -= monster.damage;
					} else { // 背后攻击
						monster.stats[0] -= 100;
					}
					GameCanvas.totalScore += 100;
					if (monster.damage == 100)
						GameCanvas.totalScore += 400;
					if (monster.stats[0] <= 0) { 
						// The death animation follows the damage. Damage 1, 8, 50 and 100 choose
						// action 8 or 10 by facing and spawn effect 10; 5 plays action 11; 10 and
						// 15 play action 9 with effect 12; anything else plays action 8. Every
						// death then throws a kind 90 effect and enters aiState 20.
						if (monster.damage != 1 && monster.damage != 100 && monster.damage != 8 && monster.damage != 50) {
							if (monster.damage == 5) {
								monster.setAction(11);
								SoundManager.playSfx(10);
							} else if (monster.damage != 15 && monster.damage != 10) {
								monster.setAction(8);
							} else {
								monster.spawnAt(9, 12, monster.facingLeft, 0, 0);
								monster.setAction(9);
								SoundManager.playSfx(10);
							}
						} else {
							if (monster.isFacing(Actor.player)) {
								monster.setAction(8);
								SoundManager.playSfx(9);
							} else {
								monster.setAction(10);
								SoundManager.playSfx(9);
							}
							monster.spawnAt(9, 10, monster.facingLeft, 0, 0);
						}
						
						monster.spawnAt(90, 1, 
								false, 
								monster.facingLeft ? (-(GameCanvas
										.randomInt(23, 32) << 8) ) : (GameCanvas
										.randomInt(23, 32) << 8), -(GameCanvas
										.randomInt(25, 20) << 8));	
						monster.aiState = 20;  
					} else {
						monster.setAction(18);
						monster.aiState = 19; 
					}
					monster.hit = false;
					monster.spawnHitEffect(monster.damage);
				}
				
				// 离开可见区域则销毁
				if (monster.isOffScreen(60, 20)) {
					// Enemies more than 60 pixels beyond the sides of the view, or 20 beyond the
					// top or bottom, are freed and have 0x400 set in their spawn flags.
					GameCanvas.deactivateActor(monster.index);
					GameCanvas.actorFlags[monster.spawnId] |= 0x400;
					if (monster.spawnId == Actor.focusSlot) {
						GameCanvas.blockRightScroll = false;
					}
					break;
				}
							
				// AI states: 0 idle loops, 1 choose, 2 patrol, 3 attack, 4 falling, 5 to 7 the
				// sequence started by close contact, 8 turning, 19 stagger, 20 death.
				switch (monster.aiState) {
				case 0:  // 等待
					if (monster.frameEnded) {
						monster.idleCount++;
						if (monster.idleCount >= 8) {
							monster.aiState = 1;
							monster.setAction(1);
						}
					}
					break;
									
				case 1:
					// Close contact (within 32 by 20 pixels while facing the player) switches to
					// action 5 and aiState 5 and drops health to 1.
					if (GameCanvas.absValue(monster.posX - Actor.player.posX) <= (32 << 8) &&
						GameCanvas.absValue(monster.posY - Actor.player.posY) <= (20 << 8) && monster.isFacing(Actor.player)) {
						monster.setAction(5);
						monster.aiState = 5;
						monster.stats[0] = 1;
						break;
					}
					// params[2] of 0 means no patrol, so the enemy attacks at once. Otherwise an
					// attack starts when randomInt(0, 200) is below params[5] while the player is
					// in front and within params[1] pixels; failing that, the enemy patrols.
					if (monster.params[2] == 0) {
						monster.setAction(monster.pickAttackAction());
						monster.aiState = 3;
						break;
					}
					if (GameCanvas.randomInt(0, 200) < monster.params[5] && 
							monster.isFacing(Actor.player) &&
							GameCanvas.absValue(monster.posX - Actor.player.posX) <= (monster.params[1] << 8)) {
						monster.setAction(monster.pickAttackAction());
						monster.aiState = 3;
						break;
					}
					monster.aiState = 2;
					monster.setAction(2);
					break;
									
				case 2:
					if (monster.frameEnded) {
						if (GameCanvas.absValue(monster.posX - Actor.player.posX) <= (32 << 8) &&
							GameCanvas.absValue(monster.posY - Actor.player.posY) <= (20 << 8) && monster.isFacing(Actor.player)) {
							monster.setAction(5);
							monster.aiState = 5;
							monster.stats[0] = 1;
							break;
						}
						// 进入攻击范围
						if (GameCanvas.absValue(monster.posX - Actor.player.posX) <= (monster.params[1] << 8)
							&& monster.isFacing(Actor.player)) {
							GameCanvas.randomInt(0, 3);
							monster.setAction(monster.pickAttackAction());
							monster.aiState = 3;
							break;
						}
						// 超出巡逻范围则掉头
						if (monster.facingLeft && (monster.anchorX - monster.posX >> 8) > monster.params[2]
							|| !monster.facingLeft && (monster.posX - monster.anchorX >> 8) > monster.params[2]) {
							// Patrol turns around (state 8, action 16) after moving more than
							// params[2] pixels from anchorX in the facing direction. A wall ahead
							// switches to action 3 and the falling state.
							monster.aiState = 8;
							monster.setAction(16);
						}

						// 检查碰壁
						if (monster.blockedBy(monster.facingLeft ? -1 : 1)) {
							monster.setAction(3);
							monster.aiState = 4;
						}
					}
					break;
									
				case 3:  // 攻击动作
					if (monster.frameEnded) {
						// Action 17 ends each attack. After it the enemy attacks again if the
						// player is within reach; otherwise it returns to state 1. Any other
						// attack action is followed by action 17.
						if (monster.action == 17) {
							if (GameCanvas.absValue(monster.posX - Actor.player.posX) <= monster.params[1]
								&& GameCanvas.absValue(monster.posX - Actor.player.posX) >= 32 << 8) {
								monster.setAction(monster.pickAttackAction());
								break;
							}
							monster.setAction(1);
							monster.aiState = 1;
							break;
						}
						monster.setAction(17);
					}
					
					// Attack id per kind: kind 13 picks 3 to 6 by aim action, kinds 12, 14 and 15
					// use 22, kind 16 uses 23 and kind 17 uses 24.
					monster.attackId = 3;
					
					if (monster.kind == 13) {
						switch (monster.action) {
						case 12:
							monster.attackId = 3;
							break;
						case 13:
							monster.attackId = 6;
							break;
						case 14:
							monster.attackId = 4;
							break;
						case 15:
							monster.attackId = 5;
							break;
						default:
							break;
						}
					} else if (monster.kind != 15 && monster.kind != 12 && monster.kind != 14) {
						if (monster.kind == 16) {
							monster.attackId = 23;
						} else if (monster.kind == 17) {
							monster.attackId = 24;
						}
					} else {
						monster.attackId = 22;
					}
					
					monster.spawnAttackActions(0, 0);
					break;
									
				case 4:
					if (monster.frameEnded && monster.action == 3) {
						monster.setAction(4);
					}
					
					if (monster.groundState == 2) {
						monster.aiState = 2;
						monster.setAction(2);
					}
					break;
									
				case 5:
					if (monster.frameEnded) {
						// params[6] is how many loops of action 12 to wait before walking off, and
						// 0 walks off at once; params[7] < 0 makes the enemy walk left.
						if (monster.params[6] == 0) {
							monster.facingLeft = monster.params[7] < 0;
							monster.setAction(6);
							monster.aiState = 7;
							break;
						}
						monster.setAction(12);
						monster.aiState = 6;
					}
					break;
									
				case 6:
					if (monster.frameEnded) {
						monster.waitCount++;
						if (monster.waitCount == monster.params[6]) {
							monster.facingLeft = monster.params[7] < 0;
							monster.setAction(6);
							monster.aiState = 7;
						}
					}
					break;
									
				case 7:
					// While walking off, getting 50 pixels outside the view frees the enemy. A
					// wall triggers the jump action 3 and then 4, and landing returns to walking
					// action 6.
					if (monster.isOffScreen(50, 20)) {
						GameCanvas.deactivateActor(monster.index);
						GameCanvas.actorFlags[monster.spawnId] |= 0x400;
						break updateSwitch;
					}
					if (monster.blockedBy(monster.facingLeft ? -1 : 1) && monster.action != 3 && monster.action != 4) {
						monster.setAction(3);
						break;
					}
					if (monster.frameEnded && monster.action == 3) {
						monster.setAction(4);
						break;
					}
					if ((monster.action == 3 || monster.action == 4) && monster.groundState == 2) {
						monster.setAction(6);
					}
					break;
									
				case 8:  // 转向
					if (monster.frameEnded) {
						monster.facingLeft = !monster.facingLeft;
						monster.setAction(2);
						monster.aiState = 2;
					}
					break;
				case 19: // 硬直
					if (monster.frameEnded) {
						// A stagger with 5 health or less leaves 1 health and switches to action 5
						// with an effect.
						if (monster.stats[0] <= 5) {
							monster.stats[0] = 1;
							monster.setAction(5);
							monster.spawnAt(9, 11, monster.facingLeft, 0, 0);
							monster.aiState = 5;  
							break;
						}
						monster.setAction(1);
						monster.aiState = 1;
					}
					break;
				case 20: // 死亡
					if (monster.frameEnded) {
						GameCanvas.deactivateActor(monster.index);
						GameCanvas.actorFlags[monster.spawnId] |= 0x400;
						GameCanvas.scoreParts[0]++;
						if (monster.spawnId == Actor.focusSlot) {
							GameCanvas.blockRightScroll = false;
						}
						
						// 随机掉落
						if (GameCanvas.randomInt(0, 1000) <= 200) {
							// Drop roll: a first roll of at most 200 out of 1000 drops kind 92. A
							// second roll of at most 700 picks action 5 to 11; otherwise the drop
							// uses action 0 to 2, or 3 when a third roll is under 25. collectItem
							// decides what each action gives.
							if (GameCanvas.randomInt(0, 1000) <= 700)
								monster.spawnAt(92, 5 + GameCanvas.randomInt(0, 6), false, 0, 0);
							else if (GameCanvas.randomInt(0, 100) >= 25)
								monster.spawnAt(92, GameCanvas.randomInt(0, 2), false, 0, 0);
							else 
								monster.spawnAt(92, 3, false, 0, 0);
						}
						break updateSwitch;
					}
					break;
				default:
					break;
				}
				
				monster.applyMovement();
				break;
			}
			case 18: {
				Actor tripod = this;
				// Tripod enemy: the same reach and vehicle-contact checks as the ground enemies,
				// then a cycle between two stances (states 0 and 2). Each stance either swaps
				// stance once, tracked by attacked, or fires attack 13 in states 3 and 4, waiting
				// 20 ticks after each volley.
				if (GameCanvas.absValue(posX - Actor.player.posX >> 8) <= 36 &&
					GameCanvas.absValue(tripod.posY - Actor.player.posY >> 8) <= 16 && tripod.tripodState != 5 && Actor.player.isFacing(tripod)) {
					Actor.player.enemyInReach = true;
				}
							
				if (Actor.player.kind == 999) {
					tripod.fillBox(0, tmpBox);
					Actor.player.fillBox(0, tmpBox2);
					
					if (GameCanvas.intersects(tmpBox, tmpBox2) && Actor.player.isFacing(tripod)) {
						tripod.hit = true;
						tripod.damage = 15;
					}
				}
				
				// 处理被击中
				if (tripod.hit) {
					// At 0 health or less it plays death action 10 in state 5, which frees it when
					// that action ends.
					tripod.stats[0] -= tripod.damage;  
					tripod.hit = false;  
					if (tripod.stats[0] <= 0) {  
						tripod.hitRecover = 8;
						tripod.setAction(10);
						tripod.tripodState = 5; 
					} else {
						tripod.hitRecover = 2;
					}
					GameCanvas.totalScore += 100;
					tripod.spawnHitEffect(tripod.damage);
				}
				
				switch (tripod.tripodState) {
				case 0:
					if (tripod.action == 5) {
						if (tripod.frameEnded)
							tripod.setAction(1);
						break;
					}
					if (tripod.waitTicks-- <= 0) {
						if (GameCanvas.randomInt(0, 100) <= 50 && !tripod.attacked) {
							tripod.setAction(3);
							tripod.tripodState = 2;
							tripod.attacked = true;
							break;
						}
						tripod.setAction(6);
						tripod.tripodState = 3;
						tripod.attacked = false;
					}
					break;
				
				case 1:
					if (tripod.frameEnded) {
						tripod.setAction(1);
						tripod.tripodState = 0;
					}
					break;
									
				case 2:
					if (tripod.action == 3) {
						if (tripod.frameEnded)
							tripod.setAction(4);
						break;
					}
					if (tripod.waitTicks-- <= 0) {
						if (GameCanvas.randomInt(0, 100) <= 50 && !tripod.attacked) {
							tripod.setAction(5);
							tripod.tripodState = 0;
							tripod.attacked = true;
							break;
						}
						tripod.setAction(7);
						tripod.tripodState = 4;
						tripod.attacked = false;
					}
					break;
					
				case 3:
					if (tripod.frameEnded) {
						tripod.tripodState = 0;
						tripod.setAction(1);
						tripod.waitTicks = 20;
					}
					tripod.attackId = 13;        
					tripod.spawnAttackActions(0, 0);
					break;
									
				case 4:
					if (tripod.frameEnded) {
						tripod.tripodState = 2;
						tripod.setAction(4);
						tripod.waitTicks = 20;
					}
					tripod.attackId = 13;       
					tripod.spawnAttackActions(0, 0);
					break;
									
				case 5:  // 死亡
					if (tripod.frameEnded) {
						tripod.spawnAt(9, 12, tripod.facingLeft, 0, 0);
						GameCanvas.deactivateActor(tripod.index);
						GameCanvas.actorFlags[tripod.spawnId] |= 0x400;
						GameCanvas.scoreParts[0]++;
					}
					break;
				default:
					break;
				}
				
				tripod.applyMovement();
				break;
			}
			case 19: {
				Actor boss = this;
				// Eye turret (kind 19): after waitTicks it fires action 5 when the horizontal gap
				// exceeds half the vertical gap, else action 6. Example: 40 pixels across and 60
				// down gives 40 > 30, so action 5 with attack 14.
				if (hit) {
					boss.stats[0] -= boss.damage;
					boss.hit = false;
					if (boss.stats[0] <= 0) {
						boss.hitRecover = 8;
						boss.setAction(1);
						boss.eyeState = 2;
					} else {
						boss.hitRecover = 2;
					}
					GameCanvas.totalScore += 100;
					boss.spawnHitEffect(boss.damage);
				}
									
				switch (boss.eyeState) {
				case 0: {
					int x = GameCanvas.absValue(boss.posX - Actor.player.posX);
					int y = GameCanvas.absValue(boss.posY - Actor.player.posY);
					if (boss.isFacing(Actor.player) && boss.waitTicks-- <= 0) {
						if (x > y / 2) {
							boss.eyeState = 1;
							boss.setAction(5);
							break;
						}
						boss.eyeState = 1;
						boss.setAction(6);
					}
					break;
				}
				case 1:
					if (boss.frameEnded) {
						boss.waitTicks = 20;        
						boss.eyeState = 0;  
						boss.setAction(3);
					}
					if (boss.action == 5) {
						boss.attackId = 14;
					}
					if (boss.action == 6) {
						boss.attackId = 15;
					}
					boss.spawnAttackActions(0, 0);
					break;
				case 2:
					if (boss.frameEnded) {
						boss.spawnAt(9, 12, boss.facingLeft, 0, 0);
						GameCanvas.deactivateActor(boss.index);
						GameCanvas.actorFlags[boss.spawnId] |= 0x400;
						GameCanvas.scoreParts[1]++;
					}
					break;
				default:
					break;
				}
				// The turret moves by plain velocity, without tile collision.
				boss.posX += boss.velX;
				boss.posY += boss.velY;
				break;
			}
			case 20:
				updateGunship();
				break;
			case 21:
			case 22:
			case 23:
				updateRobot();
				break;
			case 24:
			case 25:
				updateTank();
				break;
			case 27:
				updateFlyer();
				break;
			case 37:
			case 38:
				updateWizard();
				break;
			case 40:
				fly();
				break;
			case 45:
				guard();
				break;
			case 60:
				floatAround();
				break;
			case 75:
				// Block kind 75: action 2 only hurts the player on contact. Action 3 takes hits;
				// at 0 health it clears its two blocking tiles and plays action 4, then 5. Action
				// 6 is a hit reaction that returns to 3 when it ends.
				switch (action) {
					case 2:
						canHitPlayer();
						break updateSwitch;
					case 3:
						if (hit) { 
							stats[0] -= damage;  
							if (stats[0] <= 0) {
								// 释放占据的两格
								int tileX = (posX >> 8) / 16;
								int tileY = (posY >> 8) / 16;
								int mapWidth = GameCanvas.planeWidth[0];
								tileY--;
								// -1 marks an empty tile for tileBlock, which reopens the cells
								// written at spawn.
								GameCanvas.planeData[0][mapWidth * tileY + tileX] = -1;
								tileY--;
								GameCanvas.planeData[0][mapWidth * tileY + tileX] = -1;
							
								setAction(4);
								mode = 0;
							} else {
								setAction(6);
							}
							hit = false; 
						}
						break updateSwitch;
					case 4:
						if (frameEnded) {
							setAction(5);
						}
						break;
					case 6:
						break;
					default:
						break updateSwitch;
				}
				if (frameEnded) {
					setAction(3);
				}
				break;
			case 77:
			case 78:
			case 79:  
				updateBossWithPart();
				break;
			case 80:
				updateBeamBoss();
				break;
			case 81:
				updateStackBoss();
				break;
			case 82:
				updateTrigger();
				break;
			case 83:
				// Kind 83: action 2 removes itself once the hero is in vehicle kind 999; actions 4
				// to 15 are freed as soon as GameCanvas.waitingForKey is false.
				if (action == 2) {
					if (player.kind == 999) {
						GameCanvas.actorFlags[spawnId] |= 0x400;
						GameCanvas.deactivateActor(index);
					}
					break;
				}
				if (action >= 4 && action <= 15 && !GameCanvas.waitingForKey) {
					GameCanvas.deactivateActor(index);
				}
				break;
			case 85:
				updateCompleteSign();
				break;
			case 90:
				// Kind 90 effects and kind 700 numbers free themselves when their animation ends
				// and return early, skipping the actionTime update.
				if (frameEnded) {
					spawnTick = 0;
					GameCanvas.deactivateActor(index);
					remove();
					return;
				}
				break;
			case 92: // 道具
				collectItem();
				break;
			case 700: // 伤害数字
				if (frameEnded) {
					GameCanvas.deactivateActor(index);
					remove();
					animTick = 0;
					return;
				}
				break;
			default:
				break;
		}

		// The hero's actionTime stops at the sequence length, while other kinds keep counting. For
		// kinds other than 0 the sequence length isn't read, so actors with a null def reach this
		// line without touching it.
		if (kind != 0 || actionTime < def.sequenceLengths[action]) {
			actionTime++;
		}
	}
	
	/**
	 * Pickup: when the player's body box overlaps the item, the item is freed (its spawn gets
	 * 0x400), sound 13 plays, and the effect picked by action applies.
	 */
	private void collectItem() {
		fillBox(0, tmpBox);
		player.fillBox(0, tmpBox2);
		
		if (!GameCanvas.intersects(tmpBox, tmpBox2)) {
			return;
		}
		
		if (spawnId > 0) {
			GameCanvas.actorFlags[spawnId] |= 0x400;
		}

		GameCanvas.deactivateActor(index);
		SoundManager.playSfx(13);
		
		// Action 0 restores health, 1 adds 20 ammo to each unlocked weapon from 1 to 4, 2 adds 10
		// special ammo up to 99, 3 refills armour, 4 to 11 give score shown by ScoreRainEffect,
		// and 13 to 16 unlock weapons 4, 3, 2 and 1.
		switch (action) {
			case 0:
				GameCanvas.totalScore += 500;
				player.stats[0] = player.stats[1]; // 恢复hp
				return;
				
			case 1: // 补充弹药
				for (int i = 1; i < 5; i++) {
					if (weaponUnlocked[i]) {
						weaponAmmo[i << 1] += 20;
						// Ammo caps at 120, so 110 plus 20 stops at 120.
						if (weaponAmmo[i << 1] >= 120) {
							weaponAmmo[i << 1] = 120;
						}
					}
				}
				break;
				
			case 2:
				GameCanvas.totalScore += 500;
				if ((Actor.ammo += 10) > 99) {
					Actor.ammo = 99; 
					return;
				}
				break;
				
			case 3:
				GameCanvas.totalScore += 500;
				player.stats[2] = player.stats[3];
				return;
			case 4:
			case 7:
				GameCanvas.totalScore += 1000;
				// posX + 12 >> 8 groups as (posX + 12) >> 8, which is the item's pixel x.
				ScoreRainEffect.addScore(1000, this.posX + 12 >> 8, this.posY >> 8);
				return;

			case 5:
				GameCanvas.totalScore += 500;
				ScoreRainEffect.addScore(500, this.posX + 12 >> 8, this.posY >> 8);
				return;
				
			case 6:
				GameCanvas.totalScore += 2000;
				ScoreRainEffect.addScore(2000, this.posX + 12 >> 8, this.posY >> 8);
				return;
					
			case 8:
			case 9:
			case 10:
			case 11:
				GameCanvas.totalScore += 1500;
				ScoreRainEffect.addScore(1500, this.posX + 12 >> 8, this.posY >> 8);
				return;
			
			case 13:
				Actor.weaponIndex = 4;
				Actor.weaponUnlocked[4] = true;
				return;
							
			case 14:
				Actor.weaponUnlocked[3] = true;
				Actor.weaponAmmo[6] += 40;
				if (Actor.weaponAmmo[6] >= 120) {
					Actor.weaponAmmo[6] = 120;
				}	
				if (player.kind >= 999 && player.kind > 999) 
					return;
				break;
			case 15:
				Actor.weaponUnlocked[2] = true;
				Actor.weaponAmmo[4] += 20;
				if (Actor.weaponAmmo[4] >= 120) {
					Actor.weaponAmmo[4] = 120;
				}
				if (player.kind >= 999 && player.kind > 999) 
					return;
				break;
			case 16:
				Actor.weaponUnlocked[1] = true;
				Actor.weaponAmmo[2] += 20;
				if (Actor.weaponAmmo[2] >= 120) {
					Actor.weaponAmmo[2] = 120;
				}
				if (player.kind >= 999 && player.kind > 999) 
					return;
				break;
						
			default:
				break;
		}
	}
	
	/**
	 * Kind 85 sign: when its action 1 ends, the canvas moves to state 103 and hero logic resumes.
	 */
	private void updateCompleteSign() {
		switch (action) {
		case 1:
			if (frameEnded) {
				GameCanvas.changeState(103);
				Actor.heroActive = true;
			}
			break;
		
		default:
			break;
		}
	}
	
	private void updateTrigger() {
		// Triggers test the spawn area box (fillBox type 2). After the first overlap triggered
		// stays true, so the trigger keeps running and counting tickCount even after the player
		// leaves.
		fillBox(2, tmpBox);
		player.fillBox(0, tmpBox2);
			
		if (!GameCanvas.intersects(tmpBox, tmpBox2) && !triggered) {
			return;
		}
		// 一旦触发就保持触发状态
		this.triggered = true;
		this.tickCount++;
			
		switch (this.triggerType) {
		case 0:
			// Type 0 ends the level. On levels where levelIndex % 6 is 5 it spawns the kind 85
			// sign and removes itself; otherwise it switches to state 103 and stores the elapsed
			// seconds in scoreParts[3], so 95000 ms gives 95.
			if (GameCanvas.levelIndex % 6 == 5) {
				create(85, 1, (GameCanvas.cameraX + 120) << 8, 27136, false);
				GameCanvas.deactivateActor(this.index);
				GameCanvas.actorFlags[this.spawnId] |= 0x400;
				return;
			}
			GameCanvas.changeState(103);
			GameCanvas.scoreParts[3] = (int) (System.currentTimeMillis() - GameCanvas.startTime) / 1000;
			return;
			
		case 1:
			if (this.needsInit) {
				GameCanvas.blockRightScroll = true;
				this.needsInit = false;
			}
			// Type 1 locks scrolling and reads (slot, tick) pairs from params[1] onward; on the
			// tick listed for a slot, it clears 0x2 in that slot's actorFlags. It expects an odd
			// params length so that params[i + 1] exists, and the second-to-last value becomes
			// focusSlot.
			for (int i = 1; i < this.params.length; i += 2) {
				if (this.params[i] > -1 && this.tickCount == this.params[i + 1]) {
					GameCanvas.actorFlags[this.params[i]] &= ~2;
					System.out.println(">>>>>从锁屏区域处激活了一个对象， m_actorID: " + this.params[i] + "  目前帧数:" + i);
				}
			}
			Actor.focusSlot = this.params[this.params.length - 2];
			return;
			
		case 2:
			if (this.needsInit) {
				// Type 2 shows text params[1] to params[2] in state 104, resets the hero to
				// standing, clears input and removes itself, so it runs once.
				GameCanvas.textFirst = this.params[1];
				GameCanvas.textLast = this.params[2];
				GameCanvas.changeState(104);
				Actor.player.state = 0;
				Actor.player.setAction(0);
				GameCanvas.clearInput();
				this.needsInit = false;
				GameCanvas.deactivateActor(this.index);
				GameCanvas.actorFlags[this.spawnId] |= 0x400;
				return;
			}
			break;
			
		case 3:
			// Type 3 starts scripted stage params[10], led by this trigger, with its text range in
			// sceneTextFirst and sceneTextLast.
			GameCanvas.activeStage = this.params[10];
			GameCanvas.stageLinkedSlot = this.spawnId;
			GameCanvas.stageLeader = this;
			GameCanvas.stageStep = -1;
			GameCanvas.cinematic = true;
			GameCanvas.actorFlags[this.spawnId] |= 0x400;
			sceneTextFirst = this.params[1];
			sceneTextLast = this.params[2];
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 绘制角色到屏幕
	 * @param ctx 渲染上下文
	 */
	public final void draw(Graphics ctx) {
		// Any exception while drawing is caught and dropped, so a failing frame only skips
		// painting this actor.
		try {
			if (!visible) {
				return;
			}
			
			// Outside state 15, flash frame 1 of kinds 77, 80, 81 and 999 is reset to 0.
			if (GameCanvas.state != 15 && (this.kind == 77 || this.kind == 80 || this.kind == 999 || this.kind == 81)
					&& animFrame == 1) {
				animFrame = 0;
			}
			
			// 闪烁时隔帧不绘制
			if (blinkTimer > 0 && blinkTimer % 2 == 0 && this.kind != 999) {
				return;
			}
			
			// 主角用伙伴角色的图像绘制
			if (this == Actor.player && 
				this.kind != 999 && 
				(this.kind < 4 || this.kind > 7)) {
				
				// The hero (outside vehicle kind 999 and kinds 4 to 7) is painted with the
				// helper's def, which holds the chosen hero's sprites. Its own frame advances only
				// in canvas states 15 and 30.
				Actor.helperActors[1].frameIndex = frameIndex;
				Actor.helperActors[1].def.paint(animFrame, frameIndex, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, this.facingLeft, false, ctx);
				
				if (GameCanvas.state != 15 && GameCanvas.state != 30) {
					return;
				}
				advanceFrame();
				return;
			}
			
			if (this.kind == 700) {
				frameEnded = false;
				GameCanvas.graphics.setClip(0, 0, 240, 320);	
				animTick++;
				// Damage numbers switch fonts every 4 draws (draws 0 to 3 use fontN1, 4 to 7
				// fontN2, 8 to 11 fontN3) and then set frameEnded so update frees them. Each draw
				// lifts the number 8 pixels and jitters x by up to about 8 pixels (2000 units).
				if (animTick / 4 == 0) {
					GameCanvas.drawNumber(this.damage, GameCanvas.graphics, (this.posX >> 8) - GameCanvas.cameraX, this.posY >> 8, GameCanvas.fontN1);
				} else if (animTick / 4 == 1) {
					GameCanvas.drawNumber(this.damage, GameCanvas.graphics, (this.posX >> 8) - GameCanvas.cameraX, this.posY >> 8, GameCanvas.fontN2);
				} else if (animTick / 4 == 2) {
					GameCanvas.drawNumber(this.damage, GameCanvas.graphics, (this.posX >> 8) - GameCanvas.cameraX, this.posY >> 8, GameCanvas.fontN3);
				} else { 
					frameEnded = true;
				} 
				
				// 上浮并左右抖动
				this.posY -= (8 << 8);
				this.posX = GameCanvas.randomInt(this.posX - 2000, this.posX + 2000);
				return;
			}
			
			if (this == Actor.player && animFrame == 0 && 
				playerTicks == 0)
				GameCanvas.screenId = 6;
			
			if (kind != 11) {
				def.paint(animFrame, frameIndex, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, this.facingLeft, false, ctx);
				
				// 拖影
				if (kind == 27 && action == 5) {
					// Trail for kind 27 action 5: five copies behind the particle along its
					// velocity, each a third of a tick's motion further back, using frame 18 for
					// the first three and 19 for the last two.
					int x = (posX >> 8) - GameCanvas.cameraX;
					int y = (this.posY >> 8) - GameCanvas.cameraY;
					ctx.setClip(0, 0, 240, 320);	
					ctx.setColor(0xffff00);
					for (int m = 1; m <= 5; m++) {
						def.paint(0, m > 3 ? 19 : 18, x - (velX >> 8) * m / 3, y - (velY >> 8) * m / 3, facingLeft, false, ctx);
					}
				}

				// 射线
				if (kind == 80 && action == 17) {
					fillBox(1, tmpBox);
					
					// The beam is drawn only on frames with a non-empty attack box. rayBox was
					// stored in world pixels by updateBeamBoss and is shifted to screen space in
					// place here.
					if (tmpBox[0] - tmpBox[2] != 0) {
						ctx.setColor(0x00ff00);
						ctx.setClip(0, 0, 500, 500);
						rayBox[0] -= GameCanvas.cameraX;
						rayBox[1] -= GameCanvas.cameraY;
						rayBox[2] -= GameCanvas.cameraX;
						rayBox[3] -= GameCanvas.cameraY;
					
						ctx.setColor(colors[actionTime % 3]);
						for (int i = 0; i < linePoints[1].length / 2; i++) {
							ctx.drawLine(rayBox[0], rayBox[1], rayBox[2] + linePoints[1][i << 1], rayBox[3] + linePoints[1][(i << 1) + 1]);
						}
						
						ctx.drawLine(rayBox[0], rayBox[1], rayBox[2], rayBox[3]);

						// The player is hit for 1 when the beam crosses either diagonal of the
						// player's body box, shifted to screen space like rayBox.
						player.fillBox(0, tmpBox2);
						boolean hitsDiagonal = GfxUtil.lineIntersects(
							rayBox[0], rayBox[1],
							rayBox[2], rayBox[3],
							tmpBox2[0] - GameCanvas.cameraX, tmpBox2[1] - GameCanvas.cameraY,
							tmpBox2[2] - GameCanvas.cameraX, tmpBox2[3] - GameCanvas.cameraY);
						
						boolean hitsAntiDiagonal = GfxUtil.lineIntersects(
							rayBox[0], rayBox[1],
							rayBox[2], rayBox[3],
							tmpBox2[2] - GameCanvas.cameraX, tmpBox2[1] - GameCanvas.cameraY,
							tmpBox2[0] - GameCanvas.cameraX, tmpBox2[3] - GameCanvas.cameraY);
						
						if (hitsDiagonal || hitsAntiDiagonal) {
							player.hit = true;
							player.damage = 1;
						}
					}
				}
	
				if (kind == 999) {
					ctx.setClip(0, 0, 240, 320);	
					// Vehicle kind 999 also draws GameCanvas.bossBottom in screen space, with its
					// bottom-right corner at the right end of plane 2 (width in tiles times 16)
					// and y 224.
					int bx = GameCanvas.planeWidth[2] << 4;
					int by = 224 - GameCanvas.cameraY;
					bx = bx - GameCanvas.cameraX;
					ctx.drawImage(GameCanvas.bossBottom, bx, by, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			
			// 渲染完成后才推进帧
			if ((GameCanvas.state == 105 || GameCanvas.state == 15 || GameCanvas.state == 30 || GameCanvas.state == 4 || GameCanvas.dialogActive) && !frameHeld) {
				// Frames advance only after painting, only in the listed canvas states or while a
				// dialog is open, and not while frameHeld is set.
				advanceFrame();
			}
		} catch (Exception ex) {
		}
	}
	
	/** 移动，检测碰撞 */
	private void applyMovement() {
		// Moves by velocity through the tile map. Acceleration is added first and fall speed is
		// capped at 20 pixels per tick. groundState then chooses between per-pixel air movement
		// and walking along the terrain, and the results go to collisionFlags.
		if ((this.actionFlags & 0x80) != 0) {
			return;
		}
		
		this.fillBox(0, Actor.tmpBox);
		
		this.velX += this.accelX;
		this.velY += this.accelY;
		
		if (this.velY > (20 << 8)) {
			this.velY = 20 << 8;
		}
		
		this.collisionFlags = 0;
		
		// 状态切换，每个状态最多访问一次
		int stopMask = 0;
		// stopMask holds one bit per groundState value visited, so the switch runs at most once
		// per value and the loop ends.
		while ((stopMask & (1 << this.groundState)) == 0) {
			stopMask |= (1 << this.groundState);
			
			switch (this.groundState) {
			case 2:
				if (this.velY < 0) {
					this.groundState = 1;
					break;
				}
				if (!onGround()) {
					this.groundState = 1;
				}
				break;
			default:
				break;
			}
		}
		
		movement:
		switch (this.groundState) {
		case 1: { // 空中：按速度比例逐像素移动
			// Air movement steps one pixel at a time, interleaving x and y by their ratio. With 3
			// pixels across and 1 down (countX 3, countY 1) the order is x, x, y, x. Sub-pixel
			// remainders are dropped, so velX 384 moves 1 pixel.
			int stepsX = velX >> 8;
			int stepsY = velY >> 8;
			int dirX = stepsX < 0 ? -1 : 1;
			int dirY = stepsY < 0 ? -1 : 1;
			int countX = stepsX * dirX;
			int countY = stepsY * dirY;
			
			// A zero axis gets count 1 and direction 0, so the ratio math still ends and that axis
			// doesn't move.
			if (countX == 0) {
				countX = 1;
				dirX = 0;
			}
			if (countY == 0) {
				countY = 1;
				dirY = 0;
			}
			
			int progressX = 0;
			int progressY = 0;
			boolean blockedX = false;
			while (true) {
				if (progressX >= countX * countY) {
					break;
				}
				if (progressX + countY < progressY + countX) {
					progressX += countY;
					// Once x is blocked it stays blocked for the rest of this move, but y keeps
					// stepping.
					if (blockedX || blockedBy(dirX)) {
						collisionFlags |= dirX > 0 ? 4 : 8;
						blockedX = true;
						continue;
					}
					posX += dirX << 8;
				} else {
					progressY += countX;
					// Moving up into a ceiling stops the rise and ends the move.
					if (dirY < 0 && hitsCeiling()) {
						velY = 0;
						break;
					}
					posY += dirY << 8;
				}
				// Landing stops the move and switches to the ground state.
				if (dirY >= 0 && onGround()) {
					groundState = 2;
					collisionFlags |= 0x11;
					break;
				}
			}
			break;
		}

		case 2:
		case 6:
		case 7: { // 地面：沿地形行走
			// On the ground with no horizontal speed, only the ground flags are refreshed.
			if (velX == 0) {
				if (onGround()) {
					collisionFlags |= 0x11;
				}
				break;
			}
			
			int startX = posX >> 8;
			int startY = posY >> 8;
			// endX is startX plus velX in whole pixels. The walk goes one pixel at a time, and
			// stepTile chooses the new y so the actor follows slopes.
			int endX = startX + (velX << 8 >> 16);
			int x = startX;
			int y = startY;
			int dir = startX < endX ? 1 : -1;
			
			// Ground flags are set before walking, so they stay even if a wall or ceiling ends the
			// walk.
			collisionFlags |= 0x11;
			
			while (x != endX) {
				if (blockedBy(dir)) {
					collisionFlags |= dir > 0 ? 4 : 8;
					break movement;
				}

				x += dir;
				
				int newY = stepTile(x - dir, y, x, false, (moveFlags & 2) != 0);
				if (hitsCeiling()) {
					collisionFlags |= 0x20;
					break movement;
				}
				posX += dir << 8;
				posY += newY - y << 8;
				y = newY;
			}
							
			if (x == endX) {
				collisionFlags |= 0x10;
			}
			
			do {
				if (x == endX) {
					break movement;
				}
				if (blockedBy(dir)) {
					collisionFlags |= dir > 0 ? 4 : 8;
				}
				x += dir;
				posX += dir;
			} while (!hitsCeiling());
			collisionFlags |= 0x20;
			break;
		}
		default:
			break;
		}
			
		// 实心角色把主角推开
		if (this != player && spawnId > 0 && (GameCanvas.actorFlags[spawnId] & 0x80) != 0 || this.kind == 81) {
			fillBox(0, tmpBox);
			player.fillBox(0, tmpBox2);
			
			// Solid actors (actorFlags 0x80, or any stack boss segment) push the player out
			// sideways when the two body boxes overlap horizontally, with no vertical test.
			// Example: a player box right edge at 105 over this box's left edge at 100, with the
			// player to the left, moves the player 5 pixels left.
			if (tmpBox2[2] > tmpBox[0] && tmpBox2[0] < tmpBox[2]) {
				int playerX = player.posX >> 8;
				
				if (playerX < (posX >> 8)) {
					playerX -= tmpBox2[2] - tmpBox[0];
					player.posX = playerX << 8;
				} else if (playerX > posX >> 8) {
					playerX += tmpBox[2] - tmpBox2[0];
					player.posX = playerX << 8;
				}
			}
		}
		
		// 防止主角跑出场景
		if (this == player && (GameCanvas.levelIndex == 8 || GameCanvas.levelIndex == 11 || 
			 GameCanvas.levelIndex == 14 || GameCanvas.levelIndex == 17) && 
			posX > (140 << 8)) {
			// Some levels cap the player at x 140 or 175 pixels.
			posX = (140 << 8);
		}
		if (this == player && (GameCanvas.levelIndex == 1 || GameCanvas.levelIndex == 20 || 
			 GameCanvas.levelIndex == 23) && posX > (175 << 8)) {
			posX = (175 << 8);
		}
	}
	
	/**
	 * 计算tile内某列的地面高度
	 * @param tileData Tile数据
	 * @param offsetInTile tile内偏移 (0-15)
	 * @param hitType 为2时不做斜面替换
	 * @return 高度值
	 */
	private int groundHeight(int tileData, int offsetInTile, int hitType) {
		// Height of the ground surface in one tile column, measured from the tile top; an empty
		// tile (-1) gives 16. Platform slopes 4 to 6 count as solid slopes 7 to 9 unless moveFlags
		// has 2, and with hitType 2 they aren't converted.
		int tileType = tileData & 0x7F;
		
		if ((tileType == 0x07 || tileType == 0x08 || tileType == 0x09) &&
			(tileData & 0x40) != 0) {
			return 0;
		}
		
		if (hitType != 2 && (tileType == 0x04 || tileType == 0x05 || tileType == 0x06) &&
				   (tileData & 0x40) != 0) {
			return 0;
		}
		
		// 空Tile
		if (tileData == -1) {
			return 16;
		}
		
		if (hitType != 2) {
			if ((moveFlags & 2) != 0) {
				tileData = -1;
			} else {
				// 平台斜面换成对应的实心斜面
				tileType = tileData & 0x0F;
				switch (tileType) {
					case 0x04: tileData = (tileData & 0xF0) | 0x07; break;
					case 0x05: tileData = (tileData & 0xF0) | 0x08; break;
					case 0x06: tileData = (tileData & 0xF0) | 0x09; break;
					default: break;
				}
			}
		}
		
		tileType = tileData & 0x0F;
		switch (tileType) {
			case 0x07:
				if ((tileData & 0x80) != 0) {
					offsetInTile = 15 - offsetInTile; // X翻转
				}
				// Type 7 rises one pixel per column: offset 10 gives 10, or 5 when flag 0x80
				// mirrors it.
				return (offsetInTile << 4) / 16;
				
			case 0x08:
				if ((tileData & 0x80) != 0) {
					offsetInTile = 15 - offsetInTile;
				}
				// Type 8 is the lower half slope, so offset 10 gives 5; type 9 is the upper half
				// from 8 up, so offset 10 gives 13.
				return ((offsetInTile << 4) / 16) / 2;
				
			case 0x09:
				if ((tileData & 0x80) != 0) {
					offsetInTile = 15 - offsetInTile;
				}
				return (((offsetInTile << 4) / 16) + 16) / 2;
				
			default:
				return 0;
		}
	}

	/**
	 * 检测点与Tile碰撞
	 * @param tileData 碰撞数据
	 * @param x tile内X坐标 (0-15)
	 * @param y tile内Y坐标 (0-15)
	 * @param flyFlag 为true时忽略平台类tile（类型0,4,5,6）
	 * @return 碰撞类型 (0=无碰撞, 1=平台, 2=实心)
	 */
	private static int tileBlock(int tileData, int x, int y, boolean flyFlag) {
		// Collision class of pixel (x, y) inside a tile: 0 free, 1 platform, 2 solid. Flag 0x80
		// mirrors x and, for solid slopes, 0x40 mirrors y.
		if (tileData == -1) {
			return 0;
		}
		
		// flyFlag makes platforms and platform slopes pass-through; movers with moveFlags 2 pass
		// it as true.
		if (flyFlag) {
			int type = tileData & 0x7F;
			if (type == 0x00 || type == 0x04 || type == 0x05 || type == 0x06) {
				tileData = -1;
			}
		}
		
		if ((tileData & 0x7F) == 0x04 || (tileData & 0x7F) == 0x05 || (tileData & 0x7F) == 0x06) {
			if ((tileData & 0x40) != 0) {
				return (y == 0) ? 1 : 0;
			}
		}
		
		int type = (tileData & 0x0F);
		
		switch (type) {
			case 0x00: // 平台
				// A plain platform only blocks its top row.
				return (y == 0) ? 1 : 0;
				
			case 0x04:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				// Platform slopes count only the pixels on the slope line: type 4 at x 5 blocks
				// only y 5, and type 5 blocks x equal to 2y or 2y + 1.
				return (y << 4) / 16 == x ? 1 : 0;
				
			case 0x05:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				return ((((y << 4) / 16) << 1) + 1 == x || (((y << 4) / 16) << 1) == x) ? 1 : 0;
				
			case 0x06:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				return (((y << 4) << 1) / 16 + 1 == x + 16 || ((y << 4) << 1) / 16 == x + 16) ? 1 : 0;
				
			case 0x07:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				if ((tileData & 0x40) != 0) {
					y = 15 - y;
				}
				// Solid slopes block everything on and below the line, so type 7 at x 5 is solid
				// for y 5 and below.
				return ((y << 4) / 16 >= x) ? 2 : 0;
				
			case 0x08:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				if ((tileData & 0x40) != 0) {
					y = 15 - y;
				}
				// Type 8 is solid where 2y + 1 >= x, and type 9 where 2y + 1 >= x + 16, so at x 0
				// type 9 is solid from row 8 down.
				return (((y << 4) / 16) << 1) + 1 >= x ? 2 : 0;
				
			case 0x09:
				if ((tileData & 0x80) != 0) {
					x = 15 - x;
				}
				if ((tileData & 0x40) != 0) {
					y = 15 - y;
				}
				return (((y << 4) << 1) / 16 + 1 >= x + 16) ? 2 : 0;
				
			case 0x0A: // 实心
				return 2;
				
			default:
				return 0;
		}
	}
	
	/** 从fromX走到toX后的地面Y；不允许大落差时保持原Y */
	private int stepTile(int fromX, int y, int toX, boolean anyHeight, boolean passThrough) {
		// New ground y after stepping one pixel from fromX to toX at height y, in pixels. Near a
		// tile's top (y % 16 below 2), a slope above with height over 14 lifts y into it; on a
		// tile's bottom row with an empty tile below, y stays. Otherwise y moves to the new
		// column's surface height, and a change of 2 or more is refused unless anyHeight is set.
		// Example: y 37 stepping onto a type 7 column at offset 6 gives 32 + 6 = 38, a 1 pixel
		// drop, which is accepted.
		if (fromX == toX) {
			return y;
		}
		
		int hitType = tileAt(fromX, y, passThrough);
		if (y % 16 < 2) {
			int above = GameCanvas.getTile(toX / 16, y / 16 - 1); 
			if ((above & 0x7F) == 0x07 || (above & 0x7F) == 0x09 || !passThrough && ((above & 0x7F) == 0x04 || (above & 0x7F) == 0x06)) {
				int aboveHeight = groundHeight(above, toX % 16, hitType);
				if (aboveHeight > 14) {
					return y - 16 + aboveHeight;
				}
			}
		}
		if (y % 16 > 14 && GameCanvas.getTile(toX / 16, y / 16 + 1) == -1) {
			return y;
		}
		int height = groundHeight(GameCanvas.getTile(toX / 16, y / 16), toX % 16, hitType);
		int newY = y - y % 16 + height;
		if (!anyHeight && (newY - y >= 2 || y - newY >= 2)) {
			return y;
		}
		return newY;
	}

	private boolean canStepTile(int tileX, int tileY, int direction) {
		// Tells whether walking off tile (tileX, tileY) in direction keeps the ground within 1
		// pixel, starting from the tile's edge column at its surface height. Slopes that continue
		// into the next tile pass, while steps and walls fail.
		int tile = GameCanvas.getTile(tileX, tileY);
		int startX = (tileX << 4) + (direction > 0 ? 15 : 0);
		int startY = (tileY << 4) + groundHeight(tile, startX % 16, 1);
		
		int endY = stepTile(startX, startY, startX + direction, true, (moveFlags & 2) != 0);
		
		return endY - startY < 2 && startY - endY < 2;
	}
	
	// 判断前方是否有障碍物
	private boolean blockedBy(int direction) {
		if (direction == 0) {
			return false;
		}
		
		fillBox(0, tmpBox);
		
		// Scans the leading edge column of the body box from top to bottom. A solid pixel blocks
		// unless it lies in the actor's own tile column or canStepTile says that tile joins
		// smoothly back toward the actor, which lets slopes act as floor.
		short edgeX = direction < 0 ? tmpBox[0] : tmpBox[2];
		short top = tmpBox[1];
		short bottom = tmpBox[3];
		
		for (int y = top; y < bottom; y++) {			
			int block = tileBlock(GameCanvas.getTile(edgeX / 16, y / 16), edgeX % 16, y % 16, (moveFlags & 2) != 0);
			if (block == 2) {
				return edgeX / 16 != (posX >> 8) / 16 && !canStepTile(edgeX / 16, y / 16, -direction);
			}
		}
		return false;
	}
	
	// 判断脚下是否有地面
	private boolean onGround() {
		// Ground check: first the pixel at the origin, then the feet row across the box without
		// its edge pixels. A foot pixel in another tile column counts only when that tile doesn't
		// join smoothly toward the actor.
		int tile = tileAt(posX >> 8, posY >> 8, (moveFlags & 2) != 0);
		if (tile != 0) {
			return true;
		}
		
		fillBox(0, tmpBox);
		int startX = tmpBox[0] + 1;
		int endX = tmpBox[2] - 1;
		short footY = tmpBox[3];
		
		for (int x = startX; x <= endX; x++) {
			int block = tileBlock(GameCanvas.getTile(x / 16, footY / 16), x % 16, footY % 16, (moveFlags & 2) != 0);
			
			if (block != 0 && x / 16 != ((posX >> 8) / 16)
					&& !canStepTile(x / 16, footY / 16, x > (posX >> 8) ? -1 : 1)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hitsCeiling() {
		// Reads tmpBox without refilling it, so it tests whatever box the last fillBox left there.
		// applyMovement calls it after blockedBy or onGround, which refill tmpBox at the current
		// position.
		int startX = tmpBox[0] + 1;
		int endX = tmpBox[2] - 1;
		short headY = tmpBox[1];
		
		for (int x = startX; x <= endX; x++) {
			if (tileBlock(GameCanvas.getTile(x / 16, headY / 16), x % 16, headY % 16, (moveFlags & 2) != 0) == 2)
				return true;
		}
		return false;
	}
	
	private static int tileAt(int x, int y, boolean passThrough) {
		return tileBlock(GameCanvas.getTile(x / 16, y / 16), x % 16, y % 16, passThrough);
	}
	
	private void applyEdgeState(int entry) {
		// Entries 98 and 99 redirect to nextState. The group sets edge, actionFlags, the action
		// and the next group, in that order, because setAction reads actionFlags.
		if (entry == 99 || entry == 98) {
			entry = this.nextState;
		}
		this.edge = stateTable[entry << 2];
		this.actionFlags = stateTable[(entry << 2) + 3];
		this.setAction(stateTable[(entry << 2) + 1]);
		this.nextState = stateTable[(entry << 2) + 2];
		this.actionTime = 0;
		pending = false;
	}
	
	private void floatAround() {
		// Floats on a sine around baseY from GfxUtil.sineWave while drifting 3 pixels (0x300) left
		// per tick. waveOffset runs from 0 to 255 in steps of 3 and then wraps to 0.
		posY = this.baseY + GfxUtil.sineWave(5 * 1024, this.waveOffset);
		posX -= 0x300;
		this.waveOffset += 3;
		
		if (this.waveOffset >= 256) {
			this.waveOffset = 0;
		}
	}
	
	private void fly() {
		// Moves 4 pixels left per tick without tile collision and frees itself once 10 pixels past
		// the view.
		velX = 0x400;
		posX -= velX;
		
		if (isOffScreen(10, 0)) {
			GameCanvas.deactivateActor(index);
			GameCanvas.actorFlags[spawnId] |= 0x400;
		}
	}
	
	private void guard() {
		// Driven by player contact. While touching, the action steps 0 to 1 to 2 and holds at 2,
		// and 3 returns to 1. Without contact it steps 2 to 3 to 0, and 1 goes to 3. Actions 1 and
		// 3 move on only when their animation ends.
		fillBox(0, tmpBox);
		player.fillBox(0, tmpBox2);
	
		if (GameCanvas.intersects(tmpBox, tmpBox2)) {
			switch (action) {
				case 0:
					setAction(1);
					return;
				case 1:
					if (frameEnded) {
						setAction(2);
						return;
					}
					break;
				case 2:
					return;
				case 3:
					if (frameEnded)
						setAction(1);
					break;
				default:
					return;
			}
		} else {
			switch (action) {
				case 0:
					return;
				case 1:
					if (frameEnded) {
						setAction(3);
						return;
					}
					break;
				case 2:
					setAction(3);
					return;
				case 3:
					if (frameEnded)
						setAction(0);
					break;
				default:
					return;
			}
		}
	}
	
	/** 获取当前朝向的按键 */
	private int facingKey() {
		return facingLeft ? 4 : 8;
	}
	
	private boolean checkFall() {
		// Turns a grounded state into a fall: state 2 with action 4 and subState 10, which the
		// jump state treats as already falling.
		if (groundState == 1) {
			state = 2;
			setAction(4);
			subState = 10;
			return true;
		}
		return false;
	}
	
	private void spawnMuzzleEffect() {
		// Spawns a kind 90 muzzle effect on every 7th call while a shot is allowed, 23 to 32
		// pixels forward.
		if (spawnTick++ % 7 == 0 && canAttack()) {
			spawnAt(90, 0, false, 
				facingLeft ? (-(GameCanvas
						.randomInt(23, 32) << 8) ) : (GameCanvas
						.randomInt(23, 32) << 8), -(GameCanvas
						.randomInt(25, 20) << 8));
		}
	}	
	
	/** 发动攻击 */
	private void spawnAttackActions(int offsetX, int offsetY) {
		// Creates the actors listed for attackId at the top-left corner of the current attack box,
		// plus offsetX and offsetY. Nothing happens on frames without an attack box, for the
		// hero's action 49, when the hero may not shoot, or for id -1.
		if (this == Actor.player && action == 49) {
			return;
		}
		
		fillBox(1, tmpBox);
		if (tmpBox[0] == tmpBox[2]) {
			return;
		}
		
		if (this == Actor.player && !Actor.canAttack()) {
			return;
		}
		
		if (attackId == -1) {
			return;
		}
		
		// spareCounter counts hero shots other than id 11 down and restarts at 9.
		if (this == Actor.player && attackId != 11 && --GameCanvas.spareCounter == 0) {
			GameCanvas.spareCounter = 9;
		}
		
		for (int k = 0; k < attackTable[attackId].length; k++) {
			int newKind = attackTable[attackId][k][0];
			int newAction = attackTable[attackId][k][1];
			
			// From vehicle kind 999, the hero's ids 0, 1, 2, 40 and 41 use actions 13, 15, 14, 18
			// and 19.
			if (this == Actor.player && kind == 999) {
				if (attackId == 0) newAction = 13;
				if (attackId == 1) newAction = 15;
				if (attackId == 2) newAction = 14;
				if (attackId == 40) newAction = 18;
				if (attackId == 41) newAction = 19;
			}
			
			// Hero variants shift those actions by five per heroIndex, so for heroIndex 2, id 1
			// uses action 21 + 5 = 26.
			if (this == Actor.player && GameCanvas.heroIndex > 0) {
				if (attackId == 0) newAction = 20 + (GameCanvas.heroIndex - 1) * 5;
				if (attackId == 1) newAction = 21 + (GameCanvas.heroIndex - 1) * 5;
				if (attackId == 2) newAction = 22 + (GameCanvas.heroIndex - 1) * 5;
				if (attackId == 40) newAction = 23 + (GameCanvas.heroIndex - 1) * 5;
				if (attackId == 41) newAction = 24 + (GameCanvas.heroIndex - 1) * 5;
			}
			
			Actor shot = create(newKind, newAction, 
				(tmpBox[0] << 8) + offsetX, (tmpBox[1] << 8) + offsetY, facingLeft);
			
			// Table speeds are mirrored by facing; a row velX of 20 << 8 facing left gives -5120.
			shot.velX = attackTable[attackId][k][2] * (facingLeft ? -1 : 1);
			shot.velY = attackTable[attackId][k][3];
			shot.accelX = attackTable[attackId][k][4] * (facingLeft ? -1 : 1);
			shot.accelY = attackTable[attackId][k][5];
			shot.flightTicks = 0;
			shot.depth = 20;
			
			// 消耗弹药
			if ((attackId >= 25 && attackId <= 28) || (attackId >= 30 && attackId <= 33)) {
				// Ammo per weapon: ids 25 and 30 spend weaponAmmo[2], 26 and 31 spend [6], 27 and
				// 32 spend [4]. Each counted shot also raises activeShots.
				if (attackId == 25 || attackId == 30) {
					Actor.weaponAmmo[2]--;
				}
				if (attackId == 26 || attackId == 31) {
					Actor.weaponAmmo[6]--;
				}
				if (attackId == 27 || attackId == 32) {
					Actor.weaponAmmo[4]--;
				}
				if (attackId == 28 || attackId == 33) {
					Actor.weaponAmmo[8] = Actor.weaponAmmo[8];
				}
				activeShots++;
			}
			
			// Aimed ids set speed from the gap to the player so the shot covers it in a fixed
			// number of ticks: id 12 divides by 15, ids 34 and 35 by 21, ids 8, 20 and 39 by 18,
			// and id 10 by 23. Example: 180 pixels with id 8 gives 46080 / 18 = 2560, or 10 pixels
			// per tick.
			if (attackId == 12) {
				shot.velX = (player.posX - (tmpBox[0] << 8)) / 15; 
			}
			
			if (attackId == 7) {
				if (GameCanvas.state == 23 && 
					SmsPurchaseScreen.canPay(2)) {
					GameCanvas.engine.chooseLevel((byte) 2); 
					GameCanvas.changeState(32); 
				}

				if (!SmsPurchaseScreen.isPaid(2)) {
					Actor.ammo = Actor.ammo;
				} else {
					Actor.ammo--;
				}
			}
			
			if (attackId != 8 && attackId != 20 && attackId != 39) {
				if (attackId == 10) {
					shot.velX = GameCanvas.absValue(player.posX - (tmpBox[0] << 8)) / 23;
					shot.velX *= facingLeft ? -1 : 1;
				} else if (attackId == 9) {
					// Id 9 takes one movement step straight away.
					shot.applyMovement();
				} else if (attackId == 11) {
					shot.velX = -GameCanvas.randomInt(512, 1024) * (facingLeft ? -1 : 1);
					shot.velY = -GameCanvas.randomInt(1024, 1536);
				} else if (attackId == 17) {
					// Id 17 picks a random x speed between -6 and 6 pixels and sets an opposite
					// acceleration of a sixth of it per tick. Id 11 throws backward and upward at
					// random speeds, id 24 also spawns effect 16, and id 36 flips the shot to face
					// left.
					shot.velX = GameCanvas.randomInt(0, 12 << 8);
					shot.velX -= 6 << 8;
					shot.accelX = -shot.velX / 6;
				} else if (attackId == 24) {
					create(9, 16, tmpBox[0] << 8, tmpBox[1] << 8, facingLeft);
				} else if (attackId != 34 && attackId != 35) {
					if (attackId == 36) {
						shot.facingLeft = true;
						shot.velX = -shot.velX;
					}
				} else {
					shot.velX = (player.posX - (tmpBox[0] << 8)) / 21;
				}
			} else {
				shot.velX = GameCanvas.absValue(player.posX - (tmpBox[0] << 8)) / 18;
				shot.velX *= facingLeft ? -1 : 1;
			}
			
			if (attackId == 25 || attackId == 30) {
				spawnMuzzleEffect();    
			} else if (attackId == 26 || attackId == 31) {
				spawnMuzzleEffect(); 
			} else if (attackId == 27 || attackId == 32) {
				spawnMuzzleEffect(); 
			} else if (attackId == 0 || attackId == 1 || attackId == 2) {
				spawnMuzzleEffect(); 
			}
			
			// A seventh value in the row is a sound id.
			if (attackTable[attackId][k].length > 6) {
				SoundManager.playSfx(attackTable[attackId][k][6]);
			}
		}
		
		// Kinds 12, 14 and 15 also spawn effect 9 at the attack point on each call.
		if (kind == 15 || kind == 12 || kind == 14) {
			create(9, 9, tmpBox[0] << 8, tmpBox[1] << 8, facingLeft);
		}
	}
	
	private static boolean canAttack() {
		// True while fewer hero shots exist than the weapon's limit and the weapon has ammo.
		// Example: weapon 1 allows weaponAmmo[3] = 1 shot at a time.
		if (activeShots < Actor.weaponAmmo[1 + (Actor.weaponIndex << 1)] && 
			Actor.weaponAmmo[Actor.weaponIndex << 1] > 0) { 
			return true;
		} else {
			return false;
		}
	}
	
	/** 检查跳跃输入 */
	private boolean handleJumpInput() {
		// Jump inputs: mask 1 jumps straight up (action 3) or forward (action 5) depending on
		// velX; masks 32 and 128 jump forward to the left or right.
		if (GameCanvas.isPressed(1)) { //上
			state = 2;
			if (velX == 0) {
				setAction(3);
			} else {
				setAction(5);
			}
			subState = 0;
			return true;
		} else if (GameCanvas.isPressed(32)) {
			state = 2;
			facingLeft = true;
			setAction(5);
			subState = 0;
			return true;
		} else if (GameCanvas.isPressed(128)) {
			state = 2;
			facingLeft = false;
			setAction(5);
			subState = 0;
			return true;
		}
		return false;
	}
	
	private boolean handleDownInput() {
		// Mask 2 starts the crouch (state 10, action 20).
		if (GameCanvas.isPressed(2)) {
			state = 10;
			setAction(20);
			return true;			
		}
		return false;
	}
	
	/** 切换到下一个可用武器 */
	private void handleWeaponSwitch() {
		// Mask 16 cycles weapons, skipping any that are locked or empty; it does nothing in
		// vehicle kind 999.
		if (GameCanvas.isPressed(16) && kind != 999) {
			if (++weaponIndex >= 5)
				weaponIndex = 0;
			while (!weaponUnlocked[weaponIndex] || weaponAmmo[weaponIndex << 1] <= 0) {
				if (++weaponIndex >= 5)
					weaponIndex = 0;
			}
		}
	}
	
	/** 主角穿过出入口，移动到目标位置 */
	private void enterDoor() {
		// Moves the player through this door to the door in spawn slot params[0], activating that
		// door if needed. A free-standing exit (edge -1) places the player at the exit, 8 pixels
		// inside for actions 2 and 3; edge doors use the position of that edge's holder, 8 pixels
		// inside for edges 0 and 2.
		int exitSlot = GameCanvas.findActorSlot(params[0]);
		Actor exitDoor;
		
		if (exitSlot == -1) {
			exitDoor = GameCanvas.activateActor(params[0], true);
		} else {
			exitDoor = GameCanvas.actors[exitSlot];
			Actor.edgeHolders[exitDoor.edge] = exitDoor;
		}
		
		if (exitDoor.edge == -1) {
			Actor.player.posX = exitDoor.posX;
			if (exitDoor.action == 2) {
				Actor.player.posX += 8 << 8;
			} else if (exitDoor.action == 3) {
				Actor.player.posX -= 8 << 8;
			}
			Actor.player.posY = exitDoor.posY;
		} else {
			Actor.player.posX = Actor.edgeHolders[exitDoor.edge].posX;
			Actor.player.posY = Actor.edgeHolders[exitDoor.edge].posY;
			if (exitDoor.edge == 0)
				Actor.player.posX += 8 << 8;
			else if (exitDoor.edge == 2)
				Actor.player.posX -= 8 << 8;
		}
		
		// Then clears the room: runtime actors are freed and, while this door's action is 2 to 5,
		// so are the other doors. The next slot is read before each actor is freed.
		int slot = GameCanvas.activeHead;
		while (slot >= 0) {
			Actor other = GameCanvas.actors[slot];
			slot = GameCanvas.nextActor[slot];
			if (other.spawnId < 0) {
				GameCanvas.deactivateActor(other.index);
				other.remove();
				continue;
			}
			
			if (other.kind == 11 && action >= 2 && action <= 5 && exitDoor != other) {
				GameCanvas.deactivateActor(other.index);
				other.remove();
			}
		}
		
		// Clears actorFlags 0x10 for every spawn except 38, sets clearPending so no actor updates
		// until the canvas handles the change, and forgets every edge holder except the exit's.
		for (int k = 1; k < GameCanvas.actorTypeCount; k++) {
			if (k != 38) {
				GameCanvas.actorFlags[k] &= ~0x10;
			}
		}
		GameCanvas.clearPending = true;
		Actor.player.actionTime = 0; 
		for (int k = 0; k < Actor.edgeHolders.length; k++) {
			if (k != exitDoor.edge)
				Actor.edgeHolders[k] = null;
		}
		GameCanvas.updateCamera(false);
	}

	private int pickAttackAction() {
		// Picks an aim action from the player's offset. 48 pixels (12 << 10) or more above, and at
		// least as far up as across, gives 13; that far below gives 15 when steep and 14
		// otherwise; anything else gives 12. Example: the player 60 pixels up and 30 across gives
		// 13.
		if (posY - player.posY >= (12 << 10) && posY - player.posY >= GameCanvas.absValue(posX - player.posX)) {
			return 13;
		} else if (player.posY - posY >= (12 << 10)) {
			if (player.posY - posY >= GameCanvas.absValue(posX - player.posX))
				return 15;
			else 
				return 14;
		}
		return 12;
	}

	private void faceTarget(boolean f) {
		// Turns toward the player and negates velX when the facing changes, so motion follows the
		// new facing.
		if (player.posX > posX) {
			if (facingLeft) velX = -(velX);
			facingLeft = false;
		} else {
			if (!facingLeft) velX = -(velX);
			facingLeft = true;
		}
	}

	private void updateRobot() {
		// Robot enemies (kinds 21 to 23): a hero in the vehicle within 36 by 16 pixels in front of
		// a robot sets enemyInReach, then hits, flashing and a phase cycle follow, ending in a
		// burst on death.
		if (player.kind == 999 &&
				GameCanvas.absValue(posX - player.posX >> 8) <= 36 &&
				GameCanvas.absValue(posY - player.posY >> 8) <= 16 && robotPhase != 4 &&
				player.isFacing(this))
			player.enemyInReach = true;

		if (hit) {
			stats[0] -= damage;
			hit = false;
			if (stats[0] <= 0) {
				hitRecover = 8;
				setAction(3);
				robotPhase = 4;
			} else {
				hitRecover = 2;
			} 
			GameCanvas.totalScore += 100;
			spawnHitEffect(damage);
		}

		// 受击闪烁
		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else 
			animFrame = 0;

		switch (robotPhase) {
			case -1:
				if (frameEnded) {
					// Phase choice by signed gap posX - player.posX: above 160 pixels (40 << 10)
					// uses action 1, below 48 pixels uses action 2 (which includes the player
					// being to the right), and otherwise the robot fires at once with action 4.
					if (posX - player.posX > (40 << 10)) {
						setAction(1);
						robotPhase = 1;
					} else if (posX - player.posX < (12 << 10)) {
						setAction(2);
						robotPhase = 2;
					} else {
						setAction(4);
						robotPhase = 3;
					}
				}
				break;

			case 1:
				if (frameEnded && isFacing(player)) {
					setAction(4);
					robotPhase = 3;
				}
				break;

			case 2:
				if (frameEnded && isFacing(player)) {
					setAction(4);
					robotPhase = 3;
				}
				break;

			case 3:
				if (frameEnded) {
					setAction(0);
					robotPhase = -1;
				}
				// The fire id depends on kind: 21 gives 19, 22 gives 20 and 23 gives 21.
				attackId = 19 + kind - 21;
				spawnAttackActions(0, 0);
				break;

			case 4: // 死亡
				if (frameEnded) {
					GameCanvas.deactivateActor(index);
					GameCanvas.actorFlags[spawnId] |= 0x400;
					GameCanvas.scoreParts[2]++;
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);
				}
				break;
			default:
				break;
		}

		applyMovement();
	}

	private void updateGunship() {
		if (hit) {
			stats[0] -= damage;
			hit = false;
			if (stats[0] <= 0) {
				hitRecover = 8;
				setAction(5);
				gunshipPhase = 2;
			} else {
				hitRecover = 2;
			}
			GameCanvas.totalScore += 100;
			spawnHitEffect(damage);
		}

		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else 
			animFrame = 0;

		switch (gunshipPhase) {
			case -1:
				if (frameEnded) {
					setAction(2);
					gunshipPhase = 0;
					// Gunship glide: brake is half the pixel gap and speed is brake << 5, aimed at
					// the player, with brake as the opposing acceleration, so it slows to a stop
					// near the player's x. Example: a 100 pixel gap gives brake 50 and speed 1600,
					// stopping after 32 ticks about 103 pixels on.
					int brake = GameCanvas.absValue(posX - player.posX) * 2 / (1 << 10);
					int speed = brake << 5;
					int dir = posX - player.posX > 0 ? -1 : 1;
					velX = speed * dir;
					accelX = brake * -dir;
				}
				break;

			case 0:
				if (frameEnded) {
					setAction(4);
					gunshipPhase = 1;
					shotCount = 0;
				}
				break;

			case 1: 
				if (frameEnded) {
					gunshipPhase = -1;
					setAction(1);
				} else if (fireMode == 1) {
					// fireMode 1 fires id 18 each tick. Other modes fire id 9 at x offsets of -64,
					// -48, -32 pixels and so on, one per shot, and 80 pixels down.
					attackId = 18;
					spawnAttackActions(0, 0);
				} else {
					attackId = 9;
					spawnAttackActions(-(16 * (4 - shotCount) << 8), 20 << 10);
					shotCount++;
				}
				break;

			case 2:
				// A gunship that has been shot down falls under applyMovement and explodes on
				// landing; in other phases it moves without tile collision.
				applyMovement();
				if (groundState == 2) {
					if (spawnId == Actor.focusSlot) {
						GameCanvas.blockRightScroll = false;
					}
					GameCanvas.deactivateActor(index);
					GameCanvas.actorFlags[spawnId] |= 0x400;
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);
					GameCanvas.scoreParts[1]++;
				}
				break;
			default:
				break;
		}

		if (gunshipPhase != 2) {
			posX += velX;
			posY += velY;
			velX += accelX;
			velY += accelY;
		}
	}

	private void updateWizard() {
		// Kinds 37 and 38 play action 1 once a moving player touches them, then return to action 0
		// when it ends.
		if (action == 0) {
			player.fillBox(0, tmpBox);
			fillBox(0, tmpBox2);
			if (GameCanvas.intersects(tmpBox, tmpBox2) && (player.velX != 0 || player.velY != 0)) {
				setAction(1);
				return;
			}
		} else if (frameEnded) {
			setAction(0);
		}
	}

	private void updateTank() {
		// Tank: pauseTicks counts down each tick, and while it is above 0 only movement runs. A
		// tank stops moving right once it is past the view's right edge.
		pauseTicks--;
		if (hit) {
			stats[0] -= damage;
			hit = false;
			if (stats[0] <= 0) {
				hitRecover = 8;
				setAction(5);
				tankState = 4;
			} else {
				hitRecover = 2;
			}
			GameCanvas.totalScore += 100;
			spawnHitEffect(damage);
		}

		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else 
			animFrame = 0;

		if (pauseTicks > 0) {
			applyMovement();
			return;
		}

		if (posX > (GameCanvas.cameraX + 240) << 8 && velX > 0) {
			velX = 0;
		}

		switch (tankState) {
			case -1:
				if (frameEnded) {
					idleCount++;
					if (idleCount >= 12) {
						tankState = 0;
						anchorPosX = posX;
						setAction(1);
					}
				}
				break;

			case 0:
				if (frameEnded) {
					int playerDistance = GameCanvas.absValue(posX - player.posX);
					// backOffset is how far the tank has moved behind anchorPosX relative to its
					// facing (negative when it has moved forward). It advances while farther than
					// attackRange and less than leashRange ahead of the anchor, backs off inside
					// two thirds of the range (about 66 pixels), and otherwise fires.
					int backOffset = facingLeft ? posX - anchorPosX : anchorPosX - posX;
					if (playerDistance > attackRange && -backOffset < leashRange) { // 接近
						setAction(2);
						tankState = 1;
						break;
					}
					if (playerDistance < (attackRange << 1) / 3 && backOffset < leashRange) { // 退后
						setAction(3);
						tankState = 2;
						break;
					}
					setAction(4);
					tankState = 3;
				}
				break;

			case 1:
				if (frameEnded) {
					int playerDistance = GameCanvas.absValue(posX - player.posX);
					int backOffset = facingLeft ? posX - anchorPosX : anchorPosX - posX;
					if (playerDistance > attackRange && -backOffset < leashRange) {
						break;
					}
					setAction(4);
					tankState = 3;
				}
				break;

			case 2:
				if (frameEnded) {
					int playerDistance = GameCanvas.absValue(posX - player.posX);
					int backOffset = facingLeft ? posX - anchorPosX : anchorPosX - posX;
					if (playerDistance < (attackRange << 1) / 3 && backOffset < leashRange) {
						break;
					}
					setAction(4);
					tankState = 3;
				}
				break;

			case 3:
				// The firing state fires id 8 (kind 24) or id 10 every tick. When the action ends,
				// a coin flip returns to state 0 with a 20 tick pause.
				if (frameEnded && GameCanvas.randomInt(0, 100) < 50) {
					tankState = 0;
					pauseTicks = 20;
					setAction(1);
				}

				attackId = kind == 24 ? 8 : 10;
				if (attackId == 9) {
					spawnAttackActions(((frameCursor - 5) / 2 << 4) * (facingLeft ? -1 : 1) << 8, 0);
					attackId = 11;
					spawnAttackActions(20 << 10, -35 * (1 << 9));
					break;
				}
				spawnAttackActions(0, 0);
				break;

			case 4: // 死亡
				// Death waits for the 8-tick flash to run out, then bursts, scores, frees the tank
				// and lifts the scroll lock if it held the focus.
				if (hitRecover <= 0) {
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);
					GameCanvas.deactivateActor(index);
					GameCanvas.actorFlags[spawnId] |= 0x400;
					GameCanvas.scoreParts[2]++;

					if (spawnId == Actor.focusSlot) {
						GameCanvas.blockRightScroll = false;
					}
					return;
				}
				break;
			default:
				break;
		}

		applyMovement();
	}

	private void updateBossWithPart() {
		// Kinds 77 and 78 are followers: a hit is handed to the owner slot and they do nothing
		// else. The owner, kind 79, runs the moves chosen by nextMove: 1 and 2 walk, 3 and 5
		// attack. After a walk comes an attack; after an attack, a coin flip chooses another
		// attack or a walk (2 when left of anchorPosX, 1 otherwise).
		ageTicks++;
		if (hit) {
			// 附属部件把伤害转交给本体
			if (kind != 79) {
				GameCanvas.actors[ownerId].damage = damage;
				GameCanvas.actors[ownerId].hit = true;
				hit = false;
				return;
			}

			stats[0] -= damage;
			hit = false;
			if (stats[0] <= 0) {
				partBossState = 5;
				setAction(4);
				hitRecover = 8;
				ageTicks = 0;
			} else {
				hitRecover = 2;
			}
			GameCanvas.totalScore += 100;
			spawnHitEffect(damage);
		}

		if (kind != 79) {
			return;
		}

		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else 
			animFrame = 0;

		switch (partBossState) {
			case 0:
				if (frameEnded) {
					if (nextMove == 1) {
						partBossState = 1;
						setAction(1);
						break;
					}
					if (nextMove == 2) {
						partBossState = 2;
						setAction(2);
						break;
					}
					if (nextMove == 3) {
						partBossState = 3;
						setAction(3);
					}
					if (nextMove == 5) {
						partBossState = 3;
						setAction(5);
					}
				} 
				break;
			case 1:
			case 2:
				if (frameEnded) {
					partBossState = 0;
					setAction(0);
					nextMove = 3;
					if (partType == 1)
						nextMove = (byte) (GameCanvas.randomInt(0, 1) == 1 ? 3 : 5);
				}
				break;
			case 3:
			case 4:
				if (frameEnded) {
					partBossState = 0;
					setAction(0);
					if (GameCanvas.randomInt(0, 100) <= 50) {
						if (partType == 1)
							nextMove = (byte) (GameCanvas.randomInt(0, 1) == 1 ? 3 : 5);
						break;
					}
					if (posX < anchorPosX) {
						nextMove = 2;
						break;
					}
					nextMove = 1;
					break;
				}
				// Action 3 makes the follower fire id 12. Action 5 fans kind 84 shots from the
				// follower's attack box at 15 pixels per tick, aimed by the trig tables at
				// frameCursor / 2. Example: cursor 6 gives index 3, cos -1000 and sin 0, so velX
				// -3840 and velY 0.
				if (action == 3) {
					GameCanvas.actors[spawnedId].attackId = 12;
					GameCanvas.actors[spawnedId].spawnAttackActions(0, 0);
					break;
				}
				GameCanvas.actors[spawnedId].fillBox(1, tmpBox);
				if (tmpBox[0] != tmpBox[2] && frameCursor / 2 < cosTable.length) {
					Actor shot = create(84, 8, tmpBox[0] << 8, tmpBox[1] << 8, false);
					shot.velX = 3840 * cosTable[frameCursor / 2] / 1000;
					shot.velY = -3840 * sinTable[frameCursor / 2] / 1000;
					shot.applyMovement();
				}
				break;
			case 5: // 消失
				if (spawnId > 0) {
					fillBox(0, tmpBox);
					int width = tmpBox[2] - tmpBox[0];
					int height = tmpBox[3] - tmpBox[1];
					int offsetX = GameCanvas.randomInt(0, width) - width / 2;
					int offsetY = GameCanvas.randomInt(height, height + height / 2);
							
					// While dying, every 10th tick sprays debris at a random point within the box
					// width, 1 to 1.5 box heights above the origin.
					if (ageTicks % 10 == 0) {
						spawnDebris(offsetX << 8, -(offsetY << 8));
						spawnShards(offsetX << 8, -(offsetY << 8));
					}
				}
						
				if (frameEnded) {
					if (spawnId > 0) {
						// At the end, a level actor opens its text, both actors are freed, and the
						// score rises by 8000 or 15000 depending on part type.
						GameCanvas.textFirst = this.params[2];
						GameCanvas.textLast = this.params[3];
						GameCanvas.changeState(104);
						GameCanvas.dialogActive = true;
					}
					GameCanvas.deactivateActor(spawnedId); 
					GameCanvas.deactivateActor(index);
					GameCanvas.actorFlags[spawnId] |= 0x400; 
					    
					if (partType == 0) {
						GameCanvas.totalScore += 8000;
					} else {
						GameCanvas.totalScore += 15000;
					}
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);
					return;
				}
				break;
			default:
				break;
		}

		applyMovement();
		// 同步附属部件
		if (GameCanvas.actors[spawnedId].action != this.action) {
			// After moving, the follower copies the action, flash frame and position so the two
			// draw as one.
			GameCanvas.actors[spawnedId].setAction(this.action);
		}
		GameCanvas.actors[spawnedId].animFrame = this.animFrame;
		GameCanvas.actors[spawnedId].posX = posX;
		GameCanvas.actors[spawnedId].posY = posY;
	}

	private void updateStackBoss() {
		// Stack segments stay idle while their box bottom is above cameraY + 48, unless they are
		// already falling.
		fillBox(0, tmpBox);
		if (tmpBox[3] < GameCanvas.cameraY + 48 && fallPhase != 0) {
			return;
		}

		// Health at 0 or less starts the explosion action for the segment type; the check below
		// also catches health lost elsewhere.
		if (hit) {
			stats[0] -= damage;
			if (stats[0] <= 0) {
				fallPhase = 3;
				switch (segmentType) {
					case 0: setAction(7); break;
					case 1: setAction(12); break;
					case 2: setAction(3); break;
					default: break;
				}
			}
			hitRecover = 2;
			hit = false;
			spawnHitEffect(damage);
		}

		if (stats[0] <= 0 && fallPhase != 3) {
			fallPhase = 3;
			switch (segmentType) {
				case 0: setAction(7); break;
				case 1: setAction(12); break;
				case 2: setAction(3); break;
				default: break;
			}
		}

		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else 
			animFrame = 0;

		switch (fallPhase) {
			case 0: // 下落
				// Falling: a segment without a parent drops until its box bottom passes y 190, is
				// placed with its bottom at 190, and waits. A segment with a parent lands on the
				// parent's box top and becomes idle only once the parent is idle; while not
				// touching, it accelerates downward by 512 per tick.
				if (parentId == -1 && posY > 0) {
					posY += velY;
					velY += accelY;

					fillBox(0, tmpBox);
					if (tmpBox[3] > 190) {
						accelY = 0;
						velY = 0;
						posY = (190 << 8) - ((tmpBox[3] << 8) - posY);
						fallPhase = 1;
					}
				} else {
					posY += velY;
					velY += accelY;
					if (parentId > 0) {
						// 落在下一层上
						GameCanvas.actors[parentId].fillBox(0, tmpBox);
						fillBox(0, tmpBox2);

						if (tmpBox2[3] >= tmpBox[1]) {
							posY = (tmpBox[1] << 8) - ((tmpBox2[3] << 8) - posY);

							if (GameCanvas.actors[parentId].fallPhase == 1) {
								fallPhase = 1;
							}
							accelY = 0;
							velY = 0;
						} else {
							accelY = 512;
						}
					}
				}

				// A falling segment makes the segment resting on it fall too.
				if (childId > 0 && GameCanvas.actors[childId].fallPhase != 0) {
					GameCanvas.actors[childId].fallPhase = 0;
					GameCanvas.actors[childId].accelY = 512;
				}
				break;
			case 1: // 等待
				// waitCounter runs down, then each type starts its attack: type 0 uses action 5,
				// type 1 action 10 or 11, and type 2 action 1 or 2 at random.
				waitCounter--;
				if (waitCounter < 0) {
					if (segmentType == 0) {
						setAction(5);
						fallPhase = 2;
					} else if (segmentType == 1) {
						if (action != 9) {
							setAction(10);
						} else {
							setAction(11);
						}
						fallPhase = 2;
					} else if (segmentType == 2) {
						setAction(GameCanvas.randomInt(0, 100) > 50 ? 1 : 2);
						fallPhase = 2;
					}
				}
				break;
			case 2:
				switch (action) {
					case 2: {
						// Action 2 sparks at its attack box. When it ends it drops about ten kind
						// 84 rocks spread across the map width (plane 2 width times 16), each
						// starting 40 to 80 pixels above y 0 with up to 8 pixels of x jitter and
						// falling at 6 pixels per tick.
						fillBox(1, tmpBox);
						if (tmpBox[0] != tmpBox[2]) {
							Actor spark = create(9, 15, tmpBox[0] << 8, tmpBox[1] << 8, false);
							spark.depth = 300;
						}

						if (frameEnded) {
							setAction(0);
							fallPhase = 1;
							waitCounter = 30;

							// 全屏落下
							int tileWidth = GameCanvas.planeWidth[2] << 4;
							for (int x = 0; x < tileWidth; x += tileWidth / 10) {
								Actor rock = create(84, 6, (x << 8) + GameCanvas.randomInt(0, 1024 * 4) - 1024 * 2, -GameCanvas.randomInt(10 << 10, 20 << 10), false);
								rock.velY = 1536;
								rock.accelY = 0;
								rock.depth = 301;
							}
						}
						break;
					}

					case 5:
						if (frameEnded) {
							setAction(6);
						}
						// Attacks 34 to 37 fire every tick of actions 5, 6, 11 and 1; action 10
						// only leads into 11.
						attackId = 34;
						spawnAttackActions(0, 0);
						break;
							
					case 10:
						if (frameEnded) {
							setAction(11);
						}
						break;

					case 6:
						if (frameEnded) {
							setAction(4);
							fallPhase = 1;
							waitCounter = 30;
						}
						attackId = 35;
						spawnAttackActions(0, 0);
						break;
					case 11:
						if (frameEnded) {
							setAction(9);
							fallPhase = 1;
							waitCounter = 30;
						}
						attackId = 36;
						spawnAttackActions(0, 0);
						break;
					case 1:
						if (frameEnded) {
							setAction(0);
							fallPhase = 1;
							waitCounter = 30;
						}
						attackId = 37;
						spawnAttackActions(0, 0);
						break;
					default:
						break;
				}
				break;
			case 3: // 爆炸
				if (frameEnded) {
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);

					// 从链中移除自身
					if (childId > 0) {
						// Exploding unlinks the segment: the segment resting on it takes over its
						// parent and starts falling, and the parent's childId skips over it.
						GameCanvas.actors[childId].parentId = parentId;
						GameCanvas.actors[childId].fallPhase = 0;
						GameCanvas.actors[childId].accelY = 512;
					}

					if (parentId > 0) {
						GameCanvas.actors[parentId].childId = childId;
					}

					GameCanvas.deactivateActor(index);

					if (spawnId > 0) {
						GameCanvas.actorFlags[spawnId] |= 0x400;

						// For a level segment, params[4] of -1 ends the level (state 75 on level
						// 23, otherwise the next level with its text); any other value starts
						// scripted stage params[4], led by spawn 21. Every segment it rested on,
						// followed along parentId, is then marked hit and freed.
						if (params[4] == -1) {
							if (GameCanvas.levelIndex == 23) {
								GameCanvas.changeState(75);
							} else {
								GameCanvas.levelIndex++;
								GameCanvas.changeState(12);
								GameCanvas.textFirst = params[2];
								GameCanvas.textLast = params[3];
								GameCanvas.changeState(104);
								GameCanvas.dialogActive = true;
							}
						} else {
							GameCanvas.activeStage = params[4];
							GameCanvas.stageLinkedSlot = 21;
							GameCanvas.stageLeader = GameCanvas.actors[GameCanvas.findActorSlot(21)];
							GameCanvas.stageStep = -1;
							GameCanvas.cinematic = true;
							GameCanvas.actorFlags[spawnId] |= 0x400;
							sceneTextFirst = params[2];
							sceneTextLast = params[3];
							GameCanvas.dialogActive = true;
						}

						int next = parentId;
						while (next > 0) {
							int above = GameCanvas.actors[next].parentId;
							GameCanvas.actors[next].hit = true;
							GameCanvas.deactivateActor(next);
							next = above;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void updateBeamBoss() {
		// Beam boss with two variants chosen by bossType. Phase 0 waits out pauseTimer and then
		// picks a move: type 1 may start the beam (phase 7) on a third of rolls; otherwise a coin
		// flip chooses phase 2 followed by 5, or phase 1 followed by 3. Each attack ends back in
		// phase 0.
		ticks++;
		if (hit) {
			stats[0] -= damage;
			hit = false;
			if (stats[0] <= 0) {
				bossPhase = 10;
				setAction(bossType == 0 ? 0 : 10);
				ticks = 0;
			} else {
				hitRecover = 2;
			}
			spawnHitEffect(damage);
		}

		if (hitRecover-- > 0) 
			animFrame = animFrame == 1 ? 0 : 1;
		else if (bossPhase != 10) 
			animFrame = 0;

		switch (bossPhase) {
			case 0: // 等待
				if (pauseTimer-- <= 0) {
					if (bossType == 1 && GameCanvas.randomInt(0, 100) <= 33) { 
						setAction(17); // 射线
						bossPhase = 7;
						rayStartRoll = GameCanvas.randomInt(0, 100);
					} else if (GameCanvas.randomInt(0, 100) <= 50) {
						if (bossType == 0) {
							setAction(bossType == 0 ? 1 : 16);
							bossPhase = 2;
						} else {
							setAction(GameCanvas.randomInt(0, 100) >= 50 ? 11 : 12);
							bossPhase = 5;
						}
					} else {
						setAction(bossType == 0 ? 2 : 15);
						bossPhase = 1;
					}
				}
				break;
			case 1:
				if (frameEnded) {
					int roll = GameCanvas.randomInt(0, 100);
					int nextAction;
					if (bossType == 0) {
						nextAction = roll >= 50 ? 6 : 8;
					} else {
						nextAction = roll >= 50 ? 13 : 14;
					}
					setAction(nextAction);
					bossPhase = 3;
				}
				break;
			case 2:
				if (frameEnded) {
					int roll = GameCanvas.randomInt(0, 100);
					int nextAction;
					if (bossType == 0) {
						nextAction = roll >= 50 ? 5 : 7;
					} else {
						nextAction = roll >= 50 ? 11 : 12;
					}
					setAction(nextAction);
					bossPhase = 5;
				}
				break;
			case 3:
				if (frameEnded) {
					setAction(bossType == 0 ? 4 : 16);
					bossPhase = 8;
				}

				if (action != 6 && action != 13) {
					attackId = 17;
					spawnAttackActions(0, 0);
				} else {
					attackId = 16;
					// Actions 6 and 13 here, like 5 and 11 in phase 5, fire id 16 from 64 pixels
					// back; other actions fire id 17.
					spawnAttackActions(-(8 << 12) / 2, 0);
				}
				break;
			case 5:
				if (frameEnded) {
					if (bossType == 0) {
						setAction(3);
						bossPhase = 9;
					} else {
						setAction(10);
						bossPhase = 0;
					}
				}

				if (action != 5 && action != 11) {
					attackId = 17;
					spawnAttackActions(0, 0);
				} else {
					attackId = 16;
					spawnAttackActions(-(8 << 12) / 2, 0);
				}
				break;
			case 7: { // 射线
				if (frameEnded) {
					bossPhase = 0;
					setAction(10);
					this.raySweep = 0;
				}

				fillBox(1, tmpBox);
				
				if (tmpBox[0] - tmpBox[2] != 0) {
					// The beam sweeps 5 units per tick in aimDirection. raySweep is the slope
					// against rangeSetting (100), and it resets to 0 after a hit once it passes
					// ±90.
					this.raySweep += 5 * aimDirection;

					short startX, startY;

					// rayStartRoll above 0 starts the beam at the attack box's top-left corner; 0
					// starts it at the bottom-right.
					if (rayStartRoll > 0) {
						startX = tmpBox[0];
						startY = tmpBox[1];
					} else {
						startX = tmpBox[2];
						startY = tmpBox[3];
					}

					int slope = this.raySweep;
					int range = this.rangeSetting;

					// 逐格追踪射线直到碰到实心tile（定点数，<<12）
					int[] hitPoint = { 0, 0 };
					// Traces the ray tile by tile in <<12 fixed point (4096 per pixel) until it
					// reaches a tile of type 7 to 10. entrySide records which side the ray came in
					// through (1 top, 2 right, 3 left) so the position inside the tile is pinned
					// to that side.
					int tileX = startX / 16;
					int tileY = startY / 16;
					int entrySide = 0;
					int rayX = startX << 12;
					int rayY = startY << 12;
					while (true) {
						int cellX = rayX % ((16 << 12) + 1);
						int cellY = rayY % ((16 << 12) + 1);
						if (entrySide == 1) {
							cellY = 0;
						}
						if (entrySide == 2) {
							cellX = 16 << 12;
						}
						if (entrySide == 3) {
							cellX = 0;
						}
						tileCheck: {
							int tileType = GameCanvas.getTile(tileX, tileY) & 0xf;
							if (tileType >= 7 && tileType <= 10) {
								hitPoint[0] = rayX >> 12;
								hitPoint[1] = rayY >> 12;
								if (tileType >= 7 && tileType <= 9) {
									// 斜面：求射线与斜面的交点
									int slopeFlags = GameCanvas.planeData[2][tileY * GameCanvas.planeWidth[0] + tileX] & 0xff;
									int flipped = (slopeFlags & 0x80) != 0 ? 1 : 0;
									int rise = 0;
									if (tileType == 7) {
										if (flipped != 0) {
											rise = 2;
										} else {
											rise = -2;
										}
									}
									if (tileType == 8 || tileType == 9) {
										if (flipped != 0) {
											rise = 1;
										} else {
											rise = -1;
										}
									}
									int halfRise = (rise << 8) / 2;
									int baseHeight = 0;
									if (tileType == 7) {
										if (flipped != 0) {
											baseHeight = 0;
										} else {
											baseHeight = 16;
										}
									}
									if (tileType == 8) {
										if (flipped != 0) {
											baseHeight = 8;
										} else {
											baseHeight = 16;
										}
									}
									if (tileType == 9) {
										if (flipped != 0) {
											baseHeight = 0;
										} else {
											baseHeight = 8;
										}
									}
									int baseFixed = baseHeight << 8;
									int numerator = 4096 - (cellY >> 4) - (-range * cellX / slope >> 4);
									int crossX = ((numerator - baseFixed << 8) / (halfRise + (range << 8) / slope)) >> 8;
									int crossY = (halfRise * crossX + baseFixed) >> 8;
									if (crossX < 0 || crossX > 16 || crossY < 0 || crossY > 16) {
										break tileCheck;
									}
									hitPoint[0] += crossX - (cellX >> 12);
									hitPoint[1] += 16 - crossY - (cellY >> 12);
								}
								// The hit point becomes rayBox's end, in world pixels, which draw
								// uses.
								rayBox[0] = startX;
								rayBox[1] = startY;
								rayBox[2] = hitPoint[0];
								rayBox[3] = hitPoint[1];
								if (this.raySweep > 90) {
									this.raySweep = 0;
								}
								if (this.raySweep < -90) {
									this.raySweep = 0;
								}
								break;
							}
						}
						// Steps to the next tile edge: down into the tile below when the ray
						// reaches the bottom first, otherwise sideways into the next column in the
						// slope's direction.
						int stepX = ((16 << 12) - cellY) * slope / range;
						int stepY = (slope < 0 ? cellX : (16 << 12) - cellX) * range / slope;
						int absStepX = stepX < 0 ? -stepX : stepX;
						int absStepY = stepY < 0 ? -stepY : stepY;
						if (slope < 0 && absStepX <= cellX) {
							rayX -= absStepX;
							rayY += (16 << 12) - cellY;
							tileY++;
							entrySide = 1;
						} else if (slope > 0 && absStepX <= (16 << 12) - cellX) {
							rayX += absStepX;
							rayY += (16 << 12) - cellY;
							tileY++;
							entrySide = 1;
						}
						if (slope < 0 && absStepX > cellX) {
							rayX -= cellX;
							rayY += absStepY;
							tileX--;
							entrySide = 2;
							continue;
						}
						if (slope > 0 && absStepX > (16 << 12) - cellX) {
							rayX += (16 << 12) - cellX;
							rayY += absStepY;
							tileX++;
							entrySide = 3;
						}
					}
				}
				break;
			}
			case 8:
			case 9:
				if (frameEnded) {
					setAction(bossType == 0 ? 0 : 10); 
					bossPhase = 0;
				}
				break;
			case 10:
				if (spawnId > 0) {
					fillBox(0, tmpBox);
					int width = tmpBox[2] - tmpBox[0];
					int height = tmpBox[3] - tmpBox[1];
					int offsetX = GameCanvas.randomInt(0, width) - width / 2;
					int offsetY = GameCanvas.randomInt(height, height + height / 2);
					// Dying: debris every 10 ticks in state 15. Type 0 switches to action 10 and
					// opens its text once. Type 1 waits for its action to end, then opens its text
					// or starts scripted stage params[4] led by spawn 19, frees itself and
					// explodes.
					if (ticks % 10 == 0 && GameCanvas.state == 15) {
						spawnDebris(offsetX << 8, -(offsetY << 8));
						spawnShards(offsetX << 8, -(offsetY << 8));
					}
				}
						
				if (bossType == 0) {
					if (action == 0) {
						setAction(10);
						return;
					}
					if (action == 10) {
						animFrame = 0;
						if (!dialogShown) {
							GameCanvas.textFirst = this.params[2];
							GameCanvas.textLast = this.params[3];
							GameCanvas.changeState(104);
							GameCanvas.dialogActive = true;
							dialogShown = true;
							return;
						}
					}
					break;
				}
						
				if (this.frameEnded) {
					if (this.params[4] == -1) {
						GameCanvas.textFirst = this.params[2];
						GameCanvas.textLast = this.params[3];
						GameCanvas.changeState(104);
						GameCanvas.dialogActive = true;
					} else {
						GameCanvas.activeStage = this.params[4];
						GameCanvas.stageLinkedSlot = 19;
						GameCanvas.stageLeader = GameCanvas.actors[GameCanvas.findActorSlot(19)];
						GameCanvas.stageStep = -1;
						GameCanvas.cinematic = true;
						GameCanvas.actorFlags[spawnId] |= 0x400;
						sceneTextFirst = this.params[2];
						sceneTextLast = this.params[3];
						GameCanvas.dialogActive = true;
					}
					GameCanvas.deactivateActor(index);
					GameCanvas.actorFlags[spawnId] |= 0x400;
					spawnBurst(0, 0);
					spawnDebris(0, 0);
					spawnShards(0, 0);
				}
				break;
			default:
				break;
		}
	}

	/** 是否面向目标 */
	private boolean isFacing(Actor target) {
		// Equal x counts as facing the target only when facing left.
		if (posX >= target.posX && facingLeft)
			return true;
		else if (posX < target.posX && !facingLeft)
			return true;
		else 
			return false;
	}

	private void faceActor(Actor target) {
		if (posX >= target.posX) {
			facingLeft = true;
		} else {
			facingLeft = false;
		}
	}

	private boolean isOffScreen(int marginX, int marginY) {
		// Off-screen test of the origin against the 240 by 320 view enlarged by the margins; a
		// point exactly on a margin line counts as off.
		int left = posX >> 8;
		int top = posY >> 8;
		if (left <= GameCanvas.cameraX - marginX || left >= GameCanvas.cameraX + 240 + marginX ||
			top <= GameCanvas.cameraY - marginY || top >= GameCanvas.cameraY + 320 + marginY)
			return true;
		return false;
	}

	/** 对攻击盒内的角色造成伤害，返回最后命中的角色索引，未命中返回-1 */
	private int findHitTarget(int damage) {
		// Marks every active target whose body box overlaps this actor's attack box with hit and
		// damage, which the target applies in its own update. It skips the player, itself, mode 0
		// targets and targets with no health left. Returns the index of the last target marked, or
		// -1 if none; one call can hit several targets.
		int slot = GameCanvas.activeHead;
		int hitIndex = 0;
		boolean isHit = false;
		while (slot >= 0) {
			int nextSlot = GameCanvas.nextActor[slot];

			Actor target = GameCanvas.actors[slot];

			if (target == Actor.player || target == this || target.mode == 0) { 
				slot = nextSlot;
				continue;
			}
			
			// The hero's close attack, action 49, only reaches mode 2 targets, or kinds 21 to 23
			// from the vehicle.
			if (this == Actor.player && action == 49) {
				if (kind == 999) { 
					if ((target.kind < 21 || target.kind > 23) && target.mode != 2) {
						slot = nextSlot;
						continue;
					}
				} else if (target.mode != 2) {
					slot = nextSlot;
					continue;
				}
			}

			if (target.stats[0] <= 0) {
				slot = nextSlot;
				continue;
			}

			fillBox(1, tmpBox);
			target.fillBox(0, tmpBox2);

			if (GameCanvas.intersects(tmpBox, tmpBox2)) {
				target.hit = true;
				target.damage = damage;
				isHit = true;
				hitIndex = target.index;
			}
			slot = nextSlot;
		}
		if (isHit) 
			return hitIndex;
		else 
			return -1;
	}

	private void spawnHitEffect(int damage) {
		Actor popup = new Actor();
		// Damage popup: a kind 700 actor showing a random value between 50 and 80 times the
		// damage, for example 750 to 1200 for 15. For kind 20, and kind 81 in actions up to 3, the
		// number appears 55 or 80 pixels lower.
		if (kind == 20) {
			popup = spawnAt(700, -1, false, 0, 55 * (1 << 8));
		} else if (kind == 81 && action <= 3) {
			popup = spawnAt(700, -1, false, 0, 80 * (1 << 8));
		} else {
			popup = spawnAt(700, -1, false, 0, 0);
		}

		popup.damage = GameCanvas.randomInt(damage * 50, damage * 80);
	}

	private boolean canHitPlayer() {
		// Enemy contact: while the shared cooldown is 0 and the hero isn't blinking, an overlap
		// between this attack box and the hero's body sets a hit worth 1.
		if (cooldownTicks != 0) {
			return false;
		}

		fillBox(1, tmpBox);
		player.fillBox(0, tmpBox2);
				
		if (GameCanvas.intersects(tmpBox, tmpBox2) && player.blinkTimer <= 0) {
			player.hit = true;
			player.damage = 1;
			return true;
		}
				
		return false;
	}

	private void projectile() {
		// Per-tick shot logic. Hero shots (kind 8) test hits with damage set by action; a hit
		// raises the combo, may spawn an impact effect, and frees the shot unless its action is 0,
		// 2, 8 or 10. Enemy shots (kinds 26 and 84) hurt the hero through canHitPlayer. The shot
		// then moves in the way its kind and action select, and is freed once 120 pixels outside
		// the view.
		flightTicks++;
		if (kind == 8) {
			int target = 0;
			switch (action) {
				case 0:
				case 8:
					target = findHitTarget(15);
					break;
				case 1:
				case 9:
					target = findHitTarget(8);
					break;
				case 2:
				case 10:
					target = findHitTarget(5);
					break;
				case 3:
				case 4:
				case 5:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					target = findHitTarget(1);
					break;
				case 7:
				case 12:
					target = findHitTarget(10);
					break;
				default:
					break;
			}
			if (target > 0) {
				comboCount++;
				comboTimer = 20;
				if (kind == 8 && (action == 7 || action == 12)) {
					spawnAt(9, 0, false, 0, 0);
				} else if (kind == 8 && (action == 1 || action == 9)) {
					// Actions 1 and 9 are counted shots, so a hit gives back their activeShots
					// place.
					activeShots--;
					spawnAt(9, 5, false, 0, 0);
				} else if (kind == 8 && (action >= 3 && action <= 5 || action >= 20 && action <= 22 || action >= 25 && action <= 27
						|| action >= 30 && action <= 32 || action >= 13 && action <= 15)) {
					// Bullet-type actions put effect 8 on the side of the target's box nearest the
					// shot.
					GameCanvas.actors[target].fillBox(0, tmpBox);
					create(9, 8, this.posX > tmpBox[0] ? tmpBox[0] << 8 : tmpBox[2] << 8, posY, false);
				}
				if (action != 2 && action != 0 && action != 10 && action != 8) {
					GameCanvas.deactivateActor(index);
					return;
				}
			}
		} else if ((kind == 26 && action != 27 || kind == 84) && canHitPlayer()) {
			player.hit = true;
			// Kind 84 action 3 stays after hitting; other enemy shots are freed, some with an
			// impact effect.
			if (kind != 84 || action != 3) {
				GameCanvas.deactivateActor(index);
				if (kind == 26 && (action == 19 || action == 2 || action == 20 || action == 12 || action == 18 || action >= 6 && action <= 9)
						|| kind == 84 && (action == 4 || action == 9)) {
					spawnAt(9, 5, false, 0, 0);
				}
				player.damage = 1;
				return;
			}
		}

		if (kind == 8 && action == 7 || kind == 84 && action == 1) {
			// 落地反弹
			applyMovement();
			// A bouncing shot rebounds upward at 16 pixels per tick if it lands at 10 pixels per
			// tick or faster; a slower landing explodes.
			if (groundState == 2) {
				if (velY < 2560) {
					spawnAt(9, 0, false, 0, 0);
					GameCanvas.deactivateActor(index);
					return;
				}
				velY = -4096;
			}
		} else if (kind == 26 && (action == 20 || action == 19 || action == 2 || action == 12 || action == 18 || action == 27) || kind == 8 && action == 12) {
			applyMovement();
			if (groundState == 2) {
				spawnAt(9, 0, false, 0, 0);
				GameCanvas.deactivateActor(index);
				return;
			}
		} else if (kind == 26 && action == 1) {
			applyMovement();
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
				return;
			}
		} else if (kind == 26 && action == 11) {
			applyMovement();
			if (groundState == 2) {
				GameCanvas.deactivateActor(index);
			}
			return;
		} else if (kind == 84 && action == 3) {
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
				return;
			}
		} else if (kind == 84 && action == 2) {
			this.posX += velX;
			posY += velY;
			velX += accelX;
			velY += accelY;
			// 第8帧后转向主角
			if (flightTicks == 8) {
				// Homing shot: on tick 8 it aims at a point 16 pixels above the player's origin
				// and covers the gap in 20 ticks, with its acceleration removed.
				velX = (player.posX - this.posX) / 20;
				velY = (player.posY - (posY + 4096)) / 20;
				accelX = 0;
				accelY = 0;
			}
		} else if (kind == 8 && (action == 2 || action == 10)) {
			// Actions 2 and 10 move without tiles; when their animation ends they free themselves,
			// leave effect 2 or 3, and give back their activeShots place. Actions 0 and 8 below do
			// the same without an effect.
			this.posX += velX;
			posY += velY;
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
				spawnAt(9, action == 2 ? 2 : 3, facingLeft, 0, 0);
				activeShots--;
				return;
			}
		} else if (kind == 8 && (action == 0 || action == 8)) {
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
				activeShots--;
				return;
			}
		} else if (kind == 8 && action == 1 || kind == 26 && action >= 6 && action <= 9) {
			// Straight shots that ignore platforms (moveFlags 2) fly through applyMovement in the
			// air state and burst on touching a wall or the ground.
			groundState = 1;
			moveFlags |= 2;
			applyMovement();
			if ((collisionFlags & 4) != 0 || (collisionFlags & 8) != 0 || (collisionFlags & 0x10) != 0) {
				if (kind == 8) {
					activeShots--;
				}
				GameCanvas.deactivateActor(index);
				spawnAt(9, 5, facingLeft, 0, 0);
				return;
			}
		} else if (kind == 84 && (action == 4 || action == 9)) {
			groundState = 1;
			moveFlags |= 2;
			applyMovement();
			if ((collisionFlags & 4) != 0 || (collisionFlags & 8) != 0 || (collisionFlags & 0x10) != 0) {
				GameCanvas.deactivateActor(index);
				spawnAt(9, 0, facingLeft, 0, 0);
				return;
			}
			// Kind 84 action 4 also leaves a trail actor one depth below itself each tick.
			if (action == 4) {
				Actor trail = spawnAt(84, 5, facingLeft, 0, 0);
				depth++;
				trail.depth = depth - 1;
			}
		} else if (kind == 84 && action == 5) {
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
			}
			return;
		} else if (kind == 8 && action == 6) {
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
				return;
			}
			// Action 6 probes forward at 30 pixels per tick through repeated applyMovement until x
			// stops changing or passes the view's right edge, then restores posX, so the shot
			// itself stays in place.
			groundState = 1;
			moveFlags |= 2;
			velX = facingLeft ? -7680 : 7680;
			// 试探前进直到受阻或出画面，然后回到原位
			int startX = this.posX;
			int lastX;
			do {
				lastX = this.posX;
				applyMovement();
			} while (lastX != this.posX && this.posX <= (GameCanvas.cameraX + 240) << 8);
			this.posX = startX;
		} else {
			// Default: plain velocity and acceleration, with no tile collision.
			this.posX += velX;
			posY += velY;
			velX += accelX;
			velY += accelY;
		}

		// Counted hero shots that leave the view give back their place.
		if (isOffScreen(120, 120)) {
			if (kind == 8 && (action <= 2 || action >= 8 && action <= 11)) {
				activeShots--;
			}
			GameCanvas.deactivateActor(index);
		}
	}

	private void updateCarrier() {
		// Runtime carriers stick to the fixed view point and hit every target under their attack
		// box for 50 each tick; when the animation ends, the bonus can be used again.
		if (spawnId > 0) {
			return;
		}
		posX = (GameCanvas.cameraX + 120) << 8;
		posY = (GameCanvas.cameraY + 160 - 48) << 8;
		if (frameEnded) {
			bonusReady = true;
			GameCanvas.deactivateActor(index);
		}
		findHitTarget(50);
	}

	/** 按过场轨迹移动 */
	public final void followTrack() {
		// Follows its scripted track in stage GameCanvas.activeStage, stored as rows of 8 bytes:
		// step, action, a byte not read here, x and y as 2-byte values, and flags. The cursor
		// moves until its row's step matches stageStep; on a match, every third stageTimer tick
		// snaps position, facing and action to the row.
		if (trackId < 0) {
			return;
		}
		byte[] track = GameCanvas.stageActions[GameCanvas.activeStage][trackId];
		int keyCount = track.length / 8;
		int offset;
		while (true) {
			offset = trackCursor << 3;
			trackFlags = track[offset + 7];
			if (GameCanvas.stageStep == (track[offset] & 0xff)) {
				if (GameCanvas.stageTimer % 3 == 0) {
					short x = GameCanvas.combineShort(track[offset + 3], track[offset + 3 + 1]);
					short y = GameCanvas.combineShort(track[offset + 5], track[offset + 5 + 1]);
					posX = x << 8;
					posY = y << 8;
					int newAction = track[offset + 1] & 0xff;
					facingLeft = (trackFlags & 1) != 0;
					setAction(newAction);
				}
				break;
			}
			// A stageStep beyond the last row, or between this row and the next, leaves the cursor
			// where it is.
			if (GameCanvas.stageStep > (track[track.length - 8] & 0xff)
					|| GameCanvas.stageStep > (track[offset] & 0xff) && GameCanvas.stageStep < (track[offset + 8] & 0xff)) {
				break;
			}
			if (GameCanvas.stageStep < (track[offset] & 0xff)) {
				trackCursor--;
				if (trackCursor < 0) {
					trackCursor = 0;
					return;
				}
				continue;
			}
			if (GameCanvas.stageStep >= (track[offset + 8] & 0xff)) {
				trackCursor++;
			}
		}
		// 两个关键帧之间线性插值
		if ((GameCanvas.actorFlags[spawnId] & 0x40) != 0 && trackCursor < keyCount - 1) {
			// With actorFlags 0x40 the actor slides between this row and the next, three timer
			// ticks per step. Example: steps 2 and 4, x from 100 to 160, stageTimer 9 gives span 6
			// and elapsed 3, so x is 130.
			short x1 = GameCanvas.combineShort(track[offset + 3], track[offset + 3 + 1]);
			short y1 = GameCanvas.combineShort(track[offset + 5], track[offset + 5 + 1]);
			short x2 = GameCanvas.combineShort(track[offset + 3 + 8], track[offset + 3 + 8 + 1]);
			short y2 = GameCanvas.combineShort(track[offset + 5 + 8], track[offset + 5 + 8 + 1]);
			int span = ((track[offset + 8] & 0xff) - (track[offset] & 0xff)) * 3;
			int elapsed = GameCanvas.stageTimer - (track[offset] & 0xff) * 3;
			posX = x1 + (x2 - x1) * elapsed / span << 8;
			posY = y1 + (y2 - y1) * elapsed / span << 8;
		}
		// applyMovement then applies the action's own motion and tile collision.
		applyMovement();
	}

	private void updateFlyer() {
		// Particles: actions 0 to 2 fly straight and end with their animation, held on one frame
		// until holdTicks; actions 3 to 5 fall with tile collision and vanish on landing or
		// leaving the view.
		lifeTicks++;
		if (action <= 2) {
			if (lifeTicks >= holdTicks) {
				frameHeld = false;
			}
			posX += velX;
			posY += velY;
			if (frameEnded) {
				GameCanvas.deactivateActor(index);
			}
			return;
		}
		if (action <= 5) {
			applyMovement();
			if (groundState == 2) {
				GameCanvas.deactivateActor(index);
				return;
			}
			if (isOffScreen(0, 0)) {
				GameCanvas.deactivateActor(index);
			}
		}
	}

	private void spawnBurst(int offsetX, int offsetY) {
		int count, radius, x, y;
		// Burst: a kind 90 effect 55 to 80 pixels up, plus 10 to 15 particles. Each velocity is a
		// random point inside a circle of radius 8 to 12 pixels, found by redrawing until x² + y²
		// < r², then given random signs to cover all four quadrants. Particles start 32 pixels
		// above the origin, and none are added while 150 or more actors are active.
		count = GameCanvas.randomInt(10, 15);
		spawnAt(90, 2, false, 0, -(GameCanvas.randomInt(55, 80) << 8));

		for (int i = 0; i < count; i++) {
			radius = GameCanvas.randomInt(8, 12);
			// 在圆内随机取点
			do {
				x = GameCanvas.randomInt(0, radius);
				y = GameCanvas.randomInt(0, radius);
			} while (x * x + y * y >= radius * radius);

			x = x << 8;
			y = y << 8;
			x *= (GameCanvas.randomInt(0, 1) == 0 ? 1 : -1);
			y *= (GameCanvas.randomInt(0, 1) == 0 ? 1 : -1);			
		
			if (GameCanvas.activeCount < 150) {
				Actor particle = create(27, 0, posX, posY - (8 << 10), false);
				particle.setAction(GameCanvas.randomInt(0, 2));
				particle.velX = x;
				particle.velY = y;
				particle.frameHeld = true;
				particle.holdTicks = GameCanvas.randomInt(0, 2);
			}
		}
	}

	private void spawnDebris(int offsetX, int offsetY) {
		int count, radius, vx, vy;
		count = GameCanvas.randomInt(10, 15);
		for (int i = 0; i < count; i++) {
			radius = GameCanvas.randomInt(4, 8);
			// Debris flies up at 3 pixels per tick plus a random part and sideways at 2 plus a
			// random part, and falls back under 1 pixel per tick of gravity. A positive offsetY
			// places it below the origin; otherwise it starts 32 pixels above, with offsetX still
			// applied.
			vx = GameCanvas.randomInt(0, radius / 2);
			vy = GameCanvas.randomInt(radius / 2, radius * 3 / 2);
			vx += 2;
			vx = vx << 8;
			vy += 3;
			vy = vy << 8;
			vx *= (GameCanvas.randomInt(0, 1) == 0 ? 1 : -1);
			vy = -vy;
					
			if (GameCanvas.activeCount < 150) {
				Actor particle = create(27, 5, posX + offsetX, 
						offsetY > 0 ? posY + offsetY : posY - (8 << 10), false);

				particle.velX = vx;
				particle.velY = vy;
				particle.accelY = 256;
			}
		}
	}

	private void spawnShards(int offsetX, int offsetY) {
		// Shards: sound 6, then 10 to 15 particles with wider random speeds than debris and
		// stronger gravity (640), each started a random number of frames into its animation so
		// they don't move in step.
		SoundManager.playSfx(6);
		int count, radius, vx, vy;
		count = GameCanvas.randomInt(10, 15);
		for (int i = 0; i < count; i++) {
			radius = GameCanvas.randomInt(8, 16);
			vx = GameCanvas.randomInt(0, radius / 2);
			vy = GameCanvas.randomInt(radius / 2, radius * 3 / 2);
			vx = vx << 8;
			vy = vy << 8;
			vx *= (GameCanvas.randomInt(0, 1) == 0 ? 1 : -1);
			vy = -vy;
					
			if (GameCanvas.activeCount < 150) {
				Actor particle = create(27, 0, posX + offsetX,
						offsetY > 0 ? posY + offsetY : posY - (8 << 10), false);
						
				particle.setAction(GameCanvas.randomInt(3, 4));
				particle.velX = vx;
				particle.velY = vy;
				particle.accelY = 640;
				// 随机推进若干帧，错开动画
				for (int j = 0; j < GameCanvas.randomInt(0, 7); j++) { 
					particle.advanceFrame();
				}
			}
		}
	}
}
