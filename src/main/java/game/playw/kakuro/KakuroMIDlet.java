/*
 * Entry point that reads app properties, builds URLs through ServerTask, grabs the Display and
 * starts a worker thread whose run creates the shared KakuroCanvas, runs its game loop and quits
 * once that returns. Lifecycle callbacks act on the static canvas: pausing moves a running game to
 * a menu state, and destroying stops music and saves records while in state 3. Static helpers keep
 * each record store to a single record.
 */
package game.playw.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.SoundPlayer;
import app.game.ServerTask;
import app.game.KakuroCanvas;

public class KakuroMIDlet
    extends MIDlet
    implements Runnable
{
    public Display display;
    public Thread thread;
    public boolean needsInit = true;

    public static KakuroCanvas canvas;
    public static StringBuffer alias = new StringBuffer("");
    public static String version;

    public KakuroMIDlet()
    {
        version = getAppProperty("MIDlet-Version");
        ServerTask.readAppProperties(this);

        // Only the first URL's result is stored; the return value of buildUrl(1) is discarded.
        ServerTask.url = ServerTask.buildUrl(0);
        ServerTask.buildUrl(1);

        initDisplay();

        thread = new Thread(this);

        thread.start();
    }

    public void destroyApp(boolean arg0)
        throws MIDletStateChangeException
    {
        if (KakuroCanvas.musicEnabled)
        {
            SoundPlayer.getInstance().stopAll();
        }
        if (canvas.state == 3)
        {
            canvas.saveRecords();
        }
    }

    public final void quit()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        }
        catch (MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    public void pauseApp()
    {
        // Switch a running game to its menu so the timer stops while paused
        if (canvas.state == 3 && KakuroCanvas.gameMode == 0)
        {
            // Both calls reuse the current stateTime, and timeDirty is raised so the timer change
            // is picked up later.
            canvas.setState((byte) 4, canvas.stateTime);
            canvas.setGameMode((byte) 10, canvas.stateTime);
            KakuroCanvas.timeDirty = true;
        }
    }

    public void startApp()
    {
        display.setCurrent(canvas);
    }

    private void initDisplay()
    {
        display = Display.getDisplay(this);
    }

    private void showGame()
    {
        // startApp can run before this thread creates the canvas, so the new canvas is also made
        // current here.
        if (canvas == null)
        {
            canvas = new KakuroCanvas(this);
            display.setCurrent(canvas);
        }
        // When gameLoop returns, run goes on to quit the MIDlet.
        canvas.gameLoop();
    }

    public static void saveAlias()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The stored record holds just this one UTF string.
            dos.writeUTF(alias.toString());
            writeRecord("Alias", baos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeRecord(String recordStore, ByteArrayOutputStream baos)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordStore, true);
            // Every existing record is deleted so the store ends with exactly the one record added
            // next, which is what readRecord takes as the first element.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                rs.deleteRecord(re.nextRecordId());
            }
            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static DataInputStream readRecord(String recordStore)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordStore, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // A missing store or an empty one throws and yields null, so callers must check for
            // null.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
            rs.closeRecordStore();
            return dis;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void run()
    {
        // needsInit starts true, so the first run builds the game before quitting.
        if (needsInit)
        {
            this.showGame();
        }
        this.quit();
    }
}
