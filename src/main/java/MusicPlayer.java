/*
 * Plays game music through MMAPI Players. The constructor reads a byte map resource holding a
 * track count, one player index per track, a player count and one type code per player. Unless
 * flag 0x80 is set, it also builds one realized Player per resource up front; with 0x80 set,
 * startTrack creates a Player each time one starts. play() checks a track index, maps it to a
 * player index, stops or closes the current player as the flags direct, then starts the new one
 * directly or hands it to a TrackStarter, with switching blocking further calls until startTrack
 * clears it. The flags, current player, switching and lastTrack are static, so all instances share
 * them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器类
 * 负责播放音轨资源，支持音量控制和播放循环
 */
public final class MusicPlayer
{
	/** 播放循环次数 */
    private static int loopCount;

    /**
     * 播放器标志位：
     * 0x02 加载时预取，0x04 在线程中开始播放，0x08 正在播放时不打断，
     * 0x10 开始播放前预取，0x20 切换音轨时释放资源，0x80 按需创建播放器
     */
    private static int flags = 0x00;

    /** 切换音轨状态锁 */
    private static boolean switching = false;

    /** 上一次播放的音轨索引 */
    private static int lastTrack = -1;

    /** 播放器数组（已加载的播放器） */
    private Player[] players;

    /** 当前播放器 */
    private static Player current = null;

    /** 音轨映射表：音轨索引 -> 播放器索引 */
    private static int[] trackMap;

    /** 音轨类型数组：3-tone, 6-midi, 7-wav, 8-mpeg, 9-amr */
    private static int[] trackTypes;

    /** 音轨数量 */
    private static int trackCount;

    /** 播放器数量 */
    private static int playerCount;

    /** 当前使用的 MIME 类型 */
    private static String mimeType = "0";

    /** 当前播放的音轨索引 */
    private int playingIndex = -1;

    /** 上一个预加载的音轨索引 */
    private int prefetchedIndex = -1;

    /** 音量级别（0-100） */
    private static int volume;

    /**
     * 构造函数，加载音轨映射表并创建播放器
     */
    public MusicPlayer()
    {
		try
		{
			InputStream is = GameCore.getResourceStream("/s.map");
			// Each count and entry is one byte from read(), so values run 0 to 255; a truncated
			// stream returns -1, which as a count makes the array creation throw and as a map
			// entry is rejected later by play.
			trackCount = is.read();
			trackMap = new int[trackCount];
			
			for (int i = 0; i < trackCount; ++i)
			{
				trackMap[i] = is.read();
			}
			
			playerCount = is.read();
            trackTypes = new int[playerCount];
            
            for (int i = 0; i < playerCount; ++i)
            {
                trackTypes[i] = is.read();
            }
            
			is.close();
		}
		catch (Exception e)
		{
			// Any read failure returns early, so no players are created and loopCount and volume
			// are not initialized here.
			return;
		}

		if ((flags & 0x80) == 0)
		{
			players = new Player[playerCount];

			for (int i = 0; i < playerCount; ++i)
			{
				// mimeType is a shared static, so it must be selected right before createPlayer;
				// type codes 4, 5 and unknown codes keep the previous type.
				selectMimeType(i);

				try
				{
					InputStream is = GameCore.getResourceStream("/" + Integer.toString(i));
					players[i] = Manager.createPlayer(is, mimeType);
					players[i].realize();
					players[i].addPlayerListener(CGame.playerListener);

					if ((flags & 0x02) != 0)
					{
						players[i].prefetch();
					}
				}
				catch (Exception e)
				{
					// A failed resource leaves its slot null, and play returns whenever a track
					// maps to that slot.
					continue;
				}
			}
		}

        loopCount = 1;
        volume = 100;
        // volume ends at 100; the clamp keeps it within the 0 to 100 range that
        // VolumeControl.setLevel takes.
        volume = Math.min(100, volume);
        if (volume < 0) volume = 0;
    }

    /**
     * 根据播放器索引选择对应的 MIME 类型
     * @param index 播放器索引
     */
    private static void selectMimeType(int index)
    {
        switch (trackTypes[index])
        {
        case 3:
            mimeType = "audio/x-tone";
            break;
        case 4:
        case 5:
            break;
        case 6:
            mimeType = "audio/midi";
            break;
        case 7:
            mimeType = "audio/x-wav";
            break;
        case 8:
            mimeType = "audio/mpeg";
            break;
        case 9:
            mimeType = "audio/amr";
            break;
        }
    }

