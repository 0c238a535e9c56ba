/*
 * Plays a local file, a content URI or a stream by pulling samples with MediaExtractor, decoding
 * them with MediaCodec on a background thread at urgent audio priority, and writing 16-bit PCM
 * into an AudioTrack. start chooses one of two loops: runDecoder batches decoder output straight
 * into the AudioTrack, while runOverlap feeds decoded samples into native overlap functions and
 * writes whatever they return, so ovStartNewTrack can hand it the next track without ending the
 * thread. Both loops run each batch through the same chain: native fast play, mono downmix,
 * enhancer and sleep timer fade, then the Java stop fade-out and start fade-in. Silent buffers
 * near the start and end of a track can be dropped first. Progress goes back through the
 * completion listener, which must be set before start because the decode thread calls it without a
 * null check.
 */
package com.obtedex.onebyone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

// OBO's Player class based on the MediaCodec API. Supports internal overlapped replay of two
// tracks, DSP functions with JNI connected C code, a full stop fade and removal of silence at
// the start and end of a track. Also implements getting the format infos of the track.

@TargetApi(16)
public class OboPlayer {

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioTrack audiotrack;
    private ByteBuffer [] codecInBufs;
    private ByteBuffer [] codecOutBufs;
    /**
     * Time stamp of the last sample read from the extractor, not of the audio being heard; it
     * drives getPosMS, the gap-kill windows and the fade-out stop timing.
     */
    private long presentationTimeUS;
    /**
     * Track duration from KEY_DURATION, or 0 when the format has none.
     */
    private long lengthUS;
    /**
     * Set once an audible sample appears in the start window, so leading silence is trimmed only
     * until the first non-silent buffer.
     */
    private boolean gapkillOnStartDone;
    /**
     * killGap only looks for silence in the first 3 s and the last 5 s of a track; a buffer counts
     * as silent when no sample exceeds 128 in absolute value.
     */
    private final int gapkillBegUS = 3000000;
    private final int gapkillEndUS = 5000000;
    private final int gapkillLevel = 128;
    /**
     * Fixed-point scale for sleeptimerFadeFactor, so 10000 means full volume and 0 means silence.
     */
    private final int INTCOEF = 10000;
    // dsp enhancer
    private String enhSettings;
    private String src_filename;
    /**
     * Start position passed to start; decoderInit seeks to it only when it is above 100 ms and
     * below the duration.
     */
    private int src_posMS;
    private String mime = null;
    // used for stopping dsp fade out
    private int atBufSizeMS;
    private int fadeTimeMS = 1000;
    /**
     * 0 while the stop fade has not reached silence, then the position in ms where silence began,
     * then -1 once completion has been reported.
     */
    private int fadeBeginMS;
    /**
     * Gain for the stop fade, falling from 1 to 0; while it stays at 0 every output sample is
     * muted.
     */
    private double fadeFactor;
    /**
     * Gain for the start fade, set to 0 by start when playback begins at a position and rising to
     * 1; at 1 the fade-in step is skipped.
     */
    private double fadeInFactor;
    private boolean fadeStop;
    // values for the sleeptimer fade, set as int factors with values from 0 to 10000
    private int sleeptimerFadeSec;
    private int sleeptimerCountdownSec;
    private int sleeptimerFadeFactor;
    // for player setting choices
    private boolean dspEnable = false;
    /**
     * Passed unchanged to native dspFastPlay; 0 disables it, and streams never use it.
     */
    private int fastPlay = 0;
    /**
     * 0 plays through runDecoder; 1 to 5 pick one of the parameter sets given to overlapInitExit
     * in runOverlap.
     */
    private int overlap = 0;
    private boolean gapKill = false;
    private boolean mono50 = false;
    // for the threads
    private Thread decodeThread;
    /**
     * mStop ends either decode loop at its next pass; mEnd marks that the input has ended or is
     * being replaced.
     */
    private boolean mStop;
    private boolean mEnd;
    // state of the decode thread and its listener
    private int threadInitState;
    private completionListener listener = null;
    private Context context;       // for content:// sources
    private int osVersion;         // selects the codec buffer access
    /**
     * Set when the next overlap track has a different sample rate or channel count, so the loop
     * ends and reports code 11 instead of 30.
     */
    private boolean restartWithNewParams;

    /**
     * Receives integer codes from the decode threads: 20 init succeeded, 30 init failed or the
     * stop fade finished, 1 and 10 end of input, 11 restart needed for a new format.
     */
    public interface completionListener {
        void completed(int arg);
    }

