package net.mivorio.dev715649.app1009484;

/**
 * Forwards fetch results for this item to handleFetchResult.
 */
final class Audio569356ResultCallback implements UrlTrackInfoTask.ResultCallback
{
	final Audio569355 audio;
	final AudioItem item;
	
	Audio569356ResultCallback(Audio569355 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onResult(FetchResult fetchResult)
    {
    	audio.handleFetchResult(item, fetchResult);
    }

	@Override
    public final void onError(String url, int errorCode)
    {
        // Only I/O and bad-address errors keep the failed address in lastBadUrl. Other codes are ignored.
        switch (errorCode)
        {
            case TrackInfoTask.ERROR_IO:
            case TrackInfoTask.ERROR_BAD_URL:
            	audio.lastBadUrl = url;
            	break;
        }    	
    }
}
