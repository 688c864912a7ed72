/*
 * Plays sounds on a single channel through javax.microedition.media Players. Callers post numbered
 * commands into a ring queue guarded by the class lock, and a worker thread started by initialize
 * drains it about every 40 ms. Draining applies each command to the channel Player and tracks a
 * state code: 0 no player, 1 realized and stopped, 2 started, 3 suspended by command 5. Sound
 * bytes come from Screen's archive through loadSound and either stay raw until played or go
 * straight into a cached Player. Once release nulls worker, the loop in run ends.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A one-channel sound queue drained by a worker thread.
 */
final class SoundPlayer implements Runnable{
	// Wraps a queue position into the range 0..6
	private static int wrapSlot(int value ) {
		// Steps by whole rings of 7, so -1 becomes 6 and 8 becomes 1.
		for(; value >= 7; value -= 7);
		for(; value < 0; value += 7);
		return value;
	}

	/**
	 * Raw bytes per sound id; cleared once a cached Player has been built from them.
	 */
	private static byte[][] soundData;
	/**
	 * Players built at load time; closeChannel stops them but leaves them open for reuse.
	 */
	private static Player[] cachedPlayers;
	private static int masterVolume;
	private static int channelCount = 1;
	private static int soundCount;
	/**
	 * Flat ring storage: command i of a slot starts at slot * 35 + i * 5 and holds type, then
	 * param1 to param4.
	 */
	private static int[] commandQueue;
	private static Thread worker;
	/**
	 * Position of the oldest pending command per slot; queueCount says how many follow it.
	 */
	private static int[] queueHead;

	// Each channel owns a ring of 7 commands, each command being 5 ints
	private static synchronized void enqueueCommand(int slot, int type, int param1, int param2, int param3, int param4)
	{
		// Commands posted while disabled are dropped, not deferred.
		if (!enabled)
			return;

		int write = queueHead[slot];
		int count = queueCount[slot];
		// First free position after the pending run; head 5 with 3 pending gives wrapSlot(8) = 1.
		int index = wrapSlot(write + count);

		// Cancel queued commands of the same type that the new one supersedes
		for (int i = 0; i < count; i++)
		{
			// Walks back from the newest pending command.
			int prev = wrapSlot(index - i - 1);
			int check = slot * 7 * 5 + prev * 5;

			// A matching older command is cancelled by setting its type to 0, which draining
			// ignores, but it still counts as pending. Types 1 and 3 are cancelled only when the
			// older priority is at least the new one: an old play with priority 5 is cancelled by
			// a new one with 3, but kept beside one with 7.
			if (commandQueue[check] == type && (type != 3 && type != 1 || commandQueue[check + 2] >= param2))
				commandQueue[check] = 0;
		}

		int dest = slot * 7 * 5 + index * 5;
		commandQueue[dest + 0] = type;
		commandQueue[dest + 1] = param1;
		commandQueue[dest + 2] = param2;
		commandQueue[dest + 3] = param3;
		commandQueue[dest + 4] = param4;
		// An eighth pending command overwrites the oldest one, which is dropped.
		if (count < 7)
			queueCount[slot] = count + 1;
		else
			queueHead[slot] = wrapSlot(write + 1);
	}

	/**
	 * Only slot 0 is allocated by initialize, so channel must be 0.
	 */
	private static void queueCommand(int channel, int type, int param1, int param2, int param3, int param4) {
		enqueueCommand(channel, type, param1, param2, param3, param4);
	}

	/**
	 * Pending commands per slot, 0 to 7, including cancelled ones.
	 */
	private static int[] queueCount;

	// Copies the oldest command into out[0..4] and stores the number of pending commands in out[5]
	private static synchronized void dequeueCommand(int slot, int[] out) {
		// The count is read before removal, so a nonzero out[5] means out[0..4] now holds a
		// command.
		out[5] = queueCount[slot];
		if (queueCount[slot] > 0) {
			int index = slot * 7 * 5 + queueHead[slot] * 5;

			System.arraycopy(commandQueue, index, out, 0, 5);
			queueHead[slot] = wrapSlot(queueHead[slot] + 1);
			queueCount[slot] = queueCount[slot] - 1;
		}
	}