    public OboPlayer() {
        osVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Creates and starts a streaming AudioTrack for the current format. With outFormatChanged it
     * first reads channels and rate from the decoder output format, keeping the old values when a
     * key is absent. The byte size is samplerate*channels, which is half a second of 16-bit audio.
     * For example, 44100 Hz stereo gives 88200 bytes and atBufSizeMS 500, 1000 in overlap mode and
     * 2000 for streams. Returns false on any construction error so the caller can end its loop.
     * The enhancer is re-initialised because it depends on rate and channels.
     */
    private boolean audiotrackInit(boolean outFormatChanged) {
        if (outFormatChanged) {
            MediaFormat outFormat = codec.getOutputFormat();
            try {
                channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {}
            try {
                samplerate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {}
        }
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        // audiotrack buffer size in bytes
        int bufSize = samplerate * channels;
        if (overlapRunning) {
            bufSize = bufSize * 2;
        } else {
            if (isStream) {
                bufSize = bufSize * 4;
            }
        }
        // Bytes divided by rate, channels and 2 bytes per sample gives ms, e.g.
        // 88200*1000/44100/2/2 = 500.
        atBufSizeMS = bufSize * 1000 / samplerate / channels / 2;
        try {
            audiotrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    samplerate,
                    channelConfig,
                    pcmEnc,
                    bufSize,
                    AudioTrack.MODE_STREAM);
            audiotrack.play();
        } catch (Exception e) {
            return false;
        }
        if (dspEnable) { initEnhancer(); }
        return true;
    }

    /**
     * Opens src_filename, by URI through the stored Context for content sources, picks the first
     * audio track and starts a decoder for it, filling samplerate, channels and lengthUS. Each
     * failure path releases what was opened and returns false. Afterwards it seeks to src_posMS
     * and rebuilds decDataString. ovStartNewTrack also calls it from the caller's thread while the
     * overlap loop is running.
     */
    private boolean decoderInit() {
        extractor = new MediaExtractor();
        MediaFormat format = null;
        lengthUS = 0;
        int tracks;
        try {
            if (isContent) {
                Uri uri = Uri.parse(src_filename);
                extractor.setDataSource(context, uri, null);
            } else {
                extractor.setDataSource(src_filename);
            }
            tracks = extractor.getTrackCount();
        }
        catch(Exception e) {
            if (extractor != null) { extractor.release(); }
            return false;
        }
        // fetch the first audio track
        int i;
        // Breaking out leaves i at the audio track's index, which selectTrack uses below.
        for (i = 0; i < tracks; i++) {
            mime = "";
            try {
                format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
            } catch (Exception e) {}
            if (mime.startsWith("audio/")) {
                try {
                    samplerate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } catch (Exception e) {}
                try {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } catch (Exception e) {}
                try {
                    lengthUS = format.getLong(MediaFormat.KEY_DURATION);
                } catch (Exception e) {}
                break;
            }
        }
        // If no audio track exists, mime holds the last track's type and fails the prefix test;
        // rates below 8000 Hz are rejected too.
        if (format == null || !mime.startsWith("audio/") || samplerate < 8000) {
            extractor.release();
            return false;
        }
        // aac in overlap mode: assume stereo and double the low sample rates
        if (mime.equals("audio/mp4a-latm") && overlapRunning) {
            // A rate below 32000 is doubled, e.g. 22050 becomes 44100, and the channel count is
            // forced to 2.
            if (samplerate < 32000) { samplerate *= 2; }
            channels = 2;
        }
        try {
            codec = MediaCodec.createDecoderByType(mime);
            if(codec == null) {
                extractor.release();
                return false;
            }
            // No surface is given, so decoded PCM arrives in the codec's output buffers.
            codec.configure(format, null, null, 0);
            codec.start();
            // These arrays are only read when osVersion is below 21; newer versions fetch each
            // buffer by index.
            codecInBufs = codec.getInputBuffers();
            codecOutBufs = codec.getOutputBuffers();
        }
        catch(Exception e) {
            if (extractor != null) { extractor.release(); }
            if (codec != null) { codec.release(); }
            return false;
        }
        extractor.selectTrack(i);

        if (src_posMS > 100 && src_posMS < lengthUS / 1000) {
            // short delay before seeking on old OS versions
            try {
                if (osVersion <= 17) {
                    // On API 17 and lower the thread sleeps one ms per 6 s of seek distance,
                    // capped at 1000 ms; seeking to 120000 ms waits 20 ms.
                    int wait = src_posMS / 6000;
                    if (wait > 1000) { wait = 1000; }
                    Thread.sleep(wait);
                }
            } catch (InterruptedException ie) {}
            extractor.seekTo(src_posMS * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        decDataString.setLength(0);
        // substring(6) drops the "audio/" prefix and the rate is shown in whole kHz, so audio/mpeg
        // at 44100 Hz stereo gives " (mpeg/44/2)".
        decDataString.append( " (" + mime.substring(6) + "/" + samplerate/1000
                + "/" + channels + ")" );
        return true;
    }

    // fills the decoded data into the audiotrack
    private final Runnable runDecoder = new Runnable() {
        // Each pass feeds at most one input buffer and fetches at most one output buffer, both
        // with 1 ms timeouts. Decoded bytes are gathered in toAtBytes until about toAtSize and
        // then pass through the DSP chain as one batch before the blocking AudioTrack write.
        @SuppressLint("NewApi")
        public void run() {
            byte[] decInBytes;
            byte[] toAtBytes;
            // Batch size in bytes; it becomes 32768 once the track has more than one channel.
            int toAtSize = 16384;
            decInBytes = new byte[200000];
            toAtBytes = new byte[decInBytes.length];
            int fill = 0;

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The AudioTrack is created lazily, either on the first format change or on the first
            // pass, so it matches the decoder's real output.
            audiotrack = null;
            // Init failure sets -1 and reports 30 before returning, so start stops waiting.
            if ( !decoderInit()) {
                threadInitState = -1;
                listener.completed(30);
                return;
            } else {
                threadInitState = 1;
                listener.completed(20);
            }

            while (!mStop) {
                int decInIndex;
                try {
                    decInIndex = codec.dequeueInputBuffer(1000);
                } catch (Exception ie) {
                    break;
                }
                if (decInIndex >= 0) {
                    ByteBuffer buf;
                    if (osVersion >= 21) {
                        buf = codec.getInputBuffer(decInIndex);
                    } else {
                        buf = codecInBufs[decInIndex];
                    }
                    // A negative size means the extractor has no more samples; the empty buffer
                    // queued then carries the end-of-stream flag.
                    int canRead = extractor.readSampleData(buf, 0);
                    try {
                        presentationTimeUS = extractor.getSampleTime();
                        if (canRead >= 0) {
                            codec.queueInputBuffer(decInIndex, 0, canRead, presentationTimeUS, 0);
                            extractor.advance();
                        } else {
                            // EOF is indicated by a negative sample size
                            codec.queueInputBuffer(decInIndex, 0, 0, presentationTimeUS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    } catch (Exception ie) {
                        break;
                    }
                }

                // Reset so a pass that gets no output buffer contributes 0 bytes instead of
                // re-adding the previous buffer.
                info.size = 0;
                info.flags = 0;

                int decOutIndex = codec.dequeueOutputBuffer(info, 1000);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                    mEnd = true;
                }
                // Only matters below API 21, where the cached array is indexed.
                if (decOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutBufs = codec.getOutputBuffers();
                }
                // recreate the audiotrack with the new output format
                if (decOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The old track is released before audiotrackInit replaces it, because the
                    // rate or channel count may have changed.
                    if (audiotrack != null) {
                        try {
                            audiotrack.pause();
                            audiotrack.stop();
                            audiotrack.release();
                        } catch (Exception e) {}
                    }
                    if (!audiotrackInit(true)) {
                        mEnd = true;
                        break;
                    }
                    if (channels > 1) { toAtSize = 32768; }
                }
                if (audiotrack == null) {
                    if (!audiotrackInit(false)) {
                        mEnd = true;
                        break;
                    } else {
                        if (channels > 1) { toAtSize = 32768; }
                    }
                }

                if (decOutIndex >= 0) {
                    ByteBuffer codecOutBuf;
                    if (osVersion >= 21) {
                        codecOutBuf = codec.getOutputBuffer(decOutIndex);
                    } else {
                        codecOutBuf = codecOutBufs[decOutIndex];
                    }
                    // Output larger than the 200000-byte work array is truncated to fit.
                    if (info.size > decInBytes.length) { info.size = decInBytes.length; }
                    codecOutBuf.get(decInBytes, 0, info.size);
                    // The data must be copied out before releaseOutputBuffer hands the buffer back
                    // to the codec.
                    codecOutBuf.clear();
                    codec.releaseOutputBuffer(decOutIndex, false);
                    if (gapKill && info.size > 0) {
                        ByteBuffer buf = ByteBuffer.wrap(decInBytes).order(ByteOrder.LITTLE_ENDIAN);
                        // A silent buffer is skipped, except once input has ended, so the last
                        // pass still reaches the flush below.
                        if (killGap(buf, info.size / 2) && !mEnd) { continue; }
                    }
                }

                // buffering the data for the audiotrack
                if ((fill + info.size < toAtSize) && (info.size > 0)) {
                    // Small buffers only accumulate; with 4608-byte mono outputs, three fill 13824
                    // bytes and the fourth (18432 ≥ 16384) triggers the write of those 13824
                    // before it is copied in.
                    System.arraycopy(decInBytes, 0, toAtBytes, fill, info.size);
                    fill += info.size;
                    continue;
                } else {
                    // new data is bigger than the batch and nothing is pending: copy only the new
                    // decOut data. A pending batch is written first and the new data follows it.
                    if (info.size > toAtSize && fill == 0) {
                        // A single buffer larger than a batch with nothing pending becomes the
                        // batch itself, and info.size is zeroed so it is not copied again after
                        // the write.
                        System.arraycopy(decInBytes, 0, toAtBytes, 0, info.size);
                        fill = info.size;
                        info.size = 0;
                    }
                    // copy the data to the audiotrack if buffer is filled at least partially
                    if (fill > 0) {
                        // The native call returns a new sample count, converted back to bytes; all
                        // DSP calls count 16-bit values across all channels, so bytes divided by
                        // 2.
                        if (fastPlay > 0 && !isStream) {
                            fill = dspFastPlay(toAtBytes, fill / 2, fastPlay) * 2;
                        }
                        // downmix stereo to mono
                        if (mono50 && channels == 2) { dspMonoMix(toAtBytes, fill / 2); }
                        if (dspEnable) { dspEnhance(toAtBytes, fill / 2); }
                        // The timer fade applies only while the countdown is below the fade length
                        // set by sleeptimerData.
                        if (sleeptimerCountdownSec > 0 && sleeptimerCountdownSec < sleeptimerFadeSec) {
                            dspTimerFade(toAtBytes, fill / 2, sleeptimerFadeFactor);
                        }
                        // dsp fade out for stop
                        if (fadeStop) {
                            ByteBuffer buf = ByteBuffer.wrap(toAtBytes).order(ByteOrder.LITTLE_ENDIAN);
                            fadeOut(buf, fill / 2);
                        }
                        // dsp fade in after a start at a position
                        if (fadeInFactor < 1) {
                            ByteBuffer buf = ByteBuffer.wrap(toAtBytes).order(ByteOrder.LITTLE_ENDIAN);
                            fadeIn(buf, fill / 2);
                        }
                        // Write errors are ignored so that stop() releasing the track from another
                        // thread does not crash this loop.
                        if (fill > 0 && audiotrack != null) {
                            try {
                                audiotrack.write(toAtBytes, 0, fill);
                            } catch (Exception e) {}
                        }
                        // copy the decoder output to buffer
                        System.arraycopy(decInBytes, 0, toAtBytes, 0, info.size);
                        fill = info.size;
                        continue;
                    } else {
                        // Leaves the loop only when nothing is pending or new and the input has
                        // ended.
                        if (mEnd) { break; }
                    }
                }
            }

            // Decoder, extractor and AudioTrack are released on this thread, whatever ended the
            // loop.
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {}
            }
            if (extractor != null) { extractor.release(); }
            extractor = null;
            if (audiotrack != null) {
                try {
                    audiotrack.stop();
                    audiotrack.release();
                } catch (Exception e){}
            }
            audiotrack = null;
            // Code 1 is sent only when input ended, not when stop() set mStop.
            if (mEnd) { listener.completed(1); }
        }
    };

    /**
     * Native overlap interface; sample counts are 16-bit values across all channels and times are
     * in ms.
     */
    private native void overlapFadeOut(int fadeTimeMS);
    private native int overlapGetAudio(byte [] toAtBytes, int toAtSamples, int []overlapProcess);
    private native void overlapAddAudio(byte [] decOutBytes, int decSamples, int posMS, int lengthMS);
    private native int overlapCanAdd();
    private native void overlapNextTrack();
    private native int overlapInitExit(int op, int samplerate, int channels, int ovParam, int ov_algoType);
    /**
     * Set by start before runOverlap begins and cleared when it finishes; start and seekPosMS
     * branch on it.
     */
    public boolean overlapRunning = false;
    /**
     * Set by ovStartNewTrack after the next track's decoder is open and consumed at the top of the
     * overlap loop.
     */
    private boolean overlapNewTrack = false;
    public boolean overlapRunOut = false;
    /**
     * Filled by overlapGetAudio; index 0 is the playback position used by getPosMS and index 1 is
     * returned by getOvLenMS.
     */
    private int [] overlapTimes = new int[2];
    public StringBuffer decDataString = new StringBuffer();
    private boolean isStream;
    private boolean isContent;
    /**
     * Defaults until decoderInit or a decoder format change replaces them.
     */
    private int samplerate = 44100;
    private int channels = 2;
    private int pcmEnc = AudioFormat.ENCODING_PCM_16BIT;

    // fills the decoded data into the overlaplib and the audio from there into the audiotrack
    private final Runnable runOverlap = new Runnable() {
        // Decodes until at least ovBufSize new samples are in the native overlap buffer, or input
        // ends, then pulls up to decOutBufSize samples back out, processes them and writes them to
        // the AudioTrack. After input ends it keeps pulling until the native side returns nothing.
        // That lets a track opened by ovStartNewTrack join while the old one is still sounding.
        @SuppressLint("NewApi")
        public void run() {
            int decOutIndex = -1;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            if ( decoderInit()) {
                threadInitState = 1;
                listener.completed(20);
            } else {
                threadInitState = -1;
                listener.completed(30);
                return;
            }
            // Each overlap setting maps to one fixed pair of values for the native init; any other
            // value stops the thread at once.
            switch (overlap) {
                case 1:
                    overlapInitExit(1, samplerate, channels, 4, 6 );
                    break;
                case 2:
                    overlapInitExit(1, samplerate, channels, 4, 12 );
                    break;
                case 3:
                    overlapInitExit(1, samplerate, channels, 6, 25 );
                    break;
                case 4:
                    overlapInitExit(1, samplerate, channels, 10, 50 );
                    break;
                case 5:
                    overlapInitExit(1, samplerate, channels, 14, 50 );
                    break;
                default:
                    mStop = true;  // this should not occur
            }
            audiotrack = null;
            if ( !audiotrackInit(false) ) { mStop = true; }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.size = 0;
            byte[] decInBytes = new byte[200000];
            // With stereo, at least 40000 new samples are decoded before each pull of up to 12000
            // samples (24000 bytes).
            int ovBufSize = channels * 20000;
            int decOutBufSize = channels * 6000;
            int newDecOutSamples = 0;
            byte[] decOutBytes = new byte[decOutBufSize * 2];
            // The format at thread start, compared later with the format ovStartNewTrack loaded
            // for the next track.
            int prevSamplerate = samplerate;
            int prevChannels = channels;

            restartWithNewParams = false;
            while (!mStop) {
                if (overlapNewTrack) {
                    overlapNewTrack = false;
                    // Same format: the native side moves on to the next track and decoding resumes
                    // from the new extractor. Otherwise input stays ended and the thread ends with
                    // a restart request.
                    if (samplerate == prevSamplerate && channels == prevChannels) {
                        mEnd = false;
                        // give values to the next track in internal buffer for filling audio
                        overlapNextTrack();
                        info.size = 0;
                    } else {
                        // stop the thread, a new one is started for the new format
                        mEnd = true;
                        restartWithNewParams = true;
                    }
                }
                // A new buffer is fetched only after the previous one was consumed; a buffer the
                // native side had no room for stays held with info.size unchanged.
                if (info.size == 0 && !mEnd) {
                    int decInIndex;
                    int canRead = 0;
                    try {
                        decInIndex = codec.dequeueInputBuffer(1000);
                    } catch (Exception ie) {
                        break;
                    }
                    if (decInIndex >= 0) {
                        ByteBuffer buf;
                        if (osVersion >= 21) {
                            buf = codec.getInputBuffer(decInIndex);
                        } else {
                            buf = codecInBufs[decInIndex];
                        }
                        canRead = extractor.readSampleData(buf, 0);
                        try {
                            presentationTimeUS = extractor.getSampleTime();
                            if (canRead >= 0) {
                                codec.queueInputBuffer(decInIndex, 0, canRead, presentationTimeUS, 0);
                            } else {
                                codec.queueInputBuffer(decInIndex, 0, 0, presentationTimeUS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            // EOF is indicated by a negative sample size
                            if (canRead >= 0) {
                                extractor.advance();
                            }
                        } catch (Exception ie) {}
                    }
                    info.flags = 0;
                    decOutIndex = codec.dequeueOutputBuffer(info, 1000);
                    if (decOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutBufs = codec.getOutputBuffers();
                    }
                    // With no output buffer and input not ended, the loop retries instead of
                    // pulling audio.
                    if (decOutIndex < 0 && !mEnd) {
                        continue;
                    }
                }
                // Audio is added only when the native side can take the whole buffer; otherwise
                // the loop drains audio first and retries the same buffer on the next pass.
                if (overlapCanAdd() > info.size / 2 && !mEnd) {
                    int flag = info.flags;
                    if ((flag & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) { mEnd = true; }

                    ByteBuffer codecOutBuf;
                    if (osVersion >= 21) {
                        codecOutBuf = codec.getOutputBuffer(decOutIndex);
                    } else {
                        codecOutBuf = codecOutBufs[decOutIndex];
                    }

                    if (info.size > decInBytes.length) { info.size = decInBytes.length; }
                    codecOutBuf.get(decInBytes, 0, info.size);
                    codecOutBuf.clear();
                    codec.releaseOutputBuffer(decOutIndex, false);
                    if (gapKill) {
                        ByteBuffer buf =  ByteBuffer.wrap(decInBytes).order(ByteOrder.LITTLE_ENDIAN);
                        // A silent buffer is consumed without being added.
                        if (killGap(buf, info.size / 2)) { info.size = 0; }
                    }
                    if (info.size > 0 ) {
                        // The sample's position and the track length in ms go with the audio to
                        // the native side.
                        overlapAddAudio(decInBytes, info.size / 2,
                                (int)(presentationTimeUS/1000), (int)(lengthUS/1000));
                        newDecOutSamples += info.size / 2;
                        info.size = 0;
                    }
                    // keep decoding until enough samples are added or the track ends
                    if (newDecOutSamples >= ovBufSize || mEnd) {
                        // Code 10 reports end of input while the thread keeps running to play out
                        // the buffered overlap.
                        if (mEnd) { listener.completed(10); }
                    } else {
                        continue;
                    }
                }
                // The counter restarts for the next decode round.
                newDecOutSamples = 0;
                // samples that are got from the overlaplib:
                int olToAt = overlapGetAudio(decOutBytes, decOutBufSize, overlapTimes);
                // The native side returns a sample count; zero or less means nothing is left,
                // which is how the thread ends after input has ended.
                if (olToAt > 0) {
                    if (fastPlay > 0 && !isStream) {
                        olToAt = dspFastPlay(decOutBytes, olToAt, fastPlay);
                    }
                    // downmix stereo to mono
                    if (mono50 && channels == 2) { dspMonoMix(decOutBytes, olToAt); }
                    if (dspEnable) { dspEnhance(decOutBytes, olToAt); }
                    // fade the output with the remaining time of the sleeptimer
                    if (sleeptimerCountdownSec > 0 && sleeptimerCountdownSec < sleeptimerFadeSec) {
                        dspTimerFade(decOutBytes, olToAt, sleeptimerFadeFactor);
                    }
                    if (fadeStop) {
                        ByteBuffer buf = ByteBuffer.wrap(decOutBytes).order(ByteOrder.LITTLE_ENDIAN);
                        fadeOut(buf, olToAt);
                    }
                    if (fadeInFactor < 1) {
                        ByteBuffer buf = ByteBuffer.wrap(decOutBytes).order(ByteOrder.LITTLE_ENDIAN);
                        fadeIn(buf, olToAt);
                    }
                    if (olToAt > 0 && audiotrack != null ) {
                        try {
                            // Counts here are samples, so the byte length is twice olToAt.
                            audiotrack.write(decOutBytes, 0, olToAt * 2);
                        } catch (Exception e) {}
                    }
                } else {
                    break;
                }
            }

            if (audiotrack != null) { try { audiotrack.stop(); audiotrack.release(); } catch (Exception e) {} }
            audiotrack = null;
            if (codec != null) { try { codec.stop(); codec.release(); } catch (Exception e) {} }
            if (extractor != null) { extractor.release(); }
            extractor = null;
            // Op 0 ends the native overlap state after the Java resources are released.
            overlapInitExit(0, samplerate, channels, 0, 0);
            overlapRunning = false;
            // Code 11 asks for a fresh start with the new format; otherwise 30 is sent only when
            // the public overlapRunOut flag is true.
            if (restartWithNewParams) {
                listener.completed(11);
            } else {
                if (overlapRunOut) { listener.completed(30); }
            }
        }

    };

    // native library for the dsp tasks
    private native int dspFastPlay(byte [] buf, int toAtSamples, int fastPlay);
    private native void dspMonoMix(byte [] buf, int toAtSamples);
    private native void dspEnhance(byte [] buf, int toAtSamples);
    /**
     * initEnhancer chooses between these two setups based on the settings string's length.
     */
    private native void dspInitEnh1(int samplerate, int channels,
                                    int gain, int width, int high, int low, int level, int q);
    private native void dspInitEnh2(int samplerate, int channels, String filter_1,
                                    String filter_2, String gain);
    /**
     * fadeValue uses the 0 to 10000 scale of sleeptimerFadeFactor.
     */
    private native void dspTimerFade(byte [] buf, int toAtSamples, int fadeValue);

    /**
     * Scales each sample by fadeFactor and lowers it by one step per sample, so it reaches 0 after
     * fadeTimeMS of audio across all channels. At 44100 Hz stereo with 1000 ms, that is 88200
     * samples.
     */
    private void fadeOut(ByteBuffer buf, int samples) {
        ShortBuffer s = buf.asShortBuffer();
        double fadeDecStepSamp = 1 / ((double)samplerate * channels * (double)fadeTimeMS / 1000.0);
        for (int i = 0; i < samples; i++) {
            s.put(i, (short)(fadeFactor * s.get(i)) );
            fadeFactor -= fadeDecStepSamp;
            if (fadeFactor < 0) { fadeFactor = 0; }
        }
        // The first silent call records where silence began. Completion (code 30) is sent once
        // input has moved more than fadeTimeMS/2 plus the AudioTrack delay past that point, e.g.
        // more than 1000 ms for a 1000 ms fade with 500 ms of buffer. Then -1 blocks repeats.
        if (fadeFactor == 0) {
            if (fadeBeginMS == 0) {
                fadeBeginMS = (int)(presentationTimeUS / 1000);
            } else {
                // stop after the fade and the audiotrack buffer time
                if (fadeBeginMS > 0 && (int)(presentationTimeUS / 1000)  - fadeBeginMS >
                        fadeTimeMS / 2 + atBufSizeMS ) {
                    listener.completed(30);
                    fadeBeginMS = -1;
                }
            }
        }
    }

    /**
     * Raises fadeInFactor linearly from its current value to 1 over 0.15 s of audio, e.g. 13230
     * samples at 44100 Hz stereo.
     */
    private void fadeIn(ByteBuffer buf, int samples) {
        ShortBuffer s = buf.asShortBuffer();
        double fadeIncStepSamp = 1 / ((double)samplerate * channels * 0.15);
        for (int i = 0; i < samples; i++) {
            s.put(i, (short)(fadeInFactor * s.get(i)) );
            fadeInFactor += fadeIncStepSamp;
            if (fadeInFactor > 1) { fadeInFactor = 1; }
        }
    }

    /**
     * Returns true when a buffer is silent and lies in the start window before any audible sample,
     * or in the end window; for streams it always returns false. When lengthUS is 0 the end window
     * starts below zero, so silent buffers after the first 3 s count as well.
     */
    private boolean killGap(ByteBuffer buf, int samples) {
        if (!gapKill || isStream) { return false; }
        if (presentationTimeUS > gapkillBegUS && presentationTimeUS < lengthUS - gapkillEndUS) {
            return false;
        }
        if (presentationTimeUS <= gapkillBegUS && gapkillOnStartDone) {
            return false;
        }
        ShortBuffer s = buf.asShortBuffer();
        for (int i = 0; i < samples; i++) {
            if ( Math.abs(s.get(i)) > gapkillLevel) {
                gapkillOnStartDone = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Settings shorter than 34 characters are ignored. Lengths 34 to 39 hold six numbers at fixed
     * character positions, and a non-digit there makes parseInt throw, which is not caught here.
     * Lengths 171 to 199 hold two filter texts and a gain marked by "_1=", "_2=", "_lim=" and a
     * "##e" or "#e" end tag; any missing marker aborts. All other lengths do nothing.
     */
    private void initEnhancer() {
        if (enhSettings.length() < 34) { return; }
        if (enhSettings.length() < 40) {
            int gain = Integer.parseInt(enhSettings.substring(2, 5));
            int level = Integer.parseInt(enhSettings.substring(8, 11));
            int width = Integer.parseInt(enhSettings.substring(14, 17));
            int high = Integer.parseInt(enhSettings.substring(20, 23));
            int low = Integer.parseInt(enhSettings.substring(26, 29));
            int q = Integer.parseInt(enhSettings.substring(32));
            dspInitEnh1(samplerate, channels, gain, width, high, low, level, q);
            return;
        }
        if (enhSettings.length() > 170 && enhSettings.length() < 200) {
            int f1Start = enhSettings.indexOf("_1=");
            if (f1Start < 0) { return; }
            int f1End = enhSettings.indexOf("##e");
            if (f1End < 0) { f1End = enhSettings.indexOf("#e"); }
            if (f1End < 0) { return; }
            int f2Start = enhSettings.indexOf("_2=");
            if (f2Start < 0) { return; }
            // lastIndexOf is used so the second filter ends at the final end tag, not at the first
            // filter's tag.
            int f2End = enhSettings.lastIndexOf("##e");
            if (f2End < 0) { f2End = enhSettings.lastIndexOf("#e"); }
            if (f2End < 0) { return; }
            int gainPos = enhSettings.indexOf("_lim=");
            if (gainPos < 0) { return; }
            dspInitEnh2(samplerate, channels, enhSettings.substring(f1Start + 3, f1End),
                    enhSettings.substring(f2Start + 3, f2End),
                    enhSettings.substring(gainPos + 5)  );
        }
    }

    // public player functions:

    public void setCompletionListener(completionListener listener) { this.listener = listener; }

    /**
     * Stored values are read by the decode loops on every batch and take effect at once.
     * enhancerInit applies the enhancer string now, using the current rate and channels.
     */
    public void settings(Context context,  // context for content:// sources
                           boolean dspEnable, boolean gapKill, boolean mono50,
                           int fastPlay, boolean enhancerInit, int overlap,
                           String enhSettings) {
        this.context = context;
        this.dspEnable = dspEnable;
        this.gapKill = gapKill;
        this.mono50 = mono50;
        this.fastPlay = fastPlay;
        this.overlap = overlap;
        this.enhSettings = enhSettings;
        if (enhancerInit) { initEnhancer(); }
    }

    /**
     * The factor is countdown divided by fade length on the 0 to 10000 scale, e.g. 30 s left of a
     * 60 s fade gives 5000. A zero fade length leaves the factor unchanged and avoids dividing by
     * zero.
     */
    public void sleeptimerData(int fadeSec, int countdownSec) {
        sleeptimerFadeSec = fadeSec;
        sleeptimerCountdownSec = countdownSec;
        if (sleeptimerFadeSec > 0) {
            sleeptimerFadeFactor = INTCOEF * sleeptimerCountdownSec / sleeptimerFadeSec;
        }
    }

    /**
     * Resets playback state and starts a decode thread; an empty source keeps the previous file,
     * which seekPosMS relies on. While overlap is running, a normal file goes to the live thread
     * and 1 is returned; a stream or content source stops that thread first. For non-streams it
     * waits up to about 6 s for init and returns the length in ms, or -1 after stopping. Streams
     * return 0 at once.
     */
    public int start(String source, int posMS, int type) {
        // type: 0 = normal, 1 = stream, 2 = content
        if (source.length() > 0) { src_filename = source; }
        src_posMS = posMS;
        mStop = false;
        mEnd = false;
        gapkillOnStartDone = false;
        threadInitState = 0;
        fadeStop = false;
        fadeBeginMS = 0;
        fadeFactor = 1;
        fadeInFactor = 1;
        overlapRunOut = false;
        isStream = false;
        isContent = false;
        if (type == 1) { isStream = true; }
        if (type == 2) { isContent = true; }
        if (overlapRunning) {
            if (type <= 0) {
                return ovStartNewTrack();
            } else {
                this.stop();
            }
        }

        // Only plain files (type 0) use the overlap loop; streams and content URIs always use the
        // direct decoder.
        if (overlap > 0 && type == 0) {
            overlapRunning = true;
            decodeThread = new Thread(runOverlap);
            decodeThread.start();
        } else {
            decodeThread = new Thread(runDecoder);
            decodeThread.start();
        }

        if (!isStream) {
            // Set after the thread has started, so the first batches fade in over 0.15 s when
            // playback starts at a position.
            if (posMS > 0) { fadeInFactor = 0; }
            // wait max. 6 seconds for threadInitState to be != 0
            int i = 0;
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                if (threadInitState != 0) {
                    break;
                } else {
                    if (i >= 60) {
                        break;
                    } else {
                        i++;
                    }
                }
            }
            // A timeout leaves threadInitState at 0, which is treated like a failure.
            if (threadInitState <= 0) {
                mStop = true;
                return -1;
            } else {
                return (int)(lengthUS / 1000);
            }
        }

        return 0;
    }

    /**
     * Releases the current decoder and extractor from the caller's thread and opens the next
     * track, overwriting samplerate and channels that the overlap loop compares. mEnd stops
     * further decoding of the old track. If opening fails the flag stays clear and the loop plays
     * out what is buffered. Always returns 1.
     */
    public int ovStartNewTrack() {
        mEnd = true;
        // close the decoder immediately without waiting for the end of the overlap thread
        if (codec != null) { codec.stop();  codec.release(); }
        codec = null;
        if (extractor != null) { extractor.release(); }
        if (decoderInit()) { overlapNewTrack = true; }
        return 1;
    }

    /**
     * Marks input as ended, waits 100 ms for the loop to notice, then asks the native side to fade
     * over the given time.
     */
    public void overlapFade(int fadeTimeMS) {
        mEnd = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}
        overlapFadeOut(fadeTimeMS);
    }

    /**
     * Muting and releasing the track unblocks a pending write, and the join waits up to 1 s for
     * the decode thread. Each step ignores exceptions, e.g. when no AudioTrack or thread exists
     * yet.
     */
    public void stop() {
        mStop = true;
        try {
            audiotrack.pause();
            audiotrack.flush();
        } catch (Exception e) {}
        try {
            audiotrack.release();
        } catch (Exception e) {}
        try {
            decodeThread.join(1000);
        } catch (Exception e) {}
        if (isStream) {
            try { if (extractor != null) { extractor.release(); } } catch (Exception e) {}
        }
    }

    /**
     * The fade itself runs in the decode loop; the returned time is the fade plus the AudioTrack
     * delay, e.g. 1000 + 500 = 1500 ms, after which the listener gets code 30.
     */
    public int stopFade(int timeMS) {
        fadeStop = true;
        fadeTimeMS = timeMS;
        return fadeTimeMS + atBufSizeMS;
    }

    /**
     * Overlap playback restarts its thread at the new position with the same file. The direct
     * decoder seeks its extractor from the caller's thread to the closest sync sample.
     */
    public void seekPosMS(int pos) {
        if (overlapRunning) {
            // restart the overlap playback at the new position
            this.stop();
            start(src_filename, pos, 0);
        } else {
            // seekto for the decoder extractor
            try {
                extractor.seekTo(pos * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            } catch (Exception e) { }
        }
    }

    public int getPosMS() {
        if (overlapRunning) {
            // The AudioTrack delay is subtracted because these positions belong to audio not yet
            // heard, e.g. 12000 - 500 = 11500, clamped at 0.
            int pos = overlapTimes[0] - atBufSizeMS;
            if (pos < 0) { pos = 0; }
            return pos;
        } else {
            int pos = (int)(presentationTimeUS / 1000) - atBufSizeMS;
            if (pos < 0) { pos = 0; }
            return pos;
        }
    }

    /**
     * Second value filled by the native overlapGetAudio call.
     */
    public int getOvLenMS() { return overlapTimes[1]; }

    /**
     * Uses its own extractor, so it does not disturb playback. Writes the path, then the mime type
     * of every track, and for audio tracks the length as m'ss, the rate and the channel count. Any
     * format error ends the listing but keeps the text built so far.
     */
    public String formatInfo(String filepath, StringBuffer sb, String lengthLabel) {
        sb.setLength(0);
        sb.append(filepath);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filepath);
        } catch (Exception e) {
            extractor.release();
            return sb.toString();
        }
        int tracks = extractor.getTrackCount();
        int duration = 0;
        try {
            for (int i = 0; i < tracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                sb.append("\n\nMime: " + format.getString(MediaFormat.KEY_MIME));
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {

                    // Whole seconds only, so an audio track shorter than 1 s gives no bitrate
                    // line; with several audio tracks the last one's duration is used.
                    duration = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000000);
                    sb.append("\n" + lengthLabel + ": " + String.format("%d'%02d",
                            duration / 60, duration % 60));
                    sb.append("\nSamplerate: " +
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + " Hz");
                    sb.append("\nChannels: " +
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                }
            }
        } catch (Exception e) {}
        extractor.release();
        if (duration > 0) {
            File songFile = new File(filepath);
            // Estimated from the file size over the duration, e.g. 4800000 bytes over 200 s gives
            // 24000*8/1000 = 192 kbps.
            sb.append("\n\nBitrate: " +
                    ((songFile.length() / duration) * 8 / 1000 ) + " kbps (est.)");
        }
        return sb.toString();
    }

}
