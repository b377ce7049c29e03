package net.mivorio.dev715649.app1009484;

import android.widget.Toast;

/**
 * Removes the progress dialog, then shows a long toast saying track info could not be fetched.
 */
final class Audio569355ErrorToast implements Runnable
{
	final Audio569355 audio;
	
	Audio569355ErrorToast(Audio569355 audio)
	{
		super();
		this.audio = audio;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(Audio569355.PROGRESS_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
