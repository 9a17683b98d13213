/*
 * Drives an in-game flow for sending an SMS or MMS through the Wireless Messaging API. startSms or
 * startMms stores the content and builds one dialog per state; the game then calls update each
 * frame, while paint and keyEvent forward to the current dialog. At STATE_NUMBER_FORM, update
 * shows a native Form instead, and commandAction, called by the platform, moves step on so the
 * next update sends or closes. All state is static, so only one send can run at a time, and reset
 * clears it when update returns a nonzero result.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Static state machine for sending an SMS or MMS. step indexes screens, except STATE_CANCEL (-1).
 * STATE_NUMBER_FORM has an empty dialog slot, and the native phone-number form is shown in its place.
 */
public final class MessageSender implements CommandListener, Runnable {

    /**
     * update returns one of these codes; any nonzero code means the flow has ended and its state
     * was already reset.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_SENT = 1;
    private static final int RESULT_CLOSED = 2;

    /**
     * Values 0 to 5 also index screens, which buildMenus sizes to six; STATE_CANCEL is never used
     * as an index because update checks it first.
     */
    private static final int STATE_CANCEL = -1;
    private static final int STATE_VOID = 0x0;
    private static final int STATE_NUMBER_FORM = 0x1;
    private static final int STATE_ENTER = 0x2;
    private static final int STATE_SUCCESS = 0x3;
    private static final int STATE_ERROR = 0x4;

    private static final int STATE_NO_NUMBER = 0x5;
	
	/**
	 * Set by update, commandAction and sendMessage; a dialog for a new step is activated only on
	 * the following update call, so each change shows one frame later.
	 */
	private static int step = STATE_VOID;
    private static String messageText; // message body
	private static String introText; // text of the first screen

    private static String subject; // MMS title
    private static MessagePart[] parts; // MMS contents
    private static Image image; // MMS image
    private static boolean mmsMode; // MMS flag

    private static Dialog[] screens;
    private static Dialog currentScreen;
    	
    // phone number form
    private static Form form;
    private static TextField numberField;
    private static Command okCommand;
    private static Command cancelCommand;
    private static MessageSender instance;

    private static MessageConnection connection;
    private static String phoneNumber;

    public static void startSms(String text) {
        messageText = text;
        mmsMode = false;
        
        buildMenus();
    }

    /**
     * Builds three parts: a SMIL layout, the PNG bytes and the UTF-8 text. The SMIL refers to
     * image.png and text.txt, the content locations given to parts[1] and parts[2]. The image is
     * also decoded for the preview on the number form.
     */
    public static void startMms(String subject, byte[] image, String text, int width, int height) {
        messageText = text;
        MessageSender.subject = subject;
        
        parts = new MessagePart[3];
        
        // The root height is height / 2 * 3 in integer division, so 120 gives 180 and 121 gives 60
        // * 3 = 180; the image region takes the top 67% and the text the rest.
        try {
	        // build SMIL
        	String smil = "<smil>"
        			+ "<head>"
        			+ "<layout>"
        			+ "<root-layout width=\"" + width + "\" height=\"" + height / 2 * 3 + "\"/>"
        			+ "<region id=\"img\" left=\"0%\" width=\"100%\" top=\"0%\" height=\"67%\" fit=\"meet\"/>"
        			+ "<region id=\"txt\" left=\"0%\" width=\"100%\" top=\"67%\" height=\"33%\" fit=\"meet\"/>"
        			+ "</layout>"
        			+ "</head>"
        			
        			+ "<body>"
        			+ "<par dur=\"8s\">"
        			+ "<img src=\"image.png\" region=\"img\"/>"
        			+ "<text src=\"text.txt\" region=\"txt\"/>"
        			+ "</par>"
        			+ "</body>" 			
        			+ "</smil>";
            byte[] smilBytes = smil.getBytes();
            // ID_SMIL must match the id sendMessage passes to setStartContentId.
            parts[0] = new MessagePart(smilBytes, 0, smilBytes.length, "application/smil", "ID_SMIL", "smil.smil", null);
            
            parts[1] = new MessagePart(image, 0, image.length, "image/png", "id0", "image.png", null);
            MessageSender.image = Image.createImage(image, 0, image.length);

            byte[] textBytes = text.getBytes("UTF-8");
            parts[2] = new MessagePart(textBytes, 0, textBytes.length, "text/plain", "id1", "text.txt", "UTF-8");
        } catch (IOException e) {
        }

        mmsMode = true;
        
        buildMenus();
    }
    
