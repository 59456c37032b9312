/*
 * Adapts the platform MediaPlayer to the MonoMediaPlayer interface by wrapping one static
 * MediaPlayer held in _amp, which every instance shares. The constructor tears down the player of
 * any instance already registered in _mp, registers itself, then builds a fresh MediaPlayer on the
 * music stream. Callers follow the MediaPlayer order: setDataSource, prepare, then start, pause or
 * resume, and finally reset or doNull. Every method except create does nothing, or returns 0 or
 * false, while _amp is null, and platform exceptions are rethrown wrapped in
 * MonoMediaPlayerException.
 */
package com.pellalia;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class MonoAndroidMediaPlayer extends MonoMediaPlayer {
    /**
     * Static, so one platform player exists at a time across all instances; doNull sets it back to
     * null.
     */
    static MediaPlayer _amp;

    public MonoAndroidMediaPlayer(MonoClientService cs) {
        super(cs);
        try {
            // The old player is reset and released before create replaces the shared _amp.
            if (_mp != null) _mp.doNull();
            _mp = this;
            create();
        }
        catch (MonoMediaPlayerException ex) {
            // A creation failure stays inside the constructor, so the instance is still built and
            // later calls skip their work if _amp is null.
            ex.getInnerException().getMessage();
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener cl) {
        super.setOnCompletionListener(cl);
        if (_amp == null) return;
        // Clears any earlier wrapper first, so passing null removes the listener; with no _amp
        // yet, only the superclass receives cl.
        _amp.setOnCompletionListener(null);
        if (cl != null) {
            _amp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    // Reads _cl when playback completes, not the cl argument, and reports this
                    // wrapper rather than the platform player as the source.
                    _cl.onCompletion(MonoAndroidMediaPlayer.this);
                }
            });
        }
    }

    @Override
    public void create() throws MonoMediaPlayerException {
        try {
            _amp = new MediaPlayer();
            // Plays on the music stream; this must be set before a data source is given.
            _amp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        catch (Exception ex) {
            throw new MonoMediaPlayerException(ex);
        }
    }

    @Override
    public void setDataSource(String path) throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                _amp.setDataSource(path);
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void setDataSource(Uri path) throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                // The Uri form of setDataSource needs a Context, which comes from
                // MonoApp.getApp().
                _amp.setDataSource(MonoApp.getApp(), path);
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void prepare() throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                _amp.prepare();
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public int getDuration() throws MonoMediaPlayerException {
        // Stays 0 when no player exists.
        int iRet = 0;
        try {
            if (_amp != null) iRet = _amp.getDuration();
        }
        catch (Exception ex) {
            throw new MonoMediaPlayerException(ex);
        }
        return iRet;
    }

    @Override
    public void reset() throws MonoMediaPlayerException {
        // check for exception-causing states
        if (_amp != null) {
            try {
                _amp.reset();
            }
            catch (Exception ex) {
                // an IllegalStateException from reset is ignored
                if (!(ex instanceof IllegalStateException)) throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void start() throws MonoMediaPlayerException {
        // check for exception-causing states
        if (_amp != null) {
            try {
                _amp.start();
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void resume() throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                // A paused MediaPlayer resumes through start, the same call that start() makes.
                _amp.start();
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void pause() throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                _amp.pause();
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void release() throws MonoMediaPlayerException {
        if (_amp != null) {
            try {
                _amp.release();
            }
            catch (Exception ex) {
                throw new MonoMediaPlayerException(ex);
            }
        }
    }

    @Override
    public void doNull() throws MonoMediaPlayerException {
        try {
            if (_amp != null) {
                _amp.reset();
                _amp.release();
            }
        }
        catch (Exception ex) {
            if (!(ex instanceof IllegalStateException))throw new MonoMediaPlayerException(ex);
        }
        finally {
            // Because this is in finally, _amp is null afterwards even when the wrapped exception
            // is thrown, so a later create starts from scratch.
            _amp = null;
        }
    }

    @Override
    public Boolean isPlaying() throws MonoMediaPlayerException {
        // Stays false when no player exists, and is boxed to Boolean on return.
        boolean bRet = false;
        try {
            if (_amp != null) bRet = _amp.isPlaying();
        }
        catch (Exception ex) {
            throw new MonoMediaPlayerException(ex);
        }
        return bRet;
    }
}
