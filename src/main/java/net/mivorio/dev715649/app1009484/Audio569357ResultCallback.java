package net.mivorio.dev715649.app1009484;

final class Audio569357ResultCallback implements UrlTrackInfoTask.ResultCallback {
	final Audio569357 activity;
	final AudioItem item;

	Audio569357ResultCallback(Audio569357 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		// Hands the fetch result for this item to the activity.
		activity.handleFetchResult(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only I/O and bad-address errors replace the stored message; other codes are ignored.
		if ((errorCode == TrackInfoTask.ERROR_IO) || (errorCode == TrackInfoTask.ERROR_BAD_URL))
			activity.lastBadUrl = url;
	}
}
