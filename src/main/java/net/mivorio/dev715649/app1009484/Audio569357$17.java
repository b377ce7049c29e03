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
		Audio569357.access$4600(activity);
		activity.infoTitle = this.item.title;
		if (paramTrackInfo != null) {
			activity.infoAlbum = paramTrackInfo.album;
			activity.infoArtist = paramTrackInfo.artist;
			activity.infoYear = paramTrackInfo.year;
		} else {
			activity.infoAlbum = "";
			activity.infoArtist = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoUrl = this.item.url;
		Audio569357.access$4300(activity);
		// Set before showDialog(2) so the flag is in place when the dialog appears.
		activity.refreshInfoDialog = true;
		Audio569357.access$4800(activity);
		activity.showDialog(2);
	}
}
