/*
 * Checks playlist navigation under Robolectric. A helper builds a playlist of numbered tracks, and
 * each navigation test drives next and previous under the sequential and shuffle modes and the
 * repeat modes. The step helper asserts both whether a move happened and which index it left.
 * Separate tests check that repeated shuffles give permutations of every index, and how AudioItem
 * classifies asset, remote file and live stream URIs and survives a Parcel round trip.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static com.renvovik.osaathibaaghiduaatifaslam.Playlist.AdvanceReason.MANUAL;
import static com.renvovik.osaathibaaghiduaatifaslam.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest
{
	/**
	 * Builds a playlist of size tracks named t0.wav, t1.wav and so on under folder f, all typed
	 * AUDIO_FILE, passing the same name array to three of the builder's track arrays.
	 */
	private static Playlist playlist(int size)
	{
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "AUDIO_FILE";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.folder = "f";
		return builder.setTracks(files, files, files, types).build();
	}

	/**
	 * Takes the result of a navigation call already made, so the call runs before the index is
	 * read; it asserts both the returned moved flag and the resulting index.
	 */
	private static void step(Playlist p, boolean moved, boolean expectedMoved, int expectedIndex)
	{
		assertEquals(expectedMoved, moved);
		assertEquals(expectedIndex, p.getCurrentIndex());
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode()
	{
		Playlist p = playlist(3);
		// A new playlist starts stopped with no current item, so the first manual next lands on
		// index 0.
		assertEquals(AudioService.State.Stopped, p.playerState);
		assertNull(p.getCurrentItem());
		step(p, p.next(MANUAL), true, 0);
		p.setCurrentIndex(2);
		// In the default repeat mode a track ending at the last index reports no move and stays
		// put.
		step(p, p.next(TRACK_ENDED), false, 2);
		step(p, p.previous(), true, 1);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK: a track ending reports a move but stays on index 1, while a manual next still
		// advances to 2.
		step(p, p.next(TRACK_ENDED), true, 1);
		step(p, p.next(MANUAL), true, 2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: ending at 2 goes to 0, and previous from 0 goes back to 2.
		step(p, p.next(TRACK_ENDED), true, 0);
		step(p, p.previous(), true, 2);
		assertEquals("t2.wav", p.getCurrentItem().uri);
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder()
	{
		Playlist p = playlist(3);
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// A fixed order replaces the random one so the expected indexes are known: next walks 2,
		// 0, 1.
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		step(p, p.next(MANUAL), true, 2);
		step(p, p.next(MANUAL), true, 0);
		step(p, p.next(TRACK_ENDED), true, 1);
		// At the last position of the shuffle order a track ending does not move without
		// repeat-all.
		step(p, p.next(TRACK_ENDED), false, 1);
		step(p, p.previous(), true, 0);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		step(p, p.previous(), true, 2);
		// Previous from position 0 (index 2) wraps to the last position (index 1) only because
		// ALL_TRACKS is now set.
		step(p, p.previous(), true, 1);
	}

	@Test
	public void shuffleMakesNewOrdersOfAllItems()
	{
		Playlist p = playlist(8);
		Set<List<Integer>> orders = new HashSet<>();
		// Five shuffles of eight items; each must be a permutation of 0 to 7, checked by sorting a
		// copy.
		for (int n = 0; n < 5; n++)
		{
			p.shuffle();
			orders.add(p.shuffleOrder);
			List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
			Collections.sort(sorted);
			assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);
		}
		// The assertion relies on shuffle producing differing orders; five identical orders would
		// fail it.
		assertTrue(orders.size() > 1);
	}

	@Test
	public void audioItemKindsAndParcel()
	{
		AudioItem asset = new AudioItem("t1.wav", "T", "D", TrackType.AUDIO_FILE);
		AudioItem file = new AudioItem("https://127.0.0.1/a/b.mp3", "T", "D", TrackType.AUDIO_FILE);
		AudioItem stream = new AudioItem("http://127.0.0.1:8000/stream", "T", "D", TrackType.LIVE_STREAM);
		// Flags are read as isAsset, isRemote, isDownloadable: a bare file name is an asset, an
		// https audio file is remote and downloadable, a live stream is remote but not
		// downloadable.
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(asset.isAsset(), asset.isRemote(), asset.isDownloadable()));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(file.isAsset(), file.isRemote(), file.isDownloadable()));
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(stream.isAsset(), stream.isRemote(), stream.isDownloadable()));
		// getFileName gives the last path segment of the URL.
		assertEquals("b.mp3", AudioItem.getFileName(file.uri));
		stream.artist = "Ar";
		stream.album = "Al";
		stream.year = "1999";
		// The optional tags are set first so the round trip covers them; the data position is
		// reset to 0 so CREATOR reads from the start.
		Parcel parcel = Parcel.obtain();
		stream.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// The copy is a distinct object yet equal, isSameItem matches it, and isSameItem rejects
		// the file item.
		assertNotSame(stream, copy);
		assertEquals(stream, copy);
		assertTrue(AudioItem.isSameItem(stream, copy));
		assertFalse(AudioItem.isSameItem(stream, file));
	}
}
