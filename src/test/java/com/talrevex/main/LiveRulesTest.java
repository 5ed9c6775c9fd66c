package com.talrevex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.talrevex.StreamingHandlers.LiveStreamingHandler;
import com.talrevex.StreamingHandlers.StreamingHandler;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules the Live jobs rest on: the tiles' state labels, a snapshot without a picture, legacy views kept across a restart, the stream's decoding and reading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveRulesTest
{
	StandInServer standIn = Live.standIn();

	@After
	public void stop() { StandIn.stop(standIn); }

	@Test
	public void tilesShowTheServersStatesAndASnapshotWithoutPictureSavesNothing()
	{
		// The legacy-view test passes true here instead.
		MainActivity main = Live.connect(standIn, false);
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "Labels").performClick();
		// Waiting on the fourth tile's not-authorized state also waits for the stream's reply, so
		// every label is settled before it is read.
		assertTrue(AppRun.runUntil(() -> Live.tiles(live.mLivePanel).size() == 4 && Live.streaming(live.mLivePanel)
				&& Live.tiles(live.mLivePanel).get(3).GetCamera().isNotAuthorized(), 10000));
		List<ViewCameraItem> tiles = Live.tiles(live.mLivePanel);
		assertEquals(Arrays.asList("Lobby", "Storage", "Dock", "Vault"), Live.cameraNames(live.mLivePanel));
		String[] labels = {"Camera inactive", "Communication error", "Not authorized"};
		// Each tile must show exactly its expected label and none of the other two. For tile 0,
		// expected is null, label.equals(null) is false for all three labels, so none may appear.
		String[] expected = {null, "Camera inactive", "Communication error", "Not authorized"}; // from the camera list, its ComError, the stream's reply
		for (int i = 0; i < 4; i++)
		{
			List<String> texts = Live.texts(tiles.get(i), live.mLivePanel);
			for (String label : labels)
				assertEquals(tiles.get(i).GetCamera().getmCameraName() + " " + texts, label.equals(expected[i]), texts.contains(label));
		}

		// Vault is the not-authorized tile.
		Rect vault = tiles.get(3).GetFrame(); // a tile that never had a picture
		// The long press lands on the Vault tile's centre.
		Live.toolbar(live, R.id.btnTools, vault.centerX(), vault.centerY());
		live.toolsPanel.findViewById(R.id.imageBtnSnap).performClick();
		// Without this wait, the check below could pass before the dialog has even opened.
		AppRun.run(200); // the saving dialog opens and the task starts
		assertTrue("the saving never ended", AppRun.runUntil(() -> !live.mProgressSaving.isShowing(), 5000));
		// listFiles returns null when the folder does not exist, which counts as zero files.
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "Talrevex").listFiles();
		assertEquals(0, saved == null ? 0 : saved.length);
		assertNotEquals("Saved", StandIn.lastToast());
		live.toolsPanel.findViewById(R.id.imageBtnEmail).performClick(); // nor is a mail written
		AppRun.run(200);
		assertTrue("the saving never ended", AppRun.runUntil(() -> !live.mProgressSaving.isShowing(), 5000));
		// No activity was started, so no mail intent left the app.
		assertNull(shadowOf((android.app.Activity) main).peekNextStartedActivity());
	}

	@Test
	public void legacyViewChoiceAndItsCamerasComeBackAfterARestart()
	{
		// True, unlike the other tests, which connect with false.
		MainActivity main = Live.connect(standIn, true);
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "1x2").performClick();
		assertTrue(AppRun.runUntil(() -> Live.tiles(live.mLivePanel).size() == 2 && Live.streaming(live.mLivePanel), 10000));
		assertEquals(Arrays.asList("Yard", "Gate"), Live.cameraNames(live.mLivePanel));
		// The points run straight down from the top tile into the bottom one of the 1x2 layout.
		Live.gesture(live.mPanel, 160, 100, 160, 200, 160, 300); // swap: the views' cameras are written to the settings
		assertEquals(Arrays.asList("Gate", "Yard"), Live.cameraNames(live.mLivePanel));

		main = AppRun.launch().get(); // a new process reads Conf.txt and the selected view
		// The relaunched app must reconnect and reload its configuration before the Live tab can
		// show the saved view.
		assertTrue(AppRun.runUntil(() -> StandIn.servers().isAServerConnect() && StandIn.servers().getmConfigurationServer().getmConfig().mLoaded, 20000));
		LiveViewController again = Live.liveTab(main);
		// The swapped order proves that the swap, not just the view choice, survived the relaunch.
		assertEquals(Arrays.asList("Gate", "Yard"), Live.cameraNames(again.mLivePanel));
	}

	@Test
	public void theViewsOfARemovedConfigurationAreNoLongerListed()
	{
		MainActivity main = Live.connect(standIn, false);
		LiveViewController live = Live.liveTab(main);
		// The toolbar is already open from this long press, so the button below is clicked
		// directly.
		Live.longPress(live.mPanel, 10, 10); // the toolbar is open when the configuration goes
		standIn.removeConfig("c1");
		assertTrue(AppRun.runUntil(() -> !StandIn.servers().getmConfigurationServer().getmConfig().mLoaded, 5000));
		live.findViewById(R.id.btnViews).performClick();
		AppRun.run(50);
		// The views list sits two levels inside the sliding panel; zero children means no view
		// rows.
		assertEquals(0, ((ViewGroup) ((ViewGroup) live.slidingPanel.getChildAt(0)).getChildAt(0)).getChildCount());
	}

	@Test
	public void aFrameLargerThanItsTileIsDecodedSmaller()
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The 640x480 frame is four times the 160x120 target in each direction, so a width of 160
		// shows it was scaled down.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		Bitmap[] decoded = new Bitmap[1];
		// The initializer of an anonymous subclass calls the decoder from inside the handler type.
		// The array carries the result out, because a local captured by an inner class must be
		// effectively final.
		new LiveStreamingHandler() {{ decoded[0] = DecodeMjpgFrameBlock(jpeg.toByteArray(), new CGSize(160, 120)); }};
		assertEquals(160, decoded[0].getWidth());
	}

	@Test
	public void twoAnswersThatComeInOneReadAreBothDelivered() throws Exception
	{
		// Synchronized because the read callback adds tags while the test thread polls the size.
		List<Integer> tags = Collections.synchronizedList(new ArrayList<>());
		// Port 0 takes any free port, with a backlog of one and bound to loopback only.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			EMAsyncSocketQueued socket = new EMAsyncSocketQueued(new StreamingHandler() {
				@Override
				public void DidReadWithTag(EMAsyncSocketQueued sock, ByteBuffer data, int tag) { tags.add(tag); }
			}, null);
			socket.setSocketStyleType(EMAsyncSocketQueued.SocketStyle.EM_SYNC); // as the stream sockets are
			assertTrue(socket.ConnectToHost(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 2000, new EServer()));
			try (Socket peer = server.accept())
			{
				// The coding must be set before GetEndDelimiter, so that the delimiter's bytes and
				// the UTF-16LE "A" and "B" (letter, then a zero byte) agree.
				ServerCommand.SetCharacterCoding("UTF-16LE"); // as a session sets it
				byte[] end = ServerCommand.GetEndDelimiter();
				// Both answers go out in a single write, so that they can reach the socket in one
				// read.
				ByteArrayOutputStream both = new ByteArrayOutputStream();
				both.write(new byte[] {'A', 0});
				both.write(end);
				both.write(new byte[] {'B', 0});
				both.write(end);
				OutputStream out = peer.getOutputStream();
				out.write(both.toByteArray());
				out.flush();
				// Two reads are queued with tags 1 and 2; each must end at its own delimiter.
				socket.ReadDataToData(end, 2000, 1);
				socket.ReadDataToData(end, 2000, 2);
				// The result of the wait is ignored, so the assertion below reports whatever tags
				// did arrive.
				AppRun.runUntil(() -> tags.size() == 2, 3000);
				assertEquals(Arrays.asList(1, 2), tags);
				// Stops the socket's queue before the try blocks close the peer and the server.
				socket.CleanQueueAndJoint();
			}
		}
	}
}
