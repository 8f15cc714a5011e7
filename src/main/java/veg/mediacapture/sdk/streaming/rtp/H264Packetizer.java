/*
 * Reads length-prefixed H.264 NAL units from the inherited input stream on a background thread,
 * after skipping bytes up to the mdat marker. Each NAL unit is sent over RTP through super.send,
 * either whole or split into FU-A fragments. Each one is also copied, behind a start code, into a
 * VideoFrame that is queued in stat_list_frames. send_ready_frames later stamps the queued frames
 * with evenly spaced 90 kHz timestamps and hands them to the media callback or the mp4 muxers.
 * start() resets this state and launches the thread, pause() waits for the queue to drain, and
 * stop() closes the stream to end the thread.
 */
package veg.mediacapture.sdk.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * 
 * RFC 3984.
 *   
 * H.264 streaming over RTP.
 * 
 * Must be fed with an InputStream containing H.264 NAL units preceded by their length (4 bytes).
 * The stream must start with mpeg4 or 3gpp header, it will be skipped.
 *   
 */
public class H264Packetizer extends AbstractPacketizer implements Runnable {
	public final static int LOG_LEVEL = 2;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO_264 = 2;
	public static final int MEDIA_TYPE_VIDEO_MP4 = 3;

	public static final String TAG = "H264Packetizer";

	static MLog Log = new MLog(TAG,LOG_LEVEL);

	private Thread t = null;
	private int naluLength = 0;
	private long delay = 0L;
	private Statistics stats = new Statistics();
	private int frame_num = 0;
	/**
	 * Upper bound on one packet including the 12 bytes counted before the payload, so an FU-A
	 * fragment carries at most 1400 - 12 - 2 = 1386 NAL bytes.
	 */
	private static final int MAXPACKETSIZE = 1400;
	private RandomAccessFile fdump_mp4 = null;
	private RandomAccessFile fdump_264 = null;
	/**
	 * Set once the SPS/PPS from mconfig have gone out; reset only by start(), so they are emitted
	 * once per start.
	 */
	boolean is_sps_pps_sent = false;
	
	
	MPEG2TSWriter mpegts=null;
	long mstart_time = 0;
	long time_start_gc = 0;
	/**
	 * Presentation time of the next flushed frame, in 90 kHz ticks; zero means no frame has been
	 * read since start().
	 */
	long mpts = 0;
	int frames_in_sec = 0;
	long time_statis = 0;
	long tot_duration = 0;
	boolean is_data_ready = false;
	/**
	 * Set after a resync scan; from then on every NAL unit header is validated again until the
	 * next start().
	 */
	boolean is_check_required = false;
	/**
	 * Frames read while playing that await timestamping in send_ready_frames; cleared after each
	 * flush.
	 */
	ArrayList<VideoFrame> stat_list_frames=new ArrayList<VideoFrame>();
	int stat_max_frames_in_list = 30;
	long stat_start_time =0;
	long stat_start_time0 =0;

	long stat_buf_limit = 1000;

	public H264Packetizer() throws IOException {
		super();
	}


	/**
	 * Resets counters and sets state to play (2); a thread is created only if none is running, so
	 * a second start() without stop() keeps the existing one.
	 */
	public void start(long ms_start_time) throws IOException {

		is_sps_pps_sent = false;
		mpts = 0;
		mstart_time = ms_start_time;
		frame_num = 0;
		frames_in_sec = 0;
		 time_statis = ms_start_time;
		 tot_duration = 0;
		 stat_list_frames.clear();
		 stat_start_time = 0;
		 
		 
		 m_state = 2; // play
		 is_data_ready = false;
		 is_check_required = false;
		
		if(mpegts!=null) mpegts.start();
		
		
		if (t == null) {

			t = new Thread(this);
			
			t.start();
		
		}
	}

	public void stop() {
		Log.d("=>stop");
		
		try {
			// Closing the stream first makes a blocked read in fill() throw, which ends the run
			// loop.
			is.close();
		} catch (IOException e) {}
		
		t.interrupt();
		
		t = null;
		
		
		if(mpegts!=null) mpegts.stop();

		if(fdump_264!=null) {
			try {
				fdump_264.close();
			} catch (IOException e) {
				Log.e("Couldn't close fdump_264");
			}
			fdump_264 = null;
		}
		if(fdump_mp4!=null) {
			try {
				fdump_mp4.close();
			} catch (IOException e) {
				Log.e("Couldn't close fdump_mp4");
			}
			fdump_mp4 = null;
		}
	 	 m_state  = 0; // stopped
		Log.d("<=stop");
	}

