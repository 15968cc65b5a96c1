/*
 * Draws the game state held by a Board each time the canvas is repainted. The picture is a score
 * line at the top, the grid of cells scaled to fit below it, and the cursor image. When the board
 * reports idle or complete, a title panel is drawn on top, and completion also adds a game-over
 * banner. The constructor loads the two images once, and paint only reads them and the board.
 * Every position is worked out from the clip rectangle and the current font height, so the layout
 * follows whatever area is being repainted.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    /**
     * VerticalineMIDlet's startApp makes this canvas current through this field.
     */
    Display display;
    
    /**
     * Created here, so each canvas gets a fresh board. Paint reads its score, chain, cells, cursor
     * and idle or complete flags on every call.
     */
    Board board;
    
    /**
     * Set once in the constructor. It stays null if loading throws IOException.
     */
    private Image logoImage = null;
    private Image cursorImage = null;
    /**
     * Reused for both resource loads. Each stream is closed right after its image is decoded.
     */
    private InputStream is = null;
    

    
    public GameScreen(Display display) {
        // Passing false to GameCanvas leaves normal key events switched on for this canvas.
        super(false);
        this.display = display;
        
        this.board = new Board();
        
       
        
        // Each image load has its own try block, so a failed logo load does not stop the cursor
        // from loading.
        try {
            is = getClass().getResourceAsStream("/wapfrog.png");
            logoImage = Image.createImage(is);
            is.close();
        } catch (IOException e) {
        }
        
        try {
           
            is = getClass().getResourceAsStream("/cursor.png");
            cursorImage = Image.createImage(is);
            is.close();
            
        } catch (IOException e) {
        }
    }
    
    /**
     * Repaints the whole clip area in layers: a blank fill, the score text, the cells, the outer
     * frame, the cursor, then the overlays. Later steps paint over earlier ones.
     */
    public final void paint(Graphics g) {
        
        
        // The clip bounds serve as the screen area, and all later layout is measured from them.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Board size comes from static Board methods, not from the board instance.
        int boardWidth  = Board.getWidth();
        int boardHeight = Board.getHeight();
        
        // font stuff
        Font font          = g.getFont();
        // One font line at the top is kept for the score, so the grid starts fontHeight pixels
        // below clipY.
        int  fontHeight    = font.getHeight();
        
        // score stuff
        String scoreString  = "Score:" + board.getScore();
        int    chain        = board.getChain(); 
        int    chainScore   = 0;
        // The chain bonus chain*(chain-1) is assigned inside the test and shown only when it
        // exceeds 1. For example, chain 3 gives 6 and the text gets " ( + 6 )", while chain 0 or 1
        // gives 0 and nothing is added.
        if ( (chainScore = chain * (chain-1)) > 1) {
            scoreString=scoreString + " ( + " + chainScore + " )";
        }
        
        
        // height of drawn element
        int elementSize;
        // Takes the smaller of the width per column and the height per row left under the score
        // line, so square cells fit both ways. For example, a 176x208 clip at 0,0, a 16-pixel font
        // and an 8x10 board give 22 against 19, so elementSize is 19.
        if (  ( (clipWidth - clipX) / boardWidth) > ((clipHeight-clipY-fontHeight)/boardHeight)    ) {
            elementSize = (clipHeight-clipY-fontHeight)/boardHeight;
        } else {
            elementSize = (clipWidth - clipX) / boardWidth;
        }
        
        // Centres the grid across the width. With the numbers above, (176 - 152) / 2 leaves 12
        // pixels on each side, and the score text uses the same left offset.
        int paddingLeftRight = (clipWidth - clipX - elementSize * boardWidth)/2;
        
        // clean screen
        
        g.setColor(0x00ffffff);
        // Clearing first matters because each later step covers only part of the area.
        g.fillRect(clipX, clipY, clipWidth , clipHeight );
        
        /* start drawing */
        
        // draw scoreString
        
        g.setColor(0x00ff0000);
        g.setFont(font);
        // The score is anchored by its top-left corner and lines up with the grid's left edge.
        g.drawString(scoreString, paddingLeftRight, clipY, Graphics.TOP | Graphics.LEFT );
        
        // draw cells
        
        for ( int i = 0 ; i < boardWidth ; i++ ) {
            for ( int j = 0 ; j < boardHeight ; j++ ) {
                // pick the cell color by its value; -1 cells get no border
                
                
                switch ( board.getCell(i,j) ) {
                    case -1:
                        g.setColor(0x00ffffff);
                        break;
                    case 0:
                        g.setColor(0x00ffff00);
                        break;
                    case 1:
                        g.setColor(0x00228b22);
                        break;
                    case 2:
                        g.setColor(0x000000ff);
                        break;
                    case 3:
                        g.setColor(0x00ff8c00);
                        break;
                    case 4:
                        g.setColor(0x00ff0000);
                        break;
                    case 5:
                        g.setColor(0x009932cc);
                        break;
                    case 6:
                        g.setColor(0x008b4513);
                        break;
                    case 7:
                        g.setColor(0x00bebebe);
                        break;
                    case 8:
                        g.setColor(0x00000000);
                        break;
                    case 9:
                        g.setColor(0x00ff0000);
                        break;
                    default :
                        g.setColor(0x00000000);
                        break;
                }
                
                
                // The fill is inset by one pixel on every side, which leaves room for the outline
                // drawn next without covering the colour.
                g.fillRect(
                    paddingLeftRight      + i * elementSize + 1,
                    clipY + (j * elementSize)     + fontHeight + 1,
                    elementSize - 2,
                    elementSize - 2);
                
                if ( board.getCell(i,j) != -1) {
                    // draw lines
                    g.setColor(0x00000000);
                    // The outline covers the full elementSize square, including the one-pixel
                    // margin the inset fill left free.
                    g.drawRect(
                        paddingLeftRight   + i * elementSize,
                        clipY + (j * elementSize)   + fontHeight,
                        elementSize  ,
                        elementSize  );
                }
            }
        }
        // The frame round the whole board is drawn after the cells, so the grid edge still shows
        // where edge cells are -1.
        g.setColor(0x00000000);
        g.drawRect(
            paddingLeftRight  ,
            clipY + fontHeight,
            boardWidth * elementSize ,
            boardHeight * elementSize );
        
        
        
        // draw the cursor
        g.drawImage(
            cursorImage,
            paddingLeftRight      + board.getCursorX() * elementSize + elementSize / 2,
            clipY + board.getCursorY() * elementSize + elementSize / 2 + fontHeight,
            0);
        
        // if the game is idle, draw title
        
        if ( board.isIdle() ) {
            
            // An anchor of 0 places the logo by its top-left corner. Subtracting half its width
            // centres it across the clip, and subtracting its full height puts its bottom 2 pixels
            // above the middle of the area under the score line.
            g.drawImage(
                logoImage,
                clipX   + clipWidth/2   - logoImage.getWidth()  / 2,
                ((clipHeight-clipY-fontHeight)/2 ) - 2  - logoImage.getHeight()  ,
                0);
            
            
            // The width of this text in the current font sets the width of all three panel
            // rectangles.
            String creditsText = "gamestudio.example";
            int creditsTextWidth = font.stringWidth(creditsText);
            // draw frames
            g.setColor(0x00000000);
            // Three stacked fills make the frame: black, then white one pixel in, then yellow from
            // the same corner but one pixel narrower and shorter. This leaves a one-pixel black
            // edge on every side and a white line only along the right and bottom.
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 2  ,
                (clipHeight-clipY-fontHeight) /2 - 2  ,
                creditsTextWidth + 8 ,
                4 * fontHeight + 4);
            g.setColor(0x00ffffff);
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 1  ,
                (clipHeight-clipY-fontHeight) /2 - 1  ,
                creditsTextWidth + 6 ,
                4 * fontHeight + 2);
            g.setColor(0x00ffff00);
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 1  ,
                (clipHeight-clipY-fontHeight) /2 - 1  ,
                creditsTextWidth + 5 ,
                4 * fontHeight + 1);
            
            
            g.setColor(0x00000000);
            g.setFont(font);
            // The panel is four font lines tall. The title goes on its second line and the credits
            // text on its third, both starting at the text's centred left edge.
            g.drawString("Verticaline", (clipWidth - clipX - creditsTextWidth)/2  ,  (clipHeight-clipY-fontHeight) /2 + fontHeight , Graphics.TOP | Graphics.LEFT );
            g.drawString(creditsText, (clipWidth - clipX - creditsTextWidth)/2  ,  (clipHeight-clipY-fontHeight) /2 + 2 * fontHeight , Graphics.TOP | Graphics.LEFT );
            
        }
        
        // if the game is over, draw title and game over message
        if ( board.isComplete() ) {
            
            // On completion the same logo and credits panel as the idle screen are drawn. A
            // game-over banner follows, placed a quarter of the way down the area under the score
            // line.
            g.drawImage(
                logoImage,
                clipX   + clipWidth/2   - logoImage.getWidth()  / 2,
                ((clipHeight-clipY-fontHeight)/2 ) - 2  - logoImage.getHeight()  ,
                0);
            
            
            String creditsText = "gamestudio.example";
            int creditsTextWidth = font.stringWidth(creditsText);
            // draw frames
            g.setColor(0x00000000);
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 2  ,
                (clipHeight-clipY-fontHeight) /2 - 2  ,
                creditsTextWidth + 8 ,
                4 * fontHeight + 4);
            g.setColor(0x00ffffff);
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 1  ,
                (clipHeight-clipY-fontHeight) /2 - 1  ,
                creditsTextWidth + 6 ,
                4 * fontHeight + 2);
            g.setColor(0x00ffff00);
            g.fillRect(
                (clipWidth - clipX - creditsTextWidth - 2)/2 - 1  ,
                (clipHeight-clipY-fontHeight) /2 - 1  ,
                creditsTextWidth + 5 ,
                4 * fontHeight + 1);
            
            
            g.setColor(0x00000000);
            g.setFont(font);
            g.drawString("Verticaline", (clipWidth - clipX - creditsTextWidth)/2  ,  (clipHeight-clipY-fontHeight) /2 + fontHeight , Graphics.TOP | Graphics.LEFT );
            g.drawString(creditsText, (clipWidth - clipX - creditsTextWidth)/2  ,  (clipHeight-clipY-fontHeight) /2 + 2 * fontHeight , Graphics.TOP | Graphics.LEFT );
            // draw frames
            String messageText = "Game Over!";
            int messageTextWidth = font.stringWidth(messageText);
            
            g.setColor(0x00000000);
            // Here the fills run black, white, black from one shared corner, each one pixel
            // smaller than the last. The result is a black box with a white line and then a black
            // line along its right and bottom.
            g.fillRect(
                (clipWidth - clipX - messageTextWidth - 2)/2 - 2  ,
                (clipHeight-clipY-fontHeight) /4 - 2  ,
                messageTextWidth + 8 ,
                1 * fontHeight + 4);
            g.setColor(0x00ffffff);
            g.fillRect(
                (clipWidth - clipX - messageTextWidth - 2)/2 - 2  ,
                (clipHeight-clipY-fontHeight) /4 - 2  ,
                messageTextWidth + 7 ,
                1 * fontHeight + 3);
            g.setColor(0x00000000);
            g.fillRect(
                (clipWidth - clipX - messageTextWidth - 2)/2 - 2  ,
                (clipHeight-clipY-fontHeight) /4 - 2  ,
                messageTextWidth + 6 ,
                1 * fontHeight + 2);
            
            // White text is used so the message stands out against the black box just filled.
            g.setColor(0x00ffffff);
            g.setFont(font);
            g.drawString(messageText, (clipWidth - clipX - messageTextWidth)/2  ,  (clipHeight-clipY-fontHeight) /4 , Graphics.TOP | Graphics.LEFT );
        }
        
    }
}
