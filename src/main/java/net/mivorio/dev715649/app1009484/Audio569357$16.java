package net.mivorio.dev715649.app1009484;

final class Audio569357$16 implements UrlTrackInfoTask.ResultCallback {
	final Audio569357 activity;
	final AudioItem item;

	Audio569357$16(Audio569357 audio569357, AudioItem paramAudioItem) {
		activity = audio569357;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(FetchResult paramFetchResult) {
		// Hands the fetch result for this item to the activity.
		activity.handleFetchResult(this.item, paramFetchResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 replace the stored message; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			activity.lastBadHtml = paramString;
	}
}
