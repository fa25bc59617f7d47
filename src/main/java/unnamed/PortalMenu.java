/*
 * Runs a portal menu for a MIDlet. A singleton built by start loads a small stored record holding
 * the exiting flag, a generated kuid and the sender e-mail. List screens then let the user open
 * portal web pages, send a tell-a-friend SMS or e-mail, or go back to the game screen. Every
 * screen is shown through showScreen, which registers this object as listener, so each key press
 * reaches commandAction, where the state field picks the branch. When platformRequest reports that
 * the MIDlet must exit first, the state is saved, the singleton cleared and the MIDlet destroyed.
 * SMS sending runs on its own thread and reports back through an alert over the main menu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shows the portal menus (rate it, tell-a-friend, more games, ...) to the user
 * and keeps the user's id and sender e-mail in a record store.
 */
public final class PortalMenu implements CommandListener, Runnable {
    private static final String appName = "PlayScore";
    /**
     * Name of the record store that holds the single state record written by saveState and read by
     * loadState.
     */
    private static final String recordStoreName = "mr2";
    private static final String baseUrl = "http://www.gameportal.example";

    public static final Command okCommand = new Command("OK", Command.OK, 0);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    private static final String rateItLabel = "Rate It [link]";
    private static final String tellAFriendLabel = "Tell-A-Friend";
    private static final String moreGamesLabel = "More Free Games";
    private static final String coolStuffLabel = "Cool Stuff [link]";
    private static final String latestVersionLabel = "Latest Version? [link]";
    private static final String playGameLabel = "Play Game";
    private static final String exitLabel = "Exit";

    /**
     * commandAction maps the selected index back into whichever of these two arrays is on screen.
     * The limited menu has no Play Game entry and puts Exit first, so the same index means
     * different items in the two lists.
     */
    private static final String[] mainMenuItems = new String[] {playGameLabel, rateItLabel, tellAFriendLabel, moreGamesLabel, coolStuffLabel, latestVersionLabel, exitLabel};
    private static final String[] limitedMenuItems = new String[] {exitLabel, rateItLabel, tellAFriendLabel, moreGamesLabel, coolStuffLabel, latestVersionLabel};

    private static final String backLabel = "Back";
    private static final String sendSmsLabel = "Send SMS";
    private static final String sendEmailLabel = "Send Email";

    private static final String[] friendMenuItems = new String[] {sendSmsLabel, sendEmailLabel, backLabel};

    private static final String featuredLabel = "Featured Games [link]";
    private static final String newGamesLabel = "New Games [link]";
    private static final String topRatedLabel = "Top Rated Games [link]";
    private static final String popularLabel = "Popular Games [link]";
    private static final String categoriesLabel = "Categories/Features [link]";
    private static final String searchLabel = "Search [link]";
    private static final String onlineLabel = "Online Games [link]";

    /**
     * The first seven entries line up index for index with browseUrls. Back sits at index 7 and
     * has no URL, so commandAction must test for Back before it indexes browseUrls.
     */
    private static final String[] browseMenuItems = new String[] {
        featuredLabel,
        newGamesLabel,
        topRatedLabel,
        popularLabel,
        categoriesLabel,
        searchLabel,
        onlineLabel,
        backLabel
    };

    /**
     * Each path already holds a query string ending in a parameter, so commandAction can append
     * "&referrer_inst_id=..." directly.
     */
    private static final String[] browseUrls = new String[] {
        "/wapdir/Applications/Games/?sort=Featured",
        "/wapdir/Applications/Games/?sort=New",
        "/wapdir/Applications/Games/?sort=Rating",
        "/wapdir/Applications/Games/?sort=Popularity",
        "/wap/filters.html?ptype=Application&rcat=Games",
        "/wap/index.html?gnor=",
        "/wap/online.html?gnor="
    };

    /**
     * Selects the branch commandAction takes for the next command. Every show method sets it
     * before making its screen current.
     */
    private int state = STATE_START;
    private static final int STATE_START = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_SMS_SENT = 3;
    private static final int STATE_SMS_INPUT = 4;
    private static final int STATE_EMAIL_FORM = 5;
    private static final int STATE_MORE_GAMES = 6;
    private static final int STATE_FRIEND_MENU = 7;

    private MIDlet midlet; // the midlet who called us
    /**
     * Captured in start from whatever was current before the menu appeared. playGame makes it
     * current again.
     */
    private Displayable gameScreen; // the screen shown when the menu came up, back with Play Game

