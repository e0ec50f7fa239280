/*
 * Plays a playlist of audio items in the background with Android's MediaPlayer, driven through the
 * AIDL binder returned by onBind. Callers fill the list with addSongPlaylist, then playFile, the
 * skip calls, pause and the mode setters act on _currentPosition, which indexes _shuffledSongs
 * when shuffle is on and _songs otherwise. playSong prepares asynchronously, and its listeners
 * start playback, advance through next() on completion and refresh the app's notification. A
 * phone-call listener, a connectivity handler and a ten-second timer each save the current item's
 * play position, and they pause or stop playback when a call or a lost connection interrupts it.
 */
package com.lorberia.sdk.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.AudioItem;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.services.aidl.AudioServiceInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements IConnectionNotificationHandler {
	private MediaPlayer 					_audioPlayer;
    /**
     * Playlist in the order items were added; _shuffledSongs holds the same items and must stay
     * the same size, because applyShuffle writes into it by index.
     */
    private List<AudioItem>					_songs;
    private List<AudioItem>					_shuffledSongs;
    /**
     * Index of the current item in _shuffledSongs when _shuffle is set, otherwise in _songs;
     * kill() sets it to -1.
     */
    private int								_currentPosition;
    /**
     * Millisecond offset set by preSeek and applied once in onPrepared, then reset to 0; 0 means
     * no seek is pending.
     */
    private int								_preSeekPosition = 0;
    /**
     * Counts failed plays handled by resetAudioPlayer; onPrepared resets it to 0.
     */
    private int								_retryCount = 0;
    private PhoneStateListener          	_phoneStateListener = null;
    /**
     * True from playSong until onPrepared runs, so a completion event during preparation does not
     * advance the playlist.
     */
    private boolean                         _starting = false;
    private WifiManager.WifiLock            _wifiLock = null;
    private ConnectivityProxy				_connectivity = null;
    private Timer                           _posTimer = null;
    
    private boolean                         _repeatOnce = false;
    private boolean                         _repeatAll = false;
    private boolean                         _shuffle = false;
    /**
     * Set when the player has been stopped, so play() prepares it again instead of calling start,
     * which a stopped MediaPlayer does not allow.
     */
    private boolean                         _stopped = false;
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		_audioPlayer = new MediaPlayer();
		_songs = new ArrayList<AudioItem>();
		_shuffledSongs = new ArrayList<AudioItem>();

		// Raises the calling thread's priority to the urgent-audio level.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Registers this service for connection changes, which arrive in connectionStatusChanged;
		// onDestroy removes the handler.
		_connectivity = new ConnectivityProxy( (WearableApplication)getApplication() );
		_connectivity.addHandler(this);
		
		_phoneStateListener = new PhoneStateListener() {
			// Remembers whether a call interrupted playback, so only music that the call paused
			// resumes when the call ends.
			private boolean _wasPlaying = false;
			
			@Override
		    public void onCallStateChanged(int state, String incomingNumber) {
				if( _audioPlayer == null ) {
					_wasPlaying = false;
					super.onCallStateChanged(state, incomingNumber);
					return;
				}
				
		        // A ringing or answered call saves the current item's position and pauses; a
		        // failed list lookup is ignored so the pause still happens.
		        if( state == TelephonyManager.CALL_STATE_RINGING) {
		        	if( _audioPlayer.isPlaying() ) {
		        		_wasPlaying = true;
		        		try {
		        			AudioItem current;
		        			if( _shuffle ) {
		        				current = _shuffledSongs.get(_currentPosition);
		        			} else {
		        				current = _songs.get(_currentPosition);
		        			}
		        			
		        			current.updatePosition( _audioPlayer.getCurrentPosition() );
		        		} catch( Exception ex ) {}
		        		_audioPlayer.pause();
		        	} else {
		        		_wasPlaying = false;
		        	}
		        } else if(state == TelephonyManager.CALL_STATE_IDLE) {
		        	if( _wasPlaying ) {
		        		_audioPlayer.start();
		        		_wasPlaying = false;
		        	}
		        } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
		        	if( _audioPlayer.isPlaying() ) {
		        		_wasPlaying = true;
		        		try {
		        			AudioItem current;
		        			if( _shuffle ) {
		        				current = _shuffledSongs.get(_currentPosition);
		        			} else {
		        				current = _songs.get(_currentPosition);
		        			}
		        			
		        			current.updatePosition( _audioPlayer.getCurrentPosition() );
		        		} catch( Exception ex ) {}
		        		_audioPlayer.pause();
		        	} else {
		        		_wasPlaying = false;
		        	}
		        }
		        
		        super.onCallStateChanged(state, incomingNumber);
		    }  
		};

	    // Without a telephony service, phone calls do not pause playback.
	    TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if( TelephonyMgr != null ) {
	    	Log.d("Wearable", "AudioService::onCreate() - Registering phone status listener");
	        TelephonyMgr.listen( _phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	    } else {
	    	Log.e("Wearable", "AudioService::onCreate() - Error registering phone status listener");
	    }
	    
	    // Starts saving the play position every ten seconds.
	    setupTimer();
	}
	
	@Override
	public void onDestroy() {
		TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if( TelephonyMgr != null ) {
	        // LISTEN_NONE unregisters the call listener so it no longer fires after the service is
	        // gone.
	        TelephonyMgr.listen( _phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }
	    
	    stopTimer();
	    
		_connectivity.removeHandler(this);
		if( _audioPlayer != null ) {
			try {	
		    	// Saves where the current item was so playback can later resume there; a lookup
		    	// failure, such as on an empty list, is ignored.
		    	if( _audioPlayer.isPlaying() ) {
		            AudioItem current = (_shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition));
		            current.updatePosition( _audioPlayer.getCurrentPosition() );
		    	}
		    } catch( Exception ex ) {}
			
	        // A released player may not be used again, so the field is cleared; the other methods
	        // check for null before using it.
	        _audioPlayer.stop();
	    	_audioPlayer.release();
	    	_audioPlayer = null;
	    }
	    
	    IWearableApplication app = WearableApplication.getApplication();
        if( app != null ) {
        	app.cancelAudioNotification(false);
        }	 
	}
	
	/**
	 * Replaces any running timer with one that, after a ten-second delay and every ten seconds
	 * after, records the playing item's position. The task runs on the Timer's own thread and
	 * reads the player and list fields without locking; lookups that fail are ignored.
	 */
	private void setupTimer() {
		if( _posTimer != null ) {
			stopTimer();
		}
		
		synchronized(this) {
			_posTimer = new Timer();
			_posTimer.schedule( new TimerTask() {

				@Override
				public void run() {
					if( _audioPlayer != null ) {
						try {
							if( _audioPlayer.isPlaying() ) {
					            AudioItem current = (_shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition));
					            current.updatePosition( _audioPlayer.getCurrentPosition() );
					    	}
						} catch( Exception ex ) {}
					}
				}
				
			}, 10 * 1000, 10 * 1000);
		}
	}
	
	/**
	 * Does nothing when no timer is running.
	 */
	private void stopTimer() {
		if( _posTimer != null ) {
			synchronized(this) {
				_posTimer.cancel();
				_posTimer = null;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the AIDL stub defined at the end of the class.
		return _binder;
	}

	@Override
	public void connectionStatusChanged(boolean connected, boolean timeout) {
		update( connected );
	}
	
	/**
	 * When the device is lost, the playing item's position is saved, the player is stopped and
	 * marked _stopped, and the notification is cancelled. On reconnection the position is only
	 * saved, and playback is not restarted.
	 */
	private void update( boolean deviceReachable ) {
		if( !deviceReachable ) {
			IWearableApplication app = WearableApplication.getApplication();
			
			if( _audioPlayer != null && _audioPlayer.isPlaying() ) {
				_stopped = true;
		    	
		        AudioItem current = (_shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition));
		        current.updatePosition( _audioPlayer.getCurrentPosition() );
		        
				_audioPlayer.stop();
				
			}
			
			if( app != null ) {
        		app.cancelAudioNotification(true);
        	}
		} else {
			try {
		    	if( _audioPlayer.isPlaying() ) {
		            AudioItem current = (_shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition));
		            current.updatePosition( _audioPlayer.getCurrentPosition() );
		    	}
		    } catch( Exception ex ) {}
		}
	}
	
	/**
	 * Builds the display name for the current item. A non-empty title gives "title - album -
	 * artist" with empty parts left out, e.g. title "Intro", no album and artist "Band" give
	 * "Intro - Band". Without a title it falls back to the URL-decoded file name of the path, or
	 * an empty string when there is no path.
	 */
	public String getCurrentFileName() {
		String rv = "";
    	String nameWithoutExtension = null;
    	
    	AudioItem song = (_shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition));

    	AudioMetadataTag tag = song.getAudioMetadataTag(true);
    	
    	if( tag != null ) {
    		String title = tag.getTitle();
    		String album = tag.getAlbum();
    		String artist = tag.getArtist();
    		
    		nameWithoutExtension = "";
    		if( title != null && title.length() > 0 ) {
    			nameWithoutExtension += title; 
    		} else {
    			nameWithoutExtension = null; 
    		}
    		
    		if( album != null && album.length() > 0 && nameWithoutExtension != null ) {
    			nameWithoutExtension += " - " + album; 
    		}
    		
    		if( artist != null && artist.length() > 0 && nameWithoutExtension != null ) {
    			nameWithoutExtension += " - " + artist; 
    		}
    	}
    	
    	if( nameWithoutExtension == null ) {
        	try {
	    		String path = song.getPath();
	    		if( path == null ) {
	    			nameWithoutExtension = "";
	    		} else {
	    			File file = new File( path );
	    			// Plus signs are escaped first because URLDecoder turns a bare '+' into a
	    			// space; e.g. "My%20Song+1.mp3" decodes to "My Song+1.mp3".
	    			String cleanedFileName = file.getName().replace("+", "%2B");
	
	    			nameWithoutExtension = URLDecoder.decode ( cleanedFileName, "UTF-8" );
	    		}
        	} catch( UnsupportedEncodingException ex ) {
        		Log.e("Wearable", "AudioService::getCurrentFileName() - Unsupported encoding exception --> "+ex);
        		nameWithoutExtension = "";
        	} catch( IllegalArgumentException ex ) {
        		// A malformed percent escape makes decode throw, so the raw file name is shown
        		// instead.
        		nameWithoutExtension = new File( song.getPath() ).getName();
        	}
    	}
    	
    	rv = nameWithoutExtension;
    	
		return rv;
	}
	
	@SuppressLint("InlinedApi")
    private void getWifiLock() {
        if( _wifiLock != null ) {
            Log.e("Wearable", "AudioService::getWifiLock() - Call to getWifiLock() but lock is already held.");
        } else {
            WifiManager wm = (WifiManager) getSystemService( Context.WIFI_SERVICE );

            // High-performance Wi-Fi mode exists from API level 12; earlier versions fall back to
            // full mode.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {                        
                _wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AirStash Audio Service" );
            } else {
                _wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "AirStash Audio Service" );
            }

            _wifiLock.acquire();
            Log.d("Wearable", "AudioService::getWifiLock() - Wifi locked for audio.");
        }
    }
            
    private void releaseWifiLock () {
        if( _wifiLock != null ) {              
            _wifiLock.release();
            _wifiLock = null;
            Log.d("Wearable", "AudioService::releaseWifiLock() - Wifi unlocked.");
        }
    }
    
    /**
     * Releases the failed player and counts the failure; a new player is created here only once
     * the count passes three, otherwise playSong creates one on its next call.
     */
    private void resetAudioPlayer() {
    	if( _audioPlayer != null ) {
    		_audioPlayer.release();
    		_audioPlayer = null;
    	}
    	
    	_retryCount++;
    	if( _retryCount > 3 ) {
    		_audioPlayer = new MediaPlayer();
    	}
    }
    
	/**
	 * Starts the given item: takes the Wi-Fi lock, shows the playing notification, loads the path
	 * into the player and prepares it asynchronously, so the call returns before playback begins.
	 * Callers set _currentPosition first, because the notification and the listeners read the
	 * current item through it.
	 */
	private void playSong(final AudioItem song) {
		try{
            getWifiLock();
            
            _starting = true;

            if( _audioPlayer == null ) {
            	_audioPlayer = new MediaPlayer();
            }
            
        	final IWearableApplication app = WearableApplication.getApplication();
        	if( app != null ) {
        		// 1 = playing notification
        		app.createAudioNotification(1, getCurrentFileName());
        	}
		
			// reset returns the player to its idle state, which setDataSource requires whether the
			// player was playing, stopped or in error.
			_audioPlayer.reset();
			_stopped = false;
 
			_audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_audioPlayer.setLooping(false);
			_audioPlayer.setDataSource( song.getPath());
			_audioPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("Wearable", "AudioService::playSong() - Error Playing Audio: "+what+", "+extra);
					
					releaseWifiLock();
					resetAudioPlayer();
					
					return true;
				}
				
			});
			_audioPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starts playback, then applies any position stored by preSeek; clearing
					// _starting lets later completion events advance the playlist.
					mp.start();
	                releaseWifiLock();
	                
	                _starting = false;
	                _retryCount = 0;
	                
	                if( _preSeekPosition != 0 ) {
	                	mp.seekTo(_preSeekPosition);
	                	_preSeekPosition = 0;
	                }
				}
				
			});
			_audioPlayer.prepareAsync();
			
			_audioPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Ignores completion while a new song is starting. At the last index playback
					// continues only with a repeat mode on, otherwise the notification is
					// cancelled; e.g. with 3 songs, completion at index 2 and no repeat ends
					// playback.
					if( !_starting && _audioPlayer != null ) {
						// Check for end of play list
						if( _currentPosition == _songs.size() - 1 ) {
							if( _repeatAll ||
								_repeatOnce ) {
								next();
							} else {
								if( app != null ) {
									app.cancelAudioNotification(false);
								}
							}
						} else {
							next();
						}
					}
				}
				
			});
			
			_audioPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Each buffering progress event refreshes the playing notification while audio
					// is playing.
					if( mp.isPlaying() ) {
						if( app != null ) {
		        			app.createAudioNotification(1, getCurrentFileName());
		        		}
					}
				}
				
			});
		}catch(IOException e){
			// A source that cannot be set leaves the player unprepared, and the Wi-Fi lock is
			// given back.
			Log.e("Wearable", "AudioService::playSong() - Error playing: "+song.getPath()+" --> "+e.toString());
			releaseWifiLock();
		}
	}
	
	/**
	 * Advances after clearing the saved position of the current item. Repeat-once replays the same
	 * index. At the last index, repeat-all wraps to 0, reshuffling the whole list first when
	 * shuffle is on; without repeat-all the notification is cancelled and the position stays on
	 * the last item. E.g. 4 songs at index 3 with repeat-all play index 0.
	 */
	private void next() {
		try {
	    	AudioItem current;
	    	if( _shuffle ) {
	    		current = _shuffledSongs.get(_currentPosition);
	    	} else {
	    		current = _songs.get(_currentPosition);
	    	}
	    	current.clearPosition();
	    } catch( Exception ex ) {}
		
		if( _repeatOnce ) {
			if( _shuffle ) {
				playSong(_shuffledSongs.get(_currentPosition));
			} else {
				playSong(_songs.get(_currentPosition));
			}
		} else {
			if( _currentPosition == _songs.size() - 1 ) {
				if( _repeatAll ) {
					if( _shuffle ) {
						applyShuffle(true);
					}
					
					_currentPosition = 0;
				} else {
					IWearableApplication app = WearableApplication.getApplication();
	        		if( app != null ) {
	        			app.cancelAudioNotification(false);
	        		}
					return;
				}
			} else {
				_currentPosition++;
			}
			
			if( _shuffle ) {
				playSong(_shuffledSongs.get(_currentPosition));
			} else {
				playSong(_songs.get(_currentPosition));
			}
		}
	}
	
	/**
	 * Goes back one item if the current song has played under 3000 ms or force is set; otherwise
	 * the current song plays again from the start. Repeat-once adds one before the shared
	 * decrement so the same song replays.
	 */
	private void prev(boolean force) {
		try {
	    	AudioItem current;
	    	if( _shuffle ) {
	    		current = _shuffledSongs.get(_currentPosition);
	    	} else {
	    		current = _songs.get(_currentPosition);
	    	}
	    	current.clearPosition();
	    } catch( Exception ex ) {}
		
		if( (_audioPlayer != null && _audioPlayer.getCurrentPosition() < 3000) ||
			force ) {
			// It's ok to skip backwards to the previous song if we have not been
			// playing the current song for more than 3 seconds
			
			// In repeat once mode, it's not ok to skip backwards.
			if( _repeatOnce ) {
				_currentPosition++;
			}
			
			// If we are repeating all, then we allow skipping back beyond position zero
			if( _repeatAll && _currentPosition == 0 ) {
				// E.g. 5 songs at index 0 with repeat-all: the index becomes 5 and the decrement
				// below plays index 4, the last song.
				_currentPosition = _songs.size();
			} else if( _currentPosition == 0 ) {
				// At the first item without repeat all, the first item plays again.
				_currentPosition = 1;
			}

			if( _shuffle ) {
				// The pre-decrement moves to the previous index before the item is fetched.
				playSong(_shuffledSongs.get(--_currentPosition));
			} else {
				playSong(_songs.get(--_currentPosition));
			}
		} else {
			if( _shuffle ) {
				playSong(_shuffledSongs.get(_currentPosition));
			} else {
				playSong(_songs.get(_currentPosition));
			}
		}
	}
	
	/**
	 * Rebuilds _shuffledSongs with a Fisher-Yates shuffle and resets _currentPosition to 0. The
	 * current song is read from _songs at _currentPosition. With forNext false and a current song,
	 * that song stays at index 0 and the rest are shuffled into the following slots, so turning
	 * shuffle on keeps the playing item; with forNext true the whole list is shuffled.
	 */
	private void applyShuffle(boolean forNext) {
		AudioItem currentSong = null;
		try {
			currentSong = _songs.get(_currentPosition);
		} catch( Exception ex ) {}
    		
		//Shuffle the _songs into _shuffledSongs
		//Fisher-Yates Shuffle
		int n;
		ArrayList<AudioItem> toShuffle = new ArrayList<AudioItem>();
		
	    //Add _songs to list to be shuffled (exclude current song from shuffle when not moving to next)
	    for( int i = 0; i < _songs.size(); i++ ) {
	        toShuffle.add( _songs.get(i) );
	    }
	    if( !forNext && currentSong != null ) {
			toShuffle.remove(currentSong);
		}
	    
	    Random rnd = new Random();
        // For each i from the end down to 1, item i is swapped with a random index in 0..i; e.g.
        // with 3 items, i=2 draws from 0..2, then i=1 draws from 0..1.
        for( int i = toShuffle.size() - 1; i > 0; i-- ) {
        	n = rnd.nextInt(i + 1);
            AudioItem temp = toShuffle.get(n);
            toShuffle.set(n, toShuffle.get(i));
            toShuffle.set(i, temp);
        }
        
        // Figure out how many items we need to skip
        boolean offsetByOne = (!forNext && currentSong != null);
        
        // Set them on the shuffled _songs
        if( offsetByOne ) {
        	_shuffledSongs.set(0, currentSong);
        }
        for( int i = 0; i < toShuffle.size(); i++ ) {
        	_shuffledSongs.set(i + (offsetByOne ? 1 : 0), toShuffle.get(i));
	    }
        _currentPosition = 0;
        
        if( _shuffledSongs.size() > 1 ) {
        	AudioItem firstSong = null;
        	try {
        		firstSong = _shuffledSongs.get(1);
        	} catch( Exception ex ) {}
        	
        	if( firstSong != null && currentSong != null ) {
	        	if( firstSong.equals(currentSong) && _songs.size() > 1 ) {
	        		AudioItem swap = _shuffledSongs.get(1);
	        		_shuffledSongs.set(1, _shuffledSongs.get(_songs.size() -1));
	        		_shuffledSongs.set(_songs.size() -1, swap);
	        	}
        	}
        }
	}
	
	/**
	 * AIDL stub handed to clients by onBind; its methods use the service's fields and private
	 * helpers directly.
	 */
	private final AudioServiceInterface.Stub 	_binder =  new AudioServiceInterface.Stub() {
		@Override
		public void playFile( int position ) throws DeadObjectException {
	    	try {
	    		_currentPosition = position;
	    		AudioItem song = _songs.get(position);
	    		if( _shuffle ) { _currentPosition = _shuffledSongs.indexOf(song); }
	    		playSong(song);
	    	} catch( IndexOutOfBoundsException ex ) {
	    		Log.e("Wearable", "AudioService::playFile() - Song index out of bounds "+ex.getMessage());
	    	}
		}

		@Override
		public void addSongPlaylist(String song, String path, String posKey, long size, long lastModified) throws DeadObjectException {
			AudioItem item = new AudioItem( song, path, posKey, size, lastModified );
	    	_songs.add(item);		
	    	_shuffledSongs.add(item);
		}

		@Override
		public void clearPlaylist() throws DeadObjectException {
	    	_songs.clear();
	    	_shuffledSongs.clear();
		}

		@Override
		public void skipBack(boolean force) throws DeadObjectException {
			prev(force);
		}

		@Override
		public void skipForward() throws DeadObjectException {
			next();
		}

		@Override
		public void play() throws DeadObjectException {
			final IWearableApplication app = WearableApplication.getApplication();
    		if( app != null ) {
    			// 1 = playing notification
    			app.createAudioNotification(1, getCurrentFileName());
    		}
		
			// Without a player nothing resumes; only the notification changes.
			if( _audioPlayer != null ) {
				if( _stopped ) {
					// A stopped player is prepared again; onPrepared starts it.
					_stopped = false;
					_audioPlayer.prepareAsync();
				} else {
	    			_audioPlayer.start();
				}
			}
		}

		@Override
		public void pause() throws DeadObjectException {
			final IWearableApplication app = WearableApplication.getApplication();
    		if( app != null ) {
    			// 2 = paused notification
    			app.createAudioNotification(2, getCurrentFileName());
    		}
    		
			if( _audioPlayer != null ) {
				_audioPlayer.pause();
			}
		}

		@Override
		public void stop() throws DeadObjectException {
			// Marks the player stopped so a later play() prepares it again.
			_stopped = true;
        	IWearableApplication app = WearableApplication.getApplication();
        	if( app != null ) {
        		app.cancelAudioNotification(false);
        	}
		
			if( _audioPlayer != null ) {
			    _audioPlayer.stop();
			}
		}

		@Override
		public void kill() throws DeadObjectException {
        	IWearableApplication app = WearableApplication.getApplication();
        	if( app != null ) {
        		app.cancelAudioNotification(false);
        	}
		
			if( _audioPlayer != null ) {
	            _audioPlayer.stop();
		    	_audioPlayer.release();
		    	_audioPlayer = null;
	        }
			
			if( _songs != null ) {
	    		_songs.clear();
	    	}
			
			if( _shuffledSongs != null ) {
	    		_shuffledSongs.clear();
	    	}
			
			_currentPosition = -1;
		}

		@Override
		public boolean isPlaying() throws DeadObjectException {
			return (_audioPlayer == null ? false : _audioPlayer.isPlaying());
		}

		@Override
		public boolean isFinished() throws DeadObjectException {
			// True only when a player exists, is not playing and the position is -1.
			return (_audioPlayer != null && 
					!_audioPlayer.isPlaying() &&
					_currentPosition == -1);
		}

		@Override
		public int getShuffledIndex() throws DeadObjectException {
			// Index in whichever list is active, so in shuffle mode it is a position in
			// _shuffledSongs.
			return _currentPosition;
		}

		@Override
		public int getUnShuffledIndex() throws DeadObjectException {
			// Maps the shuffled position back to the item's index in _songs; if the lookup fails,
			// the raw position is returned.
			int rv = _currentPosition;
			
			if( _shuffle ) {
				try {
					AudioItem ai = _shuffledSongs.get(_currentPosition);
					rv = _songs.indexOf(ai);
				} catch( Exception ex ) {
					rv = _currentPosition;
				}
			}
			
			return rv;
		}
		
		@Override
		public int getNextUnShuffledIndex() throws RemoteException {
			// Returns the _songs index of the following item, or -1 when there is none or a lookup
			// fails.
			try {
				if( _shuffle ) {
					if( _currentPosition + 1 < _shuffledSongs.size() ) {
						AudioItem ai = _shuffledSongs.get(_currentPosition+1);
						return _songs.indexOf(ai);
					}
				} else {
					if( _currentPosition + 1 < _songs.size() ) {
						return _currentPosition + 1;
					}
				}
			} catch( Exception ex ) { }
			return -1;
		}

		@Override
		public int getPrevUnShuffledIndex() throws RemoteException {
			try {
				if( _shuffle ) {
					if( _currentPosition - 1 >= 0 ) {
						AudioItem ai = _shuffledSongs.get(_currentPosition-1);
						return _songs.indexOf(ai);
					}
				} else {
					if( _currentPosition - 1 >= 0 ) {
						return _currentPosition - 1;
					}
				}
			} catch( Exception ex ) { }
			return -1;
		}
		
		@Override
		public void doNext() throws RemoteException {
			next();
		}

		@Override
		public void doPrevious(boolean force) throws RemoteException {
			prev(force);
		}

		@Override
		public int getDuration() throws RemoteException {
			// Reports 0 until the player is playing or has moved past position 0, so no duration
			// is read from a player that has not started.
			return (_audioPlayer != null && 
					(_audioPlayer.isPlaying() || _audioPlayer.getCurrentPosition() > 0) ? _audioPlayer.getDuration() : 0);
		}

		@Override
		public int getCurrentPosition() throws RemoteException {
			// -1 signals that no player exists.
			return (_audioPlayer == null ? -1 : _audioPlayer.getCurrentPosition());
		}

		@Override
		public void seek(int pos) throws RemoteException {
			if( _audioPlayer != null ) {
				_audioPlayer.seekTo(pos);
			}
		}

		@Override
		public void preSeek(int pos) throws RemoteException {
			// Only stored here; onPrepared seeks there after the next song starts.
			_preSeekPosition = pos;
		}

		@Override
		public String getCurrentSongPath() throws RemoteException {
			// Throws if _currentPosition is out of range, e.g. -1 after kill().
			return (_shuffle ? _shuffledSongs.get(_currentPosition).getPath() : _songs.get(_currentPosition).getPath());
		}
		
		@Override
		public void setRepeatOnce( boolean value ) throws RemoteException {
			_repeatOnce = value;
		}
    
	    @Override
	    public void setRepeatAll( boolean value ) throws RemoteException {
	    	_repeatAll = value;
	    }
	    
	    @Override
	    public void setShuffle( boolean value ) throws RemoteException {
	    	// The flag is stored even when the playlist is empty, so items added later are played
	    	// in the chosen mode.
	    	boolean wasShuffled = _shuffle;
	    	_shuffle = value;
	    	
	    	if( _songs == null ||
	    		_songs.size() == 0 ) {
	    		return;
	    	}
	    	
	    	if( _shuffle ) {
	    		// Need to shuffle list
	    		applyShuffle(false);
	    	} else if( wasShuffled ) {
	    		// Need to set _currentPosition to the position in the unshuffled list
	    		AudioItem current = _shuffledSongs.get(_currentPosition);
	    		// E.g. shuffled order [C, A, B] at position 0 maps to index 2 in [A, B, C].
	    		_currentPosition = _songs.indexOf(current);
	    	}
	    }
	    
	    @Override
	    public boolean getRepeatOnce() throws RemoteException {
	    	return _repeatOnce;
	    }
	    
	    @Override
	    public boolean getRepeatAll() throws RemoteException {
	    	return _repeatAll;
	    }
	    
	    @Override
	    public boolean getShuffle() throws RemoteException {
	    	return _shuffle;
	    }
    };
}