	/**
	 * Switches to pause (1), then polls every 5 ms until the run loop has flushed the queue or the
	 * state becomes stopped; it logs about every 500 ms.
	 */
	public void pause()
	{
		Log.d("=>pause");
		 m_state = 1; // pause
		 int cnt=0;
		 while(m_state!=0 && stat_list_frames.size()!=0 )
		 {
			 try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 if((cnt % 100)==0)
			 {
				 Log.i("=pause m_state="+m_state+" frames="+stat_list_frames.size());
			 }
			 cnt++;

		 }
		 Log.d("<=pause");
	}

	public boolean is_data_ready()
	{
		return  is_data_ready;
	}

	public void run() {
		long sum_media = 10000, delta;

		// Skip all atoms preceding mdat atom
		while (true) {
			try {
				int type = is.read();
				if( type<0 )
					throw new IOException("End of stream");
				// Reads byte by byte until an 'm' is followed by "dat"; the payload that follows
				// is the length-prefixed NAL data.
				if( type==0x6d )
				{
					byte rb[]=new byte[4];
					is.read(rb, 0, 3);
					if(rb[0]==0x64 && rb[1]==0x61 && rb[2]==0x74)
					{
						break;
					}
				}
			} catch (IOException e) {
				Log.e("Couldn't skip mp4 header :/");
				return;
			}
		}
		try {

			while (!Thread.interrupted()) {

				long ms_now = SystemClock.elapsedRealtime();

				if(stat_list_frames.size()==0 && (stat_start_time == 0) )
				{
					stat_start_time = ms_now;
				}

				if(is_data_ready==false)
				{
					// Until the first frame arrives, the duration callback still fires every 500
					// ms while playing.
					if(SystemClock.elapsedRealtime() - time_statis > 500 && m_state == 2) {
						time_statis = SystemClock.elapsedRealtime();

						if(media_callback!=null)
							media_callback.OnUpdateDuration(time_statis - mstart_time, false);
		            }
				}

				send();

				delta = SystemClock.elapsedRealtime() - ms_now;

				sum_media += delta;

				if(sum_media > 5000 )
					sum_media = 0;

				// delay becomes the running average of send() times and is what advances the RTP
				// timestamp in send().
				stats.push(delta);

				delay = stats.average();
				// While paused, each pass flushes whatever is queued so pause() can return.
				if(m_state == 1)
				{
					send_ready_frames();
				}
			}

		} catch (IOException e) {}
		  catch (InterruptedException e) { e.printStackTrace(); }
			
		

		Log.d("H264 packetizer stopped !");
	}