	/**
	 * Trace from the intro: a button other than 5 sets STATE_NUMBER_FORM, the next call builds the
	 * form, OK sets STATE_ENTER, the next call activates that dialog, and the call after reads the
	 * number and sends.
	 */
	public static int update(int elapsedMs) {
		GameMidlet.processEvents();

        int result = RESULT_NONE;
        
        if (step == STATE_CANCEL) {
        	// cancelled from the phone number form
            reset();
            return RESULT_CLOSED;
        }

		// After reset screens is null, so a later call rebuilds the dialogs, picking texts by the
		// mmsMode left from the last start call.
		if (screens == null) {
			buildMenus();
		}
        
    	if ((currentScreen != null) && (currentScreen == screens[step])) {
    		// STATE_ENTER is reached from the form's OK. A non-empty number is sent at once, while
    		// an empty one shows the STATE_NO_NUMBER prompt, whose button leads back to the form.
    		if (step == STATE_ENTER) {
    	    	try {
                    // sendMessage runs inside this call and leaves step at STATE_SUCCESS or
                    // STATE_ERROR, whose dialog the next call activates; an exception here leaves
                    // step at STATE_ENTER, so the next call reads the field again.
                    phoneNumber = numberField.getString();
                    if (phoneNumber != null && !phoneNumber.equals("")) {
						// return to content
                    	Platform.restoreDisplay();
                        sendMessage();
                    } else {
                    	step = STATE_NO_NUMBER;
                    }
                } catch (Exception ex) {
                }
	    	} else {
	    		// check menu options				
				int[] event;
				// Dialog.update gives null until something fires; event[1] is compared with the
				// button ids buildMenus passes to addButton.
				if ((event = currentScreen.update(elapsedMs)) != null) {
					if (step == STATE_VOID) {
						if (event[1] == 5) {
							// cancel button
							result = RESULT_CLOSED;
						} else {
							step = STATE_NUMBER_FORM;
						}
					}
	    	    	// The success, error and no-number dialogs each have one button, so any event
	    	    	// from them acts: the first two end the flow, the last goes back to the form.
	    	    	if (step == STATE_SUCCESS) {
	    	    		result = RESULT_SENT;
	    	    	}
	    	    	if (step == STATE_ERROR) {
	    	    		result = RESULT_CLOSED;
	    	    	}
	    	    	if (step == STATE_NO_NUMBER) {
	                    // With currentScreen still set, the next call builds a new form, so the
	                    // number field starts empty again.
	                    step = STATE_NUMBER_FORM;
	    	    	}
				}
	    	}

	    	if (result != RESULT_NONE) {
		    	// free resources
				reset();
			}
    		return result;
    	}

		// The form is built only while currentScreen is non-null, and that is cleared at once, so
		// later calls in this state do nothing while the form is up and wait for commandAction.
		if (step == STATE_NUMBER_FORM) {
    		// switch from confirmation screen to the phone number form
			if (currentScreen != null) {
	    		currentScreen = null;
	    		// free resources
				Platform.freeResources();
	            
    			// let user enter phone number
    	    	Platform.setInputEnabled(false);
    	    	
    			numberField = new TextField(Platform.getText(377), "", 15, TextField.PHONENUMBER);
    			
    			form = new Form(Platform.getText(4));
    			form.append(numberField);

    			if (mmsMode) {
    				form.append(subject);
                    form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    			}
    			
    			form.append(messageText);
    			
    			okCommand = new Command(Platform.getText(15), Command.SCREEN, 0);
    			form.addCommand(okCommand);
    	    	
    	    	cancelCommand = new Command(Platform.getText(378), Command.BACK, 0);
                form.addCommand(cancelCommand);
    	    		
    	    	if (instance == null) {
    	    		instance = new MessageSender();
    	    	} 
    	    	
    	    	form.setCommandListener(instance);
    			
    			GameMidlet.showForm(form);
			}
		} else {
			// A step whose dialog is not yet current is activated here, and this call returns
			// RESULT_NONE without reading input.
			currentScreen =	screens[step];
			currentScreen.activate();
		}
    	
    	return RESULT_NONE;
	}

