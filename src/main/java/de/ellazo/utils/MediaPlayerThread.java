package de.ellazo.utils;

import android.media.MediaPlayer;

import de.ellazo.views.MediaPlayerView;

/**
 * Moves the view's seek bar to the player position about once per second while the player is
 * playing.
 */
public class MediaPlayerThread extends Thread{

	private MediaPlayer mediaPlayer;
	private MediaPlayerView mediaPlayerView;
	
	private boolean paused = false;
	private boolean running = false;
	
	
	public MediaPlayerThread(MediaPlayer mediaPlayer, MediaPlayerView mView)
	{
		this.mediaPlayer = mediaPlayer;
		this.mediaPlayerView = mView;
	}
	
	@Override
	public void start() {
		// Set before super.start so the run loop sees true on entry.
		running = true;
		super.start();
	}

	public synchronized void stopMe()
	{
		running = false;
		paused = false;
		notify();
	}
	
	public void pauseMe()
	{
		paused = true;
	}
	
	public synchronized void resumeMe()
	{
		paused = false;
		notify();
	}
	
	@Override
	public void run() {
		
		// Starts at 0; once a read position exceeds the duration, no further updates happen.
		int mediaPlayerPosition = 0;
		while(running)
		{
			try 
			{
				synchronized(this)
				{
					while(paused)
					{
						// Waits on this thread object until resumeMe or stopMe notifies it.
						wait();
					}
					if(!running)
					{
						return;
					}
					
				}
				if(mediaPlayer != null && mediaPlayerPosition <= mediaPlayer.getDuration())
				{
					// Bei Gleichheit müssen wir trotzdem noch einen Durchlauf schaffen, damit
					// die SeekBar auf das Ende gesetzt wird.
					if(mediaPlayer.isPlaying()) // nur aktualisieren, wenn der Player gerade spielt
					{
						mediaPlayerPosition = mediaPlayer.getCurrentPosition();
						mediaPlayerView.getSeekBar().setProgress(mediaPlayerPosition);
						Thread.sleep(1000);
					}
					

				}
			}
			catch(InterruptedException e)
			{
				// Any exception, including an interrupt, ends the thread silently.
				return;
			}
			catch(Exception e)
			{
				return;
			}
		}
	}
	
	
}
