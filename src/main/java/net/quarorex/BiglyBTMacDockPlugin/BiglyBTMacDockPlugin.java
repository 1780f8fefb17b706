/*
 * Shows BiglyBT's overall download and upload rates on the macOS dock icon through native code.
 * When the class loads, a JNI library is copied out of the plugin's own JAR into a temporary file
 * and loaded. initialize then reads an overlay PNG from the same JAR and passes its bytes to the
 * native side. Only once that call succeeds does it start a timer that sends the current receive
 * and send rates to native code every 2000 ms, and unload destroys that timer.
 */
package net.quarorex.BiglyBTMacDockPlugin;

import com.biglybt.pif.Plugin;
import com.biglybt.pif.PluginException;
import com.biglybt.pif.PluginInterface;
import com.biglybt.pif.UnloadablePlugin;
import com.biglybt.pif.download.DownloadManager;
import com.biglybt.pif.download.DownloadManagerStats;
import com.biglybt.pif.logging.LoggerChannel;
import com.biglybt.pif.utils.UTTimer;
import com.biglybt.pif.utils.UTTimerEvent;
import com.biglybt.pif.utils.UTTimerEventPerformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BiglyBTMacDockPlugin implements Plugin, UnloadablePlugin, UTTimerEventPerformer
{
    /**
     * Static, so every instance and every repeated initialize share one logger, one download
     * manager and one timer.
     */
    static DownloadManager	downloadManager	= null;
    static LoggerChannel	loggerChannel	= null;
    static UTTimer		timer;
    static boolean              libraryLoaded   = false;
    /**
     * Set only after the native side accepts the overlay, so a later initialize neither re-reads
     * the image nor starts a timer without it.
     */
    static boolean              imageLoaded     = false;
    static boolean              active          = false;

    /**
     * Caches the class lookup that the static block and initialize both use to find the plugin's
     * JAR.
     */
    static Class pluginClass;

    static {
        try {
            Class clazz = (pluginClass == null
			   ? (pluginClass = classForName("net.quarorex.BiglyBTMacDockPlugin.BiglyBTMacDockPlugin"))
			   : pluginClass);

	    // Extract the native library from the plugin's JAR into a temporary
	    // file, load it from there and delete the file again.

            URL                location = clazz.getProtectionDomain().getCodeSource().getLocation();
	    // Works only when the code source is a JAR file; a directory or other failure lands in the
	    // catch below.
	    ZipFile            zf       = new ZipFile(new File(location.toURI()));
	    InputStream        in       = zf.getInputStream(zf.getEntry("libBiglyBTMacDockPlugin.jnilib"));
	    // createTempFile picks a unique name, and the suffix keeps the library's file extension.
	    File               f        = File.createTempFile("JARLIB-", "-libBiglyBTMacDockPlugin.jnilib");
	    
	    FileOutputStream   out   = new FileOutputStream(f);
	    byte[]             buf   = new byte[1024];
	    int                len;
	    
	    while((len = in.read(buf)) > 0)
		out.write(buf, 0, len);
	    
	    in.close();
	    out.close();
	    zf.close();
	    
	    // System.load needs an absolute path, and the file is removed only after loading returns.
	    System.load(f.getAbsolutePath());
	    f.delete();

            libraryLoaded = true;
	} catch(Exception e) {
            // Errors go to stderr because no logger channel exists yet while the class is loading.
            System.err.println("BiglyBTMacDockPlugin: Error while loading the JNI native library:");
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    public void
    initialize(PluginInterface pluginInterface)
	throws PluginException
    {
        // Created once and reused across later initialize calls.
        if (loggerChannel == null) {
            loggerChannel = pluginInterface.getLogger().getChannel("BiglyBTMacDockPlugin");
        }

        if (!imageLoaded) {
	    try {
		Class clazz = (pluginClass == null
			       ? (pluginClass = classForName("net.quarorex.BiglyBTMacDockPlugin.BiglyBTMacDockPlugin"))
			       : pluginClass);

		URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
		ZipFile zf = new ZipFile(new File(location.toURI()));
		ZipEntry ze = zf.getEntry("Overlay.png");
		InputStream in = zf.getInputStream(ze);
		// The buffer is sized from the entry's recorded size. For a 5000-byte entry, reads keep
		// filling it until the remaining length is 0, so read returns 0 and size ends at 5000.
		byte[] buf = new byte[(int)ze.getSize()];
		int size = 0, len;

		// The whole image must arrive, over as many reads as it takes. Any other count leaves
		// imageLoaded false and the plugin inactive.
		while((len = in.read(buf, size, buf.length - size)) > 0)
		    size += len;
		if(size != ze.getSize())
		    loggerChannel.logAlert(LoggerChannel.LT_ERROR,
					   new StringBuffer()
					   .append("Error while reading the overlay image: read size ")
					   .append(size).append(" does not match expected size ").append(ze.getSize())
					   .append(" ! Plugin not activated !").toString());
		else {
		    // The native call returns 0 on failure, and any other value marks the image as loaded.
		    if (initializeDockIcon(buf, size) == 0)
			loggerChannel.logAlert(LoggerChannel.LT_ERROR,
					       "Could not initialize JNI part ! Plugin not activated !");
		    else
			imageLoaded = true;
		}
	    in.close();
	    zf.close();
	    } catch(Exception e) {
		loggerChannel.logAlert(LoggerChannel.LT_ERROR, new StringBuffer().append("Could not load overlay image: ")
		    .append(e.getMessage()).append(". Plugin not activated !").toString());
	    }
        }

        // The null check keeps a second initialize from adding another periodic event.
        if (imageLoaded && timer == null) {
            if(downloadManager == null)
                downloadManager = pluginInterface.getDownloadManager();
            timer = pluginInterface.getUtilities().createTimer("BiglyBTMacDockPluginTimer");
            // Every 2000 ms the timer calls perform on this instance.
            timer.addPeriodicEvent(2000, this);
            loggerChannel.log(LoggerChannel.LT_INFORMATION, "Plugin active.");
        }
    }

    public void
    unload()
    {
        if (timer != null) {
            timer.destroy();
            // Clearing the timer lets a later initialize start a new one, while imageLoaded stays
            // true.
            timer = null;
            loggerChannel.log(LoggerChannel.LT_INFORMATION, "Plugin deactivated.");
        }
    }

    public void
    perform(UTTimerEvent event)
    {
	// downloadManager is always set before the timer exists, so it is non-null here.
	DownloadManagerStats stats = downloadManager.getStats();

	updateDockIcon(stats.getDataReceiveRate(), stats.getDataSendRate());
    }
	
    /**
     * Both native methods are implemented by the library loaded in the static block.
     */
    native int
    updateDockIcon(long rx, long tx);

    native int
    initializeDockIcon(byte[] image, long size);

    /** A simplified wrapper to Class.forName().
     * @throws NoClassDefFoundError instead of ClassNotFoundException
     */
    static Class classForName(String className)
    {
	try {
	    return(Class.forName(className));
	} catch(ClassNotFoundException e) {
	    throw(new NoClassDefFoundError(e.getMessage()));
	}
    }
}