	/**
	 * Builds one dialog per state constant; screens[STATE_NUMBER_FORM] has no text and no buttons,
	 * and screens[STATE_ENTER] no buttons. command1 goes in button slot 0 and command2 in slot 1;
	 * only the intro has two, and its id 5 is what update treats as cancel.
	 */
	private static void buildMenus() {
        // introText is kept until reset and picked by the MMS flag set before this call.
        if (introText == null) {
        	if (mmsMode) {
        		introText = Platform.getText(3);
        	} else {
        		introText = Platform.getText(372);
        	}
        }

        screens = new Dialog[6];
        
        String screenTitle = Platform.getText(4);
        
        for (int i = 0; i < screens.length; ++i) {
            String text = null;
            int command1 = -1;
            int command2 = -1;
            
            if (i == STATE_VOID) {
            	text = introText;
                command1 = 1;
                command2 = 5;
            } 
            
            if (i == STATE_ENTER) {
            	text = Platform.getText(373);
            }
            
            if (i == STATE_SUCCESS) {
            	text = Platform.getText(374);
            	command1 = 1;
            }
            
            if (i == STATE_ERROR) {
            	if (mmsMode) {
            		text = Platform.getText(379);
            	} else {
                    text = Platform.getText(375);
            	}
            	command1 = 1;
            }
            
            if (i == STATE_NO_NUMBER) {
            	text = Platform.getText(376);
            	command1 = 1;
            }
            
            screens[i] = GameMidlet.getInstance().createDialog(); 
	    	
            screens[i].setGrid(1, 1, 0);
	    	screens[i].setTitle(screenTitle, (Image) null, 1);
	    	screens[i].addItem(0, 1, text, (Image[]) null, 0);
	    	screens[i].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
	    	if (command1 != -1) {
	    		screens[i].addButton(command1, 0);
	    	}
	    	if (command2 != -1) {
	    		screens[i].addButton(command2, 1);
	    	}
        }
	}

    /**
     * Draws nothing while the native form is shown, since currentScreen is null then.
     */
    public static void paint(Graphics g) {
        if (currentScreen != null) {
        	currentScreen.paint(g, 0, 0);
        }
    }

	public static void keyEvent(int key, int type) {
        if (currentScreen != null) {
        	currentScreen.keyEvent(key, type);
        }    
    }

    /**
     * Clears every static field except mmsMode, phoneNumber and connection, which sendMessage
     * clears itself; step goes back to STATE_VOID so the next start shows the intro.
     */
    private static void reset() {
    	// free resources
		Platform.freeResources();
    	
    	step = STATE_VOID;
        screens = null;
        currentScreen = null;
        messageText = null;
    	introText = null;
    	okCommand = null;
    	cancelCommand = null;
    	form = null;
    	numberField = null;
    	instance = null;
    	
        parts = null;
        subject = null;
        image = null;
    }

    /** CommandListener **/
    
	public void commandAction(Command c, Displayable d) {
        // Commands count only in STATE_NUMBER_FORM. OK leads to sending; any other command cancels, and
        // the next update handles the cancel.
        if (step == STATE_NUMBER_FORM) {
            if (c == okCommand) {
                step = STATE_ENTER;
            } else {
            	step = STATE_CANCEL;
            }
            // give input and the screen back to the game
            Platform.setInputEnabled(true);
            Platform.restoreDisplay();
        }
	}

	/** Runnable **/
	
	public void run() {
	}

	private static void sendMessage() {
		try {
            if (mmsMode) {
                connection = (MessageConnection)Connector.open("mms://" + phoneNumber);
                MultipartMessage message = (MultipartMessage)connection.newMessage("multipart");
                
                message.setAddress("mms://" + phoneNumber);
                
                // Add parts of the message
                for (int i = 0; i < parts.length; ++i) {
                    message.addMessagePart(parts[i]);
                }

                // Set the Start Content-ID to reference the SMIL part. 
                message.setStartContentId("ID_SMIL");
                
                // Set up the message headers.
                message.setSubject(subject);

                connection.send(message);
            } else {
                connection = (MessageConnection) Connector.open("sms://" + phoneNumber);

                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setAddress("sms://" + phoneNumber);
                message.setPayloadText(messageText);

                connection.send(message);
            }
            step = STATE_SUCCESS;
        } catch (Exception e) {
    		step = STATE_ERROR;
        } finally {
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {}
        }
	}
	
}
