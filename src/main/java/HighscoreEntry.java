/*
 * Holds one highscore row as a name and a score, and setEntry copies both into the StringItem that
 * a form displays.
 */
import javax.microedition.lcdui.StringItem;

public final class HighscoreEntry {
    
    String name;
    int score;
    StringItem item;
    
    public HighscoreEntry() {
        item = new StringItem("",""); // this is the StringItem object that will be displayed
        
    }
    
    public final void setEntry(String name, int score) {
        
        this.name        = name;
        this.score       = score;
        
        item.setLabel(name);
        item.setText(score + "");
    }
    
}
