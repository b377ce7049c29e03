/*
 * Shows the tags read for one AudioItem in the activity's track-info dialog. It closes the
 * progress dialog, fills the activity's fields from the item and the tags, then opens the dialog.
 */
package net.mivorio.dev715649.app1009484;

final class Audio569357TrackInfoListener implements TrackInfoListener {
	final Audio569357 activity;
	final AudioItem item;

	Audio569357TrackInfoListener(Audio569357 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio569357.DIALOG_TRACK_INFO_PROGRESS);
		activity.clearStaleTrackInfo();
		activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with blank album, artist and year instead of
		// values left from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoAlbum = "";
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.setIcyControlsVisible();
		// Set before showDialog so the flag is in place when the dialog appears.
		activity.showingTrackInfo = true;
		activity.initializeTrackInfo();
		activity.showDialog(Audio569357.DIALOG_TRACK_INFO);
	}
}