    private int productId; // product id sent with the portal links
    private int instanceId; // instance id sent with the portal links

    /**
     * Record id of the state record in the store. -1 means none is known yet, which makes
     * saveState add a record instead of overwriting one.
     */
    private int recordId = -1;
    /**
     * Id sent with portal links and the SMS text. It is generated in loadState only when the
     * record store does not exist yet, then persisted.
     */
    private String kuid = "";
    private String senderEmail = "";
    /**
     * Stays true until loadState finds an existing record. start uses it to skip showing the menu
     * on the very first run.
     */
    private boolean firstLaunch = true;
    private boolean exiting = false; // are we in the process of exiting?

    /**
     * One-shot message. showScreen shows it as an alert over the next screen and then clears it.
     */
    private String alertMessage; // message to display when popping up an alert
    private Image alertImage; // image to display when popping up an alert

    /**
     * Set by start and cleared by saveAndExit. The static helpers below all work through it.
     */
    private static PortalMenu instance = null; // the global instance of the class, the singleton

    /**
     * Read by showMainMenu to pick the item array, and by commandAction to map the selection back.
     */
    private boolean limitedMenu = false; // are we showing a limited menu?

    private String phoneNumber; // phone # to send SMS to...

    /**
     * Set when the SMS thread is launched, and cleared when the user presses any command on the
     * wait screen. The thread reports its result only while this is still true.
     */
    private boolean sendingSms = false; // are we trying to send an SMS?

