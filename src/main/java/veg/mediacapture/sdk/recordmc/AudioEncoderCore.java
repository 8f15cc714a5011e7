/*
 * Captures 16-bit PCM audio from an AudioRecord or from the shared audio source of MediaCapture,
 * and delivers it as AAC, G.711 or raw frames. start() checks the configuration and opens the
 * input. For AAC it also configures a MediaCodec. It then runs an encoder thread that either
 * queues PCM into the codec or converts it in software and passes it to a callback. For AAC a
 * second thread drains the codec output, adjusts timestamps and forwards frames to the internal
 * callback or to the registered VideoEncoderCore objects. stop() only clears the started flag,
 * while release() waits for both threads and then frees the codec and the input.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;

@SuppressWarnings("unused")
public class AudioEncoderCore {
	public static final String TAG = "AudioEncoderCore";
	public static final int LOG_LEVEL = 2;
	/**
	 * VERBOSE gates the per-frame logging in both threads; with it false only setup, errors and
	 * timestamp corrections are logged.
	 */
	MLog	Log			= new MLog(TAG, LOG_LEVEL);
	boolean VERBOSE		= false;

	private Context mContext = null;
	/**
	 * On API 21 and later with video capture on, every entry receives each AAC output frame. Every
	 * entry receives each output format change. release() empties the list.
	 */
	private ArrayList<VideoEncoderCore>	muxers = new ArrayList<>();
	private boolean is_started = false;					// thread Encoder is started
	/**
	 * Re-read from the config on each start(); when false, start() returns 0 without opening
	 * anything or starting threads.
	 */
	private boolean is_audio_enabled = true;

	public boolean IsStarted() { return is_started; }
	public void clearMuxers() { muxers.clear(); }
	public void addMuxer(VideoEncoderCore vcore) {
		Log.v("=addMuxer " + vcore);
		muxers.add(vcore);
	}
	public int getMuxerCount() { return muxers.size(); }
	// Audio Record and Audio Encode
	private AudioRecord mAudioRecord = null;
	private MediaCodec mMediaCodec = null;
	/**
	 * Config gives kbps; e.g. 128 becomes 128000 bits per second for KEY_BIT_RATE.
	 */
	private int mAudioBitrate;			// AAC Audio bitrate
	/**
	 * May be replaced by the audio share's rate, so the codec is configured with the rate actually
	 * delivered.
	 */
	private int mSamplingRate;			// AAC Audio sampling rate in HZ
	private int mChannels;				// AAC Audio Num channels (1=mono 2=stereo)
	private MediaCaptureConfig mConfig;
	private Thread mThreadEncoder = null;
	/**
	 * Each thread flag is set true before its thread starts and set false by that thread as it
	 * exits; release() polls these flags.
	 */
	private boolean mThEncoderStarted = false;
	private Thread mThreadMuxer = null;
	private boolean mThMuxerStarted = false;
	private InternalDataCallback mCallback_internal;
	private MediaCaptureCallback mCallback;
	/**
	 * Created only when audio share is on; audio_share_callback adds packets and the encoder
	 * thread polls them.
	 */
	ConcurrentLinkedQueue<AudioPacket> mAudioShare_queue_audio = null;
	MediaCaptureCallback	mAudioShare_callback = null;


	/*
        AUDIO Encoding
    */
	public static final int[] AUDIO_SAMPLING_RATES = {
			96000,  // 0
			88200,  // 1
			64000,  // 2
			48000,  // 3
			44100,  // 4
			32000,  // 5
			24000,  // 6
			22050,  // 7
			16000,  // 8
			12000,  // 9
			11025,  // 10
			8000,   // 11
			7350,   // 12
			-1,     // 13
			-1,     // 14
			-1      // 15
	};

	/**
	 * Names indexed by AAC object type number 0 to 4; index 2, LC, is the profile the codec is
	 * configured with.
	 */
	private static final String[] AUDIO_OBJECT_TYPES = {
			"NULL",                     		// 0
			"AAC Main",                 		// 1
			"AAC LC (Low Complexity)",  		// 2
			"AAC SSR (Scalable Sample Rate)",   // 3
			"AAC LTP (Long Term Prediction)"    // 4
	};

	/**
	 * Only stores its arguments; no input or codec is opened until start().
	 */
	public AudioEncoderCore(Context context, MediaCaptureConfig config,
							InternalDataCallback callback_int, MediaCaptureCallback callback)  {
		Log.v("=>AudioEncoderCore context=" + context);
		mContext = context;
		mConfig = config;
		mCallback_internal = callback_int;
		mCallback = callback;
	}

	/**
	 * Returns -2 if already started, -1 for a missing callback or an unsupported format, and 0 on
	 * success or when audio capture is disabled.
	 */
	public synchronized int start() {
		Log.d("Starting AudioEncoder status: " + IsStarted());
		if (IsStarted()) return -2;
		is_audio_enabled = mConfig.isCaptureAudio();
		if (!is_audio_enabled) {
			Log.v("<=start warn. is_audio_enabled==false");
			return 0;
		}
		Log.v("=>start");
		if (mCallback == null) {
			Log.v("<=start err. mCallback == null");
			return -1;
		}
		String afmt = mConfig.getAudioFormat();
		if (!afmt.equals("audio/g711-alaw") && !afmt.equals("audio/g711-mlaw") &&
				!afmt.equals("audio/mp4a-latm") && !afmt.equals("audio/raw")) {
			Log.e("<=start err. AudioFormat not supported. af=" + afmt);
			return -1;
		}
		// Set before the threads are created, because both loops run only while IsStarted() is
		// true.
		is_started = true;
		mAudioBitrate = mConfig.getAudioBitrate() * 1000;
		mSamplingRate = mConfig.getAudioSamplingRate();
		mChannels = mConfig.getAudioChannels();
		// When video is captured, AAC frames go to the VideoEncoderCore muxers on API 21 and
		// later; otherwise they go to the internal callback.
		boolean muxerToMP4 = mConfig.isCaptureVideo();
		final int audioSource = mConfig.getAudioSource();
		Log.v ("=start audioSource=" + audioSource + " mSamplingRate=" + mSamplingRate + " mChannels=" + mChannels + " AudioFormat=" + afmt);
		// Encoder setup
		int bufferSize = AudioRecord.getMinBufferSize(
				mSamplingRate,
				(mChannels == 2?
						AudioFormat.CHANNEL_IN_STEREO :
						AudioFormat.CHANNEL_IN_MONO),
				AudioFormat.ENCODING_PCM_16BIT) * 2;

		// AudioShare
		if (MediaCapture.isAudioShare()) {
			// Must exist before the share starts, since audio_share_callback adds to it on the
			// first delivered buffer.
			mAudioShare_queue_audio = new ConcurrentLinkedQueue<AudioPacket>();
			mAudioShare_callback = audio_share_callback;
			// For share source 171 the share dictates rate, channels and buffer size, overriding
			// the config values. Otherwise the share opens audioSource with the config values and
			// twice the AudioRecord minimum buffer, e.g. a 3840-byte minimum gives 7680.
			if (MediaCapture.getAudioShare_Source() == 171) {
				MediaCapture.startAudioShare(mAudioShare_callback);
				mSamplingRate = MediaCapture.getAudioShare_SampleRate();
				mChannels = MediaCapture.getAudioShare_Channels();
				bufferSize = MediaCapture.getAudioShare_BufferSize();
			}
			else {
				MediaCapture.startAudioShare(
						audioSource,
						mSamplingRate,
						(mChannels == 2?
								AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO),
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						mAudioShare_callback);
			}
		}
		else {
			// Uses the same rate, channel mask and doubled buffer as the share would; 16-bit
			// samples make two bytes per mono sample.
			mAudioRecord = new AudioRecord(audioSource,
					mSamplingRate,
					(mChannels == 2?
							AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO),
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
		}
		// Stays null for G.711 and raw, which makes the encoder thread convert or pass through in
		// software.
		mMediaCodec = null;
		if (afmt.equals("audio/mp4a-latm")) {
			try {
				mMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			} catch (IOException e) {
				e.printStackTrace();
			}
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannels);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSamplingRate);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// Max input size matches the read size, so one read fits one codec input buffer.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
			mMediaCodec.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
			// Codec input and output indices are positions in these arrays, so the arrays are
			// fetched only after the codec has started.
			mInBuffers = mMediaCodec.getInputBuffers();
			mOutBuffers = mMediaCodec.getOutputBuffers();
			mOutBufferInfo = new MediaCodec.BufferInfo();
		}
		// Only the direct path records here; the share was already started above.
		if (mAudioRecord != null) {
			mAudioRecord.startRecording();
		}
		mThEncoderStarted = true;
		// Copied to a final local so the anonymous thread can read it.
		final int threadBufferSize = bufferSize;
		mThreadEncoder = new Thread(new Runnable() {
			@Override
			public void run() {
				final String fmt = mConfig.getAudioFormat();
				Log.v("=>thread encoder" + " bufferSize=" + threadBufferSize +  " aformat=" + fmt);
				// bbuf is the read target on the software path; with a codec it is replaced by the
				// codec's current input buffer. ibuf_mute stays zero-filled as allocated, and
				// muting copies from it.
				ByteBuffer bbuf = ByteBuffer.allocateDirect(threadBufferSize);
				ByteBuffer obuf = ByteBuffer.allocateDirect(threadBufferSize);
				ByteBuffer ibuf_mute = ByteBuffer.allocateDirect(threadBufferSize);
				// Only alaw and mlaw get a converter; alaw then picks A-law over mu-law for each
				// sample.
				G711 g711 = (fmt.equals("audio/g711-alaw") || fmt.equals("audio/g711-mlaw")) ?
						new G711() : null;
				boolean alaw = fmt.equals("audio/g711-alaw");
				// -1 means no codec input buffer is held; an index survives loop passes until data
				// is queued into it, then is reset.
				int bufferIndex = -1;
				long last_apts = 0;
				long last_tm = 0;
				long pts = 0;
				int rdlen = 0;
				// When streaming or recording, software frames go to the internal callback as
				// MediaCodec-style frames; otherwise they go to the public callback.
				boolean sendDataMediaCodecFrame = (mConfig.isStreaming() || mConfig.isRecording());
				final int video_mode = mConfig.getVideoWidth();
				MediaCodec.BufferInfo binfo = new MediaCodec.BufferInfo();
				try {
					while (!Thread.interrupted() && IsStarted()) {
						if (mMediaCodec != null) {
							if (bufferIndex < 0) {
								// Waits up to 10000 microseconds for a free input buffer, then
								// sleeps another 10 ms before retrying.
								bufferIndex = mMediaCodec.dequeueInputBuffer(10000);
								if (bufferIndex < 0) {
									if (VERBOSE)
										Log.v("=enc sleep 1  bufferIndex=" + bufferIndex);
									Thread.sleep(10);
									continue;
								}
								mInBuffers[bufferIndex].clear();
								bbuf = mInBuffers[bufferIndex];
							}
						}
						// AudioRecord takes precedence over the share; a read fills at most
						// threadBufferSize bytes of bbuf.
						if (mAudioRecord != null) {
							// AudioRecord
							rdlen = mAudioRecord.read(bbuf, threadBufferSize);
						}
						else if (mAudioShare_callback != null) {
							// AudioShare
							AudioPacket apkt = mAudioShare_queue_audio.poll();
							// A packet's whole content, from position 0, becomes the frame length.
							if (apkt != null) {
								apkt.bb.rewind();
								rdlen = apkt.bb.remaining();
								if (mMediaCodec != null) {
									if (VERBOSE)
										Log.v("<=mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() + " len=" + rdlen + " pts=" + apkt.pts);
									// When muted, zeros of the packet's length are written instead
									// of its samples.
									if (mConfig.isAudioMute()) {
										ibuf_mute.rewind();
										ibuf_mute.limit(rdlen);
										bbuf.rewind();
										bbuf.put(ibuf_mute);
									}
									else {
										bbuf.rewind();
										bbuf.put(apkt.bb);
									}
									// Share packets carry their own timestamp, so this path skips
									// the local clock below.
									mMediaCodec.queueInputBuffer(bufferIndex, 0, rdlen, apkt.pts, 0);
									bufferIndex = -1;
									continue;
								}
								// Without a codec the packet is copied into bbuf and falls through
								// to the software conversion with rdlen set to its length.
								bbuf.rewind();
								bbuf.put(apkt.bb);
							}
							else {
								if (VERBOSE)
									Log.v("=enc sleep 2");
								// Empty queue: sleeps 10 ms and polls again.
								Thread.sleep(10);
								continue;
							}
						}
						// A read error (any negative result) is logged and the loop keeps reading.
						if (rdlen < 0) {
							// ERROR_INVALID_OPERATION -3
							// ERROR_BAD_VALUE	 			-2
							Log.e("An error occured with the AudioRecord API ! ret=" + rdlen);
						} else {
							// Overwrites the first rdlen bytes of bbuf with zeros, keeping frame
							// length and timing.
							if (mConfig.isAudioMute()) {
								ibuf_mute.rewind();
								ibuf_mute.limit(rdlen);
								bbuf.rewind();
								bbuf.put(ibuf_mute);
							}
							// if the clock did not advance, continue from the last pts by the elapsed time
							long apts = System.nanoTime() / 1000;
							long tm = SystemClock.elapsedRealtime() * 1000;
							// Example: with last_apts 5000000 and last_tm 9000000, a reading of
							// apts 4999000 and tm 9020000 gives apts 5020000.
							if (last_apts >= apts) {
								apts = tm - last_tm + last_apts;
								Log.e("audio last_apts=" + last_apts + " apts=" + apts);
							}
							last_apts = apts;
							last_tm = tm;
							pts = apts;
							if (VERBOSE)
								Log.v("audio raw size=" + rdlen + " bs: " + bbuf.capacity() + " apts=" + apts);
							if (mMediaCodec != null) {
								// Raw PCM goes to the codec; encoded output is picked up by the
								// muxer thread, not here.
								mMediaCodec.queueInputBuffer(bufferIndex, 0, rdlen, pts, 0);
								bufferIndex = -1;
								continue; // loop
							}
							// --- not MediaCodec encoder -----------------------------------------
							bbuf.rewind();
							obuf.rewind();
							if (g711 != null) {
								byte b;
								short s;
								int i;
								for (i = 0; i < rdlen / 2; i++) {
									// Samples are little-endian; bytes 0x34 then 0x12 give 0x1234.
									s = (short) (bbuf.get() & 0x00FF | (bbuf.get() << 8));
									if (alaw) {
										if (g711 != null) b = g711.linear2alaw(s);
										else b = 0;
									} else {
										if (g711 != null) b = g711.linear2ulaw(s);
										else b = 0;
									}
									obuf.put(b);
									if (VERBOSE) {
										if (i == 0) {
											String st = String.format("audio i=" + i + " int=%d short=%04x byte%d", s, s, b);
											Log.v(st);
										}
									}
								}
								// One output byte per two input bytes, e.g. 2048 PCM bytes give
								// 1024 G.711 bytes.
								rdlen = rdlen / 2;
							}
							else {
								// Raw format passes PCM bytes through unchanged.
								obuf.put(bbuf);
							}
							if (VERBOSE)
								Log.v("audio enc size=" + rdlen + " aformat: " + fmt + " apts=" + apts);
							// Rewound so consumers read from the start of the frame.
							obuf.rewind();
							if (VERBOSE) {
								String strBytes = String.format("%02x %02x %02x %02x %02x %02x %02x",
										obuf.get(0), obuf.get(1), obuf.get(2), obuf.get(3), obuf.get(4), obuf.get(5),
										obuf.get(6));
								Log.v("audio enc buffer " + strBytes);
							}
							if (sendDataMediaCodecFrame && mCallback_internal != null) {
								// Each software frame is described as a key frame at offset 0 with
								// rdlen bytes.
								binfo.set(0, rdlen, apts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
								mCallback_internal.OnMediaCodecFrame(1, video_mode, obuf, binfo);
							}
							else {
								// Format id 1 is passed with the byte count and microsecond
								// timestamp.
								mCallback.OnCaptureReceiveData(obuf, 1, rdlen, apts);
							}
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reached after the loop ends or after either caught exception, so release() can
				// stop waiting.
				mThEncoderStarted = false;
				Log.v("<=thread encoder");
			}
		});
		mThreadEncoder.start();
		// The drain thread exists only for AAC; the software formats deliver directly from the
		// encoder thread.
		if (mMediaCodec != null) {
			mThMuxerStarted = true;
			mThreadMuxer = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.v("=>thread audio enc muxer");
					long last_pts = -1;
					try {
						while (!Thread.interrupted() && IsStarted()) {
							// Waits up to 100 ms for an encoded frame or a status code.
							mOutIndex = mMediaCodec.dequeueOutputBuffer(mOutBufferInfo, 100000);
							if (mOutIndex >= 0) {
								if (VERBOSE) {
									Log.d("audio enc i: " + mOutIndex +
											" pts: " + (mOutBufferInfo.presentationTimeUs / 1000) +
											" size: " + mOutBufferInfo.size);
								}
								mOutBuffer = mOutBuffers[mOutIndex];
								mOutBuffer.position(0);
								// keep output pts increasing
								if (last_pts ==  -1) last_pts = mOutBufferInfo.presentationTimeUs;
								// Timestamps within 1000 µs of the last one become last plus
								// 10000. Example: last 1000000 and new 1000500 give 1010000. On
								// the first frame last_pts equals its own pts, so that frame is
								// moved 10000 µs later.
								if (mOutBufferInfo.presentationTimeUs <= last_pts + 1000) {
									mOutBufferInfo.presentationTimeUs = last_pts + 10000;
									if (VERBOSE) {
										Log.w("correction of audio pts. audio enc i: " + mOutIndex +
												" pts: " + (mOutBufferInfo.presentationTimeUs / 1000) +
												" size: " + mOutBufferInfo.size);
									}
								}
								last_pts = mOutBufferInfo.presentationTimeUs;
								// Below API 21 the muxers are never used and every frame goes to
								// the internal callback.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									// for API >= 21
									if (!muxerToMP4) {
										// send to Streaming
										mOutBuffer.position(mOutBufferInfo.offset);
										mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);
										if (mCallback_internal != null) {
											mCallback_internal.OnMediaCodecFrame(
													1,
													mConfig.getVideoWidth(),
													mOutBuffer, mOutBufferInfo);
										}
									} else {
										// VideoEncoderCore
										for (VideoEncoderCore vcore : muxers) {
											// Each muxer gets the same buffer at position 0;
											// offset and size come from the info.
											vcore.putAudioFrame(mOutBuffer, mOutBufferInfo);
										}
									}
								} else {
									// for API < 21
									if (mCallback_internal != null) {
										mOutBuffer.position(mOutBufferInfo.offset);
										mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);
										mCallback_internal.OnMediaCodecFrame(
												1,
												mConfig.getVideoWidth(),
												mOutBuffer, mOutBufferInfo);
									}
								}
								// The buffer returns to the codec after all consumers have
								// returned, so any data they need later must be copied first.
								mMediaCodec.releaseOutputBuffer(mOutIndex, false);
							} else if (mOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								// Replaces the output array; older indices into the previous array
								// are no longer valid.
								mOutBuffers = mMediaCodec.getOutputBuffers();
							} else if (mOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
								// Subsequent data will conform to new format.
								mOutMediaFormat = mMediaCodec.getOutputFormat();
								Log.i("audio enc. format=" + mOutMediaFormat.toString());
								// Every registered muxer receives the format, whatever the API
								// level or muxerToMP4.
								for (VideoEncoderCore vcore : muxers) {
									vcore.putAudioFormat(mOutMediaFormat);
								}
							} else if (mOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
								if (VERBOSE) Log.e("audio enc. No buffer available...");
								try {
									// Sleeps a further 50 ms on top of the dequeue timeout before
									// polling again.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Log.e("Message: " + mOutIndex);
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					catch (RuntimeException e) {
						e.printStackTrace();
					}
					// Cleared on normal exit and after a caught RuntimeException; release() waits
					// for it.
					mThMuxerStarted = false;
					Log.v("<=thread audio enc muxer");
				}
			});
			mThreadMuxer.start();
		}
		Log.v("<=start");
		return 0;
	}

	/**
	 * Only clears the flag; the threads leave on their next loop check, and the codec and input
	 * stay open until release().
	 */
	public int stop() {
		is_started = false;
		Log.v("<=stop");
		return 0;
	}

	/**
	 * Returns -1 if neither AudioRecord nor audio share was opened. The codec is stopped and
	 * released only after both threads have exited, so no thread touches a stopped codec.
	 */
	public synchronized int release() {
		Log.v("=>release");
		if (mAudioRecord == null &&
				mAudioShare_callback == null) {
			Log.v("<=release 0");
			return -1;
		}
		is_started = false;
		if (mThreadEncoder != null) {
			// Interrupting wakes the threads from their sleeps; the muxer thread is awaited first,
			// then the encoder thread.
			mThreadEncoder.interrupt();
			if (mThreadMuxer != null) {
				mThreadMuxer.interrupt();
				// Polls every 100 ms with no timeout.
				while (mThMuxerStarted) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.v("=release mThMuxer stopped");
			}
			while (mThEncoderStarted) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Log.v("=release mThEncoder stopped");
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
		}
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
		if (mAudioShare_callback != null) {
			// Stopped with the same callback object it was started with.
			MediaCapture.stopAudioShare(mAudioShare_callback);
			mAudioShare_callback = null;
		}
		// Muxers must be added again before the next start.
		clearMuxers();
		Log.v("<=release");
		return 0;
	}

	/**
	 * Set by start() for AAC and used by the drain thread; mOutBuffers is replaced when the codec
	 * reports changed buffers.
	 */
	private ByteBuffer[] mInBuffers = null;
	private MediaCodec.BufferInfo mOutBufferInfo = null;
	private ByteBuffer[] mOutBuffers = null;
	private ByteBuffer mOutBuffer = null;
	private int mOutIndex = -1;
	private MediaFormat mOutMediaFormat = null;


	/**
	 * Receives buffers from the audio share and queues copies for the encoder thread.
	 */
	MediaCaptureCallback audio_share_callback = new MediaCaptureCallback() {
		@Override
		public int OnCaptureReceiveData(ByteBuffer buf, int fmt, int datalen, long timestamp) {
			AudioPacket apkt;
			// A size of 10 still passes, so up to 11 packets are held; later buffers are dropped
			// while 0 is still returned.
			if (mAudioShare_queue_audio.size() > 10) {
				Log.v("=>mAudioShare_queue_audio QUEUE FULL size=" + mAudioShare_queue_audio.size());
				return 0;
			}
			// Copies from position 0 to the limit; datalen is not used, and the length is taken
			// from the buffer.
			buf.rewind();
			apkt = new AudioPacket();
			int av_len = buf.remaining();
			// Each packet owns its own direct copy, so the caller may reuse buf after returning.
			apkt.bb = ByteBuffer.allocateDirect(av_len);
			apkt.bb.limit(av_len);
			apkt.bb.put(buf);
			apkt.pts = timestamp;
			mAudioShare_queue_audio.add(apkt);
			if (VERBOSE) {
				Log.v("=>mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() +
						" len=" + av_len + " pts=" + timestamp);
			}
			return 0;
		}
		@Override
		public int OnCaptureStatus(final int error) {
			return 0;
		}
	};



}
