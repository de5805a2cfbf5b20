/*
 * Tests InarisServiceAppDataDownload. It covers the services list and its state changes,
 * downloading a services file into a config directory, loading channel logos into the TvContract
 * provider, destroying the downloader during a logo list load, and an unreachable server. await
 * turns the callback API into a blocking call: it passes an InvocationCallback and waits until
 * completed or failed stores something. Downloaded bytes are compared with the files stubFile
 * reads.
 */
package de.brilario.inarisservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.tv.TvContract;

import de.brilario.Host;
import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.common.InvocationCallback;
import de.brilario.exception.InarisException;
import de.brilario.exception.ItemDownloadFailedException;
import de.brilario.exception.ItemListDownloadFailedException;
import de.brilario.exception.LogoNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InarisServiceAppDataDownloadTest {

    /**
     * Each test gets a new instance, since JUnit creates a new test object per test method.
     */
    private final InarisServiceAppDataDownload mDownload = new InarisServiceAppDataDownload(Host.app());

    /**
     * Waits for the callback and gives what it got: the response, or the exception it failed with.
     */
    private static <T> Object await(java.util.function.Consumer<InvocationCallback<T>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new InvocationCallback<T>() {
            @Override
            public void completed(T response) {
                // A null response is stored as "completed" because a null in result means still
                // waiting; Void calls therefore compare equal to "completed".
                result.set(response == null ? "completed" : response);
            }

            @Override
            public void failed(InarisException exception) {
                result.set(exception);
            }
        });
        Host.waitFor("the download", () -> result.get() != null);
        return result.get();
    }

    private static byte[] stubFile(String name) throws Exception {
        // The relative path resolves against the working directory of the test run.
        return Files.readAllBytes(new File("stubs/download/files", name).toPath());
    }

    @Test
    public void listsTheServiceFilesAndDownloadsOneIntoTheConfigPath() throws Exception {
        // CopyOnWriteArrayList lets the listener append safely even if it runs on a thread other
        // than the test.
        List<InarisServiceAppDataDownload.DownloadState> states = new CopyOnWriteArrayList<>();
        mDownload.setOnDownloadServicesListStateChanged(states::add);
        @SuppressWarnings("unchecked")
        List<InarisServiceAppDataDownload.ServiceFile> files =
                (List<InarisServiceAppDataDownload.ServiceFile>) await(mDownload::getServicesList);
        assertEquals(2, files.size());
        assertEquals("Satellite 19.2E", files.get(0).mName);
        assertTrue(files.get(0).mDefaultValue);
        // One list load reports DOWNLOADING and then COMPLETE, in that order.
        assertEquals("[DOWNLOAD_STATE_DOWNLOADING, DOWNLOAD_STATE_COMPLETE]", states.toString());

        File config = new File(Host.app().getFilesDir(), "Tvolution/config_DVB-S");
        // The directory is created first so the download has somewhere to write services.xml.
        config.mkdirs();
        assertEquals("completed", InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadServicesFile(files.get(0), config.getPath(), done)));
        assertArrayEquals(stubFile("services_19e.xml"), Files.readAllBytes(new File(config, "services.xml").toPath()));
        // The second listed file fails with ItemDownloadFailedException rather than completing.
        assertTrue(InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadServicesFile(files.get(1), config.getPath(), done))
                instanceof ItemDownloadFailedException);
    }

    @Test
    public void loadsTheLogoOfAKnownChannelIntoTheProvider() throws Exception {
        Host.registerTvHost();
        TvInputChannel channelOne = new TvInputChannel(101, "Channel One HD", "1", "1019", "10301", "");
        assertEquals("completed", InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadLogoForChannel(channelOne, done)));
        // The logo is read back through the provider at TvContract's logo URI for channel 101.
        try (InputStream logo = Host.app().getContentResolver().openInputStream(TvContract.buildChannelLogoUri(101))) {
            assertArrayEquals(stubFile("channel_one.png"), logo.readAllBytes());
        }
        TvInputChannel kids = new TvInputChannel(103, "Kids Plus SD", "1", "1021", "10401", "");
        // Channel 103 ends in LogoNotFoundException, while channel 104 fails with
        // ItemDownloadFailedException.
        assertTrue(InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadLogoForChannel(kids, done)) instanceof LogoNotFoundException);
        TvInputChannel sport = new TvInputChannel(104, "Sport Extra", "1", "1021", "10402", "");
        assertTrue(InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadLogoForChannel(sport, done)) instanceof ItemDownloadFailedException);

        // a logo file the provider cannot open for writing fails the download
        assertTrue(new File(Host.app().getFilesDir(), "channel-logo-102").mkdirs());
        TvInputChannel news = new TvInputChannel(102, "News 24", "1", "1019", "10302", "");
        assertTrue(InarisServiceAppDataDownloadTest.<Void>await(done -> mDownload.downloadLogoForChannel(news, done)) instanceof ItemDownloadFailedException);
    }

    @Test
    public void aDownloaderDestroyedWhileTheLogoListLoadsAddsNothing() throws Exception {
        Host.registerTvHost();
        TvInputChannel channelOne = new TvInputChannel(101, "Channel One HD", "1", "1019", "10301", "");
        // A null callback is passed, and destroy runs right away while the logo list is still
        // loading.
        mDownload.downloadLogoForChannel(channelOne, null);
        mDownload.destroy();
        Host.waitFor("the logo list", () -> Host.field(mDownload, "mLogoFilesList") != null);
        // Even after the logo list has arrived, no logo file is written for channel 101.
        assertFalse(new File(Host.app().getFilesDir(), "channel-logo-101").exists());
    }

    @Test
    public void anUnreachableServerFailsTheList() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests through that proxy port cannot connect.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(unused.getLocalPort()));
        }
        try {
            assertTrue(await(mDownload::getServicesList) instanceof ItemListDownloadFailedException);
            // After the failure the list state stays at DOWNLOAD_STATE_ERROR.
            assertEquals(InarisServiceAppDataDownload.DownloadState.DOWNLOAD_STATE_ERROR,
                    mDownload.getDownloadServicesListState());
        } finally {
            // Restoring the old value in finally keeps later tests from using the dead port.
            System.setProperty("http.proxyPort", proxyPort);
        }
    }
}
