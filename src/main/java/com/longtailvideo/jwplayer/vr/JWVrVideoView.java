/*
 * A RelativeLayout that plays 360-degree and stereo video, with a GvrView at the bottom of an
 * inflated layout and a playback icon overlay, fullscreen and VR toggles, and a media controller
 * stacked above it. load() creates or reuses a UserAgentProvider player, picks a mono or stereo
 * renderer and installs it on the GvrView; play, pause, seek and the position queries act only
 * once a renderer is set. An inner PlayerListener maps ExoPlayer states to this view's STATE_
 * constants, updates icons and the volume stream, and reports transitions to the optional
 * EventListener. Fullscreen is detected by comparing the current layout params with a saved
 * default; toggling it swaps the params, locks landscape and sets immersive flags, and
 * toggleVRMode enters fullscreen before VR mode. The context must be an Activity, and the host
 * should forward onPause, onResume and onDestroy.
 */
package com.longtailvideo.jwplayer.vr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.vr.sdk.base.GvrView;
import com.longtailvideo.jwplayer.vr.analytics.AnalyticsTracker;
import com.longtailvideo.jwplayer.vr.controls.MediaControllerView;
import com.longtailvideo.jwplayer.vr.controls.PlaybackIconOverlay;
import com.longtailvideo.jwplayer.vr.renderer.MonoVideoRenderer;
import com.longtailvideo.jwplayer.vr.renderer.StereoVideoRenderer;
import com.longtailvideo.jwplayer.vr.renderer.VideoRenderer;
import com.longtailvideo.jwplayer.vr.streaming.StreamingPlayer;
import com.longtailvideo.jwplayer.vr.streaming.UserAgentProvider;
import com.longtailvideo.jwplayer.vr.utils.MediaUrlUtil;
import com.longtailvideo.jwplayer.vr.utils.ViewFadeUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;

