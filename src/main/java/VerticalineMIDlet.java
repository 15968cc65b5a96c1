/*
 * Runs the game's life cycle and menus. It builds the canvas and every form at construction,
 * routes each command to commandAction, and switches screens from there. A ten-entry highscore
 * table lives both in HighscoreEntry objects shown on the highscore form and in record 1 of a
 * record store, stored as name|score| pairs. readHighscore loads that record, addHighscore inserts
 * a score and saves, and resetHighscore writes placeholders when reading fails. A second store
 * keeps an id made on first run, and this id, together with device properties, forms the
 * platformInfo sent with the top entry on submit.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VerticalineMIDlet extends MIDlet implements CommandListener {
    
    private GameScreen gameScreen;
    private GameLoop gameController;
    private Display display;
    
    /**
     * commandAction compares commands by identity. So playCommand and playAgainCommand do
     * different things despite the same "Play" label, and each OK command has its own branch.
     */
    private Command exitCommand =           new Command("Exit",             Command.EXIT,   99);
    
    private Command playCommand =           new Command("Play",             Command.SCREEN, 1);  
    private Command pauseCommand =          new Command("Pause",            Command.SCREEN, 1);    
    private Command playAgainCommand =      new Command("Play",             Command.SCREEN, 1);
    
    private Command optionsCommand =        new Command("Options",          Command.SCREEN, 1);
    private Command highscoreCommand =      new Command("Highscore",        Command.SCREEN, 1);
    private Command howToPlayCommand =      new Command("How to play",      Command.SCREEN, 1);
    private Command aboutCommand =          new Command("About",            Command.SCREEN, 1);
    private Command saveOptionsCommand =    new Command("Save",             Command.OK,     1);
    
    /**
     * The EXIT, CANCEL and OK types only guide where the device places a command. What it does
     * comes from the branch its object matches.
     */
    private Command saveHighscoreCommand =  new Command("Save",             Command.EXIT,   99);
    private Command resetCommand =          new Command("Reset",            Command.OK,     1);
    private Command submitCommand =         new Command("Submit highscore to gamestudio.example", Command.OK,     1);
    private Command okHighscoreCommand =    new Command("OK",               Command.EXIT,   99);
    private Command cancelCommand =         new Command("Cancel",           Command.CANCEL, 99);
    private Command okCommand =             new Command("OK",               Command.OK,     1);
    private Command okResetCommand =        new Command("OK",               Command.CANCEL, 99);
    
    private Form gameOptionsForm;
    private Form highscoreForm;
    private Form howToPlayForm;
    private Form aboutForm;
    private Form newHighscoreForm;
    private Form resetHighscoreForm;
    private Form submittedForm;
    
    private InputStream is = null;
    private Image img =null;
    
    /**
     * Stays empty unless setUniqueID reads or stores an id.
     */
    private String uniqueId = "";
    /**
     * Built once in the constructor and passed to every submit.
     */
    private String platformInfo = null;
    
    private TextField nameField = new TextField("Name", "", 32, TextField.ANY);
    private StringItem submittedItem = new StringItem("", "");
    
    /**
     * Scratch string for the serialized table, rebuilt by resetHighscore and addHighscore before
     * each write.
     */
    private String highscoreData;
    /**
     * Index 0 holds the best score and index 9 the lowest, and addHighscore keeps the array in
     * descending order.
     */
    private HighscoreEntry[] highscores = new HighscoreEntry[10];
    
    /**
     * Carries the score from showNewHighscore to the save command, because the name is typed on a
     * separate form in between.
     */
    private int pendingScore = 0;
    
    /**
     * The order of the final steps matters. readHighscore writes into the HighscoreEntry objects
     * created in the loop just before it, and platformInfo ends with the uniqueId that setUniqueID
     * sets first.
     */
    public VerticalineMIDlet() {
        
        display = Display.getDisplay(this);
        
        gameScreen = new GameScreen(display);
        gameScreen.addCommand( exitCommand );
        gameScreen.addCommand( playCommand );
        gameScreen.addCommand( submitCommand );
        gameScreen.addCommand( highscoreCommand );
        gameScreen.addCommand( howToPlayCommand );
        gameScreen.addCommand( aboutCommand );
        gameScreen.addCommand( pauseCommand );
        gameScreen.addCommand( optionsCommand );
        gameScreen.setCommandListener( this );
         
        gameOptionsForm = new Form("Game Options");
        gameOptionsForm.append( new ChoiceGroup("Enable Sound", Choice.EXCLUSIVE, new String[] { "Yes", "No" }, null ) );
        gameOptionsForm.addCommand( cancelCommand );
        gameOptionsForm.addCommand( saveOptionsCommand );
        gameOptionsForm.setCommandListener( this );
        
        highscoreForm = new Form("Highscore");
        highscoreForm.addCommand( okHighscoreCommand );
        highscoreForm.addCommand( submitCommand );
        highscoreForm.addCommand( resetCommand );
        highscoreForm.setCommandListener( this );
        
        howToPlayForm = new Form("How to play");
        
       
        howToPlayForm.addCommand( okCommand );
        howToPlayForm.setCommandListener( this );
        
        submittedForm = new Form("Submitted highscore");
        submittedForm.append(submittedItem);
        submittedForm.addCommand(okCommand);
        submittedForm.setCommandListener(this);
        
        aboutForm = new Form("About!");
        // img is shared by four forms. If loading throws IOException it stays null.
        try {
            is = getClass().getResourceAsStream("/wapfrog.png");
            img = Image.createImage(is);
            is.close();
            
        } catch (IOException e) {
           
        }
        
        aboutForm.append("This product is a thank-you-ware. ");
        aboutForm.append("If you enjoyed this game, ");
        aboutForm.append("please post your thank-you at ");
        aboutForm.append("www.gamestudio.example, ");
        aboutForm.append("otherwise, let us know how to improve ");
        aboutForm.append("at webmaster@gamestudio.example");
        
        aboutForm.append("\n");
        aboutForm.append(img);
        aboutForm.append("\n");
        
        aboutForm.append("(c)2008 gamestudio.example , ");
        aboutForm.append("Robin Hale\n");
        aboutForm.append("By using this software you agree to ");
        aboutForm.append("the T&C as it appears at ");
        aboutForm.append("www.gamestudio.example");
        
        aboutForm.addCommand( okCommand );
        aboutForm.setCommandListener( this );
        
        
        howToPlayForm.append("Remove all vertical blocks in contact by moving colored squares of the same color to create a vertical line. ");
        howToPlayForm.append("The larger the line, the larger the score you receive for it. ");
        howToPlayForm.append("move using the arrow buttons, click fire to check a square, set a new position for it by moving the cursor and click fire again to check for a path for moving the square to the new position and move it there. ");
        
        
        howToPlayForm.append("\n");
        howToPlayForm.append(img);
        howToPlayForm.append("\n");
        
        howToPlayForm.append("and try not to break anything!!!");
        howToPlayForm.addCommand( okCommand );
        howToPlayForm.setCommandListener( this );
        
        newHighscoreForm = new Form("Highscore");
        newHighscoreForm.append(nameField);
        newHighscoreForm.append("Congratulations! ");
        newHighscoreForm.append("You have set a new highscore ");
        newHighscoreForm.append(img);
        newHighscoreForm.addCommand(saveHighscoreCommand);
        newHighscoreForm.addCommand(cancelCommand);
        newHighscoreForm.setCommandListener(this);
        
        resetHighscoreForm = new Form("Reset highscore");
        
        StringItem item = new StringItem(null,"Are you sure you would like to reset the highscore?!");
        item.setLayout( Item.LAYOUT_CENTER );
        resetHighscoreForm.append(item);
        
        resetHighscoreForm.append(img);
        resetHighscoreForm.addCommand(cancelCommand);
        resetHighscoreForm.addCommand(okResetCommand);
        resetHighscoreForm.setCommandListener(this);
        
        // The entries get placeholder values and are appended to the form here, before
        // readHighscore runs. Loading then only rewrites these StringItems in place and never
        // appends to the form.
        for (int i=0; i<10; i++) {
            // Each slot has its own try, so a failure is printed and the remaining slots are still
            // built.
            try {
                highscores[i] = new HighscoreEntry();
                
                highscores[i].setEntry("Robin", 200);
                highscoreForm.append(highscores[i].item);
            } catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("I failed to create Highscore object i = " + i);
            }
        }
        this.setUniqueID();
        System.out.println("UniqueID: " + uniqueId);
        this.readHighscore();
        // Takes the first non-null value from a chain of system properties, falling back to
        // "Unknown". Optional CellID and IMSI values and then the unique id are appended, each
        // after a ';'. For example, platform "X", no CellID or IMSI, and id "uid5" give "X;uid5".
        platformInfo = System.getProperty("microedition.platform");
        if (platformInfo == null) {
            platformInfo = System.getProperty("com.siemens.imei");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("com.samsung.imei");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("IMEI");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("com.motorola.IMEI");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("com.sonyericsson.imei");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("com.nokia.IMEI");
        }
        if (platformInfo == null) {
            platformInfo = System.getProperty("phone.imei");
        }
        if (platformInfo == null) {
            platformInfo = "Unknown";
        }
        if (System.getProperty("CellID") != null) {
            platformInfo += ";" + System.getProperty("CellID");
        }
        if (System.getProperty("IMSI") != null) {
            platformInfo += ";" + System.getProperty("IMSI");
        }
        platformInfo += ";" + uniqueId;
        
    }
    
    
    /**
     * Rebuilds the canvas menu without Play. Six commands are removed and five are added back,
     * with playAgainCommand in Play's place, so Play after that starts a fresh GameLoop. Removing
     * an absent command or adding a present one is ignored, so repeated calls leave the same menu.
     * Exit, pause and options are never touched.
     */
    private void swapMenuCommands() {
        
              
        gameScreen.removeCommand( playCommand );
        gameScreen.removeCommand( playAgainCommand );
        gameScreen.removeCommand( submitCommand );
        gameScreen.removeCommand( highscoreCommand );
        gameScreen.removeCommand( howToPlayCommand );
        gameScreen.removeCommand( aboutCommand );
        
        gameScreen.addCommand( playAgainCommand );
        gameScreen.addCommand( submitCommand );
        gameScreen.addCommand( highscoreCommand );
        gameScreen.addCommand( howToPlayCommand );
        gameScreen.addCommand( aboutCommand );
    }
    
    /**
     * Each call creates a new GameLoop around the same canvas, then shows the canvas and asks for
     * a repaint.
     */
    public void startApp() {
        
        gameController = new GameLoop(gameScreen, this);
        
        gameScreen.display.setCurrent(gameScreen);
        gameScreen.repaint();
    }
    
    /**
     * exitCommand calls this before notifyDestroyed. It restarts the controller, drops the
     * controller and canvas references, and then requests garbage collection.
     */
    public void destroyApp(boolean unconditional) {
        gameController.restartGame();
        gameController = null;
        gameScreen = null;
        System.gc();
    }
    
    /**
     * Only sets the controller's paused flag; the current screen stays as it is.
     */
    public void pauseApp() {
        gameController.paused = true;
    }
    
    /**
     * Options sets paused before leaving the canvas. Both the cancel and save ways back swap the
     * menu and call togglePause.
     */
    public void commandAction(Command c, Displayable d) {
        
        if ( c == playCommand ) {
            // The first Play swaps the menu so Play no longer appears, then toggles the controller
            // made in startApp.
            swapMenuCommands();
            gameController.togglePause();
        } else if ( c == pauseCommand ) {
            gameController.paused = true;
        } else if ( c == optionsCommand ) {
            gameController.paused = true;
            display.setCurrent( gameOptionsForm );
        } else if ( c == playAgainCommand ) {
            // Play again ends the old controller with restartGame, then builds a new GameLoop on
            // the same canvas before toggling it.
            swapMenuCommands();
            gameController.restartGame();
            gameController = new GameLoop(gameScreen, this);
            System.gc();
            gameController.togglePause();
        } else if ( c == exitCommand ) {
            destroyApp( false );
            notifyDestroyed();
        } else if ( c == submitCommand) {
            
            // Only the top entry's name and score are submitted, together with platformInfo, and
            // this MIDlet is handed to ScoreSubmitter.
            new ScoreSubmitter(this.platformInfo, this.highscores[0].name, ""+this.highscores[0].score, this);
        } else if ( c == resetCommand) {
            display.setCurrent(resetHighscoreForm);
        } else if ( c == okResetCommand) {
            // Rewrites the store, reads it back into the entries shown on the form, then reuses
            // the Highscore branch to show that form.
            this.resetHighscore();
            this.readHighscore();
            commandAction(highscoreCommand, d);
        } else if (c == cancelCommand) {
            // cancelCommand sits on the options, new-highscore and reset forms, so cancelling any
            // of them returns to the game with the menu swapped and the controller toggled.
            display.setCurrent( gameScreen );
            swapMenuCommands();
            gameController.togglePause();
            
        } else if (c == saveOptionsCommand) {
            display.setCurrent( gameScreen );
            swapMenuCommands();
            gameController.togglePause();
        }  else if (c == aboutCommand) {
            display.setCurrent( aboutForm );
        }  else if (c == howToPlayCommand) {
            display.setCurrent( howToPlayForm );
        }  else if (c == saveHighscoreCommand) {
            // An empty name keeps the form open with a prompt in its title. Any other name inserts
            // pendingScore under that name and shows the table.
            if (!nameField.getString().equals("")) {
                this.addHighscore(
                        nameField.getString(),
                        pendingScore
                );
                display.setCurrent( highscoreForm );
            } else {
                newHighscoreForm.setTitle("Please fill in your name");
            }
        }  else if ( c == highscoreCommand) {
            display.setCurrent( highscoreForm );
        } else if ( c == okCommand ) {
            display.setCurrent( gameScreen );
        } else if ( c == okHighscoreCommand ) {
            display.setCurrent( gameScreen );
        }
        
    }
    
    /**
     * Overwrites the store with ten placeholder entries in the "name|score|" layout that
     * readHighscore parses. The table is held in a single record with id 1.
     */
    private void resetHighscore() {
        System.out.println("Someone just called resetHighscore()");
        try {
            RecordStore rs = RecordStore.openRecordStore("highScore", true);
            byte[] newRecord;
            // Each of the ten pairs gets the same placeholder name and the score 200.
            highscoreData = "";
            for (int i = 0; i < 10; i++) {
                highscoreData = highscoreData + "Robin" + "|" + 200 + "|";
            }
            newRecord = highscoreData.getBytes();
            
            // Record ids in a record store start at 1, so an empty store's first record is the id
            // 1 that readHighscore and addHighscore use. Otherwise record 1 is overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(newRecord, 0, newRecord.length);
            } else {
                rs.setRecord(1, newRecord, 0, newRecord.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex1) {
            System.err.println("Could not save high score");
        }
    }
    
    private void setUniqueID() {
        // if the unique ID is already created, get it and return. If not, create it and then return.
        System.out.println("Someone just called setUniqueID()");
        try {
            RecordStore rs = RecordStore.openRecordStore("uniqueid", true);
            byte[] newRecord;
            // The candidate id is built every time but stored only when the store is empty. Later
            // runs read record 1 back, so the id stays the same across runs.
            String value = "uid" + System.currentTimeMillis();
            newRecord = value.getBytes();
            
            if (rs.getNumRecords() == 0) {
                rs.addRecord(newRecord, 0, newRecord.length);
                this.uniqueId = value;
            } else {
                this.uniqueId = new String(rs.getRecord(1));
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex1) {
            
            System.err.println("Could not save id");
        }
    }
    
    
    /**
     * Reads record 1 as ten name|score| pairs into highscores in order; for example
     * "A|300|B|250|..." sets entry 0 to A 300 and entry 1 to B 250. A missing store or record
     * throws RecordStoreException. A short or malformed string makes indexOf return -1 so
     * substring throws, or makes parseInt throw. Both cases call resetHighscore, which rewrites
     * only the store; the entries keep what they held or what was parsed before the failure.
     */
    private void readHighscore() {
        
        int i = 0;
        int nextIndex = 0;
        int index = 0;
        String name = "";
        int score = 0;
        try {
            
            // createIfNecessary is false, so on a first run with no store the open throws and
            // control goes to the outer catch.
            RecordStore rs = RecordStore.openRecordStore("highScore", false);
            byte[] record;
            record = rs.getRecord(1);
            rs.closeRecordStore();
            String recString = new String(record);
            try {
                
                for (i=0; i<10; i++) {
                    nextIndex = recString.indexOf('|', index);
                    
                    name = recString.substring(index, nextIndex);
                    // index always moves past each delimiter, so after i pairs it points at the
                    // start of pair i.
                    index = nextIndex + 1;
                    nextIndex = recString.indexOf('|', index);
                    score = Integer.parseInt(recString.substring(index, nextIndex));
                    index = nextIndex+1;
                    
                    highscores[i].setEntry(name, score);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("readHighscore() got an exception and is calling resetHighscore()");
                System.out.println("i = "+i);
                System.out.println("index = "+index);
                System.out.println("nextDelimiterIndex = "+nextIndex);
                System.out.println("name = "+name);
                System.out.println("score = "+score);
                this.resetHighscore();
            }
            
        } catch (RecordStoreException e) {
            System.out.println("RecordStore Not Found");
            this.resetHighscore();
        }
        
    }
    
    /**
     * Return the last score in the highscore table, which corresponds to the score needed to enter the highscore table
     * @return the last score in the highscore table
     */
    
    public final int getLastScore() {
        return highscores[9].score;
    }
    
    /**
     * Overwrites the last slot with the new entry and moves it up while it beats the entry above,
     * then saves the whole table. For example, with slots 7 to 9 holding 300, 250 and 180, a new
     * 260 goes into slot 9, swaps past 250 into slot 8 and stops below 300, and 180 drops out. A
     * tie does not move up, so an equal older score stays above.
     */
    private void addHighscore(String name, int score) {
        int i;
        // Replacing '|' with '-' keeps the name from breaking the name|score| layout that
        // readHighscore splits on.
        String tmp_name = name.replace('|', '-');
        // Names longer than 20 characters are cut to their first 20.
        if (tmp_name.length() > 20) {
            tmp_name = tmp_name.substring(0, 20);
        }
        highscores[9].setEntry(tmp_name, score);
        for (i = 9; i >= 1; i--) {
            if (highscores[i].score > highscores[i-1].score) {
                highscores[i].setEntry(highscores[i-1].name, highscores[i-1].score);
                
                // The rising entry's values are always tmp_name and score.
                highscores[i-1].setEntry(tmp_name, score);
            } else {
                break;
            }
        }
        System.out.println("Someone just called saveHighscore()");
        // The whole table is serialized in the same layout that resetHighscore writes and
        // readHighscore parses.
        highscoreData = "";
        for (i=0; i<10; i++) {
            highscoreData = highscoreData + highscores[i].name + "|" + highscores[i].score + "|";
        }
        
        try {
            RecordStore rs = RecordStore.openRecordStore("highScore", true);
            byte[] newRecord;
            
            newRecord = highscoreData.getBytes();
            
            // Same add-or-overwrite of record 1 as in resetHighscore.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(newRecord, 0, newRecord.length);
            } else {
                rs.setRecord(1, newRecord, 0, newRecord.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex1) {
            
            System.err.println("Could not save high score");
            
        }
    }
    
    /**
     * Only stores the score and shows the name form. The table changes only when the save command
     * runs with a non-empty name.
     */
    public final void showNewHighscore(int final_score) {
        pendingScore = final_score;
        newHighscoreForm.setTitle("New highscore: " + final_score);
        display.setCurrent( newHighscoreForm );
    }
    
    /**
     * Puts msg on the submitted form and shows it. Its OK command returns to the canvas.
     */
    public final void showSubmittedHighscore(String msg) {
        submittedItem.setText(msg);
        display.setCurrent( submittedForm  );
    }
    
    
}
