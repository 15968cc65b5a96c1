/*
 * Runs the MIDlet in MicroEmulator's headless launcher with file-backed record stores. It gives
 * tests a handle on it: commands are fired through commandAction, keys go through the emulator's
 * display access, and private fields are read and written by reflection. The static block has to
 * run before any launch, because the record store folder follows user.home. Every action is
 * followed by settle, or a waitFor poll, so that asserts see the display after its queued events
 * have run.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator without a window, as a phone starts it, and drives it with the
 * MIDlet's own commands and the device's keys.
 */
final class Host {

    /**
     * The path is relative to the working directory of the test run.
     */
    private static final File HOME = new File("target/emulator-home");

    static {
        // record stores are files under this folder, so they last from one start to the next
        System.setProperty("user.home", HOME.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
    }

    final VerticalineMIDlet midlet;

    private Host() throws Exception {
        // The MIDlet is loaded by the system class loader, so the cast below and the reflective
        // access work on the same classes the tests are compiled against.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "VerticalineMIDlet"});
        midlet = (VerticalineMIDlet) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /** A first start on this phone: no record store yet. */
    static Host start() throws Exception {
        // The record stores are files under this folder, so deleting it makes the next launch a
        // first start.
        delete(new File(HOME, ".microemulator"));
        return new Host();
    }

    /** A later start, with the record stores left by the one before. */
    static Host restart() throws Exception {
        return new Host();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Command command(String name) throws Exception {
        return (Command) get(midlet, name);
    }

    void press(String commandName) throws Exception {
        midlet.commandAction(command(commandName), current());
        settle();
    }

    /** Waits until the display has run the events queued so far, such as a setCurrent. */
    void settle() throws InterruptedException {
        // callSerially runs after the events already queued. The wait gives up silently after two
        // seconds rather than failing.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(2, TimeUnit.SECONDS);
    }

    boolean shows(Displayable screen, String commandName) throws Exception {
        // The display's list of commands isn't public, so it is read reflectively and matched
        // against the MIDlet's own Command field.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(screen)).contains(command(commandName));
    }

    GameScreen screen() throws Exception {
        return (GameScreen) get(midlet, "gameScreen");
    }

    GameLoop loop() throws Exception {
        return (GameLoop) get(midlet, "gameController");
    }

    void key(int gameAction) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The key code comes from the screen's own mapping of the game action, so the emulator
        // sees the key a device would send.
        int code = screen().getKeyCode(gameAction);
        keys.keyPressed(code);
        keys.keyReleased(code);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so an inherited field is not found
        // and throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void writeStore(String name, String data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] record = data.getBytes();
        // A store holds one record, id 1: it is added when the store is new and replaced after
        // that.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(record, 0, record.length);
        } else {
            rs.setRecord(1, record, 0, record.length);
        }
        rs.closeRecordStore();
    }

    static String readStore(String name) throws Exception {
        // With create set to false, opening a store that doesn't exist throws instead of making an
        // empty one.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        String data = new String(rs.getRecord(1));
        rs.closeRecordStore();
        return data;
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks, 10 ms apart, about five seconds in all. The result of the last check
        // is returned, so the caller's assert decides.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static void delete(File file) {
        // Children are removed first, because File.delete does nothing to a folder that still has
        // contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
