/*
 * Fills the activity's track-info fields from a fetched result plus the item's title and
 * description. It then marks track info as showing and opens the dialog.
 */
package net.mivorio.dev715649.app1009484;

final class Audio569356TrackInfoListener implements TrackInfoListener
{
	final Audio569355 audio;
	final AudioItem item;
	
	Audio569356TrackInfoListener(Audio569355 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio569355.PROGRESS_TRACK_INFO);
        audio.clearStaleTrackInfo();
        audio.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year become empty strings, and the dialog
        // still opens.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setIcyControlsVisible();
        audio.showingTrackInfo = true;
        // Initialization waits until every field is set, just before showDialog.
        audio.initializeTrackInfo();
        audio.showDialog(Audio569355.DIALOG_TRACK_INFO);
    }
}