public class JWVrVideoView extends RelativeLayout
{
    /**
     * Source-only annotation that lets lint restrict stereo mode parameters to the three
     * STEREO_MODE constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STEREO_MODE_MONO, STEREO_MODE_TOP_BOTTOM, STEREO_MODE_LEFT_RIGHT})
    public @interface StereoMode {}

    /**
     * Mono uses MonoVideoRenderer; top-bottom and left-right both use StereoVideoRenderer, which
     * receives the mode value.
     */
    public static final int STEREO_MODE_MONO = 0;
    public static final int STEREO_MODE_TOP_BOTTOM = 1;
    public static final int STEREO_MODE_LEFT_RIGHT = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_IDLE, STATE_PAUSED, STATE_BUFFERING, STATE_PLAYING, STATE_COMPLETE})
    public @interface PlayerState {}

    /**
     * Values start at 1 and are derived from ExoPlayer states in
     * PlayerListener.onPlayerStateChanged.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_COMPLETE = 5;

    /**
     * Runs once when the class loads, before any instance inflates its layout.
     */
    static
    {
        // Enable vector-asset compat loading on pre-Lollipop devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private GvrView gvrView;
    private
    @Nullable
    ImageView fullscreenToggle;
    private
    @Nullable
    ImageView vrModeToggle;
    @Nullable
    private EventListener eventListener;
    private AnalyticsTracker playbackTracker;

    /**
     * Compared by reference in isFullscreen; the public setLayoutParams override updates it, while
     * toggleFullscreen calls the superclass method so it stays unchanged.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;
    private
    @Nullable
    ViewGroup mediaControls;
    private VolumeController volumeController;
    private Activity activity;
    /**
     * Time of the latest showControls call; a delayed hide only runs if no newer call has moved
     * it.
     */
    private long lastInteraction = System.currentTimeMillis();
    private VideoRenderer renderer;
    /**
     * Created on the first load and reused for later loads, which only replace its source.
     */
    private UserAgentProvider player;
    private PlayerListener playerListener;
    private int playerState = STATE_IDLE;
    private PlaybackIconOverlay iconController;
    private MediaControllerView mediaController;
    /**
     * Requested orientation captured on entering fullscreen and restored on leaving it.
     */
    private int savedOrientation;

    public JWVrVideoView(Context context)
    {
        super(context);
        initView(context);
    }

    public JWVrVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * Params set from outside become the new default, so the view then counts as not fullscreen.
     */
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        super.setLayoutParams(layoutParams);
        defaultLayoutParams = layoutParams;
    }

    /**
     * Builds the overlay views and the GvrView; createGvrView runs last because setVRMode uses the
     * icon controller, tracker and media controller created before it.
     */
    private void initView(Context context)
    {
        playerListener = new PlayerListener();
        // In the layout editor only a logo is shown and all player setup is skipped.
        if (isInEditMode())
        {
            showLogoPlaceholder();
            return;
        }

        if (context instanceof Activity)
        {
            activity = (Activity) context;
        }
        else
        {
            // The view needs an Activity for orientation, window flags, volume stream and toasts.
            throw new IllegalArgumentException("Context must be an instance of Activity!");
        }
        defaultLayoutParams = this.getLayoutParams();
        playbackTracker = new AnalyticsTracker(context, this);
        volumeController = new VolumeController();

        LayoutInflater.from(context).inflate(R.layout.jw_vr_view, this, true);

        // Setup our player overlay/icon controller
        iconController = new PlaybackIconOverlay(context);
        ViewGroup iconControllerContainer = (ViewGroup) findViewById(R.id.icon_controller_container);
        if (iconControllerContainer != null)
        {
            iconControllerContainer.addView(iconController);
        }

        // Setup our fullscreen toggle button
        fullscreenToggle = (ImageView) findViewById(R.id.fullscreen_toggle);
        if (fullscreenToggle != null)
        {
            fullscreenToggle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleFullscreen(false);
                }
            });

            // The toggles start hidden and appear only when setControlsEnabled(true) runs.
            fullscreenToggle.setVisibility(View.GONE);
        }

        // Setup our VR toggle button
        vrModeToggle = (ImageView) findViewById(R.id.vr_mode_toggle);
        if (vrModeToggle != null)
        {
            vrModeToggle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // This button only enters VR mode; leaving it goes through toggleVRMode or
                    // fullscreen exit.
                    if (!gvrView.getVRMode())
                    {
                        toggleVRMode();
                    }
                }
            });

            vrModeToggle.setVisibility(View.GONE);
        }

        // Setup our media controller (playback seeker)
        mediaController = new MediaControllerView(activity);
        ViewGroup mediaControllerContainer = (ViewGroup) findViewById(R.id.media_controller_container);
        if (mediaControllerContainer != null)
        {
            mediaControllerContainer.addView(mediaController);
        }
        // The seek bar stays disabled until the player listener reports a ready source outside VR
        // mode.
        mediaController.setEnabled(false);

        // Fade out controls when user interaction goes quiet
        mediaControls = (ViewGroup) findViewById(R.id.media_controls);

        createGvrView();
    }

    private void showLogoPlaceholder()
    {
        setBackgroundColor(Color.BLACK);

        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundResource(R.drawable.jw_logo_red);
        addView(imageView, getIconLayoutParams());
    }

    /**
     * Replaces any existing GvrView, carrying its VR mode over, and inserts the new one beneath
     * the overlays; on the first call VR mode starts off.
     */
    private void createGvrView()
    {
        boolean isVRMode = false;
        if (gvrView != null)
        {
            isVRMode = gvrView.getVRMode();
            removeView(gvrView);
            // The old view is shut down after removal so it stops rendering before its replacement
            // is added.
            gvrView.shutdown();
        }

        // Initialize our GVR view
        gvrView = new GvrView(getContext());
        // setVRMode also updates the icons, the controls, the tracker and the listener, so the new
        // view starts consistent with them.
        setVRMode(isVRMode);
        gvrView.setTransitionViewEnabled(true);
        gvrView.setOnCardboardBackButtonListener(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null)
                {
                    eventListener.onBackButton();
                }
            }
        });
        gvrView.setOnCardboardTriggerListener(new Runnable()
        {
            @Override
            public void run()
            {
                // Outside VR mode a trigger press reveals the controls for five seconds; after
                // playback has completed it restarts from position 0.
                if (!gvrView.getVRMode())
                {
                    showControls(5000);
                }
                if (playerState == STATE_COMPLETE)
                {
                    // Replay when complete!
                    seek(0);
                    play();
                }

                if (eventListener != null)
                {
                    eventListener.onCardboardTrigger();
                }
            }
        });

        // Insert the GvrView at the bottom of the layout stack.
        addView(gvrView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
    }

    private void setRenderer(VideoRenderer newRenderer)
    {
        // Recreate the GVR view when an existing renderer is replaced, or when stop() removed it
        if (renderer != null || gvrView.getParent() != this)
        {
            createGvrView();
        }

        // The new renderer gets the current VR mode before it is attached.
        newRenderer.setVrMode(gvrView.getVRMode());
        // Either GvrView renderer interface is accepted; anything else throws before the renderer
        // field changes.
        if (newRenderer instanceof GvrView.Renderer)
        {
            gvrView.setRenderer((GvrView.Renderer) newRenderer);
        }
        else if (newRenderer instanceof GvrView.StereoRenderer)
        {
            gvrView.setRenderer((GvrView.StereoRenderer) newRenderer);
        }
        else
        {
            throw new IllegalArgumentException("VideoRenderer does not implement one of the GvrView.Renderer interfaces!");
        }

        renderer = newRenderer;
    }

    /**
     * Changes the VR mode of the GVR view, the renderer, the icons and the controls.
     *
     * @param enabled To enable VR mode or not
     */
    private void setVRMode(boolean enabled)
    {
        // Throws if createGvrView has not built the view yet.
        if (gvrView == null)
        {
            throw new IllegalStateException("setRenderer() must be called before calling setVRMode()!");
        }

        iconController.setLocked(enabled);
        gvrView.setVRModeEnabled(enabled);
        if (renderer != null)
        {
            renderer.setVrMode(enabled);
        }
        if (eventListener != null)
        {
            eventListener.onVRModeToggled(enabled);
        }
        playbackTracker.setVrMode(enabled);

        // The toggles and seek bar are shown only outside VR mode.
        setControlsEnabled(!enabled);
    }

    /**
     * Registers an {@link EventListener} with this JWVrVideoView that's called on state changes, when we enter/exit VR mode or fullscreen,
     * the user presses the back button, or uses the Cardboard trigger.
     *
     * @param eventListener An {@link EventListener}.
     */
    public void setEventListener(EventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    /**
     * Loads the specified video for playback
     *
     * @param mediaUrl      The video URL to load
     * @param stereoMode    The stereo mode constant
     * @param autoStart     To start playback automatically or not
     */
    public void load(String mediaUrl, @StereoMode int stereoMode, boolean autoStart)
    {
        // The content type is inferred from the URI by MediaUrlUtil before the main overload runs.
        Uri mediaUri = Uri.parse(mediaUrl);
        int contentType = MediaUrlUtil.inferContentType(mediaUri);
        load(mediaUri, stereoMode, contentType, autoStart);
    }

    /**
     * Loads the specified video for playback
     *
     * @param mediaUri      The video URL to load
     * @param stereoMode    The stereo mode constant
     * @param contentType   The content type constant
     * @param autoStart     To start playback automatically or not
     */
    public void load(Uri mediaUri, @StereoMode int stereoMode, int contentType, boolean autoStart)
    {
        if (player == null)
        {
            player = new UserAgentProvider(activity, mediaController, playerListener);
        }

        player.setSource(mediaUri.toString(), contentType, autoStart);

        VideoRenderer newRenderer;
        switch (stereoMode)
        {
            case STEREO_MODE_MONO:
                // Each renderer gets a Handler on the main looper and shares the single player and
                // listener.
                newRenderer = new MonoVideoRenderer(activity, new Handler(activity.getMainLooper()), player, playerListener);
                break;
            case STEREO_MODE_LEFT_RIGHT:
            case STEREO_MODE_TOP_BOTTOM:
                newRenderer = new StereoVideoRenderer(
                    activity,
                        new Handler(activity.getMainLooper()),
                        player,
                        playerListener,
                        stereoMode
                );
                break;
            default:
                throw new IllegalArgumentException("stereoMode is not one of the JWVrVideoView.StereoMode constants!");
        }

        playbackTracker.setMedia(mediaUri.toString(), false, stereoMode);
        setRenderer(newRenderer);

        // With autoStart, the play icon is hidden, hardware volume keys control media volume, and
        // the controls show for five seconds.
        if (autoStart)
        {
            iconController.hideIcons();
            volumeController.enableVolumeControl();
            showControls(5000);
        }
    }

    /**
     * Without a renderer this does nothing; load sets the renderer and stop clears it.
     */
    public void play()
    {
        if (renderer != null)
        {
            player.play();
            volumeController.enableVolumeControl();
            iconController.showPauseIcon();
            if (!gvrView.getVRMode())
            {
                showControls(5000);
            }
            playbackTracker.startTracking(player.getPlayer());
        }
    }

    public void pause()
    {
        if (renderer != null)
        {
            player.pause();
            volumeController.disableVolumeControl();
            iconController.showPlayIcon();
            if (!gvrView.getVRMode())
            {
                showControls(5000);
            }
        }
    }

    /**
     * Stops playback, reports the previous state to the listener before switching to STATE_IDLE,
     * and detaches the GvrView; setRenderer rebuilds the view because it is no longer a child.
     */
    public void stop()
    {
        if (renderer != null)
        {
            player.stop();
            renderer = null;
            if (eventListener != null)
            {
                eventListener.onStateChanged(STATE_IDLE, playerState);
            }
            playerState = STATE_IDLE;
        }

        removeView(gvrView);
        playbackTracker.stopTracking();
    }

    /**
     * The position goes straight to PlayerControl.seekTo, which takes milliseconds.
     */
    public void seek(int position)
    {
        if (renderer != null)
        {
            PlayerControl control = player.getPlayerControl();
            if (control != null)
            {
                control.seekTo(position);
            }
        }
    }

    /**
     * Returns -1 when there is no renderer or the player has no control yet.
     */
    public int getPosition()
    {
        if (renderer != null)
        {
            PlayerControl control = player.getPlayerControl();
            if (control != null)
            {
                return control.getCurrentPosition();
            }
        }
        return -1;
    }

    public int getDuration()
    {
        if (renderer != null)
        {
            PlayerControl control = player.getPlayerControl();
            if (control != null)
            {
                return control.getDuration();
            }
        }
        return -1;
    }

    public boolean isPlaying()
    {
        if (renderer != null)
        {
            PlayerControl control = player.getPlayerControl();
            if (control != null)
            {
                return control.isPlaying();
            }
        }
        return false;
    }

    @PlayerState
    public int getPlayerState()
    {
        return playerState;
    }

    public boolean isVRMode()
    {
        return gvrView != null && gvrView.getVRMode();
    }

    /**
     * Not VR and already fullscreen turns VR on; not VR and not fullscreen enters fullscreen with
     * VR through toggleFullscreen(true); in VR mode, VR turns off and the controls reappear for
     * five seconds while fullscreen remains.
     */
    public void toggleVRMode()
    {
        if (gvrView != null)
        {
            if (isFullscreen() && !isVRMode())
            {
                // Already fullscreen; switch VR mode on
                setControlsEnabled(false);
                setVRMode(true);
            }
            else if (!isFullscreen() && !isVRMode())
            {
                // Enter fullscreen together with VR mode
                toggleFullscreen(true);

            }
            else
            {
                setVRMode(false);
                setControlsEnabled(true);
                showControls(5000);
            }
        }
    }

    /**
     * Calls gvrView directly, so it must not follow onDestroy, which sets gvrView to null.
     */
    public void onPause()
    {
        gvrView.onPause();
        if (player != null)
        {
            player.onPause();
        }
    }

    public void onResume()
    {
        gvrView.onResume();
        if (player != null)
        {
            player.onResume();
        }
        // While fullscreen, the immersive flags are reapplied on resume.
        if (isFullscreen())
        {
            setImmersiveMode(true);
        }
    }

    /**
     * Releases the player, the tracker and the GvrView; the view is not usable for playback
     * afterwards.
     */
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
        }
        playbackTracker.destroy();
        if (gvrView != null)
        {
            gvrView.shutdown();
            gvrView = null;
        }
    }

    public boolean hasRenderer()
    {
        return renderer != null;
    }

    /**
     * Leaving restores the saved orientation, turns VR and immersive mode off and reinstalls the
     * default params through the superclass, so the default reference is kept. Entering saves the
     * orientation, locks landscape, optionally enables VR, installs MATCH_PARENT params and sets
     * immersive mode; the listener is told in both cases.
     */
    public void toggleFullscreen(boolean enterVrMode)
    {
        if (isFullscreen())
        {
            // Restore the orientation saved on entering fullscreen
            int currentOrientation = activity.getRequestedOrientation();
            if (currentOrientation != savedOrientation)
            {
                activity.setRequestedOrientation(savedOrientation);
            }
            setVRMode(false);
            setImmersiveMode(false);
            super.setLayoutParams(defaultLayoutParams);
        }
        else
        {
            // Lock to landscape orientation & immersive mode
            savedOrientation = activity.getRequestedOrientation();
            // Already landscape: the orientation is left as it is.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                switch (activity.getWindowManager().getDefaultDisplay().getRotation())
                {
                    // With the display at 270 degrees reverse landscape is requested; any other
                    // rotation gets normal landscape.
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    default:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
            }

            if (!gvrView.getVRMode() && enterVrMode)
            {
                setVRMode(true);
            }

            try
            {
                // The new params are built by reflection from the class of the current params, so
                // a view inside a FrameLayout gets FrameLayout.LayoutParams its parent accepts.
                ViewGroup.LayoutParams layoutParams = getLayoutParams().getClass().getConstructor(int.class, int.class)
                                                                    .newInstance(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                super.setLayoutParams(layoutParams);
            }
            catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e)
            {
                // On failure the params stay unchanged, so isFullscreen still returns false,
                // though immersive mode is still set below.
                e.printStackTrace();
            }
            setImmersiveMode(true);
        }

        if (eventListener != null)
        {
            eventListener.onFullscreenToggled();
        }

        invalidate();
    }

    /**
     * Builds wrap-content params centred in the parent, used for the edit-mode logo.
     */
    private RelativeLayout.LayoutParams getIconLayoutParams()
    {
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        return iconLayoutParams;
    }

    /**
     * Shows or hides both toggles and enables or disables the seek bar together.
     */
    private void setControlsEnabled(boolean enabled)
    {

        if (enabled)
        {
            if (vrModeToggle != null)
            {
                vrModeToggle.setVisibility(View.VISIBLE);
            }
            if (fullscreenToggle != null)
            {
                fullscreenToggle.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (vrModeToggle != null)
            {
                vrModeToggle.setVisibility(View.GONE);
            }
            if (fullscreenToggle != null)
            {
                fullscreenToggle.setVisibility(View.GONE);
            }
        }
        mediaController.setEnabled(enabled);
    }

    public boolean isFullscreen()
    {
        // Any params installed through toggleFullscreen's superclass call differ from the saved
        // default, which counts as fullscreen.
        return getLayoutParams() != defaultLayoutParams;
    }

    @SuppressWarnings("WrongConstant")
    private void setImmersiveMode(boolean enabled)
    {
        int currentVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Clear all flags only when leaving while the fullscreen flag is still set
        int uiVisibility = !enabled && (currentVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN
                ? 0
                : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        //noinspection deprecation
        activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
    }

    private void hideControls()
    {
        // The fade-out takes two seconds, twice as long as the fade-in in showControls.
        ViewFadeUtil.fadeOut(mediaControls, 2000);
    }

    /**
     * Fades the controls in and, for a positive timeout, schedules a hide that runs only if no
     * later call has happened. A call at 0 ms with 5000, then one at 3000 ms, means the first
     * check at 5000 ms sees a newer timestamp and skips; the second hides at 8000 ms. A timeout of
     * 0 or less keeps them shown.
     */
    public void showControls(int timeoutMillis)
    {
        ViewFadeUtil.fadeIn(mediaControls, 1000);
        final long mark = lastInteraction = System.currentTimeMillis();
        if (timeoutMillis > 0)
        {
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lastInteraction <= mark)
                    {
                        hideControls();
                    }
                }
            }, timeoutMillis);
        }
    }

    /**
     * Callbacks for state transitions, VR and fullscreen toggles, the Cardboard trigger and the
     * Cardboard back button; every method is called on the view's own listener reference, which
     * may be null.
     */
    public interface EventListener
    {
        void onStateChanged(@PlayerState int state, @PlayerState int oldState);

        void onVRModeToggled(boolean vrMode);

        void onFullscreenToggled();

        void onCardboardTrigger();

        void onBackButton();
    }

    /**
     * Receives source readiness from the renderer and playback events from the player, and keeps
     * the view's state, icons and volume stream in step.
     */
    private class PlayerListener implements VideoRenderer.SourceReadyListener, StreamingPlayer.Listener
    {
        // VideoRenderer.SourceReadyListener Callbacks

        @Override
        public void onSourceReady(UserAgentProvider source)
        {
            // The tracker is handed to the source, and the seek bar is enabled only outside VR
            // mode.
            source.setAnalyticsTracker(playbackTracker);

            if (JWVrVideoView.this.isVRMode())
            {
                mediaController.setEnabled(false);
            }
            else
            {
                mediaController.setEnabled(true);
            }
        }

        // StreamingPlayer.Listener Callbacks

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
            // Leaving the buffering state hides the spinner, whichever state comes next.
            if (playerState == STATE_BUFFERING && playbackState != ExoPlayer.STATE_BUFFERING)
            {
                iconController.hideBuffering();
            }

            // An unlisted ExoPlayer state keeps the current state, and the listener is still
            // called with equal old and new values.
            int newState = playerState;
            switch (playbackState)
            {
                case ExoPlayer.STATE_IDLE:
                    newState = STATE_IDLE;
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    newState = STATE_BUFFERING;
                    iconController.showBuffering();
                    break;
                case ExoPlayer.STATE_READY:
                    // READY means playing when playWhenReady is set and paused otherwise.
                    newState = playWhenReady ? STATE_PLAYING : STATE_PAUSED;
                    break;
                case ExoPlayer.STATE_ENDED:
                    newState = STATE_COMPLETE;
                    iconController.showReplayIcon();
                    volumeController.disableVolumeControl();
                    break;
            }

            if (eventListener != null)
            {
                eventListener.onStateChanged(newState, playerState);
            }
            // Updated after notifying, so the listener receives the old value as its second
            // argument.
            playerState = newState;
        }

        @Override
        public void onPlayerError(Exception error)
        {
            // For an ExoPlaybackException with a cause, the cause's message is shown; otherwise
            // the error's own message is shown.
            if (error instanceof ExoPlaybackException && error.getCause() != null)
            {
                Toast.makeText(activity, error.getCause().getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * While media plays, hardware volume keys adjust the music stream; disabling returns them to
     * the default stream.
     */
    private class VolumeController
    {
        public void enableVolumeControl()
        {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        public void disableVolumeControl()
        {
            activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }
}
