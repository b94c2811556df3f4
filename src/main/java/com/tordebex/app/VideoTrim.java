/*
 * Cuts a time range out of a video without re-encoding, by copying compressed samples from a
 * MediaExtractor into a MediaMuxer. trim picks WebM or MP4 from the track codecs and adds every
 * audio and video track. For MP4 it carries over the rotation hint. It then seeks to the preceding
 * sync frame and copies samples until one is past endUs, shifting timestamps so the first kept
 * sample sits at zero. A finally around the copy loop releases both objects, and an empty result
 * file is deleted before throwing.
 */
package com.tordebex.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Cuts a segment out of a video and remuxes it into a new container
 * without re-encoding: the kept samples are copied straight from the source.
 */
final class VideoTrim {
    private VideoTrim() {}

    /**
     * Writes the cut of [uri] from the sync frame at or before startUs up to
     * endUs into a new file next to [outBase] and returns {name,mime,size}.
     * Throws (and removes the file) if nothing could be kept.
     */
    static String[] trim(Context ctx, Uri uri, File outBase, long startUs, long endUs) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(ctx, uri, null);
        int tracks = ex.getTrackCount();

        // VP8/VP9/Vorbis/Opus tracks mean a WebM source.
        boolean isWebm = false;
        // A single VP8, VP9, Vorbis or Opus track switches the whole output to WebM and the .webm
        // extension.
        for (int t = 0; t < tracks; t++) {
            String m = ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME);
            if (m != null && (m.contains("vp8") || m.contains("vp9")
                    || m.contains("vorbis") || m.contains("opus"))) isWebm = true;
        }
        File out = new File(outBase.getPath() + (isWebm ? ".webm" : ".mp4"));

        MediaMuxer mux = new MediaMuxer(out.getPath(),
                isWebm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                       : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Maps each source track to its muxer track. -1 marks a dropped track, whose samples the
        // copy loop skips.
        int[] map = new int[tracks];
        // The read buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE among kept
        // tracks, so one sample always fits.
        int maxIn = 1 << 20;
        boolean hasVideo = false;
        for (int t = 0; t < tracks; t++) {
            MediaFormat f = ex.getTrackFormat(t);
            String m = f.getString(MediaFormat.KEY_MIME);
            if (m != null && (m.startsWith("video/") || m.startsWith("audio/"))) {
                map[t] = mux.addTrack(f);
                ex.selectTrack(t);
                if (m.startsWith("video/")) hasVideo = true;
                if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    maxIn = Math.max(maxIn, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            } else map[t] = -1; // subtitles etc. — dropped
        }
        // Without a video track the muxer is released before start and the empty file is removed.
        if (!hasVideo) { mux.release(); ex.release(); out.delete(); throw new Exception("No video in this file"); }

        if (!isWebm) {
            // Keep the video upright; a failed read only drops the hint.
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            try { mr.setDataSource(ctx, uri);
                  String rot = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                  if (rot != null) mux.setOrientationHint(Integer.parseInt(rot)); }
            catch (Exception ignored) {} finally { try { mr.release(); } catch (Exception ig) {} }
        }

        // All tracks and the orientation hint must be set before start, because MediaMuxer refuses
        // them afterwards.
        mux.start();
        ByteBuffer buf = ByteBuffer.allocate(maxIn);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Seek to the nearest sync frame at or before the cut start, then keep
        // everything up to endUs (re-based so the segment starts at ~0).
        int wrote = 0;
        // Output may begin before startUs. For example, startUs 5 s with key frames at 4 s and 6 s
        // starts at 4 s, which keeps the first frame decodable.
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long base = -1;
        try {
        while (true) {
            info.offset = 0;
            info.size = ex.readSampleData(buf, 0);
            if (info.size < 0) break;
            long pts = ex.getSampleTime();
            // Samples from all tracks come interleaved, so the first one past endUs on any track
            // ends the copy.
            if (pts > endUs) break; // everything after is outside the segment
            int tr = ex.getSampleTrackIndex();
            if (tr >= 0 && map[tr] >= 0) {
                // base is the first kept sample's time on any track. A sample at 4,000,000 µs
                // becomes 0, and an earlier sample from another track is clamped to 0.
                if (base < 0) base = pts;
                info.presentationTimeUs = Math.max(0, pts - base);
                // Only the sync flag is carried over, as the key-frame flag.
                info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                mux.writeSampleData(map[tr], buf, info);
                wrote++;
            }
            ex.advance();
        }
        } finally {
            // Always release the muxer and extractor, even when the loop throws.
            // stop() only after at least one sample was written.
            if (wrote > 0) { try { mux.stop(); } catch (Exception stopEx) {} }
            mux.release();
            ex.release();
        }
        // No samples or a zero-length file means the range held nothing, so the partial file is
        // removed.
        if (wrote == 0 || out.length() == 0) {
            out.delete();
            throw new Exception("Nothing to keep in that part of the video");
        }
        // Returns the bare file name, the MIME type, and the byte length as a decimal string.
        return new String[]{out.getName(), isWebm ? "video/webm" : "video/mp4", String.valueOf(out.length())};
    }
}