    /**
     * 播放指定索引的音轨
     * @param trackIndex 音轨索引，负数表示停止播放
     */
    public final void play(int trackIndex)
    {
		if (playerCount == 0)
		{
			return;
		}

		if (trackIndex >= trackCount)
		{
			return;
		}

		// While a threaded start is pending, every request is ignored, including stop requests.
		if (switching)
		{
			return;
		}

		if (trackIndex < 0)
		{
			if (playingIndex >= 0)
			{
				stopCurrent();
			}
			return;
		}

		// Several tracks may share a player: with trackMap {2, 2, 0}, tracks 0 and 1 both play
		// player 2.
		int playerIndex = trackMap[trackIndex];

		if (playerIndex < 0 || playerIndex >= playerCount)
		{
			return;
		}

		if ((flags & 0x80) == 0)
		{
			if (players == null || players[playerIndex] == null)
			{
				return;
			}
		}

		if (current != null || playingIndex >= 0)
		{
			if ((flags & 0x08) != 0)
			{
				if (current.getState() == Player.STARTED)
				{
					return;
				}
			}

			// The on-demand player is closed because the next start creates a new one; preloaded
			// players are only stopped so they can be restarted.
			if ((flags & 0x80) != 0)
			{
                try
                {
                    if (current != null)
                    {
                        current.close();
                        current = null;
                        playingIndex = -1;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
			else
			{
				stopCurrent();

				// With 0x20 set, prefetched resources are dropped unless the target is the player
				// prefetched last.
				if ((flags & 0x20) != 0 && prefetchedIndex != playerIndex)
				{
					try
					{
						if (current != null)
						{
							current.deallocate();
						}

						playingIndex = -1;
					}
					catch (Exception e)
					{
					}
				}
			}
		}

        // Clearing lastTrack, which stopCurrent just set, keeps startTrack from skipping a restart
        // of the player that was just stopped.
        lastTrack = -1;

		if ((flags & 0x04) == 0)
		{
			startTrack(playerIndex);
		}
		else
		{
			switching = true;
			TrackStarter starter = new TrackStarter(playerIndex, this);
			starter.start();
		}
    }

    /**
     * 开启指定索引的播放器
     * @param playerIndex 播放器索引
     */
    public final void startTrack(int playerIndex)
	{
		// Only calls that reach startTrack without play's reset of lastTrack can be skipped here.
		if (lastTrack == playerIndex)
		{
			return;
		}

		try
		{
			if ((flags & 0x80) != 0)
			{
				selectMimeType(playerIndex);

				InputStream is = GameCore.getResourceStream("/" + Integer.toString(playerIndex));
				current = Manager.createPlayer(is, mimeType);
				current.realize();
				current.addPlayerListener(CGame.playerListener);
			}
			else
			{
				current = players[playerIndex];
			}

			if ((flags & 0x10) != 0)
			{
				// Prefetch is skipped when the same player index was prefetched last.
				if (prefetchedIndex != playerIndex)
				{
					current.prefetch();
					prefetchedIndex = playerIndex;
				}
			}

			VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volume);
			}

			current.setLoopCount(loopCount);
            
            try
            {
                // Rewinding makes a stopped preloaded player replay from the start; if seeking
                // fails, playback starts from wherever it is.
                current.setMediaTime(0L);
            }
            catch (Exception e)
            {}
            
			current.start();
			playingIndex = playerIndex;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached after success or failure alike, so play accepts requests again.
		switching = false;
	}

    /**
     * 停止当前播放的音轨
     */
    private void stopCurrent()
	{
		try
		{
			lastTrack = playingIndex;

			try
			{
				if (current != null && current.getState() == Player.STARTED)
				{
					current.stop();
				}
			}
			catch (Exception e)
			{
			}

			playingIndex = -1;
		}
		catch (Exception e)
		{
		}
	}

    /**
     * 停止所有音轨
     */
    public final void stopAll()
	{
		try
		{
			if (current != null && current.getState() == Player.STARTED)
			{
				current.stop();
			}

			// Preloaded players are stopped too, since one may be running without being current.
			for (int i = 0; i < playerCount; ++i)
			{
				if (players != null)
				{
					if (players[i] != null && players[i].getState() == Player.STARTED)
					{
						players[i].stop();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

    /**
     * 当前音轨是否正在播放
     */
    public final boolean isPlaying()
    {
        return current != null && current.getState() == Player.STARTED;
    }

    /**
     * 继续播放停下的当前音轨
     */
    public final void resume()
    {
        try
        {
            if (current != null)
            {
                current.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 设置播放循环次数
     * @param count 循环次数（-1表示无限循环）
     */
    public static void setLoopCount(int count)
    {
        // Takes effect at the next startTrack, which applies it to the new player.
        loopCount = count;
    }

    /**
     * 获取播放器标志位
     * @return 标志位组合
     */
    public static int getFlags()
    {
        return flags;
    }

    /**
     * 设置播放器标志位
     * @param newFlags 新的标志位组合
     */
    public static void setFlags(int newFlags)
    {
        // Bits 0x80 and 0x02 are read only in the constructor, so they must be set before a
        // MusicPlayer is created to affect loading.
        flags = newFlags;
    }

    /**
     * 释放所有播放器资源
     */
    public final void releasePlayers()
	{
		// With no preloaded array only current exists; otherwise current is one of the array
		// entries and is closed in the loop.
		if (players == null)
		{
			if (current != null)
			{
				current.close();
			}
			return;
		}

		try
		{
			for (int i = 0; i < players.length; ++i)
			{
				if (players[i] != null)
				{
					players[i].close();
					// Nulling each slot makes later play calls return instead of using a closed
					// player.
					players[i] = null;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
