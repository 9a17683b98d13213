import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public int screenState = -1;

	public int phase = -1;
	public int screenWidth;
	public int screenHeight;

	public int tick2 = 0;

	private int currentSide;
	public int focusIndex;

	public int level = 0;
	public GameCanvas font;

	public boolean[] unlocked;

	public int bonus2 = 0;
	public int tick;
	public static int gridWidth = 7;
	public int activeActor;
	public Dialog menu2;
	public int elapsedTime;

	private boolean busy = false;
	private int subState;
	private int messageSlot = 1;

	public static byte[] stringData;

	public Sprite[] sprites;
	public Unit[] units;

	public static int[] cellStepX = new int[2];
	public static int[] cellStepY = new int[2];
	private boolean[] occupied = new boolean[gridWidth * defaultPage];
	private int[] drawOrder = new int[31];

	private boolean fullVersion;

	public Image background;

	private int introStep;
	private int scale;
	private int cameraX;
	private int cameraY;
	private int camX;
	private int bottomMargin;

	public int bonus3;
	public int sliderX = 0;
	public int retries = 0;

	public int cityX;

	public int flashX = 0;
	public int flashY = 0;

	public int cityY;
	public int dustX = 0;
	public int clickCount = 0;
	public int glowX;
	public int glowY;
	public int targetX;
	public int targetY;

	public Menu menu;
	private int fadeTotal = 250;
	private int fadeStep;
	private Loader loader;

	public int bannerShown = 0;
	public int bannerHeight;
	public int[] faceIds;
	public int[] actions;
	public String[][] lines;
	public int actionPos;
	public int buildCost;
	public int delay;
	public int slideDir;
	public int cooldown;

	/**
	 * Paints the screen for the current screenState, then hints and, while phase is above -1,
	 * credits.
	 */
	public final void drawScene(Graphics g) {
		if (screenState != -1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		}

		if (busy) {
			if (subState == 1 || subState == 8) {
				drawSelectedUnit(g, false);
			}
			else {
				drawWorld(g);
			}

			if (subState == 0)
				menu2.setOption(1, messageSlot);
			
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 0 || screenState == 34) {
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 7) {
			menu.paint(g);
			if (menu.state == 99) {
				menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
			}
		} else if (screenState == 10) {
			drawSelectedUnit(g, false);
		} else if (screenState == 32) {
			drawWorld(g);
			// For the first 10 s the top 1/14 and bottom 1/12 are blacked out; after that the
			// progress bar shows. The centred text shows only for the first 5 s.
			if (elapsedTime < 10000) {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight / 14);
				g.fillRect(0, screenHeight - screenHeight / 12, screenWidth, screenHeight / 12);
			} else {
				drawProgressBar(g);
			}
			if (elapsedTime < 5000) {
				font.drawString(g, Platform.getString(155), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			}
		} else if (fullVersion && screenState == 24) {
			drawSelectedUnit(g, true);
		}  else if (screenState == 15 || screenState == 31) {
			drawWorld(g);
			if (unlocked[bonus2]) {
				menu2.setOption(0, messageSlot);
			} else {
				menu2.setOption(0, 0);
			}
			
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
			if (screenState == 31) {
				// arrows swing back and forth once every two seconds
				int n = tick % 2000;
				// Offset runs from 0 to 30 percent of the arrow width: with width 20, n = 0 gives
				// 6 pixels and n = 1000 gives 0. The percentage is divided before scaling, so
				// narrow sprites lose precision.
				int x1 = (screenWidth - menu2.width) / 2 + sprites[64].getWidth() / 8 - 30 * sprites[64].getWidth() / 100 * Math.abs(1000 - n) / 1000;
				int y = screenHeight / 2;
				// Arrows appear only when there is more than one action to cycle through.
				if (actions.length > 1) {
					sprites[64].setFrame(0);
					sprites[64].paint(g, x1, y);
					sprites[64].setFrame(2);
					sprites[64].paint(g, screenWidth - x1, y);
				}
			}
		} else if (screenState == 2 || screenState == 3) {
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 11 || screenState == 13 || screenState == 17
				|| screenState == 33 || screenState == 30 || screenState == 35) {
			drawWorld(g);
			if (screenState == 17) {
				if (level == 1 || level == 3 || level == 5 || level == 6
						|| level == 8 || level == 11 || level == 12
						|| level == 14 || level == 17 || level == 18)
					menu2.setOption(0, 1);
				else if (level == 7 || level == 10 || level == 13 || level == 15)
					menu2.setOption(0, 2);
				else
					menu2.setOption(0, 3);
			}
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 18) {
			drawWorld(g);
			drawProgressBar(g);
			drawOptions2(g);
		} else if (screenState == 22) {
			drawWorld(g);
			drawUnitInfo(g, false);
			drawOptions2(g);
		} else if (screenState == 8) {
			drawWorld(g);
			drawProgressBar(g);
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 9) {
			drawWorld(g);
			drawUnitInfo(g, true);
		} else if (screenState == 36
				|| screenState == 37
				|| screenState == 38) {
			// introStep is turned into a percentage, for example 79 gives 50.
			drawFrame(g, 100 * introStep / 158, true);
		} else if (fullVersion && screenState == 29) {
			Splash.paint(g);
		} else if (fullVersion && screenState == 28) {
			// Loader steps 0 to 6 map to 0 to 100 percent, so step 3 gives 50.
			drawFrame(g, loader.step * 100 / 6, false);
		} else if (fullVersion && screenState == 23) {
			drawWorld(g);
			if (background == null) {
				drawProgressBar(g);
				drawCorners(g);
			}
		} else if (fullVersion && screenState == 25) {
			drawWorld(g);
			if (background == null) {
				font.drawString(g, Platform.getString(155), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
				drawProgressBar(g);
				drawCorners(g);
			} else {
				font.drawString(g, Platform.getString(155), background.getWidth() / 2, background.getHeight() / 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (fullVersion && screenState == 26) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xffffff);
			// The circle grows as fadeStep falls: 35 pixels across at fadeStep 250, 175 at
			// fadeStep 0 with fadeTotal 250.
			int r = 35 + (fadeTotal - fadeStep) * 140 / fadeTotal;
			g.fillArc(screenWidth / 2 - r / 2, screenHeight / 2 - r / 2, r, r, 0, 360);
		} else if (fullVersion && screenState == 27) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);
		} else if (screenState == 20
				|| screenState == 21) {
			drawWorld(g);
			drawUnitInfo(g, false);
			drawOptions(g);
		} else if (screenState == 5 || screenState == 6 || screenState == 4) {
			drawWorld(g);
			drawOptions(g);
			if (screenState == 5 && (actions[actionPos] == 120 || actions[actionPos] == 103
					|| actions[actionPos] == 10 || actions[actionPos] == 8
					|| actions[actionPos] == 124 || actions[actionPos] == 9))
				drawProgressBar(g);
			else if (screenState == 4)
				drawProgressBar(g);
			else
				drawUnitInfo(g, false);
		} else if (screenState == 12) {
			drawWorld(g);
			drawProgressBar(g);
		} else if (screenState == 14 || screenState == 19) {
			drawWorld(g);
			drawProgressBar(g);
			if (screenState == 19) {
				menu2.setOption(0, 0);
			}
			if (screenState == 14) {
				if (units[activeActor].threat == 0) {
					menu2.setOption(0, 4);
				}
				menu2.setOption(1, units[activeActor].share - 1);
			}
			menu2.paint(g, (screenWidth - menu2.width) >> 1, (screenHeight - menu2.height) >> 1);

		}

		drawHints(g);

		if (phase > -1) {
			drawCredits(g);
		}
	}

	private void drawWorld(Graphics g) {
		g.setColor(0x504233);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// help icons to draw on top: triples of x, y, icon; the last slot holds the used length
		int[] helpIndex = new int[13];
		for (int i = 0; i < 31; i++) {
			int u = drawOrder[i];
			// Units that are missing, inactive, lack a sprite, or whose getRate returns -1 are not
			// drawn, and nothing tied to them below is drawn either.
			if (units[u] == null || !units[u].active || sprites[units[u].duration
					+ units[u].spent] == null || units[u].getRate(scale) == -1) {
				continue;
			}
			sprites[units[u].duration + units[u].spent].setFrame(units[u].frame);
			// A stunned kind 1 unit is drawn with the sprite just before its current one plus the
			// stun overlay, in place of the normal drawing.
			if (units[u].kind == 1 && units[u].stunTimer > 0) {
				if (units[u].spent > 0) {
					sprites[units[u].duration + units[u].spent - 1].paint(g, units[u].getRate(scale) - camX,
							units[u].getCapacity(scale) - bottomMargin);
				}
				sprites[27].paint(g, units[u].getRate(scale) - camX, units[u].getCapacity(scale) - bottomMargin);
			} else {
				int x = units[u].getRate(scale) - camX;
				int y = units[u].getCapacity(scale) - bottomMargin;
				if (units[u].kind >= 3 && (units[u].state == 1 || units[u].state == 2)) {
					if (units[u].tile == units[u].homeTile) {
						// State 1 anchors to the second-to-last pair in the owner's neighbors,
						// state 2 to the last pair.
						int n = units[units[u].ownerIndex].neighbors.length - (units[u].state == 1 ? 4 : 2);
						x = units[units[u].ownerIndex].getRate(scale) -
								camX + units[units[u].ownerIndex].neighbors[n];
						y = units[units[u].ownerIndex].getCapacity(scale) -
								bottomMargin + units[units[u].ownerIndex].neighbors[n + 1];
					} else {
						x = units[10].getRate(scale) - camX + units[10].neighbors[0];
						y = units[10].getCapacity(scale) - bottomMargin + units[10].neighbors[1];
					}
				}

				if (units[u].kind >= 2) {
					// Kind 2 uses frame 6 of sprite 39; kinds from 3 on use frame kind - 3.
					int d = units[u].kind == 2 ? 6 : units[u].kind - 3;
					sprites[39].setFrame(d);
					int bd = 0;
					if (units[u].kind == 2 && units[u].action == 10) {
						// Triangle wave over 600 ticks: 0 at ticks % 600 of 0, peak 300 at 300.
						// The bob is at most half the height of sprite 56, and a quarter at 150.
						int w = 300 - Math.abs(300 - units[u].ticks % 600);
						bd = w * sprites[56].getHeight() / 600;
					}
					if (units[u].state != 0 && units[u].state != 2
							&& units[u].state != 1) {
						sprites[39].paint(g, x, y + bd);
					}
				}
				sprites[units[u].duration + units[u].spent].paint(g, x, y);
				if (units[u].cooldown > 0) {
					menu.distance = units[u].cooldown;
					menu.paintParallax(g, x, y);
				}
				if (units[u].stunTimer > 0) {
					int ny = 0;
					if (units[u].kind >= 3) {
						ny = -(sprites[27].getOffsetY() + sprites[units[u].duration]
								.getHeight() / 2);
					}
					sprites[27].paint(g, x, y + ny);
				}
				if (units[u].fleeTimer > 0) {
					if (units[u].kind >= 3) {
						short[] frame = sprites[units[u].duration].getFrameData();
						int ff = sprites[units[u].duration].frameOffset + 1;
						x += frame[ff + 1];
						y += frame[ff + 2];
						// One flee frame per 100 ms of fleeTimer: with 4 frames, a fleeTimer of
						// 750 gives 7 % 4, frame 3.
						int fleqFrame = units[u].fleeTimer / 100
								% sprites[42].getFrameCount();
						sprites[42].setFrame(fleqFrame);
						sprites[42].paint(g, x, y);
					} else {
						int n = units[u].neighbors.length - 2;
						x = units[u].getRate(scale) - camX + units[u].neighbors[n];
						y = units[u].getCapacity(scale) - bottomMargin +
								units[u].neighbors[n + 1];
						int fleeFrame = units[u].fleeTimer / 100
								% sprites[42].getFrameCount();
						sprites[42].setFrame(fleeFrame);
						sprites[42].paint(g, x, y);
					}
				}
				if (screenState != 12 && (units[u].state == 0
						|| units[u].state == 5)
						&& units[u].fleeTimer <= 0) {
					short[] frame = sprites[units[u].duration].getFrameData();
					int ff = sprites[units[u].duration].frameOffset + 1;
					int xx = x + frame[ff + 1];
					int yy = y + frame[ff + 2];
					int shiledFrame = tick / 100
							% sprites[43].getFrameCount();
					sprites[43].setFrame(shiledFrame);
					sprites[43].paint(g, xx, yy);
				}
				if (u >= 11 && u < 17) {
					// Three frames per unit from 11 to 16; stats[0] above 30000 picks the third,
					// above 0 the second, otherwise the first.
					sprites[40].setFrame(3 * (u - 11)
							+ (units[u].stats[0] > 30000 ? 2
									: units[u].stats[0] > 0 ? 1 : 0));
					int n = units[u].neighbors.length - 4;
					int xx = units[u].getRate(scale) - camX + units[u].neighbors[n];
					int yy = units[u].getCapacity(scale) - bottomMargin +
							units[u].neighbors[n + 1];
					if (screenState != 12 && screenState != 14
							&& screenState != 19) {
						sprites[40].paint(g, xx, yy);
					}
				}
				if (units[u].kind == 1) {
					// Picks a frame from how far stats[5] is below 100000. With 4 frames and
					// stats[5] of 60000, 40000 * 4 / 100000 gives frame 1, clamped to the last
					// frame.
					int f = Math.max(0,
							Math.min((100000 - units[u].stats[5])
									* sprites[41].getFrameCount() / 100000,
									sprites[41].getFrameCount() - 1));
					if (units[u].stats[5] < 100000) {
						sprites[41].setFrame(f);
						int n = units[u].neighbors.length - 2;
						int xx = units[u].getRate(scale) - camX + units[u].neighbors[n];
						int yy = units[u].getCapacity(scale) - bottomMargin +
								units[u].neighbors[n + 1];
						sprites[41].paint(g, xx, yy);
					}
				}
			}
			// These extras are painted right after units 5 and 7 so they share those units' place
			// in the draw order.
			if (u == 5) {
				sprites[2].setFrame(sprites[2].frame + 1
						+ (screenState == 12 ? 1 : 0));
				sprites[2].paint(g, units[u].getRate(scale) - camX, units[u].getCapacity(scale) - bottomMargin);
			}
			if (u == 7 && level >= 17) {
				sprites[8].setFrame(cityY);
				sprites[8].paint(g, dustX - camX, clickCount - bottomMargin);
			}
			if (u == 7 && level >= 8) {
				sprites[9].setFrame(bonus3);
				sprites[9].paint(g, sliderX - camX, retries - bottomMargin);
			}
			if (u == 7 && level >= 11) {
				sprites[10].setFrame(cityX);
				sprites[10].paint(g, flashX - camX, flashY - bottomMargin);
			}
			if (u == 7 && (screenState == 32 || screenState == 25)) {
				sprites[84].setFrame(0);
				// The animation repeats every 20 s of elapsedTime.
				sprites[84].setTime(elapsedTime % 20000);
				sprites[84].paint(g, glowX - camX, glowY - bottomMargin);
			}
			if (units[u].kind == 2) {
				int x = units[u].getRate(scale) - camX;
				int y = units[u].getCapacity(scale) - bottomMargin;
				// The ones digit of spriteCode selects a sprite from 56 and the tens digit one
				// from 50; both use the unit's current frame.
				sprites[56 + units[u].spriteCode % 10].setFrame(units[u].frame);
				sprites[56 + units[u].spriteCode % 10].paint(g, x, y);
				sprites[50 + units[u].spriteCode / 10].setFrame(units[u].frame);
				sprites[50 + units[u].spriteCode / 10].paint(g, x, y);
				int cy = units[u].posY / scale - bottomMargin;
				if (units[u].action == 10) {
					int b = units[units[u].target].duration;
					// Alternates frames 21 and 22 every build time: with a build time of 500 and
					// tick 700, 700 % 1000 / 500 gives 1, so frame 22.
					int f = 21
							+ (tick % (2 * BalanceTables.buildTimes[units[u].typeId - 3]))
							/ BalanceTables.buildTimes[units[u].typeId
									- 3];
					sprites[b].setFrame(f);
					// Here xx holds the vertical and yy the horizontal coordinate, which is why
					// paint receives them as (yy, xx).
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					sprites[b].paint(g, yy, xx);
				} else if (units[u].action == 15) {
					int b = units[units[u].target].duration;
					sprites[b].setFrame(16);
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					sprites[b].paint(g, yy, xx);
				} else if (units[u].action == 11 || units[u].action == 14) {
					sprites[39].setFrame(units[u].typeId - 3);
					int b = units[units[u].target].duration;
					sprites[b].setFrame(units[u].frame);
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					sprites[39].paint(g, yy, xx);
					sprites[b].paint(g, yy, xx);
				}
			}
			if (units[u].kind >= 3) {
				// Each unit from 17 on gets a 7500 ms window in a 24 s cycle, staggered by 1500
				// ms: unit 17 shows from 0 to 7500, unit 20 from 4500 to 12000. Only scores above
				// 80000 or below 30000 qualify.
				if ((units[u].score > 80000 || units[u].score < 30000)
						&& tick % 24000 > (u - 17) * 1500
						&& tick % 24000 < (u - 17 + 5) * 1500
						&& helpIndex[helpIndex.length - 1] < 12
						&& units[u].state != 1
						&& units[u].state != 2) {
					int x = units[u].getRate(scale) - camX;
					int y = units[u].getCapacity(scale) - bottomMargin;
					short[] frame = sprites[units[u].duration].getFrameData();
					int ff = sprites[units[u].duration].frameOffset + 1;
					int xx = x + frame[ff + 1];
					int yy = y + frame[ff + 2];
					helpIndex[helpIndex[helpIndex.length - 1] + 0] = xx;
					helpIndex[helpIndex[helpIndex.length - 1] + 1] = yy;
					if (units[u].score > 80000) {
						helpIndex[helpIndex[helpIndex.length - 1] + 2] = 2;
					} else {
						helpIndex[helpIndex[helpIndex.length - 1] + 2] = 1;
					}
					helpIndex[helpIndex.length - 1] += 3;
				}
			}
		}
		// Help icons are painted after every unit so they sit on top of the whole scene.
		for (int h = 0; h < helpIndex[helpIndex.length - 1]; h += 3) {
			int x = helpIndex[h + 0];
			int y = helpIndex[h + 1];
			if (helpIndex[h + 2] == 2)
				sprites[76].paint(g, x, y);
			else
				sprites[77].paint(g, x, y);

		}
		if (screenState == 32 || screenState == 25) {
			sprites[85].setFrame(0);
			sprites[85].paint(g, targetX - camX, targetY - bottomMargin);
			// Sprite 85 is painted twice: once as a still frame 0 and once running on elapsedTime.
			sprites[85].setFrame(0);
			sprites[85].setTime(elapsedTime % 20000);
			sprites[85].paint(g, targetX - camX, targetY - bottomMargin);
		}
	}

	private void drawOptions(Graphics g) {
		if (phase == 0 || phase == 1
				|| phase == 4 || phase == 9 ||
				phase == 10) {
			return;
		}
		int x = -1;
		int y = -1;
		if (screenState == 5) {
			// Actions from 1 to 30 are unit indices and point the marker at that unit.
			if (actions[actionPos] > 0 && actions[actionPos] < 31) {
				x = units[actions[actionPos]].getRate(scale) - camX;
				y = units[actions[actionPos]].getCapacity(scale) - bottomMargin;
			} else
				if (actions[actionPos] >= 103
						&& actions[actionPos] <= 109) {
					// Actions 103 to 109 map to units 10 to 16, so 105 is unit 12, which is drawn
					// with frame 1 and then reset to frame 0.
					int u = 10 + actions[actionPos] - 103;
					x = units[u].getRate(scale) - camX;
					y = units[u].getCapacity(scale) - bottomMargin;
					sprites[units[u].duration].setFrame(1);
					sprites[units[u].duration].paint(g, x, y);
					sprites[units[u].duration].setFrame(0);
				} else if (actions[actionPos] == 124) {
					x = (cameraX / scale) - camX;
					y = (cameraY / scale) - bottomMargin;
				}
		} else if (screenState == 6) {
			x = units[currentSide].getRate(scale) - camX;
			y = units[currentSide].getCapacity(scale) - bottomMargin;
		} else if (screenState == 20
				|| screenState == 21) {
			x = units[focusIndex].getRate(scale) - camX;
			y = units[focusIndex].getCapacity(scale) - bottomMargin - sprites[units[focusIndex].duration].getHeight() / 2;
		} else if (screenState == 4) {
			x = units[9].getRate(scale) - camX;
			y = units[9].getCapacity(scale) - bottomMargin;
		}

		// -1 on either axis means no marker was chosen.
		if (x != -1 && y != -1) {
			sprites[65].paint(g, x, y);
		}

		int size = sprites[67].getWidth();
		// Buttons stop above the banner while it is shown, and the clip keeps drawing within a
		// strip three buttons wide.
		int yPos = screenHeight - (bannerShown > 0 ? bannerHeight : 0);
		g.setClip(screenWidth / 2 - 3 * size / 2, 0, 3 * size, yPos);

		if (cooldown > 0) {
			// A cooldown pushes the buttons down: 700 moves them a full button height, 350 half.
			yPos += cooldown * sprites[67].getHeight() / 700;
		}

		// horizontal offset while the buttons slide to a new selection
		int delta = 0;
		if (delay > 0 && actionPos != buildCost) {
			// Slide offset scales with delay: with delay 500 and size 40 the row shifts 20 pixels,
			// left when slideDir is 1.
			delta = slideDir == 1 ? (-(delay * size) / 1000) : (delay * size)
					/ 1000;
		} else {
			// Once the slide finishes or actionPos equals buildCost, delay is cleared so later
			// frames draw unshifted.
			delay = 0;
		}

		if (screenState == 6 || screenState == 21
				|| screenState == 4) {
			int xPos = screenWidth / 2 + delta - 2 * size;
			for (int i = 0; i < 5; i++) {
				// Five buttons around the selection wrap around the list: with 3 actions and
				// actionPos 0, the first slot shows action 1.
				int a = (actionPos - 2 + i + actions.length) % actions.length;
				int yG = yPos - 2 * sprites[67].getHeight() / 3;
				// The centre slot is raised a third of a button and uses the odd face frame; the
				// other slots use the even one.
				if (a == actionPos && cooldown == 0 && i == 2) {
					yG -= sprites[67].getHeight() / 3;
					sprites[67].paint(g, xPos, yG);
					sprites[69].setFrame(faceIds[a] * 2 + 1);
					sprites[69].paint(g, xPos, yG);
				} else {
					if (screenState == 6) {
						sprites[66].setFrame(currentSide - 11);
					} else if (screenState == 21) {
						sprites[66].setFrame(units[focusIndex].ownerIndex - 11);
					} else {
						sprites[66].setFrame(0);
					}
					sprites[66].paint(g, xPos, yG);
					sprites[69].setFrame(faceIds[a] * 2);
					sprites[69].paint(g, xPos, yG);
				}
				xPos += size;
			}
			if (cooldown == 0) {
				int xPos2 = screenWidth / 2 + delta;
				int yH = yPos - 3 * sprites[67].getHeight() / 3;
				sprites[68].paint(g, xPos2, yH);
			}
		}

		// Widen the clip for the arrows and text while still keeping them above the banner.
		g.setClip(0, 0, screenWidth, yPos);
		if (cooldown == 0) {
			int n = tick % 2000;
			int w = screenState == 6 || screenState == 21 ? 3 * size / 2 : Math.max(3 * size / 2,
							font.stringWidth(lines[actionPos][lines[actionPos].length - 1]) / 2);
			int x2 = screenWidth / 2 - w - sprites[67].getWidth() / 2
					- 30 * sprites[64].getWidth() / 100 * Math.abs(1000 - n)
					/ 1000;
			y = yPos - 18;
			if (actions.length > 1) {
				sprites[64].setFrame(delay > 0 && slideDir == 1 ? 1 : 0);
				sprites[64].paint(g, x2, y);
				sprites[64].setFrame(delay > 0 && slideDir == 2 ? 3 : 2);
				sprites[64].paint(g, screenWidth - x2, y);
			}
		}
		if (screenState == 6 || screenState == 21
				|| screenState == 4) {
			y = yPos - 3 * sprites[67].getHeight() / 2 - font.getHeight();
		} else {
			y -= font.getHeight() / 2;
		}
		int cx = screenWidth / 2;
		if (cooldown == 0) {
			// Lines stack upward so the last one starts at y.
			int yy = y - font.getHeight() * (lines[actionPos].length - 1);
			for (int i = 0; i < lines[actionPos].length; i++) {
				font.drawString(g, lines[actionPos][i], cx, yy, Graphics.HCENTER
						| Graphics.TOP);
				yy += font.getHeight();
			}
		}
		// Restores the full clip so hints and credits drawn afterwards are not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);

	}

}
