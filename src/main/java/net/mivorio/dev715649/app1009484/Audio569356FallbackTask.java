/*
 * Drops the progress dialog and shows the track-info dialog using only the item's title and
 * description, with the other fields blanked.
 */
package net.mivorio.dev715649.app1009484;

final class Audio569356FallbackTask implements Runnable
{
	final Audio569355 audio;
	final AudioItem item;
	
	Audio569356FallbackTask(Audio569355 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(Audio569355.PROGRESS_TRACK_INFO);
        // Clearing and initializing come before the assignments below, which are left as set when
        // the dialog opens.
        audio.clearStaleTrackInfo();
        audio.initializeTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setIcyControlsVisible();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio569355.DIALOG_TRACK_INFO);
    }   
}
