package net.mivorio.dev715649.app1009484;

final class Audio569355ResultCallback implements UrlTrackInfoTask.ResultCallback
{
	final Audio569355 audio;
	final AudioItem item;
	
	Audio569355ResultCallback(Audio569355 audio, AudioItem item)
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
        // Only I/O and bad-address errors keep the failed address in lastBadUrl. Every other error is
        // ignored here.
        switch (errorCode)
        {
            case TrackInfoTask.ERROR_IO:
            case TrackInfoTask.ERROR_BAD_URL:
            	audio.lastBadUrl = url;
            	break;
        }    	
    }
}