	/**
	 * Reads a NAL unit in the FIFO and sends it. 
	 * If it is too big, we split it in FU-A units.
	 * @throws InterruptedException 
	 */
	private void send() throws IOException, InterruptedException {
		
		int sum = 1, len = 0;


		// Payload starts at offset 12; the four length bytes land in buffer[12..15].
		fill(12,4);

		byte []sc = new byte[]{0, 0, 0, 1};

		// Big-endian length, e.g. bytes 00 00 05 DC give 1500.
		naluLength = (buffer[15]&0xFF) | (buffer[14]&0xFF)<<8 | (buffer[13]&0xFF)<<16 | (buffer[12]&0xFF)<<24;

		int type = 0;


		// Validation runs before the first frame and after any resync; otherwise the length is
		// trusted.
		if(!(is_data_ready && is_check_required==false))
		{
			// before the first frame only an IDR slice is accepted
			int is_find = is_data_ready==false && is_check_required==false ? 1 : 0;

			byte b0 = buffer[12];
			byte b1 = buffer[13];

			fill(12,1);

			type = buffer[12] & 0x1f;

			// Accepts a length below 2^20 (first byte zero, high nibble of the second zero)
			// followed by an IDR header (type 5), or type 1 as well once data has started.
			if(!( ((b0==0) && ((b1&0xf0)==0))  &&  ((is_find!=0 && type==5) || (is_find==0 && (type==5 || type==1)) ))) {
				Log.i("=>send H264 finding H264 startcode");

				// Resyncs by scanning for a zero byte, then reading the next four bytes as a
				// candidate length plus header; before the first frame the header must be exactly
				// 0x65.
				while (m_state==2)
				{

					fill(12, 1);

					if(buffer[12]!=0)
						continue;

					fill(12 + 1, 4);

					if((buffer[13]&0xf0)!=0 || (is_find!=0 && (buffer[16]!=0x65)) || ((is_find==0) && (buffer[16]&0x1f)!=5 && (buffer[16]&0x1f)!=1))
						continue;

					type = buffer[16] & 0x1f;

					naluLength = (buffer[15]&0xFF) | (buffer[14]&0xFF)<<8 | (buffer[13]&0xFF)<<16 | (buffer[12]&0xFF)<<24;
					// Moves the found NAL header to offset 12 so the code below sees the same
					// layout as the normal path.
					buffer[12] = buffer[16];

					is_check_required = true;

					break;
				}
				Log.i("<=send H264 finding H264 startcode. type="+type+" naluLength="+naluLength);

				if(m_state!=2)
					return;
			}
		}

		is_data_ready = true;

		    
		// On the first frame the starting PTS is the time since start(). With AV sync on and more
		// than 1000 ms elapsed, 1000 ms are removed and frames are held 2 s. E.g. 1500 ms becomes
		// 500 ms, then 45000 ticks.
		if(mpts==0)
		{
			mpts = SystemClock.elapsedRealtime();

			stat_start_time = mpts;
			stat_start_time0 = mpts;

			mpts-=mstart_time;


			// With AV sync off, a zero frame minimum and 100 ms limit flush frames almost at once.
			if(mConfigMain!=null && mConfigMain.isUseAVSync()==false )
			{
				stat_buf_limit = 100; //immediate send
				stat_max_frames_in_list = 0;

				Log.w("v avsync off");
			}
			else if(mpts>1000)
			{
				mpts-=1000;
				stat_buf_limit = 2000;	//delay 2 more sec
			}

			int avail = is.available();
			Log.w("v delta PTS0="+mpts+" mbitrate="+mbitrate+" ms_buff="+0+" avail="+avail);

			mpts*=90;
		}



		// type is still zero only on the trusted path, where the NAL header byte has not been read
		// yet.
		if(type==0)
		{
			fill(12,1);
			type = buffer[12] & 0x1f;
		}

		// Without muxers, SPS and PPS go to the callback as one key frame with flags 4; with
		// muxers, each muxer gets them separately behind a start code.
		if(is_sps_pps_sent==false && this.mconfig!=null)
		{
			String configSPS = this.mconfig.getB64SPS();
			String configPPS = this.mconfig.getB64PPS();

			final byte[] sps = Base64.decode(configSPS, Base64.DEFAULT);
			final byte[] pps = Base64.decode(configPPS, Base64.DEFAULT);

			if( (mp4muxHRV == null) && (mp4muxLRV == null) )
			{
				VideoFrame frm = new VideoFrame();

				frm.framebuf = ByteBuffer.allocate(sc.length + sps.length + sc.length + pps.length);
				frm.framebuf.put(sc);
				frm.framebuf.put(sps);
				frm.framebuf.put(sc);
				frm.framebuf.put(pps);
				((Buffer) frm.framebuf).rewind();

				frm.flags = 4;
				frm.is_key = true;
				frm.frame_size = sps.length + sc.length + pps.length;
				frm.frame_num = 0;

				if(media_callback!=null)
					media_callback.OnMediaFrameVideo(frm);
			}

			if(mp4muxHRV!=null)
			{
				ByteBuffer bb = ByteBuffer.allocate(sps.length + sc.length);
				bb.put(sc);
				bb.put(sps);
				mp4muxHRV.putSPS(bb);
				bb = ByteBuffer.allocate(pps.length + sc.length);
				bb.put(sc);
				bb.put(pps);
				mp4muxHRV.putPPS(bb);
			}
			if(mp4muxLRV!=null)
			{
				ByteBuffer bb = ByteBuffer.allocate(sps.length + sc.length);
				bb.put(sc);
				bb.put(sps);
				mp4muxLRV.putSPS(bb);
				bb = ByteBuffer.allocate(pps.length + sc.length);
				bb.put(sc);
				bb.put(pps);
				mp4muxLRV.putPPS(bb);
			}

			is_sps_pps_sent = true;

			Log.w("v first ms="+(SystemClock.elapsedRealtime()-this.mstart_time) );


		}


		// ts grows by the averaged send time and is scaled by 90 for the 90 kHz RTP clock.
		ts = ts + delay;

		socket.updateTimestamp(ts*90);

		// Lengths outside 1..2 MiB are dropped with a 100 ms sleep, which also happens while the
		// stream is closing.
		if(naluLength > 0 && naluLength <= 1024*2048) {

			// Holds start code + full NAL unit; the header byte is copied before buffer[12] is
			// rewritten for FU-A.
			ByteBuffer framebuf = ByteBuffer.allocate(naluLength + sc.length);

			framebuf.put(sc);

			framebuf.put(buffer, 12, 1);

			// Small NAL unit => Single NAL unit 
			if (naluLength <= MAXPACKETSIZE - 12 - 2) {

				// Unit fits one packet (at most 1386 bytes): the rest is read right after the
				// header and sent with the marker set.
				fill(13, naluLength-1);

				framebuf.put(buffer, 13, naluLength-1);

				((Buffer) framebuf).rewind();

				 // Frames are queued only while playing; during pause they are still sent over
				 // RTP.
				 if(m_state==2) {
					 VideoFrame vf = new VideoFrame();

					 vf.framebuf = framebuf;
					 // Every type other than 1 (non-IDR slice) counts as key.
					 vf.is_key = type != 1;
					 vf.frame_size = naluLength;
					 vf.frame_num = frame_num;
					 frame_num++;
					 stat_list_frames.add(vf);
				}
				 
				// Sends the NAL unit        
				socket.markNextPacket();
				super.send(naluLength + 12);

			}
			// Large NAL unit => Split nal unit 
			else {

				// Set FU-A header
				buffer[13] = (byte) (buffer[12] & 0x1F);  // FU header type
				// FU header keeps the original type with the start bit; the indicator keeps NRI
				// with type 28.
				buffer[13] += 0x80; // Start bit 

				// Set FU-A indicator
				buffer[12] = (byte) ((buffer[12] & 0x60) & 0xFF); // FU indicator NRI
				buffer[12] += 28;

				// Starts at 1 because the original header byte is replaced by the FU bytes; e.g.
				// 3000 bytes go as 1386, 1386 and 227.
				for (sum = 1; sum < naluLength; sum += len) {

					int remsize = naluLength -sum  > MAXPACKETSIZE - (12 + 2) ? MAXPACKETSIZE - (12 + 2) : naluLength -sum;
					
					int length_ret = fill(14, remsize);
					if(length_ret<0) return;

					len = length_ret;


					// Last fragment gets the end bit and the RTP marker.
					if(sum + len >= naluLength) {
						// Set FU-A header
						buffer[13] += 0x40; // End bit
						socket.markNextPacket();
					}

					framebuf.put(buffer,14,len);

					 // Sends the NAL unit
					 super.send(len + 12 + 2);
					 // Clears the start bit so only the first fragment carries it.
					 buffer[13] = (byte) (buffer[13] & 0x7F);

				}

				 if( m_state==2)
				 {
					 ((Buffer) framebuf).rewind();

					 VideoFrame vf = new VideoFrame();

					 vf.framebuf = framebuf;
					 vf.is_key = type != 1;
					 vf.frame_size = naluLength;
					 vf.frame_num = frame_num;
					 frame_num++;
					 stat_list_frames.add(vf);
				}

			}  
		} else {
			Log.v("=send. invalid packet. it's possible closing. type="+type+" naluLength="+naluLength);
			Thread.sleep(100);
			return;
		}


		send_ready_frames();

		// GC on long circle
		if(time_start_gc==0)
			time_start_gc = SystemClock.elapsedRealtime();
		else {
			long time_curr = SystemClock.elapsedRealtime();

			// Forces garbage collection at most once every 30 s.
			if (time_curr - time_start_gc > 30 * 1000) {
				System.gc();
				time_start_gc = time_curr;
				Log.v("=== FORCE GC!!! ====");
			}
		}

		frames_in_sec++;
        if(SystemClock.elapsedRealtime() - time_statis > 500 && m_state == 2) {
			time_statis = SystemClock.elapsedRealtime();

			frames_in_sec=0;

			if(media_callback!=null)
				media_callback.OnUpdateDuration(time_statis - mstart_time, false);
        }
	}

