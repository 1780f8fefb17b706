/*
 * Integration tests run the dock plugin through its lifecycle, using the real native library and
 * the built jar, against Mockito mocks of the BiglyBT plugin API. One shared plugin instance and
 * one mocked host, logger channel and timer carry state from test to test. The library loads
 * first, then initialize hands over the image and registers a 2000 periodic event, perform
 * rewrites the icon file, and unload destroys the timer.
 */
package net.quarorex.BiglyBTMacDockPlugin;

import com.biglybt.pif.Plugin;
import com.biglybt.pif.PluginInterface;
import com.biglybt.pif.download.DownloadManagerStats;
import com.biglybt.pif.logging.LoggerChannel;
import com.biglybt.pif.utils.UTTimer;
import com.biglybt.pif.utils.UTTimerEventPerformer;

import java.net.*;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

// The class's state is static, so the tests run in BiglyBT's order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BiglyBTMacDockPluginIT
{
    /**
     * Deep stubs make chained calls such as getLogger().getChannel(...) and
     * getDownloadManager().getStats() return mocks instead of null, and numeric getters on those
     * mocks return 0.
     */
    static PluginInterface	host	= mock(PluginInterface.class, RETURNS_DEEP_STUBS);
    static LoggerChannel	channel	= mock(LoggerChannel.class);
    static UTTimer		timer	= mock(UTTimer.class);
    /**
     * Tests 2 to 4 share this instance, so each one depends on what the earlier ones did to it.
     */
    static BiglyBTMacDockPlugin	plugin	= new BiglyBTMacDockPlugin();
    static Path			icon	= Paths.get("/tmp/BiglyBTMacDockPlugin-Dock.png");

    static {
        when(host.getLogger().getChannel("BiglyBTMacDockPlugin")).thenReturn(channel);
        when(host.getUtilities().createTimer(anyString())).thenReturn(timer);
    }

    @Test
    public void test1_loadsTheNativeLibraryFromTheJar()
    {
        assertTrue(BiglyBTMacDockPlugin.libraryLoaded);
    }

    @Test
    public void test2_initializeHandsTheOverlayOnAndStartsTheTimer() throws Exception
    {
        plugin.initialize(host);

        assertTrue(BiglyBTMacDockPlugin.imageLoaded);
        // The timer mock is shared, and verify matches on the performer argument, so registrations
        // by other instances in later tests are not counted here.
        verify(timer).addPeriodicEvent(2000, plugin);
        verify(channel).log(LoggerChannel.LT_INFORMATION, "Plugin active.");
    }

    @Test
    public void test2_initializeRunsFromAJarInAFolderWithASpace() throws Exception
    {
        // The folder name holds a space, so the jar's path contains one too.
        Path jar = Files.createTempDirectory(Paths.get("target"), "plug ins").resolve("plugin.jar");
        // The packaged jar must already exist at this path, or Files.copy throws.
        Files.copy(Paths.get("target/BiglyBTMacDockPlugin-1.0.jar"), jar);
        // BiglyBT loads the class anew from that jar, the API from here.
        String name = BiglyBTMacDockPlugin.class.getName();
        Plugin fresh = (Plugin) new URLClassLoader(new URL[] { jar.toUri().toURL() }) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException
            {
                // Only the plugin class is defined from the copied jar, which gives it fresh
                // static state. Everything else, including the Plugin and UTTimerEventPerformer
                // interfaces, comes from the parent loader, so the casts succeed.
                return n.equals(name) ? findClass(n) : super.loadClass(n, resolve);
            }
        }.loadClass(name).newInstance();
        fresh.initialize(host);
        verify(timer).addPeriodicEvent(2000, (UTTimerEventPerformer) fresh);
    }

    @Test
    public void test3_performRedrawsTheIconWithTheRates() throws Exception
    {
        DownloadManagerStats stats = host.getDownloadManager().getStats();
        // Both rates are still 0 from the deep stubs at this point, so this call writes the idle
        // icon.
        plugin.perform(null);
        byte[] idle = Files.readAllBytes(icon);

        when(stats.getDataReceiveRate()).thenReturn(3_500_000);
        when(stats.getDataSendRate()).thenReturn(1_200);
        plugin.perform(null);

        // A receive rate of 3,500,000 and a send rate of 1,200 must produce different image bytes.
        assertFalse(Arrays.equals(idle, Files.readAllBytes(icon)));
    }

    @Test
    public void test4_unloadStopsTheTimerAndInitializeOnlyRestartsIt() throws Exception
    {
        plugin.unload();
        verify(timer).destroy();
        verify(channel).log(LoggerChannel.LT_INFORMATION, "Plugin deactivated.");

        BiglyBTMacDockPlugin again = spy(new BiglyBTMacDockPlugin());
        again.initialize(host);
        // The image was already handed over earlier in the run, so this instance is expected only
        // to register the timer again.
        verify(again, never()).initializeDockIcon(any(), anyLong());
        verify(timer).addPeriodicEvent(2000, again);
    }

    /**
     * This name sorts before every test-prefixed name, so it runs first. Three bytes with length 3
     * are not an image, so the native call must return 0.
     */
    @Test
    public void nativeSideRejectsBytesThatAreNoImage()
    {
        assertEquals(0, plugin.initializeDockIcon(new byte[] { 1, 2, 3 }, 3));
    }
}
