package com.talrevex.main;

import static org.junit.Assert.*;

import android.graphics.Rect;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Rules the Live jobs rest on: the tiles' state labels, a snapshot without a picture, legacy views kept across a restart. */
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
		MainActivity main = Live.connect(standIn, false);
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "Labels").performClick();
		assertTrue(AppRun.runUntil(() -> Live.tiles(live.mLivePanel).size() == 4 && Live.streaming(live.mLivePanel)
				&& Live.tiles(live.mLivePanel).get(3).GetCamera().isNotAuthorized(), 10000));
		List<ViewCameraItem> tiles = Live.tiles(live.mLivePanel);
		assertEquals(Arrays.asList("Lobby", "Storage", "Dock", "Vault"), Live.cameraNames(live.mLivePanel));
		String[] labels = {"Camera inactive", "Communication error", "Not authorized"};
		String[] expected = {null, "Camera inactive", "Communication error", "Not authorized"}; // from the camera list, its ComError, the stream's reply
		for (int i = 0; i < 4; i++)
		{
			List<String> texts = Live.texts(tiles.get(i), live.mLivePanel);
			for (String label : labels)
				assertEquals(tiles.get(i).GetCamera().getmCameraName() + " " + texts, label.equals(expected[i]), texts.contains(label));
		}

		Rect vault = tiles.get(3).GetFrame(); // a tile that never had a picture
		Live.toolbar(live, R.id.btnTools, vault.centerX(), vault.centerY());
		live.toolsPanel.findViewById(R.id.imageBtnSnap).performClick();
		AppRun.run(200); // the saving dialog opens and the task starts
		assertTrue("the saving never ended", AppRun.runUntil(() -> !live.mProgressSaving.isShowing(), 5000));
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "Talrevex").listFiles();
		assertEquals(0, saved == null ? 0 : saved.length);
	}

	@Test
	public void legacyViewChoiceAndItsCamerasComeBackAfterARestart()
	{
		MainActivity main = Live.connect(standIn, true);
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "1x2").performClick();
		assertTrue(AppRun.runUntil(() -> Live.tiles(live.mLivePanel).size() == 2 && Live.streaming(live.mLivePanel), 10000));
		assertEquals(Arrays.asList("Yard", "Gate"), Live.cameraNames(live.mLivePanel));
		Live.gesture(live.mPanel, 160, 100, 160, 200, 160, 300); // swap: the views' cameras are written to the settings
		assertEquals(Arrays.asList("Gate", "Yard"), Live.cameraNames(live.mLivePanel));

		main = AppRun.launch().get(); // a new process reads Conf.txt and the selected view
		assertTrue(AppRun.runUntil(() -> StandIn.servers().isAServerConnect() && StandIn.servers().getmConfigurationServer().getmConfig().mLoaded, 20000));
		LiveViewController again = Live.liveTab(main);
		assertEquals(Arrays.asList("Gate", "Yard"), Live.cameraNames(again.mLivePanel));
	}
}