	/**
	 * Flushes the queue when paused, or when it holds at least stat_max_frames_in_list frames and
	 * more than stat_buf_limit ms have passed since the last flush.
	 */
	private void send_ready_frames()
	{
		long ms_play = SystemClock.elapsedRealtime();

		long t_delta = ms_play - this.stat_start_time;

		// A backwards clock restarts the interval instead of producing negative durations.
		if(t_delta<0)
		{
			Log.e("send_ready_frames clock reverted t_delta="+t_delta);
			stat_start_time = ms_play;
			return;
		}

		if( m_state!=0 && stat_list_frames.size()>0 &&
			( m_state==1 || (stat_list_frames.size()>=this.stat_max_frames_in_list && (t_delta ) > stat_buf_limit) ) )
		{

			// Only a pause flush can reach here with zero elapsed time; using 1000 ms keeps mdura
			// positive.
			if (t_delta<=0)
			{
				Log.e("v t_delta<=0 ="+1000);
				t_delta = 1000;
			}

			// Spreads the elapsed time evenly; 30 frames over 1000 ms give 90000 / 30 = 3000 ticks
			// each.
			long mdura = t_delta * 90 / stat_list_frames.size();

			int sum_frames = 0;
			int sum_sbits_period = 0;
			int fcurr=0;
			for(VideoFrame vf : this.stat_list_frames)
			{
				fcurr++;
				if(vf==null)
					break;
				 vf.pts = mpts;
				 if( (mp4muxHRV == null) && (mp4muxLRV == null) ) {

					 ((Buffer) vf.framebuf).rewind();

					 // Callback frames carry PTS in milliseconds.
					 vf.pts /= 90;

					 if(media_callback!=null)
						 media_callback.OnMediaFrameVideo(vf);


				}

				 if(mp4muxHRV!=null)
				 {
					 // The high-resolution muxer gets its own copy of the frame data; the
					 // low-resolution muxer gets the original.
					 VideoFrame vf_hrv = new VideoFrame(vf);

					 vf_hrv.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
					 ((Buffer) vf.framebuf).rewind();
					 vf_hrv.framebuf.put(vf.framebuf);

					 // mark the last frame before pause
					 if(m_state==1 && fcurr==this.stat_list_frames.size())
						 vf_hrv.flags |= 2;

					 mp4muxHRV.putFrame(vf_hrv);
				 }
				 if(mp4muxLRV!=null)
				 {

					 ((Buffer) vf.framebuf).rewind();

					 // Flag 2 marks the last frame flushed on pause.
					 if(m_state==1 && fcurr==this.stat_list_frames.size())
						 vf.flags |= 2;

					 mp4muxLRV.putFrame(vf);
				}


				mpts += mdura;

				 sum_frames++;
				 sum_sbits_period+=vf.frame_size;
			}
			stat_list_frames.clear();
			stat_start_time = ms_play;

			Log.v("stat H264 max_f="+stat_max_frames_in_list+" stat_buf="+stat_buf_limit+
					" delta send tP="+MediaCapture.get_clip_str2(this.mpts/90/1000)+" tR="+MediaCapture.get_clip_str2((this.time_statis - this.mstart_time)/1000) +
					" f="+sum_frames+" sbits="+sum_sbits_period*8+" period="+t_delta+" fdur="+mdura);
		}

	}
	
	
	/**
	 * Blocks until exactly length bytes are stored at offset; end of stream throws, which stops
	 * the run loop.
	 */
	private int fill(int offset,int length) throws IOException {
		int sum = 0, len;

		while (sum<length) {
			len = is.read(buffer, offset+sum, length-sum);
			if (len<0) {
				throw new IOException("End of stream");
			}
			else sum+=len;
		}

		return  sum;
	}
	/**
	 * Builds a timestamped file name under the public Movies directory; unknown types or a missing
	 * directory yield null.
	 */
	private static File getOutputMediaFile(int type){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES ), "androidcamtrans");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			// A failed mkdirs is tolerated if the directory exists anyway.
			if (! mediaStorageDir.mkdirs()){
				if(!mediaStorageDir.isDirectory()) {
					Log.e("failed to create directory");
					return null;
				}
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO_264) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + "HRV.264");
		} else if(type == MEDIA_TYPE_VIDEO_MP4) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + "HRV.mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

}
