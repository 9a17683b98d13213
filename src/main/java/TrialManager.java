/*
 * Runs a trial-limit flow of up to three dialogs, active only when property 10 is present. The
 * constructor reads a time limit and a launch limit and counts launches in the one-byte record
 * "pc". handleEvent picks which dialog to show, update builds and activates it and turns its
 * buttons into results, and tick counts play time after the player dismisses a dialog. Passing
 * either limit moves state to the dialog whose buttons both end the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialManager implements Runnable {
    private Dialog currentScreen;
    private Dialog[] screens;
    private String linkUrl;
	/**
	 * 0 is the intro dialog, 1 the one shown once a limit is passed, 2 the one chosen by event 4.
	 */
	private int state = 0; // index of the screen to show
    private int elapsed;
    private int timeLimit;
    private boolean timing;
    private int useCount;
    private int maxUses;
    private boolean linkEnabled;
    private boolean active;
    private boolean finished;
    
    public TrialManager() {    	
        linkUrl = Platform.getProperty(10);
        active = (linkUrl != null);
        linkEnabled = !"nolink".equals(linkUrl);

        String param;
        if ((param = Platform.getProperty(11)) != null) {
        	// Property 11 is in seconds: 60 gives 60000 ms; zero or absent means tick never
        	// counts.
        	timeLimit = Integer.parseInt(param) * 1000;
        }
        if ((param = Platform.getProperty(12)) != null) {
        	maxUses = Integer.parseInt(param);
            // The stored count is raised before the check, so with maxUses 3 the fourth launch is
            // the first where useCount > maxUses and it starts on state 1.
            if (maxUses != 0) {
            	byte[] record;
            	if ((record = Platform.loadRecord("pc")) != null) {
            		useCount = record[0];
            	} else {
            		record = new byte[1];
            	}
            	++useCount;
            	record[0] = (byte)useCount;
            	Platform.saveRecord("pc", record, 1);
            	if (useCount > maxUses) {
            		state = 1;
            	}
            }
        }
    }

    /**
     * Returns true only for events 2 and 4 while active; event 2 disables game input and picks
     * state from the launch limit, event 4 stops the clock and picks screen 2.
     */
    public boolean handleEvent(int event) {
    	if (!active) {
    		return false;
    	}
    	if (event == 2) {
    		Platform.setInputEnabled(false);
    		if (useCount > maxUses) {
    			state = 1;
    		} else {
    			state = 0;
    		}
    		return true;
    	}
    	if (event == 4) {
    		timing = false;
    		state = 2;
    		return true;
    	}
    	return false;
    }

    public String getTitle() {
    	if (!active) {
    		return null;
    	}
    	return Platform.getText(30);
	}

    /**
     * Counts only while a dialog button has set timing; once elapsed passes timeLimit it shows
     * state 1 and stops counting.
     */
    public void tick(int delta) {
    	if (timing && (timeLimit != 0)) {
    		elapsed += delta;
        	if (elapsed > timeLimit) {
        		state = 1;
        		timing = false;
        		GameMidlet.getInstance().switchScreen(5);
        	}
    	}
    }
    
	/**
	 * Returns 2 when inactive, 4 when a dialog is dismissed with button 1 or 5, else 0. A call
	 * that finds a different dialog for state only activates it. Buttons 24 and 6 set finished,
	 * which destroys the app and makes later calls return 0.
	 */
	public int update(int keyCode) {
		if (!active) {
			return 2;
		}

		int result = 0;
    	
    	if (finished) {
    		return result;
    	}
		if (screens == null) {
			buildScreens();
		}
		if ((currentScreen == null) || (currentScreen != screens[state])) {
			currentScreen =	screens[state];
			currentScreen.activate();
		} else {
			int[] event;
			if ((event = currentScreen.update(keyCode)) != null) {
				if (event[1] == 1) {
					timing = true;
					result = 4;
				} else if (event[1] == 24) {
					GameMidlet.openUrl(linkUrl);
					finished = true;
				} else if (event[1] == 5) {
    	    		result = 4;
			        timing = true;
				} else if (event[1] == 6) {
					finished = true;
				}
			}
		}
		// After a result the dialogs are dropped and state goes back to 0, so the next showing
		// rebuilds them with current counts.
		if (result != 0) {
			state = 0;
			// free resources
			Platform.freeResources();
			currentScreen = null;
			screens = null;
		}
		
		if (finished) {
			try {
				GameMidlet.getInstance().destroyApp(false);
			} catch (Exception e) {
				// ignore
			}
		}
		
		return result;
	}

    public void paint(Graphics g) {
    	if (!active || finished) {
    		return;
    	}
        if (currentScreen != null) {
        	currentScreen.paint(g, 0, 0);
        }
    }

    public void pointerPressed(int x, int y) {
    	if (!active || finished) {
    		return;
    	}
        if (currentScreen != null) {
        	currentScreen.keyEvent(x, y);
        }    
    }

    public void run() {
    }

    private void buildScreens() {
		String message = Platform.getText(364);
		String title1;

		if (maxUses > 0) {
			// Launches left include the current one: maxUses 5 and useCount 2 give 5 - 2 + 1 = 4.
			message += "\\n" + Platform.format(Platform.getText(365), new String[] {"" + (maxUses - useCount + 1)});
			if (useCount > maxUses) {
				title1 = Platform.getText(366);
			} else {
				title1 = Platform.getText(367);
			}
		} else {
			title1 = Platform.getText(367);
		}
		
		String title2;
		String title3;		
		if (linkEnabled) {
			Platform.addSoftKey(24, 360, null, 0);
			title3 = title1 + "\\n" + Platform.getText(368);
			title2 = Platform.getText(369);
		} else {
			title2 = Platform.getText(370);
			title3 = title1 + "\\n" + title2;
		}
		
        screens = new Dialog[3];
        
        String command = Platform.getText(371);
                
        screens[0] = GameMidlet.getInstance().createDialog();
        screens[0].setGrid(1, 2, 0);
        screens[0].setTitle(command, (Image) null, 1);
        screens[0].addItem(1, 1, message, (Image[]) null, 0);
        screens[0].addButton(1, 0);
        screens[0].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

        screens[1] = GameMidlet.getInstance().createDialog();
        screens[1].setGrid(1, 2, 0);
        screens[1].setTitle(command, (Image) null, 1);
        screens[1].addItem(1, 1, title3, (Image[]) null, 0);
        if (linkEnabled) {
            screens[1].addButton(24, 0);
        }
        screens[1].addButton(6, 1);
        screens[1].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

        screens[2] = GameMidlet.getInstance().createDialog();
        screens[2].setGrid(1, 2, 0);
        screens[2].setTitle(command, (Image) null, 1);
        screens[2].addItem(1, 1, title2, (Image[]) null, 0);
        if (linkEnabled) {
            screens[2].addButton(24, 0);
        }
        // Screen 2 gets button 6, which ends the app, only past the launch limit, and otherwise
        // button 5, which resumes play.
        if (useCount > maxUses) {
            screens[2].addButton(6, 1);
        } else {
            screens[2].addButton(5, 1);
        }
        screens[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
    }
}
