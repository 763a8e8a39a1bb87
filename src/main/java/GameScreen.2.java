/*
 * Runs a MIDP game canvas that moves between numbered screen states (splash, main menu, game
 * canvas, info, about and option lists) and plays media through a small pool of MMAPI players.
 * setState switches screens, drops both worker threads and starts a new one for the canvas states,
 * while runLoop feeds elapsed time to update and repaints for as long as the calling thread is the
 * one stored in gameThread. Key presses become bit masks held in startTime and startTime2, and
 * typed digit sequences are matched against keySequence. playSound and openPlayer cache streams
 * and players per media id in parallel arrays, and evict the least-started prefetched player when
 * the prefetch count or byte budget is exceeded. initScreens must run first, since it sets host
 * and builds the commands and forms the other methods use.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The same object is the canvas, the Runnable for both gameThread and menuThread, the listener of
 * every player it creates and the command listener of its forms and lists.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    
    public ResourceLoader host;
    private Graphics graphics;
    public int frameTick;
    
    public int clipY;
    public boolean active;
    
    // Bitmask
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    
    // Thread principal
    protected Thread gameThread;   // thread principal
    /**
     * Target frame period in milliseconds for runLoop; when it is not positive the loop only
     * yields between frames instead of sleeping.
     */
    private int frameDelay;   // tempo em milissegundos
    
    // variaveis de controle
    public static boolean exitRequested = false;
    public static boolean restartRequested = false;
    
    public byte[] buffer;
    
    Thread menuThread;
    
    public Image background;
    public Image hudImage;
    public Image aimImage;
    
    public int progress;
    
    boolean loaded = false;
    
    // Estado do jogo
    int difficulty = 7; // Tela "splash"
    /**
     * State that resume() switches back to; setState records the state being left, and some paths
     * overwrite it (8 after entering state 2, 1 after an exit request).
     */
    int previousScreen = 7;
    
    /**
     * Set once state 2 has been entered; it changes the first menu entry, which extra menu items
     * appear and whether state 2 calls onPause or restart/releaseResources.
     */
    boolean fromMenu = false;
    
    // Cores
    protected int fgColor;
    
    protected int barX;
    protected int barY;
    
    protected int barWidth;
    protected int barHeight;
    
    protected int bgColor;
    
    // Variaveis para desenhar o icone
    int iconX;
    int hudY;
    /**
     * frame and mode are the width and height of the icon rectangle at (iconX, hudY) that
     * buildImages saves into aimImage.
     */
    int frame;
    int mode;
    /**
     * Toggled by runLoop every 250 ms; paintIcon draws the arrow only while it is set.
     */
    boolean blinkOn = false;
    
    // Codigos das teclas
    private int[] keyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35,
        0, -12,
        0, 0, -3, -4,
        -1, -2, -5, -5, 42, 48, 35
    };
    
    // Mapeamento de mascaras adicionais
    private int[] extraKeyMasks = {
        8388608,
        327680,
        262144,
        393216,
        65536,
        1048576,
        131072,
        589824,
        524288,
        655360,
        4194304,
        16777216
    };
    
    Command  backCommand2;
    Command  rightCommand;
    
    // Variaveis para conter as opcoes
    protected int optionIndex = -1;
    protected int infoIndex = -1;
    protected int lastSelection = -1;
    protected int currentLevel = -1;
    
    String[] labels;
    
    boolean[] flags; 
    
    /**
     * Last typed keys packed four bits per key, newest in the low nibble; a key other than a
     * digit, star or pound resets it to zero.
     */
    private int keyBuffer;
    /**
     * Codes in the same packed form as keyBuffer; a match at index i calls onMenuAction(i).
     */
    private int[] keySequence;
    private int keySequenceLength; 
    long accumulatedTime; // tempo acumulado

    /**
     * Time of the previous frame; markTime resets it so slow work is not counted as elapsed game
     * time.
     */
    long lastTickTime;       // ultimo tick

    /**
     * Whether the last showDisplay call made this canvas current; hideNotify saves the state only
     * when it is set.
     */
    boolean wasCurrent;


    /**
     * Mask of keys currently held: keyPressed sets the key's bits, keyReleased clears them,
     * getKeysHeld returns it.
     */
    protected long startTime;

    /**
     * Mask of keys pressed since the previous update; keyPressed adds to it and runLoop clears it
     * right after each update call.
     */
    protected long startTime2;

    
    // estado do jogo
    int savedStateBeforeHide;
    
    /**
     * Parallel to mimeTypes: the index of the extension under which a media file is found is
     * stored in streamTypes and picks the MIME type given to Manager.createPlayer.
     */
    static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * All six pool arrays share one slot index and are grown together by resizeArrays; playerCount
     * is the number of slots in use, including freed slots below the highest one.
     */
    Player[] players;
    InputStream[] streams;
    int[] streamTypes;
    /**
     * Media id owned by each slot; 0 or less marks the slot free for findFreeSlot, and closePlayer
     * writes 0.
     */
    short[] playerIds;
    /**
     * Per-slot count of starts, incremented in playSound; ensurePrefetched evicts the slot with
     * the lowest count first.
     */
    short[] indexBuffer;
    boolean[] playerLoops;
    int playerCapacity;
    int playerCount;
    
    // variaveis de controle
    public int maxPlayers;
    /**
     * Players counted as prefetched or started by ensurePrefetched and releasePlayer; with
     * maxPlayers at 1, preparing a new player first releases the previous one.
     */
    public int preparedCount;
    
    /**
     * loadedBytes sums the cached stream sizes; while it exceeds maxBytes, eviction closes players
     * and drops their streams.
     */
    public int maxBytes;
    public int loadedBytes;
    
    /**
     * Deallocate flag used when ensurePrefetched evicts: true keeps the Player object and only
     * deallocates it, false closes it.
     */
    boolean busy2;
    boolean mediaPlaying;
    /**
     * Remaining repetitions of the current sound, counted down in playerUpdate; -1 means it loops
     * until stopped.
     */
    int levelNumber;
    
    
    String message;
    String playLabel;
    String helpLabel;
    String exitLabel;
    String creditsLabel;
    String aboutLabel;
    String exitLabel2;
    
    public Command okCommand;
    public Command doneCommand;
    public Command cancelCommand2;
    public Command menuCommand2;
    
    Form aboutForm;
    Form infoForm;
    Form form;
    List gameList;
    public List mainMenu;
    
    Image[] iconImages;
    
    private int menuCursor = 0; 
    int counter2 = 0; 
    // Estados do Jogo
    public int gameState = -1;
    public int counter = 0;
    public int aimIndex = 0;
    public byte[][] cellTypes;
    private int bounceCount;

    public boolean fastMode;
    
    public int penaltyStrokes;
    
    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centred by its top-left corner: a
     * 128x160 image on a 176x208 screen lands at (24, 24).
     */
    private final void paintBackground(Graphics graphics) {
        
        graphics.setColor(((GameScreen) this).bgColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Desenha o fundo, se houver
        if (((GameScreen) this).background != null) {
            graphics.drawImage(((GameScreen) this).background, (getWidth() - ((GameScreen) this).background.getWidth()) / 2, (getHeight() - ((GameScreen) this).background.getHeight()) / 2, 20);
        }
    }
    
    public synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        
        // State 7 paints the splash: background, then either the saved HUD patch with the icon
        // once loading ends, or a progress bar while loading.
        if (difficulty == 7) { // Tela "splash"
            if (background != null) {
                paintBackground(graphics);
            }
            
            if (loaded) {
                if (hudImage != null) {
                    graphics.drawImage(hudImage, barX, barY, 20);
                }

                paintIcon(graphics);
            } else {
                if (progress > 0) {
                    graphics.setColor(fgColor);
                    // Fill width grows with progress: progress 51 and barWidth 100 give (51 - 1) *
                    // 100 / 100 = 50 pixels, and progress 1 gives an empty fill with only the
                    // outline.
                    graphics.fillRect(barX, barY, (progress - 1) * barWidth / 100, barHeight);
                    graphics.setColor(bgColor);
                    graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                }
            } 
        } else {
            paintOverlay(graphics);
        }
    }
    
    public void paintIcon(Graphics graphics) {
        // While blinkOn is set and backCommand2 is null, draws a downward triangle of five rows 9,
        // 7, 5, 3 and 1 pixels wide, each row first in bgColor one pixel down and right as a
        // shadow, then in fgColor. Otherwise aimImage, the saved background under the icon, covers
        // it, which makes the arrow blink.
        if (blinkOn && backCommand2  == null) {
            int i1;
            
            for (i1 = 0; i1 < 5; i1++) {
                graphics.setColor(bgColor);
                graphics.drawLine(iconX + i1 + 1, hudY + i1 + 1, iconX + 9 - i1, hudY + i1 + 1);
                graphics.setColor(fgColor);
                graphics.drawLine(iconX + i1, hudY + i1, iconX + 8 - i1, hudY + i1);
            }
        } else {
            if (aimImage != null) {
                graphics.drawImage(aimImage, iconX, hudY, 20);
            }
        }
    }
    
    public void buildImages() {
        // Shows image 0 for four seconds; any failure, including a missing image, is ignored and
        // loading continues.
        try {
            background = loadImage(0);
            refresh();
            Thread.sleep(4000);
        }
        catch (Exception e1) {
            
        }

        // hudImage keeps the pixels of the centred background that lie under the bar so
        // paintScreen can cover the progress bar later; drawing at the centred position minus barX
        // and barY moves screen point (barX, barY) to the buffer origin, e.g. a background at x 24
        // with barX 30 is drawn at x -6. If any step throws, the remaining images stay null, which
        // paintScreen and paintIcon check.
        try {
            // HUD
            background = loadImage(2);
            
            // Cria um buffer de tela, para o HUD
            hudImage = Image.createImage(barWidth, barHeight);
            
            Graphics graphics = hudImage.getGraphics();
            
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, barWidth, barHeight);
            
            // Desenha parte da imagem de fundo
            graphics.drawImage(background, (getWidth() - background.getWidth()) / 2 - barX, (getHeight() - background.getHeight()) / 2 - barY, 20);
            
            // Cria o "buffer de tela" para a seta do icone
            aimImage = Image.createImage(frame, mode);

            // Desenha o icone
            Graphics graphics1 = aimImage.getGraphics();
            // aimImage is built the same way for the frame by mode rectangle at (iconX, hudY).
            graphics1.setColor(bgColor);
            graphics1.fillRect(0, 0, frame, mode);
            graphics1.drawImage(background, (getWidth() - background.getWidth()) / 2 - iconX, (getHeight() - background.getHeight()) / 2 - hudY, 20);
            refresh();
        }
        catch (Exception e3) {
            
        }
    }
    
    /**
     * Asks host to map the getMode() value to a screen state; runLoop switches to it when an exit
     * is requested.
     */
    public int getStateCode() {
        return host.stateForMode(getMode());
    }
    
    /**
     * openPlayer calls this after loading media so that time does not show up as one large elapsed
     * step in the next runLoop frame.
     */
    public void markTime() {
        lastTickTime = System.currentTimeMillis();
    }
    
    public void runLoop() {
        long currentTimeMillis = 0;
        long elapsed;
        lastTickTime = System.currentTimeMillis();
        
        // Restaura a tela ao retornar do minimizado
        if (savedStateBeforeHide == 2) {
            // Returning from a hide that happened in state 2: unless restartRequested is set, the
            // loop is not resumed and menu state 8 is entered instead; the saved state is cleared
            // either way so this check runs once.
            savedStateBeforeHide = -1;
            
            if (!restartRequested) {
                changeState(8);
                return;
            }
            
            restartRequested = false;
        }
        
        // clearThreads or startThread replacing the field makes an older loop finish its current
        // frame and exit.
        while (Thread.currentThread() == gameThread) {
            currentTimeMillis = System.currentTimeMillis();
            elapsed = (int) (currentTimeMillis - lastTickTime);
            lastTickTime = currentTimeMillis;
            
            // Acumula tempo para definir o estado do icone
            accumulatedTime += elapsed;
            // Blink phase flips every 250 ms: accumulatedTime 600 gives 600 / 250 = 2, even, so
            // blinkOn is true; 800 gives 3, so false.
            blinkOn = (accumulatedTime / 250L & 1L) == 0L;
            
            // previousScreen is set to 1 after the state change, so a later resume() goes to state
            // 1.
            if (exitRequested) {
                changeState(getStateCode());
                previousScreen = 1;
                
                break;
            }
            
            try {
                update(elapsed);
            }
            catch (Exception exception) {
                // Any exception from update ends the loop without repainting.
                break;
            }
            
            startTime2 = 0L;
            refresh(); 
            
            try {
                if (frameDelay > 0) {
                    // Sleeps for what is left of frameDelay but at least 5 ms: with frameDelay 50,
                    // a 30 ms frame sleeps 20 ms and a 60 ms frame still sleeps 5 ms.
                    Thread.sleep(Math.max(5, (long) frameDelay - (System.currentTimeMillis() - currentTimeMillis)));
                } else {
                    Thread.yield();
                }
            }
            catch (Exception e2) { }
        } 
    }
    
    public int getState2() { 
        return difficulty; 
    }

    public void showDisplay(Displayable displayable) {//SHOW DISPLAY
        Display display = Display.getDisplay(host);
        
        // Showing what is already current does nothing and leaves wasCurrent unchanged.
        if (display.getCurrent() == displayable) {
            return;
        }
        
        // Recorded before switching so hideNotify can tell whether the canvas itself was the
        // current screen.
        wasCurrent = displayable == this;
        
        if (display != null) {
            display.setCurrent(displayable);
        }
    }
    
    /**
     * Muda o estado do jogo
     * @param nextState estado a ser alcancado
     */
    public void setState(int nextState) {
        // The state being left becomes previousScreen, both threads are dropped so a running loop
        // exits, and key masks and the exit flag are reset before entering the new state.
        previousScreen = this.difficulty;
        clearThreads();
        
        // Reseta o estado das teclas
        startTime2 = 0L;
        startTime = 0L;
        exitRequested = false;
        
        switch (nextState) {
            case 1:
                // State 1 swaps rightCommand for backCommand2 and then falls through into state 8,
                // so both end at the rebuilt main menu.
                if (rightCommand != null) {
                    removeCommand(rightCommand);
                    addCommand(backCommand2);
                }
            
            case 8:
                background = null;
                
                // Splash finalizado
                buildMainMenu();
                showMainMenu();
                break;
            case 2:
                // The first entry into state 2 calls restart() when hasSaveGame() is true and
                // releaseResources() otherwise; later entries call onPause. previousScreen is then
                // forced to 8 so resume() returns to the menu.
                if (!fromMenu) {
                    // Nao ha savegames
                    if (!hasSaveGame()) {
                        releaseResources();
                    } else {
                        restart();
                    }
                } else {
                    onPause();
                }
                
                previousScreen = 8;
                fromMenu = true;
                
                startThread();
                showCanvas();
                break;
            case 3:
                showInfo();
                break;
            case 4:
                cycleInfoItem();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showItemList();
                break;
            case 9:
                // State 9 loads image -1 as background, ignoring failures, stores the state early
                // so the refresh paints state 9, then falls through into state 7, which shows the
                // canvas and starts menuThread.
                try {
                     background = loadImage(-1);
                }
                catch (Exception e1) {
                    
                }
                
                this.difficulty = nextState;
                refresh();
            case 7:
                showDisplay(this);
                menuThread = new Thread(this);
                menuThread.start();
        }
        
        // Every state, including ones not handled by the switch, is stored as current.
        this.difficulty = nextState;
    }
    
    /**
     * Empty hook called when state 2 is entered again after fromMenu is set.
     */
    public void onPause() {
        
    }
    
    public void dispatchKeys(long keyStates) {
        handleKeys(keyStates);
    }
    
    /**
     * Empty hook; keyReleased calls it with the released key's mask.
     */
    public void onKeysPressed(long keyStates) {
        
    }
    
    public void handleKeys(long flags) {
        // On the splash any key moves to state 1, but only after loading has finished.
        if (difficulty == 7) { // Splash
            if (loaded) {
                changeState(1);
            }
        } else {
            if (difficulty == 2) {
                // In state 2 only bit 16384 or 8192 (table indices 14 and 13, key codes 0 and -12)
                // returns to menu state 8; onCommand sends 16384 for the back and right commands.
                if ((flags & 16384L) > 0L || (flags & 8192L) > 0L) {
                    changeState(8);
                }
            }
        }
    }
    
    public long getKeysHeld() {
        return startTime;
    }
    
    /**
     * Sets bit i for every index i where keyCodes holds the key, so a code listed twice sets two
     * bits, then ORs in extraKeyMasks[i] for matches among the first twelve entries. For example,
     * 42 sits at indices 10 and 22, giving 1024 | 4194304, and extraKeyMasks[10] adds 4194304
     * again, for 4195328. A code found nowhere yields 0.
     */
    int keyToMask(int keyCode) {
        int mask = 0;
        
        for (int i1 = 0; i1 < keyCodes.length; i1++) {
            if (keyCode == keyCodes[i1]) {
                mask |= powersOfTwo[i1];
            }
        }
        
        for (int i1 = 0; i1 < extraKeyMasks.length; i1++) {
            if (keyCode == keyCodes[i1]) {
                mask |= extraKeyMasks[i1];
            }
        }
        
        return mask;
    }
    
    public void keyPressed(int keyCode) {
        int button = 0;
        
        // Codes 48 to 57 are the MIDP digit keys and map to 0 to 9, 42 (star) maps to 10 and 35
        // (pound) to 11; any other key clears keyBuffer and adds a 0 nibble.
        switch (keyCode) {
            case 35:
                button = 11;
                break;
            case 42:
                button = 10;
                break;
            case 48:
                button = 0;
                break;
            case 49:
                button = 1;
                break;
            case 50:
                button = 2;
                break;
            case 51:
                button = 3;
                break;
            case 52:
                button = 4;
                break;
            case 53:
                button = 5;
                break;
            case 54:
                button = 6;
                break;
            case 55:
                button = 7;
                break;
            case 56:
                button = 8;
                break;
            case 57:
                button = 9;
                break;
            default:
                keyBuffer = 0;
                break;
        }
        
        // Shifts the key in as a new low nibble: typing 1, 2, 3 after a reset gives 0x123; keys
        // older than eight presses drop off the top of the int.
        keyBuffer = keyBuffer << 4 | button;
        int key = keyBuffer & -1;
        
        for (int i4 = 0; i4 < keySequenceLength; i4++) {
            // Only the first matching entry fires, and the buffer starts over afterwards.
            if (keySequence[i4] == key) {
                onMenuAction(i4);
                keyBuffer = 0;
                
                break;
            }
        }
        
        int mask = keyToMask(keyCode);
        
        // The press goes into both the held mask and the per-update mask; handleKeyState runs only
        // for keys found in keyCodes.
        startTime2 |= mask;
        startTime |= mask;
        
        if (mask != 0) {
            handleKeyState(mask);
        }
    }
    
    public void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        
        // Clears the bits only from the held mask; startTime2 keeps the press until runLoop clears
        // it.
        startTime &= (long)(~mask);
        
        if (mask != 0) {
            onKeysPressed(mask);
        }
    }
    
    void startThread() {
        gameThread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY.
        gameThread.setPriority(1);
        gameThread.start();
    }
    
    public void resume() {
        changeState(previousScreen);
    }
    
    public void clearThreads() {
        // Threads that are already running are not interrupted; runLoop stops at its next identity
        // check.
        gameThread = null;
        menuThread = null;
    }
    
    public void exitApp() {
        host.destroyApp(true);
    }
    
    public void resumeThreads() {
        // After loading, a state of 7 or 9 saved by hideNotify gets a new menuThread and the saved
        // state is cleared, while a saved 2 starts a game thread only if none exists and is left
        // for runLoop to resolve.
        if (loaded) {
            if (savedStateBeforeHide == 7 || savedStateBeforeHide == 9) {
                menuThread = new Thread(this);
                menuThread.start();
                
                savedStateBeforeHide = -1;
            } else {
                if (savedStateBeforeHide == 2 && gameThread == null) {
                    startThread();
                }
            }
        }
    }
    
    /**
     * Pausa a aplicacao caso o dispositivo seja minimizado
     */
    public void hideNotify() {
        // Acts only after loading and while the canvas was current: stops the threads and saves
        // the state for resumeThreads; wasCurrent is cleared so a second hide does not overwrite
        // the saved state.
        if (loaded && wasCurrent) {
            clearThreads();
            
            savedStateBeforeHide = difficulty;
            wasCurrent = false;
        }
    }
    
    public String getText(int index) {
        return host.getString(index);
    }

    public void restart2() {
        // Clears fromMenu so the menu is built as for a first start, then enters state 1.
        fromMenu = false;
        changeState(1);
    }

    public boolean isPaused() {
        return fromMenu;
    }

    public void onCommand(Command command, Displayable displayable) {
        if (command == backCommand2 || command == rightCommand) {
            // Back and right commands behave like key bit 16384, which in state 2 returns to the
            // menu.
            handleKeys(16384L);
        }
    }
    
    public void initialize(ResourceLoader host) {
        initialize2(host);
        // The host field is assigned only after initialize2 returns. The pool starts with 5 slots,
        // at most one player is kept prefetched, evicted players are deallocated rather than
        // closed, and cached media may total 32000 bytes before eviction also closes players and
        // drops streams.
        this.host = host;
        resizeArrays(5); // Comeca com 5 objetos Player
        
        // Apenas um player preparado por vez
        maxPlayers = 1;
        busy2 = true;
        
        maxBytes = 32000;
    }
    
    public void playSound(int moduleId, int mediaId, int levels, boolean loop, int volume) {
        // Retorna se os efeitos sonoros estiverem desligados nas opcoes
        if (moduleId == 0 && !host.soundEnabled) {
            return;
        }
        
        // o mesmo vale para as musicas
        if (moduleId >= 1 && !host.musicEnabled) {
            return;
        }
        
        // Retorna se todos os sons estiverem desativados nas opcoes
        if (!host.soundEnabled && !host.musicEnabled) {
            return;
        }
        
        try {
            // Only one sound plays at a time: every player is stopped first. Any failure to load
            // or start is swallowed, leaving mediaPlaying false as stopAllPlayers set it.
            stopAllPlayers();
            int slot = openPlayer(mediaId); // Prepara o player
            playerLoops[slot] = loop;
            
            // Configura o numero de repeticoes
            levelNumber = levels;
            // levels is the MMAPI loop count, where -1 loops forever; it is also kept in
            // levelNumber so playerUpdate can count repetitions.
            players[slot].setLoopCount(levels);
            
            // Apenas utiliza controle de volume se realmente for necessario
            if (volume < 100) {
                // A volume of 100 or more skips VolumeControl entirely; a player without that
                // control just plays at its own level.
                try {
                    VolumeControl volumeControl = (VolumeControl)((Controllable)players[slot]).getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
                catch (Exception exception) { }
            }
            
            // Volta ao inicio da midia
            try {
                players[slot].setMediaTime(0L);
            }
            catch (Exception e) {
                
            }
            
            players[slot].start();
            // Counts the start for the eviction order in ensurePrefetched.
            indexBuffer[slot]++;
            mediaPlaying = true;
        }
        catch (Exception e) { } 
    }

    public void stopAll(int moduleId) {
        // Resetting levelNumber to 0 means the stopped events that follow make playerUpdate close
        // any looping player, since --levelNumber then drops to -1.
        levelNumber = 0;
        
        for (int i2 = 0; i2 < playerCount; i2++) {
            if (players[i2] != null) {
                try {
                    players[i2].stop();
                }
                catch (MediaException e) { }
            }
        }
        
        mediaPlaying = false;
    }
    
    public void stopAllPlayers() {
        stopAll(0);
    }
    
    public void playerUpdate(Player player, String str, Object message) {
        if (str.equals("endOfMedia") || str.equals("stopped") || str.equals("deviceUnavailable") || str.equals("closed")) {
            int i1;
            
            // Finds the reporting player's slot; events from players outside the pool only clear
            // mediaPlaying.
            for (i1 = 0; i1 < playerCount && players[i1] != player; i1++) {
                // Nada aqui
            }
            
            if (i1 < playerCount) {
                if (playerLoops[i1]) {
                    // An end of media while looping forever is ignored; otherwise the counter
                    // decides, so with levelNumber 3 the first two events return early and the
                    // third closes the player and frees its slot.
                    if (str.equals("endOfMedia") && levelNumber == -1) {
                        return;
                    }
                    
                    if (--levelNumber > 0) {
                        return;
                    }
                    
                    playerLoops[i1] = false;
                    closePlayer(playerIds[i1]);
                }
            }
            
            mediaPlaying = false;
        }
    }
    
    public int openPlayer(int mediaId) throws MediaException, IOException {
        int streamType;
        byte[] mediaData;
        
        // Reuses the slot already holding mediaId, otherwise claims a free slot and resets its
        // start count.
        streamType = findPlayer(mediaId);
        
        if (streamType == -1) { // O player nao existe ainda
            streamType = findFreeSlot();
            playerIds[streamType] = (short)mediaId;
            indexBuffer[streamType] = 0;
        }
        
        // Bytes are cached per slot: packed media is tried first, then a standalone resource under
        // each extension in mediaExtensions order, and the first one found decides the MIME type.
        // If nothing is found the IOException reaches the caller.
        if (streams[streamType] == null) {
            mediaData = ResourceLoader.getPackedMedia(mediaId);
            int extension;
            
            if (mediaData == null) {
                for (extension = 0; extension < mediaExtensions.length; extension++) {
                    mediaData = ResourceLoader.readResource(ResourceLoader.mediaName(mediaId, mediaExtensions[extension]));
                    
                    if (mediaData != null) {
                        break;
                    }
                }
                
                if (mediaData == null) {
                    throw new IOException();
                }
            } else {
                // For packed media the type index is host.getMediaFormat() minus 3, which must
                // fall within the mimeTypes range.
                extension = host.getMediaFormat() - 3;
            }
            
            // Counted against maxBytes until releasePlayer drops the stream.
            loadedBytes += mediaData.length;
            streams[streamType] = new ByteArrayInputStream(mediaData);
            streamTypes[streamType] = extension;
        } 
        
        // Reseta o stream
        streams[streamType].reset();
        
        // The cached stream was just reset to its start, so a new player reads the whole media;
        // each slot's Player is created once and reports to playerUpdate.
        if (players[streamType] == null) {
            players[streamType] = Manager.createPlayer(streams[streamType], mimeTypes[streamTypes[streamType]]);
            players[streamType].addPlayerListener(this);
        }
        
        // Trata do player prefetch
        ensurePrefetched(streamType);
        
        // Reseta o tempo da lógica
        markTime();
        
        return streamType;
    }
    
    public void closePlayer(int mediaId) {
        int slot;
        // Closes and forgets the player and stream for mediaId; playerCount shrinks only when the
        // last slot is freed, so inner freed slots are reused later by findFreeSlot. Errors are
        // swallowed.
        slot = findPlayer(mediaId);
        
        if (slot != -1) {
            try {
                releasePlayer(slot, false);
                streams[slot] = null;
                playerIds[slot] = 0;
                
                if (slot == playerCount - 1) {
                    playerCount--;
                }
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * Replaces all six parallel arrays with new ones of the given size and copies the first
     * playerCount entries; on the first call the old arrays are null and nothing is copied.
     */
    private void resizeArrays(int arraySize) {
        Player[] oldPlayers = this.players;
        boolean[] oldLoops = this.playerLoops;
        short[] oldPlayerIds = this.playerIds;
        short[] oldIndexBuffer = this.indexBuffer;
        InputStream[] oldStreams = this.streams;
        int[] oldStreamTypes = this.streamTypes;
        
        this.players = new Player[arraySize];
        this.playerIds = new short[arraySize];
        this.playerLoops = new boolean[arraySize];
        this.indexBuffer = new short[arraySize];
        this.streams = new InputStream[arraySize];
        this.streamTypes = new int[arraySize];
        
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLoops, 0, this.playerLoops, 0, this.playerCount);
            System.arraycopy(oldPlayerIds, 0, this.playerIds, 0, this.playerCount);
            System.arraycopy(oldIndexBuffer, 0, this.indexBuffer, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldStreamTypes, 0, this.streamTypes, 0, this.playerCount);
        }
        
        this.playerCapacity = arraySize;
    }
    
    private int findPlayer(int mediaId) {
        int mediaIdIndex;
        
        // Linear search of the used slots; returns -1 when mediaId has no slot.
        for (mediaIdIndex = 0; mediaIdIndex < playerCount && playerIds[mediaIdIndex] != mediaId; mediaIdIndex++) { }
        
        if (mediaIdIndex < playerCount) { // Player encontrado
            return mediaIdIndex;
        }
        
        return -1;
    }
    
    /**
     * Returns the first slot whose id is 0 or less, or appends one: with playerCount and capacity
     * both 5 and all ids set, the arrays grow to 10, playerCount becomes 6 and slot 5 is returned.
     * The caller must set playerIds for the slot, as openPlayer does, or it stays free.
     */
    private int findFreeSlot() {
        int freeSlot;
        
        for (freeSlot = 0; freeSlot < playerCount && playerIds[freeSlot] > 0; freeSlot++) { }
        
        if (freeSlot == playerCount) {
            if (playerCount == playerCapacity) { // Preciso de mais espacos
                resizeArrays(playerCapacity + 5);
            }
            
            playerCount++;
        }
        
        return freeSlot;
    }
    
    private void ensurePrefetched(int streamType) {
        int state = players[streamType].getState();
        
        // Players that are already prefetched or started need nothing.
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // Evicts until both limits hold: each pass picks, among the other slots, the prepared
            // player with the lowest start count (or any player with the lowest count while over
            // the byte budget) and releases it. With maxPlayers 1 and one other player prefetched,
            // that player is released, preparedCount drops to 0 and the loop ends.
            while (preparedCount >= maxPlayers || loadedBytes > maxBytes) {
                int i1 = -1;
                int i2 = 0x7fffffff;
                int i3;
                
                for (i3 = 0; i3 < playerCount; i3++) {
                    if (streamType != i3 && players[i3] != null) {
                        state = players[i3].getState();
                        
                        if ((state == Player.PREFETCHED || state == Player.STARTED || loadedBytes > maxBytes) && indexBuffer[i3] < i2) {
                            i1 = i3;
                            i2 = indexBuffer[i3];
                        }
                    }
                }
                
                // With no candidate left it returns without prefetching this player.
                if (i1 == -1) {
                    return;
                }
                
                releasePlayer(i1, busy2);
            }
            
            // A failed prefetch is ignored and not counted.
            try {
                players[streamType].prefetch();
                preparedCount++;
            }
            catch (Exception e) { }
        }
    }
    
    private void releasePlayer(int slot, boolean deallocate) {
        int state = players[slot].getState();
        
        // Keeps preparedCount in step with players leaving the prefetched or started state.
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            preparedCount--;
        }
        
        // Over the byte budget the player is always closed and its slot set to null, even when
        // deallocation was asked for.
        if (loadedBytes > maxBytes) {
            deallocate = false;
        }
        
        if (deallocate) {
            try {
                players[slot].stop();
                players[slot].deallocate(); // Recursos alocados - recuperar
            }
            catch (Exception e) { }
        } else {
            players[slot].close();
            players[slot] = null;
        }
        
        // After reset, available() on a ByteArrayInputStream is its full length, so loadedBytes
        // drops by exactly what openPlayer added for this slot.
        if (loadedBytes > maxBytes) {
            try {
                streams[slot].reset();
                loadedBytes -= streams[slot].available();
                streams[slot] = null;
            }
            catch (Exception e2) { }
        }
    }
    
    public void initScreens(ResourceLoader host) {
        // Order matters: initialize sets host, and buildCommands must run before buildOptionsForm
        // and the forms that add doneCommand, cancelCommand2 and okCommand.
        initialize(host);
        
        buildCommands();
        helpLabel = host.getString(2);
        aboutLabel = host.getString(19);
        creditsLabel = host.getString(1);
        exitLabel2 = host.getString(9);
        playLabel = host.getString(40);
        buildOptionsForm();
        
        iconImages = new Image[7];
        
        // Menu icons come from images 6 to 12; a missing one stays null.
        for (int i1 = 0; i1 < iconImages.length; i1++) {
            iconImages[i1] = loadIcon(6 + i1);
        }
        
        // Mensagem inicial
        String message = host.getString(200);
        String str3 = host.getString(199);
        String str4 = host.getString(198);
        
        // Strings 199 and 198 are appended to string 200 only when present, and the result becomes
        // the text of infoForm.
        if (str3 != null) {
            message = message + str3;
        }
        
        if (str4 != null) {
            message = message + str4;
        }
        
        showMessage(message);
        exitLabel = host.getString(10);
        aboutForm = new Form(host.getString(10));
        // The About text ends with the MIDlet-Version attribute of the application descriptor.
        appendText(aboutForm, host.getString(42) + ((MIDlet)host).getAppProperty("MIDlet-Version") + "\n(2005/03/03 14:59h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
    }
    
    public void buildOptionsForm() {
        form = new Form(host.getString(40));
        form.append(host.getString(41));
        form.addCommand(doneCommand);
        form.addCommand(cancelCommand2);
        form.setCommandListener(this);
    }
    
    public void buildCommands() {
        // Types 4 and 2 are Command.OK and Command.BACK; okCommand and cancelCommand2 share label
        // and type but are separate objects, and handlers compare commands by identity.
        doneCommand = new Command(host.getString(35), 4, 0);
        cancelCommand2 = new Command(host.getString(12), 2, 0);
        okCommand = new Command(host.getString(12), 2, 0);
    }
    
    public synchronized void buildMainMenu() {
        boolean hasSaveGame = hasSaveGame();
        
        // Type 3 is List.IMPLICIT. The first entry uses string 0 when fromMenu is set, otherwise
        // 13 with a save game or 31 without, and playLabel is added only with a save game or
        // fromMenu set, so item positions shift between these cases.
        mainMenu = new List(host.getString(201), 3);
        message = host.getString(fromMenu ? 0 : (hasSaveGame ? 13 : 31));
        mainMenu.append(message, iconImages[0]);
        
        if (hasSaveGame || fromMenu) {
            mainMenu.append(playLabel, iconImages[0]);
        }
        
        Vector items = getMainMenuItems();
        
        if (items != null) {
            // getMainMenuItems supplies triples of label, image and Integer mask; bit 1 shows an
            // item while fromMenu is false and bit 2 while it is true, so mask 3 always shows and
            // 0 never does. An incomplete trailing triple is ignored.
            for (int i1 = 0; i1 < items.size() / 3; i1++) {
                int mask = ((Integer)items.elementAt(i1 * 3 + 2)).intValue(); // Bits de mascara para habilitar e desabilitar itens
                
                if (!fromMenu && (mask & 1) == 1 || fromMenu && (mask & 2) == 2) {
                    mainMenu.append((String)items.elementAt(i1 * 3), (Image)items.elementAt(i1 * 3 + 1));
                }
            }
        }
        
        mainMenu.append(helpLabel, iconImages[1]);
        mainMenu.append(aboutLabel, iconImages[2]);
        mainMenu.append(exitLabel, iconImages[1]);
        mainMenu.append(exitLabel2, iconImages[4]);
        mainMenu.setCommandListener(this);
        
        if (menuCommand2 != null) {
            mainMenu.addCommand(menuCommand2);
        }
    }
    
    Image loadIcon(int i) {
        // Turns a failed load into null so one missing icon does not stop initScreens.
        try {
            return loadImage(i);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public void showOptions() {
        showDisplay(form);
    }
    
    public void showInfo() {
        Form infoScreen = new Form(host.getString(1));
        StringBuffer buffer = new StringBuffer();
        
        // One line per score, such as "1. name 500", built from host's parallel name and value
        // arrays for the first scoreCount entries.
        for (int i = 0; i < host.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(host.scoreNames[i]);
            buffer.append(" ");
            buffer.append(host.scoreValues[i]);
            buffer.append("\n");
        }

        infoScreen.append(buffer.toString());
        infoScreen.addCommand(okCommand);
        infoScreen.setCommandListener(this);
        showDisplay(infoScreen);
    }
    
    public void showMessage(String message) {
        // Only builds infoForm; state 4 shows it through cycleInfoItem.
        infoForm = new Form(host.getString(2));
        appendText(infoForm, message);
        infoForm.setCommandListener(this);
        infoForm.addCommand(okCommand);
    }
    
    void appendText(Form form, String text) {
        try {
            // Append failures are swallowed, leaving the form as it was.
            form.append(text);
        }
        catch (Exception e) { }
    }
    
    public void showMainMenu() {
        showDisplay(mainMenu);
    }
    
    public void showCanvas() {
        showDisplay(this);
    }
    
    public void cycleInfoItem() {
        // Moves the first item to the end before showing the form, so each entry into state 4
        // rotates its items; infoForm must hold at least one item.
        Item item = infoForm.get(0);
        infoForm.delete(0);
        infoForm.append(item);
        showDisplay(infoForm);
    }

    public void showAboutForm() {
        showDisplay(aboutForm);
    }
    
    public void showItemList() {
        gameList = new List(host.getString(19), 3);
        
        // Entries for strings 3 to 6 are added only for fields that are not -1 and are followed by
        // labels, so list indices depend on which fields are set.
        if (optionIndex != -1) {
            gameList.append(host.getString(3), null);
        }
        
        if (infoIndex != -1) {
            gameList.append(host.getString(4), null);
        }
        
        if (lastSelection != -1) {
            gameList.append(host.getString(5), null);
        }
        
        if (currentLevel != -1) {
            gameList.append(host.getString(6), null);
        }
        
        if (labels != null) {
            for (int i1 = 0; i1 < labels.length; i1++) {
                gameList.append(labels[i1], null);
            }
        }
        
        gameList.setCommandListener(this);
        gameList.addCommand(okCommand);
        showDisplay(gameList);
        
        try {
             Thread.sleep(100L);
        }
        catch (InterruptedException e1) { }
        
        applyOptions(flags);
    }

    public void setItemChecked(int index, boolean flag) {
        // Records the option, then redraws that row with icon 6 when checked and icon 5 when not;
        // index must be a valid row of gameList.
        setOption(index, flag);
        
        if (gameList != null) {
            String label = gameList.getString(index);
            gameList.set(index, label, iconImages[flag ? 6 : 5]);
        }
    }
}