    /**
     * Creates the singleton; unless this is the first launch, shows the full main menu
     * and returns true.
     */
    public static boolean start(final MIDlet midlet) {
        // A second call while an instance exists does nothing and returns false.
        if (instance == null) {
            instance = new PortalMenu(midlet);
            // The constructor saves a record on first launch, so every later launch after
            // saveAndExit finds it and shows the full menu at once. The very first launch returns
            // false instead.
            if (!instance.firstLaunch) {
                instance.gameScreen = Display.getDisplay(midlet).getCurrent();
                instance.limitedMenu = false;
                instance.showMainMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the limited menu and returns true unless doExit is set.
     */
    public static boolean restartLimitedMenu(final boolean doExit) {
        // With doExit, the state is saved with exiting set and the singleton released, but
        // notifyDestroyed is not called here.
        if (!doExit) {
            instance.limitedMenu = true;
            instance.showMainMenu();
            return true;
        } else {
            instance.saveAndExit();
        }
        return false;
    }

    public static boolean resumeLimitedMenu() {
        // This needs a live instance. After saveAndExit clears the singleton, calling this before
        // start has run again fails on the null reference.
        instance.limitedMenu = true;
        instance.showMainMenu();
        return true;
    }

    /**
     * Returns to the screen captured in start. If no screen was current then, gameScreen is null.
     */
    public void playGame() {
        Display.getDisplay(midlet).setCurrent(gameScreen);
    }

    /**
     * Saves the exiting state before destroying the MIDlet so the record reflects the exit.
     */
    public void handleErrorExit(final boolean background) {
        saveAndExit();
        midlet.notifyDestroyed();
    }

    /**
     * Loads the stored state; on first launch the exiting flag is cleared and saved.
     */
    public PortalMenu(final MIDlet midlet) {
        // midlet must be set before loadState, because nothing else in loading depends on it, but
        // every screen method later uses it for Display.getDisplay.
        this.midlet = midlet;
        try {
            loadState();
            // On first launch loadState has either created the store or found it empty. Saving
            // here writes the record so the next launch sees firstLaunch false.
            if (firstLaunch) {
                exiting = false;
                saveState();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the default main menu
     */
    public final void showMainMenu() {
        // State is set before the list is shown, so a key event on the new list is routed to the
        // main-menu branch.
        state = STATE_MAIN_MENU;
        final List list;
        if (limitedMenu) {
            list = new List(appName, List.IMPLICIT, limitedMenuItems, null);
        } else {
            list = new List(appName, List.IMPLICIT, mainMenuItems, null);
        }
        showScreen(list);
    }

    /**
     * Mark the state as exiting, write it out to the record store and release the singleton
     */
    private final void saveAndExit() {
        // The flag is persisted with the rest of the state, so the next loadState reads exiting as
        // true.
        exiting = true;
        try {
            saveState();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Clearing the singleton lets the next start build a fresh instance and reload the stored
        // state.
        instance = null;
    }

    /**
     * Store the state to the record store
     */
    public final void saveState() throws Exception {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore rs = null;
        try {
            // Record layout is a boolean (exiting), then kuid and senderEmail as modified UTF-8
            // strings. loadState reads them in exactly this order, so both methods must change
            // together.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(exiting);
            dos.writeUTF(kuid);
            dos.writeUTF(senderEmail);
            // The byte array is taken before the streams are closed. DataOutputStream writes
            // straight through to the byte stream, so no flush is needed first.
            final byte[] record = baos.toByteArray();
            baos.close();
            baos = null;
            dos.close();
            dos = null;
            // The true argument creates the store if it is missing, so saving never fails just
            // because the store does not exist.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // Once a record has been added or loaded, later saves overwrite that same record
            // instead of adding more.
            if (recordId == -1) {
                recordId = rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(recordId, record, 0, record.length);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (final RecordStoreException r) {
                // ignore
            }
        }
    }

    /**
     * Load the state from the record store
     */
    public final void loadState() throws Exception {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            // Opened with create set to false, so a missing store raises
            // RecordStoreNotFoundException and goes to the first-run branch below.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            // the state is kept in the first record
            final RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // An existing but empty store leaves every field at its default and firstLaunch true.
            // saveState then adds the first record.
            if (e.numRecords() > 0) {
                recordId = e.nextRecordId();
                bais = new ByteArrayInputStream(rs.getRecord(recordId));
                dis = new DataInputStream(bais);
                exiting = dis.readBoolean();
                // Any stored record, whatever its exiting flag, marks this as a later launch.
                firstLaunch = false;
                kuid = dis.readUTF();
                senderEmail = dis.readUTF();
                bais.close();
                bais = null;
                dis.close();
                dis = null;
            }
        } catch (final RecordStoreNotFoundException re) {
            // generate kuid from the current time and a random number
            kuid = "" + System.currentTimeMillis() + "-" + new Random().nextInt() % 9999;
            saveState();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (final RecordStoreException r) {
                // ignore
            }
        }
    }

    /**
     * Implement javax.microedition.lcdui.CommandListener interface method
     */
    public final synchronized void commandAction(final Command command, final Displayable displayable) {
        try {
            // Synchronized with the blocks in run, so a result from the SMS thread and a user
            // command are never handled at the same time.
            if (state == STATE_START) {
                showMainMenu();
            } else if (state == STATE_ERROR) {
                handleErrorExit(true);
            } else if (state == STATE_MAIN_MENU) {
                // Only the implicit list's select action is handled. Other commands leave the menu
                // as it is.
                if (command == List.SELECT_COMMAND) {
                    final String item;
                    if (limitedMenu) {
                        item = limitedMenuItems[((List)displayable).getSelectedIndex()];
                    } else {
                        item = mainMenuItems[((List)displayable).getSelectedIndex()];
                    }
                    // The identity comparison works because item is taken from the same constant
                    // arrays the labels come from, so each entry is the very same String object as
                    // its label.
                    if (item == latestVersionLabel) { // latest version
                        final boolean result = midlet.platformRequest(baseUrl
                                + "/wapdir/Application/"
                                + productId + "/"
                                + "?src=check_latest"
                                + "&referrer_inst_id=" + instanceId
                                + "&kuid=" + kuid);
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can handle the request. In that case the state is saved and the
                        // MIDlet destroyed. With false, the menu stays on screen.
                        if (result) {
                            // notify that application has exited
                            saveAndExit();
                            midlet.notifyDestroyed();
                        }
                    } else if (item == moreGamesLabel) { // more games
                        state = STATE_MORE_GAMES;
                        showScreen(new List("MORE GAMES", List.IMPLICIT, browseMenuItems, null));
                    } else if (item == rateItLabel) { // rate it
                        final String address = baseUrl
                            + "/wap/review_edit.html?product_id=" + productId
                            + "&instance_id=" + instanceId;
                        final boolean result = midlet.platformRequest(address);
                        if (result) {
                            // notify that application has exited
                            saveAndExit();
                            midlet.notifyDestroyed();
                        }
                    } else if (item == coolStuffLabel) { // other
                        final String address = baseUrl
                            + "/wap/other.html?referrer_inst_id=" + instanceId
                            + "&kuid=" + kuid;
                        final boolean result = midlet.platformRequest(address);
                        if (result) {
                            // notify that application has exited
                            saveAndExit();
                            midlet.notifyDestroyed();
                        }
                    } else if (item == tellAFriendLabel) { // tell-a-friend
                        showFriendMenu();
                    } else if (item == playGameLabel) { // play game
                        playGame();
                    } else if (item == exitLabel) { // exit
                        // notify that application has exited
                        saveAndExit();
                        midlet.notifyDestroyed();
                    }
                }
            } else if (state == STATE_FRIEND_MENU) {
                if (command == List.SELECT_COMMAND) {
                    // Index 2 is Back, so any item other than SMS or email falls through to the
                    // main menu.
                    final String item = friendMenuItems[((List)displayable).getSelectedIndex()];
                    if (item == sendSmsLabel) { // sms
                        showSmsInput();
                    } else if (item == sendEmailLabel) { // email
                        showEmailForm();
                    } else { // back to main
                        showMainMenu();
                    }
                }
            } else if (state == STATE_MORE_GAMES) {
                if (command == List.SELECT_COMMAND) {
                    if (browseMenuItems[((List)displayable).getSelectedIndex()] == backLabel) {
                        showMainMenu();
                    } else {
                        // Example: picking index 1 builds baseUrl +
                        // "/wapdir/Applications/Games/?sort=New&referrer_inst_id=" + instanceId +
                        // "&kuid=" + kuid.
                        final String url = baseUrl + browseUrls[((List)displayable).getSelectedIndex()]
                                + "&referrer_inst_id=" + instanceId + "&kuid=" + kuid;
                        final boolean result = midlet.platformRequest(url);
                        if (result) {
                            // notify that application has exited
                            saveAndExit();
                            midlet.notifyDestroyed();
                        }
                    }
                }
            } else if (state == STATE_SMS_INPUT) {
                if (command == okCommand) { // send sms
                    // The number is read before the state changes. run later uses it to build the
                    // sms address.
                    phoneNumber = ((TextBox)displayable).getString();
                    state = STATE_SMS_SENT;
                    final Form waiting = new Form("PLEASE WAIT");
                    waiting.append("Sending SMS to " + phoneNumber + "...");
                    waiting.addCommand(cancelCommand);
                    showScreen(waiting);
                    // Set while still inside this synchronized method, so the thread never sees it
                    // unset when it checks after sending.
                    sendingSms = true;
                    // the thread starts once the wait screen is current, so that it can't hide the alert
                    Display.getDisplay(midlet).callSerially(new Runnable() {
                        public void run() {
                            new Thread(PortalMenu.this).start();
                        }
                    });
                    // start a thread to send the sms
                    // alert on error, back to main when done
                } else { // cancel, back to main menu
                    showMainMenu();
                }
            } else if (state == STATE_EMAIL_FORM) {
                if (command == okCommand) {
                    final Form email = (Form)displayable;
                    final TextField to = (TextField)email.get(0);
                    final TextField from = (TextField)email.get(1);
                    // An empty or blank To field does nothing and leaves the form on screen.
                    if (to.getString().trim().length() > 0) {
                        String addr = baseUrl + "/wap/email.html?to=" + to.getString().trim();
                        if (from.getString().trim().length() > 0) {
                            // The trimmed sender address is remembered and persisted by the
                            // saveState below. showEmailForm pre-fills it next time.
                            senderEmail = from.getString().trim();
                            addr += "&from=" + senderEmail;
                        }
                        final boolean result = midlet.platformRequest(addr + "&referrer_inst_id=" + instanceId + "&kuid=" + kuid);
                        if (result) {
                            saveAndExit();
                            midlet.notifyDestroyed();
                        }
                        // When platformRequest returned false, this saves the new sender e-mail
                        // and returns to the menu with an alert.
                        saveState();
                        alertMessage = "Sending email!";
                        showMainMenu();
                    }
                } else {
                    showMainMenu(); // cancel clicked
                }
            } else if (state == STATE_SMS_SENT) {
                // Clearing the flag under this monitor stops the sending thread from later
                // replacing the menu with its result alert.
                sendingSms = false;
                showMainMenu(); // any button restarts at main menu
            } else {
                showMainMenu();
            }
        } catch (final Exception e) {
            // show the error screen
            e.printStackTrace();
            showError(e);
        }
    }

    private final void showSmsInput() {
        state = STATE_SMS_INPUT;
        // Limited to 20 characters. The PHONENUMBER constraint restricts input to phone-number
        // characters.
        final TextBox box = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        showScreen(box);
    }

    private final void showEmailForm() {
        state = STATE_EMAIL_FORM;
        final Form email = new Form("SEND EMAIL:");
        email.append(new TextField("To", "", 50, TextField.EMAILADDR));
        // Pre-filled with the last sender address, so the user does not have to retype it.
        email.append(new TextField("From (optional)", senderEmail, 50, TextField.EMAILADDR));
        email.addCommand(okCommand);
        email.addCommand(cancelCommand);
        showScreen(email);
    }

    private final void showFriendMenu() {
        state = STATE_FRIEND_MENU;
        final List list = new List("TELL A FRIEND", List.IMPLICIT, friendMenuItems, null);
        // Wraps long labels instead of truncating them on narrow screens.
        list.setFitPolicy(List.TEXT_WRAP_ON);
        showScreen(list);
    }

    /**
     * This method is invoked to display errors.
     */
    private final void showError(final Exception e) {
        // In the error state, any command leads to handleErrorExit, which saves and destroys the
        // MIDlet.
        state = STATE_ERROR;
        e.printStackTrace();
        final Form form = new Form("ERROR");
        form.append("Sorry, an error has occurred. Please try again later.");
        form.addCommand(okCommand);
        showScreen(form);
    }

    /**
     * Show the specified screen
     */
    private final void showScreen(final Displayable screen) {
        screen.setCommandListener(this);
        // Every screen gets this object as listener here, which is what routes all commands to
        // commandAction.
        if (this.alertMessage == null) {
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            final Alert alert = new Alert(appName, this.alertMessage, this.alertImage, null);
            // With FOREVER, the alert stays in front of the target screen until the user dismisses
            // it. The screen is made current first, so that the one it replaces is hidden and gives
            // up the keys; the alert follows once that has happened.
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(screen);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    Display.getDisplay(midlet).setCurrent(alert, screen);
                }
            });
            // The message is cleared as soon as the alert is scheduled, so it appears only once,
            // over the next screen shown.
            this.alertMessage = null;
            this.alertImage = null;
        }
    }

    public void run() {
        // The state was set to STATE_SMS_SENT before the thread was started. If the user has
        // already left the wait screen, the thread does nothing.
        if (state == STATE_SMS_SENT) {
            try {
                // send the sms
                final MessageConnection conn = (MessageConnection)Connector.open("sms://+" + phoneNumber);
                try {
                    final TextMessage message = (TextMessage)conn.newMessage("text");
                    message.setPayloadText(baseUrl
                            + "/wapdir/Application/"
                            + productId + "/"
                            + "?src=sms_friend"
                            + "&referrer_inst_id=" + instanceId
                            + "&kuid=" + kuid);
                    conn.send(message);
                } finally {
                    conn.close();
                }
                // Shares the monitor with commandAction, so the check of sendingSms and the menu
                // change happen without a user command in between.
                synchronized (this) {
                    if (sendingSms) {
                        alertMessage = "SMS sent!";
                        showMainMenu();
                    }
                }
            } catch (final Exception e) {
                synchronized (this) {
                    if (sendingSms) {
                        // The exception message is shown to the user inside the alert text. It
                        // reads "null" for exceptions without a message.
                        alertMessage = "SMS not sent.\nError: " + e.getMessage();
                        showMainMenu();
                    }
                }
            }
        }
    }

    /**
     * Sends the tell-a-friend SMS to the given phone number and reports the result.
     */
    class SmsSender implements Runnable {
        /**
         * Number the message is sent to. It is prefixed with "+" when the connection address is
         * built.
         */
        public String phone;
        /**
         * When false, run sends the message but shows neither the result alert nor the main menu.
         */
        public boolean active = true;
        public SmsSender(final String phone) {
            this.phone = phone;
        }
        public void run() {
            try {
                // send the sms
                final MessageConnection conn = (MessageConnection)Connector.open("sms://+" + this.phone);
                try {
                    final TextMessage message = (TextMessage)conn.newMessage("text");
                    message.setPayloadText(baseUrl
                            + "/wapdir/Application/"
                            + productId + "/"
                            + "?src=sms_friend"
                            + "&referrer_inst_id=" + instanceId
                            + "&kuid=" + kuid);
                    conn.send(message);
                } finally {
                    conn.close();
                }
                // Unlike run in the outer class, this check is not synchronized on the menu. It
                // reads only this sender's own flag.
                if (this.active) {
                    alertMessage = "SMS sent!";
                    showMainMenu();
                }
            } catch (final Exception e) {
                if (this.active) {
                    alertMessage = "SMS not sent.\nError: " + e.getMessage();
                    showMainMenu();
                }
            }
        }
    }
}
