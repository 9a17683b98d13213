/**
 * Runs one entity on a tile grid, with behaviour chosen by kind. Kinds 0 and 1 only report a fixed
 * pixel position. Kind 2 walks to goal tiles and steps through numbered actions that compare
 * animals in slots 17..27 and post captions. Kinds 3 and up carry six stats, pick tasks from low
 * stats and switch between resting, walking and deciding states. update is called each frame with
 * a shared freeCells array: tryMove claims the next cell and enters state 3, stepMove slides there
 * and returns to state 4, and game.cooldown spaces actions across all units.
 */
public final class Unit {

/**
 * Composite rating rebuilt by updateStats on each call, held between 0 and that call's cutoff;
 * kind 2 units compare animals by it.
 */
public int score;
/**
 * Milliseconds since the last setState, which zeroes it; kind 6 adds four times dt in update.
 */
public int ticks;
public int posX, posY;
public int pixelX;
public int pixelY;
public int kind;
public int drawLayer = 0;
public int spawnIndex;
/**
 * -1 until the unit is placed, 3 while a step is under way, 4 while choosing the next step;
 * animals also rest in 0, 1, 2, 5 and 6.
 */
public int state = -1;
/**
 * Animal goal chosen by updateTask, -1 while none is set; state 4 reads it to pick a destination.
 */
public int task = -1;
public int taskTimer;
public int taskDuration = 10000;
public GameScreen game;
public int action = -1;
public int moveTime;
public int moveDuration;
/**
 * Cell of the step in progress; stepMove copies it into tile only when the step ends.
 */
public int nextTile;
public int fromX, fromY;
/**
 * Pixel offset pairs read by same-kind units resting here, x at z*2 and y at z*2+1.
 */
public int[] anchors;
public int tile, ownerIndex;
public int cleanEffectTimer;
public int cooldown;
public int reward;
/**
 * Six values kept within 0..100000 by updateStats.
 */
public int[] stats;
/**
 * target is an entity slot or -1; the sign of payment chooses among action branches.
 */
public int target, payment;
public int homeTile;
public boolean active;
public int appearTimer;
public int showcaseTile;
public int facing;
public int baseSprite;
/**
 * Index where the low-stat scan in updateTask starts, so the scan rotates from the last task.
 */
private int lastTask = 0;
/**
 * Idle milliseconds before updateTask scans again; finishing a task sets it to 1000, or 10000
 * after task 6.
 */
public int taskLimit = 5000;
public int toX, toY;
public int idleTime;
public int appearanceCode = -1;
public int wantedKind;
public int frame = 0;
/**
 * Starts at 0, so the first entry into state 2 plays the sound and then every sixth entry does.
 */
private int restSoundCountdown;
public int upgradeLevel;

public int counter, timer;
public int fedCount, cleanCount, playCount, age, streak;
/**
 * Cell tryMove will not step back onto, which stops back-and-forth moves.
 */
public int lastTile;

/**
 * Lower bound applied to stats[2] by updateStats.
 */
public int floor = 0;
public String name = "";
public String defaultName = "";
public int firstItem = -1;
public int secondItem = -1;
private int animalSoundTimer;

public Unit(GameScreen game, int spawnIndex, int kind, boolean active, int baseSprite, int x, int y, int tile, int ownerIndex, int drawLayer, String defaultName, int showcaseTile)
{
	this.defaultName = defaultName;
	this.game = game;
	this.spawnIndex = spawnIndex;
	this.kind = kind;
	this.drawLayer = drawLayer;
	this.showcaseTile = showcaseTile;
	// Kinds 0 and 1 keep x and y as pixelX and pixelY, which getPixelX and getPixelY return
	// as they are.
	if(this.kind >= 2)
	{
		posX = x;
		posY = y;
	}
	else
	{
		pixelX = x;
		pixelY = y;
	}
	this.active = active;
	upgradeLevel = 0;
	this.baseSprite = baseSprite;
	this.tile = tile;
	homeTile = tile;
	this.ownerIndex = ownerIndex;
	stats = new int[6];
	if(this.kind >= 3)
	{
		// Animal tables are indexed by kind - 3, so kind 3 uses entry 0.
		moveDuration = BalanceTables.moveDurations[this.kind - 3];
		// face away from the map edge the home tile lies on
		if(homeTile % GameScreen.gridColumns == 0)
			facing = 0;
		else
		if(homeTile % GameScreen.gridColumns == GameScreen.gridColumns - 1)
			facing = 2;
		else
		if(homeTile / GameScreen.gridColumns == 0)
			facing = 1;
		else
		if(homeTile / GameScreen.gridColumns == GameScreen.gridRows - 1)
			facing = 3;
		state = 0;
		task = -1;
		for(int i = 0; i < 6; i++)
			stats[i] = BalanceTables.startStats[this.kind - 3][i]*100000/100;
	}
	else
	{
		if(this.kind == 2)
		{
			moveDuration = 1800;
			// Kind 2 returns here with zero stats and state -1, so update waits for a free home
			// tile.
			return;
		}
		// Kinds 0 and 1 start stat 5 full; animals read this as their owner's stat 5 against the
		// 50000 midpoint.
		stats[5] = 100000;
	}
}

/**
 * Returns the same freeCells array it was given, after any claims or releases.
 */
public final boolean[] update(int dt, int statTime, boolean [] freeCells)
{
	if(active == false)
		return freeCells;
	if(cooldown > 0)
		cooldown -= dt;
	if(appearTimer > 0)
	{
		// The timer counts up from any positive value and clears at 3000. getPixelX and getPixelY
		// hide the unit below 500.
		appearTimer += dt;
		if(appearTimer >= 3000)
			appearTimer = 0;
	}
	if(cleanEffectTimer > 0)
	{
		cleanEffectTimer += dt;
		if(cleanEffectTimer > 2000)
			cleanEffectTimer = 0;
	}
	if(kind == 2)
	{
		int directions[], go;
		ticks += dt;
		// Stays -1 unless a branch below sets a frame.
		frame = -1;
		if(state == -1)
		{
			// Waits until the home tile is free and an action can start, then claims the tile.
			if(freeCells[homeTile] && startAction(0, false))
			{
				freeCells[homeTile] = false;
				frame = 0;
			}
		}
		else
		if(state == 4)
		{
			moveTime = 0;
			fromX = posX;
			fromY = posY;
			frame = 0;
			// Slot of the target kind's area, 11 for wantedKind 3 and 16 for wantedKind 8.
			int lair = 11 + wantedKind - 3;
			// Exit actions head to slot 8's home tile; others go to the kind's area if active,
			// else to slot 9.
			int goalTile = action == 7 || action == 11 || action == 14 ? game.entities[8].homeTile : (game.entities[lair].active ? game.entities[lair].homeTile : game.entities[9].homeTile);
			if(action == 0 || action == 7 || action == 11 || action == 14)
			{
				if(tile == goalTile)
				{
					// On arrival action 0 becomes 1 and exit actions become 9; override skips the
					// shared cooldown so arrival is not delayed.
					if(startAction(action == 0 ? 1 : 9, true))
					{
						directions = new int[1];
						directions[0] = -1;
					}
				}
				else
				{
					directions = directionsTo(goalTile);
					tryMove(directions, freeCells, dt);
				}
			}
			else
			if(action == 10)
			{
				if(ticks > 1800)
					startAction(11, false);
				// Cycles frames 16..18, one every 200 ms.
				frame = 16 + ((ticks / 200) % 3);
			}
			else
			if(action == 15)
			{
				if(ticks > 2000 - game.era*500)
					startAction(14, false);
			}
			else
			if(action == 1)
			{
				updateFacing();
				if(ticks > 1000)
				{
					// A negative payment skips scoring and goes to action 12.
					if(payment < 0)
					{
						startAction(12, false);
					}
					else
					if(tile == game.entities[9].homeTile)
						startAction(2, false);
					else
					{
						// The threshold is the minimum adoption score plus a random percentage,
						// scaled to score units. For example, minimum 40 plus 5 gives 45000.
						go = BalanceTables.minAdoptionScores[wantedKind - 3] + GameScreen.random(10);
						go = go*100000/100;
						target = -1;
						// Picks the highest-scoring active animal of kind wantedKind among slots
						// 17..27.
						for(int i = 17; i < 17 + 11; i++)
							if(game.entities[i] == null)
								;
							else
							if(game.entities[i].active == false)
								;
							else
							if(game.entities[i].kind != wantedKind)
								;
							else
							if(target == -1 || game.entities[i].score > game.entities[target].score)
								target = i;
						if(target != -1)
						{
							if(game.entities[target].score > go)
							{
								// When the owner's stat 5 is under the 50000 midpoint the result
								// is action 5 instead of 6.
								if(game.entities[game.entities[target].ownerIndex].stats[5] < 50000)
									startAction(5, false);
								else
								if(startAction(6, false))
								{
									payment = BalanceTables.adoptionPayments[wantedKind - 3];
									// Outside the tutorial, 8 percent of rolls drop the payment to
									// 0.
									if(GameScreen.random(100) < 8 && game.tutorialStep <= -1)
										payment = 0;
									// Measures how far the target's score, in whole thousands,
									// lies above the minimum adoption score, as a percentage of the
									// remaining range. Score 70000 with minimum 40 gives
									// 100*(70-40)/(100-40) = 50.
									int chance = 100*((game.entities[target].score/1000) - BalanceTables.minAdoptionScores[wantedKind - 3])/(100 - BalanceTables.minAdoptionScores[wantedKind - 3]);
									// With payment 0 the chance is first raised by half and then to
									// at least 90. Otherwise it is held within 10..99.
									chance = payment == 0 ? Math.max(chance + 50*chance/100, 90) : Math.max(Math.min(chance, 99), 10);
									// A chance of 50 gives reward (10+50)/10/2 = 3.
									reward = (10 + chance)/10/2;
								}
							}
							else
								startAction(4, false);
						}
						else
							startAction(3, false);
					}
				}
			}
			else
			if(action == 4 || action == 5 || action == 3 || action == 2)
			{
				// The wait shortens by 500 ms per era step, so era 2 waits 1000 ms.
				if(ticks > 2000 - game.era*500)
					startAction(7, true);
			}
			else
			if(action == 6)
			{
				if(ticks > 2000 - game.era*500)
					startAction(8, false);
			}
			else
			if(action == 12)
			{
				if(ticks > 2000 - game.era*500)
					startAction(13, false);
			}
			else
			if(action == 9)
			{
				// After 2000 ms the unit turns inactive.
				if(ticks > 2000)
				{
					// Leaving frees the tile this unit occupied.
					active = false;
					freeCells[tile] = true;
				}
			}
			// Action 10 keeps its own bobbing frames; every other action shows the standing frame
			// of its facing.
			if(action != 10)
				frame = facing*4 + 0;
		}
		else
		if(state == 3)
		{
			stepMove(dt);
			// Walking frames cycle through four per facing, changing every 200 ms.
			frame = facing*4 + ((moveTime/200) % 4);
		}
	}
	else
	if(kind >= 3)
	{
		int directions[], go;
		// Sounds and stats advance on statTime, tasks and ticks on dt.
		tickAnimalSound(statTime);
		updateStats(statTime);
		updateTask(dt, -1);
		ticks += (kind == 6 ? dt << 2 : dt);
		if(state == 4)
		{
			moveTime = 0;
			fromX = posX;
			fromY = posY;
			directions = new int[0];
			if(task == 0 || task == 1 || task == 2 || task == 3)
			{
				// Task 3 goes to slot 10's tile; tasks 0..2 return to the home tile.
				int lair = task == 3 ? game.entities[10].tile : homeTile;
				directions = directionsTo(lair);
				// At home, the unit faces the edge for 500 ms and then settles into the state its
				// task asks for.
				if(tile == lair & tile == homeTile)
				{
					if(ticks < 500)
						updateFacing();
					else
					if(task == 1 && game.entities[ownerIndex].stats[0] > 0)
						setState(1);
					else
					if(task == 2)
						setState(2);
					else
					if(task == 0)
					{
						setState(0);
						lastTile = tile;
						// Kind 6 never holds tiles.
						if(kind != 6)
							freeCells[lastTile] = true;
					}
					// A lone -1 makes tryMove stay put while still counting idle time.
					directions = new int[1];
					directions[0] = -1;
				}
				else
				if(tile == lair)
				{
					if(task == 3)
					{
						if(ticks > 500)
							setState(2);
						directions = new int[1];
						directions[0] = -1;
					}
				}
			}
			else
			if(task == 4)
			{
				// Tries all four directions starting at a random one; for example go 2 gives 2, 3,
				// 0, 1.
				go = GameScreen.random(4);
				directions = new int[4];
				for(int i = 0; i < 4; i++)
					directions[i] = (go + i)%4;
			}
			else
			if(task == 6)
			{
				// Task 6 wanders until game.isCellFree reports the current cell, then rests in
				// state 5.
				if(game.isCellFree(tile))
					setState(5);
				else
				{
					go = GameScreen.random(4);
					directions = new int[4];
					for(int i = 0; i < 4; i++)
						directions[i] = (go + i)%4;
				}
			}
			else
			if(task == 7)
			{
				if(game.isCellFree(tile))
					setState(6);
				else
				{
					go = GameScreen.random(4);
					directions = new int[4];
					for(int i = 0; i < 4; i++)
						directions[i] = (go + i)%4;
				}
			}
			// An empty list, as for an unhandled task, leaves the unit in place without adding
			// idle time.
			tryMove(directions, freeCells, dt);
			frame = facing*4 + 2;
		}
		else
		if(state == 3)
		{
			stepMove(dt);
			// Each kind has its own frame time; the four walking frames cycle on it.
			frame = facing*4 + ((moveTime/BalanceTables.frameTimes[kind - 3])%4);
		}
		else
		if(state == 0)
		{
			// Kind 6 leaves without a free home tile.
			if(game.state != 12 && (freeCells[homeTile] || kind == 6) && task != 0 && task != -1 && ticks > 1500)
			{
				// The unit jumps to its home tile and claims it before walking.
				tile = homeTile;
				setState(4);
				if(kind != 6)
					freeCells[homeTile] = false;
			}
			frame = 16;
		}
		else
		if(state == 1)
		{
			// Shows the alternate frame for the first quarter of each 4 × frameTimes cycle.
			frame = 17 + (game.clock % (BalanceTables.frameTimes[kind - 3]*4) < BalanceTables.frameTimes[kind - 3] ? 1 : 0);
			// Stops eating once stats[0] is full or the owner's stats[0] is empty.
			if(stats[0] >= 100000 || game.entities[ownerIndex].stats[0] <= 0)
				setState(4);
		}
		else
		if(state == 2)
		{
			frame = 19 + (game.clock % (BalanceTables.frameTimes[kind - 3]*4) < BalanceTables.frameTimes[kind - 3] ? 1 : 0);
			// Rest ends at 90000 for stats[1] away from home but at 60000 at home.
			if((stats[1] >= 50000 + 40000 & tile != homeTile) || (stats[1] >= 50000 + 10000 & tile == homeTile))
				setState(4);
		}
		else
		if(state == 5)
		{
			// Stays until a different task is chosen.
			if(task != -1 && task != 6)
				setState(4);
			frame = 16;
		}
		else
		if(state == 6)
		{
			// Leaves only after 6000 ms with another task pending, and never in game states 32 or
			// 25.
			if(task != -1 && task != 7 && ticks > 6000 && game.state != 32 && game.state != 25)
				setState(4);
			// Alternates frames 21 and 22, one frame time each.
			frame = 21 + (game.clock % (BalanceTables.frameTimes[kind - 3]*2))/BalanceTables.frameTimes[kind - 3];
		}
	}
	return freeCells;
}

public final void setState(int mode)
{
	if(mode == 2)
	{
		restSoundCountdown--;
		if(restSoundCountdown < 0)
		{
			restSoundCountdown = 5;
			game.playSound(131077);
		}
	}
	// Every change of state restarts ticks, which the timed checks above measure from.
	ticks = 0;
	state = mode;
}

/**
 * Stats run on a 0..100000 scale with 50000 as the midpoint. The state indexes statRates, so this
 * returns before use while the state is -1.
 */
public final void updateStats(int statTime)
{
	int z;
	if(state == -1 || game.state == 32 || game.state == 25)
		return;
	// The time slice is divided by 10 and then multiplied by the per-state, per-stat rate.
	statTime /= 10;
	score = 50000;
	// Score ceiling, lowered by any weak stat below.
	int cutoff = 100000;
	for(int i = 0; i < 6; i++)
	{
		boolean steady = false;
		boolean low = false;
		boolean high = false;
		if(state == 5 && i == 3 && stats[i] > 50000)
			steady = true;
		if(state == 3 && i == 2 && stats[i] > 50000 - 10000)
			steady = true;
		if(state == 6 && i == 2 && stats[i] > 50000 + 10000)
			steady = true;
		if(state == 2 && i == 1 && tile == homeTile)
			low = true;
		if(state == 0 && i == 5 && game.entities[ownerIndex].stats[5] < 50000)
			high = true;
		// A steady stat stays frozen while it is above its threshold in that state. When the
		// owner's stat 5 is below half, stat 5 falls twice as fast at home. Stat 1 grows at half
		// speed when resting at home.
		if(steady == false)
			stats[i] += (high == true ? statTime*2 : (low == true ? statTime/2 : statTime))*BalanceTables.statRates[kind - 3][state][i];
		// Clamps to 0..100000 even when the rate is negative.
		stats[i] = Math.max(0, Math.min(100000, stats[i]));
		if(i == 2)
			stats[i] = Math.max(floor, stats[i]);
		// Stat 1 adds nothing to the score; the rest count by distance from 50000.
		z = i == 1 ? 0 : stats[i] - 50000;
		// Extremes weigh more: a stat of 95000 gives z 45000, which is not above 45000 but above
		// 40000, so it adds 15000.
		if(z > 45000 | z < -40000)
			score += z/2;
		else
		if(z > 40000 | z < -30000)
			score += z/3;
		else
			score += z/5;
		if(i != 1)
			cutoff = Math.max(25000, Math.min(stats[i]*3, cutoff));
	}
	score = Math.max(0, Math.min(cutoff, score));
}

/**
 * A newTask other than -1 overrides at once; otherwise it checks whether the current task has
 * ended or, when idle, picks a new one.
 */
public final void updateTask(int dt, int newTask)
{
	int previous = task;
	// Kind 6 runs its task timer four times as fast.
	taskTimer += (kind == 6 ? dt << 2 : dt);
	if(task != -1)
		lastTask = task;
	if(newTask != -1)
	{
		task = newTask;
		taskDuration = 20000;
		taskTimer = 0;
	}
	else
	if(task == -1)
	{
		if(taskTimer >= taskLimit)
		{
			// take the first low stat, starting at index lastTask, with a looser limit on the second pass
			for(int i = 0; i < 6*2 && task == -1; i++)
			{
				// First pass checks each stat against 20000, second pass against 40000; for
				// example i 7 tests q = (lastTask + 1) % 6 at 40000.
				int q = (lastTask + i)%6;
				if(stats[q] < (1 + i/6)*100000/5)
					if(q == 0 && game.entities[ownerIndex].stats[0] > 0)
					{
						task = 1;
						taskDuration = 20000;
					}
					else
					if(q == 1)
					{
						// Task 3 is chosen only when slot 10 is active with stat 5 above 25000.
						if(game.entities[10].active == true && game.entities[10].stats[5] > 50000/2)
							task = 3;
						else
							task = 2;
						taskDuration = 20000;
					}
					else
					if(q == 3)
					{
						if(game.entities[ownerIndex].stats[5] < 50000)
							if(stats[3] >= 5000 && stats[2] <= 50000)
							{
								task = 4;
								taskDuration = 4000;
							}
							else
							{
								task = 6;
								taskDuration = 8000;
							}
						else
						{
							task = 0;
							taskDuration = 20000;
						}
					}
					else
					if(q == 2)
					{
						// Stats 4 and 5 never start a task here; only stats 0..3 do.
						if(score > 60000)
						{
							task = 7;
							taskDuration = 25000;
						}
						else
						if(stats[2] < 50000/4)
						{
							task = 4;
							taskDuration = 12000;
						}
					}
			}
			// Fallback when no low stat matched.
			if(task == -1)
				if(score > 60000)
				{
					task = 7;
					taskDuration = 25000;
				}
				else
				if(game.entities[ownerIndex].stats[5] < 50000)
				{
					if(stats[3] >= 5000 && stats[2] <= 50000)
					{
						task = 4;
						taskDuration = 4000;
					}
					else
					{
						task = 6;
						taskDuration = 8000;
					}
				}
				else
				if(state != 0)
				{
					task = 0;
					taskDuration = 10000;
				}
		}
	}
	else
	if(task == 1)
	{
		// Finishing sets a short wait before the next scan, counted from the reset at the end.
		if(state == 1 || taskTimer > taskDuration)
		{
			task = -1;
			taskLimit = 1000;
		}
	}
	else
	if(task == 0)
	{
		if(state == 0 || taskTimer > taskDuration)
		{
			// Task 0 repeats in 5000 ms rounds until stats[3] exceeds 80000.
			if(stats[3] > 50000 + 30000)
			{
				task = -1;
				taskLimit = 1000;
			}
			else
			{
				task = 0;
				taskDuration = 5000;
				taskTimer = 0;
			}
		}
	}
	else
	if(task == 4)
	{
		// Task 4 repeats while stats[2] stays below 25000.
		if(state == 3 || taskTimer > taskDuration)
		{
			if(stats[2] < 50000/2)
			{
				task = 4;
				taskDuration = 4000;
				taskTimer = 0;
			}
			else
			{
				task = -1;
				taskLimit = 1000;
			}
		}
	}
	else
	if(task == 7)
	{
		if(state == 6 || taskTimer > taskDuration)
		{
			task = -1;
			taskLimit = 1000;
		}
	}
	else
	if(task == 2 || task == 3)
	{
		if(stats[1] > 50000 || taskTimer > taskDuration)
		{
			task = -1;
			taskLimit = 1000;
		}
	}
	else
	if(task == 6)
	{
		// Task 6 has no timeout; it ends only when state 5 is reached.
		if(state == 5)
		{
			task = -1;
			taskLimit = 10000;
		}
	}
	// Any change restarts the timer; kind 6 durations are quadrupled to match its faster timer.
	if(previous != task)
	{
		taskTimer = 0;
		if(kind == 6)
			taskDuration <<= 2;
	}
}

public final void activate()
{
	active = true;
	// A found target gives the fixed look; otherwise a kind and a random look are drawn.
	if(findTarget() != -1)
	{
		baseSprite = 49;
		appearanceCode = 23;
	}
	else
	{
		if(game.tutorialStep >= 0)
			wantedKind = 1+2;
		else
		{
			// Grows from 2 to 6 with progress thresholds 7, 10, 13 and 15; progress 10 gives 4.
			int extra = 2 + (game.progress >= 7 ? 1 : 0) + (game.progress >= 10 ? 1 : 0) + (game.progress >= 13 ? 1 : 0) + (game.progress >= 15 ? 1 : 0);
			wantedKind = 3 + GameScreen.random(100*extra)/100;
			// The kind is redrawn while its count in game.visitorCounts has already reached its
			// limit. The increment below keeps that count.
			while(wantedKind == 5 && game.visitorCounts[2] > 0 || wantedKind == 6 && game.visitorCounts[3] > 0 || wantedKind == 7 && game.visitorCounts[4] > 0 || wantedKind == 8 && game.visitorCounts[5] > 1 || wantedKind == 4 && game.visitorCounts[1] > 2)
				wantedKind = 3 + GameScreen.random(100*extra)/100;
		}
		payment = 0;
		target = -1;
		// Counts units drawn per kind; the loop above reads these counts.
		game.visitorCounts[wantedKind - 3]++;
		baseSprite = 44 + GameScreen.random(6);
		appearanceCode = 10*GameScreen.random(6) + GameScreen.random(3) + (baseSprite > 46 ? 3 : 0);
	}
	// Each era step shortens the step time by 400 ms, so era 2 gives 1000 ms.
	moveDuration = 1800 - game.era*400;
	// State -1 makes update wait until the home tile is free before the first action.
	setState(-1);
	action = -1;
	game.roundTime -= 1000;
}

private int findTarget()
{
	int chosen = -1;
	// No targets during the tutorial.
	if(game.tutorialStep >= 0)
		return -1;
	boolean inspectorPresent = false;
	// Any active unit in slots 28..30 with a negative payment blocks a new pick. Random draws still
	// happen in the second loop.
	for(int i = 27 + 1; i <= 27 + 3; i++)
		if(game.entities[i] == null)
			;
		else
		if(game.entities[i].active == false)
			;
		else
		if(game.entities[i].payment < 0)
			inspectorPresent = true;
	// Each active animal scoring under 30000 gets a 50 percent roll; the first success is taken
	// unless a negative-payment unit is already active.
	for(int i = 17; i < 17 + 11; i++)
		if(game.entities[i] == null)
			;
		else
		if(game.entities[i].active == false)
			;
		else
		if(game.entities[i].score < 30000
			&& GameScreen.random(100) < 50)
			if(inspectorPresent == false)
			{
				chosen = i;
				target = i;
				wantedKind = game.entities[i].kind;
				// A negative payment marks this visitor as an inspector. update, findTarget and
				// startAction read that sign.
				payment = -BalanceTables.inspectionFines[wantedKind - 3];
				// Pushes i past the range to end the loop.
				i = 17 + 11;
			}
	return chosen;
}

/**
 * Returns false without change while the shared cooldown runs, unless override is set.
 */
public final boolean startAction(int which, boolean override)
{
	if(override == false & game.cooldown > 0)
		return false;
	// Any unit's action blocks every other non-override action for 2400 ms.
	game.cooldown = 2*1200;
	action = which;
	setState(4);
	String words[] = {Platform.getText(78), Platform.getText(79), Platform.getText(80), Platform.getText(81), Platform.getText(82), Platform.getText(83)};
	String caption = "";
	// Six entries, so wantedKind must be 3..8.
	String type = words[wantedKind - 3];
	// Only a target slot above 0 supplies a name.
	String mark = target > 0 ? game.entities[target].name : "";
	if(action == 0)
	{
		if(payment < 0)
			caption = Platform.format(Platform.getText(328), new String[] {type});
		else
		if(wantedKind == 7)
			caption = Platform.format(Platform.getText(325), new String[] {type});
		else
		if(wantedKind == 8)
			caption = Platform.format(Platform.getText(326), new String[] {type});
		else
		if(wantedKind == 4)
			caption = Platform.format(Platform.getText(327), new String[] {type});
		else
			caption = Platform.format(Platform.getText(324), new String[] {type});
	}
	else
	if(action == 7)
	{
		if(game.era == 0)
			caption = Platform.getText(357);
	}
	else
	if(action == -1);
	else
	if(action == 2)
	{
		if(wantedKind == 7)
			caption = Platform.format(Platform.getText(341), new String[] {type});
		else
		if(wantedKind == 8)
			caption = Platform.format(Platform.getText(343), new String[] {type});
		else
		if(wantedKind == 5)
			caption = Platform.format(Platform.getText(339), new String[] {type});
		else
		if(wantedKind == 6)
			caption = Platform.format(Platform.getText(340), new String[] {type});
		else
		if(wantedKind == 4)
			caption = Platform.format(Platform.getText(342), new String[] {type});
		else
			caption = Platform.format(Platform.getText(338), new String[] {type});
	}
	else
	if(action == 4)
	{
		int z = GameScreen.random(4);
		if(wantedKind == 7 | wantedKind == 8)
			caption = Platform.format(Platform.getText(352), new String[] {type});
		else
		if(wantedKind == 4)
			caption = Platform.format(Platform.getText(353), new String[] {type});
		else
		if(z == 0)
			caption = Platform.format(Platform.getText(348), new String[] {type});
		else
		if(z == 1)
			caption = Platform.format(Platform.getText(349), new String[] {type});
		else
		if(z == 2)
			caption = Platform.format(Platform.getText(350), new String[] {type});
		else
		if(z == 3)
			caption = Platform.format(Platform.getText(351), new String[] {type});
	}
	else
	if(action == 5)
		caption = Platform.format(Platform.getText(354), new String[] {type});
	else
	if(action == 3)
	{
		if(wantedKind == 7)
			caption = Platform.format(Platform.getText(346), new String[] {type});
		else
		if(wantedKind == 8)
			caption = Platform.format(Platform.getText(345), new String[] {type});
		else
		if(wantedKind == 4)
			caption = Platform.format(Platform.getText(347), new String[] {type});
		else
			caption = Platform.format(Platform.getText(344), new String[] {type});
	}
	else
	if(action == 9);
	else
	if(action == 1)
	{
		if(game.era == 0)
			caption = Platform.getText(329);
	}
	else
	if(action == 6)
	{
		int z = GameScreen.random(4);
		if(wantedKind == 7 | wantedKind == 8)
			caption = Platform.format(Platform.getText(335), new String[] {type});
		else
		if(wantedKind == 4)
			caption = Platform.format(Platform.getText(334), new String[] {type});
		else
		if(z == 0)
			caption = Platform.format(Platform.getText(330), new String[] {type});
		else
		if(z == 1)
			caption = Platform.format(Platform.getText(331), new String[] {type});
		else
		if(z == 2)
			caption = Platform.format(Platform.getText(332), new String[] {type});
		else
		if(z == 3)
			caption = Platform.format(Platform.getText(333), new String[] {type});
	}
	else
	if(action == 8 || action == 13);
	else
	if(action == 10)
	{
		if(payment > 0)
			caption = Platform.format(Platform.getText(336), new String[] {mark});
		else
			caption = Platform.getText(337);
	}
	else
	if(action == 11)
	{
		if(game.era <= 1)
			caption = Platform.format(Platform.getText(358), new String[] {mark});
	}
	else
	if(action == 12)
		caption = Platform.format(Platform.getText(355), new String[] {mark});
	else
	if(action == 15)
		caption = Platform.format(Platform.getText(356), new String[] {mark});
	else
	if(action == 14)
		if(game.era <= 1)
			caption = Platform.format(Platform.getText(359), new String[] {mark});
	// Actions with no caption post no message and leave eventEntity unchanged.
	if(caption.length() > 0)
	{
		game.setMessage(caption);
		game.eventEntity = spawnIndex;
	}
	return true;
}

/**
 * Only valid for kinds 3 and up, since startStats is indexed by kind - 3.
 */
public final void reset()
{
	state = 0;
	task = -1;
	for(int i = 0; i < 6; i++)
		stats[i] = BalanceTables.startStats[kind - 3][i]*100000/100;
	ticks = 0;
	active = false;
	firstItem = -1;
	secondItem = -1;
	floor = 0;
	counter = 0;
	timer = 0;
	fedCount = 0;
	cleanCount = 0;
	playCount = 0;
	age = 0;
	streak = 0;
}

public final void initStats()
{
	// Stats 2 and 4 keep their values.
	stats[0] = 50000;
	stats[5] = 50000;
	stats[1] = 50000;
	stats[3] = 50000;
	score = 31000;
}

public final void halveStats()
{
	stats[0] /= 2;
	stats[5] /= 2;
	stats[1] /= 2;
	stats[3] = 50000;
	// Stat 4 can drop below 0 here until the next updateStats clamps it.
	stats[4] = stats[4] - 25000;
}

/**
 * Returns -1 to hide the unit during the first 500 ms of appearTimer, or for kind 2 before
 * placement.
 */
public final int getPixelX(int zoom)
{
	if(kind >= 2)
	{
		int z = 0;
		if((appearTimer > 0 && appearTimer < 500) || (kind == 2 && state == -1))
			return -1;
		else
		if(game.state == 32 || game.state == 25)
			return (GameScreen.gridOriginX + (showcaseTile % GameScreen.gridColumns)*GameScreen.cellStepX[0] + (showcaseTile/GameScreen.gridColumns)*GameScreen.cellStepX[1])/zoom;
		else
		if(state == 0)
		{
			// offset into the owner's slots by how many neighbours of the same kind precede this one
			if(game.entities[spawnIndex - 1].kind == kind)
				z++;
			if(game.entities[spawnIndex - 2].kind == kind)
				z++;
			// Adds the owner's own position to the chosen offset.
			return (game.entities[ownerIndex].anchors[z*2] + game.entities[ownerIndex].getPixelX(zoom));
		}
		else
			return (posX/zoom);
	}
	// Kinds 0 and 1 ignore zoom.
	return pixelX;
}

public final int getPixelY(int zoom)
{
	if(kind >= 2)
	{
		int z = 0;
		if(appearTimer > 0 && appearTimer < 500)
			return -1;
		else
		if(game.state == 32 || game.state == 25)
			return (GameScreen.gridOriginY + (showcaseTile % GameScreen.gridColumns)*GameScreen.cellStepY[0] + (showcaseTile/GameScreen.gridColumns)*GameScreen.cellStepY[1])/zoom;
		else
		if(state == 0)
		{
			if(game.entities[spawnIndex - 1].kind == kind)
				z++;
			if(game.entities[spawnIndex - 2].kind == kind)
				z++;
			return (game.entities[ownerIndex].anchors[z*2 + 1] + game.entities[ownerIndex].getPixelY(zoom));
		}
		else
		{
			if(kind == 2 && action == 10)
			{
				// bob up and down over a 600 ms cycle
				z = 600/2 - Math.abs(600/2 - ticks%600);
				// Lifts by up to half the height of animation 56, at z 300.
				return (posY/zoom - z*game.animations[56].getHeight()/600);
			}
			else
			if(kind == 2 && (action == 14 || action == 11))
				return posY/zoom;
			return (posY/zoom);
		}
	}
	return pixelY;
}

/**
 * Directions 0 and 2 step by one column, 1 and 3 by one row; the first two slots head toward the
 * goal, the last two are sidesteps when already aligned.
 */
private int[] directionsTo(int goalTile)
{
	int directions[] = {-1, -1, -1, -1};
	if(tile%GameScreen.gridColumns < goalTile%GameScreen.gridColumns)
		directions[0] = 0;
	else
	if(tile%GameScreen.gridColumns > goalTile%GameScreen.gridColumns)
		directions[0] = 2;
	if(tile/GameScreen.gridColumns < goalTile/GameScreen.gridColumns)
		directions[1] = 1;
	else
	if(tile/GameScreen.gridColumns > goalTile/GameScreen.gridColumns)
		directions[1] = 3;
	// Same column is checked first, so at the goal tile the list is -1, -1, 0, 2.
	if(tile%GameScreen.gridColumns == goalTile%GameScreen.gridColumns)
	{
		directions[2] = 0;
		directions[3] = 2;
	}
	else
	if(tile/GameScreen.gridColumns == goalTile/GameScreen.gridColumns)
	{
		directions[2] = 1;
		directions[3] = 3;
	}
	return directions;
}

/**
 * Faces the grid edge of the current tile, checked left column, top row, bottom row, right column;
 * interior tiles keep their facing.
 */
private void updateFacing()
{
	if(tile%GameScreen.gridColumns == 0)
	{
		facing = 2;
		return;
	}
	if(tile/GameScreen.gridColumns == 0)
	{
		facing = 3;
		return;
	}
	if(tile/GameScreen.gridColumns == GameScreen.gridRows - 1)
	{
		facing = 1;
		return;
	}
	if(tile%GameScreen.gridColumns == GameScreen.gridColumns - 1)
		facing = 0;
}

private void tryMove(int directions[], boolean freeCells[], int dt)
{
	int direction = -1;
	nextTile = -1;
	// The first listed direction that stays on the grid, is free (kind 6 ignores freeCells)
	// and is not the previous tile wins. Entries of -1 are skipped.
	for(int i = 0; i < directions.length && nextTile == -1; i++)
	{
		direction = directions[i];
		if(direction == -1)
		{
		}
		else
		if(direction == 0 && tile%GameScreen.gridColumns < GameScreen.gridColumns - 1 && (freeCells[tile + 1] | kind == 6) && tile + 1 != lastTile)
			nextTile = tile + 1;
		else
		if(direction == 0)
		{
		}
		else
		if(direction == 1 && tile/GameScreen.gridColumns < GameScreen.gridRows - 1 && (freeCells[tile + GameScreen.gridColumns] | kind == 6) && tile + GameScreen.gridColumns != lastTile)
			nextTile = tile + GameScreen.gridColumns;
		else
		if(direction == 1)
		{
		}
		else
		if(direction == 2 && tile%GameScreen.gridColumns > 0 && (freeCells[tile - 1] | kind == 6) && tile - 1 != lastTile)
			nextTile = tile - 1;
		else
		if(direction == 2)
		{
		}
		else
		if(direction == 3 && tile/GameScreen.gridColumns > 0 && (freeCells[tile - GameScreen.gridColumns] | kind == 6) && tile - GameScreen.gridColumns != lastTile)
			nextTile = tile - GameScreen.gridColumns;
		else
		if(direction == 3)
		{
		}
	}
	if(nextTile != -1)
	{
		// The old tile is freed and the new one claimed when the step starts. The tile itself
		// changes only when stepMove finishes.
		lastTile = tile;
		moveTime = 0;
		// Screen position is the origin plus column and row multiples of the two cell step
		// vectors.
		toX = GameScreen.gridOriginX + (nextTile%GameScreen.gridColumns)*GameScreen.cellStepX[0] + (nextTile/GameScreen.gridColumns)*GameScreen.cellStepX[1];
		toY = GameScreen.gridOriginY + (nextTile%GameScreen.gridColumns)*GameScreen.cellStepY[0] + (nextTile/GameScreen.gridColumns)*GameScreen.cellStepY[1];
		if(kind != 6)
		{
			freeCells[lastTile] = true;
			freeCells[nextTile] = false;
		}
		setState(3);
		idleTime = 0;
		// Facing follows the chosen direction, so walking frames match the step.
		facing = direction;
	}
	else
	if(directions.length > 0)
	{
		// stuck for too long: allow stepping back onto the previous tile
		idleTime += dt;
		// After 2000 ms blocked, the previous tile becomes the current one, which lifts the
		// back-step ban.
		if(idleTime >= 2000)
			lastTile = tile;
	}
}

private void stepMove(int dt)
{
	// Linear interpolation, computed before adding dt; from 0 to 40 over 1000 ms at moveTime 250
	// gives 10.
	posX = fromX + (toX - fromX)*(moveTime)/(moveDuration);
	posY = fromY + (toY - fromY)*(moveTime)/(moveDuration);
	moveTime += dt;
	if((moveTime) >= (moveDuration))
	{
		// Snaps to the target on completion so rounding leaves no gap.
		setState(4);
		posX = toX;
		posY = toY;
		tile = nextTile;
	}
}

/**
 * Called with statTime as dt. Plays a kind-specific sound every 20000-40000 units.
 */
private void tickAnimalSound(int dt)
{
	animalSoundTimer -= dt;
	if(animalSoundTimer < 0)
	{
		// Next sound after 20000 plus a random amount.
		animalSoundTimer = 20000 + GameScreen.random(20000);
		switch(kind)
		{
			case 3: game.playSound(196609); return;
			case 4: game.playSound(196610); return;
			case 5: game.playSound(196613); return;
			case 6: game.playSound(196612); return;
			case 7: game.playSound(196614); break;
			case 8: game.playSound(196611); return;
			default: break;
		}
	}
}

}