	private static short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31
				,34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88
				,97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253
				,279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724
				,796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066
				,2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894
				,6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818
				,18500, 20350, 22385, 24623, 27086, 29794, Short.MAX_VALUE};
	private static Player[] channelPlayers;
	private static int[] channelSound;
	private static int[] channelLoops;
	private static int[] channelVolume;
	private static int[] channelState;
	private static int[] channelPriority;
	private static boolean enabled;
	private static boolean muted = false;
	private static int[] soundTypes;
	private static SoundPlayer workerInstance;
	private static int[] command;

	// Allocates the channel and queue arrays and starts the worker thread
	static void initialize( int flags ) {
		channelPlayers = new Player[ 1 ];
		cachedPlayers = new Player[ 42 ];
		channelSound = new int[ 1 ];
		channelLoops = new int[ 1 ];
		channelVolume = new int[ 1 ];
		channelState = new int[ 1 ];
		channelPriority = new int[ 1 ];
		// 35 ints are 7 commands of 5 ints for the one slot.
		commandQueue = new int[ 35 ];
		queueHead = new int[ 1 ];
		queueCount = new int[ 1 ];
		command = new int[ 6 ];
		for( int channel = 0; channel <= 0; channel++ ) {
			channelSound[0] = -1;
			queueHead[0] = queueCount[0] = 0;
		}
		// Sound ids run from 0 to 41.
		soundCount = 42;
		soundData = new byte[ 42 ][];
		soundTypes = new int[ soundCount ];
		masterVolume = 100;
		enabled = true;
		// The instance is kept so ensureWorker can start a new thread on it.
		workerInstance = new SoundPlayer();
		worker = new Thread( workerInstance );
		worker.start();
	}

	// Shuts down the sound processor and drops all loaded data
	static void release() throws MediaException {
		// stopAll only queues a stop unless Screen.paused, so the channel is closed directly next.
		stopAll();
		for(int channel = 0; channel <= 0; channel++ )
			closeChannel( 0 );
		channelPlayers = null;
		// Cleared after closeChannel, which does nothing while disabled; from here most entry
		// points return early.
		enabled = false;
		for(int i = 0; i < soundCount; i++ ) {
			soundData[i] = null;
		}
		soundData = null;
		soundTypes = null;
		for(int i = 0; i < soundCount; i++ ) {
			if( cachedPlayers[i] != null )
				cachedPlayers[i].close();
			cachedPlayers[i] = null;
		}
		channelSound = null;
		channelLoops = null;
		channelVolume = null;
		channelState = null;
		channelPriority = null;
		commandQueue = null;
		queueHead = null;
		queueCount = null;
		command = null;
		// The worker's loop ends after its current sleep.
		worker = null;
		System.gc();
	}

	static void loadSound( String archiveName, int index, boolean cachePlayer ) throws IOException, MediaException {
		if( !enabled || index < 0 ) return;
		Screen.openArchive( archiveName );
		byte [] rawData = Screen.readArchiveEntry( index );
		int type = Screen.lastEntryType;
		// Checked again after the archive read, so a release during loading leaves the arrays
		// alone.
		if( !enabled || rawData == null || rawData.length <= 0 ) return;
		soundData[index] = rawData;
		soundTypes[index] = type;
		if( cachePlayer ) {
			// With cachePlayer the Player is built now and the raw bytes dropped, so only the
			// Player stays in memory.
			cachedPlayers[index] = Manager.createPlayer( new ByteArrayInputStream( soundData[ index ]), Screen.getContentType( soundTypes[ index ] ) );
			soundData[index] = null;
		}
	}

	/**
	 * True if the id has either raw bytes or a cached Player.
	 */
	static boolean hasSound(int soundId){
		if (soundData != null && soundId < soundData.length && soundData[soundId] != null) return true;
		return cachedPlayers != null && soundId < cachedPlayers.length && cachedPlayers[soundId] != null;
	}

	static void unloadSound(int soundId){
		if(!enabled) return;
		if(soundId < 0)	return;
		soundData[soundId] = null;
		if( cachedPlayers != null && cachedPlayers[ soundId ] != null )
			cachedPlayers[ soundId ].close();
		cachedPlayers[soundId] = null;
		for(int channel=0;channel <= 0;channel++)
			if( soundId == ( ( enabled && channelSound != null ) ? channelSound[0] : -1 ) ) {
				if( channelPlayers[ 0 ] != null )
					channelPlayers[ 0 ].close();
				channelState[ 0 ] = 0;
				channelPlayers[ 0 ] = null;
			}
		System.gc();
	}

	static final void stopSound( int channel ) {
		// Type 2 closes the channel when the worker reaches it.
		queueCommand( channel, 2, -1, -1, -1, -1 );
	}

	static void playSound( int channel, int sound, int loops, int unused, int priority ) {
		if( sound < 0 ) return;
		// Parameters are sound, priority, volume 100 and loops; a loops value of 0 later means
		// loop forever.
		queueCommand( channel, 3, sound, priority, 100, loops );
	}

	static final void pauseSound( int channel ) {
		// Type 4 stops the Player but keeps it realized, so a later play of the same sound
		// restarts it without reloading.
		queueCommand( channel, 4, -1, -1, -1, -1 );
	}

	private static void prepareChannel( int channel, int sound, int priority ) throws IOException, MediaException {
		// A started channel refuses a request whose priority is greater than its own: playing at
		// 2, a request at 5 returns here, while 2 or 1 proceeds.
		if( channelState[channel] == 2 && channelPriority[channel] < priority) return;
		// The same sound already loaded is reused; if it is started, the play command then leaves
		// it running.
		if( channelSound[channel] == sound && channelState[channel] != 0) return;
		int previousSound = channelSound[ channel ];
		closeChannel( channel );
		// A cached Player is preferred; otherwise one is built from raw bytes, and with neither
		// the channel stays empty at state 0.
		channelPlayers[ channel ] = cachedPlayers[ sound ];
		if( channelPlayers[ channel ] == null ) {
			if( soundData[ sound ] == null ) {
				return;
			}
			else{
				channelPlayers[ channel ] = Manager.createPlayer( new ByteArrayInputStream( soundData[ sound ] ), Screen.getContentType( soundTypes[ sound ] ) );
			}
		}
		if( channelPlayers[ channel ] == null ) return;
		// realize blocks until the Player has its resources, so the worker waits here.
		channelPlayers[ channel ].realize();
		channelState[ channel ] = 1;
		channelSound[ channel ] = sound;
		// Stops the previous sound's cached Player if it still reports STARTED after closeChannel.
		if( previousSound >= 0 && previousSound < soundCount )
		if( ( !enabled ? -1 : previousSound >= 0 && previousSound < soundCount && cachedPlayers != null && cachedPlayers[ previousSound ] != null ? cachedPlayers[ previousSound ].getState() : -1 ) == Player.STARTED ) {
			cachedPlayers[ previousSound ].stop();
		}
	}

	static void resetPlayers( int level ) {
		if( !enabled ) return;
		// Restores masterVolume to the value initialize sets.
		masterVolume = 100;
		try {
			for( int channel=0; channel <= 0; channel++ ) {
				int volume = channelVolume[ 0 ];
				if( enabled && channelPlayers[ 0 ] != null ) {
					try {
						Player[] players = channelPlayers;
					}
					catch( Exception exception ) {}
				}
			}
		} catch( Exception exception ) {}
	}

	static void ensureWorker() {
		// Does nothing before initialize or after release, since worker is null then.
		if( worker != null && !worker.isAlive()) {
			worker = new Thread( workerInstance );
			worker.start();
		}
	}

	@Override
	public final void run(){
		while( worker != null ) {
			processCommands();
			try{
				// A 40 ms sleep gives about 25 drains per second; interruptions are ignored.
				Thread.sleep( 1000 / 25 );
			} catch( Exception exception ) {}
		}
	}

	/**
	 * Keeps the worker and a direct call from stopAll or resetAll from draining at once; volatile
	 * makes the unlocked reset at the end visible.
	 */
	private static volatile boolean processing;

	private static void processCommands() {
		if(!enabled) return;
		synchronized( SoundPlayer.class ) {
			// A second caller returns at once, leaving its commands for the running drain or the
			// next tick.
			if(processing) return;
			processing=true;
		}
		for(int i=0; i <= 0; i++ ) {
			dequeueCommand( 0, command );

			if(command[ 5 ] > 0 ) {
				// A channel marked started whose sound has ended drops back to 1, so the priority
				// check and a new play see it as idle.
				if( channelState[ 0 ] == 2 ) {
					boolean playing = false;
					try{
						playing=isPlaying( 0 );
					} catch( Exception exception ) {}
					if( !playing )
						channelState[ 0 ] = 1;
				}
				// Cancelled entries of type 0 fall through to default.
				while( command[ 5 ] > 0 ) {
					try {
						switch( command[ 0 ] ) {
							case 6:
								// Resumes only a channel that case 5 suspended.
								if( channelState[ 0 ] == 3 && channelPlayers[ 0 ] != null ) {
									channelPlayers[ 0 ].start();
									channelState[ 0 ] = 2;
								}
								break;
							case 5:
								if( channelState[ 0 ] == 2 && channelPlayers[ 0 ] != null ) {
									channelPlayers[ 0 ].stop();
									channelState[ 0 ] = 3;
								}
								break;
							case 4:
								// Stops without closing; state 1 lets a later play rewind and
								// restart it.
								if( channelPlayers[ 0 ] != null ) {
									channelPlayers[ 0 ].stop();
									channelState[ 0 ] = 1;
								}
								break;
							case 3:
								int sound = command[ 1 ];
								int priority = command[ 2 ];
								int loops = command[ 4 ];
								int volume = command[ 3 ];
								// Plays that arrive while Screen.paused are discarded, not
								// deferred.
								if( !Screen.paused ) {
									prepareChannel( 0, sound, priority );
									// Needs state 1: a refused request, missing data or the same
									// sound still playing all skip starting.
									if( !Screen.paused && channelState[ 0 ] == 1 && channelPlayers[ 0 ] != null ) {
										// setLoopCount rejects 0, so 0 is mapped to -1, which
										// loops without end.
										if( loops == 0 )
											channelPlayers[ 0 ].setLoopCount( -1 );
										else
											channelPlayers[ 0 ].setLoopCount( loops );
										// Rewinds so a reused Player starts from the beginning.
										channelPlayers[ 0 ].setMediaTime( 0L );
										channelPlayers[ 0 ].start();
										channelState[ 0 ] = 2;
										// The volume is only recorded, not applied.
										channelVolume[ 0 ] = volume;
										channelLoops[ 0 ] = loops;
										channelPriority[ 0 ] = priority;
										channelSound[ 0 ] = sound;
									}
								}
								break;
							case 2:
								closeChannel( 0 );
								break;
							case 1:
								prepareChannel( 0, command[ 1 ], command[ 2 ] );
								break;
							default:
								break;
						}
					}
					catch( Exception exception ) {}
					dequeueCommand( 0, command );
				}
			}
		}
		processing = false;
	}

	protected static boolean isPlaying(int channel){
		if(!enabled) return false;
		// Only channel 0 exists; no Player counts as not playing.
		if(channel > 0 || channelPlayers[channel] == null ) return false;
		return channelPlayers[ channel ].getState() == Player.STARTED;
	}

	// Stops the channel's player and closes it unless it is a cached one
	private static void closeChannel( int channel ) throws MediaException {
		if( !enabled ) return;
		if( channelPlayers[ channel ] != null ) {
			channelPlayers[ channel ].stop();
			int sound = channelSound[ channel ];
			// Only Players that are not cached are closed; cached ones stay usable by
			// prepareChannel.
			if( sound < 0 || cachedPlayers[ sound ] == null ) {
				channelPlayers[ channel ].close();
			}
			channelPlayers[ channel ] = null;
			System.gc();
		}
		// Reset even when no Player was set, leaving the channel empty with no sound.
		channelState[ channel ] = 0;
		channelSound[ channel ] = -1;
	}

	private static void stopAll() {
		for( int channel=0; channel <= 0; channel++)
			pauseSound( 0 );
		if( Screen.paused )
			processCommands();
	}

	static void resetAll() {
		// Exceptions are swallowed so callers need no handler.
		try {
			stopAll();
			if(Screen.paused)
				processCommands();
		} catch( Exception exception ) {}
	}

}
