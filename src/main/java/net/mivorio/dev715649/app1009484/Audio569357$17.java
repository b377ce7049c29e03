package net.mivorio.dev715649.app1009484;

final class Audio569357$17 implements TrackInfoListener {
	final Audio569357 activity;
	final AudioItem item;

	Audio569357$17(Audio569357 audio569357, AudioItem paramAudioItem) {
		activity = audio569357;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		activity.removeDialog(3);
		activity.clearStaleTrackInfo();
		activity.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoAlbum = "";
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.setIcyControlsVisible();
		// Set before showDialog(2) so the flag is in place when the dialog appears.
		activity.showingTrackInfo = true;
		activity.initializeTrackInfo();
		activity.showDialog(2);
	}
}
