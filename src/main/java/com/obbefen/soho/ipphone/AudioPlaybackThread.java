/*
 * Plays 16-bit mono PCM through a streaming AudioTrack on its own thread at audio priority. Call
 * doInit before start(), because run() plays the track it creates, and before doWrite, which adds
 * to the queue it creates. doWrite copies each buffer into the shared Vector and interrupts the
 * thread. The run loop then wakes, writes every queued buffer in order and waits again. doQuit
 * sets the stop flag, wakes and joins the thread, then releases the track and drops the queue.
 */
package com.obbefen.soho.ipphone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.util.Vector;

/**
 * 音频播放线程
 * 
 */
public class AudioPlaybackThread extends Thread {

	final String TAG = "AudioPlaybackThread";

	int m_out_buf_size; // 输出缓冲区大小(字节数)

	short[] m_out_buffer;

	int sampleRate = 8000;

	AudioTrack m_out_trk;

	boolean playbackOpened = false;

	Vector<short[]> queue;// 待播放的音频数据
	Boolean isstop;
	
	public AudioPlaybackThread(){

	}
	/**
	 * Returns at once unless doInit opened playback, so only the first call after doInit tears
	 * anything down.
	 */
	public void doQuit() {
		Log.d(TAG, "doQuit()---Enter");
		if (!playbackOpened) return;
		playbackOpened = false;
		isstop=true;//结束线程
		this.interrupt();
		// The loop drains what is queued and ends before its track and queue go.
		try {
			join();
		} catch (InterruptedException e) {
		}
		Log.d(TAG, "doQuit()---stop thread");
		m_out_trk.flush();
		m_out_trk.stop();
		m_out_trk.release();
		m_out_trk = null;
		queue.clear();
		queue = null ;
		Log.d(TAG, "doQuit()---Leave");

	}

	@SuppressWarnings("deprecation")
	public void doInit(int playbackSampleRate) {
		Log.d(TAG, "doInit()---Enter");

		if (playbackOpened) return;
		sampleRate=playbackSampleRate;
		m_out_buf_size = AudioTrack.getMinBufferSize(playbackSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "m_out_buf_size=" + Integer.toString(m_out_buf_size));
		int stream_type;
		// Brand "Samsung" on any device, or "samsung" on a GT-I9000 device, plays on the music
		// stream. Every other device uses the voice-call stream.
		if(Build.BRAND.equals("Samsung") || (Build.BRAND.equals("samsung") && Build.DEVICE.startsWith("GT-I9000")) ){
			stream_type = AudioManager.STREAM_MUSIC;
			Log.d(TAG, "new AudioTrack(STREAM_MUSIC");
		}
		else{
			stream_type = AudioManager.STREAM_VOICE_CALL;
			Log.d(TAG, "new AudioTrack(STREAM_VOICE_CALL");
		}
		Log.d(TAG, Build.DEVICE);

		m_out_trk = new AudioTrack(stream_type, sampleRate, AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size, AudioTrack.MODE_STREAM);
		isstop=false;
		Log.d(TAG, "doInit()---new");
		playbackOpened = true;
		queue = new Vector<short[]>();
		Log.d(TAG, "doInit()---Leave");
	}

	/**
	 * The first shortsInBuffer samples are copied, so the caller may reuse its array straight
	 * away. A count larger than the array makes arraycopy throw.
	 */
	void doWrite(short[] audioPlayBackBuffer, int shortsInBuffer){
		short[] b = new short[shortsInBuffer];
		System.arraycopy(audioPlayBackBuffer, 0, b, 0, shortsInBuffer);
		queue.add(b);
		this.interrupt();
	}
	
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        m_out_trk.play();
        while( isstop== false) {
			// 阻塞等待, 直到 doWrite/doQuit 中断
			try {
				// A thread joining itself waits for its own end, so only an interrupt frees it. An
				// interrupt that arrives while buffers are being written leaves the flag set, and
				// this join() then returns at once.
				join();
			}
			catch (InterruptedException e) {

			}
			if(playbackOpened == true && m_out_trk!=null){
				// 播放
				while(queue.size()>0){
					short[] s=queue.get(0);
					m_out_trk.write(s, 0, s.length);
					queue.remove(0);
				}
			}
		}
		Log.d(TAG, "after run()");
	}

}
